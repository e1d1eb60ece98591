package ba.optimus.helpers;

import android.animation.LayoutTransition;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that animates rows being added and removed while animations are enabled (they are
 * off until setAnimationsEnabled(true)). The animations are the platform's LayoutTransition
 * defaults: rows fade in and out and the others slide to their new places.
 */
public class AnimatedLinearLayout extends LinearLayout {

    public AnimatedLinearLayout(Context context) {
        super(context);
    }

    public AnimatedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimationsEnabled(boolean enabled) {
        setLayoutTransition(enabled ? new LayoutTransition() : null);
    }
}
