/*
 * Three tests fill the free-product form opened by quick action 34. The first enters a reference
 * and adds a free product through its dialog. Its save is refused without a photo; after a camera
 * shot it saves, and the form and photo uploads are checked. The second leaves the reference empty
 * and expects the reference message. The third adds a product with a price, then tries the same
 * product again without one, and the form's product lines must still hold only the first.
 */
package ba.optimus.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import org.junit.Test;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.fragments.products.Product_Free_Action_Add_Fragment;

/** A product given away free with its reference and photo is saved as a free-product form (option 40); form and photo are uploaded. */
public class FreeProductActionTest extends FormsTestBase {

    @Test
    public void freeProductSavedAndUploaded() throws Exception {
        HomeActivity home = visitStarted();
        quickAction(home, 34);
        Fragment form = shown(home, "FREE PRODUCT ADD");
        type(form, R.id.txb_reference, "INV-17");

        click(form, R.id.btn_add_product_free);
        Fragment free = shown(home, "product_free_action_add_product_free_fragment");
        // pick() takes the first suggestion for "Sugar", whose product id the upload must carry as
        // 1005.
        pick(free, R.id.txb_products, "Sugar");
        type(free, R.id.txb_value, "1");
        click(free, R.id.btn_close);
        ((androidx.fragment.app.DialogFragment) free).dismiss();
        idle();

        click(form, R.id.btn_save);
        assertEquals(app().getString(R.string.input_free_action_photo), notification());
        assertEquals("refused without a photo", 0, formsSaved(40));

        click(form, R.id.btn_photo);
        dialogClick(R.id.btn_camera);
        cameraShot(home);
        click(form, R.id.btn_save);

        JsonNode uploaded = uploadedForm(40);
        assertEquals(DELIVERY_PLACE, uploaded.path("for_item_id").asLong());
        JsonNode data = JSON.readTree(uploaded.path("data").asText());
        assertEquals("INV-17", data.path("reference").asText());
        // A start_location time above zero shows a location stamp was stored with the form.
        assertTrue("start location", data.path("start_location").path("dt").asLong() > 0);
        assertEquals(1005, data.path("products_free").get(0).path("product_id").asLong());
        assertSynced(uploaded);
        assertFalse("photo uploaded" + errors(), uploadedDocuments(data.path("documents").get(0).asText()).isEmpty());
    }

    @Test
    public void freeProductWithoutReferenceIsRefused() throws Exception {
        HomeActivity home = visitStarted();
        quickAction(home, 34);
        Fragment form = shown(home, "FREE PRODUCT ADD");

        click(form, R.id.btn_add_product_free);
        Fragment free = shown(home, "product_free_action_add_product_free_fragment");
        pick(free, R.id.txb_products, "Sugar");
        type(free, R.id.txb_value, "1");
        click(free, R.id.btn_close);
        ((androidx.fragment.app.DialogFragment) free).dismiss();
        idle();

        click(form, R.id.btn_save);
        // No photo was taken either, yet the reference message shows; so the reference is checked
        // before the photo.
        assertEquals(app().getString(R.string.input_free_action_reference), notification());
    }

    @Test
    public void productAddedAgainWithoutAPriceKeepsItsLine() throws Exception {
        HomeActivity home = visitStarted();
        quickAction(home, 34);
        Fragment form = shown(home, "FREE PRODUCT ADD");

        click(form, R.id.btn_add_product);
        Fragment product = shown(home, "product_free_action_add_product_fragment");
        pick(product, R.id.txb_products, "Sugar");
        type(product, R.id.txb_value, "2");
        type(product, R.id.txb_price, "1.5");
        // The first add makes one line with value 2 and price 1.5.
        click(product, R.id.btn_close);

        // The same product again, its price box left empty: the add does not go through, the line stays.
        pick(product, R.id.txb_products, "Sugar");
        type(product, R.id.txb_value, "3");
        type(product, R.id.txb_price, "");
        click(product, R.id.btn_close);
        // products is the fragment's own ArrayNode of lines; it is read directly because nothing
        // is saved in this test.
        ArrayNode lines = ((Product_Free_Action_Add_Fragment) form).products;
        assertEquals(1, lines.size());
        // A value of exactly 2.0 shows the refused add did not overwrite the line with the 3 typed
        // the second time.
        assertEquals(2.0, lines.get(0).path("value").asDouble(), 0.0);
    }
}
