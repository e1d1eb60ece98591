/*
 * Shows a dialog form that records a work activity on the app-wide record from
 * optimus.getRecord(). It prefills client, delivery place, location and contact from that record,
 * an order, launch arguments, the current visit or the proximity service, and collects start and
 * end times, project, host, note and travel order reference. onViewCreated finds the views, then
 * calls bindData (which calls setClient) and then bindListeners; setActivity reshapes the form for
 * a chosen activity id. Selected ids and timestamps live in view content descriptions, with "0"
 * meaning none. The Process task validates on the UI thread, runs server checks in the background,
 * then stores the record or keeps it open.
 */
package ba.optimus.fragments.activities;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.adapters.JsonNodeAdapter;
import ba.optimus.adapters.Locations.LocationsListAdapter;
import ba.optimus.data.DL_Activity;
import ba.optimus.data.DL_Clients;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.optimus;
import ba.optimus.helpers.spinners.SearchableSpinner;
import ba.optimus.helpers.spinners.SearchableSpinnerAdapter;
import ba.optimus.models.Activity;
import ba.optimus.models.Client;
import ba.optimus.models.DeliveryPlace;
import ba.optimus.services.ProximityService;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State passes between this form and the rest of the app through optimus.getRecord(), a single
 * shared record that every listener, setClient and the save task read and change in place rather
 * than copying.
 */
public class ActivityEditFragment extends BaseDialogFragment {

    /**
     * Decides how the screen closes after a successful save: when set, the host activity's back
     * stack is popped; when null, the host activity is finished instead.
     */
    public Fragment mFragment = null;

    //GUI ELEMENTS
    TextView lit_activity;
    /**
     * Each of these fields keeps its instant as epoch milliseconds in its content description and
     * uses its text only for display; "0" marks a cleared value. At save time the day comes from
     * the date field and the hour, minute and second come from the time field.
     */
    private EditText lit_start_date, lit_end_date, lit_start_time, lit_end_time;
    /**
     * df shows day.month.four-digit year and tf shows 24-hour hours and minutes, for example
     * 14:05; df also formats the server timestamps placed in the save task's error messages, so
     * those show the day only.
     */
    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
    SimpleDateFormat tf = new SimpleDateFormat("HH:mm");
    /**
     * btn_clear_start is hidden in onViewCreated, so only the end can be cleared from the form;
     * each button resets its pair of fields to "0" and zeros the matching time and Duration on the
     * record.
     */
    private ImageButton btn_clear_start, btn_clear_end;
    /**
     * The content description of each of these fields holds the id of the selected row (or host
     * item), set when a dropdown entry is picked and reset to "0" by the clear buttons; the save
     * task parses it with Long.parseLong, so it must stay numeric.
     */
    AutoCompleteTextView txb_client, txb_host, txb_location, txb_deliveryplace, txb_contact;
    ImageButton btn_clear_client, btn_clear_deliveryplace, btn_clear_contact, btn_clear_host, btn_clear_location;
    EditText txb_note, txb_travelorder;
    SearchableSpinner sp_project;
    /**
     * Spinner positions index this list directly; entry 0 is a "-" placeholder with id 0, so
     * leaving the spinner on it saves ProjectID 0.
     */
    ArrayList<SpinnerItem> project_items = new ArrayList<SpinnerItem>();
    SearchableSpinnerAdapter adapter_project;

    //DATA
    public Long ClientID = 0L, DeliveryPlaceID = 0L, ActivityID = 0L;
    /**
     * Scratch calendar shared by all four picker listeners; each click reloads it from the clicked
     * field's stored milliseconds before opening a picker, so no value carries over from an
     * earlier pick.
     */
    private Calendar calendar;
    /**
     * Host suggestions as objects with item_id and item_name (name upper-cased), built from the
     * user's shared hosts in bindListeners and rebuilt in setActivity when the chosen activity's
     * Reference lists hosts.
     */
    private ArrayNode host_items;

