/*
 * Checks the price survey in two steps on one screen. A save with no price rows is refused with a
 * notification and no form 50 stored. A competitor product priced 1.25 is then added on the
 * product sub-screen, and the same save goes through. The upload holds that product's row.
 */
package ba.optimus.forms;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;

/** A competitor's price surveyed at the visit's delivery place is saved as a form (option 50) and uploaded. */
public class PriceSurveyTest extends FormsTestBase {

    @Test
    public void priceSavedAndUploaded() throws Exception {
        HomeActivity home = visitStarted();
        quickAction(home, 15);
        Fragment form = shown(home, "PRICE ADD");
        click(form, R.id.btnSave);
        assertEquals(app().getString(R.string.data_is_not_defined), notification());
        // Counting stored forms 50 shows that the refusal happened before anything was written,
        // not merely that a message appeared.
        assertEquals("refused without prices", 0, formsSaved(50));


        click(form, R.id.btn_add);
        Fragment product = shown(home, "deliveryPlacePriceAddProductFragment");
        choose(product, R.id.sp_competitions, "Rival Drinks");
        choose(product, R.id.sp_products, "Rival water");
        type(product, R.id.txb_price, "1.25");
        click(product, R.id.btn_add);
        // Pops the product sub-screen off the back stack so the next save click reaches the survey
        // fragment again.
        home.getSupportFragmentManager().popBackStackImmediate();
        click(form, R.id.btnSave);

        JsonNode uploaded = uploadedForm(50);
        assertEquals(18, uploaded.path("for_option_id").asInt());
        assertEquals(DELIVERY_PLACE, uploaded.path("for_item_id").asLong());
        // The data is a JSON array of price rows, and the first row is the one product added.
        JsonNode row = JSON.readTree(uploaded.path("data").asText()).get(0);
        assertEquals(1001, row.path("product_id").asLong());
        assertEquals(1.25, row.path("price").asDouble(), 0.001);
        assertSynced(uploaded);
    }
}
