/*
 * Lets the user build or edit a route as a list of stops and save it through DL_Routes. The route
 * lives in the jsonNode field, whose "nodes" array holds one object per stop. Adding a stop from
 * the objects spinner, editing or deleting one by long press, and loading a planned or optimized
 * route from the server all rewrite that array and then call bindList, which sorts it by start
 * time and redraws the rows; a tap only flips one stop's "checked" flag. Changing the type, day,
 * direction or city spinner reloads the list of objects that can be added. The chosen values and
 * the date tag are copied into jsonNode only when OK is pressed. onViewCreated must finish before
 * any handler runs, since it creates the "nodes" array when the caller supplied none.
 */
package ba.optimus.fragments.routes;

import android.app.Dialog;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import ba.optimus.data.DL_Additional;
import ba.optimus.data.DL_Clients;
import ba.optimus.data.DL_Orders;
import ba.optimus.data.DL_Routes;
import ba.optimus.data.DL_Visits;
import ba.optimus.fragments.map.RouteMapFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.SpinnerAdapter;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.optimus;
import ba.optimus.helpers.spinners.SearchableSpinner;
import ba.optimus.helpers.spinners.SearchableSpinnerAdapter;
import ba.optimus.models.DeliveryPlace;
import ba.optimus.models.Location;

