package ba.optimus.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import ba.optimus.R;
import ba.optimus.activities.orders.OrderActivity;
import ba.optimus.fragments.products.assisted.AlreadyOrderedFragment;
import ba.optimus.fragments.products.assisted.NextBestSKUAssortmentFragment;
import ba.optimus.fragments.products.assisted.StoreCheckAssortmentFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.optimus;
import ba.optimus.models.OrderItem;

/**
 * The user's assisted product lists ("Ordered before" = already ordered, "Trending nearby" =
 * next best SKU) are offered over the product list of the open order of delivery place 1011. The
 * "already ordered" list offers what the place ordered before and puts what is taken from it into
 * the order; each list is recorded in the order when closed and then not offered again.
 */
public class AssistedSellingTest extends ProductsTestBase {

    /** Each test signs in as its own user. */
    @Before
    public void signedOut() {
        Common.LogOut(app(), false);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the order cells and the number pad are looked at as the window draws them
    public void productListOffersThePlacesEarlierProductsOnceAndRecordsWhatWasTaken() throws Exception {
        OrderActivity host = newOrderFor(signIn(CODE), "Market", "Market Centar - Titova");
        openProductList(host);

        AlreadyOrderedFragment offer = shown(host, "assisted2");
        assertEquals("Ordered before", text(offer.getView(), R.id.lit_title));
        ListView list = offer.getView().findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        View coffee = row(list, "Ground coffee 200 g");
        assertNotNull(coffee);
        View water = row(list, "Mineral water 0.5 l");
        assertNotNull(water);

        click(water.findViewById(R.id.lit_quantity));
        keys(offer.ll_numbers, "5");
        // The quantities read on their rows' strip, the tapped one too.
        assertTrue("tapped quantity reads", drawnContrast(water.findViewById(R.id.lit_quantity), 1, 1) >= 4.5);
        assertTrue("quantity reads", drawnContrast(coffee.findViewById(R.id.lit_quantity), 1, 1) >= 4.5);
        OrderItem line = optimus.getOrder().getItem(1001L);
        assertNotNull("water ordered", line);
        assertEquals(5.0, line.Quantity, 0.0);
        assertEquals(0.8, line.Price_WS, 0.0001);

        click(offer.getView().findViewById(R.id.close));
        NextBestSKUAssortmentFragment trending = shown(host, "assisted4");
        // A tapped quantity shows the number pad: a key's word reads on its face, which stands apart from the dialog.
        click(row(trending.getView().findViewById(R.id.list), "Orange juice 1 l").findViewById(R.id.lit_quantity));
        TextView key = (TextView) trending.ll_numbers.getTouchables().get(0);
        assertTrue("key reads", drawnContrast(key, 4, key.getHeight() / 2) >= 4.5);
        assertTrue("key apart", ColorUtils.calculateContrast(drawnAt(key, 4, key.getHeight() / 2), drawnAt(trending.getView(), 1, 1)) >= 3);
        click(trending.getView().findViewById(R.id.back));
        JsonNode lists = JSON.readTree(optimus.getOrder().Relations).path("assisted").path("product_lists");
        assertEquals(2, lists.size());
        assertEquals(2, lists.get(0).path("type_id").asInt());
        assertEquals(1001L, lists.get(0).path("product_selected").get(0).asLong());
        assertEquals(4, lists.get(1).path("type_id").asInt());

        // Back to the items and to the products again: the recorded lists are not offered again.
        host.onBackPressed();
        idle();
        click(shown(host, "ORDERITEMS").getView().findViewById(R.id.btn_product));
        assertNull(host.getSupportFragmentManager().findFragmentByTag("assisted2"));
        assertNull(host.getSupportFragmentManager().findFragmentByTag("assisted4"));
    }

    @Test
    public void nextBestSkuOffersTheTrendSettersOfThePlace() {
        OrderActivity host = newOrderFor(signIn(CODE), "Market", "Market Centar - Titova");
        openProductList(host);

        NextBestSKUAssortmentFragment offer = shown(host, "assisted4");
        JsonNode asked = server.received("products/GET_Trend_Setter").get(0);
        assertEquals(1011L, asked.path("item_id").asLong());
        ListView list = offer.getView().findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertNotNull(row(list, "Orange juice 1 l"));
        assertNotNull(row(list, "Sugar 1 kg"));
    }

    /**
     * User "store"'s one assisted list is the store check. Kiosk Most's store check lists mineral water 1.5 l and
     * orange juice as unlisted; today the water was ordered there (5004) and the juice at Super Drvar (5003).
     */
    @Test
    public void storeCheckLeavesOutOnlyWhatThisPlaceOrderedToday() {
        OrderActivity host = newOrderFor(signIn("store"), "Kiosk", "Kiosk Most");
        openProductList(host);

        StoreCheckAssortmentFragment check = shown(host, "assisted5");
        assertEquals("Store check", text(check.getView(), R.id.lit_title));
        ListView list = check.getView().findViewById(R.id.list);
        assertNotNull("juice, ordered elsewhere, listed", row(list, "Orange juice 1 l"));
        assertEquals(1, list.getAdapter().getCount());
    }
}
