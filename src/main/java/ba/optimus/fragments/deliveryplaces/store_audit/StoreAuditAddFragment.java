/*
 * Runs the store audit screen for the current visit, keeping one shared in-progress audit form in
 * `optimus` so that the availability and display sub-screens can fill it in. When the screen
 * resumes or an Rx event arrives, `bindData` does one of three things: it rejects a form that
 * belongs to another checkpoint, creates an empty form tied to the visit's delivery place, or
 * shows the saved rating of the current form. The close button calls `save`, which stamps an end
 * location and stores the form through `DL_Forms`. With the add permission, saving first collects
 * a rating, a note and a correction date in a modal. A successful save locks the visit, clears the
 * shared form and pops this screen.
 */
package ba.optimus.fragments.deliveryplaces.store_audit;

import android.app.Dialog;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ba.optimus.R;
import ba.optimus.data.DL_Forms;
import ba.optimus.data.DL_Messages;
import ba.optimus.fragments.messages.ThreadFragment;
import ba.optimus.fragments.visits.VisitEditFragment;
import ba.optimus.fragments.visits.VisitInProgressFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Form;
import ba.optimus.models.Visit;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import io.reactivex.functions.Consumer;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Keeps no audit data in its own fields; the form and visit are read from and written back to
 * `optimus` each time, so the sub-fragments and this screen always see the same objects.
 */
public class StoreAuditAddFragment extends BaseDialogFragment {

