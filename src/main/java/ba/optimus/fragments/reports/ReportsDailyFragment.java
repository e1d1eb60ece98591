/*
 * Runs a filtered sales report. A full-screen dialog collects a date and time range, a route, a
 * client, a delivery place, a user and a product, then a background task queries the report data
 * layer and fills totals labels, four lists and a line chart on the fragment's pager pages. Each
 * filter value is kept as a string in its field's content description, either epoch milliseconds
 * or a record ID, with "0" meaning none; the task's onPreExecute parses these back, so every field
 * must hold a parsable number before a search. A single Calendar instance is shared by all pickers
 * and by the task, and each user of it first reloads it from a stored value. Cursors shown in the
 * lists are kept per slot, and each one is closed when a later search replaces it.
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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ba.optimus.R;
import ba.optimus.adapters.ClientsReportAdapter;
import ba.optimus.adapters.JsonNodeAdapter;
import ba.optimus.adapters.PaymentsMethodAdapter;
import ba.optimus.adapters.ProductCategoriesReportAdapter;
import ba.optimus.adapters.ProductsReportAdapter;
import ba.optimus.data.DL_Clients;
import ba.optimus.data.DL_Products;
import ba.optimus.data.DL_Reports;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.SpinnerAdapter;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Client;
import ba.optimus.models.DeliveryPlace;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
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

/**
 * Opens the filter dialog as soon as its view exists, and again from the page's search button.
 * Each opening builds a new dialog and rebinds every field.
 */
