/*
 * Shows a full-screen dialog for a visit in progress, where the user sets the visit's end date and
 * time, note and action results, then saves or discards it. The visit being edited lives in the
 * shared optimus state. onViewCreated, the stop button and onResume all leave the screen when that
 * visit is null. Stopping combines the end-date and end-time fields, adds the current location and
 * the selected results to the visit's JSON data, and writes a new Visit record through DL_Visits.
 * Cancelling, after a confirmation dialog, clears the shared visit and broadcasts VISIT_STOPPED
 * instead.
 */
package ba.optimus.fragments.visits;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ba.optimus.R;
import ba.optimus.data.DL_Activity;
import ba.optimus.data.DL_Clients;
import ba.optimus.data.DL_Visits;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.MultiSelectionSpinner;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Visit;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class VisitRunningFragment extends BaseDialogFragment {

    /**
     * When non-null, closing the screen pops the activity's back stack instead of finishing the
     * activity. Nothing in this class assigns it.
     */
    public Fragment fragment;

    private EditText txb_note;
    private MultiSelectionSpinner ms_action_result;
    private EditText lit_start_date;
    private EditText lit_start_time;
    private EditText lit_end_date;
    private EditText lit_end_time;
    /**
     * Set once either end field is tapped. While it is false, stopping ignores both end fields and
     * uses the current time as the end.
     */
    private Boolean changed = false;

    /**
     * Formats for the date and time fields, in the default time zone. tf shows 24-hour hours and
     * minutes only, so seconds are never displayed.
     */
    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
    SimpleDateFormat tf = new SimpleDateFormat("HH:mm");

    /**
     * Activity purposes offered as action results. onViewCreated fills the array by cursor
     * position.
     */
    private SpinnerItem[] action_result_items;


    public static VisitRunningFragment newInstance() {
        return new VisitRunningFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle only takes effect before the dialog is created, which is why it runs in
        // onCreate rather than later.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_MyDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_visits_running, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {

            // Without a visit there is nothing to edit, so the host activity closes before any
            // view lookup.
            if (optimus.getVisit() == null) {
                getActivity().finish();
                return;
            }

            FragmentManager fm = getChildFragmentManager();
            // The tag lookup runs first so that a recreated view does not add a second copy when
            // the child fragment manager has kept the earlier one.
            VisitInProgressFragment visitFragment = (VisitInProgressFragment) fm.findFragmentByTag("visitInProgressFragment");
            if (visitFragment == null) {

                // Add the fragment to the transaction
                visitFragment = new VisitInProgressFragment();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.add(R.id.wrp_visit2, visitFragment, "visitInProgressFragment");
                transaction.commit();
                // Runs the commit at once, so the child fragment is attached before the rest of
                // the setup continues.
                fm.executePendingTransactions();
            }

            ((TextView) getView().findViewById(R.id.txt_toolbar_title)).setText(R.string.title_activity_visits);
            getView().findViewById(R.id.img_back).setVisibility(View.GONE);
            txb_note = (EditText) getView().findViewById(R.id.txb_note);
            ms_action_result = (MultiSelectionSpinner) getView().findViewById(R.id.sp_action_result);
            lit_start_date = (EditText) getView().findViewById(R.id.lit_start_date);
            lit_start_time = (EditText) getView().findViewById(R.id.lit_start_time);
            lit_end_date = (EditText) getView().findViewById(R.id.lit_end_date);
            lit_end_time = (EditText) getView().findViewById(R.id.lit_end_time);

            Cursor cr_action_result = DL_Activity.Get_ActivityPurpose();
            // The array is sized from the row count and each row is stored at its cursor position,
            // so row 0 lands in slot 0. moveToNext starts before the first row, so no row is
            // skipped.
            action_result_items = new SpinnerItem[cr_action_result.getCount()];
            while (cr_action_result.moveToNext()) {
                action_result_items[cr_action_result.getPosition()] = new SpinnerItem(cr_action_result.getLong(cr_action_result.getColumnIndex("activity_purpose_id")), cr_action_result.getString(cr_action_result.getColumnIndex("name")), cr_action_result.getString(cr_action_result.getColumnIndex("code")));
            }
            cr_action_result.close();

            ms_action_result.setItems(action_result_items);
            ms_action_result.setItems(action_result_items);


            getView().findViewById(R.id.btn_stop).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_stop).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (optimus.getVisit() == null) {
                            getActivity().finish();
                            return;
                        }
                        Calendar cal_start = Calendar.getInstance();
                        Calendar cal_end = Calendar.getInstance();

                        // The end instant takes its date from the date field's tag and only the
                        // hour, minute and second from the time field's tag. For example, a date
                        // tag at midnight of some day plus a time tag whose clock reads 14:30:00
                        // gives that day at 14:30:00. The date inside the time tag is ignored.
                        // cal_start holds the end value here.
                        cal_start.setTimeInMillis((long) lit_end_date.getTag());
                        cal_end.setTimeInMillis((long) lit_end_time.getTag());
                        cal_start.set(Calendar.HOUR_OF_DAY, cal_end.get(Calendar.HOUR_OF_DAY));
                        cal_start.set(Calendar.MINUTE, cal_end.get(Calendar.MINUTE));
                        cal_start.set(Calendar.SECOND, cal_end.get(Calendar.SECOND));

                        optimus.getVisit().endDT = cal_start.getTimeInMillis();
                        // Untouched end fields mean the visit ends at the moment of stopping, not
                        // when the screen was built.
                        if (!changed) optimus.getVisit().endDT = System.currentTimeMillis();

                        // Rejects an end earlier than the start and keeps the screen open. An end
                        // equal to the start passes.
                        if (optimus.getVisit().startDT > optimus.getVisit().endDT) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.end_greather_start), 2);
                            return;
                        }

                        // Coordinates are stored as whole numbers of 1e-7 degrees. For example,
                        // latitude 43.8563 becomes 438563000, and the cast truncates toward zero.
                        // get_current_location is read for every field, so a null location throws
                        // here and the handler ends in the catch.
                        optimus.getVisit().Latitude = (long) (optimus.get_current_location().getLatitude() * 10000000);
                        optimus.getVisit().Longitude = (long) (optimus.get_current_location().getLongitude() * 10000000);
                        optimus.getVisit().dt = System.currentTimeMillis();
                        optimus.getVisit().Sync = false;
                        optimus.getVisit().Note = txb_note.getText().toString();

                        JSONObject end_location = new JSONObject();
                        end_location.put("dt", System.currentTimeMillis());
                        end_location.put("latitude", (long) (optimus.get_current_location().getLatitude() * 10000000));
                        end_location.put("longitude", (long) (optimus.get_current_location().getLongitude() * 10000000));
                        end_location.put("accuracy", optimus.get_current_location().getAccuracy());
                        end_location.put("provider", optimus.get_current_location().getProvider());

                        // data must already hold a JSON object string. end_location is added or
                        // replaced, and the other keys are kept.
                        JSONObject obj = new JSONObject(optimus.getVisit().data);
                        obj.put("end_location", end_location);
                        optimus.getVisit().data = obj.toString();

                        // Each selected item becomes an object with id and name. An empty
                        // selection still writes an empty array, which replaces any earlier
                        // action_results.
                        JSONArray action_results = new JSONArray();
                        for (SpinnerItem si : ms_action_result.getSelectedItems()) {
                            JSONObject action_result = new JSONObject();
                            action_result.put("id", si.getId());
                            action_result.put("name", si.getName());
                            action_results.put(action_result);
                        }
                        obj.put("action_results", action_results);
                        // Written again so the stored data holds action_results as well as
                        // end_location.
                        optimus.getVisit().data = obj.toString();

                        // The record saved is a new Visit with _id 0. It copies the shared visit's
                        // fields and is stamped with the current user's id and the current time.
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

                        // For option 18 the item id is treated as a delivery place id. Its client
                        // is looked up, and the location check runs with both ids.
                        if (visit.OptionID == 18 && visit.ItemID != null) {
                            Long ClientID = DL_Clients.GetByDeliveryPlaceID(visit.ItemID).ClientID;
                            Common.check_if_delivery_place_has_location(ClientID, visit.ItemID);
                        }

                        // A positive result from AddOrUpdate counts as saved. The resume-work
                        // notice appears only when no process is active, and any other result
                        // shows the error notice. The form check and the closing below run in
                        // either case.
                        if (DL_Visits.AddOrUpdate(visit, true) > 0) {
                            if (optimus.getProcess() == null)
                                Notifications.showNotification(getActivity(), "", getString(R.string.stop_visit_resume_work), 0);
                        } else {
                            Notifications.showNotification(getActivity(), "", getString(R.string.stop_visit_error), 1);
                        }

                        if (optimus.getForm() != null) {
                            Common.CheckForm(getActivity());
                        }

                        if (fragment != null) {
                            getActivity().getSupportFragmentManager().popBackStackImmediate();
                        } else {
                            getActivity().finish();
                        }
                    } catch (Exception ex) {
                        // Any exception, such as a JSON error or a missing location, is logged and
                        // the screen stays open.
                        optimus.AddError("VisitRunningFragment btn_stop.setOnClickListener()", ex.getMessage(), ex);
                    }
                }
            });

            getView().findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // A fullscreen dialog built from the shared dialog layout, with a
                        // transparent and undimmed background, asks for confirmation before the
                        // visit is discarded.
                        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        dialog.setContentView(R.layout.dialog);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        ((TextView) dialog.findViewById(R.id.title)).setText(R.string.cancel_visit);
                        ((TextView) dialog.findViewById(R.id.text)).setText(R.string.question_stop_without_visiting);

                        View dialogButtonOK = dialog.findViewById(R.id.btn_dialog_ok);
                        dialogButtonOK.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // Discards the visit with no database write. The broadcast
                                    // then announces that the visit has stopped.
                                    optimus.setVisit(null);
                                    Common.send_broadcast("VISIT_STOPPED", null, null);
                                    dialog.dismiss();
                                    if (optimus.getForm() != null) {
                                        Common.CheckForm(getActivity());
                                    }

                                    if (fragment != null) {
                                        getActivity().getSupportFragmentManager().popBackStackImmediate();
                                    } else {
                                        getActivity().finish();
                                    }
                                } catch (Exception ex) {
                                    optimus.AddError("VisitRunningFragment dialogButtonOK.setOnClickListener()", ex.getMessage(), ex);
                                }
                            }
                        });
                        View dialogButtonCANCEL = dialog.findViewById(R.id.btn_dialog_cancel);
                        dialogButtonCANCEL.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    dialog.dismiss();
                                } catch (Exception ex) {
                                    optimus.AddError("VisitRunningFragment dialogButtonCANCEL.setOnClickListener()", ex.getMessage(), ex);
                                }
                            }
                        });

                        //now that the dialog is set up, it's time to show it
                        dialog.show();
                    } catch (Exception ex) {
                        optimus.AddError("VisitRunningFragment btn_cancel.setOnClickListener()", ex.getMessage(), ex);
                    }
                }
            });

            // The note is filled in before the text watcher is attached, so this initial text is
            // not written back.
            txb_note.setText(optimus.getVisit().Note);
            // A locked visit cannot be cancelled, so the cancel button is hidden.
            if (optimus.getVisit() != null && optimus.getVisit().Locked) {
                getView().findViewById(R.id.btn_cancel).setVisibility(View.GONE);
            } else {
                getView().findViewById(R.id.btn_cancel).setVisibility(View.VISIBLE);
            }

            // Restores earlier action-result choices from the visit's JSON data, so reopening the
            // screen keeps them selected.
            JSONObject obj = new JSONObject(optimus.getVisit().data);
            if (obj.has("action_results")) {
                ms_action_result.setSelection(obj.getJSONArray("action_results"));
            }

            txb_note.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    try {
                        // Each keystroke copies the text into the shared visit's Note and hands
                        // the visit back to setVisit, keeping the stored visit in step with the
                        // field.
                        optimus.getVisit().Note = txb_note.getText().toString();
                        optimus.setVisit(optimus.getVisit());
                    } catch (Exception ex) {
                        optimus.AddError("VisitRunningFragment onTextChanged", ex.getMessage(), ex);
                    }
                }
            });

            // The start fields show startDT and are read-only. Their tags hold the raw millis.
            lit_start_date.setText(df.format(new Date(optimus.getVisit().startDT)));
            lit_start_date.setTag(optimus.getVisit().startDT);
            lit_start_time.setText(tf.format(new Date(optimus.getVisit().startDT)));
            lit_start_time.setTag(optimus.getVisit().startDT);

            lit_start_date.setEnabled(false);
            lit_start_time.setEnabled(false);

            // One Calendar serves both the initial end values and both picker listeners. Each
            // listener resets it from the clicked field's tag before use. The end fields start at
            // the time the view was built.
            Calendar calendar = Calendar.getInstance();
            lit_end_date.setText(df.format(new Date(calendar.getTimeInMillis())));
            lit_end_date.setTag(calendar.getTimeInMillis());
            lit_end_time.setText(tf.format(new Date(calendar.getTimeInMillis())));
            lit_end_time.setTag(calendar.getTimeInMillis());

            lit_end_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    calendar.setTimeInMillis((Long) v.getTag());
                    // A zero tag falls back to the current time.
                    if ((Long) v.getTag() == 0) {
                        calendar.setTimeInMillis(System.currentTimeMillis());
                    }

                    final DatePickerDialog dpd = DatePickerDialog.newInstance(
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                                    // The chosen date is stored at midnight. On stop, the hour,
                                    // minute and second come from the time field instead.
                                    calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                                    lit_end_date.setTag(calendar.getTimeInMillis());
                                    lit_end_date.setText(df.format(calendar.getTimeInMillis()));
                                }
                            },
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH)
                    );
                    dpd.show(getFragmentManager(), "");

                    // Set when the picker opens, not when a value is picked. Dismissing the picker
                    // therefore still makes stopping use the field tags, which then hold the time
                    // the view was built.
                    changed = true;
                }
            });

            lit_end_time.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    calendar.setTimeInMillis((Long) v.getTag());
                    if ((Long) v.getTag() == 0) {
                        calendar.setTimeInMillis(System.currentTimeMillis());
                    }

                    final TimePickerDialog tpd = TimePickerDialog.newInstance(
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                                    // The picked time is attached to the start date and its
                                    // seconds are zeroed. Only its hour and minute matter on stop,
                                    // where they are combined with the end date field's date.
                                    calendar.setTimeInMillis((Long) lit_start_date.getTag());
                                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                    calendar.set(Calendar.MINUTE, minute);
                                    calendar.set(Calendar.SECOND, 0);

                                    lit_end_time.setText(tf.format(calendar.getTimeInMillis()));
                                    lit_end_time.setTag(calendar.getTimeInMillis());
                                }
                            },
                            calendar.get(Calendar.HOUR_OF_DAY),
                            calendar.get(Calendar.MINUTE),
                            true
                    );
                    tpd.show(getFragmentManager(), "");

                    changed = true;
                }
            });

            // Hide keyboard if visible
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(txb_note.getWindowToken(), 0);
            // getDialog is null when this fragment is shown embedded rather than as a dialog, so
            // the window mode is set only in the dialog case.
            if (getDialog() != null)
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            // Hide time editing when the user may not change activity times
            if (optimus.getUser_2().data.get("limits") != null && optimus.getUser_2().data.get("limits").get("can_change_time_in_activities") != null) {
                if (!optimus.getUser_2().data.get("limits").get("can_change_time_in_activities").asBoolean())
                    getView().findViewById(R.id.rl_edit).setVisibility(View.GONE);
            }

        } catch (Exception ex) {
            optimus.AddError("VisitRunningFragment", ex.getMessage(), ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Handles returning to this screen after the shared visit was cleared: the screen
            // closes by popping the back stack or finishing the activity.
            if (optimus.getVisit() == null) {
                if (fragment != null) {
                    getActivity().getSupportFragmentManager().popBackStackImmediate();
                } else {
                    getActivity().finish();
                }
            }
        } catch (Exception ex) {
            optimus.AddError("VisitRunningFragment", ex.getMessage(), ex);
        }
    }
}
