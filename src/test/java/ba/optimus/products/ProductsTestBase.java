package ba.optimus.products;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TestWatcher;
import org.junit.runner.Description;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import ba.optimus.AppTestBase;
import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.activities.SynchronizationActivity;
import ba.optimus.activities.orders.OrderActivity;
import ba.optimus.data.DL_Clients;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Order;

/**
 * The product area's tests. The stand-in serves src/test/resources/data/products.json: the sample
 * account (clients 101/102, delivery places 1011/1012, five products with price list and stocks),
 * two delivered orders of place 1011 (5001: mineral water 0.5 l x24 ten days ago; 5002: ground
 * coffee 200 g x6 four days ago), the trend setters of place 1011 (products/GET_Trend_Setter) and two custom assortments
 * (products/GET_Custom_Assortments: "must-stock" lists 1002 and 1005, "retired" answers 404).
 */
@Config(qualifiers = "w480dp-h3000dp")
public abstract class ProductsTestBase extends AppTestBase {
    protected static final ObjectMapper JSON = new ObjectMapper();
    protected static final long DAY = 86400000L;

    @Rule
    public TestWatcher errors = new TestWatcher() {
        @Override
        protected void failed(Throwable e, Description description) {
            for (JsonNode error : server.received("system/SendError"))
                System.out.println("app error: " + error.path("Message").asText());
        }
    };

    @BeforeClass
    public static void productsData() throws Exception {
        ObjectNode data = (ObjectNode) JSON.readTree(new File("src/test/resources/data/products.json"));
        // Order dates in the file are days before today (-10 = ten days ago), at noon.
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        for (JsonNode order : data.path("datasets").path("orders/GET_Orders").path("Orders")) {
            ObjectNode o = (ObjectNode) order;
            long taken = noon.getTimeInMillis() + o.path("c12").asLong() * DAY;
            for (String date : new String[]{"c4", "c12", "c27"}) o.put(date, taken);
            o.put("c15", taken + DAY);
            o.put("c16", taken + 15 * DAY);
        }
        File file = File.createTempFile("products", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), JSON.writeValueAsBytes(data));
        useData(file.getPath());
    }

    /** Signs in (or resumes the stored session) and lets the home screen's first synchronization finish. */
    protected static HomeActivity signIn() {
        HomeActivity home;
        if (optimus.getUser_2() == null) {
            home = login();
        } else {
            Intent[] started = new Intent[1];
            ba.optimus.activities.IntroActivity intro = startLauncher();
            waitFor(() -> (started[0] = shadowOf(intro).getNextStartedActivity()) != null, 20000);
            home = Robolectric.buildActivity(HomeActivity.class, started[0]).setup().get();
        }
        Intent sync = shadowOf(home).getNextStartedActivity();
        if (sync != null && sync.getComponent().getClassName().equals(SynchronizationActivity.class.getName())) {
            SynchronizationActivity s = Robolectric.buildActivity(SynchronizationActivity.class, sync).setup().get();
            waitFor(s::isFinishing, 60000);
        }
        return home;
    }

    /**
     * Starts a new order the way the quick action does (ActionFragment "new order" starts
     * OrderActivity) and picks the client and delivery place in its header.
     */
    protected static OrderActivity newOrderFor(long clientId, long deliveryPlaceId) {
        // A person taps the screen: the views are in touch mode.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        optimus.setOrder(null);
        OrderActivity host = Robolectric.buildActivity(OrderActivity.class, new Intent(app(), OrderActivity.class)).setup().get();
        idle();
        orderFor(optimus.getOrder(), clientId, deliveryPlaceId);
        return host;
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

    /** Lets background work finish and the main looper's clock run on past the app's short delays (300-500 ms). */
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

    protected static boolean hasText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    protected static String text(View root, int id) {
        View v = root.findViewById(id);
        assertNotNull("view " + id, v);
        return ((TextView) v).getText().toString();
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T shown(FragmentActivity activity, String tag) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag + " shown", f);
        assertNotNull(tag + " has a view", f.getView());
        return (T) f;
    }

    /** The dialog shown last, if it is still showing. */
    protected static Dialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The text of the app's notification (Notifications.showNotification) shown last. */
    protected static String notification() {
        java.util.List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View message = dialogs.get(i).findViewById(R.id.txt_notification_message);
            if (message != null) return ((TextView) message).getText().toString();
        }
        return null;
    }

    protected static String string(int id) {
        return optimus.getInstance().getString(id);
    }
}
