package ba.optimus.printing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.zj.btsdk.BluetoothService;

import org.junit.Test;

import java.nio.charset.Charset;
import java.util.Arrays;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.fragments.BluetoothFragment;
import ba.optimus.orders.OrdersTestBase;

/**
 * The print button of order 5001 opens the printer dialog with the paired printer; Print connects to
 * it and, once connected, the order goes to the printer: small font, left alignment, the header as CP852
 * text, the items and the total without tax right-aligned, then the footer left-aligned, and the dialog
 * closes.
 */
public class PrintOrderTest extends OrdersTestBase {

    /** What the printer stand-in behind a printer dialog received. */
    public static byte[] printed(Fragment dialog) throws Exception {
        java.lang.reflect.Field f = dialog.getClass().getDeclaredField("mService");
        f.setAccessible(true);
        return ((BluetoothService) f.get(dialog)).getWrittenBytes();
    }

    @Test
    public void orderIsPrinted() throws Exception {
        pairPrinter();
        HomeActivity home = signIn(CODE);
        drawer(home, 202);
        Fragment orders = shown(home, "202");
        click(row(orders.getView().findViewById(R.id.list), "5001"));
        Fragment view = shown(home, "orderViewFragment");

        click(view.getView().findViewById(R.id.action_print));
        BluetoothFragment dialog = shown(home, "bluetoothFragment");
        click(dialog.getView().findViewById(R.id.btnPrint));
        waitFor(() -> !dialog.isAdded(), 10000);

        byte[] bytes = printed(dialog);
        // ESC ! 1 (small font), ESC a 0 (left); ESC a 2 is right alignment
        assertArrayEquals(new byte[]{0x1B, 0x21, 0x01, 0x1B, 0x61, 0x00}, Arrays.copyOf(bytes, 6));
        String text = new String(bytes, Charset.forName("CP852"));
        String right = "\u001Ba\u0002";
        String left = "\u001Ba\u0000";
        assertTrue(text, text.contains(string(R.string.w_order) + ": 5001"));
        assertTrue(text, text.contains("Market Centar"));
        assertTrue(text, text.contains(right + "-----"));
        assertTrue(text, text.contains("Mineral water 0.5 l"));
        assertTrue(text, text.contains("Ground coffee 200 g"));
        assertTrue(text, text.contains(string(R.string.w_price_wo_tax) + ": 48.60" + left));
        assertTrue(text, text.contains("Pečat i potpis"));
    }
}
