/*
 * Stand-in for the Bixolon common library (com.bixolon.commonlib, a vendor jar; not served by any
 * registry): the Bluetooth Low Energy printer port. A plain holder, see ConnectivityManager.
 */
package com.bixolon.commonlib.connectivity;

import android.content.Context;

public class BluetoothLEService extends ConnectivityManager {
    public BluetoothLEService(Context context) {
        super(context);
    }

    @Override
    public int getConnectionType() {
        return 5;
    }
}
