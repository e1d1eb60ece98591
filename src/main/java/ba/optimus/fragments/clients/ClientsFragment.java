/*
 * Lists clients from the local database in a searchable, pull-to-refresh list. The search box
 * saves the typed text in mCurFilter and, after a 500 ms pause, restarts loader 0, whose
 * background load passes that text to DL_Clients.GET. onLoadFinished swaps the new cursor into the
 * adapter, stops the refresh spinner and toggles the empty-list view. Users allowed to manage
 * clients get an add button that opens the client edit dialog.
 */
package ba.optimus.fragments.clients;

import android.annotation.SuppressLint;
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
import ba.optimus.adapters.ClientsAdapter;
import ba.optimus.data.DL_Clients;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.optimus;

@SuppressWarnings({"UnusedDeclaration"})
public class ClientsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    ClientsAdapter mAdapter;
    ListView list;
    SearchView mSearchView;
    // Null means no search text; the loader then queries with an empty pattern.
    public String mCurFilter;
    SwipeRefreshLayout swipeRefreshLayout;

    LoaderManager loaderManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_clients, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {

            swipeRefreshLayout = ((SwipeRefreshLayout) getView().findViewById(R.id.swipeRefresh));
            swipeRefreshLayout.setColorSchemeResources(
                    R.color.status_red,
                    R.color.status_green,
                    R.color.status_yellow,
                    R.color.status_blue
            );

            list = (ListView) getView().findViewById(R.id.list);
            // The adapter starts with no cursor and gets one from onLoadFinished.
            mAdapter = new ClientsAdapter(getActivity(), null, true);
            list.setAdapter(mAdapter);

            //Setup search view
            mSearchView = (SearchView) getView().findViewById(R.id.search_view);
            mSearchView.setVisibility(View.VISIBLE);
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

                    // Each keystroke cancels the pending restart and schedules a new one, so quick
                    // typing runs one query 500 ms after the last change.
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 500);

                    return true;
                }
            });

            mSearchView.clearFocus();

            // On releases before Lollipop the search text colour is set to black directly on the
            // inner text field.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                EditText txtSearch = ((EditText) mSearchView.findViewById(androidx.appcompat.R.id.search_src_text));
                txtSearch.setTextColor(Color.BLACK);
            }

            loaderManager = getLoaderManager();
            // Loader 0 also holds the id used by restartLoader, so restarts replace this same
            // load.
            loaderManager.initLoader(0, null, this);

            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    restartLoader();
                }
            });

            // Users who manage clients add a client, delivery place or location here.
            getView().findViewById(R.id.btn_add).setVisibility(optimus.getUser_2().CAN_MANAGE_CLIENT ? View.VISIBLE : View.GONE);
            getView().findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ClientEditFragment().show(getFragmentManager(), "clientEditFragment");
                }
            });

        } catch (Exception ex) {
            optimus.AddError("ClientsFragment", ex.getMessage(), ex);
        }
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // The loader's content query is replaced entirely; loadInBackground returns a cursor from
        // DL_Clients.GET, or null after logging an exception.
        return new CursorLoader(getActivity(), null, null, null, null, null) {
            @Override
            public Cursor loadInBackground() {
                try {
                    // mCurFilter is read on the loader's thread when the load starts, so text
                    // typed afterwards waits for the next restart.
                    String searchPattern = (mCurFilter == null) ? "" : mCurFilter;
                    return DL_Clients.GET(searchPattern);
                } catch (Exception ex) {
                    optimus.AddError("ClientsFragment", ex.getMessage(), ex);
                }

                return null;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Swap the new cursor in.  (The framework will take care of closing the
        // old cursor once we return.)
        mAdapter.swapCursor(data);

        // The refreshing flag set by restartLoader is cleared here, posted to the layout's queue.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });


        // A null cursor hides the empty view just as a non-empty one does; only a cursor with zero
        // rows shows it.
        if (data != null && data.getCount() == 0) {
            getView().findViewById(R.id.emptyItem).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.emptyItem).setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        mAdapter.swapCursor(null);
    }


    // Message 1 is the debounced search restart; isAdded skips it once the fragment has left its
    // activity.
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1 && isAdded()) {
                restartLoader();
            }
        }
    };

    // Shows the refresh spinner and reloads with the current filter; onLoadFinished turns the
    // spinner off.
    public void restartLoader() {
        swipeRefreshLayout.setRefreshing(true);
        loaderManager.restartLoader(0, null, this);
    }

}
