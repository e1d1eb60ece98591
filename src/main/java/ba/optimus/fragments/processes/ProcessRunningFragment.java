/*
 * Shows a configured multi-step process as a full-screen list and runs it. create_steps builds one
 * view per step from the definition tree in process.data. bind_steps then lays the run log (the
 * "steps" array in the global process's log) over the leaf views by position. Tapping the current
 * leaf goes through run_step, which opens that step's screen and writes a log entry with status
 * -1; a long press goes through skip_step, which writes status 0 with a typed reason. RxBus events
 * close the newest entry with status 1, and once every leaf has a closed entry save_process stores
 * a Form snapshot. The cancel button leads to cancel_process instead, and all of these methods
 * share the process, record, visit and order held by optimus.
 */
package ba.optimus.fragments.processes;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ba.optimus.R;
import ba.optimus.activities.activities.ActivityActivity;
import ba.optimus.activities.orders.OrderActivity;
import ba.optimus.data.DL_Activity;
import ba.optimus.data.DL_Forms;
import ba.optimus.data.DL_Visits;
import ba.optimus.fragments.activities.ActivityEditFragment;
import ba.optimus.fragments.activities.ActivityRunningFragment;
import ba.optimus.fragments.clients.ClientSOAFragment;
import ba.optimus.fragments.deliveryplaces.CompetitionActivityFragment;
import ba.optimus.fragments.deliveryplaces.DeliveryPlacePlacementFragment;
import ba.optimus.fragments.deliveryplaces.DeliveryPlacePriceFragment;
import ba.optimus.fragments.deliveryplaces.OutOfStockFragment;
import ba.optimus.fragments.deliveryplaces.PlacementFragment;
import ba.optimus.fragments.deliveryplaces.PlacementStateFragment;
import ba.optimus.fragments.documents.ImagesFragment;
import ba.optimus.fragments.events.EventEditFragment;
import ba.optimus.fragments.marketing.materials.MaterialsAddFragment;
import ba.optimus.fragments.orders.normal.OrdersFragment;
import ba.optimus.fragments.polls.PollsLogFragment;
import ba.optimus.fragments.products.Product_Free_Action_Add_Fragment;
import ba.optimus.fragments.products.ProductsFragment;
import ba.optimus.fragments.products.assortment.ProductMandatoryAssortmentFragment;
import ba.optimus.fragments.products.distribution.ProductDistributionFragment;
import ba.optimus.fragments.promotions.PromotionsFragment;
import ba.optimus.fragments.retail_product_activity.RetailProductActivityLogFragment;
import ba.optimus.fragments.visits.VisitEditFragment;
import ba.optimus.fragments.visits.VisitInProgressFragment;
import ba.optimus.fragments.visits.VisitRunningFragment;
import ba.optimus.fragments.web.LinkFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Activity;
import ba.optimus.models.Form;
import ba.optimus.models.Process;
import ba.optimus.models.Record;
import ba.optimus.models.Visit;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.reactivex.functions.Consumer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dialog fragment whose steps are worked in order: each step view's tag is its definition node,
 * and the leaf whose node carries "current_step" is the only one run_step and skip_step act on.
 */
public class ProcessRunningFragment extends BaseDialogFragment {


    /**
     * Target of a visit created by step 42. When DeliveryPlaceID is above zero the visit points at
     * the delivery place with OptionID 18, otherwise at ClientID with OptionID 38. Both default to
     * 0 and are read only in run_step.
     */
    public Long ClientID = 0L, DeliveryPlaceID = 0L;


    /**
     * Root of the step views. Top-level steps are added here, and the children of a group step go
     * into that group's own ll_children, so the view tree mirrors the tree in process.data.
     */
    LinearLayout ll_container;
    /**
     * Definition shown by this screen. A caller may set it before the fragment is shown, and
     * create_steps falls back to the global process otherwise. It becomes the global process only
     * when run_step or skip_step starts it, so until then the list can be shown without a running
     * process.
     */
    public Process process = null;



    /**
     * Set in onViewCreated and used by create_steps and add_view_to_list; onResume runs after
     * onViewCreated, so it is ready before any step view is inflated.
     */
    LayoutInflater mInflater = null;






