/*
 * Drives the activity log screens after sign-in and sync. These are the log list opened from
 * drawer item 501, its pull to reload and its search, the detail fragment a row opens, and the
 * diary reached from a client's quick actions. The lists load in the background, so each test
 * waits on adapter counts rather than fixed delays. Row text is read through the texts helper. The
 * synced data behind every check is one Merchandising record at Market Centar with the note "Promo
 * stand built" and a shown duration of 01:00:00.
 */
package ba.optimus.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;

import java.time.Duration;

import ba.optimus.R;
import ba.optimus.activities.ChildActivity;
import ba.optimus.activities.HomeActivity;
import ba.optimus.activities.clients.ClientActivity;

/** The activity log (drawer 501) and one record of it; a client's diary. */
public class ActivityLogsTest extends VisitsTestBase {

    @Test
    public void logAndOneRecord() {
        HomeActivity home = loginAndSync();
        openDrawerItem(home, 501);
        // The drawer item adds its fragment under the item number as its tag.
        Fragment logs = home.getSupportFragmentManager().findFragmentByTag("501");
        ListView list = logs.getView().findViewById(R.id.chat_list);
        // The list fills in the background; the one synced record must end up as the only row.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 5000);
        // A further 100 ms of main-looper time lets the first child be laid out before it is
        // checked as shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertShown(logs.getView(), list.getChildAt(0).findViewById(R.id.lit_text));
        assertPullReloads(list);
        // A fresh row built from the adapter, so the text check does not depend on which children
        // the list currently holds.
        View row = list.getAdapter().getView(0, null, list);
        String text = texts(row);
        assertTrue(text, text.contains("Merchandising") && text.contains("Promo stand built") && text.contains("01:00:00"));

        row.performClick();
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("activityLogViewFragment") != null, 5000);
        View record = home.getSupportFragmentManager().findFragmentByTag("activityLogViewFragment").getView();
        // The detail fills its fields after the fragment appears, so the note is awaited before
        // any field is read.
        waitFor(() -> ((TextView) record.findViewById(R.id.lit_note)).getText().length() > 0, 5000);
        assertEquals("Promo stand built", ((TextView) record.findViewById(R.id.lit_note)).getText().toString());
        assertEquals("Merchandising", ((TextView) record.findViewById(R.id.lit_activity)).getText().toString());
        assertEquals("Market Centar", ((TextView) record.findViewById(R.id.lit_client)).getText().toString());
        assertEquals("Market Centar - Titova", ((TextView) record.findViewById(R.id.lit_delivery_place)).getText().toString());
        // The duration is shown in the view with the submit button's id.
        assertEquals("01:00:00", ((TextView) record.findViewById(R.id.btn_submit)).getText().toString());
        // Each value beside its caption; the duration reads as a value, not as a button.
        int[][] captioned = {{R.id.lit_activity, R.string.activity}, {R.id.lit_client, R.string.client}, {R.id.lit_delivery_place, R.string.visits_place},
                {R.id.lit_startedtime, R.string.visits_start_time}, {R.id.lit_endedtime, R.string.visits_end_time}, {R.id.btn_submit, R.string.visits_duration},
                {R.id.lit_note, R.string.note}};
        // Each pair is a view id and the string resource expected as that view's caption.
        for (int[] c : captioned) assertCaptioned(record, record.findViewById(c[0]), c[1]);
        assertFalse(record.findViewById(R.id.btn_submit).isClickable());
    }

    /** The log's search keeps only the records whose client or delivery place has the text in its name. */
    @Test
    public void logSearch() {
        HomeActivity home = loginAndSync();
        openDrawerItem(home, 501);
        Fragment logs = home.getSupportFragmentManager().findFragmentByTag("501");
        ListView list = logs.getView().findViewById(R.id.chat_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 5000);
        SearchView search = logs.getView().findViewById(R.id.searchView);
        // No client or place name holds this text, so the list must become empty.
        search.setQuery("zzz", false);
        // The 600 ms advance lets filtering work posted by the search view run; the wait then
        // allows for the list to reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitFor(() -> list.getAdapter().getCount() == 0, 5000);
        // The delivery place's name, "Market Centar - Titova", holds this text, so the one record
        // comes back.
        search.setQuery("Titova", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitFor(() -> list.getAdapter().getCount() == 1, 5000);
    }

    /** The diary, from the quick actions of a client's screen, holds that client's records only (not the other client's visit and order). */
    @Test
    public void clientDiary() {
        HomeActivity home = loginAndSync();
        openDrawerItem(home, 201);
        // Drawer item 201 starts the client list in its own activity.
        ChildActivity clients = startedActivity(home, ChildActivity.class);
        ListView list = clients.findViewById(R.id.list);
        // Both synced clients must be listed before one is chosen.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 5000);
        for (int i = 0; i < 2; i++)
            if (texts(list.getAdapter().getView(i, null, list)).contains("Market Centar")) list.getAdapter().getView(i, null, list).performClick();
        ClientActivity client = startedActivity(clients, ClientActivity.class);

        // The Action menu item opens the quick-action dialog, which is added under the tag
        // actionFragment.
        shadowOf(client).clickMenuItem(R.id.Action);
        waitFor(() -> client.getSupportFragmentManager().findFragmentByTag("actionFragment") != null, 5000);
        ViewGroup rows = ((DialogFragment) client.getSupportFragmentManager().findFragmentByTag("actionFragment")).getDialog().findViewById(R.id.ll_context);
        View diary = null;
        // Quick-action rows are told apart by an Integer tag; the diary is the row tagged 12.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (Integer.valueOf(12).equals(rows.getChildAt(i).getTag())) diary = rows.getChildAt(i);
        assertNotNull("no diary among the quick actions", diary);
        diary.performClick();
        waitFor(() -> client.getSupportFragmentManager().findFragmentByTag("ACTIVITYLOG") != null, 5000);
        ListView entries = client.getSupportFragmentManager().findFragmentByTag("ACTIVITYLOG").getView().findViewById(R.id.listView);
        // Waits until anything is listed, then requires exactly one row.
        waitFor(() -> entries.getAdapter().getCount() > 0, 5000);
        assertEquals(1, entries.getAdapter().getCount());
        String row = texts(entries.getAdapter().getView(0, null, entries));
        assertTrue(row, row.contains("Merchandising") && row.contains("Promo stand built"));
    }
}