    /**
     * Returns a fragment without arguments; ClientID, DeliveryPlaceID and Action are read in
     * onViewCreated only if they are set with setArguments before the fragment is shown.
     */
    public static ActivityEditFragment newInstance() {


        return new ActivityEditFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // DarkDialogTheme with STYLE_NORMAL gives the dialog the standard frame and title area
        // with the app's dark colours.
        int Theme = R.style.DarkDialogTheme;

        setStyle(DialogFragment.STYLE_NORMAL, Theme);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_activity_edit, container, false);
    }

    /**
     * Builds the form in a fixed order: ids from arguments or the current visit, view lookup, a
     * default start of now, optional fixed times, picker listeners, the project list,
     * permission-based hiding, the activity list for an empty record, then bindData and
     * bindListeners, and finally the time-limit rule.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // All setup sits in one try block, so a failure at any step is logged through
        // optimus.AddError and leaves the later fields unwired for this showing of the dialog.
        try {
            // Launch arguments set the starting client and delivery place ids; a missing key
            // leaves the id at 0, which lets the visit fallback below apply.
            if (getArguments() != null)
                if (getArguments().get("ClientID") != null)
                    ClientID = getArguments().getLong("ClientID");

            if (getArguments() != null)
                if (getArguments().get("DeliveryPlaceID") != null)
                    DeliveryPlaceID = getArguments().getLong("DeliveryPlaceID");

            if (getArguments() != null)
                if (getArguments().get("LocationID") != null)
                    getArguments().getLong("LocationID");

            // With no id from the arguments, the client and delivery place of the current visit
            // are used when a visit with those parts is open; setClient later resolves these ids
            // through the local store.
            if (ClientID == 0 && optimus.getVisit() != null && optimus.getVisit().client != null)
                ClientID = optimus.getVisit().client.ClientID;

            if (DeliveryPlaceID == 0 && optimus.getVisit() != null && optimus.getVisit().delivery_place != null)
                DeliveryPlaceID = optimus.getVisit().delivery_place.DeliveryPlaceID;

            //GUI
            lit_activity = (TextView) getView().findViewById(R.id.lit_activity);
            // Default title only; bindData shows the record's item name for a saved activity, and
            // setActivity shows the name of the chosen activity.
            lit_activity.setText(getString(R.string.lit_activity));

            lit_start_date = (EditText) getView().findViewById(R.id.lit_start_date);
            lit_start_time = (EditText) getView().findViewById(R.id.lit_start_time);
            lit_end_date = (EditText) getView().findViewById(R.id.lit_end_date);
            lit_end_time = (EditText) getView().findViewById(R.id.lit_end_time);

            txb_client = (AutoCompleteTextView) getView().findViewById(R.id.txb_client);
            txb_deliveryplace = (AutoCompleteTextView) getView().findViewById(R.id.txb_deliveryplace);

            txb_location = (AutoCompleteTextView) getView().findViewById(R.id.txb_location);

            txb_contact = (AutoCompleteTextView) getView().findViewById(R.id.txb_contact);
            txb_host = (AutoCompleteTextView) getView().findViewById(R.id.txb_host);
            txb_client.setDropDownBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.divider_bottom_grey));
            txb_deliveryplace.setDropDownBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.divider_bottom_grey));
            txb_location.setDropDownBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.divider_bottom_grey));
            txb_contact.setDropDownBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.divider_bottom_grey));
            txb_host.setDropDownBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.divider_bottom_grey));

            btn_clear_client = (ImageButton) getView().findViewById(R.id.btn_clear_client);
            btn_clear_deliveryplace = (ImageButton) getView().findViewById(R.id.btn_clear_deliveryplace);
            btn_clear_location = (ImageButton) getView().findViewById(R.id.btn_clear_location);
            btn_clear_contact = (ImageButton) getView().findViewById(R.id.btn_clear_contact);

            btn_clear_host = (ImageButton) getView().findViewById(R.id.btn_clear_host);

            btn_clear_start = (ImageButton) getView().findViewById(R.id.btn_clear_start);
            btn_clear_end = (ImageButton) getView().findViewById(R.id.btn_clear_end);

            // Only the start clear button is hidden here, so the start can never be emptied from
            // the form while the end can be cleared through btn_clear_end.
            btn_clear_start.setVisibility(View.INVISIBLE);

            txb_note = (EditText) getView().findViewById(R.id.txb_note);
            txb_travelorder= (EditText) getView().findViewById(R.id.txb_travelorder);

            sp_project = (SearchableSpinner) getView().findViewById(R.id.sp_project);
            sp_project.setTitle(getString(R.string.lit_projects));

            // Both start fields default to now and hold the same epoch milliseconds; at 14:05 on
            // some day the date field shows that day and the time field shows 14:05.
            calendar = Calendar.getInstance();

            lit_start_date.setText(df.format(new Date(calendar.getTimeInMillis())));
            lit_start_date.setContentDescription(Long.toString(calendar.getTimeInMillis()));
            lit_start_time.setText(tf.format(new Date(calendar.getTimeInMillis())));
            lit_start_time.setContentDescription(Long.toString(calendar.getTimeInMillis()));

            // Action 1 passes fixed start_date and end_date in milliseconds; the form shows them
            // and disables the client, delivery place and host fields and their clear buttons,
            // leaving times, location, contact, note and project editable.
            if (getArguments()!=null)
                if (getArguments().get("Action")!=null)
                    if (getArguments().getInt("Action")==1)
                    {
                        Calendar dt=Calendar.getInstance();

                        dt.setTimeInMillis(getArguments().getLong("start_date"));
                        lit_start_date.setText(df.format(new Date(dt.getTimeInMillis())));
                        lit_start_date.setContentDescription(Long.toString(dt.getTimeInMillis()));
                        lit_start_time.setText(tf.format(new Date(dt.getTimeInMillis())));
                        lit_start_time.setContentDescription(Long.toString(dt.getTimeInMillis()));

                        dt.setTimeInMillis(getArguments().getLong("end_date"));
                        lit_end_date.setText(df.format(new Date(dt.getTimeInMillis())));
                        lit_end_date.setContentDescription(Long.toString(dt.getTimeInMillis()));
                        lit_end_time.setText(tf.format(new Date(dt.getTimeInMillis())));
                        lit_end_time.setContentDescription(Long.toString(dt.getTimeInMillis()));

                        btn_clear_client.setEnabled(false);
                        btn_clear_deliveryplace.setEnabled(false);
                        btn_clear_host.setEnabled(false);
                        txb_client.setEnabled(false);
                        txb_deliveryplace.setEnabled(false);
                        txb_host.setEnabled(false);
                    }


            // Picking a date keeps only the day: the calendar is moved to midnight of the chosen
            // day and that instant is stored, while the start time field keeps its own hour and
            // minute for the save step.
            lit_start_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    // Seeds the shared calendar from the field's stored milliseconds so the picker
                    // opens on the day already chosen.
                    calendar.setTimeInMillis(Long.parseLong(v.getContentDescription().toString()));

                    DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                            calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                            lit_start_date.setContentDescription(Long.toString(calendar.getTimeInMillis()));
                            lit_start_date.setText(df.format(calendar.getTimeInMillis()));


                        }
                    }
                    , calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));


                    datePickerDialog.show(getFragmentManager(), "");


                }
            });

            lit_end_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    // A cleared end date stores "0", which would open the picker at the epoch, so
                    // the current time is used as the starting point instead.
                    calendar.setTimeInMillis(Long.parseLong(v.getContentDescription().toString()));
                    if (Long.parseLong(v.getContentDescription().toString()) == 0)
                        calendar.setTimeInMillis(System.currentTimeMillis());
                    DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                            calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                            lit_end_date.setContentDescription(Long.toString(calendar.getTimeInMillis()));
                            lit_end_date.setText(df.format(calendar.getTimeInMillis()));


                        }
                    }
                    , calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));


                    datePickerDialog.show(getFragmentManager(), "");


                }
            });

            // Start time listener: the picker opens on the hour and minute already stored in the
            // time field.
            lit_start_time.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    calendar.setTimeInMillis(Long.parseLong(v.getContentDescription().toString()));

                    TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                            // The chosen hour and minute are applied to the start date's stored
                            // day with seconds zeroed; a start date at midnight of a day plus
                            // 09:30 stores that day at 09:30:00 in the time field.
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


            lit_end_time.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    calendar.setTimeInMillis(Long.parseLong(v.getContentDescription().toString()));

                    // As with the end date, a cleared end time opens the picker at the current
                    // time rather than at the epoch.
                    if (Long.parseLong(v.getContentDescription().toString()) == 0)
                        calendar.setTimeInMillis(System.currentTimeMillis());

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


            // Projects come from the local store; the cursor is closed once every row is copied
            // into project_items, so the spinner keeps no open cursor.
            Cursor c = DL_Activity.GET_Projects();
            project_items.add(new SpinnerItem(0L, "-", ""));
            while (c.moveToNext())
                project_items.add(new SpinnerItem(c.getLong(c.getColumnIndex("project_id")), c.getString(c.getColumnIndex("name"))));
            c.close();

            adapter_project = new SearchableSpinnerAdapter(getActivity(), project_items);
            sp_project.setAdapter(adapter_project);

            // User permission flags hide fields: without CLIENTS both client and delivery place
            // disappear, without HAS_DELIVERY_PLACE only the delivery place, and without LOCATIONS
            // the location field.
            if (!optimus.getUser_2().CLIENTS) {
                txb_client.setVisibility(View.GONE);
                txb_deliveryplace.setVisibility(View.GONE);
                btn_clear_client.setVisibility(View.GONE);
                btn_clear_deliveryplace.setVisibility(View.GONE);
            }

            if (!optimus.getUser_2().HAS_DELIVERY_PLACE) {
                txb_deliveryplace.setVisibility(View.GONE);
                btn_clear_deliveryplace.setVisibility(View.GONE);
            }

            if (!optimus.getUser_2().LOCATIONS) {
                txb_location.setVisibility(View.GONE);
                btn_clear_location.setVisibility(View.GONE);
            }

            // A record whose ItemID is 0 opens the activities list straight away, with this
            // fragment set as that list's fragment field.
            if ((optimus.getRecord() != null) && (optimus.getRecord().ItemID == 0)) {

                ActivitiesFragment activitiesFragment = ActivitiesFragment.newInstance();
                activitiesFragment.fragment = this;
                activitiesFragment.show(getFragmentManager(), "activitiesFragment");
            }

            // bindData fills the fields from the shared record first; bindListeners then attaches
            // the adapters, dropdown handlers and the save button.
            bindData();
            bindListeners();

            // Time editing is hidden only when the user's limits set can_change_time_in_activities
            // to false; a missing limits object or key leaves panel_time visible.
            if (optimus.getUser_2().data.get("limits") != null)
                if (optimus.getUser_2().data.get("limits").get("can_change_time_in_activities") != null)
                    if (!optimus.getUser_2().data.get("limits").get("can_change_time_in_activities").asBoolean())
                        getView().findViewById(R.id.panel_time).setVisibility(View.GONE);

        } catch (Exception ex) {
            optimus.AddError("ActivityEditFragment", ex.getMessage(), ex);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {

            // On close the shared record is dropped only when it has no start time; a record whose
            // startTime is set outlives this screen, as the save path relies on for an activity
            // left open.
            if ((optimus.getRecord() != null) && (optimus.getRecord().startTime == 0))
                optimus.setRecord(null);
        } catch (Exception ex) {
            optimus.AddError("VisitEditFragment onDestroy", ex.getMessage(), ex);
        }
    }

    /**
     * Copies the shared record into the form; with no record it returns at once and the defaults
     * from onViewCreated stay.
     */
    private void bindData() {
        try {
            if (optimus.getRecord() == null)
                return;
            setClient();

            // ActivityID is taken from the record even when it is 0; only a positive id also
            // restores the note and the activity title.
            ActivityID = optimus.getRecord().ActivityID;

            if (optimus.getRecord().ActivityID > 0) {
                txb_note.setText(optimus.getRecord().Note);

                lit_activity.setText(optimus.getRecord().ItemName);
            }

            try {
                // The record's data JSON is parsed in its own try so that a parse failure skips
                // only the contact; the first element of contacts supplies the contact's id and
                // name.
                JSONObject data = new JSONObject(optimus.getRecord().data);

                if (data.has("contacts")) {
                    // Process stores contacts as a JSON array; getString returns that array as
                    // JSON text, which is parsed again here.
                    JSONArray contacts = new JSONArray(data.getString("contacts"));
                    txb_contact.setContentDescription(((JSONObject) contacts.get(0)).getString("id"));
                    txb_contact.setText(((JSONObject) contacts.get(0)).getString("name"));
                }
            } catch (JSONException ex) {
                optimus.AddError("ActivityEditFragment", ex.getMessage(), ex);
            }
            // Keeps the keyboard closed when the dialog opens, even when setClient has moved focus
            // to a text field.
            if (getDialog() != null)
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch (Exception ex) {
            optimus.AddError("ActivityEditFragment", ex.getMessage(), ex);
        }
    }

    /**
     * Wires every handler and adapter. The autocomplete adapters query the local store through
     * DL_Clients as the text changes and read the shared record for the client, delivery place and
     * location that narrow their results.
     */
    private void bindListeners() {
        try {

            // The title doubles as a button that reopens the activities list so a different
            // activity can be chosen.
            lit_activity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivitiesFragment activitiesFragment = ActivitiesFragment.newInstance();
                    activitiesFragment.fragment = ActivityEditFragment.this;
                    activitiesFragment.show(getFragmentManager(), "activitiesFragment");
                }
            });


            btn_clear_client.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        // Clearing the client empties the delivery place, location and contact
                        // fields too, since all three are looked up under the client.
                        txb_client.setText("");
                        txb_client.setContentDescription("0");

                        txb_deliveryplace.setText("");
                        txb_deliveryplace.setContentDescription("0");

                        txb_location.setText("");
                        txb_location.setContentDescription("0");

                        txb_contact.setText("");
                        txb_contact.setContentDescription("0");

                        // The record loses its client, delivery place and location along with
                        // ItemID and OptionID, so no earlier selection reaches the save.
                        if (optimus.getRecord() != null) {
                            optimus.getRecord().OptionID = 0;
                            optimus.getRecord().ItemID = 0L;

                            optimus.getRecord().client = null;
                            optimus.getRecord().delivery_place = null;
                            optimus.getRecord().location = null;
                        }
                        optimus.setRecord(optimus.getRecord());
                    } catch (Exception ex) {
                        optimus.AddError("ActivityEditFragment bindListeners", ex.getMessage(), ex);
                    }
                }
            });

            btn_clear_deliveryplace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        txb_deliveryplace.setText("");
                        txb_deliveryplace.setContentDescription("0");

                        txb_contact.setText("");
                        txb_contact.setContentDescription("0");

                        if (optimus.getRecord() != null) {
                            // OptionID is reset only when it is 18, the value paired with a
                            // delivery place selection; ItemID keeps its value.
                            if (optimus.getRecord().OptionID == 18)
                                optimus.getRecord().OptionID = 0;
                            optimus.getRecord().delivery_place = null;
                        }
                        optimus.setRecord(optimus.getRecord());
                    } catch (Exception ex) {
                        optimus.AddError("ActivityEditFragment btn_clear_deliveryplace", ex.getMessage(), ex);
                    }
                }
            });

            btn_clear_location.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        txb_location.setText("");
                        txb_location.setContentDescription("0");

                        // Clearing the location also clears the contact, because contact
                        // suggestions are filtered by the record's location.
                        txb_contact.setText("");
                        txb_contact.setContentDescription("0");

                        if (optimus.getRecord() != null) {
                            optimus.getRecord().location = null;
                        }
                        optimus.setRecord(optimus.getRecord());
                    } catch (Exception ex) {
                        optimus.AddError("ActivityEditFragment btn_clear_location", ex.getMessage(), ex);
                    }
                }
            });

            // The contact and host clears reset only their fields; the record is untouched because
            // both values are read from the fields at save time.
            btn_clear_contact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        txb_contact.setText("");
                        txb_contact.setContentDescription("0");
                    } catch (Exception ex) {
                        optimus.AddError("ActivityEditFragment btn_clear_contact", ex.getMessage(), ex);
                    }
                }
            });

            btn_clear_host.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        txb_host.setText("");
                        txb_host.setContentDescription("0");
                    } catch (Exception ex) {
                        optimus.AddError("ActivityEditFragment btn_clear_host", ex.getMessage(), ex);
                    }
                }
            });
            btn_clear_start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Resetting the start zeros startTime and Duration on the shared record;
                        // with startTime at 0, onDestroy drops the record when the dialog closes.
                        lit_start_date.setContentDescription("0");
                        lit_start_date.setText("");


                        lit_start_time.setContentDescription("0");
                        lit_start_time.setText("");

                        optimus.getRecord().startTime = 0L;
                        optimus.getRecord().Duration = 0;
                    } catch (Exception ex) {
                        optimus.AddError("ActivityEditFragment btn_clear_contact", ex.getMessage(), ex);
                    }
                }
            });

            btn_clear_end.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Clearing the end makes the next save treat the activity as open: an end
                        // date of "0" skips the end-time block in Process, so endTime stays 0.
                        lit_end_date.setContentDescription("0");
                        lit_end_date.setText("");


                        lit_end_time.setContentDescription("0");
                        lit_end_time.setText("");

                        optimus.getRecord().endTime = 0L;
                        optimus.getRecord().Duration = 0;
                    } catch (Exception ex) {
                        optimus.AddError("ActivityEditFragment bindListeners", ex.getMessage(), ex);
                    }
                }
            });


            // Client suggestions show name, code and address; the query uses the field's current
            // text rather than the constraint argument.
            mAdapterClients = new SimpleCursorAdapter(getActivity(), R.layout.client_list_item, null,
                    new String[]{"name", "code", "address"}, new int[]{R.id.AccountName_item, R.id.AccountCode_item, R.id.AccountCity_item}, 0);

            mAdapterClients.setFilterQueryProvider(new FilterQueryProvider() {
                public Cursor runQuery(CharSequence constraint) {
                    try {
                        return DL_Clients.GET(txb_client.getText().toString()
                        );
                    } catch (Exception ex) {
                        optimus.AddError("ActivityEditFragment mAdapterClients", ex.getMessage(), ex);
                        return null;
                    }
                }
            });

            // Turns a chosen row back into the text placed in the field; a row without a name
            // column is logged and yields an empty string.
            mAdapterClients.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
                public CharSequence convertToString(Cursor cur) {
                    try {
                        return cur.getString(cur.getColumnIndexOrThrow("name"));
                    } catch (Exception ex) {
                        optimus.AddError("ActivityEditFragment bindListeners", ex.getMessage(), ex);
                        return "";
                    }
                }
            });


            mAdapterDeliveryPlaces = new SimpleCursorAdapter(getActivity(), R.layout.client_list_item, null,
                    new String[]{"name", "code", "address"}, new int[]{R.id.AccountName_item, R.id.AccountCode_item, R.id.AccountCity_item}, 0);

            mAdapterDeliveryPlaces.setFilterQueryProvider(new FilterQueryProvider() {
                public Cursor runQuery(CharSequence constraint) {
                    try {
                        // Delivery places are offered only once a client is selected, that is a
                        // content description above 0; otherwise null is returned and the list
                        // stays empty. The lookup uses the record's client, and leading spaces are
                        // stripped, so "  north" searches for "north".
                        if (Long.parseLong(txb_client.getContentDescription().toString()) > 0)
                            return DL_Clients.Get_DeliveryPlacesByClientID(optimus.getRecord().client.ClientID, txb_deliveryplace.getText().toString().replaceAll("^\\s+", "")
                            );
                    } catch (Exception ex) {
                        optimus.AddError("ActivityEditFragment bindListeners", ex.getMessage(), ex);
                    }
                    return null;
                }
            });

            mAdapterDeliveryPlaces.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
                public CharSequence convertToString(Cursor cur) {
                    try {
                        return cur.getString(cur.getColumnIndexOrThrow("name"));
                    } catch (Exception ex) {
                        optimus.AddError("ActivityEditFragment bindListeners", ex.getMessage(), ex);
                        return "";
                    }
                }
            });


            mAdapterLocations = new LocationsListAdapter(getActivity(), R.layout.client_list_item, null,
                    new String[]{"name", "code"}, new int[]{R.id.AccountName_item, R.id.AccountCode_item}, 0);

            mAdapterLocations.setFilterQueryProvider(new FilterQueryProvider() {
                public Cursor runQuery(CharSequence constraint) {
                    try {
                        // Locations are filtered by the text with leading spaces removed and by
                        // the record's client id; with no client on the record the call fails, is
                        // logged, and null means no suggestions.
                        return DL_Clients.GET_Locations(txb_location.getText().toString().replaceAll("^\\s+", "")
                                , optimus.getRecord().client.ClientID);
                    } catch (Exception ex) {
                        optimus.AddError("ActivityEditFragment bindListeners", ex.getMessage(), ex);
                        return null;
                    }
                }
            });

            mAdapterLocations.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
                public CharSequence convertToString(Cursor cur) {
                    try {
                        return cur.getString(cur.getColumnIndexOrThrow("name"));
                    } catch (Exception ex) {
                        optimus.AddError("ActivityEditFragment bindListeners", ex.getMessage(), ex);
                        return "";
                    }
                }
            });




            mAdapterContacts = new SimpleCursorAdapter(getActivity(), R.layout.client_list_item, null,
                    new String[]{"name"}, new int[]{R.id.AccountName_item}, 0);

            mAdapterContacts.setFilterQueryProvider(new FilterQueryProvider() {
                public Cursor runQuery(CharSequence constraint) {
                    try {
                        // Contacts are narrowed by whichever of client, delivery place and
                        // location the record holds, passing 0 for each missing one, plus the text
                        // trimmed on both sides.
                        return DL_Clients.GET_Contacts(optimus.getRecord().client != null ? optimus.getRecord().client.ClientID : 0L
                                , optimus.getRecord().delivery_place != null ? optimus.getRecord().delivery_place.DeliveryPlaceID : 0L
                                , optimus.getRecord().location != null ? optimus.getRecord().location.LocationID : 0L
                                , txb_contact.getText().toString().trim()
                        );
                    } catch (Exception ex) {
                        optimus.AddError("OrderEdit mAdapterContacts", ex.getMessage(), ex);
                        return null;
                    }
                }
            });

            mAdapterContacts.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
                public CharSequence convertToString(Cursor cur) {
                    try {
                        // Unlike the other converters, a missing name column here returns an empty
                        // string without logging anything.
                        return cur.getString(cur.getColumnIndexOrThrow("name"));
                    } catch (Exception ex) {
                        return "";
                    }
                }
            });

            // Hosts come from the user's shared data: each shared host with id and name becomes an
            // object with item_id and item_name, the name upper-cased, so id 7 named "Van" becomes
            // item 7 "VAN".
            host_items = optimus.mapperTemp.createArrayNode();

            if (optimus.getUser_2().data != null && optimus.getUser_2().data.get("shared") != null)
                if (optimus.getUser_2().data.get("shared").get("hosts") != null)
                    for (JsonNode jn : optimus.getUser_2().data.get("shared").get("hosts")) {
                        ObjectNode item = JsonNodeFactory.instance.objectNode();

                        item.put("item_id", jn.get("id").asLong());
                        item.put("item_name", jn.get("name").asText().toUpperCase());


                        host_items.add(item);
                    }


            mAdapterHosts = new JsonNodeAdapter(getActivity(), R.layout.client_list_item, host_items);

            txb_host.setAdapter(mAdapterHosts);
            // Threshold 0 on each autocomplete field lets its list open before any character is
            // typed.
            txb_host.setThreshold(0);


            //ON CLICK EVENT
            txb_host.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, final long id) {

                    // The stored host id comes from the adapter's getItemId for the clicked
                    // position, not from the listener's id argument.
                    Long itemId = parent.getAdapter().getItemId(position);
                    txb_host.setContentDescription(Long.toString(itemId));

                }
            });


            txb_client.setAdapter(mAdapterClients);
            txb_client.setThreshold(0);


            //ON CLICK EVENT
            txb_client.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view,
                                        int position, final long id) {
                    try {

                        // For a cursor adapter the id argument is the row's _id; the field keeps
                        // that row id while the record keeps the client loaded from it.
                        txb_client.setContentDescription(Long.toString(id));

                        txb_deliveryplace.setText("");
                        txb_deliveryplace.setContentDescription("0");

                        txb_location.setText("");
                        txb_location.setContentDescription("0");
                        optimus.getRecord().location = null;

                        txb_contact.setText("");
                        txb_contact.setContentDescription("0");


                        // The client is reloaded by row id; if none is found the field is cleared
                        // and the record keeps its earlier ItemID and OptionID, with client and
                        // location already null.
                        optimus.getRecord().client = DL_Clients.GET(id);

                        if (optimus.getRecord().client == null) {
                            txb_client.setText("");
                            txb_client.setContentDescription("0");
                            return;
                        }

                        //SET CLIENT OPTIONS
                        optimus.getRecord().OptionID = 38;
                        // OptionID 38 is paired with ItemID holding the ClientID; a delivery place
                        // picked next replaces both with 18 and the delivery place id.
                        optimus.getRecord().ItemID = optimus.getRecord().client.ClientID;

                        optimus.getRecord().delivery_place = null;
                        optimus.getRecord().location = null;
                        optimus.setRecord(optimus.getRecord());

                        //ONE DELIVERY PLACE FOUND, SET IT
                        if (optimus.currentUser.has_delivery_place) {
                            // When the client has exactly one delivery place it is filled in
                            // automatically and the keyboard closed; with none or several, focus
                            // moves to the delivery place field. The cursor is closed in both
                            // cases.
                            Cursor c = DL_Clients.Get_DeliveryPlacesByClientID(optimus.getRecord().ItemID, "");

                            if (c.getCount() == 1) {
                                if (c.moveToFirst()) {
                                    txb_deliveryplace.setContentDescription(c.getString(c.getColumnIndex("_id")));
                                    txb_deliveryplace.setText(c.getString(c.getColumnIndex("name")));

                                    optimus.getRecord().OptionID = 18;
                                    optimus.getRecord().ItemID = DL_Clients.Get_DeliveryPlaceID(c.getLong(c.getColumnIndex("_id")));
                                    optimus.getRecord().delivery_place = DL_Clients.GetByDeliveryPlaceID(optimus.getRecord().ItemID);
                                    optimus.setRecord(optimus.getRecord());

                                    InputMethodManager inputManager = (InputMethodManager) getActivity().
                                            getSystemService(Context.INPUT_METHOD_SERVICE);

                                    inputManager.hideSoftInputFromWindow(txb_deliveryplace.getWindowToken(),
                                            0);
                                }
                            } else txb_deliveryplace.requestFocus();
                            c.close();
                        } else {
                            // Users without delivery places are done once the client is chosen, so
                            // the keyboard is closed.
                            InputMethodManager inputManager = (InputMethodManager) getActivity().
                                    getSystemService(Context.INPUT_METHOD_SERVICE);

                            inputManager.hideSoftInputFromWindow(txb_client.getWindowToken(),
                                    0);
                        }

                    } catch (Exception ex) {
                        optimus.AddError("ActivityEditFragment bindListeners", ex.getMessage(), ex);
                    }
                }
            });


            txb_deliveryplace.setAdapter(mAdapterDeliveryPlaces);
            txb_deliveryplace.setThreshold(0);


            //ON CLICK EVENT
            txb_deliveryplace.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, final long id) {


                    try {
                        // The delivery place row id is converted by Get_DeliveryPlaceID into the
                        // id kept in ItemID, and the full delivery place is loaded from that
                        // converted id.
                        txb_deliveryplace.setContentDescription(Long.toString(id));


                        optimus.getRecord().OptionID = 18;

                        optimus.getRecord().ItemID = DL_Clients.Get_DeliveryPlaceID(id);
                        optimus.getRecord().delivery_place = DL_Clients.GetByDeliveryPlaceID(optimus.getRecord().ItemID);
                        optimus.setRecord(optimus.getRecord());

                        InputMethodManager inputManager = (InputMethodManager) getActivity().
                                getSystemService(Context.INPUT_METHOD_SERVICE);

                        inputManager.hideSoftInputFromWindow(txb_deliveryplace.getWindowToken(),
                                0);
                    } catch (Exception ex) {
                        optimus.AddError("ActivityEditFragment bindListeners", ex.getMessage(), ex);
                    }
                }
            });

            txb_location.setAdapter(mAdapterLocations);
            txb_location.setThreshold(0);


            //ON CLICK EVENT
            txb_location.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, final long id) {

                    try {
                        // Picking a location clears the delivery place from field and record;
                        // OptionID 31 and the LocationID are set only when the location loads,
                        // otherwise ItemID and OptionID keep their earlier values.
                        txb_location.setContentDescription(Long.toString(id));

                        txb_deliveryplace.setText("");
                        txb_deliveryplace.setContentDescription("0");

                        if (optimus.getRecord() != null) {
                            optimus.getRecord().delivery_place = null;

                            optimus.getRecord().location = DL_Clients.GET_LOCATION_BY_id(id);

                            if (optimus.getRecord().location != null) {
                                optimus.getRecord().OptionID = 31;
                                optimus.getRecord().ItemID = optimus.getRecord().location.LocationID;
                            }

                            optimus.setRecord(optimus.getRecord());

                            InputMethodManager inputManager = (InputMethodManager) getActivity().
                                    getSystemService(Context.INPUT_METHOD_SERVICE);

                            inputManager.hideSoftInputFromWindow(txb_location.getWindowToken(),
                                    0);
                        }
                    } catch (Exception ex) {
                        optimus.AddError("ActivityEditFragment bindListeners", ex.getMessage(), ex);
                    }
                }
            });


            txb_contact.setAdapter(mAdapterContacts);
            txb_contact.setThreshold(0);


            //ON CLICK EVENT
            txb_contact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, final long id) {


                    try {
                        // Only the field keeps the contact id; Process writes the contact into the
                        // record's data at save time.
                        txb_contact.setContentDescription(Long.toString(id));


                        InputMethodManager inputManager = (InputMethodManager) getActivity().
                                getSystemService(Context.INPUT_METHOD_SERVICE);

                        inputManager.hideSoftInputFromWindow(txb_contact.getWindowToken(),
                                0);


                    } catch (Exception ex) {
                        optimus.AddError("ActivityEditFragment txb_contact", ex.getMessage(), ex);
                    }
                }
            });

            getView().findViewById(R.id.fab_save).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.fab_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Each tap starts a new Process on the thread pool; the fragment's busy
                        // flag, not the task object, keeps a second save from starting while one
                        // is running.
                        new Process().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } catch (Exception ex) {
                        optimus.AddError("ActivityEditFragment", ex.getMessage(), ex);
                    }
                }
            });

        } catch (Exception ex) {
            optimus.AddError("ActivityEditFragment", ex.getMessage(), ex);
        }
    }

    /**
     * Applies a chosen activity id to the form. Negative ids -2 to -8 are handled directly with
     * fixed titles; other ids are loaded with DL_Activity.GET and configured from the activity's
     * fields and its Reference JSON.
     */
    public void setActivity(long id_activity) {
        try {
            ActivityID = id_activity;
            // The host panel starts hidden and is shown again only by the cases below.
            getView().findViewById(R.id.panel_host).setVisibility(View.GONE);

            // Ids -2 to -7 lock the end fields because the save stores them with endTime equal to
            // startTime; -8 keeps them enabled but, like the others, hides the end panel.
            if (Arrays.asList(new Long[]{-2L, -3L, -4L, -5L, -6L, -7L}).contains(ActivityID)) {
                lit_end_date.setEnabled(false);
                lit_end_time.setEnabled(false);
            }

            if (Arrays.asList(new Long[]{-2L, -3L, -4L, -5L, -6L, -7L, -8L}).contains(ActivityID)) {
                getView().findViewById(R.id.panel_end).setVisibility(View.GONE);

                if (ActivityID == -2)
                    lit_activity.setText(getString(R.string.lit_loading));
                if (ActivityID == -3)
                    lit_activity.setText(getString(R.string.lit_unloading));
                if (ActivityID == -4)
                    lit_activity.setText(getString(R.string.lit_move_start));
                if (ActivityID == -5)
                    lit_activity.setText(getString(R.string.lit_job_end));
                if (ActivityID == -6)
                    lit_activity.setText(getString(R.string.lit_break));
                if (ActivityID == -7)
                    lit_activity.setText(getString(R.string.lit_lunch));
                if (ActivityID == -8)
                    lit_activity.setText(getString(R.string.lit_waiting));
                // Ids -4 to -8 cannot be saved without a host, so the panel is shown and the last
                // used host is preselected when it is still in host_items; a host id of 0 or no
                // match leaves the field as it was.
                if (Arrays.asList(new Long[]{-4L, -5L, -6L, -7L, -8L}).contains(ActivityID)) {
                    getView().findViewById(R.id.panel_host).setVisibility(View.VISIBLE);
                    long host_id = DL_Activity.GET_last_used_host();

                    if (host_id > 0) {
                        for (JsonNode jn : host_items)
                            if (jn.get("item_id").asLong() == host_id) {
                                txb_host.setContentDescription(jn.get("item_id").asText());
                                txb_host.setText(jn.get("item_name").asText());
                                break;
                            }
                    }
                }
            } else {
                // An id not found in the store leaves the form as it was, apart from the host
                // panel hidden above.
                Activity activity = DL_Activity.GET(ActivityID);

                if (activity != null) {
                    lit_activity.setText(activity.Name);

                    if (activity.OptimusGPS_Hosts)
                        getView().findViewById(R.id.panel_host).setVisibility(View.VISIBLE);

                    // Reference is optional JSON; only its hosts object changes anything:
                    // available shows or hides the host panel, overriding OptimusGPS_Hosts, and
                    // the shared hosts list refills host_items.
                    String Reference = activity.Reference;
                    if (Reference != null && !Reference.equals("")) {
                        JsonNode reference = optimus.mapperTemp.readTree(Reference);

                        if (reference.has("hosts")) {
                            JsonNode settings = reference.get("hosts");

                            ArrayNode hosts = JsonNodeFactory.instance.arrayNode();

                            //AVAILABLE
                            if (settings.get("available").asBoolean())
                                getView().findViewById(R.id.panel_host).setVisibility(View.VISIBLE);
                            else
                                getView().findViewById(R.id.panel_host).setVisibility(View.GONE);

                            if (settings.get("just_related").asBoolean())
                                hosts = (ArrayNode) optimus.getUser_2().data.get("shared").get("hosts");
                            else
                                hosts = (ArrayNode) optimus.getUser_2().data.get("shared").get("hosts");

                            //MANDATORY
                            if (settings.get("mandatory").asBoolean()) {
                            }

                            // host_items is replaced only when the list is non-empty; each entry
                            // is converted the same way as in bindListeners, and the host adapter
                            // is then notified.
                            if (hosts != null)
                                if (hosts.size() > 0)
                                    host_items = optimus.mapperTemp.createArrayNode();

                            for (JsonNode jn : hosts) {
                                ObjectNode item = JsonNodeFactory.instance.objectNode();
                                item.put("item_id", jn.get("id").asLong());
                                item.put("item_name", jn.get("name").asText().toUpperCase());
                                host_items.add(item);
                            }

                            mAdapterHosts.notifyDataSetChanged();
                        }
                    }

                  // Activities marked with #JOB# in their description that are neither assignment
                  // nor unassignment have no end: the end panel is hidden and the save sets
                  // endTime to startTime. Every other activity re-enables the end fields and
                  // panel.
                  if (!activity.Assigment && !activity.Unassigment && activity.Description.contains("#JOB#")) {
                        lit_end_date.setEnabled(false);
                        lit_end_time.setEnabled(false);
                        getView().findViewById(R.id.panel_end).setVisibility(View.GONE);
                    } else {
                        lit_end_date.setEnabled(true);
                        lit_end_time.setEnabled(true);
                        getView().findViewById(R.id.panel_end).setVisibility(View.VISIBLE);
                    }
                }
            }

        } catch (Exception ex) {
            optimus.AddError("ActivityEditFragment setActivity", ex.getMessage(), ex);
        }
    }





    //CLIENT
    SimpleCursorAdapter mAdapterClients;
    SimpleCursorAdapter mAdapterDeliveryPlaces;
    SimpleCursorAdapter mAdapterLocations;
    JsonNodeAdapter mAdapterHosts;
    SimpleCursorAdapter mAdapterContacts;
    /**
     * Fills client, delivery place and location from the first available source and mirrors each
     * choice onto the record. Precedence: the record's own values, then the current order, then
     * the ClientID and DeliveryPlaceID from arguments or visit, then the proximity service; each
     * later source applies only while the record still has no client.
     */
    private void setClient() {
        try {
            if (optimus.getRecord() == null)
                return;

            if ((optimus.getRecord() != null) && (optimus.getRecord().client != null)) {
                // The field keeps the local row _id, while ItemID receives ClientID, so the two
                // ids are not interchangeable when reading the form back.
                txb_client.setContentDescription(Long.toString(optimus.getRecord().client._id));
                txb_client.setText(optimus.getRecord().client.Name);
            }

            if ((optimus.getRecord() != null) && (optimus.getRecord().delivery_place != null)) {
                txb_deliveryplace.setContentDescription(Long.toString(optimus.getRecord().delivery_place._id));
                txb_deliveryplace.setText(optimus.getRecord().delivery_place.Name);
            }

            if ((optimus.getRecord() != null) && (optimus.getRecord().location != null)) {
                txb_location.setContentDescription(Long.toString(optimus.getRecord().location._id));
                txb_location.setText(optimus.getRecord().location.Name);
            }

            // An order's client becomes the record's client with OptionID 38; its delivery place,
            // if any, then overrides ItemID and OptionID with the delivery place id and 18.
            if ((optimus.getRecord().client == null) && (optimus.getOrder() != null) && (optimus.getOrder().client != null)) {
                txb_client.setContentDescription(Long.toString(optimus.getOrder().client._id));
                txb_client.setText(optimus.getOrder().client.Name);

                optimus.getRecord().client = optimus.getOrder().client;
                optimus.getRecord().ItemID = optimus.getOrder().client.ClientID;
                optimus.getRecord().OptionID = 38;

                if ((optimus.getRecord().delivery_place == null) && (optimus.getOrder() != null) && (optimus.getOrder().delivery_place != null)) {
                    txb_deliveryplace.setContentDescription(Long.toString(optimus.getOrder().delivery_place._id));
                    txb_deliveryplace.setText(optimus.getOrder().delivery_place.Name);

                    optimus.getRecord().delivery_place = optimus.getOrder().delivery_place;
                    optimus.getRecord().ItemID = optimus.getOrder().delivery_place.DeliveryPlaceID;
                    optimus.getRecord().OptionID = 18;
                }
            }

            // Argument ids are resolved through the local store; a missing client leaves the
            // record without one, and the delivery place id is still looked up on its own.
            if ((optimus.getRecord().client == null) && (ClientID > 0)) {
                Client client = DL_Clients.GetByClientID(ClientID);

                if (client != null) {
                    txb_client.setContentDescription(Long.toString(client._id));
                    txb_client.setText(client.Name);

                    optimus.getRecord().client = client;
                    optimus.getRecord().ItemID = client.ClientID;
                    optimus.getRecord().OptionID = 38;
                }

                if ((optimus.getRecord().delivery_place == null) && (DeliveryPlaceID > 0)) {
                    DeliveryPlace dp = DL_Clients.GetByDeliveryPlaceID(DeliveryPlaceID);
                    if (dp != null) {
                        txb_deliveryplace.setContentDescription(Long.toString(dp._id));
                        txb_deliveryplace.setText(dp.Name);

                        optimus.getRecord().delivery_place = dp;
                        optimus.getRecord().ItemID = dp.DeliveryPlaceID;
                        optimus.getRecord().OptionID = 18;
                    }
                }
            }

            // Last fallback, used only when the record has neither client nor delivery place: the
            // delivery place matched by the proximity service, together with its client.
            if ((optimus.getRecord().client == null) && (optimus.getRecord().delivery_place == null) && (ProximityService.deliveryPlace != null)) {
                txb_client.setContentDescription(Long.toString(ProximityService.client._id));
                txb_client.setText(ProximityService.client.Name);
                optimus.getRecord().client = ProximityService.client;

                txb_deliveryplace.setContentDescription(Long.toString(ProximityService.deliveryPlace._id));
                txb_deliveryplace.setText(ProximityService.deliveryPlace.Name);

                optimus.getRecord().delivery_place = ProximityService.deliveryPlace;
                optimus.getRecord().ItemID = ProximityService.deliveryPlace.DeliveryPlaceID;
                optimus.getRecord().OptionID = 18;
            }

            //SET OPTIONS
            if (optimus.getRecord().ItemID == 0)
                txb_client.requestFocus();
            else if ((optimus.getRecord().client != null) && (optimus.getRecord().delivery_place == null) && (optimus.currentUser.has_delivery_place)) {
                // With a client but no delivery place, a client having exactly one delivery place
                // gets it assigned, the same rule as the client dropdown; otherwise focus moves to
                // the delivery place field. When ItemID is 0 the client field gets focus instead.
                Cursor c = DL_Clients.Get_DeliveryPlacesByClientID(optimus.getRecord().client.ClientID, "");

                if (c.getCount() == 1) {
                    if (c.moveToFirst()) {
                        txb_deliveryplace.setContentDescription(c.getString(c.getColumnIndex("_id")));
                        txb_deliveryplace.setText(c.getString(c.getColumnIndex("name")));

                        optimus.getRecord().ItemID = DL_Clients.Get_DeliveryPlaceID(c.getLong(c.getColumnIndex("_id")));
                        optimus.getRecord().delivery_place = DL_Clients.GetByDeliveryPlaceID(optimus.getRecord().ItemID);
                        optimus.getRecord().OptionID = 18;
                        optimus.setRecord(optimus.getRecord());

                        InputMethodManager inputManager = (InputMethodManager) getActivity().
                                getSystemService(Context.INPUT_METHOD_SERVICE);

                        inputManager.hideSoftInputFromWindow(txb_deliveryplace.getWindowToken(),
                                0);
                    }
                } else txb_deliveryplace.requestFocus();
                c.close();
            } else {
                // In the remaining cases both dropdowns are dismissed through post, so the
                // dismissal runs on a later pass of the UI thread rather than immediately.
                txb_client.post(new Runnable() {
                    @Override
                    public void run() {
                        txb_client.dismissDropDown();
                    }
                });

                txb_deliveryplace.post(new Runnable() {
                    @Override
                    public void run() {
                        txb_deliveryplace.dismissDropDown();
                    }
                });

            }
        } catch (Exception ex) {
            optimus.AddError("ActivityEdit setClient", ex.getMessage(), ex);
        }
    }


    //ASYNC TASK
    private class Process extends AsyncTask<Void, Void, ArrayList<String>> {
        /**
         * A ba.optimus.models.Activity, not the Android class: the definition whose rules
         * doInBackground and onPostExecute apply. It stays null when onPreExecute stops before
         * loading it.
         */
        Activity activity;
        /**
         * Copied from the travel order field in onPreExecute and checked with the server in
         * doInBackground when the activity requires it.
         */
        String travel_order_reference = "";
        /**
         * Selected host id, 0 when no host is chosen; sent as ResourceItemID in the availability
         * checks.
         */
        Long host_id = 0L;

        /**
         * Runs on the UI thread and does every check that needs no network. Paths ending in
         * cancel(true) stop the task; paths that only return leave activity null, so
         * doInBackground cancels itself and, under AsyncTask rules, onPostExecute is not called.
         */
        @Override
        protected void onPreExecute() {
            try {

                // busy is true while an earlier save is running, so this second save is dropped.
                if (busy) {
                    cancel(true);
                    return;
                }

                // ActivityID 0 means no activity has been chosen; err_006 is shown and nothing is
                // saved.
                if (ActivityID == 0) {
                    Notifications.showNotification(getActivity(), "", getString(R.string.err_006), 2);
                    cancel(true);
                    return;
                }

                // data collects the extras stored as JSON text on the record: Action, the chosen
                // contact, the start location and the host, and later the end location.
                JSONObject data = new JSONObject();
                data.put("Action", "New");

                //CONTACT
                if (Long.parseLong(txb_contact.getContentDescription().toString()) > 0) {
                    // Only a contact with a positive id is saved, as a one-element array; bindData
                    // reads that first element back.
                    JSONArray contacts = new JSONArray();

                    JSONObject contact = new JSONObject();

                    contact.put("id", Long.parseLong(txb_contact.getContentDescription().toString()));
                    contact.put("name", txb_contact.getText());

                    contacts.put(contact);

                    data.put("contacts", contacts);
                }

                // Coordinates are stored as degrees times 10^7 truncated to long: latitude 43.8563
                // becomes 438563000. The same current fix is used for the start and end
                // coordinates of the record.
                JSONObject start_location = new JSONObject();
                start_location.put("dt", System.currentTimeMillis());
                start_location.put("latitude", (long) (optimus.get_current_location().getLatitude() * Math.pow(10, 7)));
                start_location.put("longitude", (long) (optimus.get_current_location().getLongitude() * Math.pow(10, 7)));
                start_location.put("accuracy", optimus.get_current_location().getAccuracy());
                start_location.put("provider", optimus.get_current_location().getProvider());

                data.put("start_location", start_location);

                // A host goes into data only when the field has both an id other than "0" and
                // text, so typed text without a picked entry is ignored.
                if ((!txb_host.getContentDescription().equals("0")) && (!txb_host.getText().toString().equals(""))) {
                    JSONObject host = new JSONObject();
                    host.put("id", Long.parseLong(txb_host.getContentDescription().toString()));
                    host.put("name", txb_host.getText().toString());
                    data.put("host", host);
                }


                // Without a shared record a new one is created, so every assignment below has a
                // target.
                if (optimus.getRecord() == null)
                    optimus.setRecord(new ba.optimus.models.Record());

                // These local calendars shadow the field used by the pickers, so saving leaves the
                // pickers' calendar untouched.
                Calendar calendar = Calendar.getInstance();
                Calendar calendar_time = Calendar.getInstance();

                optimus.getRecord().startLatitude = (long) (optimus.get_current_location().getLatitude() * Math.pow(10, 7));
                optimus.getRecord().startLongitude = (long) (optimus.get_current_location().getLongitude() * Math.pow(10, 7));

                optimus.getRecord().endLatitude = (long) (optimus.get_current_location().getLatitude() * Math.pow(10, 7));
                optimus.getRecord().endLongitude = (long) (optimus.get_current_location().getLongitude() * Math.pow(10, 7));

                // ID, GroupID, ProjectID and TravelOrderID start at 0 and Sync at false; ProjectID
                // is filled later from the spinner, and DOE stamps the current time.
                optimus.getRecord().ID = 0L;
                optimus.getRecord().GroupID = 0L;
                optimus.getRecord().MediaID = 2;
                optimus.getRecord().ProjectID = 0L;
                optimus.getRecord().data = data.toString();
                // The user name joins first and last name with a space; account and user ids come
                // from the same user object.
                optimus.getRecord().UserName = optimus.getUser_2().first_name + " " + optimus.getUser_2().last_name;
                optimus.getRecord().AccountID = optimus.getUser_2().account_id;
                optimus.getRecord().UserID = optimus.getUser_2().id;
                optimus.getRecord().DOE = System.currentTimeMillis();
                optimus.getRecord().Sync = false;
                optimus.getRecord().Note = txb_note.getText().toString();
                optimus.getRecord().IP = "";
                optimus.getRecord().TravelOrderID = 0L;
                optimus.getRecord().ActivityID = ActivityID;
                optimus.getRecord().ItemName = lit_activity.getText().toString();


                // Start = day from the date field plus hour, minute and second from the time
                // field. A date field at midnight of a day and a time field holding 14:20:00 give
                // that day at 14:20:00, even if the time field was set on another day.
                calendar.setTimeInMillis(Long.parseLong(lit_start_date.getContentDescription().toString()));
                calendar_time.setTimeInMillis(Long.parseLong(lit_start_time.getContentDescription().toString()));
                calendar.set(Calendar.HOUR_OF_DAY, calendar_time.get(Calendar.HOUR_OF_DAY));
                calendar.set(Calendar.MINUTE, calendar_time.get(Calendar.MINUTE));
                calendar.set(Calendar.SECOND, calendar_time.get(Calendar.SECOND));
                optimus.getRecord().startTime = calendar.getTimeInMillis();

                //SET HOST
                if ((!txb_host.getContentDescription().equals("0")) && (!txb_host.getText().toString().equals(""))) {
                    // A chosen host overrides any client, delivery place or location link, setting
                    // ItemID to the host id and OptionID to 55.
                    optimus.getRecord().ItemID = Long.parseLong(txb_host.getContentDescription().toString());
                    optimus.getRecord().OptionID = 55;
                    host_id = Long.parseLong(txb_host.getContentDescription().toString());
                }

                // The end is computed only when an end date is set; with "0" the record keeps its
                // existing endTime. Duration is in seconds: 09:00 to 10:30 is 5,400,000 ms,
                // divided by 1000 gives 5400.
                if (Long.parseLong(lit_end_date.getContentDescription().toString()) > 0) {
                    calendar.setTimeInMillis(Long.parseLong(lit_end_date.getContentDescription().toString()));
                    calendar_time.setTimeInMillis(Long.parseLong(lit_end_time.getContentDescription().toString()));
                    calendar.set(Calendar.HOUR_OF_DAY, calendar_time.get(Calendar.HOUR_OF_DAY));
                    calendar.set(Calendar.MINUTE, calendar_time.get(Calendar.MINUTE));
                    calendar.set(Calendar.SECOND, calendar_time.get(Calendar.SECOND));
                    optimus.getRecord().endTime = calendar.getTimeInMillis();
                    optimus.getRecord().Duration = (int) ((optimus.getRecord().endTime - optimus.getRecord().startTime) / 1000);

                    // The end location repeats the same current fix, stamped with the save time
                    // rather than the chosen end.
                    JSONObject end_location = new JSONObject();
                    end_location.put("dt", System.currentTimeMillis());
                    end_location.put("latitude", (long) (optimus.get_current_location().getLatitude() * Math.pow(10, 7)));
                    end_location.put("longitude", (long) (optimus.get_current_location().getLongitude() * Math.pow(10, 7)));
                    end_location.put("accuracy", optimus.get_current_location().getAccuracy());
                    end_location.put("provider", optimus.get_current_location().getProvider());
                    data.put("end_location", end_location);

                    optimus.getRecord().data = data.toString();
                }

                // Checks in order: a start must exist (err_005), an end may not come before the
                // start (err_036), and an end may lie at most one hour ahead of now, 3,600,000 ms
                // (err_072).
                if (optimus.getRecord().startTime == 0) {
                    Notifications.showNotification(getActivity(), "", getString(R.string.err_005), 2);
                    return;
                }

                if ((optimus.getRecord().startTime > optimus.getRecord().endTime) && (optimus.getRecord().endTime > 0)) {
                    Notifications.showNotification(getActivity(), "", getString(R.string.err_036), 2);
                    return;
                }

                if ((optimus.getRecord().endTime > 0) && (optimus.getRecord().endTime > System.currentTimeMillis() + 1000 * 60 * 60)) {
                    Notifications.showNotification(getActivity(), "", getString(R.string.err_072), 2);
                    return;
                }

                //CHECK FOR OVERLAP
                if (DL_Activity.CHECK_Overlap(ActivityID, optimus.getRecord().startTime, optimus.getRecord().endTime == 0 ? optimus.getRecord().startTime : optimus.getRecord().endTime)) {
                    Notifications.showNotification(getActivity(), "", getString(R.string.err_048), 2);
                    return;
                }

                //GLOBAL LOADING|UNLOADING
                if ((ActivityID == -2) && (ActivityID == DL_Activity.Check_Activity())) {
                    Notifications.showNotification(getActivity(), "", getString(R.string.err_074), 0);
                    cancel(true);
                    return;
                }

                if ((ActivityID == -3) && (ActivityID == DL_Activity.Check_Activity())) {
                    Notifications.showNotification(getActivity(), "", getString(R.string.err_026), 0);
                    cancel(true);
                    return;
                }

                //REQUIRE HOST
                if (Arrays.asList(new Long[]{-4L, -5L, -6L, -7L, -8L}).contains(ActivityID) && (host_id == 0)) {
                    Notifications.showNotification(getActivity(), "", getString(R.string.err_088), 2);
                    return;
                }


                // Ids -2 to -7 are complete at once: endTime is set to startTime and the record is
                // stored from the UI thread, skipping doInBackground's rules, and the task is
                // cancelled. -8 goes on to the general path.
                if (Arrays.asList(new Long[]{-2L, -3L, -4L, -5L, -6L, -7L}).contains(ActivityID)) {
                    optimus.getRecord().endTime = optimus.getRecord().startTime;
                    if (DL_Activity.AddOrUpdate(optimus.getRecord(),true) > 0) {
                        Notifications.showNotification(getActivity(), "", getString(R.string.err_118), 0);

                        if (mFragment != null)
                            getActivity().getSupportFragmentManager().popBackStackImmediate();
                        else
                            getActivity().finish();
                    } else
                        Notifications.showNotification(getActivity(), "", getString(R.string.err_066), 1);

                    cancel(true);
                    return;
                }

                //SET PROJECT
                optimus.getRecord().ProjectID = project_items.get(sp_project.getSelectedItemPosition()).getId();

                //TRAVEL ORDER
                travel_order_reference = txb_travelorder.getText().toString();

                // A negative ActivityID has no stored definition, so an in-memory Activity is
                // built with empty MandatoryOptions and Description; doInBackground calls split
                // and contains on both, which need non-null strings.
                activity = DL_Activity.GET(ActivityID);

                if (optimus.getRecord().ActivityID < 0) {
                    activity = new Activity() {{
                        ActivityID = optimus.getRecord().ActivityID;
                        Name = optimus.getRecord().ItemName;
                        MandatoryOptions = "";
                        Description = "";
                    }};
                }

                // An id missing from the store cancels the save without any message.
                if (activity == null) {
                    cancel(true);
                    return;
                }

                // busy is set only after every check has passed; onPostExecute clears it again.
                Notifications.showLoading(getActivity());
                busy = true;

            } catch (Exception ex) {
                optimus.AddError("ActivityEditFragment", ex.getMessage(), ex);
                Notifications.showNotification(getActivity(), "", getString(R.string.err_066), 1);
            }
        }

        /**
         * Runs off the UI thread and returns a list whose first entry is a status: "1" for
         * success, or a negative code followed by the message to show. An empty list means an
         * exception was logged.
         */
        @Override
        protected ArrayList<String> doInBackground(Void... params) {
            ArrayList<String> output = new ArrayList<String>();
            try {
                if (activity == null) {
                    cancel(true);
                    return output;
                }

                //SET REQUIRED
                optimus.getRecord().AdditionalTextRequired = activity.AdditionalTextRequired;

                // Rule flags from the activity definition are copied onto the record; the note
                // check below reads AdditionalTextRequired and MandatoryOptions from there.
                optimus.getRecord().Billable = activity.Billable;

                optimus.getRecord().GroupName = "";


                optimus.getRecord().MandatoryOptions = activity.MandatoryOptions;

                optimus.getRecord().Prolific = activity.Prolific;

                optimus.getRecord().Reminder = activity.Reminder;

                optimus.getRecord().Snooze = activity.Snooze;

                //ASSET

                optimus.getRecord().InventoryItemID = activity.ResourceID;

                // MandatoryOptions is a comma-separated list such as "2,6"; an empty string splits
                // into one empty entry, so no option matches.
                Set<String> MandatoryOptions = new HashSet<>(Arrays.asList(optimus.getRecord().MandatoryOptions.split(",")));

                // A required note must not be empty (code -1).
                if (optimus.getRecord().AdditionalTextRequired && (optimus.getRecord().Note.equals(""))) {
                    output.add("-1");
                    output.add(getString(R.string.err_029));
                    return output;
                }


                // Option "6" requires a travel order reference (code -2), which is then checked
                // with the server: no network gives -404, a null reply or a TravelOrderID of 0 or
                // below gives -4, and a JSONException gives -100. Other failures there reach the
                // outer catch and leave an empty list.
                if ((MandatoryOptions.contains("6")) && (travel_order_reference.equals(""))) {
                    output.add("-2");
                    output.add(getString(R.string.err_091));
                    return output;
                }

                //CHECK FOR TRAVEL ORDER
                if (MandatoryOptions.contains("6"))
                    try {
                        //CHECK NETWORK
                        if (!Common.isNetworkAvailable()) {
                            output.add("-404");
                            output.add(getString(R.string.err_003));
                            return output;
                        }

                        //CALL WS
                        JSONObject tos = new JSONObject();
                        tos.put("Reference", travel_order_reference);

                        ObjectMapper mapper = new ObjectMapper();
                        // The reply is read as JSON and only its TravelOrderID is used for the
                        // check.
                        JsonNode jsonNode = mapper.readTree(new CustomHttpClient().post(optimus.URL + "gps/GET_TravelOrderID", tos.toString()));

                        if (jsonNode == null) {
                            output.add("-4");
                            output.add(getString(R.string.err_091));
                            return output;
                        }

                        long TravelOrderID = jsonNode.get("TravelOrderID").asLong();

                        if (TravelOrderID <= 0) {
                            output.add("-4");
                            output.add(getString(R.string.err_091));
                            return output;
                        }


                    } catch (JSONException ex) {
                        output.add("-100");
                        output.add(getString(R.string.err_003));
                        return output;
                    }


                // #JOB# activities end at their start and lose their client or location link; a
                // chosen host is applied again further down.
                if ((!activity.Assigment && !activity.Unassigment && activity.Description.contains("#JOB#"))) {
                    optimus.getRecord().endTime = optimus.getRecord().startTime;
                    optimus.getRecord().ItemID = 0L;
                    optimus.getRecord().OptionID = 0;
                }

                //CHECK ASSIGNED
                if (activity.Assigment) {
                    // Assignment needs the server: if it reports Assigment, -5 names the user and
                    // date it returns; if it reports OtherAssigment, -6 names the host whose id
                    // matches OtherResourceItemID in the shared hosts list, or no name when none
                    // matches. Any failure, including no reply, gives -100.
                    try {
                        //CHECK NETWORK
                        if (!Common.isNetworkAvailable()) {
                            output.add("-404");
                            output.add(getString(R.string.err_003));
                            return output;
                        }

                        //CALL WS
                        JSONObject vm = new JSONObject();
                        vm.put("AccountID", optimus.getUser_2().account_id);
                        vm.put("AccountID_EMS", optimus.getUser_2().account_id);
                        vm.put("UserID", optimus.getUser_2().id);
                        vm.put("UserID_EMS", optimus.getUser_2().id);
                        vm.put("ResourceItemID", host_id);
                        vm.put("startTime", optimus.getRecord().startTime);

                        ObjectMapper mapper = new ObjectMapper();
                        // The request carries the account and user ids twice, under plain and _EMS
                        // keys, together with the host and startTime.
                        JsonNode jsonNode = mapper.readTree(new CustomHttpClient().post(optimus.URL + "gps/CHECK_ResourceAvailability", vm.toString()));

                        //OVERLAP
                        if (jsonNode.get("Assigment").asBoolean()) {

                            output.add("-5");
                            output.add(getString(R.string.err_057) + "\n\n" + jsonNode.get("UserName").asText() + "\n" + df.format(jsonNode.get("JSstartTime").asLong()));
                            return output;
                        }
                        //OTHER OVERLAP
                        else if (jsonNode.get("OtherAssigment").asBoolean()) {
                            String OtherResourceItemName = "";
                            // The search walks the user's shared hosts by index and compares ids
                            // as longs; the first match supplies the name.
                            if (optimus.getUser_2().data != null)
                                if (optimus.getUser_2().data.get("shared").get("hosts") != null)
                                    for (int i = 0; i < optimus.getUser_2().data.get("shared").get("hosts").size(); i++)
                                        if (optimus.getUser_2().data.get("shared").get("hosts").get(i).get("id").asLong() == jsonNode.get("OtherResourceItemID").asLong()) {
                                            OtherResourceItemName = optimus.getUser_2().data.get("shared").get("hosts").get(i).get("name").asText();
                                            break;
                                        }

                            output.add("-6");
                            output.add(getString(R.string.err_141) + "\n\n" + OtherResourceItemName + "\n" + df.format(jsonNode.get("OtherResourceTime").asLong()));
                            return output;
                        }


                    } catch (Exception ex) {
                        output.add("-100");
                        output.add(getString(R.string.err_003));
                        return output;
                    }
                }

                //UNASSIGNMENT
                if (activity.Unassigment) {
                    // Unassignment ends at its start. The server's reply decides: no reply gives
                    // -7, an Assigment held by another user gives -8, an Unassigment flag gives
                    // -9; an assignment held by this user passes.
                    try {
                        //CHECK NETWORK
                        if (!Common.isNetworkAvailable()) {
                            output.add("-404");
                            output.add(getString(R.string.err_003));
                            return output;
                        }
                        optimus.getRecord().endTime = optimus.getRecord().startTime;

                        //CALL WS
                        JSONObject vm = new JSONObject();
                        vm.put("AccountID", optimus.getUser_2().account_id);
                        vm.put("AccountID_EMS", optimus.getUser_2().account_id);
                        vm.put("UserID", optimus.getUser_2().id);
                        vm.put("UserID_EMS", optimus.getUser_2().id);
                        vm.put("ResourceItemID", host_id);
                        vm.put("startTime", optimus.getRecord().startTime);

                        ObjectMapper mapper = new ObjectMapper();
                        JsonNode jsonNode = mapper.readTree(new CustomHttpClient().post(optimus.URL + "gps/CHECK_ResourceAvailability", vm.toString()));

                        //CHECK RESOURCE ASSIGNMENT
                        if (jsonNode == null) {
                            output.add("-7");
                            output.add(getString(R.string.err_110));
                            return output;
                        }

                        if (jsonNode.get("Assigment").asBoolean())
                            if (jsonNode.get("UserID").asLong() != optimus.getUser_2().id) {
                                output.add("-8");
                                output.add(getString(R.string.err_111) + "\n\n" + jsonNode.get("UserName").asText() + "\n" + df.format(jsonNode.get("JSstartTime").asLong()));
                                return output;
                            }

                        if (jsonNode.get("Unassigment").asBoolean()) {
                            output.add("-9");
                            output.add(getString(R.string.err_109) + "\n\n" + jsonNode.get("UserName").asText() + "\n" + df.format(jsonNode.get("JSstartTime").asLong()));
                            return output;
                        }

                    } catch (Exception ex) {
                        output.add("-100");
                        output.add(getString(R.string.err_003));
                        return output;
                    }
                }

                // For host-based activities the chosen host replaces the ResourceID copied from
                // the activity as the inventory item. With no host chosen, host_id is 0.
                if (activity.OptimusGPS_Hosts)
                    optimus.getRecord().InventoryItemID = host_id;


                // Repeats the host selection because the #JOB# branch above zeroes ItemID and
                // OptionID.
                if ((!txb_host.getContentDescription().equals("0")) && (!txb_host.getText().toString().equals(""))) {
                    optimus.getRecord().ItemID = Long.parseLong(txb_host.getContentDescription().toString());
                    optimus.getRecord().OptionID = 55;
                }

                // Success "1" is added only when no error code was added before.
                if (output.size() == 0)
                    output.add("1");

            } catch (Exception ex) {
                optimus.AddError("ActivityEditFragment", ex.getMessage(), ex);
            }

            return output;

        }

        @Override
        protected void onPostExecute(ArrayList<String> output) {
            try {
                Notifications.hideLoading(getActivity());

                // An empty list, meaning a logged exception, only clears busy so the user can try
                // again.
                if (output.size() == 0) {
                    busy = false;
                    return;
                }

                // Every status added is a numeric string, so parseInt reads it; a negative code
                // shows the message in the second entry.
                if ((output.size() > 0) && (Integer.parseInt(output.get(0)) < 0)) {
                    Notifications.showNotification(getActivity(), "", output.get(1), 2);
                    busy = false;
                    return;
                }

                //RESOURCE ASSIGNMENT
                if (activity.Assigment) {
                    // Assignments and unassignments are stored with a fresh DOE and Sync false,
                    // each with its own success message, and the screen closes on success.
                    optimus.getRecord().Sync = false;
                    optimus.getRecord().DOE = System.currentTimeMillis();
                    if (DL_Activity.AddOrUpdate(optimus.getRecord(),true) > 0) {
                        Notifications.showNotification(getActivity(), "", getString(R.string.err_140), 0);

                        if (mFragment != null)
                            getActivity().getSupportFragmentManager().popBackStackImmediate();
                        else
                            getActivity().finish();
                    } else
                        Notifications.showNotification(getActivity(), "", getString(R.string.err_066), 1);
                    busy = false;
                    return;
                }
                //RESOURCE UNASSIGNMENT
                else if (activity.Unassigment) {
                    optimus.getRecord().Sync = false;
                    optimus.getRecord().DOE = System.currentTimeMillis();
                    if (DL_Activity.AddOrUpdate(optimus.getRecord(),true) > 0) {
                        Notifications.showNotification(getActivity(), "", getString(R.string.err_145), 0);

                        if (mFragment != null)
                            getActivity().getSupportFragmentManager().popBackStackImmediate();
                        else
                            getActivity().finish();
                    } else
                        Notifications.showNotification(getActivity(), "", getString(R.string.err_066), 1);
                    busy = false;
                    return;
                }

                // An activity without an end is not stored: the record stays as the app's current
                // record, an ACTIVITY_STARTED broadcast carries its id, and the screen closes.
                if (optimus.getRecord().endTime == 0) {
                    optimus.setRecord(optimus.getRecord());

                    ObjectNode jsonNode = JsonNodeFactory.instance.objectNode();
                    jsonNode.put("id", ActivityID);

                    Common.send_broadcast("ACTIVITY_STARTED", jsonNode, null);

                    if (mFragment != null)
                        getActivity().getSupportFragmentManager().popBackStackImmediate();
                    else
                        getActivity().finish();
                    return;
                }
                // A finished activity is stored; success closes the screen, while failure shows
                // err_066 and keeps the form open for another try.
                if (DL_Activity.AddOrUpdate(optimus.getRecord(),true) > 0) {
                    Notifications.showNotification(getActivity(), "", getString(R.string.err_118), 0);

                    if (mFragment != null)
                        getActivity().getSupportFragmentManager().popBackStackImmediate();
                    else
                        getActivity().finish();
                } else
                    Notifications.showNotification(getActivity(), "", getString(R.string.err_066), 1);

            } catch (Exception ex) {
                optimus.AddError("ActivityEditFragment", ex.getMessage(), ex);
            }
            busy = false;
        }
    }
    /**
     * Lives on the fragment, not the task, so it is shared by every Process started from this
     * screen, since each tap creates a new task.
     */
    boolean busy = false;
}
