/*
 * Provides duration and interpolator setters that ignore their arguments.
 */
package ba.optimus.helpers;

import android.animation.TimeInterpolator;

public class CameraAnimator {

    // no-op
    public void setDurationInMillis(int durationInMillis) {
    }

    // no-op
    public void setTimeInterpolator(TimeInterpolator interpolator) {
    }
}
