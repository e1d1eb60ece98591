package ba.optimus.reports;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.BeforeClass;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Iterator;
import java.util.Map;

import androidx.fragment.app.Fragment;

import ba.optimus.activities.HomeActivity;
import ba.optimus.orders.OrdersTestBase;
import ba.optimus.stubs.server.Backend;

/**
 * The report tests: the orders test data (order 5001 of 11.01.2025 with 24 mineral water and 6 coffee) with
 * src/test/resources/data/reports.json laid over user "demo" (user "debt" keeps the orders data): a shared
 * temperature host "Van 1", the temperature report flags, a promotion sale of 11.01.2025 the forms download
 * brings (10 mineral water at 0.80 and 2 coffee at 4.90), and the server's reports and track for that host.
 */
public abstract class ReportsTestBase extends OrdersTestBase {

    @BeforeClass
    public static void reportsData() throws Exception {
        ObjectNode data = (ObjectNode) JSON.readTree(new File("src/test/resources/data/orders.json"));
        JsonNode extra = JSON.readTree(new File("src/test/resources/data/reports.json"));
        for (JsonNode user : data.path("users")) {
            if (!CODE.equals(user.path("code").asText())) continue;
            ObjectNode settings = (ObjectNode) user.path("user_settings");
            settings.setAll((ObjectNode) extra.path("user_settings"));
            ((ObjectNode) settings.path("shared")).setAll((ObjectNode) extra.path("shared"));
        }
        ((ObjectNode) data.path("datasets")).setAll((ObjectNode) extra.path("datasets"));
        ObjectNode online = (ObjectNode) data.path("online");
        for (Iterator<Map.Entry<String, JsonNode>> it = extra.path("online").fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            online.set(e.getKey(), e.getValue());
        }
        server.shutdown();
        server = new Backend(0).start(new ByteArrayInputStream(JSON.writeValueAsBytes(data)));
    }

    /** Taps the report's drawer entry; HomeActivity.open_screen shows the report under the menu id as its tag. */
    static <T extends Fragment> T report(HomeActivity home, int id) {
        drawer(home, id);
        return shown(home, String.valueOf(id));
    }
}
