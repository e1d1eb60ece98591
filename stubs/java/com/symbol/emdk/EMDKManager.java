/*
 * Stand-in for Zebra EMDK (com.symbol:emdk, not served by any registry; a device SDK):
 * the manager the app opens to reach the device's scanner. It opens at once (reported to the
 * listener on the main thread) and has no hardware behind it; scans come only from what a caller
 * feeds a Scanner.
 */
package com.symbol.emdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class EMDKManager {

    public interface EMDKListener {
        /** The manager is ready for use. */
        void onOpened(EMDKManager emdkManager);

        /** The manager was closed and is no longer usable. */
        void onClosed();
    }

    private final EMDKListener mListener;
    private boolean mReleased;

    private EMDKManager(EMDKListener listener) {
        mListener = listener;
    }

    /**
     * Opens a manager for context. Opening is asynchronous: listener.onOpened gets the manager
     * from the main thread's queue.
     */
    public static void getEMDKManager(Context context, final EMDKListener listener) {
        final EMDKManager manager = new EMDKManager(listener);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onOpened(manager);
            }
        });
    }

    /** Closes the manager; the listener hears onClosed once. */
    public void release() {
        if (mReleased) {
            return;
        }
        mReleased = true;
        mListener.onClosed();
    }
}
