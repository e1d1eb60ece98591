/*
 * Lists locations from a CursorLoader whose loadInBackground calls DL_Clients.GET_Locations with
 * the current search text. Typing is debounced through a Handler message, and swipe-to-refresh and
 * a LOCATION_SAVED RxBus event call the same restartLoader. The list rows get their second line
 * lazily: after each load, on resume and whenever scrolling stops, isScrollCompleted starts one
 * DetailsTask per visible row. Each task fetches that location's record and writes its address and
 * city, unless the row has been reused meanwhile. If any save was seen, onDestroy passes
 * "DISTRIBUTOR_COMPLETED" to Common.check_to_continue_process_step.
 */
package ba.optimus.fragments.locations;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.adapters.Locations.LocationsAdapter;
import ba.optimus.data.DL_Clients;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Location;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;

public class LocationsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Kept so that restartLoader can restart loader 0 later.
     */
    LoaderManager loaderManager;
    LocationsAdapter mAdapter;
    ListView list;

    SearchView mSearchView;
    /**
     * Null means no filter. It is read from the loader's background thread in loadInBackground.
     */
    String mCurFilter;

    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Filled by the scroll listener. The visible count starts at 0, so isScrollCompleted does
     * nothing until onScroll has reported rows. The scroll state starts at 0, the value of
     * SCROLL_STATE_IDLE.
     */
    int currentFirstVisibleItem, currentVisibleItemCount, currentScrollState;
    boolean scrolling;

    /**
     * Set by the LOCATION_SAVED event and checked once in onDestroy.
     */
    Boolean is_updated = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.locations_fragment, container, false);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        try
        {
            //update DISTRIBUTOR_COMPLETED
            if (is_updated)
                Common.check_to_continue_process_step(getActivity(), "DISTRIBUTOR_COMPLETED", this);
        }
        catch (Exception ex)
        {
            optimus.AddError("LocationsFragment onDestroy", ex.getMessage(), ex);
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        try
        {
            Long ParamID = 0L;
            //check if any parameters passed
            if (getArguments() != null && getArguments().get("ID") != null)
            {
                ParamID = getArguments().getLong("ID");
            }

            //basic search view
            mSearchView = (SearchView) getView().findViewById(R.id.search_view);
            mSearchView.setVisibility(View.VISIBLE);
            // Shows the search field expanded instead of as an icon.
            mSearchView.setIconified(false);

            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Don't care about this.
                    mSearchView.clearFocus();

                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Called when the action bar search text has changed.  Update
                    // the search filter, and restart the loader to do a new query
                    // with this filter.
                    String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                    // Don't do anything if the filter hasn't actually changed.
                    // Prevents restarting the loader when restoring state.
                    if (mCurFilter == null && newFilter == null) {
                        return true;
                    }
                    if (mCurFilter != null && mCurFilter.equals(newFilter)) {
                        return true;
                    }
                    mCurFilter = newFilter;
                    // Debounce: each keystroke cancels the pending reload and schedules a new one.
                    // Typing "a" then "b" within 500 ms produces a single reload 500 ms after the
                    // "b".
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 500);
                    return true;
                }
            });
            mSearchView.clearFocus();

            //when api < 21
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                EditText searchTextView = (EditText) mSearchView.findViewById(R.id.search_src_text);
                searchTextView.setTextColor(Color.BLACK);
            }

            //swipe refresh layout
            swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
            swipeRefreshLayout.setColorSchemeResources(R.color.holo_red_bright, R.color.holo_blue_bright, R.color.holo_blue_dark, R.color.holo_green_dark);

            list = (ListView) getView().findViewById(R.id.mylist);

            // Scroll state changes trigger isScrollCompleted, which acts only when the new state
            // is idle. onScroll records which rows are visible.
            list.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    currentScrollState = scrollState;
                    isScrollCompleted();
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    scrolling = true;
                    currentFirstVisibleItem = firstVisibleItem;
                    currentVisibleItemCount = visibleItemCount;

                }
            });

            //show add button if user has permission
            getView().findViewById(R.id.button_add).setVisibility(Common.setAddButtonVisibility(31L));

            getView().findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try
                    {
                        //open location edit fragment
                        LocationEditFragment fragment = LocationEditFragment.newInstance();
                        // The edit fragment is given a reference to this list fragment before it
                        // is shown as an overlay.
                        fragment.fragment = LocationsFragment.this;
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container_overlay, fragment, "locationEditFragment").addToBackStack(null).commit();
                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("LocationsFragment", ex.getMessage(), ex);
                    }

                }
            });

            //init adapter for list with null as initial cursor
            mAdapter = new LocationsAdapter(getActivity(), null,LocationsFragment.this);
            list.setAdapter(mAdapter);

            //prepares the background thread that will be used for this loader.
            loaderManager = getLoaderManager();
            // initLoader reuses an existing loader with id 0 if there is one; otherwise it calls
            // onCreateLoader.
            loaderManager.initLoader(0, null, this);

            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    restartLoader();
                }
            });

            // A saved location marks the list as updated and reloads it while the fragment is
            // attached.
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object event) {
                    try
                    {
                        if (!isAdded())return;

                        if (((EventData)event).message == "LOCATION_SAVED")
                        {
                            is_updated = true;

                            //reload cursor
                            if (isAdded())
                                restartLoader();
                        }
                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("OrdersFragment onReceive", ex.getMessage(), ex);
                    }
                }
            });

        }
        catch (Exception ex)
        {
            optimus.AddError("LocationsFragment", ex.getMessage(), ex);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        try
        {
            // Refreshes the detail text of the visible rows when returning to the screen.
            isScrollCompleted();
        }
        catch (Exception ex)
        {
            optimus.AddError("LocationsFragment onResume", ex.getMessage(), ex);
        }
    }

    @Override public void onPause()
    {
        super.onPause();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, final Bundle args)
    {
        // This is called when a new Loader needs to be created.  This
        // sample only has one Loader, so we don't care about the ID.
        return new CursorLoader(getActivity(),null,null,null,null,null)
        {
            @Override
            public Cursor loadInBackground()
            {
                // A null filter becomes "", which is passed to GET_Locations as the search text.
                String _q = mCurFilter == null? "": mCurFilter;

                return DL_Clients.GET_Locations(_q, 0L);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        try
        {
            // Swap the new cursor in.  (The framework will take care of closing the
            // old cursor once we return.)
            mAdapter.swapCursor(data);

            // Posted so that the refresh spinner stops on the layout's message queue after the new
            // cursor is in place.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run()
                {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });

            // The 100 ms delay gives the list time to lay out rows for the new cursor before
            // isScrollCompleted reads the rows' tags.
            new Handler().postDelayed(new Runnable() {
                public void run() {

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run()
                            {
                                try
                                {
                                    isScrollCompleted();
                                }
                                catch (Exception ex)
                                {
                                    optimus.AddError("LocationsFragment", ex.getMessage(), ex);
                                }

                            }
                        });
                    }
                }
            }, 100);

            //show no results
            if( data != null && data.getCount() == 0)
                getView().findViewById(R.id.no_results).setVisibility(View.VISIBLE);
            else
                getView().findViewById(R.id.no_results).setVisibility(View.GONE);
        }
        catch (Exception ex)
        {
            optimus.AddError("LocationsFragment onLoadFinished", ex.getMessage(), ex);
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        mAdapter.swapCursor(null);
    }

    /**
     * Shows the spinner, which onLoadFinished clears. restartLoader drops any load still running
     * and starts a new one with the current filter.
     */
    public void restartLoader() {
        swipeRefreshLayout.setRefreshing(true);

        //force reload
        loaderManager.restartLoader(0, null, this);
    }

    /*
 * Handler for messages
 */
    private Handler handler = new Handler()
    {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void handleMessage(Message msg)
        {
            // Only message 1, the debounced search, is handled. isAdded stops a delayed message
            // from reloading after the fragment is detached.
            if (msg.what == 1 && isAdded()) {
                restartLoader();
            }

        }
    };

    public void isScrollCompleted()
    {
        try
        {
            // Runs only when rows are visible, the list is idle and the fragment is attached, so
            // no fetches start while the list is moving.
            if (currentVisibleItemCount > 0 && currentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && isAdded())
            {
                //visible items
                int count = list.getChildCount();

                for (int i = 0; i < count; i++)
                {
                    // Assumes that the adapter set a ViewHolder as the tag of each row view.
                    ViewHolder tag = (ViewHolder) list.getChildAt(i).getTag();

                    //load details for each visible row
                    DetailsTask task = new DetailsTask(tag);
                    // The thread-pool executor lets each row's fetch run in parallel instead of
                    // queuing behind the others on the default serial executor.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

            }
        }
        catch (Exception ex)
        {
            optimus.AddError("LocationsFragment isScrollCompleted", ex.getMessage(), ex);
        }

    }

    private class DetailsTask extends AsyncTask<Void, Void, Location>
    {
        ViewHolder mViewHolder;
        /**
         * Snapshot of the row's id taken when the task is created, compared again after the fetch
         * to detect reuse.
         */
        String mId;

        public DetailsTask(ViewHolder holder)
        {
            this.mViewHolder = holder;
            this.mId = holder == null ? null : String.valueOf(holder._id);
        }

        @Override
        protected Location doInBackground(Void... params)
        {
            try
            {
                //get location record
                return DL_Clients.GET_LOCATION_BY_id(mViewHolder._id);
            }
            catch (Exception ex)
            {
                optimus.AddError("LocationsFragment", ex.getMessage(), ex);
            }

            return null;
        }

        @Override
        protected void onPreExecute()
        {
            try
            {
                // Cleared first so that a reused row does not keep showing the previous location's
                // address while the fetch runs.
                mViewHolder.lit_sub_text.setText("");
            }
            catch (Exception ex)
            {
                optimus.AddError("LocationsFragment", ex.getMessage(), ex);
            }
        }

        @Override
        protected void onPostExecute(Location location)
        {
            try
            {
                //if not null
                if(mViewHolder == null || location == null || location.data == null || !isAdded())
                    return;

                //row was reused for another location
                if (!String.valueOf(mViewHolder._id).equals(mId))
                    return;

                // Missing fields are skipped, so the text holds one or both parts. An address
                // "main st" and city "x" become "MAIN ST, X".
                ArrayList addr = new ArrayList();

                if (location.data.get("address") != null)
                    addr.add(location.data.get("address").asText().toUpperCase());

                if (location.data.get("city") != null)
                    addr.add(location.data.get("city").asText().toUpperCase());

                //address and city
                mViewHolder.lit_sub_text.setText(TextUtils.join(", ",addr));
            }
            catch (Exception ex)
            {
                optimus.AddError("LocationsFragment", ex.getMessage(), ex);
            }
        }
    }

}
