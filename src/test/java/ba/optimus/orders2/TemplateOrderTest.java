package ba.optimus.orders2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import java.util.List;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.activities.orders.template.OrderActivity;
import ba.optimus.data.DL_Orders;
import ba.optimus.fragments.orders.template.OrderEditFragment;
import ba.optimus.fragments.orders.template.OrderViewFragment;
import ba.optimus.fragments.orders.template.TemplatesFragment;
import ba.optimus.helpers.optimus;

/**
 * A sales rep starts an order from the template "Weekly water" (its products come with it),
 * picks one of the template's clients, and sends it; the order goes up with the template's id.
 */
public class TemplateOrderTest extends Orders2TestBase {

    @Test
    public void orderFromTemplateIsSavedAndSent() throws Exception {
        OrderActivity order = openTemplate(signIn("demo"));
        assertEquals(2, optimus.getOrder().items.size());
        // A pull on the template's lines builds them again, and its spinner stops.
        assertPullRedraws(shown(order, "ORDERITEMS").getView().findViewById(R.id.list));
        OrderEditFragment header = shown(order, "ORDEREDIT");
        pickClient(header, "Kiosk");
        assertEquals("Kiosk Most", optimus.getOrder().delivery_place.Name);

        click(header, R.id.btn_submit);
        OrderViewFragment view = shown(order, "ORDERVIEW");
        Button send = view.getView().findViewById(R.id.btn_submit);
        waitFor(() -> send.getText().toString().equals(string(R.string.ADD_ORDER_SUBMIT)), 5000);
        click(send);
        assertTrue("order screen closed; " + notification(), order.isFinishing());
        assertNull(optimus.getOrder());

        DL_Orders.Sync();
        List<JsonNode> posts = server.received("orders/POST_Order");
        assertEquals(1, posts.size());
        JsonNode sent = JSON.readTree(posts.get(0).path("item").asText());
        assertEquals(301, JSON.readTree(sent.path("relation").asText()).path("order_template_id").asLong());
        assertEquals(1, sent.path("payment_method_id").asInt());
        JsonNode lines = JSON.readTree(posts.get(0).path("items").asText());
        assertEquals(2, lines.size());
        for (JsonNode line : lines)
            assertEquals(line.path("product_id").asLong() == 1001 ? 6.0 : 2.0, line.path("quantity").asDouble(), 0);
    }

    /** The payment term picked is the number of days the picker shows, counted from the order date. */
    @Test
    public void paymentTermIsTheDaysShown() {
        OrderActivity order = openTemplate(signIn("demo"));
        click(shown(order, "ORDEREDIT"), R.id.lit_paymentdate);
        Dialog term = shownDialog();
        NumberPicker days = term.findViewById(R.id.numberpicker);
        days.setValue(0);
        long shownDays = Long.parseLong(days.getDisplayedValues()[0]);
        click(term.findViewById(R.id.btn_ok));
        assertEquals(shownDays * 86400000L, optimus.getOrder().PaymentDate - optimus.getOrder().OrderDate);
        optimus.setOrder(null);
    }

    @Test
    public void clientIsRequiredAndOneOrderAtATime() {
        HomeActivity home = signIn("demo");
        OrderActivity order = openTemplate(home);
        click(shown(order, "ORDEREDIT"), R.id.btn_submit);
        OrderViewFragment view = shown(order, "ORDERVIEW");
        Button send = view.getView().findViewById(R.id.btn_submit);
        waitFor(() -> send.getText().toString().equals(string(R.string.ADD_ORDER_SUBMIT)), 5000);
        click(send);
        assertEquals(string(R.string.errorCantSaveOnClientNull), notification());

        // the order is still in progress: another template is not started
        order.finish();
        TemplatesFragment templates = openScreen(home, 241);
        click(rowWithText((ListView) templates.getView().findViewById(R.id.elv_products), "Weekly water"));
        assertEquals("Postoji već narudžba u toku", notification());
        assertNull(shadowOf(home).getNextStartedActivity());
        optimus.setOrder(null); // the unfinished order is dropped (as Common.CheckOrder's "no" does)
    }

    /** A template without a description is listed by its name beside the others. */
    @Test
    public void templateWithoutDescriptionIsListed() {
        TemplatesFragment templates = openScreen(signIn("demo"), 241);
        ListView list = templates.getView().findViewById(R.id.elv_products);
        assertTrue(rowWithText(list, "Daily coffee") != null && rowWithText(list, "Weekly water") != null);
    }

    static OrderActivity openTemplate(HomeActivity home) {
        TemplatesFragment templates = openScreen(home, 241);
        ListView list = templates.getView().findViewById(R.id.elv_products);
        click(rowWithText(list, "Weekly water"));
        return startedActivity(home, OrderActivity.class);
    }

    /** Types into the client field and taps the first suggestion. */
    static void pickClient(OrderEditFragment header, String name) {
        AutoCompleteTextView client = header.getView().findViewById(R.id.txb_client);
        client.setText(name);
        ListAdapter suggestions = client.getAdapter();
        waitFor(() -> suggestions.getCount() > 0, 5000);
        client.getOnItemClickListener().onItemClick(null, null, 0, suggestions.getItemId(0));
        idle();
    }
}
