/*
 * A full-screen dialog for entering an approval request: the user picks an option, one or more
 * values for it, an approval type, and start and end dates and times. Every picker and spinner
 * listener writes its choice into the data node of the shared draft form held by optimus, and
 * bind_data reads that draft back when the dialog is reopened, or creates a new draft stamped with
 * the current location. Each date and time label keeps its epoch-millisecond value in its content
 * description, which the pickers and save read back. save builds a separate form from the current
 * widget state and hands it to DL_Forms.AddOrUpdate.
 */
package ba.optimus.fragments.approvement;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.data.DL_Additional;
import ba.optimus.data.DL_Forms;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.MultiSelectionSpinner;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.optimus;
import ba.optimus.helpers.spinners.SearchableSpinner;
import ba.optimus.helpers.spinners.SearchableSpinnerAdapter;
import ba.optimus.models.Form;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;

/**
 * Spinner selections are stored as SpinnerItem objects; an item id of 0 marks the "-" placeholder,
 * which the save button and the option listener treat as "nothing chosen".
 */
public class ApprovementAddFragment extends BaseDialogFragment {

    /**
     * Option id stamped on every form this dialog creates; bind_data restores only a draft whose
     * option_id equals this value, so a draft made by another screen is replaced rather than
     * shown.
     */
    private int OptionID = 111;
    public Fragment fragment;
    /**
     * One scratch Calendar shared by onViewCreated, all four picker listeners and bind_data; each
     * user first resets it with setTimeInMillis, so no value carries over between them.
     */
    private Calendar calendar;

    SearchableSpinner sp_approvement_option;
    /**
     * Holds the values for the chosen option; hidden until an option with a non-zero id is
     * selected, and filled by bind_option_values.
     */
    MultiSelectionSpinner sp_approvement_option_value;
    SearchableSpinner sp_approvement_type;
    SearchableSpinnerAdapter approvement_option_adapter;
    SearchableSpinnerAdapter approvement_type_adapter;
    /**
     * Both lists start with an id-0 "-" entry at position 0, so a list position and the spinner
     * position are the same index; bind_data relies on this when it restores a selection.
     */
    ArrayList<SpinnerItem> approvement_type_items = new ArrayList<>();
    ArrayList<SpinnerItem> approvement_option_items = new ArrayList<>();


    /**
     * The text of each label is for display only; the content description holds the value as epoch
     * milliseconds in decimal, and that is what the pickers, bind_data and save parse.
     */
    TextView lit_start_date;
    TextView lit_end_date;
    TextView lit_start_time;
    TextView lit_end_time;

    /**
     * df shows day.month.year and tf a 24-hour clock; both use the device's default time zone,
     * matching the Calendar from Calendar.getInstance.
     */
    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
    SimpleDateFormat tf = new SimpleDateFormat("HH:mm");

    /**
     * Location taken once when the view is created; it becomes start_location in both the new
     * draft and the saved form, while save reads the location again for end_location.
     */
    Long latitude, longitude;
    float accuracy;
    String provider;

    /**
     * Takes no arguments; all state comes from the shared draft in optimus and from the view.
     */
    public static ApprovementAddFragment newInstance() {
        return new ApprovementAddFragment();
    }

