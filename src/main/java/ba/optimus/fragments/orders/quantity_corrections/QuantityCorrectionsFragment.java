/*
 * Shows a searchable, pull-to-refresh list of quantity-correction forms for the current visit, and
 * opens the edit screen from the add button. onViewCreated wires the views, installs an adapter
 * with no cursor and starts loader 0. The loader's loadInBackground queries DL_Forms.GET with the
 * current filter, and onLoadFinished hands the cursor to the adapter, stops the spinner and
 * toggles the empty view. Debounced search typing, pull-to-refresh, onResume and RxBus save events
 * all lead to restartLoader. A save seen during the fragment's life makes onDestroy run the
 * OUT_OF_STOCK_COMPLETED process-step check.
 */
package ba.optimus.fragments.orders.quantity_corrections;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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
import ba.optimus.adapters.orders.quantity_corrections.QuantityCorrectionsAdapter;
import ba.optimus.data.DL_Forms;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;

import io.reactivex.functions.Consumer;

public class QuantityCorrectionsFragment extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    // This is the Adapter being used to display the list's data.
    QuantityCorrectionsAdapter mAdapter;

    // The SearchView for doing filtering.
    SearchView mSearchView;

    // If non-null, this is the current filter the user has provided.
    String mCurFilter;

    SwipeRefreshLayout swipeRefreshLayout;

    LoaderManager loaderManager;

    ListView list;

    /**
     * Filled in onViewCreated only while it is still 0, from the visit's client; it stays 0 when
     * there is no process, visit or client.
     */
    Long ClientID = 0L;

    /**
     * Set by the RxBus save event and read in onDestroy.
     */
    Boolean is_updated = false;

    public static QuantityCorrectionsFragment newInstance() {
        return new QuantityCorrectionsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set in onCreate, before the dialog is built, so the CustomDialog theme
        // applies when the fragment is shown as a dialog.
        setStyle(DialogFragment.STYLE_NORMAL,
                R.style.CustomDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_quantity_corrections, container, false);
    }

    @Override
    public void onDestroy() {
        // Drops any pending debounced search reload so the handler does not fire for a destroyed
        // fragment.
        handler.removeMessages(1);
        super.onDestroy();
        try {

            // The process-step check runs only after at least one save event; its failures are
            // logged instead of thrown.
            if (is_updated) {
                Common.check_to_continue_process_step(getActivity(), "OUT_OF_STOCK_COMPLETED", this);
            }

        } catch (Exception ex) {
            optimus.AddError("QuantityCorrectionsFragment onDestroy", ex.getMessage(), ex);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {

            if (optimus.getProcess() != null && optimus.getVisit() != null) {
                if (ClientID == 0) {
                    ClientID = optimus.getVisit().client != null ? optimus.getVisit().client.ClientID : 0L;

                    if (optimus.getVisit().delivery_place != null) {
                        long deliveryPlaceID = optimus.getVisit().delivery_place.DeliveryPlaceID;
                    }
                    if (optimus.getVisit().location != null) {
                        long locationID = optimus.getVisit().location.LocationID;
                    }
                }
            }

            list = (ListView) getView().findViewById(R.id.list);
            swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.pull_to_refresh);
            swipeRefreshLayout.setColorSchemeResources(R.color.gplus_color_1, R.color.gplus_color_2, R.color.gplus_color_3, R.color.gplus_color_4);

            // The add button's visibility comes from Common.setAddButtonVisibility with the same
            // 89L that the adapter and the query use.
            getView().findViewById(R.id.ib_add).setVisibility(Common.setAddButtonVisibility(89L));
            getView().findViewById(R.id.ib_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The edit screen is added on top with a back-stack entry, so Back returns
                    // here; new data reaches this list through the RxBus save event below.
                    QuantityCorrectionsEditFragment quantityCorrectionsEditFragment = new QuantityCorrectionsEditFragment();
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.mainContent, quantityCorrectionsEditFragment, "quantityCorrectionsEditFragment")
                            .addToBackStack(null)
                            .commit();
                }
            });

            // Create an empty adapter we will use to display the loaded data.
            mAdapter = new QuantityCorrectionsAdapter(getActivity(), null, this, 89L);

            list.setAdapter(mAdapter);

            // Prepare the loader.  Either re-connect with an existing one,
            // or start a new one.
            loaderManager = getLoaderManager();
            // Loader id 0 is the one restartLoader replays; initLoader reuses an existing loader
            // with that id instead of creating another.
            loaderManager.initLoader(0, null, this);

            mSearchView = (SearchView) getView().findViewById(R.id.searchView);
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
                    // Called when the search text has changed.
                    String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                    // Don't do anything if the filter hasn't actually changed.
                    if (mCurFilter == null && newFilter == null) {
                        return true;
                    }
                    if (mCurFilter != null && mCurFilter.equals(newFilter)) {
                        return true;
                    }
                    // Only a real change gets here: deleting the last character of "a" gives
                    // newFilter null, which differs from "a", so mCurFilter becomes null and the
                    // next load searches with an empty string.
                    mCurFilter = newFilter;
                    handler.removeMessages(1);
                    // Each keystroke cancels the pending message and schedules a new one, so
                    // typing "abc" quickly triggers one reload 500 ms after the "c".
                    handler.sendEmptyMessageDelayed(1, 500);
                    return true;
                }
            });
            mSearchView.clearFocus();

            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    restartLoader();
                }
            });

            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object message) {
                    try {
                        // Events can arrive while the fragment is detached; without this check
                        // restartLoader would touch a view that is gone.
                        if (!isAdded()) {
                            return;
                        }

                        // A message that is not EventData throws here and is logged by the catch
                        // below.
                        EventData eventData = (EventData) message;

                        if (eventData.message == "QUANTITY_CORRECTION_SAVED") {

                            is_updated = true;

                            if (isAdded()) {
                                restartLoader();
                            }
                        }

                    } catch (Exception ex) {
                        optimus.AddError("QuantityCorrectionsFragment onReceive", ex.getMessage(), ex);
                    }
                }
            });

        } catch (Exception ex) {
            optimus.AddError("QuantityCorrectionsFragment onViewCreated", ex.getMessage(), ex);
        }

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Reloads every time the fragment resumes, which also turns the refresh spinner on
            // until onLoadFinished clears it.
            restartLoader();
        } catch (Exception ex) {
            optimus.AddError("QuantityCorrectionsFragment onResume", ex.getMessage(), ex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Create and return a CursorLoader that will take care of
        // creating a Cursor for the data being displayed.
        return new CursorLoader(getActivity(), null, null, null, null, null) {


            // Overriding loadInBackground skips the content-resolver query, so the null URI and
            // projection passed above are never used.
            @Override
            public Cursor loadInBackground() {
                // A null filter becomes an empty string, so DL_Forms.GET always receives a
                // non-null search term.
                String searchterm = mCurFilter==null ? "" : mCurFilter;
                return DL_Forms.GET(searchterm, 89L,0L,0L);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Swap the new cursor in.  (The framework will take care of closing the
        // old cursor once we return.)
        mAdapter.swapCursor(data);

        // Clears the spinner that restartLoader turned on, posted to the layout's message queue
        // rather than run inline.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // Only a non-null cursor with zero rows shows the empty view; a null cursor hides it.
        if (data != null && data.getCount() == 0) {
            getView().findViewById(R.id.empty).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.empty).setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        mAdapter.swapCursor(null);
    }

    /**
     * Message 1 is the debounced search reload scheduled by onQueryTextChange.
     */
    private Handler handler = new Handler() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // The delayed message can outlive the fragment's attachment, so the reload
                    // runs only while the fragment is still added.
                    if (isAdded()) restartLoader();
                    break;
            }

        }

    };

    /**
     * Turns the spinner on and restarts loader 0, so loadInBackground runs again with the current
     * mCurFilter; onLoadFinished turns the spinner off. It relies on onViewCreated having set
     * swipeRefreshLayout and loaderManager.
     */
    public void restartLoader() {
        swipeRefreshLayout.setRefreshing(true);
        loaderManager.restartLoader(0, null, this);
    }

}
