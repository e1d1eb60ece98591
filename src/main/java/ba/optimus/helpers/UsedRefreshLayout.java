package ba.optimus.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A refresh layout around a list in a list layout that several screens share, each screen with its own
 * list and refresh layout (fragment_search_list and the others): it takes room only when the list it holds, itself or in
 * the refresh layouts it holds, is the one the screen that opened the layout filled (has an adapter), so the
 * list a screen fills takes the room. Where refresh layouts hold one another around a list, each takes the
 * pull only when a screen listens to its refresh, so a pull on the list runs the refresh its screen drives,
 * and a pull on a list that no screen refreshes shows no spinner.
 */
public class UsedRefreshLayout extends SwipeRefreshLayout {
    private boolean listened;

    public UsedRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (holdsFilledList())
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        else
            setMeasuredDimension(0, 0);
    }

    private boolean holdsFilledList() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof AdapterView && ((AdapterView<?>) child).getAdapter() != null
                    || child instanceof UsedRefreshLayout && ((UsedRefreshLayout) child).holdsFilledList())
                return true;
        }
        return false;
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener listener) {
        super.setOnRefreshListener(listener);
        listened = listener != null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return listened && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return listened && super.onTouchEvent(ev);
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        return listened && super.onStartNestedScroll(child, target, nestedScrollAxes);
    }

    /** Whether the list can scroll up, also when it sits in a refresh layout this one holds: a pull then scrolls it. */
    @Override
    public boolean canChildScrollUp() {
        for (int i = 0; i < getChildCount(); i++)
            if (getChildAt(i) instanceof SwipeRefreshLayout)
                return ((SwipeRefreshLayout) getChildAt(i)).canChildScrollUp();
        return super.canChildScrollUp();
    }
}
