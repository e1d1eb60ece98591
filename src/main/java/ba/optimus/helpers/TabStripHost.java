package ba.optimus.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabWidget;

import androidx.fragment.app.FragmentTabHost;

/**
 * A fragment tab host whose tabs' indicators sit in its tab strip (fragment_start). The app's host (Robolectric,
 * its TabHost.addTab) adds each tab's indicator to the tab host itself, a frame where the indicators fill the
 * whole screen, one over another, and take no tap; this host passes such a view on to its tab strip, which lays
 * the tabs side by side and shows a tab's page on a tap. On a device addTab adds the indicator to the strip
 * itself and nothing reaches here.
 */
public class TabStripHost extends FragmentTabHost {

    public TabStripHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(View child) {
        View tabs = findViewById(android.R.id.tabs);
        if (tabs instanceof TabWidget && child != tabs)
            ((TabWidget) tabs).addView(child);
        else
            super.addView(child);
    }
}
