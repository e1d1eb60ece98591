/*
 * Builds two lists from the default adapter's bonded devices at matching indexes: display labels
 * (name, newline, address) and plain addresses. The position of a tapped row then picks the
 * address sent back in the result intent.
 */
package ba.optimus.activities.peripherals;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import ba.optimus.R;
import ba.optimus.helpers.BaseActivity;

/**
 * Lists the paired Bluetooth devices; the one tapped is returned to the caller as EXTRA_DEVICE_ADDRESS.
 */
public class BlueToothDeviceListActivity extends BaseActivity {
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        // Set first, so that leaving with back, before any device is tapped, reports
        // RESULT_CANCELED to the caller.
        setResult(Activity.RESULT_CANCELED);

        final ArrayList<String> addresses = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.getBondedDevices() != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                names.add(device.getName() + "\n" + device.getAddress());
                addresses.add(device.getAddress());
            }
        }
        // With no adapter or no paired devices, one placeholder row is shown and addresses stays
        // empty.
        if (names.isEmpty())
            names.add(getString(R.string.no_paired_devices));

        ListView list = findViewById(R.id.paired_devices);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The placeholder row has position 0 while addresses is empty, so tapping it
                // returns without setting a result or finishing.
                if (position >= addresses.size())
                    return;
                setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_DEVICE_ADDRESS, addresses.get(position)));
                finish();
            }
        });
    }
}
