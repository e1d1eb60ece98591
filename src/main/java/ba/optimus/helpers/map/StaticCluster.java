/*
 * Holds one cluster: a center set from the seed marker by the clusterer, the markers grouped into
 * it in insertion order, and the marker chosen to display it. The display marker stays null until
 * the renderer sets it.
 */
package ba.optimus.helpers.map;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;

public class StaticCluster {
    protected GeoPoint mCenter;

    protected final ArrayList<Marker> mItems = new ArrayList<Marker>();

    protected Marker mMarker;

    public StaticCluster(GeoPoint center) {
        mCenter = center;
    }

    public GeoPoint getPosition() {
        return mCenter;
    }

    public void setPosition(GeoPoint position) {
        this.mCenter = position;
    }

    public int getSize() {
        return mItems.size();
    }

    public Marker getItem(int index) {
        return mItems.get(index);
    }

    public boolean add(Marker marker) {
        return mItems.add(marker);
    }

    public Marker getMarker() {
        return mMarker;
    }

    public void setMarker(Marker marker) {
        this.mMarker = marker;
    }
}
