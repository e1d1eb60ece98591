package ba.optimus.clients;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import ba.optimus.AppTestBase;
import ba.optimus.R;
import ba.optimus.activities.ChildActivity;
import ba.optimus.activities.HomeActivity;
import ba.optimus.activities.IntroActivity;
import ba.optimus.activities.SynchronizationActivity;
import ba.optimus.activities.clients.ClientActivity;
import ba.optimus.activities.deliveryplaces.DeliveryPlaceActivity;
import ba.optimus.helpers.optimus;

/**
 * The clients area's tests: the stand-in serves src/test/resources/data/clients.json (two clients
 * with delivery places, contact types, delivery-place attributes, an order, the statement of
 * account). Signing in opens the home screen, whose start screen runs the full synchronization.
 */
public abstract class ClientsTestBase extends AppTestBase {

    @BeforeClass
    public static void clientsData() throws Exception {
        useData("src/test/resources/data/clients.json");
    }

    private static final List<ActivityController<?>> shown = new ArrayList<>();

    /**
     * Closes the screens a test opened, newest first, as leaving them does (a test's activities
     * would otherwise outlive it: MapFragment keeps its view in a static field).
     */
    @After
    public void closeScreens() {
        for (int i = shown.size() - 1; i >= 0; i--) shown.get(i).pause().stop().destroy();
        shown.clear();
    }

    /** The activity an action started, built and shown. */
    protected static <T extends Activity> T startedActivity(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        return show(Robolectric.buildActivity(type, intent));
    }

    private static <T extends Activity> T show(ActivityController<T> controller) {
        shown.add(controller);
        return controller.setup().get();
    }

    /** Signs in (or resumes the session of an earlier test of the class) and lets the first synchronization finish. */
    protected static HomeActivity signIn() {
        return signIn(CODE, PASSWORD);
    }

    protected static HomeActivity signIn(String code, String password) {
        IntroActivity intro;
        if (optimus.getUser_2() == null) {
            intro = startLauncher();
            submitLogin(intro, code, password);
        } else {
            grantPermissions();
            intro = show(Robolectric.buildActivity(IntroActivity.class));
        }
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(intro).getNextStartedActivity()) != null, 20000);
        HomeActivity home = show(Robolectric.buildActivity(HomeActivity.class, started[0]));
        Intent sync = shadowOf(home).getNextStartedActivity();
        if (sync != null && sync.getComponent().getClassName().equals(SynchronizationActivity.class.getName())) {
            SynchronizationActivity s = show(Robolectric.buildActivity(SynchronizationActivity.class, sync));
            waitFor(s::isFinishing, 60000);
        }
        return home;
    }

    /** Signs in, opens Clients from the drawer and taps the client row with that name. */
    protected static ClientActivity openClient(String name) {
        return openClient(signIn(), name);
    }

    protected static ClientActivity openClient(HomeActivity home, String name) {
        openDrawerItem(home, 201);
        ChildActivity clients = startedActivity(home, ChildActivity.class);
        ListView list = clients.findViewById(R.id.list);
        waitFor(() -> rowWithText(list, name) != null, 10000);
        rowWithText(list, name).performClick();
        return startedActivity(clients, ClientActivity.class);
    }

    /** Opens the client, its delivery places tab and the delivery place with that name. */
    protected static DeliveryPlaceActivity openDeliveryPlace(String clientName, String placeName) {
        ClientActivity client = openClient(clientName);
        ListView places = selectTab(client, "Delivery places").getView().findViewById(R.id.listview_m);
        waitFor(() -> rowWithText(places, placeName) != null, 10000);
        rowWithText(places, placeName).performClick();
        return startedActivity(client, DeliveryPlaceActivity.class);
    }

    /** The labels of the workspace's tabs. */
    protected static List<String> tabs(AppCompatActivity workspace) {
        List<String> labels = new ArrayList<>();
        ActionBar bar = workspace.getSupportActionBar();
        for (int i = 0; i < bar.getTabCount(); i++) labels.add(bar.getTabAt(i).getText().toString());
        return labels;
    }

    /** The text of the last notification the app showed, once the main looper has run. */
    protected static String lastNotification() {
        idle();
        return notification();
    }

    /** Taps an item of the activity's options menu. */
    protected static void tapMenu(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown row (list child) holding a text view with exactly that text. */
    protected static View rowWithText(ViewGroup list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++)
            if (!texts(list.getChildAt(i)).isEmpty() && texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        return null;
    }

    /** The texts of the shown text views under a view. */
    protected static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }
}
