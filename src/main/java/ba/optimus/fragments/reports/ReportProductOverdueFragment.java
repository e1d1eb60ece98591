/*
 * Shows, in a dialog, a list of overdue products for the client and delivery place passed as the
 * "ID" and "SecondID" arguments. Pressing the show button starts LongTask. It shows a loading
 * indicator, runs the overdue query off the UI thread, and then rebuilds orders_container with one
 * row and a divider for each cursor row. Each row shows the order date, product name, quantity and
 * the order's age in whole days. The cursor is closed once the rows are built, and the loading
 * indicator is hidden.
 */
package ba.optimus.fragments.reports;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ba.optimus.R;
import ba.optimus.data.DL_Reports;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.optimus;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ReportProductOverdueFragment extends BaseDialogFragment {

    private Calendar calendar;

    private static SimpleDateFormat df  = new SimpleDateFormat("dd.MM.yyyy"),
                                    dtf = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    /**
     * A value of 0 means the argument was not supplied; both values are passed unchanged to the
     * overdue query.
     */
    public      Long        ClientID = 0L, DeliveryPlaceID = 0L;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.DialogStyle);
    }

    @Override public View onCreateView(LayoutInflater  inflater,
                                       ViewGroup       container,
                                       Bundle          savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_report_pd_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            if (getArguments() != null) {
                if (getArguments().get("ID") != null) this.ClientID = getArguments().getLong("ID");
                if (getArguments().get("SecondID") != null) this.DeliveryPlaceID = getArguments().getLong("SecondID");
            }

            calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY,0);
            calendar.set(Calendar.MINUTE,0);
            calendar.set(Calendar.SECOND,0);
            calendar.setTimeInMillis(calendar.getTimeInMillis() + (24*60*60*1000)); // plus 24 hours

            getView().findViewById(R.id.show_report).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.show_report).setOnClickListener(new View.OnClickListener() {
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public void onClick(View v)
                {
                    // Uses the thread-pool executor, so the task runs in parallel with other
                    // AsyncTasks instead of queuing on the default serial executor.
                    new LongTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                }
            });
        } catch (Exception e) {
            optimus.AddError("ReportProductOverdueFragment", e.getMessage(), e);
        }
    } // end onViewCreated(View view, Bundle savedInstanceState)

    private class LongTask extends AsyncTask<String, Void, Void> {
        /**
         * Written by doInBackground on a worker thread, then read and closed in onPostExecute on
         * the UI thread; it stays null if the query throws.
         */
        Cursor cur = null;

        @Override protected void onPreExecute() {
            Notifications.showLoading(getActivity());
        } // end onPreExecute()

        @Override protected Void doInBackground(String... strings) {
            try {
                cur = DL_Reports.GET_Products_Overdue(
                          ClientID
                        , DeliveryPlaceID
                        , 0L
                    );
            } catch (Exception e) { optimus.AddError("ReportProductOverdueFragment", e.getMessage(), e); }

            return null;
        } // end doInBackground()

        @Override protected void onPostExecute(Void result) {
            try {
                LayoutInflater inflater = LayoutInflater.from(getActivity());

                // If the query failed, the previous rows are left in place.
                if (cur != null) {

                    LinearLayout mOrders = (LinearLayout)getView().findViewById(R.id.orders_container);
                    mOrders.removeAllViews();

                    while (cur.moveToNext()) {
                        View mOrder = inflater.inflate(R.layout.list_item_company_order, mOrders, false);

                        // The company field is hidden, and the order date goes in the document
                        // slot.
                        mOrder.findViewById(R.id.order_company).setVisibility(View.GONE);
                        ((TextView)mOrder.findViewById(R.id.order_document)).setText(dtf.format(cur.getLong(cur.getColumnIndex("order_date"))));
                        ((TextView)mOrder.findViewById(R.id.order_date)).setText(cur.getString(cur.getColumnIndex("product_name")));
                        ((TextView)mOrder.findViewById(R.id.order_info)).setText("x " + Common.GenerateFormat(cur.getDouble(cur.getColumnIndex("quantity")) ));
                        // days since the order date
                        ((TextView)mOrder.findViewById(R.id.order_price_order)).setText(Long.toString((System.currentTimeMillis() - cur.getLong(cur.getColumnIndex("order_date"))) / (24*60*60*1000) ) );
                        ((TextView)mOrder.findViewById(R.id.order_product)).setText(R.string.day);

                        mOrders.addView(mOrder);

                        View  measuredWidthHeight = inflater.inflate(R.layout.view_divider, mOrders, false);
                        mOrders.addView(measuredWidthHeight);
                    }
                }

            } catch (Exception e) { optimus.AddError("ReportProductOverdueFragment", e.getMessage(), e); }
            finally {
                // Closed in finally, so the cursor is released even if building a row throws.
                if (cur != null) cur.close();
            }

            // Placed after the finally block, so the loading indicator is hidden on both success
            // and failure.
            Notifications.hideLoading(getActivity());
        } // end onPostExecute()
    } // end LongTask
}
