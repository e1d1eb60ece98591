/*
 * Shows an osmdroid map with four layers the user can switch: live host positions polled from the
 * server, one host's route, and clients and delivery places read from local cursors. onViewCreated
 * builds the filter choices. Each layer's icon or settings row opens a filter dialog whose OK
 * handler clears that layer, stores the selection and calls getHosts, getHostHistory or
 * getObjects. Markers live in per-layer lists, and search entries sit in map_items tagged by
 * option_id (55 hosts, 38 clients, 18 delivery places); SearchViewAdapter gets a copy after each
 * change. removeMapItems turns a layer off and fitBounds zooms to what remains.
 */
package ba.optimus.fragments.map;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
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
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ba.optimus.R;
import ba.optimus.data.DL_Clients;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.helpers.MultiSelectionSpinner;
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
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;
import org.joda.time.Period;
import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.bonuspack.utils.PolylineEncoder;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.HEREWeGoTileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

/**
 * All state sits in instance fields that the dialogs, the polling subscriber and the fitting
 * helpers read and write in place. Almost everything runs on the main thread. The exceptions are
 * the request step inside getHosts and the callable in getHostHistory, which run on the io
 * scheduler and also set busy from there.
 */
public class OsmMapFragmentv7 extends BaseFragment {
    /**
     * Held per instance. onCreateView detaches it from its old parent before replacing it.
     */
    private View view;
    /**
     * The main map. Every layer's markers, the route polylines and the own-position marker go into
     * its overlay list. Each layer's removal code takes its own entries back out by walking that
     * layer's list, so an overlay that is added here without a list entry would never be removed.
     */
    MapView mapView;
    /**
     * Small map inside the host detail dialog, replaced each time showHostMarkerDialog runs.
     * getHostHistory draws on it instead of mapView when called with isDetailDialog true.
     * fitDialogBounds and setInitialViewOnDialogMap return early while it is still null.
     */
    MapView dialogMapView;
    /**
     * Marker for the device's own location. Only set_current_position creates it, and only when
     * the reported accuracy is above zero; otherwise it stays null and fitBounds skips it.
     */
    Marker currentPosition = null;
    /**
     * Set while a server request from getHosts or getHostHistory is in flight, and cleared when
     * its result or error is handled. The polling step in getHosts returns NullNode while it is
     * set, so a tick that lands during a slow host request or a route request is skipped rather
     * than sent a second time.
     */
    Boolean busy = false;
    /**
     * Asks the next loaded result to zoom the map. The filter OK handlers set it; the host
     * subscriber and the history subscriber call fitBounds or fitDialogBounds while it is true and
     * then clear it, so later poll ticks leave the user's own pan and zoom alone.
     */
    Boolean init = true;
    /**
     * Per-layer overlay lists. A layer's markers are added both here and to mapView's overlays.
     * Removal walks the list to take each marker off the map and then clears it. fitBounds and
     * fit_to_resource read these lists rather than the map's overlay list.
     */
    ArrayList<Marker> host_markers = new ArrayList<>();
    ArrayList<Marker> user_markers = new ArrayList<>();
    ArrayList<Marker> client_markers = new ArrayList<>();
    ArrayList<Marker> delivery_place_markers = new ArrayList<>();
    ArrayList<Marker> object_markers = new ArrayList<>();
    /**
     * Route overlays from getHostHistory: start, end and stop flags, then the polylines, then the
     * decoded points used for bounds fitting. All three are cleared together before a new route
     * loads and when the route layer is removed.
     */
    ArrayList<Marker> history_stop_markers = new ArrayList<>();
    ArrayList<GeoPoint> history_points = new ArrayList<>();
    ArrayList<Polyline> history_polylines = new ArrayList<>();
    /**
     * Names currently chosen in each filter spinner. Reopening a dialog passes them to
     * setSelection to show the previous choice; an empty list shows the hint text instead.
     */
    List<String> visible_hosts = new ArrayList<>();
    List<String> visible_clients = new ArrayList<>();
    List<String> visible_client_categories = new ArrayList<>();
    List<String> visible_delivery_places = new ArrayList<>();
    List<String> visible_delivery_place_categories = new ArrayList<>();
    /**
     * Host id picked in the route dialog's spinner. 0 means nothing was picked, and the OK button
     * then does nothing. It is reset to 0 right after each route request starts.
     */
    Long selected_host = 0L;
    /**
     * IMEIs and group ids of the hosts being polled, sent as the IMEI and GROUPS arrays of each
     * request. The host dialog's OK fills only one of them and empties the other. When both are
     * empty, a poll tick clears the loading state and sends nothing.
     */
    JSONArray selected_hosts, selected_host_groups;
    /**
     * Summary of the last loaded route (name, mileage, speeds, stop count, standing time) that
     * showInfoDialog displays; null makes it show the no-data panel instead. The host and route OK
     * handlers reset it before a new load.
     */
    ObjectNode history_data = null;
    /**
     * Formats for the route dialogs' labels: df gives day.month.year and tf a 24-hour hour:minute,
     * both in the device's default time zone.
     */
    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
    SimpleDateFormat tf = new SimpleDateFormat("HH:mm");
    /**
     * Per-layer loading markers. While one is true the matching toolbar icon ignores taps, so a
     * layer cannot be toggled while its data is still loading.
     */
    boolean host_loading = false;
    boolean route_loading = false;
    boolean client_loading = false;
    boolean deliveryplace_loading = false;
    /**
     * True while a host detail dialog is open, so a second marker tap falls through instead of
     * opening another dialog. The dialog's close button resets it, and so does every new host
     * marker created by a poll reply.
     */
    boolean isHostMarkerClicked = false;
    /**
     * Tile style choice. MAP_DEFAULT stands for the default osmdroid tile source and MAP_SATELLITE
     * for HEREWeGoTileSource. showSettingsDialog reads MAP_TYPE to mark the current choice and
     * writes it when the user picks the other image.
     */
    int MAP_DEFAULT = 0;
    int MAP_SATELLITE = 1;
    int MAP_TYPE = MAP_DEFAULT;

    /**
     * Which layers are shown. They drive the icon backgrounds, the active or passive images in the
     * settings dialog, and whether an icon tap opens a dialog or removes the layer. Host polling
     * and route display exclude each other: turning one on through OK turns the other off.
     */
    boolean HOST_FILTER_ACTIVE = false;
    boolean CLIENT_FILTER_ACTIVE = false;
    boolean DELIVERY_PLACE_FILTER_ACTIVE = false;
    boolean ROUTE_FILTER_ACTIVE = false;
    boolean STOPS_ACTIVE = false;
    /**
     * True while the settings dialog started the current filter dialog. Each filter dialog's
     * close, clear and OK handlers then reopen the settings dialog, so the user returns to it.
     */
    boolean MASTER_SETTINGS_ACTIVE = false;

    RelativeLayout client_icon, host_icon, route_icon, deliveryplace_icon;
    Spinner sp_host_refresh_rate;
    MultiSelectionSpinner sp_host_filter, sp_client_filter, sp_delivery_place_filter;
    MultiSelectionSpinner sp_client_categories, sp_delivery_place_categories;
    SearchableSpinner sp_host_history;
    List<Long> selected_client_categories;
    List<Long> selected_delivery_place_categories;

    TextView history_start_date, history_end_date, history_start_time, history_end_time;
    SearchViewAdapter searchViewAdapter;
    AutoCompleteTextView mSearchView;

    /**
     * Choices for the filter spinners, built once in onViewCreated by the four loaders. A null
     * array means the source had no rows, which the dialogs show as a no-data panel. filter_hosts
     * uses IMEIs as ids; filter_hosts_history uses host ids and ends with a -1 hint entry.
     */
    SpinnerItem[] host_refresh_rate;
    SpinnerItem[] filter_hosts;
    ArrayList<SpinnerItem> filter_hosts_history;
    SpinnerItem[] filter_host_groups;
    SpinnerItem[] filter_clients;
    SpinnerItem[] filter_client_categories;
    SpinnerItem[] filter_delivery_places;
    SpinnerItem[] filter_delivery_place_categories;

    /**
     * Search source: one JSON entry per drawn host, client or delivery place, carrying option_id,
     * id, name, user_name and description. Entries are removed by option_id in reverse index
     * order, and the adapter receives a copy after each change.
     */
    ArrayNode map_items;
    /**
     * Client and delivery place rows as JSON nodes, filled by getClientsFilter and
     * getDeliveryPlaceFilter. The selected_ arrays hold the subset chosen by the last OK press,
     * which getObjects draws.
     */
    ArrayNode clients, client_categories;
    ArrayNode selected_clients;
    ArrayNode delivery_place, delivery_place_categories;
    ArrayNode selected_delivery_places;
    ValueAnimator percentageCompletion;
    ValueAnimator percentageOverspeedCompletion;

    /**
     * Subscription of the host polling stream. It is disposed before host polling restarts, when
     * the host layer is turned off, when a route is requested, and in onDestroy, so stale ticks
     * stop adding host markers.
     */
    Disposable timer_1;
    Disposable timer_2;
    RelativeLayout rl_loading;
    boolean map_loaded;
    /**
     * Boxes waiting for the first layout of a map that has no size yet. The first-layout listener
     * zooms to whatever box is stored at that moment.
     */
    BoundingBox mInitialBoundingBox = null;
    BoundingBox mInitialDialogBoundingBox = null;
    private Handler mHandler;

    // Restarts the path animations every 10 seconds
    Runnable AnimatePath = new Runnable() {
        @Override
        public void run() {
            try {
                percentageCompletion.start();
                percentageOverspeedCompletion.start();
            } finally {
                // Reposting from finally keeps the ten-second loop going even when starting an
                // animator throws.
                mHandler.postDelayed(AnimatePath, 10000);
            }
        }
    };

