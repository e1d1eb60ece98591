/*
 * Chooses the Shelf placement category, waits for its product list to fill and scrolls it into
 * view, taps the first row, and confirms. The forms sync then uploads the form, whose data must
 * name category 1 and product 1001 marked as checked.
 */
package ba.optimus.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;

/** The products found on a shelf category are saved as a distribution-index form (option 41) and uploaded. */
public class DistributionIndexTest extends FormsTestBase {

    @Test
    public void distributionSavedAndUploaded() throws Exception {
        HomeActivity home = visitStarted();
        quickAction(home, 24);
        Fragment form = shown(home, "PRODUCT_DISTRIBUTION_INDEX");
        choose(form, R.id.sp_placement_categories, "Shelf");
        assertListShown(form, R.id.list);
        // row() waits for the adapter and lays the list out at 1080×1920, so the first row exists
        // as a view before it is clicked.
        row(form, R.id.list, 0).performClick();
        click(form, R.id.btn_ok);

        JsonNode uploaded = uploadedForm(41);
        assertEquals(DELIVERY_PLACE, uploaded.path("for_item_id").asLong());
        JsonNode data = JSON.readTree(uploaded.path("data").asText());
        assertEquals(1, data.path("category_id").asLong());
        JsonNode product = data.path("products").get(0);
        assertEquals(1001, product.path("product_id").asLong());
        assertTrue(product.path("checked").asBoolean());
        assertSynced(uploaded);
    }
}
