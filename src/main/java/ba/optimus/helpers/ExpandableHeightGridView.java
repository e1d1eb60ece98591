/*
 * A GridView that measures itself to its full content height, rather than the height its parent
 * offers, while the flag from setExpanded is on.
 */
package ba.optimus.helpers;

import android.view.ViewGroup;
import android.widget.GridView;

public class ExpandableHeightGridView extends GridView {

    boolean expanded = false;
    protected ExpandableHeightGridView(){
        super(null);}
    public boolean isExpanded()
    {
        return expanded;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            if (isExpanded()) {
                // MEASURED_SIZE_MASK is the largest size a measure spec can hold, so AT_MOST with
                // it lets every row be measured.
                int expandSpec = MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);
                super.onMeasure(widthMeasureSpec, expandSpec);
                ViewGroup.LayoutParams params = getLayoutParams();
                // Keeps the full height for later layout passes.
                params.height = getMeasuredHeight();
            } else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }catch (Exception ex){}
    }

    public void setExpanded(boolean expanded)
    {
        this.expanded = expanded;
    }
}
