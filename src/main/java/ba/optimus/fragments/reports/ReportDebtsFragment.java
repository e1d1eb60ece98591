/*
 * Builds a debts-report screen whose form collects a start and end date and time plus an optional
 * client and delivery place, then posts them to the server and lists the result. Each date and
 * time field shows formatted text but keeps its real value as epoch milliseconds in its content
 * description, and the client and delivery place boxes keep the selected ID there the same way;
 * "0" marks a cleared value. onViewCreated wires the fields and pickers and then calls bindData
 * and bindListeners. The process button runs process(), which reads those hidden values off the
 * main thread, sends the request, and on the main thread gives the parsed rows to
 * ReportDebtsAdapter.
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
import ba.optimus.adapters.ReportDebtsAdapter;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.helpers.SpinnerAdapter;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Client;
import ba.optimus.models.DeliveryPlace;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportDebtsFragment extends BaseFragment {
    /**
     * Display format for date fields: two-digit day and month and a four-digit year, separated by
     * dots. Only the text uses it; the stored millis are what process() reads.
     */
    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * 24-hour hours and minutes for the time fields' visible text.
     */
    SimpleDateFormat tf = new SimpleDateFormat("HH:mm");
    private EditText lit_start_date;
    private EditText lit_start_time;
    private EditText lit_end_date;
    private EditText lit_end_time;
    /**
     * One Calendar is shared by every picker handler; process() uses its own. Each user reloads it from a
     * field's stored millis before use, so nothing should rely on its value between calls.
     */
    private Calendar calendar;
    private ImageButton btn_clear_client;
    private ImageButton btn_clear_deliveryplace;
    private ImageButton btn_clear_start;
    private ImageButton btn_clear_end;

    /**
     * Holds the two sort choices built in onViewCreated, with IDs 1 and 2.
     */
    private Spinner spType;
    private SimpleCursorAdapter mAdapterClients;
    public AutoCompleteTextView txb_client;

    private SimpleCursorAdapter mAdapterDeliveryPlaces;
    public AutoCompleteTextView txb_deliveryplace;
    /**
     * Backs spType with the two SpinnerItem entries in spinner_items.
     */
    private SpinnerAdapter adapter;
    private SpinnerItem[] spinner_items;

    private ListView list;

    /**
     * Adds nothing beyond the base class; all setup happens in onViewCreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_reports_debts, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Any exception in setup is logged through optimus.AddError, and the views after the
        // failing step stay unwired.
        try {
            lit_start_date = (EditText) getView().findViewById(R.id.lit_start_date);
            lit_start_time = (EditText) getView().findViewById(R.id.lit_start_time);
            lit_end_date = (EditText) getView().findViewById(R.id.lit_end_date);
            lit_end_time = (EditText) getView().findViewById(R.id.lit_end_time);
            calendar = Calendar.getInstance();

            txb_client = (AutoCompleteTextView) getView().findViewById(R.id.txb_client);
            txb_deliveryplace = (AutoCompleteTextView) getView().findViewById(R.id.txb_deliveryplace);

            txb_client.setDropDownBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.dropdown_border_bottom));
            txb_deliveryplace.setDropDownBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.dropdown_border_bottom));

            btn_clear_client = (ImageButton) getView().findViewById(R.id.btn_clear_client);
            btn_clear_deliveryplace = (ImageButton) getView().findViewById(R.id.btn_clear_deliveryplace);
            btn_clear_start = (ImageButton) getView().findViewById(R.id.btn_clear_start_date);
            btn_clear_end = (ImageButton) getView().findViewById(R.id.btn_clear_end_date);

            list = (ListView) this.getView().findViewById(R.id.list);

            spType = (Spinner) getView().findViewById(R.id.spType);
            // Item IDs 1 and 2 pair with the delivery-date and debt sort labels, in that order.
            spinner_items = new SpinnerItem[2];
            spinner_items[0] = new SpinnerItem((long) 1, getString(R.string.sort_by_deliverydate));
            spinner_items[1] = new SpinnerItem((long) 2, getString(R.string.sort_by_debt));
            adapter = new SpinnerAdapter(getActivity(), R.layout.spinner_item, spinner_items);
            spType.setAdapter(adapter);

            // Resets to now and clears hour, minute and second, so the defaults start at midnight
            // of the current day.
            calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);

            lit_start_date.setText(df.format(new Date(calendar.getTimeInMillis())));
            // The content description is the value store: process() and the pickers parse this
            // millis string, not the visible text.
            lit_start_date.setContentDescription(Long.toString(calendar.getTimeInMillis()));

            // Start time is seeded with the same millis as the start date, so it shows 00:00.
            lit_start_time.setText(tf.format(new Date(calendar.getTimeInMillis())));
            lit_start_time.setContentDescription(Long.toString(calendar.getTimeInMillis()));

            // Adds one calendar day, so the default end is midnight of the next day.
            calendar.add(Calendar.DAY_OF_MONTH, 1);

            // With the day added, a form opened on day D covers D 00:00 up to D+1 00:00; on the
            // 31st the end rolls to the 1st of the next month.
            lit_end_date.setText(df.format(new Date(calendar.getTimeInMillis())));
            lit_end_date.setContentDescription(Long.toString(calendar.getTimeInMillis()));

            lit_end_time.setText(tf.format(new Date(calendar.getTimeInMillis())));
            lit_end_time.setContentDescription(Long.toString(calendar.getTimeInMillis()));

            lit_start_date.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Loads the field's stored millis so the dialog opens on the currently chosen
                    // day. After the clear button stores "0", this opens on the day of epoch
                    // millis 0.
                    calendar.setTimeInMillis(Long.parseLong(v.getContentDescription().toString()));

                    DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                            // Month is zero-based, as DatePickerDialog delivers it and Calendar
                            // expects. Only the date field changes; the time field keeps its own
                            // value, and process() joins the two later.
                            calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                            lit_start_date.setContentDescription(Long.toString(calendar.getTimeInMillis()));
                            lit_start_date.setText(df.format(calendar.getTimeInMillis()));
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show(getFragmentManager(), "");
                }
            });

            lit_end_date.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Same seeding as the start date, reading the end date's own stored millis.
                    calendar.setTimeInMillis(Long.parseLong(v.getContentDescription().toString()));
                    DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                            // Stores midnight of the picked day; the end time field supplies the
                            // hour and minute in process().
                            calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                            lit_end_date.setContentDescription(Long.toString(calendar.getTimeInMillis()));
                            lit_end_date.setText(df.format(calendar.getTimeInMillis()));
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show(getFragmentManager(), "");
                }
            });

            lit_start_time.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Seeds the time dialog with this field's stored hour and minute; the last
                    // argument true asks for a 24-hour clock.
                    calendar.setTimeInMillis(Long.parseLong(v.getContentDescription().toString()));

                    TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePickerDialog timePickerDialog, int hour, int minute, int second) {
                            // Rebuilds from the start date's millis before applying the picked
                            // hour and minute, so the stored value is that date plus the chosen
                            // time. process() only takes the hour and minute from it.
                            calendar.setTimeInMillis(Long.parseLong(lit_start_date.getContentDescription().toString()));
                            calendar.set(Calendar.HOUR_OF_DAY, hour);
                            calendar.set(Calendar.MINUTE, minute);
                            // Seconds are zeroed to match the minute-level precision shown by tf.
                            calendar.set(Calendar.SECOND, 0);

                            lit_start_time.setText(tf.format(calendar.getTimeInMillis()));
                            lit_start_time.setContentDescription(Long.toString(calendar.getTimeInMillis()));
                        }
                    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show(getFragmentManager(), "");
                }
            });
            lit_end_time.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Seeds the dialog from the end time field's stored hour and minute.
                    calendar.setTimeInMillis(Long.parseLong(v.getContentDescription().toString()));

                    TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePickerDialog timePickerDialog, int hour, int minute, int second) {
                            // process() reads only the hour and minute of the value stored below,
                            // so the day part here does not reach the request.
                            calendar.setTimeInMillis(Long.parseLong(lit_start_date.getContentDescription().toString()));
                            calendar.set(Calendar.HOUR_OF_DAY, hour);
                            calendar.set(Calendar.MINUTE, minute);
                            calendar.set(Calendar.SECOND, 0);
                            lit_end_time.setText(tf.format(calendar.getTimeInMillis()));
                            lit_end_time.setContentDescription(Long.toString(calendar.getTimeInMillis()));
                        }
                    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show(getFragmentManager(), "");
                }
            });

            // The button is made visible here, so the report can only run once the form above is
            // wired.
            getView().findViewById(R.id.btn_process).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_process).setOnClickListener(new View.OnClickListener() {
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                public void onClick(View view) {
                    process();
                }
            });

            // bindData needs the autocomplete views found above, and bindListeners attaches
            // adapters to them, so both must run after the lookups.
            bindData();
            bindListeners();
        } catch (Exception e) {
            optimus.AddError("ReportDebts", e.getMessage(), e);
        }
    }


    /**
     * Pre-fills client and delivery place from the fragment arguments; an ID of 0 or less, or a
     * missing key, leaves the box as the layout defined it.
     */
    private void bindData() {
        try {
            // client
            if ((getArguments() != null) && (getArguments().getLong("ClientID", 0) > 0)) {
                // The argument holds a ClientID, which is looked up to show the client's name; if
                // no client is found, nothing is filled.
                Client r = ba.optimus.data.DL_Clients.GetByClientID(getArguments().getLong("ClientID", 0));
                if (r != null) {
                    txb_client.setText(r.Name);
                    // The ClientID goes into the content description, where process() and the
                    // delivery-place query read it.
                    txb_client.setContentDescription(Long.toString(r.ClientID));
                }
            }

            // delivery place
            if ((getArguments() != null) && (getArguments().getLong("DeliveryPlaceID", 0) > 0)) {
                // Delivery places are looked up by their own ID here, independent of the client
                // argument.
                DeliveryPlace d = ba.optimus.data.DL_Clients.GetByDeliveryPlaceID(getArguments().getLong("DeliveryPlaceID", 0));
                if (d != null) {
                    txb_deliveryplace.setText(d.Name);
                    txb_deliveryplace.setContentDescription(Long.toString(d.DeliveryPlaceID));
                }
            }
        } catch (Exception e) {
            optimus.AddError("ReportDebts", e.getMessage(), e);
        }
    }

    /**
     * Attaches the clear buttons and the two autocomplete adapters. Any failure while wiring is
     * logged, and later listeners in the method are then not attached.
     */
    private void bindListeners() {
        try {
            // Clearing the client also clears the delivery place, because delivery-place
            // suggestions depend on the selected ClientID.
            btn_clear_client.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        txb_client.setText("");
                        txb_client.setContentDescription("0");

                        txb_deliveryplace.setText("");
                        txb_deliveryplace.setContentDescription("0");

                        // Resets client-related fields on the shared order held by optimus when
                        // one exists; setOrder is called afterwards even when getOrder returned
                        // null.
                        if (optimus.getOrder() != null) {
                            optimus.getOrder().ItemID = 0L;
                            optimus.getOrder().OptionID = 0;
                            optimus.getOrder().client = null;
                            optimus.getOrder().delivery_place = null;
                            optimus.getOrder().PaymentMethodID = 0;
                        }
                        optimus.setOrder(optimus.getOrder());
                    } catch (Exception e) {
                        optimus.AddError("ReportDebts bindListeners", e.getMessage(), e);
                    }
                }
            });
            // Clears only the delivery place; the client selection stays.
            btn_clear_deliveryplace.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        txb_deliveryplace.setText("");
                        txb_deliveryplace.setContentDescription("0");

                        // The shared order is reset only when its OptionID equals 18; for other
                        // values it keeps its item and delivery place.
                        if (optimus.getOrder() != null && optimus.getOrder().OptionID == 18) {
                            optimus.getOrder().ItemID = 0L;
                            optimus.getOrder().OptionID = 0;
                            optimus.getOrder().delivery_place = null;
                        }
                        optimus.setOrder(optimus.getOrder());
                    } catch (Exception e) {
                        optimus.AddError("ReportDebts bindListeners", e.getMessage(), e);
                    }
                }
            });
            // Both date and time are set to "0" together. In process() a cleared pair yields 0
            // millis, because the date and time calendars then both sit at epoch 0 and copying its
            // hour and minute changes nothing.
            btn_clear_start.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        lit_start_date.setContentDescription("0");
                        lit_start_date.setText("");

                        lit_start_time.setContentDescription("0");
                        lit_start_time.setText("");
                    } catch (Exception e) {
                        optimus.AddError("ReportDebts bindListeners", e.getMessage(), e);
                    }
                }
            });
            // Same as the start clear: with end date and time both "0", process() sends end_date
            // as 0.
            btn_clear_end.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        lit_end_date.setContentDescription("0");
                        lit_end_date.setText("");

                        lit_end_time.setContentDescription("0");
                        lit_end_time.setText("");
                    } catch (Exception e) {
                        optimus.AddError("ReportDebts bindListeners", e.getMessage(), e);
                    }
                }
            });

            // Suggestion rows bind the cursor columns name, code and address to the three text
            // views of row_client, in that order.
            mAdapterClients = new SimpleCursorAdapter(getActivity(), R.layout.row_client, null, new String[]{
                    "name", "code", "address",}, new int[]{
                    R.id.row_clientname, R.id.row_clientcode, R.id.row_clientaddress,}, 0);
            mAdapterClients.setFilterQueryProvider(new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence constraint) {
                    try {
                        // Queries with the box's current trimmed text rather than the constraint
                        // argument; on failure it logs and returns null, which leaves no
                        // suggestions.
                        return ba.optimus.data.DL_Clients.GET(txb_client.getText().toString().trim());
                    } catch (Exception e) {
                        optimus.AddError("ReportDebts", e.getMessage(), e);
                        return null;
                    }
                }
            });
            mAdapterClients.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
                @Override
                public CharSequence convertToString(Cursor cursor) {
                    try {
                        // Supplies the text put into the box when a suggestion is chosen: the
                        // row's name column.
                        return cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    } catch (Exception e) {
                        optimus.AddError("ReportDebts", e.getMessage(), e);
                    }
                    return "";
                }
            });


            mAdapterDeliveryPlaces = new SimpleCursorAdapter(getActivity(), R.layout.row_client, null, new String[]{
                    "name", "code", "address",}, new int[]{
                    R.id.row_clientname, R.id.row_clientcode, R.id.row_clientaddress,}, 0);
            mAdapterDeliveryPlaces.setFilterQueryProvider(new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence constraint) {
                    try {
                        // Suggestions appear only after a client with ID greater than 0 is chosen;
                        // otherwise null is returned and the list stays empty. A content
                        // description that is not a number is caught and logged.
                        if (Long.parseLong(txb_client.getContentDescription().toString()) > 0) {
                            // Leading whitespace is removed, then the text is trimmed, before it
                            // is passed as the search term for that client's places.
                            return ba.optimus.data.DL_Clients.Get_DeliveryPlacesByClientID(Long.parseLong(txb_client.getContentDescription().toString()), txb_deliveryplace.getText().toString().replaceAll("^\\s+", "").trim());
                        }
                    } catch (Exception e) {
                        optimus.AddError("ReportDebts", e.getMessage(), e);
                    }
                    return null;
                }
            });
            mAdapterDeliveryPlaces.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
                @Override
                public CharSequence convertToString(Cursor cursor) {
                    try {
                        // As for clients, the name column becomes the text shown after a pick.
                        return cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    } catch (Exception e) {
                        optimus.AddError("ReportDebts", e.getMessage(), e);
                    }
                    return "";
                }
            });


            txb_client.setAdapter(mAdapterClients);
            txb_client.setThreshold(0);//will start working from first character
            // The id given here is the adapter row id, not the ClientID; it is resolved through
            // DL_Clients.GET(id) before being stored.
            txb_client.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        txb_client.setContentDescription(Long.toString(ba.optimus.data.DL_Clients.GET(id).ClientID));
                        // A previously chosen place belongs to the old client, so its text is
                        // cleared, and its ID is reset to "0" in every case.
                        if (Long.parseLong(txb_deliveryplace.getContentDescription().toString()) > 0) {
                            txb_deliveryplace.setText("");
                        }
                        txb_deliveryplace.setContentDescription("0");
                        // Users with delivery places are moved straight to that box; otherwise the
                        // keyboard is closed because the selection is complete.
                        if (optimus.currentUser.has_delivery_place) {
                            txb_deliveryplace.requestFocus();
                        } else {
                            ((InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(txb_client.getWindowToken(), 0);
                        }
                    } catch (NumberFormatException e) {
                        optimus.AddError("ReportDebts", e.getMessage(), e);
                    }
                }
            });

            txb_deliveryplace.setAdapter(mAdapterDeliveryPlaces);
            txb_deliveryplace.setThreshold(0);//will start working from first character
            txb_deliveryplace.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // Converts the adapter row id to the DeliveryPlaceID that process() sends,
                        // then hides the keyboard.
                        txb_deliveryplace.setContentDescription(Long.toString(ba.optimus.data.DL_Clients.Get_DeliveryPlaceID(id)));
                        ((InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(txb_deliveryplace.getWindowToken(), 0);
                    } catch (Exception e) {
                        optimus.AddError("ReportDebts", e.getMessage(), e);
                    }
                }
            });

        } catch (Exception e) {
            optimus.AddError("ReportDebts", e.getMessage(), e);
        }
    }

    /**
     * Returns early with a notification when there is no network, without showing the loading
     * indicator. Otherwise the indicator is shown and the stream below is responsible for hiding
     * it.
     */
    private void process() {
        try {
            if (!ba.optimus.helpers.Common.isNetworkAvailable()) {
                ba.optimus.helpers.Notifications.showNotification(getActivity(), "", getString(R.string.no_network_for_datarefresh), 1);
                return;
            }
            ba.optimus.helpers.Notifications.showLoading(getActivity());

            // Runs on Schedulers.io() because of subscribeOn below, so the HTTP call stays off the
            // main thread.
            Observable.fromCallable(new Callable<JsonNode>() {
                @Override
                public JsonNode call() {
                    try {
                        // Uses a local Calendar, not the shared field, so the picker handlers'
                        // calendar is left untouched.
                        final Calendar calendar = Calendar.getInstance();
                        final Calendar tmpStartTime = Calendar.getInstance();
                        tmpStartTime.setTimeInMillis(Long.parseLong(lit_start_time.getContentDescription().toString()));
                        calendar.setTimeInMillis(Long.parseLong(lit_start_date.getContentDescription().toString()));
                        // A cleared time next to a set date would otherwise take the local hour of
                        // epoch 0; zeroing it makes the start 00:00 of the chosen date.
                        if (tmpStartTime.getTimeInMillis() == 0 && calendar.getTimeInMillis() != 0) {
                            tmpStartTime.set(Calendar.HOUR_OF_DAY, 0);
                            tmpStartTime.set(Calendar.MINUTE, 0);
                        }
                        // Only the hour and minute come from the time field, so a start date of
                        // day D with a start time of 08:30 gives D 08:30:00.
                        calendar.set(Calendar.HOUR_OF_DAY, tmpStartTime.get(Calendar.HOUR_OF_DAY));
                        calendar.set(Calendar.MINUTE, tmpStartTime.get(Calendar.MINUTE));
                        calendar.set(Calendar.SECOND, 0);
                        Long startdate = calendar.getTimeInMillis();

                        final Calendar tmpEndTime = Calendar.getInstance();
                        tmpEndTime.setTimeInMillis(Long.parseLong(lit_end_time.getContentDescription().toString()));
                        // The end is built the same way, but without the zero-time fallback used
                        // for the start.
                        calendar.setTimeInMillis(Long.parseLong(lit_end_date.getContentDescription().toString()));
                        calendar.set(Calendar.HOUR_OF_DAY, tmpEndTime.get(Calendar.HOUR_OF_DAY));
                        calendar.set(Calendar.MINUTE, tmpEndTime.get(Calendar.MINUTE));
                        calendar.set(Calendar.SECOND, 0);
                        Long enddate = calendar.getTimeInMillis();

                        JSONObject postData = new JSONObject();
                        // Sent as a constant 0 with every request.
                        postData.put("doe", 0);
                        postData.put("start_date", startdate);
                        postData.put("end_date", enddate);
                        // Both IDs are parsed from the content descriptions; "0" means no client
                        // or place filter is applied.
                        postData.put("client_id", Long.parseLong(txb_client.getContentDescription().toString()));
                        postData.put("delivery_place_id", Long.parseLong(txb_deliveryplace.getContentDescription().toString()));

                        CustomHttpClient client = new CustomHttpClient();
                        JsonParser result = client.postParser(optimus.URL + "reports/GET_Reports_Debts", postData.toString());

                        // Reads the whole response into a tree so the main-thread consumer can
                        // inspect it.
                        return new ObjectMapper().readTree(result);

                    } catch (Exception e) {
                        optimus.AddError("ReportDebts call", e.getMessage(), e);
                    }
                    // On any failure an empty ObjectNode is emitted instead of an error, so the
                    // stream still completes and the completion action hides the loading
                    // indicator.
                    return JsonNodeFactory.instance.objectNode();
                }

            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<JsonNode>() {
                                   @Override
                                   public void accept(JsonNode response) throws Exception {
                                       try {
                                           if (response == null) {
                                               return;
                                           }
                                           // Only a status_code of 200 fills the list; for any
                                           // other value the current list adapter is kept.
                                           if (response.get("status_code").asInt() != 200) {
                                               return;
                                           }

                                           // The report sits in the first element of the result
                                           // array, under data. Its text is parsed again with
                                           // readTree, so data may be nested JSON or a string
                                           // holding JSON.
                                           JSONObject statusParent = new JSONArray(response.get("result").toString()).getJSONObject(0);
                                           JsonNode status = new ObjectMapper().readTree(statusParent.get("data").toString());

                                           // Each run makes a new adapter from the parsed data,
                                           // replacing the previous report in the list.
                                           ReportDebtsAdapter fillReportAdapter = new ReportDebtsAdapter(getActivity(), status);
                                           list.setAdapter(fillReportAdapter);
                                       } catch (Exception e) {
                                           optimus.AddError("ReportDebts onNext", e.getMessage(), e);
                                       }
                                   }
                               }
                            , new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable error) {
                                    // Wraps the throwable so AddError gets an Exception; only the
                                    // message is carried over.
                                    Exception e = new Exception(error.getMessage());
                                    optimus.AddError("ReportDebts", e.getMessage(), e);
                                    // The error path must hide the loading indicator itself,
                                    // because the completion action does not run after an error.
                                    ba.optimus.helpers.Notifications.hideLoading(getActivity());
                                }
                            }
                            , new Action() {
                                @Override
                                public void run() throws Exception {
                                    try {
                                        // Runs after a successful emission; exceptions from
                                        // hideLoading are ignored here.
                                        ba.optimus.helpers.Notifications.hideLoading(getActivity());
                                    } catch (Exception e) {
                                    }
                                }
                            });
        } catch (Exception e) {
            optimus.AddError("ReportDebts process", e.getMessage(), e);
        }
    }

}
