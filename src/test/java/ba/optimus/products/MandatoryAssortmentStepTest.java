package ba.optimus.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;

import androidx.fragment.app.FragmentManager;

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
 * A process step of option 79 (a mandatory custom assortment; the "Must-stock check" process
 * after its visit step) loads its products from products/GET_Custom_Assortments, lets them be
 * ordered on the number pad, and finishes only when every product of the assortment is in the
 * order; an assortment the server does not know cancels the step.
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

    /** The step of the running process at that position. */
    private static View step(HomeActivity home, int i) {
        ViewGroup steps = home.getSupportFragmentManager().findFragmentByTag("processRunningFragment").getView().findViewById(R.id.ll_container);
        return steps.getChildAt(i);
    }

    @Test
    public void processStepFinishesOnlyWhenEveryProductOfTheAssortmentIsOrdered() throws Exception {
        HomeActivity home = signIn(CODE);
        FragmentManager fm = home.getSupportFragmentManager();
        // Standing at delivery place 1011, the "processes" quick action starts the must-stock check.
        Location here = new Location("gps");
        here.setLatitude(43.8563);
        here.setLongitude(18.4131);
        here.setAccuracy(10f);
        optimus.set_current_location(here);
        quickAction(home, 35);
        ListView processes = fm.findFragmentByTag("PROCESSES").getView().findViewById(R.id.list);
        click(processes.getAdapter().getView(0, null, processes));
        assertNotNull("process running", fm.findFragmentByTag("processRunningFragment"));

        // Step 1: the visit at the place.
        click(step(home, 0));
        View visit = fm.findFragmentByTag("visitEditFragment").getView();
        pick(visit.findViewById(R.id.txb_client), "Market");
        pick(visit.findViewById(R.id.txb_deliveryplace), "Market Centar - Titova");
        click(visit.findViewById(R.id.save_btn));
        assertEquals(1011L, optimus.getVisit().delivery_place.DeliveryPlaceID);

        // Step 2: the must-stock list from products/GET_Custom_Assortments.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        click(step(home, 1));
        ProductMandatoryAssortmentFragment list = shown(home, "ProductMandatoryAssortment");
        List<JsonNode> asked = server.received("products/GET_Custom_Assortments");
        assertEquals("must-stock", asked.get(asked.size() - 1).path("URL").asText());
        assertEquals("Must stock", text(list.getView(), R.id.lit_title));
        assertEquals(2, ((ListView) list.getView().findViewById(R.id.list)).getAdapter().getCount());
        View finish = list.getView().findViewById(R.id.ll_refresh_all);

        order(list, "Mineral water 1.5 l", "6");
        // The row's order cells and prices with their captions.
        View water = row(list.getView().findViewById(R.id.list), "Mineral water 1.5 l");
        int[][] captioned = {{R.id.lit_quantity, R.string.quantity}, {R.id.lit_package, R.string.products_package}, {R.id.lit_user_discount, R.string.products_discount},
                {R.id.lit_price_ws, R.string.cicena_en_gros}, {R.id.lit_price_ws_with_discount, R.string.products_ws_price_discounted},
                {R.id.lit_price_rt, R.string.cicena_na_trg}, {R.id.lit_price_rt_with_discount, R.string.products_rt_price_discounted}};
        for (int[] c : captioned) assertCaptioned(list.getView(), water.findViewById(c[0]), c[1]);
        click(finish);
        assertEquals(string(R.string.order_cannot_be_exported_without_correct_assortment), notification());
        assertNotNull(fm.findFragmentByTag("ProductMandatoryAssortment"));

        order(list, "Sugar 1 kg", "2");
        click(finish);
        assertNull(fm.findFragmentByTag("ProductMandatoryAssortment"));
        assertEquals(6.0, optimus.getOrder().getItem(1002L).Quantity, 0.0);
        assertEquals(2.0, optimus.getOrder().getItem(1005L).Quantity, 0.0);
        // The last step done completes the process, stored as a form (option 46) with its steps.
        assertNull(optimus.getProcess());
        try (android.database.Cursor c = optimus.dbHelper.get_db_readonly().rawQuery("SELECT data FROM form WHERE option_id = 46", null)) {
            assertTrue(c.moveToFirst());
            JsonNode step = JSON.readTree(c.getString(0)).findValue("steps").get(1);
            assertEquals(79, step.get("option_id").asInt());
            assertEquals(1, step.get("status").asInt());
        }
    }

    @Test
    public void anAssortmentTheServerDoesNotKnowCancelsTheStep() throws Exception {
        HomeActivity home = signIn(CODE);
        openStep(home, "retired");
        assertTrue(events.contains("STEP_CANCELED"));
        assertFalse(events.contains("MANDATORY_ASSORTMENT_FINISHED"));
    }
}
