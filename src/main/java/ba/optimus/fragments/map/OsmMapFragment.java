/*
 * Shows hosts, users and stored objects as markers on an osmdroid map, and can replay one host's
 * route history as an animated polyline. onViewCreated builds only the filter sections named in
 * the Integer list passed under "filters": 0 for hosts plus history, 1 for users and 2 for
 * objects. The filter button then clears the map and either starts the host and user polling
 * streams and places object markers, or requests one host's history. Polling results update or
 * create markers, add entries to map_items and refresh SearchViewAdapter, whose picks call
 * fit_to_resource. The busy flag, the three loading flags and init are shared by all of these
 * paths and decide when a poll is skipped, when the overlay hides and when fitBounds runs.
 */
package ba.optimus.fragments.map;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import ba.optimus.R;
import ba.optimus.data.DL_Clients;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.helpers.MultiSelectionSpinner;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.SpinnerAdapter;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;
import ba.optimus.helpers.spinners.SearchableSpinner;
import ba.optimus.helpers.spinners.SearchableSpinnerAdapter;

import br.com.zbra.androidlinq.Linq;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.Gson;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.bonuspack.utils.PolylineEncoder;
import org.osmdroid.config.Configuration;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.milestones.MilestoneLineDisplayer;
import org.osmdroid.views.overlay.milestones.MilestoneLister;
import org.osmdroid.views.overlay.milestones.MilestoneManager;
import org.osmdroid.views.overlay.milestones.MilestoneMeterDistanceSliceLister;

/**
 * Its state falls into three groups: filter selections, marker lists kept per source, and the
 * fields that drive the history animation. The filter button and the history dialog's save button
 * both clear all marker lists, selections and map_items in the same way before they load anything
 * new, so markers from an earlier filter never mix with new ones.
 */
public class OsmMapFragment extends BaseFragment {
    /**
     * Held per instance. onCreateView detaches it from its old parent before inflating a new
     * one.
     */
    private View view;

    /**
     * timer_1 holds the host-location stream started by getHosts and timer_2 the user-location
     * stream started by getUsers. Each is disposed and set to null before a new filter or history
     * request is applied and again in onDestroy, so no earlier poll keeps writing into freshly
     * cleared marker lists.
     */
    Disposable timer_1,timer_2;

    //region Filter Data
    ArrayList<Integer> filter_list;

    /**
     * Choices for the spinners. Index 0 of the host, host group, user, user group and object
     * arrays always carries id -1, which the filter button reads as "all". host_refresh_rate
     * instead holds polling periods in seconds, with the same number as its label.
     */
    SpinnerItem[] filter_hosts,filter_host_groups,host_refresh_rate;
    SpinnerItem[] filter_users, filter_user_groups,l_items,c_items, dp_items;
    /**
     * History host choices for the searchable spinner, starting with a "-" entry whose id is -1.
     * Unlike filter_hosts, the ids here are the host "id" field, not the imei, because
     * getHostHistory sends this value as host_id.
     */
    ArrayList<SpinnerItem> filter_hosts_history;

    /**
     * Request bodies for the polling calls: getHosts sends the first two as IMEI and GROUPS, and
     * getUsers sends the last two as USERS and GROUPS. After the filter button runs, at most one
     * array of each pair is non-empty, because choosing one radio button resets the other array to
     * empty.
     */
    JSONArray selected_hosts,selected_host_groups, selected_users, selected_user_groups;
    /**
     * Nodes picked from delivery_places, clients or locations by the filter button. getObjects
     * turns each one into a marker. It is emptied and refilled on every apply, so it only ever
     * reflects the current radio choice.
     */
    ArrayNode selected_objects;
    /**
     * Built from database cursors in getObjectsFilter, one node per row. Each node has option_id,
     * category, id, name, user_name, description, latitude and longitude. The field stays null
     * when its query returns no rows.
     */
    ArrayNode locations;
    /**
     * Search index behind the autocomplete box. Entries share the keys option_id, category, id,
     * name, user_name and description, and option_id tells fit_to_resource which marker list to
     * search: 55 hosts, 3 users, and 18, 38 or 31 for objects.
     */
    ArrayNode map_items;
    ArrayNode clients;
    ArrayNode delivery_places;
    //endregion

    //region Filter UI
    Boolean busy = false;
    /**
     * True from each filter apply until the first load that finishes with no loading flag set,
     * which then calls fitBounds and clears it. This way the map fits the data once per apply and
     * later poll refreshes keep the user's pan and zoom. busy above is set while a network
     * request's result is still being handled, and polling ticks that see it are dropped.
     */
    Boolean init = true;
    /**
     * Date and time labels of the history tab. Each label's contentDescription stores the chosen
     * instant as epoch milliseconds in a string; the visible text only formats it. Every reader
     * parses contentDescription, so both must be updated together.
     */
    TextView history_start_date, history_end_date, history_start_time, history_end_time;
    /**
     * Formats for day and 24-hour time. They use the device's default locale and time zone,
     * matching the Calendar instances that produce the stored milliseconds.
     */
    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
    SimpleDateFormat tf = new SimpleDateFormat("HH:mm");

    /**
     * Markers currently on the map, kept per source. Host and user markers are matched by snippet
     * (imei or user_id) when polls repeat, object markers by their id, and the history lists are
     * used for fitBounds and the show-stops setting.
     */
    ArrayList<Marker> host_markers =new ArrayList<>();
    ArrayList<Marker> user_markers = new ArrayList<>();
    ArrayList<Marker> object_markers = new ArrayList<>();
    ArrayList<Marker> history_stop_markers = new ArrayList<>();
    ArrayList<GeoPoint> history_points = new ArrayList<>();
    ArrayList<Polyline> history_polylines = new ArrayList<>();
    /**
     * Marker for the device's own location. It is set once in set_current_position when a fix is
     * available, and fitBounds includes it on the live tab.
     */
    Marker currentPosition = null;

    SearchViewAdapter searchViewAdapter;
    AutoCompleteTextView mSearchView;

    /**
     * The filter page, the map page and the progress overlay. Only one of the filter and map pages
     * is visible at a time. The overlay covers the map while loads run and is hidden once no
     * loading flag is left set.
     */
    RelativeLayout rl_filter_layout,rl_map_layout,rl_overlay;

    /**
     * Stay null unless the matching section was built from the "filters" argument. The filter
     * button uses null to skip sections the user never saw.
     */
    RadioGroup rg_hosts = null;
    RadioGroup rg_users = null;
    RadioGroup rg_objects = null;

    /**
     * Host chosen in the history spinner. The initial 0 means nothing was chosen, and the history
     * request is only sent when this is greater than 0.
     */
    Long selected_host = 0L;
    /**
     * Spinners of the filter sections; like the radio groups, each is looked up only when its
     * section is built.
     */
    Spinner sp_host_refresh_rate;
    MultiSelectionSpinner sp_host_filter;
    SearchableSpinner sp_host_history;
    MultiSelectionSpinner sp_user_filter;
    MultiSelectionSpinner sp_object_filter;
    /**
     * Each flag is true while its source is loading. The overlay hides and the one-time fitBounds
     * runs only when all three are false, whichever load finishes last.
     */
    Boolean host_loading = false;
    Boolean user_loading = false;
    Boolean object_loading = false;
    /**
     * Set once any filter or history request has been applied. Cancel and back then return to the
     * map page instead of leaving the fragment.
     */
    Boolean map_loaded = false;
    /**
     * Guards the host info dialog: set when a dialog opens and cleared by its dismiss listener or
     * close button, so a second tap while it is shown does nothing.
     */
    Boolean isHostMarkerClicked = false;

    /**
     * 0 while the live filter tab is selected and 1 for the history tab. Both the filter button
     * and fitBounds switch on it.
     */
    Integer tab_selected = 0;
    //endregion

    //region Map Data
    MapView mapView;
    //endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Detaches a previously inflated view from its parent; the field is then replaced by a
        // fresh inflation. If inflate throws, the old, now detached, view or null is returned.
        if (view != null) {
            // A view kept from an earlier creation may still be attached to its old container. It
            // must be detached before returning, because a view can have only one parent.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) parent.removeView(view);
        }
        try {
            view = inflater.inflate(R.layout.fragment_map, container, false);
        } catch (InflateException e) {
            optimus.AddError("OsmMapFragment onCreateView",e.getMessage(), e);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //Progress color
        ProgressBar progressBar = getView().findViewById(R.id.pb_progress);
        // setIndeterminateTintList exists only from API 21, so older devices keep the default
        // progress colour.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(getResources().getColor(R.color.background_color_blue)));
        }

        rl_filter_layout=(RelativeLayout)getView().findViewById(R.id.rl_filter_layout);
        rl_map_layout=(RelativeLayout)getView().findViewById(R.id.rl_map_layout);
        rl_overlay=(RelativeLayout)getView().findViewById(R.id.rl_overlay);

        // The fragment opens on the filter page. The map page and the overlay appear only after
        // the filter button is pressed.
        rl_filter_layout.setVisibility(View.VISIBLE);
        rl_map_layout.setVisibility(View.GONE);
        rl_overlay.setVisibility(View.GONE);
        getView().findViewById(R.id.rl_history).setVisibility(View.GONE);


        // Fresh empty selections, so the polling checks on length() work before any filter has
        // been applied.
        selected_hosts=new JSONArray();
        selected_host_groups=new JSONArray();
        selected_users=new JSONArray();
        selected_user_groups=new JSONArray();

        selected_objects= optimus.mapperTemp.createArrayNode();

        filter_list=new ArrayList<>();

        // An empty list means no section is built. In that case only the history tab and the map
        // controls stay usable.
        if(getArguments()!=null){filter_list=getArguments().getIntegerArrayList("filters");
        }

        // Builds each requested section. Value 0 also shows the history block and fills the
        // history host spinner; unknown values are ignored.
        for (Integer filter_select:filter_list) {
            switch (filter_select){
                case 0:
                    getView().findViewById(R.id.rl_history).setVisibility(View.VISIBLE);
                    getHostsFilter();
                    getHostsHistoryFilter();
                    break;
                case 1:
                    getUsersFilter();
                    break;
                case 2:
                    getObjectsFilter();
                    break;
            }
        }

        // osmdroid sends this value as the HTTP user agent when it downloads map tiles.
        Configuration.getInstance().setUserAgentValue("ba.optimus");

        // map_items must exist before the adapter is built, because the adapter and the polling
        // code share it through setItems.
        map_items = optimus.mapperTemp.createArrayNode();
        mSearchView = (AutoCompleteTextView) getView().findViewById(R.id.spn_search);
        searchViewAdapter=new SearchViewAdapter(getActivity(),map_items);
        mSearchView.setAdapter(searchViewAdapter);
        // Suggestions start at two typed characters, which matches the adapter's own filter. That
        // filter returns nothing for shorter input.
        mSearchView.setThreshold(2);

        mapView = getView().findViewById(R.id.mapview);
        Common.setMapParameters(mapView);

        // Runs after the map is configured, so the marker can be added to its overlays.
        set_current_position();

