/*
 * A save with no products must show the add-at-least-one-product message and store no option-37
 * form. Then a product found by "umbrella" is added with value 2 in its own fragment. That
 * fragment is popped off the back stack to return to the form, and the form is saved. The upload
 * must carry product 1006 with value 2.
 */
package ba.optimus.forms;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;

/** Marketing material handed out at the place is saved as a form (option 37) and uploaded. */
public class MarketingMaterialsTest extends FormsTestBase {

    @Test
    public void materialsSavedAndUploaded() throws Exception {
        HomeActivity home = visitStarted();
        quickAction(home, 33);
        Fragment form = shown(home, "MARKETING MATERIAL ADD");

        click(form, R.id.btn_save);
        assertEquals(app().getString(R.string.add_at_least_one_product), notification());
        assertEquals("refused without products", 0, formsSaved(37));

        click(form, R.id.btn_products);
        Fragment product = shown(home, "materialsAddProductFragment");
        pick(product, R.id.txb_products, "umbrella");
        type(product, R.id.txb_value, "2");
        click(product, R.id.btn_save);
        // popBackStackImmediate removes the product fragment at once, so the form's save button is
        // clicked with the form showing again.
        home.getSupportFragmentManager().popBackStackImmediate();
        click(form, R.id.btn_save);

        JsonNode uploaded = uploadedForm(37);
        assertEquals(DELIVERY_PLACE, uploaded.path("for_item_id").asLong());
        JsonNode item = JSON.readTree(uploaded.path("data").asText()).path("products").get(0);
        assertEquals(1006, item.path("product_id").asLong());
        assertEquals(2, item.path("value").asDouble(), 0.001);
        assertSynced(uploaded);
    }
}
