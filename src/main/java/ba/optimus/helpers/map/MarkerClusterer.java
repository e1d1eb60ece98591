package ba.optimus.helpers.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.ArrayList;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

/**
 * Map overlay that draws its markers grouped into clusters. A subclass decides the grouping
 * (clusterer) and gives each cluster the marker that stands for it (renderer); both run again
 * whenever the zoom level has changed since the last draw, or markers were added.
 */
public abstract class MarkerClusterer extends Overlay {

    /** All markers, in the order they were added. */
    protected final ArrayList<Marker> mItems = new ArrayList<Marker>();

    /** Background of the marker drawn for a cluster of several markers. */
    protected Bitmap mClusterIcon;

    protected ArrayList<StaticCluster> mClusters = new ArrayList<StaticCluster>();

    /** Zoom level of the last grouping; NaN forces a new grouping on the next draw. */
    private double mLastZoomLevel = Double.NaN;

    public MarkerClusterer() {
        super();
    }

    public void add(Marker marker) {
        mItems.add(marker);
        mLastZoomLevel = Double.NaN;
    }

    public void setIcon(Bitmap icon) {
        mClusterIcon = icon;
    }

    /** Groups mItems for the map's current view. */
    public abstract ArrayList<StaticCluster> clusterer(MapView mapView);

    /** Sets on each cluster the marker to draw for it. */
    public abstract void renderer(ArrayList<StaticCluster> clusters, Canvas canvas, MapView mapView);

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }
        double zoomLevel = mapView.getZoomLevelDouble();
        if (zoomLevel != mLastZoomLevel && !mapView.isAnimating()) {
            mClusters = clusterer(mapView);
            renderer(mClusters, canvas, mapView);
            mLastZoomLevel = zoomLevel;
        }
        for (StaticCluster cluster : mClusters) {
            if (cluster.getMarker() != null) {
                cluster.getMarker().draw(canvas, mapView, false);
            }
        }
    }
}
