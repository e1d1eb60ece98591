/*
 * A SearchView that starts collapsed to its icon, stretches to the full parent width when first
 * opened, and empties its query whenever the action view collapses.
 */
package ba.optimus.helpers;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;

public class CustomSearchView extends SearchView implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {

    public CustomSearchView(Context context){
        super(context);
        setIconifiedByDefault(true);
        setOnSearchClickListener(new OnClickListener() {
            // Kept per listener, so the width change happens only on the first open.
            private boolean extended = false;
            @Override
            public void onClick(View v) {
                if(!extended) {
                    extended = true;
                    ViewGroup.LayoutParams params = v.getLayoutParams();
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                }
            }
        });
    }

    @Override
    public void onActionViewCollapsed() {
        // Clears the text before the base collapse, without submitting, so a reopened view starts
        // empty.
        setQuery("", false);
        super.onActionViewCollapsed();
    }

    @Override
    public boolean onClose() {
        if (!TextUtils.isEmpty(getQuery())) {
            setQuery(null, true);
        }
        // Returning true tells SearchView the close was handled, which skips its own clearing and
        // iconifying.
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        return true;
    }
}
