/*
 * Records a visit in a full-screen dialog. The user picks a client, delivery place, location and
 * contact from cursor-backed autocomplete fields, sets a start and an optional end date and time,
 * chooses activity reasons and results, and adds a note. Every edit goes into the shared visit
 * held by optimus through getVisit/setVisit: onViewCreated creates that visit if absent, bindData
 * and its helper setClient prefill the form, and bindListeners wires the fields and the save
 * button. Each autocomplete field keeps its selected row id as text in its content description,
 * with "0" meaning none. Save validates and then either keeps an open visit and broadcasts
 * VISIT_STARTED or writes a finished copy through DL_Visits.
 */
package ba.optimus.fragments.visits;

import android.app.Activity;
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
import ba.optimus.fragments.deliveryplaces.store_audit.StoreAuditAddFragment;
import ba.optimus.fragments.marketing.materials.MaterialsAddFragment;
import ba.optimus.fragments.polls.PollEditFragment;
import ba.optimus.fragments.polls.PollsFragment;
import ba.optimus.fragments.polls.PollsLogFragment;
import ba.optimus.fragments.products.Product_Free_Action_Add_Fragment;
import ba.optimus.fragments.products.distribution.ProductDistributionAddFragment;
import ba.optimus.fragments.promotions.PromotionSaleEditFragment;
import ba.optimus.fragments.records.line_of_credit.LineOfCreditEditFragment;
import ba.optimus.fragments.records.refund.RefundEditFragment;
import ba.optimus.fragments.retail_product_activity.RetailProductActivityFragment;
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

/**
 * Hosts the visit form as a full-screen dialog; setup happens in onViewCreated, and the fields are
 * read through getView(), so they exist only while the view does.
 */
public class VisitEditFragment extends BaseDialogFragment {

    /**
     * Factory with no arguments; callers that want a client or delivery place preset put ClientID
     * or DeliveryPlaceID as long values into the fragment arguments, which onViewCreated reads.
     */
    public static VisitEditFragment newInstance() {
        return new VisitEditFragment();
    }
    public VisitEditFragment(){}
    /**
     * When non-null, save pops the back stack instead of finishing the host activity. onDestroy
     * may also remove this fragment from the activity's fragment manager when no visit remains and
     * it is one of the listed add or edit screens.
     */
    public Fragment mFragment = null;

    /**
     * These adapters start with a null cursor; each gets rows only through the FilterQueryProvider
     * that bindListeners sets when its field filters.
     */
    SimpleCursorAdapter mAdapterClients;
    SimpleCursorAdapter mAdapterDeliveryPlaces;
    SimpleCursorAdapter mAdapterLocations;
    SimpleCursorAdapter mAdapterContacts;
    /**
     * Each field stores the chosen row's _id as a string in its content description, where "0"
     * means nothing chosen; queries and save parse that string back with Long.parseLong.
     */
    AutoCompleteTextView txb_client;
    AutoCompleteTextView txb_deliveryplace;
    AutoCompleteTextView txb_contact;
    AutoCompleteTextView txb_location;
    /**
     * Both formatters only render values for display; the actual value travels as epoch
     * milliseconds in each field's tag.
     */
    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
    SimpleDateFormat tf = new SimpleDateFormat("HH:mm");
    ImageButton btn_clear_client;
    ImageButton btn_clear_deliveryplace;
    ImageButton btn_clear_location;
    ImageButton btn_clear_contact;

