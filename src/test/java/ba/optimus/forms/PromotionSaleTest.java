/*
 * Records a promotion sale from a started visit and checks the upload twice: once with the visit's
 * delivery place and once with it cleared. Messages are loaded first so the sales list can show
 * comment counts. The list must settle on its two downloaded rows before the counts are compared.
 * With a delivery place, the sale's object_id is that place. Without one, object_id is 0 and the
 * sale carries client 101.
 */
package ba.optimus.forms;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.data.DL_Sync;
import ba.optimus.helpers.optimus;

/** A product sold in a promotion is saved as a promotion-sale form (option 80) and uploaded. */
public class PromotionSaleTest extends FormsTestBase {

    @Test
    public void promotionSaleSavedAndUploaded() throws Exception {
        HomeActivity home = visitStarted();
        DL_Sync.Load_Messages(true, false);
        quickAction(home, 43);
        ListView list = shown(home, "PROMOTION SALES").getView().findViewById(R.id.listview);
        // The pull-to-refresh check runs before the rows are counted, so the reload it triggers
        // must still leave both rows in place.
        assertPullReloads(list);
        // a downloaded sale with two comments reads "Comments 2" in its row; one without shows no caption
        waitFor(() -> list.getChildCount() == 2, 10000);
        assertCommentsCounted(list, list.getChildAt(0), R.id.lit_comments_count, "2", list.getChildAt(1));
        click(shown(home, "PROMOTION SALES"), R.id.btn_management);
        Fragment sale = shown(home, "promotionSaleEditFragment");
        // The product is picked by typing "Orange" into the autocomplete field; the upload expects
        // product 1003 from that pick.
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

    /** A visit to the client without a delivery place: the sale is still saved and uploaded, for the client. */
    @Test
    public void promotionSaleWithoutDeliveryPlaceSaved() throws Exception {
        HomeActivity home = visitStarted();
        // The changed visit is handed back to setVisit so the screens opened after it see no
        // delivery place.
        optimus.getVisit().delivery_place = null;
        optimus.setVisit(optimus.getVisit());
        quickAction(home, 43);
        click(shown(home, "PROMOTION SALES"), R.id.btn_management);
        Fragment sale = shown(home, "promotionSaleEditFragment");
        pick(sale, R.id.txb_product, "Orange");
        type(sale, R.id.et_quantity, "4");
        click(sale, R.id.btn_add_product);
        click(sale, R.id.btn_save);

        JsonNode data = JSON.readTree(uploadedForm(80).path("data").asText());
        // object_id 0 marks a sale with no delivery place, and client_id 101 carries the client
        // instead.
        assertEquals(0, data.path("object_id").asLong());
        assertEquals(101, data.path("client_id").asLong());
        assertEquals(1003, data.path("products").get(0).path("product_id").asLong());
    }
}
