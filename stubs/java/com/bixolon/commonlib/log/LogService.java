/*
 * Stand-in for the Bixolon common library (com.bixolon.commonlib, a vendor jar with the native
 * libbxl_common.so; not served by any registry): its log facade, handed on to android.util.Log.
 */
package com.bixolon.commonlib.log;

import android.util.Log;

public final class LogService {
    private LogService() {
    }

    /** level is the SDK's own verbosity number; every message goes to logcat. */
    public static void LogD(int level, String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void LogI(int level, String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void LogE(int level, String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
