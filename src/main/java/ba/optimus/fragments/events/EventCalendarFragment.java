/*
 * A start-page card that shows the next upcoming event and the number of upcoming events. Each
 * onResume posts bindData on a Handler with a 3000 ms delay, and onPause and onDestroy cancel that
 * post. bindData runs an AsyncTask that reads rows from DL_Forms.GET and parses each row's data
 * column as JSON. It counts events whose start_time is now or later, takes the name and
 * description from the first such row, and notes whether any event falls on today's date. On the
 * UI thread it fills three TextViews, links a click to EventEditFragment, and moves a
 * StartFragment host's pager when an event is today. A long press on the card opens
 * EventsFragment.
 */
package ba.optimus.fragments.events;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.data.DL_Forms;
import ba.optimus.fragments.start.StartFragment;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class EventCalendarFragment extends BaseFragment {

    /**
     * Host of this card; it is used only when it is a StartFragment, to move its pager.
     */
    public Fragment fragment;

    ObjectNode objectNode;

    // controls
    TextView lit_today_value, lit_today_sub_value, lit_next_value;

    /**
     * dtf formats the start time shown in the description; df keeps only the date, so two
     * timestamps on the same day produce equal strings.
     */
    SimpleDateFormat dtf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
    Calendar calendar = Calendar.getInstance();
    /**
     * Created in onResume and cleared in onPause and onDestroy, so a delayed bind only runs while
     * the fragment is resumed.
     */
    Handler handler = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.start_page_events_calendar, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {

            lit_next_value = getView().findViewById(R.id.lit_next_value);
            lit_today_value = getView().findViewById(R.id.lit_today_value);
            lit_today_sub_value = getView().findViewById(R.id.lit_today_sub_value);

            // long click to open events
            getView().setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        EventsFragment.newInstance().show(getFragmentManager(), "eventsFragment");
                    } catch (Exception ex) {
                        optimus.AddError("EventCalendarFragment", ex.getMessage(), ex);
                    }
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });

            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.getTimeInMillis();
            calendar.add(Calendar.HOUR_OF_DAY, 24);
            calendar.getTimeInMillis();

        } catch (Exception ex) {
            optimus.AddError("EventCalendarFragment", ex.getMessage(), ex);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Drops any pending delayed bind before the fragment is torn down.
            if (handler != null) handler.removeCallbacksAndMessages(null);
            handler = null;
        } catch (Exception ex) {
            optimus.AddError("EventCalendarFragment", ex.getMessage(), ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Removing earlier callbacks first means repeated resumes leave one pending bind. It
            // runs once, 3000 ms later, and does not repeat.
            if (handler == null) handler = new Handler();
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        bindData();
                    } catch (Exception ex) {
                        optimus.AddError("EventCalendarFragment", ex.getMessage(), ex);
                    }
                }
            }, 3000);
        } catch (Exception ex) {
            optimus.AddError("EventCalendarFragment", ex.getMessage(), ex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Cancels a bind that has not run yet, so it does not fire while the fragment is
            // paused.
            if (handler != null) handler.removeCallbacksAndMessages(null);
            handler = null;
        } catch (Exception ex) {
            optimus.AddError("EventCalendarFragment", ex.getMessage(), ex);
        }
    }

    private void bindData() {
        try {

            // Checked here and again in onPostExecute, because the fragment can be detached while
            // the background work runs.
            if (!isAdded()) return;

            // bind data in background
            new AsyncTask<Void, Void, Void>() {

                // Task fields carry the results from the background thread to onPostExecute; when
                // there are no upcoming events the card shows "-" and 0.
                Long _id = (long) 0;
                int incoming_events = 0;
                boolean is_event_today = false;
                String name = "-";
                String desc = "-";

                @Override
                protected void onPreExecute() {
                    try {
                        objectNode = JsonNodeFactory.instance.objectNode();
                    } catch (Exception ex) {
                        optimus.AddError("EventCalendarFragment", ex.getMessage(), ex);
                    }
                }

                @Override
                protected Void doInBackground(final Void... voids) {
                    Cursor rev = null;
                    try {

                        // Each row's data column holds the event as JSON text, parsed with
                        // optimus.mapperTemp.
                        rev = DL_Forms.GET("", 32L, (long) 0, (long) 0);
                        while (rev.moveToNext()) {
                            ObjectNode event = (ObjectNode) optimus.mapperTemp.readTree(rev.getString(rev.getColumnIndex("data")));
                            // incoming count
                            if (event.get("start_time").asLong() >= System.currentTimeMillis()) {
                                // Only the first qualifying row in cursor order supplies _id, name
                                // and description; later ones only raise the count. For example,
                                // three future events show "3", with details from the first.
                                if (incoming_events == 0) {
                                    _id = rev.getLong(rev.getColumnIndex("_id"));
                                    name = event.get("name").asText();
                                    // The description is HTML joined with <br /> tags; the
                                    // upper-cased object_name line is added only when that key
                                    // exists.
                                    desc = (event.get("object_name") != null ? event.get("object_name").asText().toUpperCase() + "<br />" : "") + "Vrijeme: " + dtf.format(event.get("start_time").asLong()) + "<br />";
                                    desc += "Adresa: " + event.get("address").asText().toUpperCase();
                                }
                                incoming_events++;
                            }
                            // if is event today
                            if (df.format(event.get("start_time").asLong()).equals(df.format(System.currentTimeMillis())))
                                is_event_today = true;
                        }
                        // Also closed in the catch, if it is still open, so a parse failure does
                        // not leave the cursor open.
                        rev.close();

                    } catch (Exception ex) {
                        optimus.AddError("EventCalendarFragment", ex.getMessage(), ex);
                        if (rev != null && !rev.isClosed()) rev.close();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(final Void result) {
                    try {

                        if (isAdded()) {
                            // Html.fromHtml turns the <br /> tags in desc into line breaks.
                            lit_today_value.setText(Html.fromHtml(name));
                            lit_today_sub_value.setText(Html.fromHtml(desc));
                            lit_next_value.setText(Integer.toString(incoming_events));

                            // event data
                            if (incoming_events > 0) {
                                // The click opens EventEditFragment with the stored _id as its
                                // "_id" argument; with no upcoming event the listener is removed
                                // so an older bind's click cannot open a stale event.
                                lit_today_value.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Bundle bundle = new Bundle();
                                        bundle.putLong("_id", _id);
                                        EventEditFragment fragment = EventEditFragment.newInstance();
                                        fragment.setArguments(bundle);
                                        fragment.show(getActivity().getSupportFragmentManager(), "EventEditFragment");
                                    }
                                });
                            } else {
                                lit_today_value.setOnClickListener(null);
                            }

                            // switch to the events page when there is an event today
                            if (is_event_today) {
                                // setCurrentItem is called with smooth scrolling; nothing happens
                                // when the host is not a StartFragment.
                                if (fragment != null && fragment instanceof StartFragment)
                                    ((StartFragment) fragment).mPager.setCurrentItem(2, true);
                            }


                        }

                    } catch (Exception ex) {
                        optimus.AddError("EventCalendarFragment", ex.getMessage(), ex);
                    }
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


        } catch (Exception ex) {
            optimus.AddError("EventCalendarFragment", ex.getMessage(), ex);
        }
    }
}
