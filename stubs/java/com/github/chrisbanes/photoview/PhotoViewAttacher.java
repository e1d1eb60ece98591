/*
 * Stand-in for PhotoView's PhotoViewAttacher (com.github.chrisbanes:PhotoView, not served by any
 * registry): attached to an ImageView to make it zoomable. Here it only keeps the image fitted to
 * the view and redraws it on update(); it has no pinch zoom.
 */
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public class PhotoViewAttacher {

    private final ImageView mImageView;

    public PhotoViewAttacher(ImageView imageView) {
        mImageView = imageView;
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    /** Called after the drawable changed: lays out and redraws the view with the new image. */
    public void update() {
        mImageView.requestLayout();
        mImageView.invalidate();
    }
}
