/*
 * Shows the current visit's tasks on two pages, active and done, with two tab labels that both
 * follow and drive the pager. onViewCreated takes the item and option ids from the current visit
 * (both stay 0 when there is none), then wires the pager, tabs and pull-to-refresh, subscribes to
 * the event bus, and fills both lists. bind_active and bind_done each query the task data layer
 * with a status of 0 or 1 and attach a new TasksAdapter. TASK_UPDATED and TASK_LOG_ADDED events
 * reload both lists, so other screens can trigger a refresh through the bus.
 */
package ba.optimus.fragments.tasks;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ba.optimus.R;
import ba.optimus.adapters.TasksAdapter;
import ba.optimus.data.DL_Tasks;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;

import io.reactivex.functions.Consumer;

public class TasksFragment extends BaseFragment {

    ViewPager viewPager;
    TextView btn_active;
    TextView btn_done;
    /**
     * Filter values passed to every task query; they are set once in onViewCreated from the visit.
     */
    long item_id = 0;
    int option_id = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tasks, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try{
            if (optimus.getVisit() != null)
            {
                this.item_id = optimus.getVisit().ItemID;
                this.option_id = optimus.getVisit().OptionID;
            }

            // The adapter serves the page views already declared as children of the ViewPager in
            // the layout, so no page is inflated here.
            viewPagerAdapter adapter = new viewPagerAdapter();
            viewPager = (ViewPager) getView().findViewById(R.id.viewpager) ;
            // The adapter does not override destroyItem, and the PagerAdapter default for it
            // throws. The offscreen limit must therefore stay large enough that no page ever falls
            // out of range and gets destroyed.
            viewPager.setOffscreenPageLimit(12);
            viewPager.setAdapter(adapter);

            btn_active = (TextView) view.findViewById(R.id.btn_active);
            btn_done = (TextView) view.findViewById(R.id.btn_done);

            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Swiping also updates the tabs: page 1 highlights the done label and page 0
                    // the active one. The options frame is hidden on any page change.
                    try{
                        getView().findViewById(R.id.frm_options).setVisibility(View.GONE);
                        switch (position) {
                            case 1:
                                btn_active.setBackgroundResource(0);
                                set_border(btn_done);
                                break;
                            case 0:
                                btn_done.setBackgroundResource(0);
                                set_border(btn_active);
                                break;
                            default:
                        }
                    } catch (Exception ex) {
                        optimus.AddError("TasksFragment onPageSelected", ex.getMessage(), ex);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            // Tapping a tab clears the other tab's background, moves the pager, and highlights the
            // tapped label. If the page actually changes, onPageSelected repeats the same styling.
            btn_active.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        btn_done.setBackgroundResource(0);
                        viewPager.setCurrentItem(0);
                        set_border(view);
                    } catch (Exception ex) {
                        optimus.AddError("TasksFragment btn_active", ex.getMessage(), ex);
                    }
                }
            });

            btn_done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        btn_active.setBackgroundResource(0);
                        viewPager.setCurrentItem(1);
                        set_border(view);
                    } catch (Exception ex) {
                        optimus.AddError("TasksFragment btn_done", ex.getMessage(), ex);
                    }
                }
            });

            //GET ACTIVE
            SwipeRefreshLayout pullToRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.frm_active).findViewById(R.id.swipeContainer);
            // Both pages hold a swipeContainer with the same id, so each lookup is scoped to its
            // page frame. Refreshing only stops the spinner and does not reload the list.
            pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    SwipeRefreshLayout pullToRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.frm_active).findViewById(R.id.swipeContainer);;
                    pullToRefresh.setRefreshing(false);
                }
            });

            //GET DONE
            SwipeRefreshLayout pullToRefresh2 = (SwipeRefreshLayout) getView().findViewById(R.id.frm_done).findViewById(R.id.swipeContainer);
            pullToRefresh2.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    SwipeRefreshLayout pullToRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.frm_done).findViewById(R.id.swipeContainer);;
                    pullToRefresh.setRefreshing(false);
                }
            });


            // The subscriber checks isAdded() first, so an event that arrives after the fragment
            // has been detached never reaches getView() or getActivity(). Event messages other
            // than the two task messages are ignored.
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(@NonNull Object o) throws Exception {
                    try {
                        if (!isAdded()) {return;}
                        EventData eventData = (EventData) o;
                        if ("TASK_UPDATED".equals(eventData.message) || "TASK_LOG_ADDED".equals(eventData.message))
                        {
                            bind_active();
                            bind_done();
                        }
                    } catch (Exception ex) {
                        optimus.AddError("TasksFragment", ex.getMessage(), ex);
                    }
                }
            });

            // Both lists are filled once at start; after that, only the two bus events reload
            // them.
            bind_active();
            bind_done();


        } catch (Exception ex) {
            optimus.AddError("TasksFragment", ex.getMessage(), ex);
        }

    }

    /**
     * Setting a background drawable can replace the view's padding with the drawable's own, so the
     * padding is read first and written back afterwards. For example, a label with padding 8, 4,
     * 8, 4 keeps that padding once it is highlighted.
     */
    private void set_border(View f){
        try{
            int top = f.getPaddingTop();
            int left = f.getPaddingLeft();
            int right = f.getPaddingRight();
            int bottom = f.getPaddingBottom();
            f.setBackgroundResource(R.drawable.sale_options_center);
            f.setPadding(left, top, right, bottom );
        } catch (Exception ex) {
            optimus.AddError("TasksFragment set_border", ex.getMessage(), ex);
        }
    }

    /**
     * Serves the pager's own children as pages: position n maps to the n-th child, and the child
     * view itself is the page key, which is why isViewFromObject compares by identity.
     */
    class viewPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return viewPager.getChildAt(position);
        }

        @Override
        public int getCount() {
            return viewPager.getChildCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Queries status 0 (the active page) for the visit's option and item. Each call attaches a new
     * adapter, so repeated bus events rebuild the list rather than update it. The list is looked
     * up inside frm_active because the done page uses the same list_items id.
     */
    private void bind_active(){
        try{
            Cursor data = DL_Tasks.GET(0, option_id, this.item_id);
            TasksAdapter da_results = new TasksAdapter(getActivity(), data, this, null );
            ListView lview = getView().findViewById(R.id.frm_active).findViewById(R.id.list_items);
            lview.setAdapter(da_results);
        } catch (Exception ex) {
            optimus.AddError("TasksFragment bindLogs", ex.getMessage(), ex);
        }
    }

    /**
     * Works the same as bind_active but with status 1, filling the list inside frm_done.
     */
    private void bind_done(){
        try{
            Cursor data = DL_Tasks.GET(1, option_id, this.item_id);
            TasksAdapter da_results = new TasksAdapter(getActivity(), data, this, null );
            ListView lview = getView().findViewById(R.id.frm_done).findViewById(R.id.list_items);
            lview.setAdapter(da_results);
        } catch (Exception ex) {
            optimus.AddError("TasksFragment bindLogs", ex.getMessage(), ex);
        }

    }


}
