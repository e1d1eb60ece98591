/*
 * Lists diary entries for one client and delivery place, filtered by the search text, through a
 * LoaderManager cursor loader. Client and delivery place IDs come from the "ID" and "SecondID"
 * arguments and are read by the loader on each load, together with mCurFilter and VisitDate. A
 * text change schedules a handler message that calls restartLoader after 500 ms, and pulling to
 * refresh calls restartLoader directly. onLoadFinished swaps the new cursor into
 * ActivityLogAdapter, stops the refresh indicator and shows the empty view when there are no rows.
 */
package ba.optimus.fragments.activities;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.adapters.ActivityLogAdapter;
import ba.optimus.data.DL_Activity;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.optimus;

public class ActivityLogFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    //Preview UI elements
    ListView list;
    SwipeRefreshLayout swipeRefreshLayout;

    // This is the Adapter being used to display the list's data.
    ActivityLogAdapter mAdapter;

    //Loader manager for the diary list
    LoaderManager loaderManager;

    SearchView mSearchView;
    // If non-null, this is the current filter the user has provided.
    String mCurFilter;


    /**
     * Set from the "ID" argument; stays 0 when that argument is absent.
     */
    Long ClientID = 0l;
    /**
     * Set from the "SecondID" argument; stays 0 when that argument is absent.
     */
    Long DeliveryPlaceID = 0l;
    /**
     * No argument sets this, so loads pass 0 unless it is changed elsewhere.
     */
    Long VisitDate = 0l;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_viewpager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            //Load arguments passed to fragment
            if (getArguments() != null && getArguments().get("ID") != null) {
                ClientID = getArguments().getLong("ID");
            }
            if (getArguments() != null && getArguments().get("SecondID") != null) {
                DeliveryPlaceID = getArguments().getLong("SecondID");
            }

            mSearchView = (SearchView) getView().findViewById(R.id.searchView);
            mSearchView.setVisibility(View.VISIBLE);
            mSearchView.setIconified(false);

            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    mSearchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Update the search filter and restart the loader
                    // with this filter after a short delay.
                    String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                    // Don't do anything if the filter hasn't actually changed.
                    if (mCurFilter == null && newFilter == null) {
                        return true;
                    }
                    if (mCurFilter != null && mCurFilter.equals(newFilter)) {
                        return true;
                    }
                    mCurFilter = newFilter;

                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 500);

                    return true;
                }
            });
            mSearchView.clearFocus();

            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                EditText searchEditText = (EditText) mSearchView.findViewById(R.id.search_src_text);
                searchEditText.setTextColor(Color.BLACK);
            }

            // The refresh spinner cycles through red, green, blue and orange.
            swipeRefreshLayout = getView().findViewById(R.id.swipe_refresh_layout);
            swipeRefreshLayout.setColorSchemeResources(R.color.material_red_700, R.color.material_green_700,
                    R.color.material_blue_700, R.color.material_orange_700);

            list = (ListView) getView().findViewById(R.id.listView);

            // Create an empty adapter we will use to display the loaded data.
            mAdapter = new ActivityLogAdapter(getActivity(), null, this);
            // Starts with a null cursor; rows appear once the first load finishes.
            list.setAdapter(mAdapter);


            // Prepare the loader.  Either re-connect with an existing one,
            // or start a new one.
            loaderManager = getLoaderManager();
            // Loader id 0 is reused after a configuration change, so the previous cursor is
            // delivered again instead of querying anew.
            loaderManager.initLoader(0, null, this);

            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    restartLoader();
                }
            });

        } catch (Exception e) {
            optimus.AddError("ActivityLogFragment", e.getMessage(), e);
        }
    }

    /**
     * Creates the loader that reads the filtered diary.
     *
     * */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The URI and query arguments are null because loadInBackground is overridden and the
        // content resolver is not used; the filter and IDs are read when each load runs, so a
        // restart picks up their current values, with a null filter sent as "".
        return new CursorLoader(getActivity(), null, null, null, null, null) {
            @Override
            public Cursor loadInBackground() {
                //Load Filtered Resultset
                return DL_Activity.GET_Diary(mCurFilter == null ? "" : mCurFilter, ClientID, DeliveryPlaceID, VisitDate);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // swapCursor leaves the old cursor open because the loader owns and closes the cursors it
        // delivers.
        mAdapter.swapCursor(data);

        //Hide refresh indicator as it is loaded
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        //Show empty message if there is no data.
        if (data != null && data.getCount() == 0) {
            // The empty view shows only for a real cursor with zero rows; a null cursor hides it.
            getView().findViewById(R.id.empty).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.empty).setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the cursor the loader is about to close so the adapter no longer reads it.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onDestroyView() {
        // Removes a pending debounced restart so it cannot run against a destroyed view.
        handler.removeMessages(1);
        super.onDestroyView();
    }

    /**
     * Shows the refresh indicator before reloading; onLoadFinished hides it again, so both refresh
     * paths show progress.
     */
    public void restartLoader() {
        swipeRefreshLayout.setRefreshing(true);
        loaderManager.restartLoader(0, null, this);
    }

    /**
     * Message 1 is the debounced search; it restarts the loader with the current mCurFilter.
     */
    private Handler handler = new Handler() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void handleMessage(Message msg) {
            if (msg.what == 1) {

                restartLoader();
            }
        }
    };
}
