/*
 * Stand-in for PhotoView (com.github.chrisbanes:PhotoView, not served by any registry): the
 * zoomable ImageView that layouts declare. Here it is a plain ImageView that shows the whole image
 * fitted to the view; it has no pinch zoom.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }
}
