package ba.optimus.orders2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import java.util.List;

import ba.optimus.R;
import ba.optimus.activities.clients.ClientActivity;
import ba.optimus.activities.orders.quantity_and_distributors.OrderActivity;
import ba.optimus.data.DL_Orders;
import ba.optimus.fragments.orders.quantity_and_distributor.OrderItemsFragment;
import ba.optimus.helpers.optimus;

/**
 * A rep of the quantity-and-distributor model (ORDER_MODEL 3) starts a new order from a client's
 * screen, picks the client (the order takes the account's preferred payment method), adds 3 x water
 * choosing its distributor on the items screen, and saves it from the preview; it is sent.
 */
public class QuantityAndDistributorOrderTest extends Orders2TestBase {

    @Test
    public void orderWithDistributorLinesIsSavedAndSent() throws Exception {
        OrderActivity order = previewOfThreeWaters("qd");
        assertEquals(401, JSON.readTree(optimus.getOrder().getItem(1001L).data).path("distributor_id").asLong());
        // The user's TOTALS_WITH_TAX puts the total with tax (2.40 + 0.41) in both totals; their captions say "total" only.
        View preview = shown(order, "ORDERVIEW").getView();
        assertCaptioned(preview, R.string.total, R.id.lit_total, R.string.label_tax_amount, R.id.lit_tax, R.string.lbl_order_total, R.id.lit_grand_total);
        assertEquals("2.81", text(preview, R.id.lit_total));
        assertEquals(text(preview, R.id.lit_total), text(preview, R.id.lit_grand_total));

        // Back on the header, the items screen opens with the water; a pull builds its lines again and its spinner stops.
        while (order.getSupportFragmentManager().popBackStackImmediate()) idle();
        click(shown(order, "ORDEREDIT"), R.id.btn_add);
        OrderItemsFragment items = shown(order, "ORDERITEMS");
        assertPullRedraws(items.getView().findViewById(R.id.list));
        click(items, R.id.btn_end);
        pause(2500);
        click(shown(order, "ORDERVIEW"), R.id.btn_submit);
        assertTrue("order screen closed; " + notification(), order.isFinishing());

        DL_Orders.Sync();
        List<JsonNode> posts = server.received("orders/POST_Order");
        assertEquals(1, posts.size());
        JsonNode sent = JSON.readTree(posts.get(0).path("item").asText());
        assertEquals(1, sent.path("payment_method_id").asInt());
        JsonNode line = JSON.readTree(posts.get(0).path("items").asText()).get(0);
        assertEquals(1001, line.path("product_id").asLong());
        assertEquals(3.0, line.path("quantity").asDouble(), 0);
    }

    /**
     * The distributor picked on the card after the quantity is typed is the line's distributor; the
     * discount tapped and typed on the keypad is the line's, capped at the user's 20%.
     */
    @Test
    public void distributorPickedAfterTheQuantityIsKept() throws Exception {
        ClientActivity client = openClient(signIn("qd"), "Kiosk Most");
        shadowOf(client).clickMenuItem(R.id.NewOrder);
        OrderActivity order = startedActivity(client, OrderActivity.class);
        Fragment header = shown(order, "ORDEREDIT");
        AutoCompleteTextView name = header.getView().findViewById(R.id.txb_client);
        name.setText("Kiosk");
        ListAdapter found = name.getAdapter();
        waitFor(() -> found.getCount() > 0, 5000);
        name.getOnItemClickListener().onItemClick(null, null, 0, found.getItemId(0));
        idle();
        pause(1000);
        click(header, R.id.btn_add);
        SearchView search = shown(order, "ORDERITEMS").getView().findViewById(R.id.search);
        search.setQuery("0.5", false);
        pause(600);
        waitFor(() -> search.getSuggestionsAdapter().getCount() > 0, 5000);
        ((AutoCompleteTextView) search.findViewById(R.id.search_src_text)).getOnItemClickListener().onItemClick(null, null, 0, 0);
        idle();
        Dialog product = shownDialog();
        assertNotNull("product card", product);
        click(product.findViewById(R.id.lit_quantity));
        for (View key : product.findViewById(R.id.ll_btn_number_holder).getTouchables())
            if (key instanceof TextView && ((TextView) key).getText().toString().equals("3")) click(key);
        ((Spinner) product.findViewById(R.id.sp_distributor)).setSelection(1, false);
        click(product.findViewById(R.id.lit_user_discount));
        for (String digit : new String[]{"5", "0"})
            for (View key : product.findViewById(R.id.ll_btn_number_holder).getTouchables())
                if (key instanceof TextView && ((TextView) key).getText().toString().equals(digit)) click(key);
        click(product.findViewById(R.id.btn_done));
        assertEquals(401, JSON.readTree(optimus.getOrder().getItem(1001L).data).path("distributor_id").asLong());
        assertEquals(3.0, optimus.getOrder().getItem(1001L).Quantity, 0);
        assertEquals(20.0, optimus.getOrder().getItem(1001L).UserDiscountPercentage, 0);
    }

    /** Signs in as the given rep and builds the order of 3 x water with its distributor, up to the preview. */
    static OrderActivity previewOfThreeWaters(String code) throws Exception {
        ClientActivity client = openClient(signIn(code), "Kiosk Most");
        shadowOf(client).clickMenuItem(R.id.NewOrder);
        OrderActivity order = startedActivity(client, OrderActivity.class);

        Fragment header = shown(order, "ORDEREDIT");
        AutoCompleteTextView name = header.getView().findViewById(R.id.txb_client);
        name.setText("Kiosk");
        ListAdapter found = name.getAdapter();
        waitFor(() -> found.getCount() > 0, 5000);
        name.getOnItemClickListener().onItemClick(null, null, 0, found.getItemId(0));
        idle();
        assertEquals("Kiosk Most", optimus.getOrder().delivery_place.Name);

        pause(1000);
        click(header, R.id.btn_add);
        OrderItemsFragment items = shown(order, "ORDERITEMS");
        SearchView search = items.getView().findViewById(R.id.search);
        search.setQuery("0.5", false);
        pause(600);
        waitFor(() -> search.getSuggestionsAdapter().getCount() > 0, 5000);
        ((AutoCompleteTextView) search.findViewById(R.id.search_src_text)).getOnItemClickListener().onItemClick(null, null, 0, 0);
        idle();
        Dialog product = shownDialog();
        assertNotNull("product card", product);
        Spinner distributors = product.findViewById(R.id.sp_distributor);
        distributors.setSelection(1, false);
        click(product.findViewById(R.id.lit_quantity));
        // the field the keypad types into stands apart from the other one; both read on the card
        TextView typedInto = product.findViewById(R.id.lit_quantity), other = product.findViewById(R.id.lit_user_discount);
        assertNotEquals(typedInto.getCurrentTextColor(), other.getCurrentTextColor());
        for (TextView field : new TextView[]{typedInto, other})
            assertTrue(field.getText() + " contrast " + contrastOnBackground(field), contrastOnBackground(field) >= 4.5);
        for (View key : product.findViewById(R.id.ll_btn_number_holder).getTouchables())
            if (key instanceof TextView && ((TextView) key).getText().toString().equals("3")) click(key);
        click(product.findViewById(R.id.btn_done));
        assertEquals(3.0, optimus.getOrder().getItem(1001L).Quantity, 0);

        click(items, R.id.btn_end);
        pause(2500);
        return order;
    }
}
