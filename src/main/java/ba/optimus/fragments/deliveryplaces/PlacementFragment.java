/*
 * Shows, in a dialog-styled fragment, the placements for one client and delivery place, loaded
 * through a CursorLoader from DL_Additional.GET_Placements into a PlacementAdapter. The IDs come
 * from the arguments "ID" and "SecondID", or from the current visit when no client ID was passed.
 * The add button opens PlacementAddFragment, which gets a reference back to this fragment. RxBus
 * events about an added log or a deletion set is_updated and reload the list. When is_updated is
 * set, dismissing broadcasts PLACEMENT_COMPLETED and destroying asks Common whether the process
 * step can continue.
 */
package ba.optimus.fragments.deliveryplaces;

import android.annotation.TargetApi;
import android.content.DialogInterface;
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
import ba.optimus.adapters.PlacementAdapter;
import ba.optimus.data.DL_Additional;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;

import io.reactivex.functions.Consumer;

public class PlacementFragment extends BaseDialogFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Both IDs start at 0, which the code treats as unset; they are the two filters passed to the
     * placement query.
     */
    Long ClientID = 0L, DeliveryPlaceID = 0L;
    /**
     * Set once a placement log is added or deleted while this list is open; onDismiss and
     * onDestroy report completion only when it is true.
     */
    Boolean is_updated = false;
    PlacementAdapter mAdapter;
    ListView list;
    LoaderManager loaderManager;
    SearchView mSearchView;
    /**
     * Last non-empty search text, or null; new text is compared against it so only a real change
     * schedules a reload.
     */
    String mCurFilter;
    SwipeRefreshLayout swipeRefreshLayout;

    public static PlacementFragment newInstance() {
        return new PlacementFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.optimus_dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_placements,
                container, false);

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        try {
            // Broadcast only when something changed while the list was open, so a plain close
            // sends nothing.
            if (is_updated) {
                Common.send_broadcast("PLACEMENT_COMPLETED", null, null);
            }
        } catch (Exception e) {
            // Errors are logged instead of thrown, so the dismissal itself still completes.
            optimus.AddError("PlacementFragment onDismiss", e.getMessage(), e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (is_updated) {
                // Passes this fragment and the completion key so Common can decide whether to
                // continue the process step.
                Common.check_to_continue_process_step(getActivity(), "PLACEMENT_COMPLETED", this);
            }
        } catch (Exception e) {
            optimus.AddError("PlacementFragment onDestroy", e.getMessage(), e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            if (getArguments() != null && getArguments().get("ID") != null)
                ClientID = getArguments().getLong("ID");

            if (getArguments() != null && getArguments().get("SecondID") != null)
                DeliveryPlaceID = getArguments().getLong("SecondID");

            // The visit fallback applies only inside a running process and only when no "ID"
            // argument was given, and it overwrites DeliveryPlaceID as well. Example: arguments
            // with SecondID 7 but no ID, during a visit at delivery place 3, end with
            // DeliveryPlaceID 3.
            if (optimus.getProcess() != null && optimus.getVisit() != null && ClientID == 0L) {
                ClientID = optimus.getVisit().client != null ? optimus.getVisit().client.ClientID : 0L;
                DeliveryPlaceID = optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.DeliveryPlaceID : 0L;
                long LocationID = optimus.getVisit().location != null ? optimus.getVisit().location.LocationID : 0L;
            }

            list = (ListView) getView().findViewById(R.id.list);

            swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefresh);
            swipeRefreshLayout.setColorSchemeResources(
                    R.color.maincolor, R.color.ddd, R.color.ddb, R.color.ddc);

            // Common.setAddButtonVisibility turns the constant 48L into a View visibility value
            // for the add button.
            getView().findViewById(R.id.btn_add).setVisibility(Common.setAddButtonVisibility(48L));

            getView().findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Refuses to add when this list belongs to a delivery place other than the
                        // current visit's; a DeliveryPlaceID of 0 skips the check. Example: visit
                        // at place 3 and list for place 5 shows the process_not_together notice; a
                        // list for place 0 or 3 opens the add form.
                        if (optimus.getVisit() != null && DeliveryPlaceID != 0 && optimus.getVisit().delivery_place != null && optimus.getVisit().delivery_place.DeliveryPlaceID != DeliveryPlaceID) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.process_not_together), 2);
                        } else {
                            PlacementAddFragment df = PlacementAddFragment.newInstance();
                            df.fragment = PlacementFragment.this;
                            // The form is added into the R.id.placement container with a
                            // back-stack entry, so Back closes it and returns to this list.
                            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.placement, df, "placementAddFragment").addToBackStack(null).commit();
                        }
                    } catch (Exception e) {
                        optimus.AddError("PlacementFragment", e.getMessage(), e);
                    }
                }
            });

            mAdapter = new PlacementAdapter(getActivity(), null, PlacementFragment.this);
            list.setAdapter(mAdapter);

            loaderManager = getLoaderManager();

            // Loader id 0 is the only loader; restartLoader reuses the same id to rerun the query.
            loaderManager.initLoader(0, null, PlacementFragment.this);

            mSearchView = (SearchView) getView().findViewById(R.id.search);
            mSearchView.setVisibility(View.GONE);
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
                    // Removing any pending message first restarts the 500 ms wait. Example: typing
                    // "abc" quickly triggers one reload 500 ms after the last key, not three.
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

            // Events that arrive after the fragment is detached are dropped by the isAdded check
            // below.
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(@io.reactivex.annotations.NonNull Object event) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        EventData eventData = (EventData) event;
                        // Only these two events mark the list as changed; FORM_SYNCED just
                        // reloads.
                        if (eventData.message == "PLACEMENT_LOG_ADDED" || eventData.message == "PLACEMENT_DELETED") {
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
                        optimus.AddError("PlacementFragment onReceive", e.getMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
            optimus.AddError("PlacementFragment onViewCreated", e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // No content URI is given; loadInBackground is overridden to run the query directly on the
        // loader's background thread.
        CursorLoader cursorLoader = new CursorLoader(getActivity(), null, null, null, null, null) {
            @Override
            public Cursor loadInBackground() {
                return DL_Additional.GET_Placements(DeliveryPlaceID, ClientID);
            }
        };
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> objectLoader, Cursor data) {
        // swapCursor does not close the previous cursor; CursorLoader closes the cursors it
        // delivered.
        mAdapter.swapCursor(data);
        // Stops the spinner started by a swipe or by restartLoader.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        // A null cursor counts as not empty and hides the no-data view; only a cursor with zero
        // rows shows it.
        if (data != null && data.getCount() == 0) {
            getView().findViewById(R.id.ListNodata).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.ListNodata).setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> objectLoader) {
        // Drops the adapter's reference before the loader closes its cursor.
        mAdapter.swapCursor(null);
    }

    /**
     * Shows the spinner and reruns loader 0 with the current IDs; called on swipe, after the
     * search delay and on bus events.
     */
    public void restartLoader() {
        swipeRefreshLayout.setRefreshing(true);
        loaderManager.restartLoader(0, null, PlacementFragment.this);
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
