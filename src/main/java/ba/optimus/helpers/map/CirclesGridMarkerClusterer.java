/*
 * Draws each multi-marker cluster as a translucent filled circle with the marker count in it,
 * instead of copying the inherited cluster icon. The circle is sized by the count and coloured by
 * a count threshold. Clustering, and the choice of when to build such a marker, are inherited.
 */
package ba.optimus.helpers.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

import ba.optimus.R;
import ba.optimus.helpers.optimus;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class CirclesGridMarkerClusterer extends RadiusMarkerClusterer {

    public CirclesGridMarkerClusterer() {
        super();
    }

    @Override
    public Marker buildClusterMarker(StaticCluster cluster, MapView mapView) {
        final Marker m = new Marker(mapView);
        m.setPosition(cluster.getPosition());
        m.setInfoWindow(null);
        m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
        // The radius grows with the square root of three times the count and is clamped to 20..50
        // px: 10 markers give sqrt(30)≈5, raised to 20; 600 give sqrt(1800)≈42; 1000 give
        // sqrt(3000)≈54, cut to 50.
        int radius = Math.min(Math.max((int) Math.sqrt(cluster.getSize() * 3), 20), 50);
        // Only the pixel config is taken from the inherited icon, so that icon must be set even
        // though it is not drawn.
        Bitmap clusterIcon = Bitmap.createBitmap(radius * 2, radius * 2, mClusterIcon.getConfig());
        Canvas canvas = new Canvas(clusterIcon);

        // draw circle
        android.graphics.Paint circlePaint = new android.graphics.Paint();
        // Fewer than 20 markers gives blue; 20 or more gives red.
        if(cluster.getSize() < 20)
            circlePaint.setColor(optimus.getInstance().getResources().getColor(R.color.status_blue));
        else
            circlePaint.setColor(optimus.getInstance().getResources().getColor(R.color.status_red));
        circlePaint.setAlpha(200);

        canvas.drawCircle(radius, radius, radius, circlePaint);

        final String text = "" + cluster.getSize();
        // Ascent is negative, so this sum is usually negative, and subtracting half of it moves
        // the baseline down to roughly centre the digits on the text anchor.
        int textHeight = (int)(mTextPaint.descent() + mTextPaint.ascent());
        canvas.drawText(text, mTextAnchorU * clusterIcon.getWidth(), mTextAnchorV * clusterIcon.getHeight() - textHeight/2, mTextPaint);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(mapView.getContext().getResources(), clusterIcon);
        m.setIcon(bitmapDrawable);
        return m;
    }

}
