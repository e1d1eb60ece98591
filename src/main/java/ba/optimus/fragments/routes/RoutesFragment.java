/*
 * Lists routes on two ViewPager pages: page 0 (list_day) is filled from DL_Routes.GET_Routes(1,
 * complete) and page 1 (list_date) from GET_Routes(2, complete). bindData loads both lists on an
 * RxJava io thread and sets new RoutesAdapters on the main thread. It runs on view creation, on
 * the filter toggle, on a "ROUTE_UPDATED" bus event, and from RouteViewFragment when that dialog
 * closes. The lit_working_day and lit_working_date tabs and page swipes keep the tab highlight in
 * step with the current page.
 */
package ba.optimus.fragments.routes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ba.optimus.adapters.RoutesAdapter;
import ba.optimus.data.DL_Routes;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;

import ba.optimus.R;

import com.fasterxml.jackson.databind.node.ArrayNode;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;

public class RoutesFragment extends BaseFragment {

    /**
     * New adapters are created on every bindData, one per page.
     */
    RoutesAdapter mAdapter_Day;
    RoutesAdapter mAdapter_Date;
    ListView list_day, list_date;
    ViewPager viewPager;

    public RoutesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_routes, container, false);
    }
    /**
     * Sent as the second argument of both GET_Routes calls; it starts false and is flipped by
     * lit_filter.
     */
    boolean complete=false;
