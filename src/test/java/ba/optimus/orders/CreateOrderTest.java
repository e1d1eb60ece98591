package ba.optimus.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;


import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.util.List;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.activities.orders.OrderActivity;
import ba.optimus.data.DL_Orders;
import ba.optimus.fragments.orders.normal.OrderEditFragment;
import ba.optimus.fragments.orders.normal.OrderItemsFragment;
import ba.optimus.fragments.orders.normal.OrderPreviewFragment;
import ba.optimus.fragments.products.ProductsFragment;
import ba.optimus.helpers.optimus;

/**
 * A standard order is taken for a delivery place from the quick action "new order": header,
 * items, preview, save; the sync service's upload sends it with its lines and stores the server id.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the client suggestions are looked at as their window draws them
public class CreateOrderTest extends OrdersTestBase {

    @Test
    public void orderIsSavedAndUploaded() throws Exception {
        HomeActivity home = signIn(CODE);
        quickAction(home, 1);
        OrderActivity order = startedActivity(home, OrderActivity.class);
        OrderEditFragment header = shown(order, "ORDEREDIT");

        // Typed into, the client field shows its suggestions in their own window (as on a device, the order's window has
        // the focus, which the test's setup does not give it); their rows read on that window's background.
        ((ShadowViewRootImpl) Shadow.extract(order.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
        AutoCompleteTextView client = header.getView().findViewById(R.id.txb_client);
        client.requestFocus();
        client.setText("M");
        idle();
        assertTrue("suggestions shown", client.isPopupShowing());
        TextView suggestion = ShadowListPopupWindow.getLatestListPopupWindow().getListView().getChildAt(0).findViewById(R.id.txb_Name);
        assertTrue("suggestion reads", drawnContrast(suggestion, suggestion.getWidth() - 1, suggestion.getHeight() / 2) >= 4.5);

        pick(client, "Market");
        pick(header.getView().findViewById(R.id.txb_deliveryplace), "Market Centar - Titova");
        assertEquals(101, optimus.getOrder().client.ClientID);
        assertEquals(18, optimus.getOrder().OptionID);
        assertEquals(1011L, (long) optimus.getOrder().ItemID);

        // Back asks whether to leave the unsaved order; each answer reads in whole words (its lines end at spaces).
        order.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        Dialog leave = shownDialog();
        for (int id : new int[]{R.id.negative, R.id.neutral, R.id.positive}) {
            TextView answer = leave.findViewById(id);
            for (int k = 1; k < answer.getLayout().getLineCount(); k++)
                assertTrue(answer.getText() + " in whole words", answer.getText().charAt(answer.getLayout().getLineStart(k) - 1) == ' ');
        }
        click(leave.findViewById(R.id.neutral));
        assertFalse("still editing", order.isFinishing());

        // An order without lines is refused by the preview.
        click(header.getView().findViewById(R.id.btn_add));
        OrderItemsFragment items = shown(order, "ORDERITEMS");
        click(items.getView().findViewById(R.id.btn_submit));
        OrderPreviewFragment preview = shown(order, "ORDERVIEW");
        click(preview.getView().findViewById(R.id.btn_submit));
        assertEquals(string(R.string.order_has_no_items), notification());
        order.getSupportFragmentManager().popBackStackImmediate();

        // Three packs of coffee, entered on the product's card.
        click(items.getView().findViewById(R.id.btn_product));
        ProductsFragment products = shown(order, "PRODUCTS");
        click(row(products.getView().findViewById(R.id.list), "Ground coffee 200 g"));
        Dialog card = shownDialog();
        assertNotNull("product card shown", card);
        click(card.findViewById(R.id.lit_quantity));
        keys(card.findViewById(R.id.number_pad), "3");
        click(card.findViewById(R.id.cmd_save));
        order.getSupportFragmentManager().popBackStackImmediate();
        idle();
        assertEquals(1, optimus.getOrder().items.size());
        // A pull on the lines runs the screen's refresh: the list is drawn again and its spinner stops.
        assertPullRedraws(items.getView().findViewById(R.id.list));

        click(items.getView().findViewById(R.id.btn_submit));
        preview = shown(order, "ORDERVIEW");
        assertEquals("Market Centar", text(preview.getView(), R.id.lit_client));
        // The net total, tax and total with tax show beside their captions, above the submit button.
        View total = preview.getView().findViewById(R.id.lit_grand_total);
        total.requestRectangleOnScreen(new Rect(0, 0, total.getWidth(), total.getHeight()), true);
        idle();
        for (int id : new int[]{R.id.lit_total, R.id.lit_tax, R.id.lit_grand_total, R.id.btn_submit})
            assertShown(preview.getView(), preview.getView().findViewById(id));
        click(preview.getView().findViewById(R.id.btn_submit));
        assertEquals(string(R.string.order_saved), notification());
        assertTrue("order screen closed", order.isFinishing());

        // The sync service's upload.
        DL_Orders.Sync();
        List<JsonNode> posts = server.received("orders/POST_Order");
        assertEquals(1, posts.size());
        JsonNode row = JSON.readTree(posts.get(0).path("item").asText());
        assertEquals(1011, row.path("item_id").asLong());
        assertEquals(18, row.path("option_id").asInt());
        JsonNode lines = JSON.readTree(posts.get(0).path("items").asText());
        assertEquals(1, lines.size());
        assertEquals(1004, lines.get(0).path("product_id").asLong());
        assertEquals(3.0, lines.get(0).path("quantity").asDouble(), 0.0);
        assertTrue("stored with the server's id",
                number("SELECT order_id FROM orders WHERE uid = ? AND sync = 1", row.path("uid").asText()) > 0);
    }
}
