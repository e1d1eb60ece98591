package ba.optimus.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;

import java.util.List;

import ba.optimus.R;
import ba.optimus.activities.clients.ClientActivity;
import ba.optimus.activities.orders.OrderActivity;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.optimus;

/**
 * The client workspace shows the tabs the user's modules allow, a pull on its prices reloads them, and its New order menu opens
 * the order screen with a new order; a user without the orders module gets neither the order
 * tabs nor an order, only the code's message.
 */
public class ClientWorkspaceTest extends ClientsTestBase {

    @Test
    public void workspaceTabsAndANewOrder() {
        Common.LogOut(app(), false);
        optimus.setOrder(null);
        ClientActivity client = openClient("Market Centar");
        assertEquals(List.of("Overview", "Statement", "Delivery places", "Visits", "Orders", "Polls", "Order history",
                "Products", "Overdue", "Placement", "Facings", "Prices", "State", "Map", "Chat", "Contacts"), tabs(client));
        // Prices: once the page has slid in, a pull on the list reloads it and its spinner stops.
        ListView prices = selectTab(client, "Prices").getView().findViewById(R.id.list);
        drawFrames(prices);
        assertPullReloads(prices);
        selectTab(client, "Delivery places");
        assertNotNull(rowWithText(client.findViewById(R.id.listview_m), "Market Centar - Titova"));

        tapMenu(client, R.id.NewOrder);
        Intent order = shadowOf(client).getNextStartedActivity();
        assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
        assertNotNull(optimus.getOrder());
        assertTrue(optimus.getOrder().Relations.contains("start_location"));
    }

    @Test
    public void withoutTheOrdersModuleNoOrderIsStarted() {
        Common.LogOut(app(), false);
        optimus.setOrder(null);
        ClientActivity client = openClient(signIn("ivo", "ivo123"), "Kiosk Most");
        List<String> tabs = tabs(client);
        assertTrue(tabs.toString(), tabs.contains("Visits") && !tabs.contains("Orders") && !tabs.contains("Order history"));

        tapMenu(client, R.id.NewOrder);
        assertNull(shadowOf(client).getNextStartedActivity());
        assertNull(optimus.getOrder());
        assertEquals("You have no access to orders.", lastNotification());
    }
}