@Override
public void onViewCreated( View view,  Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    Long ID=0L;
    Long SECOND_ID = 0L;
    try {
        // ID and SecondID are read only when present in the arguments; otherwise they stay 0.
        if (this.getArguments() != null) {
            if (getArguments().get("ID") != null) {
                ID = getArguments().getLong("ID");
            }
        }
        if (this.getArguments() != null) {
            if (getArguments().get("SecondID") != null) {
                SECOND_ID = getArguments().getLong("SecondID");
            }
        }
        list_day = (ListView) getView().findViewById(R.id.lst_routes);
        list_date = (ListView) getView().findViewById(R.id.lst_routes2);

        //// BUTTON ADD
        getView().findViewById(R.id.fab_add_route).setVisibility(Common.setAddButtonVisibility(20L));
        // The new RouteAddFragment gets this fragment as its caller so it can refer back to this
        // list.
        getView().findViewById(R.id.fab_add_route).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    RouteAddFragment routeAddFragment = RouteAddFragment.newInstance();
                    routeAddFragment.fragment = RoutesFragment.this;

                    FragmentActivity activity = RoutesFragment.this.getActivity();
                    activity.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, routeAddFragment, "routeAddFragment").addToBackStack(null).commit();
                } catch (Exception ex) {
                    optimus.AddError("RoutesFragment", ex.getMessage(), ex);
                }
            }
        });


        getView().findViewById(R.id.lit_filter).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.lit_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Flipping the flag and reloading both pages at once switches the filter for
                    // the day list and the date list together.
                    complete = !complete;
                    bindData();
                } catch (Exception ex) {
                    optimus.AddError("RoutesFragment", ex.getMessage(), ex);
                }
            }
        });

        viewPagerAdapter adp = new viewPagerAdapter();
        viewPager = (ViewPager) getView().findViewById(R.id.pager_routes);
        // With a limit of 1 and only two pages, both pages stay attached.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(adp);
        // Set up a PageChangeListener
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

                // Clears the background of the other tab and borders the selected one, so swiping
                // updates the highlight in the same way a tab click does.
                switch (position) {
                    case 0: {
                        try {
                            getView().findViewById(R.id.lit_working_date).setBackgroundResource(0);
                            set_border(getView().findViewById(R.id.lit_working_day));
                        } catch (Exception ex) {
                            optimus.AddError("RoutesFragment viewPager onPageSelected", ex.getMessage(), ex);
                        }
                        break;
                    }
                    case 1: {
                        try {
                            getView().findViewById(R.id.lit_working_day).setBackgroundResource(0);
                            set_border(getView().findViewById(R.id.lit_working_date));
                        } catch (Exception ex) {
                            optimus.AddError("RoutesFragment viewPager onPageSelected", ex.getMessage(), ex);
                        }
                        break;
                    }
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        // Tab clicks set the page directly. setCurrentItem also fires onPageSelected, which
        // repeats the same highlight change.
        getView().findViewById(R.id.lit_working_day).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    getView().findViewById(R.id.lit_working_date).setBackgroundResource(0);
                    viewPager.setCurrentItem(0);
                    set_border(v);
                } catch (Exception ex) {
                    optimus.AddError("RoutesFragment", ex.getMessage(), ex);
                }
            }
        });
        getView().findViewById(R.id.lit_working_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    getView().findViewById(R.id.lit_working_day).setBackgroundResource(0);
                    viewPager.setCurrentItem(1);
                    set_border(v);
                } catch (Exception ex) {
                    optimus.AddError("RoutesFragment", ex.getMessage(), ex);
                }
            }
        });
        // Loads the data once the list views are found, since the main-thread step writes adapters
        // into them.
        bindData();



        // Reloads the lists when any "ROUTE_UPDATED" event arrives. isAdded stops the reload after
        // the fragment is detached, and exceptions inside the handler are dropped without logging.
        RxBus.subscribe(0, this, new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                try {
                    if(isAdded()==false){return;}
                    EventData ed = (EventData) o;
                    if ("ROUTE_UPDATED".equals(ed.message)) {
                        bindData();
                    }
                } catch (Exception ex) {
                }
            }
        });

    } catch (Exception ex) {
        optimus.AddError("RoutesFragment", ex.getMessage(), ex);
    }
}


    /**
     * setBackgroundResource can replace the view's padding with the drawable's own padding, so the
     * padding is saved first and restored afterwards to keep the tab's size.
     */
    private void set_border(View bt)
    {
        try {

        int paddingTop = bt.getPaddingTop();
        int paddingLeft = bt.getPaddingLeft();
        int paddingRight = bt.getPaddingRight();
        int paddingBottom = bt.getPaddingBottom();
        bt.setBackgroundResource(R.drawable.ui_curve_filled);
        bt.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
        catch (Exception ex) {
            optimus.AddError("HomeFragment set_border",ex.getMessage(), ex);
        }
    }


    public void bindData() {

        try {

            Observable.fromCallable(new Callable<ArrayNode[]>() {
                @Override
                public ArrayNode[] call() {
                    // Slot 0 feeds the day list with route type 1, and slot 1 feeds the date list
                    // with type 2. If loading throws, the slots stay null, and the main-thread
                    // step then fails inside its own try and logs the error.
                    ArrayNode[] data = new ArrayNode[2];
                    try {

                        data[0] = DL_Routes.GET_Routes(1,complete);
                        data[1] = DL_Routes.GET_Routes( 2, complete);

                    } catch (Exception ex) {
                        optimus.AddError("RoutesFragment", ex.getMessage(), ex);
                    }
                    return data;
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<ArrayNode[]>() {

                        @Override
                        public void accept( ArrayNode[] data) throws Exception {

                            try {
                                mAdapter_Day = new RoutesAdapter(getActivity(), data[0], RoutesFragment.this);
                                mAdapter_Date = new RoutesAdapter(getActivity(), data[1], RoutesFragment.this);
                                list_date.setAdapter(mAdapter_Date);
                                list_day.setAdapter(mAdapter_Day);
                                // ll_no_data appears only when both lists are empty; a single
                                // empty page still shows the pager.
                                if(data[0].size()==0 && data[1].size()==0) {
                                    getView().findViewById(R.id.ll_no_data).setVisibility(View.VISIBLE);
                                } else {
                                    getView().findViewById(R.id.ll_no_data).setVisibility(View.GONE);
                                }
                            } catch (Exception ex) {
                                optimus.AddError("bindData accept",ex.getMessage(), ex);
                            }

                        }
                    }, new Consumer<Throwable>() {

                        @Override
                        public void accept( Throwable error) throws Exception {
                            // The Throwable's message is wrapped in a new Exception because
                            // AddError is called with an Exception.
                            Exception ex = new Exception(error.getMessage());
                            optimus.AddError("bindData Throwable",ex.getMessage(), ex);
                        }
                    });
        } catch (Exception ex) {
            optimus.AddError("RoutesFragment", ex.getMessage(), ex);
        }
    }

    /**
     * The pages are children the pager already holds from its layout. instantiateItem returns the
     * child at that position without adding a view, getCount is the child count, and
     * isViewFromObject compares by identity.
     */
    private class viewPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem( ViewGroup container, int position) {
            return viewPager.getChildAt(position);
        }

        @Override
        public int getCount() {
            return viewPager.getChildCount();
        }

        @Override
        public boolean isViewFromObject( View view, Object object) {
            return view == object;
        }
    }
}
