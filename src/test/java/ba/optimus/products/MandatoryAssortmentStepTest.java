package ba.optimus.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.fragments.products.assortment.ProductMandatoryAssortmentFragment;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Order;

/**
 * C26: a process step of option 79 (a mandatory custom assortment) loads its products from
 * products/GET_Custom_Assortments, lets them be ordered on the number pad, and finishes only when
 * every product of the assortment is in the order; an assortment the server does not know cancels
 * the step.
 */
public class MandatoryAssortmentStepTest extends ProductsTestBase {
    private final List<String> events = new ArrayList<>();

    /**
     * Opens the step the way ProcessRunningFragment does for option 79, during the process' visit
     * of delivery place 1011 (whose order the step fills).
     */
    private ProductMandatoryAssortmentFragment openStep(HomeActivity home, String url) throws Exception {
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        orderFor(Order.create_new_order(), 101, 1011);
        RxBus.subscribe(0, this, o -> events.add(((EventData) o).message));
        ProductMandatoryAssortmentFragment step = ProductMandatoryAssortmentFragment.newInstance();
        step.node = JSON.readTree("{\"option_id\":79,\"name\":\"Must stock\",\"url\":\"" + url + "\"}");
        home.getSupportFragmentManager().beginTransaction()
                .add(R.id.top_fragment_container, step, "ProductMandatoryAssortment").addToBackStack(null).commit();
        idle();
        return step;
    }

    private static void order(ProductMandatoryAssortmentFragment step, String product, String quantity) {
        View row = row(step.getView().findViewById(R.id.list), product);
        assertNotNull(product + " listed", row);
        click(row.findViewById(R.id.lit_quantity));
        keys(step.ll_numbers, quantity);
    }

    @Test
    public void stepFinishesOnlyWhenEveryProductOfTheAssortmentIsOrdered() throws Exception {
        HomeActivity home = signIn();
        ProductMandatoryAssortmentFragment step = openStep(home, "must-stock");

        JsonNode asked = server.received("products/GET_Custom_Assortments").get(0);
        assertEquals("must-stock", asked.path("URL").asText());
        assertEquals("Must stock", text(step.getView(), R.id.lit_title));
        ListView list = step.getView().findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        View finish = step.getView().findViewById(R.id.ll_refresh_all);
        assertEquals(View.VISIBLE, finish.getVisibility());

        order(step, "Mineral water 1.5 l", "6");
        click(finish);
        assertEquals(string(R.string.order_cannot_be_exported_without_correct_assortment), notification());
        assertFalse(events.contains("MANDATORY_ASSORTMENT_FINISHED"));

        order(step, "Sugar 1 kg", "2");
        click(finish);
        assertTrue(events.contains("MANDATORY_ASSORTMENT_FINISHED"));
        assertEquals(6.0, optimus.getOrder().getItem(1002L).Quantity, 0.0);
        assertEquals(2.0, optimus.getOrder().getItem(1005L).Quantity, 0.0);
        assertEquals(null, home.getSupportFragmentManager().findFragmentByTag("ProductMandatoryAssortment"));
    }

    @Test
    public void anAssortmentTheServerDoesNotKnowCancelsTheStep() throws Exception {
        HomeActivity home = signIn();
        openStep(home, "retired");
        assertTrue(events.contains("STEP_CANCELED"));
        assertFalse(events.contains("MANDATORY_ASSORTMENT_FINISHED"));
    }
}
