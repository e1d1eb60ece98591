/*
 * Builds a sales report screen where the user picks a start and end date and time, optionally a
 * client and one of that client's delivery places, and a report type, then fetches the report from
 * the server and lists it. Each picked value is stored as a string in its field's content
 * description: epoch milliseconds for dates and times, IDs for client and delivery place, and "0"
 * after a clear. The process method reads those strings back, not the displayed text.
 * onViewCreated wires views, defaults and pickers, then calls bindData to prefill from fragment
 * arguments and bindListeners to attach clear buttons and autocomplete adapters. The request runs
 * on an RxJava IO thread, and the reply is handled on the main thread, where the spinner chooses
 * one of two returned data sets.
 */
package ba.optimus.fragments.reports;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import ba.optimus.R;
import ba.optimus.adapters.ReportSalesAdapter;
import ba.optimus.data.DL_Clients;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.SpinnerAdapter;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Client;
import ba.optimus.models.DeliveryPlace;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps almost all of its state inside the views themselves: content descriptions act as the value
 * store, and the remaining fields are view references, formatters and the spinner data.
 */
public class ReportSalesFragment extends BaseFragment {

    /**
     * Stays without an adapter until a request succeeds and returns at least two data sets, after
     * which it gets a new ReportSalesAdapter on every successful run.
     */
    private ListView list;
    /**
     * Date fields hold midnight of the picked day, while time fields hold a full timestamp of
     * which process uses only the hour and minute. The text shows the formatted value, and the
     * content description holds the milliseconds as a decimal string.
     */
    private EditText lit_start_date, lit_start_time,
            lit_end_date, lit_end_time;
    /**
     * Shared scratch calendar. Every picker and its callbacks overwrite it. Each user
     * first loads it from a stored content description, so no state carries over between uses.
     */
    private Calendar calendar;
    /**
     * Formats display text only, as two-digit day, two-digit month and four-digit year separated
     * by dots, using the device's default locale and time zone. Nothing parses this text back.
     */
    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * Uses a 24-hour pattern, matching the true flag passed to both time pickers, so 5:05 in the
     * afternoon shows as 17:05.
     */
    SimpleDateFormat tf = new SimpleDateFormat("HH:mm");

    /**
     * The content description of each box carries the chosen ID, and "0" means nothing is chosen.
     * Typed text alone does not count as a selection for the request.
     */
    public AutoCompleteTextView txb_client, txb_deliveryplace;
    private ImageButton btn_clear_client, btn_clear_deliveryplace, btn_clear_start, btn_clear_end;
    /**
     * Both adapters start with a null cursor. Their filter query providers supply a fresh cursor
     * each time the user types.
     */
    private SimpleCursorAdapter mAdapterClients, mAdapterDeliveryPlaces;
    private Spinner spType;
    private SpinnerAdapter adapter;
    /**
     * Holds two items, where position 0 has id 1 and position 1 has id 2. In process, id 1 picks
     * the first returned data set and id 2 picks the second.
     */
    private SpinnerItem[] spinner_items;

