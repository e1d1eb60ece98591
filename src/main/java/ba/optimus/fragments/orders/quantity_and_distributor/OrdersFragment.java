package ba.optimus.fragments.orders.quantity_and_distributor;

import android.annotation.TargetApi;
import android.content.Intent;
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
import ba.optimus.activities.orders.OrderActivity;
import ba.optimus.adapters.orders.quantity_and_distributor.OrdersAdapter;
import ba.optimus.data.DL_Clients;
import ba.optimus.data.DL_Orders;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Order;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Order list filtered by client, delivery place, status and search text, all fed into one loader
 * with id 0.
 */
public class OrdersFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    // This is the Adapter being used to display the list's data.
    OrdersAdapter mAdapter;
    SwipeRefreshLayout swipeRefreshLayout;
    String mCurFilter;
    SearchView mSearchView;
    ListView list;
    /**
     * Static, so the value is shared by every instance of this fragment.
     */
    static Boolean shouldExecuteOnResume;
    Long ClientID = Long.valueOf(0);
    Long DeliveryPlaceID = Long.valueOf(0);
    Long OrderDate = Long.valueOf(0);
    LoaderManager loaderManager;
    int OrderStatusID = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_orders, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // The first onResume after view creation must not reload, because initLoader below
            // already starts the load.
            shouldExecuteOnResume = false;

            // Arguments are optional; a missing key keeps the 0 default.
            if (getArguments() != null && getArguments().get("ID") != null) {
                ClientID = getArguments().getLong("ID");
            }

            if (getArguments() != null && getArguments().get("SecondID") != null) {
                DeliveryPlaceID = getArguments().getLong("SecondID");
            }

            if (getArguments() != null && getArguments().get("OrderStatusID") != null) {
                OrderStatusID = getArguments().getInt("OrderStatusID");
                // Only a status of 1 shows the refuse button and puts the adapter in selection
                // mode (see the adapter below).
                if (OrderStatusID == 1) {
                    getView().findViewById(R.id.btn_refuse_order).setVisibility(View.VISIBLE);

                    getView().findViewById(R.id.btn_refuse_order).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Each selected order gets status 4, then the list reloads. If one
                                // update throws, the rest are skipped and the orders already
                                // updated keep the change.
                                for (Long OrderID : mAdapter.selectedPositions) {
                                    DL_Orders.UpdateOrderStatus(OrderID, 4);
                                }

                                restartLoader();
                            } catch (Exception ex) {
                                optimus.AddError("OrdersFragment", ex.getMessage(), ex);
                            }
                        }
                    });
                }
            }

            getView().findViewById(R.id.add_button).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.add_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A new order starts only when a client is known and no order is in
                        // progress; otherwise Common.CheckOrder handles it.
                        if (ClientID != 0 && optimus.getOrder() == null) {
                            optimus.setOrder(Order.create_new_order());

                            optimus.getOrder().ItemID = ClientID;
                            optimus.getOrder().client = DL_Clients.GetByClientID(ClientID);
                            optimus.getOrder().OptionID = 38;

                            // A delivery place replaces the client as ItemID and changes OptionID,
                            // but the client stays set.
                            if (DeliveryPlaceID > 0) {
                                optimus.getOrder().ItemID = DeliveryPlaceID;
                                optimus.getOrder().delivery_place = DL_Clients.GetByDeliveryPlaceID(DeliveryPlaceID);
                                optimus.getOrder().OptionID = 18;
                            }

                            Intent jump = new Intent(getActivity(), OrderActivity.class);
                            startActivity(jump);
                        } else {
                            Common.CheckOrder(getActivity());
                        }
                    } catch (Exception ex) {
                        optimus.AddError("OrdersFragment", ex.getMessage(), ex);
                    }
                }
            });

            mSearchView = (SearchView) getView().findViewById(R.id.mSearchView);
            mSearchView.setVisibility(View.VISIBLE);
            mSearchView.setIconified(false);
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    mSearchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Empty text is mapped to null, so a cleared search and no search compare
                    // equal and cause no reload.
                    String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                    if (mCurFilter == null && newFilter == null) {
                        return true;
                    }
                    if (mCurFilter != null && mCurFilter.equals(newFilter)) {
                        return true;
                    }
                    mCurFilter = newFilter;
                    // Each keystroke cancels the pending reload and schedules a new one 500 ms
                    // later. Typing "abc" quickly therefore reloads once, 500 ms after the last
                    // key.
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 500);

                    return true;
                }
            });

            mSearchView.clearFocus();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                EditText searchText = (EditText) mSearchView.findViewById(R.id.search_src_text);
                searchText.setTextColor(Color.BLACK);
            }

            // Create an empty adapter we will use to display the loaded data.
            // We pass null for the cursor, then update it in onLoadFinished()
            swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.refresher);
            swipeRefreshLayout.setColorSchemeResources(
                    R.color.status_red,
                    R.color.status_green,
                    R.color.status_yellow,
                    R.color.status_blue);

            list = (ListView) getView().findViewById(R.id.list);
            // Selection mode is on only for status 1, matching the refuse button.
            mAdapter = new OrdersAdapter(getActivity(), null, this, OrderStatusID == 1 ? true : false);
            list.setAdapter(mAdapter);

            // Prepare the loader.  Either re-connect with an existing one,
            // or start a new one.
            loaderManager = getLoaderManager();
            // Reconnects to an existing loader with id 0 if there is one, otherwise creates one.
            loaderManager.initLoader(0, null, this);

            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    restartLoader();
                }
            });

        } catch (Exception ex) {
            optimus.AddError("OrdersFragment", ex.getMessage(), ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips the resume right after view creation and reloads on every later one.
        if (shouldExecuteOnResume) {
            restartLoader();
        }
        shouldExecuteOnResume = true;
    }

    private Handler handler = new Handler() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void handleMessage(Message msg) {
            // Only message 1, sent by the search debounce, triggers a reload.
            if (msg.what == 1 && isAdded()) {
                restartLoader();
            }
        }
    };

    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

    Calendar newCalendar = Calendar.getInstance();

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Now create and return a CursorLoader that will take care of
        // creating a Cursor for the data being displayed.
        // This is called when a new Loader needs to be created.  This
        // fragment only has one Loader, so we don't care about the ID.
        return new CursorLoader(getActivity(), null, null, null, null, null) {
            @Override
            public Cursor loadInBackground() {
                // Fields are read when the load runs, so a restart picks up the current filter. A
                // null filter is passed as "".
                return DL_Orders.GET(mCurFilter == null ? "" : mCurFilter, ClientID, DeliveryPlaceID,
                        OrderStatusID, OrderDate, false);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // Swap the new cursor in.  (The framework will take care of closing the
        // old cursor once we return.)
        mAdapter.swapCursor(data);
        // The list should now be shown.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        mAdapter.swapCursor(null);
    }

    public void restartLoader() {
        // Shows the spinner; onLoadFinished turns it off.
        swipeRefreshLayout.setRefreshing(true);
        loaderManager.restartLoader(0, null, OrdersFragment.this);
    }
}
