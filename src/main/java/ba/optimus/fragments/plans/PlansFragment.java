/*
 * Shows a searchable, pull-to-refresh list inside a dialog-styled fragment, with rows read through
 * DL_Forms.GET. onViewCreated binds a PlansAdapter to the list and starts loader 0. That loader's
 * CursorLoader runs the query off the main thread using the current filter and OptionID.
 * onLoadFinished swaps the cursor into the adapter, stops the refresh spinner and toggles the
 * empty-state layout. Three sources trigger a reload through restartLoader: search text (debounced
 * by the handler), the swipe gesture, and PLAN_SAVED or FORM_SYNCED events from RxBus.
 * restartLoader relies on swipeRefreshLayout and loaderManager, so it works only after
 * onViewCreated has set them.
 */
package ba.optimus.fragments.plans;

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
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.adapters.PlansAdapter;
import ba.optimus.data.DL_Forms;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;

import io.reactivex.functions.Consumer;

public class PlansFragment extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The same what value is used both to schedule a delayed reload and to remove a pending one,
     * so at most one reload is ever queued.
     */
    private static final int MESSAGE_RESTART_LOADER = 1;

    PlansAdapter mAdapter;
    SearchView mSearchView;
    /**
     * Null means no filter; onQueryTextChange maps empty text to null, and the query receives ""
     * in that case.
     */
    String mCurFilter;

    ListView list;
    SwipeRefreshLayout swipeRefreshLayout;
    Boolean is_updated;
    LoaderManager loaderManager;
    /**
     * The only source of this value; it is passed unchanged to the add-button visibility check,
     * the adapter and every query.
     */
    private long OptionID = 85;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_plans, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Any exception during setup is logged through optimus.AddError rather than rethrown, so
        // fields assigned after the failing step stay null.
        try {
            list = (ListView) getView().findViewById(R.id.products_list);
            swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipeToRefresh);

            swipeRefreshLayout.setColorSchemeResources(R.color.green, R.color.bg_notification, R.color.orange, R.color.red);

            getView().findViewById(R.id.btn_add).setVisibility(Common.setAddButtonVisibility(OptionID));

            getView().findViewById(R.id.btn_add).setVisibility(Common.setAddButtonVisibility(OptionID));
            getView().findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PlanTypeFragment dialog = PlanTypeFragment.newInstance();
                    dialog.show(getActivity().getSupportFragmentManager(), "planTypeFragment");
                }
            });


            // The adapter starts with no cursor; rows appear once the first load finishes.
            mAdapter = new PlansAdapter(getActivity(), null, null, OptionID);
            list.setAdapter(mAdapter);

            loaderManager = getLoaderManager();
            // initLoader reuses an existing loader with id 0 if there is one; otherwise it calls
            // onCreateLoader.
            loaderManager.initLoader(0, null, this);

            mSearchView = (SearchView) getView().findViewById(R.id.search_view);
            mSearchView.setVisibility(View.VISIBLE);
            mSearchView.setIconified(false);

            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                public boolean onQueryTextSubmit(String query) {
                    mSearchView.clearFocus();
                    return true;
                }

                public boolean onQueryTextChange(String newText) {
                    // Called when the search text has changed. Update
                    // the search filter, and schedule a loader restart to do a new query
                    // with this filter.
                    String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                    // Don't do anything if the filter has not changed.
                    if (mCurFilter == null && newFilter == null) {
                        return true;
                    }
                    // For example, typing "ab" and then re-setting "ab" returns here without
                    // scheduling a reload.
                    if (mCurFilter != null && mCurFilter.equals(newFilter)) {
                        return true;
                    }
                    mCurFilter = newFilter;
                    // Removing before sending restarts the 500 ms window: keystrokes at 0, 200 and
                    // 400 ms produce one reload at about 900 ms.
                    handler.removeMessages(MESSAGE_RESTART_LOADER);
                    handler.sendEmptyMessageDelayed(MESSAGE_RESTART_LOADER, 500);
                    return true;
                }
            });

            mSearchView.clearFocus();

            // On versions before Lollipop, the search field's text colour is forced to black.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                EditText searchEditText = (EditText) mSearchView.findViewById(R.id.search_src_text);
                searchEditText.setTextColor(Color.BLACK);
            }

            swipeRefreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            restartLoader();
                        }
                    }
            );
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object event) {
                    try {
                        // Events can arrive after the fragment is detached, when the views and
                        // loader can no longer be used.
                        if (!isAdded()) {
                            return;
                        }
                        if (((EventData) event).message == "PLAN_SAVED") {
                            is_updated = true;
                            if (isAdded()) {
                                restartLoader();
                            }
                        }
                        if (((EventData) event).message == "FORM_SYNCED") {
                            if (isAdded()) {
                                restartLoader();
                            }
                        }
                    } catch (Exception e) {
                        optimus.AddError("PlansFragment onReceive", e.getMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
            optimus.AddError("PlansFragment onViewCreated", e.getMessage(), e);
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, final Bundle args) {

        // The URI and query arguments are null because loadInBackground is overridden, so the
        // ContentResolver query never runs.
        return new CursorLoader(getActivity(), null, null, null,
                null, null) {

            @Override
            public Cursor loadInBackground() {
                // mCurFilter is read when the background load starts, so a restart always uses the
                // latest filter.
                return DL_Forms.GET(mCurFilter == null ? "" : mCurFilter, OptionID, 0L, 0L);
            }
        };

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
        // The spinner is stopped through the view's message queue rather than directly.
        swipeRefreshLayout.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        swipeRefreshLayout.setRefreshing(false);
                                    }
                                }
        );
        // A null cursor hides the empty layout, the same as a non-empty result; it is shown only
        // for a cursor with zero rows.
        if (data != null && data.getCount() == 0) {
            getView().findViewById(R.id.no_data_layout).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.no_data_layout).setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the old cursor before the loader releases it.
        mAdapter.swapCursor(null);
    }

    /**
     * The isAdded check is needed because a delayed message can fire after the fragment has left
     * its activity; any other what value is ignored.
     */
    private Handler handler = new Handler() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_RESTART_LOADER:
                    if (isAdded()) restartLoader();
                    break;
            }
        }
    };

    public void restartLoader() {
        // The spinner is turned on here and turned off in onLoadFinished.
        swipeRefreshLayout.setRefreshing(true);
        // Discards any load in progress and starts a fresh one that calls onCreateLoader again.
        loaderManager.restartLoader(0, null, this);
    }

}
