package ba.optimus.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Floating action button that can be dragged inside its parent. A short touch still counts as a
 * click.
 */
public class MovableFloatingActionButton extends FloatingActionButton implements View.OnTouchListener {
    private float dX, dY;
    private float downRawX, downRawY;

    public MovableFloatingActionButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                // Keeps the offset between the view and the finger, so the button does not jump
                // its corner to the touch point. Example: view x=100, rawX=250 gives dX=-150; a
                // later rawX=300 puts the view at x=150.
                dX = view.getX() - downRawX;
                dY = view.getY() - downRawY;
                return true;
            case MotionEvent.ACTION_MOVE:
                int viewWidth = view.getWidth();
                int viewHeight = view.getHeight();
                // Assumes the parent is a View. The clamps below keep the whole button inside the
                // parent's width and height.
                View viewParent = (View) view.getParent();
                int parentWidth = viewParent.getWidth();
                int parentHeight = viewParent.getHeight();
                float newX = event.getRawX() + dX;
                newX = Math.max(0, newX); // Don't allow the FAB past the left hand side of the parent
                newX = Math.min(parentWidth - viewWidth, newX); // Don't allow the FAB past the right hand side of the parent
                float newY = event.getRawY() + dY;
                newY = Math.max(0, newY); // Don't allow the FAB past the top of the parent
                newY = Math.min(parentHeight - viewHeight, newY); // Don't allow the FAB past the bottom of the parent
                // A duration of 0 moves the button immediately instead of animating.
                view.animate()
                        .x(newX)
                        .y(newY)
                        .setDuration(0)
                        .start();
                return true;
            case MotionEvent.ACTION_UP:
                float upRawX = event.getRawX();
                float upRawY = event.getRawY();
                float upDX = upRawX - downRawX;
                float upDY = upRawY - downRawY;
                // Movement under 10 px on both axes between down and up counts as a click. Raw
                // coordinates are in pixels.
                if (Math.abs(upDX) < 10 && Math.abs(upDY) < 10)
                { // A click
                return performClick();
                }
                else
                { // A drag
                    return true;
                }
            default:
                // Other actions, such as cancel, go to the normal touch handling.
                return super.onTouchEvent(event);
        }
    }

}
