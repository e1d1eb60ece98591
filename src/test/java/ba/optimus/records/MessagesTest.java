/*
 * Drives messaging against the test server. The first test starts HubService, opens the messages
 * screen the way a notification does (BlankActivity with caller option 61) and checks the layout
 * of its three tabs. It then opens the only colleague's contact and sends a message, checking both
 * the POST_Message upload and the hub announcement. Next it simulates the colleague's reply by
 * posting to the server and pushing a MESSAGE command, and finally deletes its own message as an
 * upload with active 0. The second test posts a comment from a location card. Uploads are flushed
 * with DL_Messages.Sync and read as the last item the server received on message/POST_Message.
 */
package ba.optimus.records;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import ba.optimus.R;
import ba.optimus.activities.BlankActivity;
import ba.optimus.activities.HomeActivity;
import ba.optimus.data.DL_Messages;
import ba.optimus.data.DL_Sync;
import ba.optimus.services.HubService;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * A message to a colleague from the messages screen, uploaded and announced on the hub, and the
 * colleague's answer the hub announces, shown in the open conversation, and deleting one's own message; a comment
 * on a location.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessagesTest extends RecordsTestBase {

    @Test
    public void messageToColleagueAndAnswerThroughTheHub() throws Exception {
        login();
        // startCommand(0, 1) runs onStartCommand with no flags and start id 1; the service is kept
        // so that onDestroy can stop it at the end.
        HubService hub = Robolectric.buildService(HubService.class).create().startCommand(0, 1).get();
        // on connecting the app loads its messages
        waitFor(() -> number("SELECT COUNT(*) FROM message WHERE message_id = 9001") == 1, 20000);

        // the messages screen as the message notification opens it
        Intent link = new Intent(app(), BlankActivity.class).putExtra("data", "{\"caller_option_id\":61}");
        // setup() takes the activity through create, start and resume, so the messages fragment is
        // attached.
        BlankActivity blank = Robolectric.buildActivity(BlankActivity.class, link).setup().get();
        idle();
        Fragment start = shown(blank, "messages_start_fragment");
        // the three tabs stand side by side, each title whole on one line and readable; a tap on each shows its page
        View screen = start.getView();
        String[] titles = {string(R.string.label_groups), string(R.string.label_messages), string(R.string.title_directory)};
        // Pages pair with titles by index: groups shows tab2, messages tab3, directory tab1.
        String[] pages = {"tab2", "tab3", "tab1"};
        Rect[] seen = new Rect[titles.length];
        for (int i = 0; i < titles.length; i++) {
            TextView title = tabTitle(screen, titles[i]);
            assertShown(screen, title);
            assertEquals("lines of " + titles[i], 1, title.getLineCount());
            // A title counts as whole only if its first line has no ellipsis and its drawn width
            // fits inside the padding.
            assertTrue(titles[i] + " whole", title.getLayout().getEllipsisCount(0) == 0
                    && title.getLayout().getLineWidth(0) <= title.getWidth() - title.getTotalPaddingLeft() - title.getTotalPaddingRight());
            // 4.5:1 is the WCAG AA contrast ratio for normal-size text.
            assertTrue(titles[i] + " readable", contrastOnBackground(title) >= 4.5);
            seen[i] = new Rect();
            title.getGlobalVisibleRect(seen[i]);
            // Each title's visible rectangle is compared only with the ones before it, so every
            // pair is checked once; for example, i = 2 is checked against 0 and 1.
            for (int j = 0; j < i; j++)
                assertFalse(titles[i] + " " + seen[i] + " clear of " + titles[j] + " " + seen[j], Rect.intersects(seen[i], seen[j]));
            tap(title);
            Fragment page = start.getChildFragmentManager().findFragmentByTag(pages[i]);
            assertNotNull(titles[i] + " page shown", page);
            assertShown(screen, page.getView());
        }
        Fragment directory = start.getChildFragmentManager().findFragmentByTag("tab1");
        GridView colleagues = directory.getView().findViewById(R.id.grid);
        assertEquals(1, colleagues.getAdapter().getCount());
        // The first colleague's cell is built from the grid's adapter and clicked to open the
        // contact.
        colleagues.getAdapter().getView(0, null, colleagues).performClick();
        idle();
        Fragment contact = shown(blank, "contactFragment");
        assertEquals("Marko Kolega", text(contact, R.id.txv_name));
        assertEquals("+387 61 000 808", text(contact, R.id.txv_phone));
        // the name and phone read whole, each on its line, above Call and E-mail
        for (int id : new int[]{R.id.txv_name, R.id.txv_phone, R.id.btn_mobile, R.id.btn_emailaddress}) {
            TextView shown = contact.getView().findViewById(id);
            assertShown(contact.getView(), shown);
            assertEquals("lines of " + shown.getText(), 1, shown.getLineCount());
        }
        // Call opens the dialer on that number
        click(contact, R.id.btn_mobile);
        // Robolectric records the intent the Call button started, instead of launching the dialer.
        Intent dial = shadowOf(blank).getNextStartedActivity();
        assertNotNull("dialer opened", dial);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // getSchemeSpecificPart returns the number without its URI scheme.
        assertEquals("+387 61 000 808", dial.getData().getSchemeSpecificPart());

        // The conversation is a child fragment of the contact screen, in the R.id.frl container.
        Fragment thread = contact.getChildFragmentManager().findFragmentById(R.id.frl);
        assertNotNull(thread);
        ListView conversation = thread.getView().findViewById(R.id.list);
        type(thread, R.id.txb_message, "Can you bring the new price list?");
        click(thread, R.id.btn_send);
        waitFor(() -> conversation.getAdapter().getCount() == 1, 10000);
        // After a send, the input is cleared.
        assertEquals("", text(thread, R.id.txb_message));

        DL_Messages.Sync();
        List<JsonNode> posts = server.received("message/POST_Message");
        // The last POST_Message item is this send; its item field and that item's data field are
        // both JSON text, so each is parsed again.
        JsonNode sent = JSON.readTree(posts.get(posts.size() - 1).path("item").asText());
        // Sender 7 is the logged-in user and receiver 8 is the colleague, the reverse of what
        // colleagueSends posts.
        assertEquals(7, sent.path("sender_id").asLong());
        assertEquals(8, sent.path("receiver_id").asLong());
        assertEquals(1, sent.path("type_id").asInt());
        assertEquals("Can you bring the new price list?", JSON.readTree(sent.path("data").asText()).path("message").asText());
        // Once synced, the local row with the sent uid has a positive message_id.
        assertTrue(number("SELECT message_id FROM message WHERE uid = ?", sent.path("uid").asText()) > 0);
        // a new message is also announced on the hub
        waitFor(() -> server.received("hub").stream().anyMatch(m -> "Can you bring the new price list?".equals(m.path("message_text").asText())), 10000);

        // Marko answers; the server announces it on the hub and the open conversation shows it
        colleagueSends("Yes, tomorrow morning.");
        // Only the pushed MESSAGE command makes the app fetch the reply; until then, the
        // conversation keeps one row.
        server.push("{\"command_id\":\"MESSAGE\"}");
        waitFor(() -> conversation.getAdapter().getCount() == 2, 20000);

        // only an own message can be deleted: a long press on Marko's asks nothing, on Ana's it asks and deletes
        int dialogs = ShadowDialog.getShownDialogs().size();
        row(conversation, 1).performLongClick();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        row(conversation, 0).performLongClick();
        dialogClick(R.id.bt_yes);
        waitFor(() -> conversation.getAdapter().getCount() == 1, 10000);
        DL_Messages.Sync();
        posts = server.received("message/POST_Message");
        JsonNode deleted = JSON.readTree(posts.get(posts.size() - 1).path("item").asText());
        // A deletion is uploaded as the same message, matched by uid, with active set to 0.
        assertEquals(sent.path("uid").asText(), deleted.path("uid").asText());
        assertEquals(0, deleted.path("active").asInt());
        // Destroying the service stops its hub connection once the test is done.
        hub.onDestroy();
    }

    @Test
    public void commentOnLocation() throws Exception {
        HomeActivity home = login();
        DL_Sync.Load_Locations(true, false);

        Fragment list = openScreen(home, 208);
        row((ListView) list.getView().findViewById(R.id.mylist), 0).performClick();
        idle();
        Fragment card = shown(home, "locationViewFragment");
        click(card, R.id.btn_comments);
        Fragment comments = shown(home, "commentsFragment");
        // The comment thread is a child fragment of the comments screen, in
        // R.id.fragment_messages.
        Fragment thread = comments.getChildFragmentManager().findFragmentById(R.id.fragment_messages);
        type(thread, R.id.txb_message, "Gate is closed on Sundays.");
        click(thread, R.id.btn_send);
        ListView conversation = thread.getView().findViewById(R.id.list);
        waitFor(() -> conversation.getAdapter().getCount() == 1, 10000);

        DL_Messages.Sync();
        List<JsonNode> posts = server.received("message/POST_Message");
        JsonNode sent = JSON.readTree(posts.get(posts.size() - 1).path("item").asText());
        // A location comment goes out as a message of type 3 under option 31, the option the
        // location form is uploaded under, addressed to receiver 401.
        assertEquals(3, sent.path("type_id").asInt());
        assertEquals(31, sent.path("option_id").asInt());
        assertEquals(401, sent.path("receiver_id").asLong());
        assertEquals("Gate is closed on Sundays.", JSON.readTree(sent.path("data").asText()).path("message").asText());
    }

    /** The title of the messages screen's tab with that text. */
    private static TextView tabTitle(View screen, String text) {
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the given text, ignoring case.
        // The list is therefore narrowed to views with id R.id.title, and the first one found is
        // returned.
        ArrayList<View> found = new ArrayList<>();
        screen.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found)
            if (v.getId() == R.id.title) return (TextView) v;
        throw new AssertionError("no tab " + text);
    }

    /** Marko's phone uploads a message to Ana, as the app uploads one. */
    private static void colleagueSends(String text) throws Exception {
        // One timestamp serves as the message's created time and its doe, dos and dou fields.
        long now = System.currentTimeMillis();
        ObjectNode data = JSON.createObjectNode();
        data.put("message", text);
        // The created block names the colleague, user 8, as the author; read and delivered start
        // as empty arrays.
        data.putObject("created").put("user_id_c", 8).put("user_name", "Marko Kolega").put("dt", now);
        data.putArray("read");
        data.putArray("delivered");
        ObjectNode row = JSON.createObjectNode();
        // The row leaves message_id 0, and the nested data object is put in as a string, the same
        // way the app's own upload carries it.
        row.put("message_id", 0).put("account_id", 3).put("option_id", 0).put("type_id", 1).put("sender_id", 8)
                .put("receiver_id", 7).put("group_id", 0).put("active", 1).put("doe", now).put("dos", now).put("dou", now)
                .put("uid", UUID.randomUUID().toString()).put("data", data.toString());
        ObjectNode body = JSON.createObjectNode().put("AccountID", 3).put("UserID", 8).put("item", row.toString());
        // The request goes to the same endpoint the app uses, with the colleague's account, user
        // and password joined by colons and Base64-encoded in the Authorization header.
        Request request = new Request.Builder().url(server.url() + "message/POST_Message")
                .header("Authorization", Base64.getEncoder().encodeToString("3:8:marko123".getBytes(StandardCharsets.UTF_8)))
                .post(RequestBody.create(body.toString(), MediaType.get("application/json"))).build();
        // try-with-resources closes the response; success is the status_code of 200 in the JSON
        // body.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertEquals(200, JSON.readTree(response.body().string()).path("status_code").asInt());
        }
    }
}
