/*
 * Shows a searchable, pull-to-refresh list of visits and lets the user start a new visit,
 * optionally narrowed to one client or delivery place given in the arguments. A background
 * CursorLoader reads the current filter text, ClientID, DeliveryPlaceID and VisitDate and calls
 * DL_Visits.GET, and the adapter takes the resulting cursor. Typing (debounced through the
 * handler), swiping and RxBus visit events all reload through restartLoader. Adding stores a
 * single pending Visit in optimus and opens VisitEditFragment on top of this list.
 */
package ba.optimus.fragments.visits;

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
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.adapters.VisitsAdapter;
import ba.optimus.data.DL_Clients;
import ba.optimus.data.DL_Visits;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Visit;

import io.reactivex.functions.Consumer;

import java.text.SimpleDateFormat;

public class VisitsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    SearchView mSearchView;
    String mCurFilter;
    SwipeRefreshLayout swipeRefreshLayout;
    LoaderManager loaderManager;
    VisitsAdapter mAdapter;
    ListView list;

    /**
     * 0 means no ID was passed in; the ordering-restriction checks only act on positive values,
     * but all three values are still passed to the query.
     */
    Long ClientID = 0L;
    Long DeliveryPlaceID = 0L;
    Long VisitDate = 0L;

    private SimpleDateFormat sdf_date = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * Message 1 is a delayed search reload; isAdded() stops a message that arrives after the
     * fragment is detached from touching the loader.
     */
    private Handler handler = new Handler() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void handleMessage(Message msg) {
            if (msg.what == 1 && isAdded()) {
                restartLoader();
            }
        }
    };

    public VisitsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_visits, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            // Checking get() for null tells a missing key apart from a stored 0, since getLong
            // alone would return 0 in both cases.
            if (getArguments() != null && getArguments().get("ID") != null) {
                ClientID = getArguments().getLong("ID");
            }
            if (getArguments() != null && getArguments().get("SecondID") != null) {
                DeliveryPlaceID = getArguments().getLong("SecondID");
            }

            // Visibility starts from the common rule and can only be narrowed to GONE below, e.g.
            // with restrictions on and ClientID 5 absent from the allowed client list, the button
            // is hidden.
            getView().findViewById(R.id.btn_add).setVisibility(Common.setAddButtonVisibility(9L));
            if(optimus.getUser_2().data.has("APPLY_ORDERING_RESTRICTIONS") && optimus.getUser_2().data.get("APPLY_ORDERING_RESTRICTIONS").asBoolean()){
                if(ClientID > 0 && !DL_Clients.get_clients_by_ordering_restrictions().contains(ClientID)){
                    getView().findViewById(R.id.btn_add).setVisibility(View.GONE);
                }
                if(DeliveryPlaceID > 0 && !DL_Clients.get_delivery_places_by_ordering_restrictions().contains(DeliveryPlaceID)){
                    getView().findViewById(R.id.btn_add).setVisibility(View.GONE);
                }

            }
            getView().findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Only one visit can be pending at a time; a non-null visit in optimus
                        // means an unfinished one, so the user gets a notice instead of a second
                        // editor.
                        if (optimus.getVisit() == null) {
                            optimus.setVisit(new Visit());
                            optimus.getVisit().client = DL_Clients.GetByClientID(ClientID);
                            optimus.getVisit().delivery_place = DL_Clients.GetByDeliveryPlaceID(DeliveryPlaceID);
                            if (optimus.getVisit().client != null) {
                                optimus.getVisit().ItemID = optimus.getVisit().client.ClientID;
                                optimus.getVisit().OptionID = 38;
                            }
                            // Checked after the client, so when both lookups succeed the delivery
                            // place wins and ItemID/OptionID become its ID and 18 instead of the
                            // client's ID and 38.
                            if (optimus.getVisit().delivery_place != null) {
                                optimus.getVisit().ItemID = optimus.getVisit().delivery_place.DeliveryPlaceID;
                                optimus.getVisit().OptionID = 18;
                            }

                            VisitEditFragment f = VisitEditFragment.newInstance();
                            // Gives the edit screen a reference back to this list.
                            f.mFragment = VisitsFragment.this;
                            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, f, "visitEditFragment").addToBackStack(null).commit();
                        } else {
                            Notifications.showNotification(getActivity(), "", getString(R.string.pending_visit), Toast.LENGTH_SHORT);
                        }
                    } catch (Exception ex) {
                        optimus.AddError("VisitsFragment", ex.getMessage(), ex);
                    }


                }
            });

            mSearchView = getView().findViewById(R.id.searchView);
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
                    // Empty text becomes null, so clearing the box counts the same as having no
                    // filter and does not trigger a reload when none was set.
                    String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                    // Don't do anything if the filter has not changed
                    if (mCurFilter == null && newFilter == null) {
                        return true;
                    }
                    if (mCurFilter != null && mCurFilter.equals(newFilter)) {
                        return true;
                    }
                    mCurFilter = newFilter;
                    // Removing the queued message first restarts the 500 ms wait on each change,
                    // so typing "abc" quickly reloads once, 500 ms after the last key.
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 500);

                    return true;
                }
            });

            mSearchView.clearFocus();
            // On versions before Lollipop the search text color is set to black explicitly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                EditText searchEditText = mSearchView.findViewById(R.id.search_src_text);
                searchEditText.setTextColor(Color.BLACK);
            }

            swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefreshLayout);
            swipeRefreshLayout.setColorSchemeResources(R.color.blue, R.color.green, R.color.purpule, R.color.orange);

            list = getView().findViewById(R.id.list);
            mAdapter = new VisitsAdapter(getActivity(), null, VisitsFragment.this);
            list.setAdapter(mAdapter);

            // Loader id 0 is used both here and in restartLoader, so a restart replaces this same
            // loader.
            loaderManager = getLoaderManager();

            loaderManager.initLoader(0, null, this);

            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    restartLoader();
                }
            });

            // Reloads the list when another screen reports a visit was saved, synced or completed.
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object o) {
                    try {
                        // Events can arrive after the fragment is detached, when restartLoader
                        // would touch a missing view and loader.
                        if(!VisitsFragment.this.isAdded()) return;
                        EventData data = (EventData) o;
                        if (data.message == "VISIT_SAVED" || data.message == "VISIT_SYNCED" || data.message == "VISIT_COMPLETED") {
                            if (isAdded()) restartLoader();
                        }
                    } catch (Exception ex) {
                        optimus.AddError("VisitsFragment onReceive", ex.getMessage(), ex);
                    }
                }
            });

        } catch (Exception ex) {
            optimus.AddError("VisitsFragment", ex.getMessage(), ex);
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
    public void onDestroyView() {
        // Drops any queued search reload so it cannot fire after the view is gone.
        handler.removeMessages(1);
        super.onDestroyView();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No content URI is used; loadInBackground is overridden so the query runs off the main
        // thread and reads the fields at load time, picking up the latest filter and IDs.
        return new CursorLoader(getActivity(), null, null, null, null, null) {
            @Override
            public Cursor loadInBackground() {
                // A null filter is sent as an empty string.
                String _CurFilter = mCurFilter != null ? mCurFilter : "";
                return DL_Visits.GET(_CurFilter, ClientID, DeliveryPlaceID, VisitDate);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
        // Posting defers the spinner stop until the layout's message queue runs, after any pending
        // layout work.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // Only a non-null, empty cursor shows the "not found" label; a null cursor hides it like a
        // non-empty result.
        if (data != null && data.getCount() == 0) {
            getView().findViewById(R.id.lbl_not_found).setVisibility(View.VISIBLE);
        }else{
            getView().findViewById(R.id.lbl_not_found).setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the adapter's cursor when the loader's data is no longer valid.
        mAdapter.swapCursor(null);
    }

    /**
     * Shows the refresh spinner, then discards any running load and starts a new one with the
     * current filter and IDs; onLoadFinished stops the spinner.
     */
    public void restartLoader() {
        swipeRefreshLayout.setRefreshing(true);
        loaderManager.restartLoader(0, null, this);
    }

}
