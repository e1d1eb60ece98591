/*
 * Lists placement state forms for a client or delivery place in a dialog-styled fragment, loading
 * them through a CursorLoader from DL_Forms.GET into a PlacementStateAdapter with a visible,
 * delayed search filter. IDs come from the arguments ClientID and DeliveryPlaceID, or from the
 * current visit when no client ID was given. The add button opens PlacementStateAddFragment with a
 * reference back to this fragment. A PLACEMENT_STATE_SAVED bus event sets is_updated and reloads,
 * and onDestroy then asks Common to continue the process step. The list also reloads on every
 * resume, swipe, search change and FORM_SYNCED event.
 */
package ba.optimus.fragments.deliveryplaces;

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
import ba.optimus.adapters.PlacementStateAdapter;
import ba.optimus.data.DL_Forms;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;

import io.reactivex.functions.Consumer;

public class PlacementStateFragment extends BaseDialogFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * 0 means unset; a positive DeliveryPlaceID takes precedence over ClientID in the loader
     * query.
     */
    Long ClientID = 0L, DeliveryPlaceID = 0L;
    /**
     * Set once a state is saved while this list is open; onDestroy reports completion only when it
     * is true.
     */
    Boolean is_updated = false;
    PlacementStateAdapter mAdapter;
    ListView list;
    LoaderManager loaderManager;
    SearchView mSearchView;
    /**
     * Last non-empty search text, or null; it is sent to the query as the filter.
     */
    String mCurFilter;
    SwipeRefreshLayout swipeRefreshLayout;

    public static PlacementStateFragment newInstance() {
        return new PlacementStateFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.optimus_dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_list,
                container, false);

    }

    @Override
    public void onDestroy() {
        // Drops a pending delayed search reload before teardown, so it cannot fire once the
        // fragment is gone.
        handler.removeMessages(1);
        super.onDestroy();
        try {
            if (is_updated) {
                Common.check_to_continue_process_step(getActivity(), "PLACEMENT_STATE_COMPLETED", this);
            }
        } catch (Exception e) {
            optimus.AddError("PlacementStateFragment onDestroy", e.getMessage(), e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            if (getArguments() != null && getArguments().get("ClientID") != null)
                ClientID = getArguments().getLong("ClientID");

            if (getArguments() != null && getArguments().get("DeliveryPlaceID") != null)
                DeliveryPlaceID = getArguments().getLong("DeliveryPlaceID");

            if (getArguments() != null && getArguments().get("LocationID") != null)
                getArguments().getLong("LocationID");

            // The visit fallback applies only inside a running process and only when no ClientID
            // argument was given; it overwrites DeliveryPlaceID as well, even if one came in the
            // arguments.
            if (optimus.getProcess() != null && optimus.getVisit() != null && ClientID == 0L) {
                ClientID = optimus.getVisit().client != null ? optimus.getVisit().client.ClientID : 0L;
                DeliveryPlaceID = optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.DeliveryPlaceID : 0L;
                long LocationID = optimus.getVisit().location != null ? optimus.getVisit().location.LocationID : 0L;
            }

            list = (ListView) getView().findViewById(R.id.list);
            swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefresh);
            swipeRefreshLayout.setColorSchemeResources(
                    R.color.maincolor, R.color.ddd, R.color.ddb, R.color.ddc);

            // The same constant 65L sets the button visibility here and is passed to DL_Forms.GET
            // in the loader.
            getView().findViewById(R.id.btn_add).setVisibility(Common.setAddButtonVisibility(65L));
            getView().findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PlacementStateAddFragment df;
                    df = new PlacementStateAddFragment();
                    df = PlacementStateAddFragment.newInstance();
                    df.fragment = PlacementStateFragment.this;
                    // Added into the R.id.placement container with a back-stack entry, so Back
                    // closes the form and returns to this list.
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.placement, df, "placementStateAddFragment").addToBackStack(null).commit();
                }
            });
            mAdapter = new PlacementStateAdapter(getActivity(), null, PlacementStateFragment.this);
            list.setAdapter(mAdapter);

            loaderManager = getLoaderManager();
            loaderManager.initLoader(0, null, PlacementStateFragment.this);
            mSearchView = (SearchView) getView().findViewById(R.id.search);
            // Search is shown in this list, and its text reaches the query through mCurFilter.
            mSearchView.setVisibility(View.VISIBLE);
            mSearchView.setIconified(false);
            mSearchView.setOnQueryTextListener(new androidx.appcompat.widget.SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    mSearchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    // Called when the search text has changed. Update the
                    // search filter and restart the loader after a short delay.
                    String newFilter = !TextUtils.isEmpty(s) ? s : null;
                    // Don't do anything if the filter has not changed.
                    if (mCurFilter == null && newFilter == null) {
                        return true;
                    }
                    if (mCurFilter != null && mCurFilter.equals(newFilter)) {
                        return true;
                    }
                    mCurFilter = newFilter;
                    // Removing any pending message restarts the 500 ms wait. Example: typing "ab"
                    // quickly gives one reload 500 ms after "b", filtered by "ab".
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 500);
                    return true;
                }
            });
            mSearchView.clearFocus();

            // Before Lollipop the search text is forced to black by finding the SearchView's inner
            // text field by its id.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                EditText txtSearch = ((EditText) mSearchView.findViewById(R.id.search_src_text));
                txtSearch.setTextColor(Color.BLACK);
            }
            swipeRefreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            restartLoader();
                        }
                    });

            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(@io.reactivex.annotations.NonNull Object event) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        EventData eventData = (EventData) event;

                        // Only a saved state marks the list as changed; FORM_SYNCED reloads
                        // without setting is_updated.
                        if (eventData.message == "PLACEMENT_STATE_SAVED") {
                            is_updated = true;
                            if (isAdded()) {
                                restartLoader();
                            }
                        }
                        if (eventData.message == "FORM_SYNCED") {
                            if (isAdded()) {
                                restartLoader();
                            }
                        }
                    } catch (Exception e) {
                        optimus.AddError("PlacementStateFragment onReceive", e.getMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
            optimus.AddError("PlacementStateFragment onViewCreated", e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Reloads on every resume, so states saved elsewhere appear on return; the first
            // resume follows initLoader in onViewCreated and restarts that load.
            restartLoader();
        } catch (Exception e) {
            optimus.AddError("PlacementStateFragment onResume", e.getMessage(), e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        CursorLoader cursorLoader = new CursorLoader(getActivity(), null, null, null, null, null) {
            @Override
            public Cursor loadInBackground() {
                // No filter is sent as an empty string, not null.
                String JSON = mCurFilter != null ? mCurFilter : "";
                // The query is scoped to the delivery place when one is set, otherwise to the
                // client, each with its own constant. Example: DeliveryPlaceID 5 gives (18, 5);
                // DeliveryPlaceID 0 with ClientID 9 gives (38, 9).
                long ResponsibilityID = DeliveryPlaceID > 0 ? 18L : 38L;
                Long SecondID = DeliveryPlaceID > 0 ? DeliveryPlaceID : ClientID;
                return DL_Forms.GET(JSON, Long.valueOf(65L), Long.valueOf(ResponsibilityID), SecondID);
            }
        };
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> objectLoader, Cursor data) {
        // swapCursor does not close the previous cursor; CursorLoader closes the cursors it
        // delivered.
        mAdapter.swapCursor(data);
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        // A null cursor hides the no-data view; only a cursor with zero rows shows it.
        if (data != null && data.getCount() == 0) {
            getView().findViewById(R.id.ListNodata).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.ListNodata).setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> objectLoader) {
        mAdapter.swapCursor(null);
    }

    /**
     * Shows the spinner and reruns loader 0, which rereads mCurFilter and the IDs at query time.
     */
    public void restartLoader() {
        swipeRefreshLayout.setRefreshing(true);
        loaderManager.restartLoader(0, null, PlacementStateFragment.this);
    }

    /**
     * Message 1 is the delayed search reload; isAdded keeps it from running once the fragment is
     * detached.
     */
    private Handler handler = new Handler() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void handleMessage(Message msg) {
            if (msg.what == 1 && isAdded())
                restartLoader();
        }
    };
}
