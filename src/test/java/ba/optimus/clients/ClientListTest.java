/*
 * Checks the client list screen opened from the drawer: both clients load, and the first row's
 * name, code and address are filled and visible. The search box is then driven with no hits and
 * with one hit, and the clock is advanced so the delayed filter runs before each check. Tapping
 * the remaining row opens the client with its details. A second test recreates the screen and
 * searches through the options menu's search view.
 */
package ba.optimus.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import ba.optimus.R;
import ba.optimus.activities.ChildActivity;
import ba.optimus.activities.HomeActivity;
import ba.optimus.activities.clients.ClientActivity;

/**
 * The drawer's Clients entry lists the synchronized clients; typing in the search box narrows
 * the list once typing pauses, a search without hits says so, and a tap opens the client.
 */
public class ClientListTest extends ClientsTestBase {

    @Test
    public void searchTheClientListAndOpenAClient() {
        HomeActivity home = signIn();
        openDrawerItem(home, 201);
        ChildActivity clients = startedActivity(home, ChildActivity.class);
        ListView list = clients.findViewById(R.id.list);
        // Rows load asynchronously, so the test waits until both client names appear before
        // counting.
        waitFor(() -> rowWithText(list, "Market Centar") != null && rowWithText(list, "Kiosk Most") != null, 10000);
        assertEquals(2, list.getCount());
        // the first row shows the client's name, code and address on the screen
        list.requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (int id : new int[]{R.id.lit_text, R.id.lit_sup_text, R.id.lit_sub_text}) {
            TextView field = list.getChildAt(0).findViewById(id);
            assertTrue(field.getText().length() > 0);
            assertShown(clients.findViewById(android.R.id.content), field);
        }

        SearchView search = clients.findViewById(R.id.search_view);
        search.setQuery("zzz", false);
        // The filter runs only after typing pauses, so the clock is moved 600 ms ahead, and the
        // test then polls for the emptied list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitFor(() -> list.getCount() == 0, 10000);
        assertEquals(View.VISIBLE, clients.findViewById(R.id.emptyItem).getVisibility());

        search.setQuery("kio", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitFor(() -> list.getCount() == 1, 10000);
        // One hit is enough to hide the empty-list message again.
        assertEquals(View.GONE, clients.findViewById(R.id.emptyItem).getVisibility());
        assertNull(rowWithText(list, "Market Centar"));
        View kiosk = rowWithText(list, "Kiosk Most");
        assertNotNull(kiosk);

        kiosk.performClick();
        // The row click starts the client screen, which is picked up from the intent the list
        // screen started.
        ClientActivity client = startedActivity(clients, ClientActivity.class);
        assertEquals("Kiosk Most", client.getSupportActionBar().getTitle().toString());
        assertEquals("Stari most 2 Mostar", ((TextView) client.findViewById(R.id.txtAddress)).getText().toString());
        assertEquals("KM", ((TextView) client.findViewById(R.id.txtCode)).getText().toString());
    }

    @Test
    public void searchFromTheMenuAfterTheScreenIsRecreated() {
        HomeActivity home = signIn();
        openDrawerItem(home, 201);
        // The list screen is built from the intent the home screen started, then recreated, so the
        // search below runs against a rebuilt options menu.
        ActivityController<ChildActivity> controller =
                Robolectric.buildActivity(ChildActivity.class, shadowOf(home).getNextStartedActivity()).setup().recreate();
        ChildActivity clients = controller.get();
        ListView list = clients.findViewById(R.id.list);
        waitFor(() -> list.getCount() == 2, 10000);

        ((SearchView) shadowOf(clients).getOptionsMenu().findItem(R.id.action_search).getActionView()).setQuery("kio", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitFor(() -> list.getCount() == 1, 10000);
        assertNotNull(rowWithText(list, "Kiosk Most"));
        // The controller-built activity is shut down explicitly through its lifecycle.
        controller.pause().stop().destroy();
    }
}
