/*
 * Stand-in for osmbonuspack's PolylineEncoder (com.github.MKergall:osmbonuspack, not served by any
 * registry): decodes an encoded polyline (Google's algorithm) into osmdroid GeoPoints, for real.
 */
package org.osmdroid.bonuspack.utils;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

public class PolylineEncoder {

    /**
     * Decodes encodedPath into points. precision scales the stored integers: values are divided
     * by 1E5 * precision, so 1 reads Google's 5-digit polylines and 10 the 6-digit ones (the app
     * passes 10). With hasAltitude, every point carries a third delta, read with the same scale
     * as the coordinates.
     */
    public static ArrayList<GeoPoint> decode(String encodedPath, int precision, boolean hasAltitude) {
        double factor = 1E5 * precision;
        ArrayList<GeoPoint> path = new ArrayList<>();
        int index = 0;
        int length = encodedPath.length();
        long lat = 0, lon = 0, alt = 0;
        while (index < length) {
            long[] delta = new long[1];
            index = next(encodedPath, index, delta);
            lat += delta[0];
            index = next(encodedPath, index, delta);
            lon += delta[0];
            if (hasAltitude) {
                index = next(encodedPath, index, delta);
                alt += delta[0];
                path.add(new GeoPoint(lat / factor, lon / factor, alt / factor));
            } else {
                path.add(new GeoPoint(lat / factor, lon / factor));
            }
        }
        return path;
    }

    /**
     * Reads one zig-zag encoded value starting at index into value[0] and returns the index after
     * it. Each character holds 5 bits plus 63; bit 0x20 says another chunk follows.
     */
    private static int next(String encoded, int index, long[] value) {
        long result = 0;
        int shift = 0;
        int b;
        do {
            b = encoded.charAt(index++) - 63;
            result |= (long) (b & 0x1f) << shift;
            shift += 5;
        } while (b >= 0x20);
        value[0] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
        return index;
    }
}
