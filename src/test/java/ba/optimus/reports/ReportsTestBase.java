package ba.optimus.reports;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.BeforeClass;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Iterator;
import java.util.Map;

import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.orders.OrdersTestBase;
import ba.optimus.stubs.server.Backend;

/**
 * The report tests: the orders test data (order 5001 of 11.01.2025 with 24 mineral water and 6 coffee) with
 * src/test/resources/data/reports.json laid over every user: a shared temperature host "Van 1", the temperature
 * report flags, and the server's temperature report for that host.
 */
public abstract class ReportsTestBase extends OrdersTestBase {

    @BeforeClass
    public static void reportsData() throws Exception {
        ObjectNode data = (ObjectNode) JSON.readTree(new File("src/test/resources/data/orders.json"));
        JsonNode extra = JSON.readTree(new File("src/test/resources/data/reports.json"));
        for (JsonNode user : data.path("users")) {
            ObjectNode settings = (ObjectNode) user.path("user_settings");
            settings.setAll((ObjectNode) extra.path("user_settings"));
            ((ObjectNode) settings.path("shared")).setAll((ObjectNode) extra.path("shared"));
        }
        ObjectNode online = (ObjectNode) data.path("online");
        for (Iterator<Map.Entry<String, JsonNode>> it = extra.path("online").fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            online.set(e.getKey(), e.getValue());
        }
        server.shutdown();
        server = new Backend(0).start(new ByteArrayInputStream(JSON.writeValueAsBytes(data)));
    }

    /** Opens a screen in the home container, as HomeActivity.open_screen does for a drawer entry. */
    static <T extends Fragment> T open(HomeActivity home, T screen, String tag) {
        home.getSupportFragmentManager().beginTransaction().add(R.id.top_fragment_container, screen, tag).addToBackStack(null).commit();
        idle();
        return screen;
    }
}
