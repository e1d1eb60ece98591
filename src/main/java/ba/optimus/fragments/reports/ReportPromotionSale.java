/*
 * Shows a promotion sales report that the user filters in a full-screen options dialog, with the
 * queries run off the UI thread. showDialog builds the dialog and wires its date, time and lookup
 * fields. Each field keeps its chosen value, epoch millis or a record ID, as a string in its
 * content description, and these strings are what LongTask reads back. Confirming the dialog
 * starts LongTask: onPreExecute turns the strings into a time range and IDs, doInBackground runs
 * the report queries, and onPostExecute fills the summary counters, three lists and a line chart.
 * The calendar field is shared by the pickers and by onPreExecute, so each of them sets it before
 * reading it.
 */
package ba.optimus.fragments.reports;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ba.optimus.R;
import ba.optimus.adapters.JsonNodeAdapter;
import ba.optimus.adapters.PromotionSaleReportAdapter;
import ba.optimus.data.DL_Clients;
import ba.optimus.data.DL_Products;
import ba.optimus.data.DL_Reports;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Client;
import ba.optimus.models.DeliveryPlace;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReportPromotionSale extends BaseFragment {

    /**
     * Scratch calendar shared by showDialog, every picker listener and LongTask.onPreExecute. Each
     * of them loads it from stored millis or explicit values before reading, so nothing it held
     * earlier decides a result.
     */
    private Calendar calendar;


    /**
     * Start and end of the report range, split into a date field and a time field each; their
     * content descriptions hold epoch millis, or "0" after a clear button.
     */
    private EditText lit_start_date, lit_end_date, lit_start_time, lit_end_time;

    /**
     * Lookup fields whose content descriptions hold the selected record ID as a decimal string, or
     * "0" when cleared; LongTask parses them with Long.parseLong, so any other content makes that
     * parse throw.
     */
    public AutoCompleteTextView txb_client, txb_deliveryplace, txb_user,txb_product;

    /**
     * Display formats in the device's default locale and time zone; they are used only from
     * UI-thread callbacks, which matters because SimpleDateFormat keeps mutable state.
     */
    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
    SimpleDateFormat tf = new SimpleDateFormat("HH:mm");

    private ImageButton btn_clear_client, btn_clear_deliveryplace, btn_clear_user, btn_clear_product, btn_clear_start, btn_clear_end;

    private SimpleCursorAdapter mAdapterClients;
    private SimpleCursorAdapter mAdapterDeliveryPlaces;

    private JsonNodeAdapter mAdapterUser;

    private SimpleCursorAdapter mAdapterProducts;

    /**
     * Cursors behind the three report lists, kept so each can be closed when a later run replaces
     * it; index i matches results[i] in LongTask.onPostExecute.
     */
    private Cursor[] listCursors = new Cursor[3];

    ViewPager viewPager;

    /**
     * Dialog from the latest showDialog call; LongTask.onPreExecute dismisses whichever one is
     * stored here.
     */
    private Dialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.report_promotion_sale, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            // The adapter reads its pages from viewPager's own children, so the field must be
            // assigned before the adapter is set and first queried.
            viewPagerAdapter adapter = new viewPagerAdapter();
            viewPager = (ViewPager) getView().findViewById(R.id.viewPager);
            // A page is torn down only when it is more than 12 positions from the current one, so
            // with up to 13 layout pages every page stays attached.
            viewPager.setOffscreenPageLimit(12);
            viewPager.setAdapter(adapter);

            // Tapping the title opens a new options dialog, so a report can be rerun with
            // different filters.
            getView().findViewById(R.id.menu_title).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.menu_title).setOnClickListener(new View.OnClickListener() {
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public void onClick(View v) {
                    showDialog();
                }
            });

            // The dialog opens at once; the report views stay empty until the user confirms a
            // filter.
            showDialog();
        } catch (Exception ex) {
            optimus.AddError("ReportPromotionSale onViewCreated", ex.getMessage(), ex);
        }
    }

    private void showDialog() {
        try {
            // A new dialog is built on every call, so earlier selections are dropped and the range
            // falls back to today 00:00 through tomorrow 00:00.
            dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.report_options);
            dialog.getWindow().setLayout(ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);

            // This report hides the txt_from_req_dept_id view; nothing in this class reads it.
            dialog.findViewById(R.id.txt_from_req_dept_id).setVisibility(View.GONE);

            lit_start_date = dialog.findViewById(R.id.env_filter_date_start);
            lit_start_time = dialog.findViewById(R.id.env_filter_time_start);

            lit_end_date = dialog.findViewById(R.id.env_filter_date_end);
            lit_end_time = dialog.findViewById(R.id.env_filter_time_end);

            txb_client = (AutoCompleteTextView) dialog.findViewById(R.id.txb_client_search);
            txb_deliveryplace = (AutoCompleteTextView) dialog.findViewById(R.id.txb_deliveryplace_search);
            txb_user = (AutoCompleteTextView) dialog.findViewById(R.id.txb_user_search);
            txb_product = (AutoCompleteTextView) dialog.findViewById(R.id.txb_item_search);

            txb_client.setDropDownBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.autocompletebox_background));
            txb_deliveryplace.setDropDownBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.autocompletebox_background));

            btn_clear_client = dialog.findViewById(R.id.btn_clear_client);
            btn_clear_deliveryplace = dialog.findViewById(R.id.btn_clear_deliveryplace);
            btn_clear_user = dialog.findViewById(R.id.btn_clear_user);
            btn_clear_product = dialog.findViewById(R.id.btn_clear_item);

            btn_clear_start = dialog.findViewById(R.id.btn_clear_start);
            btn_clear_end = dialog.findViewById(R.id.btn_clear_end);

            // Midnight of the current day. MILLISECOND is not reset, so the default millis keep
            // the sub-second part of the current time.
            calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);

            // Selected times are kept as millis in the content description
            lit_start_date.setText(df.format(new Date(calendar.getTimeInMillis())));
            lit_start_date.setContentDescription(Long.toString(calendar.getTimeInMillis()));

            lit_start_time.setText(tf.format(new Date(calendar.getTimeInMillis())));
            lit_start_time.setContentDescription(Long.toString(calendar.getTimeInMillis()));

            // The end defaults to one calendar day after the start, so with a start at 00:00
            // on day D the end is 00:00 on day D+1.
            calendar.add(Calendar.DAY_OF_MONTH, 1);

            lit_end_date.setText(df.format(new Date(calendar.getTimeInMillis())));
            lit_end_date.setContentDescription(Long.toString(calendar.getTimeInMillis()));

            lit_end_time.setText(tf.format(new Date(calendar.getTimeInMillis())));
            lit_end_time.setContentDescription(Long.toString(calendar.getTimeInMillis()));

            lit_start_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The picker opens at the date stored for this field; after the clear button
                    // has stored "0", it opens at the date of epoch millis 0 in the local time
                    // zone.
                    calendar.setTimeInMillis(Long.parseLong(view.getContentDescription().toString()));
                    DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePickerDialog view, int year, int month, int day) {
                                    // The picked day at 00:00:00; the time of day is kept in the
                                    // start time field and joined in onPreExecute. The picker is
                                    // seeded with Calendar's zero-based month and its result goes
                                    // straight back into set, so March arrives as 2 on both sides.
                                    calendar.set(year, month, day, 0, 0, 0);

                                    lit_start_date.setContentDescription(Long.toString(calendar.getTimeInMillis()));
                                    lit_start_date.setText(df.format(calendar.getTimeInMillis()));
                                }
                            },
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH)
                    );
                    datePickerDialog.show(getFragmentManager(), "");
                }
            });

            lit_end_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same flow as the start date, applied to the end date field.
                    calendar.setTimeInMillis(Long.parseLong(view.getContentDescription().toString()));
                    DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePickerDialog view, int year, int month, int day) {
                                    calendar.set(year, month, day, 0, 0, 0);

                                    lit_end_date.setContentDescription(Long.toString(calendar.getTimeInMillis()));
                                    lit_end_date.setText(df.format(calendar.getTimeInMillis()));
                                }
                            },
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH)
                    );
                    datePickerDialog.show(getFragmentManager(), "");
                }
            });

            lit_start_time.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Seeds the picker with the hour and minute of the stored millis; the date
                    // part of this value plays no role here.
                    calendar.setTimeInMillis(Long.parseLong(view.getContentDescription().toString()));
                    TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePickerDialog view, int hour, int minute, int second) {
                                    // The stored value is the start date's day with the picked
                                    // hour and minute and zero seconds, e.g. start date 05.03 and
                                    // 14:30 picked give millis for 05.03 14:30:00. onPreExecute
                                    // reads only the hour and minute back, and the picker's
                                    // seconds argument is discarded.
                                    calendar.setTimeInMillis(Long.parseLong(lit_start_date.getContentDescription().toString()));
                                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                                    calendar.set(Calendar.MINUTE, minute);
                                    calendar.set(Calendar.SECOND, 0);

                                    lit_start_time.setText(tf.format(calendar.getTimeInMillis()));
                                    lit_start_time.setContentDescription(Long.toString(calendar.getTimeInMillis()));
                                }
                            },
                            calendar.get(Calendar.HOUR_OF_DAY),
                            calendar.get(Calendar.MINUTE),
                            true
                    );
                    timePickerDialog.show(getFragmentManager(), "");
                }
            });

            lit_end_time.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    calendar.setTimeInMillis(Long.parseLong(view.getContentDescription().toString()));
                    TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePickerDialog view, int hour, int minute, int second) {
                                    // As with the start time, the value is built on the start
                                    // date's millis; onPreExecute takes only its hour and minute
                                    // and puts them on the end date, so the day stored here has no
                                    // effect on the range.
                                    calendar.setTimeInMillis(Long.parseLong(lit_start_date.getContentDescription().toString()));
                                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                                    calendar.set(Calendar.MINUTE, minute);
                                    calendar.set(Calendar.SECOND, 0);

                                    lit_end_time.setText(tf.format(calendar.getTimeInMillis()));
                                    lit_end_time.setContentDescription(Long.toString(calendar.getTimeInMillis()));
                                }
                            },
                            calendar.get(Calendar.HOUR_OF_DAY),
                            calendar.get(Calendar.MINUTE),
                            true
                    );
                    timePickerDialog.show(getFragmentManager(), "");
                }
            });

            dialog.findViewById(R.id.menu_title).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.menu_title).setOnClickListener(new View.OnClickListener() {
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public void onClick(View v) {
                    // THREAD_POOL_EXECUTOR runs the report alongside other AsyncTasks instead of
                    // queueing it on the default serial executor. Each tap creates a new LongTask
                    // whose filter fields start at 0.
                    new LongTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });

            // bindData runs before bindListeners attaches the suggestion adapters, so the preset
            // texts go in while the fields have no adapter.
            bindData();
            bindListeners();

            // Shown last, after all fields and listeners are in place.
            dialog.show();
        } catch (Exception ex) {
            optimus.AddError("ReportPromotionSale showDialog", ex.getMessage(), ex);
        }
    }

    private void bindData() {
        try {
            // getLong with default 0 skips the lookup when the argument is missing or not
            // positive; a lookup that returns null leaves the field unchanged.
            if (getArguments() != null && getArguments().getLong("ClientID", 0) > 0) {
                Client client = DL_Clients.GetByClientID(getArguments().getLong("ClientID", 0));

                if (client != null) {
                    txb_client.setText(client.Name);
                    txb_client.setContentDescription(Long.toString(client.ClientID));
                }
            }

            if (getArguments() != null && getArguments().getLong("DeliveryPlaceID", 0) > 0) {
                DeliveryPlace deliveryPlace = DL_Clients.GetByDeliveryPlaceID(getArguments().getLong("DeliveryPlaceID", 0));

                if (deliveryPlace != null) {
                    txb_deliveryplace.setText(deliveryPlace.Name);
                    txb_deliveryplace.setContentDescription(Long.toString(deliveryPlace.DeliveryPlaceID));
                }
            }
        } catch (Exception ex) {
            optimus.AddError("ReportPromotionSale bindData", ex.getMessage(), ex);
        }
    }

    private void bindListeners () {
        try {
            btn_clear_client.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Clearing the client also clears the delivery place, since delivery place
                        // suggestions are only queried under a selected client ID.
                        txb_client.setText("");
                        txb_client.setContentDescription("0");

                        txb_deliveryplace.setText("");
                        txb_deliveryplace.setContentDescription("0");
                    } catch (Exception ex) {
                        optimus.AddError("ReportPromotionSale bindListeners", ex.getMessage(), ex);
                    }
                }
            });

            btn_clear_deliveryplace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        txb_deliveryplace.setText("");
                        txb_deliveryplace.setContentDescription("0");
                    } catch (Exception ex) {
                        optimus.AddError("ReportPromotionSale bindListeners", ex.getMessage(), ex);
                    }
                }
            });

            btn_clear_user.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        txb_user.setText("");
                        txb_user.setContentDescription("0");
                    } catch (Exception ex) {
                        optimus.AddError("ReportPromotionSale bindListeners", ex.getMessage(), ex);
                    }
                }
            });

            btn_clear_product.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        txb_product.setText("");
                        txb_product.setContentDescription("0");
                    } catch (Exception ex) {
                        optimus.AddError("ReportPromotionSale bindListeners", ex.getMessage(), ex);
                    }
                }
            });

            btn_clear_start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // With "0" stored in both fields, onPreExecute parses 0 for the date and
                        // the time and the range starts at the instant of epoch millis 0.
                        lit_start_date.setContentDescription("0");
                        lit_start_date.setText("");
                        lit_start_time.setContentDescription("0");
                        lit_start_time.setText("");
                    } catch (Exception ex) {
                        optimus.AddError("ReportPromotionSale bindListeners", ex.getMessage(), ex);
                    }
                }
            });

            btn_clear_end.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The end becomes epoch millis 0 the same way once LongTask parses these
                        // fields.
                        lit_end_date.setContentDescription("0");
                        lit_end_date.setText("");
                        lit_end_time.setContentDescription("0");
                        lit_end_time.setText("");
                    } catch (Exception ex) {
                        optimus.AddError("ReportPromotionSale bindListeners", ex.getMessage(), ex);
                    }
                }
            });

            // Starts without a cursor; each filter pass returns a new one, which the adapter swaps
            // in while closing the previous one.
            mAdapterClients = new SimpleCursorAdapter(getActivity(), R.layout.search_spinner,
                    null,
                    new String[]{"name", "code", "address"},
                    new int[]{R.id.item_name, R.id.item_code, R.id.item_barcode},
                    0);
            mAdapterClients.setFilterQueryProvider(new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence constraint) {
                    try {
                        // Queries with the field's current text rather than the constraint
                        // argument. Returning null after a failure leaves the suggestion list
                        // empty.
                        return DL_Clients.GET(txb_client.getText().toString());
                    } catch (Exception ex) {
                        optimus.AddError("ReportPromotionSale mAdapterClients", ex.getMessage(), ex);
                    }
                    return null;
                }
            });

            mAdapterClients.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
                public CharSequence convertToString(android.database.Cursor cur) {
                    try {
                        // After a pick, the field's text is set to the row's name column.
                        int index = cur.getColumnIndexOrThrow("name");
                        return cur.getString(index);
                    } catch (Exception ex) {
                        optimus.AddError("ReportPromotionSale mAdapterClients", ex.getMessage(), ex);
                        return "";
                    }
                }
            });

            mAdapterDeliveryPlaces = new SimpleCursorAdapter(getActivity(), R.layout.search_spinner,
                    null,
                    new String[]{"name", "code", "address"},
                    new int[]{R.id.item_name, R.id.item_code, R.id.item_barcode},
                    0);
            mAdapterDeliveryPlaces.setFilterQueryProvider(new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence constraint) {
                    try {
                        // Suggestions need a selected client: with ID 0 nothing is queried and the
                        // list stays empty. Leading whitespace is stripped from the typed text
                        // first, so " Main" searches for "Main".
                        if (Long.parseLong(txb_client.getContentDescription().toString()) > 0)
                            return DL_Clients.Get_DeliveryPlacesByClientID(Long.parseLong(txb_client.getContentDescription().toString()), txb_deliveryplace.getText().toString().replaceAll("^\\s+", ""));
                    } catch (Exception ex) {
                        optimus.AddError("ReportPromotionSale", ex.getMessage(), ex);
                    }
                    return null;
                }
            });

            mAdapterDeliveryPlaces.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
                public CharSequence convertToString(android.database.Cursor cursor) {
                    try {
                        int index = cursor.getColumnIndexOrThrow("name");
                        return cursor.getString(index);
                    } catch (Exception ex) {
                        optimus.AddError("ReportPromotionSale", ex.getMessage(), ex);
                        return "";
                    }
                }
            });

            txb_client.setAdapter(mAdapterClients);
            // AutoCompleteTextView raises a threshold of 0 to 1, so suggestions start after the
            // first typed character.
            txb_client.setThreshold(0);
            txb_client.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                    try {
                        // id is the row ID of the chosen suggestion; DL_Clients.GET(id) maps it to
                        // the client record whose ClientID becomes the filter.
                        txb_client.setContentDescription(Long.toString(DL_Clients.GET(id).ClientID));

                        // A delivery place chosen earlier belongs to the previous client, so its
                        // text is wiped when one was selected, and its ID is reset to "0" in every
                        // case.
                        if (Long.parseLong(txb_deliveryplace.getContentDescription().toString()) > 0) {
                            txb_deliveryplace.setText("");
                        }

                        txb_deliveryplace.setContentDescription("0");

                        // Users with delivery places go straight on to that field; for others the
                        // keyboard is hidden because the client completes the selection.
                        if (optimus.currentUser.has_delivery_place)
                            txb_deliveryplace.requestFocus();
                        else
                            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                                    .hideSoftInputFromWindow(
                                            txb_client.getWindowToken(), 0);

                    } catch (NumberFormatException ex) {
                        optimus.AddError("ReportPromotionSale bindListeners", ex.getMessage(), ex);
                    }
                }
            });

            txb_deliveryplace.setAdapter(mAdapterDeliveryPlaces);
            txb_deliveryplace.setThreshold(0);
            txb_deliveryplace.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                    try {
                        // Get_DeliveryPlaceID maps the suggestion row ID to the delivery place ID
                        // that LongTask passes to the queries.
                        txb_deliveryplace.setContentDescription(Long.toString(DL_Clients.Get_DeliveryPlaceID(id)));

                        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(
                                        txb_deliveryplace.getWindowToken(), 0);
                    } catch (Exception ex) {
                        optimus.AddError("ReportPromotionSale bindListeners", ex.getMessage(), ex);
                    }
                }
            });

            mAdapterProducts = new SimpleCursorAdapter(getActivity(), R.layout.search_spinner,
                    null,
                    new String[]{"name", "code", "barcode"},
                    new int[]{R.id.item_name, R.id.item_code, R.id.item_barcode},
                    0);
            mAdapterProducts.setFilterQueryProvider(new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence constraint) {
                    try {
                        // Searches products by the typed text only; every other argument is fixed,
                        // so this search does not depend on any other field in the dialog.
                        return DL_Products.GET(txb_product.getText().toString(), false, false, 0L, 0L, 0L, false, false, 0, 0L,
                                false, false, true);
                    } catch (Exception ex) {
                        optimus.AddError("ReportPromotionSale mAdapterProducts", ex.getMessage(), ex);
                    }
                    return null;
                }
            });

            mAdapterProducts.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
                public CharSequence convertToString(android.database.Cursor cur) {
                    try {
                        int index = cur.getColumnIndexOrThrow("name");
                        return cur.getString(index);
                    } catch (Exception ex) {
                        optimus.AddError("ReportPromotionSale mAdapterProducts", ex.getMessage(), ex);
                        return "";
                    }
                }
            });

            txb_product.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                    try {
                        // GET_Product_ID_BY_id maps the suggestion row ID to the product ID used
                        // as the report filter.
                        long product_id = DL_Products.GET_Product_ID_BY_id(id);

                        txb_product.setContentDescription(Long.toString(product_id));

                        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(
                                        txb_deliveryplace.getWindowToken(), 0);


                    } catch (Exception ex) {
                        optimus.AddError("ReportPromotionSale mAdapterProducts", ex.getMessage(), ex);
                    }
                }
            });

            txb_product.setAdapter(mAdapterProducts);
            txb_product.setThreshold(0);

            // User suggestions come from the signed-in user's shared data: each OPTIMUS-USERS
            // entry whose id appears in user_list, reshaped into item_id and item_name with the
            // name upper-cased.
            ArrayNode user_collection = JsonNodeFactory.instance.arrayNode();
            List allowedUsers = optimus.mapperTemp.readValue(optimus.currentUser.data.get("shared").get("user_list").toString(), List.class);

            for (JsonNode user : optimus.currentUser.data.get("shared").get("OPTIMUS-USERS")) {
                // contains compares boxed values with equals, so a user is listed only when the
                // element type produced for user_list matches the Integer from asInt().
                if (allowedUsers.contains(user.get("id").asInt())) {
                    ObjectNode user_item = JsonNodeFactory.instance.objectNode();
                    user_item.put("item_id", user.get("id").asLong());
                    user_item.put("item_name", user.get("name").asText().toUpperCase());
                    user_collection.add(user_item);
                }
            }

            mAdapterUser = new JsonNodeAdapter(getActivity(), R.layout.search_spinner,
                    user_collection);

            txb_user.setAdapter(mAdapterUser);
            txb_user.setThreshold(0);
            txb_user.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter's item ID for the chosen position is stored as the user filter;
                    // the id argument of the callback is not used.
                    Long UserID = parent.getAdapter().getItemId(position);
                    txb_user.setContentDescription(Long.toString(UserID));
                }
            });

        } catch (Exception ex) {
            optimus.AddError("ReportPromotionSale mAdapterProducts", ex.getMessage(), ex);
        }
    }

    /**
     * Runs one report for the values in the dialog. onPreExecute reads the fields on the UI
     * thread, doInBackground queries, and onPostExecute publishes; slots 0 to 3 of the result hold
     * totals by product brand, by product, by delivery place and by date.
     */
    private class LongTask extends AsyncTask<Void, Void, Cursor[]> {

        /**
         * Filter values copied from the views in onPreExecute so the background thread touches no
         * views; a value stays 0 if an exception stops onPreExecute before it is parsed.
         */
        Long start = 0L, end = 0L, ClientID = 0L, DeliveryPlaceID = 0L, UserID = 0L, ProductID = 0L;
        Double PromotionSaleTotals = 0d;
        int PromotionSaleCount = 0, VisitCount = 0, DocumentCount = 0;

        @Override
        protected void onPreExecute() {
            // The dialog is dismissed before its fields are read; its views are still readable
            // afterwards, which the parsing below needs.
            dialog.dismiss();
            Notifications.showLoading(getActivity());
            try {
                ((TextView) getActivity().findViewById(R.id.PromotionSaleTotals)).setText("0");
                ((TextView) getActivity().findViewById(R.id.PromotionSaleCount)).setText("0");
                ((TextView) getActivity().findViewById(R.id.VisitCount)).setText("0");
                ((TextView) getActivity().findViewById(R.id.DocumentCount)).setText("0");

                // The start instant is the start date's day with the hour and minute of the start
                // time, e.g. date millis for 05.03 00:00 and time millis showing 08:30 give 05.03
                // 08:30:00.
                Calendar time = Calendar.getInstance();
                time.setTimeInMillis(Long.parseLong(lit_start_time.getContentDescription().toString()));
                calendar.setTimeInMillis(Long.parseLong(lit_start_date.getContentDescription().toString()));
                calendar.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
                calendar.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
                calendar.set(Calendar.SECOND, 0);

                start = calendar.getTimeInMillis();

                // The end instant is built the same way from the end date and end time fields.
                time.setTimeInMillis(Long.parseLong(lit_end_time.getContentDescription().toString()));
                calendar.setTimeInMillis(Long.parseLong(lit_end_date.getContentDescription().toString()));
                calendar.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
                calendar.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
                calendar.set(Calendar.SECOND, 0);

                end = calendar.getTimeInMillis();

                ClientID = Long.parseLong(txb_client.getContentDescription().toString());
                DeliveryPlaceID = Long.parseLong(txb_deliveryplace.getContentDescription().toString());
                UserID = Long.parseLong(txb_user.getContentDescription().toString());
                ProductID = Long.parseLong(txb_product.getContentDescription().toString());

            } catch (Exception ex) {
                optimus.AddError("ReportPromotionSale LongTask onPreExecute", ex.getMessage(), ex);
            }
        }

        @Override
        protected Cursor[] doInBackground(Void... params) {
            // Slot 4 is never filled. If a query throws, its slot and all later slots stay null,
            // and the totals not yet computed stay 0.
            Cursor[] cursors = new Cursor[5];
            try {
                // The same range and IDs go to every query; VisitCount and DocumentCount are not
                // given ProductID.
                Cursor ProductCursor = DL_Reports.GET_PromotionSaleTotalByProductBrand(start, end, ClientID, DeliveryPlaceID, UserID, ProductID);
                Cursor DeliveryPlaceCursor = DL_Reports.GET_PromotionSaleTotalByProduct(start, end, ClientID, DeliveryPlaceID, UserID, ProductID);
                Cursor UserCursor = DL_Reports.GET_PromotionSaleTotalByDeliveryPlace(start, end, ClientID, DeliveryPlaceID, UserID, ProductID);
                Cursor DateCursor = DL_Reports.GET_PromotionSaleTotalByDate(start, end, ClientID, DeliveryPlaceID, UserID, ProductID);

                PromotionSaleTotals = DL_Reports.GET_PromotionSaleTotal(start, end, ClientID, DeliveryPlaceID, UserID, ProductID);
                PromotionSaleCount = DL_Reports.GET_PromotionSaleCount(start, end, ClientID, DeliveryPlaceID, UserID, ProductID);

                VisitCount = DL_Reports.GetVisitCount(start, end, ClientID, DeliveryPlaceID, UserID);
                DocumentCount = DL_Reports.GetDocumentCount(start, end, ClientID, DeliveryPlaceID, UserID);

                cursors[0] = ProductCursor;
                cursors[1] = DeliveryPlaceCursor;
                cursors[2] = UserCursor;
                cursors[3] = DateCursor;

            } catch (Exception ex) {
                optimus.AddError("ReportPromotionSale LongTask doInBackground", ex.getMessage(), ex);
            }

            return cursors;
        }

        @Override
        protected void onPostExecute(Cursor... results) {
            try {
                ((TextView) getActivity().findViewById(R.id.PromotionSaleTotals)).setText(Common.GenerateFormatCurrency(PromotionSaleTotals));
                ((TextView) getActivity().findViewById(R.id.PromotionSaleCount)).setText(Integer.toString(PromotionSaleCount));
                ((TextView) getActivity().findViewById(R.id.VisitCount)).setText(Integer.toString(VisitCount));
                ((TextView) getActivity().findViewById(R.id.DocumentCount)).setText(Integer.toString(DocumentCount));

                // Slot 0 (by product brand) feeds the products list, slot 1 (by product) the
                // delivery places list and slot 2 (by delivery place) the users list; a null slot
                // leaves that list on its previous adapter.
                if (results[0] != null)
                    ((ListView) getView().findViewById(R.id.listView_PromotionSale_by_products)).setAdapter(new PromotionSaleReportAdapter(getActivity(), results[0]));

                if (results[1] != null)
                    ((ListView) getView().findViewById(R.id.listView_PromotionSale_by_DeliveryPlaces)).setAdapter(new PromotionSaleReportAdapter(getActivity(), results[1]));

                if (results[2] != null)
                    ((ListView) getView().findViewById(R.id.listView_PromotionSale_by_Users)).setAdapter(new PromotionSaleReportAdapter(getActivity(), results[2]));

                // An old cursor is closed and replaced only when a new one arrived for that list,
                // so a list kept on its old adapter keeps its cursor open.
                for (int i = 0; i < 3; i++) {
                    if (results[i] != null) {
                        if (listCursors[i] != null && !listCursors[i].isClosed()) listCursors[i].close();
                        listCursors[i] = results[i];
                    }
                }

                // The chart is redrawn only when the date query returns rows. An empty result
                // clears it, and a failed query leaves the last chart on screen.
                if (results[3] != null && results[3].getCount() > 0) {
                    LineChart chart = (LineChart) getView().findViewById(R.id.chart);

                    Description description = new Description();
                    description.setText("");
                    chart.setDescription(description);

                    // With touch off, the drag and scale settings below have no effect on user
                    // input.
                    chart.setTouchEnabled(false);

                    chart.setDragEnabled(true);
                    chart.setScaleEnabled(true);
                    chart.setPinchZoom(false);

                    chart.setDrawGridBackground(false);

                    XAxis xAxis = chart.getXAxis();
                    xAxis.setEnabled(false);

                    YAxis leftAxis = chart.getAxisLeft();
                    leftAxis.setLabelCount(5, true);
                    leftAxis.setEnabled(false);

                    YAxis rightAxis = chart.getAxisRight();
                    rightAxis.setEnabled(false);

                    List<String> xVals = new ArrayList<String>();
                    List<Entry> yVals1 = new ArrayList<Entry>();

                    // The cursor starts before its first row, so moveToNext visits each row once;
                    // each row's position becomes its x value, giving points at 0, 1, 2 in query
                    // order, with the total column as y.
                    while (results[3].moveToNext()) {
                        xVals.add(results[3].getString(results[3].getColumnIndex("doe")));
                        yVals1.add(new Entry(results[3].getPosition(), results[3].getFloat(results[3].getColumnIndex("total"))));
                    }

                    LineDataSet set1;
                    set1 = new LineDataSet(yVals1, "DataSet 1");
                    set1.setCubicIntensity(0.1f);
                    set1.setDrawFilled(true);
                    set1.setDrawCircles(false);
                    set1.setLineWidth(1.0f);
                    set1.setCircleSize(5.0f);

                    List<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
                    dataSets.add(set1);

                    LineData data = new LineData(dataSets);
                    data.setValueTextSize(9f);
                    data.setDrawValues(false);

                    chart.setData(data);

                    Legend l = chart.getLegend();
                    l.setEnabled(false);

                    // Both axes animate over 2000 ms when the new data is drawn.
                    chart.animateXY(2000, 2000);
                    chart.invalidate();
                } else if (results[3] != null) {
                    ((LineChart) getView().findViewById(R.id.chart)).clear();
                }

                // The date cursor is closed at once because its rows were copied into Entry
                // objects; unlike the list cursors, it is not kept.
                if (results[3] != null && !results[3].isClosed()) results[3].close();
                results[3] = null;

            } catch (Exception ex) {
                optimus.AddError("ReportPromotionSale LongTask onPostExecute", ex.getMessage(), ex);
            }

            // Outside the try so the loading indicator is hidden even when publishing fails.
            Notifications.hideLoading(getActivity());
        }
    }

    /**
     * Adapts the ViewPager to pages declared as its children in the layout; no views are created
     * or added.
     */
    class viewPagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            // Returns the existing child as the page key, which isViewFromObject then matches by
            // identity.
            return viewPager.getChildAt(position);
        }

        @Override
        public int getCount() {
            // The page count follows the number of children the ViewPager holds.
            return viewPager.getChildCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
