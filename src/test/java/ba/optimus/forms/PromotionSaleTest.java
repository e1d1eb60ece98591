package ba.optimus.forms;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;

/** F58: a product sold in a promotion is saved as a promotion-sale form (option 80) and uploaded. */
public class PromotionSaleTest extends FormsTestBase {

    @Test
    public void promotionSaleSavedAndUploaded() throws Exception {
        HomeActivity home = visitStarted();
        quickAction(home, 43);
        assertPullReloads(shown(home, "PROMOTION SALES").getView().findViewById(R.id.listview));
        click(shown(home, "PROMOTION SALES"), R.id.btn_management);
        Fragment sale = shown(home, "promotionSaleEditFragment");
        pick(sale, R.id.txb_product, "Orange");
        type(sale, R.id.et_quantity, "4");
        click(sale, R.id.btn_add_product);
        click(sale, R.id.btn_save);

        JsonNode uploaded = uploadedForm(80);
        JsonNode data = JSON.readTree(uploaded.path("data").asText());
        assertEquals(DELIVERY_PLACE, data.path("object_id").asLong());
        JsonNode product = data.path("products").get(0);
        assertEquals(1003, product.path("product_id").asLong());
        assertEquals(4, product.path("quantity").asDouble(), 0.001);
        assertSynced(uploaded);
    }
}
