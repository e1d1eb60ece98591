package com.bxl.config.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import java.security.InvalidParameterException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Utility methods related to Bluetooth.
 */
public final class BXLBluetooth {

    //
    // MAC address prefix of BIXOLON Bluetooth device
    //
    private static final String ADDRESS_PREFIX = "74:F0:7D";

    /**
     * Accepted values for the onError argument of getPairedDevices(Activity, int, int). Any other
     * value makes that method throw InvalidParameterException.
     */
    public static final int SHOW_BLUETOOTH_SETTINGS_NEVER = 0;      // never launch the bluetooth setting activity
    public static final int SHOW_BLUETOOTH_SETTINGS_IF_NO_DEVICE = 1;   // launch the bluetooth setting activity if no paired BIXOLON device.
    public static final int SHOW_BLUETOOTH_SETTINGS_ALWAYS = 2; // always launch the bluetooth setting activity.

    /**
     * Filled only by the receiver, and only with bonded devices whose address starts with
     * ADDRESS_PREFIX. It is cleared at the start of every startDiscovery call.
     */
    Set<BXLBluetoothDevice> pairedBXLDevices = new HashSet<BXLBluetoothDevice>();

    //
    // bluetooth discovery state
    //
    boolean discoveryComplete = false;

    //
    // system broadcast receiver for bluetooth state
    //
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // check if the discovered device is already paired and belongs to BIXOLON
                if ((device.getBondState() == BluetoothDevice.BOND_BONDED) && device.getAddress().startsWith(ADDRESS_PREFIX)) {
                    // Short.MIN_VALUE is the fallback when the broadcast carries no RSSI extra, so
                    // that value means no reading rather than a real signal level.
                    short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                    pairedBXLDevices.add(new BXLBluetoothDevice(device.getName(), device.getAddress(), rssi));
                }

                // When discovery is finished
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // getPairedDevice returns nothing until this flag is set.
                discoveryComplete = true;
                context.unregisterReceiver(this);
            }
        }
    };

    //
    // registers system broadcast receiver for discovering bluetooth devices around
    //
    public void startDiscovery(Context context) throws IllegalStateException {

        // Register the BroadcastReceiver for ACTION_FOUND
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The same receiver instance is registered for both actions, and onReceive tells them
        // apart by the intent action.
        context.registerReceiver(receiver, filter);

        // Register the BroadcastReceiver for ACTION_DISCOVERY_FINISHED
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(receiver, filter);

        // The state is reset after registering but before starting discovery, so no ACTION_FOUND
        // from the new run is lost. Until the new run finishes, getPairedDevice returns null.
        discoveryComplete = false;
        pairedBXLDevices.clear();

        // Discovery runs asynchronously, and its results arrive only through the receiver.
        BluetoothAdapter.getDefaultAdapter().startDiscovery();
    }

    //
    // cancels the bluetooth discovery and marks it as complete
    //
    public void cancelDiscovery() {
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        // The run is marked complete at once, without waiting for ACTION_DISCOVERY_FINISHED.
        discoveryComplete = true;
    }

    //
    // returns paired bluetooth devices belongs to BIXOLON
    //
    public Set<BXLBluetoothDevice> getPairedDevice() throws IllegalStateException {

        // Null means either that discovery is still running or that it found no matching device.
        // Callers cannot tell these two cases apart.
        if (discoveryComplete && pairedBXLDevices.size() > 0) {
            // This is a read-only view of the live field. Later broadcasts, and the clear() in the
            // next startDiscovery, change what the caller already holds.
            return Collections.unmodifiableSet(pairedBXLDevices);
        }
        return null;
    }

    //
    // returns paired bluetooth devices belongs to BIXOLON
    //
    public static Set<BluetoothDevice> getPairedDevices() throws IllegalStateException {

        // This reads the bonded list only, with no discovery, so a paired device is returned even
        // when it is out of range.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            // Device does not support Bluetooth
            throw new IllegalStateException("Bluetooth is not available.");
        }

        if (!adapter.isEnabled()) {
            // Bluetooth is not enabled
            throw new IllegalStateException("Bluetooth is not enabled.");
        }

        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();

        Set<BluetoothDevice> foundDevices = new HashSet<BluetoothDevice>();

        // If there are paired devices
        if (pairedDevices.size() > 0) {
            // Loop through paired devices
            for (BluetoothDevice device : pairedDevices) {
                if (device.getAddress().startsWith(ADDRESS_PREFIX)) {
                    // Keep only BIXOLON devices
                    foundDevices.add(device);
                }
            }
        }

        // Returns null instead of an empty set when nothing matches.
        // SHOW_BLUETOOTH_SETTINGS_IF_NO_DEVICE depends on this null.
        if (foundDevices.size() > 0) {
            return Collections.unmodifiableSet(foundDevices);
        }
        return null;
    }

    //
    // returns paired bluetooth devices among devices around belongs to BIXOLON
    //
    public static Set<BluetoothDevice> getPairedDevices(Activity activity, int requestCode, int onError) throws InvalidParameterException, IllegalStateException {
        switch (onError) {
            case SHOW_BLUETOOTH_SETTINGS_NEVER:
                return getPairedDevices();
            case SHOW_BLUETOOTH_SETTINGS_IF_NO_DEVICE:
                // If Bluetooth is missing or off, the IllegalStateException propagates and the
                // settings screen is not opened.
                Set<BluetoothDevice> devices = getPairedDevices();
                if (devices == null) {
                    Intent serverIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                    // The settings result comes back to the activity's onActivityResult under
                    // requestCode. The caller must query again afterwards to get devices.
                    activity.startActivityForResult(serverIntent, requestCode);
                    return null;
                }
                return devices;
            case SHOW_BLUETOOTH_SETTINGS_ALWAYS:
                // This opens settings without checking the paired devices at all, and always
                // returns null.
                activity.startActivityForResult(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), requestCode);
                return null;
            default:
                throw new InvalidParameterException("Specified parameter is not supported.");
        }
    }
}
