package ba.optimus.logistics;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;

import androidx.fragment.app.Fragment;
import com.zj.btsdk.BluetoothService;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.Charset;
import java.util.List;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.helpers.Common;

public class DeliveryTest extends LogisticsTestBase {

    /** From the deliveries drawer entry the driver picks the vehicle, sees today's loaded orders, and marks one delivered; the route is uploaded. */
    @Test
    public void deliverAnOrder() {
        pairPrinter();
        HomeActivity home = loginAndSync(CODE);
        Fragment deliveries = openScreen(home, 221);
        deliveries.getView().findViewById(R.id.lit_host).performClick();
        waitFor(() -> true, 0);
        Dialog hosts = ShadowDialog.getLatestDialog();
        ((ViewGroup) hosts.findViewById(R.id.ll_container)).getChildAt(0).performClick();
        ListView list = deliveries.getView().findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 5000);

        list.getAdapter().getView(0, null, list).performClick();
        waitFor(() -> fragment(home, "orderFragment") != null && fragment(home, "orderFragment").getView() != null, 5000);
        fragment(home, "orderFragment").getView().findViewById(R.id.btn_ok).performClick();
        waitFor(() -> true, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick();
        waitFor(() -> fragment(home, "orderFragment") == null, 5000);

        waitFor(() -> server.received("routes/POST_Route").stream().anyMatch(p -> p.toString().contains("delivered")), 10000);
        List<JsonNode> posts = server.received("routes/POST_Route");
        assertTrue(posts.get(posts.size() - 1).toString().contains("user_id"));

        // the delivered order now opens its delivery note, which Print sends to the paired printer
        ((ViewGroup) hosts.findViewById(R.id.ll_container)).getChildAt(0).performClick();
        waitFor(() -> list.getAdapter().getCount() == 2, 5000);
        list.getAdapter().getView(0, null, list).performClick();
        waitFor(() -> fragment(home, "orderDeliveredFragment") != null && fragment(home, "orderDeliveredFragment").getView() != null, 5000);
        Fragment note = fragment(home, "orderDeliveredFragment");
        note.getView().findViewById(R.id.btn_print).performClick();
        BluetoothService service = (BluetoothService) field(note, "mService");
        waitFor(() -> new String(service.getWrittenBytes(), Charset.forName("Windows-1250")).contains("M.P."), 10000);
        String text = new String(service.getWrittenBytes(), Charset.forName("Windows-1250"));
        assertTrue(text, text.contains("OTPREMNICA BR 5001"));
        // from the item line through the signature block and the driver's line to the footer, in print order
        assertTrue(text, text.endsWith(Common.GenerateFormat(10d) + "X kom Mineral water 0.5 l\n--------------------------------\n\n"
                + "Svojim potpisom potvr\u0111ujem da je\notpremljena roba u ispravnom\nstanju i prema navedenoj\nspecifikaciji otpremnice. \n\n"
                + "ZA: Market Centar\n\n________________________    M.P.\n\n" + string(R.string.print_issued_by) + ": Ana Demo\n \n\n"
                + "\u001b!\u0000vendor.example\n\n \n\n"));
    }

    static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
