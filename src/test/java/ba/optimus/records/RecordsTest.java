package ba.optimus.records;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.data.DL_Clients;
import ba.optimus.data.DL_Messages;
import ba.optimus.data.DL_Sync;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Visit;

/**
 * Customer records from the drawer during a visit: a refund with a product, its reference and a photo of the
 * goods, saved and uploaded, then listed, shown and commented on; a downloaded reclamation with a colleague's unread
 * comment, counted on its row and in its view, shown.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the selected tab is looked at as the window draws it
public class RecordsTest extends RecordsTestBase {

    @Test
    public void refundDuringVisit() throws Exception {
        HomeActivity home = login();
        DL_Sync.Load_Clients(true, false);
        DL_Sync.Load_Products(true, false);
        DL_Sync.Load_Pricelist(true, false);
        DL_Sync.Load_Warehouses(true, false);
        DL_Sync.Load_RecordType(true, false);
        DL_Sync.Load_RecordCause(true, false);
        DL_Sync.Load_Forms(true, false);
        DL_Sync.Load_Messages(true, false);
        visitAt(1011);

        Fragment records = openScreen(home, 232);
        ListView list = records.getView().findViewById(R.id.list);
        row(list, 0);
        assertEquals(1, list.getAdapter().getCount());
        // a colleague's comment on the reclamation, loaded as the app loads messages: counted on its row, unread
        TextView comments = row(list, 0).findViewById(R.id.lit_comments_count);
        assertShown(records.getView(), comments);
        assertEquals("1", comments.getText().toString());
        assertEquals(app().getColor(R.color.colorWarning), comments.getCurrentTextColor());
        // and captioned, "Comments 1": the caption shown before the count, on its line
        TextView caption = row(list, 0).findViewById(R.id.lit_comments_label);
        assertShown(records.getView(), caption);
        assertEquals(string(R.string.Comments), caption.getText().toString());
        assertTrue("caption before the count", caption.getRight() <= comments.getLeft() && caption.getBaseline() + caption.getTop() == comments.getBaseline() + comments.getTop());

        click(records, R.id.btn_plus);
        assertCloses(shown(home, "recordTypeFragment"), R.id.iv_close);
        click(records, R.id.btn_plus);
        DialogFragment types = shown(home, "recordTypeFragment");
        ViewGroup rows = types.getView().findViewById(R.id.ll_container);
        assertEquals(4, rows.getChildCount());
        rows.getChildAt(0).performClick();
        idle();
        Fragment refund = shown(home, "RefundEditFragment");

        // a product, the reference and a photo are required, in that order
        click(refund, R.id.btn_order_left);
        assertEquals(string(R.string.msg_NoItems), notification());
        choose(refund, R.id.sp_products, "Mineral water 0.5 l");
        type(refund, R.id.txb_quantity_v2, "3");
        click(refund, R.id.btn_add_product);
        assertEquals(1, ((ListView) refund.getView().findViewById(R.id.list)).getAdapter().getCount());
        click(refund, R.id.btn_order_left);
        assertEquals(string(R.string.msg_fill_reference), notification());
        type(refund, R.id.txb_reference, "RET-2025-7");
        click(refund, R.id.btn_order_left);
        assertEquals(string(R.string.msg_fill_photo), notification());
        click(refund, R.id.btn_photo);
        dialogClick(R.id.btn_camera_take_picture);
        cameraShot(home);
        // a second row (2 × 1.2), long-pressed and confirmed away: the total is the first row's alone (3 × 0.0)
        choose(refund, R.id.sp_products, "Mineral water 1.5 l");
        type(refund, R.id.txb_quantity_v2, "2");
        type(refund, R.id.txb_price, "1.2");
        click(refund, R.id.btn_add_product);
        row(refund.getView().findViewById(R.id.list), 1).performLongClick();
        dialogClick(R.id.btn_ok);
        assertEquals("0.0", text(refund, R.id.txb_total));
        pauseAfterTyping(); // the price and the row quantity timers fire before the save leaves the screen
        click(refund, R.id.btn_order_left);
        assertEquals(string(R.string.FormSaved), notification());

        JsonNode uploaded = uploadedForm(82);
        JsonNode data = JSON.readTree(uploaded.path("data").asText());
        assertEquals(1, data.path("document_type_id").asInt());
        assertEquals(1011, data.path("object_id").asLong());
        assertEquals(101, data.path("client_id").asLong());
        assertEquals("RET-2025-7", data.path("reference").asText());
        assertEquals("Damaged goods", data.path("type_name").asText());
        assertEquals(1001, data.path("products").path(0).path("product_id").asLong());
        assertEquals(3.0, data.path("products").path(0).path("quantity").asDouble(), 0.001);
        assertEquals(1, data.path("products").path(0).path("record_cause_id").asLong());
        assertEquals(1, data.path("products").size());
        assertEquals(0.0, data.path("total").asDouble(), 0.001);
        assertEquals(1, data.path("documents").size());
        assertSynced(uploaded);

        // the upload reloads the list: the refund (newest) above the reclamation
        waitFor(() -> list.getAdapter().getCount() == 2, 10000);
        row(list, 0).performClick();
        idle();
        Fragment view = shown(home, "refundViewFragment");
        assertEquals(string(R.string.Refund), text(view, R.id.title_top));
        assertEquals("RET-2025-7", text(view, R.id.lit_reference));
        assertEquals(1, ((ListView) view.getView().findViewById(R.id.list)).getAdapter().getCount());
        // a tapped tab stands apart from the other by the bar along its lower edge; its title reads over it
        TextView items = view.getView().findViewById(R.id.btn_items);
        tap(items);
        assertSelectedTab(items, items, view.getView().findViewById(R.id.btn_general));

        // a comment on the uploaded refund
        click(view, R.id.btn_comments);
        Fragment thread = shown(home, "threadFragment");
        type(thread, R.id.txb_message, "Customer wants a credit note.");
        click(thread, R.id.btn_send);
        DL_Messages.Sync();
        List<JsonNode> posts = server.received("message/POST_Message");
        JsonNode comment = JSON.readTree(posts.get(posts.size() - 1).path("item").asText());
        assertEquals(3, comment.path("type_id").asInt());
        assertEquals(82, comment.path("option_id").asInt());
        assertEquals(number("SELECT form_id FROM form WHERE uid = ?", uploaded.path("uid").asText()), comment.path("receiver_id").asLong());
        ((DialogFragment) thread).dismiss();
        home.getSupportFragmentManager().popBackStackImmediate();
        idle();

        row(list, 1).performClick();
        idle();
        Fragment reclamation = shown(home, "reclamationViewFragment");
        // with the unread count shown, the header keeps its title, Comments with the count and Save in the window
        for (int id : new int[]{R.id.title_top, R.id.lit_comments_count, R.id.btn_save})
            assertShown(reclamation.getView(), reclamation.getView().findViewById(id));
        assertEquals(string(R.string.reclamation), text(reclamation, R.id.title_top));
        assertEquals("REC-17", text(reclamation, R.id.lit_reference));
        assertEquals("Market Centar", text(reclamation, R.id.lit_client));
    }

    @Test
    public void refundPriceWithNoMaximumIsAccepted() throws Exception {
        HomeActivity home = login();
        DL_Sync.Load_Clients(true, false);
        DL_Sync.Load_Products(true, false);
        DL_Sync.Load_Pricelist(true, false);
        DL_Sync.Load_Warehouses(true, false);
        DL_Sync.Load_RecordType(true, false);
        DL_Sync.Load_RecordCause(true, false);
        visitAt(1011);
        // prices are restricted, and a maximum price of 0 stands for none
        ((ObjectNode) optimus.getUser_2().account_data).put("REFUND_PRICE_RESTRICTION", true);
        optimus.dbHelper.getDB().execSQL("UPDATE price_list SET price_ws = 0");

        Fragment records = openScreen(home, 232);
        click(records, R.id.btn_plus);
        ((ViewGroup) shown(home, "recordTypeFragment").getView().findViewById(R.id.ll_container)).getChildAt(0).performClick();
        idle();
        Fragment refund = shown(home, "RefundEditFragment");
        choose(refund, R.id.sp_products, "Mineral water 0.5 l");
        type(refund, R.id.txb_quantity_v2, "3");
        type(refund, R.id.txb_price, "1.5");
        click(refund, R.id.btn_add_product);
        assertEquals(1, ((ListView) refund.getView().findViewById(R.id.list)).getAdapter().getCount());
    }

    /** A visit running at the delivery place, as the visit screen leaves it when a visit starts. */
    static void visitAt(long deliveryPlace) {
        Visit visit = new Visit();
        visit.delivery_place = DL_Clients.GetByDeliveryPlaceID(deliveryPlace);
        visit.client = DL_Clients.GetByClientID(visit.delivery_place.ClientID);
        visit.ItemID = deliveryPlace;
        visit.OptionID = 18;
        visit.UserID = optimus.getUser_2().id;
        visit.startDT = System.currentTimeMillis() - 60000;
        optimus.setVisit(visit);
        Common.send_broadcast("VISIT_STARTED", null, null);
        idle();
    }
}
