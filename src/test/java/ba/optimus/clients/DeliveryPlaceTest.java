/*
 * Opens Market Centar's Ilidza place from the delivery places tab and checks the place screen:
 * title, tab labels in order, address and code, the first store check row, and whether the orders
 * menu starts an order. A second test signs in as a user without the orders module and expects the
 * same menu to refuse, leaving no started activity and no order.
 */
package ba.optimus.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.List;

import ba.optimus.R;
import ba.optimus.activities.clients.ClientActivity;
import ba.optimus.activities.deliveryplaces.DeliveryPlaceActivity;
import ba.optimus.activities.orders.OrderActivity;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.optimus;

/**
 * A client's delivery places tab lists its places; a tap opens the delivery-place workspace
 * with its details, its tabs and the store check of the place (synchronized client data), and its
 * order menu opens the order screen with a new order.
 */
public class DeliveryPlaceTest extends ClientsTestBase {

    @Test
    public void openADeliveryPlaceItsStoreCheckAndANewOrder() {
        // Cleared so that the non-null order at the end proves this menu created it.
        optimus.setOrder(null);
        ClientActivity client = openClient("Market Centar");
        ListView places = selectTab(client, "Delivery places").getView().findViewById(R.id.listview_m);
        // Waits until both places are listed, not just the one that is tapped.
        waitFor(() -> places.getCount() == 2 && rowWithText(places, "Market Centar - Ilidza") != null, 10000);
        rowWithText(places, "Market Centar - Ilidza").performClick();
        DeliveryPlaceActivity place = startedActivity(client, DeliveryPlaceActivity.class);

        assertEquals("Market Centar - Ilidza", place.getSupportActionBar().getTitle().toString());
        assertEquals(List.of("Details", "Messages", "Visits", "Orders", "Products", "Overdue", "Polls", "Properties",
                "Marketing materials", "Records", "Map", "Contacts", "Store check"), tabs(place));
        assertEquals("Butmirska 5 Sarajevo", ((TextView) place.findViewById(R.id.lit_address)).getText().toString());
        assertEquals("MC-2", ((TextView) place.findViewById(R.id.lit_code)).getText().toString());

        // Beverages: 10 counted, 3 products not found, 70 % found.
        LinearLayout storeCheck = selectTab(place, "Store check").getView().findViewById(R.id.ll_container);
        // texts walks the visible text views depth first, so the list follows the row's layout
        // order; counts and percentage are shown with two decimals.
        assertEquals(List.of("Be", "Beverages", "Count: 10.00", "Not found: 3.00", "70.00%"), texts(storeCheck.getChildAt(0)));

        tapMenu(place, R.id.action_orders);
        Intent order = shadowOf(place).getNextStartedActivity();
        assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
        assertNotNull(optimus.getOrder());
    }

    @Test
    public void withoutTheOrdersModuleThePlaceStartsNoOrder() {
        // Logs out so the sign-in below runs as the user without orders instead of resuming an
        // earlier session.
        Common.LogOut(app(), false);
        optimus.setOrder(null);
        ClientActivity client = openClient(signIn("ivo", "ivo123"), "Market Centar");
        ListView places = selectTab(client, "Delivery places").getView().findViewById(R.id.listview_m);
        waitFor(() -> rowWithText(places, "Market Centar - Ilidza") != null, 10000);
        rowWithText(places, "Market Centar - Ilidza").performClick();
        DeliveryPlaceActivity place = startedActivity(client, DeliveryPlaceActivity.class);

        tapMenu(place, R.id.action_orders);
        // The refusal starts no screen and leaves no order behind.
        assertNull(shadowOf(place).getNextStartedActivity());
        assertNull(optimus.getOrder());
        // The place's refusal names the menu, while the client workspace's names orders.
        assertEquals("You have no access to this menu.", lastNotification());
        // Logs out again because signIn resumes any remaining session, and a later test must not
        // run as this user.
        Common.LogOut(app(), false);
    }
}
