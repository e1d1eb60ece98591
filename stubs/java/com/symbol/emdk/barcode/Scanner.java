/*
 * Stand-in for Zebra EMDK (com.symbol:emdk, not served by any registry; a device SDK):
 * a barcode scanner. No hardware is behind it: feed() stands for the trigger and hands the
 * scanned data to every registered DataListener.
 */
package com.symbol.emdk.barcode;

import java.util.ArrayList;
import java.util.List;

public class Scanner {

    public interface DataListener {
        void onData(ScanDataCollection scanDataCollection);
    }

    private final List<DataListener> mDataListeners = new ArrayList<>();

    public void addDataListener(DataListener listener) {
        mDataListeners.add(listener);
    }

    public void removeDataListener(DataListener listener) {
        mDataListeners.remove(listener);
    }

    /** Delivers one scan, holding each given barcode text, to the registered listeners. */
    public void feed(String... data) {
        ScanDataCollection collection = new ScanDataCollection(data);
        for (DataListener listener : new ArrayList<>(mDataListeners)) {
            listener.onData(collection);
        }
    }
}
