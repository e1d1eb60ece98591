/*
 * Lists processes with a search box and pull-to-refresh. Each text change updates mCurFilter and
 * schedules message 1 on the handler; after 500 ms without another change, the handler restarts
 * loader 0, provided the fragment is still attached. The loader queries DL_Process.GET with the
 * filter on a background thread. The resulting cursor feeds ProcessesAdapter, stops the refresh
 * spinner and toggles the "not found" panel. restartLoader depends on swipeRefreshLayout and
 * loaderManager, so it must not run before onViewCreated has set them.
 */
package ba.optimus.fragments.processes;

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
import ba.optimus.adapters.processes.ProcessesAdapter;
import ba.optimus.data.DL_Process;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.optimus;

public class ProcessesFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public Long ClientID, DeliveryPlaceID;
    /**
     * Null means no filter; empty text is stored as null, never as "".
     */
    String mCurFilter;
    ListView list;
    ProcessesAdapter mAdapter;
    SwipeRefreshLayout swipeRefreshLayout;
    SearchView mSearchView;
    LoaderManager loaderManager;

    /**
     * Both ids start at 0, so they are non-null from construction.
     */
    public ProcessesFragment() {
        ClientID = DeliveryPlaceID = 0l;
    }


    /**
     * Message 1 is the delayed search signal posted by the query listener.
     */
    private Handler handler = new Handler() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // A delayed message can arrive after the fragment is detached, so the reload
                    // is skipped then.
                    if (isAdded()) restartLoader();
                    break;
            }
        }
    };


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_list, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {


            // search dio
            mSearchView = getView().findViewById(R.id.searchView);
            mSearchView.setVisibility(View.VISIBLE);
            // Expands the search field; the clearFocus call below keeps the keyboard from opening
            // at once.
            mSearchView.setIconified(false);
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    mSearchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Turning "" into null lets a cleared box compare equal to the initial
                    // no-filter state.
                    String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                    // Unchanged filters schedule nothing. For example, null to null returns here,
                    // and "ab" to "ab" returns on the next check.
                    if (mCurFilter == null && newFilter == null)
                        return true;
                    if (mCurFilter != null && mCurFilter.equals(newFilter))
                        return true;
                    mCurFilter = newFilter;
                    // delay search for keyboard input
                    handler.removeMessages(1);
                    // Removing any pending message first means that typing "a" then "b" quickly
                    // triggers one reload, 500 ms after "b".
                    handler.sendEmptyMessageDelayed(1, 500);

                    return true;
                }
            });
            mSearchView.clearFocus();

            // Below Lollipop the search text colour is forced to black.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                EditText searchEditText = (EditText) mSearchView.findViewById(R.id.search_src_text);
                searchEditText.setTextColor(Color.BLACK);
            }




            // list
            swipeRefreshLayout = getView().findViewById(R.id.activity_main_swipe_refresh_layout);
            swipeRefreshLayout.setColorSchemeResources(R.color.status_red, R.color.status_green, R.color.status_yellow, R.color.status_blue);
            list = (ListView) getView().findViewById(R.id.list);
            mAdapter = new ProcessesAdapter(getActivity(), this, null);
            list.setAdapter(mAdapter);
            loaderManager = getLoaderManager();
            // Loader id 0 is reused by restartLoader; initLoader reconnects to an existing loader
            // instead of creating a new one.
            loaderManager.initLoader(0, null, this);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    restartLoader();
                }
            });


        } catch (Exception e) {
            optimus.AddError("DeliveryPlaceFragment", e.getMessage(), e);
        }

    }

    public void restartLoader() {
        // The spinner is turned on here and turned off only in onLoadFinished.
        swipeRefreshLayout.setRefreshing(true);
        loaderManager.restartLoader(0, null, this);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // All the query arguments are null because loadInBackground is overridden, so no content
        // resolver query is made.
        return new CursorLoader(getActivity(), null, null, null, null, null) {
            @Override
            public Cursor loadInBackground() {
                // The filter is read when the load runs, so the latest text is used even if it
                // changed after the restart.
                String Filter = mCurFilter == null ? "" : mCurFilter;
                return DL_Process.GET(Filter);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the previous cursor; the loader owns and closes the cursors it
        // delivers.
        mAdapter.swapCursor(data);
        // The spinner is stopped through a posted Runnable instead of being stopped directly.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        // A null cursor hides the panel just as a non-empty one does; only an empty result shows
        // it.
        if (data != null && data.getCount() == 0) {
            getView().findViewById(R.id.ll_not_found).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.ll_not_found).setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so the list stops using a cursor the loader is releasing.
        mAdapter.swapCursor(null);
    }


}
