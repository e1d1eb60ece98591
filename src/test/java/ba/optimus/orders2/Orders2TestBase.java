package ba.optimus.orders2;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.BeforeClass;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import ba.optimus.AppTestBase;
import ba.optimus.R;
import ba.optimus.activities.ChildActivity;
import ba.optimus.activities.HomeActivity;
import ba.optimus.activities.IntroActivity;
import ba.optimus.activities.SynchronizationActivity;
import ba.optimus.activities.clients.ClientActivity;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.optimus;

/**
 * Orders in the other models. The stand-in serves src/test/resources/data/orders2.json: a sales rep
 * (demo), an order approver (approver, access level 6, who syncs from the screen) and a rep of the
 * quantity-and-distributor model (qd, ORDER_MODEL 3, preferred payment method Cash) of one account,
 * two clients, three products, an order template and order 5001 waiting for approval. Dates given as
 * 0 in the file become today.
 */
public abstract class Orders2TestBase extends AppTestBase {
    protected static final ObjectMapper JSON = new ObjectMapper();

    @BeforeClass
    public static void orders2Data() throws Exception {
        ObjectNode data = (ObjectNode) JSON.readTree(new File("src/test/resources/data/orders2.json"));
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        long today = noon.getTimeInMillis();
        for (JsonNode order : data.path("datasets").path("orders/GET_Orders").path("Orders")) {
            ObjectNode o = (ObjectNode) order;
            if (o.path("c12").asLong() == 0) o.put("c12", today);
            if (o.path("c4").asLong() == 0) o.put("c4", today);
            if (o.path("c15").asLong() == 0) o.put("c15", today + 86400000L);
            if (o.path("c16").asLong() == 0) o.put("c16", today + 15 * 86400000L);
        }
        File file = File.createTempFile("orders2", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), JSON.writeValueAsBytes(data));
        useData(file.getPath());
    }

    /**
     * Signs in through the launcher and runs a complete synchronization (the one the home screen
     * starts by itself for a user who syncs from the screen, Common.Sync), so the lists are on the device.
     */
    protected static HomeActivity signIn(String code) {
        HomeActivity home;
        if (optimus.getUser_2() == null) {
            home = login(code, PASSWORD);
        } else {
            // an earlier test of the class signed in: the launcher resumes the session
            grantPermissions();
            IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
            Intent[] started = new Intent[1];
            waitFor(() -> (started[0] = shadowOf(intro).getNextStartedActivity()) != null, 20000);
            home = Robolectric.buildActivity(HomeActivity.class, started[0]).setup().get();
        }
        Intent sync = shadowOf(home).getNextStartedActivity();
        if (optimus.SYNC_SERVER_ENABLED) {
            // the home screen starts none for a user who syncs from the server
            Common.Sync(home, true);
            sync = shadowOf(home).getNextStartedActivity();
        }
        assertNotNull("synchronization started", sync);
        SynchronizationActivity s = Robolectric.buildActivity(SynchronizationActivity.class, sync).setup().get();
        waitFor(s::isFinishing, 60000);
        return home;
    }

    /** Opens Clients from the drawer (id 201) and taps the client row with that name. */
    protected static ClientActivity openClient(HomeActivity home, String name) {
        openDrawerItem(home, 201);
        ChildActivity clients = startedActivity(home, ChildActivity.class);
        ListView list = clients.findViewById(R.id.list);
        waitFor(() -> rowWithText(list, name) != null, 10000);
        click(rowWithText(list, name));
        return startedActivity(clients, ClientActivity.class);
    }

    /** Lets time pass on the main thread (delayed messages such as a search's debounce run). */
    protected static void pause(long ms) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
        idle();
    }

    /** Lays the list out and returns its shown row holding a text view with that text, or null. */
    protected static View rowWithText(ListView list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++)
            if (hasText(list.getChildAt(i), text)) return list.getChildAt(i);
        return null;
    }
}