    //--------------------------------------------------------------------------------
    //---------------------------- Default Override Functions ------------------------
    //--------------------------------------------------------------------------------

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        // Adds nothing to the base behaviour; all setup happens in onViewCreated, once the view
        // exists.
        super.onCreate(savedInstanceState);
    }

    /**
     * Passes false for attachToRoot because the fragment manager adds the returned view to the
     * container itself.
     */
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle bundle)
    {return inflater.inflate(R.layout.report_sales, container, false);
    }

    @Override
    public void onViewCreated (View view, Bundle b)
    {
        // Everything below sits in one try block. An exception partway through is logged through
        // optimus.AddError, and the remaining steps are skipped, so later listeners may stay
        // unattached.
        super.onViewCreated(view, b);
        try
        {
            // getView() returns the view inflated by onCreateView, because this callback runs
            // after onCreateView has returned.
            lit_start_date = (EditText) getView().findViewById(R.id.lit_report_sales_start_date);
            lit_start_time = (EditText) getView().findViewById(R.id.lit_report_sales_start_time);
            lit_end_date = (EditText) getView().findViewById(R.id.lit_report_sales_end_date);
            lit_end_time = (EditText) getView().findViewById(R.id.lit_report_sales_end_time);
            calendar = Calendar.getInstance();

            txb_client = (AutoCompleteTextView)  getView().findViewById(R.id.lit_report_sales_client);
            txb_deliveryplace = (AutoCompleteTextView)  getView().findViewById(R.id.lit_report_sales_deliveryplace);

            // Gives both suggestion dropdowns the same white background drawable.
            txb_client.setDropDownBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bck_white_10));
            txb_deliveryplace.setDropDownBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bck_white_10));

            btn_clear_client = (ImageButton)  getView().findViewById(R.id.btn_report_sales_clear_client);
            btn_clear_deliveryplace = (ImageButton)  getView().findViewById(R.id.btn_report_sales_clear_deliveryplace);
            btn_clear_start = (ImageButton)  getView().findViewById(R.id.btn_report_sales_clear_start);
            btn_clear_end = (ImageButton)  getView().findViewById(R.id.btn_report_sales_clear_end);

            list = (ListView) getView().findViewById(R.id.lst_report_sales);

            spType = (Spinner) getView().findViewById(R.id.report_sales_spinner_type);
            // The spinner labels come from string resources. Only the numeric ids are compared in
            // process.
            spinner_items = new SpinnerItem[2];
            spinner_items[0] = new SpinnerItem(1L, getString(R.string.liter16));
            spinner_items[1] = new SpinnerItem(2L, getString(R.string.money4));
            adapter = new SpinnerAdapter(getActivity(), R.layout.spinner_row_server, spinner_items);
            spType.setAdapter(adapter);

            //set default time
            calendar = Calendar.getInstance();
            // Moves the calendar to midnight today: if it is 14:37:12 on the fifth, the calendar
            // becomes the fifth at 00:00:00.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            lit_start_date.setText(df.format(new Date(calendar.getTimeInMillis())));
            // The start date and the start time fields receive the same milliseconds, so both
            // describe the same instant until the user changes one of them.
            lit_start_date.setContentDescription(Long.toString(calendar.getTimeInMillis()));
            lit_start_time.setText(tf.format(new Date(calendar.getTimeInMillis())));
            lit_start_time.setContentDescription(Long.toString(calendar.getTimeInMillis()));

            // The end defaults to the start plus one calendar day. For example, start 05.03 00:00
            // gives end 06.03 00:00.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            lit_end_date.setText(df.format(new Date(calendar.getTimeInMillis())));
            lit_end_date.setContentDescription(Long.toString(calendar.getTimeInMillis()));
            lit_end_time.setText(tf.format(new Date(calendar.getTimeInMillis())));
            lit_end_time.setContentDescription(Long.toString(calendar.getTimeInMillis()));

            // Opens a date picker for the start date and, on confirmation, stores midnight of the
            // chosen day in both the text and the content description.
            lit_start_date.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Reloads the shared calendar from this field's stored milliseconds so the
                    // dialog opens on the day already chosen, not on whatever another picker last
                    // left in the calendar.
                    calendar.setTimeInMillis(Long.parseLong(view.getContentDescription().toString()));
                    com.wdullaer.materialdatetimepicker.date.DatePickerDialog datePickerDialog =
                            com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(
                                    new com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener()
                                    {
                                        @Override
                                        public void onDateSet(com.wdullaer.materialdatetimepicker.date.DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth)
                                        {
                                            // monthOfYear goes straight back into Calendar.set
                                            // because the dialog was seeded with Calendar.MONTH in
                                            // the same numbering. Hour, minute and second are
                                            // forced to zero, giving midnight of the picked day.
                                            calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                                            lit_start_date.setContentDescription(Long.toString(calendar.getTimeInMillis()));
                                            lit_start_date.setText(df.format(calendar.getTimeInMillis()));
                                        }
                                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    // Shows the dialog through the fragment manager with an empty tag.
                    datePickerDialog.show(getFragmentManager(), "");
                }
            });

            // Mirrors the start date handler but reads from and writes to the end date field.
            lit_end_date.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    calendar.setTimeInMillis(Long.parseLong(view.getContentDescription().toString()));
                    com.wdullaer.materialdatetimepicker.date.DatePickerDialog datePickerDialog =
                            com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(
                                    new com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener()
                                    {
                                        @Override
                                        public void onDateSet(com.wdullaer.materialdatetimepicker.date.DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth)
                                        {
                                            calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                                            lit_end_date.setContentDescription(Long.toString(calendar.getTimeInMillis()));
                                            lit_end_date.setText(df.format(calendar.getTimeInMillis()));
                                        }
                                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    datePickerDialog.show(getFragmentManager(), "");
                }
            });

            // Opens a 24-hour time picker for the start time, seeded with the hour and minute
            // stored on this field.
            lit_start_time.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The calendar is loaded here only to take the dialog's initial hour and
                    // minute. The callback reloads it before writing.
                    calendar.setTimeInMillis(Long.parseLong(view.getContentDescription().toString()));
                    TimePickerDialog timePickerDialog =
                            TimePickerDialog.newInstance(
                                    new TimePickerDialog.OnTimeSetListener()
                                    {
                                        // The seconds argument is ignored and the stored seconds
                                        // are always zero.
                                        @Override
                                        public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second)
                                        {
                                            //If date selected then use it
                                            calendar.setTimeInMillis(Long.parseLong(lit_start_date.getContentDescription().toString()));
                                            // Only the hour and minute of the loaded calendar are
                                            // replaced. For example, a start date at midnight on
                                            // the fifth plus a pick of 08:30 gives the fifth at
                                            // 08:30:00, and that is stored on the time field.
                                            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                            calendar.set(Calendar.MINUTE, minute);
                                            calendar.set(Calendar.SECOND, 0);
                                            lit_start_time.setText(tf.format(new Date(calendar.getTimeInMillis())));
                                            lit_start_time.setContentDescription(Long.toString(calendar.getTimeInMillis()));
                                        }
                                    },
                                    calendar.get(Calendar.HOUR_OF_DAY),
                                    calendar.get(Calendar.MINUTE),
                                    true);
                    timePickerDialog.show(getFragmentManager(), "");
                }
            });

            // Opens a 24-hour time picker for the end time, with its initial hour and minute taken
            // from the end time field.
            lit_end_time.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    calendar.setTimeInMillis(Long.parseLong(view.getContentDescription().toString()));
                    TimePickerDialog timePickerDialog =
                            TimePickerDialog.newInstance(
                                    new TimePickerDialog.OnTimeSetListener()
                                    {
                                        @Override
                                        public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second)
                                        {
                                            //If date selected then use it
                                            calendar.setTimeInMillis(Long.parseLong(lit_start_date.getContentDescription().toString()));
                                            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                            calendar.set(Calendar.MINUTE, minute);
                                            calendar.set(Calendar.SECOND, 0);
                                            lit_end_time.setText(tf.format(new Date(calendar.getTimeInMillis())));
                                            lit_end_time.setContentDescription(Long.toString(calendar.getTimeInMillis()));
                                        }
                                    },
                                    calendar.get(Calendar.HOUR_OF_DAY),
                                    calendar.get(Calendar.MINUTE),
                                    true);
                    timePickerDialog.show(getFragmentManager(), "");
                }
            });

            (getView().findViewById(R.id.btn_report_sales_process)).setVisibility(View.VISIBLE);
            (getView().findViewById(R.id.btn_report_sales_process)).setOnClickListener(new View.OnClickListener()
            {
                // TargetApi affects only lint checks and has no effect at run time.
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public void onClick(View view)
                {
                    // Every tap sends a new request, even if an earlier one is still running.
                    process();
                }
            });

            // bindData fills the client and delivery place boxes from the arguments, and only
            // after that does bindListeners attach the clear buttons and the autocomplete
            // adapters.
            bindData();
            bindListeners();
        }
        catch (Exception ex)
        {
            optimus.AddError("ReportSalesFragment", ex.getMessage(), ex);
        }
    }

    /**
     * Prefills the client and delivery place from the fragment arguments. The two lookups are
     * independent, so a delivery place can be filled without a client. A missing or zero ID, or a
     * lookup that returns null, leaves that box as it is.
     */
    private void bindData()
    {
        try
        {
            // getLong falls back to 0, so a missing ClientID key behaves the same as an explicit 0
            // and is skipped.
            if (getArguments() != null && getArguments().getLong("ClientID", 0) > 0)
            {
                Client client = DL_Clients.GetByClientID(getArguments().getLong("ClientID", 0));
                if (client != null)
                {
                    txb_client.setText(client.Name);
                    // Stores the ID as the selection, so the delivery place query and process see
                    // this client as chosen.
                    txb_client.setContentDescription(Long.toString(client.ClientID));
                }
            }

            if (getArguments() != null && getArguments().getLong("DeliveryPlaceID", 0) > 0)
            {
                // Reads the DeliveryPlaceID argument again for the lookup, with the same default
                // of 0 as the check above.
                DeliveryPlace delivery_place = DL_Clients.GetByDeliveryPlaceID(getArguments().getLong("DeliveryPlaceID", 0));
                if (delivery_place != null)
                {
                    txb_deliveryplace.setText(delivery_place.Name);
                    // Stores the delivery place ID, which process sends as DeliveryPlaceID.
                    txb_deliveryplace.setContentDescription(Long.toString(delivery_place.DeliveryPlaceID));
                }
            }

        }
        catch (Exception ex)
        {
            optimus.AddError("ReportSalesFragment", ex.getMessage(), ex);
        }
    }

    /**
     * Attaches the four clear buttons and the two autocomplete adapters, and handles picks from
     * each dropdown. Each handler logs its own exceptions, so a failure in one tap does not reach
     * the others.
     */
    private void bindListeners()
    {
        try
        {
            // Clearing the client also clears the delivery place, because delivery place
            // suggestions are only offered for the chosen client.
            btn_clear_client.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        txb_client.setText("");
                        txb_client.setContentDescription("0");
                        txb_deliveryplace.setText("");
                        txb_deliveryplace.setContentDescription("0");


                        // The global order is checked for null before its item, option, client,
                        // delivery place and payment method fields are reset to zero or null.
                        if (optimus.getOrder() != null)
                        {
                            optimus.getOrder().ItemID = 0L;
                            optimus.getOrder().OptionID = 0;
                            optimus.getOrder().client = null;
                            optimus.getOrder().delivery_place = null;
                            optimus.getOrder().PaymentMethodID = 0;
                        }

                        // Writes the same object back through setOrder after the reset, and also
                        // when it is null.
                        optimus.setOrder(optimus.getOrder());
                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("ReportSalesFragment bindListeners", ex.getMessage(), ex);
                    }
                }
            });

            btn_clear_deliveryplace.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        txb_deliveryplace.setText("");
                        txb_deliveryplace.setContentDescription("0");

                        // The order's item, option and delivery place are reset only when OptionID
                        // equals 18. Otherwise only the on-screen delivery place is cleared, and
                        // the order is passed back to setOrder unchanged.
                        if (optimus.getOrder() != null && optimus.getOrder().OptionID == 18)
                        {
                            optimus.getOrder().ItemID = 0L;
                            optimus.getOrder().OptionID = 0;
                            optimus.getOrder().delivery_place = null;
                        }
                        optimus.setOrder(optimus.getOrder());
                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("ReportSalesFragment bindListeners", ex.getMessage(), ex);
                    }
                }
            });

            // Sets both start values to "0", which process then parses as 0 milliseconds. The
            // start date and time pickers also open at that instant.
            btn_clear_start.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        lit_start_date.setContentDescription("0");
                        lit_start_date.setText("");
                        lit_start_time.setContentDescription("0");
                        lit_start_time.setText("");
                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("ReportSalesFragment bindListeners", ex.getMessage(), ex);
                    }
                }
            });

            // Clears the end date and time in the same way as the start, so they also parse as 0
            // milliseconds.
            btn_clear_end.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        lit_end_date.setContentDescription("0");
                        lit_end_date.setText("");
                        lit_end_time.setContentDescription("0");
                        lit_end_time.setText("");
                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("ReportSalesFragment bindListeners", ex.getMessage(), ex);
                    }
                }
            });

            //Binding Data Adapters
            mAdapterClients = new SimpleCursorAdapter(getActivity(), R.layout.item_autotext_client, null,
                    new String[]{"name", "code", "address"},
                    new int[]{R.id.item_Name, R.id.item_Code, R.id.item_Address}, 0);
            // The constraint argument is ignored: the query uses the box's current text, trimmed.
            // On an exception the error is logged and null is returned, which leaves the dropdown
            // without suggestions.
            mAdapterClients.setFilterQueryProvider(new FilterQueryProvider()
            {
                @Override
                public Cursor runQuery(CharSequence constraint)
                {
                    try
                    {
                        return DL_Clients.GET(txb_client.getText().toString().trim());

                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("ReportSalesFragment", ex.getMessage(), ex);
                    }
                    return null;
                }
            });

            // Decides what text is placed in the box when a suggestion is picked: the row's name
            // column, or an empty string if reading it fails.
            mAdapterClients.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter()
            {
                @Override
                public CharSequence convertToString(Cursor cursor)
                {
                    try
                    {
                        return cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("ReportSalesFragment", ex.getMessage(), ex);
                    }
                    return "";
                }
            });

            // Uses the same row layout and the same name, code and address columns as the client
            // adapter.
            mAdapterDeliveryPlaces = new SimpleCursorAdapter(getActivity(), R.layout.item_autotext_client, null,
                    new String[]{"name", "code", "address"},
                    new int[]{R.id.item_Name, R.id.item_Code, R.id.item_Address}, 0);
            // Queries only while a client is chosen. With no client, or an ID of "0", the method
            // returns null and no delivery places are suggested.
            mAdapterDeliveryPlaces.setFilterQueryProvider(new FilterQueryProvider()
            {
                @Override
                public Cursor runQuery(CharSequence constraint)
                {
                    try
                    {
                        // The delivery place search text loses its surrounding whitespace, so "
                        // north" is searched as "north".
                        if (Long.parseLong(txb_client.getContentDescription().toString()) > 0)
                            return DL_Clients.Get_DeliveryPlacesByClientID(Long.parseLong(txb_client.getContentDescription().toString()),
                                    txb_deliveryplace.getText().toString().replaceAll("^\\s+", "").trim());
                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("ReportSalesFragment", ex.getMessage(), ex);
                    }
                    return null;
                }
            });

            // Places the name column in the delivery place box on a pick, or an empty string on
            // failure, just as the client converter does.
            mAdapterDeliveryPlaces.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter()
            {
                @Override
                public CharSequence convertToString(Cursor cursor)
                {
                    try
                    {
                        return cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("ReportSalesFragment", ex.getMessage(), ex);
                    }
                    return "";
                }
            });

            txb_client.setAdapter(mAdapterClients);
            // Android treats a threshold of zero or less as 1, so suggestions appear once at least
            // one character has been typed.
            txb_client.setThreshold(0);
            // When a client is picked from the dropdown, its ID is stored, any previous delivery
            // place is cleared, and input moves on.
            txb_client.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    try
                    {
                        // id is the row id of the chosen cursor row. DL_Clients.GET turns it into
                        // a client, whose ClientID becomes the stored selection.
                        txb_client.setContentDescription(Long.toString(DL_Clients.GET(id).ClientID));
                        // The delivery place text is cleared only when one had actually been
                        // chosen, but its ID is always reset, because a new client makes the
                        // earlier delivery place meaningless.
                        if (Long.parseLong(txb_deliveryplace.getContentDescription().toString()) > 0)
                            txb_deliveryplace.setText("");
                        txb_deliveryplace.setContentDescription("0");
                        // If the current user has delivery places, focus moves to that box for the
                        // next pick. Otherwise the soft keyboard is hidden.
                        if (optimus.currentUser.has_delivery_place)
                            txb_deliveryplace.requestFocus();
                        else
                            ((InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE))
                                        .hideSoftInputFromWindow(txb_client.getWindowToken(), 0);
                    }
                    catch (NumberFormatException ex)
                    {
                        // Only a NumberFormatException from parsing the stored delivery place ID
                        // is caught here. Other exceptions thrown in this handler are not caught
                        // by it.
                        optimus.AddError("ReportSalesFragment bindListeners", ex.getMessage(), ex);
                    }
                }
            });

            txb_deliveryplace.setAdapter(mAdapterDeliveryPlaces);
            txb_deliveryplace.setThreshold(0);
            txb_deliveryplace.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    try
                    {
                        // Converts the picked row id into a delivery place ID through DL_Clients,
                        // then hides the keyboard.
                        txb_deliveryplace.setContentDescription(Long.toString(DL_Clients.Get_DeliveryPlaceID(id)));
                        ((InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(txb_deliveryplace.getWindowToken(), 0);

                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("ReportSalesFragment bindListeners", ex.getMessage(), ex);
                    }
                }
            });

        }
        catch (Exception ex)
        {
            optimus.AddError("ReportSalesFragment bindListeners", ex.getMessage(), ex);
        }
    }

    /**
     * Sends the report request and shows the result. With no network it shows a notice and returns
     * before any loading indicator appears. Otherwise it shows the loader, builds and posts the
     * request on an IO thread, and fills the list on the main thread. The loader is hidden in the
     * reply handler's early returns, in the error handler and in the completion action.
     */
    private void process()
    {
        try
        {
            //Check if network is available
            if (!Common.isNetworkAvailable())
            {
                Notifications.showNotification(getActivity(), "", getString(R.string.network_notAvailable), 1);
                return;
            }

            //Show loading
            Notifications.showLoading(getActivity());

            // fromCallable runs call once per subscription. subscribeOn moves that work to the IO
            // scheduler, and observeOn brings the result back to the main thread for the consumers
            // below.
            Observable.fromCallable(new Callable<JsonNode>()
                    {
                        @Override
                        public JsonNode call()
                        {
                            try
                            {
                                //Setup parameters and get request
                                Calendar tempC = Calendar.getInstance();
                                // This local calendar shadows the field, so the background thread
                                // never touches the calendar shared by the pickers.
                                Calendar calendar = Calendar.getInstance();
                                // The time is read into a separate calendar so that loading the
                                // date into the local calendar does not overwrite the hour and
                                // minute before they are copied. For example, start date 05.03
                                // 00:00 with start time 08:30 gives 05.03 08:30:00.
                                tempC.setTimeInMillis(Long.parseLong(lit_start_time.getContentDescription().toString()));

                                // The date field supplies the day. The hour and minute copied from
                                // tempC, with seconds zeroed, give the start instant.
                                calendar.setTimeInMillis(Long.parseLong(lit_start_date.getContentDescription().toString()));
                                calendar.set(Calendar.HOUR_OF_DAY, tempC.get(Calendar.HOUR_OF_DAY));
                                calendar.set(Calendar.MINUTE, tempC.get(Calendar.MINUTE));
                                calendar.set(Calendar.SECOND, 0);
                                Long startDate = calendar.getTimeInMillis();

                                // The end instant is built the same way: an end date at midnight
                                // on the sixth with an end time of 00:00 gives the sixth at
                                // 00:00:00.
                                tempC.setTimeInMillis(Long.parseLong(lit_end_time.getContentDescription().toString()));

                                calendar.setTimeInMillis(Long.parseLong(lit_end_date.getContentDescription().toString()));
                                calendar.set(Calendar.HOUR_OF_DAY, tempC.get(Calendar.HOUR_OF_DAY));
                                calendar.set(Calendar.MINUTE, tempC.get(Calendar.MINUTE));
                                calendar.set(Calendar.SECOND, 0);
                                Long endDate = calendar.getTimeInMillis();

                                JSONObject param = new JSONObject();
                                // DOE is always sent as 0. ClientID and DeliveryPlaceID are sent
                                // as 0 when nothing is chosen or after a clear.
                                param.put("DOE", 0);
                                param.put("startDate", startDate);
                                param.put("endDate", endDate);
                                param.put("ClientID", Long.parseLong(txb_client.getContentDescription().toString()));
                                param.put("DeliveryPlaceID", Long.parseLong(txb_deliveryplace.getContentDescription().toString()));
                                // Posts the JSON text to optimus.URL plus the report path, and
                                // Jackson reads the streamed reply into a tree.
                                JsonParser jp = new CustomHttpClient().postParser(optimus.URL + "reports/GET_Reports_Sales", param.toString());
                                return new ObjectMapper().readTree(jp);
                            }
                            catch (Exception ex)
                            {
                                // Any failure while reading fields, building the body or calling
                                // the server is logged here, and the method returns null.
                                optimus.AddError("ReportSalesFragment call", ex.getMessage(), ex);
                            }
                            return null;
                        }

                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<JsonNode>()
                    {
                        @Override
                        public void accept(JsonNode jNode) throws Exception
                        {
                            // Runs on the main thread. Any exception from a malformed reply is
                            // caught below and logged, and the list keeps its previous adapter.
                            try
                            {
                                //Check if gets result
                                if (jNode == null)
                                {
                                    //Hide loading
                                    Notifications.hideLoading(getActivity());
                                    return;
                                }

                                //Check if status code is correct
                                int statusCode = jNode.get("status_code").asInt();
                                // A missing status_code throws and is logged below. Any code other
                                // than 200 hides the loader and leaves the list unchanged.
                                if (statusCode != 200)
                                {
                                    //Hide loading
                                    Notifications.hideLoading(getActivity());
                                    return;
                                }

                                //Get result
                                String result = jNode.get("result").toString();
                                // The "result" node is turned back into text and reparsed as an
                                // org.json array. With fewer than two elements nothing is shown,
                                // and the completion action later hides the loader.
                                JSONArray jA = new JSONArray(result);
                                if (jA.length() > 1) {
                                    //Init ObjectMapper
                                    JSONObject jO_0 = jA.getJSONObject(0);
                                    // Only the first two elements are used, and each must have a
                                    // "data" field, which is parsed into a Jackson tree.
                                    JSONObject jO_1 = jA.getJSONObject(1);
                                    ObjectMapper mapper = new ObjectMapper();
                                    JsonNode data_0 = mapper.readTree(jO_0.get("data").toString());
                                    JsonNode data_1 = mapper.readTree(jO_1.get("data").toString());

                                    //Fill data
                                    if (data_0 != null && data_1 != null) {
                                        // If the selected spinner item has id 1, the first data
                                        // set is shown; otherwise the second is shown. The chosen
                                        // client and delivery place IDs are passed to the adapter
                                        // along with this fragment.
                                        list.setAdapter(new ReportSalesAdapter(getActivity(),
                                                (spinner_items[spType.getSelectedItemPosition()].getId() == 1 ? data_0 : data_1),
                                                ReportSalesFragment.this,
                                                Long.parseLong(txb_client.getContentDescription().toString()),
                                                Long.parseLong(txb_deliveryplace.getContentDescription().toString())));
                                    }
                                }
                            }
                            catch (Exception ex)
                            {
                                // Logs any failure while reading the reply. The completion action
                                // still hides the loader.
                                optimus.AddError("ReportSalesFragment onNext", ex.getMessage(), ex);
                            }
                        }
                    }, new Consumer<Throwable>()
                    {
                        @Override
                        public void accept(Throwable throwable)
                        {
                            // Only the throwable's message is kept when it is wrapped in a new
                            // Exception for logging. The loader is then hidden.
                            Exception ex = new Exception(throwable.getMessage());
                            optimus.AddError("ReportSalesFragment", ex.getMessage(), ex);
                            //Hide loading
                            Notifications.hideLoading(getActivity());
                        }
                    }
                    , new io.reactivex.functions.Action()
                    {
                        // For this single-value source, the completion action runs after accept,
                        // so it is where the loader is hidden on the success path. Exceptions from
                        // hiding it are swallowed.
                        @Override
                        public void run() throws Exception
                        {
                            try
                            {
                                //Hide loading
                                Notifications.hideLoading(getActivity());
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                    });
        }
        catch (Exception ex)
        {
            // Catches failures that happen while the chain is being set up, such as in the network
            // check or in showing the loader, before any background work starts.
            optimus.AddError("ReportSalesFragment process", ex.getMessage(), ex);
        }
    }

}