import ba.optimus.R;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteAddFragment extends BaseDialogFragment {

    /**
     * Each formatter takes epoch milliseconds: df formats the route date, tf the clock time of a
     * stop, and dtf the last-visit stamp appended under a stop.
     */
    static SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
    static SimpleDateFormat tf = new SimpleDateFormat("HH:mm");
    static SimpleDateFormat dtf = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    public AppCompatActivity activity;
    /**
     * The screen the caller came from; when it is a RoutesFragment, its list is refreshed through
     * bindData after a successful save.
     */
    public Fragment fragment = null;
    /**
     * The tag of lit_date holds the route date as epoch milliseconds at local midnight, and its
     * text is only the df rendering of that tag; save, the planned-route request and the time
     * picker all read the tag.
     */
    TextView lit_date;
    EditText txb_code;
    EditText txb_description;
    /**
     * bindList rebuilds this container on every change, filling it with one inflated row per stop,
     * each followed by a separator.
     */
    LinearLayout ll_container;

    /**
     * Entries with positive ids are delivery places and entries with negative ids are locations;
     * choosing one appends a stop, and position 0 is a "-" placeholder.
     */
    SearchableSpinner sp_objects;
    ArrayList<SpinnerItem> object_items = new ArrayList<>();
    SearchableSpinnerAdapter adapter_objects;

    SearchableSpinner sp_route_type;
    ArrayList<SpinnerItem> route_type_items = new ArrayList<>();
    SearchableSpinnerAdapter adapter_route_type;

    SearchableSpinner sp_day;
    ArrayList<SpinnerItem> day_items = new ArrayList<>();
    SearchableSpinnerAdapter adapter_day;

    SearchableSpinner sp_direction;
    ArrayList<SpinnerItem> direction_items = new ArrayList<>();
    SearchableSpinnerAdapter adapter_direction;

    SearchableSpinner sp_week_number;
    ArrayList<SpinnerItem> week_number_items = new ArrayList<>();
    SearchableSpinnerAdapter adapter_week_number;

    SearchableSpinner sp_city;
    ArrayList<SpinnerItem> city_items = new ArrayList<>();
    SearchableSpinnerAdapter adapter_city;

    /**
     * The route data object that is sent as "data" on save. "nodes" holds the stops, each with
     * client_id, delivery_place_id, latitude, longitude, name, start_time, note, duration in
     * seconds, activity_id, target and checked. A caller may fill it before the view is created.
     */
    public ObjectNode jsonNode = JsonNodeFactory.instance.objectNode();
    /**
     * Zero for a new route. A positive value makes onViewCreated load the stored route's name,
     * code, description, type, date, day and week number, and it is sent as route_id on save.
     */
    public Long RouteID = 0l;
    /**
     * When empty, the OK handler generates a name; when RouteID is positive, the stored name is
     * put here so that saving keeps it.
     */
    public String RouteName = "";

    /**
     * Used for the initial midnight value and by both pickers; every picker reloads it from a tag
     * before use, so no value carries over from an earlier use.
     */
    Calendar calendar = Calendar.getInstance();

    public RouteAddFragment() {
        new JSONArray();
    }

    public static RouteAddFragment newInstance() { return new RouteAddFragment(); }

    /**
     * Applies the full-screen dialog theme before the view is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); setStyle(0, R.style.Theme_Optimus_DialogFragment_FullScreen); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain every view id looked up in onViewCreated and the click handlers.
        return inflater.inflate(R.layout.fragment_route_add, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Any exception is passed to optimus.AddError and skips every remaining step, so handlers
        // wired later in this block are left unset.
        try {

            lit_date = getView().findViewById(R.id.lit_date);
            txb_code = getView().findViewById(R.id.txb_code);
            txb_description = getView().findViewById(R.id.txb_description);

            sp_objects = getView().findViewById(R.id.sp_objects);
            sp_objects.setTitle(getString(R.string.title_objects));

            sp_route_type = getView().findViewById(R.id.sp_route_type);
            sp_route_type.setTitle(getString(R.string.title_route_type));

            sp_day = getView().findViewById(R.id.sp_day);
            sp_day.setTitle(getString(R.string.title_day));

            sp_direction = getView().findViewById(R.id.sp_direction);
            sp_direction.setTitle(getString(R.string.title_direction));

            sp_week_number= getView().findViewById(R.id.sp_week_number);
            sp_week_number.setTitle(getString(R.string.title_week_number));

            sp_city = getView().findViewById(R.id.sp_city);
            sp_city.setTitle(getString(R.string.title_city));

            // Truncates the current time to 00:00:00.000 local time. The tag then holds that value
            // and the text shows it as dd.MM.yyyy.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            lit_date.setTag(calendar.getTimeInMillis());
            lit_date.setText(df.format(lit_date.getTag()));

            ll_container = getView().findViewById(R.id.ll_container);

            // At this point sp_direction and sp_city have no adapters, so their counts are 0 and
            // bind_objects queries with direction 0 and an empty city name.
            bind_objects();

            // Id 1 is a daily route tied to a weekday and id 2 is a route tied to one date;
            // position 0 holds id 1 and position 1 holds id 2.
            route_type_items = new ArrayList<>();
            route_type_items.add(new SpinnerItem(1l, getString(R.string.route_type_daily).toUpperCase(), ""));
            route_type_items.add(new SpinnerItem(2l, getString(R.string.route_type_date).toUpperCase(), ""));
            adapter_route_type = new SearchableSpinnerAdapter(getActivity(), route_type_items);
            sp_route_type.setAdapter(adapter_route_type);
            // The listener is attached from a posted Runnable, so it is installed only when the
            // view's queued work runs, after the adapter is in place.
            sp_route_type.post(new Runnable() {
                @Override
                public void run() {
                    sp_route_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                            try {
                                // Week number and city go back to their first entries without
                                // animation, then the objects list is reloaded with the blank city
                                // and the current direction.
                                sp_week_number.setSelection(0, false);
                                sp_city.setSelection(0, false);
                                bind_objects();
                                // Type 1 shows the weekday row and hides the date row; type 2 does
                                // the reverse. Any other id leaves both rows as they are.
                                switch (((SpinnerItem) sp_route_type.getSelectedItem()).getId().intValue()) {
                                    case 1:
                                        getView().findViewById(R.id.ll_date).setVisibility(View.GONE);
                                        getView().findViewById(R.id.ll_day).setVisibility(View.VISIBLE);
                                        break;
                                    case 2:
                                        getView().findViewById(R.id.ll_date).setVisibility(View.VISIBLE);
                                        getView().findViewById(R.id.ll_day).setVisibility(View.GONE);
                                        break;
                                }
                            } catch (Exception ex) {
                                optimus.AddError("RouteAddFragment sp_route_type.post", ex.getMessage(), ex);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {}
                    });
                }
            });

            // Monday to Saturday get ids 1 to 6, and Sunday gets id 0 but is listed last, at
            // position 6.
            day_items = new ArrayList<>();
            day_items.add(new SpinnerItem(1l, getString(R.string.day_monday).toUpperCase(), ""));
            day_items.add(new SpinnerItem(2l, getString(R.string.day_tuesday).toUpperCase(), ""));
            day_items.add(new SpinnerItem(3l, getString(R.string.day_wednesday).toUpperCase(), ""));
            day_items.add(new SpinnerItem(4l, getString(R.string.day_thursday).toUpperCase(), ""));
            day_items.add(new SpinnerItem(5l, getString(R.string.day_friday).toUpperCase(), ""));
            day_items.add(new SpinnerItem(6l, getString(R.string.day_saturday).toUpperCase(), ""));
            day_items.add(new SpinnerItem(0l, getString(R.string.day_sunday).toUpperCase(), ""));
            adapter_day = new SearchableSpinnerAdapter(getActivity(), day_items);
            sp_day.setAdapter(adapter_day);
            sp_day.post(new Runnable() {
                @Override
                public void run() {
                    sp_day.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                            try {
                                // The directions are rebuilt for the chosen weekday under the key
                                // "0" plus its id, so Tuesday (id 2) queries "02" and Sunday
                                // queries "00". The leading "-" entry has id 0, which bind_objects
                                // passes as the direction filter.
                                direction_items = new ArrayList<>();
                                direction_items.add(new SpinnerItem(0l, "-", "0"));
                                Cursor c1 = DL_Additional.Get_DirectionsByDate("0" + ((SpinnerItem) sp_day.getSelectedItem()).getId().toString());
                                while (c1.moveToNext())
                                    direction_items.add(new SpinnerItem(c1.getLong(c1.getColumnIndex("direction_id")), c1.getString(c1.getColumnIndex("name")), c1.getString(c1.getColumnIndex("code"))));
                                c1.close();
                                adapter_direction = new SearchableSpinnerAdapter(getActivity(), direction_items);
                                sp_direction.setAdapter(adapter_direction);
                                // The week number is reset without animation, and bind_objects
                                // then reads the direction spinner that now holds the new adapter.
                                sp_week_number.setSelection(0, false);

                                bind_objects();
                            } catch (Exception ex) {
                                optimus.AddError("RouteAddFragment sp_day.post", ex.getMessage(), ex);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {}
                    });
                }
            });

            week_number_items = new ArrayList<>();
            // Week numbers 0 to 4 have ids equal to their labels; position 0 (value 0) is the one
            // reset to and the default used for routes stored without a week number.
            week_number_items.add(new SpinnerItem(0l, "0", ""));
            week_number_items.add(new SpinnerItem(1l, "1", ""));
            week_number_items.add(new SpinnerItem(2l, "2", ""));
            week_number_items.add(new SpinnerItem(3l, "3", ""));
            week_number_items.add(new SpinnerItem(4l, "4", ""));
            adapter_week_number = new SearchableSpinnerAdapter(getActivity(), week_number_items);
            sp_week_number.setAdapter(adapter_week_number);

            lit_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The calendar is loaded from the tag so the picker opens on the date
                    // currently shown.
                    calendar.setTimeInMillis((Long) v.getTag());
                    DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePickerDialog view, int y, int m, int d) {
                                    // The picker was seeded from Calendar.MONTH, so m is passed
                                    // back to calendar.set in the same form. The time is cleared
                                    // to midnight so the tag stays a pure date.
                                    calendar.set(y, m, d, 0, 0, 0);
                                    calendar.set(Calendar.MILLISECOND, 0);
                                    lit_date.setTag(calendar.getTimeInMillis());
                                    lit_date.setText(df.format(calendar.getTimeInMillis()));
                                }
                            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)
                    );
                    datePickerDialog.show(getFragmentManager(), "");
                }
            });

            // The initial directions are loaded for the weekday at position 0, which is Monday (id
            // 1), so the key is "01". The day listener repeats this step later on each change.
            direction_items = new ArrayList<>();
            direction_items.add(new SpinnerItem(0l, "-", "0"));
            Cursor c1 = DL_Additional.Get_DirectionsByDate("0" + ((SpinnerItem) sp_day.getSelectedItem()).getId().toString());
            while (c1.moveToNext())
                direction_items.add(new SpinnerItem(c1.getLong(c1.getColumnIndex("direction_id")), c1.getString(c1.getColumnIndex("name")), c1.getString(c1.getColumnIndex("code"))));
            c1.close();
            adapter_direction = new SearchableSpinnerAdapter(getActivity(), direction_items);
            sp_direction.setAdapter(adapter_direction);
            sp_direction.post(new Runnable() {
                @Override
                public void run() {
                    sp_direction.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                            // A direction change only re-filters the objects that can be added;
                            // stops already in the list are kept.
                            bind_objects();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {}
                    });
                }
            });

            city_items = new ArrayList<>();
            // The blank entry at position 0 means no city filter. Every city entry has id 0, so
            // bind_objects filters by the uppercased name instead.
            city_items.add(new SpinnerItem(0l, "", ""));
            Cursor c2 = DL_Clients.GET_DeliveryPlace_Cities();
            while (c2.moveToNext())
                city_items.add(new SpinnerItem(0l, c2.getString(c2.getColumnIndex("city")).toUpperCase(), ""));
            c2.close();
            adapter_city = new SearchableSpinnerAdapter(getActivity(), city_items);
            sp_city.setAdapter(adapter_city);
            sp_city.post(new Runnable() {
                @Override
                public void run() {
                    sp_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                            bind_objects();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {}
                    });
                }
            });

            // OK assembles the route and posts it. It writes into jsonNode first, so a save that
            // is rejected still leaves those changes in place.
            getView().findViewById(R.id.btn_ok).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        JsonNodeFactory factory = JsonNodeFactory.instance;
                        ObjectNode rootObject = factory.objectNode();
                        // route_id is 0 for a new route and RouteID for an existing one.
                        rootObject.put("route_id", RouteID);
                        // A route without a stored name gets "<day name> - <first> <last>" for
                        // type 1. For other types it gets the date tag formatted as dd.MM.yyyy in
                        // place of the day name. An existing route keeps RouteName.
                        rootObject.put("name", "".equals(RouteName) ? ((long) ((SpinnerItem) sp_route_type.getSelectedItem()).getId() == 1 ? ((SpinnerItem) sp_day.getSelectedItem()).getName() : df.format(lit_date.getTag())) + " - " + optimus.getUser_2().first_name + " " + optimus.getUser_2().last_name : RouteName);
                        // Code and description are sent exactly as typed, including empty strings.
                        rootObject.put("code", txb_code.getText().toString());
                        rootObject.put("description", txb_description.getText().toString());

                        // route_type is fixed at 2. Date is always taken from the tag, so a daily
                        // route also carries the date shown when it was saved.
                        jsonNode.put("route_type", 2);
                        jsonNode.put("type", ((SpinnerItem) sp_route_type.getSelectedItem()).getId());
                        jsonNode.put("day", ((SpinnerItem) sp_day.getSelectedItem()).getId());
                        jsonNode.put("week_number", ((SpinnerItem) sp_week_number.getSelectedItem()).getId());
                        jsonNode.put("date", (Long) lit_date.getTag());
                        jsonNode.put("locked", false);

                        // The approval object is a placeholder with id 0 and name "-".
                        ObjectNode approvedByNode = factory.objectNode();
                        approvedByNode.put("id", 0);
                        approvedByNode.put("name", "-");
                        jsonNode.put("approved", approvedByNode);

                        // "users" is emptied and refilled with the current user only; it exists
                        // either from a caller's preset or from the setup branch that creates it.
                        ObjectNode userNode = factory.objectNode();
                        userNode.put("user_id", optimus.getUser_2().id);
                        userNode.put("name", optimus.getUser_2().first_name + " " + optimus.getUser_2().last_name);
                        ((ArrayNode) jsonNode.get("users")).removeAll();
                        ((ArrayNode) jsonNode.get("users")).add(userNode);

                        // With no stops nothing is posted, but the route fields written above
                        // remain in jsonNode.
                        if(jsonNode == null || jsonNode.get("nodes").size() == 0) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.route_has_no_stops), 2);
                            return;
                        }

                        // Only checked stops are kept, and "checked" is removed from each one
                        // kept. For example, 5 stops with 3 ticked give a "nodes" array of 3
                        // entries without the flag. This replaces the array in jsonNode before the
                        // post result is known.
                        ArrayNode nodes = factory.arrayNode();
                        for(int i = 0; i < jsonNode.get("nodes").size(); i++)
                            if(jsonNode.get("nodes").get(i).get("checked").asBoolean()) {
                                ((ObjectNode) jsonNode.get("nodes").get(i)).remove("checked");
                                nodes.add(jsonNode.get("nodes").get(i));
                            }
                        jsonNode.put("nodes", nodes);

                        rootObject.put("data", jsonNode);

                        // A result of 1 means saved, 0 means not saved, and any other value is
                        // shown as a failure.
                        int result = DL_Routes.POST_Route(rootObject);
                        // After any result other than 1, the list is redrawn from the reduced
                        // array. bindList sets "checked" back to true on stops that lack it, so
                        // only the stops that were ticked remain, all ticked again.
                        if(result != 1)
                            bindList();
                        if(result == 1) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.route_saved), 0);
                            // On success the calling routes list is refreshed and this screen is
                            // popped off the back stack at once.
                            if(fragment != null && fragment instanceof RoutesFragment)
                                ((RoutesFragment) fragment).bindData();
                            getActivity().getSupportFragmentManager().popBackStackImmediate();
                        } else if(result == 0)
                            Notifications.showNotification(getActivity(), "", getString(R.string.route_not_saved), 0);
                        else
                            Notifications.showNotification(getActivity(), "", getString(R.string.saving_failed), 1);

                    } catch (Exception ex) { optimus.AddError("RouteAddFragment btn_ok", ex.getMessage(), ex); }
                }
            });

            getView().findViewById(R.id.btn_map).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_map).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The map needs at least one stop; an empty list only shows a notice.
                        if(jsonNode.get("nodes").size() == 0) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.route_has_no_stops), 0);
                            return;
                        }

                        RouteMapFragment rmf = RouteMapFragment.newInstance();
                        // The map receives the nodes array held by jsonNode itself, so both share
                        // the same stop objects.
                        rmf.nodes = (ArrayNode) jsonNode.get("nodes");
                        rmf.show(getFragmentManager(), "routeAddFragment");
                    } catch (Exception ex) { optimus.AddError("RouteAddFragment btn_map", ex.getMessage(), ex); }
                }
            });

            getView().findViewById(R.id.btn_filter).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_filter).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The filter button switches the screen to a date route: the date row is
                        // shown and route type position 1 (id 2) is selected. If the type listener
                        // is already attached, this also resets week number and city.
                        getView().findViewById(R.id.ll_date).setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.ll_day).setVisibility(View.GONE);

                        sp_route_type.setSelection(1);

                        // An empty list loads the planned route for the chosen date at once.
                        // Otherwise the user must confirm, and that reload sends the chosen date and
                        // replaces the whole list.
                        if(jsonNode.get("nodes").size() == 0) {
                            new AsyncTask<Void, Void, JsonNode>() {

                                // This request is built in onPreExecute, on the main thread, from
                                // the date tag at that moment.
                                JSONObject jsonResult = new JSONObject();

                                @Override
                                protected void onPreExecute() {
                                    Notifications.showLoading(getActivity());
                                    try {
                                        // Account and user ids are each sent twice, under plain
                                        // and _MB keys.
                                        jsonResult.put("AccountID", optimus.getUser_2().account_id);
                                        jsonResult.put("AccountID_MB", optimus.getUser_2().account_id);
                                        jsonResult.put("UserID", optimus.getUser_2().id);
                                        jsonResult.put("UserID_MB", optimus.getUser_2().id);
                                        jsonResult.put("DOE", ((Long) lit_date.getTag()).longValue());
                                        // "item" is sent as the text "{}", not as a nested object.
                                        jsonResult.put("item", new JSONObject().toString());
                                    } catch (JSONException e) { optimus.AddError("RoutesFragment", e.getMessage(), e); }
                                }

                                @Override
                                protected JsonNode doInBackground(Void... params) {
                                    try {
                                        // The body is posted to routes/GET_Route_Planed and the
                                        // reply is parsed as a Jackson tree. Any failure is logged
                                        // and null is returned.
                                        String content = new CustomHttpClient().post(optimus.URL + "routes/GET_Route_Planed", jsonResult.toString());
                                        return new ObjectMapper().readTree(content);
                                    } catch (Exception ex) { optimus.AddError("RoutesFragment", ex.getMessage(), ex); }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(JsonNode jsonNode) {
                                    try {
                                        // A null reply leaves the current stops untouched;
                                        // bindList still runs and the loading indicator is still
                                        // hidden.
                                        if(jsonNode != null) {
                                            ((ArrayNode) RouteAddFragment.this.jsonNode.get("nodes")).removeAll();

                                            // Each row of "obj" becomes a stop: c0 is the delivery
                                            // place, c1 the client, c2 the name, c3 and c4 the
                                            // coordinates read as longs, c8 the target, c9 the
                                            // activity, c10 the duration, c11 the note, c12 the
                                            // start time and c13 the last visit. Loaded stops
                                            // start unticked, so they must be ticked before save
                                            // keeps them.
                                            for(int i = 0; i < jsonNode.get("obj").size(); i++) {
                                                ObjectNode jsonData = JsonNodeFactory.instance.objectNode();
                                                jsonData.put("client_id", jsonNode.get("obj").get(i).get("c1").asLong());
                                                jsonData.put("delivery_place_id", jsonNode.get("obj").get(i).get("c0").asLong());
                                                jsonData.put("latitude", jsonNode.get("obj").get(i).get("c3").asLong());
                                                jsonData.put("longitude", jsonNode.get("obj").get(i).get("c4").asLong());
                                                jsonData.put("name", jsonNode.get("obj").get(i).get("c2").asText());
                                                jsonData.put("start_time", jsonNode.get("obj").get(i).get("c12").asLong());
                                                jsonData.put("note", jsonNode.get("obj").get(i).get("c11").asText());
                                                jsonData.put("duration", jsonNode.get("obj").get(i).get("c10").asLong());
                                                jsonData.put("activity_id", jsonNode.get("obj").get(i).get("c9").asLong());
                                                jsonData.put("target", jsonNode.get("obj").get(i).get("c8").asDouble());
                                                jsonData.put("checked", false);
                                                jsonData.put("last_visit_time", jsonNode.get("obj").get(i).get("c13").asLong());
                                                ((ArrayNode) RouteAddFragment.this.jsonNode.get("nodes")).add(jsonData);
                                            }
                                        }
                                        bindList();
                                    } catch (Exception e) { optimus.AddError("RoutesFragment", e.getMessage(), e); }
                                    Notifications.hideLoading(getActivity());
                                }

                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            // Replacing a non-empty list needs confirmation, shown as a
                            // full-screen dialog with a transparent background and no dimming.
                            final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                            dialog.setContentView(R.layout.dialog_confirm);
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                            ((TextView) dialog.findViewById(R.id.title)).setText(R.string.dialog_title_attention);
                            ((TextView) dialog.findViewById(R.id.text)).setText(R.string.route_load_planned_question);
                            dialog.findViewById(R.id.dialogButtonOK).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // The chosen date is read here on the main thread.
                                        final long doe = (Long) lit_date.getTag();
                                        // This request is built inside doInBackground, using the
                                        // date captured above.
                                        new AsyncTask<Void, Void, JsonNode>() {

                                            @Override
                                            protected void onPreExecute() {
                                                Notifications.showLoading(getActivity());
                                            }

                                            @Override
                                            protected JsonNode doInBackground(Void... params) {
                                                try {
                                                    JSONObject jsonResult = new JSONObject();
                                                    jsonResult.put("AccountID", optimus.getUser_2().account_id);
                                                    jsonResult.put("AccountID_MB", optimus.getUser_2().account_id);
                                                    jsonResult.put("UserID", optimus.getUser_2().id);
                                                    jsonResult.put("UserID_MB", optimus.getUser_2().id);
                                                    // The chosen date is sent as DOE.
                                                    jsonResult.put("DOE", doe);
                                                    jsonResult.put("item", new JSONObject().toString());

                                                    String content = new CustomHttpClient().post(optimus.URL + "routes/GET_Route_Planed", jsonResult.toString());
                                                    return new ObjectMapper().readTree(content);
                                                } catch (Exception ex) { optimus.AddError("RoutesFragment", ex.getMessage(), ex); }
                                                return null;
                                            }

                                            @Override
                                            protected void onPostExecute(JsonNode jsonNode) {
                                                try {
                                                    if(jsonNode != null) {
                                                        ((ArrayNode) RouteAddFragment.this.jsonNode.get("nodes")).removeAll();

                                                        // The mapping matches the direct load except that
                                                        // c13 is not copied, so these stops have no
                                                        // last_visit_time and bindList adds no last-visit
                                                        // line for them.
                                                        for(int i = 0; i < jsonNode.get("obj").size(); i++) {
                                                            ObjectNode jsonData = JsonNodeFactory.instance.objectNode();
                                                            jsonData.put("client_id", jsonNode.get("obj").get(i).get("c1").asLong());
                                                            jsonData.put("delivery_place_id", jsonNode.get("obj").get(i).get("c0").asLong());
                                                            jsonData.put("latitude", jsonNode.get("obj").get(i).get("c3").asLong());
                                                            jsonData.put("longitude", jsonNode.get("obj").get(i).get("c4").asLong());
                                                            jsonData.put("name", jsonNode.get("obj").get(i).get("c2").asText());
                                                            jsonData.put("start_time", jsonNode.get("obj").get(i).get("c12").asLong());
                                                            jsonData.put("note", jsonNode.get("obj").get(i).get("c11").asText());
                                                            jsonData.put("duration", jsonNode.get("obj").get(i).get("c10").asLong());
                                                            jsonData.put("activity_id", jsonNode.get("obj").get(i).get("c9").asLong());
                                                            jsonData.put("target", jsonNode.get("obj").get(i).get("c8").asDouble());
                                                            jsonData.put("checked", false);
                                                            ((ArrayNode) RouteAddFragment.this.jsonNode.get("nodes")).add(jsonData);
                                                        }
                                                    }
                                                    bindList();
                                                } catch (Exception e) { optimus.AddError("RoutesFragment", e.getMessage(), e); }
                                                Notifications.hideLoading(getActivity());
                                            }
                                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } catch (Exception ex) { optimus.AddError("RouteViewFragment", ex.getMessage(), ex); }
                                    // The dialog is dismissed even when starting the task threw.
                                    dialog.dismiss();
                                }
                            });
                            dialog.findViewById(R.id.dialogButtonCANCEL).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) { dialog.dismiss(); }
                            });
                            dialog.show();
                        }

                    } catch (Exception ex) { optimus.AddError("RouteAddFragment btn_filter", ex.getMessage(), ex); }
                }
            });

            getView().findViewById(R.id.btn_filter_2).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_filter_2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Optimizing needs at least one stop.
                        if(jsonNode.get("nodes").size() == 0) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.route_has_no_stops), 0);
                            return;
                        }

                        // Every stop, ticked or not, must have a non-zero latitude and longitude.
                        // The name of the first stop that fails replaces #LOCATION# in the
                        // message.
                        for(int i = 0; i < jsonNode.get("nodes").size(); i++)
                            if(jsonNode.get("nodes").get(i).get("latitude").asDouble() == 0 || jsonNode.get("nodes").get(i).get("longitude").asDouble() == 0) {
                                Notifications.showNotification(getActivity(), "", getString(R.string.route_stop_without_coordinates).replace("#LOCATION#", jsonNode.get("nodes").get(i).get("name").asText()), 0);
                                return;
                            }

                        // Optimizing rewrites the whole list, so it asks for confirmation first.
                        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        dialog.setContentView(R.layout.dialog_confirm);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        ((TextView) dialog.findViewById(R.id.title)).setText(R.string.dialog_title_attention);
                        ((TextView) dialog.findViewById(R.id.text)).setText(R.string.route_optimize_question);
                        dialog.findViewById(R.id.dialogButtonOK).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    new AsyncTask<Void, Void, JsonNode>() {

                                        @Override
                                        protected void onPreExecute() {
                                            Notifications.showLoading(getActivity());
                                        }

                                        @Override
                                        protected JsonNode doInBackground(Void... params) {
                                            try {
                                                JSONObject jsonResult = new JSONObject();
                                                jsonResult.put("AccountID", optimus.getUser_2().account_id);
                                                jsonResult.put("AccountID_MB", optimus.getUser_2().account_id);
                                                jsonResult.put("UserID", optimus.getUser_2().id);
                                                jsonResult.put("UserID_MB", optimus.getUser_2().id);
                                                // DOE is 0 here. "item" carries the whole route
                                                // object as text, including every stop with its
                                                // checked flag, plus users and hosts.
                                                jsonResult.put("DOE", 0);
                                                jsonResult.put("item", jsonNode.toString());

                                                // The route object is posted to
                                                // routes/GET_Route_Optimized, and its reply uses
                                                // named fields rather than c-numbered columns.
                                                String content = new CustomHttpClient().post(optimus.URL + "routes/GET_Route_Optimized", jsonResult.toString());
                                                return new ObjectMapper().readTree(content);
                                            } catch (Exception ex) { optimus.AddError("RoutesFragment", ex.getMessage(), ex); }
                                            return null;
                                        }

                                        @Override
                                        protected void onPostExecute(JsonNode jsonNode) {
                                            try {
                                                // The returned stops replace the current ones, each
                                                // marked checked and with coordinates read as longs;
                                                // no last_visit_time is copied.
                                                if(jsonNode != null) {
                                                    ((ArrayNode) RouteAddFragment.this.jsonNode.get("nodes")).removeAll();

                                                    for(int i = 0; i < jsonNode.get("obj").size(); i++) {
                                                        ObjectNode jsonData = JsonNodeFactory.instance.objectNode();
                                                        jsonData.put("client_id", jsonNode.get("obj").get(i).get("client_id").asLong());
                                                        jsonData.put("delivery_place_id", jsonNode.get("obj").get(i).get("delivery_place_id").asLong());
                                                        jsonData.put("latitude", jsonNode.get("obj").get(i).get("latitude").asLong());
                                                        jsonData.put("longitude", jsonNode.get("obj").get(i).get("longitude").asLong());
                                                        jsonData.put("name", jsonNode.get("obj").get(i).get("name").asText());
                                                        jsonData.put("start_time", jsonNode.get("obj").get(i).get("start_time").asLong());
                                                        jsonData.put("note", jsonNode.get("obj").get(i).get("note").asText());
                                                        jsonData.put("duration", jsonNode.get("obj").get(i).get("duration").asLong());
                                                        jsonData.put("activity_id", jsonNode.get("obj").get(i).get("activity_id").asLong());
                                                        jsonData.put("target", jsonNode.get("obj").get(i).get("target").asDouble());
                                                        jsonData.put("checked", true);
                                                        ((ArrayNode) RouteAddFragment.this.jsonNode.get("nodes")).add(jsonData);
                                                    }
                                                }
                                                // bindList sorts by start_time, so the shown order
                                                // follows the returned start times and not the order
                                                // of the reply array.
                                                bindList();
                                            } catch (Exception e) { optimus.AddError("RoutesFragment", e.getMessage(), e); }
                                            Notifications.hideLoading(getActivity());
                                        }
                                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } catch (Exception ex) { optimus.AddError("RouteViewFragment", ex.getMessage(), ex); }
                                dialog.dismiss();
                            }
                        });
                        dialog.findViewById(R.id.dialogButtonCANCEL).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) { dialog.dismiss(); }
                        });
                        dialog.show();

                    } catch (Exception ex) { optimus.AddError("RouteAddFragment btn_filter_2", ex.getMessage(), ex); }
                }
            });

            // A jsonNode preset by the caller must carry "nodes", "users", "type", "date" and
            // "day". The date text and tag are both set from it here.
            if(jsonNode.has("nodes")) {
                // Type 1 selects route type position 0 and shows the weekday row; any other type
                // selects position 1 and shows the date row.
                if(jsonNode.get("type").asInt() == 1) {
                    getView().findViewById(R.id.ll_date).setVisibility(View.GONE);
                    getView().findViewById(R.id.ll_day).setVisibility(View.VISIBLE);
                    sp_route_type.setSelection(0);
                } else {
                    getView().findViewById(R.id.ll_date).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.ll_day).setVisibility(View.GONE);
                    sp_route_type.setSelection(1);
                }
                lit_date.setText(df.format(jsonNode.get("date").asLong()));
                lit_date.setTag(jsonNode.get("date").asLong());
                // The weekday is matched by id, not by position, because Sunday has id 0 but sits
                // at position 6.
                for(int i = 0; i < day_items.size(); i++)
                    if(day_items.get(i).getId() == jsonNode.get("day").asInt()) {
                        sp_day.setSelection(i);
                        break;
                    }
            } else {
                // For a fresh route, empty "nodes", "users" and "hosts" arrays are created. The
                // handlers and bindList read "nodes" without a presence check, and OK clears
                // "users".
                jsonNode.put("nodes", JsonNodeFactory.instance.arrayNode());
                jsonNode.put("users", JsonNodeFactory.instance.arrayNode());
                jsonNode.put("hosts", JsonNodeFactory.instance.arrayNode());
            }

            if(RouteID > 0) {
                // The stored row supplies name, code, description and a "data" JSON holding type,
                // date, day and week number. The stops shown still come from the jsonNode field;
                // the stored stop list is not copied in here.
                Cursor c = DL_Routes.GET_Route_ByID(RouteID);
                // Setting RouteName makes OK send the stored name instead of building one.
                RouteName = c.getString(c.getColumnIndex("name"));

                ObjectNode jsonData = (ObjectNode) new ObjectMapper().readTree(c.getString(c.getColumnIndex("data")));

                if(jsonData.get("type").asInt() == 1) {
                    getView().findViewById(R.id.ll_date).setVisibility(View.GONE);
                    getView().findViewById(R.id.ll_day).setVisibility(View.VISIBLE);
                    sp_route_type.setSelection(0);
                } else {
                    getView().findViewById(R.id.ll_date).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.ll_day).setVisibility(View.GONE);
                    sp_route_type.setSelection(1);
                }

                lit_date.setText(df.format(jsonData.get("date").asLong()));
                lit_date.setTag(jsonData.get("date").asLong());
                txb_code.setText(c.getString(c.getColumnIndex("code")));
                txb_description.setText(c.getString(c.getColumnIndex("description")));

                // Day and week number are located by id among the spinner items. A route stored
                // without "week_number" selects the entry with id 0.
                for(int i = 0; i < sp_day.getCount(); i++)
                    if(((SpinnerItem) sp_day.getItemAtPosition(i)).getId() == jsonData.get("day").asLong()) { sp_day.setSelection(i); break; }
                for(int i = 0; i < sp_week_number.getCount(); i++)
                    if(((SpinnerItem) sp_week_number.getItemAtPosition(i)).getId() == ((jsonData.has("week_number") ? jsonData.get("week_number").asLong() : 0))) { sp_week_number.setSelection(i); break; }

                c.close();
            }

            // First draw of the stops, after any preset or stored route has been applied.
            bindList();
            // getDialog is non-null only when the fragment is shown as a dialog; in that case the
            // soft keyboard is kept hidden.
            if(getDialog() != null)
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch (Exception ex) { optimus.AddError("RouteAddFragment onViewCreated", ex.getMessage(), ex); }
    }

    /**
     * Sorts the stops by start time, writes them back in that order, fills in missing "checked"
     * flags and rebuilds every row with its click and long-click handlers. All edits call it
     * again, so the row tags always match array indexes.
     */
    private void bindList() {
        try {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            ll_container.removeAllViews();

            List<ObjectNode> view = new ArrayList<>();
            for(int i = 0; i < jsonNode.get("nodes").size(); i++)
                view.add((ObjectNode) jsonNode.get("nodes").get(i));
            // Stops are ordered by the decimal text of start_time. Values with the same number of
            // digits, such as 13-digit epoch milliseconds, sort numerically, while "900000" would
            // sort after "1800000". If a lookup throws, any value not yet read stays an empty
            // string.
            Collections.sort(view, new Comparator<ObjectNode>() {
                @Override
                public int compare(ObjectNode a, ObjectNode b) {
                    String valA = "";
                    String valB = "";
                    try {
                        valA = a.get("start_time").asText();
                        valB = b.get("start_time").asText();
                    } catch (Exception ex) {  }
                    return valA.compareTo(valB);
                }
            });

            ((ArrayNode) jsonNode.get("nodes")).removeAll();

            for(int i = 0; i < view.size(); i++) {
                // Stops without a flag become checked. An explicit false from a server load is
                // kept.
                if(view.get(i).get("checked") == null) view.get(i).put("checked", true);
                ((ArrayNode) jsonNode.get("nodes")).add(view.get(i));
            }

            for(int i = 0; i < jsonNode.get("nodes").size(); i++) {
                View v = layoutInflater.inflate(R.layout.item_route_stop, ll_container, false);
                v.findViewById(R.id.cb_check).setVisibility(View.VISIBLE);

                ((CheckBox) v.findViewById(R.id.cb_check)).setChecked(jsonNode.get("nodes").get(i).get("checked").asBoolean());
                ((TextView) v.findViewById(R.id.lit_text)).setText(jsonNode.get("nodes").get(i).get("name").asText());
                ((TextView) v.findViewById(R.id.lit_sub_text)).setText(jsonNode.get("nodes").get(i).get("note").asText());
                ((TextView) v.findViewById(R.id.lit_sup_text)).setText(getString(R.string.route_stop_target) + " " + Common.GenerateFormat(jsonNode.get("nodes").get(i).get("target").asDouble()));
                ((TextView) v.findViewById(R.id.lit_total)).setText(tf.format(jsonNode.get("nodes").get(i).get("start_time").asLong()));
                ((TextView) v.findViewById(R.id.lit_sup_total)).setText(Common.convertDurationtoString(jsonNode.get("nodes").get(i).get("duration").asLong()));

                // The name is green when both coordinates are non-zero and red otherwise; this is
                // the same test that optimization requires of every stop.
                if(jsonNode.get("nodes").get(i).get("latitude").asDouble() != 0 && jsonNode.get("nodes").get(i).get("longitude").asDouble() != 0)
                    ((TextView) v.findViewById(R.id.lit_text)).setTextColor(getResources().getColor(R.color.status_green));
                else
                    ((TextView) v.findViewById(R.id.lit_text)).setTextColor(getResources().getColor(R.color.status_red));

                // The last visit is appended only when it is present and above 1000 ms, so the 0
                // placeholder used for new stops adds nothing.
                if(jsonNode.get("nodes").get(i).get("last_visit_time") != null && jsonNode.get("nodes").get(i).get("last_visit_time").asLong() > 1000l)
                    ((TextView) v.findViewById(R.id.lit_sub_text)).append(getString(R.string.route_last_visit) + ": " + dtf.format(jsonNode.get("nodes").get(i).get("last_visit_time").asLong()));

                // The tag stores the array index that both handlers use to find this row's stop.
                v.setTag(i);
                v.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        try {
                            final int position = (int) v.getTag();
                            final Dialog dialogNode = new Dialog(getActivity());
                            dialogNode.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialogNode.setContentView(R.layout.dialog_route_stop);
                            dialogNode.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                            final TextView lit_time = dialogNode.findViewById(R.id.lit_time);
                            final EditText txb_note = dialogNode.findViewById(R.id.txb_note);
                            final EditText txb_target = dialogNode.findViewById(R.id.txb_target);
                            final EditText txb_duration = dialogNode.findViewById(R.id.txb_duration);
                            final Spinner sp_action_reason = dialogNode.findViewById(R.id.sp_action_reason);
                            // Reason ids 0 to 3 are stored as activity_id; 0 is a plain visit.
                            final SpinnerItem action_reasons[] = {
                                    new SpinnerItem(0l, getString(R.string.title_visit)),
                                    new SpinnerItem(1l, getString(R.string.route_reason_sales)),
                                    new SpinnerItem(2l, getString(R.string.route_reason_warehouse)),
                                    new SpinnerItem(3l, getString(R.string.route_reason_payment_collection))
                            };
                            sp_action_reason.setAdapter(new SpinnerAdapter(getActivity(), R.layout.spinner_simple_item, action_reasons));

                            // The stop object comes straight from the array, so the OK handler
                            // below edits it in place.
                            ObjectNode jsonData = (ObjectNode) jsonNode.get("nodes").get(position);

                            lit_time.setTag(jsonData.get("start_time").asLong());
                            lit_time.setText(tf.format(jsonData.get("start_time").asLong()));
                            // Seconds are shown as whole minutes using integer division: 300
                            // becomes "5" and 90 becomes "1".
                            txb_duration.setText(jsonData.get("duration").asInt()/60 + "");
                            txb_target.setText(jsonData.get("target").asText());
                            txb_note.setText(jsonData.get("note").asText());

                            // The reason whose id equals activity_id is selected; if none matches,
                            // position 0 stays selected.
                            for(int i = 0; i < 4; i++)
                                if(action_reasons[i].getId() == jsonData.get("activity_id").asLong()) {
                                    sp_action_reason.setSelection(i);
                                    break;
                                }

                            lit_time.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The picker opens at the stop's current hour and minute, read
                                    // from the time tag.
                                    calendar.setTimeInMillis((long) v.getTag());
                                    TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
                                            new TimePickerDialog.OnTimeSetListener() {
                                                @Override
                                                public void onTimeSet(TimePickerDialog view, int hour, int minute, int second) {
                                                    // The chosen time is placed on the route date taken
                                                    // from lit_date's tag, with seconds cleared. A date
                                                    // tag at midnight plus 09:30 gives 09:30 on that
                                                    // day, even if the stop was loaded for another day.
                                                    calendar.setTimeInMillis((long) lit_date.getTag());
                                                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                                                    calendar.set(Calendar.MINUTE, minute);
                                                    calendar.set(Calendar.SECOND, 0);
                                                    lit_time.setText(tf.format(calendar.getTimeInMillis()));
                                                    lit_time.setTag(calendar.getTimeInMillis());
                                                }
                                            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true
                                    );
                                    timePickerDialog.show(getFragmentManager(), "");
                                }
                            });

                            // The average target from orders for this client and delivery place
                            // replaces the stored target in the field whenever it is above zero.
                            double target = DL_Orders.GET_Average_Target(jsonData.get("client_id").asLong(), jsonData.get("delivery_place_id").asLong());
                            if(target > 0)
                                txb_target.setText(Common.GenerateFormat(target));

                            dialogNode.findViewById(R.id.btn_ok).setVisibility(View.VISIBLE);
                            dialogNode.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        ObjectNode jsonData = (ObjectNode) jsonNode.get("nodes").get(position);
                                        jsonData.put("start_time", (long) lit_time.getTag());
                                        jsonData.put("note", txb_note.getText().toString());
                                        jsonData.put("activity_id", ((SpinnerItem) sp_action_reason.getSelectedItem()).getId());
                                        // A comma is accepted as the decimal mark, so "12,5" is
                                        // stored as 12.5. An empty or non-numeric field throws,
                                        // and the error is logged with the dialog left open.
                                        jsonData.put("target", Double.parseDouble(txb_target.getText().toString().replace(",", ".")));
                                        // Minutes are stored as seconds: "10" becomes 600.
                                        jsonData.put("duration", Integer.parseInt(txb_duration.getText().toString()) * 60);
                                        ((ArrayNode) jsonNode.get("nodes")).set(position, jsonData);

                                        // Redrawing sorts the list again, so a stop whose time
                                        // changed may move to another row.
                                        bindList();
                                        dialogNode.dismiss();
                                    } catch (Exception ex) { optimus.AddError("RouteAddFragment bindList btn_ok", ex.getMessage(), ex); }
                                }
                            });

                            dialogNode.findViewById(R.id.btn_delete).setVisibility(View.VISIBLE);
                            dialogNode.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                                        dialog.setContentView(R.layout.dialog_confirm);
                                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                                        ((TextView) dialog.findViewById(R.id.title)).setText(R.string.dialog_title_attention);
                                        ((TextView) dialog.findViewById(R.id.text)).setText(R.string.dialog_text_are_you_sure);
                                        dialog.findViewById(R.id.dialogButtonOK).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                try {
                                                    ((ArrayNode) jsonNode.get("nodes")).remove(position);
                                                    bindList();

                                                    dialog.dismiss();
                                                    dialogNode.dismiss();
                                                } catch (Exception ex) {  optimus.AddError("OrderAdapter", ex.getMessage(), ex); }
                                                // The confirmation closes even when the removal
                                                // threw; the edit dialog then stays open.
                                                dialog.dismiss();
                                            }
                                        });
                                        dialog.findViewById(R.id.dialogButtonCANCEL).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) { dialog.dismiss(); }
                                        });
                                        dialog.show();
                                    } catch (Exception ex) { optimus.AddError("RouteAddFragment bindList btn_delete onClick", ex.getMessage(), ex); }
                                }
                            });

                            dialogNode.show();
                        } catch (Exception ex) { optimus.AddError("RouteAddFragment bindList btn_delete", ex.getMessage(), ex); }
                        // Returning true consumes the long press, so the tap handler does not also
                        // toggle the stop.
                        return true;
                    }
                });
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // A tap flips this row's checkbox and stores the new state in the
                            // stop. Nothing is redrawn, so the order stays as it is.
                            int position = (int) v.getTag();

                            ((CheckBox) v.findViewById(R.id.cb_check)).setChecked(!((CheckBox) v.findViewById(R.id.cb_check)).isChecked());

                            ObjectNode jsonData = (ObjectNode) jsonNode.get("nodes").get(position);
                            jsonData.put("checked", ((CheckBox) v.findViewById(R.id.cb_check)).isChecked());
                            ((ArrayNode) jsonNode.get("nodes")).set(position, jsonData);

                        } catch (Exception ex) { optimus.AddError("RouteAddFragment bindList v.setOnClickListener", ex.getMessage(), ex); }
                    }
                });

                // Each stop adds two views to the container: its row and a separator.
                ll_container.addView(v);
                ll_container.addView(layoutInflater.inflate(R.layout.row_separator, ll_container, false));
            }
        } catch (Exception ex) {  optimus.AddError("RouteAddFragment bindList", ex.getMessage(), ex); }
    }

    /**
     * Reloads the objects spinner from the current direction and city filters, and re-arms the
     * listener that turns a chosen object into a new stop.
     */
    private void bind_objects() {
        try {
            // The listener is removed while the adapter is swapped, so setting the adapter cannot
            // add a stop; it is attached again from a posted Runnable.
            sp_objects.setOnItemSelectedListener(null);

            object_items = new ArrayList<>();
            object_items.add(new SpinnerItem(0l, "-", ""));
            // The direction filter is 0 and the city filter is empty when those spinners have no
            // items yet, as on the first call from onViewCreated.
            Cursor c = DL_Clients.GET_ItemsForRouting("", sp_direction.getCount() > 0 ?  ((SpinnerItem) sp_direction.getSelectedItem()).getId() : 0l, sp_city.getCount() > 0 ? ((SpinnerItem) sp_city.getSelectedItem()).getName() : "");
            while (c.moveToNext())
                object_items.add(new SpinnerItem(c.getLong(c.getColumnIndex("delivery_place_id")), c.getString(c.getColumnIndex("name")).toUpperCase(), c.getString(c.getColumnIndex("code"))));
            c.close();
            adapter_objects = new SearchableSpinnerAdapter(getActivity(), object_items);

            sp_objects.setAdapter(adapter_objects);
            sp_objects.post(new Runnable() {
                @Override
                public void run() {
                    sp_objects.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                            try {
                                // Position 0 is the "-" placeholder and is ignored, which also
                                // makes the reset to 0 at the end of this handler add nothing.
                                if(sp_objects.getSelectedItemPosition() == 0) return;

                                long id_2 = ((SpinnerItem) sp_objects.getSelectedItem()).getId();

                                // A positive id is a delivery place. Any other id is a location
                                // whose id is the negated value, so -7 looks up location 7.
                                if(id_2 > 0) {
                                    DeliveryPlace obj = DL_Clients.GetByDeliveryPlaceID(id_2);
                                    if(obj != null) {
                                        ObjectNode jsonData = JsonNodeFactory.instance.objectNode();
                                        jsonData.put("client_id", obj.ClientID);
                                        jsonData.put("delivery_place_id", obj.DeliveryPlaceID);
                                        jsonData.put("latitude", obj.Latitude);
                                        jsonData.put("longitude", obj.Longitude);
                                        jsonData.put("name", obj.Name);
                                        // A new stop starts 15 minutes (900000 ms) after the last
                                        // stop in the array, so 08:00 gives 08:15. bindList keeps
                                        // the array sorted, so the last stop has the latest start
                                        // time; with no stops the current time is used.
                                        jsonData.put("start_time", jsonNode.get("nodes").size() > 0 ? jsonNode.get("nodes").get(jsonNode.get("nodes").size() - 1).get("start_time").asLong() + (15 * 60000) : System.currentTimeMillis());
                                        jsonData.put("note", "");
                                        // The default duration is 300 seconds, which the edit
                                        // dialog shows as 5 minutes.
                                        jsonData.put("duration", 300);
                                        jsonData.put("activity_id", 0);
                                        jsonData.put("target", 0);
                                        jsonData.put("checked", true);

                                        // The last visit defaults to 0 and is replaced by start_dt
                                        // from the first visit row returned, if any.
                                        jsonData.put("last_visit_time", 0);
                                        Cursor c = DL_Visits.GET("", obj.ClientID, obj.ClientID, 0l);
                                        if(c.moveToFirst())
                                            jsonData.put("last_visit_time", c.getLong(c.getColumnIndex("start_dt")));
                                        c.close();

                                        ((ArrayNode) jsonNode.get("nodes")).add(jsonData);

                                        bindList();
                                    }
                                } else {
                                    Location obj = DL_Clients.GET_Location_ByID(id_2 * -1);
                                    if(obj != null) {
                                        ObjectNode jsonData = JsonNodeFactory.instance.objectNode();
                                        jsonData.put("client_id", 0);
                                        // A location stop has client_id 0 and keeps its negated
                                        // location id in delivery_place_id, the same sign
                                        // convention the spinner uses.
                                        jsonData.put("delivery_place_id", obj.LocationID * -1);
                                        jsonData.put("latitude", obj.Latitude / 10000000);
                                        jsonData.put("longitude", obj.Longitude / 10000000);
                                        jsonData.put("name", obj.Name);
                                        jsonData.put("start_time", jsonNode.get("nodes").size() > 0 ? jsonNode.get("nodes").get(jsonNode.get("nodes").size() - 1).get("start_time").asLong() + (15 * 60000) : System.currentTimeMillis());
                                        jsonData.put("note", "");
                                        jsonData.put("duration", 300);
                                        jsonData.put("activity_id", 0);
                                        jsonData.put("target", 0);
                                        jsonData.put("checked", true);

                                        jsonData.put("last_visit_time", 0);
                                        // A location's visits are looked up with client 0 and the
                                        // location id.
                                        Cursor c = DL_Visits.GET("", 0l, obj.LocationID, 0l);
                                        if(c.moveToFirst())
                                            jsonData.put("last_visit_time", c.getLong(c.getColumnIndex("start_dt")));
                                        c.close();

                                        ((ArrayNode) jsonNode.get("nodes")).add(jsonData);

                                        bindList();
                                    }
                                }

                                // The spinner goes back to "-" so the same object can be chosen
                                // again and add another stop.
                                sp_objects.setSelection(0);
                            } catch (Exception ex) { optimus.AddError("RouteAddFragment bind_objects sp_objects.post", ex.getMessage(), ex); }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {}
                    });
                }
            });
        } catch (Exception ex) { optimus.AddError("RouteAddFragment bind_objects", ex.getMessage(), ex); }
    }
}
