package ba.optimus.orders2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.List;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.activities.orders.approvement.BarcodeActivity;
import ba.optimus.activities.orders.approvement.OrderActivity;
import ba.optimus.data.DL_Orders;
import ba.optimus.fragments.orders.approvement.OrderItemsFragment;
import ba.optimus.fragments.orders.approvement.OrdersFragment;
import ba.optimus.helpers.optimus;

/**
 * The order approver opens today's orders waiting for approval, takes order 5001 over for
 * picking, counts its items with the camera scanner and submits it: the picked copy (status 5) is
 * saved and sent with a reference to 5001, and 5001 itself is archived (status 8).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the selected tab and the tapped row are looked at as the window draws them
public class ApprovementTest extends Orders2TestBase {

    @Test
    public void approverPicksAnOrderByScanningAndSubmitsIt() throws Exception {
        HomeActivity home = signIn("approver");
        OrdersFragment orders = openScreen(home, 240);
        ListView list = orders.getView().findViewById(R.id.list);
        waitFor(() -> rowWithText(list, "KIOSK MOST") != null, 10000);
        click(rowWithText(list, "KIOSK MOST"));
        // the order's details: each date and figure beside its caption
        View view = shown(home, "orderViewFragment").getView(), details = view.findViewById(R.id.sv_details);
        TextView other = view.findViewById(R.id.btn_items), selected = view.findViewById(R.id.btn_details);
        tap(selected);
        // the selected tab stands apart from the other by the bar along its lower edge; its title reads over it
        assertSelectedTab(selected, selected, other);
        assertCaptioned(details, R.string.label_order_date, R.id.lit_orderdate, R.string.delivery_date, R.id.lit_deliverydate,
                R.string.label_payment_date, R.id.lit_paymentdate, R.string.orders_order_discount, R.id.lit_order_discount,
                R.string.orders_net_total, R.id.lit_total, R.string.lit_discount, R.id.lit_discount,
                R.string.orders_discount_percentage, R.id.lit_discount_percentage, R.string.label_tax_amount, R.id.lit_tax,
                R.string.label_total_with_tax, R.id.lit_grand_total);
        assertEquals("4.60", text(details, R.id.lit_total));
        assertEquals("5.38", text(details, R.id.lit_grand_total));
        // the comments button says what it opens, and a tap opens the order's comments
        View comments = view.findViewById(R.id.btn_comments);
        assertEquals(string(R.string.order_view_comments), text(comments, R.id.lit_comments_label));
        assertShown(view, comments.findViewById(R.id.lit_comments_label));
        tap(comments);
        DialogFragment thread = shown(home, "threadFragment");
        thread.dismiss();
        idle();

        OrderActivity picking = takeOver(home);
        assertEquals("a picked copy of the order", 5, optimus.getOrder().OrderStatusID);
        OrderItemsFragment items = shown(picking, "ORDERITEMS");
        ListView rows = items.getView().findViewById(R.id.list);

        // a row is picked, then each scan of its barcode counts one more
        click(rowWithText(rows, "Mineral water 0.5 l"));
        scan(picking, items, "3870000000011");
        scan(picking, items, "3870000000011");
        click(rowWithText(rows, "Mineral water 1.5 l"));
        // the tapped row stands apart by a frame (the row tapped before, as a plain row, has none along its top) and is white under its texts
        View before = rowWithText(rows, "Mineral water 0.5 l"), tapped = rowWithText(rows, "Mineral water 1.5 l");
        rows.requestLayout();
        idle();
        assertTrue("tapped row apart", ColorUtils.calculateContrast(drawnAt(tapped, tapped.getWidth() / 2, 0), drawnAt(before, before.getWidth() / 2, 0)) >= 3);
        for (int id : new int[]{R.id.lit_sup_title, R.id.lit_last_order_date_count, R.id.lit_quantity, R.id.lbl_item_qty_label}) {
            TextView t = tapped.findViewById(id);
            assertTrue(t.getText() + " over the tapped row", drawnContrast(t, 0, 0) >= 4.5);
        }
        scan(picking, items, "3870000000028");
        // counted in full, the row's title (green) and its "Quantity" label (blue) still read over it
        View counted = rowWithText(rows, "Mineral water 1.5 l");
        rows.requestLayout();
        idle();
        for (int id : new int[]{R.id.lit_title, R.id.lbl_item_qty_label}) {
            TextView t = counted.findViewById(id);
            assertTrue(t.getText() + " of the counted row", drawnContrast(t, 0, 0) >= 4.5);
        }
        assertEquals(2.0, optimus.getOrder().getItem(1001L).Quantity, 0);
        assertEquals(1.0, optimus.getOrder().getItem(1002L).Quantity, 0);

        long picked = optimus.getOrder()._id;
        click(items, R.id.btn_submit);
        // the preview ignores a second tap within 2 s of the last one
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        click(shown(picking, "ORDERPREVIEW"), R.id.btn_submit);
        assertTrue("picking closed; " + notification(), picking.isFinishing());
        assertEquals("8", text("SELECT order_status_id FROM orders WHERE _id = ?", Long.toString(picked)));

        DL_Orders.Sync();
        List<JsonNode> posts = server.received("orders/POST_Order");
        assertEquals(1, posts.size());
        JsonNode order = JSON.readTree(posts.get(0).path("item").asText());
        assertEquals(5, order.path("order_status_id").asInt());
        JsonNode relation = JSON.readTree(order.path("relation").asText());
        assertEquals("Edit", relation.path("Action").asText());
        assertEquals("the approved order", "5001", relation.path("RefOrderID").asText());
        JsonNode lines = JSON.readTree(posts.get(0).path("items").asText());
        assertEquals(2, lines.size());
        for (JsonNode line : lines)
            assertEquals(line.path("product_id").asLong() == 1001 ? 2.0 : 1.0, line.path("quantity").asDouble(), 0);
    }

    /** A submit refused for want of a payment method, repeated once it is set, still archives the order taken over. */
    @Test
    public void submitRepeatedAfterARefusalArchivesTheOrder() {
        HomeActivity home = signIn("approver");
        OrdersFragment orders = openScreen(home, 240);
        ListView list = orders.getView().findViewById(R.id.list);
        waitFor(() -> rowWithText(list, "MARKET CENTAR") != null, 10000);
        click(rowWithText(list, "MARKET CENTAR"));
        OrderActivity picking = takeOver(home);
        OrderItemsFragment items = shown(picking, "ORDERITEMS");
        click(rowWithText((ListView) items.getView().findViewById(R.id.list), "Mineral water 0.5 l"));
        scan(picking, items, "3870000000011");
        long picked = optimus.getOrder()._id;
        int method = optimus.getOrder().PaymentMethodID;
        click(items, R.id.btn_submit);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        optimus.getOrder().PaymentMethodID = 0;
        click(shown(picking, "ORDERPREVIEW"), R.id.btn_submit);
        assertEquals(string(R.string.payment_method_is_required), notification());
        optimus.getOrder().PaymentMethodID = method;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        click(shown(picking, "ORDERPREVIEW"), R.id.btn_submit);
        assertTrue("picking closed; " + notification(), picking.isFinishing());
        assertEquals("8", text("SELECT order_status_id FROM orders WHERE _id = ?", Long.toString(picked)));
    }

    @Test
    public void unknownCodesShortAndOverPicksAreQuestioned() {
        HomeActivity home = signIn("approver");
        OrdersFragment orders = openScreen(home, 240);
        ListView list = orders.getView().findViewById(R.id.list);
        waitFor(() -> rowWithText(list, "MARKET CENTAR") != null, 10000);
        click(rowWithText(list, "MARKET CENTAR"));
        OrderActivity picking = takeOver(home);
        OrderItemsFragment items = shown(picking, "ORDERITEMS");

        // a tap on a row's image area finds the row's image view (the error of a missing one is not reported)
        click(rowWithText((ListView) items.getView().findViewById(R.id.list), "Mineral water 0.5 l").findViewById(R.id.ll_image));
        long reported = System.currentTimeMillis() + 3000;
        waitFor(() -> System.currentTimeMillis() >= reported, 5000);
        assertFalse(errors(), errors().contains("img setOnClickListener"));

        scan(picking, items, "0000000000000");
        assertEquals(string(R.string.barcode_not_found_in_db), notification());

        // nothing picked yet: the preview needs a confirmation
        click(items, R.id.btn_submit);
        assertEquals(string(R.string.msg_edit_item), ((TextView) shownDialog().findViewById(R.id.text)).getText().toString());
        click(shownDialog().findViewById(R.id.btn_no));
        assertNull(picking.getSupportFragmentManager().findFragmentByTag("ORDERPREVIEW"));

        // one ordered: a second scan asks before counting one more
        click(rowWithText((ListView) items.getView().findViewById(R.id.list), "Mineral water 0.5 l"));
        scan(picking, items, "3870000000011");
        scan(picking, items, "3870000000011");
        assertEquals(string(R.string.add_item_one_quantity), ((TextView) shownDialog().findViewById(R.id.text)).getText().toString());
        click(shownDialog().findViewById(R.id.btn_no));
        assertEquals(1.0, optimus.getOrder().getItem(1001L).Quantity, 0);

        // back on the list, picking the order again while this one is held asks first: the question
        // covers its window, so no row of the order beneath shows under it
        picking.onBackPressed();
        click(rowWithText(list, "MARKET CENTAR"));
        click(shown(home, "orderViewFragment"), R.id.btn_edit);
        Dialog held = shownDialog();
        View question = ((ViewGroup) held.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("the question as tall as its window", held.getWindow().getDecorView().getHeight(), question.getHeight());
    }

    /**
     * Taps the pick button of the order shown; an order still held from before is dropped when the
     * app asks (cancel = take this one).
     */
    static OrderActivity takeOver(HomeActivity home) {
        click(shown(home, "orderViewFragment"), R.id.btn_edit);
        Dialog held = shownDialog();
        if (held != null && held.findViewById(R.id.dialogButtonCANCEL) != null)
            click(held.findViewById(R.id.dialogButtonCANCEL));
        return startedActivity(home, OrderActivity.class);
    }

    /** Opens the camera scanner from the scanner menu and lets it read the code. */
    static void scan(OrderActivity picking, OrderItemsFragment items, String code) {
        click(items, R.id.btn_menu);
        click(items, R.id.btn_camera_scanner);
        BarcodeActivity scanner = startedActivity(picking, BarcodeActivity.class);
        scanner.barcodeResult(new BarcodeResult(new Result(code, null, null, BarcodeFormat.EAN_13), null));
        assertTrue("scanner closed", scanner.isFinishing());
        idle();
    }
}
