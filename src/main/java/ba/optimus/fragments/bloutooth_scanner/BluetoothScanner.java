/*
 * Lists Bluetooth devices, combining bonded devices whose first UUID is stored as paired with
 * named devices found during discovery. deviceItemList is the shared list: both the receiver and
 * bindDevices add to it without duplicates, and bindDevices then rebuilds the adapter and the
 * empty-state view from it. A toggle starts and stops discovery and registers or unregisters the
 * receiver, and isRegistered keeps those two calls paired. onPause stops any running scan, and
 * onResume rebinds the list.
 */
package ba.optimus.fragments.bloutooth_scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.adapters.DeviceListAdapter;
import ba.optimus.data.DL_Additional;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.optimus;

import java.util.ArrayList;
import java.util.Set;

public class BluetoothScanner extends BaseFragment {
    /**
     * Static, so every instance of this fragment shares one adapter, which is reassigned in each
     * onCreate.
     */
    private static BluetoothAdapter bTAdapter;
    /**
     * Request code passed with the enable-Bluetooth intent in onCreate.
     */
    public static int REQUEST_BLUETOOTH = 1;
    private ArrayList<BluetoothDevice> deviceItemList;
    private ArrayAdapter<BluetoothDevice> mAdapter;
    /**
     * True only between registerReceiver and unregisterReceiver, so the receiver is never
     * registered twice or unregistered while not registered.
     */
    private boolean isRegistered = false;
    private AbsListView mListView;

    ToggleButton scan;

    /**
     * On each ACTION_FOUND, it adds the device if it has a non-empty name and is not already
     * listed, then calls bindDevices, which also adds paired devices and redraws the list.
     */
    public final BroadcastReceiver bReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device.getName() != null && !device.getName().isEmpty()) {
                        if (deviceItemList.contains(device) == false) {
                            deviceItemList.add(device);
                        }
                    }

                    bindDevices();
                }
            } catch (Exception ex) {
                optimus.AddError("BluetoothScanner BroadcastReceiver", ex.getMessage(), ex);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            bTAdapter = BluetoothAdapter.getDefaultAdapter();

            // If Bluetooth is off, it only asks the user to enable it; the list is still created
            // and bound straight away.
            if (!bTAdapter.isEnabled()) {
                Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBT, REQUEST_BLUETOOTH);
            }
            deviceItemList = new ArrayList<BluetoothDevice>();
            bindDevices();
        } catch (Exception ex) {
            optimus.AddError("BluetoothScanner onCreate", ex.getMessage(), ex);

        }
    }

    /**
     * Rebuilds the shown list. It adds the qualifying bonded devices to deviceItemList, toggles
     * the no_data view while the fragment is added, and attaches a new DeviceListAdapter built
     * over the same list.
     */
    private void bindDevices() {
        try {
            ArrayList<String> arrPaired = DL_Additional.GET_PairedDevices();
            Set<BluetoothDevice> pairedDevices = bTAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                // list only bonded devices whose first UUID is stored as paired
                for (BluetoothDevice device : pairedDevices) {
                    // A bonded device without UUIDs is never listed, even if it is paired with the
                    // system.
                    if (device.getUuids() != null && device.getUuids().length > 0
                            && arrPaired.contains(device.getUuids()[0].toString())) {
                        if (!deviceItemList.contains(device))
                            deviceItemList.add(device);
                    }
                }
            }
            if (isAdded()) {
                if (deviceItemList.size() == 0 && isAdded()) {
                    getView().findViewById(R.id.no_data).setVisibility(View.VISIBLE);
                } else {
                    getView().findViewById(R.id.no_data).setVisibility(View.GONE);
                }
            }
            // The adapter is replaced on every call, so a scan started afterwards clears this
            // newest adapter.
            mAdapter = new DeviceListAdapter(getActivity(), R.layout.activity_bluetooth_item_view, deviceItemList, this, true);
            mListView.setAdapter(mAdapter);
        } catch (Exception ex) {
            optimus.AddError("BluetoothScanner bindDevices", ex.getMessage(), ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bluetooth_scanner, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            scan = view.findViewById(R.id.scan);
            SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipe_container);
            swipeRefreshLayout.setEnabled(false);
            // No-data state is set here too, because the view did not exist when onCreate first
            // bound the list.
            if(deviceItemList.size()==0)
            {
                getView().findViewById(R.id.no_data).setVisibility(View.VISIBLE);
            }
            else
            {
                getView().findViewById(R.id.no_data).setVisibility(View.GONE);
            }
            mListView = view.findViewById(R.id.listview);
            // Attaches the adapter that onCreate's bindDevices created.
            mListView.setAdapter(mAdapter);
            scan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);

                    // Both flags are checked, so repeated toggle events cannot register twice or
                    // unregister an unregistered receiver.
                    if (isChecked && !isRegistered) {
                        // Clears the current adapter before discovery so found devices replace the
                        // old entries.
                        mAdapter.clear();
                        getActivity().registerReceiver(bReciever, filter);
                        isRegistered = true;
                        bTAdapter.startDiscovery();
                    } else if (!isChecked && isRegistered) {
                        getActivity().unregisterReceiver(bReciever);
                        isRegistered = false;
                        bTAdapter.cancelDiscovery();
                    }
                }
            });
        } catch (Exception ex) {
            optimus.AddError("BluetoothScanner onViewCreated", ex.getMessage(), ex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Stops the scan when the fragment leaves the foreground, so no broadcasts arrive
            // while it is paused.
            if (isRegistered) {
                getActivity().unregisterReceiver(bReciever);
                bTAdapter.cancelDiscovery();
            }

            // The flag is reset before the toggle is unchecked, so the listener fired by
            // setChecked(false) sees isRegistered false and does nothing.
            isRegistered = false;
            scan.setChecked(false);
        } catch (Exception ex) {
            optimus.AddError("BluetoothScanner onPause", ex.getMessage(), ex);

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Rebinding on resume picks up devices paired or stored while the fragment was paused.
            bindDevices();

        } catch (Exception ex) {
            optimus.AddError("BluetoothScanner onResume", ex.getMessage(), ex);
        }
    }
}