public class ReportsDailyFragment extends BaseFragment {
    /**
     * Each field shows formatted text and stores the matching epoch milliseconds as its content
     * description. The pickers and the search read that stored value, not the text.
     */
    private EditText lit_start_date, lit_start_time, lit_end_date, lit_end_time;
    private ImageButton btn_clear_client, btn_clear_deliveryplace, btn_clear_user, btn_clear_product,btn_clear_end ,btn_clear_start;
    private Dialog dialog;
    Spinner sp_route;
    SpinnerItem[] route_items;
    private SimpleCursorAdapter mAdapterClients;
    private SimpleCursorAdapter mAdapterDeliveryPlaces;
    private JsonNodeAdapter mAdapterUser;
    private SimpleCursorAdapter mAdapterProducts;
    /**
     * Each box stores the chosen record's ID as its content description, and the clear buttons
     * reset it to "0".
     */
    public AutoCompleteTextView txb_client, txb_deliveryplace, txb_user, txb_product;
    /**
     * Shared scratch calendar. The date and time listeners and LongTask.onPreExecute all overwrite
     * it, so each use first loads it from a stored millisecond value rather than relying on what
     * it last held.
     */
    private Calendar calendar;
    /**
     * Written by LongTask.doInBackground on a worker thread and read by onPostExecute on the main
     * thread. They are reset to zero at the start of each run, so a failed query leaves zero
     * rather than the last run's value.
     */
    Double OrderTotals=0.00;
    int OrderCount=0,VisitCount=0,DocumentCount=0;
    /**
     * These formats are for display only. The exact instants live in the content descriptions, so
     * text and stored value must always be set together.
     */
    SimpleDateFormat df=new SimpleDateFormat("dd.MM.yyyy");
    SimpleDateFormat tf=new SimpleDateFormat("HH:mm");
    ViewPager viewPager;
    /**
     * Holds one slot per index of the array LongTask returns. Each non-null slot keeps the cursor
     * behind a shown list so that it can be closed when a later search replaces it.
     */
    private Cursor[] shownCursors = new Cursor[5];
    @Override
    public void onCreate (Bundle savedInstanceState){super.onCreate(savedInstanceState);}
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // attachToRoot is false because the fragment machinery attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_reports_daily, container, false);
    }
    /**
     * Sets up the pager and the search button, then opens the filter dialog at once, so the user
     * picks filters before any data is shown. Any exception is logged through optimus.AddError
     * instead of failing the view.
     */
    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {

            viewPagerAdapter sectionPageAdapter = new viewPagerAdapter();
            viewPager = getView().findViewById(R.id.container);
            // A limit of 12 keeps up to 12 pages on each side of the current one attached, so the
            // layout's pages stay alive while the user swipes between them.
            viewPager.setOffscreenPageLimit(12);
            viewPager.setAdapter(sectionPageAdapter);
            getView().findViewById(R.id.btn_search).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                public void onClick(View v) {
                    showDialog();
                }
            });
            showDialog();

        } catch (Exception exception) {
            optimus.AddError("ReportsDailyFragment",exception.getMessage(),exception);
        }
    }
    /**
     * Serves the views already declared inside the ViewPager as its pages instead of inflating new
     * ones. Page n is the pager's n-th child, and the page count is its child count.
     */
    class viewPagerAdapter extends PagerAdapter {

        /**
         * Returns the existing child without adding it, because it is already inside the pager.
         * isViewFromObject then matches it by identity.
         */
        public Object instantiateItem(ViewGroup collection, int position) {
            return viewPager.getChildAt(position);
        }
        @Override
        public int getCount() {
            return viewPager.getChildCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }


    }
    /**
     * Builds the filter dialog from scratch each time. It loads routes, finds the fields, defaults
     * the range to today, wires the pickers and the search button, then calls bindData before
     * bindListeners and shows the dialog. Earlier choices other than the argument-based prefill
     * are not carried over, because every view is freshly inflated.
     */
    private void showDialog() {
        try{
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dailog_report_daily);
        Window window = dialog.getWindow();
        // The window is stretched to the full screen; this is applied after setContentView has
        // attached the layout.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        sp_route = (Spinner) dialog.findViewById(R.id.spinner_route);
        // Routes are the rows of the direction table whose user_id is the current user's id. The
        // cursor is closed once the spinner items are copied out of it.
        Cursor cur = optimus.dbHelper.get_db_readonly().rawQuery("SELECT * FROM direction WHERE user_id = " + optimus.getUser_2().id, null);
        if (cur != null) {

            // One extra slot holds the leading "-" entry, so a route's array index equals its
            // spinner position. Each row at cursor position p goes to index p + 1; for example,
            // two routes fill indices 1 and 2 of a three-item array.
            route_items = new SpinnerItem[cur.getCount() + 1];
            // Its code "0" matches LongTask's default route, so choosing "-" sends the same value
            // as making no choice.
            route_items[0] = new SpinnerItem(0L, "-", "0");
            while (cur.moveToNext())
                route_items[cur.getPosition() + 1] = new SpinnerItem(0L, cur.getString(cur.getColumnIndex("name")), cur.getString(cur.getColumnIndex("code")));


            if (route_items.length > 0) {
                SpinnerAdapter adapter = new SpinnerAdapter(getActivity(), R.layout.layout_simple_spinner, route_items);
                sp_route.setAdapter(adapter);
            } else {
                String[] t = {};
                sp_route.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, t));
            }
            cur.close();
        }
        lit_start_date = (EditText) dialog.findViewById(R.id.txb_start_date);
        lit_start_time = (EditText) dialog.findViewById(R.id.txb_start_time);
        lit_end_date = (EditText) dialog.findViewById(R.id.txb_end_date);
        lit_end_time = (EditText) dialog.findViewById(R.id.txb_end_time);
        txb_client = (AutoCompleteTextView) dialog.findViewById(R.id.txb_client);
        txb_deliveryplace = (AutoCompleteTextView) dialog.findViewById(R.id.txb_deliveryplace);
        txb_user = (AutoCompleteTextView) dialog.findViewById(R.id.txb_user);
        txb_product = (AutoCompleteTextView) dialog.findViewById(R.id.txb_product);
        // Only the client and delivery place boxes get this drop-down background; the user and
        // product boxes keep the default.
        txb_client.setDropDownBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.popup_backgroud));
        txb_deliveryplace.setDropDownBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.popup_backgroud));

        btn_clear_client = (ImageButton)dialog. findViewById(R.id.btn_clear_client);
        btn_clear_deliveryplace = (ImageButton) dialog.findViewById(R.id.btn_clear_deliveryplace);
        btn_clear_user = (ImageButton) dialog.findViewById(R.id.btn_clear_user);
        btn_clear_product = (ImageButton) dialog.findViewById(R.id.btn_clear_product);
        btn_clear_start = (ImageButton) dialog.findViewById(R.id.btn_clear_start);
        btn_clear_end = (ImageButton) dialog.findViewById(R.id.btn_clear_end);
        // The default start is today at 00:00:00 local time, shown in both the start date and the
        // start time field.
        calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);


        lit_start_date.setText(df.format(new Date(calendar.getTimeInMillis())));
        // The stored milliseconds, not the text, are what the pickers reopen on and what the
        // search parses.
        lit_start_date.setContentDescription(Long.toString(calendar.getTimeInMillis()));
        lit_start_time.setText(tf.format(new Date(calendar.getTimeInMillis())));
        lit_start_time.setContentDescription(Long.toString(calendar.getTimeInMillis()));


        // Adds one calendar day, so the default range runs from midnight today to midnight tomorrow, for
        // example 00:00 on the 5th to 00:00 on the 6th.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        lit_end_date.setText(df.format(new Date(calendar.getTimeInMillis())));
        lit_end_date.setContentDescription(Long.toString(calendar.getTimeInMillis()));

        lit_end_time.setText(tf.format(new Date(calendar.getTimeInMillis())));
        lit_end_time.setContentDescription(Long.toString(calendar.getTimeInMillis()));
        // The picker first loads the calendar from this field's stored value, so it opens on the
        // current choice. On confirm, the chosen day is stored at 00:00:00 and the time of day is
        // left to the time field.
        lit_start_date.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                calendar.setTimeInMillis(Long.parseLong(v.getContentDescription().toString()));
                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                                calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                                lit_start_date.setContentDescription(Long.toString(calendar.getTimeInMillis()));
                                lit_start_date.setText(df.format(calendar.getTimeInMillis()));
                            }
                        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show((getFragmentManager()), "");
            }
        });

        // Works like the start-date picker, but for the end of the range.
        lit_end_date.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                calendar.setTimeInMillis(Long.parseLong(v.getContentDescription().toString()));
                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                                calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                                lit_end_date.setContentDescription(Long.toString(calendar.getTimeInMillis()));
                                lit_end_date.setText(df.format(calendar.getTimeInMillis()));
                            }
                        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show((getFragmentManager()), "");
            }
        });
        // Opens on the stored hour and minute in 24-hour mode. On confirm, the calendar is
        // reloaded from the start date field, the chosen hour and minute are applied with second
        // 0, and the result is stored.
        lit_start_time.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                calendar.setTimeInMillis(Long.parseLong(v.getContentDescription().toString()));
                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                        // Reloading from the date field gives the picked time a real calendar day
                        // instead of whatever the shared calendar last held.
                        calendar.setTimeInMillis(Long.parseLong(lit_start_date.getContentDescription().toString()));
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        calendar.set(Calendar.SECOND, 0);

                        lit_start_time.setText(tf.format(calendar.getTimeInMillis()));
                        lit_start_time.setContentDescription(Long.toString(calendar.getTimeInMillis()));
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                timePickerDialog.show(getFragmentManager(), "");

            }
        });

        // On confirm, the chosen hour and minute are stored with second 0. onPreExecute later
        // takes only the hour and minute from this value and takes the day from lit_end_date.
        lit_end_time.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                calendar.setTimeInMillis(Long.parseLong(v.getContentDescription().toString()));
                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                        calendar.setTimeInMillis(Long.parseLong(lit_start_date.getContentDescription().toString()));
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        calendar.set(Calendar.SECOND, 0);

                        lit_end_time.setText(tf.format(calendar.getTimeInMillis()));
                        lit_end_time.setContentDescription(Long.toString(calendar.getTimeInMillis()));
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                timePickerDialog.show(getFragmentManager(), "");

            }
        });

        dialog.findViewById(R.id.btn_search).setVisibility(View.VISIBLE);
        // The report runs on the shared thread pool executor, so it does not queue behind other
        // AsyncTasks on the serial default executor.
        dialog.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public void onClick(View v) {
                new LongTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        // bindData runs first, so the prefilled client and delivery place text is set while those
        // boxes have no adapter attached yet.
        bindData();
        bindListeners();

        dialog.show();
    }catch(Exception exception) {
        optimus.AddError("ReportsDailyFragment showDialog", exception.getMessage(), exception);
    }
    }
    /**
     * Prefills the client and delivery place from the fragment arguments. A missing key reads as
     * 0, which fails the > 0 test and leaves that box untouched, and a lookup that returns null is
     * skipped as well.
     */
    private void bindData() {
        try {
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
        } catch (Exception exception) {
            optimus.AddError("ReportsDailyFragment bindData", exception.getMessage(), exception);
        }
    }

    /**
     * Wires the clear buttons, the autocomplete adapters and the item clicks for client, delivery
     * place, product and user. Suggestions come from cursors built on each filter pass, and a
     * chosen row's ID is written into the box's content description for the search to read.
     */
    private void bindListeners() {
        try {
            btn_clear_client.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Clearing the client also clears the delivery place, because delivery
                        // places are looked up by the selected client's ID.
                        txb_client.setText("");
                        txb_client.setContentDescription("0");
                        txb_deliveryplace.setText("");
                        txb_deliveryplace.setContentDescription("0");
                    } catch (Exception exception) {
                        optimus.AddError("ReportsDailyFragment bindListeners", exception.getMessage(), exception);
                    }
                }
            });

            btn_clear_deliveryplace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        txb_deliveryplace.setText("");
                        txb_deliveryplace.setContentDescription("0");
                    } catch (Exception exception) {
                        optimus.AddError("ReportsDailyFragment bindListeners", exception.getMessage(), exception);
                    }
                }
            });

            btn_clear_user.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        txb_user.setText("");
                        txb_user.setContentDescription("0");
                    } catch (Exception exception) {
                        optimus.AddError("ReportsDailyFragment bindListeners", exception.getMessage(), exception);
                    }
                }
            });

            btn_clear_product.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        txb_product.setText("");
                        txb_product.setContentDescription("0");
                    } catch (Exception exception) {
                        optimus.AddError("ReportsDailyFragment bindListeners", exception.getMessage(), exception);
                    }
                }
            });
            btn_clear_start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A cleared range bound stores "0", which still parses as a number in
                        // onPreExecute, so the search reads it as millisecond 0 instead of
                        // failing.
                        lit_start_date.setContentDescription("0");
                        lit_start_date.setText("");

                        lit_start_time.setContentDescription("0");
                        lit_start_time.setText("");

                    } catch (Exception exception) {
                        optimus.AddError("ReportsDailyFragment bindListeners", exception.getMessage(), exception);
                    }
                }
            });

            btn_clear_end.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        lit_end_date.setContentDescription("0");
                        lit_end_date.setText("");
                        lit_end_time.setContentDescription("0");
                        lit_end_time.setText("");
                    } catch (Exception exception) {
                        optimus.AddError("ReportsDailyFragment bindListeners", exception.getMessage(), exception);
                    }
                }
            });

            // Client suggestions show the name, code and address columns. The filter re-queries
            // DL_Clients.GET with the box's full text on each pass; a query error returns a null
            // cursor, which leaves the drop-down empty.
            mAdapterClients = new SimpleCursorAdapter(getActivity(), R.layout.autocomplete_item, null, new String[] {"name","code","address"}, new int[] {R.id.textView1,R.id.textView2,R.id.textView3}, 0);
            mAdapterClients.setFilterQueryProvider(new FilterQueryProvider() {
                public Cursor runQuery(CharSequence constraint) {
                    try {
                        return DL_Clients.GET(txb_client.getText().toString());
                    }catch (Exception ex){
                        optimus.AddError("ReportDaily",ex.getMessage(),ex);
                    }
                    return null;
                }
            });
            mAdapterClients.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
                public CharSequence convertToString(Cursor cursor) {
                    try {
                        // After a pick, the box text becomes the chosen row's name column.
                        return (cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    }catch (Exception ex){
                        optimus.AddError("ReportDaily",ex.getMessage(),ex);
                    }
                    return "";
                }
            });

            // The delivery place filter reads the client ID from the client box's content
            // description and strips leading whitespace from the typed text. An unparsable ID is
            // logged and returns null, giving no suggestions.
            mAdapterDeliveryPlaces = new SimpleCursorAdapter(getActivity(), R.layout.autocomplete_item, null, new String[] {"name","code","address"}, new int[] {R.id.textView1,R.id.textView2,R.id.textView3}, 0);
            mAdapterDeliveryPlaces.setFilterQueryProvider(new FilterQueryProvider() {
                public Cursor runQuery(CharSequence constraint) {
                    // Delivery places are only searched once a client is selected
                    try {
                        if (Long.parseLong(txb_client.getContentDescription().toString()) > 0) {
                            return DL_Clients.Get_DeliveryPlacesByClientID(Long.parseLong(txb_client.getContentDescription().toString()), txb_deliveryplace.getText().toString().replaceAll("^\\s+", ""));
                        }
                    }catch (Exception ex){
                        optimus.AddError("ReportDaily",ex.getMessage(),ex);
                    }
                    return null;
                }
            });
            mAdapterDeliveryPlaces.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
                public CharSequence convertToString(Cursor cursor) {
                    try {
                        return (cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    }catch (Exception ex){
                        optimus.AddError("ReportDaily",ex.getMessage(),ex);
                    }
                    return "";
                }
            });

            txb_client.setAdapter(mAdapterClients);
            // AutoCompleteTextView treats a threshold of 0 or less as 1, so suggestions start
            // after the first typed character.
            txb_client.setThreshold(0);
            txb_client.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // The adapter's id is the cursor row id, so DL_Clients.GET converts it
                        // into the client's ClientID before it is stored.
                        txb_client.setContentDescription(Long.toString(DL_Clients.GET(id).ClientID));
                        // A new client invalidates the old delivery place. Its text is emptied
                        // only if a place was chosen, but its stored ID is always reset to "0".
                        if (Long.parseLong(txb_deliveryplace.getContentDescription().toString()) > 0) {
                            txb_deliveryplace.setText("");
                        }
                        txb_deliveryplace.setContentDescription("0");

                        // Users who have delivery places are moved on to that box; for others the
                        // keyboard is hidden.
                        if (optimus.currentUser.has_delivery_place)
                            txb_deliveryplace.requestFocus();
                        else
                            ((InputMethodManager) getActivity().getSystemService( Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(txb_client.getWindowToken(), 0);
                    } catch (NumberFormatException exception) {
                        optimus.AddError("ReportsDailyFragment bindListeners", exception.getMessage(), exception);
                    }
                }
            });
            txb_deliveryplace.setAdapter(mAdapterDeliveryPlaces);
            txb_deliveryplace.setThreshold(0);
            txb_deliveryplace.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // The row id is converted to a DeliveryPlaceID by
                        // DL_Clients.Get_DeliveryPlaceID before it is stored.
                        txb_deliveryplace.setContentDescription(Long.toString(DL_Clients.Get_DeliveryPlaceID(id)));
                        ((InputMethodManager) getActivity().getSystemService( Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(txb_deliveryplace.getWindowToken(), 0);
                    } catch (Exception exception) {
                        optimus.AddError("ReportsDailyFragment bindListeners", exception.getMessage(), exception);
                    }
                }
            });

            // Product suggestions show the name, code and barcode columns. The filter passes the
            // typed text together with fixed flag and ID arguments to DL_Products.GET.
            mAdapterProducts = new SimpleCursorAdapter(getActivity(), R.layout.autocomplete_item, null, new String[] {"name","code","barcode"}, new int[] {R.id.textView1,R.id.textView2,R.id.textView3}, 0);
            mAdapterProducts.setFilterQueryProvider(new FilterQueryProvider() {
                public Cursor runQuery(CharSequence constraint) {
                    try {
                        return DL_Products.GET(txb_product.getText().toString(),false, false, 0L, 0L, 0L, false, false, 0, 0L, false, false, true);
                    }catch (Exception ex){
                        optimus.AddError("ReportDaily",ex.getMessage(),ex);
                    }
                    return null;
                }
            });

            mAdapterProducts.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
                public CharSequence convertToString(Cursor cursor) {
                    try {
                        return (cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    }catch (Exception ex){
                        optimus.AddError("ReportDaily",ex.getMessage(),ex);
                    }
                    return "";
                }
            });

            txb_product.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // The row id is converted to the product ID by
                        // DL_Products.GET_Product_ID_BY_id before it is stored.
                        txb_product.setContentDescription(Long.toString(DL_Products.GET_Product_ID_BY_id(id)));
                        ((InputMethodManager) getActivity().getSystemService( Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(txb_deliveryplace.getWindowToken(), 0);
                    } catch (Exception exception) {
                        optimus.AddError("ReportsDailyFragment bindListeners", exception.getMessage(), exception);
                    }
                }
            });
            txb_product.setAdapter(mAdapterProducts);
            txb_product.setThreshold(0);


            // User choices come from the current user's shared data. Only OPTIMUS-USERS entries
            // whose id appears in user_list are kept, each as a node with item_id and an
            // upper-cased item_name for JsonNodeAdapter. For example, a user_list of [3, 7] with
            // users 3, 5 and 7 gives two suggestions.
            ArrayNode user_list = JsonNodeFactory.instance.arrayNode();
            // Jackson reads JSON integers that fit in an int as Integer, so contains with the
            // boxed asInt() value matches them.
            List<Integer> ids = optimus.mapperTemp.readValue(optimus.currentUser.data.get("shared").get("user_list").toString(), List.class);
            for(JsonNode item : optimus.currentUser.data.get("shared").get("OPTIMUS-USERS")) {
                if (ids.contains(item.get("id").asInt())) {
                    ObjectNode arrayNode = JsonNodeFactory.instance.objectNode();
                    arrayNode.put("item_id", item.get("id").asLong());
                    arrayNode.put("item_name", item.get("name").asText().toUpperCase());
                    user_list.add(arrayNode);
                }
            }
            mAdapterUser = new JsonNodeAdapter(getActivity(), R.layout.autocomplete_item, user_list);
            txb_user.setAdapter(mAdapterUser);
            txb_user.setThreshold(0);
            txb_user.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The stored ID is whatever JsonNodeAdapter reports as the item id for that
                    // position.
                    Long item_id = parent.getAdapter().getItemId(position);
                    txb_user.setContentDescription(Long.toString(item_id));
                }
            });

        }catch (Exception exception){
            optimus.AddError("ReportsDailyFragment bindListeners", exception.getMessage(), exception);
        }
    }

    /**
     * Stores a new cursor in a slot and closes the one it replaces, unless it is the same cursor
     * or already closed. Callers attach the new adapter first, so a list never points at a closed
     * cursor. For example, a second search yields a new products cursor, and slot 1's old cursor
     * is closed after the products list has switched to the new one.
     */
    private void replaceShownCursor(int slot, Cursor cursor) {
        if (shownCursors[slot] != null && shownCursors[slot] != cursor && !shownCursors[slot].isClosed()) {
            shownCursors[slot].close();
        }
        shownCursors[slot] = cursor;
    }

    /**
     * Runs one report. onPreExecute reads the filters on the main thread, doInBackground runs the
     * queries, and onPostExecute fills the labels, lists and chart. Its fields start at 0L and
     * "0"; if a parse fails in onPreExecute, that filter and every filter read after it keep those
     * defaults.
     */
    private class LongTask extends AsyncTask<Void, Void, Cursor[]> {
        Long start=0L,end=0L,ClientID=0L,DeliveryPlaceID=0L,UserID=0L,ProductID=0L;
        String route="0";
        @Override
        protected void onPreExecute() {
            // The dialog is dismissed before the work starts, and the labels are zeroed so old
            // totals are not shown while loading.
            dialog.dismiss();
            Notifications.showLoading(getActivity());
            try {
                ((TextView) getActivity().findViewById(R.id.labelTotalOrder)).setText("0");
                ((TextView) getActivity().findViewById(R.id.labelOrderCount)).setText("0");
                ((TextView) getActivity().findViewById(R.id.labelVisitCount)).setText("0");
                ((TextView) getActivity().findViewById(R.id.labelDocumentCount)).setText("0");
                // The start combines two stored values: the day comes from the date field and the
                // hour and minute from the time field. For example, a date of the 5th at 00:00 and
                // a time of 14:30 give a start of the 5th at 14:30:00.
                Calendar c = Calendar.getInstance ();
                c.setTimeInMillis(Long.parseLong(lit_start_time.getContentDescription().toString()));
                calendar.setTimeInMillis(Long.parseLong(lit_start_date.getContentDescription().toString()));
                calendar.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY));
                calendar.set(Calendar.MINUTE,  c.get(Calendar.MINUTE));
                calendar.set(Calendar.SECOND, 0);
                start=calendar.getTimeInMillis();

                c.setTimeInMillis(Long.parseLong(lit_end_time.getContentDescription().toString()));
                calendar.setTimeInMillis(Long.parseLong(lit_end_date.getContentDescription().toString()));
                calendar.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY));
                calendar.set(Calendar.MINUTE,  c.get(Calendar.MINUTE));
                calendar.set(Calendar.SECOND, 0);
                end=calendar.getTimeInMillis();

                // The IDs are parsed straight from the content descriptions, so each box must hold
                // a number, with "0" as its cleared state.
                ClientID= Long.parseLong(txb_client.getContentDescription().toString());
                DeliveryPlaceID=Long.parseLong(txb_deliveryplace.getContentDescription().toString());
                UserID=Long.parseLong(txb_user.getContentDescription().toString());
                ProductID=Long.parseLong(txb_product.getContentDescription().toString());
                // route_items always contains at least the "-" entry, so the selected spinner
                // position indexes it directly.
                if(route_items.length>0)
                    route=route_items[sp_route.getSelectedItemPosition()].getCode();

            } catch (Exception exception){
                optimus.AddError("ReportsDailyFragment LongTask onPreExecute", exception.getMessage(), exception);
            }
        }

        @Override
        protected Cursor[] doInBackground(Void... params) {
            // Slot indices follow the order of the DL_Reports cursor calls below. Cursors are
            // placed only after every query has returned, so any exception yields five nulls and
            // onPostExecute leaves every list as it was.
            Cursor[] cursors=new Cursor[5];
            // Counters are reset here and then assigned in order, so any counter not yet reached
            // when a query throws stays at 0.
            OrderTotals=0.00;
            OrderCount=0;
            VisitCount=0;
            DocumentCount=0;
            try {
                Cursor c_methods=DL_Reports.GetTotalsGroupByPaymentMethods(start,end,ClientID,DeliveryPlaceID,UserID,route,ProductID);
                Cursor c_products=DL_Reports.GetOrderTotalsByProducts(start,end,ClientID,DeliveryPlaceID,UserID,route,ProductID);
                Cursor c_productCategories=DL_Reports.GetOrderTotalsByProductCategories(start,end,ClientID,DeliveryPlaceID,UserID,route,ProductID);
                Cursor c_orders=DL_Reports.GetTotalsByOrders(start,end,ClientID,DeliveryPlaceID,UserID,route,ProductID);
                Cursor c_clients=DL_Reports.GetClientList(start,end,ClientID,DeliveryPlaceID,UserID,route,ProductID);
                OrderTotals= DL_Reports.GetOrderTotals(start,end,ClientID,DeliveryPlaceID,UserID,route,ProductID);
                OrderCount= DL_Reports.GetOrderCount(start,end,ClientID,DeliveryPlaceID,UserID,route,ProductID);
                // The visit and document counts take no route or product argument, so those two
                // filters do not narrow them.
                VisitCount= DL_Reports.GetVisitCount(start,end,ClientID,DeliveryPlaceID,UserID);
                DocumentCount= DL_Reports.GetDocumentCount(start,end,ClientID,DeliveryPlaceID,UserID);

                cursors[0] =c_methods;
                cursors[1] =c_products;
                cursors[2] =c_productCategories;
                cursors[3] =c_orders;
                cursors[4] =c_clients;
            } catch (Exception exception){
                optimus.AddError("ReportsDailyFragment LongTask doInBackground", exception.getMessage(), exception);
            }
            return cursors;

        }

        /**
         * Runs on the main thread with the array from doInBackground and updates each list only
         * when its cursor is non-null. Loading is hidden after the try block, so the indicator
         * closes even when drawing fails.
         */
        @Override
        protected void onPostExecute(Cursor... result) {
            try{
                ((TextView)getActivity().findViewById(R.id.labelTotalOrder)).setText(Common.GenerateFormatCurrency(OrderTotals));
                ((TextView)getActivity().findViewById(R.id.labelOrderCount)).setText(Integer.toString(OrderCount));
                ((TextView)getActivity().findViewById(R.id.labelVisitCount)).setText(Integer.toString(VisitCount));
                ((TextView)getActivity().findViewById(R.id.labelDocumentCount)).setText(Integer.toString(DocumentCount));
                if (result[0] != null ) {
                    ((ListView) getView().findViewById(R.id.view_methods)).setAdapter(new PaymentsMethodAdapter(getActivity(), result[0]));
                    replaceShownCursor(0, result[0]);
                }
                if (result[1] != null  ) {
                    ((ListView) getView().findViewById(R.id.view_products)).setAdapter(new ProductsReportAdapter(getActivity(), result[1]));
                    replaceShownCursor(1, result[1]);
                }

                if (result[2] != null  ) {
                    ((ListView) getView().findViewById(R.id.view_product_categories)).setAdapter(new ProductCategoriesReportAdapter(getActivity(), result[2]));
                    replaceShownCursor(2, result[2]);
                }
                if (result[4] != null  ) {
                    ((ListView) getView().findViewById(R.id.view_clients)).setAdapter(new ClientsReportAdapter(getActivity(), result[4]));
                    replaceShownCursor(4, result[4]);
                }

                // The chart is redrawn only when orders exist; with no rows it is cleared.
                if (result[3] != null &&  result[3].getCount()>0  ) {
                    // Chart settings are reapplied on every run: touch is off, and both axes and
                    // the legend are hidden.
                    LineChart sales_total_lineChart = (LineChart)getView().findViewById(R.id.sales_total_lineChart);
                    sales_total_lineChart.setDescription(new Description());
                    sales_total_lineChart.setTouchEnabled(false);
                    sales_total_lineChart.setDragEnabled(true);
                    sales_total_lineChart.setScaleEnabled(true);
                    sales_total_lineChart.setPinchZoom(false);
                    sales_total_lineChart.setDrawGridBackground(false);

                    sales_total_lineChart.getDescription().setText("");
                    sales_total_lineChart.getXAxis().setEnabled(false);
                    YAxis leftAxis = sales_total_lineChart.getAxisLeft();
                    leftAxis.setLabelCount(5, true);
                    leftAxis.setEnabled(false);
                    YAxis rightAxis = sales_total_lineChart.getAxisRight();
                    rightAxis.setEnabled(false);


                    List<String> xAxisValues = new ArrayList<>();
                    List<Entry> entries = new ArrayList<>();
                    // A freshly returned cursor starts before its first row, so moveToNext visits
                    // every row. The x value is the row position and the y value is grand_total;
                    // for example, totals of 10, 25 and 5 become the points (0,10), (1,25) and
                    // (2,5).
                    while (  result[3].moveToNext()) {
                        xAxisValues.add(result[3].getString(result[3].getColumnIndex("order_date")));
                        entries.add(new Entry(result[3].getPosition(),result[3].getFloat(result[3].getColumnIndex("grand_total"))));
                    }

                    // A single filled data set is drawn, with circles and value labels turned off.
                    LineDataSet set1 = new LineDataSet(entries, "DataSet 1");
                    set1.setCubicIntensity(0.1f);
                    set1.setDrawFilled(true);
                    set1.setDrawCircles(false);
                    set1.setLineWidth(1.0f);
                    set1.setCircleSize(5f);
                    List<ILineDataSet> dataSets = new ArrayList<>();
                    dataSets.add(set1);
                    LineData data = new LineData(dataSets);
                    data.setValueTextSize(9f);
                    data.setDrawValues(false);
                    sales_total_lineChart.setData(data);
                    sales_total_lineChart.getLegend().setEnabled(false);
                    // Both axes animate over 2000 ms.
                    sales_total_lineChart.animateXY(2000, 2000);
                    sales_total_lineChart.invalidate();
                } else if (result[3] != null) {
                    ((LineChart) getView().findViewById(R.id.sales_total_lineChart)).clear();
                }

                // The orders cursor feeds only the chart, so it is closed here once its rows have
                // been read. The slot is then set to null so the array holds no closed cursor.
                if (result[3] != null && !result[3].isClosed()) {
                    result[3].close();
                }
                result[3]=null;
            } catch (Exception exception){
                optimus.AddError("ReportsDailyFragment LongTask onPostExecute", exception.getMessage(), exception);
            }
            Notifications.hideLoading(getActivity());
        }
    }
}
