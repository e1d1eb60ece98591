/*
 * Shows the orders for one chosen day whose status is 4 or 5, loaded from DL_Orders and displayed
 * through OrderAdapter. getData() runs the query on an IO thread, turns each matching cursor row
 * into a JSON object, and swaps the list into the adapter on the main thread. The day is held in
 * dt as midnight milliseconds; tapping the date label opens a picker that updates dt and reloads.
 * Data is also reloaded on every resume and whenever a local "broadcast-message" broadcast carries
 * ACTION DISPATCH_UPDATED or ORDER_SYNCED. The receiver is registered in onResume and removed in
 * onPause.
 */
package ba.optimus.fragments.orders.approvement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.adapters.orders.approvement.OrderAdapter;
import ba.optimus.data.DL_Orders;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.Callable;

public class OrdersFragment extends Fragment {
    ListView list;
    TextView lit_date;
    ArrayNode nodes;
    OrderAdapter mAdapter;
    Calendar calendar;
    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Start of the selected day in epoch milliseconds, read by the background query; stays 0 until
     * onViewCreated sets it to today's midnight.
     */
    public Long dt = 0L;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_orders, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            swipeRefreshLayout = getView().findViewById(R.id.swipe_refresh_layout);
            swipeRefreshLayout.setEnabled(false);
            // The adapter starts on an empty array; getData() later replaces its contents through
            // swapItems rather than creating a new adapter.
            nodes = JsonNodeFactory.instance.arrayNode();
            mAdapter = new OrderAdapter(getActivity(), nodes, this);
            list = getView().findViewById(R.id.list);
            list.setAdapter(mAdapter);
            list.setDivider(new ColorDrawable(Color.TRANSPARENT));
            list.setClipToPadding(false);
            list.setDividerHeight(5);
            // Truncates now to local midnight, e.g. 14:35:12.500 becomes 00:00:00.000 of the same
            // day, so dt marks the start of today.
            calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            dt = calendar.getTimeInMillis();
            lit_date = getView().findViewById(R.id.lit_date);
            // Formatted from the current time rather than dt, but both fall on the same calendar
            // day, so the label shows the same date.
            lit_date.setText(df.format(System.currentTimeMillis()));
            // The tag carries the selected day's millis so the click handler can seed the picker
            // with the last chosen date.
            lit_date.setTag(dt);
            lit_date.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The tag was stored as a Long, so the cast unboxes it; the calendar then
                    // supplies year, month and day to the picker.
                    calendar.setTimeInMillis((long)v.getTag());
                    DatePickerDialog dpd = DatePickerDialog.newInstance(
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                                    // monthOfYear is zero-based like Calendar.MONTH, matching the
                                    // value passed in from calendar.get(Calendar.MONTH), so no
                                    // adjustment is needed.
                                    calendar.set(year, monthOfYear, dayOfMonth,0,0,0);
                                    calendar.set(Calendar.MILLISECOND, 0);
                                    lit_date.setText(df.format(calendar.getTimeInMillis()));
                                    lit_date.setTag(calendar.getTimeInMillis());
                                    // dt must be updated before getData() because the background
                                    // callable reads the field when it runs.
                                    dt = calendar.getTimeInMillis();
                                    getData();
                                }
                            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)
                    );
                    dpd.show(getFragmentManager(), "");
                }
            });
            // onResume runs after onViewCreated and also calls getData(), so on first display the
            // query runs twice.
            getData();
        }catch (Exception ex)
        {
            optimus.AddError("OrdersFragment", ex.getMessage(), ex);
        }
    }
    /**
     * Can be called from the date picker, the broadcast receiver and onResume; each call starts an
     * independent query whose result replaces the adapter contents when it arrives.
     */
    public void getData(){
        try {
            Notifications.showLoading(null);
            Observable.fromCallable(new Callable<ArrayNode>() {
                @Override
                public ArrayNode call() {
                    // This local array shadows the field and is built fresh on the background
                    // thread for each call.
                    ArrayNode nodes = JsonNodeFactory.instance.arrayNode();
                    try {
                        // The selected day dt is the only variable argument; every other argument
                        // is a fixed constant.
                        Cursor c = DL_Orders.GET("", 0l, 0l, 0, dt, false);
                        ObjectNode node;
                        while (c.moveToNext()) {
                            // Rows with any other order_status_id are skipped, so the list
                            // contains only statuses 4 and 5.
                            if (c.getInt(c.getColumnIndex("order_status_id")) == 4 || c.getInt(c.getColumnIndex("order_status_id")) == 5) {

                                node = JsonNodeFactory.instance.objectNode();
                                node.put("_id", c.getLong(c.getColumnIndex("_id")));
                                node.put("order_id", c.getLong(c.getColumnIndex("order_id")));
                                // Cursor column names are renamed for the JSON, e.g. ClientName
                                // becomes client_name and DeliveryPlace becomes
                                // delivery_place_name.
                                node.put("client_name", c.getString(c.getColumnIndex("ClientName")));
                                node.put("delivery_place_name", c.getString(c.getColumnIndex("DeliveryPlace")));
                                node.put("doe", c.getLong(c.getColumnIndex("doe")));
                                node.put("total", c.getDouble(c.getColumnIndex("total")));
                                node.put("order_status", c.getInt(c.getColumnIndex("order_status_id")));
                                node.put("user_id", c.getLong(c.getColumnIndex("user_id")));
                                nodes.add(node);
                            }
                        }
                        c.close();
                    } catch (Exception ex) {

                        // An exception is logged and not rethrown, so the rows collected before
                        // the failure are still returned and shown.
                        optimus.AddError( "OrdersFragment Callable", ex.getMessage(), ex);

                    }
                    return nodes;
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<ArrayNode>() {
                        @Override
                        public void accept(ArrayNode nodes) throws Exception {
                            try {
                                // The result can arrive after the fragment has been detached; the
                                // isAdded check skips touching the adapter in that case.
                                if (isAdded() && nodes != null) {
                                    mAdapter.swapItems(nodes);
                                }
                                // The loading indicator is hidden whether or not the adapter was
                                // updated.
                                Notifications.hideLoading(null);
                            } catch (Exception ex) {
                                optimus.AddError("OrdersFragment accept",ex.getMessage(),ex);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            // Only the message of the throwable is wrapped, so the logged
                            // exception carries this call site's stack rather than the original
                            // one.
                            Exception ex = new Exception(throwable.getMessage());
                            optimus.AddError("OrdersFragment doOnError working",ex.getMessage(),ex);
                        }
                    }, new Action() {
                        @Override
                        public void run() throws Exception {
                        }
                    });
        }catch (Exception ex)
        {
            optimus.AddError("OrdersFragment getData",ex.getMessage(),ex);
        }
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A reload happens only when the ACTION extra equals one of the two constants; a
                // missing or null ACTION fails both equals checks.
                if (intent != null && intent.getExtras() != null && intent.hasExtra("ACTION") && (
                        "DISPATCH_UPDATED".equals(intent.getExtras().get("ACTION")) ||
                                "ORDER_SYNCED".equals(intent.getExtras().get("ACTION"))
                )) {
                    getData();
                }
            } catch (Exception ex) {
                optimus.AddError("OrdersFragment onReceive", ex.getMessage(), ex);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Broadcasts sent while the fragment is paused are not received, but the getData()
            // call on resume picks up any changes made in the meantime.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                    new IntentFilter("broadcast-message"));
            getData();
        }catch (Exception ex){
            optimus.AddError("OrdersFragment onResume",ex.getMessage(),ex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume so the receiver is active only while the
        // fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }
}
