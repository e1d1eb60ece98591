package ba.optimus.logistics;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.fragments.inventory.InventoryFragment;

public class InventoryTest extends LogisticsTestBase {

    /** H78: the user's inventory resources come from the server; a resource opens with its holders' log. */
    @Test
    public void resourcesAndTheirLog() {
        HomeActivity home = loginAndSync(CODE);
        // opened as the home screen opens a drawer screen (the drawer line is the lead's to add)
        home.getSupportFragmentManager().beginTransaction()
                .replace(R.id.top_fragment_container, new InventoryFragment(), "inventory").commit();
        waitFor(() -> fragment(home, "inventory") != null && fragment(home, "inventory").getView() != null, 5000);
        ListView list = fragment(home, "inventory").getView().findViewById(R.id.lvDocuments);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 10000);

        list.getAdapter().getView(0, null, list).performClick();
        waitFor(() -> fragment(home, "inventoryViewFragment") != null && fragment(home, "inventoryViewFragment").getView() != null, 5000);
        Fragment view = fragment(home, "inventoryViewFragment");
        assertEquals("Fridge FR-200", ((TextView) view.getView().findViewById(R.id.TOP_NAME)).getText().toString());
        ListView log = view.getView().findViewById(R.id.mylist);
        waitFor(() -> log.getAdapter() != null && log.getAdapter().getCount() == 2, 10000);
    }
}