    /**
     * Hidden in `onViewCreated` and shown only by `getComments`, once the form has a stored id.
     */
    RelativeLayout btn_comments;
    TextView lit_comments_count;
    /**
     * Formats correction dates for display, e.g. a value of one day past now shows as the next
     * calendar day in day.month.year form.
     */
    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
    private LinearLayout btn_display, btn_availability;
    /**
     * Option id for this fragment's forms. It decides whether the shared form is reused, and it
     * keys the comment thread, the unread-count query and the add-permission check.
     */
    private long OptionID = 92;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public StoreAuditAddFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the paper audit layout; `onViewCreated` retitles it and hides the parts this
        // audit does not use.
        return inflater.inflate(R.layout.fragment_paper_audit_add, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {

            // The visit timer is a child fragment. Looking it up by tag first avoids stacking a
            // second copy when the view is recreated.
            FragmentManager fm = getChildFragmentManager();
            VisitInProgressFragment fragment = (VisitInProgressFragment) fm.findFragmentByTag("visitInProgressFragment");
            if (fragment == null) {
                fragment = new VisitInProgressFragment();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.timers, fragment, "visitInProgressFragment");
                ft.commit();
                // Runs the pending add immediately, so the timer fragment is attached before the
                // rest of the setup runs.
                fm.executePendingTransactions();
            }

            ((TextView) getView().findViewById(R.id.title)).setText(R.string.txt_di_01050);
            // The workers section of the shared layout is not part of the store audit.
            getView().findViewById(R.id.btn_workers).setVisibility(View.GONE);
            lit_comments_count = getView().findViewById(R.id.lit_comments_count);
            btn_comments = getView().findViewById(R.id.btn_comments);
            btn_availability = getView().findViewById(R.id.btn_availability);
            btn_display = getView().findViewById(R.id.btn_display);
            // The comments button and count stay hidden until the form has been saved and has an
            // id.
            btn_comments.setVisibility(View.GONE);
            lit_comments_count.setVisibility(View.GONE);

            btn_availability.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StoreAuditAvailabilityFragment fragment = new StoreAuditAvailabilityFragment();
                    // Gives the sub-fragment a back-reference to this screen. The sub-fragment is
                    // added over the activity container with a back-stack entry, so Back returns
                    // here and `onResume` rebinds.
                    fragment.mFragment = StoreAuditAddFragment.this;
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "storeAuditAvailabilityFragment").addToBackStack(null).commit();
                }
            });

            btn_display.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StoreAuditDisplayFragment fragment = new StoreAuditDisplayFragment();
                    fragment.mFragment = StoreAuditAddFragment.this;
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "storeAuditDisplayFragment").addToBackStack(null).commit();
                }
            });

            btn_comments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The thread is keyed by the current user as sender and the form id as
                    // receiver. If no form is set, the lookup throws and is only logged.
                    ThreadFragment fragment = null;
                    try {
                        fragment = ThreadFragment.newInstance();
                        fragment.sender_id = optimus.getUser_2().id;
                        fragment.receiver_id = optimus.getForm().form_id;
                        fragment.type_id = 3; // forma
                        fragment.option_id = (int) OptionID;
                        fragment.show(getFragmentManager(), "threadFragment");
                    } catch (Exception e) {
                        optimus.AddError("StoreAuditAddFragment", e.getMessage(), e);
                    }
                }
            });

            getView().findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing this screen goes through `save`; nothing is stored unless the audit
                    // has at least one availability or display entry.
                    save();
                }
            });

            // Checks the visit before the comments; with no visit, an editor is opened on top
            // before any form is built.
            bindTimers();
            getComments();

            // `getDialog` is null when the fragment is embedded rather than shown as a dialog, so
            // the keyboard setting applies only in dialog mode.
            if (getDialog() != null) {
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }

            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object receivedObject) {
                    try {
                        // Events can arrive after the fragment is detached; touching views or
                        // `getActivity` then would fail, so they are ignored.
                        if (!isAdded()) {
                            return;
                        }

                        EventData event = (EventData) receivedObject;
                        if (event.message == "VISIT_STARTED") {
                            Common.set_visit_notification(getActivity());

                            // A newly started visit can now build a form, so the screen is
                            // rebound.
                            bindData();
                        }
                        if (event.message == "STORE_AUDIT_AVAILABILITY_ADDED") {
                            // The sub-screens report new entries here so the screen can refresh
                            // from the shared form.
                            bindData();
                        }
                        if (event.message == "STORE_AUDIT_DISPLAY_ADDED") {
                            bindData();
                        }
                        // Unread counts change when messages arrive or are read, so only the
                        // comment badge is refreshed.
                        if (event.message == "MESSAGE_RECEIVED" || event.message == "MESSAGE_READ") {
                            getComments();
                        }
                    } catch (Exception e) {
                        optimus.AddError("StoreAuditAddFragment onReceive", e.getMessage(), e);
                    }
                }
            });

        } catch (Exception e) {
            optimus.AddError("StoreAuditAddFragment onViewCreated", e.getMessage(), e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // A form still marked `added_new` is passed on for the section-close check. Otherwise
            // the shared form is dropped so the next audit starts fresh.
            if (optimus.getForm().data.get("added_new").asBoolean()) {
                Common.check_section_is_for_close(getActivity(), this);
            } else {
                optimus.setForm(null);
            }
        } catch (Exception e) {
            optimus.AddError("StoreAuditAddFragment onDestroy", e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Also covers returning from the availability, display and visit-edit screens, which are
        // added on top and popped.
        bindData();
    }

    private void bindTimers() {
        try {

            // With no visit, the user is warned and sent to the visit editor with a blank `Visit`.
            // That blank visit is stored first, so the editor edits the shared object.
            if (optimus.getVisit() == null) {
                Notifications.showNotification(getActivity(), "", getString(R.string.txt_check_visit_info), 2);

                optimus.setVisit(new Visit());
                VisitEditFragment fragment = VisitEditFragment.newInstance();
                fragment.mFragment = this;
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "visitEditFragment").addToBackStack(null).commit();
            }
        } catch (Exception e) {
            optimus.AddError("StoreAuditAddFragment bindTimers", e.getMessage(), e);
        }
    }

    private void getComments() {
        try {

            // A form that has not been saved has id 0 or less and can have no comment thread, so
            // the button stays hidden.
            if (optimus.getForm() == null || optimus.getForm().form_id <= 0) {
                return;
            }

            // The count is hidden again before requerying, so a badge from an earlier call does
            // not linger when there are no unread rows.
            btn_comments.setVisibility(View.VISIBLE);
            lit_comments_count.setVisibility(View.GONE);

            // The badge shows the number of rows the query returns. A cursor with zero rows leaves
            // the badge hidden.
            Cursor cursor = DL_Messages.GET_UnreadCommentsCount(OptionID, optimus.getForm().form_id);
            if (cursor.getCount() > 0) {
                lit_comments_count.setText(String.valueOf(cursor.getCount()));
                lit_comments_count.setVisibility(View.VISIBLE);
            }
            // The cursor is closed only on this path; if an exception is thrown before this line,
            // it is logged and the cursor stays open.
            cursor.close();
        } catch (Exception e) {
            optimus.AddError("StoreAuditAddFragment getComments", e.getMessage(), e);
        }
    }

    private void bindData() {
        try {

            // Nothing is bound until a visit with a nonzero `ItemID` exists; `bindTimers` or the
            // visit-started event brings the flow back here.
            if (optimus.getVisit() == null || optimus.getVisit().ItemID == 0) {
                return;
            }

            // An open form whose target option or delivery place differs from the current visit's
            // cannot be continued here. The user is told, and the screen leaves without touching
            // the form's data.
            if ((optimus.getForm() != null) && (optimus.getForm().for_option_id != optimus.getVisit().OptionID || optimus.getForm().for_item_id != optimus.getVisit().delivery_place.DeliveryPlaceID)) {
                final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                dialog.setContentView(R.layout.deactivate_dialog);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                dialog.findViewById(R.id.btn_input).setVisibility(View.GONE);
                ((TextView) dialog.findViewById(R.id.title)).setText(R.string.txt_information);
                ((TextView) dialog.findViewById(R.id.text)).setText(getString(R.string.txt_section_for_another_check_point));
                ((TextView) dialog.findViewById(R.id.btn_confirm)).setText(R.string.txt_yes);
                dialog.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Confirming drops the foreign form and closes this screen; the dialog has
                        // no cancel path of its own.
                        optimus.setForm(null);
                        getActivity().getSupportFragmentManager().popBackStackImmediate();
                        dialog.dismiss();
                    }
                });

                dialog.show();
                // Returns so that no new form is created over the foreign one.
                return;
            }

            // A new form is built when there is none, or when the open form has a different option
            // id, for example one left by another kind of screen.
            if (optimus.getForm() == null || optimus.getForm().option_id != OptionID) {
                ObjectNode form_node = JsonNodeFactory.instance.objectNode();
                form_node.put("id", 0);
                form_node.put("option_id", 18);
                // Missing delivery place or client fall back to 0 and an empty name in the JSON,
                // but `for_item_id` below reads `delivery_place` directly.
                form_node.put("object_id", optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.DeliveryPlaceID : 0L);
                form_node.put("object_name", optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.Name : "");
                form_node.put("client_name", optimus.getVisit().client != null ? optimus.getVisit().client.Name : "");
                form_node.put("client_id", optimus.getVisit().client != null ? optimus.getVisit().client.ClientID : 0L);
                // The form-level position is stored in raw degrees, while `start_location` stores
                // it as scaled integers.
                form_node.put("form_latitude", optimus.get_current_location().getLatitude());
                form_node.put("form_longitude", optimus.get_current_location().getLongitude());
                form_node.put("form_accuracy", optimus.get_current_location().getAccuracy());

                ObjectNode start_location_node = JsonNodeFactory.instance.objectNode();
                start_location_node.put("dt", System.currentTimeMillis());
                // Degrees are multiplied by 10,000,000 and truncated, e.g. 43.8563127 becomes
                // 438563127.
                start_location_node.put("latitude", (long) (optimus.get_current_location().getLatitude() * 10000000));
                start_location_node.put("longitude", (long) (optimus.get_current_location().getLongitude() * 10000000));
                start_location_node.put("accuracy", optimus.get_current_location().getAccuracy());
                start_location_node.put("provider", optimus.get_current_location().getProvider());
                form_node.put("start_location", start_location_node);
                // Empty arrays that the availability and display sub-screens fill; `save` checks
                // their sizes.
                form_node.put("availabilities", JsonNodeFactory.instance.arrayNode());
                form_node.put("displays", JsonNodeFactory.instance.arrayNode());
                form_node.put("added_new", false);

                Form object = new Form();
                object.account_id = optimus.getUser_2().account_id;
                object.user_id = optimus.getUser_2().id;
                object.data = form_node;
                object.for_item_id = optimus.getVisit().delivery_place.DeliveryPlaceID;
                // The target option 18 and the delivery place are what the mismatch check above
                // compares against the visit's `OptionID` and `DeliveryPlaceID`.
                object.for_option_id = 18;
                object.option_id = (int) OptionID;
                // Creation time in epoch milliseconds.
                object.doe = System.currentTimeMillis();
                optimus.setForm(object);
            } else if (optimus.getForm() != null && optimus.getForm().option_id == OptionID) {
                if (optimus.getForm().data.get("added_new").asBoolean()) {
                    getView().findViewById(R.id.btn_close).setVisibility(View.VISIBLE);
                } else {
                    getView().findViewById(R.id.btn_close).setVisibility(View.GONE);
                }

                // Hidden by default; only a form that already went through the final modal has a
                // `rating` key.
                getView().findViewById(R.id.Rel_Rating).setVisibility(View.GONE);

                // When `rating` exists, `correction_date` and `final_note` are read as well, since
                // the modal's confirm writes all three together.
                if (optimus.getForm().data.get("rating") != null) {
                    getView().findViewById(R.id.Rel_Rating).setVisibility(View.VISIBLE);

                    ((RatingBar) getView().findViewById(R.id.rating)).setRating((float) optimus.getForm().data.get("rating").asDouble());
                    ((TextView) getView().findViewById(R.id.sel_correction_date)).setText(df.format(optimus.getForm().data.get("correction_date").asLong()));
                    ((TextView) getView().findViewById(R.id.final_note)).setText(optimus.getForm().data.get("final_note").asText());
                }
            }
        } catch (Exception e) {
            optimus.AddError("StoreAuditAddFragment bindData", e.getMessage(), e);
        }
    }

    private void save() {
        try {

            // With no availability and no display entries, closing does nothing: no save, no
            // message, and the screen stays open.
            if (optimus.getForm().data.get("displays").size() == 0 && optimus.getForm().data.get("availabilities").size() == 0) {
                return;
            }

            // The end location is recorded in the same shape and scale as `start_location`.
            ObjectNode end_location_node = JsonNodeFactory.instance.objectNode();
            end_location_node.put("dt", System.currentTimeMillis());
            end_location_node.put("latitude", (long) (optimus.get_current_location().getLatitude() * 10000000));
            end_location_node.put("longitude", (long) (optimus.get_current_location().getLongitude() * 10000000));
            end_location_node.put("accuracy", optimus.get_current_location().getAccuracy());
            end_location_node.put("provider", optimus.get_current_location().getProvider());
            ((ObjectNode) optimus.getForm().data).put("end_location", end_location_node);

            ((ObjectNode) optimus.getForm().data).put("added_new", false);

            // Users with the add permission must complete the final modal before saving; otherwise
            // the form is saved right away without rating, note or correction date.
            if (Common.check_option_permission(OptionID, "add", "true")) {
                // The calendar is shared with the date picker. It opens on today's date and is
                // changed in place when a date is chosen.
                final Calendar calendar = Calendar.getInstance();
                final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                dialog.setContentView(R.layout.store_audit_final_modal);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                ((TextView) dialog.findViewById(R.id.title)).setText(R.string.txt_none_string_5001);
                ((TextView) dialog.findViewById(R.id.text)).setText(R.string.txt_workers_string_0311);

                // default correction date is one day from now
                ((TextView) dialog.findViewById(R.id.sel_correction_date)).setText(df.format(System.currentTimeMillis() + 86400000L));
                // The view's tag holds the chosen date in milliseconds; confirm reads it back as a
                // `long`, so the tag must always hold one.
                dialog.findViewById(R.id.sel_correction_date).setTag(System.currentTimeMillis() + 86400000L);

                final DatePickerDialog datePickerDialog_date = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        try {
                            calendar.set(Calendar.YEAR, year);
                            calendar.set(Calendar.MONTH, monthOfYear);
                            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            // A picked date is stored as local midnight of that day, while the
                            // default date keeps the current time of day.
                            calendar.set(Calendar.HOUR_OF_DAY, 0);
                            calendar.set(Calendar.MINUTE, 0);
                            calendar.set(Calendar.SECOND, 0);
                            calendar.set(Calendar.MILLISECOND, 0);

                            ((TextView) dialog.findViewById(R.id.sel_correction_date)).setText(df.format(calendar.getTimeInMillis()));
                            dialog.findViewById(R.id.sel_correction_date).setTag(calendar.getTimeInMillis());
                        } catch (Exception e) {
                            optimus.AddError("StoreAuditAddFragment DatePickerDialog", e.getMessage(), e);
                        }
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

                dialog.findViewById(R.id.sel_correction_date).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker is shown through the fragment manager, over the modal.
                        datePickerDialog_date.show(getFragmentManager(), "CORRECTION_DATE");
                    }
                });

                dialog.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ObjectNode) optimus.getForm().data).put("final_note", ((TextView) dialog.findViewById(R.id.final_note)).getText().toString());
                        ((ObjectNode) optimus.getForm().data).put("correction_date", (long) dialog.findViewById(R.id.sel_correction_date).getTag());
                        ((ObjectNode) optimus.getForm().data).put("rating", ((RatingBar) dialog.findViewById(R.id.rating)).getRating());

                        // Marking the form unsynced before storing it flags it for upload. It is
                        // also pushed back into `optimus` so the shared copy matches what is
                        // stored.
                        optimus.getForm().sync = false;
                        optimus.setForm(optimus.getForm());
                        // `AddOrUpdate` returning more than 0 counts as success; any other value
                        // shows the save error and leaves the form in place.
                        if (DL_Forms.AddOrUpdate(optimus.getForm()) > 0) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.txt_information_save_ok), 0);
                            // A saved audit locks the visit, and the change is written back
                            // through `setVisit`.
                            optimus.getVisit().Locked = true;
                            optimus.setVisit(optimus.getVisit());

                            // The form is cleared before popping, so the `onDestroy` that follows
                            // finds no form to inspect.
                            optimus.setForm(null);
                            getActivity().getSupportFragmentManager().popBackStackImmediate();
                        } else {
                            Notifications.showNotification(getActivity(), "", getString(R.string.txt_save_error), 1);
                        }
                        // The modal closes after a failed save too; the form keeps its data and
                        // the user can press close again.
                        dialog.dismiss();
                    }
                });

                dialog.show();
            } else {
                // Saving without the modal follows the same store-lock-clear-pop sequence as the
                // modal's confirm handler.
                optimus.getForm().sync = false;
                optimus.setForm(optimus.getForm());
                if (DL_Forms.AddOrUpdate(optimus.getForm()) > 0) {
                    Notifications.showNotification(getActivity(), "", getString(R.string.txt_information_save_ok), 0);
                    optimus.getVisit().Locked = true;
                    optimus.setVisit(optimus.getVisit());

                    optimus.setForm(null);
                    getActivity().getSupportFragmentManager().popBackStackImmediate();
                } else {
                    Notifications.showNotification(getActivity(), "", getString(R.string.txt_save_error), 1);
                }
            }
        } catch (Exception e) {
            optimus.AddError("StoreAuditAddFragment save", e.getMessage(), e);
        }
    }
}
