package ba.optimus.logistics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.fragments.products.dispatch.ProductsFragment;

/** Vehicle loading from the vehicles (hosts) screen; a class of its own, as the lock it uploads changes the server's dispatch. */
public class VehicleLoadingSplitTest extends LogisticsTestBase {

    /**
     * The vehicles drawer entry lists today's locked dispatch per host; a new total for a product opens
     * its split across the orders, which is refused while the orders' quantities do not add up to it and
     * saved into the orders once they do; locking uploads the split as the dispatch's new log entry.
     */
    @Test
    public void splitProductAcrossOrdersAndLock() throws Exception {
        HomeActivity home = loginAndSync(CODE);
        ListView hosts = openScreen(home, 222).getView().findViewById(R.id.form_list);
        waitFor(() -> hosts.getAdapter() != null && hosts.getAdapter().getCount() == 1, 5000);
        hosts.getAdapter().getView(0, null, hosts).performClick();
        waitFor(() -> fragment(home, "productsFragment") != null && fragment(home, "productsFragment").getView() != null, 5000);
        ProductsFragment products = (ProductsFragment) fragment(home, "productsFragment");
        ListView items = products.getView().findViewById(R.id.list);
        ((EditText) items.getAdapter().getView(0, null, items).findViewById(R.id.txb_item_2)).setText("20");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> fragment(home, "productsEditFragment") != null && fragment(home, "productsEditFragment").getView() != null, 5000);
        android.view.View edit = fragment(home, "productsEditFragment").getView();
        ListView orders = edit.findViewById(R.id.list);
        assertEquals(2, orders.getAdapter().getCount());
        EditText kiosk = orders.getAdapter().getView(0, null, orders).findViewById(R.id.txb_item_2);

        kiosk.setText("11");
        edit.findViewById(R.id.btn_save).performClick();
        waitFor(() -> true, 0);
        assertEquals(string(R.string.dispatch_total_mismatch).replace("#TOTAL#", "21"), notification());

        kiosk.setText("10");
        edit.findViewById(R.id.btn_save).performClick();
        waitFor(() -> fragment(home, "productsEditFragment") == null, 5000);
        assertEquals(20, products.items_array.get(0).path("Quantity").asLong());

        assertProductsDialogReadable(products);
        tap(products.getView().findViewById(R.id.btn_save));
        waitFor(() -> true, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        waitFor(() -> !server.received("routes/POST_Route").isEmpty(), 10000);
        List<JsonNode> posts = server.received("routes/POST_Route");
        JsonNode data = new ObjectMapper().readTree(posts.get(posts.size() - 1).path("item").path("data").asText());
        JsonNode lock = data.path("log").get(data.path("log").size() - 1);
        assertEquals(1, lock.path("Status").asInt());
        for (JsonNode order : lock.path("Orders"))
            assertEquals(order.path("OrderID").asText(), 10, order.path("Items").get(0).path("Quantity").asLong());
    }
}
