/*
 * Shows, in a dialog, the orders of one product within a date range for the client and delivery
 * place passed as arguments. onViewCreated reads the IDs, sets the range from 1 January of the
 * current year to the start of tomorrow, and wires up two date pickers, a product search with
 * delayed suggestions, and the show button. Each chosen date is kept as millisecond text in its
 * label's content description. The chosen product is kept in ProductID, which a suggestion click
 * sets. The show button starts LongTask, which loads the report off the UI thread and lists one
 * row per order.
 */
package ba.optimus.fragments.reports;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import ba.optimus.R;
import ba.optimus.data.DL_Products;
import ba.optimus.data.DL_Reports;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ReportProductFragment extends BaseDialogFragment {

    /**
     * Range labels: the text shows the date and the content description holds its epoch
     * milliseconds, which the pickers and LongTask read back.
     */
    private TextView lit_start_time;
    private TextView lit_end_time;
    /**
     * One Calendar shared by the setup code and both picker listeners; each listener reloads it
     * from its label before using it.
     */
    private Calendar calendar;

    /**
     * Static formatters shared by every instance; in this class they are only used from UI-thread
     * callbacks.
     */
    private static SimpleDateFormat df  = new SimpleDateFormat("dd.MM.yyyy"),
                                    dtf = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    /**
     * A value of 0 means not supplied; a ProductID of 0 when the report is requested stops
     * LongTask before it runs.
     */
    public      Long        ClientID = 0L, DeliveryPlaceID = 0L, ProductID = 0L;
    SearchView  mSearchView;
    SimpleCursorAdapter mAdapterProducts;
    String      mCurFilter;


    public static ReportProductFragment newInstance()
    {
        return new ReportProductFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.DialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater  inflater,
                             ViewGroup       container,
                             Bundle          savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_report_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            if (getArguments() != null) {
                if (getArguments().get("ID") != null) this.ClientID = getArguments().getLong("ID");
                if (getArguments().get("SecondID") != null) this.DeliveryPlaceID = getArguments().getLong("SecondID");
                if (getArguments().get("ProductID") != null) this.ProductID = getArguments().getLong("ProductID");
            }

            // When a product is already supplied, the search is hidden and the report uses that
            // product.
            if (ProductID > 0L) getView().findViewById(R.id.action_search).setVisibility(View.GONE);

            lit_start_time = (TextView)getView().findViewById(R.id.analytics_start_time);
            lit_end_time = (TextView)getView().findViewById(R.id.analytics_end_time);
            mSearchView = (SearchView)getView().findViewById(R.id.action_search);

            // Midnight today plus one day, so the end bound is the start of tomorrow and orders
            // from today fall inside the range. For example, 10.03 at 14:30 gives an end of 11.03
            // 00:00.
            calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY,0);
            calendar.set(Calendar.MINUTE,0);
            calendar.set(Calendar.SECOND,0);
            calendar.add(Calendar.DAY_OF_MONTH, 1); // plus one day

            lit_end_time.setText(df.format(new Date(calendar.getTimeInMillis())));
            lit_end_time.setContentDescription(Long.toString(calendar.getTimeInMillis()));

            // start of the current year
            calendar.add(Calendar.DAY_OF_MONTH, -1); // back to today
            calendar.set(Calendar.MONTH, 0);
            calendar.set(Calendar.DATE, 1);

            lit_start_time.setText(df.format(new Date(calendar.getTimeInMillis())));
            lit_start_time.setContentDescription(Long.toString(calendar.getTimeInMillis()));

            this.lit_start_time.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Open the picker on the date already stored in the label rather than on
                    // whatever the shared calendar last held.
                    calendar.setTimeInMillis(Long.parseLong(lit_start_time.getContentDescription().toString()));

                    DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                        @Override public void onDateSet(DatePickerDialog view,
                                                        int     year,
                                                        int     monthOfYear,
                                                        int     dayOfMonth)
                        {
                            try {
                                // The picker's month is zero-based, like Calendar.MONTH, so it is
                                // passed through unchanged, and the time is reset to 00:00:00.
                                calendar.set(year, monthOfYear, dayOfMonth, 0, 0,0);
                                lit_start_time.setText(df.format(calendar.getTimeInMillis()));
                                lit_start_time.setContentDescription(Long.toString(calendar.getTimeInMillis()));
                            } catch (Exception e) {
                                optimus.AddError("ReportProductFragment", e.getMessage(), e);
                            }
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    datePickerDialog.show(getFragmentManager(), "");
                }
            });

            lit_end_time.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Same pattern as the start label; an end date picked this way is midnight of
                    // that day.
                    calendar.setTimeInMillis(Long.parseLong(lit_end_time.getContentDescription().toString()));

                    DatePickerDialog datePickerDialog= DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                        @Override public void onDateSet(DatePickerDialog view,
                                                        int     year,
                                                        int     monthOfYear,
                                                        int     dayOfMonth)
                        {
                            try {
                                calendar.set(year, monthOfYear, dayOfMonth, 0, 0,0);
                                lit_end_time.setText(df.format(calendar.getTimeInMillis()));
                                lit_end_time.setContentDescription(Long.toString(calendar.getTimeInMillis()));
                            } catch (Exception e) {
                                optimus.AddError("ReportProductFragment", e.getMessage(), e);
                            }
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    datePickerDialog.show(getFragmentManager(), "");
                }
            });

            getView().findViewById(R.id.show_report).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.show_report).setOnClickListener(new View.OnClickListener() {
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public void onClick(View v)
                {
                    // Uses the thread-pool executor, so the report task runs in parallel with
                    // other AsyncTasks instead of queuing on the default serial executor.
                    new LongTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                }
            });

            // The suggestion rows bind the cursor columns name, code and barcode to the title,
            // subject and description views; the cursor starts as null and is supplied by
            // handleMessage.
            mAdapterProducts = new SimpleCursorAdapter(getActivity(),
                    R.layout.search_suggestion_detail,
                    null,
                    new String[]{
                            "name",
                            "code",
                            "barcode"
                    },
                    new int[]{
                            R.id.title,
                            R.id.subject,
                            R.id.description
                    },
                    0)
            {
                @Override
                public void changeCursor(Cursor cursor) {
                    // changeCursor normally closes the old cursor; sending it to swapCursor leaves
                    // closing to handleMessage, which closes the cursor it replaces.
                    super.swapCursor(cursor);
                } // end changeCursor()
            };
            mSearchView.setIconified(false);

            mSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                @Override
                public boolean onSuggestionSelect(int position) {
                    // Returning true means selecting a suggestion with the keyboard does not
                    // rewrite the query text.
                    return true;
                } // end onSuggestionSelect(int position)

                @Override
                public boolean onSuggestionClick(int position) {
                    try {
                        mSearchView.getSuggestionsAdapter().getCursor().moveToPosition(position);
                        // The product id comes from the suggestion cursor's product_id column at
                        // the clicked position; this is the only place the search sets ProductID.
                        ProductID  = mSearchView.getSuggestionsAdapter().getCursor().getLong(mSearchView.getSuggestionsAdapter().getCursor().getColumnIndex("product_id"));
                        // Submitting the product name fires onQueryTextSubmit, which clears focus.
                        // The text change also schedules a new suggestion load filtered by that
                        // name.
                        mSearchView.setQuery(mSearchView.getSuggestionsAdapter().getCursor().getString(mSearchView.getSuggestionsAdapter().getCursor().getColumnIndex("name")), true);
                        mSearchView.clearFocus();
                    } catch (Exception e) {
                        optimus.AddError("ReportProductFragment", e.getMessage(), e);
                    }

                    return true;
                } // end onSuggestionClick(int position)
            });

            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    mSearchView.clearFocus();
                    return true;
                } // end onQueryTextSubmit(String s)

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Empty text is stored as a null filter, so clearing the field after typing
                    // "ab" still counts as a change and reloads the suggestions with no filter.
                    String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                    // Don't do anything if the filter hasn't actually changed.
                    if (mCurFilter == null && newFilter == null) return true;
                    if (mCurFilter != null && mCurFilter.equals(newFilter)) return true;
                    mCurFilter = newFilter;

                    // Debounce: any pending load is dropped and a new one is queued 500 ms out, so
                    // typing "abc" quickly runs one query for "abc".
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 500);

                    return true;
                }
            });

            mSearchView.setSuggestionsAdapter(mAdapterProducts);
            mSearchView.clearFocus();

            // Before Lollipop the search text is forced to opaque black.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                EditText mSearchEditText = (EditText) mSearchView.findViewById(R.id.search_src_text);
                mSearchEditText.setTextColor(0xFF000000);
            }

            SearchView.SearchAutoComplete theTextArea = (SearchView.SearchAutoComplete)mSearchView.findViewById(R.id.search_src_text);
            // The suggestion dropdown gets the card background colour; the null check skips this
            // if the text field is not found.
            if (theTextArea != null) theTextArea.setDropDownBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.color.bg_card));
        } catch (Exception e) {
            optimus.AddError("ReportProductFragment", e.getMessage(), e);
        }
    } // end onViewCreated(View view, Bundle savedInstanceState)

    /**
     * Created while the fragment is constructed, so it uses that thread's looper. The product
     * query in handleMessage therefore runs on that thread, not in the background.
     */
    private Handler handler = new Handler()
    {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                case 1:
                {
                    // Reads mCurFilter when the delayed message fires, so the query uses the
                    // latest text even if the text changed again within the 500 ms.
                    String filter = mCurFilter;

                    Cursor oldCursor = mAdapterProducts.swapCursor(
                            DL_Products.GET(
                                    filter
                                    , false
                                    , false
                                    , 0L
                                    , 0L
                                    , 0L
                                    , false
                                    , false
                                    , 0
                                    , 0L
                                    , false
                                    , false
                                    , true
                            ));
                    // swapCursor hands back the replaced cursor without closing it, so it is
                    // closed here.
                    if (oldCursor != null) oldCursor.close();
                    break;
                }
            }
        } // end handleMessage(Message msg)
    };

    /**
     * Loads and lists the report for the current range, client, delivery place and product.
     */
    private class LongTask extends AsyncTask<String, Void, Void> {
        /**
         * Field initialisers run when the task is constructed in the click handler, on the UI
         * thread, so the dates are fixed at the moment the button is pressed.
         */
        Long startDate = Long.parseLong(lit_start_time.getContentDescription().toString());
        Long endDate   = Long.parseLong(lit_end_time.getContentDescription().toString());
        Cursor curProducts = null;

        @Override protected void onPreExecute() {
            try {
                if (ProductID == 0L) {
                    Notifications.showNotification(getActivity(), "", getString(R.string.report_dialog_fragment_text_1), 2);
                    // Cancelling before execution means doInBackground and onPostExecute are
                    // skipped, and returning first keeps the loading indicator from appearing.
                    cancel(true);
                    return;
                }
            } catch (Exception e) { optimus.AddError("ReportsProductFragment", e.getMessage(), e); }

            Notifications.showLoading(getActivity());
        } // end onPreExecute()

        @Override protected Void doInBackground(String... strings) {
            try {
                // Runs off the UI thread. The cursor is kept in this task's field and read in
                // onPostExecute.
                curProducts = DL_Reports.GetProductReport(
                                      startDate
                                    , endDate
                                    , ClientID
                                    , DeliveryPlaceID
                                    , ProductID
                                );
            } catch (Exception e) { optimus.AddError("ReportsProductFragment", e.getMessage(), e); }

            return null;
        } // end doInBackground()

        @Override protected void onPostExecute(Void result) {
            try {
                LayoutInflater inflater = LayoutInflater.from(getActivity());

                // If the query failed, curProducts is null and the existing rows stay in place;
                // otherwise the container is cleared and rebuilt.
                if (curProducts != null) {

                    LinearLayout mOrders = (LinearLayout)getView().findViewById(R.id.orders_container);
                    mOrders.removeAllViews();

                    while (curProducts.moveToNext()) {
                        View mOrder = inflater.inflate(R.layout.list_item_company_order, mOrders, false);

                        String sUser = "";

                        // Finds the name of the row's user_id in the shared user list; if the id
                        // is missing, the user text stays empty.
                        outerloop:
                        for (JsonNode uu : optimus.getUser_2().data.get("shared").get("optimus_users_all")) {
                            if (uu.get("id").asLong() == curProducts.getLong(curProducts.getColumnIndex("user_id"))) {
                                sUser = uu.get("name").asText();
                                break outerloop;
                            }
                        }	// end for

                        String sProduct = mSearchView.getQuery().toString();
                        // Only the first two characters of the search text are shown, so a query
                        // of "Milk" shows "Mi"; text shorter than two characters is shown as is.
                        if (sProduct.length() > 1) sProduct = sProduct.substring(0, 2);

                        ((TextView)mOrder.findViewById(R.id.order_company)).setText(sProduct);
                        ((TextView)mOrder.findViewById(R.id.order_document)).setText(sUser);
                        ((TextView)mOrder.findViewById(R.id.order_date)).setText(dtf.format(curProducts.getLong(curProducts.getColumnIndex("order_date"))));
                        ((TextView)mOrder.findViewById(R.id.order_info)).setText(curProducts.getString(curProducts.getColumnIndex("payment_method_name")) + " " + curProducts.getString(curProducts.getColumnIndex("note")));
                        ((TextView)mOrder.findViewById(R.id.order_price_discount)).setText(Common.GenerateFormat(  curProducts.getDouble(curProducts.getColumnIndex("user_discount_percentage")) ) + "%");
                        ((TextView)mOrder.findViewById(R.id.order_price_order)).setText(Common.GenerateFormatCurrency(  curProducts.getDouble(curProducts.getColumnIndex("price_ws")) ));
                        ((TextView)mOrder.findViewById(R.id.order_product)).setText("x " +  curProducts.getString(curProducts.getColumnIndex("quantity")));

                        // Each order row is followed by a divider view.
                        mOrders.addView(mOrder);

                        View  measuredWidthHeight = inflater.inflate(R.layout.view_divider, mOrders, false);
                        mOrders.addView(measuredWidthHeight);
                    }
                }

                // Clearing the query fires onQueryTextChange, which loads the suggestions again
                // with no filter. ProductID keeps the last chosen product.
                mSearchView.setQuery("", false);
                mSearchView.clearFocus();
            } catch (Exception e) { optimus.AddError("ReportsProductFragment", e.getMessage(), e); }
            finally {
                // The report cursor is closed here, whether or not building the rows threw an
                // exception.
                if (curProducts != null) curProducts.close();
            }

            // Runs after the finally block, so the loading indicator is hidden even when building
            // the rows failed.
            Notifications.hideLoading(getActivity());
        } // end onPostExecute()
    } // end LongTask
}
