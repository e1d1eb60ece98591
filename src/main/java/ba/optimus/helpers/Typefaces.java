/*
 * Loads fonts with Typeface.createFromAsset and caches each one by asset path, so repeated lookups
 * share one Typeface; every lookup runs while holding the cache lock.
 */
package ba.optimus.helpers;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

/**
 * Helper class for reading fonts (typefaces) from assets
 * Creates hashtable value of recourced file
 */
public class Typefaces {

    private static final Hashtable<String, Typeface> cache = new Hashtable<>();

    public static Typeface get(Context c, String assetPath) {
        synchronized (cache) {
            if (!cache.containsKey(assetPath)) {
                try {
                    Typeface t = Typeface.createFromAsset(c.getAssets(), assetPath);
                    cache.put(assetPath, t);
                } catch (Exception e) {
                    // A failed load returns null and is not cached, so each later call for that
                    // path tries again.
                    return null;
                }
            }

            return cache.get(assetPath);
        }
    }
}
