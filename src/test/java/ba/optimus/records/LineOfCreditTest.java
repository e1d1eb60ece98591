/*
 * Drives the line-of-credit record screens end to end through the UI, with tap helpers such as
 * login, type, choose, click and uploadedForm inherited from RecordsTestBase. Each test loads
 * clients, products, record types and price lists, starts a visit at object 1021, opens the
 * records list and picks a record type by its position in the type picker. Entries are checked
 * through the notification each tap on save raises, in the order the editor validates them. The
 * saved record is then read back from the form uploaded under option 82, whose data field is JSON
 * text that has to be parsed a second time.
 */
package ba.optimus.records;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.data.DL_Sync;
import ba.optimus.helpers.optimus;

/**
 * A line of credit during a visit: its reference, total, a brand's share and the supporting document are
 * required; saved, uploaded, listed and shown; then one by product, entered and shown with its captions,
 * also during a visit to a client without a delivery place.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the hints take the width they are drawn in
public class LineOfCreditTest extends RecordsTestBase {

    @Test
    public void lineOfCreditDuringVisit() throws Exception {
        HomeActivity home = login();
        // Reference data is loaded before the visit starts and before any screen opens, because
        // the pickers, the visit's client and the price fields are filled from it.
        DL_Sync.Load_Clients(true, false);
        DL_Sync.Load_Products(true, false);
        DL_Sync.Load_RecordType(true, false);
        DL_Sync.Load_Pricelist(true, false);
        // The visit at object 1021 is what the upload's object_id and the view's client name
        // "Kiosk Most" are checked against later.
        RecordsTest.visitAt(1021);

        // Option 232 opens the records list, whose plus button starts a new record.
        Fragment records = openScreen(home, 232);
        click(records, R.id.btn_plus);
        ViewGroup types = shown(home, "recordTypeFragment").getView().findViewById(R.id.ll_container);
        // Child 1 of the type picker opens the plain line-of-credit editor; child 2, used further
        // down, opens the by-product editor.
        types.getChildAt(1).performClick();
        idle();
        Fragment credit = shown(home, "LineOfCreditEditFragment");

        // Each tap on save reports only the first missing entry, so the checks go reference,
        // total, brand, then supporting document, with one more field filled in before each tap.
        click(credit, R.id.btn_menu);
        assertEquals(string(R.string.enter_reference), notification());
        type(credit, R.id.frm_name, "LC-2025-3");
        click(credit, R.id.btn_menu);
        assertEquals(string(R.string.total_is_required), notification());
        type(credit, R.id.frm_total_quantity, "1500");
        click(credit, R.id.btn_menu);
        assertEquals(string(R.string.must_enter_at_least_one_brand), notification());
        // Choosing "-" first makes "Demo Brand" a change of spinner selection, so the selection
        // listener runs even if the brand was already selected.
        choose(credit, R.id.frm_brand, "-");
        choose(credit, R.id.frm_brand, "Demo Brand");
        type(credit, R.id.frm_brand_quantity, "1500");
        click(credit, R.id.btn_add_product);
        // a brand row deleted by long-press takes its quantity out of the total; the brand is then added again
        row(credit.getView().findViewById(R.id.list), 0).performLongClick();
        dialogClick(R.id.btn_delete);
        // Deleting the only brand row takes its 1500 back out of the 1500 total, which leaves 0;
        // the text is parsed as a double and compared within 0.001.
        assertEquals(0, Double.parseDouble(text(credit, R.id.frm_total_quantity)), 0.001);
        choose(credit, R.id.frm_brand, "-");
        choose(credit, R.id.frm_brand, "Demo Brand");
        type(credit, R.id.frm_brand_quantity, "1500");
        click(credit, R.id.btn_add_product);
        click(credit, R.id.btn_menu);
        assertEquals(string(R.string.support_document_required), notification());
        // The camera button, the dialog's take option and cameraShot together attach one picture,
        // which becomes the single entry in the upload's documents.
        click(credit, R.id.frm_btn_camera);
        dialogClick(R.id.btn_take);
        cameraShot(home);
        click(credit, R.id.btn_menu);
        assertEquals(string(R.string.record_saved), notification());

        // The data field of the form uploaded for option 82 holds JSON as a string, so readTree
        // parses it into a tree before its fields are checked.
        JsonNode uploaded = uploadedForm(82);
        JsonNode data = JSON.readTree(uploaded.path("data").asText());
        assertEquals(2, data.path("document_type_id").asInt());
        assertEquals(1021, data.path("object_id").asLong());
        assertEquals("LC-2025-3", data.path("reference").asText());
        assertEquals(1500.0, data.path("total").asDouble(), 0.001);
        assertEquals("Credit line", data.path("type_name").asText());
        // Brand 1 is the "Demo Brand" picked above, and its brand_total is the 1500 typed for it.
        assertEquals(1, data.path("brands").path(0).path("brand_id").asLong());
        assertEquals(1500.0, data.path("brands").path(0).path("brand_total").asDouble(), 0.001);
        assertEquals(1, data.path("documents").size());
        assertSynced(uploaded);

        ListView list = records.getView().findViewById(R.id.list);
        // The list is polled for up to 10000 ms, because it only shows the record once its adapter
        // has been set and filled.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 10000);
        row(list, 0).performClick();
        idle();
        Fragment view = shown(home, "lineOfCreditViewFragment");
        assertEquals("LC-2025-3", text(view, R.id.lit_reference));
        assertEquals("Kiosk Most", text(view, R.id.lit_client));
        // a tapped tab stands apart from the other by the bar along its lower edge; its title reads over it
        TextView items = view.getView().findViewById(R.id.btn_items);
        tap(items);
        assertSelectedTab(items, items, view.getView().findViewById(R.id.btn_general));
        // Popping the view returns to the records list, so its plus button can start the second
        // record.
        home.getSupportFragmentManager().popBackStackImmediate();
        idle();

        // a line of credit by product: its editor shows the quantity hint whole; saved, each value beside its caption
        click(records, R.id.btn_plus);
        ((ViewGroup) shown(home, "recordTypeFragment").getView().findViewById(R.id.ll_container)).getChildAt(2).performClick();
        idle();
        Fragment byProduct = shown(home, "LineOfCreditByProductEditFragment");
        EditText quantity = byProduct.getView().findViewById(R.id.txb_quantity);
        // The field must be on screen and laid out before its width can be compared with the hint.
        assertShown(byProduct.getView(), quantity);
        // The hint is measured with the field's own paint and must fit the content width, that is,
        // the width minus the total left and right padding; GraphicsMode NATIVE makes this a real
        // text measurement.
        assertTrue("quantity hint whole", quantity.getPaint().measureText(quantity.getHint().toString())
                <= quantity.getWidth() - quantity.getTotalPaddingLeft() - quantity.getTotalPaddingRight());
        type(byProduct, R.id.txb_reference, "LCP-8");
        choose(byProduct, R.id.sp_products, "Mineral water 0.5 l");
        type(byProduct, R.id.txb_quantity, "200");
        type(byProduct, R.id.txb_price, "1.2");
        click(byProduct, R.id.btn_add_product);
        click(byProduct, R.id.btn_photo);
        dialogClick(R.id.btn_from_camera);
        cameraShot(home);
        // The by-product editor saves through btn_more and confirms with successfully_saved, not
        // with record_saved.
        click(byProduct, R.id.btn_more);
        assertEquals(string(R.string.successfully_saved), notification());
        // The call waits for the second option 82 upload; its content is not checked here.
        uploadedForm(82);
        waitFor(() -> list.getAdapter().getCount() == 2, 10000);
        // Row 0 now opens the by-product record, so the newest record is listed first.
        row(list, 0).performClick();
        idle();
        Fragment byProductView = shown(home, "lineOfCreditByProductViewFragment");
        assertEquals("LCP-8", text(byProductView, R.id.lit_reference));
        // Each caption string is passed with the value view that should stand beside it, nine
        // pairs in all, from client down to total.
        assertCaptioned(byProductView.getView(), R.string.client, R.id.lit_client, R.string.orders_delivery_place, R.id.lit_delivery_place,
                R.string.records_date, R.id.lit_date, R.string.record_type, R.id.lit_type, R.string.product_category, R.id.lit_category,
                R.string.records_reference, R.id.lit_reference, R.string.records_note, R.id.lit_note, R.string.status, R.id.lit_status,
                R.string.records_total, R.id.lit_total);
        TextView productItems = byProductView.getView().findViewById(R.id.btn_items);
        tap(productItems);
        assertSelectedTab(productItems, productItems, byProductView.getView().findViewById(R.id.btn_general));
    }

    /**
     * A visit to the client without a delivery place: a line of credit by product is still saved and uploaded, for the client;
     * its total follows a row removed from the list and a quantity edited in it.
     */
    @Test
    public void lineOfCreditByProductWithoutDeliveryPlaceSaved() throws Exception {
        // a new process starts FileProvider without the roots of the test before (their files dir is gone)
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // setAccessible is needed before reflection can read a field that the class does not
        // expose.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        HomeActivity home = login();
        DL_Sync.Load_Clients(true, false);
        DL_Sync.Load_Products(true, false);
        DL_Sync.Load_RecordType(true, false);
        DL_Sync.Load_Pricelist(true, false);
        RecordsTest.visitAt(1021);
        // With no delivery place the record is uploaded with object_id 0 and carries the visit's
        // client 102 instead.
        optimus.getVisit().delivery_place = null;
        // The changed visit is passed back through setVisit so that the app reads the visit
        // without a delivery place.
        optimus.setVisit(optimus.getVisit());

        Fragment records = openScreen(home, 232);
        click(records, R.id.btn_plus);
        ((ViewGroup) shown(home, "recordTypeFragment").getView().findViewById(R.id.ll_container)).getChildAt(2).performClick();
        idle();
        Fragment byProduct = shown(home, "LineOfCreditByProductEditFragment");
        type(byProduct, R.id.txb_reference, "LCP-9");
        choose(byProduct, R.id.sp_products, "Orange juice 1 l");
        type(byProduct, R.id.txb_quantity, "10");
        type(byProduct, R.id.txb_price, "2.5");
        click(byProduct, R.id.btn_add_product);
        ListView products = byProduct.getView().findViewById(R.id.list);
        // A long press on the only row, 10 × 2.5 = 25 of orange juice, asks for confirmation;
        // after btn_yes the total falls to "0.0".
        row(products, 0).performLongClick();
        dialogClick(R.id.btn_yes);
        assertEquals("0.0", text(byProduct, R.id.txb_total));
        choose(byProduct, R.id.sp_products, "Mineral water 0.5 l");
        type(byProduct, R.id.txb_quantity, "100");
        type(byProduct, R.id.txb_price, "1.2");
        click(byProduct, R.id.btn_add_product);
        ((EditText) row(products, 0).findViewById(R.id.txb_quantity)).setText("50");
        assertEquals("60.0", text(byProduct, R.id.txb_total));
        click(byProduct, R.id.btn_photo);
        dialogClick(R.id.btn_from_camera);
        cameraShot(home);
        click(byProduct, R.id.btn_more);
        assertEquals(string(R.string.successfully_saved), notification());

        JsonNode data = JSON.readTree(uploadedForm(82).path("data").asText());
        assertEquals("LCP-9", data.path("reference").asText());
        assertEquals(0, data.path("object_id").asLong());
        assertEquals(102, data.path("client_id").asLong());
        assertEquals(60.0, data.path("total").asDouble(), 0.001);
    }
}
