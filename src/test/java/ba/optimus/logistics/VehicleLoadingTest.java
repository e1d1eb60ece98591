/*
 * Checks the manifests screen end to end: it lists the locked dispatch, opening a manifest shows
 * its products summed across orders, and confirming the loading posts a route whose data carries
 * status 1.
 */
package ba.optimus.logistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;


import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.fragments.products.dispatch.ProductsFragment;

public class VehicleLoadingTest extends LogisticsTestBase {

    /**
     * The manifests drawer entry lists the locked dispatch; opening it sums each product over the
     * orders of its latest log entry, and confirming locks the loading as a new log entry, uploaded. A pull on the
     * manifests reloads them.
     */
    @Test
    public void loadVehicleFromManifest() throws Exception {
        HomeActivity home = loginAndSync(CODE);
        ListView list = openScreen(home, 223).getView().findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 5000);
        assertPullReloads(list);
        android.view.View row = null;
        // Rows without a click listener are skipped and the first clickable one is opened; if none
        // is found, row stays null and the click fails.
        for (int i = 0; i < list.getAdapter().getCount() && row == null; i++) {
            android.view.View v = list.getAdapter().getView(i, null, list);
            if (v.hasOnClickListeners()) row = v;
        }
        row.performClick();
        waitFor(() -> fragment(home, "productsFragment") != null && fragment(home, "productsFragment").getView() != null, 5000);
        ProductsFragment products = (ProductsFragment) fragment(home, "productsFragment");
        ListView items = products.getView().findViewById(R.id.list);
        waitFor(() -> items.getAdapter() != null && items.getAdapter().getCount() > 0, 5000);
        assertEquals(1, products.items_array.size());
        // One product remains after summing, its quantity of 22 added up over the orders of the
        // latest log entry.
        assertEquals(22, products.items_array.get(0).path("Quantity").asLong());

        assertProductsDialogReadable(products);
        tap(products.getView().findViewById(R.id.btn_save));
        waitFor(() -> true, 0);
        // Tapping SAVE opens a confirmation; only YES on it starts the upload.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_yes).performClick();
        waitFor(() -> !server.received("routes/POST_Route").isEmpty(), 10000);
        List<JsonNode> posts = server.received("routes/POST_Route");
        String sent = posts.get(posts.size() - 1).toString();
        // The last post is checked as raw text, and Status may appear inside a JSON string
        // (escaped quotes) or as plain JSON, so both forms pass.
        assertTrue(sent, sent.contains("\\\"Status\\\":1") || sent.contains("\"Status\":1"));
    }
}
