/*
 * Lists dispatch records in a searchable, pull-to-refresh list. Loader 0 fetches rows from
 * `DL_Routes.GET_Dispatch` on a background thread, passing the current search text. It hands the
 * cursor to `ManifestsAdapter` and shows or hides the empty-state panel. Search edits only store
 * the filter and post a delayed message to `handler`, so rapid typing triggers one reload. Both
 * that message and a swipe go through `restartLoader`, which turns the spinner on;
 * `onLoadFinished` turns it off.
 */
package ba.optimus.fragments.routes;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.adapters.routes.ManifestsAdapter;
import ba.optimus.data.DL_Routes;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.optimus;

public class ManifestsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>{
    ListView list;
    ManifestsAdapter mAdapter;
    SearchView mSearchView;
    SwipeRefreshLayout swipeRefreshLayout;
    LoaderManager loaderManager;
    /**
     * Current search text, with null meaning no filter. It is written on the UI thread and read by
     * the loader's background thread.
     */
    String mCurFilter;

    public ManifestsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            Long Source = getArguments() != null && getArguments().get("ID") != null ? getArguments().getLong("ID") : 0;
            Long Source2 = getArguments() != null && getArguments().get("SecondID") != null ? getArguments().getLong("SecondID") : 0;

            mSearchView = getView().findViewById(R.id.search_view);
            mSearchView.setVisibility(View.VISIBLE);
            // Not iconified means the search field starts expanded rather than as an icon.
            mSearchView.setIconified(false);
            mSearchView.setOnQueryTextListener(new androidx.appcompat.widget.SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    mSearchView.clearFocus();
                    return true;
                }
                @Override
                public boolean onQueryTextChange(String newText) {

                    // Empty text is turned into null, so clearing the box and never typing compare
                    // as the same filter.
                    String newFilter = !TextUtils.isEmpty(newText) ? newText : null;

                    // Unchanged filters return early without a reload; for example, going from
                    // "ab" to "ab", or from empty to empty, does nothing.
                    if (mCurFilter == null && newFilter == null) {
                        return true;
                    }
                    if (mCurFilter != null && mCurFilter.equals(newFilter)) {
                        return true;
                    }
                    mCurFilter = newFilter;
                    // Reload only after typing pauses for 500 ms
                    handler.removeMessages(1);
                    // Removing the pending message first restarts the 500 ms wait. So typing "a",
                    // "ab", "abc" within half a second reloads once with "abc".
                    handler.sendEmptyMessageDelayed(1, 500);
                    return true;
                }
            });

            mSearchView.clearFocus();

            // Below API 21 the search text colour is forced to black.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                EditText searchEditText = mSearchView.findViewById(R.id.search_src_text);
                searchEditText.setTextColor(Color.BLACK);
            }

            swipeRefreshLayout = getView().findViewById(R.id.swipeRefreshLayout);
            swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                    R.color.Green,
                    R.color.Red,
                    R.color.Yellow);
            // The spinner is shown before the first load and cleared in `onLoadFinished`.
            swipeRefreshLayout.setRefreshing(true);

            list = getView().findViewById(R.id.list);
            // The adapter starts without a cursor; rows appear once the loader delivers one.
            mAdapter = new ManifestsAdapter(getActivity(), null, this);
            list.setAdapter(mAdapter);

            loaderManager = getLoaderManager();

            // `initLoader` reuses an existing loader with id 0 if one is alive, for example after
            // a configuration change.
            loaderManager.initLoader(0, null,this);

            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    restartLoader();
                }
            });

        }catch (Exception ex)
        {
            optimus.AddError("RoutesFragment", ex.getMessage(), ex);
        }
    }
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No URI or query arguments are given, because `loadInBackground` is overridden and never
        // uses the content resolver query.
        return new CursorLoader(getActivity(),
                null,
                null,
                null,
                null,
                null){
            @Override
            public Cursor loadInBackground() {

                // A null filter is passed as an empty string, and both numeric arguments are fixed
                // at 0.
                return DL_Routes.GET_Dispatch(mCurFilter == null ? "" : mCurFilter, 0l, 0l);

            }
        };
    }
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
        // Posting defers the spinner stop to the layout's message queue instead of changing it
        // inside the callback.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        // A null cursor takes the else branch and hides the empty-state panel; only a real
        // zero-row result shows it.
        if(data != null && data.getCount() == 0)
        {
            getView().findViewById(R.id.rl_no_data).setVisibility(View.VISIBLE);
        }
        else{
            getView().findViewById(R.id.rl_no_data).setVisibility(View.GONE);
        }
    }
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference when the loader's data is invalidated.
        mAdapter.swapCursor(null);
    }

    private Handler handler = new Handler() {
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void handleMessage(Message msg) {
            // `isAdded` stops a delayed search message from reloading after the fragment has been
            // detached.
            if (msg.what == 1 && isAdded()) {

                restartLoader();
            }
        }
    };
    /**
     * The spinner is set on before each reload so that `onLoadFinished` can clear it.
     * `restartLoader` discards any load in progress and starts a new one that reads the latest
     * `mCurFilter`.
     */
    public  void restartLoader(){
        swipeRefreshLayout.setRefreshing(true);
        loaderManager.restartLoader(0, null, this);
    }
}
