/*
 * Groups markers greedily: the first unclustered marker seeds a cluster, and every remaining
 * marker within a radius of that seed joins it, until no markers are left. The radius is set in
 * pixels and converted to meters from the current view on each clustering pass, so clusters cover
 * less ground as the map zooms in. Above the max clustering zoom, each marker forms its own
 * cluster. The renderer then gives single-marker clusters their own marker and gives the others a
 * built icon with the count drawn over it.
 */
package ba.optimus.helpers.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import java.util.ArrayList;
import java.util.Iterator;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class RadiusMarkerClusterer extends MarkerClusterer {

    /** Radius in pixels to group nearby Markers */
    protected int mRadiusInPixels;

    /** Max approximate distance in meters to group nearby Markers */
    protected double mRadiusInMeters;

    /** Max zoom where MarkerClustering will be performed. Set with setMaxClusteringZoomLevel(). */
    protected int mMaxClusteringZoomLevel;

    /**
     * Working copy of the inherited items for one clustering pass. createCluster removes each
     * marker it places, and that is what ends the loop in clusterer.
     */
    private ArrayList<Marker> mClonedMarkers;

    protected Paint mTextPaint = new Paint();

    /**
     * Marker anchor and text position are fractions of the icon's width and height. Left unset,
     * they are 0, which is the top-left corner.
     */
    public float mAnchorU;

    public float mAnchorV;

    public float mTextAnchorU;

    public float mTextAnchorV;
    /**
     * Set clustering radius in pixels.
     *
     * @param radius in pixels
     */
    public void setRadius(int radius) {
        mRadiusInPixels = radius;
    }

    /**
     * Set the zoom level below which marker clustering will be performed.
     *
     * @param maxZoom
     *            marker clustering kicks in below and up to this zoom level.
     */
    public void setMaxClusteringZoomLevel(int maxZoom) {
        // If this is left at its default of 0, every zoom above 0 puts each marker in its own
        // cluster.
        mMaxClusteringZoomLevel = maxZoom;
    }

    public Paint getTextPaint() {
        return mTextPaint;
    }


    @Override
    public ArrayList<StaticCluster> clusterer(MapView mapView) {
        ArrayList<StaticCluster> clusters = new ArrayList<StaticCluster>();

        convertRadiusToMeters(mapView);

        mClonedMarkers = new ArrayList<Marker>(mItems);

        // Each createCluster call removes at least its seed, so the loop runs at most once per
        // marker.
        while (!mClonedMarkers.isEmpty()) {
            clusters.add(createCluster(mClonedMarkers.get(0), mapView));
        }
        return clusters;
    }

    private StaticCluster createCluster(Marker marker, MapView mapView) {
        GeoPoint position = marker.getPosition();
        StaticCluster cluster = new StaticCluster(position);

        cluster.add(marker);
        mClonedMarkers.remove(marker);

        /* If over Max Clustering Zoom Level, return cluster with one marker. */
        if (mapView.getZoomLevel() > mMaxClusteringZoomLevel) {
            return cluster;
        }

        for (Iterator<Marker> iterator = mClonedMarkers.iterator(); iterator.hasNext();) {
            Marker neighbour = iterator.next();
            // Distance is measured from the seed, not from the growing cluster, so a cluster
            // reaches only up to the radius around its first marker.
            if (position.distanceToAsDouble(neighbour.getPosition()) <= mRadiusInMeters) {
                cluster.add(neighbour);
                iterator.remove();
            }
        }

        return cluster;
    }

    public Marker buildClusterMarker(StaticCluster cluster, MapView mapView) {
        final Marker m = new Marker(mapView);
        m.setPosition(cluster.getPosition());
        m.setInfoWindow(null);
        m.setAnchor(mAnchorU, mAnchorV);
        // Copies the inherited icon into a new bitmap of the same size so the count can be drawn
        // without changing the shared icon.
        Bitmap clusterIcon = Bitmap.createBitmap(mClusterIcon.getWidth(), mClusterIcon.getHeight(), mClusterIcon.getConfig());
        Canvas canvas = new Canvas(clusterIcon);

        canvas.drawBitmap(mClusterIcon, 0, 0, null);

        final String text = "" + cluster.getSize();
        int textHeight = (int)(mTextPaint.descent() + mTextPaint.ascent());
        canvas.drawText(text, mTextAnchorU * clusterIcon.getWidth(), mTextAnchorV * clusterIcon.getHeight() - textHeight/2, mTextPaint);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(mapView.getContext().getResources(), clusterIcon);
        m.setIcon(bitmapDrawable);
        return m;
    }


    @Override
    public void renderer(ArrayList<StaticCluster> clusters, Canvas canvas, MapView mapView) {
        for (StaticCluster cluster : clusters) {
            if (cluster.getSize() == 1) {
                /* Only one marker in this cluster, use its assigned icon. */
                cluster.setMarker(cluster.getItem(0));
            } else {
                Marker clusterMarker = buildClusterMarker(cluster, mapView);
                cluster.setMarker(clusterMarker);
            }
        }
    }


    private void convertRadiusToMeters(MapView mapView) {
        Rect screenRect = mapView.getIntrinsicScreenRect(null);
        int screenWidth = screenRect.right - screenRect.left;
        int screenHeight = screenRect.bottom - screenRect.top;
        // Meters per pixel are taken along the screen diagonal. A 1000 px diagonal covering 5000 m
        // gives 5 m/px, so a 100 px radius becomes 500 m.
        double diagonalInPixels = Math.sqrt((screenWidth * screenWidth) + (screenHeight * screenHeight));
        double screenDiagonalInMeters = mapView.getBoundingBox().getDiagonalLengthInMeters();
        mRadiusInMeters = mRadiusInPixels * (screenDiagonalInMeters / diagonalInPixels);
    }

}
