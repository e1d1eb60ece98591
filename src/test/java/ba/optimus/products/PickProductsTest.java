package ba.optimus.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import org.junit.Test;

import ba.optimus.R;
import ba.optimus.activities.orders.OrderActivity;
import ba.optimus.fragments.products.ProductsFragment;
import ba.optimus.helpers.optimus;
import ba.optimus.models.OrderItem;
import ba.optimus.models.Process;

/**
 * Products are picked into the open order from the product list (the order's "products"
 * button): a quantity typed on the list's number pad, or entered on the product card, becomes an
 * order line priced from the client's price list, less the price list's and the user's discounts.
 */
public class PickProductsTest extends ProductsTestBase {

    @Test
    public void numberPadPutsTheProductIntoTheOrderAtItsListPrice() {
        OrderActivity host = newOrderFor(signIn(CODE), "Market", "Market Centar - Titova");
        ProductsFragment products = openProductList(host);
        ListView list = products.getView().findViewById(R.id.list);

        View coffee = row(list, "Ground coffee 200 g");
        assertNotNull("coffee listed", coffee);
        assertEquals("4.90", text(coffee, R.id.lit_price_ws));

        click(coffee.findViewById(R.id.lit_quantity));
        assertEquals(View.VISIBLE, products.ll_numbers.getVisibility());
        keys(products.ll_numbers, "3");

        OrderItem line = optimus.getOrder().getItem(1004L);
        assertNotNull("coffee ordered", line);
        assertEquals(3.0, line.Quantity, 0.0);
        assertEquals(4.9, line.Price_WS, 0.0001);

        // "C" takes the quantity back to 0, which takes the line out of the order again.
        keys(products.ll_numbers, "C");
        assertNull(optimus.getOrder().getItem(1004L));

        // The search box narrows the list.
        ((SearchView) products.getView().findViewById(R.id.searchView1)).setQuery("juice", false);
        idle();
        idle();
        assertEquals(1, list.getAdapter().getCount());
        assertNotNull(row(list, "Orange juice 1 l"));
    }

    /** With prices by quantity on for the user, the list mode's sixth option is stored on a tap as the others are. */
    @Test
    public void priceByQuantityModeIsStored() throws Exception {
        OrderActivity host = newOrderFor(signIn(CODE), "Market", "Market Centar - Titova");
        optimus.getUser_2().SHOW_PRICE_QUANTITY_RANGE = true; // as the account's setting gives it
        ProductsFragment products = openProductList(host);
        click(products.getView().findViewById(R.id.btn_detail_list));
        ListView options = shown(host, "productListModeFragment").getView().findViewById(R.id.list);
        options.performItemClick(row(options, string(R.string.label_realtime_price)), 5, 5);
        JsonNode mode = JSON.readTree(app().getSharedPreferences("optimusprefs", 0).getString("product_list_mode", "{}"));
        assertTrue(mode.toString(), mode.path("show_discounts").asBoolean());
    }

    @Test
    public void productCardRefusesNoQuantityAndAddsTheLine() {
        OrderActivity host = newOrderFor(signIn(CODE), "Market", "Market Centar - Titova");
        ProductsFragment products = openProductList(host);
        View water = row(products.getView().findViewById(R.id.list), "Mineral water 1.5 l");
        click(water);

        Dialog card = shownDialog();
        assertNotNull("product card shown", card);
        assertEquals("Mineral water 1.5 l", text(card.getWindow().getDecorView(), R.id.lit_title));
        // the user's allowed discount beside its caption
        assertCaptioned(card.getWindow().getDecorView(), card.findViewById(R.id.lit_allowed_user_discount), R.string.products_allowed_discount);
        assertEquals("20.00%", text(card.getWindow().getDecorView(), R.id.lit_allowed_user_discount));

        click(card.findViewById(R.id.cmd_save));
        assertEquals(string(R.string.warning_no_quantity), notification());
        assertTrue(card.isShowing());

        click(card.findViewById(R.id.lit_quantity));
        keys(card.findViewById(R.id.number_pad), "12");
        click(card.findViewById(R.id.cmd_save));

        OrderItem line = optimus.getOrder().getItem(1002L);
        assertNotNull("water ordered", line);
        assertEquals(12.0, line.Quantity, 0.0);
        assertEquals(1.4, line.Price_WS, 0.0001);
    }

    @Test
    public void productCardTakesTheQuantityInAProcessProductStep() throws Exception {
        OrderActivity host = newOrderFor(signIn(CODE), "Market", "Market Centar - Titova");
        ProductsFragment products = openProductList(host);
        // A running process whose current step is products (option 4), as its step list logs it on opening.
        Process process = new Process();
        ((ArrayNode) process.log.get("steps")).add(JSON.readTree("{\"option_id\":4,\"item_id\":0,\"status\":-1}"));
        optimus.setProcess(process);
        try {
            click(row(products.getView().findViewById(R.id.list), "Mineral water 1.5 l"));
            Dialog card = shownDialog();
            // the discount first, then the quantity again
            click(card.findViewById(R.id.lit_user_discount));
            click(card.findViewById(R.id.lit_quantity));
            keys(card.findViewById(R.id.number_pad), "12");
            click(card.findViewById(R.id.cmd_save));
            assertNotNull("water ordered", optimus.getOrder().getItem(1002L));
            assertEquals(12.0, optimus.getOrder().getItem(1002L).Quantity, 0.0);
        } finally {
            optimus.setProcess(null); // the process ends: the other cases start without one
        }
    }

    @Test
    public void priceListDiscountAndTheCappedUserDiscountComeOffInTurn() {
        OrderActivity host = newOrderFor(signIn(CODE), "Market", "Market Centar - Titova");
        ProductsFragment products = openProductList(host);
        View sugar = row(products.getView().findViewById(R.id.list), "Sugar 1 kg");
        // Sugar's price list gives 20% off its 1.95.
        assertEquals("1.56 (20.00%)", text(sugar, R.id.lit_price_ws_with_discount));

        click(sugar.findViewById(R.id.lit_quantity));
        keys(products.ll_numbers, "2");
        // The user's MAX_DISCOUNT is 20: typing 35 on the discount column gives 20.
        click(sugar.findViewById(R.id.lit_user_discount));
        keys(products.ll_numbers, "35");

        assertEquals("-20.0%", text(sugar, R.id.lit_user_discount));
        OrderItem line = optimus.getOrder().getItem(1005L);
        assertEquals(2.0, line.Quantity, 0.0);
        assertEquals(20.0, line.UserDiscountPercentage, 0.0);
        // The user's 20% comes off the already discounted 1.56: 2 x 1.248, 36% off in all.
        assertEquals(2.496, line.Total, 0.0001);
        assertEquals(36.0, line.DiscountPercentage, 0.0001);
    }
}
