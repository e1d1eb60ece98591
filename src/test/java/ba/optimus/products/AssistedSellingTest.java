package ba.optimus.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import ba.optimus.R;
import ba.optimus.activities.orders.OrderActivity;
import ba.optimus.fragments.products.assisted.AlreadyOrderedFragment;
import ba.optimus.fragments.products.assisted.NextBestSKUAssortmentFragment;
import ba.optimus.helpers.optimus;
import ba.optimus.models.OrderItem;

/**
 * C25: assisted selling over the open order of delivery place 1011. The "already ordered" list
 * offers what the place ordered before and records what was taken from it in the order; the
 * "next best SKU" list offers the place's trend setters from products/GET_Trend_Setter.
 * (No screen of the app opens these lists yet; they are shown over the order as dialogs, the way
 * their own code expects.)
 */
public class AssistedSellingTest extends ProductsTestBase {

    @Test
    public void alreadyOrderedOffersThePlacesEarlierProductsAndRecordsWhatWasTaken() throws Exception {
        signIn();
        OrderActivity host = newOrderFor(101, 1011);
        AlreadyOrderedFragment offer = AlreadyOrderedFragment.newInstance();
        offer.show(host.getSupportFragmentManager(), "alreadyOrdered");
        idle();

        ListView list = offer.getView().findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertNotNull(row(list, "Ground coffee 200 g"));
        View water = row(list, "Mineral water 0.5 l");
        assertNotNull(water);

        click(water.findViewById(R.id.lit_quantity));
        keys(offer.ll_numbers, "5");
        OrderItem line = optimus.getOrder().getItem(1001L);
        assertNotNull("water ordered", line);
        assertEquals(5.0, line.Quantity, 0.0);
        assertEquals(0.8, line.Price_WS, 0.0001);

        click(offer.getView().findViewById(R.id.close));
        JsonNode lists = JSON.readTree(optimus.getOrder().Relations).path("assisted").path("product_lists");
        assertEquals(1, lists.size());
        assertEquals(2, lists.get(0).path("type_id").asInt());
        assertEquals(1001L, lists.get(0).path("product_selected").get(0).asLong());
    }

    @Test
    public void nextBestSkuOffersTheTrendSettersOfThePlace() {
        signIn();
        OrderActivity host = newOrderFor(101, 1011);
        NextBestSKUAssortmentFragment offer = NextBestSKUAssortmentFragment.newInstance();
        offer.show(host.getSupportFragmentManager(), "nextBestSku");
        idle();

        JsonNode asked = server.received("products/GET_Trend_Setter").get(0);
        assertEquals(1011L, asked.path("item_id").asLong());
        ListView list = offer.getView().findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertNotNull(row(list, "Orange juice 1 l"));
        assertNotNull(row(list, "Sugar 1 kg"));
        assertTrue(offer.isAdded());
    }
}
