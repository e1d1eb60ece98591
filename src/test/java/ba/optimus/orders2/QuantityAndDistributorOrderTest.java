package ba.optimus.orders2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import org.junit.Test;

import ba.optimus.R;
import ba.optimus.activities.ChildActivity;
import ba.optimus.activities.HomeActivity;
import ba.optimus.activities.clients.ClientActivity;
import ba.optimus.activities.orders.quantity_and_distributors.OrderActivity;
import ba.optimus.fragments.orders.quantity_and_distributor.OrderItemsFragment;
import ba.optimus.helpers.optimus;
import ba.optimus.interfaces.NavDrawerItem;

/**
 * C27: a rep of the quantity-and-distributor model (ORDER_MODEL 3) starts a new order from a client's
 * screen, picks the client, adds 3 x water (choosing its distributor) on the items screen and opens
 * the preview. The model has no payment method field, so the preview refuses to save the new order with
 * the code's message (payment method required).
 */
public class QuantityAndDistributorOrderTest extends Orders2TestBase {

    @Test
    public void orderWithDistributorLinesIsBuiltThenRefusedWithoutPaymentMethod() throws Exception {
        HomeActivity home = signIn("qd");
        ListView drawer = home.findViewById(R.id.home_drawer_list);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++)
            if (((NavDrawerItem) drawer.getAdapter().getItem(i)).getId() == 201) drawer.performItemClick(null, i, i);
        ChildActivity clients = startedActivity(home, ChildActivity.class);
        ListView list = clients.findViewById(R.id.list);
        waitFor(() -> rowWithText(list, "Kiosk Most") != null, 10000);
        click(rowWithText(list, "Kiosk Most"));
        ClientActivity client = startedActivity(clients, ClientActivity.class);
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
        for (View key : product.findViewById(R.id.ll_btn_number_holder).getTouchables())
            if (key instanceof TextView && ((TextView) key).getText().toString().equals("3")) click(key);
        click(product.findViewById(R.id.btn_done));
        assertEquals(3.0, optimus.getOrder().getItem(1001L).Quantity, 0);

        click(items, R.id.btn_end);
        pause(2500);
        click(shown(order, "ORDERVIEW"), R.id.btn_submit);
        assertEquals(string(R.string.msg_must_payment_method), notification());
    }
}
