package ba.optimus.logistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.activities.orders.dispatch.OrderActivity;
import ba.optimus.fragments.orders.dispatch.OrdersFragment;
import ba.optimus.fragments.start.Start_Stockman_Fragment;
import ba.optimus.helpers.Common;

public class DispatchOrdersTest extends LogisticsTestBase {

    /**
     * The stockman's orders action lists today's orders of the locked dispatch route, under its host (the
     * unlocked route of another vehicle is not the stockman's); an order opens its products.
     */
    @Test
    public void stockmanSeesTodaysDispatchOrders() {
        HomeActivity home = loginAndSync(CODE);
        boolean stockmanHome = false;
        for (androidx.fragment.app.Fragment f : home.getSupportFragmentManager().getFragments())
            stockmanHome |= f instanceof Start_Stockman_Fragment;
        assertTrue(stockmanHome);

        quickAction(home, 39);
        waitFor(() -> fragment(home, "ORDERS") != null && fragment(home, "ORDERS").getView() != null, 5000);
        OrdersFragment orders = (OrdersFragment) fragment(home, "ORDERS");
        ListView list = orders.getView().findViewById(R.id.ListOrders);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 10000);
        assertEquals("Truck 1", orders.nodes.get(0).get("host_name").asText());
        assertEquals(View.GONE, orders.getView().findViewById(R.id.txtEmptyList).getVisibility());

        // an order opens its products dialog, which lists the order's items with their quantities
        list.getAdapter().getView(0, null, list).performClick();
        waitFor(() -> fragment(home, "orderProductsFragment") != null && fragment(home, "orderProductsFragment").getView() != null, 5000);
        ListView items = fragment(home, "orderProductsFragment").getView().findViewById(R.id.list);
        assertEquals(1, items.getAdapter().getCount());
        View row = items.getAdapter().getView(0, null, items);
        assertEquals("Mineral water 0.5 l", ((TextView) row.findViewById(R.id.lit_text)).getText().toString());
        assertEquals("x " + Common.GenerateFormat(10d), ((TextView) row.findViewById(R.id.lit_total)).getText().toString());
        // the dialog does not refresh its list: a pull shows no spinner over it
        pull(items);
        assertNoSpinner(items);
    }

    /** The dispatch order screen of a route shows the day's dispatch orders in its container. */
    @Test
    public void dispatchOrderScreenListsTheOrders() {
        HomeActivity home = loginAndSync(CODE);
        OrderActivity screen = Robolectric.buildActivity(OrderActivity.class,
                new Intent(home, OrderActivity.class).putExtra("RouteID", 1L)).setup().get();
        idle();
        OrdersFragment orders = shown(screen, "ORDERS");
        assertEquals(screen.findViewById(R.id.container), orders.getView().getParent());
        ListView list = orders.getView().findViewById(R.id.ListOrders);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 10000);
    }
}
