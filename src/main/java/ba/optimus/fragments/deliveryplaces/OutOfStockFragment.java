/*
 * Shows a searchable, pull-to-refresh list of out-of-stock form records for one delivery place,
 * inside a full-screen dialog fragment. The client and delivery place come from the fragment
 * arguments, or from the current visit when no client was passed. The delivery place ID then
 * scopes every background query. A cursor loader runs DL_Forms.GET with the current filter text
 * and hands each result to the adapter. Search edits, swipe gestures, resume and bus events all
 * end in restartLoader. Once a save event has been seen, destroying the fragment asks Common
 * whether the process step can continue.
 */
package ba.optimus.fragments.deliveryplaces;

import android.annotation.SuppressLint;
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

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.adapters.OutOfStockAdapter;
import ba.optimus.data.DL_Forms;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;

import io.reactivex.functions.Consumer;

public class OutOfStockFragment extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static OutOfStockFragment newInstance() {
        return new OutOfStockFragment();
    }

    // This is the Adapter being used to display the list's data.
    OutOfStockAdapter mAdapter;

    /**
     * Zero means no client is known yet; onViewCreated checks for this zero to decide whether to
     * fall back to the visit.
     */
    Long ClientID = 0L;
    /**
     * Read on the loader's background thread, so it must be set before initLoader runs in
     * onViewCreated.
     */
    Long DeliveryPlaceID = 0L;

    /**
     * Becomes true only when an OUT_OF_STOCK_SAVED event arrives; onDestroy reads it to decide
     * whether to check the process step.
     */
    Boolean is_updated = false;

    // If non-null, this is the current filter the user has provided.
    String mCurFilter;
    SearchView mSearchView;
    SwipeRefreshLayout swipeRefreshLayout;
    LoaderManager loaderManager;
    ListView list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_NoActionBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_out_of_stock, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Skipped when nothing was saved during this fragment's lifetime, so merely opening
            // and closing the list does not advance the process.
            if (is_updated) {
                Common.check_to_continue_process_step(getActivity(), "OUT_OF_STOCK_COMPLETED", this);
            }
        } catch (Exception ex) {
            optimus.AddError("OutOfStockFragment onDestroy", ex.getMessage(), ex);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // Testing get() for null tells a missing key apart from a stored zero, because getLong
            // returns 0 in both cases.
            if (getArguments() != null && getArguments().get("ClientID") != null)
                ClientID = getArguments().getLong("ClientID");

            if (getArguments() != null && getArguments().get("DeliveryPlaceID") != null)
                DeliveryPlaceID = getArguments().getLong("DeliveryPlaceID");

            if (getArguments() != null && getArguments().get("LocationID") != null)
                getArguments().getLong("LocationID");

            if (optimus.getProcess() != null && optimus.getVisit() != null)
                if (ClientID == 0) {
                    ClientID = optimus.getVisit().client != null ? optimus.getVisit().client.ClientID : 0L;

                    DeliveryPlaceID = optimus.getVisit().delivery_place != null
                            ? optimus.getVisit().delivery_place.DeliveryPlaceID : 0L;

                    if (optimus.getVisit().location != null) {
                        long LocationID = optimus.getVisit().location.LocationID;
                    }
                }

            list = getView().findViewById(R.id.list);
            swipeRefreshLayout = getView().findViewById(R.id.swipeRefreshLayout);
            swipeRefreshLayout.setColorSchemeResources(R.color.gplus_color_3, R.color.gplus_color_1, R.color.red, R.color.gplus_color_2);
            // 64L is the same form type passed to the adapter and to the query in onCreateLoader,
            // so all three must stay in step.
            getView().findViewById(R.id.btn_add).setVisibility(Common.setAddButtonVisibility(64L));//OutOfStock
            getView().findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OutOfStockAddFragment fragment = OutOfStockAddFragment.newInstance();
                    // Gives the add screen a reference back to this list.
                    fragment.fragment = OutOfStockFragment.this;
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(R.id.content_frame, fragment, "outOfStockAddFragment")
                            .addToBackStack(null)
                            .commit();
                }
            });

            // Create an empty adapter we will use to display the loaded data.
            mAdapter = new OutOfStockAdapter(getActivity(), null, OutOfStockFragment.this, 64L /*OutOfStock*/);
            // The adapter starts with a null cursor and only gets rows when onLoadFinished swaps
            // one in.
            list.setAdapter(mAdapter);

            // restartLoader uses this field, so it must be assigned before onResume or any
            // listener can call restartLoader.
            loaderManager = getLoaderManager();
            // Prepare the loader.
            loaderManager.initLoader(0, null, this);

            // Initialize the search view
            mSearchView = getView().findViewById(R.id.search);
            mSearchView.setVisibility(View.VISIBLE);
            mSearchView.setIconified(false);
            // here is the search functionality
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                public boolean onQueryTextSubmit(String query) {
                    mSearchView.clearFocus();
                    return true;
                }

                public boolean onQueryTextChange(String newText) {
                    // Called when the search text has changed.
                    // Empty text means no filter.
                    newText = !TextUtils.isEmpty(newText) ? newText : null;
                    // Don't do anything if the filter hasn't actually changed.
                    // Prevents restarting the loader when restoring state.
                    if (mCurFilter == null && newText == null) {
                        return true;
                    }
                    if (mCurFilter != null && mCurFilter.equals(newText)) {
                        return true;
                    }
                    // Stored before the delayed restart, so loadInBackground reads the latest text
                    // when the message fires.
                    mCurFilter = newText;
                    // restart the loader after a short delay so it uses the current query
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 500);

                    return true;
                }
            });
            mSearchView.clearFocus();
            // Only devices older than Lollipop get the query text forced to black.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                EditText textView = (EditText) mSearchView.findViewById(R.id.search_src_text);
                textView.setTextColor(Color.BLACK);
            }

            swipeRefreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            restartLoader();
                        }
                    }
            );

            // Subscribes on bus channel 0 with this fragment as owner. The callback can fire while
            // the fragment is not attached, hence the isAdded check.
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object object) {
                    EventData evt;
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        evt = (EventData) object;
                        // A save both marks the list as updated and reloads it; FORM_SYNCED only
                        // reloads.
                        if (evt.message == "OUT_OF_STOCK_SAVED") {
                            is_updated = true;
                            if (isAdded())
                                restartLoader();
                        }

                        if (evt.message == "FORM_SYNCED") {
                            if (isAdded())
                                restartLoader();
                        }
                    } catch (Exception ex) {
                        optimus.AddError("OutOfStockFragment onReceive", ex.getMessage(), ex);
                    }
                }
            });


        } catch (Exception ex) {
            optimus.AddError("OutOfStockFragment onViewCreated", ex.getMessage(), ex);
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
            // Reloads on every resume, so the list is current again after returning from the add
            // screen.
            restartLoader();
        } catch (Exception ex) {
            optimus.AddError("OutOfStockFragment onResume", ex.getMessage(), ex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Now create and return a CursorLoader that will take care of
        // creating a Cursor for the data being displayed.
        return new CursorLoader(getActivity(), null, null, null, null, null) {
            @Override
            public Cursor loadInBackground() {
                // A null filter is passed as an empty string. The query reads mCurFilter and
                // DeliveryPlaceID when it runs, not when the loader was created.
                return DL_Forms.GET((mCurFilter == null ? "" : mCurFilter), 64L/*OutOfStock*/, 18L, DeliveryPlaceID);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Swap the new cursor in.  (The framework will take care of closing the
        // old cursor once we return.)
        mAdapter.swapCursor(data);
        // The refresh indicator that restartLoader switched on is turned off through the view's
        // message queue.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        // The no-results label shows only for a non-null, empty cursor; a null cursor hides it.
        if (data != null && data.getCount() == 0)
            getView().findViewById(R.id.lit_no_results).setVisibility(View.VISIBLE);
        else
            getView().findViewById(R.id.lit_no_results).setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        mAdapter.swapCursor(null);
    }

    public void restartLoader() {
        // Turned on here and turned off in onLoadFinished when the new cursor arrives.
        swipeRefreshLayout.setRefreshing(true);
        // Discards the loader with ID 0 and builds a new one through onCreateLoader, so the
        // current filter and delivery place are used.
        loaderManager.restartLoader(0, null, this);
    }

    // the handler which listens to messages
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // What 1 is the delayed search message posted by onQueryTextChange; the isAdded
                // check skips the reload once the fragment is detached.
                case 1:
                    // restart loader
                    if (isAdded()) restartLoader();

                    break;
            }
        }
    };
}