    public ProcessRunningFragment() {
        new SimpleDateFormat("dd.MM.yyyy HH:mm");
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen dialog theme, so the step list covers the host screen.
        setStyle(android.app.DialogFragment.STYLE_NORMAL, R.style.Theme_Optimus_DialogFragment_FullScreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must hold ll_container, flVisits, txt_title, lit_header_subtitle and
        // dialogButtonCancel, which are all looked up by id later in this class.
        return inflater.inflate(R.layout.process_view_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {


            // Uses the child fragment manager, so the VisitInProgressFragment is tied to this
            // fragment's lifecycle.
            FragmentManager FM = getChildFragmentManager();
            VisitInProgressFragment visitInProgressFragment = null;


            // Looking the child up by tag first means a child the fragment manager restored on
            // recreation is reused, and a second copy is not added.
            visitInProgressFragment = (VisitInProgressFragment) FM.findFragmentByTag("visitInProgressFragment");
            if (visitInProgressFragment == null) {
                visitInProgressFragment = new VisitInProgressFragment();
                FragmentTransaction transaction = FM.beginTransaction();

                transaction.add(R.id.flVisits, visitInProgressFragment, "visitInProgressFragment");
                transaction.commit();
                // Runs the add at once instead of on a later frame, so the child is attached
                // before the rest of the setup continues.
                FM.executePendingTransactions();
            }


            mInflater = LayoutInflater.from(getActivity());

            // getView() is usable here because onViewCreated runs after onCreateView has returned
            // the inflated layout.
            ll_container = getView().findViewById(R.id.ll_container);

            //region BTN_EVENTS
            getView().findViewById(R.id.dialogButtonCancel).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    try {

                        // An empty log means no step has been run or skipped yet. The process is
                        // then dropped without a prompt or a saved form, and the screen closes.
                        if (optimus.getProcess().log.get("steps").size() == 0) {
                            optimus.setProcess(null);
                            // popBackStackImmediate pops synchronously, so the screen is gone
                            // before the handler returns.
                            getActivity().getSupportFragmentManager().popBackStackImmediate();
                            return;
                        }


                        // A full-screen dialog with a clear background and no dim layer, built on
                        // simple_dialog. The same setup is repeated for every prompt in this
                        // class.
                        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        dialog.setContentView(R.layout.simple_dialog);

                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                        TextView txtDialogTitle = dialog.findViewById(R.id.title);

                        txtDialogTitle.setText(R.string.new_activity);
                        TextView txtDialogText = dialog.findViewById(R.id.text);
                        txtDialogText.setText(getString(R.string.scripts__stop_planned_activity));
                        // The note field is shown because cancel_process will not cancel without a
                        // reason typed into it.
                        dialog.findViewById(R.id.note_input).setVisibility(View.VISIBLE);

                        TextView tvDialogButtonOK = (TextView) dialog.findViewById(R.id.dialogButtonOK);
                        tvDialogButtonOK.setText(R.string.yes);

                        ((TextView) dialog.findViewById(R.id.dialogButtonDismiss)).setText(R.string.no);


                        dialog.findViewById(R.id.dialogButtonOK).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {

                                    // If the note is empty, cancel_process returns early and the
                                    // dialog stays open. The dialog is dismissed only after the
                                    // form has been saved.
                                    cancel_process(dialog);

                                } catch (Exception e) {
                                    optimus.AddError("ProcessViewFragment dialogButtonOK", e.getMessage(), e);
                                }

                            }

                        });

                        // if button is clicked, close the custom dialog
                        dialog.findViewById(R.id.dialogButtonDismiss).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        dialog.show();


                    } catch (Exception e) {
                        optimus.AddError("ProcessViewFragment btn_events", e.getMessage(), e);
                    }

                }
            });
            //endregion

            if (optimus.getProcess() != null && optimus.getProcess().log.get("steps").size() > 0 && optimus.getRecord() != null) {
                // Reopens the running-activity screen when the newest log entry is an activity
                // step (option 2) whose item_id equals the ItemID of the record still open in
                // optimus. Coming back to the process then resumes that activity rather than
                // showing only the list. The entry's status is not checked here.
                JsonNode last_step = optimus.getProcess().log.get("steps").get(optimus.getProcess().log.get("steps").size() - 1);
                if (last_step.get("option_id").asInt() == 2 && last_step.get("item_id").asLong() == optimus.getRecord().ItemID) {
                    ActivityRunningFragment ARF = ActivityRunningFragment.newInstance();
                    ARF.fragment = this;

                    // Like every screen opened from this class, it is added on top of
                    // root_content_framelayout with a back-stack entry, so going back returns to
                    // this list.
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.root_content_framelayout, ARF, "activityRunningFragment")
                            .addToBackStack(null)
                            .commit();
                }
            }

            // Events are mapped to the option_id of the step they complete. Only the newest log
            // entry can be closed, and only when its option_id matches. Example: ORDER_COMPLETED
            // gives 6, so a log ending in an open option 6 entry gets status 1, while the same
            // event with the log ending at option 8 changes nothing.
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object o) {
                    try {


                        // Events can arrive after the fragment is detached. getString, getActivity
                        // and bind_steps need an attached fragment, so such events are dropped.
                        if (!isAdded()) {
                            return;
                        }

                        EventData data = (EventData) o;

                        // With no process or an empty log there is no entry for an event to close.
                        if (optimus.getProcess() == null || optimus.getProcess().log.get("steps").size() == 0) {
                            return;
                        }

                        Integer currentStep = 0; // 0 ne uporeduje ni sa jednim korakom

                        // Each message maps to one option id. A message no branch matches leaves
                        // currentStep at 0, which the block further down treats as nothing to
                        // close.
                        if (data.message == "VISIT_STARTED") {
                            currentStep = 42;
                            // The visit notification is set on every VISIT_STARTED, even when the
                            // newest entry turns out not to be option 42.
                            Common.set_visit_notification(getActivity());
                        }

                        if (data.message == "VISIT_COMPLETED") {
                            currentStep = 43;
                        }

                        if (data.message == "ACTIVITY_COMPLETED") {
                            currentStep = 2;
                        }

                        if (data.message == "ORDER_COMPLETED") {
                            currentStep = 6;
                        }

                        if (data.message == "PRODUCT_ADDED") {
                            currentStep = 4;
                        }

                        // A saved order completes option 6 only when Common reports 6 as the
                        // current step and check_step_occurrence returns 1. Any other ORDER_SAVED
                        // leaves currentStep at 0.
                        if (data.message == "ORDER_SAVED" && Common.check_is_current_step(6) && Common.check_step_occurrence() == 1) {
                            currentStep = 6;
                        }

                        if (data.message == "PRODUCT_DISTRIBUTION_COMPLETED") {
                            currentStep = 41;
                        }

                        if (data.message == "MATERIALS_COMPLETED") {
                            currentStep = 37;
                        }

                        if (data.message == "PRODUCT_FREE_ACTION_COMPLETED") {
                            currentStep = 40;
                        }

                        if (data.message == "EVENT_SAVED") {
                            currentStep = 32;
                        }

                        if (data.message == "POLL_SAVED") {
                            currentStep = 33;
                        }

                        if (data.message == "IMAGES_COMPLETED") {
                            currentStep = 8;
                        }

                        if (data.message == "PLACEMENT_COMPLETED") {
                            currentStep = 48;
                        }

                        if (data.message == "DELIVERY_PLACE_PLACEMENT_COMPLETED") {
                            currentStep = 49;
                        }

                        if (data.message == "DELIVERY_PLACE_PRICE_COMPLETED") {
                            currentStep = 50;
                        }

                        if (data.message == "OUT_OF_STOCK_COMPLETED") {
                            currentStep = 64;
                        }

                        if (data.message == "PLACEMENT_STATE_COMPLETED") {
                            currentStep = 65;
                        }

                        if (data.message == "COMPETITION_ACTIVITY_COMPLETED") {
                            currentStep = 66;
                        }

                        if (data.message == "PROMOTION_COMPLETED") {
                            currentStep = 67;
                        }

                        if (data.message == "CLIENT_SOA_CHECKED") {
                            currentStep = 76;
                        }

                        if (data.message == "LINK_REPORT_CHECKED") {
                            currentStep = 77;
                        }

                        if (data.message == "MANDATORY_ASSORTMENT_FINISHED") {
                            currentStep = 79;
                        }

                        if (data.message == "RETAIL_PRODUCT_ACTIVITY_SAVED") {
                            currentStep = 91;
                        }

                        // PROMOTION_CLOSED does not close a step. When the newest entry is an open
                        // promotions step (option 67 with status -1 or -2), the event's node is
                        // added to that entry's items array, which is created on first use.
                        // Several promotions can collect there before PROMOTION_COMPLETED, which
                        // maps to 67, closes the step.
                        if (data.message == "PROMOTION_CLOSED" && optimus.getProcess().log.get("steps").size() > 0) {
                            ObjectNode last_step = (ObjectNode) optimus.getProcess().log.get("steps").get(optimus.getProcess().log.get("steps").size() - 1);

                            if (last_step.get("option_id").asInt() == 67) {
                                if (last_step.get("status").asInt() == -1 || optimus.getProcess().log.get("steps").get(optimus.getProcess().log.get("steps").size() - 1).get("status").asInt() == -2) {
                                    if (!last_step.has("items")) {
                                        last_step.put("items", JsonNodeFactory.instance.arrayNode());
                                    }
                                    ArrayNode items = (ArrayNode) last_step.get("items");
                                    items.add(data.node);
                                }

                            }

                        }


                        // A canceled step is recorded as skipped (status 0), with the standard
                        // skipped text and item_id 0. The last entry is reused while it is at -1
                        // or -2; otherwise a new entry is appended.
                        if (data.message == "STEP_CANCELED") {

                            ObjectNode step = JsonNodeFactory.instance.objectNode();

                            if (optimus.getProcess().log.get("steps").size() > 0 && (optimus.getProcess().log.get("steps").get(optimus.getProcess().log.get("steps").size() - 1).get("status").asInt() == -1 || optimus.getProcess().log.get("steps").get(optimus.getProcess().log.get("steps").size() - 1).get("status").asInt() == -2)) {
                                step = (ObjectNode) optimus.getProcess().log.get("steps").get(optimus.getProcess().log.get("steps").size() - 1);
                            } else {
                                ((ArrayNode) optimus.getProcess().log.get("steps")).add(step);
                            }

                            step.put("status", 0);
                            step.put("note", getString(R.string.skipped_step));
                            // The option id is taken from the event's node, so the sender decides
                            // which step is recorded as skipped.
                            step.put("option_id", data.node.get("option_id").asInt());
                            step.put("item_id", 0);

                            ObjectNode location = JsonNodeFactory.instance.objectNode();
                            location.put("dt", System.currentTimeMillis());
                            // Coordinates are stored as degrees times 10^7, truncated to a long.
                            // For example, 43.8563 becomes 438563000 and -12.345678912 becomes
                            // -123456789. Every location object in this class uses the same
                            // encoding.
                            location.put("latitude", (long) (optimus.get_current_location().getLatitude() * 1e7));
                            location.put("longitude", (long) (optimus.get_current_location().getLongitude() * 1e7));
                            location.put("accuracy", optimus.get_current_location().getAccuracy());
                            location.put("provider", optimus.get_current_location().getProvider());
                            step.put("end_location", location);

                            // The process was changed in place. It is handed back to the holder,
                            // and bind_steps then redraws the list; that redraw may finish the
                            // whole process through save_process.
                            optimus.setProcess(optimus.getProcess());
                            bind_steps();

                        }


                        // currentStep stays 0 for unmapped messages, for PROMOTION_CLOSED and for
                        // STEP_CANCELED, so only mapped completion events reach this block.
                        if (currentStep > 0) {

                            ObjectNode step = (ObjectNode) optimus.getProcess().log.get("steps").get(optimus.getProcess().log.get("steps").size() - 1);


                            // An event for any step other than the newest entry's is ignored, so a
                            // completion that arrives after the user has moved on is not recorded.
                            if (step.get("option_id").asInt() != currentStep) {
                                return;
                            }

                            // Closing a step clears its note. end_location records when and where
                            // the step ended, alongside the start_location that run_step stored.
                            step.put("status", 1); // 1 znaci zakljucen
                            step.put("note", "");

                            ObjectNode location = JsonNodeFactory.instance.objectNode();
                            location.put("dt", System.currentTimeMillis());
                            location.put("latitude", (long) (optimus.get_current_location().getLatitude() * 1e7));
                            location.put("longitude", (long) (optimus.get_current_location().getLongitude() * 1e7));
                            location.put("accuracy", optimus.get_current_location().getAccuracy());
                            location.put("provider", optimus.get_current_location().getProvider());
                            step.put("end_location", location);
                            optimus.setProcess(optimus.getProcess());
                            bind_steps();
                        }


                    } catch (Exception e) {
                        optimus.AddError("ProcessRunningFragment onReceive", e.getMessage(), e);
                    }
                }
            });


        } catch (Exception e) {
            // Errors here and in every other handler are passed to optimus.AddError and swallowed,
            // so a failure leaves the screen in whatever state it reached.
            optimus.AddError("ProcessRunningFragment onViewCreated", e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        try {

            // The views are rebuilt and rebound on every resume, so log changes made while this
            // fragment was paused appear when it resumes.
            create_steps();
            bind_steps();

        } catch (Exception e) {
            optimus.AddError("ProcessRunningFragment onResume", e.getMessage(), e);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {

            // A process that is still global but never logged a step is dropped when the fragment
            // is destroyed, so it does not remain as the global process.
            if (optimus.getProcess() != null && optimus.getProcess().log.get("steps").size() == 0) {
                optimus.setProcess(null);
            }

        } catch (Exception e) {
            optimus.AddError("ProcessRunningFragment save_process", e.getMessage(), e);
        }
    }

    /**
     * Cancels the running process with the reason typed into the dialog. The form snapshot is
     * saved first. Only when DL_Forms.AddOrUpdate returns above zero are the visit and record
     * closed, the global process cleared, PROCESS_STOPPED broadcast and the screen popped. A
     * failed save shows an error and leaves everything else as it was, apart from the fields
     * already put into process.data.
     */
    private void cancel_process(Dialog dialog) {
        try {

            // An empty note stops the cancel and the dialog stays open so a reason can be typed;
            // whitespace alone counts as a note.
            if (((EditText) dialog.findViewById(R.id.note_input)).getText().toString().equals("")) {
                Notifications.showNotification(getActivity(), "", getString(R.string.enter_reason), 2);
                return;
            }

            // end_location, the canceled flag and the note go into process.data before the
            // snapshot is taken, so the saved form includes them.
            ObjectNode location = JsonNodeFactory.instance.objectNode();
            location.put("dt", System.currentTimeMillis());
            location.put("latitude", (long) (optimus.get_current_location().getLatitude() * 1e7));
            location.put("longitude", (long) (optimus.get_current_location().getLongitude() * 1e7));
            location.put("accuracy", optimus.get_current_location().getAccuracy());
            location.put("provider", optimus.get_current_location().getProvider());

            optimus.getProcess().data.put("end_location", location);
            optimus.getProcess().data.put("canceled", true);
            optimus.getProcess().data.put("note", ((EditText) dialog.findViewById(R.id.note_input)).getText().toString());


            Form FRM = new Form();
            FRM.account_id = optimus.getUser_2().account_id;
            FRM.active = true;
            // Writing the process to a string with mapperTemp and reading it back gives FRM.data
            // its own tree, so later changes to the live process do not alter the saved form.
            FRM.data = (ObjectNode) new ObjectMapper().readTree((optimus.mapperTemp.writeValueAsString(optimus.getProcess())));
            FRM.doe = System.currentTimeMillis();
            FRM.form_id = 0L;
            // cancel_process and save_process both save under option_id 46; the canceled flag in
            // the data tells them apart.
            FRM.option_id = 46;
            FRM.user_id = optimus.getUser_2().id;
            FRM.sync = false;

            if (DL_Forms.AddOrUpdate(FRM) > 0) {
                Notifications.showNotification(getActivity(), "", getString(R.string.process_successfuly_saved), 0);

                // The open visit is ended with the current position and time. It is then written
                // as a new Visit object with _id 0, which copies those fields and carries the
                // current user's id.
                if (optimus.getVisit() != null) {
                    optimus.getVisit().Latitude = (long) (optimus.get_current_location().getLatitude() * 1e7);
                    optimus.getVisit().Longitude = (long) (optimus.get_current_location().getLongitude() * 1e7);
                    optimus.getVisit().endDT = System.currentTimeMillis();
                    optimus.getVisit().dt = System.currentTimeMillis();
                    optimus.getVisit().Sync = false;
                    optimus.getVisit().Note = "";

                    // The visit's data is a JSON string. It is parsed, given the end location and
                    // an empty action_results array, and stored back as a string.
                    JSONObject visit_data = new JSONObject(optimus.getVisit().data);
                    visit_data.put("end_location", location);
                    visit_data.put("action_results", new JSONArray());

                    optimus.getVisit().data = visit_data.toString();

                    Visit newVisit = new Visit();
                    newVisit._id = 0L;
                    newVisit.OptionID = optimus.getVisit().OptionID;
                    newVisit.ItemID = optimus.getVisit().ItemID;
                    newVisit.dt = System.currentTimeMillis();
                    newVisit.endDT = optimus.getVisit().endDT;
                    newVisit.startDT = optimus.getVisit().startDT;
                    newVisit.Latitude = optimus.getVisit().Latitude;
                    newVisit.Longitude = optimus.getVisit().Longitude;
                    newVisit.Note = optimus.getVisit().Note;
                    newVisit.UserID = optimus.getUser_2().id;
                    newVisit.data = optimus.getVisit().data;

                    DL_Visits.AddOrUpdate(newVisit, true);
                }

                if (optimus.getRecord() != null) {
                    optimus.getRecord().endLatitude = (long) (optimus.get_current_location().getLatitude() * 1e7);
                    optimus.getRecord().endLongitude = (long) (optimus.get_current_location().getLongitude() * 1e7);
                    optimus.getRecord().endTime = System.currentTimeMillis();
                    // Duration is in whole seconds, truncated. For example, a record whose
                    // startTime is 95,500 ms before endTime gets 95.
                    optimus.getRecord().Duration = (int) ((optimus.getRecord().endTime - optimus.getRecord().startTime) / 1000); //from ms to s
                    optimus.getRecord().DOE = System.currentTimeMillis();
                    optimus.getRecord().Sync = false;
                    optimus.getRecord().Note = "";

                    // The record's data is also a JSON string; only end_location is added to it.
                    JSONObject record_data = new JSONObject(optimus.getRecord().data);
                    record_data.put("end_location", location);
                    optimus.getRecord().data = record_data.toString();

                    DL_Activity.AddOrUpdate(optimus.getRecord(), true);
                }

                // Clearing the global process before popping means onDestroy finds no process and
                // has nothing more to drop.
                optimus.setProcess(null);

                Common.send_broadcast("PROCESS_STOPPED", null, null);
                dialog.dismiss();
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            } else {
                Notifications.showNotification(getActivity(), "", getString(R.string.notification_error), 1);
            }

        } catch (Exception e) {
            optimus.AddError("ProcessRunningFragment save_process", e.getMessage(), e);
        }
    }

    /**
     * Completes the process once bind_steps finds every leaf closed. The cancel button is hidden
     * first and stays hidden if the save fails, until a later bind_steps shows it again.
     */
    private void save_process() {
        try {

            getView().findViewById(R.id.dialogButtonCancel).setVisibility(View.GONE);

            ObjectNode location = JsonNodeFactory.instance.objectNode();
            location.put("dt", System.currentTimeMillis());
            location.put("latitude", (long) (optimus.get_current_location().getLatitude() * 1e7));
            location.put("longitude", (long) (optimus.get_current_location().getLongitude() * 1e7));
            location.put("accuracy", optimus.get_current_location().getAccuracy());
            location.put("provider", optimus.get_current_location().getProvider());

            // canceled false marks the snapshot as a completed process rather than a cancelled
            // one.
            optimus.getProcess().data.put("end_location", location);
            optimus.getProcess().data.put("canceled", false);

            if (optimus.getRecord() != null) {
                optimus.getRecord().endLatitude = (long) (optimus.get_current_location().getLatitude() * 1e7);
                optimus.getRecord().endLongitude = (long) (optimus.get_current_location().getLongitude() * 1e7);
                optimus.getRecord().endTime = System.currentTimeMillis();
                // Uses the same truncated seconds as cancel_process. Here the record is written
                // before the form, whether or not the form save below succeeds.
                optimus.getRecord().Duration = (int) ((optimus.getRecord().endTime - optimus.getRecord().startTime) / 1000); //from ms to s
                optimus.getRecord().DOE = System.currentTimeMillis();
                optimus.getRecord().Sync = false;
                optimus.getRecord().Note = "";

                JSONObject record_data = new JSONObject(optimus.getRecord().data);
                record_data.put("end_location", location);
                optimus.getRecord().data = record_data.toString();

                DL_Activity.AddOrUpdate(optimus.getRecord(), true);
            }


            Form FRM = new Form();
            FRM.account_id = optimus.getUser_2().account_id;
            FRM.active = true;
            // Here the copy is read back with mapperTemp itself; FRM.data is again a separate tree
            // from the live process.
            FRM.data = (ObjectNode) optimus.mapperTemp.readTree((optimus.mapperTemp.writeValueAsString(optimus.getProcess())));
            FRM.doe = System.currentTimeMillis();
            FRM.form_id = 0L;
            FRM.option_id = 46;
            FRM.user_id = optimus.getUser_2().id;
            FRM.sync = false;

            if (DL_Forms.AddOrUpdate(FRM) > 0) {
                Notifications.showNotification(getActivity(), "", getString(R.string.process_completed), 0);

                optimus.setProcess(null);

                Common.send_broadcast("PROCESS_COMPLETED", null, null);
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            } else {
                Notifications.showNotification(getActivity(), "", getString(R.string.notification_error), 1);
            }

        } catch (Exception e) {
            optimus.AddError("ProcessRunningFragment save_process", e.getMessage(), e);
        }
    }

    /**
     * Builds the step views from the definition tree in process.data, removing the old views first
     * so each resume starts from a fresh list. Each view's tag is the definition node itself, not
     * a copy, so the status and current_step keys that bind_steps writes end up inside
     * process.data.
     */
    private void create_steps() {
        try {

            // The field wins when the caller set it; otherwise the running global process is
            // shown.
            if (process == null && optimus.getProcess() != null) {
                process = optimus.getProcess();
            }

            if (process == null) {
                // With no definition and no running process there is nothing to show, so the
                // screen closes.
                getActivity().getSupportFragmentManager().popBackStackImmediate();
                return;
            }

            ((TextView) getView().findViewById(R.id.txt_title)).setText(process.name);
            ((TextView) getView().findViewById(R.id.lit_header_subtitle)).setText(process.description);
            // Hidden here and shown again by bind_steps only when a global process exists, so a
            // definition that has not been started has no cancel button.
            getView().findViewById(R.id.dialogButtonCancel).setVisibility(View.GONE);


            // A definition without steps leaves the list as it was, because removeAllViews below
            // is not reached.
            if (process.data == null || process.data.get("steps") == null) {
                return;
            }


            ll_container.removeAllViews();
            // Each top-level step gets the simple or the group layout according to its is_group
            // flag, which counts as false when it is missing.
            for (JsonNode step : process.data.get("steps")) {
                View layout_template = null;

                Boolean is_group = false;
                if (step.has("is_group")) {
                    is_group = step.get("is_group").asBoolean(false);
                }

                if (!is_group) {
                    layout_template = mInflater.inflate(R.layout.simple_step_view_pok, ll_container, false);
                } else {
                    layout_template = mInflater.inflate(R.layout.group_step_view_pok, ll_container, false);
                }

                add_view_to_list(step, layout_template, ll_container);
            }


        } catch (Exception e) {
            optimus.AddError("ProcessRunningFragment create_steps", e.getMessage(), e);
        }
    }

    /**
     * Lays the run log over the leaf views by position: log entry i belongs to the i-th leaf in
     * the depth-first order of get_list_step_items. It sets each logged leaf's note text, icon and
     * status, works out which leaf is current, and marks that leaf. When every leaf has a closed
     * entry it finishes through save_process, and in every case it then refreshes the group icons.
     */
    private void bind_steps() {
        try {

            // Index of the leaf to mark as current. A closed entry moves it past that entry, and
            // an open entry (-1 or -2) keeps it on itself. Example: statuses 1, 0, -1 give 2, the
            // third leaf; statuses 1, 1 also give 2, the first leaf without an entry; an empty log
            // leaves 0, the first leaf.
            int current_step_number = 0;
            ArrayList<View> step_items = get_list_step_items(ll_container);

            // This local shadows the field, so in this method process is the global one.
            Process process = optimus.getProcess();

            if (process != null) {
                getView().findViewById(R.id.dialogButtonCancel).setVisibility(View.VISIBLE);
            }


            if (optimus.getProcess() != null && optimus.getProcess().log.has("steps") && optimus.getProcess().log.get("steps").size() > 0) {

                for (int i = 0; i < optimus.getProcess().log.get("steps").size(); i++) {
                    JsonNode node = optimus.getProcess().log.get("steps").get(i);

                    View step_view_item = step_items.get(i);

                    if (step_view_item == null) {
                        current_step_number = i + 1;
                        continue;
                    }


                    ((TextView) step_view_item.findViewById(R.id.txt_description)).setText(node.get("note").asText());
                    // Any earlier current_step mark on a logged leaf is removed, so only the leaf
                    // chosen after the loop keeps it.
                    if (step_view_item.getTag() != null && step_view_item.getTag() instanceof JsonNode) {
                        ((ObjectNode) step_view_item.getTag()).remove("current_step");
                    }

                    // Status 1 shows a green check and status 0 a red cross; open entries keep the
                    // layout's icon. Each leaf's status is then copied into its tag node, where
                    // check_is_group_completed and the -2 tap dialog read it.
                    if (node.get("status").asInt() == 1) {
                        ((ImageView) step_view_item.findViewById(R.id.img_status)).setImageDrawable(getResources().getDrawable(R.drawable.ic_check_green_24dp));
                        current_step_number = i + 1;
                    } else if (node.get("status").asInt() == 0) {
                        ((ImageView) step_view_item.findViewById(R.id.img_status)).setImageDrawable(getResources().getDrawable(R.drawable.ic_close_red_24dp));
                        current_step_number = i + 1;
                    } else if (node.get("status").asInt() == -1 || node.get("status").asInt() == -2) {
                        current_step_number = i;
                    } else {
                        current_step_number = i + 1;
                    }

                    ((ObjectNode) step_view_item.getTag()).put("status", node.get("status").asInt());

                }


                // The process finishes only when the log has one entry per leaf and the newest
                // entry is closed (status 0 or above). Example: four leaves with statuses 1, 0, 1,
                // 1 trigger save_process; with the last entry at -1 they do not.
                if (optimus.getProcess().log.get("steps").size() == step_items.size() && optimus.getProcess().log.get("steps").size() > 0 && optimus.getProcess().log.get("steps").get(optimus.getProcess().log.get("steps").size() - 1).get("status").asInt() >= 0) {
                    save_process();
                }
            }

            // Skipped when current_step_number equals the number of leaves, which happens once
            // every leaf has been logged and closed.
            if (step_items.size() >= current_step_number + 1) {
                ObjectNode step_item_node = (ObjectNode) step_items.get(current_step_number).getTag();
                step_item_node.put("current_step", true);
                step_items.get(current_step_number).setTag(step_item_node);
            }


            // Runs after the marks are set, so each group's icon and open state reflect the new
            // current step.
            expand_groups();

        } catch (Exception e) {
            optimus.AddError("ProcessRunningFragment bind_steps", e.getMessage(), e);
        }

    }

    /**
     * Runs the current leaf step. It starts the global process if needed, opens the screen for the
     * step's option_id, and then records the step as started (status -1) at the end of the log.
     * Branches that return early leave the log unchanged: an activity already open, a missing
     * visit or order, an already started visit, or the option 79 order dialog. Steps are closed
     * later by RxBus events, the option 44 note dialog or the -2 dialog.
     */
    private void run_step(ObjectNode step_node) {
        try {

            // Only the leaf that bind_steps marked as current can run; taps on any other leaf do
            // nothing.
            if (!step_node.has("current_step")) {
                return;
            }

            int option_id = step_node.get("option_id").asInt();

            // START PROCESS IF NOT STARTED
            if (option_id > 0 && optimus.getProcess() == null && process != null) {
                ObjectNode startedNode = JsonNodeFactory.instance.objectNode();
                startedNode.put("dt", System.currentTimeMillis());
                startedNode.put("latitude", (long) (optimus.get_current_location().getLatitude() * 1e7));
                startedNode.put("longitude", (long) (optimus.get_current_location().getLongitude() * 1e7));
                startedNode.put("accuracy", optimus.get_current_location().getAccuracy());
                startedNode.put("provider", optimus.get_current_location().getProvider());

                process.data.put("start_location", startedNode);
                optimus.setProcess(process);

                Common.send_broadcast("PROCESS_STARTED", null, null);
            }

            // For activity steps, an activity record that is already open in optimus decides what
            // happens next.
            if (option_id == 2) { // ACTIVITIES
                if (optimus.getRecord() != null) { // imam otvorenu aktivnost
                    // For the same activity, its running screen is shown and the method returns
                    // without touching the log.
                    if ((optimus.getRecord().ItemID == step_node.get("item_id").asLong())) {
                        ActivityRunningFragment ARF = ActivityRunningFragment.newInstance();
                        ARF.fragment = this;

                        getActivity().getSupportFragmentManager()
                                .beginTransaction()
                                .add(R.id.root_content_framelayout, ARF, "activityRunningFragment")
                                .addToBackStack(null)
                                .commit();
                        return;

                    } else {

                        // A different activity is open, so the user is offered to go to
                        // ActivityActivity instead; nothing is logged either way.
                        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        dialog.setContentView(R.layout.simple_dialog);

                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                        TextView txtDialogTitle = dialog.findViewById(R.id.title);
                        txtDialogTitle.setText(R.string.new_activity);
                        TextView txtDialogText = dialog.findViewById(R.id.text);
                        txtDialogText.setText(R.string.message_run_other_activity);

                        TextView tvDialogButtonOK = (TextView) dialog.findViewById(R.id.dialogButtonOK);
                        tvDialogButtonOK.setText(R.string.go);

                        ((TextView) dialog.findViewById(R.id.dialogButtonDismiss)).setText(R.string.cancel);


                        dialog.findViewById(R.id.dialogButtonOK).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Intent intent = new Intent(getActivity(), ActivityActivity.class);
                                startActivity(intent);

                                dialog.dismiss();
                            }

                        });

                        // if button is clicked, close the custom dialog
                        dialog.findViewById(R.id.dialogButtonDismiss).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                        return;
                    }
                } else {

                    // No record is open, so a new one is built for the step's activity and stored
                    // in optimus before the edit screen opens.
                    Activity activity = DL_Activity.GET(step_node.get("item_id").asLong());

                    Record new_record = new Record();
                    new_record.ItemID = activity.ActivityID;
                    new_record.ItemName = activity.Name;
                    new_record.startTime = System.currentTimeMillis();
                    new_record.Locked = 1;
                    new_record.data = "{}";

                    // When a visit is open, the record is pointed at the visit's target instead.
                    // The checks run client, then delivery place, then location, so the last one
                    // present wins. Example: a visit with both a client and a delivery place gives
                    // OptionID 18 and the delivery place's id as ItemID.
                    if (optimus.getVisit() != null) {

                        if (optimus.getVisit().client != null) {
                            new_record.OptionID = 38;
                            new_record.ItemID = optimus.getVisit().client.ClientID;
                            new_record.client = optimus.getVisit().client;
                        }

                        if (optimus.getVisit().delivery_place != null) {
                            new_record.OptionID = 18;
                            new_record.ItemID = optimus.getVisit().delivery_place.DeliveryPlaceID;
                            new_record.delivery_place = optimus.getVisit().delivery_place;
                        }

                        if (optimus.getVisit().location != null) {
                            new_record.OptionID = 31;
                            new_record.ItemID = optimus.getVisit().location.LocationID;
                            new_record.location = optimus.getVisit().location;
                        }

                    }


                    optimus.setRecord(new_record);



                    ActivityEditFragment activityEditFragment = ActivityEditFragment.newInstance();
                    activityEditFragment.mFragment = this;
                    activityEditFragment.ClientID = optimus.getVisit() != null && optimus.getVisit().client != null ? optimus.getVisit().client.ClientID : 0;
                    activityEditFragment.DeliveryPlaceID = optimus.getVisit() != null && optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.DeliveryPlaceID : 0;
                    long location_id = optimus.getVisit() != null && optimus.getVisit().location != null ? optimus.getVisit().location.LocationID : 0;
                    activityEditFragment.ActivityID = new_record.ItemID;

                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.root_content_framelayout, activityEditFragment, "activityEditFragment")
                            .addToBackStack(null)
                            .commit();
                }

            }

            // Adding products needs an order already in optimus; without one nothing opens and no
            // entry is written.
            if (option_id == 4) { //order add

                if (optimus.getOrder() == null) {
                    return;
                }

                ProductsFragment PF = new ProductsFragment();

                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.root_content_framelayout, PF, "PRODUCTS")
                        .addToBackStack(null)
                        .commit();
            }

            if (option_id == 6) { //orders

                // The bundle carries the visit's client, delivery place and location ids, with 0
                // for each missing part, and stays empty when no visit is open.
                Bundle bundle = new Bundle();
                if (optimus.getVisit() != null) {
                    bundle.putLong("ID", optimus.getVisit().client != null ? optimus.getVisit().client.ClientID : 0L);
                    bundle.putLong("SecondID", optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.DeliveryPlaceID : 0L);
                    bundle.putLong("LocationID", optimus.getVisit().location != null ? optimus.getVisit().location.LocationID : 0L);
                }

                if (optimus.getUser_2().ORDER_MODEL == 3) {

                } else if (step_node.get("occurance_count").asInt() == 1) {
                    // A step whose occurance_count is 1 opens OrderActivity directly; other counts
                    // open the order list with the bundle.
                    Intent intent = new Intent(getActivity(), OrderActivity.class);
                    getActivity().startActivity(intent);
                } else {

                    OrdersFragment OF = OrdersFragment.newInstance();
                    OF.setArguments(bundle);
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.root_content_framelayout, OF, "ordersFragment")
                            .addToBackStack(null)
                            .commit();
                }
            }

            if (option_id == 8) { //images

                ImagesFragment imagesFragment = ImagesFragment.newInstance();
                imagesFragment.fragment = this;

                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.root_content_framelayout, imagesFragment, "imagesFragment")
                        .addToBackStack(null)
                        .commit();
            }

            if (option_id == 32) { //events

                EventEditFragment eventEditFragment = EventEditFragment.newInstance();
                eventEditFragment.fragment = this;

                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.root_content_framelayout, eventEditFragment, "eventEditFragment")
                        .addToBackStack(null)
                        .commit();
            }


            if (option_id == 33) { //polls

                Fragment PLF = PollsLogFragment.newInstance();
                Bundle args = new Bundle();
                if (optimus.getVisit() != null) {
                    args.putLong("ID", optimus.getVisit().client != null ? optimus.getVisit().client.ClientID : 0L);
                    args.putLong("SecondID", optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.DeliveryPlaceID : 0L);
                    args.putLong("LocationID", optimus.getVisit().location != null ? optimus.getVisit().location.LocationID : 0L);
                }
                // PollID passes the step's item_id, next to the same visit ids the orders step
                // sends.
                args.putLong("PollID", step_node.get("item_id").asLong());
                PLF.setArguments(args);


                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.root_content_framelayout, PLF, "pollsLogFragment")
                        .addToBackStack(null)
                        .commit();
            }

            if (option_id == 37) { //materials

                // Materials need an open visit; without one the tap does nothing and no entry is
                // written.
                if (optimus.getVisit() == null) {
                    return;
                }

                MaterialsAddFragment MAP = MaterialsAddFragment.newInstance();
                MAP.fragment = this;

                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.root_content_framelayout, MAP, "materialsAddProductFragment")
                        .addToBackStack(null)
                        .commit();

            }

            if (option_id == 40) { //free action

                Product_Free_Action_Add_Fragment PFAF = Product_Free_Action_Add_Fragment.newInstance();
                PFAF.fragment = this;

                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.root_content_framelayout, PFAF, "product_free_action_add_fragment")
                        .addToBackStack(null)
                        .commit();
            }

            if (option_id == 41) { //product_distribution
                Bundle b = new Bundle();
                ProductDistributionFragment productDistributionFragment = ProductDistributionFragment.newInstance();
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.root_content_framelayout, productDistributionFragment, "productDistributionFragment")
                        .addToBackStack(null)
                        .commit();
            }

            if (option_id == 42) { //visit

                // A visit that has already started (startDT above zero) is not started again, and
                // nothing is logged.
                if (optimus.getVisit() != null && optimus.getVisit().startDT > 0) {
                    return;
                }

                Bundle b = new Bundle();
                b.putLong("ClientID", ClientID);
                b.putLong("DeliveryPlaceID", DeliveryPlaceID);
                // A new locked Visit is placed in optimus before VisitEditFragment opens. Example:
                // DeliveryPlaceID 0 and ClientID 15 give ItemID 15 and OptionID 38.
                optimus.setVisit(new Visit());
                optimus.getVisit().Locked = true;
                optimus.getVisit().ItemID = DeliveryPlaceID > 0 ? DeliveryPlaceID : ClientID;
                optimus.getVisit().OptionID = DeliveryPlaceID > 0 ? 18 : 38;

                VisitEditFragment visitEditFragment = VisitEditFragment.newInstance();
                visitEditFragment.mFragment = this;
                visitEditFragment.setArguments(b);
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.root_content_framelayout, visitEditFragment, "visitEditFragment")
                        .addToBackStack(null)
                        .commit();


            }

            if (option_id == 43) {

                if (optimus.getVisit() == null) {
                    return;
                }

                // The open visit is locked before VisitRunningFragment opens; without a visit the
                // step returns before logging.
                optimus.getVisit().Locked = true;

                VisitRunningFragment visitRunningFragment = VisitRunningFragment.newInstance();
                visitRunningFragment.fragment = this;

                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.root_content_framelayout, visitRunningFragment, "visitRunningFragment")
                        .addToBackStack(null)
                        .commit();

            }

            if (option_id == 44) { // note, step is completed by entering the note

                try {
                    // The note dialog opens, and run_step then continues straight to the logging
                    // below. By the time Save is pressed, the -1 entry for this step is the newest
                    // one in the log, and the handler closes that entry.
                    final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                    dialog.setContentView(R.layout.simple_dialog);

                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                    ((TextView) dialog.findViewById(R.id.title)).setText(getString(R.string.process_enter_note));
                    ((TextView) dialog.findViewById(R.id.dialogButtonOK)).setText(R.string.save);
                    ((TextView) dialog.findViewById(R.id.dialogButtonDismiss)).setText(R.string.cancel);
                    dialog.findViewById(R.id.note_input).setVisibility(View.VISIBLE);

                    dialog.findViewById(R.id.dialogButtonOK).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {

                                // An empty note leaves the step open and only closes the dialog.
                                // With a note, the newest entry is closed with that note as its
                                // text.
                                if (!TextUtils.isEmpty(((EditText) dialog.findViewById(R.id.note_input)).getText().toString())) {

                                    ObjectNode step = (ObjectNode) optimus.getProcess().log.get("steps").get(optimus.getProcess().log.get("steps").size() - 1);
                                    step.put("status", 1); //1 znaci kompletiran
                                    step.put("note", ((EditText) dialog.findViewById(R.id.note_input)).getText().toString());

                                    ObjectNode location = JsonNodeFactory.instance.objectNode();
                                    location.put("dt", System.currentTimeMillis());
                                    location.put("latitude", (long) (optimus.get_current_location().getLatitude() * 1e7));
                                    location.put("longitude", (long) (optimus.get_current_location().getLongitude() * 1e7));
                                    location.put("accuracy", optimus.get_current_location().getAccuracy());
                                    location.put("provider", optimus.get_current_location().getProvider());
                                    step.put("end_location", location);

                                    optimus.setProcess(optimus.getProcess());
                                    bind_steps();

                                    // The soft keyboard opened for the note is hidden only on this
                                    // path.
                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(dialog.findViewById(R.id.note_input).getWindowToken(), 0);
                                }

                                dialog.dismiss();
                            } catch (Exception e) {
                                optimus.AddError("ProcessViewFragment option 44 dialogButtonOK", e.getMessage(), e);
                            }
                        }
                    });

                    dialog.findViewById(R.id.dialogButtonDismiss).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                } catch (Exception e) {
                    optimus.AddError("ProcessViewFragment option 44", e.getMessage(), e);
                }
            }

            if (option_id == 48) { // VISIT_STEP_PLACEMENT

                // Steps 48, 49, 50, 64, 65, 66 and 67 all need an open visit, and each returns
                // before logging when there is none.
                if (optimus.getVisit() == null) {
                    return;
                }

                PlacementFragment PF = PlacementFragment.newInstance();
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.root_content_framelayout, PF, "placementFragment")
                        .addToBackStack(null)
                        .commit();
            }

            if (option_id == 49) { // VISIT_STEP_DELIVERY_PLACE_PLACEMENT

                if (optimus.getVisit() == null) {
                    return;
                }

                DeliveryPlacePlacementFragment DPPF = DeliveryPlacePlacementFragment.newInstance();
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.root_content_framelayout, DPPF, "deliveryPlacePlacementFragment")
                        .addToBackStack(null)
                        .commit();
            }

            if (option_id == 50) { // VISIT_STEP_DELIVERY_PLACE_PRICE

                if (optimus.getVisit() == null) {
                    return;
                }

                DeliveryPlacePriceFragment DPPF = DeliveryPlacePriceFragment.newInstance();
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.root_content_framelayout, DPPF, "deliveryPlacePriceFragment")
                        .addToBackStack(null)
                        .commit();
            }

            if (option_id == 64) { // VISIT_STEP_OUT_OF_STOCK

                if (optimus.getVisit() == null) {
                    return;
                }

                Bundle b = new Bundle();

                OutOfStockFragment OOSF = OutOfStockFragment.newInstance();

                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.root_content_framelayout, OOSF, "outOfStockFragment")
                        .addToBackStack(null)
                        .commit();
            }

            if (option_id == 65) { // VISIT_STEP_PLACEMENT_STATE

                if (optimus.getVisit() == null) {
                    return;
                }

                PlacementStateFragment PSF = PlacementStateFragment.newInstance();
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.root_content_framelayout, PSF, "placementStateFragment")
                        .addToBackStack(null)
                        .commit();
            }

            if (option_id == 66) { // VISIT_STEP_COMPETITION_ACTIVITY

                if (optimus.getVisit() == null) {
                    return;
                }

                CompetitionActivityFragment CAF = CompetitionActivityFragment.newInstance();
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.root_content_framelayout, CAF, "competitionActivityFragment")
                        .addToBackStack(null)
                        .commit();
            }

            if (option_id == 67) { // VISIT_STEP_PROMOTIONS

                if (optimus.getVisit() == null) {
                    return;
                }

                PromotionsFragment PF = PromotionsFragment.newInstance();
                PF.initiated_by_process = true;
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.root_content_framelayout, PF, "promotionsFragment")
                        .addToBackStack(null)
                        .commit();
            }

            if (option_id == 76) { // CLIENT_SOA

                if (optimus.getVisit() == null) {
                    return;
                }

                Bundle args = new Bundle();
                args.putLong("ID", optimus.getVisit().client.ClientID);
                args.putLong("_id", 0L);
                args.putString("SHOW_DEBTS", "TRUE");

                ClientSOAFragment CSF = new ClientSOAFragment();
                CSF.setArguments(args);
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.root_content_framelayout, CSF, "clientSOAFragment")
                        .addToBackStack(null)
                        .commit();

            }

            if (option_id == 77) { // LINK_REPORT

                LinkFragment linkFragment = LinkFragment.newInstance();
                // The url field of the step definition is handed to LinkFragment.
                linkFragment.url = step_node.get("url").asText();
                linkFragment.should_load_on_start = true;

                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.root_content_framelayout, linkFragment, "linkFragment")
                        .addToBackStack(null)
                        .commit();
            }

            if (option_id == 79) { // MANDATORY_ASSORTMENT

                if (optimus.getVisit() == null) {
                    return;
                }

                if (optimus.getOrder() != null) {
                    // An order in optimus whose ItemID or OptionID differs from the visit's
                    // belongs to another target. OK calls cancel_process, which needs a typed
                    // reason, and Dismiss drops the order. Both leave the assortment screen closed
                    // and the log unchanged, so after dropping the order the step must be tapped
                    // again.
                    if ((Long.compare(optimus.getVisit().ItemID, optimus.getOrder().ItemID)) != 0 || Long.compare(optimus.getOrder().OptionID, optimus.getVisit().OptionID) != 0) {
                        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        dialog.setContentView(R.layout.simple_dialog);

                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                        TextView txtDialogTitle = dialog.findViewById(R.id.title);

                        txtDialogTitle.setText(R.string.new_activity);
                        TextView txtDialogText = dialog.findViewById(R.id.text);
                        txtDialogText.setText(getString(R.string.error_existing_order));
                        dialog.findViewById(R.id.note_input).setVisibility(View.VISIBLE);

                        TextView tvDialogButtonOK = (TextView) dialog.findViewById(R.id.dialogButtonOK);
                        tvDialogButtonOK.setText(R.string.cancel_order);

                        ((TextView) dialog.findViewById(R.id.dialogButtonDismiss)).setText(R.string.delete);


                        dialog.findViewById(R.id.dialogButtonOK).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                cancel_process(dialog);

                            }

                        });

                        dialog.findViewById(R.id.dialogButtonDismiss).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                optimus.setOrder(null);
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                        return;
                    }
                }

                ProductMandatoryAssortmentFragment PMAF = ProductMandatoryAssortmentFragment.newInstance();
                // The assortment screen receives the step's definition node itself.
                PMAF.node = step_node;
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.root_content_framelayout, PMAF, "ProductMandatoryAssortment")
                        .addToBackStack(null)
                        .commit();
            }

            if (option_id == 91) { // RETAIL PRODUCT ACTIVITY

                RetailProductActivityLogFragment RPAF = new RetailProductActivityLogFragment();
                // The step's item_id is passed as ID.
                RPAF.ID = step_node.get("item_id").asLong();
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.root_content_framelayout, RPAF, "retailProductActivityLogFragment")
                        .addToBackStack(null)
                        .commit();
            }

            // Every branch that did not return ends up here, including option ids with no branch
            // above. An open newest entry (-1 or -2) is reused, so running a step again does not
            // add a second entry. Otherwise a new entry is filled in and then appended.
            ObjectNode step = JsonNodeFactory.instance.objectNode();
            Boolean is_new_step = false;

            if (optimus.getProcess().log.get("steps").size() > 0 && (optimus.getProcess().log.get("steps").get(optimus.getProcess().log.get("steps").size() - 1).get("status").asInt() == -1 || optimus.getProcess().log.get("steps").get(optimus.getProcess().log.get("steps").size() - 1).get("status").asInt() == -2)) {
                step = (ObjectNode) optimus.getProcess().log.get("steps").get(optimus.getProcess().log.get("steps").size() - 1);
            } else {
                is_new_step = true;
            }

            step.put("status", -1); //-1 znaci start, status se mijenja u 0 za skipovani, 1  za zavrsen
            step.put("note", "");
            step.put("option_id", step_node.get("option_id").asInt());
            // item_id comes from the definition. For activity steps it is the id that
            // onViewCreated, run_step and skip_step compare with the open record's ItemID.
            step.put("item_id", step_node.get("item_id").asLong());

            ObjectNode location = JsonNodeFactory.instance.objectNode();
            location.put("dt", System.currentTimeMillis());
            location.put("latitude", (long) (optimus.get_current_location().getLatitude() * 1e7));
            location.put("longitude", (long) (optimus.get_current_location().getLongitude() * 1e7));
            location.put("accuracy", optimus.get_current_location().getAccuracy());
            location.put("provider", optimus.get_current_location().getProvider());
            // Only start_location is set now; end_location is added when the step closes.
            step.put("start_location", location);

            if (is_new_step) {
                ArrayNode steps = (ArrayNode) optimus.getProcess().log.get("steps");
                steps.add(step);
            }

            // The updated log is handed back to the holder; the list itself is not redrawn here.
            optimus.setProcess(optimus.getProcess());


        } catch (Exception e) {
            optimus.AddError("ProcessRunningFragment run_step", e.getMessage(), e);
        }
    }

    /**
     * Records the current leaf as skipped, with the typed reason as its note. The Dismiss button
     * is hidden, so Save is the only button. Save with an empty note closes the dialog without
     * logging anything.
     */
    private void skip_step(JsonNode step_node) {
        try {

            if (!step_node.has("current_step")) {
                return;
            }


            final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);

            dialog.setContentView(R.layout.simple_dialog);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            TextView txtDialogTitle = dialog.findViewById(R.id.title);
            txtDialogTitle.setText(R.string.new_activity);
            ((TextView) dialog.findViewById(R.id.text)).setText(getString(R.string.scripts__message_skip_step));
            ((TextView) dialog.findViewById(R.id.dialogButtonOK)).setText(R.string.save);
            dialog.findViewById(R.id.dialogButtonDismiss).setVisibility(View.GONE);
            dialog.findViewById(R.id.note_input).setVisibility(View.VISIBLE);

            dialog.findViewById(R.id.dialogButtonOK).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {


                        // Nothing is written without a reason; the keyboard is still hidden and
                        // the dialog closed below.
                        if (!TextUtils.isEmpty(((EditText) dialog.findViewById(R.id.note_input)).getText().toString())) {

                            // Skipping can be the first action on a process, so it is started
                            // here, though without the start_location and PROCESS_STARTED
                            // broadcast that run_step adds.
                            if (optimus.getProcess() == null && process != null) {
                                optimus.setProcess(process);
                            }

                            ObjectNode step = JsonNodeFactory.instance.objectNode();
                            Boolean is_new_step = false;

                            // An entry at -1 or -2 is reused here.
                            if (optimus.getProcess().log.get("steps").size() > 0 && (optimus.getProcess().log.get("steps").get(optimus.getProcess().log.get("steps").size() - 1).get("status").asInt() == -1 || optimus.getProcess().log.get("steps").get(optimus.getProcess().log.get("steps").size() - 1).get("status").asInt() == -2)) {
                                step = (ObjectNode) optimus.getProcess().log.get("steps").get(optimus.getProcess().log.get("steps").size() - 1);
                            } else {
                                is_new_step = true;
                            }

                            step.put("status", 0); //0 znaci skip, status se mijenja u 0 za skipovani, 1  za zavrsen
                            step.put("note", ((EditText) dialog.findViewById(R.id.note_input)).getText().toString());
                            step.put("option_id", step_node.get("option_id").asInt());
                            step.put("item_id", step_node.get("item_id").asLong());

                            ObjectNode location = JsonNodeFactory.instance.objectNode();
                            location.put("dt", System.currentTimeMillis());
                            location.put("latitude", (long) (optimus.get_current_location().getLatitude() * 1e7));
                            location.put("longitude", (long) (optimus.get_current_location().getLongitude() * 1e7));
                            location.put("accuracy", optimus.get_current_location().getAccuracy());
                            location.put("provider", optimus.get_current_location().getProvider());
                            // start_location and end_location are both stamped with the current
                            // moment, so a reused entry loses the start_location it had.
                            step.put("start_location", location);

                            ObjectNode location1 = JsonNodeFactory.instance.objectNode();
                            location1.put("dt", System.currentTimeMillis());
                            location1.put("latitude", (long) (optimus.get_current_location().getLatitude() * 1e7));
                            location1.put("longitude", (long) (optimus.get_current_location().getLongitude() * 1e7));
                            location1.put("accuracy", optimus.get_current_location().getAccuracy());
                            location1.put("provider", optimus.get_current_location().getProvider());
                            step.put("end_location", location1);

                            if (is_new_step) {
                                ArrayNode steps = (ArrayNode) optimus.getProcess().log.get("steps");
                                steps.add(step);
                            }

                            // Skipping the activity step whose record is still open removes that
                            // record from optimus, without saving it here, and broadcasts
                            // ACTIVITY_STOPPED.
                            if (step_node.get("option_id").asInt() == 2 && optimus.getRecord() != null && optimus.getRecord().ItemID == step_node.get("item_id").asLong()) {
                                optimus.setRecord(null);
                                Common.send_broadcast("ACTIVITY_STOPPED", null, null);
                            }


                            optimus.setProcess(optimus.getProcess());
                            bind_steps();
                        }

                        // Runs on both paths, so the keyboard is hidden even when nothing was
                        // saved.
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(dialog.findViewById(R.id.note_input).getWindowToken(), 0);

                        dialog.dismiss();
                    } catch (Exception e) {
                        optimus.AddError("ProcessViewFragment dialogButtonOK", e.getMessage(), e);
                    }
                }
            });

            dialog.findViewById(R.id.dialogButtonDismiss).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();


        } catch (Exception e) {
            optimus.AddError("ProcessRunningFragment skip_step", e.getMessage(), e);
        }
    }

    /**
     * Refreshes only the top-level groups in ll_container; nested groups are reached through the
     * recursion in check_is_group_completed.
     */
    private void expand_groups() {
        try {

            View view_group = null;

            for (int i = 0; i < ll_container.getChildCount(); i++) {

                view_group = ll_container.getChildAt(i);
                // Only ViewGroup children whose tag is a JsonNode with is_group true are checked.
                if (view_group instanceof ViewGroup && view_group.getTag() != null && view_group.getTag() instanceof JsonNode && (((JsonNode) view_group.getTag()).has("is_group") && ((JsonNode) view_group.getTag()).get("is_group").asBoolean())) {

                    check_is_group_completed((ViewGroup) view_group);

                }
            }
        } catch (Exception e) {
            optimus.AddError("ProcessRunningFragment expand_groups", e.getMessage(), e);
        }
    }

    /**
     * Returns 1, 0 or -1 for a group and updates its icon. Children are read in order: a closed
     * leaf (status 0 or above) sets 1, and the current leaf sets 0 and stops the scan. A nested
     * group's result replaces the value, and a leaf with neither mark leaves it unchanged.
     * Example: two closed leaves give 1, a green check and collapsed children; a closed leaf then
     * the current one give 0 and expanded children; neither kind leaves -1 and the group
     * untouched.
     */
    private Integer check_is_group_completed(ViewGroup viewGroup) {
        Integer is_completed = -1;
        try {

            LinearLayout children_container = (LinearLayout) viewGroup.findViewById(R.id.ll_children);
            View item = null;
            for (int a = 0; a < children_container.getChildCount(); a++) {

                item = children_container.getChildAt(a);

                if (item.getTag() != null && item.getTag() instanceof JsonNode && (((JsonNode) item.getTag()).has("is_group") && ((JsonNode) item.getTag()).get("is_group").asBoolean())) {
                    is_completed = check_is_group_completed((ViewGroup) item);
                } else {

                    if (((JsonNode) item.getTag()).has("status") && (((JsonNode) item.getTag()).get("status").asInt() >= 0)) {
                        is_completed = 1;
                    } else if (((JsonNode) item.getTag()).has("current_step")) {
                        is_completed = 0;
                        break;
                    }

                }
            }

            // isAdded guards getResources, which needs an attached fragment; this code can run
            // from an RxBus event.
            if (is_completed == 1 && isAdded()) {
                ((ImageView) viewGroup.findViewById(R.id.img_status)).setImageDrawable(getResources().getDrawable(R.drawable.ic_check_green_24dp));
                children_container.setVisibility(View.GONE);
            }

            if (is_completed == 0 && isAdded()) {
                ((ImageView) viewGroup.findViewById(R.id.img_status)).setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_radio_button_unchecked_24));
                children_container.setVisibility(View.VISIBLE);
            }


        } catch (Exception e) {
            optimus.AddError("ProcessRunningFragment check_is_group_completed", e.getMessage(), e);
        }

        return is_completed;
    }

    /**
     * Fills one step view from its definition node, wires its tap and long-press handlers, and
     * recurses into children for group steps. It then tags the view with the node and adds it to
     * container. Because the same method handles every level, nested groups of any depth are built
     * the same way.
     */
    private void add_view_to_list(JsonNode step, View view, ViewGroup container) {
        try {


            // A missing name or description shows as empty text, and both texts are shown
            // upper-cased.
            String step_name = step.has("name") ? step.get("name").asText("") : "";
            String step_description = step.has("description") ? step.get("description").asText("") : "";
            Integer option_id = step.has("option_id") ? step.get("option_id").asInt(0) : 0;
            Long item_id = step.has("item_id") ? step.get("item_id").asLong(0) : 0;

            ((TextView) view.findViewById(R.id.txt_name)).setText(step_name.toUpperCase());
            ((TextView) view.findViewById(R.id.txt_description)).setText(step_description.toUpperCase());

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {



                        // The tag is read at tap time, so the handler sees the status and
                        // current_step that bind_steps last wrote into it.
                        if (v.getTag() == null || !(v.getTag() instanceof JsonNode)) {
                            return;
                        }

                        ObjectNode step_node = (ObjectNode) v.getTag();

                        Boolean is_group = false;
                        if (step_node.has("is_group")) {
                            is_group = step_node.get("is_group").asBoolean(false);
                        }

                        if (!is_group) {

                            // Only status -2 gets this choice. OK marks the newest log entry
                            // complete and rebinds. Dismiss runs the step again through run_step,
                            // which reuses that entry and sets it back to -1.
                            if (step_node.has("status") && step_node.get("status").asInt() == -2) {
                                final Dialog dialog1 = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                                dialog1.setContentView(R.layout.simple_dialog);
                                dialog1.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                dialog1.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                                // The back key cannot cancel this dialog, so one of its two
                                // buttons has to be chosen.
                                dialog1.setCancelable(false);

                                ((TextView) dialog1.findViewById(R.id.title)).setText(R.string.error);
                                ((TextView) dialog1.findViewById(R.id.text)).setText(R.string.unfinised_step_reconnect_internet);
                                ((TextView) dialog1.findViewById(R.id.dialogButtonOK)).setText(R.string.complete_step);
                                ((TextView) dialog1.findViewById(R.id.dialogButtonDismiss)).setText(R.string.enter_it_again);

                                dialog1.findViewById(R.id.dialogButtonOK).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {


                                            // The newest log entry is the one that gets closed,
                                            // with an empty note and the current position as
                                            // end_location.
                                            ObjectNode step = (ObjectNode) optimus.getProcess().log.get("steps").get(optimus.getProcess().log.get("steps").size() - 1);
                                            step.put("status", 1); //1 znaci kompletiran
                                            step.put("note", "");

                                            ObjectNode location1 = JsonNodeFactory.instance.objectNode();
                                            location1.put("dt", System.currentTimeMillis());
                                            location1.put("latitude", (long) (optimus.get_current_location().getLatitude() * 1e7));
                                            location1.put("longitude", (long) (optimus.get_current_location().getLongitude() * 1e7));
                                            location1.put("accuracy", optimus.get_current_location().getAccuracy());
                                            location1.put("provider", optimus.get_current_location().getProvider());
                                            step.put("end_location", location1);

                                            optimus.setProcess(optimus.getProcess());

                                            bind_steps();
                                            dialog1.dismiss();

                                        } catch (Exception e) {
                                            optimus.AddError("ProcessRunningFragment dialogButtonOK", e.getMessage(), e);
                                        }
                                    }
                                });

                                dialog1.findViewById(R.id.dialogButtonDismiss).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // run_step acts only while this leaf still carries
                                        // current_step.
                                        run_step(step_node);
                                        dialog1.dismiss();
                                    }
                                });

                                dialog1.show();
                            } else {
                                run_step(step_node);
                            }
                        } else {

                            // Tapping a group only shows or hides its children; a later
                            // expand_groups may change that again.
                            LinearLayout children_container = (LinearLayout) v.findViewById(R.id.ll_children);
                            if (children_container.getVisibility() == View.VISIBLE) {
                                v.findViewById(R.id.ll_children).setVisibility(View.GONE);
                            } else {
                                v.findViewById(R.id.ll_children).setVisibility(View.VISIBLE);
                            }
                        }

                    } catch (Exception e) {
                        optimus.AddError("ProcessRunningFragment OnClickListener", e.getMessage(), e);
                    }
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {

                        if (v.getTag() == null || !(v.getTag() instanceof JsonNode)) {
                            return true;
                        }
                        JsonNode step_node = (JsonNode) v.getTag();

                        // Visit start and end steps (42 and 43) and steps with option_id 0 cannot
                        // be skipped. Returning true consumes the long press in every case, so no
                        // tap follows it.
                        if (step_node.get("option_id").asInt() == 42 || step_node.get("option_id").asInt() == 43 || step_node.get("option_id").asInt() == 0) {
                            return true;
                        }

                        skip_step(step_node);

                    } catch (Exception e) {
                        optimus.AddError("ProcessRunningFragment OnLongClickListener", e.getMessage(), e);
                    }

                    return true;
                }
            });

            // Children are built with the same method, so each child gets its own handlers and tag
            // and lands in this group's ll_children.
            if (step.has("children")) {
                View layout_template = null;
                for (JsonNode child : step.get("children")) {


                    Boolean is_group = false;
                    if (child.has("is_group")) {
                        is_group = child.get("is_group").asBoolean(false);
                    }

                    if (!is_group) {
                        // ll_container is passed only as the parent for layout parameters; the
                        // recursive call attaches the child to this group's ll_children.
                        layout_template = mInflater.inflate(R.layout.simple_step_view_pok, ll_container, false);
                    } else {
                        layout_template = mInflater.inflate(R.layout.group_step_view_pok, ll_container, false);
                    }

                    add_view_to_list(child, layout_template, ((ViewGroup) view.findViewById(R.id.ll_children)));
                }
            }

            // The node set as tag is what get_list_step_items and expand_groups test for is_group,
            // and what the handlers above read on each tap.
            view.setTag(step);
            container.addView(view);


        } catch (Exception e) {
            optimus.AddError("ProcessRunningFragment add_view_to_list", e.getMessage(), e);
        }
    }

    /**
     * Collects the leaf step views depth-first. For each ViewGroup child its descendants come
     * first, then the child itself if its tag is a JsonNode whose is_group is missing or false.
     * Groups are searched but not listed. Example: a step A, a group G holding B and C, then D
     * yields A, B, C, D, the order bind_steps matches to log entries.
     */
    private ArrayList<View> get_list_step_items(ViewGroup view_group) {
        ArrayList<View> steps = new ArrayList<View>();
        int child_count = view_group.getChildCount();
        for (int a = 0; a < child_count; a++) {
            View vg = view_group.getChildAt(a);
            if (vg instanceof ViewGroup) {

                steps.addAll(get_list_step_items((ViewGroup) vg));

                if (vg.getTag() != null && vg.getTag() instanceof JsonNode) {
                    JsonNode step_node = (JsonNode) vg.getTag();
                    if (!step_node.has("is_group")) {
                        steps.add(vg);
                    } else if (!step_node.get("is_group").asBoolean()) {
                        steps.add(vg);
                    }
                }
            }
        }
        return steps;
    }


}
