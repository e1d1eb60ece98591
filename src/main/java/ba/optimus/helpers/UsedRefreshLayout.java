package ba.optimus.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A refresh layout around a list in a list layout that several screens share, each screen with its own
 * list and refresh layout (fragment_search_list): it takes room only when the screen that opened the
 * layout set an adapter on its list, so the list a screen fills takes the room and a pull on it runs that
 * screen's refresh.
 */
public class UsedRefreshLayout extends SwipeRefreshLayout {

    public UsedRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++)
            if (getChildAt(i) instanceof AdapterView && ((AdapterView<?>) getChildAt(i)).getAdapter() != null) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
        setMeasuredDimension(0, 0);
    }
}
