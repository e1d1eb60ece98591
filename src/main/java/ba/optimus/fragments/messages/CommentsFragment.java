/*
 * Builds a full-screen dialog that starts or records a visit. It collects start and end date and
 * time, client, delivery place, location, contact, action reasons and results, and a note, and
 * keeps the choices on the shared visit held by optimus through getVisit and setVisit.
 * onViewCreated wires the fields and pickers, then bindData (through setClient) prefills them from
 * the visit, the current order, the arguments or ProximityService, and bindListeners attaches the
 * clear buttons, the DL_Clients-backed autocomplete adapters and the save handler. Chosen row ids
 * travel in each autocomplete's content description, and chosen instants in the date and time
 * fields' tags. Save validates, then either keeps the visit in optimus and broadcasts
 * VISIT_STARTED, or stores a finished copy through DL_Visits. onDestroy drops a visit that never
 * got a start time.
 */
package ba.optimus.fragments.messages;

import android.database.Cursor;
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
import ba.optimus.adapters.Locations.LocationsListAdapter;
import ba.optimus.data.DL_Activity;
import ba.optimus.data.DL_Clients;
import ba.optimus.data.DL_Distributors;
import ba.optimus.data.DL_Visits;
import ba.optimus.fragments.deliveryplaces.CompetitionActivityAddFragment;
import ba.optimus.fragments.deliveryplaces.DeliveryPlacePlacementAddFragment;
import ba.optimus.fragments.deliveryplaces.DeliveryPlacePriceAddFragment;
import ba.optimus.fragments.deliveryplaces.OutOfStockAddFragment;
import ba.optimus.fragments.deliveryplaces.PlacementAddFragment;
import ba.optimus.fragments.deliveryplaces.PlacementStateAddFragment;
import ba.optimus.fragments.marketing.materials.MaterialsAddFragment;
import ba.optimus.fragments.polls.PollEditFragment;
import ba.optimus.fragments.polls.PollsFragment;
import ba.optimus.fragments.polls.PollsLogFragment;
import ba.optimus.fragments.products.Product_Free_Action_Add_Fragment;
import ba.optimus.fragments.products.distribution.ProductDistributionAddFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.MultiSelectionSpinner;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Client;
import ba.optimus.models.Contact;
import ba.optimus.models.DeliveryPlace;
import ba.optimus.models.Distributor;
import ba.optimus.models.Visit;
import ba.optimus.services.ProximityService;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MINUTE;
import static java.util.Calendar.SECOND;

/**
 * Most bodies here wrap their work in try/catch and report failures through optimus.AddError, so
 * errors are logged rather than thrown to the caller.
 */
public class CommentsFragment  extends BaseDialogFragment {



    //region UI
    EditText txb_note;
    /**
     * Clear buttons for the four autocomplete fields; each writes "0" into its field's content
     * description, which the rest of the class reads as the no-selection id.
     */
    ImageButton btn_clear_client;
    ImageButton btn_clear_deliveryplace;
    ImageButton btn_clear_location;
    ImageButton btn_clear_contact;

    /**
     * Each date and time field keeps its value as epoch milliseconds in its view tag, a Long, with
     * 0 meaning unset; the visible text is only a formatted copy, and save reads the tags, not the
     * text.
     */
    private EditText lit_start_date;
    private EditText lit_start_time;
    private EditText lit_end_date;
    private EditText lit_end_time;
    private ImageButton btn_clear_start;
    private ImageButton btn_clear_end;
    /**
     * Each autocomplete stores the id of the chosen row as a decimal string in its content
     * description, and the handlers parse it back with Long.parseLong.
     */
    AutoCompleteTextView txb_client;
    AutoCompleteTextView txb_deliveryplace;
    AutoCompleteTextView txb_location;
    AutoCompleteTextView txb_contact;
    /**
     * Multi-select spinners for action reasons and results, both filled from the same
     * activity-purpose rows; their selections are written into the visit data JSON on save and
     * restored from it in bindData.
     */
    MultiSelectionSpinner ms_action_reason;
    MultiSelectionSpinner ms_action_result;
    //endregion

    private SpinnerItem[] action_reason_items;
    /**
     * Separate item arrays for the two spinners, holding identical entries built row by row from
     * DL_Activity.Get_ActivityPurpose.
     */
    private SpinnerItem[] action_result_items;

    /**
     * Cursor adapters whose queries run through the FilterQueryProvider set in bindListeners; they
     * start without a cursor and get one each time a filter runs.
     */
    SimpleCursorAdapter mAdapterClients;
    SimpleCursorAdapter mAdapterContacts;
    SimpleCursorAdapter mAdapterDeliveryPlaces;
    SimpleCursorAdapter mAdapterLocations;

    /**
     * Public so a caller can set a host fragment; when it is non-null, save pops the back stack
     * instead of finishing the activity, and onDestroy may remove it.
     */
    public Fragment mFragment = null;

    /**
     * One Calendar shared by all four picker listeners; each click reloads it from the field's tag
     * before opening a dialog, so no listener depends on what another left in it.
     */
    private Calendar calendar;
    /**
     * Display formats for the date and time fields, for example day 7 of month 3 shows as 07.03
     * followed by the year, and 9:05 in the evening as 21:05.
     */
    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
    SimpleDateFormat tf = new SimpleDateFormat("HH:mm");

    /* Edit Mode */
    public Long ClientID = 0L;
    /**
     * Filled from the fragment arguments in onViewCreated; setClient uses them only when neither
     * the visit nor the current order supplied a client.
     */
    public Long DeliveryPlaceID = 0L;
    /**
     * Passed to DL_Activity.CHECK_Overlap on save; stays 0 unless a caller assigns it.
     */
    public Long ActivityID = 0L;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The full-screen dialog style has to be set here in onCreate, before the dialog is
        // created, to take effect.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Optimus_DialogFragment_FullScreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_visit_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            // The visit has to exist before any binding, since setClient and many handlers read
            // and write optimus.getVisit() without checking for null.
            if (optimus.getVisit() == null) {
                optimus.setVisit(new Visit());
            }

            // get returns null for a missing key, so each id keeps its default 0 when its argument
            // is absent.
            if (getArguments() != null && getArguments().get("ClientID") != null) {
                ClientID = getArguments().getLong("ClientID");
            }
            if (getArguments() != null && getArguments().get("DeliveryPlaceID") != null) {
                DeliveryPlaceID = getArguments().getLong("DeliveryPlaceID");
            }
            if(getArguments() != null && getArguments().get("LocationID")!= null){
                getArguments().getLong("LocationID");
            }

