package ba.optimus.products;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.BeforeClass;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.io.File;
import java.nio.file.Files;

import ba.optimus.AppTestBase;
import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.activities.orders.OrderActivity;
import ba.optimus.adapters.NavDrawerAdapter;
import ba.optimus.data.DL_Clients;
import ba.optimus.fragments.orders.normal.OrderEditFragment;
import ba.optimus.fragments.orders.normal.OrderItemsFragment;
import ba.optimus.fragments.products.ProductsFragment;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Order;

/**
 * The product area's tests. The stand-in serves src/test/resources/data/products.json: the sample
 * account (clients 101/102, delivery places 1011/1012, five products with price list and stocks;
 * sugar 20% off in the price list), the user's assisted product lists (2 "Ordered before",
 * 4 "Trending nearby"),
 * two delivered orders of place 1011 (5001: mineral water 0.5 l x24 ten days ago; 5002: ground
 * coffee 200 g x6 four days ago), the trend setters of place 1011 (products/GET_Trend_Setter) and two custom assortments
 * (products/GET_Custom_Assortments: "must-stock" lists 1002 and 1005, "retired" answers 404).
 */
@Config(qualifiers = "w480dp-h3000dp")
public abstract class ProductsTestBase extends AppTestBase {
    protected static final ObjectMapper JSON = new ObjectMapper();
    protected static final long DAY = 86400000L;

    @BeforeClass
    public static void productsData() throws Exception {
        ObjectNode data = (ObjectNode) JSON.readTree(new File("src/test/resources/data/products.json"));
        // Order dates in the file are days before now (-10 = ten days ago, at this time of day): ten whole
        // days have passed since when the test looks, whatever the hour, also past midnight.
        long now = System.currentTimeMillis();
        for (JsonNode order : data.path("datasets").path("orders/GET_Orders").path("Orders")) {
            ObjectNode o = (ObjectNode) order;
            long taken = now + o.path("c12").asLong() * DAY;
            for (String date : new String[]{"c4", "c12", "c27"}) o.put(date, taken);
            o.put("c15", taken + DAY);
            o.put("c16", taken + 15 * DAY);
        }
        File file = File.createTempFile("products", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), JSON.writeValueAsBytes(data));
        useData(file.getPath());
    }

    /**
     * Starts a new order from the home screen's quick actions ("new order", tag 1, starts
     * OrderActivity) and picks the client and delivery place in its header (OrderEditFragment).
     */
    protected static OrderActivity newOrderFor(HomeActivity home, String client, String deliveryPlace) {
        optimus.setOrder(null);
        quickAction(home, 1);
        OrderActivity host = startedActivity(home, OrderActivity.class);
        idle();
        OrderEditFragment header = shown(host, "ORDEREDIT");
        pick(header.getView().findViewById(R.id.txb_client), client);
        pick(header.getView().findViewById(R.id.txb_deliveryplace), deliveryPlace);
        assertNotNull("delivery place picked", optimus.getOrder().delivery_place);
        // From here a person taps the screen: the views are in touch mode.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        return host;
    }

    /** Taps the drawer entry (type 1) with that menu id. */
    protected static void drawer(HomeActivity home, long id) {
        ListView drawer = home.findViewById(R.id.home_drawer_list);
        NavDrawerAdapter items = (NavDrawerAdapter) drawer.getAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItem(i).getId() == id && items.getItem(i).getType() == 1) {
                drawer.performItemClick(null, i, i);
                idle();
                return;
            }
        throw new AssertionError("no drawer entry " + id);
    }

    /** Opens the home screen's quick actions and taps the one with that tag. */
    protected static void quickAction(HomeActivity home, int tag) {
        click(home.findViewById(R.id.btn_start));
        ViewGroup actions = home.getSupportFragmentManager().findFragmentByTag("actionFragment").getView().findViewById(R.id.ll_context);
        for (int i = 0; i < actions.getChildCount(); i++)
            if (Integer.valueOf(tag).equals(actions.getChildAt(i).getTag())) click(actions.getChildAt(i));
    }

    /** Types into an autocomplete field and picks the first suggestion, as a tap on it does. */
    protected static void pick(AutoCompleteTextView field, String text) {
        field.requestFocus();
        field.setText(text);
        idle();
        field.showDropDown();
        idle();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
        idle();
    }

    /** Goes on from the order's header to its item list and taps its "products" button. */
    protected static ProductsFragment openProductList(OrderActivity host) {
        click(host.getSupportFragmentManager().findFragmentByTag("ORDEREDIT").getView().findViewById(R.id.btn_add));
        OrderItemsFragment items = shown(host, "ORDERITEMS");
        click(items.getView().findViewById(R.id.btn_product));
        return shown(host, "PRODUCTS");
    }

    /** Gives the order a client and delivery place as the order header (OrderEditFragment) does: DL_Clients rows. */
    protected static void orderFor(Order order, long clientId, long deliveryPlaceId) {
        try (android.database.Cursor c = optimus.dbHelper.get_db_readonly().rawQuery("SELECT _id FROM client WHERE client_id = ?", new String[]{Long.toString(clientId)})) {
            c.moveToFirst();
            order.client = DL_Clients.GET(c.getLong(0));
        }
        if (deliveryPlaceId > 0)
            order.delivery_place = DL_Clients.GetByDeliveryPlaceID(deliveryPlaceId);
        order.OptionID = deliveryPlaceId > 0 ? 18 : 38;
        order.ItemID = deliveryPlaceId > 0 ? deliveryPlaceId : clientId;
        optimus.setOrder(order);
    }

    /**
     * Lets background work finish and the main looper's clock run on past the app's short delays (300-500 ms).
     * It hides AppTestBase.idle(): the helpers here that idle keep their own copy, bound to it.
     */
    protected static void idle() {
        for (int i = 0; i < 8; i++) {
            long until = System.currentTimeMillis() + 50;
            waitFor(() -> System.currentTimeMillis() > until, 5000);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }

    protected static void click(View v) {
        assertNotNull("view to tap", v);
        v.performClick();
        idle();
    }

    /** Taps the number pad keys of a pad view (its buttons' texts). */
    protected static void keys(View pad, String keys) {
        for (char k : keys.toCharArray()) {
            Button key = null;
            for (View v : pad.getTouchables())
                if (v instanceof Button && ((Button) v).getText().toString().equals(String.valueOf(k))) key = (Button) v;
            assertNotNull("key " + k, key);
            key.performClick();
        }
        idle();
    }

    /** The shown row of a list (the screen is tall enough to show every row) that shows that text. */
    protected static View row(AbsListView list, String text) {
        idle();
        for (int i = 0; i < list.getChildCount(); i++)
            if (hasText(list.getChildAt(i), text)) return list.getChildAt(i);
        return null;
    }
}
