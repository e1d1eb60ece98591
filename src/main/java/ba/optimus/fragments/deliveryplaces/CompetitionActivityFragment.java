/*
 * Shows a searchable, pull-to-refresh list of records from DL_Forms for one delivery place inside
 * a full-screen dialog, and lets the user open an add screen on top of it. onViewCreated resolves
 * the client and delivery place IDs from the arguments or from the active visit, then wires the
 * list, search box, refresh gesture and event bus, and starts loader 0. Typing, swiping, resuming
 * and bus events all reload through restartLoader, which shows the spinner and reruns the query
 * with the current filter and DeliveryPlaceID. onLoadFinished swaps in the new cursor, stops the
 * spinner and toggles the empty-results label. If a save event arrived while the fragment was
 * alive, destroying it reports completion so the surrounding process can move on.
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
import ba.optimus.adapters.CompetitionActivityAdapter;
import ba.optimus.data.DL_Forms;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;

import io.reactivex.functions.Consumer;

public class CompetitionActivityFragment extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    LoaderManager loaderManager;
    SearchView mSearchView;
    String mCurFilter;
    CompetitionActivityAdapter mAdapter;
    SwipeRefreshLayout swipeRefreshLayout;
    ListView list;
    /**
     * Zero means no ID has been resolved yet; a ClientID still at 0 after the arguments are read
     * triggers the fallback to the active visit.
     */
    Long ClientID = 0L;
    Long DeliveryPlaceID = 0L;

    /**
     * Set only by the COMPETITION_ACTIVITY_SAVED event and read in onDestroy.
     */
    Boolean is_updated = false;

    public static CompetitionActivityFragment newInstance() {
        return new CompetitionActivityFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The full-screen dialog style has to be set here, before the dialog is built.
        setStyle(STYLE_NORMAL, R.style.Theme_Optimus_DialogFragment_FullScreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_competition_activity, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (is_updated) {
                // Runs only when a save was seen during this fragment's life; any error is logged
                // so destruction still completes.
                Common.check_to_continue_process_step(getActivity(), "COMPETITION_ACTIVITY_COMPLETED", this);
            }
        } catch (Exception ex) {
            optimus.AddError("CompetitionActivityFragment onDestroy", ex.getMessage(), ex);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // The get() check tells a missing key apart from a stored 0, because getLong would
            // return 0 in both cases.
            if (getArguments() != null && getArguments().get("ClientID") != null)
                ClientID = getArguments().getLong("ClientID");
            if (getArguments() != null && getArguments().get("DeliveryPlaceID") != null)
                DeliveryPlaceID = getArguments().getLong("DeliveryPlaceID");
            if (getArguments() != null && getArguments().get("LocationID") != null)
                getArguments().getLong("LocationID");

            // Used only when no ClientID argument came in, and then it also replaces any
            // DeliveryPlaceID from the arguments, falling back to 0 when the visit has no client
            // or place.
            if (optimus.getProcess() != null && optimus.getVisit() != null && ClientID == 0) {
                ClientID = (optimus.getVisit().client != null ? optimus.getVisit().client.ClientID : 0L);
                DeliveryPlaceID = (optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.DeliveryPlaceID : 0L);
                if (optimus.getVisit().location != null) {
                    long LocationID = optimus.getVisit().location.LocationID;
                }
            }

            list = (ListView) getView().findViewById(R.id.ListView);

            swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefreshLayout);
            swipeRefreshLayout.setColorSchemeResources(R.color.teal,
                    R.color.indigo,
                    R.color.red_300,
                    R.color.green_400);

            // Visibility is decided by Common.setAddButtonVisibility using the same 66 value that
            // the list query passes to DL_Forms.GET.
            getView().findViewById(R.id.btn_add_form).setVisibility(Common.setAddButtonVisibility(66L));
            getView().findViewById(R.id.btn_add_form).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // Adding is blocked when a visit is at a different delivery place: a visit
                        // at place 12 with this list for place 7 shows the notification, while
                        // place 12 opens the add screen. A DeliveryPlaceID of 0 or a visit without
                        // a place skips the check.
                        if (optimus.getVisit() != null &&
                                DeliveryPlaceID != 0 && optimus.getVisit().delivery_place != null && optimus.getVisit().delivery_place.DeliveryPlaceID != DeliveryPlaceID) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.deliveryPlaceNotAvailable), 2);
                        } else {
                            CompetitionActivityAddFragment competitionActivityAddFragment = CompetitionActivityAddFragment.newInstance();
                            // Gives the add screen a reference back to this list fragment.
                            competitionActivityAddFragment.fragment = CompetitionActivityFragment.this;
                            // Added to the back stack, so pressing back returns to this list.
                            CompetitionActivityFragment.this.getActivity().getSupportFragmentManager()
                                    .beginTransaction()
                                    .add(R.id.content_container, competitionActivityAddFragment, "competitionActivityAddFragment").addToBackStack(null).commit();
                        }
                    } catch (Exception ex) {
                        optimus.AddError("CompetitionActivityFragment", ex.getMessage(), ex);
                    }
                }
            });

            // Starts with no cursor; rows appear once onLoadFinished swaps one in.
            mAdapter = new CompetitionActivityAdapter(getActivity(), null, this);
            list.setAdapter(mAdapter);

            // Must be assigned before restartLoader runs, because every later reload goes through
            // this field.
            loaderManager = getLoaderManager();
            loaderManager.initLoader(0, null, this);


            mSearchView = (SearchView) getView().findViewById(R.id.action_search);
            mSearchView.setVisibility(View.VISIBLE);
            // Expands the search field; the clearFocus call after the listener is set keeps the
            // keyboard from opening on entry.
            mSearchView.setIconified(false);
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String newText) {
                    // Submitting only hides the keyboard, because filtering already happens as the
                    // text changes.
                    mSearchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Called when the search text has changed. Update
                    // the search filter, and restart the loader after a short delay
                    // to do a new query with this filter.
                    String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                    // Don't do anything if the filter hasn't actually changed.
                    if (mCurFilter == null && newFilter == null) {
                        return true;
                    }
                    if (mCurFilter != null && mCurFilter.equals(newFilter)) {
                        return true;
                    }
                    mCurFilter = newFilter;
                    // Debounces typing: each change cancels the pending reload and schedules a new
                    // one. Typing "abc" quickly therefore triggers a single reload 500 ms after
                    // the last key.
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 500);
                    return true;
                }
            });
            mSearchView.clearFocus();

            // On pre-Lollipop devices the search text colour is forced to black.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                EditText searchET = (EditText) mSearchView.findViewById(R.id.search_src_text);
                searchET.setTextColor(Color.BLACK);
            }

            // Refresh when swiping down
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    restartLoader();
                }
            });

            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object o) {
                    try {
                        // Events can arrive after the fragment is detached, when getView and the
                        // loader can no longer be used.
                        if (!isAdded()) return;
                        EventData ev = (EventData) o;
                        if (ev.message == "COMPETITION_ACTIVITY_SAVED") {
                            // Marks that a save happened, so onDestroy will report completion.
                            is_updated = true;
                            if (isAdded()) {
                                restartLoader();
                            }
                        }
                        // Reloads so that the rows show their state after a sync.
                        if (ev.message == "FORM_SYNCED") {
                            if (isAdded()) {
                                restartLoader();
                            }
                        }

                    } catch (Exception ex) {
                        optimus.AddError("CompetitionActivityFragment onReceive", ex.getMessage(), ex);
                    }

                }
            });
        } catch (Exception ex) {
            optimus.AddError("CompetitionActivityFragment onViewCreated", ex.getMessage(), ex);
        }
    }

    /**
     * Message 1 is the debounced search reload; the isAdded check covers a delayed message that
     * fires after the fragment has left.
     */
    private Handler handler = new Handler() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (isAdded()) restartLoader();
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Reloads on every resume so that changes made elsewhere, such as in the add screen,
            // are shown.
            restartLoader();
        } catch (Exception ex) {
            optimus.AddError("CompetitionActivityFragment onResume", ex.getMessage(), ex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The CursorLoader gets no URI; instead loadInBackground queries DL_Forms directly on the
        // loader's thread and reads mCurFilter and DeliveryPlaceID at load time.
        return new CursorLoader(getActivity(), null, null, null, null, null) {
            @Override
            public Cursor loadInBackground() {
                // A null filter is passed as an empty string.
                return DL_Forms.GET(mCurFilter != null ? mCurFilter : "", 66L, 18L, DeliveryPlaceID);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        mAdapter.swapCursor(cursor);
        // Posted to the view's queue to stop the spinner that restartLoader started.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // The label shows only for a non-null, empty cursor; a null cursor hides it.
        if (cursor != null && cursor.getCount() == 0)
            getView().findViewById(R.id.lblNoResults).setVisibility(View.VISIBLE);
        else
            getView().findViewById(R.id.lblNoResults).setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Drops the adapter's reference to the old cursor when the loader is reset.
        mAdapter.swapCursor(null);
    }

    public void restartLoader() {
        // Every reload shows the spinner, not only reloads started by swiping.
        swipeRefreshLayout.setRefreshing(true);
        loaderManager.restartLoader(0, null, this);
    }

}
