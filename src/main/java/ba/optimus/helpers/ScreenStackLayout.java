package ba.optimus.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The frame that holds the home screen's fragment containers (activity_home.xml). The screens open one
 * over another in several containers (a list in one, its detail in another, and back again), so no fixed
 * order of the containers shows every screen on top: the container that takes a new screen comes to the
 * front (with this frame, over screens added to the frames around it), and the screen opened last is the
 * one shown.
 */
public class ScreenStackLayout extends FrameLayout {

    public ScreenStackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++)
            if (getChildAt(i) instanceof ViewGroup)
                ((ViewGroup) getChildAt(i)).setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
                    @Override
                    public void onChildViewAdded(View parent, View child) {
                        parent.bringToFront();
                        bringToFront();
                        ((View) getParent()).bringToFront();
                    }

                    @Override
                    public void onChildViewRemoved(View parent, View child) {
                    }
                });
    }
}