    /**
     * Full-screen popup style applied before the dialog is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.AppTheme_FSPopupTheme);
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_approvement_add, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Finds the widgets, wires the save button and the four pickers, sets default dates, then
     * binds the spinners and the draft. Any exception is passed to optimus.AddError, and the steps
     * after the failing one do not run.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            ((TextView) getView().findViewById(R.id.dialog_toolbar_text)).setText(R.string.new_approvement);
            getView().findViewById(R.id.dialog_toolbar_menu).setVisibility(View.GONE);

            sp_approvement_option = (SearchableSpinner) getView().findViewById(R.id.sp_approvement_option);
            sp_approvement_option_value = (MultiSelectionSpinner) getView().findViewById(R.id.sp_approvement_option_value);
            sp_approvement_type = (SearchableSpinner) getView().findViewById(R.id.sp_approvement_type);

            lit_start_date = (TextView) getView().findViewById(R.id.lit_start_date);
            lit_end_date = (TextView) getView().findViewById(R.id.lit_end_date);
            lit_start_time = (TextView) getView().findViewById(R.id.lit_start_time);
            lit_end_time = (TextView) getView().findViewById(R.id.lit_end_time);

            // The value spinner stays hidden until the option listener or bind_data finds a
            // non-zero option id.
            sp_approvement_option_value.setVisibility(View.GONE);
            getView().findViewById(R.id.dialog_toolbar_save).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.dialog_toolbar_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saves only when an option other than "-", at least one option value and a
                    // type other than "-" are selected; otherwise the click does nothing and shows
                    // nothing.
                    if (((SpinnerItem) sp_approvement_option.getSelectedItem()).getId() != 0
                            && !sp_approvement_option_value.isEmpty()
                            && ((SpinnerItem) sp_approvement_type.getSelectedItem()).getId() != 0) {
                        save();
                    }

                }
            });

            long dt = System.currentTimeMillis();
            // Degrees are scaled by 10^7 and truncated to long, keeping seven decimal places; for
            // example 43.8563 becomes 438563000.
            latitude = (long) (optimus.get_current_location().getLatitude() * 10000000);
            longitude = (long) (optimus.get_current_location().getLongitude() * 10000000);
            accuracy = optimus.get_current_location().getAccuracy();
            provider = optimus.get_current_location().getProvider();

            // Defaults: the start is today at 00:00:00 and the end is one day later. The
            // milliseconds field is not cleared, so the stored values may carry the sub-second
            // part of the current time.
            calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            lit_start_date.setText(df.format(new Date(calendar.getTimeInMillis())));
            lit_start_date.setContentDescription(Long.toString(calendar.getTimeInMillis()));
            lit_start_time.setText(tf.format(new Date(calendar.getTimeInMillis())));
            lit_start_time.setContentDescription(Long.toString(calendar.getTimeInMillis()));
            // 86400000 ms is 24 h, so the end date and end time both start at 00:00 of the
            // following day.
            calendar.setTimeInMillis(calendar.getTimeInMillis() + 86400000);
            lit_end_date.setText(df.format(new Date(calendar.getTimeInMillis())));
            lit_end_date.setContentDescription(Long.toString(calendar.getTimeInMillis()));
            lit_end_time.setText(tf.format(new Date(calendar.getTimeInMillis())));
            lit_end_time.setContentDescription(Long.toString(calendar.getTimeInMillis()));

            // The picker opens on the day stored in this label's content description.
            lit_start_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    calendar.setTimeInMillis(Long.parseLong(v.getContentDescription().toString()));
                    DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                            // The chosen day at midnight becomes start_date, in both the label and
                            // the draft.
                            calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                            lit_start_date.setContentDescription(Long.toString(calendar.getTimeInMillis()));
                            lit_start_date.setText(df.format(calendar.getTimeInMillis()));
                            ((ObjectNode) optimus.getForm().data).put("start_date", calendar.getTimeInMillis());
                            // start_time is moved to the new day while it keeps its clock time: if
                            // it held 08:30 on day D and day E is picked, it becomes 08:30 on day
                            // E. The time label's text is not rewritten because its clock value
                            // does not change.
                            calendar.setTimeInMillis(Long.parseLong(lit_start_time.getContentDescription().toString()));
                            calendar.set(year, monthOfYear, dayOfMonth);
                            lit_start_time.setContentDescription(Long.toString(calendar.getTimeInMillis()));
                            ((ObjectNode) optimus.getForm().data).put("start_time", calendar.getTimeInMillis());
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show(getFragmentManager(), "");
                }
            });
            // Same flow as the start date picker, but for end_date and end_time.
            lit_end_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    calendar.setTimeInMillis(Long.parseLong(v.getContentDescription().toString()));
                    DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                            calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                            lit_end_date.setContentDescription(Long.toString(calendar.getTimeInMillis()));
                            lit_end_date.setText(df.format(calendar.getTimeInMillis()));
                            ((ObjectNode) optimus.getForm().data).put("end_date", calendar.getTimeInMillis());
                            calendar.setTimeInMillis(Long.parseLong(lit_end_time.getContentDescription().toString()));
                            calendar.set(year, monthOfYear, dayOfMonth);
                            lit_end_time.setContentDescription(Long.toString(calendar.getTimeInMillis()));
                            ((ObjectNode) optimus.getForm().data).put("end_time", calendar.getTimeInMillis());
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show(getFragmentManager(), "");
                }
            });

            // The time picker opens at the hour and minute stored in this label, in 24-hour mode.
            lit_start_time.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    calendar.setTimeInMillis(Long.parseLong(v.getContentDescription().toString()));
                    TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                            // The new time is built on the start date label's millis, so
                            // start_time always falls on the displayed start day: with the date at
                            // midnight of day D and 14:05 picked, the result is day D 14:05:00.
                            calendar.setTimeInMillis(Long.parseLong(lit_start_date.getContentDescription().toString()));
                            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            calendar.set(Calendar.MINUTE, minute);
                            calendar.set(Calendar.SECOND, 0);

                            lit_start_time.setText(tf.format(calendar.getTimeInMillis()));
                            lit_start_time.setContentDescription(Long.toString(calendar.getTimeInMillis()));
                            ((ObjectNode) optimus.getForm().data).put("start_time", calendar.getTimeInMillis());
                        }
                    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show(getFragmentManager(), "");
                }
            });

            // Same flow as the start time picker, built on the end date label.
            lit_end_time.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    calendar.setTimeInMillis(Long.parseLong(v.getContentDescription().toString()));
                    TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                            calendar.setTimeInMillis(Long.parseLong(lit_end_date.getContentDescription().toString()));
                            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            calendar.set(Calendar.MINUTE, minute);
                            calendar.set(Calendar.SECOND, 0);
                            lit_end_time.setText(tf.format(calendar.getTimeInMillis()));
                            lit_end_time.setContentDescription(Long.toString(calendar.getTimeInMillis()));
                            ((ObjectNode) optimus.getForm().data).put("end_time", calendar.getTimeInMillis());
                        }
                    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show(getFragmentManager(), "");
                }
            });

            // Order matters: bind_data searches approvement_option_items and
            // approvement_type_items and needs their adapters, so both lists must be filled first,
            // and it reads latitude, longitude, accuracy and provider, which are set above.
            bind_options();
            bind_approvement_types();
            bind_data();

            // Keeps the soft keyboard hidden when the dialog window opens.
            if (getDialog() != null) {
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }

        } catch (Exception ex) {
            optimus.AddError("ApprovementAddFragment onViewCreated", ex.getMessage(), ex);
        }
    }

    /**
     * Builds the fixed option list and registers the listener that shows the value spinner and
     * writes the option into the draft.
     */
    private void bind_options() {
        try {
            approvement_option_items = new ArrayList<>();
            // Placeholder entry with id 0; the save check and the listener treat this id as "no
            // option".
            approvement_option_items.add(new SpinnerItem(0L, "-", ""));
            approvement_option_items.add(new SpinnerItem(3L, getString(R.string.mp), ""));
            approvement_option_items.add(new SpinnerItem(55L, getString(R.string.where_are_you_going), ""));

            approvement_option_adapter = new SearchableSpinnerAdapter(getContext(), approvement_option_items);
            sp_approvement_option.setAdapter(approvement_option_adapter);

            // The listener is registered in a posted Runnable, so it is attached only after
            // onViewCreated, including bind_data's setSelection calls, has returned.
            sp_approvement_option.post(new Runnable() {
                @Override
                public void run() {
                    sp_approvement_option.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long is) {
                            // A non-zero id records the option name and id in the draft and
                            // reloads the value list for that option.
                            if (((SpinnerItem) sp_approvement_option.getSelectedItem()).getId() != 0) {
                                sp_approvement_option_value.setVisibility(View.VISIBLE);
                                ((ObjectNode) optimus.getForm().data).put("approvement_option_name", ((SpinnerItem) sp_approvement_option.getSelectedItem()).getName());
                                ((ObjectNode) optimus.getForm().data).put("approvement_option_id", ((SpinnerItem) sp_approvement_option.getSelectedItem()).getId());
                                bind_option_values(((SpinnerItem) sp_approvement_option.getSelectedItem()).getId());
                            }
                            else {
                                // Choosing "-" hides the values but leaves the earlier option keys
                                // and values in the draft.
                                sp_approvement_option_value.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                }
            });

        } catch (Exception ex) {
            optimus.AddError("ApprovementAddFragment bind_listeners", ex.getMessage(), ex);
        }
    }

    /**
     * Loads the selectable values for an option id from DL_Additional.GET_DestinationItems and
     * registers a listener that mirrors the current multi-selection into the draft.
     */
    private void bind_option_values(Long id) {
        try {
            ArrayNode arrayNode = JsonNodeFactory.instance.arrayNode();
            // For id 0 the list stays empty and the data layer is not queried. The Long is
            // converted to an int through its decimal string.
            if (id != 0) {
                arrayNode = (ArrayNode) DL_Additional.GET_DestinationItems(Integer.parseInt(id.toString()));
            }

            // Each JSON element must contain item_id and item_name; they become the SpinnerItem id
            // and name.
            SpinnerItem[] items = new SpinnerItem[arrayNode.size()];
            for (int i = 0; i < arrayNode.size(); i++) {
                items[i] = new SpinnerItem(arrayNode.get(i).get("item_id").asLong(), arrayNode.get(i).get("item_name").asText(), "");
            }

            // Replaces the whole value list, so values chosen for an earlier option are no longer
            // offered.
            sp_approvement_option_value.setItems(items);

            sp_approvement_option_value.post(new Runnable() {
                @Override
                public void run() {
                    sp_approvement_option_value.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long is) {

                            // Every selection change rebuilds the full array of {id, name} pairs
                            // from getSelectedItems and overwrites approvement_option_values, so
                            // the draft always matches the spinner and never accumulates
                            // duplicates.
                            ArrayNode arrayNode = JsonNodeFactory.instance.arrayNode();

                            for (SpinnerItem it : sp_approvement_option_value.getSelectedItems()) {
                                ObjectNode node = JsonNodeFactory.instance.objectNode();
                                node.put("id", it.getId());
                                node.put("name", it.getName());
                                arrayNode.add(node);
                            }

                            ((ObjectNode) optimus.getForm().data).put("approvement_option_values", arrayNode);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                }
            });
        } catch (Exception ex) {
            optimus.AddError("ApprovementAddFragment bind_option_values", ex.getMessage(), ex);
        }
    }

    /**
     * Fills the type list from the database cursor behind the "-" placeholder and registers the
     * listener that writes the chosen type into the draft.
     */
    private void bind_approvement_types() {
        try {
            approvement_type_items = new ArrayList<>();
            approvement_type_items.add(new SpinnerItem(0L, "-", ""));
            // Each row supplies approvement_type_id, name, code and data columns; getColumnIndex
            // needs these exact column names.
            Cursor cur_types = DL_Additional.GET_ApprovementType();
            while (cur_types.moveToNext()) {
                approvement_type_items.add(new SpinnerItem(cur_types.getLong(cur_types.getColumnIndex("approvement_type_id")), cur_types.getString(cur_types.getColumnIndex("name")), cur_types.getString(cur_types.getColumnIndex("code")), " ", cur_types.getString(cur_types.getColumnIndex("data"))));
            }
            // The cursor is closed once every row is read; if a read throws first, the catch below
            // runs without closing it.
            cur_types.close();

            approvement_type_adapter = new SearchableSpinnerAdapter(getContext(), approvement_type_items);
            sp_approvement_type.setAdapter(approvement_type_adapter);

            // Listener attached after the current call chain, as in bind_options. Unlike the
            // option listener it records any selection, including the "-" entry with id 0.
            sp_approvement_type.post(new Runnable() {
                @Override
                public void run() {
                    sp_approvement_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long is) {
                            ((ObjectNode) optimus.getForm().data).put("approvement_type_name", ((SpinnerItem) sp_approvement_type.getSelectedItem()).getName());
                            ((ObjectNode) optimus.getForm().data).put("approvement_type_id", ((SpinnerItem) sp_approvement_type.getSelectedItem()).getId());
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                }
            });
        } catch (Exception ex) {
            optimus.AddError("ApprovementAddFragment bind_approvement_types", ex.getMessage(), ex);
        }
    }

    /**
     * Restores the widgets from an existing draft of this dialog, or creates a new draft that the
     * listeners above can write into.
     */
    private void bind_data() {
        try {
            // A draft made for a different option_id, or no draft at all, falls through to the
            // else branch and is replaced.
            if (optimus.getForm() != null && optimus.getForm().option_id == OptionID) {
                if (optimus.getForm().data.has("approvement_option_name") && optimus.getForm().data.has("approvement_option_id")) {
                    if (approvement_option_adapter != null) {
                        // Linear search for the stored id. For items [0 "-", 3, 55] and a stored
                        // id of 55 the loop breaks at position 2; for an id not in the list it
                        // ends at position 3, equal to the size, and no selection is made.
                        int position = 0;
                        for (SpinnerItem it: approvement_option_items) {
                            if (it.getId() == optimus.getForm().data.get("approvement_option_id").asLong()) {
                                if(it.getId()== 0){
                                    sp_approvement_option_value.setVisibility(View.GONE);
                                }
                                else{
                                    sp_approvement_option_value.setVisibility(View.VISIBLE);
                                }

                                break;
                            }
                            position++;
                        }
                        // The size check is what skips the selection when the search found no
                        // match.
                        if (position < approvement_option_items.size()) {
                            sp_approvement_option.setSelection(position);
                        }
                    }
                }
                // The stored array of {id, name} objects is converted from a Jackson node into an
                // org.json JSONArray, the form MultiSelectionSpinner.setSelection takes.
                if (optimus.getForm().data.has("approvement_option_values")) {

                    ArrayNode arrayNode = (ArrayNode)optimus.getForm().data.get("approvement_option_values");

                    JSONArray jArray = new JSONArray(arrayNode.toString());
                    sp_approvement_option_value.setSelection(jArray);
                }

                // Same linear search as for the option, over the type list; an unknown id leaves
                // the type spinner unchanged.
                if (optimus.getForm().data.has("approvement_type_name") && optimus.getForm().data.has("approvement_type_id")) {
                    if (approvement_type_adapter != null) {
                        int position = 0;
                        for (SpinnerItem it : approvement_type_items) {
                            if (it.getId() == optimus.getForm().data.get("approvement_type_id").asLong()) {
                                break;
                            }
                            position++;
                        }
                        if (position < approvement_type_items.size()) {
                            sp_approvement_type.setSelection(position);
                        }
                    }
                }
                // Each of the four values is restored independently, so a draft that holds only
                // some keys keeps the defaults from onViewCreated for the rest.
                if (optimus.getForm().data.has("start_date")) {
                    calendar.setTimeInMillis(optimus.getForm().data.get("start_date").asLong());
                    lit_start_date.setText(df.format(new Date(calendar.getTimeInMillis())));
                    lit_start_date.setContentDescription(Long.toString(calendar.getTimeInMillis()));
                }
                if (optimus.getForm().data.has("end_date")) {
                    calendar.setTimeInMillis(optimus.getForm().data.get("end_date").asLong());
                    lit_end_date.setText(df.format(new Date(calendar.getTimeInMillis())));
                    lit_end_date.setContentDescription(Long.toString(calendar.getTimeInMillis()));
                }
                if (optimus.getForm().data.has("start_time")) {
                    calendar.setTimeInMillis(optimus.getForm().data.get("start_time").asLong());
                    lit_start_time.setText(tf.format(new Date(calendar.getTimeInMillis())));
                    lit_start_time.setContentDescription(Long.toString(calendar.getTimeInMillis()));
                }
                if (optimus.getForm().data.has("end_time")) {
                    calendar.setTimeInMillis(optimus.getForm().data.get("end_time").asLong());
                    lit_end_time.setText(tf.format(new Date(calendar.getTimeInMillis())));
                    lit_end_time.setContentDescription(Long.toString(calendar.getTimeInMillis()));
                }

            } else {
                // The new draft holds only an id of 0 and the start location; the listeners add
                // the other keys as the user makes choices.
                ObjectNode node_data = JsonNodeFactory.instance.objectNode();
                node_data.put("id", 0);
                ObjectNode location = JsonNodeFactory.instance.objectNode();
                // dt is the time the draft is created, in epoch milliseconds.
                location.put("dt", System.currentTimeMillis());
                location.put("latitude", latitude);
                location.put("longitude", longitude);
                location.put("accuracy", accuracy);
                location.put("provider", provider);
                node_data.put("start_location", location);
                Form frm = new Form();
                frm.account_id = optimus.getUser_2().account_id;
                frm.active = true;
                frm.data = node_data;
                frm.doe = System.currentTimeMillis();
                frm.form_id = 0L;
                frm.option_id = OptionID;
                frm.for_option_id = 0;
                frm.for_item_id = 0L;
                frm.user_id = optimus.getUser_2().id;
                frm.sync = false;
                // The draft becomes the shared form that every listener above writes into.
                optimus.setForm(frm);
            }
        } catch (Exception ex) {
            optimus.AddError("ApprovementAddFragment bind_data", ex.getMessage(), ex);
        }
    }

    /**
     * Saves a form built from what the widgets show now, not from the draft's data, and on success
     * clears the draft and closes the screen.
     */
    public void save() {
        try {
            // A new node, so the saved data has every key even when the user never touched a
            // widget and its listener never wrote to the draft.
            ObjectNode node_data = JsonNodeFactory.instance.objectNode();

            node_data.put("id", 0);
            node_data.put("user_id", optimus.getUser_2().id);
            node_data.put("user_name", optimus.getUser_2().first_name + " " + optimus.getUser_2().last_name);

            // A null selection falls back to an empty name and id 0.
            node_data.put("approvement_option_name", (sp_approvement_option.getSelectedItem() != null ? ((SpinnerItem)sp_approvement_option.getSelectedItem()).getName() : ""));
            node_data.put("approvement_option_id", (sp_approvement_option.getSelectedItem() != null ? ((SpinnerItem)sp_approvement_option.getSelectedItem()).getId() : 0));

            ArrayNode arrayNode = JsonNodeFactory.instance.arrayNode();

            // The value array is rebuilt from the spinner, in the same shape as the one the value
            // listener writes.
            for (SpinnerItem it : sp_approvement_option_value.getSelectedItems()) {
                ObjectNode node = JsonNodeFactory.instance.objectNode();
                node.put("id", it.getId());
                node.put("name", it.getName());
                arrayNode.add(node);
            }

            node_data.put("approvement_option_values", arrayNode);

            node_data.put("approvement_type_name", (sp_approvement_type.getSelectedItem() != null ? ((SpinnerItem)sp_approvement_type.getSelectedItem()).getName() : ""));
            node_data.put("approvement_type_id", (sp_approvement_type.getSelectedItem() != null ? ((SpinnerItem)sp_approvement_type.getSelectedItem()).getId() : 0));

            // The four values come from the labels' content descriptions, so they are the defaults
            // or the last picker results, whichever came last.
            node_data.put("start_date", Long.valueOf(lit_start_date.getContentDescription().toString()));
            node_data.put("end_date", Long.valueOf(lit_end_date.getContentDescription().toString()));
            node_data.put("start_time", Long.valueOf(lit_start_time.getContentDescription().toString()));
            node_data.put("end_time", Long.valueOf(lit_end_time.getContentDescription().toString()));

            // start_location repeats the position captured in onViewCreated; its dt is the save
            // time, not the capture time.
            ObjectNode location = JsonNodeFactory.instance.objectNode();
            location.put("dt", System.currentTimeMillis());
            location.put("latitude", latitude);
            location.put("longitude", longitude);
            location.put("accuracy", accuracy);
            location.put("provider", provider);
            node_data.put("start_location", location);

            // end_location reads the current location again at save time, with the same 10^7
            // scaling as in onViewCreated.
            ObjectNode location2 = JsonNodeFactory.instance.objectNode();
            location2.put("dt", System.currentTimeMillis());
            location2.put("latitude", (long) (optimus.get_current_location().getLatitude() * 10000000));
            location2.put("longitude", (long) (optimus.get_current_location().getLongitude() * 10000000));
            location2.put("accuracy", optimus.get_current_location().getAccuracy());
            location2.put("provider", optimus.get_current_location().getProvider());
            node_data.put("end_location", location2);

            Form frm = new Form();
            frm.account_id = optimus.getUser_2().account_id;
            frm.active = true;
            frm.data = node_data;
            frm.doe = System.currentTimeMillis();
            frm.form_id = 0L;
            frm.option_id = OptionID;
            frm.for_option_id = 0;
            frm.for_item_id = 0L;
            frm.user_id = optimus.getUser_2().id;
            frm.sync = false;
            // Only a positive result counts as saved; zero or a negative value shows the failure
            // message and keeps the dialog and draft open so the user can retry.
            if (DL_Forms.AddOrUpdate(frm) > 0) {
                Notifications.showNotification(getActivity(), "", getString(R.string.data_successfully_saved), 0);
                // The draft is cleared before the back stack pops, so the next time the dialog
                // opens, bind_data starts a new draft instead of restoring this one.
                optimus.setForm(null);
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            } else {
                Notifications.showNotification(getActivity(), "", getString(R.string.data_successfully_not_saved), 1);
            }
        } catch (Exception ex) {
            optimus.AddError("ApprovementAddFragment save", ex.getMessage(), ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
