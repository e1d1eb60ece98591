/*
 * Stand-in for jpos.JavaPOSContext, the Android addition in Bixolon's own build of the JavaPOS
 * jar (not served by any registry; org.javapos:javapos has no such class): the process-wide
 * holder of the application Context that the printer ports are opened with.
 */
package jpos;

import android.content.Context;

public final class JavaPOSContext {
    private static final JavaPOSContext instance = new JavaPOSContext();

    private Context context;

    private JavaPOSContext() {
    }

    public static JavaPOSContext getInstance() {
        return instance;
    }

    public synchronized void setContext(Context context) {
        this.context = context;
    }

    public synchronized Context getContext() {
        return context;
    }
}
