/*
 * Checks that tapping system notifications opens the right screens. tap waits for a notification
 * by tag and id in the shadowed NotificationManager and returns the intent its content
 * PendingIntent wraps. Robolectric then starts that intent as if the user had tapped it. A @Before
 * hook switches off the convenient-time preference so notifications post at any hour. The first
 * two tests pause the signed-in screen and let syncing and the hub post notifications. The third
 * stores a message, posts through NotificationService.setNotification directly, and checks the
 * contact dialog's layout and that dismissing it finishes its host.
 */
package ba.optimus.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import ba.optimus.R;
import ba.optimus.activities.BlankActivity;
import ba.optimus.activities.documents.DocumentActivity;
import ba.optimus.activities.notifications.NotificationActivity;
import ba.optimus.data.DL_Messages;
import ba.optimus.fragments.documents.ImageFragment;
import ba.optimus.fragments.tasks.TasksFragment;
import ba.optimus.models.Message;
import ba.optimus.models.Sync;
import ba.optimus.services.HubService;
import ba.optimus.services.NotificationService;

/**
 * A tapped system notification opens the object it is about (BlankActivity callers 60, 61
 * and 62, and NotificationActivity for a chat message).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationDeepLinkTest extends SyncTestBase {

    /** The screen a posted notification opens when tapped. */
    static Intent tap(String tag, int id) {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification[] posted = new Notification[1];
        // Posting happens off the test's thread, so this polls for up to 20 seconds. The array
        // lets the lambda hand the found notification back.
        waitFor(() -> (posted[0] = shadowOf(manager).getNotification(tag, id)) != null, 20000);
        // The saved intent is the one the PendingIntent wraps, so the target screen can be built
        // without sending the PendingIntent.
        return shadowOf(posted[0].contentIntent).getSavedIntent();
    }

    /** The user takes notifications at any hour: with "convenient time" on (the default) they wait out nights and weekends. */
    @Before
    public void notificationsAtAnyHour() {
        // commit writes synchronously, so the flag is stored before the test body starts any
        // service.
        app().getSharedPreferences("optimusprefs", 0).edit().putBoolean("settings_notifications_notification_convenient_time", false).commit();
    }

    @Test
    public void pushedNotificationAndCommentOpenTheEventLogAndTheDocument() {
        // The user is signed in, has the documents and has left the app.
        signIn().pause();
        // This sync runs before the hub starts, so document 501, which the comment notification
        // points at, is already stored when the photo opens.
        Sync.sync(8, true);
        HubService hub = runService(HubService.class);
        // Both notifications are pending; each opens its own screen.
        Intent events = tap("NOTIFICATIONS", 60), comment = tap("MESSAGE", 9101);

        // 60: the notification event log, at the pushed speed violation.
        BlankActivity log = Robolectric.buildActivity(BlankActivity.class, events).setup().get();
        waitFor(() -> log.getSupportFragmentManager().findFragmentByTag("notification_event_log_fragment") != null, 5000);
        ListView list = log.findViewById(R.id.list);
        // The log must hold exactly one entry, the pushed event, before its row is read.
        waitFor(() -> list.getChildCount() == 1, 5000);
        assertEquals("SPEED VIOLATION", ((TextView) list.getChildAt(0).findViewById(R.id.lit_text)).getText().toString());
        assertEquals("VAN BA-123", ((TextView) list.getChildAt(0).findViewById(R.id.lit_sup_text)).getText().toString());
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.lit_sub_text)).getText().toString().contains("112"));

        // 61: the office's comment on a shelf photo opens the photo.
        Robolectric.buildActivity(BlankActivity.class, comment).setup();
        // The intent BlankActivity started, followed one step further to reach the photo.
        Intent photo = started(DocumentActivity.class);
        DocumentActivity document = Robolectric.buildActivity(DocumentActivity.class, photo).setup().get();
        ImageFragment image = (ImageFragment) document.getSupportFragmentManager().findFragmentByTag("imageFragment");
        // The fragment must be bound to the local _id of document 501, not to the server id.
        assertEquals(number("SELECT _id FROM document WHERE document_id = 501"), image.getArguments().getLong("_id"));
        assertNotNull(image.getView().findViewById(R.id.image_view));
        hub.onDestroy();
    }

    @Test
    public void newTasksOpenTheTaskList() {
        signIn().pause();
        Sync.sync(45, true);

        // 62 with option 45: the task list.
        BlankActivity tasks = Robolectric.buildActivity(BlankActivity.class, tap("MESSAGE", 61)).setup().get();
        // No wait here: the TASKS fragment must already be added by the time setup returns.
        assertTrue(tasks.getSupportFragmentManager().findFragmentByTag("TASKS") instanceof TasksFragment);
    }

    @Test
    public void aMessageNotificationOpensTheConversationAndClosesWithIt() {
        signIn().pause();
        Message message = new Message();
        // Receiver 7 is the signed-in user and sender 12 the other party; the creator's user_name
        // is the name the contact dialog later shows.
        message.message_id = 9200L;
        message.type_id = 1;
        message.sender_id = 12L;
        message.receiver_id = 7L;
        message.sync = true;
        message.data = JsonNodeFactory.instance.objectNode().put("message", "See you at 10");
        message.data.putArray("read");
        message.data.putArray("delivered");
        message.data.putObject("created").put("user_name", "Marko Teren").put("dt", System.currentTimeMillis());
        // The message is stored before the notification is posted, so NotificationActivity can
        // look it up by id 9200.
        DL_Messages.AddOrUpdate(message);

        NotificationService service = runService(NotificationService.class);
        ObjectNode data = JsonNodeFactory.instance.objectNode().put("type", 1).put("_id", 0).put("id", 9200)
                .put("title", "Message").put("content", "See you at 10");
        service.setNotification(data);
        // deepCopy keeps the first payload's id at 9200 while a second notification, 9201, is
        // posted beside it.
        service.setNotification(data.deepCopy().put("id", 9201));

        Intent intent = null;
        // The loop skips notifications without a content intent and keeps only one that opens
        // NotificationActivity with id 9200; if several match, the last one wins.
        for (Notification n : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if (n.contentIntent != null && NotificationActivity.class.getName().equals(shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName())
                    && shadowOf(n.contentIntent).getSavedIntent().getLongExtra("id", 0) == 9200)
                intent = shadowOf(n.contentIntent).getSavedIntent();
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();

        // The direct message opens the other party's contact dialog; closing it closes the host.
        DialogFragment contact = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("contactFragment");
        assertEquals("Marko Teren", ((TextView) contact.getView().findViewById(R.id.txv_name)).getText().toString());
        // The name and e-mail read whole, each on its line; Call and E-mail read against their buttons.
        View window = contact.getDialog().getWindow().getDecorView();
        for (int id : new int[]{R.id.txv_name, R.id.txv_phone, R.id.btn_mobile, R.id.btn_emailaddress}) {
            TextView shown = contact.getView().findViewById(id);
            assertShown(window, shown);
            // Each of the four views must fit on exactly one line, so a wrapped name or e-mail
            // fails here.
            assertEquals("lines of " + shown.getText(), 1, shown.getLineCount());
            // Only the buttons are held to 4.5:1, the WCAG AA contrast ratio for normal-size text.
            if (shown instanceof Button)
                assertTrue(shown.getText() + " readable", contrast(shown) >= 4.5);
        }
        contact.dismiss();
        // Dismissing the dialog finishes the host activity asynchronously, so this polls
        // isFinishing for up to 5 seconds.
        waitFor(activity::isFinishing, 5000);
    }
}
