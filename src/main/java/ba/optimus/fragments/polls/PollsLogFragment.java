/*
 * Shows the polls already recorded for a client and delivery place, optionally narrowed to one
 * PollID, through loader 0, whose background load calls DL_Polls.GET_ByClient. The IDs come from
 * the "ID", "SecondID", "LocationID" and "PollID" arguments, with the current visit as a fallback
 * when no client ID was given. The add button is refused while a visit for another client or
 * delivery place is running. Otherwise it opens PollEditFragment for a fixed PollID, or
 * PollsActivity when hosted in ClientActivity, or else adds PollsFragment. "POLL_SAVED" and
 * "VISIT_STARTED" events on RxBus and swipe-to-refresh restart the loader.
 */
package ba.optimus.fragments.polls;

import android.annotation.TargetApi;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.activities.clients.ClientActivity;
import ba.optimus.activities.polls.PollsActivity;
import ba.optimus.adapters.PollsLogAdapter;
import ba.optimus.data.DL_Polls;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;

import io.reactivex.functions.Consumer;

public class PollsLogFragment extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    SearchView mSearchView;
    PollsLogAdapter mAdapter;

    LoaderManager loaderManager;

    /**
     * All IDs default to 0L; a PollID above 0 switches the add button to editing that poll
     * directly.
     */
    Long ClientID = 0L, PollID = 0L, DeliveryPlaceID = 0L, LocationID = 0L;

    /**
     * Passed on unchanged to PollEditFragment.
     */
    boolean global = false;

    SwipeRefreshLayout swipeRefreshLayout;
    ListView list;

    public static PollsLogFragment newInstance() {
        return new PollsLogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Optimus_DialogFragment_FullScreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            // The generic "ID" and "SecondID" keys fill ClientID and DeliveryPlaceID; a missing
            // key keeps the field at 0L.
            if(getArguments() != null && getArguments().get("ID") != null) {
                ClientID = getArguments().getLong("ID");
            }

            if(getArguments() != null && getArguments().get("SecondID") != null) {
                DeliveryPlaceID = getArguments().getLong("SecondID");
            }

            if(getArguments() != null && getArguments().get("LocationID") != null) {
                LocationID = getArguments().getLong("LocationID");
            }

            if(getArguments() != null && getArguments().get("PollID") != null) {
                PollID = getArguments().getLong("PollID");
            }

            if(getArguments() != null && getArguments().get("global") != null) {
                global = getArguments().getBoolean("global");
            }

            // The visit replaces all three IDs only when no client ID argument arrived; each
            // missing part of the visit gives 0L.
            if(optimus.getVisit() != null && ClientID == 0L) {
                ClientID = (optimus.getVisit().client != null ? optimus.getVisit().client.ClientID : 0L);
                DeliveryPlaceID = (optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.DeliveryPlaceID : 0L);
                LocationID = (optimus.getVisit().location != null ? optimus.getVisit().location.LocationID : 0L);
            }

            // The button's visibility is whatever Common.setAddButtonVisibility returns for 33L.
            getView().findViewById(R.id.fab_button).setVisibility(Common.setAddButtonVisibility(33L));
            getView().findViewById(R.id.fab_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // An ID of 0 skips its check; e.g. a running visit for client 5 while this
                        // list shows client 8 raises the notification and nothing opens.
                        if(optimus.getVisit() != null && ((DeliveryPlaceID != 0L && optimus.getVisit().delivery_place != null && optimus.getVisit().delivery_place.DeliveryPlaceID != DeliveryPlaceID) || (ClientID != 0L && optimus.getVisit().client != null && optimus.getVisit().client.ClientID != ClientID))) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.activity_already_in_progress), 2);
                            return;
                        }

                        // A known PollID opens the editor directly, with all IDs and global, and
                        // pollEdit.fragment pointing back at this list.
                        if(PollID > 0L) {
                            Bundle ret = new Bundle();

                            ret.putLong("PollID", PollID);
                            ret.putLong("ClientID", ClientID);
                            ret.putLong("DeliveryPlaceID", DeliveryPlaceID);
                            ret.putLong("LocationID", LocationID);
                            ret.putBoolean("global", global);

                            PollEditFragment pollEdit = PollEditFragment.newInstance();
                            pollEdit.fragment = PollsLogFragment.this;
                            pollEdit.setArguments(ret);

                            getActivity().getSupportFragmentManager()
                                    .beginTransaction()
                                    .add(R.id.content_frame, pollEdit, "pollEditFragment")
                                    .addToBackStack(null)
                                    .commit();
                        } else {
                            // Inside ClientActivity a separate PollsActivity is started with the
                            // IDs as extras; in any other host PollsFragment is added to
                            // content_frame on the back stack.
                            if (getActivity() instanceof ClientActivity) {
                                Intent intent = new Intent(getActivity(), PollsActivity.class);

                                intent.putExtra("ClientID", ClientID);
                                intent.putExtra("DeliveryPlaceID", DeliveryPlaceID);
                                intent.putExtra("LocationID", LocationID);

                                startActivity(intent);
                            }
                            else {
                                Bundle ret = new Bundle();

                                ret.putLong("ClientID", ClientID);
                                ret.putLong("DeliveryPlaceID", DeliveryPlaceID);
                                ret.putLong("LocationID", LocationID);

                                PollsFragment pollsFragment = PollsFragment.newInstance();
                                pollsFragment.fragment = PollsLogFragment.this;
                                pollsFragment.setArguments(ret);

                                getActivity().getSupportFragmentManager()
                                        .beginTransaction()
                                        .add(R.id.content_frame, pollsFragment, "pollsFragment")
                                        .addToBackStack(null)
                                        .commit();
                            }
                        }
                    } catch (Exception e) {
                        // Errors while opening a screen are logged and the click is dropped.
                        optimus.AddError("PollsLogFragment", e.getMessage(), e);
                    }
                }
            });

            mSearchView =  (SearchView) getView().findViewById(R.id.fragmentListSearchView);
            // The search box is hidden because the load here takes no filter.
            mSearchView.setVisibility(View.GONE);

            swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.listSwipeRefresh);

            swipeRefreshLayout.setColorSchemeResources(R.color.status_red,
                    R.color.status_green,
                    R.color.status_yellow,
                    R.color.status_blue);

            list = (ListView) getView().findViewById(R.id.listContent);
            mAdapter = new PollsLogAdapter(getActivity(), null, this);
            list.setAdapter(mAdapter);

            loaderManager = getLoaderManager();
            // Unlike PollsFragment, this loads immediately whether or not a visit exists.
            loaderManager.initLoader(0, null, this);

            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    restartLoader();
                }
            });

            // Ignores events after detach; both "POLL_SAVED" and "VISIT_STARTED" lead to
            // restartLoader.
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(final Object eventData) throws Exception {
                    try {
                        if (!isAdded()) return;

                        EventData e = (EventData) eventData;

                        if (e.message == "POLL_SAVED") {
                            if (isAdded()) restartLoader();
                        }

                        if(e.message == "VISIT_STARTED") {
                            // Uses <= 0L, so a missing or non-positive client ID is replaced from
                            // the newly started visit.
                            if(optimus.getVisit() != null && ClientID <= 0L) {
                                ClientID = (optimus.getVisit().client != null ? optimus.getVisit().client.ClientID : 0L);
                                DeliveryPlaceID = (optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.DeliveryPlaceID : 0L);
                                LocationID = (optimus.getVisit().location != null ? optimus.getVisit().location.LocationID : 0L);
                            }

                            // A restart is needed because loader 0 already exists; the new load
                            // reads the IDs that were just updated.
                            if (isAdded())
                                restartLoader();

                            Common.set_visit_notification(getActivity());
                        }
                    } catch (Exception ex) {
                        optimus.AddError("PollsLogFragment onReceive", ex.getMessage(), ex);
                    }
                }
            });
        } catch (Exception ex)
        {
            // An exception is logged and skips the rest of the setup that follows it.
            optimus.AddError("PollsLogFragment", ex.getMessage(),ex);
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
        return new CursorLoader(getActivity(), null, null, null, null, null) {

            @Override
            public Cursor loadInBackground() {
                // The IDs are read when the load runs, so a restart after "VISIT_STARTED" queries
                // with the visit's client and delivery place.
                return DL_Polls.GET_ByClient(ClientID, DeliveryPlaceID, PollID);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);

        // Clears the refresh spinner set by restartLoader or by the swipe gesture.
        swipeRefreshLayout.post(new Runnable() {
            @Override public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // Only a cursor with zero rows shows the "no items" text; a null cursor hides it.
        if(data != null && data.getCount() == 0) {
            getView().findViewById(R.id.txtNoItems).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.txtNoItems).setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor when the loader is reset, so the list no longer reads from
        // it.
        mAdapter.swapCursor(null);
    }

    /**
     * Package-private, so only code in this package can trigger a reload; it shows the spinner and
     * discards any running load.
     */
    void restartLoader() {
        swipeRefreshLayout.setRefreshing(true);
        loaderManager.restartLoader(0, null, this);
    }

    /**
     * Message 1 restarts the loader; unlike PollsFragment's handler there is no isAdded check.
     */
    Handler handler = new Handler() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void handleMessage(Message msg) {
            if (1 == msg.what) {
                restartLoader();
            }
        }
    };
}