            ((TextView) getView().findViewById(R.id.lit_title)).setText(R.string.title_visit);
            // The menu button is hidden; save, made visible in bindListeners, is the only action
            // offered.
            getView().findViewById(R.id.btn_menu).setVisibility(View.GONE);

            lit_start_date = ((EditText) getView().findViewById(R.id.lit_start_date));
            lit_start_time = ((EditText) getView().findViewById(R.id.lit_start_time));
            lit_end_date = ((EditText) getView().findViewById(R.id.lit_end_date));
            lit_end_time = ((EditText) getView().findViewById(R.id.lit_end_time));
            txb_client = (AutoCompleteTextView) getView().findViewById(R.id.txb_client);
            txb_deliveryplace = (AutoCompleteTextView) getView().findViewById(R.id.txb_deliveryplace);
            txb_location = (AutoCompleteTextView) getView().findViewById(R.id.txb_location);
            txb_contact = (AutoCompleteTextView) getView().findViewById(R.id.txb_contact);

            txb_client.setDropDownBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.autocomplete_dropdown_background));
            txb_deliveryplace.setDropDownBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.autocomplete_dropdown_background));
            txb_location.setDropDownBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.autocomplete_dropdown_background));
            txb_contact.setDropDownBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.autocomplete_dropdown_background));

            btn_clear_client = (ImageButton) getView().findViewById(R.id.btn_clear_client);
            btn_clear_deliveryplace = (ImageButton) getView().findViewById(R.id.btn_clear_deliveryplace);
            btn_clear_location = (ImageButton) getView().findViewById(R.id.btn_clear_location);
            btn_clear_contact = (ImageButton) getView().findViewById(R.id.btn_clear_contact);
            btn_clear_start = (ImageButton) getView().findViewById(R.id.btn_clear_start);
            btn_clear_end = (ImageButton) getView().findViewById(R.id.btn_clear_end);
            // The start clear button starts hidden, so the start time prefilled below normally
            // stays set; the end clear button stays visible.
            btn_clear_start.setVisibility(View.INVISIBLE);
            txb_note = (EditText) getView().findViewById(R.id.txb_note);

            ms_action_reason = getView().findViewById(R.id.ms_action_reason);
            ms_action_result = getView().findViewById(R.id.ms_action_result);

            // Start date and time both default to now: each tag gets the same current millis,
            // which the start-time picker later reads for its initial hour and minute.
            calendar = Calendar.getInstance();
            lit_start_date.setText(df.format(new Date(calendar.getTimeInMillis())));
            lit_start_date.setTag(calendar.getTimeInMillis());
            lit_start_time.setText(tf.format(new Date(calendar.getTimeInMillis())));
            lit_start_time.setTag(calendar.getTimeInMillis());

            // The end fields start unset with tag 0; save records an end only when the end-date
            // tag is above zero.
            lit_end_date.setTag(Long.valueOf(0));
            lit_end_time.setTag(Long.valueOf(0));

            lit_start_date.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Seeds the dialog with the date held in the field's tag, so reopening it
                    // shows the last choice.
                    calendar.setTimeInMillis((long) v.getTag());
                    DatePickerDialog datePickerDialog;
                    datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePickerDialog view, int year, int month, int day) {
                            // Stores the chosen day at 00:00:00; the time of day is added later
                            // from the time field's tag.
                            calendar.set(year, month, day, 0, 0, 0);
                            lit_start_date.setTag(calendar.getTimeInMillis());
                            lit_start_date.setText(df.format(calendar.getTimeInMillis()));
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    datePickerDialog.show(getFragmentManager(), "");
                }
            });

            lit_end_date.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    calendar.setTimeInMillis((long) v.getTag());
                    // When no end date is set yet the tag is 0, so the dialog opens on today
                    // instead of on the epoch.
                    if ((long) v.getTag() == 0) {
                        calendar.setTimeInMillis(System.currentTimeMillis());
                    }
                    DatePickerDialog datePickerDialog;
                    datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePickerDialog view, int year, int month, int day) {
                            calendar.set(year, month, day, 0, 0, 0);
                            lit_end_date.setTag(calendar.getTimeInMillis());
                            lit_end_date.setText(df.format(calendar.getTimeInMillis()));
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    datePickerDialog.show(getFragmentManager(), "");
                }
            });

            // The picker opens at the hour and minute of the start-time tag, in 24-hour mode,
            // which is the last argument to newInstance.
            lit_start_time.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    calendar.setTimeInMillis((long) v.getTag());

                    TimePickerDialog timePickerDialog;
                    timePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePickerDialog view, int hour, int minute, int second) {

                            // Builds the time on top of the chosen start date, so the tag holds a
                            // full date and time; for example, a date tag at midnight plus hour 14
                            // and minute 30 gives that day at 14:30:00. Save takes only hour,
                            // minute and second from it.
                            calendar.setTimeInMillis((long) lit_start_date.getTag());
                            calendar.set(HOUR_OF_DAY, hour);
                            calendar.set(MINUTE, minute);
                            calendar.set(SECOND, 0);

                            lit_start_time.setText(tf.format(calendar.getTimeInMillis()));
                            lit_start_time.setTag(calendar.getTimeInMillis());
                        }
                    }, calendar.get(HOUR_OF_DAY), calendar.get(MINUTE), true);
                    timePickerDialog.show(getFragmentManager(), "");
                }
            });

            lit_end_time.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    calendar.setTimeInMillis((long) v.getTag());
                    // As with the end date, an unset tag makes the picker start from the current
                    // time.
                    if ((long) v.getTag() == 0) {
                        calendar.setTimeInMillis(System.currentTimeMillis());
                    }
                    TimePickerDialog timePickerDialog;
                    timePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePickerDialog view, int hour, int minute, int second) {

                            // Built on the end-date tag; if no end date was chosen that tag is 0,
                            // and save then ignores the end time altogether, because it checks
                            // only the end-date tag.
                            calendar.setTimeInMillis((long) lit_end_date.getTag());
                            calendar.set(HOUR_OF_DAY, hour);
                            calendar.set(MINUTE, minute);
                            calendar.set(SECOND, 0);

                            lit_end_time.setText(tf.format(calendar.getTimeInMillis()));
                            lit_end_time.setTag(calendar.getTimeInMillis());
                        }
                    }, calendar.get(HOUR_OF_DAY), calendar.get(MINUTE), true);
                    timePickerDialog.show(getFragmentManager(), "");
                }
            });

            // Both spinners list the same activity purposes; the arrays are sized from the cursor
            // count and filled at the cursor position, so each row lands in its own slot.
            Cursor c = DL_Activity.Get_ActivityPurpose();
            action_reason_items= new SpinnerItem[c.getCount()];
            action_result_items= new SpinnerItem[c.getCount()];
            while (c.moveToNext()) {
                action_reason_items[c.getPosition()]=new  SpinnerItem(c.getLong(c.getColumnIndex("activity_purpose_id")),c.getString(c.getColumnIndex("name")),c.getString(c.getColumnIndex("code")));
                action_result_items[c.getPosition()]=new  SpinnerItem(c.getLong(c.getColumnIndex("activity_purpose_id")),c.getString(c.getColumnIndex("name")),c.getString(c.getColumnIndex("code")));
            }
            c.close();
            ms_action_reason.setItems(action_reason_items);
            ms_action_result.setItems(action_result_items);
            // Start with nothing selected; bindData may replace these with the selections stored
            // in the visit data.
            ms_action_reason.setSelection(new JSONArray());
            ms_action_result.setSelection(new JSONArray());

            // Fields follow the user's flags: without CLIENTS both client and delivery place are
            // hidden, without HAS_DELIVERY_PLACE only the delivery place, and without LOCATIONS
            // the location. Hidden fields still exist and still get their listeners.
            if(!optimus.getUser_2().CLIENTS){
                txb_client.setVisibility(View.GONE);
                txb_deliveryplace.setVisibility(View.GONE);
                btn_clear_client.setVisibility(View.GONE);
                btn_clear_deliveryplace.setVisibility(View.GONE);

            }
            if(!optimus.getUser_2().HAS_DELIVERY_PLACE){
                txb_deliveryplace.setVisibility(View.GONE);
                btn_clear_deliveryplace.setVisibility(View.GONE);
            }
            if(!optimus.getUser_2().LOCATIONS){
                txb_location.setVisibility(View.GONE);
                btn_clear_location.setVisibility(View.GONE);
            }

            // bindData fills the fields before bindListeners attaches the adapters and handlers.
            bindData();
            bindListeners();

        } catch (Exception ee) {
            optimus.AddError("VisitEditFragment", ee.getMessage(), ee);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // A visit whose startDT is 0 is dropped from optimus when the dialog is destroyed; one
            // with a start time stays.
            if (optimus.getVisit() != null && (optimus.getVisit().startDT == 0)) {
                optimus.setVisit(null);
            }
            // When no visit remains and the host is one of these visit-bound fragments, it is
            // removed and the back stack popped, so the user does not return to it.
            if (mFragment != null && optimus.getVisit() == null) {
                if (mFragment instanceof DeliveryPlacePlacementAddFragment ||
                        mFragment instanceof DeliveryPlacePriceAddFragment ||
                        mFragment instanceof PlacementAddFragment ||
                        mFragment instanceof MaterialsAddFragment ||
                        mFragment instanceof Product_Free_Action_Add_Fragment ||
                        mFragment instanceof ProductDistributionAddFragment ||
                        mFragment instanceof PollEditFragment ||
                        mFragment instanceof PollsFragment ||
                        mFragment instanceof OutOfStockAddFragment ||
                        mFragment instanceof CompetitionActivityAddFragment ||
                        mFragment instanceof PollsLogFragment ||
                        mFragment instanceof PlacementStateAddFragment) {
                    getActivity().getSupportFragmentManager().beginTransaction().remove(mFragment).commit();
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        } catch (Exception ee) {
            optimus.AddError("VisitEditFragment onDestroy", ee.getMessage(), ee);
        }
    }

    //region bind data
    private void bindData() {
        try {
            // Nothing is bound without a visit.
            if (optimus.getVisit() == null) return;

            // Client and delivery place are resolved first; the note, spinner selections and
            // contact then come from the visit itself.
            setClient();

            txb_note.setText(optimus.getVisit().Note);

            try {
                // The visit data is the JSON text that save builds; only the keys below are read
                // back, and a JSONException is logged without stopping the keyboard setup that
                // follows.
                JSONObject o = new JSONObject(optimus.getVisit().data);

                if(o.has("action_reasons")){
                    ms_action_reason.setSelection(o.getJSONArray("action_reasons"));
                }
                if(o.has("action_results")){
                    ms_action_result.setSelection(o.getJSONArray("action_results"));
                }
                if (o.has("contacts")) {
                    // contacts is read as a string and parsed again, which works whether it is
                    // stored as a nested array or as array text; only the first contact is used.
                    JSONArray joContacts = new JSONArray(o.getString("contacts"));
                    // The stored uid is mapped back to a local contact id; the field is filled
                    // only when that lookup gives a positive id, otherwise the contact stays
                    // empty.
                    long cid = DL_Clients.GET_Contact_id(((JSONObject)joContacts.get(0)).getString("uid"));
                    if(cid>0) {
                        txb_contact.setContentDescription(Long.toString(cid));
                        txb_contact.setText(((JSONObject) joContacts.get(0)).getString("name"));
                    }
                }

            } catch (JSONException e) {
                optimus.AddError("VisitEditFragment", e.getMessage(), e);
            }

            // Keeps the soft keyboard hidden when the dialog window opens.
            if (getDialog() != null)
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch (Exception ee) {
            optimus.AddError("VisitEditFragment", ee.getMessage(), ee);

        }
    }

    private void bindListeners() {
        try {
            // Clearing the client also clears delivery place and location, and the visit item goes
            // back to ItemID 0 and OptionID 0.
            btn_clear_client.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        txb_client.setText("");
                        txb_client.setContentDescription("0");
                        txb_deliveryplace.setText("");
                        txb_deliveryplace.setContentDescription("0");
                        txb_location.setText("");
                        txb_location.setContentDescription("0");

                        if (optimus.getVisit() != null) {
                            optimus.getVisit().ItemID = 0L;
                            optimus.getVisit().OptionID = 0;
                            optimus.getVisit().client = null;
                            optimus.getVisit().delivery_place = null;
                            optimus.getVisit().location = null;
                        }
                        // Writes the visit back through setVisit after the change, as the
                        // selection handlers do.
                        optimus.setVisit(optimus.getVisit());
                    } catch (Exception ee) {
                        optimus.AddError("VisitEditFragment bindListeners", ee.getMessage(), ee);
                    }

                }
            });

            btn_clear_deliveryplace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        txb_deliveryplace.setText("");
                        txb_deliveryplace.setContentDescription("0");
                        // The visit is reset only when the delivery place is its current item,
                        // OptionID 18; otherwise ItemID, OptionID and delivery_place stay as they
                        // were and only the field is cleared.
                        if (optimus.getVisit() != null && optimus.getVisit().OptionID == 18) {
                            optimus.getVisit().delivery_place = null;
                            optimus.getVisit().OptionID = 0;
                            optimus.getVisit().ItemID = 0L;
                        }
                        optimus.setVisit(optimus.getVisit());
                    } catch (Exception ee) {
                        optimus.AddError("VisitEditFragment bindListeners", ee.getMessage(), ee);
                    }

                }
            });

            btn_clear_location.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Clearing the location also clears the contact field, since contact
                        // suggestions are filtered by the visit's location.
                        txb_location.setText("");
                        txb_location.setContentDescription("0");
                        txb_contact.setText("");
                        txb_contact.setContentDescription("0");
                        if (optimus.getVisit() != null) {
                            optimus.getVisit().location = null;
                        }
                        optimus.setVisit(optimus.getVisit());
                    } catch (Exception ee) {
                        optimus.AddError("VisitEditFragment bindListeners", ee.getMessage(), ee);
                    }

                }
            });

            // Only the field is cleared; the visit holds no contact until save copies it into the
            // data JSON.
            btn_clear_contact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        txb_contact.setText("");
                        txb_contact.setContentDescription("0");
                    } catch (Exception ee) {
                        optimus.AddError("VisitEdit btn_clear_deliveryplace", ee.getMessage(), ee);

                    }
                }
            });

            // Clearing the start sets both tags to 0; save then builds startDT from epoch 0 with
            // hour, minute and second copied from that same instant, which stays 0, so the
            // start-time check refuses the save.
            btn_clear_start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        lit_start_date.setTag(0L);
                        lit_start_date.setText("");
                        lit_start_time.setTag(0L);
                        lit_start_time.setText("");
                        optimus.getVisit().startDT = 0L;
                    } catch (Exception ee) {
                        optimus.AddError("VisitEditFragment bindListeners", ee.getMessage(), ee);
                    }
                }
            });

            // Clearing the end puts the end-date tag back to 0, so the next save keeps the visit
            // in optimus and broadcasts VISIT_STARTED instead of storing a finished visit.
            btn_clear_end.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        lit_end_date.setTag(0L);
                        lit_end_date.setText("");
                        lit_end_time.setTag(0L);
                        lit_end_time.setText("");
                        optimus.getVisit().endDT = 0L;
                    } catch (Exception ee) {
                        optimus.AddError("VisitEditFragment bindListeners", ee.getMessage(), ee);
                    }
                }
            });

            // Client suggestions show the name, code and address columns; the adapter has no
            // cursor until the first filter runs.
            mAdapterClients = new SimpleCursorAdapter(getActivity(), R.layout.item_autocomplete_suggestion
                    , null, new String[]{"name", "code", "address"}
                    , new int[]{R.id.lbl_name, R.id.lbl_code, R.id.lbl_address}
                    , 0);

            // The query ignores its filter-text argument and reads the client field directly,
            // passing the id in the contact field's content description as the second argument;
            // returning null shows no suggestions.
            mAdapterClients.setFilterQueryProvider(new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence cs_s) {
                    try {
                        return DL_Clients.GET(txb_client.getText().toString(), Long.parseLong(txb_contact.getContentDescription().toString()));
                    } catch (Exception ee) {
                        optimus.AddError("VisitEditFragment bindListeners", ee.getMessage(), ee);
                    }
                    return null;
                }
            });

            // Puts the name column into the field when a suggestion is chosen; on error an empty
            // string is used.
            mAdapterClients.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
                @Override
                public CharSequence convertToString(Cursor cursor) {
                    try {
                        return cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    } catch (Exception ee) {
                        optimus.AddError("VisitEditFragment bindListeners", ee.getMessage(), ee);
                    }
                    return "";
                }
            });

            mAdapterDeliveryPlaces = new SimpleCursorAdapter(getActivity(), R.layout.item_autocomplete_suggestion
                    , null, new String[]{"name", "code", "address"}
                    , new int[]{R.id.lbl_name, R.id.lbl_code, R.id.lbl_address}
                    , 0);

            mAdapterDeliveryPlaces.setFilterQueryProvider(new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence cs_s) {
                    try {
                        // Delivery-place suggestions appear only after a client has been picked,
                        // that is, with a client field id above zero.
                        long client_id = Long.parseLong(txb_client.getContentDescription().toString());
                        if (client_id > 0) {
                            // The lookup uses the client on the visit, or 0 when it has none, and
                            // the typed text with leading whitespace removed, so "  abc" searches
                            // for "abc".
                            return DL_Clients.Get_DeliveryPlacesByClientID(optimus.getVisit().client != null ? optimus.getVisit().client.ClientID : 0L, txb_deliveryplace.getText().toString().replaceAll("^\\s+", ""));
                        }
                    } catch (Exception ee) {
                        optimus.AddError("VisitEditFragment bindListeners", ee.getMessage(), ee);
                    }
                    return null;
                }
            });

            mAdapterDeliveryPlaces.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
                @Override
                public CharSequence convertToString(Cursor cursor) {
                    try {
                        return cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    } catch (Exception ee) {
                        optimus.AddError("VisitEditFragment bindListeners", ee.getMessage(), ee);
                    }
                    return "";
                }
            });


            // Locations use LocationsListAdapter and show only name and code.
            mAdapterLocations = new LocationsListAdapter(getActivity(), R.layout.item_autocomplete_suggestion
                    , null, new String[]{"name", "code"}
                    , new int[]{R.id.lbl_name, R.id.lbl_code}
                    , 0);

            mAdapterLocations.setFilterQueryProvider(new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence cs_s) {
                    try {
                        // The location search is scoped by the visit's client, or 0 when none is
                        // set, with leading whitespace stripped from the typed text.
                        return DL_Clients.GET_Locations(txb_location.getText().toString().replaceAll("^\\s+", ""), optimus.getVisit().client != null ? optimus.getVisit().client.ClientID : 0L);
                    } catch (Exception ee) {
                        optimus.AddError("VisitEditFragment bindListeners", ee.getMessage(), ee);
                    }
                    return null;
                }
            });

            mAdapterLocations.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
                @Override
                public CharSequence convertToString(Cursor cursor) {
                    try {
                        return cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    } catch (Exception ee) {
                        optimus.AddError("VisitEditFragment bindListeners", ee.getMessage(), ee);
                    }
                    return "";
                }
            });


            // Contact suggestions show only the name column.
            mAdapterContacts = new SimpleCursorAdapter(getActivity(), R.layout.item_autocomplete_suggestion
                    , null, new String[]{"name"}
                    , new int[]{R.id.lbl_name}
                    , 0);

            mAdapterContacts.setFilterQueryProvider(new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence cs_s) {
                    try {
                        // Filters by the visit's client, delivery place and location ids, each 0
                        // when missing, plus the trimmed field text.
                        return DL_Clients.GET_Contacts(optimus.getVisit().client != null ? optimus.getVisit().client.ClientID : 0L, optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.DeliveryPlaceID : 0L, optimus.getVisit().location != null ? optimus.getVisit().location.LocationID : 0L, txb_contact.getText().toString().trim());
                    } catch (Exception ee) {
                        optimus.AddError("VisitEdit mAdapterContacts", ee.getMessage(), ee);
                    }
                    return null;
                }
            });

            // Unlike the other converters, a failure here returns an empty string without logging.
            mAdapterContacts.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
                @Override
                public CharSequence convertToString(Cursor cursor) {
                    try {
                        return cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    } catch (Exception ex) {
                        return "";
                    }
                }
            });


            txb_client.setAdapter(mAdapterClients);
            // AutoCompleteTextView treats a threshold of 0 as 1, so suggestions start after the
            // first typed character.
            txb_client.setThreshold(0);
            txb_client.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> a_parent, View p_view, int a_position, long a_id) {
                    try {
                        // a_id is the row id from the cursor's _id column, kept as the client
                        // selection; delivery place and location are reset below.
                        txb_client.setContentDescription(Long.toString(a_id));
                        txb_deliveryplace.setText("");
                        txb_deliveryplace.setContentDescription(Long.toString(0));
                        txb_location.setText("");
                        txb_location.setContentDescription(Long.toString(0));
                        optimus.getVisit().location = null;

                        // If the client lookup returns null, the field is cleared and the visit
                        // keeps no client.
                        Client client = DL_Clients.GET(a_id);
                        optimus.getVisit().client = client;

                        if (optimus.getVisit().client == null) {
                            txb_client.setText("");
                            txb_client.setContentDescription(Long.toString(0));
                        } else {
                            // The client becomes the visit item, paired with OptionID 38, and any
                            // delivery place or location is dropped.
                            optimus.getVisit().ItemID = optimus.getVisit().client.ClientID;
                            optimus.getVisit().OptionID = 38;

                            // reset deliveryplace
                            optimus.getVisit().delivery_place = null;
                            // reset location
                            optimus.getVisit().location = null;

                            optimus.setVisit(optimus.getVisit());

                            // With delivery places enabled, a client with exactly one place gets
                            // it selected automatically and the keyboard hidden; any other count,
                            // including none, moves focus to the delivery-place field.
                            if (optimus.currentUser.has_delivery_place) {
                                Cursor c = DL_Clients.Get_DeliveryPlacesByClientID(optimus.getVisit().client.ClientID, "");
                                if (c.getCount() == 1) {
                                    if (c.moveToFirst()) {
                                        txb_deliveryplace.setContentDescription(c.getString(c.getColumnIndex("_id")));
                                        txb_deliveryplace.setText(c.getString(c.getColumnIndex("name")));
                                        // setup deliveryplace
                                        optimus.getVisit().ItemID = DL_Clients.Get_DeliveryPlaceID(c.getLong(c.getColumnIndex("_id")));
                                        // ItemID, set just above from the row's _id through
                                        // Get_DeliveryPlaceID, is the key that loads the delivery
                                        // place; OptionID 18 marks the delivery place as the visit
                                        // item.
                                        optimus.getVisit().delivery_place = DL_Clients.GetByDeliveryPlaceID(optimus.getVisit().ItemID);
                                        optimus.getVisit().OptionID = 18;
                                        optimus.setVisit(optimus.getVisit());

                                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().getApplicationContext().INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(txb_deliveryplace.getWindowToken(), 0);
                                    }
                                } else {
                                    txb_deliveryplace.requestFocus();
                                }
                                c.close();
                            } else {
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().getApplicationContext().INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(txb_client.getWindowToken(), 0);
                            }
                        }

                    } catch (NumberFormatException ee) {
                        optimus.AddError("VisitEditFragment bindListeners", ee.getMessage(), ee);
                    }
                }
            });

            txb_deliveryplace.setAdapter(mAdapterDeliveryPlaces);
            txb_deliveryplace.setThreshold(0);
            txb_deliveryplace.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> a_parent, View p_view, int a_position, long a_id) {
                    try {
                        txb_deliveryplace.setContentDescription(Long.toString(a_id));
                        // The row's _id is mapped to a DeliveryPlaceID that becomes ItemID, loads
                        // delivery_place and goes with OptionID 18; the client already chosen
                        // stays.
                        optimus.getVisit().ItemID = DL_Clients.Get_DeliveryPlaceID(a_id);
                        optimus.getVisit().delivery_place = DL_Clients.GetByDeliveryPlaceID(optimus.getVisit().ItemID);
                        optimus.getVisit().OptionID = 18;
                        optimus.setVisit(optimus.getVisit());

                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().getApplicationContext().INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(txb_deliveryplace.getWindowToken(), 0);
                    } catch (Exception ee) {
                        optimus.AddError("VisitEditFragment bindListeners", ee.getMessage(), ee);
                    }
                }
            });

            txb_location.setAdapter(mAdapterLocations);
            txb_location.setThreshold(0);
            txb_location.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> a_parent, View p_view, int a_position, long a_id) {
                    try {

                        // Picking a location replaces any delivery place, both in the field and on
                        // the visit.
                        txb_location.setContentDescription(Long.toString(a_id));

                        txb_deliveryplace.setText("");
                        txb_deliveryplace.setContentDescription(Long.toString(0));

                        if (optimus.getVisit() != null) {

                            optimus.getVisit().delivery_place = null;
                            optimus.getVisit().location = DL_Clients.GET_LOCATION_BY_id(a_id);

                            if (optimus.getVisit().location != null) {
                                // A found location becomes the visit item with OptionID 31; if the
                                // lookup returns null, ItemID and OptionID keep their previous
                                // values while delivery_place is already cleared.
                                optimus.getVisit().ItemID = optimus.getVisit().location.LocationID;
                                optimus.getVisit().OptionID = 31;
                                // ako potječe od distributera učitati klijenta

                                if (optimus.getVisit().location.data != null && optimus.getVisit().location.data.get("distributors") != null && optimus.getVisit().location.data.get("distributors").size() > 0) {
                                    // When the location's data lists distributors, the first one's
                                    // distributor_id leads to a distributor and then to its
                                    // client, which fills the client field; with no distributors
                                    // the client field is left unchanged.
                                    Distributor distributor = DL_Distributors.GET_BY_DistributorID(optimus.getVisit().location.data.get("distributors").get(0).get("distributor_id").asLong());
                                    if (distributor != null) {
                                        Client client = DL_Clients.GetByClientID(distributor.ClientID);
                                        if (client != null) {
                                            optimus.getVisit().client = client;
                                            txb_client.setText(client.Name);
                                            txb_client.setContentDescription(Long.toString(client._id));
                                        }
                                    }
                                }

                            }

                            optimus.setVisit(optimus.getVisit());
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().getApplicationContext().INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(txb_location.getWindowToken(), 0);
                        }
                    } catch (Exception ee) {
                        optimus.AddError("VisitEditFragment bindListeners", ee.getMessage(), ee);
                    }
                }
            });


            txb_contact.setAdapter(mAdapterContacts);
            txb_contact.setThreshold(0);
            txb_contact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> a_parent, View p_view, int a_position, long a_id) {
                    try {

                        txb_contact.setContentDescription(Long.toString(a_id));

                        // The contact id goes in as the second argument of DL_Clients.GET with
                        // empty text, and the first returned row is taken as the contact's client.
                        Cursor crs = DL_Clients.GET("", a_id);
                        if (crs.getCount() > 0 && crs.moveToFirst()) {
                            txb_client.setContentDescription(crs.getString(crs.getColumnIndex("_id")));
                            txb_client.setText(crs.getString(crs.getColumnIndex("name")));
                            optimus.getVisit().client = DL_Clients.GET(crs.getLong(crs.getColumnIndex("_id")));
                            // The client becomes the visit item with OptionID 38, and delivery
                            // place and location are reset, as in the client handler.
                            optimus.getVisit().ItemID = optimus.getVisit().client.ClientID;
                            optimus.getVisit().OptionID = 38;
                            optimus.getVisit().delivery_place = null;
                            optimus.getVisit().location = null;

                            optimus.setVisit(optimus.getVisit());

                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().getApplicationContext().INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(txb_client.getWindowToken(), 0);

                            if (optimus.currentUser.has_delivery_place) {
                                Cursor c = DL_Clients.Get_DeliveryPlacesByClientID(optimus.getVisit().client.ClientID, "");
                                // Unlike the client handler, any count above zero takes the first
                                // delivery place; with none, focus moves to the delivery-place
                                // field.
                                if (c.getCount() > 0) {
                                    if (c.moveToFirst()) {
                                        txb_deliveryplace.setContentDescription(c.getString(c.getColumnIndex("_id")));
                                        txb_deliveryplace.setText(c.getString(c.getColumnIndex("name")));
                                        // setup deliveryplace
                                        optimus.getVisit().ItemID = DL_Clients.Get_DeliveryPlaceID(c.getLong(c.getColumnIndex("_id")));
                                        optimus.getVisit().delivery_place = DL_Clients.GetByDeliveryPlaceID(optimus.getVisit().ItemID);
                                        optimus.getVisit().OptionID = 18;
                                        optimus.setVisit(optimus.getVisit());
                                    }
                                } else {
                                    txb_deliveryplace.requestFocus();
                                }
                                c.close();
                            }
                        }
                        // The client cursor is closed whether or not a row was found.
                        crs.close();

                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().getApplicationContext().INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(txb_contact.getWindowToken(), 0);


                    } catch (Exception ee) {
                        optimus.AddError("VisitEditFragment txb_contact", ee.getMessage(), ee);
                    }
                }
            });

            getView().findViewById(R.id.btn_save).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Recreates the visit if it was dropped in the meantime, then builds the
                        // data JSON, fills the visit, validates it, and finally keeps or stores
                        // it.
                        if (optimus.getVisit() == null) {
                            optimus.setVisit(new Visit());
                        }

                        JSONObject data = new JSONObject();
                        data.put("Action", "New");


                        // The contact is included only when the field holds a positive id and the
                        // contact loads; it is stored as a one-element array with id, uid and full
                        // name, which bindData reads back by uid.
                        if (Long.parseLong(txb_contact.getContentDescription().toString()) > 0) {
                            Contact contact = DL_Clients.GET_CONTACT(Long.parseLong(txb_contact.getContentDescription().toString()));
                            if (contact != null) {
                                JSONObject oContact = new JSONObject();
                                oContact.put("id", contact.contact_id);
                                oContact.put("uid", contact.uid);
                                oContact.put("name", contact.first_name + " " + contact.last_name);

                                JSONArray contacts = new JSONArray();
                                contacts.put(oContact);

                                data.put("contacts", contacts);
                            }
                        }
                        JSONArray item;

                        item = new JSONArray();
                        JSONObject _o_;
                        // Each selected reason and result becomes an object with id and name; an
                        // empty selection still writes an empty array.
                        for (SpinnerItem o : ms_action_reason.getSelectedItems()) {
                            _o_ = new JSONObject();
                            _o_.put("id", o.getId());
                            _o_.put("name", o.getName());
                            item.put(_o_);
                        }
                        data.put("action_reasons", item);

                        item = new JSONArray();

                        for (SpinnerItem o : ms_action_result.getSelectedItems()) {
                            _o_ = new JSONObject();
                            _o_.put("id", o.getId());
                            _o_.put("name", o.getName());
                            item.put(_o_);
                        }
                        data.put("action_results", item);

                        // start_location records the time and position of the device when save is
                        // pressed, not the start time chosen in the form.
                        JSONObject oStartLocation = new JSONObject();
                        oStartLocation.put("dt", System.currentTimeMillis());
                        // Coordinates are multiplied by 10,000,000 and truncated to a long,
                        // keeping seven decimal places, so a latitude of 43.5 becomes 435000000.
                        oStartLocation.put("latitude", (long) (optimus.get_current_location().getLatitude() * 10000000));
                        oStartLocation.put("longitude", (long) (optimus.get_current_location().getLongitude() * 10000000));
                        oStartLocation.put("accuracy", optimus.get_current_location().getAccuracy());
                        oStartLocation.put("provider", optimus.get_current_location().getProvider());
                        data.put("start_location", oStartLocation);

                        // Two calendars: date supplies the day from a date tag, and time supplies
                        // hour, minute and second from the matching time tag.
                        Calendar date = Calendar.getInstance();
                        Calendar time = Calendar.getInstance();

                        // These visit fields are written before validation, so a refused save
                        // still leaves them on the shared visit.
                        optimus.getVisit().Latitude = (long) (optimus.get_current_location().getLatitude() * 10000000);
                        optimus.getVisit().Longitude = (long) (optimus.get_current_location().getLongitude() * 10000000);
                        optimus.getVisit().VisitID = 0L;
                        optimus.getVisit().data = data.toString();
                        optimus.getVisit().UserID = optimus.getUser_2().id;
                        optimus.getVisit().dt = System.currentTimeMillis();
                        optimus.getVisit().Sync = false;
                        optimus.getVisit().Note = txb_note.getText().toString();
                        // For example, a date tag at midnight of day D and a time tag at 14:30:00
                        // of any day give a startDT of day D at 14:30:00, so a time picked before
                        // the date was changed keeps only its clock time.
                        date.setTimeInMillis((long) lit_start_date.getTag());
                        time.setTimeInMillis((long) lit_start_time.getTag());
                        date.set(HOUR_OF_DAY, time.get(HOUR_OF_DAY));
                        date.set(MINUTE, time.get(MINUTE));
                        date.set(SECOND, time.get(SECOND));
                        optimus.getVisit().startDT = date.getTimeInMillis();

                        // endDT is reset and set again only when an end date exists; end_location
                        // is then added and data is serialized again, since the earlier copy lacks
                        // it.
                        optimus.getVisit().endDT = 0L;
                        if ((long) lit_end_date.getTag() > 0) {
                            date.setTimeInMillis((long) lit_end_date.getTag());
                            time.setTimeInMillis((long) lit_end_time.getTag());

                            date.set(HOUR_OF_DAY, time.get(HOUR_OF_DAY));
                            date.set(MINUTE, time.get(MINUTE));
                            date.set(SECOND, time.get(SECOND));

                            optimus.getVisit().endDT = date.getTimeInMillis();


                            JSONObject oEndLocation = new JSONObject();
                            oEndLocation.put("dt", System.currentTimeMillis());
                            oEndLocation.put("latitude", (long) (optimus.get_current_location().getLatitude() * 10000000));
                            oEndLocation.put("longitude", (long) (optimus.get_current_location().getLongitude() * 10000000));
                            data.put("end_location", oEndLocation);
                            optimus.getVisit().data = data.toString();

                        }

                        // The checks run in order, and each one stops save with a notification and
                        // leaves the dialog open.
                        if (optimus.getVisit().startDT == 0) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.validation_enter_start_time), 2);
                            return;
                        }
                        //visit interval
                        if (optimus.getVisit().startDT > optimus.getVisit().endDT && optimus.getVisit().endDT > 0) {
                            // Applies only when an end exists; a visit without an end, endDT 0,
                            // skips this test.
                            Notifications.showNotification(getActivity(), "", getString(R.string.validation_start_after_end), 2);
                            return;
                        }
                        // end date in future
                        if (optimus.getVisit().endDT > 0 && optimus.getVisit().endDT > (System.currentTimeMillis() + 3600000)) {
                            // The limit is one hour, 3,600,000 ms: with the clock at T, an end at
                            // T plus 59 minutes passes and one at T plus 61 minutes is refused.
                            Notifications.showNotification(getActivity(), "", getString(R.string.validation_end_in_future), 2);
                            return;
                        }
                        // check for overlap with other visits
                        if (DL_Activity.CHECK_Overlap(ActivityID, optimus.getVisit().startDT, optimus.getVisit().endDT == 0 ? optimus.getVisit().startDT : optimus.getVisit().endDT)) {
                            // For a visit without an end, the overlap range collapses to the
                            // single instant startDT.
                            Notifications.showNotification(getActivity(), "", getString(R.string.visit_overlaps_other), 2);
                            return;
                        }
                        // A client is required whether or not the client field is visible to this
                        // user.
                        if (optimus.getVisit().client == null) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.validation_choose_client), 2);
                            return;
                        }
                        // When the user works with delivery places, either a delivery place or a
                        // location has to be set.
                        if(optimus.getUser_2().HAS_DELIVERY_PLACE && optimus.getVisit().delivery_place == null && optimus.getVisit().location == null){
                            Notifications.showNotification(getActivity(), "", getString(R.string.validation_choose_delivery_place), 2);
                            return;
                        }
                        // The distance rule applies only when MAX_DISTANCE_FROM_LOCATION is above
                        // zero and no location is chosen; the delivery-place id passed is 0 when
                        // none is set, and the limit replaces #MAX_DISTANCE_FROM_LOCATION# in the
                        // message.
                        if (optimus.getUser_2().MAX_DISTANCE_FROM_LOCATION > 0 && DL_Clients.GET_DeliveryPlace_Distance(optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.DeliveryPlaceID : 0) > optimus.getUser_2().MAX_DISTANCE_FROM_LOCATION && optimus.getVisit().location == null) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.visit_too_far_from_location).replace("#MAX_DISTANCE_FROM_LOCATION#", Double.toString(optimus.getUser_2().MAX_DISTANCE_FROM_LOCATION)), 2);
                            return;
                        }
                        if(optimus.getUser_2().HAS_DELIVERY_PLACE && optimus.getVisit().delivery_place == null && optimus.getVisit().location == null){
                            Notifications.showNotification(getActivity(), "", getString(R.string.validation_choose_delivery_place_or_location), 2);
                            return;
                        }

                        //spasi visit
                        if (optimus.getVisit().endDT == 0) {
                            // Without an end the visit is not written to the database here; it
                            // stays in optimus, and VISIT_STARTED is broadcast through
                            // Common.send_broadcast.
                            optimus.setVisit(optimus.getVisit());
                            Common.send_broadcast("VISIT_STARTED", null, null);
                        } else {
                            // A finished visit is copied into a fresh Visit with _id 0 and stored
                            // through DL_Visits.AddOrUpdate; the copy, not the shared visit, is
                            // what gets stored.
                            Visit visit = new Visit();
                            visit._id = 0L;
                            visit.OptionID = optimus.getVisit().OptionID;
                            visit.ItemID = optimus.getVisit().ItemID;
                            visit.dt = System.currentTimeMillis();
                            visit.endDT = optimus.getVisit().endDT;
                            visit.startDT = optimus.getVisit().startDT;
                            visit.Latitude = optimus.getVisit().Latitude;
                            visit.Longitude = optimus.getVisit().Longitude;
                            visit.Note = optimus.getVisit().Note;
                            visit.UserID = optimus.getUser_2().id;
                            visit.data = optimus.getVisit().data;

                            int visit_id = DL_Visits.AddOrUpdate(visit, true);
                            // A positive result means saved; 0 and negative results show different
                            // messages and keep the dialog open.
                            if (visit_id > 0) {
                                Notifications.showNotification(getActivity(), "", getString(R.string.visit_saved), 0);
                            } else if (visit_id == 0) {
                                Notifications.showNotification(getActivity(), "", getString(R.string.visit_not_saved), 2);
                                return;
                            } else {
                                Notifications.showNotification(getActivity(), "", getString(R.string.saving_failed), 1);
                                return;
                            }
                        }
                        // After a successful save, a host fragment means the back stack is popped;
                        // otherwise the whole activity finishes.
                        if (mFragment != null) {
                            getActivity().getSupportFragmentManager().popBackStackImmediate();
                        } else {
                            getActivity().finish();
                        }
                    } catch (Exception ee) {
                        optimus.AddError("VisitEditFragment", ee.getMessage(), ee);
                    }
                }
            });

        } catch (Exception ee) {
            optimus.AddError("VisitEditFragment", ee.getMessage(), ee);

        }

    }
    //endregion

    private void setClient() {
        // Fills client and delivery place in priority order: the visit's own values, then the
        // current order's, then the ClientID and DeliveryPlaceID arguments, then the place
        // ProximityService holds. Each later source is used only while the client is still empty,
        // and the proximity source also needs an empty delivery place. Afterwards it sets focus or
        // auto-selects a single delivery place.
        try {

            if (optimus.getVisit() == null) return;

            // set from optimus.getVisit
            if (optimus.getVisit() != null && optimus.getVisit().client != null) {
                // Values already on the visit only fill the fields; ItemID and OptionID stay as
                // stored.
                txb_client.setContentDescription(Long.toString(optimus.getVisit().client._id));
                txb_client.setText(optimus.getVisit().client.Name);
            }
            if (optimus.getVisit() != null && optimus.getVisit().delivery_place != null ) {
                txb_deliveryplace.setContentDescription(Long.toString(optimus.getVisit().delivery_place._id));
                txb_deliveryplace.setText(optimus.getVisit().delivery_place.Name);
            }

            // The order's client is used only when the visit has none; the order's delivery place,
            // if present, then replaces the client as the item with OptionID 18.
            if (optimus.getVisit().client == null && optimus.getOrder()!= null && optimus.getOrder().client != null) {
                txb_client.setContentDescription(Long.toString(optimus.getOrder().client._id));
                txb_client.setText(optimus.getOrder().client.Name);

                optimus.getVisit().client = optimus.getOrder().client;
                optimus.getVisit().ItemID = optimus.getOrder().client.ClientID;
                optimus.getVisit().OptionID = 38;

                if (optimus.getVisit().delivery_place == null && optimus.getOrder() != null && optimus.getOrder().delivery_place != null ) {
                    txb_deliveryplace.setContentDescription(Long.toString(optimus.getOrder().delivery_place._id));
                    txb_deliveryplace.setText(optimus.getOrder().delivery_place.Name);
                    optimus.getVisit().delivery_place = optimus.getOrder().delivery_place;
                    optimus.getVisit().ItemID = optimus.getOrder().delivery_place.DeliveryPlaceID;
                    optimus.getVisit().OptionID = 18;
                }
            }

            // set from ClientID / DeliveryPlaceID arguments
            if (optimus.getVisit().client == null && ClientID > 0) {
                // DeliveryPlaceID is looked at only inside this block, so it matters only when
                // ClientID is above zero; the delivery place is still applied if the client lookup
                // returns null.
                Client client = DL_Clients.GetByClientID(ClientID);
                if (client != null) {

                    txb_client.setContentDescription(Long.toString(client._id));
                    txb_client.setText(client.Name);

                    optimus.getVisit().client = client;
                    optimus.getVisit().ItemID = client.ClientID;
                    optimus.getVisit().OptionID = 38;
                }
                if (optimus.getVisit().delivery_place == null && DeliveryPlaceID > 0) {
                    DeliveryPlace deliveryPlace = DL_Clients.GetByDeliveryPlaceID(DeliveryPlaceID);
                    if (deliveryPlace != null) {
                        txb_deliveryplace.setContentDescription(Long.toString(deliveryPlace._id));
                        txb_deliveryplace.setText(deliveryPlace.Name);

                        optimus.getVisit().delivery_place = deliveryPlace;
                        optimus.getVisit().ItemID = deliveryPlace.DeliveryPlaceID;
                        optimus.getVisit().OptionID = 18;
                    }
                }
            }

            // find client from current gps location position
            if (optimus.getVisit().client == null && optimus.getVisit().delivery_place == null && ProximityService.deliveryPlace != null) {

                // The nearby delivery place and its client are taken together, making the delivery
                // place the item with OptionID 18.
                txb_client.setContentDescription(Long.toString(ProximityService.client._id));
                txb_client.setText(ProximityService.client.Name);

                optimus.getVisit().client = ProximityService.client;
                txb_deliveryplace.setContentDescription(Long.toString(ProximityService.deliveryPlace._id));
                txb_deliveryplace.setText(ProximityService.deliveryPlace.Name);
                // setup deliveryplace
                optimus.getVisit().delivery_place = ProximityService.deliveryPlace;
                optimus.getVisit().ItemID = ProximityService.deliveryPlace.DeliveryPlaceID;
                optimus.getVisit().OptionID = 18;
            }

            // ItemID 0 means nothing was prefilled, so focus goes to the client field.
            if (optimus.getVisit().ItemID == 0) {
                txb_client.requestFocus();
            } else if (optimus.getVisit().client != null && optimus.getVisit().delivery_place == null && optimus.currentUser.has_delivery_place) {
                // A client without a delivery place gets one automatically when exactly one
                // exists, as in the client handler; otherwise focus moves to the delivery-place
                // field.
                Cursor c = DL_Clients.Get_DeliveryPlacesByClientID(optimus.getVisit().client.ClientID, "");
                if (c.getCount() == 1) {
                    if (c.moveToFirst()) {
                        txb_deliveryplace.setContentDescription(c.getString(c.getColumnIndex("_id")));
                        txb_deliveryplace.setText(c.getString(c.getColumnIndex("name")));
                        // setup deliveryplace
                        optimus.getVisit().ItemID = DL_Clients.Get_DeliveryPlaceID(c.getLong(c.getColumnIndex("_id")));
                        optimus.getVisit().delivery_place = DL_Clients.GetByDeliveryPlaceID(optimus.getVisit().ItemID);
                        optimus.getVisit().OptionID = 18;
                        optimus.setVisit(optimus.getVisit());
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().getApplicationContext().INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(txb_deliveryplace.getWindowToken(), 0);
                    }
                } else {
                    txb_deliveryplace.requestFocus();
                }
                c.close();

            } else {
                // The dropdown dismissals are posted to the views' message queue, so they run
                // after onViewCreated finishes, including bindListeners, which attaches the
                // adapters.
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
        } catch (Exception ee) {
            optimus.AddError("VisitEdit setClient", ee.getMessage(), ee);
        }
    }

}
