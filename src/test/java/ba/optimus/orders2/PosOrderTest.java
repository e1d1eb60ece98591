package ba.optimus.orders2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import java.util.List;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.activities.clients.ClientActivity;
import ba.optimus.activities.deliveryplaces.DeliveryPlaceActivity;
import ba.optimus.data.DL_Orders;
import ba.optimus.fragments.orders.PosEditFragment;
import ba.optimus.fragments.orders.PosFragment;

/**
 * A sales rep opens the POS tab of delivery place Kiosk Most (client, delivery places, place)
 * and records a point-of-sale order: 3 x water through the POS product dialog; it is saved as a new
 * order of type 4 (POS) with the client's first payment method, listed with the place's POS orders
 * and sent.
 */
public class PosOrderTest extends Orders2TestBase {

    @Test
    public void posOrderIsSavedListedAndSent() throws Exception {
        PosFragment pos = openPos(signIn("demo"));
        PosEditFragment edit = newPosOrder(pos);
        addProduct(edit, "0.5", "3");
        TextView submit = edit.getView().findViewById(R.id.btn_submit);
        assertShown(edit.getView(), submit);
        assertTrue(submit.getText() + " readable on its button", contrast(submit) >= 4.5);
        click(submit);
        assertEquals(string(R.string.insert_success), notification());

        pos.restartLoader(); // pull to refresh
        ListView list = pos.getView().findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 1, 5000);

        DL_Orders.Sync();
        List<JsonNode> posts = server.received("orders/POST_Order");
        assertEquals(1, posts.size());
        JsonNode order = JSON.readTree(posts.get(0).path("item").asText());
        assertEquals(4, order.path("order_status_id").asInt());
        assertEquals(1, order.path("payment_method_id").asInt());
        assertEquals(4, JSON.readTree(order.path("relation").asText()).path("OrderTypeID").asInt());
        JsonNode line = JSON.readTree(posts.get(0).path("items").asText()).get(0);
        assertEquals(1001, line.path("product_id").asLong());
        assertEquals(3.0, line.path("quantity").asDouble(), 0);
    }

    @Test
    public void posOrderWithoutItemsIsRefused() {
        PosEditFragment edit = newPosOrder(openPos(signIn("demo")));
        click(edit, R.id.btn_submit);
        assertEquals(string(R.string.order_items_missing), notification());
    }

    /** Opens client Kiosk Most, its delivery place Kiosk Most and the place's POS tab. */
    static PosFragment openPos(HomeActivity home) {
        ClientActivity client = openClient(home, "Kiosk Most");
        ListView places = selectTab(client, string(R.string.delivery_places)).getView().findViewById(R.id.listview_m);
        waitFor(() -> rowWithText(places, "Kiosk Most") != null, 10000);
        click(rowWithText(places, "Kiosk Most"));
        DeliveryPlaceActivity place = startedActivity(client, DeliveryPlaceActivity.class);
        return (PosFragment) selectTab(place, string(R.string.pos));
    }

    static PosEditFragment newPosOrder(PosFragment pos) {
        click(pos, R.id.btn_add);
        return shown(pos.getActivity(), "posEditFragment");
    }

    /** Searches, taps the first suggestion and enters the quantity on the POS dialog's keypad. */
    static void addProduct(PosEditFragment edit, String search, String quantity) {
        SearchView searchView = edit.getView().findViewById(R.id.search_view);
        searchView.setQuery(search, false);
        pause(600);
        waitFor(() -> searchView.getSuggestionsAdapter().getCount() > 0, 5000);
        // the drop-down draws the suggestion, then it is tapped
        searchView.getSuggestionsAdapter().getView(0, null, new FrameLayout(edit.getContext()));
        TextView box = searchView.findViewById(R.id.search_src_text);
        ((android.widget.AutoCompleteTextView) box).getOnItemClickListener().onItemClick(null, null, 0, 0);
        idle();
        Dialog product = shownDialog();
        assertNotNull("product dialog", product);
        for (View key : product.findViewById(R.id.ll_keypad).getTouchables())
            if (key instanceof TextView && ((TextView) key).getText().toString().equals(quantity)) click(key);
        click(product.findViewById(R.id.dialogButtonOK));
    }
}
