/*
 * Drives a home screen in which a top strip switches between a greeting and summary panel, server
 * notifications, unread messages and reminders. A second strip of visit tabs (client SOA, retail
 * actions, product tracker, tasks, task steps, store audit) is filled only while a visit is
 * running. onViewCreated wires the click handlers, starts the unread-message loader and three
 * RxJava polling streams, and subscribes to RxBus events that trigger targeted reloads.
 * bindTotals, run from onResume and on visit or activity events, shows the running visit or
 * activity, loads the visit tabs and starts a one-second elapsed-time runnable on handler1.
 * load_start_text composes an HTML summary, and load_invoice_totals later appends invoice totals
 * to the shared start_text.
 */
package ba.optimus.fragments.start;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ba.optimus.R;
import ba.optimus.activities.activities.ActivityActivity;
import ba.optimus.activities.clients.ClientActivity;
import ba.optimus.activities.deliveryplaces.DeliveryPlaceActivity;
import ba.optimus.activities.visits.VisitActivity;
import ba.optimus.adapters.ClientSOAAdapter;
import ba.optimus.adapters.ProductTrackerAdapter;
import ba.optimus.adapters.RetailActionAdapter;
import ba.optimus.adapters.StoreAuditAdapter;
import ba.optimus.adapters.TaskStepsAdapter;
import ba.optimus.adapters.TasksAdapter;
import ba.optimus.adapters.messages.UnreadAdapter;
import ba.optimus.adapters.notifications.NotificationsAdapter;
import ba.optimus.adapters.reminders.RemindersAdapter;
import ba.optimus.data.DL_Clients;
import ba.optimus.data.DL_Forms;
import ba.optimus.data.DL_Messages;
import ba.optimus.data.DL_Reports;
import ba.optimus.data.DL_Routes;
import ba.optimus.data.DL_Tasks;
import ba.optimus.data.DL_Visits;
import ba.optimus.fragments.ActionFragment;
import ba.optimus.fragments.locations.LocationViewFragment;
import ba.optimus.fragments.product_tracker.ProductTrackerAddFragment;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.PicassoImageGetter;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Client;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class HomeFragment extends BaseFragment {

    /**
     * Holds the ButterKnife binding made in onCreateView; onDestroyView releases it, after which
     * the bound view fields must not be touched, which is why async callbacks check isAdded()
     * first.
     */
    Unbinder unbinder;
    //LATEST
    @BindView(R.id.btn_start) ImageButton btn_start;
    @BindView(R.id.lit_clock) TextView lit_clock;
    @BindView(R.id.lit_date) TextView lit_date;
    @BindView(R.id.lit_welcome) TextView lit_welcome;
    @BindView(R.id.lit_start_text) TextView lit_start_text;
    @BindView(R.id.lit_start_text_2) TextView lit_start_text_2;
    @BindView(R.id.ll_home) LinearLayout ll_home;
    @BindView(R.id.btn_home) RelativeLayout btn_home;

    @BindView(R.id.lit_current_visit) LinearLayout lit_current_visit;
    @BindView(R.id.lit_current_visit_time) TextView lit_current_visit_time;

    //NOTIFICATIONS
    @BindView(R.id.btn_notification) RelativeLayout btn_notification;
    @BindView(R.id.lit_notification_count) TextView lit_notification_count;
    @BindView(R.id.ll_notifications) LinearLayout ll_notifications;
    @BindView(R.id.ll_notifications_empty) LinearLayout ll_notifications_empty;
    @BindView(R.id.list_notifications) ListView list_notifications;

    //MESSAGES
    @BindView(R.id.btn_messages) RelativeLayout btn_messages;
    @BindView(R.id.ll_messages_empty) LinearLayout ll_messages_empty;
    @BindView(R.id.lit_message_count) TextView lit_message_count;
    @BindView(R.id.ll_messages) LinearLayout ll_messages;
    @BindView(R.id.list_messages) ListView list_messages;

    //REMINDERS
    @BindView(R.id.btn_reminders) RelativeLayout btn_reminders;
    @BindView(R.id.list_reminders) ListView list_reminders;
    @BindView(R.id.lit_reminder_count) TextView lit_reminder_count;
    @BindView(R.id.ll_reminders) LinearLayout ll_reminders;
    @BindView(R.id.ll_reminders_empty) LinearLayout ll_reminders_empty;

    //CURRENT ACTIVITY
    @BindView(R.id.lit_current_activity) TextView lit_current_activity;
    @BindView(R.id.lit_current_activity_time) TextView lit_current_activity_time;
    @BindView(R.id.btn_activity) RelativeLayout btn_activity;

    //SOA
    @BindView(R.id.btn_client_soa) RelativeLayout btn_client_soa;
    @BindView(R.id.lit_client_soa_count) TextView lit_client_soa_count;
    @BindView(R.id.ll_client_soa) LinearLayout ll_client_soa;
    @BindView(R.id.list_client_soa) ListView list_client_soa;

    @BindView(R.id.ll_retail_actions) LinearLayout ll_retail_actions;
    @BindView(R.id.btn_retail_actions) RelativeLayout btn_retail_actions;
    @BindView(R.id.lit_retail_actions_count) TextView lit_retail_actions_count;
    @BindView(R.id.list_retail_actions) ListView list_retail_actions;

    @BindView(R.id.ll_product_tracker) LinearLayout ll_product_tracker;
    @BindView(R.id.btn_product_tracker) RelativeLayout btn_product_tracker;
    @BindView(R.id.list_product_tracker) ListView list_product_tracker;

    @BindView(R.id.ll_tasks) LinearLayout ll_tasks;
    @BindView(R.id.btn_tasks) RelativeLayout btn_tasks;
    @BindView(R.id.lit_task_count) TextView lit_task_count;
    @BindView(R.id.list_tasks) ListView list_tasks;

    @BindView(R.id.ll_task_steps) LinearLayout ll_task_steps;
    @BindView(R.id.btn_task_steps) RelativeLayout btn_task_steps;
    @BindView(R.id.lit_task_steps_count) TextView lit_task_steps_count;
    @BindView(R.id.list_task_step) ListView list_task_step;

    @BindView(R.id.ll_store_audit) LinearLayout ll_store_audit;
    @BindView(R.id.btn_store_audit) RelativeLayout btn_store_audit;
    @BindView(R.id.lit_store_audit_count) TextView lit_store_audit_count;
    @BindView(R.id.list_store_audit) ListView list_store_audit;

    /**
     * Formats the clock text shown in lit_clock, refreshed each time load_start_text renders (at
     * least once a minute through timer_1).
     */
    SimpleDateFormat tf = new SimpleDateFormat("HH:mm");
    SimpleDateFormat df = new SimpleDateFormat("DD:MM");
    SimpleDateFormat dtf = new SimpleDateFormat("DD.MM.yyyy HH:mm");
    /**
     * Weekday, month name and day pattern for lit_date; load_start_text splits its output on
     * spaces and capitalises each word before display.
     */
    SimpleDateFormat wdtf = new SimpleDateFormat("EEEE, MMMM dd");
    /**
     * Reassigned in onViewCreated and used only there to derive startDate and endDate.
     */
    Calendar calendar = Calendar.getInstance();
    /**
     * Start of the current day in epoch milliseconds, set once in onViewCreated; with endDate it
     * bounds every local report query in load_start_text, so the window does not move until the
     * view is created again.
     */
    Long startDate = 0l;
    Long endDate = 0l;

    /**
     * Each timer field holds one periodic stream: timer_1 refreshes the start text every minute,
     * timer_2 polls notifications and timer_3 polls reminders. Each is disposed before being
     * replaced and again in onDestroy.
     */
    Disposable timer_1;
    Disposable timer_2;
    Disposable timer_3;
    /**
     * Posts the one-second elapsed-time runnable. onPause clears and nulls it, so bindTotals
     * recreates it on demand before posting.
     */
    Handler handler1 = new Handler();

    UnreadAdapter unreadAdapter;
    /**
     * Each of these cursors is the one currently backing a visit-tab list; a reload closes the
     * previous cursor only after the new adapter is attached, so the fragment keeps at most one
     * open cursor per list.
     */
    Cursor retail_actions_cursor;
    Cursor tasks_cursor;
    Cursor task_steps_cursor;
    Cursor store_audit_cursor;
    RemindersAdapter remindersAdapter;
    NotificationsAdapter notificationsAdapter;

    /**
     * Last HTML string composed by load_start_text. load_invoice_totals appends its invoice
     * paragraph to this value and re-renders it, so the two methods must run in that order.
     */
    String start_text = "";
    /**
     * Kept so load_messages can restart loader 0 whenever a message event arrives.
     */
    LoaderManager loaderManager;

    /**
     * Index of the next announcement to show. Each start-text refresh advances it by one and it
     * wraps to 0 once it reaches the announcement count.
     */
    int ANNOUNCEMENT_COUNTER = 0;
    /**
     * Task whose step logs are rewritten when an RxBus event carries a positive option_id. It
     * stays 0 until something outside this class assigns it, and while 0 those events are ignored.
     */
    public long current_task_id = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout and binds every @BindView field before returning; all listeners are
        // attached later in onViewCreated, once the bound views exist.
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        unbinder = ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The whole setup runs inside one try block, so an exception in any step is logged and
        // every later step (listeners, loader, timers, RxBus subscription) is skipped.
        super.onViewCreated(view, savedInstanceState);
        try{

            // Screen width in pixels, captured once here and used by the visit-tab listeners to
            // centre the tapped tab inside the horizontal scroller.
            int screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
            LayoutInflater.from(getActivity());

            //Set Start and End Date
            calendar = Calendar.getInstance();
            // Zeroes hour, minute and second for today; adding 24 hours then gives the same wall
            // time tomorrow. For example, 00:00:00 today becomes endDate at 00:00:00 tomorrow.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            startDate = calendar.getTimeInMillis();
            calendar.add(Calendar.HOUR_OF_DAY, 24);
            endDate = calendar.getTimeInMillis();
            //

            //START
            btn_start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the action picker as a dialog fragment on the activity's fragment
                    // manager under the tag "actionFragment".
                    ActionFragment actionFragment = ActionFragment.newInstance();
                    actionFragment.show(getActivity().getSupportFragmentManager(), "actionFragment");
                }
            });


            // Top-strip tabs follow one pattern: hide all four containers and clear every
            // highlight, show the chosen container, then highlight the tapped button. The order
            // matters because hide_containers also clears the border that set_border applies.
            btn_home.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        hide_containers();
                        ll_home.setVisibility(View.VISIBLE);
                        set_border(v);
                    } catch(Exception e) {
                        optimus.AddError("HomeFragment btn_start", e.getMessage(), e);
                    }
                }
            });

            btn_notification.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        hide_containers();
                        ll_notifications.setVisibility(View.VISIBLE);
                        set_border(v);
                        //set-read
                        lit_notification_count.setVisibility(View.GONE);
                    } catch(Exception e) {
                        optimus.AddError("HomeFragment btn_start", e.getMessage(), e);
                    }
                }
            });

            btn_messages.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        hide_containers();
                        ll_messages.setVisibility(View.VISIBLE);
                        set_border(v);
                    } catch(Exception e) {
                        optimus.AddError("HomeFragment btn_start", e.getMessage(), e);
                    }
                }
            });

            btn_reminders.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        hide_containers();
                        ll_reminders.setVisibility(View.VISIBLE);
                        set_border(v);
                    } catch(Exception e) {
                        optimus.AddError("HomeFragment btn_start", e.getMessage(), e);
                    }
                }
            });


            // Opens the visit screen unless a process is running whose log already has entries
            // under "steps". In that case the tap is ignored, so the user cannot leave a process
            // that is in progress.
            lit_current_visit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(optimus.getProcess() != null) {
                        if(optimus.getProcess().log.get("steps").size() > 0) {
                            return;
                        }
                    }
                    startActivity(new Intent(getActivity(), VisitActivity.class));
                }
            });

            // Same guard and destination as the visit label above, so tapping either the name or
            // the timer behaves the same way.
            lit_current_visit_time.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(optimus.getProcess() != null) {
                        if(optimus.getProcess().log.get("steps").size() > 0) {
                            return;
                        }
                    }
                    startActivity(new Intent(getActivity(), VisitActivity.class));
                }
            });

            // Long press jumps to the place of the running visit. The checks go in a fixed order:
            // a location opens LocationViewFragment with OptionID 31, otherwise a delivery place
            // opens DeliveryPlaceActivity, otherwise a client opens ClientActivity. Nothing
            // happens when there is no visit or when startDT is 0.
            lit_current_visit.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if(optimus.getVisit() != null) {
                        if(optimus.getVisit().startDT > 0) {
                            if(optimus.getVisit().location != null) {
                                Bundle bndl = new Bundle();
                                bndl.putLong("_id", optimus.getVisit().location._id);
                                bndl.putLong("ID", optimus.getVisit().location.LocationID);
                                bndl.putLong("OptionID", 31L);

                                LocationViewFragment locationViewFragment = LocationViewFragment.newInstance();
                                locationViewFragment.setArguments(bndl);
                                locationViewFragment.show(getActivity().getSupportFragmentManager(), "locationViewFragment");
                            } else if(optimus.getVisit().delivery_place != null) {
                                Intent intent = new Intent(getActivity(), DeliveryPlaceActivity.class);
                                intent.putExtra("_id", optimus.getVisit().delivery_place._id);
                                intent.putExtra("ID", optimus.getVisit().delivery_place.DeliveryPlaceID);
                                intent.putExtra("SecondID", optimus.getVisit().delivery_place.ClientID);
                                intent.putExtra("Name", optimus.getVisit().delivery_place.Name);
                                getActivity().startActivity(intent);
                            } else if(optimus.getVisit().client != null) {
                                Intent intent = new Intent(getActivity(), ClientActivity.class);
                                intent.putExtra("_id", optimus.getVisit().client._id);
                                intent.putExtra("ID", optimus.getVisit().client.ClientID);
                                intent.putExtra("Name", optimus.getVisit().client.Name);
                                getActivity().startActivity(intent);
                            }
                        }
                    }
                    // Returns true in every case, so the long press is always consumed and no
                    // ordinary click follows it, even when no screen was opened.
                    return true;
                }
            });

            // Visit tabs mirror the top-strip pattern using hide_visit_containers and
            // set_visits_border, then scroll the tab strip so the tapped tab ends up centred.
            btn_client_soa.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide_visit_containers();
                    ll_client_soa.setVisibility(View.VISIBLE);
                    set_visits_border(v);

                    // Worked example: on a 1080 px screen, a tab with left 600 and width 200 gives
                    // 600 - 540 + 100 = 160, so the scroller moves to x = 160 and the tab's centre
                    // lands at screen centre.
                    int offset = v.getLeft() - (screenWidth / 2) + (v.getWidth() / 2); // Half screen width minus half the button width.
                    ((HorizontalScrollView) getView().findViewById(R.id.scroller)).smoothScrollTo(offset, 0);
                }
            });

            btn_retail_actions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide_visit_containers();
                    ll_retail_actions.setVisibility(View.VISIBLE);
                    set_visits_border(v);

                    int offset = v.getLeft() - (screenWidth / 2) + (v.getWidth() / 2); // Half screen width minus half the button width.
                    ((HorizontalScrollView) getView().findViewById(R.id.scroller)).smoothScrollTo(offset, 0);
                }
            });

            btn_product_tracker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide_visit_containers();
                    ll_product_tracker.setVisibility(View.VISIBLE);
                    set_visits_border(v);

                    int offset = v.getLeft() - (screenWidth / 2) + (v.getWidth() / 2); // Half screen width minus half the button width.
                    ((HorizontalScrollView) getView().findViewById(R.id.scroller)).smoothScrollTo(offset, 0);
                }
            });

            btn_tasks.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide_visit_containers();
                    ll_tasks.setVisibility(View.VISIBLE);
                    set_visits_border(v);

                    int offset = v.getLeft() - (screenWidth / 2) + (v.getWidth() / 2); // Half screen width minus half the button width.
                    ((HorizontalScrollView) getView().findViewById(R.id.scroller)).smoothScrollTo(offset, 0);
                }
            });

            btn_task_steps.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide_visit_containers();
                    ll_task_steps.setVisibility(View.VISIBLE);
                    set_visits_border(v);

                    int offset = v.getLeft() - (screenWidth / 2) + (v.getWidth() / 2); // Half screen width minus half the button width.
                    ((HorizontalScrollView) getView().findViewById(R.id.scroller)).smoothScrollTo(offset, 0);
                }
            });

            btn_store_audit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide_visit_containers();
                    ll_store_audit.setVisibility(View.VISIBLE);
                    set_visits_border(v);

                    int offset = v.getLeft() - (screenWidth / 2) + (v.getWidth() / 2); // Half screen width minus half the button width.
                    ((HorizontalScrollView) getView().findViewById(R.id.scroller)).smoothScrollTo(offset, 0);
                }
            });

            // The current-activity labels use the same running-process guard as the visit labels,
            // but they open ActivityActivity instead.
            lit_current_activity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(optimus.getProcess() != null) {
                        if(optimus.getProcess().log.get("steps").size() > 0) {
                            return;
                        }
                    }
                    startActivity(new Intent(getActivity(), ActivityActivity.class));
                }
            });

            lit_current_activity_time.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(optimus.getProcess() != null) {
                        if(optimus.getProcess().log.get("steps").size() > 0) {
                            return;
                        }
                    }
                    startActivity(new Intent(getActivity(), ActivityActivity.class));
                }
            });

            // Mirrors the visit long press, but reads the current record and requires startTime >
            // 0. The destination follows the same priority: location, then delivery place, then
            // client.
            lit_current_activity.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if(optimus.getRecord() != null) {
                        if(optimus.getRecord().startTime > 0) {
                            if(optimus.getRecord().location != null) {
                                Bundle bndl = new Bundle();
                                bndl.putLong("_id", optimus.getRecord().location._id);
                                bndl.putLong("ID", optimus.getRecord().location.LocationID);
                                bndl.putLong("OptionID", 31L);

                                LocationViewFragment locationViewFragment = LocationViewFragment.newInstance();
                                locationViewFragment.setArguments(bndl);
                                locationViewFragment.show(getActivity().getSupportFragmentManager(), "locationViewFragment");
                            } else if(optimus.getRecord().delivery_place != null) {
                                Intent intent = new Intent(getActivity(), DeliveryPlaceActivity.class);
                                intent.putExtra("_id", optimus.getRecord().delivery_place._id);
                                intent.putExtra("ID", optimus.getRecord().delivery_place.DeliveryPlaceID);
                                intent.putExtra("SecondID", optimus.getRecord().delivery_place.ClientID);
                                intent.putExtra("Name", optimus.getRecord().delivery_place.Name);
                                getActivity().startActivity(intent);
                            } else if(optimus.getRecord().client != null) {
                                Intent intent = new Intent(getActivity(), ClientActivity.class);
                                intent.putExtra("_id", optimus.getRecord().client._id);
                                intent.putExtra("ID", optimus.getRecord().client.ClientID);
                                intent.putExtra("Name", optimus.getRecord().client.Name);
                                getActivity().startActivity(intent);
                            }
                        }
                    }
                    return true;
                }
            });


            // The adapter starts with no cursor. messages_callback later swaps in the unread
            // cursor and updates the badge and the empty placeholder.
            unreadAdapter = new UnreadAdapter(getActivity(), null, this);
            list_messages.setAdapter(unreadAdapter);
            loaderManager = getLoaderManager();
            // Loader id 0 is reused by load_messages through restartLoader, so both paths feed the
            // same adapter.
            loaderManager.initLoader(0, null, new messages_callback());


            // Disposes any earlier minute timer before creating a new one, so a recreated view
            // does not leave two refresh streams running.
            if (timer_1 != null) {
                timer_1.dispose();
            }
            // Emits every minute on the io scheduler. The map step calls load_start_text off the
            // main thread, and that method switches to the UI thread itself. The map catches its
            // own errors and retry() resubscribes, so the stream keeps running until it is
            // disposed in onDestroy.
            timer_1 = Observable.interval(1, TimeUnit.MINUTES, Schedulers.io()).map(new Function<Object, Integer>() {
                @Override
                public Integer apply(Object i) {
                    try{
                        load_start_text();
                    }catch (Exception e) {
                        optimus.AddError("HomeFragment", e.getMessage(), e);
                    }
                    return 1;
                }
            }).retry().subscribe(new Consumer<Object>() {
                @Override
                public void accept(Object rows_affected) {

                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable t) {

                }
            });

            // Both adapters start with empty JSON arrays so their lists have something to show
            // before the first poll. The load methods replace each adapter once a successful
            // response arrives.
            remindersAdapter  = new RemindersAdapter(getActivity(), this, JsonNodeFactory.instance.arrayNode());
            list_reminders.setAdapter(remindersAdapter);

            notificationsAdapter  = new NotificationsAdapter(getActivity(), JsonNodeFactory.instance.arrayNode());
            list_notifications.setAdapter(notificationsAdapter);



            // Starts the notification and reminder polling streams. Each method disposes its
            // previous stream before creating a new one.
            load_notifications();
            load_reminders();

            // Listens on RxBus channel 0 for app-wide events and maps each event message to the
            // reloads it affects. A single event can match several branches: VISIT_STARTED posts
            // the visit notification and also rebinds the totals and start text.
            RxBus.subscribe(0, HomeFragment.this, new Consumer<Object>() {
                @Override
                public void accept(Object o) {

                    try{

                        // Events can arrive after the fragment is detached. Returning here keeps
                        // the handlers below away from a missing activity and unbound views.
                        if(!isAdded())
                            return;

                        EventData ev_data = (EventData) o;

                        if(ev_data.message == "MESSAGE_RECEIVED") {
                            load_messages();
                        }

                        if(ev_data.message == "MESSAGE_READ") {
                            load_messages();
                        }

                        if(ev_data.message == "VISIT_STARTED") {
                            Common.set_visit_notification(getActivity());
                        }

                        // A visit or activity starting, completing or stopping changes what
                        // bindTotals shows and whether load_start_text hides the start panel, so
                        // both are rerun.
                        if(ev_data.message == "VISIT_STARTED" || ev_data.message == "VISIT_COMPLETED") {
                            bindTotals();
                            load_start_text();
                        }

                        if(ev_data.message == "ACTIVITY_STARTED" || ev_data.message == "ACTIVITY_COMPLETED" || ev_data.message == "ACTIVITY_STOPPED") {
                            bindTotals();
                            load_start_text();
                        }

                        if(ev_data.message == "ORDER_SAVED") {
                            load_start_text();
                        }

                        if(ev_data.message == "SYNCHRONIZATION_COMPLETE") {
                            load_start_text();
                        }

                        if(ev_data.message == "PRODUCT_TRACKER_ADDED") {
                            load_product_tracker();
                        }

                        // option_id defaults to 0 and is taken only when the event carries a JSON
                        // node with that key. Any value of 0 or below skips the task-log step
                        // below.
                        Integer option_id = 0;

                        if(ev_data.node != null) {
                            if(ev_data.node.has("option_id"))
                                option_id = ev_data.node.get("option_id").asInt();
                        }

                        // A task log is written only when both option_id and current_task_id are
                        // positive and DL_Tasks.check_log finds a matching entry. A null match
                        // returns early, so load_task_steps runs only after AddTaskLog has stored
                        // the entry.
                        if(option_id > 0) {
                            if(current_task_id > 0) {
                                //find
                                JsonNode log_entry = DL_Tasks.check_log(ev_data.node, option_id, current_task_id);

                                if(log_entry == null) { return; }
                                //rewrite item
                                DL_Tasks.AddTaskLog(current_task_id, log_entry);
                                load_task_steps();

                            }
                        }

                    }catch (Exception e) {
                        optimus.AddError("HomeFragment onReceive", e.getMessage(), e);
                    }
                }
            });

        }catch(Exception e) {
            optimus.AddError("HomeFragment", e.getMessage(), e);
        }
    }

    /**
     * Ticks once per second while a visit or record is active. A visit or record with a zero start
     * time is cleared instead of timed. Elapsed time is passed in seconds: a visit that started 90
     * 000 ms ago yields 90. The runnable reposts itself only while either one still exists, so the
     * loop stops once both are cleared.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            try {
                if (optimus.getVisit() != null) {
                    if (optimus.getVisit().startDT == 0) {
                        optimus.setVisit(null);
                    } else {
                        long timeInMilliseconds = System.currentTimeMillis() - optimus.getVisit().startDT;
                        lit_current_visit_time.setText(Common.convertDurationtoString(timeInMilliseconds / 1000));
                    }
                }

                if (optimus.getRecord() != null) {
                    if (optimus.getRecord().startTime == 0) {
                        optimus.setRecord(null);
                    } else {
                        long timeInMilliseconds = System.currentTimeMillis() - optimus.getRecord().startTime;
                        lit_current_activity_time.setText(Common.convertDurationtoString(timeInMilliseconds / 1000));
                    }
                }

                if (optimus.getVisit() != null || optimus.getRecord() != null) {
                    // Reposts through handler1. Because onPause nulls the handler, a tick that
                    // runs after onPause throws inside the try block and is logged, and that ends
                    // the chain.
                    handler1.postDelayed(this, 1000);
                }
            }catch (Exception e) {
                optimus.AddError("HomeFragment Runnable", e.getMessage(), e);
            }
        }
    };

    /**
     * Stops the elapsed-time ticker while the fragment is not visible. bindTotals, called from
     * onResume, creates a new handler and restarts the ticker when needed.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(handler1 != null) {
            handler1.removeCallbacksAndMessages(null);
        }
        handler1 = null;
    }

    @Override
    public void onResume() {
        // Resuming refreshes the running visit and activity, the unread messages and the start
        // text, so changes made on other screens show up on return.
        super.onResume();
        try{
            bindTotals();
            load_messages();
            load_start_text();
        } catch(Exception e) {
            optimus.AddError("HomeFragment onResume", e.getMessage(), e);
        }

    }

    @Override
    public void onDestroy() {
        // Stops the ticker and disposes all three polling streams. A timer field is nulled only if
        // its stream was still live.
        super.onDestroy();
        if(handler1 != null) {
            handler1.removeCallbacksAndMessages(null);
        }
        handler1 = null;

        if (timer_1 != null) {
            if (!timer_1.isDisposed()) {
                timer_1.dispose();
                timer_1 = null;
            }
        }
        if (timer_2 != null) {
            if (!timer_2.isDisposed()) {
                timer_2.dispose();
                timer_2 = null;
            }
        }

        if (timer_3 != null) {
            if (!timer_3.isDisposed()) {
                timer_3.dispose();
                timer_3 = null;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try{
            // Releases the ButterKnife bindings. Async results that arrive later are filtered by
            // their isAdded() checks.
            unbinder.unbind();
        } catch(Exception e) {
            optimus.AddError("HomeFragment onDestroyView", e.getMessage(), e);
        }
    }

    /**
     * Renders the running visit and activity. For a visit with startDT > 0 it shows the visit
     * block, fills in the client and place names, reloads every visit tab and restarts the ticker.
     * Without a visit the block is hidden and the labels are reset to "-".
     */
    private void bindTotals() {
        try{

            if(optimus.getVisit() != null && optimus.getVisit().startDT > 0) {
                    getView().findViewById(R.id.ll_visit).setVisibility(View.VISIBLE);
                            if(optimus.getVisit().client != null) {
                                ((TextView)getView().findViewById(R.id.lit_current_visit_client)).setText(optimus.getVisit().client.Name);
                            }
                            if(optimus.getVisit().delivery_place != null) {
                                ((TextView)getView().findViewById(R.id.lit_current_visit_location)).setText(optimus.getVisit().delivery_place.Name);
                            }

                            // This check runs after the delivery-place check, so when both are
                            // present the location name overwrites the delivery place name in the
                            // same label.
                            if(optimus.getVisit().location != null) {
                                ((TextView)getView().findViewById(R.id.lit_current_visit_location)).setText(optimus.getVisit().location.Name);
                            }

                            // Each visit-tab loader returns early when there is no visit, and each
                            // shows or hides its own tab button according to its result count.
                            load_client_soa();
                            load_retail_actions();
                            load_product_tracker();
                            load_store_audit();
                            load_tasks();
                            load_task_steps();

                            //start timer
                            if(handler1 == null) {
                                handler1 = new Handler();
                            }
                            // Clearing pending callbacks before posting ensures one ticker chain
                            // at a time, even though both the visit branch and the activity branch
                            // below post the same runnable.
                            handler1.removeCallbacksAndMessages(null);
                            handler1.post(runnable);


            } else {

                    getView().findViewById(R.id.ll_visit).setVisibility(View.GONE);

                    ((TextView)getView().findViewById(R.id.lit_current_visit_client)).setText("-");
                    lit_current_visit_time.setText("-");
            }

            // The activity section works independently of the visit section, so both can be shown
            // and timed at once by the one shared runnable.
            if(optimus.getRecord() != null && optimus.getRecord().startTime > 0) {
                    btn_activity.setVisibility(View.VISIBLE);
                    lit_current_activity.setText(optimus.getRecord().ItemName);

                    if(handler1 == null) {
                        handler1 = new Handler();
                    }
                    handler1.removeCallbacksAndMessages(null);
                    handler1.post(runnable);

            } else {

                    btn_activity.setVisibility(View.GONE);
                    lit_current_activity.setText("-");
                    lit_current_activity_time.setText("-");

            }
        } catch(Exception e) {
            optimus.AddError("HomeFragment bindTotals", e.getMessage(), e);
        }
    }

    /**
     * Resets the top strip: hides all four containers and removes each button's background
     * (resource 0), ready for the caller to show one container and highlight its button.
     */
    private void hide_containers() {
        try{
            ll_home.setVisibility(View.GONE);
            ll_notifications.setVisibility(View.GONE);
            ll_messages.setVisibility(View.GONE);
            ll_reminders.setVisibility(View.GONE);

            btn_home.setBackgroundResource(0);
            btn_notification.setBackgroundResource(0);
            btn_messages.setBackgroundResource(0);
            btn_reminders.setBackgroundResource(0);
        }catch (Exception e) {
            optimus.AddError("HomeFragment hide_containers", e.getMessage(), e);
        }
    }

    /**
     * Same reset for the six visit tabs. load_client_soa also relies on it to clear state before
     * it switches the selection to retail actions.
     */
    private void hide_visit_containers() {
        try{
            ll_retail_actions.setVisibility(View.GONE);
            ll_tasks.setVisibility(View.GONE);
            ll_task_steps.setVisibility(View.GONE);
            ll_store_audit.setVisibility(View.GONE);
            ll_client_soa.setVisibility(View.GONE);
            ll_product_tracker.setVisibility(View.GONE);

            btn_client_soa.setBackgroundResource(0);
            btn_retail_actions.setBackgroundResource(0);
            btn_product_tracker.setBackgroundResource(0);
            btn_tasks.setBackgroundResource(0);
            btn_task_steps.setBackgroundResource(0);
            btn_store_audit.setBackgroundResource(0);
        }catch (Exception e) {
            optimus.AddError("HomeFragment hide_containers", e.getMessage(), e);
        }
    }

    /**
     * Highlights a top-strip button with border_4. The padding is read before the background
     * change so it can be restored afterwards.
     */
    private void set_border(View view) {
        try{
            int paddingTop = view.getPaddingTop();
            int paddingLeft = view.getPaddingLeft();
            int paddingRight = view.getPaddingRight();
            int paddingBottom = view.getPaddingBottom();

            view.setBackgroundResource(R.drawable.border_4);                //The background resets the padding, restore it below
            view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        } catch(Exception e) {
            optimus.AddError("HomeFragment set_border", e.getMessage(), e);
        }
    }

    /**
     * Visit-tab counterpart of set_border that uses border_5. load_client_soa also calls it
     * directly to mark retail actions as the selected tab.
     */
    private void set_visits_border(View view) {
        try{
            int paddingTop = view.getPaddingTop();
            int paddingLeft = view.getPaddingLeft();
            int paddingRight = view.getPaddingRight();
            int paddingBottom = view.getPaddingBottom();

            view.setBackgroundResource(R.drawable.border_5);                //The background resets the padding, restore it below
            view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        } catch(Exception e) {
            optimus.AddError("HomeFragment set_red_border", e.getMessage(), e);
        }
    }

    /**
     * Polls the notifications endpoint and updates the list and the "!" badge. Each poll asks for
     * today's notifications up to now, capped at 250 items.
     */
    private void load_notifications() {
        try{

            if (timer_2 != null) {
                timer_2.dispose();
            }
            // startWith(-1) makes the first poll happen without waiting a full interval, and
            // delay(5 s) holds every emission back by five seconds. Later polls follow every
            // NOTIFICATION_REFRESH_INTERVAL seconds, taken from the user settings.
            timer_2 = Observable.interval(optimus.getUser_2().NOTIFICATION_REFRESH_INTERVAL, TimeUnit.SECONDS, Schedulers.io()).startWith(-1l).delay(5, TimeUnit.SECONDS).map(new Function<Object, JsonNode>() {
                public JsonNode apply(Object i) {
                    try{

                        // When there is no network, an empty object is returned instead of calling
                        // the server. It has no status_code, so the subscriber leaves the UI
                        // untouched.
                        if (!Common.isNetworkAvailable()) { return JsonNodeFactory.instance.objectNode(); }

                        // Builds a fresh start of day on every poll, so this window (midnight to
                        // now) stays current, unlike the fragment-level startDate.
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.HOUR_OF_DAY, 0);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);
                        Long startDate = cal.getTimeInMillis();
                        Long endDate = System.currentTimeMillis();

                        JSONObject json = new JSONObject();

                        json.put("start_time", startDate);
                        json.put("end_time", endDate);
                        json.put("offset", 0);
                        json.put("limit", 250);

                        json.put("culture", Common.get_current_culture());

                        CustomHttpClient client = new CustomHttpClient();
                        // Posts the JSON body to the notifications endpoint on a background
                        // thread. Any exception is logged and turned into an empty object, so the
                        // stream itself does not fail on network errors.
                        String response = client.post(optimus.URL + "notifications/GET_Notifications", json.toString());
                        return new ObjectMapper().readTree(response);

                    } catch(Exception e) {
                        optimus.AddError("load_notifications map", e.getMessage(), e);
                        return JsonNodeFactory.instance.objectNode();
                    }
                }
            }).retry().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<JsonNode>() {
                @Override
                public void accept(JsonNode response) throws Exception {
                    try{
                        if(response != null) {
                            // UI changes happen only for a status_code of 200 with a non-empty
                            // "obj" array, and only while the fragment is attached. An empty
                            // result leaves the previous list and badge as they were.
                            if (response.get("status_code") != null) {
                                if (response.get("status_code").asInt() == 200) {
                                    if (response.get("obj").size() > 0) {
                                        if(isAdded()) {

                                            // last_notification_time is kept in seconds in the
                                            // "optimusprefs" preferences and defaults to 0, so on
                                            // the first run every item counts as new.
                                            SharedPreferences settings = getActivity().getSharedPreferences("optimusprefs", Context.MODE_PRIVATE);
                                            Long last_notification_time = settings.getLong("last_notification_time", 0);

                                            Iterator<JsonNode> it = response.get("obj").iterator();

                                            int i = 0;
                                            while(it.hasNext()) {
                                                // "drc" is divided by 1000 before comparing. For
                                                // example, a stored value of 1000 with items whose
                                                // drc values are 1 005 000 and 900 000 gives 1005
                                                // and 900, so one item is newer and the badge
                                                // appears.
                                                long time_to_compare = it.next().get("drc").asLong() / 1000;
                                                if (time_to_compare > last_notification_time) {
                                                    i++;
                                                }
                                            }

                                            // The badge shows only "!" rather than the count i, so
                                            // it flags that new items exist without saying how
                                            // many.
                                            if(i > 0) {
                                                lit_notification_count.setVisibility(View.VISIBLE);
                                                lit_notification_count.setText("!");
                                            } else {
                                                lit_notification_count.setVisibility(View.GONE);
                                            }

                                            ll_notifications_empty.setVisibility(View.GONE);

                                            // Replaces the adapter with one built on the full
                                            // response array, not only the new items.
                                            notificationsAdapter = new NotificationsAdapter(getActivity(), (ArrayNode) response.get("obj"));
                                            list_notifications.setAdapter(notificationsAdapter);

                                            SharedPreferences.Editor editor = settings.edit();
                                            // Stores the first array element's drc, in seconds, as
                                            // the new high-water mark. The next poll then treats
                                            // only items newer than that element as new.
                                            editor.putLong("last_notification_time", response.get("obj").get(0).get("drc").asLong() / 1000);
                                            editor.apply();
                                        }
                                    }
                                }
                            }
                        }
                    } catch(Exception e) {
                        optimus.AddError("load_notifications onNext", e.getMessage(), e);
                    }
                }
            }, new Consumer<Throwable>() {
                // Runs only if an error escapes the map and retry; it wraps the message in an
                // Exception so it goes through the same error logger.
                @Override
                public void accept(Throwable t) {
                    Exception e = new Exception(t.getMessage());
                    optimus.AddError("load_notifications doOnError working", e.getMessage(), e);
                }
            });
        } catch(Exception e) {
            optimus.AddError("HomeFragment load_notifications", e.getMessage(), e);
        }
    }

    /**
     * Refreshes the greeting, clock, date and summary panel. It may be called from any thread
     * (timer_1 calls it from io), so all view work is posted to the UI thread and the report
     * queries are moved back to io.
     */
    private void load_start_text() {
        try{
            // Returns early when the fragment is detached, because getActivity() would give
            // nothing to post to.
            if(!isAdded()) { return; }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                            // While a visit exists the start panel is hidden and nothing is
                            // computed, so the greeting, clock and summary stay unchanged until
                            // the visit ends.
                            if(optimus.getVisit() != null) {

                                getView().findViewById(R.id.start_container).setVisibility(View.GONE);
                                return;

                            } else {
                                getView().findViewById(R.id.start_container).setVisibility(View.VISIBLE);
                            }


                            // Collects counts from the local reports for the startDate to endDate
                            // window. Zero filters are passed for the other parameters of these
                            // queries.
                            Observable.fromCallable(new Callable<ObjectNode>() {
                                @Override
                                public ObjectNode call() {
                                    ObjectNode list = JsonNodeFactory.instance.objectNode();

                                    list.put("count_visits", DL_Reports.GetVisitCount(startDate, endDate, 0l, 0l, 0l));
                                    list.put("count_orders", DL_Reports.GetOrderCount(startDate, endDate, 0l, 0l, 0l, "0", 0l));
                                    list.put("total_orders", DL_Reports.GetOrderTotals(startDate, endDate, 0l, 0l, 0l,"0", 0l));

                                    list.put("count_placements", DL_Reports.GET_Placements(startDate, endDate, 0l, 0l));
                                    list.put("count_extra_placements", DL_Reports.GET_ExtraPlacements(startDate, endDate, 0l, 0l));
                                    list.put("count_index_distribution", DL_Reports.GET_IndexDistribution(startDate, endDate, 0l, 0l));
                                    // count_locations defaults to 0 and is overwritten only when a
                                    // current route exists. The UI reads count_successfully_visits
                                    // only when count_locations > 0, so it never looks for a key
                                    // that was not written.
                                    list.put("count_locations", 0);
                                    try{
                                        // The route block has its own try, so a route or cursor
                                        // error is logged and the report counts gathered above are
                                        // still returned.
                                        ObjectNode current_route = DL_Routes.GET_Route_Current();

                                        if (current_route == null) {
                                            return list;
                                        }

                                        //Count today's visits that match a node of the current route
                                        int count_successfully_visits = 0;
                                        // Today's visits from the local store, read row by row.
                                        // Each row is compared against the route's nodes.
                                        Cursor visits = DL_Visits.GET(startDate, endDate);
                                        while (visits.moveToNext()) {
                                            // The break after a match counts each visit row at
                                            // most once. Two visits that match the same node are
                                            // both counted.
                                            for (int cd = 0; cd < current_route.get("nodes").size(); cd++) {
                                                if (current_route.get("nodes").get(cd).get("delivery_place_id").asLong() > 0) {
                                                    // Worked example: a node with delivery_place_id 42
                                                    // matches a visit row with item_id 42 and option_id
                                                    // 18. A node with -42 matches item_id 42 with
                                                    // option_id 31, the same option id the long press
                                                    // passes for locations. A node with id 0 matches
                                                    // nothing.
                                                    if (current_route.get("nodes").get(cd).get("delivery_place_id").asLong() == visits.getLong(visits.getColumnIndex("item_id")) && visits.getInt(visits.getColumnIndex("option_id")) == 18) {
                                                        count_successfully_visits++;
                                                        break;
                                                    }
                                                } else if (current_route.get("nodes").get(cd).get("delivery_place_id").asLong() < 0) {
                                                    // Negative ids on route nodes refer to locations
                                                    if (current_route.get("nodes").get(cd).get("delivery_place_id").asLong() * (-1) == visits.getLong(visits.getColumnIndex("item_id")) && visits.getInt(visits.getColumnIndex("option_id")) == 31) {
                                                        count_successfully_visits++;
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                        // The planned count is the number of route nodes, and the
                                        // completed count is the number of matching visits, so the
                                        // summary can read as completed out of planned.
                                        list.put("count_locations", current_route.get("nodes").size());
                                        list.put("count_successfully_visits", count_successfully_visits);

                                        list.put("route", current_route);
                                        // The route and the visits array are attached as well, but
                                        // the renderer below reads only the count fields.
                                        list.put("visits", Common.cur2ArrayNode(visits));
                                        visits.close();
                                    } catch(Exception e) {
                                        optimus.AddError("load_start_text working", e.getMessage(), e);
                                    }
                                    return list;

                                }
                            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<JsonNode>() {
                                @Override
                                public void accept(JsonNode data) throws Exception {
                                    try{
                                        // Results can arrive after the view is gone, so the whole
                                        // render is skipped unless the fragment is still attached.
                                        if(isAdded()) {

                                            int hour_of_day = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                                            optimus.mapperTemp.createObjectNode();

                                            String welcome_msg = "";

                                            // Picks the greeting by hour: 0–11 morning, 12–16
                                            // afternoon, 17–20 evening, 21–23 night. For example,
                                            // 14:30 has hour 14 and gets the afternoon string.
                                            if (hour_of_day >= 0 && hour_of_day < 12) {
                                                welcome_msg = getString(R.string.welcome_morning);
                                            } else if (hour_of_day >= 12 && hour_of_day < 17) {
                                                welcome_msg = getString(R.string.welcome_afternoon);
                                            } else if (hour_of_day >= 17 && hour_of_day < 21) {
                                                welcome_msg = getString(R.string.welcome_evening);
                                            } else if (hour_of_day >= 21 && hour_of_day < 24) {
                                                welcome_msg = getString(R.string.welcome_night);
                                            }

                                            // Capitalises the first letter of each space-separated
                                            // word of the formatted date, which matters for
                                            // locales that write weekday and month names in lower
                                            // case. For example, "ponedjeljak, mart 05" becomes
                                            // "Ponedjeljak, Mart 05".
                                            final StringBuffer sb = new StringBuffer();
                                            String str[] = wdtf.format(System.currentTimeMillis()).split(" ");
                                            for (String s : str) {
                                                char[] stringArray = s.trim().toCharArray();
                                                stringArray[0] = Character.toUpperCase(stringArray[0]);
                                                s = new String(stringArray);
                                                sb.append(s).append(" ");
                                            }

                                            // The greeting uses first_name from the user settings
                                            // and is refreshed on each render, together with the
                                            // clock and date.
                                            lit_welcome.setText(welcome_msg+", "+optimus.getUser_2().first_name+"!");
                                            lit_clock.setText(tf.format(System.currentTimeMillis()));
                                            lit_date.setText(sb.toString().trim());

                                            // The summary is built from up to four paragraphs
                                            // (sales, planned visits, placements, announcement),
                                            // joined with double line breaks. A paragraph is
                                            // skipped when its counts are zero.
                                            String start_text_msg = "";
                                            if (data != null) {
                                                if(isAdded()) {

                                                    // The sales paragraph fills the placeholders of a
                                                    // template string resource with bold, highlighted
                                                    // formatted numbers. It appears if any of order
                                                    // count, order total or visit count is positive.
                                                    if (data.get("count_orders").asInt() > 0 || data.get("total_orders").asInt() > 0 || data.get("count_visits").asInt() > 0) {
                                                        start_text_msg = getString(R.string.sales_json_dummy);

                                                        start_text_msg = start_text_msg.replace("#ORDERS_COUNT#", "<font color='#E54128'><b>" + Common.GenerateFormat(data.get("count_orders").asDouble()) + "</b></font>");
                                                        start_text_msg = start_text_msg.replace("#ORDERS_VALUE#", "<font color='#E54128'><b>" + Common.GenerateFormat(data.get("total_orders").asDouble()) + "</b></font>");
                                                        start_text_msg = start_text_msg.replace("#VISITS_COUNT#", "<font color='#E54128'><b>" + Common.GenerateFormat(data.get("count_visits").asDouble()) + "</b></font>");
                                                    }

                                                    // The planned-visits paragraph appears only when the
                                                    // current route has nodes. Its template takes both
                                                    // the planned and the completed count.
                                                    if (data.get("count_locations").asInt() > 0) {
                                                        if (start_text_msg != "")
                                                            start_text_msg += "<br /><br />";

                                                        start_text_msg += getString(R.string.planned_visits_json_dummy);
                                                        start_text_msg = start_text_msg.replace("#VISITS_COUNT_PLANNNED#", "<font color='#E54128'><b>" + Common.GenerateFormat(data.get("count_locations").asDouble()) + "</b></font>");
                                                        start_text_msg = start_text_msg.replace("#VISITS_COUNT_PLANNNED_COMPLETED#", "<font color='#E54128'><b>" + Common.GenerateFormat(data.get("count_successfully_visits").asDouble()) + "</b></font>");
                                                    }

                                                    // The placement paragraph appears when any of the
                                                    // three placement counts is positive. Each count
                                                    // replaces its own placeholder in the template.
                                                    if (data.get("count_placements").asInt() > 0 || data.get("count_extra_placements").asInt() > 0 || data.get("count_index_distribution").asInt() > 0) {
                                                        if (start_text_msg != "")
                                                            start_text_msg += "<br /><br />";

                                                        start_text_msg += getString(R.string.placement_json_dummy);
                                                        start_text_msg = start_text_msg.replace("#PLACEMENT_COUNT#", "<font color='#E54128'><b>" + Common.GenerateFormat(data.get("count_extra_placements").asDouble()) + "</b></font>");
                                                        start_text_msg = start_text_msg.replace("#DELIVERY_PLACE_PLACEMENT#", "<font color='#E54128'><b>" + Common.GenerateFormat(data.get("count_placements").asDouble()) + "</b></font>");
                                                        start_text_msg = start_text_msg.replace("#INDEX_DISTRIBTION_COUNT#", "<font color='#E54128'><b>" + Common.GenerateFormat(data.get("count_index_distribution").asDouble()) + "</b></font>");
                                                    }

                                                } else {
                                                    start_text_msg = "";
                                                }
                                            }

                                            // When the user has SHOW_ANNOUNCEMENT set, one stored
                                            // announcement is added per render, rotating through
                                            // them.
                                            if(optimus.currentUser.SHOW_ANNOUNCEMENT) {
                                                Cursor announcements = DL_Forms.GET_PromoteAnnoucements("", 113L, 0l, 0l, true);
                                                // Cycle through the announcements, one per refresh
                                                if (ANNOUNCEMENT_COUNTER >= announcements.getCount()) {
                                                    // Wraps the rotation. With three announcements,
                                                    // successive renders show positions 0, 1, 2, then
                                                    // the counter reaches 3 and is reset to 0. With
                                                    // none, it is reset to 0 and moveToPosition below
                                                    // fails.
                                                    ANNOUNCEMENT_COUNTER = 0;
                                                }

                                                // Without a stored announcement nothing is added.
                                                if (announcements.moveToPosition(ANNOUNCEMENT_COUNTER)) {
                                                    // The counter advances only when an announcement was
                                                    // actually read, so the next render shows the
                                                    // following one.
                                                    ANNOUNCEMENT_COUNTER++;

                                                    // The announcement's "data" column holds JSON whose
                                                    // title is added in bold, followed by its
                                                    // description on the next line.
                                                    JsonNode promo = optimus.mapperTemp.readTree(announcements.getString(announcements.getColumnIndex("data")));

                                                    if (start_text_msg != "") {
                                                        start_text_msg += "<br /><br />";
                                                    }

                                                    start_text_msg += "<b>" + promo.get("title").asText() + "</b>";

                                                    start_text_msg += "<br />" + promo.get("description").asText();
                                                }
                                                announcements.close();
                                            }

                                            // When no paragraph was produced, a quote resource is
                                            // shown instead: a weekend quote on weekends, a
                                            // working-day quote from 06:00 to 22:59 on weekdays,
                                            // and another quote outside those hours.
                                            if (start_text_msg.equals("")) {
                                                if (Common.check_is_weekend()) {
                                                    start_text_msg = getString(R.string.weekend_quote) + "<br><i><small>Lisa Alther</small></i>";
                                                } else {
                                                    if (hour_of_day >= 6 && hour_of_day <= 22) {
                                                        start_text_msg = getString(R.string.working_day_quote) + "<br><i><small>H. Jackson Brown Jr.</small></i>";
                                                    } else {
                                                        start_text_msg = getString(R.string.off_day_quote) + "<br><i><small>Meša Selimović</small></i>";
                                                    }
                                                }
                                            }

                                            // Saves the composed HTML before rendering so
                                            // load_invoice_totals can append to exactly this text.
                                            start_text = start_text_msg;

                                            Spannable spannedText = null;

                                            // Literal backslash-n sequences are turned into <br>
                                            // before parsing. On API 24 and above HtmlCompat in
                                            // legacy mode is used, otherwise Html.fromHtml; both
                                            // load inline images into lit_start_text through
                                            // PicassoImageGetter.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                spannedText = (Spannable) HtmlCompat.fromHtml(start_text_msg.replace("\\n", "<br>"), HtmlCompat.FROM_HTML_MODE_LEGACY, new PicassoImageGetter(lit_start_text, getActivity().getBaseContext()), null);
                                            } else {
                                                spannedText = (Spannable) Html.fromHtml(start_text_msg.replace("\\n", "<br>"), new PicassoImageGetter(lit_start_text, getActivity().getBaseContext()), null);
                                            }

                                            // LinkMovementMethod makes any links in the summary
                                            // clickable.
                                            lit_start_text.setMovementMethod(LinkMovementMethod.getInstance());
                                            lit_start_text.setText(spannedText);

                                            // Starts the invoice request only after start_text has
                                            // been set, because its result is appended to that
                                            // string.
                                            load_invoice_totals();

                                        }
                                    } catch(Exception e) {
                                        optimus.AddError("load_start_text onNext working", e.getMessage(), e);
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable t) {
                                    Exception e = new Exception(t.getMessage());
                                    optimus.AddError("load_start_text doOnError working", e.getMessage(), e);
                                }
                            });

                }
            });
        } catch(Exception e) {
            optimus.AddError("HomeFragment load_start_text", e.getMessage(), e);
        }
    }

    /**
     * Polls reminders once an hour, plus once shortly after start, and updates the reminders tab,
     * its count badge and its list.
     */
    private void load_reminders() {
        try {
            if (timer_3 != null) {
                timer_3.dispose();
            }
            // Follows the same startWith(-1) and delay pattern as the notifications poll: the
            // first request goes out about 10 seconds after subscribing and later ones every hour.
            // Errors inside map are logged and turned into empty objects.
            timer_3 = Observable.interval(1, TimeUnit.HOURS, Schedulers.io()).startWith(-1L).delay(10, TimeUnit.SECONDS).map(new Function<Object, JsonNode>() {
                public JsonNode apply(Object i) {
                    try{
                        if (!Common.isNetworkAvailable()) { return JsonNodeFactory.instance.objectNode(); }
                        JSONObject json = new JSONObject();
                        json.put("notification_offset", 72);
                        json.put("user_current_time", System.currentTimeMillis());
                        json.put("option_list", "32");

                        CustomHttpClient client = new CustomHttpClient();
                        String response = client.post(optimus.URL + "reminders/GET_Reminders", json.toString());
                        return new ObjectMapper().readTree(response);
                    } catch(Exception e) {
                        optimus.AddError("load_reminders map", e.getMessage(), e);
                        return JsonNodeFactory.instance.objectNode();
                    }
                }
            }).retry().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<JsonNode>() {
                @Override
                public void accept(JsonNode response) throws Exception {
                    // An empty object (no network or a failed request) has no status_code and
                    // returns here, leaving the current reminders shown.
                    if(response == null || response.get("status_code") == null) { return;}
                    try{
                        if (response.get("status_code").asInt() == 200) {
                            if (response.get("obj") != null) {


                                if(isAdded()) {
                                    // With reminders, the tab button and its count badge are
                                    // shown. An empty array hides both, so the user cannot open an
                                    // empty reminders tab.
                                    if(response.get("obj").size() > 0) {
                                        btn_reminders.setVisibility(View.VISIBLE);
                                        lit_reminder_count.setVisibility(View.VISIBLE);
                                        lit_reminder_count.setText(Integer.toString(response.get("obj").size()));
                                    } else {
                                        lit_reminder_count.setVisibility(View.GONE);
                                        btn_reminders.setVisibility(View.GONE);
                                    }

                                    // The adapter is rebuilt from the response array each time,
                                    // including when it is empty.
                                    remindersAdapter = new RemindersAdapter(getActivity(), HomeFragment.this, (ArrayNode) response.get("obj"));
                                    list_reminders.setAdapter(remindersAdapter);
                                }

                            }
                        }
                    } catch(Exception e) {
                        optimus.AddError("load_reminders onNext", e.getMessage(), e);
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable t) {
                    Exception e = new Exception(t.getMessage());
                    optimus.AddError("load_reminders doOnError working", e.getMessage(), e);
                }
            });
        } catch(Exception e) {
            optimus.AddError("HomeFragment load_reminders", e.getMessage(), e);
        }
    }

    /**
     * Requests today's invoice totals, from midnight to now, and appends an invoices paragraph to
     * the start text already composed.
     */
    private void load_invoice_totals() {
        try{

            Observable.fromCallable(new Callable<JsonNode>() {
                @Override
                public JsonNode call() {
                    try {

                        JSONObject data = new JSONObject();
                        Calendar cal = Calendar.getInstance();
                        // The end date is read before the calendar is moved back to midnight, so
                        // one Calendar gives both bounds.
                        data.put("invoice_end_date", cal.getTimeInMillis());
                        cal.set(Calendar.HOUR_OF_DAY, 0);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);
                        Long startDate = cal.getTimeInMillis();
                        data.put("invoice_start_date", startDate);

                        CustomHttpClient client = new CustomHttpClient();

                        // postParser returns a streaming JSON parser; a null result or an
                        // exception becomes an empty object, which the subscriber ignores.
                        JsonParser p = client.postParser(optimus.URL + "reports/GET_Invoice_Totals", data.toString());

                        if (p == null) {
                            return JsonNodeFactory.instance.objectNode();
                        }

                        JsonNode node = new ObjectMapper().readTree(p);
                        if (node != null) {
                            return node;
                        } else {
                            return JsonNodeFactory.instance.objectNode();
                        }
                    } catch (Exception e) {
                        optimus.AddError("ClientSOAFragment call", e.getMessage(), e);
                        return JsonNodeFactory.instance.objectNode();
                    }
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<JsonNode>() {
                @Override
                public void accept(JsonNode response) {
                    try {

                        if (response != null) {
                            if (response.get("obj") != null) {
                                // A response is used only when it has an "obj" node and
                                // status_code 200. Each field defaults to zero when it is missing.
                                if (response.get("status_code").asInt() == 200) {

                                    Double invoice_grand_total = 0d;
                                    Double invoice_total = 0D;
                                    Long invoice_count = 0l;
                                    Long item_count = 0l;


                                    // Detached fragments cannot resolve string resources or touch
                                    // the view, so the render stops here.
                                    if(!isAdded()) {
                                        return;
                                    }

                                    if (response.get("obj").get("total") != null) {
                                        invoice_total = response.get("obj").get("total").asDouble();
                                    }

                                    if (response.get("obj").get("grand_total") != null) {
                                        invoice_grand_total = response.get("obj").get("grand_total").asDouble();
                                    }

                                    if (response.get("obj").get("count") != null) {
                                        invoice_count = response.get("obj").get("count").asLong();
                                    }

                                    if (response.get("obj").get("item_count") != null) {
                                        item_count = response.get("obj").get("item_count").asLong();
                                    }

                                    // The invoices paragraph starts with two line breaks so it
                                    // reads as a separate paragraph after the current start text.
                                    // It shows the invoice count and the formatted grand total.
                                    String data = "<br /><br />" + getString(R.string.invoices_json_dummy);
                                    data = data.replace("#INVOICES_COUNT#", "<font color='#E54128'><b>" + Long.toString(invoice_count) + "</b></font>");
                                    data = data.replace("#INVOICES_VALUE#", "<font color='#E54128'><b>" + Common.GenerateFormatCurrency(invoice_grand_total) + "</b></font>");

                                    // start_text is updated even when nothing is redrawn. Because
                                    // load_start_text reassigns start_text on every refresh, the
                                    // paragraph is appended only once per refresh.
                                    start_text += data;

                                    // Redraws only when the grand total is positive. This render
                                    // has no image getter or HtmlCompat path, so it is plain
                                    // Html.fromHtml output.
                                    if(invoice_grand_total > 0) {
                                        lit_start_text.setText(Html.fromHtml(start_text.replace("\\n", "<br>")));
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        optimus.AddError("ClientSOAFragment onNext", e.getMessage(), e);
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable t) {
                    Exception e = new Exception(t.getMessage());
                    optimus.AddError("HomeFragment accept", e.getMessage(), e);
                }
            }, new Action() {
                // The completion action hides the loading indicator. Any exception from that call,
                // for example when the activity is gone, is ignored.
                @Override
                public void run() throws Exception {
                    try {
                        Notifications.hideLoading(getActivity());
                    } catch (Exception e) {

                    }
                }
            });

        } catch(Exception e) {
            optimus.AddError("HomeFragment load_invoice_totals", e.getMessage(), e);
        }
    }

    //GET ALL MESSAGES
    private class messages_callback implements LoaderManager.LoaderCallbacks<Cursor> {
        /**
         * The CursorLoader is built with no URI and overrides loadInBackground to query unread
         * messages directly, so only its background-loading behaviour is used.
         */
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new CursorLoader(getActivity(),
                    null,
                    null,
                    null,
                    null,
                    null){
                @Override
                public Cursor loadInBackground() {

                    return DL_Messages.GET_Unread("");
                }
            };
        }

        /**
         * Receives the unread cursor on the main thread, swaps it into the adapter, then sets the
         * badge and empty placeholder. With 3 unread rows the badge reads "3" and the placeholder
         * is hidden. With null or zero rows the badge is hidden and the placeholder shown.
         */
        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cur) {
            try{
                if (!isAdded()) {
                    return;
                }
                unreadAdapter.swapCursor(cur);
                if(cur != null) {
                    if(cur.getCount() > 0) {
                        lit_message_count.setText(Integer.toString(cur.getCount()));
                        lit_message_count.setVisibility(View.VISIBLE);
                        ll_messages_empty.setVisibility(View.GONE);
                        return;
                    }
                }
                lit_message_count.setText("0");
                lit_message_count.setVisibility(View.GONE);
                ll_messages_empty.setVisibility(View.VISIBLE);

            }catch (Exception e) {
                optimus.AddError("HomeFragment onLoadFinished", e.getMessage(), e);
            }

        }
        /**
         * On reset the adapter drops the cursor, so it stops referencing data the loader is about
         * to release.
         */
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            unreadAdapter.swapCursor(null);
        }
    }

    /**
     * Restarting loader 0 discards the previous result and runs a fresh unread query. RxBus
     * message events and onResume use this to refresh the list.
     */
    private void load_messages() {
        try{
            loaderManager.restartLoader(0, null, new messages_callback());
        }catch (Exception e) {
            optimus.AddError("HomeFragment load_messages", e.getMessage(), e);
        }
    }

    /**
     * Loads the retail actions for the visit tab: the button and its count are shown when there
     * are rows and the button is hidden otherwise. The list always gets a new adapter.
     */
    private void load_retail_actions() {
        try{

            // Like the other visit-tab loaders, this does nothing without a running visit, which
            // leaves the last loaded list in place.
            if(optimus.getVisit() == null) {
                return;
            }

            Cursor list = DL_Forms.GET_RetailActions("");

            if(list.getCount() > 0) {
                btn_retail_actions.setVisibility(View.VISIBLE);
                lit_retail_actions_count.setText(String.valueOf(list.getCount()));
            } else {
                btn_retail_actions.setVisibility(View.GONE);
            }

            // The new adapter is attached before the old cursor is closed, so the list never
            // points at a closed cursor. The new cursor is then kept so the next reload can close
            // it.
            RetailActionAdapter retailActionAdapter = new RetailActionAdapter(getActivity(), list, this);
            list_retail_actions.setAdapter(retailActionAdapter);
            if (retail_actions_cursor != null) {
                retail_actions_cursor.close();
            }
            retail_actions_cursor = list;

        } catch(Exception e) {
            optimus.AddError("HomeFragment load_retail_actions", e.getMessage(), e);
        }
    }

    /**
     * Shows the product tracker tab only when the user setting PRODUCT_TRACKING is on. Items are
     * loaded only for visits at a delivery place, and the add button is wired on every call.
     */
    private void load_product_tracker() {
        if(optimus.getVisit() == null) {
            return;
        } else {

            if(!optimus.getUser_2().PRODUCT_TRACKING) {
                btn_product_tracker.setVisibility(View.GONE);
                return;
            }

            btn_product_tracker.setVisibility(View.VISIBLE);

            try{
                // Visits without a delivery place give null here, so the list and its count are
                // left as they were.
                ArrayNode delivery_place_items = optimus.getVisit().delivery_place != null ? DL_Forms.GET_Product_Tracker_Items(optimus.getVisit().delivery_place.DeliveryPlaceID) : null;
                if(delivery_place_items != null) {
                    if(delivery_place_items.size() > 0) {
                        ProductTrackerAdapter productTrackerAdapter = new ProductTrackerAdapter(getActivity(), this, delivery_place_items);
                        list_product_tracker.setAdapter(productTrackerAdapter);
                        ((TextView)getView().findViewById(R.id.lit_product_tracker_count)).setText(String.valueOf(delivery_place_items.size()));
                    }
                }

                //btn
                getView().findViewById(R.id.btn_add_product_tracker).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try{

                            // The add screen is added on top of main_frame_layout and pushed onto
                            // the back stack, so Back returns here. Saving there is expected to
                            // post PRODUCT_TRACKER_ADDED, which reloads this tab through RxBus.
                            ProductTrackerAddFragment ProductTrackerFragment = new ProductTrackerAddFragment();
                            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.main_frame_layout, ProductTrackerFragment, "PRODUCT TRACKER ADD").addToBackStack(null).commit();

                        } catch(Exception e) {
                            optimus.AddError("HomeFragment load_product_tracker btn_add", e.getMessage(), e);
                        }
                    }
                });

            } catch(Exception e) {
                optimus.AddError("HomeFragment load_product_tracker", e.getMessage(), e);
            }

        }
    }

    /**
     * Loads the tasks for the visit's OptionID and ItemID and follows the same show-or-hide and
     * cursor-handoff rules as load_retail_actions.
     */
    private void load_tasks() {
        try{

            if(optimus.getVisit() == null)
                return;

            Cursor list = DL_Tasks.GET(0, optimus.getVisit().OptionID, optimus.getVisit().ItemID);

            if(list.getCount() > 0) {
                btn_tasks.setVisibility(View.VISIBLE);
                lit_task_count.setText(String.valueOf(list.getCount()));
            } else {
                btn_tasks.setVisibility(View.GONE);
            }

            TasksAdapter tasksAdapter = new TasksAdapter(getActivity(), list, this, null);
            list_tasks.setAdapter(tasksAdapter);
            if (tasks_cursor != null) {
                tasks_cursor.close();
            }
            tasks_cursor = list;

        } catch(Exception e) {
            optimus.AddError("HomeFragment load_retail_actions", e.getMessage(), e);
        }
    }

    /**
     * Loads every task step for the current visit. It also runs after an RxBus event has written a
     * task log, so the step list reflects the new entry.
     */
    private void load_task_steps() {
        try{

            if(optimus.getVisit() == null)
                return;

            Cursor list = DL_Tasks.GET_all_steps(optimus.getVisit().OptionID, optimus.getVisit().ItemID);

            if(list.getCount() > 0) {
                btn_task_steps.setVisibility(View.VISIBLE);
                lit_task_steps_count.setText(String.valueOf(list.getCount()));
            } else {
                btn_task_steps.setVisibility(View.GONE);
            }

            TaskStepsAdapter todoListAdapter;

            todoListAdapter = new TaskStepsAdapter(getActivity(), list, HomeFragment.this, null);

            list_task_step.setAdapter(todoListAdapter);
            // The cursor handoff mirrors the other visit tabs: the new adapter is attached first
            // and the previous steps cursor is closed afterwards.
            todoListAdapter.notifyDataSetChanged();
            if (task_steps_cursor != null) {
                task_steps_cursor.close();
            }
            task_steps_cursor = list;

        } catch(Exception e) {
            optimus.AddError("HomeFragment load_task_steps", e.getMessage(), e);
        }
    }

    /**
     * Loads the store-audit forms for the visit with form type 92 and passes the same value to the
     * adapter, so the query and the adapter agree on the type.
     */
    private void load_store_audit() {
        try{

            if(optimus.getVisit() == null)
                return;
            Cursor list = DL_Forms.GET("", Long.valueOf(92L), Long.valueOf(optimus.getVisit().OptionID), optimus.getVisit().ItemID);

            if(list.getCount() > 0) {
                btn_store_audit.setVisibility(View.VISIBLE);
                lit_store_audit_count.setText(String.valueOf(list.getCount()));
            } else {
                btn_store_audit.setVisibility(View.GONE);
            }

            StoreAuditAdapter storeAuditAdapter = new StoreAuditAdapter(getActivity(), list, this, 92L);
            list_store_audit.setAdapter(storeAuditAdapter);
            if (store_audit_cursor != null) {
                store_audit_cursor.close();
            }
            store_audit_cursor = list;

        } catch(Exception e) {
            optimus.AddError("HomeFragment load_store_audit", e.getMessage(), e);
        }
    }

    /**
     * Fills the client SOA tab for the visit's client. When debt reporting is off for the user, or
     * the client does not allow it, the tab is hidden and retail actions becomes the selected tab
     * instead.
     */
    private void load_client_soa() {
        try{

                if(optimus.getVisit() == null)
                    return;

                if(optimus.getVisit().client == null)
                    return;

            // Both branches below give the same fallback. The SOA tab shows only when the user has
            // REPORT_DEBTS and the visit's client has ALLOW_REPORT_DEBTS.
            if(optimus.getUser_2().REPORT_DEBTS) {
                if(!optimus.getVisit().client.ALLOW_REPORT_DEBTS) {
                    btn_client_soa.setVisibility(View.GONE);
                    ll_client_soa.setVisibility(View.GONE);
                    // Selecting retail actions here keeps a visible tab highlighted once the SOA
                    // tab is hidden. Other containers are not hidden at this point.
                    set_visits_border(btn_retail_actions);
                    ll_retail_actions.setVisibility(View.VISIBLE);
                    return;
                }
            } else {
                btn_client_soa.setVisibility(View.GONE);
                ll_client_soa.setVisibility(View.GONE);
                set_visits_border(btn_retail_actions);
                ll_retail_actions.setVisibility(View.VISIBLE);
                return;

            }

            try{
                // The payment delay and credit limit come from the local client record. Any
                // failure, such as a missing record, is silently skipped so the totals below still
                // load.
                Client client = DL_Clients.GetByClientID(optimus.getVisit().client.ClientID);
                ((TextView) getView().findViewById(R.id.info_soa)).setText(getResources().getString(R.string.PaymentDelay) + ": " + client.PaymentDelay + " | " + getResources().getString(R.string.credit_limit)+ ": " + client.CreditLimit);
            } catch(Exception e) {

            }


            // Offline, the totals come from local finance data, and the paid amount is derived as
            // total minus owed. For example, a total of 1000 with 250 owed shows 750 as paid. The
            // due field is not updated in this branch.
            if(!Common.isNetworkAvailable()) {
                JsonNode finance = DL_Clients.get_finance(optimus.getVisit().client.ClientID);
                ((TextView) getView().findViewById(R.id.lit_total)).setText(Common.GenerateFormatWithDigits(finance.get("total").asDouble()));
                ((TextView) getView().findViewById(R.id.lit_payed)).setText(Common.GenerateFormatWithDigits(finance.get("total").asDouble() - finance.get("owed").asDouble()));
                ((TextView) getView().findViewById(R.id.lit_owed)).setText(Common.GenerateFormatWithDigits(finance.get("owed").asDouble()));
                return;
            }

                // Online, the client's account report is fetched in the background. A null parser
                // or an error becomes an empty object, which the subscriber ignores.
                Observable.fromCallable(new Callable<JsonNode>() {
                    @Override
                    public JsonNode call() {
                        try {
                            JSONObject data = new JSONObject();
                            // "doe" is sent as 0 together with the visit client's ClientID.
                            data.put("doe", 0);
                            data.put("client_id", optimus.getVisit().client.ClientID);

                            CustomHttpClient client = new CustomHttpClient();

                            JsonParser p = client.postParser(optimus.URL + "reports/GET_Client_Accounts", data.toString());

                            if (p == null) {
                                return JsonNodeFactory.instance.objectNode();
                            }

                            JsonNode node = new ObjectMapper().readTree(p);
                            if (node != null) {
                                return node;
                            } else {
                                return JsonNodeFactory.instance.objectNode();
                            }
                        } catch (Exception e) {
                            optimus.AddError("HomeFragment ClientSOAFragment call", e.getMessage(), e);
                            return JsonNodeFactory.instance.objectNode();
                        }
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<JsonNode>() {
                    @Override
                    public void accept(JsonNode response) {
                        try {

                            if (response != null) {
                                if (response.get("obj") != null) {
                                    if (response.get("status_code").asInt() == 200) {

                                        // Each amount defaults to 0 when its key is missing. The
                                        // four labels are always rewritten as currency, so a
                                        // partial response shows zeros rather than stale values.
                                        if (isAdded()) {
                                            Double total = 0D;
                                            Double payment = 0D;
                                            Double debt = 0D;
                                            Double due = 0D;

                                            if (response.get("obj").get("Total") != null) {
                                                total = response.get("obj").get("Total").asDouble();
                                            }

                                            if (response.get("obj").get("Paid") != null) {
                                                payment = response.get("obj").get("Paid").asDouble();
                                            }

                                            if (response.get("obj").get("Owed") != null) {
                                                debt = response.get("obj").get("Owed").asDouble();
                                            }

                                            if (response.get("obj").get("Due") != null) {
                                                due = response.get("obj").get("Due").asDouble();
                                            }

                                            if (response.get("obj").get("LastPayment") != null) {
                                                response.get("obj").get("LastPayment").asDouble();
                                            }

                                            ((TextView) getView().findViewById(R.id.lit_total)).setText(Common.GenerateFormatCurrency(total));
                                            ((TextView) getView().findViewById(R.id.lit_payed)).setText(Common.GenerateFormatCurrency(payment));
                                            ((TextView) getView().findViewById(R.id.lit_owed)).setText(Common.GenerateFormatCurrency(debt));
                                            ((TextView) getView().findViewById(R.id.lit_due)).setText(Common.GenerateFormatCurrency(due));

                                            // "ReportDetail" is handed to the adapter as it is, to
                                            // fill the statement list.
                                            JsonNode data = response.get("obj").get("ReportDetail");
                                            ClientSOAAdapter soaAdapter = new ClientSOAAdapter(getActivity(), data);

                                            list_client_soa.setAdapter(soaAdapter);

                                            // The "!" badge is set only when something is due.
                                            // Otherwise it is hidden.
                                            if (due > 0) {
                                                lit_client_soa_count.setVisibility(View.VISIBLE);
                                                lit_client_soa_count.setText("!");
                                            } else {
                                                lit_client_soa_count.setVisibility(View.GONE);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            optimus.AddError("HomeFragment ClientSOAFragment onNext", e.getMessage(), e);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable t) {
                        Exception e = new Exception(t.getMessage());
                        optimus.AddError("HomeFragment ClientSOAFragment", e.getMessage(), e);
                    }
                }, new Action() {
                    // The completion action is empty; completion needs no extra handling here.
                    @Override
                    public void run() throws Exception {

                    }
                });

        } catch(Exception e) {
            optimus.AddError("HomeFragment load_client_soa", e.getMessage(), e);
        }
    }

}
