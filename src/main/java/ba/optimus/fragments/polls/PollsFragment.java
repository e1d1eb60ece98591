/*
 * Shows a full-screen, searchable list of polls that the background load gets from DL_Polls.GET
 * using the current search text. The client, delivery place and location IDs come from the
 * arguments, or from the current visit when no ClientID argument was given. If no visit exists and
 * event is false, it sets a new empty Visit and opens VisitEditFragment instead of loading, so the
 * list first loads when a "VISIT_STARTED" event arrives on RxBus. Typing is debounced through the
 * Handler, and swipe-to-refresh or a "POLL_SAVED" event restarts loader 0.
 */
package ba.optimus.fragments.polls;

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
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.adapters.PollsAdapter;
import ba.optimus.data.DL_Polls;
import ba.optimus.fragments.visits.VisitEditFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Visit;

import io.reactivex.functions.Consumer;

public class PollsFragment extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    SearchView mSearchView;
    String mCurFilter;
    PollsAdapter mAdapter;

    LoaderManager loaderManager;

    /**
     * Each ID defaults to 0L, meaning not given; onViewCreated fills them from the arguments or
     * from the current visit.
     */
    public Long ClientID = 0L, DeliveryPlaceID = 0L, LocationID = 0L;
    /**
     * event is read only when deciding whether to force a visit start; with event true the list
     * loads without a visit.
     */
    public Boolean global = false, event = false;

    /**
     * PollsLogFragment sets this to itself before adding this fragment.
     */
    public Fragment fragment;

    /**
     * Boxed flag that stays null until the first "POLL_SAVED" event sets it to true.
     */
    Boolean is_updated;

    SwipeRefreshLayout swipeRefreshLayout;
    ListView list;

    public static  PollsFragment newInstance() {
        return new PollsFragment();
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
            // Each key is read only when present, so a missing key leaves its field at the default
            // 0L.
            if(getArguments() != null && getArguments().get("ClientID") != null) {
                ClientID = getArguments().getLong("ClientID");
            }

            if(getArguments() != null && getArguments().get("DeliveryPlaceID") != null) {
                DeliveryPlaceID = getArguments().getLong("DeliveryPlaceID");
            }

            if(getArguments() != null && getArguments().get("LocationID") != null) {
                LocationID = getArguments().getLong("LocationID");
            }

            // Falls back to the visit only when no ClientID argument arrived, and then overwrites
            // all three IDs; e.g. a visit with client 7 and no location gives ClientID 7 and
            // LocationID 0.
            if(optimus.getVisit() != null && ClientID == 0L) {
                ClientID = (optimus.getVisit().client != null ? optimus.getVisit().client.ClientID : 0L);
                DeliveryPlaceID = (optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.DeliveryPlaceID : 0L);
                LocationID = (optimus.getVisit().location != null ? optimus.getVisit().location.LocationID : 0L);
            }

            mSearchView = (SearchView) getView().findViewById(R.id.fragmentListSearchView);
            mSearchView.setVisibility(View.VISIBLE);
            mSearchView.setIconified(false);
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                public boolean onQueryTextSubmit(String query) {
                    // called when the action button for the keyboard is pressed
                    mSearchView.clearFocus();

                    return true;
                }

                public boolean onQueryTextChange(String newText) {
                    // called when the text in the edit box has changed
                    String newFilter = !TextUtils.isEmpty(newText) ? newText : null;

                    if (mCurFilter == null && newFilter == null)
                        return true;

                    // An unchanged filter returns early, so repeated change callbacks with the
                    // same text do not reload.
                    if (mCurFilter != null && mCurFilter.equals(newFilter))
                        return true;

                    // do the search
                    mCurFilter = newFilter;

                    // Debounce: typing "a" then "b" quickly queues message 1, removes it and
                    // queues it again, so only one reload runs 500 ms after "b".
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 500);

                    return true;
                }
            });
            mSearchView.clearFocus();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // force black search text on older platforms
                EditText txtSearch = ((EditText) mSearchView.findViewById(R.id.search_src_text));
                txtSearch.setTextColor(Color.BLACK);
            }

            swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.listSwipeRefresh);

            swipeRefreshLayout.setColorSchemeResources(R.color.status_red,
                    R.color.status_green,
                    R.color.status_yellow,
                    R.color.status_blue);

            list = (ListView) getView().findViewById(R.id.listContent);
            // The adapter starts without a cursor; it receives one in onLoadFinished.
            mAdapter = new PollsAdapter(getActivity(), null, this);
            list.setAdapter(mAdapter);

            // restartLoader and the Handler use this field, so it must be set before either can
            // run.
            loaderManager = getLoaderManager();

            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    restartLoader();
                }
            });

            // Without a visit, no loader is started here; the list stays empty until
            // "VISIT_STARTED" triggers initLoader below.
            if(optimus.getVisit() == null && !event) {
                Notifications.showNotification(getActivity(), "", getString(R.string.visit_not_started), 2);

                // force start a visit
                optimus.setVisit(new Visit());

                Bundle ret = new Bundle();

                ret.putLong("ClientID", ClientID);
                ret.putLong("DeliveryPlaceID", DeliveryPlaceID);
                ret.putLong("LocationID", LocationID);

                VisitEditFragment visitEditFragment = VisitEditFragment.newInstance();
                // Hands this fragment to the visit editor so it can refer back to the poll list.
                visitEditFragment.mFragment = PollsFragment.this;
                visitEditFragment.setArguments(ret);

                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.content_frame, visitEditFragment, "visitEditFragment")
                        .addToBackStack(null)
                        .commit();
            } else {
                // initLoader reuses an existing loader 0 if one is already running rather than
                // starting a new load.
                loaderManager.initLoader(0, null, this);
            }

            // "POLL_SAVED" reloads the list; "VISIT_STARTED" derives the IDs again and starts the
            // loader that the forced-visit path skipped.
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object eventData) throws Exception {
                    try {
                        // Events that arrive after the fragment is detached are ignored, so views
                        // and the loader are not touched.
                        if (!isAdded()) return;

                        EventData e = (EventData) eventData;

                        if (e.message == "POLL_SAVED") {
                            is_updated = true;

                            if (isAdded()) restartLoader();
                        }

                        if(e.message == "VISIT_STARTED") {
                            if(optimus.getVisit() != null && ClientID == 0L) {
                                ClientID = (optimus.getVisit().client != null ? optimus.getVisit().client.ClientID : 0L);
                                DeliveryPlaceID = (optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.DeliveryPlaceID : 0L);
                                LocationID = (optimus.getVisit().location != null ? optimus.getVisit().location.LocationID : 0L);
                            }

                            // initLoader is used because loader 0 may not exist yet when the visit
                            // had to be started first.
                            if (isAdded())
                                loaderManager.initLoader(0, null, PollsFragment.this);

                            Common.set_visit_notification(getActivity());
                        }
                    } catch (Exception ex) {
                        optimus.AddError("PollsFragment onReceive", ex.getMessage(), ex);
                    }
                }
            });

        } catch (Exception ex)
        {
            // Any exception is logged and skips the remaining setup steps, for example the RxBus
            // subscription.
            optimus.AddError("PollsFragment", ex.getMessage(),ex);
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
        // No URI or query is given; only loadInBackground is overridden, so the cursor comes from
        // DL_Polls.GET rather than a content resolver.
        return new CursorLoader(getActivity(), null, null, null, null, null) {
            @Override public Cursor loadInBackground() {
                // The filter is read when the load runs, so a restart picks up the latest text;
                // null is passed on as "".
                String filter = mCurFilter;

                if (filter == null) filter = "";

                return DL_Polls.GET(filter, 0l);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);

        // The refresh indicator is turned off through post, which runs it on the view's message
        // queue.
        swipeRefreshLayout.post(new Runnable() {
            @Override public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // Only a cursor with zero rows shows the "no items" text; a null cursor hides it just as a
        // cursor with rows does.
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
     * Shows the refresh spinner and discards the running load of loader 0; onLoadFinished hides
     * the spinner again.
     */
    public void restartLoader() {
        swipeRefreshLayout.setRefreshing(true);
        loaderManager.restartLoader(0, null, this);
    }

    /**
     * Reacts only to message 1, and only while the fragment is added, so a delayed search after
     * closing does nothing.
     */
    private Handler handler = new Handler() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void handleMessage(Message msg) {
            if (1 == msg.what && isAdded()) {
                restartLoader();
            }
        }
    };
}
