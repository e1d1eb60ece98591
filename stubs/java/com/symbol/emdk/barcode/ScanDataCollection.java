/*
 * Stand-in for Zebra EMDK (com.symbol:emdk, not served by any registry; a device SDK):
 * the result of one scan: the barcode texts read.
 */
package com.symbol.emdk.barcode;

import java.util.ArrayList;

public class ScanDataCollection {

    public static class ScanData {

        private final String mData;

        ScanData(String data) {
            mData = data;
        }

        /** The barcode's text. */
        public String getData() {
            return mData;
        }
    }

    private final ArrayList<ScanData> mScanData = new ArrayList<>();

    ScanDataCollection(String... data) {
        for (String d : data) {
            mScanData.add(new ScanData(d));
        }
    }

    public ArrayList<ScanData> getScanData() {
        return mScanData;
    }
}
