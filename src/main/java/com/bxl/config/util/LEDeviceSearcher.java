/*
 * Scans for Bluetooth LE devices for a fixed time and keeps those whose advertisement carries a
 * given manufacturer data entry. search runs one scanning task on an executor under invokeAll's
 * time limit; when the limit passes the task is cancelled, its thread interrupted, and its finally
 * block stops the scan. The scan callback fills addressSet, and search then hands that same set to
 * BXLBluetoothLE and returns a read-only view of it.
 */
package com.bxl.config.util;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@SuppressLint("NewApi")
public final class LEDeviceSearcher {

    private static String TAG = LEDeviceSearcher.class.getCanonicalName();
    /**
     * Filled by the scan callback and shared with BXLBluetoothLE's cache after search; one
     * searcher instance holds the results of one search.
     */
    Set<BluetoothDevice> addressSet = new HashSet<BluetoothDevice>();

    private class SenderCallable implements Callable<Void> {
        /**
         * {@link BluetoothAdapter} for this Sender.
         */
        final BluetoothAdapter bluetoothAdapter;
        public List<ScanFilter> filters;
        public ScanSettings settings;

        public SenderCallable(final BluetoothAdapter bluetoothAdapter) {
            filters = new ArrayList<ScanFilter>();
            // Low-power mode with an empty filter list, so every advertising device reaches the
            // callback and the filtering happens in processResult.
            settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
            this.bluetoothAdapter = bluetoothAdapter;
        }

        @Override
        @SuppressLint("NewApi")
        public Void call() throws Exception {
            try {
                // Runs until invokeAll's timeout cancels the task and interrupts this thread; the
                // finally block then stops the scan with the same callback.
                while (!Thread.currentThread().isInterrupted()) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        bluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
                    } else {
                        bluetoothAdapter.getBluetoothLeScanner().startScan(filters,
                                settings, mScanCallback);
                    }
                }
            } finally {
                bluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
            }
            return null;
        }
    }

    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            processResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                processResult(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
        }

        private void processResult(ScanResult result) {
            if (result != null) {
                SparseArray<byte[]> manufacturerSpecificData = result.getScanRecord().getManufacturerSpecificData();
                if (manufacturerSpecificData != null) {
                    // Only devices advertising an entry under this manufacturer id whose first
                    // byte is 0x7D are kept; all others are ignored.
                    if (manufacturerSpecificData.get(61556) != null) {
                        byte[] manufacturerSpecificDataBytes = manufacturerSpecificData.get(61556);

                        if (manufacturerSpecificDataBytes[0] == 0x7D) {
                            // The set deduplicates devices reported more than once during the
                            // scan.
                            addressSet.add(result.getDevice());
                        }
                    }
                }
            }
        }
    };

    public Set<BluetoothDevice> search(int timeout) throws InterruptedException {

        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        List<SenderCallable> callableList = new LinkedList<>();

        SenderCallable senderCallable = new SenderCallable(bluetoothAdapter);        //add Callables to the list
        callableList.add(senderCallable);

        ExecutorService executorService = Executors.newCachedThreadPool();
        boolean finshed = false;
        List<Future<Void>> futureList;

        try {
            // Blocks until the task ends or timeout milliseconds pass; on timeout the unfinished
            // task is cancelled, so get below throws CancellationException, which is ignored.
            futureList =  executorService.invokeAll(callableList, timeout, TimeUnit.MILLISECONDS);
            for (Future<Void> future : futureList) {
                try {
                    future.get();
                } catch (ExecutionException | CancellationException e) {
                    // no problem, timed out or exception thrown. ignoring...
                }
            }
            // Replaces BXLBluetoothLE's cache with this instance's set, so later calls there see
            // these results.
            BXLBluetoothLE.setSearchedDevices(addressSet);

            return Collections.unmodifiableSet(addressSet);
        } finally {
            executorService.shutdown();
            while (!finshed) {
                try {
                    // Waits in rounds of timeout milliseconds until the scanning thread has ended,
                    // or stops at the first interrupt.
                    finshed = executorService.awaitTermination(timeout, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // stop waiting when interrupted
                    break;
                }
            }
        }
    }
}