    /**
     * Reuses the view field across calls. When inflation throws InflateException, the error is
     * logged and the previous view is returned, or null on the first call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A View can have only one parent, so a previously inflated view is detached from its
        // container before a new one is inflated.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        try {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            view = inflater.inflate(R.layout.fragment_map2, container, false);
        } catch (InflateException e) {
            optimus.AddError("OsmMapFragment onCreateView", e.getMessage(), e);
        }

        return view;
    }

    /**
     * Wires the screen in a fixed order: search box and adapter, map, loading overlay, own
     * position, then the four filter loaders, then the click handlers. The loaders run
     * synchronously on this thread, so the filter arrays are filled before any icon can open a
     * dialog.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // osmdroid sends this value as the HTTP User-Agent when it downloads tiles, so it is set
        // before the map view starts loading any.
        Configuration.getInstance().setUserAgentValue("ba.optimus");

        // map_items must exist before SearchViewAdapter is built, because the constructor reads
        // its size.
        map_items = optimus.mapperTemp.createArrayNode();
        selected_hosts = new JSONArray();
        selected_host_groups = new JSONArray();
        selected_clients = optimus.mapperTemp.createArrayNode();
        selected_delivery_places = optimus.mapperTemp.createArrayNode();

        JSONArray selected_client_groups = new JSONArray();
        JSONArray selected_delivery_place_groups = new JSONArray();
        ArrayNode selected_object_categories = optimus.mapperTemp.createArrayNode();
        selected_client_categories = new ArrayList<>();
        selected_delivery_place_categories = new ArrayList<>();

        host_icon = getView().findViewById(R.id.host_icon);
        route_icon = getView().findViewById(R.id.route_icon);
        client_icon = getView().findViewById(R.id.client_icon);
        deliveryplace_icon = getView().findViewById(R.id.deliveryplace_icon);

        mSearchView = getView().findViewById(R.id.search_view);
        // The adapter sees map_items only at construction and through later setItems calls;
        // changes made to map_items in between do not reach the search box.
        searchViewAdapter = new SearchViewAdapter(getActivity(), map_items);
        mSearchView.setAdapter(searchViewAdapter);
        // Suggestions start at two typed characters, which matches the length check in
        // SearchViewAdapter's filter.
        mSearchView.setThreshold(2);

        ImageView btn_search_clear = getView().findViewById(R.id.btn_search_clear);

        mapView = getView().findViewById(R.id.mapView);
        Common.setMapParameters(mapView);

        rl_loading = getView().findViewById(R.id.rl_loading);
        // The overlay stays up while the synchronous loaders run; each loader hides it again when
        // it finishes without an exception.
        rl_loading.setVisibility(View.VISIBLE);

        // Runs before any layer exists. When a location is known, its fitBounds call therefore
        // centres the map on the own position alone.
        set_current_position();

        // Hosts and history hosts come from the shared data of optimus.getUser_2(); clients and
        // delivery places come from DL_Clients cursors. Each loader sets and clears its own
        // loading flag.
        getHostsFilter();
        getHistoryFilter();
        getClientsFilter();
        getDeliveryPlaceFilter();

        mSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The row's tag is the ViewHolder that SearchViewAdapter.getView filled. ID is
                    // the entry's id and SecondID is its option_id; fit_to_resource uses both to
                    // find the marker.
                    mSearchView.setText(((ViewHolder) view.getTag()).lit_text.getText().toString());
                    fit_to_resource(((ViewHolder) view.getTag()).ID, ((ViewHolder) view.getTag()).SecondID);
                } catch (Exception e) {
                    optimus.AddError("OsmMapFragment onItemClick", e.getMessage(), e);
                }
            }
        });

        btn_search_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSearchView.setText("");
            }
        });

        getView().findViewById(R.id.btn_fit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    fitBounds();
                } catch (Exception e) {
                    optimus.AddError("OsmMapFragment btn_fit.onClickListener", e.getMessage(), e);
                }
            }
        });

        getView().findViewById(R.id.btn_current_position).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // A location is used only when its accuracy is positive. After one second the
                    // map animates to it at zoom 18.
                    if (optimus.get_current_location().getAccuracy() > 0) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mapView.getController().animateTo(new GeoPoint(optimus.get_current_location().getLatitude(), optimus.get_current_location().getLongitude()), (double) 18, (long) 1);
                            }
                        }, 1000);
                    }
                } catch (Exception e) {
                    optimus.AddError("OsmMapFragment btn_current_position", e.getMessage(), e);
                }
            }
        });

        getView().findViewById(R.id.btn_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSettingsDialog();
            }
        });

        getView().findViewById(R.id.btn_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInfoDialog();
            }
        });

        // Each layer icon acts as a toggle. A tap while the layer is active removes it through
        // removeMapItems. Otherwise the icon is highlighted and the filter dialog opens; that
        // dialog's close button resets the highlight. Taps during loading are ignored.
        host_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (host_loading)
                    return;

                try {
                    if (HOST_FILTER_ACTIVE) {
                        removeMapItems(55);
                    } else {
                        host_icon.setBackgroundColor(getResources().getColor(R.color.colorLightGray));
                        showHostFilterDialog();
                    }
                } catch (Exception e) {
                    optimus.AddError("OsmMapFragmentv7 host_icon onClick", e.getMessage(), e);
                }
            }
        });

        route_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (route_loading)
                    return;

                try {
                    if (ROUTE_FILTER_ACTIVE) {
                        removeMapItems(999);
                    } else {
                        route_icon.setBackgroundColor(getResources().getColor(R.color.colorLightGray));
                        showRouteFilterDialog();
                    }
                } catch (Exception e) {
                    optimus.AddError("OsmMapFragmentv7 route_icon onClick", e.getMessage(), e);
                }
            }
        });

        client_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (client_loading)
                    return;

                try {
                    if (CLIENT_FILTER_ACTIVE) {
                        removeMapItems(38);
                    } else {
                        client_icon.setBackgroundColor(getResources().getColor(R.color.colorClients));
                        showClientFilterDialog();
                    }
                } catch (Exception e) {
                    optimus.AddError("OsmMapFragmentv7 client_icon onClick", e.getMessage(), e);
                }
            }
        });

        deliveryplace_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deliveryplace_loading)
                    return;

                try {
                    if (DELIVERY_PLACE_FILTER_ACTIVE) {
                        removeMapItems(18);
                    } else {
                        deliveryplace_icon.setBackgroundColor(getResources().getColor(R.color.colorDeliveryPlace));
                        showDeliveryPlaceDialog();
                    }
                } catch (Exception e) {
                    optimus.AddError("OsmMapFragmentv7 deliveryplace_icon onClick", e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Builds the route dialog: a host spinner, start and end date and time labels, a stops
     * checkbox, and OK, Clear and Close buttons. OK stops host polling, clears the old route and
     * starts getHostHistory for the chosen host and range.
     */
    private void showRouteFilterDialog() {
        try {
            Dialog dialog = new Dialog(getActivity(), R.style.FullScreenDialog);
            dialog.setContentView(R.layout.map_dialog_filter_route);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.findViewById(R.id.ll_content).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.ll_no_data).setVisibility(View.GONE);
            dialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    route_icon.setBackgroundColor(Color.TRANSPARENT);
                    dialog.dismiss();
                    ROUTE_FILTER_ACTIVE = false;
                    if (MASTER_SETTINGS_ACTIVE)
                        showSettingsDialog();
                }
            });

            // A null or empty list shows the no-data panel and leaves OK and Clear without
            // listeners, so only Close does anything in that case.
            if (filter_hosts_history == null) {
                dialog.findViewById(R.id.ll_content).setVisibility(View.GONE);
                dialog.findViewById(R.id.ll_no_data).setVisibility(View.VISIBLE);
                dialog.show();
                return;
            }

            if (filter_hosts_history != null && filter_hosts_history.size() == 0) {
                dialog.findViewById(R.id.ll_content).setVisibility(View.GONE);
                dialog.findViewById(R.id.ll_no_data).setVisibility(View.VISIBLE);
            } else {
                sp_host_history = dialog.findViewById(R.id.sp_host);
                SearchableSpinnerAdapter spinnerAdapter = new SearchableSpinnerAdapter(getActivity(), filter_hosts_history, true);
                sp_host_history.setAdapter(spinnerAdapter);
                // The last entry is the -1 hint that getHistoryFilter appends, so the spinner
                // opens on the hint. The listener below ignores -1, so selected_host stays 0 until
                // a real host is picked.
                sp_host_history.setSelection(filter_hosts_history.size() - 1);
                sp_host_history.post(new Runnable() {
                    @Override
                    public void run() {
                        sp_host_history.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                if (((SpinnerItem) sp_host_history.getSelectedItem()).getId() != -1L)
                                    selected_host = ((SpinnerItem) sp_host_history.getSelectedItem()).getId();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                    }
                });

                // One Calendar is shared by all four pickers. Start defaults to today at 00:00:00
                // and end defaults to now. Each label shows formatted text but keeps its value as
                // epoch milliseconds in its content description, which the pickers and OK parse
                // back with Long.parseLong.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);

                history_start_date = dialog.findViewById(R.id.lit_start_date);
                history_end_date = dialog.findViewById(R.id.lit_end_date);
                history_start_time = dialog.findViewById(R.id.lit_start_time);
                history_end_time = dialog.findViewById(R.id.lit_end_time);

                history_start_date.setText(df.format(new java.util.Date(calendar.getTimeInMillis())));
                history_start_date.setContentDescription(Long.toString(calendar.getTimeInMillis()));
                history_start_time.setText(tf.format(new java.util.Date(calendar.getTimeInMillis())));
                history_start_time.setContentDescription(Long.toString(calendar.getTimeInMillis()));

                calendar.setTimeInMillis(Calendar.getInstance().getTimeInMillis());
                history_end_date.setText(df.format(new java.util.Date(calendar.getTimeInMillis())));
                history_end_date.setContentDescription((Long.toString(calendar.getTimeInMillis())));
                history_end_time.setText(tf.format(new java.util.Date(calendar.getTimeInMillis())));
                history_end_time.setContentDescription(Long.toString(calendar.getTimeInMillis()));

                history_start_date.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The picker opens on the label's own stored date, because the shared
                        // calendar may still hold another label's value.
                        calendar.setTimeInMillis(Long.parseLong(view.getContentDescription().toString()));
                        DatePickerDialog datePickerDialog =
                                DatePickerDialog.newInstance(
                                        new DatePickerDialog.OnDateSetListener() {
                                            @Override
                                            public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
                                                // A picked date is stored at midnight. The time of
                                                // day comes from the separate time label when
                                                // getHostHistory combines the two.
                                                calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                                                history_start_date.setContentDescription((Long.toString(calendar.getTimeInMillis())));
                                                history_start_date.setText(df.format(calendar.getTimeInMillis()));
                                            }
                                        },
                                        calendar.get(Calendar.YEAR),
                                        calendar.get(Calendar.MONTH),
                                        calendar.get(Calendar.DAY_OF_MONTH));
                        // Dates after today cannot be picked.
                        datePickerDialog.setMaxDate(Calendar.getInstance());
                        datePickerDialog.show(getFragmentManager(), "");
                    }
                });

                history_end_date.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        calendar.setTimeInMillis(Long.parseLong(view.getContentDescription().toString()));
                        DatePickerDialog datePickerDialog =
                                DatePickerDialog.newInstance(
                                        new DatePickerDialog.OnDateSetListener() {
                                            @Override
                                            public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
                                                calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                                                history_end_date.setContentDescription((Long.toString(calendar.getTimeInMillis())));
                                                history_end_date.setText(df.format(calendar.getTimeInMillis()));
                                            }
                                        },
                                        calendar.get(Calendar.YEAR),
                                        calendar.get(Calendar.MONTH),
                                        calendar.get(Calendar.DAY_OF_MONTH));
                        datePickerDialog.setMaxDate(Calendar.getInstance());
                        datePickerDialog.show(getFragmentManager(), "");
                    }
                });

                history_start_time.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        calendar.setTimeInMillis(Long.parseLong(view.getContentDescription().toString()));
                        TimePickerDialog dpd = TimePickerDialog.newInstance(
                                new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                                        // The new time is applied to the label's own stored value,
                                        // so only hour and minute change and seconds become 0.
                                        // getHostHistory reads only the hour, minute and second of
                                        // this value.
                                        calendar.setTimeInMillis(Long.parseLong(history_start_time.getContentDescription().toString()));
                                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                        calendar.set(Calendar.MINUTE, minute);
                                        calendar.set(Calendar.SECOND, 0);

                                        history_start_time.setText(tf.format(calendar.getTimeInMillis()));
                                        history_start_time.setContentDescription(Long.toString(calendar.getTimeInMillis()));
                                    }
                                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                        Calendar current_time = Calendar.getInstance();
                        Calendar date = Calendar.getInstance();
                        date.setTimeInMillis(Long.parseLong(history_start_date.getContentDescription().toString()));
                        // For today no time after the current one can be picked
                        if (current_time.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR)) {
                            dpd.setMaxTime(new Timepoint(current_time.get(Calendar.HOUR_OF_DAY), current_time.get(Calendar.MINUTE), current_time.get(Calendar.SECOND)));
                        }

                        dpd.show(getFragmentManager(), "");
                    }
                });

                history_end_time.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        calendar.setTimeInMillis(Long.parseLong(view.getContentDescription().toString()));
                        TimePickerDialog dpd = TimePickerDialog.newInstance(
                                new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                                        calendar.setTimeInMillis(Long.parseLong(history_end_time.getContentDescription().toString()));
                                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                        calendar.set(Calendar.MINUTE, minute);
                                        calendar.set(Calendar.SECOND, 0);

                                        history_end_time.setText(tf.format(calendar.getTimeInMillis()));
                                        history_end_time.setContentDescription(Long.toString(calendar.getTimeInMillis()));
                                    }
                                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                        Calendar current_time = Calendar.getInstance();
                        Calendar date = Calendar.getInstance();
                        date.setTimeInMillis(Long.parseLong(history_end_date.getContentDescription().toString()));
                        if (current_time.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR)) {
                            dpd.setMaxTime(new Timepoint(current_time.get(Calendar.HOUR_OF_DAY), current_time.get(Calendar.MINUTE), current_time.get(Calendar.SECOND)));
                        }

                        dpd.show(getFragmentManager(), "");
                    }
                });

                // With no host picked, OK keeps the dialog open and clears the route flag.
                // Otherwise it stops host polling, clears host markers, the old route and the host
                // search entries, and requests the route for the chosen range.
                dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (selected_host.longValue() == 0L) {
                            ROUTE_FILTER_ACTIVE = false;
                            return;
                        } else {
                            ROUTE_FILTER_ACTIVE = true;
                            HOST_FILTER_ACTIVE = false;
                            history_data = null;

                            host_icon.setBackgroundColor(Color.TRANSPARENT);
                            route_icon.setBackgroundColor(getResources().getColor(R.color.colorLightGray));

                            // Polling must stop first; otherwise the next tick would draw host
                            // markers again on top of the route.
                            if (timer_1 != null && !timer_1.isDisposed()) {
                                timer_1.dispose();
                                timer_1 = null;
                            }

                            for (Marker marker : host_markers) {
                                mapView.getOverlays().remove(marker);
                            }

                            for (Marker marker : history_stop_markers)
                                mapView.getOverlays().remove(marker);
                            for (Polyline polyline : history_polylines)
                                mapView.getOverlays().remove(polyline);

                            map_loaded = true;
                            init = true;

                            // Reverse order keeps the indexes of unvisited entries valid while
                            // remove(i) shifts later ones down. Example: removing the entries at 3
                            // and 1 out of five visits 4, 3, 2, 1 and 0 and never skips one.
                            for (int i = map_items.size() - 1; i >= 0; i--)
                                if (map_items.get(i).has("option_id") && map_items.get(i).get("option_id").asInt() == 999)
                                    map_items.remove(i);

                            host_markers.clear();
                            history_stop_markers.clear();
                            history_polylines.clear();
                            history_points.clear();

                            selected_hosts = new JSONArray();
                            selected_host_groups = new JSONArray();

                            for (int i = map_items.size() - 1; i >= 0; i--)
                                if (map_items.get(i).has("option_id") && map_items.get(i).get("option_id").asInt() == 55)
                                    map_items.remove(i);

                            // The adapter gets a copy, so every later change to map_items needs
                            // another setItems call to reach the search box.
                            searchViewAdapter.setItems(map_items);
                            mapView.invalidate();

                            rl_loading.setVisibility(View.VISIBLE);

                            // All four values are epoch milliseconds read from the labels.
                            // getHostHistory takes the day from each date and the hour, minute and
                            // second from the matching time.
                            ObjectNode filter_node = optimus.mapperTemp.createObjectNode();
                            filter_node.put("host_id", selected_host);
                            filter_node.put("start_date", Long.parseLong(history_start_date.getContentDescription().toString()));
                            filter_node.put("end_date", Long.parseLong(history_end_date.getContentDescription().toString()));
                            filter_node.put("start_time", Long.parseLong(history_start_time.getContentDescription().toString()));
                            filter_node.put("end_time", Long.parseLong(history_end_time.getContentDescription().toString()));

                            CheckBox cb_show_stops = dialog.findViewById(R.id.cb_show_stops);
                            // Read before the request, because getHostHistory enables or disables
                            // each stop marker from STOPS_ACTIVE when it draws them.
                            STOPS_ACTIVE = cb_show_stops.isChecked();

                            getHostHistory(filter_node, false);
                            // Reset right after the request starts, so a second OK without picking
                            // a host again does nothing.
                            selected_host = 0L;

                            dialog.dismiss();
                        }

                        if (MASTER_SETTINGS_ACTIVE)
                            showSettingsDialog();
                    }
                });

                // Clear changes no data. It only sets the route flag and icon from whether a host
                // is picked. Because OK resets selected_host to 0, Clear after an OK press marks
                // the layer as off.
                dialog.findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (selected_host > 0) {
                            ROUTE_FILTER_ACTIVE = true;
                            route_icon.setBackgroundColor(getResources().getColor(R.color.colorLightGray));
                        } else {
                            ROUTE_FILTER_ACTIVE = false;
                            route_icon.setBackgroundColor(Color.TRANSPARENT);
                        }
                        dialog.dismiss();
                        if (MASTER_SETTINGS_ACTIVE)
                            showSettingsDialog();
                    }
                });
            }
            dialog.show();
        } catch (Exception e) {
            optimus.AddError("OsmMapFragmentv7 showRouteFilterDialog", e.getMessage(), e);
        }
    }

    /**
     * Builds the host dialog: a radio group that switches one multi-select spinner between single
     * hosts and host groups, plus a refresh-rate spinner. OK clears host markers and any route,
     * stores the chosen IMEIs or group ids and starts getHosts.
     */
    private void showHostFilterDialog() {
        try {
            Dialog dialog = new Dialog(getActivity(), R.style.FullScreenDialog);
            dialog.setContentView(R.layout.map_dialog_filter_host_v3);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.findViewById(R.id.ll_content).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.ll_no_data).setVisibility(View.GONE);
            dialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    host_icon.setBackgroundColor(Color.TRANSPARENT);
                    dialog.dismiss();
                    HOST_FILTER_ACTIVE = false;
                    if (MASTER_SETTINGS_ACTIVE)
                        showSettingsDialog();
                }
            });

            // filter_hosts stays null when the shared data has no hosts. The dialog then shows
            // only the no-data panel, and only Close works.
            if (filter_hosts == null) {
                dialog.findViewById(R.id.ll_content).setVisibility(View.GONE);
                dialog.findViewById(R.id.ll_no_data).setVisibility(View.VISIBLE);
                dialog.show();
                return;
            }

            RadioGroup rg_hosts = dialog.findViewById(R.id.rg_hosts);
            sp_host_refresh_rate = dialog.findViewById(R.id.sp_host_refresh_rate);
            sp_host_filter = dialog.findViewById(R.id.sp_host_filter);
            ArrayAdapter<String> spinnerAdapter1 = new ArrayAdapter<>(getContext(), R.layout.item_spinner_blue);
            sp_host_filter.setAdapter(spinnerAdapter1, true, getString(R.string.hint_spinner_sp_host_filter));

            // Polling intervals in seconds, passed to getHosts as its interval. Index 2 makes 30
            // seconds the default.
            host_refresh_rate = new SpinnerItem[4];
            host_refresh_rate[0] = new SpinnerItem(10L, "10");
            host_refresh_rate[1] = new SpinnerItem(15L, "15");
            host_refresh_rate[2] = new SpinnerItem(30L, "30");
            host_refresh_rate[3] = new SpinnerItem(60L, "60");

            SpinnerAdapter sp_adapter_refresh_rate = new SpinnerAdapter(getActivity(), R.layout.item_spinner_blue, host_refresh_rate, true);
            sp_host_refresh_rate.setAdapter(sp_adapter_refresh_rate);
            sp_host_refresh_rate.setSelection(2);

            if (filter_hosts != null && filter_hosts.length == 0) {
                dialog.findViewById(R.id.ll_content).setVisibility(View.GONE);
                dialog.findViewById(R.id.ll_no_data).setVisibility(View.VISIBLE);
            } else {
                dialog.findViewById(R.id.rb_hosts).setVisibility(View.VISIBLE);

                if (filter_host_groups != null && filter_host_groups.length > 0) {
                    dialog.findViewById(R.id.rb_groups).setVisibility(View.VISIBLE);
                } else {
                    dialog.findViewById(R.id.rb_groups).setVisibility(View.GONE);
                }

                // Restores the previous choice. With IMEIs stored, the host list and visible_hosts
                // are shown. With group ids stored, the group list is shown. With neither, the
                // host list is shown with no selection.
                sp_host_filter.setItems(filter_hosts);
                rg_hosts.check(R.id.rb_hosts);

                if (selected_hosts.length() > 0) {
                    sp_host_filter.setItems(filter_hosts);
                    rg_hosts.check(R.id.rb_hosts);
                    if (visible_hosts.size() == 0) {
                        sp_host_filter.setSpinnerHint(getString(R.string.hint_spinner_sp_host_filter));
                    } else {
                        sp_host_filter.setSelection(visible_hosts);
                    }
                } else {
                    if (selected_host_groups.length() > 0) {
                        sp_host_filter.setItems(filter_host_groups);
                        rg_hosts.check(R.id.rb_groups);
                        if (visible_hosts.size() == 0) {
                            sp_host_filter.setSpinnerHint(getString(R.string.hint_spinner_sp_host_groups_filter));
                        } else {
                            sp_host_filter.setSelection(visible_hosts);
                        }
                    }
                }

                RadioButton rb_hosts = dialog.findViewById(R.id.rb_hosts);
                RadioButton rb_groups = dialog.findViewById(R.id.rb_groups);

                rb_hosts.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        rg_hosts.check(R.id.rb_hosts);
                    }
                });

                rb_groups.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        rg_hosts.check(R.id.rb_groups);
                    }
                });

                // Switching the radio button swaps the one spinner between the host list and the
                // group list. OK later reads the checked button to know which kind of ids the
                // spinner returned.
                rg_hosts.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        if (radioGroup.getCheckedRadioButtonId() == R.id.rb_hosts) {
                            sp_host_filter.setItems(filter_hosts);
                            sp_host_filter.setSpinnerHint(getString(R.string.hint_spinner_sp_host_filter));
                        } else if (radioGroup.getCheckedRadioButtonId() == R.id.rb_groups) {
                            sp_host_filter.setItems(filter_host_groups);
                            sp_host_filter.setSpinnerHint(getString(R.string.hint_spinner_sp_host_groups_filter));
                        }
                    }
                });
            }

            // A view keeps one click listener, so this replaces the Close handler set above. From
            // here on, Close dismisses the dialog and clears the flag without resetting the icon
            // background.
            dialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    HOST_FILTER_ACTIVE = false;
                    if (MASTER_SETTINGS_ACTIVE)
                        showSettingsDialog();
                }
            });

            // Clear keeps whatever is being polled: the flag and icon follow whether IMEIs or
            // group ids are still stored.
            dialog.findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (selected_hosts.length() > 0 || selected_host_groups.length() > 0) {
                        HOST_FILTER_ACTIVE = true;
                        host_icon.setBackgroundColor(getResources().getColor(R.color.colorLightGray));
                    } else {
                        HOST_FILTER_ACTIVE = false;
                        host_icon.setBackgroundColor(Color.TRANSPARENT);
                    }
                    dialog.dismiss();
                    if (MASTER_SETTINGS_ACTIVE)
                        showSettingsDialog();
                }
            });

            // OK restarts host polling from scratch. The old stream is disposed; host markers,
            // route overlays and host search entries are removed; and the selection is rebuilt
            // from the spinner.
            dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        route_icon.setBackgroundColor(Color.TRANSPARENT);
                        host_icon.setBackgroundColor(getResources().getColor(R.color.colorLightGray));

                        rl_loading.setVisibility(View.VISIBLE);

                        HOST_FILTER_ACTIVE = true;
                        ROUTE_FILTER_ACTIVE = false;
                        history_data = null;

                        // Disposing before the markers are removed keeps a reply of the old stream
                        // from reaching the subscriber after the reset.
                        if (timer_1 != null && !timer_1.isDisposed()) {
                            timer_1.dispose();
                            timer_1 = null;
                        }

                        for (Marker marker : host_markers) {
                            mapView.getOverlays().remove(marker);
                        }

                        map_loaded = true;
                        init = true;

                        host_markers.clear();
                        selected_hosts = new JSONArray();
                        selected_host_groups = new JSONArray();

                        for (Marker marker : history_stop_markers) {
                            marker.closeInfoWindow();
                            mapView.getOverlays().remove(marker);
                        }
                        for (Polyline polyline : history_polylines)
                            mapView.getOverlays().remove(polyline);

                        history_stop_markers.clear();
                        history_polylines.clear();
                        history_points.clear();

                        for (int i = map_items.size() - 1; i >= 0; i--)
                            if (map_items.get(i).has("option_id") && map_items.get(i).get("option_id").asInt() == 55)
                                map_items.remove(i);

                        searchViewAdapter.setItems(map_items);
                        mapView.invalidate();

                        if (rg_hosts != null) {
                            // Ids and names of the checked spinner items. The names go into
                            // visible_hosts so the spinner can be restored later.
                            List<Long> selected_objects = Linq.stream(sp_host_filter.getSelectedItems()).select(item -> item.getId()).toList();
                            visible_hosts = Linq.stream(sp_host_filter.getSelectedItems()).select(item -> item.getName()).toList();

                            // No selection or "all" (-1) selects every shared host or group
                            if (rg_hosts.getCheckedRadioButtonId() == R.id.rb_hosts) {
                                if (selected_objects.contains(-1L) || selected_objects.size() == 0)
                                    selected_hosts = new JSONArray(new Gson().toJson(Linq.stream((ArrayNode) optimus.getUser_2().data.get("shared").get("hosts")).select(item -> item.get("imei").asLong()).toList()));
                                else
                                    selected_hosts = new JSONArray(new Gson().toJson(selected_objects));

                                selected_host_groups = new JSONArray();
                            } else {
                                if (rg_hosts.getCheckedRadioButtonId() == R.id.rb_groups) {
                                    if (selected_objects.contains(-1L) || selected_objects.size() == 0)
                                        selected_host_groups = new JSONArray(new Gson().toJson(Linq.stream((ArrayNode) optimus.getUser_2().data.get("shared").get("groups")).select(item -> item.get("id").asLong()).toList()));
                                    else
                                        selected_host_groups = new JSONArray(new Gson().toJson(selected_objects));

                                    selected_hosts = new JSONArray();
                                }
                            }
                        }

                        // Polling starts only when one of the two arrays has entries. The interval
                        // comes from the refresh-rate spinner; for example, position 0 gives 10
                        // seconds.
                        if (selected_hosts != null && selected_hosts.length() > 0) {
                            getHosts(host_refresh_rate[sp_host_refresh_rate.getSelectedItemPosition()].getId());
                        } else {
                            if (selected_host_groups != null && selected_host_groups.length() > 0) {
                                getHosts(host_refresh_rate[sp_host_refresh_rate.getSelectedItemPosition()].getId());
                            }
                        }

                        dialog.dismiss();

                        if (MASTER_SETTINGS_ACTIVE)
                            showSettingsDialog();
                    } catch (Exception e) {
                        optimus.AddError("OsmMapFragmentv7 btn_ok", e.getMessage(), e);
                    }
                }
            });

            dialog.show();
        } catch (Exception e) {
            optimus.AddError("OsmMapFragmentv7 showHostFilterDialog", e.getMessage(), e);
        }
    }

    /**
     * Builds the client dialog: a category multi-select that narrows a client multi-select. OK
     * clears the drawn clients and their search entries, computes selected_clients from the two
     * spinners and draws them with getObjects.
     */
    private void showClientFilterDialog() {
        try {
            Dialog dialog = new Dialog(getActivity(), R.style.FullScreenDialog);
            dialog.setContentView(R.layout.map_dialog_filter_client);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            dialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    client_icon.setBackgroundColor(Color.TRANSPARENT);
                    dialog.dismiss();
                    CLIENT_FILTER_ACTIVE = false;
                    if (MASTER_SETTINGS_ACTIVE)
                        showSettingsDialog();
                }
            });

            if (filter_clients == null) {
                dialog.findViewById(R.id.ll_clients).setVisibility(View.GONE);
                dialog.findViewById(R.id.ll_no_data_clients).setVisibility(View.VISIBLE);
                dialog.show();
                return;
            }

            dialog.findViewById(R.id.ll_clients).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.ll_no_data_clients).setVisibility(View.GONE);

            sp_client_filter = dialog.findViewById(R.id.sp_client_filter);
            sp_client_categories = dialog.findViewById(R.id.sp_client_categories);
            ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(getActivity(), R.layout.item_spinner_blue);
            sp_client_filter.setAdapter(dataAdapter1, true, getString(R.string.hint_spinner_sp_client_filter));
            ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(getActivity(), R.layout.item_spinner_blue);
            sp_client_categories.setAdapter(dataAdapter2, true, getString(R.string.hint_spinner_sp_client_categories));
            // Fires even when the selection is unchanged. The client spinner is refilled with the
            // clients whose category_id is among the checked categories; with no category checked
            // the list is left as it is. Example: checking categories 2 and 5 lists only clients
            // of those two categories.
            sp_client_categories.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    List<SpinnerItem> clients_list = new ArrayList<>();
                    List<Long> selected_object_categories = Linq.stream(sp_client_categories.getSelectedItems()).select(item -> item.getId()).toList();

                    if (selected_object_categories.size() == 0)
                        return;

                    for (int i = 0; i < clients.size(); i++)
                        if (selected_object_categories.contains(clients.get(i).get("category_id").asLong()))
                            clients_list.add(new SpinnerItem(clients.get(i).get("id").asLong(), clients.get(i).get("name").asText()));

                    SpinnerItem[] clients_filtered = clients_list.toArray(new SpinnerItem[0]);

                    sp_client_filter.setItems(clients_filtered);
                    sp_client_filter.setSpinnerHint(getResources().getString(R.string.hint_spinner_sp_client_filter));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // An empty client array also shows the no-data panel; OK and Clear then get no
            // listeners.
            if (filter_clients != null && filter_clients.length == 0) {
                dialog.findViewById(R.id.ll_clients).setVisibility(View.GONE);
                dialog.findViewById(R.id.ll_no_data_clients).setVisibility(View.VISIBLE);
            } else {
                sp_client_filter.setItems(filter_clients);

                if (filter_client_categories != null && filter_client_categories.length > 0) {
                    sp_client_categories.setItems(filter_client_categories);
                    sp_client_categories.setSpinnerHint(getString(R.string.hint_spinner_sp_client_categories));
                } else {
                    sp_client_categories.setEnabled(false);
                    sp_client_categories.setSpinnerHint(getString(R.string.hint_spinner_sp_client_categories));
                }

                // The previous categories and clients are restored from the visible_ name lists;
                // an empty list shows the hint instead.
                if (selected_client_categories.size() > 0) {
                    sp_client_categories.setItems(filter_client_categories);
                    if (visible_client_categories.size() == 0) {
                        sp_client_categories.setSpinnerHint(getString(R.string.hint_spinner_sp_client_categories));
                    } else {
                        sp_client_categories.setSelection(visible_client_categories);

                    }
                }

                if (selected_clients.size() > 0) {
                    sp_client_filter.setItems(filter_clients);
                    if (visible_clients.size() == 0) {
                        sp_client_filter.setSpinnerHint(getString(R.string.hint_spinner_sp_client_filter));
                    } else {
                        sp_client_filter.setSelection(visible_clients);
                    }
                }

                dialog.findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (selected_clients.size() > 0) {
                            CLIENT_FILTER_ACTIVE = true;
                            client_icon.setBackgroundColor(getResources().getColor(R.color.colorClients));
                        } else {
                            CLIENT_FILTER_ACTIVE = false;
                            client_icon.setBackgroundColor(Color.TRANSPARENT);
                        }
                        dialog.dismiss();
                        if (MASTER_SETTINGS_ACTIVE)
                            showSettingsDialog();
                    }
                });

                // Three cases decide selected_clients. Categories and clients both checked gives
                // the clients that match both. Categories only gives every client in those
                // categories. Otherwise it is the checked clients, or all clients when none is
                // checked.
                dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            rl_loading.setVisibility(View.VISIBLE);
                            client_icon.setBackgroundColor(getResources().getColor(R.color.colorClients));
                            CLIENT_FILTER_ACTIVE = true;

                            for (Marker marker : client_markers) {
                                mapView.getOverlays().remove(marker);
                            }

                            map_loaded = true;
                            init = true;

                            client_markers.clear();
                            // The selection and the visible_ name lists start empty, so the
                            // branches below only add to fresh lists.
                            selected_clients = optimus.mapperTemp.createArrayNode();
                            selected_client_categories = new ArrayList<>();
                            visible_clients = new ArrayList<>();
                            visible_client_categories = new ArrayList<>();

                            for (int i = map_items.size() - 1; i >= 0; i--)
                                if (map_items.get(i).has("option_id") && map_items.get(i).get("option_id").asInt() == 38)
                                    map_items.remove(i);

                            searchViewAdapter.setItems(map_items);
                            mapView.invalidate();

                            // Example for this first case: categories {2} and clients {10, 11},
                            // where client 11 belongs to category 3, draws only client 10.
                            if (!sp_client_categories.isEmpty() && sp_client_categories.getSelectedItems().size() > 0 &&
                                    !sp_client_filter.isEmpty() && sp_client_filter.getSelectedItems().size() > 0) {
                                List<Long> selected_object_categories = Linq.stream(sp_client_categories.getSelectedItems()).select(item -> item.getId()).toList();
                                List<Long> selected_objects = Linq.stream(sp_client_filter.getSelectedItems()).select(item -> item.getId()).toList();
                                selected_client_categories = selected_object_categories;
                                visible_clients = new ArrayList<>();
                                selected_clients = optimus.mapperTemp.createArrayNode();

                                for (JsonNode object : clients)
                                    if (selected_object_categories.contains(object.get("category_id").asLong()) && selected_objects.contains(object.get("id").asLong())) {
                                        selected_clients.add(object);
                                        visible_clients.add(object.get("name").asText());
                                        if (selected_client_categories.size() > 0)
                                            visible_client_categories.add(object.get("category_name").asText());
                                    }
                            } else {
                                // Second case: categories are checked but no single client, so
                                // every client in those categories is drawn and visible_clients
                                // stays empty.
                                if (!sp_client_categories.isEmpty() && sp_client_categories.getSelectedItems().size() > 0
                                        && !sp_client_filter.isEmpty() && sp_client_filter.getSelectedItems().size() == 0) {
                                    List<Long> selected_object_categories = Linq.stream(sp_client_categories.getSelectedItems()).select(item -> item.getId()).toList();
                                    selected_client_categories = selected_object_categories;
                                    selected_clients = optimus.mapperTemp.createArrayNode();

                                    for (JsonNode object : clients) {
                                        if (selected_object_categories.contains(object.get("category_id").asLong())) {
                                            selected_clients.add(object);
                                            if (selected_client_categories.size() > 0)
                                                visible_client_categories.add(object.get("category_name").asText());
                                        }
                                    }
                                } else {
                                    // Third case, reached when no category is checked: the checked
                                    // clients or, with none checked, every client.
                                    List<Long> selected_objects = Linq.stream(sp_client_filter.getSelectedItems()).select(item -> item.getId()).toList();
                                    visible_clients = Linq.stream(sp_client_filter.getSelectedItems()).select(item -> item.getName()).toList();

                                    if (selected_objects.size() == 0) {
                                        // With nothing checked the layer draws every client;
                                        // selected_clients then refers to the clients node itself.
                                        selected_clients = clients;
                                    } else {
                                        for (JsonNode object : clients)
                                            if (selected_objects.contains(object.get("id").asLong()))
                                                selected_clients.add(object);
                                    }
                                }
                            }

                            dialog.dismiss();
                            if (MASTER_SETTINGS_ACTIVE)
                                showSettingsDialog();

                            // Markers are drawn after the dialog closes; for tag 38, getObjects
                            // reads selected_clients.
                            int option_id = 38;
                            getObjects(option_id);
                        } catch (Exception e) {
                            optimus.AddError("OsmMapFragmentv7 showClientFilterDialog btn_ok", e.getMessage(), e);
                        }
                    }
                });
            }

            dialog.show();
        } catch (Exception e) {
            optimus.AddError("OsmMapFragmentv7 showClientFilterDialog", e.getMessage(), e);
        }
    }

    /**
     * Same structure as the client dialog, built on delivery_place rows with tag 18. Its category
     * spinner is filled from the client categories that getDeliveryPlaceFilter loads.
     */
    private void showDeliveryPlaceDialog() {
        try {
            Dialog dialog = new Dialog(getActivity(), R.style.FullScreenDialog);
            dialog.setContentView(R.layout.map_dialog_filter_deliveryplace);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            dialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deliveryplace_icon.setBackgroundColor(Color.TRANSPARENT);
                    dialog.dismiss();
                    DELIVERY_PLACE_FILTER_ACTIVE = false;
                    if (MASTER_SETTINGS_ACTIVE)
                        showSettingsDialog();
                }
            });

            if (filter_delivery_places == null) {
                dialog.findViewById(R.id.ll_delivery_places).setVisibility(View.GONE);
                dialog.findViewById(R.id.ll_no_data_delivery_places).setVisibility(View.VISIBLE);
                dialog.show();
                return;
            }

            dialog.findViewById(R.id.ll_delivery_places).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.ll_no_data_delivery_places).setVisibility(View.GONE);

            sp_delivery_place_filter = dialog.findViewById(R.id.sp_delivery_place_filter);
            sp_delivery_place_categories = dialog.findViewById(R.id.sp_delivery_place_categories);
            ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(getContext(), R.layout.item_spinner_blue);
            sp_delivery_place_filter.setAdapter(dataAdapter1, true, getString(R.string.hint_spinner_sp_delivery_place_filter));
            ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(getActivity(), R.layout.item_spinner_blue);
            sp_delivery_place_categories.setAdapter(dataAdapter2, true, getString(R.string.hint_spinner_sp_client_categories));
            // Narrows the delivery place spinner to rows whose category_id is checked; with no
            // category checked the list stays as it is.
            sp_delivery_place_categories.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    List<SpinnerItem> delivery_place_list = new ArrayList<>();
                    List<Long> selected_object_categories = Linq.stream(sp_delivery_place_categories.getSelectedItems()).select(item -> item.getId()).toList();

                    if (selected_object_categories.size() == 0)
                        return;

                    for (int i = 0; i < delivery_place.size(); i++)
                        if (selected_object_categories.contains(delivery_place.get(i).get("category_id").asLong()))
                            delivery_place_list.add(new SpinnerItem(delivery_place.get(i).get("id").asLong(), delivery_place.get(i).get("name").asText()));

                    SpinnerItem[] delivery_place_filtered = delivery_place_list.toArray(new SpinnerItem[0]);

                    sp_delivery_place_filter.setItems(delivery_place_filtered);
                    sp_delivery_place_filter.setSpinnerHint(getResources().getString(R.string.hint_spinner_sp_client_filter));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            if (filter_delivery_places != null && filter_delivery_places.length == 0) {
                dialog.findViewById(R.id.ll_delivery_places).setVisibility(View.GONE);
                dialog.findViewById(R.id.ll_no_data_delivery_places).setVisibility(View.VISIBLE);
            } else {
                sp_delivery_place_filter.setItems(filter_delivery_places);

                if (filter_delivery_place_categories != null && filter_delivery_place_categories.length > 0) {
                    sp_delivery_place_categories.setItems(filter_delivery_place_categories);
                    sp_delivery_place_categories.setSpinnerHint(getString(R.string.hint_spinner_sp_client_categories));
                } else {
                    sp_delivery_place_categories.setEnabled(false);
                    sp_delivery_place_categories.setSpinnerHint(getString(R.string.hint_spinner_sp_client_categories));
                }

                if (selected_delivery_place_categories.size() > 0) {
                    sp_delivery_place_categories.setItems(filter_delivery_place_categories);
                    if (visible_delivery_place_categories.size() == 0) {
                        sp_delivery_place_categories.setSpinnerHint(getString(R.string.hint_spinner_sp_client_categories));
                    } else {
                        sp_delivery_place_categories.setSelection(visible_delivery_place_categories);

                    }
                }

                if (selected_delivery_places.size() > 0) {
                    sp_delivery_place_filter.setItems(filter_delivery_places);
                    if (visible_delivery_places.size() == 0) {
                        sp_delivery_place_filter.setSpinnerHint(getString(R.string.hint_spinner_sp_delivery_place_filter));
                    } else {
                        sp_delivery_place_filter.setSelection(visible_delivery_places);
                    }
                }
            }

            dialog.findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (selected_delivery_places.size() > 0) {
                        DELIVERY_PLACE_FILTER_ACTIVE = true;
                        deliveryplace_icon.setBackgroundColor(getResources().getColor(R.color.colorDeliveryPlace));
                    } else {
                        DELIVERY_PLACE_FILTER_ACTIVE = false;
                        deliveryplace_icon.setBackgroundColor(Color.TRANSPARENT);
                    }
                    dialog.dismiss();
                    if (MASTER_SETTINGS_ACTIVE)
                        showSettingsDialog();
                }
            });

            // The selection follows the same three cases as the client OK handler: categories and
            // places both checked, categories only, or the checked places, with all places when
            // none is checked.
            dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rl_loading.setVisibility(View.VISIBLE);

                    deliveryplace_icon.setBackgroundColor(getResources().getColor(R.color.colorDeliveryPlace));
                    DELIVERY_PLACE_FILTER_ACTIVE = true;

                    for (Marker marker : delivery_place_markers) {
                        mapView.getOverlays().remove(marker);
                    }

                    map_loaded = true;
                    init = true;
                    delivery_place_markers.clear();
                    selected_delivery_places = optimus.mapperTemp.createArrayNode();
                    selected_delivery_place_categories = new ArrayList<>();
                    visible_delivery_places = new ArrayList<>();
                    visible_delivery_place_categories = new ArrayList<>();

                    for (int i = map_items.size() - 1; i >= 0; i--)
                        if (map_items.get(i).has("option_id") && map_items.get(i).get("option_id").asInt() == 18)
                            map_items.remove(i);

                    searchViewAdapter.setItems(map_items);
                    mapView.invalidate();

                    if (!sp_delivery_place_categories.isEmpty() && sp_delivery_place_categories.getSelectedItems().size() > 0 &&
                            !sp_delivery_place_filter.isEmpty() && sp_delivery_place_filter.getSelectedItems().size() > 0) {
                        List<Long> selected_object_categories = Linq.stream(sp_delivery_place_categories.getSelectedItems()).select(item -> item.getId()).toList();
                        List<Long> selected_objects = Linq.stream(sp_delivery_place_filter.getSelectedItems()).select(item -> item.getId()).toList();
                        selected_delivery_place_categories = selected_object_categories;
                        selected_delivery_places = optimus.mapperTemp.createArrayNode();

                        for (JsonNode object : delivery_place) {
                            if (selected_object_categories.contains(object.get("category_id").asLong()) && selected_objects.contains(object.get("id").asLong())) {
                                selected_delivery_places.add(object);
                                visible_delivery_places.add(object.get("name").asText());
                                if (selected_delivery_place_categories.size() > 0)
                                    visible_delivery_place_categories.add(object.get("category_name").asText());
                            }
                        }
                    } else {
                        if (!sp_delivery_place_categories.isEmpty() && sp_delivery_place_categories.getSelectedItems().size() > 0
                                && !sp_delivery_place_filter.isEmpty() && sp_delivery_place_filter.getSelectedItems().size() == 0) {
                            List<Long> selected_object_categories = Linq.stream(sp_delivery_place_categories.getSelectedItems()).select(item -> item.getId()).toList();
                            selected_delivery_place_categories = selected_object_categories;
                            selected_delivery_places = optimus.mapperTemp.createArrayNode();

                            for (JsonNode object : delivery_place)
                                if (selected_object_categories.contains(object.get("category_id").asLong())) {
                                    selected_delivery_places.add(object);
                                    if (selected_delivery_place_categories.size() > 0)
                                        visible_delivery_place_categories.add(object.get("category_name").asText());
                                }
                        } else {
                            List<Long> selected_objects = Linq.stream(sp_delivery_place_filter.getSelectedItems()).select(item -> item.getId()).toList();
                            visible_delivery_places = Linq.stream(sp_delivery_place_filter.getSelectedItems()).select(item -> item.getName()).toList();
                            if (selected_objects.size() == 0) {
                                selected_delivery_places = delivery_place;
                            } else {
                                for (JsonNode object : delivery_place)
                                    if (selected_objects.contains(object.get("id").asLong()))
                                        selected_delivery_places.add(object);
                            }
                        }
                    }

                    dialog.dismiss();
                    if (MASTER_SETTINGS_ACTIVE)
                        showSettingsDialog();

                    // For tag 18, getObjects draws selected_delivery_places with the delivery
                    // place icon.
                    int option_id = 18;
                    getObjects(option_id);
                }
            });

            dialog.show();
        } catch (Exception e) {
            optimus.AddError("OsmMapFragmentv7 showDeliveryPlaceDialog", e.getMessage(), e);
        }
    }

    /**
     * Opens the detail dialog for a tapped host marker: the title and an HTML subtitle from the
     * marker, a small map showing today's route from midnight to now, and a history button for a
     * custom range drawn on the main map.
     */
    private void showHostMarkerDialog(JsonNode host_item, JsonNode user, Marker marker) {
        try {
            Dialog dialog = new Dialog(getActivity(), R.style.FullScreenDialog);
            dialog.setContentView(R.layout.map_dialog_host);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            ((TextView) dialog.findViewById(R.id.lit_title)).setText(marker.getTitle());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                ((TextView) dialog.findViewById(R.id.lit_sub_title)).setText(Html.fromHtml(marker.getSubDescription(), Html.FROM_HTML_MODE_COMPACT));
            else
                ((TextView) dialog.findViewById(R.id.lit_sub_title)).setText(Html.fromHtml(marker.getSubDescription()));

            dialogMapView = dialog.findViewById(R.id.dialogMapView);
            Common.setMapParameters(dialogMapView);
            dialogMapView.setMaxZoomLevel(50.0);
            dialogMapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);

            // The range ends now and starts today at 00:00:00.
            Calendar calendar = Calendar.getInstance();
            long enddate = calendar.getTimeInMillis();
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
            long startdate = calendar.getTimeInMillis();

            ObjectNode filter_node = optimus.mapperTemp.createObjectNode();
            filter_node.put("start_date", startdate);
            filter_node.put("end_date", enddate);
            filter_node.put("host_id", Long.parseLong(marker.getId()));

            // The route on the main map is cleared first. The new detail route's polylines and
            // points go into the same history_polylines and history_points that the main map's
            // route layer uses.
            for (Marker stop_marker : history_stop_markers)
                mapView.getOverlays().remove(stop_marker);
            for (Polyline polyline : history_polylines)
                mapView.getOverlays().remove(polyline);

            history_stop_markers.clear();
            history_polylines.clear();
            history_points.clear();

            // init makes the result zoom the dialog map once through fitDialogBounds.
            init = true;
            // A detail request uses only start_date, end_date and host_id; the time fields are not
            // needed.
            getHostHistory(filter_node, true);

            dialog.findViewById(R.id.btn_dialog_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // Removes every callback posted on mHandler, which includes AnimatePath when
                    // it is running.
                    if (mHandler != null)
                        mHandler.removeCallbacksAndMessages(null);
                    isHostMarkerClicked = false;
                }
            });

            // The history button swaps the detail dialog for a range dialog. Its close button
            // reopens the detail dialog. Its OK turns the route layer on for this host on the main
            // map, much like the route dialog's OK.
            dialog.findViewById(R.id.btn_dialog_history).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Dialog dialog_history = new Dialog(getActivity(), R.style.FullScreenDialog);
                    dialog_history.setContentView(R.layout.map_dialog_settings_history);
                    dialog_history.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                    ((TextView) dialog_history.findViewById(R.id.lit_title)).setText(marker.getTitle());
                    ((TextView) dialog_history.findViewById(R.id.title)).setText(R.string.title_dialog_map_history);

                    TextView lit_start_date = dialog_history.findViewById(R.id.lit_start_date);
                    TextView lit_end_date = dialog_history.findViewById(R.id.lit_end_date);
                    TextView lit_start_time = dialog_history.findViewById(R.id.lit_start_time);
                    TextView lit_end_time = dialog_history.findViewById(R.id.lit_end_time);

                    // The defaults match the route dialog: start today at 00:00 and end now, each
                    // stored as epoch milliseconds in the label's content description.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);

                    lit_start_date.setText(df.format(new java.util.Date(calendar.getTimeInMillis())));
                    lit_start_date.setContentDescription(Long.toString(calendar.getTimeInMillis()));
                    lit_start_time.setText(tf.format(new java.util.Date(calendar.getTimeInMillis())));
                    lit_start_time.setContentDescription(Long.toString(calendar.getTimeInMillis()));

                    calendar.setTimeInMillis(Calendar.getInstance().getTimeInMillis());
                    lit_end_date.setText(df.format(new java.util.Date(calendar.getTimeInMillis())));
                    lit_end_date.setContentDescription(Long.toString(calendar.getTimeInMillis()));
                    lit_end_time.setText(tf.format(new java.util.Date(calendar.getTimeInMillis())));
                    lit_end_time.setContentDescription(Long.toString(calendar.getTimeInMillis()));

                    lit_start_date.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            calendar.setTimeInMillis(Long.parseLong(view.getContentDescription().toString()));
                            DatePickerDialog datePickerDialog =
                                    DatePickerDialog.newInstance(
                                            new DatePickerDialog.OnDateSetListener() {
                                                @Override
                                                public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
                                                    calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                                                    lit_start_date.setContentDescription((Long.toString(calendar.getTimeInMillis())));
                                                    lit_start_date.setText(df.format(calendar.getTimeInMillis()));
                                                }
                                            },
                                            calendar.get(Calendar.YEAR),
                                            calendar.get(Calendar.MONTH),
                                            calendar.get(Calendar.DAY_OF_MONTH));
                            datePickerDialog.setMaxDate(Calendar.getInstance());
                            datePickerDialog.show(getFragmentManager(), "");
                        }
                    });

                    lit_end_date.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            calendar.setTimeInMillis(Long.parseLong(view.getContentDescription().toString()));
                            DatePickerDialog datePickerDialog =
                                    DatePickerDialog.newInstance(
                                            new DatePickerDialog.OnDateSetListener() {
                                                @Override
                                                public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
                                                    calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                                                    lit_end_date.setContentDescription((Long.toString(calendar.getTimeInMillis())));
                                                    lit_end_date.setText(df.format(calendar.getTimeInMillis()));
                                                }
                                            },
                                            calendar.get(Calendar.YEAR),
                                            calendar.get(Calendar.MONTH),
                                            calendar.get(Calendar.DAY_OF_MONTH));
                            datePickerDialog.setMaxDate(Calendar.getInstance());
                            datePickerDialog.show(getFragmentManager(), "");
                        }
                    });

                    lit_start_time.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            calendar.setTimeInMillis(Long.parseLong(view.getContentDescription().toString()));
                            TimePickerDialog dpd = TimePickerDialog.newInstance(
                                    new TimePickerDialog.OnTimeSetListener() {
                                        @Override
                                        public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                                            // Here the time is built on the start date label's
                                            // value, so the stored milliseconds carry both the
                                            // picked day and the picked time.
                                            calendar.setTimeInMillis(Long.parseLong(lit_start_date.getContentDescription().toString()));
                                            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                            calendar.set(Calendar.MINUTE, minute);
                                            calendar.set(Calendar.SECOND, 0);

                                            lit_start_time.setText(tf.format(calendar.getTimeInMillis()));
                                            lit_start_time.setContentDescription(Long.toString(calendar.getTimeInMillis()));
                                        }
                                    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                            Calendar current_time = Calendar.getInstance();
                            Calendar date = Calendar.getInstance();
                            date.setTimeInMillis(Long.parseLong(lit_start_date.getContentDescription().toString()));
                            // For today the maximum time is now.
                            if (current_time.get(Calendar.YEAR) == date.get(Calendar.YEAR) && current_time.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR))
                                dpd.setMaxTime(new Timepoint(current_time.get(Calendar.HOUR_OF_DAY), current_time.get(Calendar.MINUTE), current_time.get(Calendar.SECOND)));
                            dpd.show(getFragmentManager(), "");
                        }
                    });

                    lit_end_time.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            calendar.setTimeInMillis(Long.parseLong(view.getContentDescription().toString()));
                            TimePickerDialog dpd = TimePickerDialog.newInstance(
                                    new TimePickerDialog.OnTimeSetListener() {
                                        @Override
                                        public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                                            calendar.setTimeInMillis(Long.parseLong(lit_end_date.getContentDescription().toString()));
                                            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                            calendar.set(Calendar.MINUTE, minute);
                                            calendar.set(Calendar.SECOND, 0);
                                            lit_end_time.setText(tf.format(calendar.getTimeInMillis()));
                                            lit_end_time.setContentDescription(Long.toString(calendar.getTimeInMillis()));
                                        }
                                    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                            Calendar current_time = Calendar.getInstance();
                            Calendar date = Calendar.getInstance();
                            date.setTimeInMillis(Long.parseLong(lit_end_date.getContentDescription().toString()));
                            if (current_time.get(Calendar.YEAR) == date.get(Calendar.YEAR) && current_time.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR))
                                dpd.setMaxTime(new Timepoint(current_time.get(Calendar.HOUR_OF_DAY), current_time.get(Calendar.MINUTE), current_time.get(Calendar.SECOND)));
                            dpd.show(getFragmentManager(), "");
                        }
                    });

                    // The detail dialog was dismissed when this one opened, so closing this one
                    // shows the detail dialog again.
                    dialog_history.findViewById(R.id.btn_dialog_close).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog_history.dismiss();
                            dialog.show();
                        }
                    });

                    // Builds the same filter shape as the route dialog and runs a request without
                    // the detail flag, so the route, flags and stops land on the main map.
                    dialog_history.findViewById(R.id.btn_dialog_ok).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ObjectNode filter_node = optimus.mapperTemp.createObjectNode();
                            filter_node.put("start_date", Long.parseLong(lit_start_date.getContentDescription().toString()));
                            filter_node.put("end_date", Long.parseLong(lit_end_date.getContentDescription().toString()));
                            filter_node.put("start_time", Long.parseLong(lit_start_time.getContentDescription().toString()));
                            filter_node.put("end_time", Long.parseLong(lit_end_time.getContentDescription().toString()));
                            filter_node.put("host_id", Long.parseLong(marker.getId()));

                            ROUTE_FILTER_ACTIVE = true;
                            HOST_FILTER_ACTIVE = false;
                            history_data = null;

                            host_icon.setBackgroundColor(Color.TRANSPARENT);
                            route_icon.setBackgroundColor(getResources().getColor(R.color.colorLightGray));

                            // Both subscriptions are disposed so that no poll re-adds host markers
                            // over the route.
                            if (timer_1 != null && !timer_1.isDisposed()) {
                                timer_1.dispose();
                                timer_1 = null;
                            }

                            if (timer_2 != null && !timer_2.isDisposed()) {
                                timer_2.dispose();
                                timer_2 = null;
                            }

                            for (Marker marker : host_markers) {
                                mapView.getOverlays().remove(marker);
                            }

                            for (Marker marker : history_stop_markers)
                                mapView.getOverlays().remove(marker);
                            for (Polyline polyline : history_polylines)
                                mapView.getOverlays().remove(polyline);

                            map_loaded = true;
                            init = true;

                            history_stop_markers.clear();
                            history_polylines.clear();
                            history_points.clear();

                            host_markers.clear();
                            selected_hosts = new JSONArray();
                            selected_host_groups = new JSONArray();

                            for (int i = map_items.size() - 1; i >= 0; i--)
                                if (map_items.get(i).has("option_id") && map_items.get(i).get("option_id").asInt() == 55)
                                    map_items.remove(i);

                            mapView.invalidate();

                            rl_loading.setVisibility(View.VISIBLE);

                            CheckBox cb_show_stops = dialog_history.findViewById(R.id.cb_show_stops);
                            STOPS_ACTIVE = cb_show_stops.isChecked();

                            getHostHistory(filter_node, false);

                            dialog_history.dismiss();
                            dialog.dismiss();
                        }
                    });
                    dialog_history.show();
                    dialog.dismiss();
                }
            });

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the host and group spinner choices from the shared user data. Hosts are keyed by
     * IMEI, since getHosts sends IMEIs. Each label is the name plus the trimmed description in
     * parentheses, unless the name already contains the description. Example: name Van 3 with
     * description Van gives Van 3; with description Depot it gives Van 3 (Depot).
     */
    private void getHostsFilter() {
        try {
            host_loading = true;
            // selected_hosts is reset here, so nothing is polled until the host dialog's OK fills
            // it.
            if (optimus.getUser_2().data != null && optimus.getUser_2().data.get("shared").has("hosts") && optimus.getUser_2().data.get("shared").get("hosts").size() > 0) {
                selected_hosts = new JSONArray();
                ArrayNode hosts = (ArrayNode) optimus.getUser_2().data.get("shared").get("hosts");
                filter_hosts = new SpinnerItem[hosts.size()];
                for (int i = 0; i < hosts.size(); i++)
                    filter_hosts[i] = new SpinnerItem(hosts.get(i).get("imei").asLong(), hosts.get(i).get("name").asText() + (hosts.get(i).get("name").asText().contains(hosts.get(i).get("description").asText().trim())
                            ? "" : " (" + hosts.get(i).get("description").asText().trim() + ")"));
            }

            // Groups are keyed by id and labelled by name. Without groups the array stays null,
            // which hides the group radio button.
            if (optimus.getUser_2().data != null && optimus.getUser_2().data.get("shared").has("groups")
                    && optimus.getUser_2().data.get("shared").get("groups").size() > 0) {
                selected_host_groups = new JSONArray();
                ArrayNode groups = (ArrayNode) optimus.getUser_2().data.get("shared").get("groups");
                filter_host_groups = new SpinnerItem[groups.size()];
                for (int i = 0; i < groups.size(); i++)
                    filter_host_groups[i] = new SpinnerItem(groups.get(i).get("id").asLong(), groups.get(i).get("name").asText());
            }

            // Hides the overlay that onViewCreated showed.
            rl_loading.setVisibility(View.GONE);
            host_loading = false;
        } catch (Exception e) {
            optimus.AddError("OsmMapFragmentv7 getHostsFilter", e.getMessage(), e);
        }
    }

    /**
     * The same host list for the route spinner, but keyed by host id, which getHostHistory sends
     * as host_id. A -1 entry with the hint text is appended last so the spinner can start on it.
     */
    private void getHistoryFilter() {
        try {
            route_loading = true;
            // Created before the check, so with no shared hosts the list is empty rather than null
            // and the route dialog shows its no-data panel.
            filter_hosts_history = new ArrayList<>();
            if (optimus.getUser_2().data != null && optimus.getUser_2().data.get("shared").has("hosts") && optimus.getUser_2().data.get("shared").get("hosts").size() > 0) {
                ArrayNode hosts = (ArrayNode) optimus.getUser_2().data.get("shared").get("hosts");
                for (int i = 0; i < hosts.size(); i++) {
                    SpinnerItem spinnerItem = new SpinnerItem(hosts.get(i).get("id").asLong(), hosts.get(i).get("name").asText() + (hosts.get(i).get("name").asText().contains(hosts.get(i).get("description").asText().trim())
                            ? "" : " (" + hosts.get(i).get("description").asText().trim() + ")"));
                    filter_hosts_history.add(spinnerItem);
                }
                filter_hosts_history.add(new SpinnerItem(-1L, getString(R.string.hint_spinner_sp_host_filter)));
            }

            rl_loading.setVisibility(View.GONE);
            route_loading = false;
        } catch (Exception e) {
            optimus.AddError("OsmMapFragmentv7 getHistoryFilter", e.getMessage(), e);
        }
    }

    /**
     * Reads map clients and client categories from local cursors. Each client becomes a JSON node
     * shaped like a search entry: option_id 38, category, id, name, empty user_name, the address
     * as description, coordinates and category. getObjects can then add it to map_items unchanged.
     * filter_clients gets a matching spinner item.
     */
    private void getClientsFilter() {
        try {
            client_loading = true;
            rl_loading.setVisibility(View.VISIBLE);

            Cursor c = DL_Clients.GET_MapClients();
            if (c != null && c.getCount() > 0) {
                filter_clients = new SpinnerItem[c.getCount()];
                clients = JsonNodeFactory.instance.arrayNode();

                int z = 0;
                // A new cursor sits before its first row, so moveToNext visits every row once.
                while (c.moveToNext()) {
                    ObjectNode client = JsonNodeFactory.instance.objectNode();
                    client.put("option_id", 38);
                    client.put("category", getResources().getString(R.string.title_clients));
                    client.put("id", c.getLong(c.getColumnIndex("client_id")));
                    client.put("name", c.getString(c.getColumnIndex("name")));
                    client.put("user_name", "");
                    client.put("description", c.getString(c.getColumnIndex("address")));
                    // Coordinates are stored as read; getObjects divides them by 10^7 when it
                    // places the markers.
                    client.put("latitude", c.getDouble(c.getColumnIndex("latitude")));
                    client.put("longitude", c.getDouble(c.getColumnIndex("longitude")));
                    client.put("category_name", c.getString(c.getColumnIndex("category_name")));
                    client.put("category_id", c.getLong(c.getColumnIndex("category_id")));
                    clients.add(client);
                    // z counts rows, so filter_clients, sized by getCount, holds one item per
                    // client in cursor order.
                    filter_clients[z] = new SpinnerItem(client.get("id").asLong(), client.get("name").asText());
                    z++;
                }
            }

            // A null cursor or one with no rows leaves filter_clients and clients null.
            if (c != null)
                c.close();

            // The categories fill the category spinner. With no rows, filter_client_categories
            // stays null and the dialog disables that spinner.
            c = DL_Clients.GET_ClientCategories();
            if (c != null && c.getCount() > 0) {
                filter_client_categories = new SpinnerItem[c.getCount()];
                client_categories = JsonNodeFactory.instance.arrayNode();
                int z = 0;
                while (c.moveToNext()) {
                    ObjectNode category = JsonNodeFactory.instance.objectNode();
                    category.put("id", c.getLong(c.getColumnIndex("category_id")));
                    category.put("name", c.getString(c.getColumnIndex("category_name")));
                    client_categories.add(category);
                    filter_client_categories[z] = new SpinnerItem(category.get("id").asLong(), category.get("name").asText());
                    z++;
                }
            }

            if (c != null)
                c.close();

            rl_loading.setVisibility(View.GONE);
            client_loading = false;
        } catch (Exception e) {
            optimus.AddError("OsmMapFragmentv7 getClientsFilter", e.getMessage(), e);
        }
    }

    /**
     * Works like getClientsFilter, but for delivery places with tag 18.
     */
    private void getDeliveryPlaceFilter() {
        try {
            deliveryplace_loading = true;
            rl_loading.setVisibility(View.VISIBLE);

            Cursor c = DL_Clients.GET_MapDeliveryPlaces();
            if (c != null && c.getCount() > 0) {
                filter_delivery_places = new SpinnerItem[c.getCount()];
                delivery_place = JsonNodeFactory.instance.arrayNode();

                int z = 0;
                while (c.moveToNext()) {
                    ObjectNode deliveryplace = JsonNodeFactory.instance.objectNode();
                    deliveryplace.put("option_id", 18);
                    deliveryplace.put("category", getResources().getString(R.string.hint_spinner_sp_delivery_place_categories));
                    deliveryplace.put("id", c.getLong(c.getColumnIndex("delivery_place_id")));
                    deliveryplace.put("name", c.getString(c.getColumnIndex("name")));
                    deliveryplace.put("user_name", "");
                    deliveryplace.put("description", c.getString(c.getColumnIndex("address")));
                    deliveryplace.put("latitude", c.getDouble(c.getColumnIndex("latitude")));
                    deliveryplace.put("longitude", c.getDouble(c.getColumnIndex("longitude")));
                    deliveryplace.put("category_id", c.getLong(c.getColumnIndex("category_id")));
                    deliveryplace.put("category_name", c.getString(c.getColumnIndex("category_name")));
                    delivery_place.add(deliveryplace);
                    filter_delivery_places[z] = new SpinnerItem(deliveryplace.get("id").asLong(), deliveryplace.get("name").asText());
                    z++;
                }
            }

            if (c != null)
                c.close();

            // Delivery place categories come from GET_ClientCategories, the same query that the
            // client categories use.
            c = DL_Clients.GET_ClientCategories();
            if (c != null && c.getCount() > 0) {
                filter_delivery_place_categories = new SpinnerItem[c.getCount()];
                delivery_place_categories = JsonNodeFactory.instance.arrayNode();
                int z = 0;
                while (c.moveToNext()) {
                    ObjectNode category = JsonNodeFactory.instance.objectNode();
                    category.put("id", c.getLong(c.getColumnIndex("category_id")));
                    category.put("name", c.getString(c.getColumnIndex("category_name")));
                    delivery_place_categories.add(category);
                    filter_delivery_place_categories[z] = new SpinnerItem(category.get("id").asLong(), category.get("name").asText());
                    z++;
                }
            }

            if (c != null)
                c.close();

            rl_loading.setVisibility(View.GONE);
            deliveryplace_loading = false;
        } catch (Exception e) {
            optimus.AddError("OsmMapFragmentv7 getDeliveryPlaceFilter", e.getMessage(), e);
        }
    }

    /**
     * Starts polling host positions. Each tick runs on the io scheduler. It is skipped while busy,
     * when the fragment is detached, when there is no network or when nothing is selected;
     * otherwise it posts the IMEI and group lists and parses the reply. Skipped ticks are dropped,
     * and the main-thread subscriber updates or adds one marker per returned host.
     */
    private void getHosts(Long repeat_interval) {
        try {
            host_loading = true;
            // Polls host locations every repeat_interval seconds, starting right away
            timer_1 = Observable.interval(repeat_interval, TimeUnit.SECONDS, Schedulers.io())
                    .startWith(-1L)
                    .delaySubscription(500, TimeUnit.MILLISECONDS)
                    .map(new Function<Object, JsonNode>() {
                        @Override
                        public JsonNode apply(Object aLong) throws Exception {
                            try {
                                // A tick during another request returns NullNode, which the filter
                                // below drops, so requests never overlap.
                                if (busy)
                                    return NullNode.getInstance();

                                // After the fragment is detached no request is made.
                                if (!isAdded())
                                    return NullNode.getInstance();

                                if (!Common.isNetworkAvailable())
                                    return NullNode.getInstance();

                                if (selected_hosts.length() == 0 && selected_host_groups.length() == 0) {
                                    host_loading = false;
                                    rl_loading.setVisibility(View.GONE);
                                    return NullNode.getInstance();
                                }

                                busy = true;
                                // The request body carries IMEI, GROUPS and culture. The reply is
                                // read as a tree with status_code and an obj array.
                                JSONObject filter_hosts = new JSONObject();
                                filter_hosts.put("IMEI", selected_hosts);
                                filter_hosts.put("GROUPS", selected_host_groups);
                                filter_hosts.put("culture", Common.get_current_culture());
                                String service = "gps/GET_Host_Location";

                                CustomHttpClient client = new CustomHttpClient();
                                JsonParser parser = client.postParser(optimus.URL + service, filter_hosts.toString());
                                ObjectMapper mapper = new ObjectMapper();
                                return mapper.readTree(parser);
                            } catch (Exception e) {
                                // Any failure becomes NullNode, so the stream keeps ticking
                                // instead of ending, and busy is cleared so the next tick can try
                                // again. A message equal to interrupted is not logged.
                                busy = false;
                                host_loading = false;
                                rl_loading.post(() -> rl_loading.setVisibility(View.GONE));
                                if (!e.getMessage().contentEquals("interrupted"))
                                    optimus.AddError("OsmMapFragment timer1", e.getMessage(), e);
                                e.getMessage();
                                return NullNode.getInstance();
                            }
                        }
                    })
                    .filter(node -> !node.isNull())
                    .retry()
                    .doOnError(new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            busy = false;
                            host_loading = false;
                            rl_loading.setVisibility(View.GONE);
                            Exception exception = new Exception(throwable.getMessage());
                            optimus.AddError("OsmMapFragment doOnError working", exception.getMessage(), exception);
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<JsonNode>() {
                        // Runs on the main thread for each reply. Hosts are matched to markers by
                        // the IMEI in the snippet. A match gets a new icon, description and
                        // position. A new IMEI gets a marker, a search entry and a click listener
                        // that opens the detail dialog.
                        @Override
                        public void accept(JsonNode retval) throws Exception {
                            try {
                                if (!isAdded()) {
                                    host_loading = false;
                                    rl_loading.setVisibility(View.GONE);
                                    return;
                                }

                                if (retval == null) {

                                } else {
                                    // A reply with any other status code changes nothing on the
                                    // map but still clears the loading state below.
                                    if (retval.get("status_code").asInt() == 200) {
                                        for (int z = 0; z < retval.get("obj").size(); z++) {
                                            String description = retval.get("obj").get(z).get("description").asText();
                                            boolean exists = false;

                                            // Update an existing marker of the same IMEI instead of adding a new one
                                            for (Marker marker : host_markers) {
                                                if (marker.getSnippet().equals(retval.get("obj").get(z).get("imei").asText())) {
                                                    marker.setIcon(getIcon(retval.get("obj").get(z)));
                                                    marker.setSubDescription(description);
                                                    marker.setPosition(new GeoPoint(retval.get("obj").get(z).get("latitude").asDouble(), retval.get("obj").get(z).get("longitude").asDouble()));
                                                    exists = true;
                                                    break;
                                                }
                                            }

                                            // A new marker is centred on its position and rotated
                                            // by the reply's angle. It is keyed by IMEI in the
                                            // snippet and by host_id in the id, which
                                            // showHostMarkerDialog parses for its route request.
                                            if (!exists) {
                                                Marker host_marker = new Marker(mapView);
                                                host_marker.setPosition(new GeoPoint(retval.get("obj").get(z).get("latitude").asDouble(), retval.get("obj").get(z).get("longitude").asDouble()));
                                                host_marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                                                host_marker.setIcon(getIcon(retval.get("obj").get(z)));
                                                host_marker.setTitle(retval.get("obj").get(z).get("hostname").asText());
                                                host_marker.setSubDescription(description);
                                                host_marker.setSnippet(retval.get("obj").get(z).get("imei").asText());
                                                host_marker.setRotation((float) retval.get("obj").get(z).get("angle").asDouble());
                                                host_marker.setId(retval.get("obj").get(z).get("host_id").asText());
                                                host_marker.setInfoWindow(new CustomInfoWindow(mapView, host_marker.getTitle(), host_marker.getSubDescription()));

                                                host_markers.add(host_marker);

                                                final int index = z;
                                                // host is the shared host with this IMEI, and user
                                                // is its owner matched by user_id. Either can be
                                                // null, which leaves the search entry's name or user
                                                // name empty.
                                                final JsonNode host = Linq.stream((ArrayNode) optimus.getUser_2().data.get("shared").get("hosts")).where(item -> item.get("imei").asLong() == retval.get("obj").get(index).get("imei").asLong()).firstOrDefault(null);
                                                final JsonNode user = host != null ? Linq.stream((ArrayNode) optimus.getUser_2().data.get("shared").get("optimus_users_all")).where(item -> item.get("id").asLong() == host.get("user_id").asLong()).firstOrDefault(null) : null;

                                                // The search entry uses the IMEI as its id, so
                                                // fit_to_resource can match it against the marker
                                                // snippet.
                                                ObjectNode map_item = JsonNodeFactory.instance.objectNode();
                                                map_item.put("option_id", 55);
                                                map_item.put("category", getResources().getString(R.string.title_dialog_spinner_sp_host_filter));
                                                map_item.put("id", retval.get("obj").get(z).get("imei").asText());
                                                map_item.put("name", host != null ? host.get("name").asText() : "");
                                                map_item.put("user_name", user != null ? user.get("name").asText() : "");
                                                map_item.put("description", description);

                                                map_items.add(map_item);

                                                isHostMarkerClicked = false;

                                                // Returning true consumes the tap and opens the
                                                // dialog; while a dialog is already open the
                                                // listener returns false.
                                                host_marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                                                    @Override
                                                    public boolean onMarkerClick(Marker marker, MapView mapView) {
                                                        if (isHostMarkerClicked)
                                                            return false;

                                                        isHostMarkerClicked = true;

                                                        showHostMarkerDialog(host, user, marker);

                                                        return true;
                                                    }
                                                });

                                                mapView.getOverlays().add(host_marker);
                                            }
                                        }
                                    }
                                }

                                mapView.invalidate();
                                searchViewAdapter.setItems(map_items);
                            } catch (Exception e) {
                                optimus.AddError("OsmMapFragment process", e.getMessage(), e);
                            }

                            // Runs after every processed reply, even when processing threw. The
                            // early return for a detached fragment clears only host_loading and
                            // the overlay.
                            busy = false;
                            host_loading = false;
                            rl_loading.setVisibility(View.GONE);

                            if (init) {
                                fitBounds();
                                init = false;
                            }
                        }
                    });
        } catch (Exception e) {
            optimus.AddError("OsmMapFragmentv7 getHosts", e.getMessage(), e);
            rl_loading.setVisibility(View.GONE);
            host_loading = false;
        }
    }

    /**
     * Loads one host's route once. The callable runs on the io scheduler, builds the time range
     * and posts it. The main-thread consumer then draws the main polyline and the red overspeed
     * segments on the chosen map and adds start, end and stop flags on the main map only. It also
     * fills history_data for the info dialog and zooms once when init is set.
     */
    private void getHostHistory(JsonNode filter_node, Boolean isDetailDialog) {
        try {
            // A detail request needs the dialog map to draw on; without it nothing is requested.
            if (isDetailDialog && dialogMapView == null)
                return;

            Observable.fromCallable(new Callable<JsonNode>() {
                @Override
                public JsonNode call() {
                    try {
                        JSONObject filter_history = new JSONObject();
                        filter_history.put("host_id", filter_node.get("host_id").asLong());
                        filter_history.put("culture", Common.get_current_culture());

                        Calendar date = Calendar.getInstance();
                        Calendar time = Calendar.getInstance();

                        // The detail dialog passes a ready range. The route dialogs pass separate
                        // date and time values, which are merged below.
                        if (isDetailDialog) {
                            filter_history.put("start_date", filter_node.get("start_date").asLong());
                            filter_history.put("end_date", filter_node.get("end_date").asLong());
                        } else {
                            // Combine the picked dates with the picked times
                            date.setTimeInMillis(filter_node.get("start_date").asLong());
                            time.setTimeInMillis(filter_node.get("start_time").asLong());
                            // The day comes from the date value and the hour, minute and second
                            // from the time value. Example: a start date of day D at 00:00 and a
                            // start time whose clock reads 14:30 give day D at 14:30.
                            date.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE), time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), time.get(Calendar.SECOND));
                            filter_history.put("start_date", date.getTimeInMillis());

                            date.setTimeInMillis(filter_node.get("end_date").asLong());
                            time.setTimeInMillis(filter_node.get("end_time").asLong());
                            date.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE), time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), time.get(Calendar.SECOND));
                            filter_history.put("end_date", date.getTimeInMillis());
                        }

                        // busy pauses host polling until this request is handled.
                        busy = true;
                        String service = "GPS/GET_Host_History";
                        CustomHttpClient client = new CustomHttpClient();
                        JsonParser parser = client.postParser(optimus.URL + service, filter_history.toString());
                        ObjectMapper mapper = new ObjectMapper();
                        return mapper.readTree(parser);
                    } catch (Exception e) {
                        optimus.AddError("OsmMapFragment getHostHistory call", e.getMessage(), e);
                        busy = false;
                        rl_loading.setVisibility(View.GONE);
                        // In RxJava 2, fromCallable turns a null result into an error, so this
                        // path ends in the error consumer rather than in the null check below.
                        return null;
                    }
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<JsonNode>() {
                        @Override
                        public void accept(JsonNode node) throws Exception {
                            if (node == null)
                                return;

                            try {
                                // Only a reply with status_code 200 is drawn.
                                if (node.get("status_code").asInt() != 200)
                                    return;

                                Polyline polyline = new Polyline();

                                List<IGeoPoint> points = new ArrayList<>();

                                String encodedLine = node.get("obj").get("encodedLine").asText();
                                ArrayList<GeoPoint> geoPoints = PolylineEncoder.decode(encodedLine, 10, false);

                                // The polyline is built for the map it goes on: the dialog map for
                                // detail requests, the main map otherwise. It goes into
                                // history_polylines in both cases.
                                Polyline line = new Polyline(isDetailDialog ? dialogMapView : mapView);
                                line.getOutlinePaint().setColor(getResources().getColor(R.color.colorClients));
                                line.getOutlinePaint().setStrokeWidth(10);
                                line.setPoints(geoPoints);
                                line.getOutlinePaint().setStrokeCap(Paint.Cap.ROUND);
                                line.setInfoWindow(null);

                                if (isDetailDialog)
                                    dialogMapView.getOverlayManager().add(line);
                                else
                                    mapView.getOverlayManager().add(line);

                                history_polylines.add(line);
                                // history_points starts as the decoded main line and then gains
                                // every overspeed point, so bounds fitting covers both.
                                history_points = geoPoints;

                                ArrayList<GeoPoint> geoPointsOverspeed = new ArrayList<>();
                                // Each overspeed segment is decoded into geoPointsOverspeed and
                                // drawn as its own red line, and the list is emptied before the
                                // next segment.
                                if (node.get("obj").get("encodedLines_overspeed").size() > 0) {
                                    for (JsonNode item : node.get("obj").get("encodedLines_overspeed")) {
                                        geoPointsOverspeed.addAll(PolylineEncoder.decode(item.get("path").asText(), 10, false));
                                        history_points.addAll(geoPointsOverspeed);

                                        Polyline line_overspeed = new Polyline(isDetailDialog ? dialogMapView : mapView);
                                        line_overspeed.getOutlinePaint().setColor(getResources().getColor(R.color.colorRed));
                                        line_overspeed.getOutlinePaint().setStrokeWidth(10);
                                        line_overspeed.setPoints(geoPointsOverspeed);
                                        line_overspeed.getOutlinePaint().setStrokeCap(Paint.Cap.ROUND);
                                        line_overspeed.setInfoWindow(null);

                                        if (isDetailDialog)
                                            dialogMapView.getOverlayManager().add(line_overspeed);
                                        else
                                            mapView.getOverlayManager().add(line_overspeed);

                                        geoPointsOverspeed.clear();
                                        history_polylines.add(line_overspeed);
                                    }
                                }

                                // Start and end flags and stops are drawn only on the main map,
                                // and only when the route has points.
                                if (!isDetailDialog && geoPoints.size() > 0) {
                                    Marker start_marker = new Marker(mapView);
                                    start_marker.setPosition(geoPoints.get(0));
                                    start_marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                                    start_marker.setIcon(getResources().getDrawable(R.drawable.ic_flag_start));
                                    start_marker.setTitle("Početna destinacija");
                                    start_marker.setId("START");

                                    Marker end_marker = new Marker(mapView);
                                    end_marker.setPosition(geoPoints.get(geoPoints.size() - 1));
                                    end_marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                                    end_marker.setIcon(getResources().getDrawable(R.drawable.ic_flag_end));
                                    end_marker.setTitle("Krajnja destinacija");
                                    end_marker.setId("END");

                                    history_stop_markers.add(start_marker);
                                    history_stop_markers.add(end_marker);

                                    NumberFormat nf = NumberFormat.getInstance(new Locale("de", "DE"));
                                    nf.setMinimumFractionDigits(2);
                                    nf.setMaximumFractionDigits(2);
                                    nf.setGroupingUsed(true);

                                    ArrayNode stops = (ArrayNode) node.get("obj").get("stops");

                                    // Stops at the start or end position get no own marker
                                    for (int i = 0; i < stops.size(); i++) {
                                        Marker stop_marker = new Marker(mapView);
                                        // Each stop gives its latitude in b and its longitude in
                                        // a.
                                        GeoPoint stop = new GeoPoint(stops.get(i).get("b").asDouble(), stops.get(i).get("a").asDouble());
                                        if ((stop.getLatitude() != start_marker.getPosition().getLatitude() || stop.getLongitude() != start_marker.getPosition().getLongitude())
                                                && (stop.getLatitude() != end_marker.getPosition().getLatitude() || stop.getLongitude() != end_marker.getPosition().getLongitude())) {
                                            stop_marker.setPosition(stop);
                                            stop_marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                                            stop_marker.setIcon(getResources().getDrawable(R.drawable.ic_flag_stop));
                                            // Stops are hidden unless STOPS_ACTIVE was set from
                                            // the checkbox; the settings dialog can switch them
                                            // later.
                                            stop_marker.setEnabled(STOPS_ACTIVE);
                                            long duration = stops.get(i).get("duration").asLong();
                                            // Stop durations arrive in milliseconds, but the label
                                            // is built from seconds. Example: 90000 ms gives 90
                                            // seconds for convertDurationtoString.
                                            long duration_seconds = duration / 1000;
                                            String title = Common.convertDurationtoString(duration_seconds);
                                            CustomInfoWindow customInfoWindow = new CustomInfoWindow(mapView, title, "");

                                            // A stop with zero duration gets no marker and no list
                                            // entry.
                                            if (duration > 0) {
                                                stop_marker.setInfoWindow(customInfoWindow);
                                                history_stop_markers.add(stop_marker);
                                                mapView.getOverlays().add(stop_marker);
                                            }
                                        }
                                    }

                                    // The start and end flags are added after the stops, so they
                                    // are drawn above them.
                                    mapView.getOverlays().add(start_marker);
                                    mapView.getOverlays().add(end_marker);
                                }

                                if (isDetailDialog)
                                    dialogMapView.invalidate();
                                else
                                    mapView.invalidate();

                                NumberFormat nf = NumberFormat.getInstance(new Locale("de", "DE"));
                                nf.setMinimumFractionDigits(2);
                                nf.setMaximumFractionDigits(2);
                                nf.setGroupingUsed(true);

                                // The name shown in the info dialog is the host owner's name when
                                // one is found, otherwise the host's own name. The host is looked
                                // up here by host_id, not by IMEI.
                                JsonNode host = Linq.stream((ArrayNode) optimus.getUser_2().data.get("shared").get("hosts")).where(item -> item.get("id").asLong() == filter_node.get("host_id").asLong()).firstOrDefault(null);
                                JsonNode user = host != null ? Linq.stream((ArrayNode) optimus.getUser_2().data.get("shared").get("optimus_users_all")).where(item -> item.get("id").asLong() == host.get("user_id").asLong()).firstOrDefault(null) : null;

                                history_data = optimus.mapperTemp.createObjectNode();
                                history_data.put("name", (user != null ? user.get("name") : host.get("name")).asText());
                                // Mileage arrives in metres and is shown in kilometres with German
                                // grouping and two decimals. Example: 123456.7 becomes 123,46 km,
                                // and 1234567 becomes 1.234,57 km.
                                history_data.put("milage", nf.format(node.get("obj").get("mileage").asDouble() / 1000) + " km");
                                history_data.put("speed", nf.format(node.get("obj").get("average").asDouble()) + " km/h");
                                history_data.put("allowed_speed", node.get("obj").get("allowed_speed").asText() + " km/h");
                                history_data.put("stops_number", String.valueOf(node.get("obj").get("stops").size()));

                                // The variable holds the sum of stop durations in milliseconds,
                                // which is what Joda's Duration takes. Duration.toPeriod fills
                                // only hours, minutes, seconds and millis, so 26 hours stay 26h.
                                // Example: 3723000 ms gives 1h 2m 3s.
                                long standby_seconds = Linq.stream((ArrayNode) node.get("obj").get("stops")).sum(item -> item.get("duration").asLong());
                                Period period = new Duration(standby_seconds).toPeriod();
                                long hours = period.getHours();
                                long minutes = period.getMinutes();
                                long seconds = period.getSeconds();

                                String standby_time = "";
                                standby_time += hours > 0 ? (String.valueOf(hours) + "h ") : "";
                                standby_time += minutes > 0 ? (String.valueOf(minutes) + "m ") : "";
                                // Hours and minutes appear only when non-zero, seconds always. A
                                // total of 0 gives 0s, and 60000 ms gives 1m 0s.
                                standby_time += String.valueOf(seconds) + "s";

                                history_data.put("standby_time", standby_time);

                                rl_loading.setVisibility(View.GONE);

                                // On the first result the matching map is zoomed to the route.
                                if (init) {
                                    if (!isDetailDialog)
                                        fitBounds();
                                    else
                                        fitDialogBounds();

                                    init = false;
                                }

                                busy = false;
                            } catch (Exception e) {
                                busy = false;
                                rl_loading.setVisibility(View.GONE);
                                optimus.AddError("OsmMapFragment getHostHistory onNext", e.getMessage(), e);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        // Request errors, including the null result above, clear busy and the
                        // overlay and are logged.
                        @Override
                        public void accept(Throwable throwable) {
                            busy = false;
                            rl_loading.setVisibility(View.GONE);
                            Exception exception = new Exception(throwable.getMessage());
                            optimus.AddError("OsmMapFragment getHostHistory accept", exception.getMessage(), exception);
                        }
                    }, new Action() {
                        @Override
                        public void run() throws Exception {

                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            rl_loading.setVisibility(View.GONE);
            busy = false;
        }
    }

    /**
     * Draws the selected clients (tag 38) or delivery places (tag 18) as markers with an HTML
     * description. It then adds their nodes to map_items, refreshes the search adapter and zooms
     * to all layers.
     */
    private void getObjects(int option_id) {
        try {
            ArrayNode objects = optimus.mapperTemp.createArrayNode();

            // For any other tag, objects stays an empty array, so the loop below draws nothing.
            switch (option_id) {
                case 38:
                    objects = selected_clients;
                    client_loading = true;
                    break;
                case 18:
                    objects = selected_delivery_places;
                    deliveryplace_loading = true;
                    break;
            }

            // Each node gets one marker on the map and in the layer's list, and the node itself is
            // added to map_items.
            for (int i = 0; i < objects.size(); i++) {
                // The description is HTML; CustomInfoWindow and the search rows render it through
                // Html.fromHtml.
                String description = getString(R.string.hint_description) + ": <b>" + objects.get(i).get("description").asText() + "<br />";

                // Example of the scaling below: a stored latitude of 438567890 places the marker
                // at 43.856789.
                Marker object_marker = new Marker(mapView);
                // Stored coordinates are scaled by 10^7
                object_marker.setPosition(new GeoPoint(objects.get(i).get("latitude").asDouble() / 10000000, objects.get(i).get("longitude").asDouble() / 10000000));
                object_marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                object_marker.setTitle(objects.get(i).get("name").asText());
                object_marker.setSubDescription(description);
                if (option_id == 38)
                    object_marker.setIcon(getResources().getDrawable(R.drawable.ic_client));
                else
                    if (option_id == 18)
                object_marker.setIcon(getResources().getDrawable(R.drawable.ic_delivery_place));

                object_marker.setInfoWindow(new CustomInfoWindow(mapView, objects.get(i).get("name").asText(), description));
                // The snippet carries the id, so fit_to_resource can find this marker from a
                // search entry.
                object_marker.setSnippet(objects.get(i).get("id").asText());
                mapView.getOverlays().add(object_marker);

                if (option_id == 38)
                    client_markers.add(object_marker);
                else
                    if (option_id == 18)
                    delivery_place_markers.add(object_marker);

                map_items.add(objects.get(i));
            }

            searchViewAdapter.setItems(map_items);
            mapView.invalidate();
            // init is cleared because fitBounds is called directly below.
            init = false;

            if (option_id == 38)
                client_loading = false;
            else
                if (option_id == 18)
                deliveryplace_loading = false;

            // Zooms to every layer, not only to the new markers.
            fitBounds();
            rl_loading.setVisibility(View.GONE);
        } catch (Exception e) {
            optimus.AddError("OsmMapFragmentv7 getClients", e.getMessage(), e);
            rl_loading.setVisibility(View.GONE);

            if (option_id == 38)
                client_loading = false;
            else
                if (option_id == 18)
                deliveryplace_loading = false;
        }
    }

    /**
     * Shows the master settings dialog: one row per layer, a stops checkbox when a route is drawn,
     * and a choice between default and satellite tiles. A row tap removes an active layer in
     * place, or opens that layer's filter dialog when the layer is off.
     */
    private void showSettingsDialog() {
        try {
            Dialog dialog = new Dialog(getActivity(), R.style.FullScreenDialog);
            dialog.setContentView(R.layout.map_dialog_settings_v2);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            // Set on every open, so the filter dialogs reopen this one when they close. Clear and
            // OK set it back to false.
            MASTER_SETTINGS_ACTIVE = true;

            LinearLayout ll_filters = dialog.findViewById(R.id.ll_filters);
            ll_filters.removeAllViews();

            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            View host_layout = layoutInflater.inflate(R.layout.item_settings, ll_filters, false);
            ImageView host_image = host_layout.findViewById(R.id.icon);
            TextView host_text = host_layout.findViewById(R.id.title);
            host_image.setImageResource(HOST_FILTER_ACTIVE ? R.drawable.ic_host_active : R.drawable.ic_host_passive);
            host_text.setText(getString(R.string.hint_spinner_sp_host_filter));
            ObjectNode host_item = optimus.mapperTemp.createObjectNode();
            host_item.put("option_id", 55);
            host_item.put("selected", HOST_FILTER_ACTIVE);
            host_layout.setTag(host_item);
            ll_filters.addView(host_layout);

            host_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Turning a layer off happens at once and the dialog stays open. The row image
                    // is updated by hand, since the row is not rebuilt.
                    if (HOST_FILTER_ACTIVE) {
                        host_image.setImageResource(R.drawable.ic_host_passive);
                        HOST_FILTER_ACTIVE = false;
                        removeMapItems(55);
                    } else {
                        showHostFilterDialog();
                        dialog.dismiss();
                    }
                }
            });

            View route_layout = layoutInflater.inflate(R.layout.item_settings, ll_filters, false);
            ImageView route_image = route_layout.findViewById(R.id.icon);
            TextView route_text = route_layout.findViewById(R.id.title);
            route_image.setImageResource(ROUTE_FILTER_ACTIVE ? R.drawable.ic_route_active : R.drawable.ic_route_passive);
            route_text.setText(getString(R.string.title_dialog_spinner_sp_route_filter));
            ObjectNode route_item = optimus.mapperTemp.createObjectNode();
            route_item.put("option_id", 999);
            route_item.put("selected", ROUTE_FILTER_ACTIVE);
            route_layout.setTag(route_item);
            ll_filters.addView(route_layout);

            route_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ROUTE_FILTER_ACTIVE) {
                        route_image.setImageResource(R.drawable.ic_route_passive);
                        ROUTE_FILTER_ACTIVE = false;
                        removeMapItems(999);
                    } else {
                        showRouteFilterDialog();
                        dialog.dismiss();
                    }
                }
            });

            View client_layout = layoutInflater.inflate(R.layout.item_settings, ll_filters, false);
            ImageView client_image = client_layout.findViewById(R.id.icon);
            TextView client_text = client_layout.findViewById(R.id.title);
            client_image.setImageResource(CLIENT_FILTER_ACTIVE ? R.drawable.ic_client_active : R.drawable.ic_client_passive);
            client_text.setText(getString(R.string.hint_spinner_sp_client_filter));
            ObjectNode client_item = optimus.mapperTemp.createObjectNode();
            client_item.put("option_id", 38);
            client_item.put("selected", CLIENT_FILTER_ACTIVE);
            client_layout.setTag(client_item);
            ll_filters.addView(client_layout);

            client_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (CLIENT_FILTER_ACTIVE) {
                        client_image.setImageResource(R.drawable.ic_client_passive);
                        CLIENT_FILTER_ACTIVE = false;
                        removeMapItems(38);
                    } else {
                        showClientFilterDialog();
                        dialog.dismiss();
                    }
                }
            });

            View delivery_place_layout = layoutInflater.inflate(R.layout.item_settings, ll_filters, false);
            ImageView delivery_place_image = delivery_place_layout.findViewById(R.id.icon);
            TextView delivery_place_text = delivery_place_layout.findViewById(R.id.title);
            delivery_place_image.setImageResource(DELIVERY_PLACE_FILTER_ACTIVE ? R.drawable.ic_delivery_place_active : R.drawable.ic_delivery_place_passive);
            delivery_place_text.setText(getResources().getString(R.string.hint_spinner_sp_delivery_place_filter));
            ObjectNode delivery_place_item = optimus.mapperTemp.createObjectNode();
            delivery_place_item.put("option_id", 18);
            delivery_place_item.put("selected", DELIVERY_PLACE_FILTER_ACTIVE);
            delivery_place_layout.setTag(delivery_place_item);
            ll_filters.addView(delivery_place_layout);

            delivery_place_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (DELIVERY_PLACE_FILTER_ACTIVE) {
                        delivery_place_image.setImageResource(R.drawable.ic_delivery_place_passive);
                        DELIVERY_PLACE_FILTER_ACTIVE = false;
                        removeMapItems(18);
                    } else {
                        showDeliveryPlaceDialog();
                        dialog.dismiss();
                    }
                }
            });

            LinearLayout ll_history_settings = dialog.findViewById(R.id.ll_history_settings);
            CheckBox cb_show_stops = dialog.findViewById(R.id.cb_show_stops);
            cb_show_stops.setChecked(STOPS_ACTIVE);
            // The stops setting appears only when route polylines exist.
            if (history_polylines.size() > 0)
                ll_history_settings.setVisibility(View.VISIBLE);

            ImageView map_default = dialog.findViewById(R.id.map_type_default);
            ImageView map_sat = dialog.findViewById(R.id.map_type_sattelite);

            // The Boolean tags on the two images track the pending choice; nothing changes on the
            // map until OK.
            if (MAP_TYPE == MAP_DEFAULT) {
                map_default.setImageResource(R.drawable.ic_map_default_active);
                map_sat.setImageResource(R.drawable.ic_map_sattellite_passive);
                map_default.setTag(true);
                map_sat.setTag(false);
            } else {
                if (MAP_TYPE == MAP_SATELLITE) {
                    map_sat.setImageResource(R.drawable.ic_map_sattellite_active);
                    map_default.setImageResource(R.drawable.ic_map_default_passive);
                    map_default.setTag(false);
                    map_sat.setTag(true);
                } else {
                    map_default.setImageResource(R.drawable.ic_map_default_active);
                    map_sat.setImageResource(R.drawable.ic_map_sattellite_passive);
                    map_default.setTag(true);
                    map_sat.setTag(false);
                }
            }

            // Tapping the image that is already active does nothing.
            map_default.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if ((boolean) view.getTag() == false) {
                        map_default.setImageResource(R.drawable.ic_map_default_active);
                        map_sat.setImageResource(R.drawable.ic_map_sattellite_passive);
                        map_default.setTag(true);
                        map_sat.setTag(false);
                        MAP_TYPE = MAP_DEFAULT;
                    }
                }
            });

            map_sat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if ((boolean) view.getTag() == false) {
                        map_default.setImageResource(R.drawable.ic_map_default_passive);
                        map_sat.setImageResource(R.drawable.ic_map_sattellite_active);
                        map_default.setTag(false);
                        map_sat.setTag(true);
                        MAP_TYPE = MAP_SATELLITE;
                    }
                }
            });

            // Clear closes without applying the map type or the stops choice.
            dialog.findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MASTER_SETTINGS_ACTIVE = false;
                    dialog.dismiss();
                }
            });

            // OK applies the stops visibility and the tile source, refits the map to all layers,
            // then closes.
            dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stop visibility is applied only when the stops section was shown. Info
                    // windows are closed first, so a hidden stop leaves no window open.
                    if (ll_history_settings.getVisibility() == View.VISIBLE) {
                        for (Marker marker : history_stop_markers) {
                            marker.closeInfoWindow();
                            if (marker.getId() != "START" && marker.getId() != "END")
                                marker.setEnabled(cb_show_stops.isChecked());
                        }

                        STOPS_ACTIVE = cb_show_stops.isChecked();
                    }

                    // After the handlers above exactly one tag is true; the default source is used
                    // in any other case.
                    if ((boolean) map_default.getTag() && !(boolean) map_sat.getTag()) {
                        mapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
                    } else {
                        if (!(boolean) map_default.getTag() && (boolean) map_sat.getTag()) {
                            HEREWeGoTileSource hereWeGoTileSource = new HEREWeGoTileSource(mapView.getContext());
                            mapView.setTileSource(hereWeGoTileSource);
                        } else
                            mapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
                    }

                    fitBounds();

                    MASTER_SETTINGS_ACTIVE = false;
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            optimus.AddError("OsmMapFragmentv7 showSettingsDialog", e.getMessage(), e);
        }
    }

    /**
     * Shows the last route summary from history_data, or the no-data panel when no route has
     * loaded since the last host or route OK.
     */
    private void showInfoDialog() {
        try {
            Dialog dialog = new Dialog(getActivity(), R.style.FullScreenDialog);
            dialog.setContentView(R.layout.map_dialog_info);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            if (history_data == null) {
                dialog.findViewById(R.id.ll_history).setVisibility(View.GONE);
                dialog.findViewById(R.id.ll_no_data_history).setVisibility(View.VISIBLE);
            } else {
                ((TextView) dialog.findViewById(R.id.lit_host)).setText(history_data.get("name").asText());
                ((TextView) dialog.findViewById(R.id.lit_milage)).setText(history_data.get("milage").asText());
                ((TextView) dialog.findViewById(R.id.lit_speed)).setText(history_data.get("speed").asText());
                ((TextView) dialog.findViewById(R.id.lit_allowed_speed)).setText(history_data.get("allowed_speed").asText());
                ((TextView) dialog.findViewById(R.id.lit_stops)).setText(history_data.get("stops_number").asText());
                ((TextView) dialog.findViewById(R.id.lit_standby)).setText(history_data.get("standby_time").asText());
            }

            dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            dialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        } catch (Exception e) {
            optimus.AddError("OsmMapFragmentv7 showInfoDialog", e.getMessage(), e);
        }
    }

    /**
     * Picks a host icon from the reply fields. The icon is offline when the last report time is
     * more than two hours old. It is on when hasinput1 is true and input1 is 0, standstill when
     * speed is 0, and moving otherwise. A missing JSDRCDateTime throws inside the try and gives
     * the offline icon.
     */
    private Drawable getIcon(JsonNode host) {
        Drawable icon;

        try {
            // No report in the last two hours means the host is offline
            if (System.currentTimeMillis() > (host.get("JSDRCDateTime").asLong() + 1000 * 60 * 60 * 2)) {
                icon = getResources().getDrawable(R.drawable.ic_host_offline);
            } else {
                // The input check applies only when both fields are present.
                if (host.get("hasinput1") != null && host.get("input1") != null && host.get("hasinput1").asBoolean() && host.get("input1").asInt() == 0) {
                    icon = getResources().getDrawable(R.drawable.ic_host_on);
                } else {
                    if (host.get("speed") != null && host.get("speed").asInt() == 0) {
                        icon = getResources().getDrawable(R.drawable.ic_host_standstill);
                    } else {
                        icon = getResources().getDrawable(R.drawable.ic_host_moving);
                    }
                }
            }

            return icon;
        } catch (Exception e) {
            optimus.AddError("OsmMapFragment", e.getMessage(), e);
            return getResources().getDrawable(R.drawable.ic_host_offline);
        }
    }

    /**
     * Zooms the detail dialog map to history_points with 0.1 degree padding, or to the fixed
     * fallback box when there are no points.
     */
    private void fitDialogBounds() {
        if (dialogMapView == null)
            return;

        try {
            double padding = 0.0;
            // Integer extremes serve as start values that any real coordinate replaces. If
            // max_latitude is still Integer.MIN_VALUE afterwards, no point was seen.
            double min_longitude = Integer.MAX_VALUE;
            double min_latitude = Integer.MAX_VALUE;
            double max_longitude = Integer.MIN_VALUE;
            double max_latitude = Integer.MIN_VALUE;

            for (GeoPoint point : history_points) {
                if (point.getLatitude() < min_latitude)
                    min_latitude = point.getLatitude();

                if (point.getLatitude() > max_latitude)
                    max_latitude = point.getLatitude();

                if (point.getLongitude() < min_longitude)
                    min_longitude = point.getLongitude();

                if (point.getLongitude() > max_longitude)
                    max_longitude = point.getLongitude();

                // The padding becomes 0.1 degrees once any point exists.
                padding = 0.1;
            }

            if (max_latitude != Integer.MIN_VALUE)
                setInitialViewOnDialogMap(new BoundingBox(max_latitude + padding, max_longitude + padding, min_latitude - padding, min_longitude - padding));
            else
                setInitialViewOnDialogMap(new BoundingBox(47.5, 19.5, 41.5, 15.5));

            dialogMapView.invalidate();
        } catch (Exception e) {
            optimus.AddError("OsmMapFragment v7 fitDialogBounds", e.getMessage(), e);
        }
    }

    /**
     * Zooms the main map to the combined extent of the host, user, client and delivery place
     * markers and the route points. The padding follows the last non-empty group: 0.5 degrees for
     * markers, 0 when route points exist. The own position counts only when all of those are
     * empty. With nothing at all, the fixed fallback box is used.
     */
    private void fitBounds() {
        try {
            boolean all_empty = true;
            double padding = 0.0;
            double min_longitude = Integer.MAX_VALUE;
            double min_latitude = Integer.MAX_VALUE;
            double max_longitude = Integer.MIN_VALUE;
            double max_latitude = Integer.MIN_VALUE;

            // Example: host markers at 43.8/18.4 and 44.8/17.2 with no route give north 45.3, east
            // 18.9, south 43.3 and west 16.7.
            for (Marker marker : host_markers) {
                if (marker.getPosition().getLatitude() < min_latitude)
                    min_latitude = marker.getPosition().getLatitude();

                if (marker.getPosition().getLatitude() > max_latitude)
                    max_latitude = marker.getPosition().getLatitude();

                if (marker.getPosition().getLongitude() < min_longitude)
                    min_longitude = marker.getPosition().getLongitude();

                if (marker.getPosition().getLongitude() > max_longitude)
                    max_longitude = marker.getPosition().getLongitude();

                padding = 0.5;
                all_empty = false;
            }

            for (Marker marker : user_markers) {
                if (marker.getPosition().getLatitude() < min_latitude)
                    min_latitude = marker.getPosition().getLatitude();

                if (marker.getPosition().getLatitude() > max_latitude)
                    max_latitude = marker.getPosition().getLatitude();

                if (marker.getPosition().getLongitude() < min_longitude)
                    min_longitude = marker.getPosition().getLongitude();

                if (marker.getPosition().getLongitude() > max_longitude)
                    max_longitude = marker.getPosition().getLongitude();

                padding = 0.5;
                all_empty = false;
            }

            for (Marker marker : client_markers) {
                if (marker.getPosition().getLatitude() < min_latitude)
                    min_latitude = marker.getPosition().getLatitude();

                if (marker.getPosition().getLatitude() > max_latitude)
                    max_latitude = marker.getPosition().getLatitude();

                if (marker.getPosition().getLongitude() < min_longitude)
                    min_longitude = marker.getPosition().getLongitude();

                if (marker.getPosition().getLongitude() > max_longitude)
                    max_longitude = marker.getPosition().getLongitude();

                padding = 0.5;
                all_empty = false;
            }

            for (Marker marker : delivery_place_markers) {
                if (marker.getPosition().getLatitude() < min_latitude)
                    min_latitude = marker.getPosition().getLatitude();

                if (marker.getPosition().getLatitude() > max_latitude)
                    max_latitude = marker.getPosition().getLatitude();

                if (marker.getPosition().getLongitude() < min_longitude)
                    min_longitude = marker.getPosition().getLongitude();

                if (marker.getPosition().getLongitude() > max_longitude)
                    max_longitude = marker.getPosition().getLongitude();

                padding = 0.5;
                all_empty = false;
            }

            for (GeoPoint point : history_points) {
                if (point.getLatitude() < min_latitude)
                    min_latitude = point.getLatitude();

                if (point.getLatitude() > max_latitude)
                    max_latitude = point.getLatitude();

                if (point.getLongitude() < min_longitude)
                    min_longitude = point.getLongitude();

                if (point.getLongitude() > max_longitude)
                    max_longitude = point.getLongitude();

                // Route points set the padding to 0 and override the marker padding, because this
                // loop runs after the marker loops.
                padding = 0.0;
                all_empty = false;
            }

            // The own position is only used when nothing else is on the map
            if (currentPosition != null && all_empty) {
                if (currentPosition.getPosition().getLatitude() < min_latitude)
                    min_latitude = currentPosition.getPosition().getLatitude();

                if (currentPosition.getPosition().getLatitude() > max_latitude)
                    max_latitude = currentPosition.getPosition().getLatitude();

                if (currentPosition.getPosition().getLongitude() < min_longitude)
                    min_longitude = currentPosition.getPosition().getLongitude();

                if (currentPosition.getPosition().getLongitude() > max_longitude)
                    max_longitude = currentPosition.getPosition().getLongitude();

                padding = 0.5;
                all_empty = false;
            }

            // The fallback box is used when nothing at all contributes.
            if (all_empty)
                setInitialViewOn(new BoundingBox(47.5, 19.5, 41.5, 15.5));
            else {
                if (max_latitude != Integer.MIN_VALUE)
                    setInitialViewOn(new BoundingBox(max_latitude + padding, max_longitude + padding, min_latitude - padding, min_longitude - padding));
                else
                    setInitialViewOn(new BoundingBox(47.5, 19.5, 41.5, 15.5));
            }

            mapView.invalidate();
        } catch (Exception e) {
            try {
                optimus.AddError("OsmMapFragment run", e.getMessage(), e);
            } catch (Exception e1) {
                optimus.AddError("OsmMapFragment fitBounds", e1.getMessage(), e1);
            }
        }
    }

    /**
     * Zooms the dialog map to b. When the map has no height yet, b is stored instead and applied
     * at the map's first layout.
     */
    void setInitialViewOnDialogMap(BoundingBox b) {
        if (dialogMapView == null)
            return;

        // Before the first layout the map has no size, so zooming waits for it
        Rect screenRect = dialogMapView.getScreenRect(null);
        // getScreenRect reports a zero height before the map's first layout.
        if (screenRect.height() == 0) {
            mInitialDialogBoundingBox = b;
            // The listener reads the stored field when the layout happens, so the latest box wins.
            dialogMapView.addOnFirstLayoutListener(new MapView.OnFirstLayoutListener() {
                @Override
                public void onFirstLayout(View v, int left, int top, int right, int bottom) {
                    if (mInitialDialogBoundingBox != null) {
                        dialogMapView.zoomToBoundingBox(mInitialDialogBoundingBox, false);
                        dialogMapView.zoomToBoundingBox(mInitialDialogBoundingBox, false);
                    }
                }
            });
        } else {
            dialogMapView.zoomToBoundingBox(b, false);
            dialogMapView.zoomToBoundingBox(b, false);
        }
    }

    /**
     * Does the same as setInitialViewOnDialogMap for the main map. Each call made before layout
     * adds another first-layout listener, and all of them zoom to the box stored last.
     */
    void setInitialViewOn(BoundingBox b) {
        Rect screenRect = mapView.getScreenRect(null);
        if (screenRect.height() == 0) {
            mInitialBoundingBox = b;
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
            mapView.zoomToBoundingBox(b, false);
            mapView.zoomToBoundingBox(b, false);
        }
    }

    /**
     * Centres the map on the marker behind a search entry. It finds the map_items entry with this
     * id and option_id, then the marker in that layer's list whose snippet equals the entry id. It
     * zooms to a box 0.01 degrees around that marker and opens its info window. Nothing happens
     * when no marker matches.
     */
    private void fit_to_resource(Long id, Long option_id) {
        Marker original_marker = null;
        try {
            for (JsonNode item : map_items) {
                // Scanning stops once a marker is found.
                if (original_marker != null)
                    break;

                // Host entries store the IMEI as text; asLong parses it for the comparison with
                // the id from the adapter.
                if (item.get("option_id").asLong() == option_id.longValue() && item.get("id").asLong() == id) {
                    switch (option_id.intValue()) {
                        case 3:
                            for (Marker marker : user_markers) {
                                if (marker.getSnippet().equals(item.get("id"))) {
                                    original_marker = marker;
                                    break;
                                }
                            }
                            break;
                        case 31:
                            for (Marker marker : object_markers) {
                                if (marker.getSnippet().equals(item.get("id").asText())) {
                                    original_marker = marker;
                                    break;
                                }
                            }
                            break;
                        case 38:
                            for (Marker marker : client_markers) {
                                if (marker.getSnippet().equals(item.get("id").asText())) {
                                    original_marker = marker;
                                    break;
                                }
                            }
                            break;
                        case 18:
                            for (Marker marker : delivery_place_markers) {
                                if (marker.getSnippet().equals(item.get("id").asText())) {
                                    original_marker = marker;
                                    break;
                                }
                            }
                            break;
                        case 55:
                            for (Marker marker : host_markers) {
                                if (marker.getSnippet().equals(item.get("id").asText())) {
                                    original_marker = marker;
                                    break;
                                }
                            }
                            break;
                    }
                }
            }

            if (original_marker != null) {
                // Example: a marker at 43.85/18.41 gives a box from 43.84 to 43.86 in latitude and
                // from 18.40 to 18.42 in longitude.
                BoundingBox boundingBox = new BoundingBox(original_marker.getPosition().getLatitude() + 0.01, original_marker.getPosition().getLongitude() + 0.01,
                        original_marker.getPosition().getLatitude() - 0.01, original_marker.getPosition().getLongitude() - 0.01);
                mapView.zoomToBoundingBox(boundingBox, false);
                original_marker.showInfoWindow();
            }
        } catch (Exception e) {
            optimus.AddError("OsmMapFragment fit_to_resource", e.getMessage(), e);
        }
    }

    /**
     * When the location has positive accuracy, adds the own-position marker titled with the user's
     * first and last name, then fits the map.
     */
    private void set_current_position() {
        try {
            if (optimus.get_current_location().getAccuracy() > 0) {
                GeoPoint currentGeoPoint = new GeoPoint(optimus.get_current_location().getLatitude(), optimus.get_current_location().getLongitude());
                currentPosition = new Marker(mapView);
                currentPosition.setPosition(currentGeoPoint);
                currentPosition.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                currentPosition.setTitle(optimus.getUser_2().first_name + " " + optimus.getUser_2().last_name);
                currentPosition.setIcon(getResources().getDrawable(R.drawable.ic_user));
                mapView.getOverlays().add(currentPosition);
                fitBounds();
            }
        } catch (Exception e) {
            optimus.AddError("OsmMapFragment set_current_position", e.getMessage(), e);
        }
    }

    /**
     * Turns one layer off by its tag. It resets the icon, closes and removes the layer's markers,
     * clears its list and search entries, and clears its flag. Tag 55 also stops polling, and tag
     * 999 also removes the route lines and points. The adapter and map are refreshed for any tag.
     */
    private void removeMapItems(int option_id) {
        try {
            switch (option_id) {
                case 55:
                    host_icon.setBackgroundColor(Color.TRANSPARENT);
                    if (timer_1 != null && !timer_1.isDisposed()) {
                        timer_1.dispose();
                        timer_1 = null;
                    }
                    for (Marker marker : host_markers) {
                        marker.closeInfoWindow();
                        mapView.getOverlays().remove(marker);
                    }
                    host_markers.clear();
                    for (int i = map_items.size() - 1; i >= 0; i--)
                        if (map_items.get(i).has("option_id") && map_items.get(i).get("option_id").asInt() == 55)
                            map_items.remove(i);
                    HOST_FILTER_ACTIVE = false;
                    break;
                case 38:
                    client_icon.setBackgroundColor(Color.TRANSPARENT);
                    for (Marker marker : client_markers) {
                        marker.closeInfoWindow();
                        mapView.getOverlays().remove(marker);
                    }
                    client_markers.clear();
                    for (int i = map_items.size() - 1; i >= 0; i--)
                        if (map_items.get(i).has("option_id") && map_items.get(i).get("option_id").asInt() == 38)
                            map_items.remove(i);
                    CLIENT_FILTER_ACTIVE = false;
                    break;
                case 18:
                    deliveryplace_icon.setBackgroundColor(Color.TRANSPARENT);
                    for (Marker marker : delivery_place_markers) {
                        marker.closeInfoWindow();
                        mapView.getOverlays().remove(marker);
                    }
                    delivery_place_markers.clear();
                    for (int i = map_items.size() - 1; i >= 0; i--)
                        if (map_items.get(i).has("option_id") && map_items.get(i).get("option_id").asInt() == 18)
                            map_items.remove(i);
                    DELIVERY_PLACE_FILTER_ACTIVE = false;
                    break;
                // history_data is kept, so the info dialog still shows the last route after the
                // route layer is removed.
                case 999:
                    route_icon.setBackgroundColor(Color.TRANSPARENT);
                    for (Marker marker : history_stop_markers) {
                        marker.closeInfoWindow();
                        mapView.getOverlays().remove(marker);
                    }
                    for (Polyline polyline : history_polylines)
                        mapView.getOverlays().remove(polyline);

                    history_stop_markers.clear();
                    history_polylines.clear();
                    history_points.clear();
                    for (int i = map_items.size() - 1; i >= 0; i--)
                        if (map_items.get(i).has("option_id") && map_items.get(i).get("option_id").asInt() == 999)
                            map_items.remove(i);
                    ROUTE_FILTER_ACTIVE = false;
                    break;
            }
            searchViewAdapter.setItems(map_items);
            mapView.invalidate();
        } catch (Exception e) {
            optimus.AddError("OsmMapFragmentv7 removeMapItems", e.getMessage(), e);
        }
    }

    /**
     * Search adapter over a private copy of the map entries. The filter keeps entries whose name,
     * description or user_name contains the typed text, ignoring case, once at least two
     * characters are typed. getView shows the name, user name, HTML description and a layer
     * avatar.
     */
    public class SearchViewAdapter extends BaseAdapter implements Filterable {
        public Context context;
        /**
         * original is the list that is searched; filtered is what the drop-down shows.
         */
        public ArrayNode original;
        public ArrayNode filtered;

        public SearchViewAdapter(Context context, ArrayNode arrayNode) {
            this.context = context;
            // An empty input is replaced by a new node, so setItems never gets the adapter's own
            // node from this fragment. setItems later swaps in a copy of the given entries.
            this.original = arrayNode.size() > 0 ? arrayNode : optimus.mapperTemp.createArrayNode();
            this.filtered = JsonNodeFactory.instance.arrayNode();
        }

        /**
         * Each call returns a new Filter, which searches original as it stands when filtering
         * runs.
         */
        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence search_text) {
                    FilterResults filterResults = new FilterResults();
                    ArrayNode filtered = JsonNodeFactory.instance.arrayNode();
                    // Shorter input yields an empty result. Example: typing ab matches any entry
                    // whose name, description or user name contains ab in any case, such as AB or
                    // Ab.
                    if (!TextUtils.isEmpty(search_text) && search_text.length() > 1) {
                        for (JsonNode item : original) {
                            if (item.get("name").asText().toLowerCase().contains(search_text.toString().toLowerCase())
                                    || item.get("description").asText().toLowerCase().contains(search_text.toString().toLowerCase())
                                    || item.get("user_name").asText().toLowerCase().contains(search_text.toString().toLowerCase()))
                                filtered.add(item);
                        }
                    }
                    filterResults.values = filtered;
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    filtered = (ArrayNode) results.values;
                    notifyDataSetChanged();
                }
            };
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return filtered.size();
        }

        @Override
        public Object getItem(int position) {
            return filtered.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids; rows are identified through the holder's ID and SecondID
            // instead.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // Recycled rows reuse the holder stored in the tag, so the view lookups run once per
            // row view.
            if (convertView == null) {
                convertView = LayoutInflater.from(this.context).inflate(R.layout.item_autocomplete_view, parent, false);
                holder = new ViewHolder();
                holder.lit_sup_text = convertView.findViewById(R.id.lit_sup_text);
                holder.lit_text = convertView.findViewById(R.id.lit_last_message);
                holder.lit_sub_text = convertView.findViewById(R.id.lit_sub_text);
                holder.lit_avatar = convertView.findViewById(R.id.lit_avatar);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            holder.lit_text.setText(filtered.get(position).get("name").asText());
            holder.lit_sup_text.setText(filtered.get(position).get("user_name").asText());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                holder.lit_sub_text.setText(Html.fromHtml(filtered.get(position).get("description").asText(), Html.FROM_HTML_MODE_COMPACT));
            else
                holder.lit_sub_text.setText(Html.fromHtml(filtered.get(position).get("description").asText()));

            // ID and SecondID are the values that the search box's item click passes to
            // fit_to_resource.
            holder.ID = filtered.get(position).get("id").asLong();
            holder.SecondID = filtered.get(position).get("option_id").asLong();

            // Only tags 31, 38, 18 and 55 set an avatar; any other tag keeps whatever a recycled
            // row showed.
            switch (filtered.get(position).get("option_id").asInt()) {
                case 31:
                case 38:
                    holder.lit_avatar.setText("o");
                    holder.lit_avatar.setBackgroundResource(R.drawable.ic_client_search);
                    break;
                case 18:
                    holder.lit_avatar.setText("o");
                    holder.lit_avatar.setBackgroundResource(R.drawable.ic_delivery_place_search);
                    break;
                case 55:
                    holder.lit_avatar.setText("3");
                    holder.lit_avatar.setBackgroundResource(R.drawable.ic_host_search);
                    break;
            }

            return convertView;
        }

        /**
         * Replaces the entries with a copy without notifying the adapter; the change shows up on
         * the next filter run.
         */
        public void setItems(ArrayNode items) {
            this.original = items.deepCopy();
        }
    }

    /**
     * Stops host polling together with the fragment; the one-shot route request is not tracked
     * here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (timer_1 != null && !timer_1.isDisposed()) {
            timer_1.dispose();
            timer_1 = null;
        }
    }

    /**
     * Info window with a fixed title and subtitle given at creation. The subtitle is parsed as
     * HTML, so markup in descriptions renders.
     */
    public class CustomInfoWindow extends MarkerInfoWindow {
        String title = "";
        String subtitle = "";

        public CustomInfoWindow(MapView mapView, String _title, String _subtitle) {
            super(R.layout.layout_infowindow, mapView);
            this.title = _title;
            this.subtitle = _subtitle;
        }

        /**
         * osmdroid calls onOpen when the window is shown; mView is the inflated layout_infowindow.
         */
        @Override
        public void onOpen(Object item) {
            TextView lit_title = mView.findViewById(R.id.marker_title);
            TextView lit_subtitle = mView.findViewById(R.id.marker_subtitle);

            lit_title.setText(this.title);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                lit_subtitle.setText(Html.fromHtml(this.subtitle, Html.FROM_HTML_MODE_COMPACT));
            else
                lit_subtitle.setText(Html.fromHtml(this.subtitle));
        }
    }
}
