/*
 * Shows the activity being timed, held in the shared record from optimus.getRecord(), and lets the
 * user stop and save it or discard it. onViewCreated fills the labels and note from that record
 * and wires the stop and cancel buttons. onResume restarts the chronometer from the record's start
 * time, so the clock keeps the right value across pauses. Stopping writes end time, end
 * coordinates, duration and an end_location JSON entry into the record before
 * DL_Activity.AddOrUpdate saves it. Cancelling drops the record without saving, and handler
 * failures go to optimus.AddError.
 */
package ba.optimus.fragments.activities;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ba.optimus.data.DL_Activity;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.optimus;

import ba.optimus.R;

import org.json.JSONObject;

public class ActivityRunningFragment extends BaseDialogFragment {

    private TextView lit_name;
    private TextView lit_title;
    private TextView lit_sub_title;
    private EditText txb_note;
    private Chronometer chronometer;

    public static ActivityRunningFragment newInstance() {
        return new ActivityRunningFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(0, R.style.Theme_Optimus_DialogFragment_FullScreen);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_activity_running,container,false);
    }

    /**
     * When left null, stopping finishes the host activity; when set, stopping only dismisses this
     * dialog and leaves the host activity open.
     */
    public Fragment fragment;

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {

            // Without a running record there is nothing to show, so the host activity is closed
            // before any view is looked up or filled.
            if(optimus.getRecord()==null){
                getActivity().finish();
                return;
            }

            lit_name = (TextView) getView().findViewById(R.id.lit_name);
            lit_sub_title = (TextView) getView().findViewById(R.id.lit_sub_title);
            lit_title = (TextView) getView().findViewById(R.id.lit_title);
            txb_note = (EditText) getView().findViewById(R.id.txb_note);
            chronometer = (Chronometer) getView().findViewById(R.id.chronometer);
            DL_Activity.Get_ActivityPurpose();

            getView().findViewById(R.id.btn_stop).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {

                        // Rejects the stop when the device clock now reads earlier than the
                        // recorded start, which would otherwise give a negative duration.
                        if (optimus.getRecord().startTime > System.currentTimeMillis()){
                            Notifications.showNotification(getActivity(), "", getString(R.string.validation_start_after_end), 2);
                            return;
                        }

                        // Only spaces are stripped before the emptiness test, so a note of "   "
                        // counts as empty when the activity type demands extra text.
                        if(optimus.getRecord().AdditionalTextRequired && txb_note.getText().toString().replace(" ","").equals("")){
                            Notifications.showNotification(getActivity(), "", getString(R.string.activity_note_required), 2);
                            return;
                        }

                        chronometer.stop();
                        // Coordinates are stored as degrees scaled by 10,000,000 and truncated by
                        // the cast; a latitude of 43.8563 becomes 438563000.
                        optimus.getRecord().endLatitude = (long)(optimus.get_current_location().getLatitude() * 10000000);
                        optimus.getRecord().endLongitude = (long)(optimus.get_current_location().getLongitude() * 10000000);
                        optimus.getRecord().endTime = System.currentTimeMillis();
                        // Duration is in whole seconds, with integer division dropping the
                        // remainder: a start at 1,000,000 ms and an end at 1,095,400 ms give 95.
                        optimus.getRecord().Duration = (int)((optimus.getRecord().endTime - optimus.getRecord().startTime) / 1000);
                        optimus.getRecord().DOE = System.currentTimeMillis();
                        // Flags the edited record as not yet synced.
                        optimus.getRecord().Sync =false;
                        optimus.getRecord().Note = txb_note.getText().toString();



                        // The end position is also added to the record's JSON data under
                        // end_location, with time, scaled coordinates, accuracy and provider,
                        // keeping whatever keys the data already held.
                        JSONObject new_end_location = new JSONObject();
                        new_end_location.put("dt",System.currentTimeMillis());
                        new_end_location.put("latitude",(long)(optimus.get_current_location().getLatitude() * 10000000));
                        new_end_location.put("longitude",(long)(optimus.get_current_location().getLongitude() * 10000000));
                        new_end_location.put("accuracy",optimus.get_current_location().getAccuracy());
                        new_end_location.put("provider",optimus.get_current_location().getProvider());
                        // If data is not valid JSON this throws into the catch below, so nothing
                        // is saved and the screen stays open.
                        JSONObject cur_data = new JSONObject(optimus.getRecord().data);
                        cur_data.put("end_location",new_end_location);
                        optimus.getRecord().data = cur_data.toString();

                        // A positive return from AddOrUpdate counts as saved; the success message
                        // appears only when no process is active, while zero or less always shows
                        // the failure message.
                        if(DL_Activity.AddOrUpdate(optimus.getRecord(),true)>0){

                            if(optimus.getProcess() ==null)
                                Notifications.showNotification(getActivity(), "", getString(R.string.saved_successfully), 0);
                        }else{
                            Notifications.showNotification(getActivity(), "", getString(R.string.saving_failed), 1);
                        }

                        if(fragment==null) {
                            getActivity().finish();
                        }else {
                            dismiss();
                        }
                    }catch(Exception e){
                        optimus.AddError("ActivityRunningFragment btn_stop.setOnClickListener()",e.getMessage(),e);
                    }
                }
            });


            // Cancel asks for confirmation first, in a full-screen dialog with a transparent,
            // undimmed background, before anything is discarded.
            getView().findViewById(R.id.btn_activity_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        dialog.setContentView(R.layout.dialog_confirm);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                        TextView dialogTitle = (TextView) dialog.findViewById(R.id.title);
                        dialogTitle.setText(R.string.dialog_title_attention);
                        TextView dialogText = (TextView) dialog.findViewById(R.id.text);
                        dialogText.setText(R.string.dialog_text_are_you_sure);

                        View dialogButtonOK = dialog.findViewById(R.id.dialogButtonOK);
                        dialogButtonOK.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {

                                    // Discarding drops the shared record without calling
                                    // AddOrUpdate, so nothing is saved, then broadcasts
                                    // ACTIVITY_STOPPED and closes the host activity.
                                    chronometer.stop();
                                    optimus.setRecord(null);

                                    Common.send_broadcast("ACTIVITY_STOPPED", null, null);
                                    dialog.dismiss();
                                    getActivity().finish();
                                }catch(Exception e){
                                    optimus.AddError("ActivityRunningFragment dialogButtonOK.setOnClickListener()",e.getMessage(),e);


                                }
                            }
                        });

                        View dialogButtonCANCEL = dialog.findViewById(R.id.dialogButtonCANCEL);
                        dialogButtonCANCEL.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    dialog.dismiss();
                                }catch(Exception e){
                                    optimus.AddError("ActivityRunningFragment dialogButtonCANCEL.setOnClickListener()",e.getMessage(),e);


                                }
                            }
                        });

                        dialog.show();
                    }catch(Exception e){
                        optimus.AddError("ActivityRunningFragment btn_cancel.setOnClickListener()", e.getMessage(), e);
                    }
                }
            });


            lit_name.setText(optimus.getRecord().ItemName);
            txb_note.setText(optimus.getRecord().Note);


            // The client name fills the title; the subtitle prefers the delivery place name and
            // falls back to the location name only when there is no delivery place.
            if(optimus.getRecord().client!=null){

                lit_title.setText(optimus.getRecord().client.Name);
            }

            if(optimus.getRecord().delivery_place!=null){
                lit_sub_title.setText(optimus.getRecord().delivery_place.Name);
            }

            if(optimus.getRecord().delivery_place==null && optimus.getRecord().location!=null ){
                lit_sub_title.setText(optimus.getRecord().location.Name);
            }


            // A locked record cannot be discarded, so its cancel button is hidden and stopping is
            // the only way out.
            if(optimus.getRecord()!=null && optimus.getRecord().Locked ==1 ) {
                getView().findViewById(R.id.btn_activity_cancel).setVisibility(View.GONE);
            }

            // Throws if the record data is not valid JSON
            new JSONObject( optimus.getRecord().data);

            // Because the JSON check above throws into the catch, the note listener and keyboard
            // hiding below are set up only for records whose data parses.
            txb_note.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                    try {
                        // Every keystroke copies the note into the shared record, so the typed
                        // text is held there before stop is pressed.
                        optimus.getRecord().Note = txb_note.getText().toString();
                        optimus.setRecord(optimus.getRecord());
                    } catch (Exception e) {
                        optimus.AddError("ActivityRunningFragment onTextChanged",e.getMessage(),e);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // The soft keyboard is hidden on open, both directly and through the dialog window's
            // input mode, so it appears only when the user taps the note.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(txb_note.getWindowToken(), 0);

            if (getDialog() != null) {
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }




        }catch(Exception e){
            optimus.AddError("ActivityRunningFragment",e.getMessage(),e);
        }




    }

    @Override
    public void onResume() {
        super.onResume();




        try {

            if(optimus.getRecord()==null){
                getActivity().finish();
                return;
            }

            // The field can still be null when onViewCreated failed before assigning it, so it is
            // looked up again here.
            if(chronometer==null)
                chronometer = (Chronometer) getView().findViewById(R.id.chronometer);

            // Moves the chronometer base back by the wall-clock time since startTime, so it shows
            // the true running time: a record started 90,000 ms ago gets a base 90 seconds before
            // now and the display reads 01:30.
            chronometer.setBase(SystemClock.elapsedRealtime() - (System.currentTimeMillis() - optimus.getRecord().startTime));
            chronometer.start();

        }catch(Exception e){
            optimus.AddError("ActivityRunningFragment",e.getMessage(),e);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


}