        //Tab menu
        getView().findViewById(R.id.tab_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Besides switching the visible content, tab_selected decides what the filter
                // button loads and what fitBounds measures.
                tab_selected = 0;
                set_tab_border(view);
                getView().findViewById(R.id.tab_history).setBackgroundResource(0);
                getView().findViewById(R.id.ll_filter_content).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.cl_history_content).setVisibility(View.GONE);
            }
        });

        // Selects history mode. It is also triggered from code after a history load, so that
        // tab_selected is 1 before fitBounds runs.
        getView().findViewById(R.id.tab_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tab_selected = 1;
                set_tab_border(view);
                getView().findViewById(R.id.tab_filter).setBackgroundResource(0);
                getView().findViewById(R.id.cl_history_content).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.ll_filter_content).setVisibility(View.GONE);
            }
        });

        getView().findViewById(R.id.btn_layers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The layer dialog is told which of the three sources were requested in "filters".
                Bundle bundle = new Bundle();
                bundle.putBoolean("isHostsSelected", filter_list.contains(0));
                bundle.putBoolean("isUsersSelected", filter_list.contains(1));
                bundle.putBoolean("isObjectsSelected", filter_list.contains(2));

                MapResourceFragment mapResourceFragment = new MapResourceFragment();
                mapResourceFragment.setArguments(bundle);
                mapResourceFragment.show(getActivity().getSupportFragmentManager(), "MapResource");
            }
        });

        // Applies the current tab. It stops both polls, removes every marker and polyline and
        // clears all lists and selections. It then rebuilds the selections from the spinners and
        // starts the loads, or requests history when the history tab is open.
        getView().findViewById(R.id.btn_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{

                    // Both streams must stop before the lists are cleared. Otherwise a poll
                    // already in flight could add markers for the old selection after the reset.
                    if (timer_1 != null && !timer_1.isDisposed()) {
                        timer_1.dispose();
                        timer_1=null;
                    }

                    if(timer_2!=null && !timer_2.isDisposed()){
                        timer_2.dispose();
                        timer_2=null;
                    }

                    // Overlays are removed one by one from the map before the lists are cleared.
                    // The lists are the only record of which overlays belong to which source, and
                    // the current-position marker is left in place.
                    for (Marker m : host_markers) {
                        mapView.getOverlays().remove(m);
                    }

                    for (Marker m : user_markers) {
                        mapView.getOverlays().remove(m);
                    }

                    for (Marker m : object_markers) {
                        mapView.getOverlays().remove(m);
                    }

                    for (Marker m : history_stop_markers) {
                        mapView.getOverlays().remove(m);
                    }

                    for (Polyline p : history_polylines) {
                        mapView.getOverlays().remove(p);
                    }

                    // init is set so that the first load of this apply fits the map, and
                    // map_loaded lets cancel and back return to the map from now on.
                    init=map_loaded=true;
                    map_items.removeAll();
                    host_markers.clear();
                    user_markers.clear();
                    object_markers.clear();
                    history_stop_markers.clear();
                    history_polylines.clear();
                    history_points.clear();

                    selected_hosts=new JSONArray();
                    selected_host_groups=new JSONArray();
                    selected_users=new JSONArray();
                    selected_user_groups=new JSONArray();

                    selected_objects=optimus.mapperTemp.createArrayNode();
                    mapView.invalidate();
                    // The overlay covers the map until the loads started below clear their loading
                    // flags.
                    rl_overlay.setVisibility(View.VISIBLE);
                    rl_map_layout.setVisibility(View.VISIBLE);
                    rl_filter_layout.setVisibility(View.GONE);

                    // Case 0 reads the live filters and starts the host and user polls and the
                    // object markers. Case 1 sends one history request for selected_host.
                    switch (tab_selected) {
                        case 0:
                            getView().findViewById(R.id.ll_legend).setVisibility(View.VISIBLE);
                            getView().findViewById(R.id.btn_current_position).setVisibility(View.VISIBLE);

                            getView().findViewById(R.id.btn_history_info).setVisibility(View.GONE);
                            getView().findViewById(R.id.btn_history_settings).setVisibility(View.GONE);

                            //region Hosts
                            if (rg_hosts != null) {
                                // The ids of the picked spinner items; for hosts these are imei
                                // values, because filter_hosts was built from "imei".
                                List<SpinnerItem> host_filter = sp_host_filter.getSelectedItems();
                                List<Long> selected_value = Linq.stream(host_filter).select(item -> item.getId()).toList();

                                if (rg_hosts.getCheckedRadioButtonId() == R.id.rb_host) {
                                    // Picking the "all" entry (id -1) or picking nothing both
                                    // select everything. For example, picks [-1, 5] still load all
                                    // hosts, not only host 5.
                                    if (selected_value.contains((long) -1) || selected_value.size() == 0) {

                                        // For "all", every imei in the shared host list is
                                        // gathered into a list, serialised with Gson and parsed
                                        // into a JSONArray.
                                        JsonNode jn_all_hosts = optimus.getUser_2().data.get("shared").get("hosts");
                                        selected_hosts = new JSONArray(new Gson().toJson(Linq.stream((ArrayNode) jn_all_hosts).select(item -> item.get("imei").asLong()).toList()));
                                    } else {
                                        selected_hosts = new JSONArray(new Gson().toJson(selected_value));
                                    }

                                    // Only one selection of the pair is sent, so choosing hosts
                                    // clears the group selection, and the group branch below does
                                    // the reverse.
                                    selected_host_groups = new JSONArray();
                                } else if (rg_hosts.getCheckedRadioButtonId() == R.id.rb_host_group) {
                                    if (selected_value.contains((long) -1) || selected_value.size() == 0) {

                                        JsonNode jn_all_groups = optimus.getUser_2().data.get("shared").get("groups");
                                        selected_host_groups = new JSONArray(new Gson().toJson(Linq.stream((ArrayNode) jn_all_groups).select(item -> item.get("id").asLong()).toList()));
                                    } else {
                                        selected_host_groups = new JSONArray(new Gson().toJson(selected_value));
                                    }

                                    selected_hosts = new JSONArray();
                                }
                            }
                            //endregion

                            //region Users
                            if (rg_users != null) {
                                // Same rule as for hosts: id -1 or an empty pick means every user,
                                // or every group when the group button is checked.
                                List<SpinnerItem> user_filter = sp_user_filter.getSelectedItems();
                                List<Long> selected_value = Linq.stream(user_filter).select(item -> item.getId()).toList();

                                if (rg_users.getCheckedRadioButtonId() == R.id.rb_user) {
                                    if (selected_value.contains((long) -1) || selected_value.size() == 0) {

                                        JsonNode jn_all_users = optimus.getUser_2().data.get("shared").get("user_list");
                                        // Entries of user_list are the user ids themselves, so
                                        // each node is read directly with asLong rather than
                                        // through an "id" field.
                                        selected_users = new JSONArray(new Gson().toJson(Linq.stream((ArrayNode) jn_all_users).select(item -> item.asLong()).toList()));
                                    } else {
                                        selected_users = new JSONArray(new Gson().toJson(selected_value));
                                    }

                                    selected_user_groups = new JSONArray();
                                }
                                else if (rg_users.getCheckedRadioButtonId() == R.id.rb_user_group) {
                                    if (selected_value.contains((long) -1) || selected_value.size() == 0) {

                                        JsonNode jn_all_groups_user = optimus.getUser_2().data.get("shared").get("groups");
                                        selected_user_groups = new JSONArray(new Gson().toJson(Linq.stream((ArrayNode) jn_all_groups_user).select(item -> item.get("id").asLong()).toList()));
                                    } else {
                                        selected_user_groups = new JSONArray(new Gson().toJson(selected_value));
                                    }

                                    selected_users = new JSONArray();
                                }
                            }
                            //endregion

                            //region Objects
                            if (rg_objects != null) {
                                // Objects are taken from the lists cached by getObjectsFilter, not
                                // requested from a server, so getObjects can place them at once.
                                List<SpinnerItem> object_filter = sp_object_filter.getSelectedItems();
                                List<Long> selected_value = Linq.stream(object_filter).select(item -> item.getId()).toList();

                                if (rg_objects.getCheckedRadioButtonId() == R.id.rb_dp) {
                                    // Cleared in each branch so that only the checked category's
                                    // nodes remain.
                                    selected_objects.removeAll();

                                    if (selected_value.contains((long) -1) || selected_value.size() == 0) {
                                        selected_objects.addAll(delivery_places);
                                    } else {
                                        for (int i = 0; i < selected_value.size(); i++) {
                                            int j = i;

                                            // The lookup runs once for each picked id, and j is
                                            // copied from i so the lambda can capture it. For
                                            // picks [12, 40], the delivery places with id 12 and
                                            // id 40 are added in that order.
                                            JsonNode filtered_delivery_places = Linq.stream(delivery_places).where(item -> item.get("id").asLong() == selected_value.get(j)).first();
                                            selected_objects.add(filtered_delivery_places);
                                        }
                                    }
                                } else if (rg_objects.getCheckedRadioButtonId() == R.id.rb_client) {
                                    selected_objects.removeAll();

                                    if (selected_value.contains((long) -1) || selected_value.size() == 0) {
                                        selected_objects.addAll(clients);
                                    } else {
                                        for (int i = 0; i < selected_value.size(); i++) {
                                            int j = i;

                                            JsonNode filtered_delivery_places = Linq.stream(clients).where(item -> item.get("id").asLong() == selected_value.get(j)).first();
                                            selected_objects.add(filtered_delivery_places);
                                        }
                                    }
                                } else if (rg_objects.getCheckedRadioButtonId() == R.id.rb_location) {
                                    selected_objects.removeAll();

                                    if (selected_value.contains((long) -1) || selected_value.size() == 0) {
                                        selected_objects.addAll(locations);
                                    } else {
                                        for (int i = 0; i < selected_value.size(); i++) {
                                            int j = i;

                                            JsonNode filtered_locations = Linq.stream(locations).where(item -> item.get("id").asLong() == selected_value.get(j)).first();
                                            selected_objects.add(filtered_locations);
                                        }
                                    }
                                }
                            }
                            //endregion

                            if (selected_hosts != null && selected_hosts.length() > 0)
                                getHosts(host_refresh_rate[sp_host_refresh_rate.getSelectedItemPosition()].getId());
                            else if (selected_host_groups != null && selected_host_groups.length() > 0) {
                                // Both host paths start the same poll. The period is read from the
                                // refresh spinner; for example position 2, the default, gives 30
                                // seconds.
                                getHosts(host_refresh_rate[sp_host_refresh_rate.getSelectedItemPosition()].getId());
                            }

                            // The user poll always uses a fixed 30-second period, and it starts
                            // only when one of its two arrays is non-empty.
                            if (selected_users != null && selected_users.length() > 0) {
                                getUsers();
                            } else if (selected_user_groups != null && selected_user_groups.length() > 0) {
                                getUsers();
                            }

                            // Objects are placed once here and are not polled again.
                            if (selected_objects != null && selected_objects.size() > 0) {
                                getObjects();
                            }
                            break;
                        case 1:
                            // History mode hides the live legend and position button and shows the
                            // route info and settings buttons. getHostHistory later replaces those
                            // buttons' handlers.
                            getView().findViewById(R.id.ll_legend).setVisibility(View.GONE);
                            getView().findViewById(R.id.btn_current_position).setVisibility(View.GONE);

                            getView().findViewById(R.id.btn_history_info).setVisibility(View.VISIBLE);
                            getView().findViewById(R.id.btn_history_settings).setVisibility(View.VISIBLE);

                            // With no host picked, nothing is requested and the overlay stays
                            // visible.
                            if (selected_host > 0) {
                                ObjectNode temp_jn = optimus.mapperTemp.createObjectNode();
                                temp_jn.put("host_id", selected_host);
                                // The four values are epoch milliseconds parsed from the labels'
                                // contentDescription. getHostHistory takes the day from each date
                                // value and the hour, minute and second from each time value.
                                temp_jn.put("start_date", Long.parseLong(history_start_date.getContentDescription().toString()));
                                temp_jn.put("end_date", Long.parseLong(history_end_date.getContentDescription().toString()));
                                temp_jn.put("start_time", Long.parseLong(history_start_time.getContentDescription().toString()));
                                temp_jn.put("end_time", Long.parseLong(history_end_time.getContentDescription().toString()));

                                getHostHistory(temp_jn);
                            }
                            break;
                    }
                } catch (Exception e) {
                    optimus.AddError("OsmMapFragment btn_filter",e.getMessage(), e);
                }
            }
        });

        // Before any apply there is no map to go back to, so cancel leaves the screen through the
        // activity's back handling.
        getView().findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (map_loaded) {
                        rl_filter_layout.setVisibility(View.GONE);
                        rl_map_layout.setVisibility(View.VISIBLE);
                        rl_overlay.setVisibility(View.GONE);
                    }
                    else { getActivity().onBackPressed(); }
                }catch (Exception e) {
                    optimus.AddError("OsmMapFragment btn_cancel onClickListener",e.getMessage(), e);
                }
            }
        });

        // Fits the current tab's content; see fitBounds for the bounds that are used.
        getView().findViewById(R.id.btn_fit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    fitBounds();
                } catch (Exception e) {
                    optimus.AddError("OsmMapFragment btn_fit.onClickListener",e.getMessage(), e);
                }
            }
        });

        getView().findViewById(R.id.btn_current_position).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    // A fix whose accuracy is 0 or less is ignored, and the map is left as it is.
                    if (optimus.get_current_location().getAccuracy() > 0) {
                        mapView.getController().setCenter(new GeoPoint(optimus.get_current_location().getLatitude(), optimus.get_current_location().getLongitude()));
                        // The map is centred first, and the zoom to level 20 follows one second
                        // later through a Handler on the main thread.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mapView.getController().setZoom(20);
                            }
                        }, 1000);
                    }
                } catch (Exception e) {
                    optimus.AddError("OsmMapFragment btn_current_position", e.getMessage(), e);
                }

            }
        });

        // Returns to the filter page without clearing the map, so cancel can come back to it.
        getView().findViewById(R.id.btn_ActionBar_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    rl_filter_layout.setVisibility(View.VISIBLE);
                    rl_map_layout.setVisibility(View.GONE);
                    rl_overlay.setVisibility(View.GONE);
                }catch (Exception e) {
                    optimus.AddError("OsmMapFragment btnFilterMenu onClickListener",e.getMessage(), e);
                }
            }
        });

        mSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    // The ViewHolder that the adapter stored as the row's tag holds the row's
                    // name, id and option_id. fit_to_resource needs the id and option_id to find
                    // the marker.
                    mSearchView.setText(((ViewHolder)view.getTag()).lit_text.getText().toString());
                    fit_to_resource(((ViewHolder)view.getTag()).ID, ((ViewHolder)view.getTag()).SecondID);

                } catch (Exception e) {
                    optimus.AddError("OsmMapFragment onItemClick", e.getMessage(), e);
                }
            }
        });

        // The overlay stays hidden here unless a loading flag left set by an earlier view of this
        // fragment is still true.
        if (!host_loading && !user_loading && !object_loading)
        {
            rl_overlay.setVisibility(View.GONE);
        }

        // Back first closes the filter page when a map has been loaded, and otherwise pops the
        // fragment back stack.
        callback=new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                try {
                    if (map_loaded && rl_filter_layout.getVisibility() == View.VISIBLE) {
                        rl_filter_layout.setVisibility(View.GONE);
                        rl_map_layout.setVisibility(View.VISIBLE);
                        rl_overlay.setVisibility(View.GONE);
                    } else {
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                } catch (Exception e) {
                    optimus.AddError("OsmMapFragment btn_cancel onClickListener",e.getMessage(), e);
                }
            }
        };

        // The callback is tied to the activity's lifecycle rather than the fragment's, so
        // onDestroy removes it explicitly.
        requireActivity().getOnBackPressedDispatcher().addCallback(getActivity(),callback);
    }

    /**
     * Builds the history section: a searchable host spinner, plus four date and time labels that
     * default to today from midnight until now. Each label opens a picker that writes the chosen
     * instant back into the label's contentDescription as milliseconds.
     */
    private void getHostsHistoryFilter() {
        try {
            sp_host_history = (SearchableSpinner) getView().findViewById(R.id.spn_host);
            filter_hosts_history = new ArrayList<>();
            // The leading "-" entry (id -1) is never stored in selected_host; see the listener
            // below.
            filter_hosts_history.add(new SpinnerItem((long) -1, "-"));

            //region Hosts
            if (optimus.getUser_2().data!=null && optimus.getUser_2().data.get("shared").has("hosts") && optimus.getUser_2().data.get("shared").get("hosts").size() > 0) {
                ArrayNode jn_all_hosts = (ArrayNode) optimus.getUser_2().data.get("shared").get("hosts");

                for (int i = 0; i < jn_all_hosts.size(); i++) {
                    // The label is the name, with " (description)" added unless the name already
                    // contains the trimmed description. "Van 2" with description "Van" stays "Van
                    // 2", "Van 2" with "North" becomes "Van 2 (North)", and an empty description
                    // adds nothing, because every string contains "".
                    SpinnerItem spo_host =
                            new SpinnerItem(jn_all_hosts.get(i).get("id").asLong(),
                                    jn_all_hosts.get(i).get("name").asText() +
                                            (jn_all_hosts.get(i).get("name").asText().contains(jn_all_hosts.get(i).get("description").asText().trim())? "" : " (" + jn_all_hosts.get(i).get("description").asText().trim() + ")"));

                    filter_hosts_history.add(spo_host);
                }
            }

            // The adapter gets the whole list, with the "-" entry at position 0.
            SearchableSpinnerAdapter spo_hosts = new SearchableSpinnerAdapter(getActivity(), filter_hosts_history);
            sp_host_history.setAdapter(spo_hosts);

            // The listener is attached in a posted runnable, so it is registered only after the
            // code now running on the main thread has finished.
            sp_host_history.post(new Runnable() {
                @Override
                public void run() {
                    sp_host_history.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Choosing "-" keeps the earlier selected_host, so switching back to
                            // "-" does not clear a host picked before.
                            if (((SpinnerItem) sp_host_history.getSelectedItem()).getId() != -1)
                                selected_host = ((SpinnerItem) sp_host_history.getSelectedItem()).getId();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }
            });
            //endregion

            //region Date & Time
            Calendar cal = Calendar.getInstance();
            // Today at 00:00:00 is the default start of the range. Milliseconds are not reset, so
            // they keep the current clock's value.
            cal.set(Calendar.HOUR_OF_DAY, 00);
            cal.set(Calendar.MINUTE, 00);
            cal.set(Calendar.SECOND, 00);

            // Date and time are separate labels, even though each stores a full timestamp. Only
            // the day of the date labels and the time of day of the time labels are used.
            history_start_date = (TextView) getView().findViewById(R.id.lit_start_date);
            history_end_date = (TextView) getView().findViewById(R.id.lit_end_date);
            history_start_time = (TextView) getView().findViewById(R.id.lit_start_time);
            history_end_time = (TextView) getView().findViewById(R.id.lit_end_time);

            // Both start labels get the same midnight instant, so the start date shows today and
            // the start time shows 00:00.
            history_start_date.setText(df.format(new Date(cal.getTimeInMillis())));
            history_start_date.setContentDescription(Long.toString(cal.getTimeInMillis()));
            history_start_time.setText(tf.format(new Date(cal.getTimeInMillis())));
            history_start_time.setContentDescription(Long.toString(cal.getTimeInMillis()));

            // The end labels are set to the current moment.
            cal.setTimeInMillis(Calendar.getInstance().getTimeInMillis());
            history_end_date.setText(df.format(new Date(cal.getTimeInMillis())));
            history_end_date.setContentDescription(Long.toString(cal.getTimeInMillis()));
            history_end_time.setText(tf.format(new Date(cal.getTimeInMillis())));
            history_end_time.setContentDescription(Long.toString(cal.getTimeInMillis()));


            // Opens a date picker seeded from the stored milliseconds, and stores the chosen day
            // at 00:00:00 of that day.
            history_start_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Calendar calendarTempo = Calendar.getInstance();
                    calendarTempo.setTimeInMillis(Long.parseLong(view.getContentDescription().toString()));
                    DatePickerDialog dpd = DatePickerDialog.newInstance(
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePickerDialog view, int year,
                                                      int monthOfYear, int dayOfMonth) {
                                    // set() leaves milliseconds alone, and only the calendar day
                                    // matters downstream, because the time comes from the time
                                    // label.
                                    calendarTempo.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                                    history_start_date.setContentDescription(Long.toString(calendarTempo.getTimeInMillis()));
                                    history_start_date.setText(df.format(calendarTempo.getTimeInMillis()));
                                }
                            },
                            calendarTempo.get(Calendar.YEAR),
                            calendarTempo.get(Calendar.MONTH),
                            calendarTempo.get(Calendar.DAY_OF_MONTH)
                    );
                    // Days after today cannot be chosen.
                    dpd.setMaxDate(Calendar.getInstance());
                    dpd.show(getFragmentManager(), "");
                }
            });

            history_end_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Calendar calendarTempo = Calendar.getInstance();
                    calendarTempo.setTimeInMillis(Long.parseLong(view.getContentDescription().toString()));
                    DatePickerDialog dpd = DatePickerDialog.newInstance(
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePickerDialog view, int year,
                                                      int monthOfYear, int dayOfMonth) {
                                    calendarTempo.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                                    history_end_date.setContentDescription(Long.toString(calendarTempo.getTimeInMillis()));
                                    history_end_date.setText(df.format(calendarTempo.getTimeInMillis()));
                                }
                            },
                            calendarTempo.get(Calendar.YEAR),
                            calendarTempo.get(Calendar.MONTH),
                            calendarTempo.get(Calendar.DAY_OF_MONTH)
                    );
                    dpd.setMaxDate(Calendar.getInstance());
                    dpd.show(getFragmentManager(), "");
                }
            });

            // The time picker opens at the stored hour and minute. The result keeps the day
            // already stored in the start-time label and replaces its hour and minute, with
            // seconds set to 0.
            history_start_time.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Calendar calendarTempo = Calendar.getInstance();
                    calendarTempo.setTimeInMillis(Long.parseLong(view.getContentDescription().toString()));
                    TimePickerDialog dpd = TimePickerDialog.newInstance(
                            new TimePickerDialog.OnTimeSetListener() {

                                @Override
                                public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                                    // Reloads this label's own stored instant before applying the
                                    // new hour and minute, so its day part is kept.
                                    calendarTempo.setTimeInMillis(Long.parseLong(history_start_time.getContentDescription().toString()));
                                    calendarTempo.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                    calendarTempo.set(Calendar.MINUTE, minute);
                                    calendarTempo.set(Calendar.SECOND, 0);
                                    history_start_time.setText(tf.format(calendarTempo.getTimeInMillis()));
                                    history_start_time.setContentDescription(Long.toString(calendarTempo.getTimeInMillis()));
                                }
                            },
                            calendarTempo.get(Calendar.HOUR_OF_DAY),
                            calendarTempo.get(Calendar.MINUTE),
                            true
                    );

                    Calendar currentTimeTempo = Calendar.getInstance();
                    Calendar calendarTime2 = Calendar.getInstance();
                    calendarTime2.setTimeInMillis(Long.parseLong(history_start_date.getContentDescription().toString()));

                    // For today's date the time cannot be later than now
                    if (currentTimeTempo.get(Calendar.DAY_OF_YEAR) == calendarTime2.get(Calendar.DAY_OF_YEAR)) {
                        dpd.setMaxTime(new Timepoint(currentTimeTempo.get(Calendar.HOUR_OF_DAY), currentTimeTempo.get(Calendar.MINUTE), currentTimeTempo.get(Calendar.SECOND)));
                    }
                    dpd.show(getFragmentManager(), "");
                }
            });

            // Works like the start-time picker, but reads and writes the end-time label and checks
            // the end date against today.
            history_end_time.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Calendar calendarTempo = Calendar.getInstance();
                    calendarTempo.setTimeInMillis(Long.parseLong(view.getContentDescription().toString()));
                    TimePickerDialog dpd = TimePickerDialog.newInstance(
                            new TimePickerDialog.OnTimeSetListener() {

                                @Override
                                public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                                    calendarTempo.setTimeInMillis(Long.parseLong(history_end_time.getContentDescription().toString()));
                                    calendarTempo.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                    calendarTempo.set(Calendar.MINUTE, minute);
                                    calendarTempo.set(Calendar.SECOND, 0);
                                    history_end_time.setText(tf.format(calendarTempo.getTimeInMillis()));
                                    history_end_time.setContentDescription(Long.toString(calendarTempo.getTimeInMillis()));
                                }
                            },
                            calendarTempo.get(Calendar.HOUR_OF_DAY),
                            calendarTempo.get(Calendar.MINUTE),
                            true
                    );

                    Calendar currentTimeTempo = Calendar.getInstance();
                    Calendar calendarTime2 = Calendar.getInstance();
                    calendarTime2.setTimeInMillis(Long.parseLong(history_end_date.getContentDescription().toString()));

                    // Only the day of the year is compared with today. When it matches, later
                    // times are blocked, so on today's date a time after now cannot be set.
                    if (currentTimeTempo.get(Calendar.DAY_OF_YEAR) == calendarTime2.get(Calendar.DAY_OF_YEAR)) {
                        dpd.setMaxTime(new Timepoint(currentTimeTempo.get(Calendar.HOUR_OF_DAY), currentTimeTempo.get(Calendar.MINUTE), currentTimeTempo.get(Calendar.SECOND)));
                    }

                    dpd.show(getFragmentManager(), "");
                }
            });
            //endregion

        } catch (Exception e) {
            optimus.AddError("OsmMapFragment getHostsHistoryFilter",e.getMessage(), e);
        }
    }

    /**
     * Builds the host section: refresh-rate choices, then host and host-group lists from the
     * user's shared data. Each list's radio button is shown only when the list has entries, and
     * the spinner starts on hosts when they exist, otherwise on groups.
     */
    private void getHostsFilter() {
        try {
            getView().findViewById(R.id.cl_host).setVisibility(View.VISIBLE);

            rg_hosts = (RadioGroup) getView().findViewById(R.id.rg_hosts);
            sp_host_refresh_rate = (Spinner) getView().findViewById(R.id.spn_host_refresh_rate);
            sp_host_filter = (MultiSelectionSpinner) getView().findViewById(R.id.spn_host_filter);

            // Polling periods in seconds; the item id is the value handed to getHosts.
            host_refresh_rate = new SpinnerItem[4];
            host_refresh_rate[0] = new SpinnerItem((long) 10, "10");
            host_refresh_rate[1] = new SpinnerItem((long) 15, "15");
            host_refresh_rate[2] = new SpinnerItem((long) 30, "30");
            host_refresh_rate[3] = new SpinnerItem((long) 60, "60");

            SpinnerAdapter spn_refresh_adapter = new SpinnerAdapter(getActivity(), R.layout.spinner_refresh_layout, host_refresh_rate);
            sp_host_refresh_rate.setAdapter(spn_refresh_adapter);
            // Position 2 makes 30 seconds the default.
            sp_host_refresh_rate.setSelection(2);

            //region Hosts
            if (optimus.getUser_2().data!=null && optimus.getUser_2().data.get("shared").has("hosts") && optimus.getUser_2().data.get("shared").get("hosts").size() > 0) {
                // Showing this button also marks that hosts exist; the choice of the initial list
                // further down checks that visibility.
                getView().findViewById(R.id.rb_host).setVisibility(View.VISIBLE);
                selected_hosts = new JSONArray();
                ArrayNode jn_all_hosts = (ArrayNode) optimus.getUser_2().data.get("shared").get("hosts");

                // One slot more than the host count, for the "all hosts" entry (id -1) at index 0.
                // Three hosts give an array of 4.
                filter_hosts = new SpinnerItem[jn_all_hosts.size() + 1];
                filter_hosts[0] = new SpinnerItem((long) -1, getActivity().getResources().getString(R.string.all_hosts));
                for (int i = 0; i < jn_all_hosts.size(); i++) {
                    // The id is the host's imei. That value is sent as IMEI and matched against
                    // marker snippets, unlike the history spinner, which uses "id".
                    SpinnerItem spo_host =
                            new SpinnerItem(jn_all_hosts.get(i).get("imei").asLong(),
                                    jn_all_hosts.get(i).get("name").asText() +
                                            (jn_all_hosts.get(i).get("name").asText().contains(jn_all_hosts.get(i).get("description").asText().trim())? "" : " (" + jn_all_hosts.get(i).get("description").asText().trim() + ")"));

                    filter_hosts[i + 1] = spo_host;
                }
            }
            //endregion

            //region Groups
            if (optimus.getUser_2().data!=null && optimus.getUser_2().data.get("shared").has("groups") && optimus.getUser_2().data.get("shared").get("groups").size() > 0) {
                // Group items use the group "id". The same shared group list also feeds the user
                // group filter.
                getView().findViewById(R.id.rb_host_group).setVisibility(View.VISIBLE);
                selected_host_groups = new JSONArray();
                ArrayNode jn_all_groups = (ArrayNode) optimus.getUser_2().data.get("shared").get("groups");

                filter_host_groups = new SpinnerItem[jn_all_groups.size() + 1];
                filter_host_groups[0] = new SpinnerItem((long) -1, getActivity().getResources().getString(R.string.all_host_groups));
                for (int i = 0; i < jn_all_groups.size(); i++) {
                    SpinnerItem spo_groups =
                            new SpinnerItem(jn_all_groups.get(i).get("id").asLong(),
                                    jn_all_groups.get(i).get("name").asText());

                    filter_host_groups[i + 1] = spo_groups;
                }
            }
            //endregion


            if (getView().findViewById(R.id.rb_host).getVisibility() == View.VISIBLE) {
                // The radio check happens before the listener is attached, so this first selection
                // does not reach the listener, and the items are set here directly.
                sp_host_filter.setItems(filter_hosts);
                rg_hosts.check(R.id.rb_host);
            }
            else if (getView().findViewById(R.id.rb_host_group).getVisibility() == View.VISIBLE) {
                sp_host_filter.setItems(filter_host_groups);
                rg_hosts.check(R.id.rb_host_group);
            }

            // Swaps the spinner's item list when the radio choice changes. Previous picks are not
            // carried over, because a new array is set.
            rg_hosts.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    TextView lit_search = (TextView) getView().findViewById(R.id.lit_host_filter_search);
                    // Each choice also sets the hint text above the spinner.
                    if (group.getCheckedRadioButtonId() == R.id.rb_host) {
                        sp_host_filter.setItems(filter_hosts);
                        lit_search.setText(getResources().getString(R.string.search_host_group));
                    } else if (group.getCheckedRadioButtonId() == R.id.rb_host_group) {
                        sp_host_filter.setItems(filter_host_groups);
                        lit_search.setText(getResources().getString(R.string.search_list_of_host_groups));
                    }
                }
            });

        } catch (Exception e) {
            optimus.AddError("OsmMapFragment getHostsFilter",e.getMessage(), e);
        }
    }

    /**
     * Builds the user section from the shared user_list of ids and from the shared groups, in the
     * same way as the host section. User names are looked up by id in the list of all users.
     */
    private void getUsersFilter() {
        try {
            getView().findViewById(R.id.cl_user).setVisibility(View.VISIBLE);

            sp_user_filter = (MultiSelectionSpinner) getView().findViewById(R.id.spn_user_filter);
            rg_users = (RadioGroup) getView().findViewById(R.id.rg_users);

            //region Users
            if (optimus.getUser_2().data!=null &&  optimus.getUser_2().data.get("shared").has("user_list") && optimus.getUser_2().data.get("shared").get("user_list").size() > 0) {
                // The button is shown only when user_list has entries, and the initial choice
                // below relies on that visibility.
                getView().findViewById(R.id.rb_user).setVisibility(View.VISIBLE);
                selected_users = new JSONArray();
                ArrayNode jn_all_user = (ArrayNode) optimus.getUser_2().data.get("shared").get("user_list");

                // Index 0 is "all users" (id -1), and the loop fills indexes 1 to size. This is
                // why the loop counts from 1 and reads element i - 1.
                filter_users = new SpinnerItem[jn_all_user.size() + 1];
                filter_users[0] = new SpinnerItem((long) -1, getActivity().getResources().getString(R.string.all_users));
                for (int i = 1; i <= jn_all_user.size(); i++) {
                    int j = i;
                    // Finds the name whose "id" equals this user_list value in optimus_users_all.
                    // j copies i for the lambda.
                    String user_name = Linq.stream((ArrayNode) optimus.getUser_2().data.get("shared").get("optimus_users_all")).where(item -> item.get("id").asLong() == jn_all_user.get(j - 1).asLong()).select(item -> item.get("name").asText()).first();
                    SpinnerItem spo_user = new SpinnerItem(jn_all_user.get(i - 1).asLong(), user_name);

                    filter_users[i] =spo_user;
                }
            }
            //endregion

            //region Groups
            if (optimus.getUser_2().data!=null && optimus.getUser_2().data.get("shared").has("groups") && optimus.getUser_2().data.get("shared").get("groups").size() > 0) {
                getView().findViewById(R.id.rb_user_group).setVisibility(View.VISIBLE);
                selected_user_groups = new JSONArray();
                ArrayNode jn_all_groups = (ArrayNode) optimus.getUser_2().data.get("shared").get("groups");

                filter_user_groups = new SpinnerItem[jn_all_groups.size() + 1];
                filter_user_groups[0] = new SpinnerItem((long) -1, getActivity().getResources().getString(R.string.all_user_groups));
                // Same 1-based filling as above, with group element i - 1 going to slot i.
                for (int i = 1; i <= jn_all_groups.size(); i++) {
                    SpinnerItem spo_groups =
                            new SpinnerItem(jn_all_groups.get(i - 1).get("id").asLong(),
                                    jn_all_groups.get(i - 1).get("name").asText());

                    filter_user_groups[i] = spo_groups;
                }
            }
            //endregion

            TextView lit_search = (TextView) getView().findViewById(R.id.lit_user_filter_search);
            // Users are preferred over groups when both exist, and the hint matches the chosen
            // list.
            if (getView().findViewById(R.id.rb_user).getVisibility() == View.VISIBLE) {
                lit_search.setText(getResources().getString(R.string.search_user_reverse));
                sp_user_filter.setItems(filter_users);
                rg_users.check(R.id.rb_user);
            } else if (getView().findViewById(R.id.rb_user_group).getVisibility() == View.VISIBLE) {
                lit_search.setText(getResources().getString(R.string.search_list_of_host_groups));
                sp_user_filter.setItems(filter_user_groups);
                rg_users.check(R.id.rb_user_group);
            }

            // Swaps the user spinner's item list and hint when the radio choice changes.
            rg_users.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    TextView lit_search = (TextView) getView().findViewById(R.id.lit_user_filter_search);
                    if (group.getCheckedRadioButtonId() == R.id.rb_user) {
                        sp_user_filter.setItems(filter_users);
                        lit_search.setText(getResources().getString(R.string.search_user_reverse));
                    } else if (group.getCheckedRadioButtonId() == R.id.rb_user_group) {
                        sp_user_filter.setItems(filter_user_groups);
                        lit_search.setText(getResources().getString(R.string.search_list_of_host_groups));
                    }
                }
            });

        } catch (Exception e) {
            optimus.AddError("OsmMapFragment getUsersFilter",e.getMessage(), e);
        }
    }

    /**
     * Suppresses the lint check on getColumnIndex, whose result is used directly as a column
     * index.
     */
    @SuppressLint("Range")
    private void getObjectsFilter() {
        try {
            // Builds the object section from three local tables: delivery places, clients and,
            // when the user's LOCATIONS flag is set, locations. Each table gives a node array for
            // the map and a spinner array, and a radio button that is shown only when the table
            // has rows.
            getView().findViewById(R.id.cl_object).setVisibility(View.VISIBLE);

            sp_object_filter = (MultiSelectionSpinner) getView().findViewById(R.id.spn_object_filter);
            rg_objects = (RadioGroup) getView().findViewById(R.id.rg_objects);
            // Reset here as well, so the filter button starts from an empty array even before any
            // apply.
            selected_objects= optimus.mapperTemp.createArrayNode();

            // This listener is attached before the initial check below, so that check also
            // triggers it and sets the same items and hint again.
            rg_objects.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    TextView lit_search = (TextView) getView().findViewById(R.id.lit_object_filter_search);
                    if (group.getCheckedRadioButtonId() == R.id.rb_dp) {
                        sp_object_filter.setItems(dp_items);
                        lit_search.setText(getResources().getString(R.string.search_list_of_locations));
                    } else if (group.getCheckedRadioButtonId() == R.id.rb_client) {
                        sp_object_filter.setItems(c_items);
                        lit_search.setText(getResources().getString(R.string.search_list_of_clients));
                    } else if (group.getCheckedRadioButtonId() == R.id.rb_location) {
                        sp_object_filter.setItems(l_items);
                        lit_search.setText(getResources().getString(R.string.search_list_of_vehicles));
                    }
                }
            });

            //region GET delivery places from DB
            Cursor c = DL_Clients.GET_MapDeliveryPlaces();
            // An empty or missing cursor leaves dp_items and delivery_places unset and the button
            // hidden.
            if (c != null && c.getCount() > 0) {
                // One slot per row plus the "all objects" entry (id -1). Five rows give 6 slots,
                // filled from index 1 as the cursor advances.
                dp_items = new SpinnerItem[c.getCount() + 1];
                // Cursor rows are turned into nodes of the same shape as map_items entries, so
                // getObjects can add them to the search index unchanged.
                delivery_places = JsonNodeFactory.instance.arrayNode();

                dp_items[0] = new SpinnerItem((long) -1, getResources().getString(R.string.all_objects));
                getView().findViewById(R.id.rb_dp).setVisibility(View.VISIBLE);
                int i = 1;
                while (c.moveToNext()) {
                    ObjectNode on = JsonNodeFactory.instance.objectNode();
                    // 18 marks delivery places. fit_to_resource maps it to object_markers, and the
                    // search rows give it the same icon text as clients and locations.
                    on.put("option_id", 18);
                    on.put("category", getResources().getString(R.string.delivery_places));
                    on.put("id", c.getLong(c.getColumnIndex("delivery_place_id")));
                    on.put("name", c.getString(c.getColumnIndex("name")));
                    on.put("user_name", "");
                    on.put("description", c.getString(c.getColumnIndex("address")));
                    on.put("latitude", c.getDouble(c.getColumnIndex("latitude")));
                    on.put("longitude", c.getDouble(c.getColumnIndex("longitude")));

                    delivery_places.add(on);

                    SpinnerItem spo_dp = new SpinnerItem(on.get("id").asLong(), on.get("name").asText());
                    dp_items[i] = spo_dp;
                    i++;
                }
            }
            // The first cursor is closed before the variable is reused for clients.
            c.close();
            //endregion

            //region GET clients from DB
            c = DL_Clients.GET_MapClients();
            if (c != null && c.getCount() > 0) {
                c_items = new SpinnerItem[c.getCount() + 1];
                clients = JsonNodeFactory.instance.arrayNode();

                c_items[0] = new SpinnerItem((long) -1, getResources().getString(R.string.all_objects));
                getView().findViewById(R.id.rb_client).setVisibility(View.VISIBLE);
                int i = 1;
                while (c.moveToNext()) {
                    ObjectNode on = JsonNodeFactory.instance.objectNode();
                    // 38 marks clients, and the node shape is the same as for delivery places.
                    on.put("option_id", 38);
                    on.put("category", getResources().getString(R.string.clients));
                    on.put("id", c.getLong(c.getColumnIndex("client_id")));
                    on.put("name", c.getString(c.getColumnIndex("name")));
                    on.put("user_name", "");
                    on.put("description", c.getString(c.getColumnIndex("address")));
                    on.put("latitude", c.getDouble(c.getColumnIndex("latitude")));
                    on.put("longitude", c.getDouble(c.getColumnIndex("longitude")));

                    clients.add(on);

                    SpinnerItem spo_client = new SpinnerItem(on.get("id").asLong(), on.get("name").asText());
                    c_items[i] = spo_client;
                    i++;
                }
            }
            c.close();
            //endregion

            //region GET locations from DB
            if (optimus.getUser_2().LOCATIONS) {
                // Locations are read only when the user's LOCATIONS flag is true. Otherwise
                // l_items and locations stay unset and that button stays hidden.
                c = DL_Clients.GET_MapLocations();
                if (c != null && c.getCount() > 0) {
                    l_items = new SpinnerItem[c.getCount() + 1];
                    locations = JsonNodeFactory.instance.arrayNode();

                    l_items[0] = new SpinnerItem((long) -1, getResources().getString(R.string.all_objects));
                    getView().findViewById(R.id.rb_location).setVisibility(View.VISIBLE);
                    int i = 1;
                    while (c.moveToNext()) {
                        ObjectNode on = JsonNodeFactory.instance.objectNode();
                        // 31 marks locations. They have no address, so description is set to an
                        // empty string.
                        on.put("option_id", 31);
                        on.put("category", getResources().getString(R.string.locations));
                        on.put("id", c.getLong(c.getColumnIndex("location_id")));
                        on.put("name", c.getString(c.getColumnIndex("name")));
                        on.put("user_name", "");
                        on.put("description", "");
                        on.put("latitude", c.getDouble(c.getColumnIndex("latitude")));
                        on.put("longitude", c.getDouble(c.getColumnIndex("longitude")));

                        locations.add(on);

                        SpinnerItem spo_location = new SpinnerItem(on.get("id").asLong(), on.get("name").asText());
                        l_items[i] = spo_location;
                        i++;
                    }

                }
                c.close();
            }
            //endregion

            TextView lit_search = (TextView) getView().findViewById(R.id.lit_object_filter_search);
            // The first category that has rows becomes the initial choice, checked in the order
            // delivery places, clients, locations.
            if (getView().findViewById(R.id.rb_dp).getVisibility() == View.VISIBLE) {
                sp_object_filter.setItems(dp_items);
                rg_objects.check(R.id.rb_dp);
                lit_search.setText(getResources().getString(R.string.search_list_of_locations));
            } else if (getView().findViewById(R.id.rb_client).getVisibility() == View.VISIBLE) {
                sp_object_filter.setItems(c_items);
                rg_objects.check(R.id.rb_client);
                lit_search.setText(getResources().getString(R.string.search_list_of_clients));
            } else if (getView().findViewById(R.id.rb_location).getVisibility() == View.VISIBLE) {
                sp_object_filter.setItems(l_items);
                rg_objects.check(R.id.rb_location);
                lit_search.setText(getResources().getString(R.string.search_list_of_vehicles));
            }


        } catch (Exception e) {
            optimus.AddError("OsmMapFragment getObjectsFilter",e.getMessage(), e);
        }
    }

    /**
     * Polls the host-location endpoint and keeps host markers in step with the answers. The period
     * is refresh_rate seconds, and the first request is made about 500 ms after subscription.
     * Requests run on the io scheduler, while markers, map_items and the overlay are updated on
     * the main thread.
     */
    private void getHosts(Long refresh_rate) {
        // Cleared by the subscriber after the first answer is handled. A dropped tick does not
        // clear it.
        host_loading = true;

        // startWith(-1) adds an immediate tick before the interval's first one. With a 30-second
        // rate, the requests go out at about 0.5 s, 30.5 s, 60.5 s and so on.
        timer_1=Observable.interval(refresh_rate, TimeUnit.SECONDS, Schedulers.io())
                .startWith((long) -1) // to start immediately
                .delaySubscription(500, TimeUnit.MILLISECONDS)
                .map(new Function<Object, JsonNode>() {
                    @Override
                    public JsonNode apply(Object o) throws Exception {
                        try {
                            // A tick that returns NullNode is dropped by the filter below and
                            // never reaches the subscriber. For example, if the user poll holds
                            // busy, this host tick is skipped and the next one waits a full
                            // period.
                            if(busy)
                                return NullNode.getInstance();
                            // Stops requests once the fragment is no longer attached, even while
                            // the stream is still live.
                            if(!isAdded())
                                return NullNode.getInstance();

                            // Ticks are skipped without a network connection, so the overlay stays
                            // up until a request can be made.
                            if(!Common.isNetworkAvailable())
                                return NullNode.getInstance();

                            // Nothing to ask for. This can happen if the selections were reset
                            // after the stream started.
                            if (selected_hosts.length()==0 && selected_host_groups.length()==0) {
                                return NullNode.getInstance();
                            }

                            // Set just before the request. It stays set until the main-thread
                            // subscriber has applied the answer, so the user poll cannot start a
                            // request in between.
                            busy = true;

                            JSONObject jload_hosts = new JSONObject();

                            // The two arrays are sent as JSON arrays of numbers, together with the
                            // current culture.
                            jload_hosts.put("IMEI", selected_hosts);
                            jload_hosts.put("GROUPS", selected_host_groups);
                            jload_hosts.put("culture", Common.get_current_culture());

                            // The response is read into a JsonNode tree. The subscriber expects
                            // status_code and an "obj" array of host positions.
                            JsonParser jp = new CustomHttpClient().postParser(optimus.URL + "gps/GET_Host_Location", jload_hosts.toString());
                            return new ObjectMapper().readTree(jp);
                        } catch (Exception e) {
                            // A failed request clears busy at once, so the next tick of either
                            // poll can retry.
                            busy=false;
                            if(!e.getMessage().contentEquals("interrupted"))
                                optimus.AddError("OsmMapFragment timer1",e.getMessage(), e);
                            e.getMessage();
                            // MissingNode is not null, so it passes the filter. The subscriber
                            // then reads status_code as 0, skips the marker code and still clears
                            // the busy and loading flags.
                            return MissingNode.getInstance();

                        }
                    }
                }).filter(node -> !node.isNull()).retry().doOnError(new Consumer<Throwable>() {
                    // retry() resubscribes the whole chain after an error. The delayed
                    // subscription and the start tick then run again, so a new request follows
                    // about 500 ms later.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        busy=false;
                        Exception ex=new Exception(throwable.getMessage());
                        optimus.AddError("OsmMapFragment doOnError working",ex.getMessage(), ex);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JsonNode>() {
                    @Override
                    public void accept(JsonNode jsonNode) throws Exception {
                        try {
                            // An answer that arrives after the fragment has been detached is
                            // ignored, so busy and host_loading keep their values.
                            if(!isAdded()) return;

                            // Only status 200 changes markers. Any other answer just refreshes the
                            // map and the search list and clears the flags below.
                            if (jsonNode != null && jsonNode.path("status_code").asInt() == 200) {
                                // Each element of "obj" is one host position. Hosts missing from
                                // an answer keep their last marker.
                                for (int i = 0; i < jsonNode.get("obj").size(); i++) {
                                    String description = jsonNode.get("obj").get(i).get("description").asText();

                                    boolean has_marker = false;
                                    // The marker's snippet holds the imei, so a repeat poll moves
                                    // the existing marker. Only icon, description and position
                                    // change; title and rotation keep their first values.
                                    for (Marker m : host_markers) {
                                        if (m.getSnippet().equals(jsonNode.get("obj").get(i).get("imei").asText())) {
                                            m.setIcon(getIcon(jsonNode.get("obj").get(i)));
                                            m.setSubDescription(description);
                                            m.setPosition(new GeoPoint(jsonNode.get("obj").get(i).get("latitude").asDouble(), jsonNode.get("obj").get(i).get("longitude").asDouble()));
                                            has_marker = true;
                                            break;
                                        }
                                    }

                                    // A new host gets a centred marker, rotated by its "angle" and
                                    // carrying imei as snippet and host_id as id. It also gets a
                                    // click dialog and a map_items entry.
                                    if (!has_marker) {
                                        Marker startMarker = new Marker(mapView);
                                        startMarker.setPosition(new GeoPoint(jsonNode.get("obj").get(i).get("latitude").asDouble(), jsonNode.get("obj").get(i).get("longitude").asDouble()));
                                        // Centre anchoring puts the middle of the icon on the
                                        // coordinate, which is needed for rotation to turn the
                                        // icon in place.
                                        startMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                                        startMarker.setIcon(getIcon(jsonNode.get("obj").get(i)));
                                        startMarker.setTitle(jsonNode.get("obj").get(i).get("hostname").asText());
                                        startMarker.setSubDescription(description);
                                        startMarker.setSnippet(jsonNode.get("obj").get(i).get("imei").asText());
                                        // The angle value goes straight to setRotation, and the
                                        // marker rotates by that many degrees.
                                        startMarker.setRotation((float) jsonNode.get("obj").get(i).get("angle").asDouble());

                                        // host_id is stored as the marker id because the history
                                        // dialog below parses it as the host_id to request.
                                        startMarker.setId(jsonNode.get("obj").get(i).get("host_id").asText());

                                        // Reset for each new marker. The flag stops a second info
                                        // dialog from opening while one is shown; dismissing the
                                        // dialog clears it.
                                        isHostMarkerClicked = false;
                                        // Tapping a host opens a full-screen info dialog with the
                                        // host name and its HTML description. From there the
                                        // history link leads to a date and time range dialog for
                                        // this host.
                                        startMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                                            @Override
                                            public boolean onMarkerClick(Marker marker, MapView mapView) {
                                                try {
                                                    // While one info dialog is open, further taps fall
                                                    // through and return false without opening another.
                                                    if(isHostMarkerClicked) return false;
                                                    isHostMarkerClicked=true;

                                                    // The dialog window is made transparent and does not
                                                    // dim the map behind it.
                                                    Dialog dialog = new Dialog(getActivity(), R.style.full_screen_dialog_white);
                                                    dialog.setContentView(R.layout.host_information_map);
                                                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                                                    // Any way the dialog closes clears the guard,
                                                    // including back, close and the history link's
                                                    // dismiss.
                                                    dialog.setOnDismissListener(d -> isHostMarkerClicked = false);

                                                    TextView title = (TextView) dialog.findViewById(R.id.lit_title);
                                                    title.setText(marker.getTitle());
                                                    // The description may contain HTML. From API 24 the
                                                    // flag-taking fromHtml is used, and older devices
                                                    // use the single-argument form.
                                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                                                        ((TextView) dialog.findViewById(R.id.lit_subtitle)).setText(Html.fromHtml(marker.getSubDescription(), Html.FROM_HTML_MODE_COMPACT));
                                                    else
                                                        ((TextView) dialog.findViewById(R.id.lit_subtitle)).setText(Html.fromHtml(marker.getSubDescription()));

                                                    // Close clears the guard as well, which repeats what
                                                    // the dismiss listener does.
                                                    dialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View arg0) {
                                                            dialog.dismiss();
                                                            isHostMarkerClicked=false;
                                                        }
                                                    });

                                                    // Opens the range dialog for this host. Its four
                                                    // labels default to today from midnight until now,
                                                    // exactly like the history tab.
                                                    dialog.findViewById(R.id.lay_history).setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            // A separate dialog with its own labels, so choices
                                                            // made here do not change the history tab's labels.
                                                            Dialog history_dialog = new Dialog(getActivity(), R.style.full_screen_dialog_white);
                                                            history_dialog.setContentView(R.layout.date_time_content_layout);
                                                            history_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                                            history_dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                                                            TextView title = (TextView) history_dialog.findViewById(R.id.lit_title);
                                                            title.setText(marker.getTitle());

                                                            TextView sub_title = (TextView) history_dialog.findViewById(R.id.title);
                                                            sub_title.setText(R.string.execution_history);

                                                            final TextView lit_start_date, lit_end_date, lit_start_time, lit_end_time;

                                                            lit_start_date = (TextView) history_dialog.findViewById(R.id.lit_start_date);
                                                            lit_end_date = (TextView) history_dialog.findViewById(R.id.lit_end_date);
                                                            lit_start_time = (TextView) history_dialog.findViewById(R.id.lit_start_time);
                                                            lit_end_time = (TextView) history_dialog.findViewById(R.id.lit_end_time);

                                                            // Builds the same midnight-to-now defaults as
                                                            // getHostsHistoryFilter, again leaving milliseconds
                                                            // unreset.
                                                            Calendar cal = Calendar.getInstance();
                                                            cal.set(Calendar.HOUR_OF_DAY, 00);
                                                            cal.set(Calendar.MINUTE, 00);
                                                            cal.set(Calendar.SECOND, 00);

                                                            lit_start_date.setText(df.format(new Date(cal.getTimeInMillis())));
                                                            lit_start_date.setContentDescription(Long.toString(cal.getTimeInMillis()));
                                                            lit_start_time.setText(tf.format(new Date(cal.getTimeInMillis())));
                                                            lit_start_time.setContentDescription(Long.toString(cal.getTimeInMillis()));

                                                            cal.setTimeInMillis(Calendar.getInstance().getTimeInMillis());
                                                            lit_end_date.setText(df.format(new Date(cal.getTimeInMillis())));
                                                            lit_end_date.setContentDescription(Long.toString(cal.getTimeInMillis()));
                                                            lit_end_time.setText(tf.format(new Date(cal.getTimeInMillis())));
                                                            lit_end_time.setContentDescription(Long.toString(cal.getTimeInMillis()));

                                                            lit_start_date.setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View view) {
                                                                    Calendar calendarTempo = Calendar.getInstance();
                                                                    calendarTempo.setTimeInMillis(Long.parseLong(view.getContentDescription().toString()));
                                                                    DatePickerDialog dpd = DatePickerDialog.newInstance(
                                                                            new DatePickerDialog.OnDateSetListener() {
                                                                                @Override
                                                                                public void onDateSet(DatePickerDialog view, int year,
                                                                                                      int monthOfYear, int dayOfMonth) {
                                                                                    // A chosen date is stored at 00:00:00 of that day in
                                                                                    // the label's contentDescription.
                                                                                    calendarTempo.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                                                                                    lit_start_date.setContentDescription(Long.toString(calendarTempo.getTimeInMillis()));
                                                                                    lit_start_date.setText(df.format(calendarTempo.getTimeInMillis()));
                                                                                }
                                                                            },
                                                                            calendarTempo.get(Calendar.YEAR),
                                                                            calendarTempo.get(Calendar.MONTH),
                                                                            calendarTempo.get(Calendar.DAY_OF_MONTH)
                                                                    );
                                                                    // Days after today are blocked here too.
                                                                    dpd.setMaxDate(Calendar.getInstance());
                                                                    dpd.show(getFragmentManager(), "");
                                                                }
                                                            });

                                                            lit_end_date.setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View view) {
                                                                    Calendar calendarTempo = Calendar.getInstance();
                                                                    calendarTempo.setTimeInMillis(Long.parseLong(view.getContentDescription().toString()));
                                                                    DatePickerDialog dpd = DatePickerDialog.newInstance(
                                                                            new DatePickerDialog.OnDateSetListener() {
                                                                                @Override
                                                                                public void onDateSet(DatePickerDialog view, int year,
                                                                                                      int monthOfYear, int dayOfMonth) {
                                                                                    calendarTempo.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                                                                                    lit_end_date.setContentDescription(Long.toString(calendarTempo.getTimeInMillis()));
                                                                                    lit_end_date.setText(df.format(calendarTempo.getTimeInMillis()));
                                                                                }
                                                                            },
                                                                            calendarTempo.get(Calendar.YEAR),
                                                                            calendarTempo.get(Calendar.MONTH),
                                                                            calendarTempo.get(Calendar.DAY_OF_MONTH)
                                                                    );
                                                                    dpd.setMaxDate(Calendar.getInstance());
                                                                    dpd.show(getFragmentManager(), "");
                                                                }
                                                            });

                                                            lit_start_time.setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View view) {
                                                                    Calendar calendarTempo = Calendar.getInstance();
                                                                    calendarTempo.setTimeInMillis(Long.parseLong(view.getContentDescription().toString()));
                                                                    TimePickerDialog dpd = TimePickerDialog.newInstance(
                                                                            new TimePickerDialog.OnTimeSetListener() {

                                                                                @Override
                                                                                public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                                                                                    // This picker keeps the day stored in the start-date
                                                                                    // label and replaces its hour and minute with the
                                                                                    // chosen ones. getHostHistory reads only the time of
                                                                                    // day from this value anyway.
                                                                                    calendarTempo.setTimeInMillis(Long.parseLong(lit_start_date.getContentDescription().toString()));
                                                                                    calendarTempo.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                                                                    calendarTempo.set(Calendar.MINUTE, minute);
                                                                                    calendarTempo.set(Calendar.SECOND, 0);
                                                                                    lit_start_time.setText(tf.format(calendarTempo.getTimeInMillis()));
                                                                                    lit_start_time.setContentDescription(Long.toString(calendarTempo.getTimeInMillis()));
                                                                                }
                                                                            },
                                                                            calendarTempo.get(Calendar.HOUR_OF_DAY),
                                                                            calendarTempo.get(Calendar.MINUTE),
                                                                            true
                                                                    );

                                                                    Calendar currentTimeTempo = Calendar.getInstance();
                                                                    Calendar calendarTime2 = Calendar.getInstance();
                                                                    calendarTime2.setTimeInMillis(Long.parseLong(lit_start_date.getContentDescription().toString()));
                                                                    // Here both year and day of year must match today
                                                                    // before the latest selectable time is capped at
                                                                    // now.
                                                                    if (currentTimeTempo.get(Calendar.YEAR) == calendarTime2.get(Calendar.YEAR) && currentTimeTempo.get(Calendar.DAY_OF_YEAR) == calendarTime2.get(Calendar.DAY_OF_YEAR))
                                                                        dpd.setMaxTime(new Timepoint(currentTimeTempo.get(Calendar.HOUR_OF_DAY), currentTimeTempo.get(Calendar.MINUTE), currentTimeTempo.get(Calendar.SECOND)));
                                                                    dpd.show(getFragmentManager(), "");
                                                                }
                                                            });

                                                            lit_end_time.setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View view) {
                                                                    Calendar calendarTempo = Calendar.getInstance();
                                                                    calendarTempo.setTimeInMillis(Long.parseLong(view.getContentDescription().toString()));
                                                                    TimePickerDialog dpd = TimePickerDialog.newInstance(
                                                                            new TimePickerDialog.OnTimeSetListener() {

                                                                                @Override
                                                                                public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                                                                                    calendarTempo.setTimeInMillis(Long.parseLong(lit_end_date.getContentDescription().toString()));
                                                                                    calendarTempo.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                                                                    calendarTempo.set(Calendar.MINUTE, minute);
                                                                                    calendarTempo.set(Calendar.SECOND, 0);
                                                                                    lit_end_time.setText(tf.format(calendarTempo.getTimeInMillis()));
                                                                                    lit_end_time.setContentDescription(Long.toString(calendarTempo.getTimeInMillis()));
                                                                                }
                                                                            },
                                                                            calendarTempo.get(Calendar.HOUR_OF_DAY),
                                                                            calendarTempo.get(Calendar.MINUTE),
                                                                            true
                                                                    );

                                                                    Calendar currentTimeTempo = Calendar.getInstance();
                                                                    Calendar calendarTime2 = Calendar.getInstance();
                                                                    calendarTime2.setTimeInMillis(Long.parseLong(lit_end_date.getContentDescription().toString()));
                                                                    if (currentTimeTempo.get(Calendar.YEAR) == calendarTime2.get(Calendar.YEAR) && currentTimeTempo.get(Calendar.DAY_OF_YEAR) == calendarTime2.get(Calendar.DAY_OF_YEAR))
                                                                        dpd.setMaxTime(new Timepoint(currentTimeTempo.get(Calendar.HOUR_OF_DAY), currentTimeTempo.get(Calendar.MINUTE), currentTimeTempo.get(Calendar.SECOND)));
                                                                    dpd.show(getFragmentManager(), "");
                                                                }
                                                            });

                                                            // Closing the range dialog shows the host dialog
                                                            // again, because opening the range dialog dismissed
                                                            // it.
                                                            history_dialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View arg0) {
                                                                    history_dialog.dismiss();
                                                                    // The earlier dismiss cleared the guard through the
                                                                    // dismiss listener, so it is set again before the
                                                                    // host dialog is shown again.
                                                                    isHostMarkerClicked = true;
                                                                    dialog.show();
                                                                }
                                                            });

                                                            // Saving starts a history view for this host: it
                                                            // builds the request values, stops all polling and
                                                            // clears the map exactly as the filter button does,
                                                            // then loads the route and closes both dialogs.
                                                            history_dialog.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View arg0) {

                                                                    ObjectNode temp_jn = optimus.mapperTemp.createObjectNode();
                                                                    temp_jn.put("start_date", Long.parseLong(lit_start_date.getContentDescription().toString()));
                                                                    temp_jn.put("end_date", Long.parseLong(lit_end_date.getContentDescription().toString()));
                                                                    temp_jn.put("start_time", Long.parseLong(lit_start_time.getContentDescription().toString()));
                                                                    temp_jn.put("end_time", Long.parseLong(lit_end_time.getContentDescription().toString()));
                                                                    // The marker id was set from host_id when the marker
                                                                    // was created.
                                                                    temp_jn.put("host_id", Long.parseLong(marker.getId()));

                                                                    // Polling must stop before the lists are cleared, or
                                                                    // a late host answer would add live markers on top
                                                                    // of the route.
                                                                    if (timer_1 != null && !timer_1.isDisposed()) {
                                                                        timer_1.dispose();
                                                                        timer_1=null;
                                                                    }

                                                                    if(timer_2!=null && !timer_2.isDisposed()){
                                                                        timer_2.dispose();
                                                                        timer_2=null;
                                                                    }

                                                                    for (Marker m : host_markers) {
                                                                        mapView.getOverlays().remove(m);
                                                                    }

                                                                    for (Marker m : user_markers) {
                                                                        mapView.getOverlays().remove(m);
                                                                    }

                                                                    for (Marker m : object_markers) {
                                                                        mapView.getOverlays().remove(m);
                                                                    }

                                                                    for (Marker m : history_stop_markers) {
                                                                        mapView.getOverlays().remove(m);
                                                                    }

                                                                    for (Polyline p : history_polylines) {
                                                                        mapView.getOverlays().remove(p);
                                                                    }

                                                                    // init makes the history load fit the route.
                                                                    // map_loaded lets back return to the map.
                                                                    init = map_loaded = true;
                                                                    map_items.removeAll();
                                                                    host_markers.clear();
                                                                    user_markers.clear();
                                                                    object_markers.clear();
                                                                    history_stop_markers.clear();
                                                                    history_polylines.clear();
                                                                    history_points.clear();

                                                                    selected_hosts = new JSONArray();
                                                                    selected_host_groups = new JSONArray();
                                                                    selected_users = new JSONArray();
                                                                    selected_user_groups = new JSONArray();

                                                                    selected_objects = optimus.mapperTemp.createArrayNode();
                                                                    mapView.invalidate();
                                                                    rl_overlay.setVisibility(View.VISIBLE);
                                                                    rl_map_layout.setVisibility(View.VISIBLE);
                                                                    rl_filter_layout.setVisibility(View.GONE);

                                                                    // getHostHistory switches to the history tab itself,
                                                                    // so fitBounds measures the route points rather than
                                                                    // the live markers.
                                                                    getHostHistory(temp_jn);

                                                                    // Both dialogs close. The host dialog's dismiss
                                                                    // listener clears the guard, so other hosts can be
                                                                    // tapped again.
                                                                    history_dialog.dismiss();
                                                                    dialog.dismiss();
                                                                }
                                                            });
                                                            // The range dialog is shown before the host dialog
                                                            // is dismissed. Dismissing the host dialog clears
                                                            // the guard through its listener.
                                                            history_dialog.show();
                                                            dialog.dismiss();
                                                        }
                                                    });

                                                    // The dialog is shown last, after all its handlers
                                                    // are attached.
                                                    dialog.show();
                                                }catch(Exception e)
                                                {
                                                    isHostMarkerClicked=false;
                                                    e.printStackTrace();
                                                }

                                                // Returns false, so the tap is not reported as
                                                // handled.
                                                return false;
                                            }
                                        });


                                        // Added to host_markers before it goes on the map. The
                                        // next poll can then find it by imei.
                                        host_markers.add(startMarker);

                                        // Copy of the loop index for use inside the lambda below.
                                        int j=i;

                                        // The shared host record is found by imei for the search
                                        // entry's name and owner. When no record matches, the
                                        // result is null and the strings below are empty.
                                        JsonNode jn_host = Linq.stream((ArrayNode) optimus.getUser_2().data.get("shared").get("hosts")).
                                                where(item -> item.get("imei").asLong() == jsonNode.get("obj").get(j).get("imei").asLong()).
                                                firstOrDefault(null);

                                        JsonNode jn_user_host=null;
                                        // The owner is looked up in optimus_users_all by the
                                        // host's user_id only when the host record exists.
                                        if (jn_host!=null) {

                                            jn_user_host = Linq.stream((ArrayNode) optimus.getUser_2().data.get("shared").get("optimus_users_all")).
                                                    where(item -> item.get("id").asLong() == jn_host.get("user_id").asLong()).
                                                    firstOrDefault(null);
                                        }

                                        //Host and User data into JsonNode
                                        ObjectNode on=JsonNodeFactory.instance.objectNode();
                                        // Host entry for the search list. Its id is the imei as
                                        // text, which asLong later turns back into a number for
                                        // matching. For example, the text "356938035643809"
                                        // matches holder.ID 356938035643809.
                                        on.put("option_id",55);
                                        on.put("category",getResources().getString(R.string.host));
                                        on.put("id",jsonNode.get("obj").get(i).get("imei").asText());
                                        on.put("name", jn_host!=null? jn_host.get("name").asText() : "");
                                        on.put("user_name", jn_user_host!=null?jn_user_host.get("name").asText() : "");
                                        on.put("description",description);

                                        // The entry is added only when a marker is first created,
                                        // so repeat polls do not create duplicate search entries.
                                        map_items.add(on);

                                        // The marker goes on the map only now, after its listener
                                        // and search entry have been set up.
                                        mapView.getOverlays().add(startMarker);
                                    }
                                }
                            }

                            // One redraw per answer covers every marker that was moved or added.
                            mapView.invalidate();

                            // Copies map_items into the adapter's own list. The visible
                            // suggestions change the next time the text is filtered.
                            searchViewAdapter.setItems(map_items);
                        }catch (Exception e) {
                            optimus.AddError("OsmMapFragment process",e.getMessage(), e);
                        }

                        // busy is cleared after the answer has been applied, even when no marker
                        // changed, which releases the next tick of either poll.
                        busy=false;
                        host_loading = false;

                        // Whichever source finishes last hides the overlay. If init is still set,
                        // it also fits the map once and clears init, so later polls do not change
                        // the view.
                        if (!host_loading && !user_loading && !object_loading) {
                            rl_overlay.setVisibility(View.GONE);
                            if(init)
                            {
                                fitBounds();
                                init=false;
                            }
                        }
                    }
                });

    }

    /**
     * Polls the user-location endpoint every 30 seconds, with the first request about 500 ms after
     * subscription, in the same way as getHosts. It shares the busy flag, so the two polls never
     * have requests in flight at the same time.
     */
    private void getUsers() {
        user_loading = true;

        try {
            // The period is fixed at 30 seconds; the refresh spinner affects only hosts.
            timer_2=Observable.interval(30, TimeUnit.SECONDS, Schedulers.io())
                .startWith((long) -1) // to start immediately
                .delaySubscription(500, TimeUnit.MILLISECONDS)
                .map(new Function<Object, JsonNode>() {
                    @Override
                    public JsonNode apply(Object o) throws Exception {
                        try {
                            if(busy)
                                return NullNode.getInstance();
                            if(!isAdded())
                                return NullNode.getInstance();

                            if(!Common.isNetworkAvailable())
                                return NullNode.getInstance();

                            // Ticks are skipped when neither users nor user groups are selected.
                            if (selected_users.length()==0 && selected_user_groups.length()==0) {
                                return NullNode.getInstance();
                            }

                            busy = true;

                            JSONObject jload_hosts = new JSONObject();
                            // USERS and GROUPS are sent as arrays of numeric ids.
                            jload_hosts.put("USERS", selected_users);
                            jload_hosts.put("GROUPS", selected_user_groups);
                            jload_hosts.put("culture", Common.get_current_culture());

                            // The expected answer has status_code and an "obj" array with user_id,
                            // user_name, description, latitude and longitude for each user.
                            JsonParser jp = new CustomHttpClient().postParser(optimus.URL + "gps/GET_User_Location", jload_hosts.toString());
                            return new ObjectMapper().readTree(jp);
                        } catch (Exception e) {
                            busy=false;
                            if(!e.getMessage().contentEquals("interrupted"))
                                optimus.AddError("OsmMapFragment timer1",e.getMessage(), e);
                            e.getMessage();
                            return MissingNode.getInstance();
                        }
                    }
                }).filter(node -> !node.isNull()).retry().doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        busy=false;
                        Exception ex=new Exception(throwable.getMessage());
                        optimus.AddError("OsmMapFragment doOnError working",ex.getMessage(), ex);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JsonNode>() {
                    @Override
                    public void accept(JsonNode jsonNode) throws Exception {

                        try {
                            if(!isAdded()) return;

                            if (jsonNode != null && jsonNode.path("status_code").asInt() == 200) {
                                for (int i = 0; i < jsonNode.get("obj").size(); i++) {
                                    String description = jsonNode.get("obj").get(i).get("description").asText();

                                    boolean has_marker = false;
                                    for (Marker m : user_markers) {
                                        // Existing user markers are matched by user_id in the
                                        // snippet, and only their description and position are
                                        // refreshed.
                                        if (m.getSnippet().equals(jsonNode.get("obj").get(i).get("user_id").asText())) {
                                            m.setSubDescription(description);
                                            m.setPosition(new GeoPoint(jsonNode.get("obj").get(i).get("latitude").asDouble(), jsonNode.get("obj").get(i).get("longitude").asDouble()));
                                            has_marker = true;
                                            break;
                                        }
                                    }

                                    // A new user gets a centred marker with a fixed user icon, and
                                    // a search entry whose name and user_name are both the user's
                                    // name.
                                    if (!has_marker) {
                                        Marker startMarker = new Marker(mapView);
                                        startMarker.setPosition(new GeoPoint(jsonNode.get("obj").get(i).get("latitude").asDouble(), jsonNode.get("obj").get(i).get("longitude").asDouble()));
                                        startMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                                        // Every user shares this drawable; the icon does not
                                        // depend on the user's state.
                                        startMarker.setIcon(getResources().getDrawable(R.drawable.user_no_image));
                                        startMarker.setTitle(jsonNode.get("obj").get(i).get("user_name").asText());
                                        startMarker.setSubDescription(description);
                                        startMarker.setSnippet(jsonNode.get("obj").get(i).get("user_id").asText());

                                        user_markers.add(startMarker);

                                        {
                                            //User data into JsonNode
                                            ObjectNode on = JsonNodeFactory.instance.objectNode();
                                            // 3 marks users, and fit_to_resource searches
                                            // user_markers for entries with this value.
                                            on.put("option_id", 3);
                                            on.put("category", getResources().getString(R.string.user));
                                            // user_id is stored as text, in the same form as the
                                            // snippet, so search picks can match it.
                                            on.put("id", jsonNode.get("obj").get(i).get("user_id").asText());
                                            on.put("name", jsonNode.get("obj").get(i).get("user_name").asText());
                                            on.put("user_name", jsonNode.get("obj").get(i).get("user_name").asText());
                                            on.put("description", description);

                                            map_items.add(on);

                                            mapView.getOverlays().add(startMarker);
                                        }
                                    }
                                }
                            }

                            mapView.invalidate();

                            searchViewAdapter.setItems(map_items);
                        } catch (Exception e) {
                            optimus.AddError("OsmMapFragment process",e.getMessage(), e);
                        }
                        // busy is released first, and then this source is marked as finished. The
                        // rules for the overlay and the one-time fit are the same as for hosts.
                        busy=false;
                        user_loading = false;
                        if (!host_loading && !user_loading && !object_loading) {
                            rl_overlay.setVisibility(View.GONE);
                            if(init)
                            {
                                fitBounds();
                                init=false;
                            }
                        }
                    }
                });

        } catch (Exception e) {
            optimus.AddError("OsmMapFragment getUsers()",e.getMessage(), e);
        }

    }

    /**
     * Places one marker for each selected object node and adds the node itself to map_items. It
     * runs once on the main thread, with no request, and then clears object_loading.
     */
    private void getObjects() {
        try {
            object_loading = true;
            for (int i = 0; i < selected_objects.size(); i++) {
                // The marker text is HTML: the localised address label, then a bold address and a
                // line break. The search entry keeps the plain address from the node.
                String description = getString(R.string.address) + ": <b>" + selected_objects.get(i).get("description").asText() + "<br />";

                Marker startMarker = new Marker(mapView);
                // The stored coordinates are divided by 10,000,000. For example, a stored latitude
                // of 438563000 becomes 43.8563 and a longitude of 184131000 becomes 18.4131.
                startMarker.setPosition(new GeoPoint(selected_objects.get(i).get("latitude").asDouble() / 10000000, selected_objects.get(i).get("longitude").asDouble() / 10000000));
                startMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                startMarker.setTitle(selected_objects.get(i).get("name").asText());
                startMarker.setSubDescription(description);
                startMarker.setIcon(getResources().getDrawable(R.drawable.clients));
                // The object id is stored as the snippet, which fit_to_resource compares with the
                // search entry's id text.
                startMarker.setSnippet(selected_objects.get(i).get("id").asText());

                mapView.getOverlays().add(startMarker);
                object_markers.add(startMarker);

                // The node is shared by selected_objects and map_items, so both hold the same
                // option_id, id, name, user_name and description keys.
                map_items.add(selected_objects.get(i));
                searchViewAdapter.setItems(map_items);
            }

            mapView.invalidate();

            // Object loading ends here, so the overlay hides at once unless a host or user poll is
            // still loading.
            object_loading=false;
            if (!host_loading && !user_loading && !object_loading) {
                rl_overlay.setVisibility(View.GONE);
                if(init)
                {
                    fitBounds();
                    init=false;
                }
            }
        } catch (Exception e) {
            optimus.AddError("OsmMapFragment getObjects",e.getMessage(), e);
        }
    }

    /**
     * Requests one host's track for the given range, then draws it. The drawing includes a blue
     * polyline, an animated milestone path that grows from the start, start and end flags, and
     * stop markers with their durations. It also sets up the info and settings buttons of the
     * history tab. temp_jn must hold host_id and the four millisecond values start_date, end_date,
     * start_time and end_time.
     */
    private void getHostHistory(JsonNode temp_jn) {
        try {
            // The request runs on the io scheduler through fromCallable, and the answer is drawn
            // on the main thread.
            Observable.fromCallable(
                    new Callable<JsonNode>() {
                        @Override
                        public JsonNode call() {
                            try {
                                JSONObject jload_host_history = new JSONObject();

                                // host_id is the host's "id", either from the history spinner or
                                // from the marker id.
                                jload_host_history.put("host_id", temp_jn.get("host_id").asLong());
                                jload_host_history.put("culture", Common.get_current_culture());

                                // Combine the date of one value with the time of the other
                                Calendar start = Calendar.getInstance();
                                Calendar temp_time = Calendar.getInstance();
                                start.setTimeInMillis(temp_jn.get("start_date").asLong());
                                temp_time.setTimeInMillis(temp_jn.get("start_time").asLong());

                                // For example, start_date at midnight on the 3rd and start_time at
                                // 08:30 on some other day give the 3rd at 08:30:00, which is sent
                                // as start_date in device-local epoch milliseconds.
                                start.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DATE), temp_time.get(Calendar.HOUR_OF_DAY), temp_time.get(Calendar.MINUTE), temp_time.get(Calendar.SECOND));
                                jload_host_history.put("start_date", start.getTimeInMillis());

                                start.setTimeInMillis(temp_jn.get("end_date").asLong());
                                temp_time.setTimeInMillis(temp_jn.get("end_time").asLong());

                                // The end of the range is built the same way: the day from
                                // end_date and the time of day from end_time.
                                start.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DATE), temp_time.get(Calendar.HOUR_OF_DAY), temp_time.get(Calendar.MINUTE), temp_time.get(Calendar.SECOND));
                                jload_host_history.put("end_date", start.getTimeInMillis());

                                // Marks a request in flight, so polling ticks that run meanwhile
                                // are dropped.
                                busy = true;

                                // The expected answer has status_code and an "obj" object
                                // containing encodedLine, stops, mileage, average and
                                // allowed_speed.
                                JsonParser jp = new CustomHttpClient().postParser(optimus.URL + "GPS/GET_Host_History", jload_host_history.toString());
                                return new ObjectMapper().readTree(jp);
                            } catch (Exception e) {
                                optimus.AddError("OsmMapFragment getHostHistory call", e.getMessage(), e);
                                busy = false;
                                // The failure notice and the return to the filter page must run on
                                // the main thread, so they are posted through a view.
                                rl_overlay.post(() -> somethingWentWrong());
                                return null;
                            }
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<JsonNode>() {
                                   @Override
                                   public void accept(JsonNode jsonNode) throws Exception {
                                       // Stops here when no answer node is delivered.
                                       if (jsonNode == null)
                                           return;

                                       try {
                                           // A non-200 status clears busy, shows the general error
                                           // and goes back to the filter page.
                                           if (jsonNode.get("status_code").asInt() != 200) {
                                               busy = false;
                                               somethingWentWrong();
                                               return;
                                           }

                                           Polyline line;
                                           List<GeoPoint> pointList = new ArrayList<GeoPoint>();
                                           // The whole track arrives as one encoded polyline
                                           // string.
                                           String encodedPolyline = jsonNode.get("obj").get("encodedLine").asText();
                                           // It is decoded with precision argument 10 and no
                                           // altitude into the list of track points.
                                           ArrayList<GeoPoint> track = PolylineEncoder.decode(encodedPolyline, 10, false);
                                           // fitBounds measures these points when the history tab
                                           // is active.
                                           history_points = track;

                                           // The base line is drawn as a 10-pixel blue stroke with
                                           // round caps under the animated path.
                                           line = new Polyline(mapView);
                                           line.getOutlinePaint().setColor(getResources().getColor(R.color.highlight_blue));
                                           line.getOutlinePaint().setStrokeWidth(10);
                                           line.setPoints(track);
                                           line.getOutlinePaint().setStrokeCap(Paint.Cap.ROUND);

                                           // The milestone manager draws a second, coloured line
                                           // only over the distance range its slicer currently
                                           // allows. The animation moves that range forward.
                                           List<MilestoneManager> managerList = new ArrayList<>();
                                           MilestoneMeterDistanceSliceLister slicerForPath = new MilestoneMeterDistanceSliceLister();

                                           BitmapFactory.decodeResource(getResources(), R.drawable.ic_entity);
                                           MilestoneMeterDistanceSliceLister slicerForIcon = new MilestoneMeterDistanceSliceLister();

                                           // Only the path slicer is given to a manager, so only
                                           // the path drawing depends on the animation.
                                           managerList.add(getAnimatedPathManager(slicerForPath));

                                           // The managers must be set before the line is added to
                                           // the map, so the first draw already includes them.
                                           line.setMilestoneManagers(managerList);

                                           // add to the map overlays
                                           mapView.getOverlayManager().add(line);

                                           //region Animation
                                           percentageCompletion = ValueAnimator.ofFloat(0, (int) line.getDistance());

                                           // The animation takes MILISECONDS (10 seconds) to run
                                           // from 0 metres to the line's whole distance, cast to
                                           // int: 1234.7 m runs to 1234.
                                           percentageCompletion.setDuration(MILISECONDS);
                                           // It starts half a second after start() is called.
                                           percentageCompletion.setStartDelay(500);
                                           percentageCompletion.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                               @Override
                                               public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                                   // The current animated value, in metres along the
                                                   // line.
                                                   mAnimatedMetersSoFar = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                                                   // The drawn part runs from the start of the line to
                                                   // the animated distance, so it grows from nothing
                                                   // until it covers the whole route at the end of the
                                                   // run.
                                                   slicerForPath.setMeterDistanceSlice(0, mAnimatedMetersSoFar);

                                                   slicerForIcon.setMeterDistanceSlice(mAnimatedMetersSoFar, mAnimatedMetersSoFar);

                                                   mapView.invalidate();

                                               }
                                           });
                                           // Records that a run has finished.
                                           percentageCompletion.addListener(new AnimatorListenerAdapter() {
                                               @Override
                                               public void onAnimationEnd(Animator animation) {
                                                   mAnimationEnded = true;
                                               }
                                           });

                                           // Callbacks left by an earlier history load are removed
                                           // first, so only one repeating loop drives the
                                           // animator.
                                           if (mHandler != null)
                                               mHandler.removeCallbacksAndMessages(null);
                                           mHandler = new Handler();
                                           // AnimatePath starts the animator and posts itself
                                           // again every 10 seconds, so the route keeps replaying.
                                           mHandler.post(AnimatePath);
                                           //endregion

                                           history_polylines.add(line);

                                           // The start flag sits on the first track point, with id
                                           // "START".
                                           Marker startMarker = new Marker(mapView);
                                           startMarker.setPosition(track.get(0));
                                           startMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                                           startMarker.setIcon(getResources().getDrawable(R.drawable.start_flag));
                                           startMarker.setTitle("Početna destinacija");
                                           startMarker.setId("START");

                                           Marker endMarker = new Marker(mapView);
                                           // The end flag sits on the last point, with id "END".
                                           // The settings dialog never hides these two ids.
                                           endMarker.setPosition(track.get(track.size() - 1));
                                           endMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                                           endMarker.setIcon(getResources().getDrawable(R.drawable.stop_flag));
                                           endMarker.setTitle("Krajnja destinacija");
                                           endMarker.setId("END");

                                           // The two flags are listed with the stops, so the next
                                           // apply removes them along with the stops.
                                           history_stop_markers.add(startMarker);
                                           history_stop_markers.add(endMarker);

                                           // A German-locale format with grouping and exactly two
                                           // decimals: 1234.5 becomes "1.234,50".
                                           NumberFormat nf = NumberFormat.getInstance(new Locale("de", "DE"));
                                           nf.setMinimumFractionDigits(2);
                                           nf.setMaximumFractionDigits(2);
                                           nf.setGroupingUsed(true);

                                           // Each stop becomes a pause marker. A stop at the same
                                           // coordinates as the start or the end flag is skipped,
                                           // and so is a stop shorter than one minute.
                                           for (int i = 0; i < jsonNode.get("obj").get("stops").size(); i++) {
                                               Marker stopMarker = new Marker(mapView);
                                               // Each stop carries its latitude in "b" and its
                                               // longitude in "a".
                                               GeoPoint currentPoint = new GeoPoint(jsonNode.get("obj").get("stops").get(i).get("b").asDouble(), jsonNode.get("obj").get("stops").get(i).get("a").asDouble());
                                               // Skip stops that coincide with the start or end point
                                               if ((currentPoint.getLatitude() != startMarker.getPosition().getLatitude() || currentPoint.getLongitude() != startMarker.getPosition().getLongitude()) && (currentPoint.getLatitude() != endMarker.getPosition().getLatitude() || currentPoint.getLongitude() != endMarker.getPosition().getLongitude())) {
                                                   stopMarker.setPosition(currentPoint);
                                                   stopMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                                                   stopMarker.setIcon(getResources().getDrawable(R.drawable.ic_pause));
                                                   // The duration is in milliseconds. For example,
                                                   // 5,400,000 gives 1 hour and 30 minutes, shown as "1
                                                   // h 30 min".
                                                   Long duration = jsonNode.get("obj").get("stops").get(i).get("duration").asLong();
                                                   long hours = TimeUnit.MILLISECONDS.toHours(duration);
                                                   long minutes = TimeUnit.MILLISECONDS.toMinutes(duration) % 60;
                                                   String time = "";
                                                   // Under one minute both parts are 0. The stop is
                                                   // then skipped after its position and icon have been
                                                   // set, and it is never added to the map.
                                                   if (hours == 0 && minutes == 0)
                                                       continue;
                                                   // Hours are shown only when nonzero, so 1,800,000 ms
                                                   // reads "30 min" while 3,600,000 ms reads "1 h 0
                                                   // min".
                                                   if (hours > 0)
                                                       time += hours + " h ";
                                                   time += minutes + " min ";
                                                   stopMarker.setTitle(getResources().getString(R.string.stop) + ": " + time);

                                                   // Stop markers go on the map before the flags, so
                                                   // the flags are added later and drawn above them.
                                                   history_stop_markers.add(stopMarker);
                                                   mapView.getOverlays().add(stopMarker);
                                               }
                                           }

                                           mapView.getOverlays().add(startMarker);
                                           mapView.getOverlays().add(endMarker);
                                           mapView.invalidate();

                                           // The shared host record is found by the requested
                                           // "id", and the info dialog reads its name from it.
                                           JsonNode host = Linq.stream((ArrayNode) optimus.getUser_2().data.get("shared").get("hosts")).where(item -> item.get("id").asLong() == temp_jn.get("host_id").asLong()).firstOrDefault(null);

                                           JsonNode user = null;
                                           if (host != null) {
                                               // The host's user is found in optimus_users_all by
                                               // the host's user_id.
                                               user = Linq.stream((ArrayNode) optimus.getUser_2().data.get("shared").get("optimus_users_all")).where(item -> item.get("id").asLong() == host.get("user_id").asLong()).firstOrDefault(null);
                                           }
                                           // A final copy is needed for the click listener to
                                           // capture; user itself is assigned twice.
                                           final JsonNode user_copy = user;
                                           // The info button's handler is replaced on each history
                                           // load and shows this route's figures.
                                           getView().findViewById(R.id.btn_history_info).setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View view) {
                                                   try {
                                                       Dialog dialog_info = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                                                       dialog_info.setContentView(R.layout.history_route_details_layout);
                                                       dialog_info.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                                       WindowManager.LayoutParams lp = dialog_info.getWindow().getAttributes();
                                                       lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                                                       lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                                                       dialog_info.getWindow().setAttributes(lp);
                                                       dialog_info.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                                                       TextView title = (TextView) dialog_info.findViewById(R.id.lit_title);
                                                       // The title is the host name. The next row shows the
                                                       // user's name, or the host name again when no user
                                                       // was found.
                                                       title.setText(host.get("name").asText());
                                                       ((TextView) dialog_info.findViewById(R.id.lit_user_name)).setText((user_copy != null ? user_copy : host).get("name").asText());
                                                       ((TextView) dialog_info.findViewById(R.id.lit_distance)).setText(nf.format(jsonNode.get("obj").get("mileage").asDouble() / 1000) + " km");
                                                       ((TextView) dialog_info.findViewById(R.id.lit_average)).setText(nf.format(jsonNode.get("obj").get("average").asDouble()) + " km/h");
                                                       ((TextView) dialog_info.findViewById(R.id.lit_top_speed)).setText(jsonNode.get("obj").get("allowed_speed").asText() + " km/h");

                                                       ((TextView) dialog_info.findViewById(R.id.lit_number_stops)).setText(String.valueOf(jsonNode.get("obj").get("stops").size()));
                                                       // Stop durations are summed in milliseconds and
                                                       // shown in whole minutes. For example, 5,400,000 and
                                                       // 600,000 give 100.
                                                       long summ = Linq.stream((ArrayNode) jsonNode.get("obj").get("stops")).sum(item -> item.get("duration").asLong());
                                                       // The count shown above includes every stop in the
                                                       // answer, including those that were not drawn.
                                                       String current_time = TimeUnit.MILLISECONDS.toMinutes(summ) + " minuta";
                                                       ((TextView) dialog_info.findViewById(R.id.lit_stop_duration_time)).setText(current_time);

                                                       dialog_info.findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
                                                           @Override
                                                           public void onClick(View view) {
                                                               dialog_info.dismiss();
                                                           }
                                                       });

                                                       dialog_info.show();
                                                   } catch (Exception e) {
                                                       optimus.AddError("OsmMapFragment getHostHistory btn_history_info", e.getMessage(), e);
                                                   }
                                               }
                                           });

                                           // The settings dialog starts from the current showStops
                                           // and animatePath values and applies both when it is
                                           // closed.
                                           getView().findViewById(R.id.btn_history_settings).setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View view) {
                                                   try {
                                                       Dialog dialog_settings = new Dialog(getActivity(), android.R.style.Theme_Holo_Dialog_NoActionBar);
                                                       dialog_settings.setContentView(R.layout.history_route_settings_layout);
                                                       dialog_settings.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                                       WindowManager.LayoutParams lp = dialog_settings.getWindow().getAttributes();
                                                       lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                                                       lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                                                       dialog_settings.getWindow().setAttributes(lp);
                                                       dialog_settings.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                                                       ((CheckBox) dialog_settings.findViewById(R.id.cb_show_stops)).setChecked(showStops);
                                                       ((CheckBox) dialog_settings.findViewById(R.id.cb_animate_route)).setChecked(animatePath);

                                                       dialog_settings.findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
                                                           @Override
                                                           public void onClick(View view) {
                                                               // With animation on, any queued callbacks are
                                                               // removed and the loop starts again at once. A
                                                               // Handler is created first if animation had been
                                                               // turned off.
                                                               if (((CheckBox) dialog_settings.findViewById(R.id.cb_animate_route)).isChecked()) {
                                                                   if (mHandler == null)
                                                                       mHandler = new Handler();

                                                                   // Removing the queued callbacks first stops a second
                                                                   // loop from running next to the one already posted.
                                                                   mHandler.removeCallbacksAndMessages(null);
                                                                   mHandler.post(AnimatePath);

                                                                   animatePath = true;
                                                               } else {
                                                                   // With animation off, the loop's callbacks are
                                                                   // removed and the handler is dropped, so nothing
                                                                   // starts the animator again.
                                                                   if (mHandler != null)
                                                                       mHandler.removeCallbacksAndMessages(null);

                                                                   mHandler = null;
                                                                   animatePath = false;
                                                               }

                                                               // Showing stops enables every marker in
                                                               // history_stop_markers. Disabled overlays are not
                                                               // drawn.
                                                               if (((CheckBox) dialog_settings.findViewById(R.id.cb_show_stops)).isChecked()) {
                                                                   for (Marker m : history_stop_markers) {
                                                                       m.setEnabled(true);
                                                                   }

                                                                   showStops = true;
                                                               } else {
                                                                   for (Marker m : history_stop_markers) {
                                                                       // The start and end flags are skipped, so only the
                                                                       // pause markers are hidden.
                                                                       if (m.getId() == "START" || m.getId() == "END")
                                                                           continue;

                                                                       m.setEnabled(false);
                                                                   }

                                                                   showStops = false;
                                                               }

                                                               dialog_settings.dismiss();
                                                           }
                                                       });

                                                       dialog_settings.show();
                                                   } catch (Exception e) {
                                                       optimus.AddError("OsmMapFragment getHostHistory btn_history_settings", e.getMessage(), e);
                                                   }
                                               }
                                           });

                                           // The track is drawn, so the overlay comes down.
                                           rl_overlay.setVisibility(View.GONE);
                                           // The history tab is selected in code so that
                                           // tab_selected becomes 1 before fitBounds, which makes
                                           // it fit the route points. This matters when history
                                           // was started from a host marker on the live tab.
                                           getView().findViewById(R.id.tab_history).performClick();
                                           // init was set by whoever requested this history, so
                                           // the route is fitted once.
                                           if (init) {
                                               fitBounds();
                                               init = false;
                                           }

                                           // busy is cleared last, after the drawing, so polls
                                           // started later are not blocked.
                                           busy = false;
                                       } catch (Exception e) {
                                           busy = false;
                                           optimus.AddError("OsmMapFragment getHostHistory onNext", e.getMessage(), e);
                                       }

                                   }
                               },
                            new Consumer<Throwable>() {
                                // Handles errors that reach the subscriber. It clears busy and
                                // reports the message, and the overlay state is left unchanged.
                                @Override
                                public void accept(Throwable e) {
                                    busy = false;

                                    Exception ex = new Exception(e.getMessage());
                                    optimus.AddError("OsmMapFragment getHostHistory accept", ex.getMessage(), ex);
                                }
                            },
                            new Action() {
                                @Override
                                public void run() throws Exception {
                                }
                            }
                    );
        } catch (Exception e) {
            // Covers failures while the chain is being set up, and releases busy as well.
            e.printStackTrace();
            busy = false;
        }
    }

    /**
     * Shows the general error notice and returns to the filter page with the overlay hidden. Any
     * map content already drawn is left in place.
     */
    private void somethingWentWrong() {
        Notifications.showNotification(getActivity(),"",getActivity().getString(R.string.general_error_notification), 1);

        rl_filter_layout.setVisibility(View.VISIBLE);
        rl_map_layout.setVisibility(View.GONE);
        rl_overlay.setVisibility(View.GONE);
    }

    /**
     * Builds the manager for the animated part of the route. It pairs the given slicer with a
     * 10-pixel line in the active timeline colour, and the slicer decides how much of the route is
     * painted.
     */
    private MilestoneManager getAnimatedPathManager(MilestoneLister lister) {
        Paint animatedPaint = getStrokePaint(getResources().getColor(R.color.timeline_bg_color_active), 10);
        MilestoneLineDisplayer animatedDisplayer = new MilestoneLineDisplayer(animatedPaint);
        return new MilestoneManager(lister, animatedDisplayer);
    }

    /**
     * A round-capped, anti-aliased stroke paint of the given colour and width. It is used for the
     * animated path.
     */
    private Paint getStrokePaint(int pColor, float pWidth) {
        final Paint paint = new Paint();
        paint.setStrokeWidth(pWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setColor(pColor);
        paint.setStrokeCap(Paint.Cap.ROUND);
        return paint;
    }

    /**
     * Zooms the map to everything shown on the current tab. The live tab uses host, user and
     * object markers plus the current position, padded by 0.5 degrees. The history tab uses the
     * track points with no padding. When nothing is found, a fixed default box is used.
     */
    private void fitBounds() {
        try {
            // The sentinels start outside any real coordinate, so the first point replaces all
            // four of them.
            double maxLat = Integer.MIN_VALUE;
            double maxLng = Integer.MIN_VALUE;
            double minLat = Integer.MAX_VALUE;
            double minLng = Integer.MAX_VALUE;

            // Stays 0 for the history tab; on the live tab, any counted point sets it to 0.5
            // degrees.
            double offset = 0;
            // Uses tab_selected, so callers that need the route fitted must switch to the history
            // tab first.
            switch (tab_selected) {
                case 0:

                    for (Marker m : host_markers) {
                        if (m.getPosition().getLatitude() < minLat)
                            minLat = m.getPosition().getLatitude();

                        if (m.getPosition().getLatitude() > maxLat)
                            maxLat = m.getPosition().getLatitude();

                        if (m.getPosition().getLongitude() < minLng)
                            minLng = m.getPosition().getLongitude();

                        if (m.getPosition().getLongitude() > maxLng)
                            maxLng = m.getPosition().getLongitude();

                        // For example, markers at (43.8, 18.4) and (44.8, 17.2) give a box from
                        // 43.3 to 45.3 latitude and from 16.7 to 18.9 longitude.
                        offset = 0.5;
                    }

                    for (Marker m : user_markers) {
                        if (m.getPosition().getLatitude() < minLat)
                            minLat = m.getPosition().getLatitude();

                        if (m.getPosition().getLatitude() > maxLat)
                            maxLat = m.getPosition().getLatitude();

                        if (m.getPosition().getLongitude() < minLng)
                            minLng = m.getPosition().getLongitude();

                        if (m.getPosition().getLongitude() > maxLng)
                            maxLng = m.getPosition().getLongitude();

                        offset = 0.5;
                    }

                    for (Marker m : object_markers) {
                        if (m.getPosition().getLatitude() < minLat)
                            minLat = m.getPosition().getLatitude();

                        if (m.getPosition().getLatitude() > maxLat)
                            maxLat = m.getPosition().getLatitude();

                        if (m.getPosition().getLongitude() < minLng)
                            minLng = m.getPosition().getLongitude();

                        if (m.getPosition().getLongitude() > maxLng)
                            maxLng = m.getPosition().getLongitude();

                        offset = 0.5;
                    }

                    // The device's own marker is included only when set_current_position created
                    // it.
                    if(currentPosition != null) {
                        if (currentPosition.getPosition().getLatitude() < minLat)
                            minLat = currentPosition.getPosition().getLatitude();

                        if (currentPosition.getPosition().getLatitude() > maxLat)
                            maxLat = currentPosition.getPosition().getLatitude();

                        if (currentPosition.getPosition().getLongitude() < minLng)
                            minLng = currentPosition.getPosition().getLongitude();

                        if (currentPosition.getPosition().getLongitude() > maxLng)
                            maxLng = currentPosition.getPosition().getLongitude();

                        offset = 0.5;
                    }
                    break;
                default:
                    // The history case measures every decoded track point, not only the flags, so
                    // bends in the route stay on screen.
                    for (GeoPoint point : history_points) {
                        if (point.getLatitude() < minLat)
                            minLat = point.getLatitude();

                        if (point.getLatitude() > maxLat)
                            maxLat = point.getLatitude();

                        if (point.getLongitude() < minLng)
                            minLng = point.getLongitude();

                        if (point.getLongitude() > maxLng)
                            maxLng = point.getLongitude();
                    }
                    break;
            }


            // maxLat still equal to the sentinel means no point was counted, which is the case
            // when both tabs have nothing to show.
            if (maxLat != Integer.MIN_VALUE)
                setInitialViewOn(new BoundingBox(maxLat + offset, maxLng + offset, minLat - offset, minLng - offset));
            else {
                // Fallback bounds when nothing is on the map
                setInitialViewOn(new BoundingBox(47.5, 19.5, 41.5, 15.5));
            }

            mapView.invalidate();
        } catch (Exception e) {
            try {
                optimus.AddError("OsmMapFragment run", e.getMessage(), e);
            } catch (Exception ex) {
                optimus.AddError("OsmMapFragment fitBounds", ex.getMessage(), ex);
            }
        }
    }

    /**
     * Zooms to the marker behind a search suggestion. It finds the map_items entry whose option_id
     * and id match the pick, then searches the marker list for that category for a snippet equal
     * to the entry's id text. If no marker is found, nothing changes.
     */
    private void fit_to_resource(Long selected_object_id, Long category_id) {
        try {
            Marker selected_marker = null;
            // The loop stops at the first entry that yields a marker.
            for (JsonNode item : map_items) {
                if (selected_marker != null)
                    break;

                // Both ids are compared as longs. Host ids are stored as imei text, and asLong
                // parses them back into numbers.
                if (item.get("option_id").asLong() == category_id && item.get("id").asLong() == selected_object_id) {
                    // Each category has its own marker list. Option 3 uses user_markers; 18, 38
                    // and 31 use object_markers; and 55 uses host_markers.
                    switch (category_id.intValue()) {
                        case 3: //User
                            for (Marker m : user_markers) {
                                if (m.getSnippet().equals(item.get("id").asText())) {
                                    selected_marker = m;
                                    break;
                                }
                            }
                            break;
                        case 31: //Location
                        case 38: //Client
                        case 18: //Delivery Place
                            for (Marker m : object_markers) {
                                if (m.getSnippet().equals(item.get("id").asText())) {
                                    selected_marker = m;
                                    break;
                                }
                            }
                            break;
                        case 55: //Host
                            for (Marker m : host_markers) {
                                if (m.getSnippet().equals(item.get("id").asText())) {
                                    selected_marker = m;
                                    break;
                                }
                            }
                            break;
                    }
                }
            }

            if (selected_marker != null) {
                // A box 0.01 degrees on each side of the marker. For example, (43.85, 18.41) gives
                // latitudes 43.84 to 43.86 and longitudes 18.40 to 18.42.
                BoundingBox boundingBox = new BoundingBox(selected_marker.getPosition().getLatitude() + 0.01, selected_marker.getPosition().getLongitude() + 0.01, selected_marker.getPosition().getLatitude() - 0.01, selected_marker.getPosition().getLongitude() - 0.01);

                // The info window opens after the zoom, so it appears over the centred marker.
                mapView.zoomToBoundingBox(boundingBox, false);
                selected_marker.showInfoWindow();
            }
        } catch (Exception e) {
            optimus.AddError("OsmMapFragment fit_to_resource", e.getMessage(), e);
        }
    }

    /**
     * The box kept until the map's first layout. Every listener added before that layout reads
     * this field, so they all zoom to the latest box.
     */
    BoundingBox mInitialBoundingBox;

    // Defers the zoom until the map has been laid out
    void setInitialViewOn(BoundingBox box) {
        // A screen height of 0 means the map has not been laid out yet, and zooming then would
        // work on an empty viewport.
        if (mapView.getScreenRect(null).height() == 0) {
            mInitialBoundingBox = box;
            // A new listener is added on each call made before layout, and each zooms to the
            // stored box.
            mapView.addOnFirstLayoutListener(new MapView.OnFirstLayoutListener() {
                @Override
                public void onFirstLayout(View v, int left, int top, int right, int bottom) {
                    if (mInitialBoundingBox != null) {
                        mapView.zoomToBoundingBox(mInitialBoundingBox, false);
                        mapView.zoomToBoundingBox(mInitialBoundingBox, false);
                    }
                }
            });
        } else {
            // Once laid out, the map zooms at once, calling zoomToBoundingBox twice as the
            // listener above does.
            mapView.zoomToBoundingBox(box, false);
            mapView.zoomToBoundingBox(box, false);
        }
    }

    /**
     * Puts a marker at the device's last known location, titled with the user's first and last
     * name. It does this only when the fix has an accuracy above 0.
     */
    private void set_current_position() {
        try {
            // A fix with accuracy 0 or less is skipped, and currentPosition stays null.
            if (optimus.get_current_location().getAccuracy() > 0) {
                GeoPoint start = new GeoPoint(optimus.get_current_location().getLatitude(), optimus.get_current_location().getLongitude());
                currentPosition = new Marker(mapView);
                currentPosition.setPosition(start);
                currentPosition.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                currentPosition.setTitle(optimus.getUser_2().first_name + " " + optimus.getUser_2().last_name);
                currentPosition.setIcon(getResources().getDrawable(R.drawable.user_no_image));

                mapView.getOverlays().add(currentPosition);
            }
        } catch (Exception e) {
            optimus.AddError("OsmMapFragment set_current_position",e.getMessage(), e);
        }
    }

    /**
     * Options of the history settings dialog. showStops decides whether pause markers are drawn,
     * and animatePath whether the replay loop keeps running.
     */
    boolean showStops=true;
    boolean animatePath=true;
    /**
     * Drives the replay loop on the main thread. It is null while animation is off and is cleared
     * in onDestroy.
     */
    private Handler mHandler;
    /**
     * The current route's animator. Each history load replaces it, and AnimatePath starts
     * whichever one is current.
     */
    ValueAnimator percentageCompletion;

    /**
     * Length of one replay run in milliseconds, which is also the 10-second gap between restarts.
     */
    static final int MILISECONDS = 10000;
    /**
     * The distance in metres reached by the latest animation frame.
     */
    private double mAnimatedMetersSoFar;
    private boolean mAnimationEnded;

    /**
     * Starts or restarts the current animator, then posts itself again 10 seconds later. The
     * repost is in finally, so the loop continues even if start() throws.
     */
    Runnable AnimatePath = new Runnable() {
        @Override
        public void run() {
            try {
                percentageCompletion.start();
            } finally {
                // The gap equals the run length, so each replay begins again right after the
                // previous one finishes, plus the 500 ms start delay.
                mHandler.postDelayed(AnimatePath, 10000);
            }
        }
    };

    /**
     * Picks the host icon from its last report. It returns the inactive icon when the report is
     * more than two hours old or the node cannot be read. Otherwise it returns parking when input
     * 1 exists and is 0, stop when speed is 0, and moving in every other case.
     */
    private Drawable getIcon(JsonNode jn_object) {

        try {
            // The report time plus two hours. A report made at 10:00 is inactive after 12:00, and
            // one made at 11:00 is still judged by its inputs at 12:30.
            Long milis = jn_object.get("JSDRCDateTime").asLong() + TimeUnit.HOURS.toMillis(2);
            Long current_milis = System.currentTimeMillis();
            if (current_milis > milis)
                return getResources().getDrawable(R.drawable.gps_inactive);

            // The input rule is checked before the speed rule. A parked host with speed 0
            // therefore shows parking, and a missing speed field leads to moving.
            if (jn_object.get("hasinput1") != null && jn_object.get("input1") != null && jn_object.get("hasinput1").asBoolean() && jn_object.get("input1").asInt() == 0)
                return getResources().getDrawable(R.drawable.parking);
            else if (jn_object.get("speed") != null && jn_object.get("speed").asInt() == 0)
                return getResources().getDrawable(R.drawable.stop);
            else
                return getResources().getDrawable(R.drawable.moving);
        } catch (Exception e) {
            optimus.AddError("OsmMapFragment", e.getMessage(), e);
            return getResources().getDrawable(R.drawable.gps_inactive);
        }
    }

    /**
     * Marks a tab as selected with a dark border background. The padding is saved and then
     * restored, because setBackgroundResource can replace the view's padding with the drawable's.
     */
    private void set_tab_border(View tab) {
        try {
            int border = tab.getPaddingTop();
            int left = tab.getPaddingLeft();
            int right = tab.getPaddingRight();
            int bottom = tab.getPaddingBottom();

            tab.setBackgroundResource(R.drawable.border_dark);
            tab.setPadding(left, border, right, bottom);
        } catch (Exception e) {
            optimus.AddError("OsmMapFragment set_tab_border", e.getMessage(), e);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stops both polls, unregisters the back callback from the activity and cancels the replay
     * loop. Without this, those would keep running after the fragment is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Disposing ends the interval streams on the io scheduler, which would otherwise keep
            // ticking. Each tick would still return NullNode once isAdded is false.
            if (timer_1 != null && !timer_1.isDisposed()) {
                timer_1.dispose();
                timer_1=null;
            }

            if(timer_2!=null && !timer_2.isDisposed()){
                timer_2.dispose();
                timer_2=null;
            }

            // The callback was registered with the activity's lifecycle, so it has to be removed
            // here to stop handling back presses.
            if(callback!=null)
                callback.remove();

            // Removes the pending AnimatePath posts, so the loop stops reposting itself.
            if (mHandler != null)
                mHandler.removeCallbacksAndMessages(null);

            mHandler = null;
        } catch(Exception e){
            optimus.AddError("OsmMapFragment",e.getMessage(), e);
        }
    }

    /**
     * Set in onViewCreated and removed in onDestroy.
     */
    OnBackPressedCallback callback;

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Suggestion adapter for the search box. It keeps its own copy of the searchable entries,
     * filled by setItems. Its filter keeps the entries whose name, description or user_name
     * contain the typed text, ignoring case. Each row's ViewHolder carries the entry's id and
     * option_id for fit_to_resource.
     */
    public class SearchViewAdapter extends BaseAdapter implements Filterable {
        public Context context;
        public ArrayNode original;
        public ArrayNode filtered;

        /**
         * The fragment passes map_items while it is still empty, so original becomes a new array,
         * and later content arrives only through setItems.
         */
        public SearchViewAdapter(Context ctx, ArrayNode list) {
            context = ctx;
            // An empty list is replaced by a new array node, so the adapter never shares an empty
            // input.
            original = list.size() > 0 ? list : optimus.mapperTemp.createArrayNode();
            filtered = JsonNodeFactory.instance.arrayNode();
        }

        /**
         * A new Filter is returned on each call. Android runs performFiltering off the main thread
         * and publishResults on it.
         */
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    ArrayNode FilteredArrList = JsonNodeFactory.instance.arrayNode();

                    // Input shorter than two characters gives an empty result, so "a" shows
                    // nothing while "ab" is searched.
                    if (!TextUtils.isEmpty(constraint) && constraint.length() > 1) {
                        for (JsonNode item : original) {
                            // For example, typing "van" matches an entry named "Van 2", one whose
                            // description holds "Caravan street", or one whose user_name holds
                            // "Ivana".
                            if (item.get("name").asText().toLowerCase().contains(constraint.toString().toLowerCase()) || item.get("description").asText().toLowerCase().contains(constraint.toString().toLowerCase()) || item.get("user_name").asText().toLowerCase().contains(constraint.toString().toLowerCase())) {
                                FilteredArrList.add(item);
                            }
                        }
                    }
                    // The matches are returned as an ArrayNode, which publishResults casts back.
                    results.values = FilteredArrList;
                    return results;
                }

                @Override
                protected void publishResults(CharSequence contraint, FilterResults results) {
                    // The published matches become the rows shown, and the list view is told to
                    // redraw.
                    filtered = (ArrayNode) results.values;
                    notifyDataSetChanged();
                }
            };
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        /**
         * Rows come from the last filter result, not from all entries.
         */
        public int getCount() {
            return filtered.size();
        }

        public Object getItem(int position) {
            return filtered.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled row's ViewHolder when possible. It fills name, owner and HTML
         * description and stores id and option_id in the holder for the click handler.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A fresh row is inflated only when there is no view to recycle. Its holder is kept as
            // the tag so later binds skip findViewById.
            if (convertView == null) {
                LayoutInflater vi = LayoutInflater.from(context);
                convertView = vi.inflate(R.layout.pair_spinner_item_layout, parent, false);
                holder = new ViewHolder();

                holder.lit_sup_text = (TextView) convertView.findViewById(R.id.lit_sup_text);
                holder.lit_text = (TextView) convertView.findViewById(R.id.lit_text);
                holder.lit_sub_text = (TextView) convertView.findViewById(R.id.lit_sub_text);
                holder.lit_avatar=(TextView)convertView.findViewById(R.id.lit_icon);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The main text is the name. The owner text above it is empty for objects and is the
            // user's name for users.
            holder.lit_text.setText(filtered.get(position).get("name").asText());
            // Host entries show their owner here, and object entries show their empty user_name.
            holder.lit_sup_text.setText(filtered.get(position).get("user_name").asText());

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                holder.lit_sub_text.setText(Html.fromHtml(filtered.get(position).get("description").asText(), Html.FROM_HTML_MODE_COMPACT));
            else
                holder.lit_sub_text.setText(Html.fromHtml(filtered.get(position).get("description").asText()));

            // The id and option_id read here are the values the fragment's item click handler
            // passes to fit_to_resource.
            holder.ID = filtered.get(position).get("id").asLong();
            holder.SecondID = filtered.get(position).get("option_id").asLong();

            int option_id = filtered.get(position).get("option_id").asInt();
            // Object categories (18, 38, 31) and hosts (55) each get a fixed one-character icon
            // text. Users, with option 3, have no case here and keep the icon text already in the
            // row.
            switch(option_id)
            {
                case 18:
                case 38:
                case 31:
                    holder.lit_avatar.setText("o");
                    break;
                case 55:
                    holder.lit_avatar.setText("3");
                    break;
            }

            return convertView;
        }

        /**
         * Copies the given entries into original, replacing what it held. Filtering then sees the
         * new entries, while the visible rows stay the same until the text is filtered again.
         */
        public void setItems(ArrayNode prod_items) {
            // Clearing first keeps the copy free of duplicates, because map_items is passed again
            // in full after each poll.
            original.removeAll();
            original.addAll(prod_items);
        }
    }
}
