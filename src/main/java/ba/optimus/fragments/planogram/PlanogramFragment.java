/*
 * Shows a swipeable image carousel built from the public documents and id fields, which are read
 * in onViewCreated and so must be set before the view is created. The ViewPager gets a
 * SlidingImageAdapter over those fields, and a WormDotsIndicator is linked to it to show the page
 * dots. The pager lives in a static field shared by all instances, and onDestroyView clears it
 * only when it still belongs to this fragment's view.
 */
package ba.optimus.fragments.planogram;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import ba.optimus.R;
import ba.optimus.adapters.SlidingImageAdapter;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.tbuonomo.viewpagerdotsindicator.OnPageChangeListenerHelper;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

public class PlanogramFragment extends BaseFragment {
    public long id;
    public ArrayNode documents;
    /**
     * Static, so these are shared by every instance. They hold the pager and page of the most
     * recently created fragment; the pager is cleared when that fragment's view is destroyed.
     */
    private static int currentPage = 0;
    private static ViewPager view_pager;
    @Override
    public View onCreateView(   LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        return inflater.inflate(R.layout.product_view_carousel_fragment,container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try{

            // image slider
            view_pager =  getView().findViewById(R.id.view_pager);
            // A new adapter is built on each view creation, so changes to documents or id take
            // effect the next time the view is created.
            view_pager.setAdapter(new SlidingImageAdapter(getContext(),documents, id));
            WormDotsIndicator dotsIndicator = (WormDotsIndicator) getView().findViewById(R.id.dots_indicator);
            // Must follow setAdapter, since the indicator takes its page count from the pager's
            // adapter.
            dotsIndicator.setViewPager(view_pager);

            final float density = getResources().getDisplayMetrics().density;

            documents.size();

// Pager listener over indicator
            OnPageChangeListenerHelper listener = new OnPageChangeListenerHelper() {
                @Override
                public void onPageScrolled$viewpagerdotsindicator_release(int selectedPosition, int nextPosition, float positionOffset) {
                    currentPage = selectedPosition;
                }

                @Override
                public int getPageCount$viewpagerdotsindicator_release() {
                    return 0;
                }

                @Override
                public void resetPosition$viewpagerdotsindicator_release(int i) {

                }
            };

            // end image slider
        }catch (Exception e){
            optimus.AddError("PlanogramFragment",e.getMessage(),e);
        }
    }

    @Override
    public void onDestroyView() {
        // Compared by identity: if a newer instance has since stored its own pager, this fragment
        // leaves that reference alone and clears it only when it is still this view's pager.
        if (getView() != null && view_pager == getView().findViewById(R.id.view_pager)) {
            view_pager = null;
        }
        super.onDestroyView();
    }
}