    /**
     * Both spinners are filled from the same activity purpose rows, so reasons and results offer
     * the same choices.
     */
    MultiSelectionSpinner ms_action_reason;
    private SpinnerItem[] action_reason_items;
    MultiSelectionSpinner ms_action_result;
    private SpinnerItem[] action_result_items;
    /**
     * Scratch calendar shared by the four picker listeners; each click first reloads it from the
     * clicked field's tag, so a picker does not inherit what another left in it.
     */
    private Calendar calendar;
    /**
     * The tags hold epoch millis as Long; an end tag of 0 means no end was set, which the end
     * pickers and save both test for.
     */
    private EditText lit_start_date;
    private EditText lit_start_time;
    private EditText lit_end_date;
    private EditText lit_end_time;
    private ImageButton btn_clear_start;
    private ImageButton btn_clear_end;
    EditText txb_note;
    /**
     * Filled from arguments in onViewCreated; setClient uses it only when neither the visit nor
     * the current order already supplies a client, and it consults DeliveryPlaceID only inside
     * that same branch.
     */
    public Long ClientID = 0l;
    public Long DeliveryPlaceID = 0l;
    /**
     * Passed to DL_Activity.CHECK_Overlap on save; it is public, and this class itself never
     * changes it from 0.
     */
    public Long ActivityID = 0l;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the full-screen dialog style; it is set in onCreate, before the dialog is
        // created.
        setStyle(STYLE_NORMAL, R.style.Theme_Optimus_DialogFragment_FullScreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates without attaching; lookups and wiring wait for onViewCreated.
        return inflater.inflate(R.layout.fragment_visit_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            // Makes sure a shared visit exists before bindData, setClient and the listeners
            // dereference optimus.getVisit().
            if (optimus.getVisit() == null) {
                optimus.setVisit(new Visit());
            }
            // Arguments are optional; when a key is absent the field keeps its 0 default, which
            // setClient treats as no preset.
            if (this.getArguments() != null && this.getArguments().get("ClientID") != null) {
                ClientID = this.getArguments().getLong("ClientID");
            }
            if (this.getArguments() != null && this.getArguments().get("DeliveryPlaceID") != null) {
                DeliveryPlaceID = this.getArguments().getLong("DeliveryPlaceID");
            }
            if (this.getArguments() != null && this.getArguments().get("LocationID") != null) {
                this.getArguments().getLong("LocationID");
            }
            ((TextView) getView().findViewById(R.id.sheet_title)).setText(R.string.title_visit);
            getView().findViewById(R.id.add_to_favorite_btn).setVisibility(View.GONE);

            lit_start_date = getView().findViewById(R.id.lit_start_date);
            lit_start_time = getView().findViewById(R.id.lit_start_time);
            lit_end_date = getView().findViewById(R.id.lit_end_date);
            lit_end_time = getView().findViewById(R.id.lit_end_time);
            txb_client = getView().findViewById(R.id.txb_client);
            txb_deliveryplace = getView().findViewById(R.id.txb_deliveryplace);
            txb_location = getView().findViewById(R.id.txb_location);
            txb_contact = getView().findViewById(R.id.txb_contact);

            txb_client.setDropDownBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.autocomplete_dropdown_background));
            txb_deliveryplace.setDropDownBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.autocomplete_dropdown_background));
            txb_location.setDropDownBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.autocomplete_dropdown_background));
            txb_contact.setDropDownBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.autocomplete_dropdown_background));
            btn_clear_client = getView().findViewById(R.id.btn_clear_client);
            btn_clear_deliveryplace = getView().findViewById(R.id.btn_clear_deliveryplace);
            btn_clear_location = getView().findViewById(R.id.btn_clear_location);
            btn_clear_contact = getView().findViewById(R.id.btn_clear_contact);

            btn_clear_start = getView().findViewById(R.id.btn_clear_start);
            btn_clear_end = getView().findViewById(R.id.btn_clear_end);

            // The start clear button stays hidden, so the user cannot blank the start fields from
            // this form.
            btn_clear_start.setVisibility(View.INVISIBLE);
            txb_note = getView().findViewById(R.id.txb_note);
            ms_action_reason = (MultiSelectionSpinner) getView().findViewById(R.id.ms_action_reason);
            ms_action_result = (MultiSelectionSpinner) getView().findViewById(R.id.ms_action_result);

            // Both start fields default to now; the same millis go into both tags, and save later
            // takes the date from one and the clock time from the other.
            calendar = Calendar.getInstance();

            lit_start_date.setText(df.format(new Date(calendar.getTimeInMillis())));
            lit_start_date.setTag(calendar.getTimeInMillis());

            lit_start_time.setText(tf.format(new Date(calendar.getTimeInMillis())));
            lit_start_time.setTag(calendar.getTimeInMillis());

            // A value of 0 marks the end as unset; it must be a Long because the pickers and save
            // cast getTag() to long.
            lit_end_date.setTag(0l);
            lit_end_time.setTag(0l);

            lit_start_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The picker opens on the date currently stored in the tag.
                    calendar.setTimeInMillis((long) view.getTag());

                    DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
                            // Picking a date resets the clock part to 00:00:00. Save takes hour,
                            // minute and second from lit_start_time instead, so a separately
                            // picked time is kept.
                            calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                            lit_start_date.setTag(calendar.getTimeInMillis());
                            lit_start_date.setText(df.format(calendar.getTimeInMillis()));
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    datePickerDialog.show(getFragmentManager(), "");
                }
            });
            // With no end yet (tag 0) the date picker opens on today instead of the epoch start.
            lit_end_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    calendar.setTimeInMillis((long) view.getTag());
                    if ((long) view.getTag() == 0l) {
                        calendar.setTimeInMillis(System.currentTimeMillis());
                    }

                    DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
                            calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                            lit_end_date.setTag(calendar.getTimeInMillis());
                            lit_end_date.setText(df.format(calendar.getTimeInMillis()));
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

                    datePickerDialog.show(getFragmentManager(), "");
                }
            });

            // Opens on the hour and minute held in the start time tag, in 24-hour mode.
            lit_start_time.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    calendar.setTimeInMillis((long) view.getTag());
                    TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePickerDialog timePickerDialog, int hourOfDay, int minute, int second) {
                            // The date part comes from lit_start_date's tag (epoch millis).
                            // Save reads only hour, minute and second from
                            // this tag, so that date does not reach the visit.
                            calendar.setTimeInMillis((long) lit_start_date.getTag());
                            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            calendar.set(Calendar.MINUTE, minute);
                            calendar.set(Calendar.SECOND, 0);
                            lit_start_time.setText(tf.format(calendar.getTimeInMillis()));
                            lit_start_time.setTag(calendar.getTimeInMillis());
                        }
                    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);

                    timePickerDialog.show(getFragmentManager(), "");
                }
            });
            lit_end_time.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An unset end time (tag 0) opens the picker at the current clock time.
                    calendar.setTimeInMillis((long) view.getTag());
                    if ((long) view.getTag() == 0l) {
                        calendar.setTimeInMillis(System.currentTimeMillis());
                    }

                    TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePickerDialog timePickerDialog, int hourOfDay, int minute, int second) {
                            // The date part written here comes from lit_start_date. Save uses only
                            // hour, minute and second from this tag and combines them with the
                            // date in lit_end_date's tag.
                            calendar.setTimeInMillis((long) lit_start_date.getTag());
                            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            calendar.set(Calendar.MINUTE, minute);
                            calendar.set(Calendar.SECOND, 0);
                            lit_end_time.setText(tf.format(calendar.getTimeInMillis()));
                            lit_end_time.setTag(calendar.getTimeInMillis());
                        }
                    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);

                    timePickerDialog.show(getFragmentManager(), "");
                }
            });

            // Reads every activity purpose once. Both arrays are sized by the row count and
            // indexed by cursor position, so row n becomes item n in each spinner.
            Cursor c = DL_Activity.Get_ActivityPurpose();
            action_reason_items = new SpinnerItem[c.getCount()];
            action_result_items = new SpinnerItem[c.getCount()];

            while (c.moveToNext()) {
                action_reason_items[c.getPosition()] = new SpinnerItem(c.getLong(c.getColumnIndex("activity_purpose_id")), c.getString(c.getColumnIndex("name")), c.getString(c.getColumnIndex("code")));
                action_result_items[c.getPosition()] = new SpinnerItem(c.getLong(c.getColumnIndex("activity_purpose_id")), c.getString(c.getColumnIndex("name")), c.getString(c.getColumnIndex("code")));
            }
            c.close();
            ms_action_reason.setItems(action_reason_items);
            ms_action_result.setItems(action_result_items);

            // Starts with nothing selected; bindData then applies any saved action_reasons and
            // action_results.
            ms_action_reason.setSelection(new JSONArray());
            ms_action_result.setSelection(new JSONArray());

            // The current user's permission flags hide fields: without CLIENTS both the client and
            // delivery place fields go, without HAS_DELIVERY_PLACE only the delivery place, and
            // without LOCATIONS the location field.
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

            // bindData fills the fields from the visit before bindListeners attaches the adapters,
            // click handlers and save button.
            bindData();

            bindListeners();

            // The limits node is read from the user's JSON data. Only an explicit false for
            // can_change_time_in_activities hides the time row; the start tags then keep the
            // moment the form opened, which save records as the start.
            if (optimus.getUser_2().data.get("limits") != null && optimus.getUser_2().data.get("limits").get("can_change_time_in_activities") != null && optimus.getUser_2().data.get("limits").get("can_change_time_in_activities").asBoolean() == false) {
                getView().findViewById(R.id.lnr_time).setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            // Any failure during setup is logged through optimus.AddError, and the form stays as
            // far as setup got.
            optimus.AddError("VisitEditFragment", ex.getMessage(), ex);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // A visit whose startDT is still 0 is discarded when the form is destroyed. Save
            // writes startDT before its checks, so any save attempt that got that far keeps the
            // visit.
            if (optimus.getVisit() != null && optimus.getVisit().startDT == 0) {
                optimus.setVisit(null);
            }

            // When the form closes with no visit left and the fragment passed in is one of these
            // add or edit screens, that fragment is removed and the back stack is popped as well.
            if (this.mFragment != null && optimus.getVisit() == null && (
                    this.mFragment instanceof DeliveryPlacePlacementAddFragment || this.mFragment instanceof DeliveryPlacePriceAddFragment ||
                            this.mFragment instanceof PlacementAddFragment || this.mFragment instanceof MaterialsAddFragment || this.mFragment instanceof Product_Free_Action_Add_Fragment ||
                            this.mFragment instanceof ProductDistributionAddFragment || this.mFragment instanceof PollEditFragment || this.mFragment instanceof PollsFragment ||
                            this.mFragment instanceof OutOfStockAddFragment || this.mFragment instanceof CompetitionActivityAddFragment || this.mFragment instanceof PollsLogFragment ||
                            this.mFragment instanceof PlacementStateAddFragment || this.mFragment instanceof PromotionSaleEditFragment || this.mFragment instanceof RefundEditFragment ||
                            this.mFragment instanceof LineOfCreditEditFragment || this.mFragment instanceof RetailProductActivityFragment ||
                            this.mFragment instanceof StoreAuditAddFragment
            )
            ) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(mFragment).commit();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        } catch (Exception ex) {
            optimus.AddError("VisitEditFragment onDestroy", ex.getMessage(), ex);
        }
    }

    /**
     * Copies the client links, note, action reasons, action results and first contact from the
     * shared visit into the form; it does nothing without a visit.
     */
    private void bindData() {
        try {
            if (optimus.getVisit() == null) {
                return;
            }

            // setClient resolves the client and delivery place first, and the note, spinner and
            // contact state below are applied on top of that.
            setClient();
            txb_note.setText(optimus.getVisit().Note);
            JSONObject search_params = null;
            try {
                // visit.data holds the JSON written by save; malformed JSON is logged, and the
                // fields not yet set keep their current values.
                search_params = new JSONObject(optimus.getVisit().data);
                if (search_params.has("action_reasons")) {
                    JSONArray action_reasons = search_params.getJSONArray("action_reasons");
                    ms_action_reason.setSelection(action_reasons);

                }
                if (search_params.has("action_results")) {
                    JSONArray action_results = search_params.getJSONArray("action_results");
                    ms_action_result.setSelection(action_results);
                }
                if (search_params.has("contacts")) {
                    // Save stores contacts as a JSONArray; getString returns its JSON text, which
                    // is parsed back into an array here.
                    JSONArray contacts = new JSONArray(search_params.getString("contacts"));
                    // Only the first contact is restored. Its uid is mapped to a local row id, and
                    // the field is filled only when that id is positive, matching the "0 means
                    // none" rule of the content descriptions.
                    long cont_id = DL_Clients.GET_Contact_id(((JSONObject) contacts.get(0)).getString("uid"));
                    if (cont_id > 0) {
                        txb_contact.setContentDescription(Long.toString(cont_id));
                        txb_contact.setText(((JSONObject) contacts.get(0)).getString("name"));
                    }
                }


            } catch (JSONException e) {
                optimus.AddError("VisitEditFragment", e.getMessage(), e);
            }
            // Keeps the soft keyboard hidden when the dialog opens.
            if (getDialog() != null) {
                getDialog().getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        } catch (Exception ex) {
            optimus.AddError("VisitEditFragment", ex.getMessage(), ex);
        }
    }

    /**
     * Wires the clear buttons, the four autocomplete adapters with their pick handlers, and the
     * save button; the handlers read and write the shared visit through optimus.
     */
    private void bindListeners() {
        try {

            // Clearing the client also clears the delivery place and location, whose suggestions
            // are filtered by the client. It also resets the visit's OptionID and ItemID to 0.
            btn_clear_client.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        txb_client.setText("");
                        txb_client.setContentDescription("0");
                        txb_deliveryplace.setText("");
                        txb_deliveryplace.setContentDescription("0");
                        txb_location.setText("");
                        txb_location.setContentDescription("0");
                        if (optimus.getVisit() != null) {
                            optimus.getVisit().OptionID = 0;
                            optimus.getVisit().ItemID = 0l;
                            optimus.getVisit().client = null;
                            optimus.getVisit().delivery_place = null;
                            optimus.getVisit().location = null;
                        }
                        // Hands the edited visit back through optimus.setVisit after changing it
                        // in place, as the other pick handlers here do.
                        optimus.setVisit(optimus.getVisit());
                    } catch (Exception ex) {
                        optimus.AddError("VisitEditFragment bindListeners", ex.getMessage(), ex);
                    }
                }
            });
            btn_clear_deliveryplace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        txb_deliveryplace.setText("");
                        txb_deliveryplace.setContentDescription("0");
                        if (optimus.getVisit() != null) {
                            // The visit's delivery place link is dropped only when it is the
                            // current target, i.e. OptionID 18, the value set whenever a delivery
                            // place is picked. A location or client target is left untouched, and
                            // ItemID is not reset.
                            if (optimus.getVisit().OptionID == 18) {
                                optimus.getVisit().OptionID = 0;
                                optimus.getVisit().delivery_place = null;
                            }
                        }
                        optimus.setVisit(optimus.getVisit());
                    } catch (Exception ex) {
                        optimus.AddError("VisitEditFragment bindListeners", ex.getMessage(), ex);
                    }
                }
            });
            // Clearing the location also empties the contact field, whose suggestions are filtered
            // by location; the visit's OptionID and ItemID are not changed.
            btn_clear_location.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        txb_location.setText("");
                        txb_location.setContentDescription("0");
                        txb_contact.setText("");
                        txb_contact.setContentDescription("0");
                        if (optimus.getVisit() != null) {
                            optimus.getVisit().location = null;
                        }
                        optimus.setVisit(optimus.getVisit());
                    } catch (Exception ex) {
                        optimus.AddError("VisitEditFragment bindListeners", ex.getMessage(), ex);
                    }
                }
            });
            // Only the form field is reset; the contact reaches the visit's data only on save.
            btn_clear_contact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        txb_contact.setText("");
                        txb_contact.setContentDescription("0");
                    } catch (Exception ex) {
                        optimus.AddError("VisitEdit btn_clear_deliveryplace", ex.getMessage(), ex);
                    }
                }
            });

            btn_clear_start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        lit_start_date.setTag(0);
                        lit_start_date.setText("");

                        lit_start_time.setTag(0);
                        lit_start_time.setText("");

                        optimus.getVisit().startDT = 0l;
                    } catch (Exception ex) {
                        optimus.AddError("VisitEditFragment bindListeners", ex.getMessage(), ex);
                    }
                }
            });
            // Resets the end to unset. The Long 0 tags make save skip the end branch and leave
            // endDT at 0, so saving then starts an open visit instead of writing a finished one.
            btn_clear_end.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        lit_end_date.setTag(0l);
                        lit_end_date.setText("");

                        lit_end_time.setTag(0l);
                        lit_end_time.setText("");

                        optimus.getVisit().endDT = 0l;
                    } catch (Exception ex) {
                        optimus.AddError("VisitEditFragment bindListeners", ex.getMessage(), ex);
                    }
                }
            });

            // Client suggestions show the name, code and address columns in the three labels of
            // the shared suggestion layout.
            mAdapterClients = new SimpleCursorAdapter(getActivity(),
                    R.layout.item_autocomplete_suggestion, null,
                    new String[]{"name", "code", "address"},
                    new int[]{R.id.lbl1, R.id.lbl2, R.id.lbl3},
                    0);
            mAdapterClients.setFilterQueryProvider(new FilterQueryProvider() {
                public Cursor runQuery(CharSequence constraint) {
                    try {
                        // Queries by the typed client text and by the contact id parsed from
                        // txb_contact's content description. Any exception, a parse failure
                        // included, is logged and yields null, which leaves the suggestion list
                        // empty.
                        return DL_Clients.GET(txb_client.getText().toString(), Long.parseLong(txb_contact.getContentDescription().toString()));
                    } catch (Exception ex) {
                        optimus.AddError("VisitEditFragment bindListeners", ex.getMessage(), ex);
                        return null;
                    }
                }
            });
            // The picked row's name is the text the field shows after a selection.
            mAdapterClients.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
                public CharSequence convertToString(Cursor cursor) {
                    try {
                        return cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    } catch (Exception ex) {
                        optimus.AddError("VisitEditFragment bindListeners", ex.getMessage(), ex);
                        return "";
                    }
                }
            });

            mAdapterDeliveryPlaces = new SimpleCursorAdapter(getActivity(),
                    R.layout.item_autocomplete_suggestion, null,
                    new String[]{"name", "code", "address"},
                    new int[]{R.id.lbl1, R.id.lbl2, R.id.lbl3},
                    0);
            mAdapterDeliveryPlaces.setFilterQueryProvider(new FilterQueryProvider() {
                public Cursor runQuery(CharSequence constraint) {

                    try {
                        // Delivery places are suggested only after a client is picked, i.e. when
                        // txb_client's stored id is above 0; otherwise null is returned and the
                        // list stays empty.
                        Long ID = Long.parseLong(txb_client.getContentDescription().toString());
                        if (ID > 0) {
                            // Rows are filtered by the visit's client ClientID, not by the id
                            // stored in the field. Leading whitespace is stripped from the typed
                            // text, so "  Main" searches for "Main".
                            return DL_Clients.Get_DeliveryPlacesByClientID(optimus.getVisit().client != null ? optimus.getVisit().client.ClientID : 0l,
                                    txb_deliveryplace.getText().toString().replaceAll("^\\s+", ""));
                        }
                    } catch (Exception ex) {
                        optimus.AddError("VisitEditFragment bindListeners", ex.getMessage(), ex);
                    }
                    return null;
                }
            });

            mAdapterDeliveryPlaces.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
                public CharSequence convertToString(Cursor cursor) {
                    try {
                        return cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    } catch (Exception ex) {
                        optimus.AddError("VisitEditFragment bindListeners", ex.getMessage(), ex);
                        return "";
                    }
                }
            });

            // Locations use LocationsListAdapter and show only name and code.
            mAdapterLocations = new LocationsListAdapter(getActivity(), R.layout.item_autocomplete_suggestion, null, new String[]{"name", "code"},
                    new int[]{R.id.lbl1, R.id.lbl2}, 0);
            mAdapterLocations.setFilterQueryProvider(new FilterQueryProvider() {
                public Cursor runQuery(CharSequence constraint) {
                    try {
                        // Filters by the typed text with leading whitespace removed and by the
                        // visit's client ClientID, passing 0 when the visit has no client.
                        return DL_Clients.GET_Locations(txb_location.getText().toString().replaceAll("^\\s+", ""), optimus.getVisit().client != null ? optimus.getVisit().client.ClientID : 0l);
                    } catch (Exception ex) {
                        optimus.AddError("VisitEditFragment bindListeners", ex.getMessage(), ex);
                        return null;
                    }
                }
            });
            mAdapterLocations.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
                public CharSequence convertToString(Cursor cursor) {
                    try {
                        return cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    } catch (Exception ex) {
                        optimus.AddError("VisitEditFragment bindListeners", ex.getMessage(), ex);
                        return "";
                    }
                }
            });

            mAdapterContacts = new SimpleCursorAdapter(getActivity(), R.layout.item_autocomplete_suggestion, null, new String[]{"name"},
                    new int[]{R.id.lbl1}, 0);
            mAdapterContacts.setFilterQueryProvider(new FilterQueryProvider() {
                public Cursor runQuery(CharSequence constraint) {
                    try {
                        // Contacts are narrowed by whatever client, delivery place and location
                        // the visit holds, each passed as 0 when absent, plus the trimmed typed
                        // text.
                        return DL_Clients.GET_Contacts(optimus.getVisit().client != null ? optimus.getVisit().client.ClientID : 0l,
                                optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.DeliveryPlaceID : 0l,
                                optimus.getVisit().location != null ? optimus.getVisit().location.LocationID : 0l,
                                txb_contact.getText().toString().trim());
                    } catch (Exception ex) {
                        optimus.AddError("VisitEdit mAdapterContacts", ex.getMessage(), ex);
                    }
                    return null;
                }
            });
            mAdapterContacts.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
                public CharSequence convertToString(Cursor cursor) {
                    try {
                        return cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    } catch (Exception ex) {

                        return "";
                    }
                }
            });

            txb_client.setAdapter(mAdapterClients);
            txb_client.setThreshold(0);

            txb_client.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // id is the suggestion row's _id; it becomes the field's stored selection
                        // and the argument to DL_Clients.GET.
                        txb_client.setContentDescription(Long.toString(id));
                        // A new client invalidates the previous delivery place and location, so
                        // both fields and the visit's location are reset before the lookup.
                        txb_deliveryplace.setText("");
                        txb_deliveryplace.setContentDescription("0");
                        txb_location.setText("");
                        txb_location.setContentDescription("0");
                        optimus.getVisit().location = null;

                        optimus.getVisit().client = DL_Clients.GET(id);
                        // If the row no longer resolves to a client, the client field is blanked
                        // and the handler returns; OptionID and ItemID are left as they were.
                        if (optimus.getVisit().client == null) {
                            txb_client.setText("");
                            txb_client.setContentDescription("0");
                            return;
                        }
                        // The client is recorded without a target here; OptionID and ItemID stay 0
                        // unless exactly one delivery place is found below.
                        optimus.getVisit().OptionID = 0;
                        optimus.getVisit().ItemID = 0l;
                        optimus.getVisit().delivery_place = null;
                        optimus.getVisit().location = null;
                        optimus.setVisit(optimus.getVisit());

                        // With delivery places enabled, a client with exactly one delivery place
                        // gets it filled in and made the target with OptionID 18. With none or
                        // several, focus moves to the delivery place field: for example, 3 rows
                        // give focus only, 1 row is filled in automatically.
                        if (optimus.currentUser.has_delivery_place) {
                            Cursor dp = DL_Clients.Get_DeliveryPlacesByClientID(optimus.getVisit().client.ClientID, "");
                            if (dp.getCount() == 1) {
                                if (dp.moveToFirst()) {
                                    txb_deliveryplace.setContentDescription(dp.getString(dp.getColumnIndex("_id")));
                                    txb_deliveryplace.setText(dp.getString(dp.getColumnIndex("name")));
                                    optimus.getVisit().OptionID = 18;
                                    // The cursor's _id is converted by Get_DeliveryPlaceID into
                                    // the id used as ItemID and for loading the DeliveryPlace
                                    // object.
                                    optimus.getVisit().ItemID = DL_Clients.Get_DeliveryPlaceID(dp.getLong(dp.getColumnIndex("_id")));
                                    optimus.getVisit().delivery_place = DL_Clients.GetByDeliveryPlaceID(optimus.getVisit().ItemID);
                                    optimus.setVisit(optimus.getVisit());
                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(txb_deliveryplace.getWindowToken(), 0);
                                }
                            } else {
                                txb_deliveryplace.requestFocus();
                            }
                            // The cursor is closed on both branches of the count check.
                            dp.close();
                        }
                        else {
                            // Without delivery places no further pick is prompted, so the keyboard
                            // is hidden.
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(txb_client.getWindowToken(), 0);
                        }
                    }
                    catch (NumberFormatException ex) {
                        // Only NumberFormatException is caught in this handler, so other
                        // exceptions are not logged here.
                        optimus.AddError("VisitEditFragment bindListeners", ex.getMessage(), ex);

                    }
                }
            });
            txb_deliveryplace.setAdapter(mAdapterDeliveryPlaces);
            txb_deliveryplace.setThreshold(0);
            txb_deliveryplace.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    try {
                        // Picking a delivery place makes it the visit's target: OptionID 18, with
                        // ItemID the id that Get_DeliveryPlaceID returns for the row id.
                        txb_deliveryplace.setContentDescription(Long.toString(id));

                        optimus.getVisit().OptionID = 18;
                        optimus.getVisit().ItemID = DL_Clients.Get_DeliveryPlaceID(id);
                        optimus.getVisit().delivery_place = DL_Clients.GetByDeliveryPlaceID(optimus.getVisit().ItemID);
                        optimus.setVisit(optimus.getVisit());

                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(txb_deliveryplace.getWindowToken(), 0);
                    } catch (Exception ex) {
                        optimus.AddError("VisitEditFragment bindListeners", ex.getMessage(), ex);
                    }
                }
            });

            txb_location.setAdapter(mAdapterLocations);
            txb_location.setThreshold(0);
            txb_location.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    try {
                        // A location replaces any delivery place as the target, with OptionID 31
                        // and ItemID the LocationID.
                        txb_location.setContentDescription(Long.toString(id));
                        txb_deliveryplace.setText("");
                        txb_deliveryplace.setContentDescription("0");

                        // here we set the location for the visit
                        if (optimus.getVisit() != null) {
                            optimus.getVisit().delivery_place = null;
                            optimus.getVisit().location = DL_Clients.GET_LOCATION_BY_id(id);
                            if (optimus.getVisit().location != null) {
                                optimus.getVisit().ItemID = optimus.getVisit().location.LocationID;
                                optimus.getVisit().OptionID = 31;
                                // The location's JSON data may list distributors. The first
                                // entry's distributor_id leads to a distributor and then to its
                                // client, which becomes the visit's client and fills the client
                                // field; any missing link in that chain leaves the client as it
                                // was.
                                if (optimus.getVisit().location.data != null && optimus.getVisit().location.data.get("distributors") != null && optimus.getVisit().location.data.get("distributors").size() > 0) {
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
                            // Storing the visit and hiding the keyboard happen only when a visit
                            // exists; without one the pick only updates the fields.
                            optimus.setVisit(optimus.getVisit());

                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(txb_location.getWindowToken(), 0);
                        }
                    } catch (Exception ex) {
                        optimus.AddError("VisitEditFragment bindListeners", ex.getMessage(), ex);
                    }
                }
            });

            txb_contact.setAdapter(mAdapterContacts);
            txb_contact.setThreshold(0);
            txb_contact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        txb_contact.setContentDescription(Long.toString(id));

                        // A contact without an email triggers only a warning; the pick still
                        // proceeds.
                        if (DL_Clients.GET_CONTACT(id).email.equals("")) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.contact_has_no_email), 2);
                        }

                        // Looks up the clients linked to this contact, with empty search text; the
                        // first row becomes the visit's client, with OptionID 38 and ItemID its
                        // ClientID.
                        Cursor c = DL_Clients.GET("", id);
                        if (c.getCount() > 0) {
                            if (c.moveToFirst()) {
                                txb_client.setContentDescription(c.getString(c.getColumnIndex("_id")));
                                txb_client.setText(c.getString(c.getColumnIndex("name")));
                                optimus.getVisit().client = DL_Clients.GET(c.getLong(c.getColumnIndex("_id")));
                                optimus.getVisit().ItemID = optimus.getVisit().client.ClientID;
                                optimus.getVisit().OptionID = 38;
                                optimus.setVisit(optimus.getVisit());

                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(txb_client.getWindowToken(), 0);

                                // Unlike the client handler, any count above zero fills in the
                                // first delivery place and makes it the target with OptionID 18;
                                // only a count of zero moves focus to the delivery place field.
                                if (optimus.currentUser.has_delivery_place) {
                                    Cursor dp = DL_Clients.Get_DeliveryPlacesByClientID(optimus.getVisit().client.ClientID, "");
                                    if (dp.getCount() > 0) {
                                        if (dp.moveToFirst()) {
                                            txb_deliveryplace.setContentDescription(dp.getString(dp.getColumnIndex("_id")));
                                            txb_deliveryplace.setText(dp.getString(dp.getColumnIndex("name")));
                                            optimus.getVisit().OptionID = 18;
                                            optimus.getVisit().ItemID = DL_Clients.Get_DeliveryPlaceID(dp.getLong(dp.getColumnIndex("_id")));
                                            optimus.getVisit().delivery_place = DL_Clients.GetByDeliveryPlaceID(optimus.getVisit().ItemID);
                                            optimus.setVisit(optimus.getVisit());
                                        }
                                    } else {
                                        txb_deliveryplace.requestFocus();
                                    }
                                    dp.close();
                                }
                            }
                        }
                        // The client cursor is closed and the keyboard hidden whether or not a
                        // client was found.
                        c.close();
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(txb_contact.getWindowToken(), 0);

                    } catch (Exception ex) {
                        optimus.AddError("VisitEditFragment txb_contact", ex.getMessage(), ex);
                    }
                }
            });

            getView().findViewById(R.id.save_btn).setVisibility(View.VISIBLE);
            // Builds the visit's JSON data and merges the date and time fields into startDT and
            // endDT. It then runs the checks in order, stopping at the first failure with a
            // notification, and finally either starts an open visit or saves a finished one.
            getView().findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    try {
                        // Recreates the shared visit if it was cleared while the form was open.
                        if (optimus.getVisit() == null) {
                            optimus.setVisit(new Visit());
                        }
                        // A client is required whatever else is selected.
                        if (optimus.getVisit().client == null) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.validation_choose_client), 2);
                            return;
                        }
                        JSONObject search_params = null;
                        search_params = new JSONObject();

                        // search_params is rebuilt from scratch on each save, so keys from earlier
                        // data are dropped; bindData reads the contacts, action_reasons and
                        // action_results keys back.
                        search_params.put("Action", "New");

                        // The contact id comes from txb_contact's content description. Only a
                        // positive id whose contact still loads is written, as a one-element array
                        // of id, uid and a "first last" name.
                        if (Long.parseLong(txb_contact.getContentDescription().toString()) > 0l) {
                            Contact contact = DL_Clients.GET_CONTACT(Long.parseLong(txb_contact.getContentDescription().toString()));
                            if (contact != null) {
                                JSONObject c = new JSONObject();
                                c.put("id", contact.contact_id);
                                c.put("uid", contact.uid);
                                c.put("name", contact.first_name + " " + contact.last_name);

                                search_params.put("contacts", new JSONArray().put(c));
                            }
                        }

                        // Each selected reason becomes an {id, name} object; an empty selection
                        // writes an empty array.
                        JSONArray JArr = new JSONArray();
                        for (SpinnerItem selectedItem : ms_action_reason.getSelectedItems()) {
                            JSONObject jo = new JSONObject();
                            jo.put("id", selectedItem.getId());
                            jo.put("name", selectedItem.getName());
                            JArr.put(jo);
                        }
                        search_params.put("action_reasons", JArr);

                        JArr = new JSONArray();
                        for (SpinnerItem selectedItem : ms_action_result.getSelectedItems()) {
                            JSONObject jo = new JSONObject();
                            jo.put("id", selectedItem.getId());
                            jo.put("name", selectedItem.getName());
                            JArr.put(jo);
                        }
                        search_params.put("action_results", JArr);

                        // The start location records the current fix at save time, not at the
                        // chosen start time.
                        JSONObject loc = new JSONObject();
                        loc.put("dt", System.currentTimeMillis());
                        // Coordinates are scaled by 10^7 and truncated to long: latitude
                        // 43.85631234 becomes 438563123.
                        loc.put("latitude", (long) (optimus.get_current_location().getLatitude() * 10000000));
                        loc.put("longitude", (long) (optimus.get_current_location().getLongitude() * 10000000));
                        loc.put("accuracy", optimus.get_current_location().getAccuracy());
                        loc.put("provider", optimus.get_current_location().getProvider());
                        search_params.put("start_location", loc);
                        // data and vrijeme are separate calendars, so the date from one tag and
                        // the clock time from the other can be merged.
                        Calendar data = Calendar.getInstance();
                        Calendar vrijeme = Calendar.getInstance();

                        // The visit gets the same scaled coordinates; VisitID 0 and Sync false are
                        // written on each save that reaches this point.
                        optimus.getVisit().Latitude = (long) (optimus.get_current_location().getLatitude() * 10000000);
                        optimus.getVisit().Longitude = (long) (optimus.get_current_location().getLongitude() * 10000000);
                        optimus.getVisit().VisitID = 0l;
                        optimus.getVisit().data = search_params.toString();
                        optimus.getVisit().UserID = optimus.getUser_2().id;
                        optimus.getVisit().dt = System.currentTimeMillis();
                        optimus.getVisit().Sync = false;
                        optimus.getVisit().Note = txb_note.getText().toString();

                        // Merging works by taking the day from the date tag and the hour, minute
                        // and second from the time tag. For example, a start date tag at 00:00:00
                        // and a start time tag at 14:30:00 (seconds zeroed by the picker) give a
                        // startDT at 14:30:00 on the start date.
                        data.setTimeInMillis((long) lit_start_date.getTag());
                        vrijeme.setTimeInMillis((long) lit_start_time.getTag());
                        data.set(Calendar.HOUR_OF_DAY, vrijeme.get(Calendar.HOUR_OF_DAY));
                        data.set(Calendar.MINUTE, vrijeme.get(Calendar.MINUTE));
                        data.set(Calendar.SECOND, vrijeme.get(Calendar.SECOND));
                        optimus.getVisit().startDT = data.getTimeInMillis();

                        // endDT is reset first, so a blank end saves as 0 even if the visit had an
                        // end before.
                        optimus.getVisit().endDT = 0l;
                        // The end date decides whether an end exists, and an end time tag alone is
                        // ignored. If only the end date is set, the time tag is still 0, so the
                        // clock time comes from millis 0 in the device time zone.
                        if ((long) lit_end_date.getTag() > 0) {

                            data.setTimeInMillis((long) lit_end_date.getTag());
                            vrijeme.setTimeInMillis((long) lit_end_time.getTag());
                            data.set(Calendar.HOUR_OF_DAY, vrijeme.get(Calendar.HOUR_OF_DAY));
                            data.set(Calendar.MINUTE, vrijeme.get(Calendar.MINUTE));
                            data.set(Calendar.SECOND, vrijeme.get(Calendar.SECOND));
                            optimus.getVisit().endDT = data.getTimeInMillis();

                            // An end location is added only for a finished visit, and data is
                            // serialized again so that it includes the end location.
                            loc = new JSONObject();
                            loc.put("dt", System.currentTimeMillis());
                            loc.put("latitude", (long) (optimus.get_current_location().getLatitude() * 10000000));
                            loc.put("longitude", (long) (optimus.get_current_location().getLongitude() * 10000000));
                            loc.put("accuracy", optimus.get_current_location().getAccuracy());
                            loc.put("provider", optimus.get_current_location().getProvider());
                            search_params.put("end_location", loc);

                            optimus.getVisit().data = search_params.toString();

                        }

                        // The checks run after the fields have been written into the shared visit,
                        // so a failed check still leaves the new startDT, endDT and data on it.
                        if (optimus.getVisit().startDT == 0) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.validation_enter_start_time), 2);
                            return;
                        }
                        // An endDT of 0 means no end, so start-after-end is checked only when an
                        // end exists.
                        if (optimus.getVisit().startDT > optimus.getVisit().endDT && optimus.getVisit().endDT > 0) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.validation_start_after_end), 2);
                            return;
                        }
                        //end is later than 1h from now
                        if (optimus.getVisit().endDT > 0 && optimus.getVisit().endDT > System.currentTimeMillis() + 3600 * 1000) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.validation_end_in_future), 2);
                            return;
                        }
                        // An open visit (endDT 0) is checked for overlap as the zero-length span
                        // from startDT to startDT.
                        if (DL_Activity.CHECK_Overlap(ActivityID, optimus.getVisit().startDT, optimus.getVisit().endDT == 0 ? optimus.getVisit().startDT : optimus.getVisit().endDT)) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.visit_overlaps_other), 2);
                            return;
                        }
                        // Users with delivery places must attach either a delivery place or a
                        // location.
                        if (optimus.getUser_2().HAS_DELIVERY_PLACE &&
                                (optimus.getVisit().delivery_place == null && optimus.getVisit().location == null)) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.validation_choose_delivery_place), 2);

                            return;
                        }
                        // The distance limit applies only when it is above 0, a delivery place is
                        // chosen and no location is. The message shows the limit by replacing the
                        // #MAX_DISTANCE_FROM_LOCATION# placeholder, for example with 200.0.
                        if (optimus.getUser_2().HAS_DELIVERY_PLACE &&
                                optimus.getUser_2().MAX_DISTANCE_FROM_LOCATION > 0.0 &&
                                optimus.getVisit().delivery_place != null &&
                                DL_Clients.GET_DeliveryPlace_Distance(optimus.getVisit().delivery_place.DeliveryPlaceID) > optimus.getUser_2().MAX_DISTANCE_FROM_LOCATION &&
                                optimus.getVisit().location == null) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.visit_too_far_from_location).replace("#MAX_DISTANCE_FROM_LOCATION#", Double.toString(optimus.getUser_2().MAX_DISTANCE_FROM_LOCATION)), 2);

                            return;
                        }
                        if (optimus.getUser_2().HAS_DELIVERY_PLACE &&
                                optimus.getVisit().delivery_place == null && optimus.getVisit().location == null) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.validation_choose_delivery_place_or_location), 2);
                            return;
                        }
                        // A missing contact triggers a warning only when the account's
                        // CHECK_CONTACT flag is true.
                        if (optimus.getUser_2().account_data.has("CHECK_CONTACT") && optimus.getUser_2().account_data.get("CHECK_CONTACT").asBoolean() && !search_params.has("contacts")) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.visit_no_contact_chosen), 2);

                            //ne prekida izvrsavanje
                        }
                        // With no end, the visit stays open in optimus and a VISIT_STARTED
                        // broadcast is sent; nothing is written through DL_Visits here.
                        if (optimus.getVisit().endDT == 0) {
                            optimus.setVisit(optimus.getVisit());
                            Common.send_broadcast("VISIT_STARTED", null, null);
                        } else {
                            // A finished visit is copied into a new Visit with _id 0 and saved
                            // with AddOrUpdate(v, true); the shared visit itself is not cleared
                            // here.
                            Visit v = new Visit();
                            v._id = 0l;
                            v.OptionID = optimus.getVisit().OptionID;//options for activity
                            v.ItemID = optimus.getVisit().ItemID;
                            v.dt = System.currentTimeMillis();
                            v.endDT = optimus.getVisit().endDT;
                            v.startDT = optimus.getVisit().startDT;
                            v.Latitude = optimus.getVisit().Latitude;
                            v.Longitude = optimus.getVisit().Longitude;
                            v.Note = optimus.getVisit().Note;
                            v.UserID = optimus.getUser_2().id;
                            v.data = optimus.getVisit().data;
                            int res = DL_Visits.AddOrUpdate(v, true);
                            // For the result, 0 shows visit_not_saved and stops, below 0 shows
                            // saving_failed at another notification level and stops, and above 0
                            // shows visit_saved and goes on to closing.
                            if (res <= 0) {
                                if (res == 0) {
                                    Notifications.showNotification(getActivity(), "", getString(R.string.visit_not_saved), 2);
                                } else {
                                    Notifications.showNotification(getActivity(), "", getString(R.string.saving_failed), 1);
                                }
                                return;
                            } else {
                                Notifications.showNotification(getActivity(), "", getString(R.string.visit_saved), 0);
                            }
                        }

                        // To close, the back stack is popped immediately when a calling fragment
                        // was given; otherwise the host activity is finished.
                        if (mFragment != null) {
                            getActivity().getSupportFragmentManager().popBackStackImmediate();
                        } else {
                            getActivity().finish();
                        }
                    } catch (Exception ex) {
                        optimus.AddError("VisitEditFragment", ex.getMessage(), ex);
                    }
                }
            });

        } catch (Exception ex) {
            optimus.AddError("VisitEditFragment", ex.getMessage(), ex);
        }
    }

    /**
     * Prefills the client and delivery place from the first available source: the visit's own
     * links, then the current order, then the ClientID and DeliveryPlaceID arguments, then
     * ProximityService. Afterwards it decides where focus goes.
     */
    private void setClient() {
        try {
            if (optimus.getVisit() == null) {
                return;
            }
            // Links already on the visit are only shown; OptionID and ItemID are not touched in
            // that case.
            if (optimus.getVisit() != null && optimus.getVisit().client != null) {
                txb_client.setContentDescription(Long.toString(optimus.getVisit().client._id));
                txb_client.setText(optimus.getVisit().client.Name);
            }

            if (optimus.getVisit() != null && optimus.getVisit().delivery_place != null) {
                txb_deliveryplace.setContentDescription(Long.toString(optimus.getVisit().delivery_place._id));
                txb_deliveryplace.setText(optimus.getVisit().delivery_place.Name);
            }

            // In the order fallback, the order's client becomes the target (OptionID 38, ItemID
            // its ClientID); if the order also has a delivery place, that replaces the target
            // (OptionID 18, ItemID its DeliveryPlaceID).
            if (optimus.getVisit().client == null && optimus.getOrder() != null && optimus.getOrder().client != null) {
                txb_client.setContentDescription(Long.toString(optimus.getOrder().client._id));
                txb_client.setText(optimus.getOrder().client.Name);

                optimus.getVisit().client = optimus.getOrder().client;
                optimus.getVisit().ItemID = optimus.getOrder().client.ClientID;
                optimus.getVisit().OptionID = 38;

                if (optimus.getVisit().delivery_place == null && optimus.getOrder() != null && optimus.getOrder().delivery_place != null) {
                    txb_deliveryplace.setContentDescription(Long.toString(optimus.getOrder().delivery_place._id));
                    txb_deliveryplace.setText(optimus.getOrder().delivery_place.Name);

                    optimus.getVisit().delivery_place = optimus.getOrder().delivery_place;
                    optimus.getVisit().ItemID = optimus.getOrder().delivery_place.DeliveryPlaceID;
                    optimus.getVisit().OptionID = 18;
                }
            }
            // The argument fallback follows the same pattern; DeliveryPlaceID is tried even when
            // ClientID did not load a client.
            if (optimus.getVisit().client == null && ClientID > 0l) {
                Client client = DL_Clients.GetByClientID(ClientID);
                if (client != null) {
                    txb_client.setContentDescription(Long.toString(client._id));
                    txb_client.setText(client.Name);
                    optimus.getVisit().client = client;
                    optimus.getVisit().ItemID = client.ClientID;
                    optimus.getVisit().OptionID = 38;
                }
                if (optimus.getVisit().delivery_place == null && DeliveryPlaceID > 0l) {
                    DeliveryPlace dp = DL_Clients.GetByDeliveryPlaceID(DeliveryPlaceID);
                    if (dp != null) {
                        txb_deliveryplace.setContentDescription(Long.toString(dp._id));
                        txb_deliveryplace.setText(dp.Name);

                        optimus.getVisit().delivery_place = dp;
                        optimus.getVisit().ItemID = dp.DeliveryPlaceID;
                        optimus.getVisit().OptionID = 18;
                    }
                }
            }
            // ProximityService is used only when neither a client nor a delivery place is set yet;
            // it supplies both, with the delivery place as the target.
            if (optimus.getVisit().client == null && optimus.getVisit().delivery_place == null && ProximityService.deliveryPlace != null) {
                txb_client.setContentDescription(Long.toString(ProximityService.client._id));
                txb_client.setText(ProximityService.client.Name);
                optimus.getVisit().client = ProximityService.client;

                txb_deliveryplace.setContentDescription(Long.toString(ProximityService.deliveryPlace._id));
                txb_deliveryplace.setText(ProximityService.deliveryPlace.Name);
                optimus.getVisit().delivery_place = ProximityService.deliveryPlace;
                optimus.getVisit().ItemID = ProximityService.deliveryPlace.DeliveryPlaceID;
                optimus.getVisit().OptionID = 18;
            }
            // With no target yet (ItemID 0), the client field gets focus. With a client but no
            // delivery place, and delivery places enabled, a single delivery place is filled in
            // automatically, while several or none move focus to its field. Otherwise any
            // dropdowns are dismissed.
            if (optimus.getVisit().ItemID == 0l) {
                txb_client.requestFocus();
            } else if (optimus.getVisit().client != null && optimus.getVisit().delivery_place == null && optimus.currentUser.has_delivery_place) {
                Cursor dp = DL_Clients.Get_DeliveryPlacesByClientID(optimus.getVisit().client.ClientID, "");
                if (dp.getCount() == 1) {
                    if (dp.moveToFirst()) {
                        txb_deliveryplace.setContentDescription(dp.getString(dp.getColumnIndex("_id")));
                        txb_deliveryplace.setText(dp.getString(dp.getColumnIndex("name")));
                        // ItemID is the converted delivery place id, and the DeliveryPlace object
                        // is loaded from it.
                        optimus.getVisit().ItemID = DL_Clients.Get_DeliveryPlaceID(dp.getLong(dp.getColumnIndex("_id")));
                        optimus.getVisit().delivery_place = DL_Clients.GetByDeliveryPlaceID(optimus.getVisit().ItemID);
                        optimus.getVisit().OptionID = 18;
                        optimus.setVisit(optimus.getVisit());
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(txb_deliveryplace.getWindowToken(), 0);
                    }
                } else {
                    txb_deliveryplace.requestFocus();
                }
                dp.close();
            } else {
                // The dismiss is posted to the view's message queue, so it runs after the current
                // onViewCreated pass, including bindListeners, has finished.
                txb_client.post(new Runnable() {
                    public void run() {
                        txb_client.dismissDropDown();
                    }
                });

                txb_deliveryplace.post(new Runnable() {
                    public void run() {
                        txb_deliveryplace.dismissDropDown();
                    }
                });
            }
        } catch (Exception ex) {
            optimus.AddError("VisitEdit setClient", ex.getMessage(), ex);
        }
    }
}
