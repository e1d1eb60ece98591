/*
 * Finds Bluetooth LE printers, either from a static set of previously scanned devices or by
 * running a new LEDeviceSearcher scan, which stores its result back into that set through
 * setSearchedDevices. The scan length comes from the static timeout, set by
 * setBLEDeviceSearchOption or defaulted in getBLEPrinters, so the option must be set before a
 * search to take effect.
 */
package com.bxl.config.util;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;

import java.util.HashSet;
import java.util.Set;

import jpos.JposException;

public final class BXLBluetoothLE {
	
	private static String TAG = BXLBluetoothLE.class.getCanonicalName();
	
	public static final int SEARCH_BLE_SETTINGS_NEVER = 0;
	public static final int SEARCH_BLE_IF_NO_DEVICE = 1;
	public static final int SEARCH_BLE_ALWAYS= 2;
	
	public static int timeout = 0;
	
	public static void setBLEDeviceSearchOption(int timeout, float timecount) {
		// Timecount is truncated before multiplying: (5, 2.7f) gives 2*1000*5 = 10000 ms, and a
		// timecount below 1 gives 0, which later becomes the ten-second default.
		BXLBluetoothLE.timeout = ((int)timecount)*1000*timeout;
	}
	
	//
	//  Scanned BLE device 
	//
	static Set<BluetoothDevice>searchedBLEDevicesSet = new HashSet<BluetoothDevice>();

	public static void setSearchedDevices(Set<BluetoothDevice> devices) {
		searchedBLEDevicesSet = devices;
	}

	public static Set<BluetoothDevice> getSearchedDevices() {
		return searchedBLEDevicesSet;
	}
	
	public static Set<BluetoothDevice> getBLEPrinters(Activity activity, int onError) throws JposException {
		
		Set<BluetoothDevice> devices = null;
		
		if (BXLBluetoothLE.timeout <= 0) {
        	BXLBluetoothLE.timeout = 1000*10;	// default timeout  ten seconds
        }
		
		switch (onError) {
			case SEARCH_BLE_SETTINGS_NEVER:
				if (getSearchedDevices() != null){
					return getSearchedDevices();
				}
				return devices;
			case SEARCH_BLE_IF_NO_DEVICE:
				// Only a non-empty cache skips the scan; an empty set leads to a fresh search.
				if (getSearchedDevices() != null && !getSearchedDevices().isEmpty()){
					return getSearchedDevices();
				}
						
				try {
					return new com.bxl.config.util.LEDeviceSearcher().search(timeout);				
				} catch (InterruptedException e) {
					// interrupted: keep the interrupt status and return without searching again
					Thread.currentThread().interrupt();
					return null;
				}
			case SEARCH_BLE_ALWAYS:
				
				try {
					return new com.bxl.config.util.LEDeviceSearcher().search(timeout);
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
				}
				return null;
		}
		// Any onError value other than the three constants ends here and returns null.
		return devices;
	}

}
