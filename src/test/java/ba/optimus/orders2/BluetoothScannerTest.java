/*
 * Drives the Bluetooth scanner flow end to end under Robolectric. The approver signs in, opens the
 * order at Kiosk Most, takes it over and selects the water row, then opens the scanner screen from
 * the items menu. A shadow device is made bonded and announced by broadcast so it can be tapped.
 * Tapping it starts BluetoothService, which the test then runs itself. Bytes fed into the device's
 * RFCOMM socket must then raise item 1001's quantity, so each step depends on the screen the
 * previous one left open.
 */
package ba.optimus.orders2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.ParcelUuid;
import android.widget.ListView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;
import java.util.UUID;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.activities.orders.approvement.OrderActivity;
import ba.optimus.fragments.bloutooth_scanner.BluetoothScanner;
import ba.optimus.fragments.orders.approvement.OrderItemsFragment;
import ba.optimus.fragments.orders.approvement.OrdersFragment;
import ba.optimus.helpers.optimus;
import ba.optimus.services.BluetoothService;

/**
 * While picking an order, the approver searches for a Bluetooth barcode scanner from the
 * scanner menu, taps the one found, and what the scanner then reads counts the picked item. The
 * scanner is remembered as paired.
 */
public class BluetoothScannerTest extends Orders2TestBase {
    /**
     * The service UUID the shadow device advertises and the socket is opened with; the test also
     * expects it stored as the scanner's uid.
     */
    static final UUID SERIAL = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    @Test
    public void scannerFoundTappedAndItsScanCountsTheItem() throws Exception {
        // Granted before any screen opens, so the Bluetooth calls made by the scanner screen and
        // the service run with both permissions already held.
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        HomeActivity home = signIn("approver");
        OrdersFragment orders = openScreen(home, 240);
        ListView list = orders.getView().findViewById(R.id.list);
        // The rows load asynchronously; waitFor polls for up to 10 s, and rowWithText lays the
        // list out each time before looking.
        waitFor(() -> rowWithText(list, "KIOSK MOST") != null, 10000);
        click(rowWithText(list, "KIOSK MOST"));
        OrderActivity picking = ApprovementTest.takeOver(home);
        OrderItemsFragment items = shown(picking, "ORDERITEMS");
        click(rowWithText((ListView) items.getView().findViewById(R.id.list), "Mineral water 0.5 l"));

        click(items, R.id.btn_menu);
        click(items, R.id.btn_bluetooth_scanner);
        BluetoothScanner scanners = shown(picking, "bluetoothScanner");
        ((ToggleButton) scanners.getView().findViewById(R.id.scan)).setChecked(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("Scanner 1");
        shadowOf(device).setUuids(new ParcelUuid[]{new ParcelUuid(SERIAL)});
        // The adapter now reports this device among its bonded ones.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        // The broadcast carries the device as EXTRA_DEVICE, like a discovery result; idle() lets
        // the main looper deliver it to the scanner screen's receiver.
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
        ListView found = scanners.getView().findViewById(R.id.listview);
        waitFor(() -> rowWithText(found, "Scanner 1") != null, 5000);
        click(rowWithText(found, "Scanner 1"));

        // the system runs the service the tap started; it connects to the scanner
        Intent started;
        // Robolectric only records started services, so the queue is drained until the
        // BluetoothService intent appears; if it empties first, assertNotNull fails.
        do {
            started = shadowOf(app()).getNextStartedService();
            assertNotNull("BluetoothService started", started);
        } while (!started.getComponent().getClassName().equals(BluetoothService.class.getName()));
        // Builds the service with the recorded intent, then runs onCreate and onStartCommand
        // (flags 0, start id 1), as the system would.
        Robolectric.buildService(BluetoothService.class, started).create().startCommand(0, 1);
        waitFor(() -> text("SELECT uid FROM bluetooth_scanner WHERE name = 'Scanner 1'") != null, 5000);
        // The stored uid must equal SERIAL's text form.
        assertEquals(SERIAL.toString(), text("SELECT uid FROM bluetooth_scanner WHERE name = 'Scanner 1'"));

        // the scanner reads a barcode
        shadowOf(device.createRfcommSocketToServiceRecord(SERIAL)).getInputStreamFeeder().write("3870000000011\r\n".getBytes());
        // Passes only when item 1001's quantity is exactly 1.0, that is, one scanned line counted
        // once.
        waitFor(() -> optimus.getOrder().getItem(1001L).Quantity == 1.0, 5000);
    }
}
