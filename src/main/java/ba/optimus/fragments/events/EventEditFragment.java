package ba.optimus.fragments.events;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ba.optimus.data.DL_Additional;
import ba.optimus.data.DL_Clients;
import ba.optimus.data.DL_Documents;
import ba.optimus.data.DL_Forms;
import ba.optimus.data.DL_Polls;
import ba.optimus.fragments.documents.ImageDialogFragment;
import ba.optimus.fragments.polls.PollsFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.glide.data_fetcher;
import ba.optimus.helpers.optimus;
import ba.optimus.helpers.spinners.SearchableSpinner;
import ba.optimus.helpers.spinners.SearchableSpinnerAdapter;
import ba.optimus.models.Document;
import ba.optimus.models.Form;
import ba.optimus.models.Location;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnTextChanged;
import ba.optimus.R;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * Runs as a dialog fragment. Child fragments opened from here receive this instance in their
 * fragment field, which gives them access to the public JSON arrays and bind methods.
 */
public class EventEditFragment extends BaseDialogFragment {
    /**
     * Supplied by whoever opens this editor. onDestroy copies it onto the fresh instance that it
     * builds, and nothing else in this class reads it.
     */
    public Fragment fragment;
    /**
     * Output file for a camera capture, created just before request 100 starts. It is saved in
     * onSaveInstanceState and restored in onCreate, so onActivityResult can still find the photo
     * if the activity is recreated while the camera is open.
     */
    Uri fileUri;
    Unbinder unbinder;
    /**
     * This is the only view bound through ButterKnife. The others are looked up by id in
     * onViewCreated. Its text changes drive process(), and its tag holds the picked reference, or
     * "" after any new typing.
     */
    @BindView(R.id.txb_reference)
    AutoCompleteTextView txb_reference;
    /**
     * Starts empty. GET_Reference replaces it with a new adapter built from each successful server
     * response, not by refilling this one.
     */
    ArrayAdapter<String> mAdapterReference;

    EditText txb_name, txb_description, txb_address, txb_website, txb_note, txb_emailaddress;
    EditText lit_start_time, lit_end_time;
    EditText lit_start_date, lit_end_date;

    LinearLayout ll_container, ll_products_marketing, ll_polls, ll_prizes;
    GridView grid_images, grid_images_additional;

    SearchableSpinner sp_locations, sp_type;
    SearchableSpinnerAdapter adapter_locations, adapter_types;
    MapView mapView;
    Marker marker;
    /**
     * These two formats are used only for display. The actual times live in the tags of the four
     * lit_ fields as epoch milliseconds, and a tag of 0 means the value is unset.
     */
    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
    SimpleDateFormat tf = new SimpleDateFormat("HH:mm");

    /**
     * Scratch calendar shared by every picker listener and by bindData. Each user first reloads it
     * from a tag or from the clock, so no value carries over between uses.
     */
    Calendar calendar;
    ArrayList<SpinnerItem> type_items = new ArrayList<>();
    ArrayList<SpinnerItem> location_items = new ArrayList<SpinnerItem>();
    Long _id;
    /**
     * Both ids start at 0. _id is the local row id taken from the arguments, and a value above 0
     * means an existing record is edited. ID is the form_id read from that record and written back
     * as both "id" and form_id on save.
     */
    Long ID = _id = 0L;
    /**
     * save() stores this in model.option_id, while the JSON data always carries option_id 31.
     * bindData checks for 31 when it restores the location.
     */
    Integer OptionID = 32;
    /**
     * Read from the record's "locked" field. While it is true, save() refuses to write.
     */
    Boolean locked = false;

    /**
     * Default map position. onViewCreated replaces it with the device fix when one with accuracy
     * is available, bindData replaces it with the stored coordinates, and a marker drag replaces
     * it at drag end.
     */
    GeoPoint location = new GeoPoint(44.5, 17.5);
    ViewPager viewPager;
    /**
     * Holds the photos of both grids together. Each document's Description marker, "#0#" or "#1#",
     * decides which grid shows it.
     */
    ArrayList<Document> documents = new ArrayList<>();
    /**
     * These arrays hold one ObjectNode per product_id. Each row view keeps its own node as its
     * tag, and the text watchers write edits straight into the nodes, so save() serializes the
     * current values with no extra copy step.
     */
    public ArrayNode products = JsonNodeFactory.instance.arrayNode();
    public ArrayNode products_marketing = JsonNodeFactory.instance.arrayNode();
    public ArrayNode prizes = JsonNodeFactory.instance.arrayNode();
    /**
     * Each entry holds a poll_id and the dt of its saved answers. bindPolls uses both values to
     * load the questions and the answer log.
     */
    public ArrayNode polls = JsonNodeFactory.instance.arrayNode();
    /**
     * Holds the "data" rows from the last reference lookup. It starts as an empty array, so a
     * suggestion click before any response rebuilds an empty marketing list.
     */
    public JsonNode data = JsonNodeFactory.instance.arrayNode();
    /**
     * Set only after a successful save. onDestroy then skips its close check.
     */
    Boolean is_updated = false;

    /**
     * Debounces the reference lookup. process() removes any pending what=1 message and posts a new
     * one 2000 ms later, so the lookup runs only after two quiet seconds. It also runs only for
     * trimmed text longer than 3 characters: "AB12" triggers GET_Reference, while "AB1" does
     * nothing.
     */
    private Handler _handler = new Handler() {
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void handleMessage(Message msg) {
            try {
                // The delayed message can arrive after the fragment has been removed, and touching
                // views then would fail.
                if (!EventEditFragment.this.isAdded())
                    return;
                if (msg.what == 1 && txb_reference.getText().toString().trim().length() > 3)
                    GET_Reference();
            } catch (Exception ex) {
                optimus.AddError("EventEditFragment handleMessage", ex.getMessage(), ex);
            }
        }
    };

    public EventEditFragment() {
    }

    public static EventEditFragment newInstance() {
        return new EventEditFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The FullScreenDialog style makes the dialog cover the whole screen. The saved camera Uri
        // is restored here so that a result arriving after recreation still has its target file.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialog);
        if (savedInstanceState != null)
            fileUri = savedInstanceState.getParcelable("fileUri");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without this, fileUri would be null after recreation, and the capture result could not
        // be read.
        outState.putParcelable("fileUri", fileUri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.event_edit_fragment, container, false);
        // Binds txb_reference and wires process() to its text changes. The Unbinder is released in
        // onDestroyView.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            Bundle args = new Bundle();
            args.putLong("_id", _id);
            EventEditFragment fragment = EventEditFragment.newInstance();
            fragment.fragment = this.fragment;
            fragment.setArguments(args);
            if (!is_updated)
                Common.check_section_is_for_close(getActivity(), fragment);
        } catch (Exception ex) {
            optimus.AddError("EventEditFragment onDestroy", ex.getMessage(), ex);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Releasing the ButterKnife binding here detaches the reference view and its text
            // listener along with the destroyed view.
            unbinder.unbind();
        } catch (Exception ex) {
            optimus.AddError("EventEditFragment onDestroyView", ex.getMessage(), ex);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // Only a positive "_id" argument replaces the default. A missing or zero id keeps 0,
            // and the form opens empty as a new event.
            if (getArguments() != null && getArguments().getLong("_id", 0) > 0)
                _id = getArguments().getLong("_id", 0);
            ((TextView) getView().findViewById(R.id.title)).setText(R.string.event);
            // The shared header's action button is hidden, and btn_save is made visible further
            // down instead.
            getView().findViewById(R.id.btn_action).setVisibility(View.GONE);

            mAdapterReference = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());

            // The pager adapter serves the ViewPager's own child views as pages. With an offscreen
            // limit of 7 all pages stay alive. The buttons below jump to pages 1 through 6 by
            // index, and onActivityResult reads the current page.
            EventEditFragment.viewPagerAdapter vpAdapter = new EventEditFragment.viewPagerAdapter();
            viewPager = (ViewPager) getView().findViewById(R.id.viewPager);
            viewPager.setOffscreenPageLimit(7);
            viewPager.setAdapter(vpAdapter);
            WormDotsIndicator dotsIndicator = (WormDotsIndicator) getView().findViewById(R.id.dots_indicator);
            dotsIndicator.setViewPager(viewPager);

            mapView = (MapView) getView().findViewById(R.id.map);
            mapView.setTileSource(TileSourceFactory.MAPNIK);
            mapView.setMultiTouchControls(true);

            // The device fix is used only when its accuracy is above 0. Otherwise the map keeps
            // the default position set in the field.
            if (optimus.get_current_location().getAccuracy() > 0)
                location = new GeoPoint(optimus.get_current_location().getLatitude(), optimus.get_current_location().getLongitude());
            calendar = Calendar.getInstance();
            txb_name = (EditText) getView().findViewById(R.id.txb_name);
            txb_description = (EditText) getView().findViewById(R.id.txb_description);
            txb_address = (EditText) getView().findViewById(R.id.txb_address);
            txb_emailaddress = (EditText) getView().findViewById(R.id.txb_emailaddress);
            txb_website = (EditText) getView().findViewById(R.id.txb_website);
            txb_note = (EditText) getView().findViewById(R.id.txb_note);

            ll_container = (LinearLayout) getView().findViewById(R.id.ll_container);
            ll_products_marketing = (LinearLayout) getView().findViewById(R.id.ll_products_marketing);
            ll_prizes = (LinearLayout) getView().findViewById(R.id.ll_prizes);
            ll_polls = (LinearLayout) getView().findViewById(R.id.ll_polls);

            grid_images = (GridView) getView().findViewById(R.id.grid_images);
            grid_images_additional = (GridView) getView().findViewById(R.id.grid_images_additional);
            sp_type = (SearchableSpinner) getView().findViewById(R.id.sp_type);
            sp_type.setTitle(getString(R.string.event_type));
            sp_locations = (SearchableSpinner) getView().findViewById(R.id.sp_locations);
            sp_locations.setTitle(getString(R.string.location_to_go));

            txb_reference.setAdapter(mAdapterReference);
            // With a threshold of 0, the suggestion list can open without any minimum typed length
            // once the adapter has items.
            txb_reference.setThreshold(0);
            // Picking a suggestion stores it in the tag and discards the current marketing list,
            // including any rows added by hand. It then adds one product for every row in data
            // whose "c0" equals the pick, mapping c3 to product_id, c4 to product_name, c5 to uom
            // and c6 to value. For example, three matching rows give three products. Finally
            // bindProducts redraws the lists.
            txb_reference.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String selected = parent.getAdapter().getItem(position).toString();
                    txb_reference.setTag(selected);
                    products_marketing = JsonNodeFactory.instance.arrayNode();
                    for (JsonNode fd : data) {
                        if (fd.get("c0").asText().equals(selected)) {
                            ObjectNode product = JsonNodeFactory.instance.objectNode();
                            product.put("product_id", fd.get("c3").asText());
                            product.put("product_name", fd.get("c4").asText());
                            product.put("value", fd.get("c6").asLong());
                            product.put("note", "");
                            product.put("uom", fd.get("c5").asText());
                            products_marketing.add(product);
                        }
                    }
                    bindProducts();
                }
            });

            // The "-" entry with id 0 comes first, so a new form starts with no location. save()
            // rejects an id of 0. Names are uppercased before they are shown.
            location_items = new ArrayList<>();
            location_items.add(new SpinnerItem(0L, "-", ""));
            Cursor locations = DL_Clients.GET_Locations("", 0L);
            while (locations.moveToNext())
                location_items.add(new SpinnerItem(locations.getLong(locations.getColumnIndex("location_id")), locations.getString(locations.getColumnIndex("name")).toUpperCase(), locations.getString(locations.getColumnIndex("code"))));
            locations.close();
            adapter_locations = new SearchableSpinnerAdapter(getActivity(), location_items);
            sp_locations.setAdapter(adapter_locations);

            type_items = new ArrayList<>();
            // There is no placeholder here, so the first event type is selected by default. save()
            // falls back to 0 only when the type list is empty.
            Cursor types = DL_Additional.GET_Event_Types();
            while (types.moveToNext())
                type_items.add(new SpinnerItem(types.getLong(types.getColumnIndex("type_id")), types.getString(types.getColumnIndex("name")).toUpperCase(), types.getString(types.getColumnIndex("code"))));
            types.close();
            adapter_types = new SearchableSpinnerAdapter(getActivity(), type_items);
            sp_type.setAdapter(adapter_types);


            lit_start_date = (EditText) getView().findViewById(R.id.lit_start_date);
            lit_start_time = (EditText) getView().findViewById(R.id.lit_start_time);
            lit_end_date = (EditText) getView().findViewById(R.id.lit_end_date);
            lit_end_time = (EditText) getView().findViewById(R.id.lit_end_time);
            // A new form starts now: both start tags hold the same current millis. The end tags
            // start at 0, which means no end.
            lit_start_date.setText(df.format(new Date(calendar.getTimeInMillis())));
            lit_start_date.setTag(calendar.getTimeInMillis());
            lit_start_time.setText(tf.format(new Date(calendar.getTimeInMillis())));
            lit_start_time.setTag(calendar.getTimeInMillis());
            lit_end_date.setTag(0L);
            lit_end_time.setTag(0L);
            lit_start_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker opens on the stored start date, or on today when the start was
                    // cleared to 0.
                    calendar.setTimeInMillis((Long) v.getTag());
                    if ((Long) v.getTag() == 0L)
                        calendar.setTimeInMillis(System.currentTimeMillis());
                    DatePickerDialog datepickerdialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                            // save() reads the time tags, so the start time moves to the new date
                            // and keeps its hour and minute (midnight when no time is set).
                            calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                            // The date tag always holds midnight of the picked day, while the time
                            // tag holds the full start timestamp.
                            lit_start_date.setTag(calendar.getTimeInMillis());
                            lit_start_date.setText(df.format(calendar.getTimeInMillis()));
                            if ((Long) lit_start_time.getTag() != 0L)
                                calendar.setTimeInMillis((Long) lit_start_time.getTag());
                            calendar.set(year, monthOfYear, dayOfMonth);
                            lit_start_time.setTag(calendar.getTimeInMillis());
                            lit_start_time.setText(tf.format(calendar.getTimeInMillis()));
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    datepickerdialog.show(getFragmentManager(), "");
                }
            });
            lit_end_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The end date picker opens on the stored end date, or on today while no end
                    // is set.
                    calendar.setTimeInMillis((Long) v.getTag());
                    if ((Long) v.getTag() == 0L)
                        calendar.setTimeInMillis(System.currentTimeMillis());
                    DatePickerDialog datepickerdialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                            // The end date tag holds midnight of the picked day.
                            calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                            lit_end_date.setTag(calendar.getTimeInMillis());
                            lit_end_date.setText(df.format(calendar.getTimeInMillis()));
                            // A set end time moves to the new date as well; an unset one stays
                            // unset, as save() reads it as "no end".
                            if ((Long) lit_end_time.getTag() != 0L) {
                                calendar.setTimeInMillis((Long) lit_end_time.getTag());
                                calendar.set(year, monthOfYear, dayOfMonth);
                                lit_end_time.setTag(calendar.getTimeInMillis());
                                lit_end_time.setText(tf.format(calendar.getTimeInMillis()));
                            }
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    datepickerdialog.show(getFragmentManager(), "");
                }
            });
            lit_start_time.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog opens at the stored start hour and minute, or at the current time
                    // when the start was cleared.
                    calendar.setTimeInMillis((Long) v.getTag());
                    if ((Long) v.getTag() == 0L)
                        calendar.setTimeInMillis(System.currentTimeMillis());
                    TimePickerDialog timepickerdialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                            // The new time is applied on top of the start date tag, so the time
                            // tag always carries the full date and time. For example, picking
                            // 09:15 with a start date of day D at midnight stores D 09:15:00. A
                            // cleared date tag of 0 places the time on the epoch day.
                            calendar.setTimeInMillis((Long) lit_start_date.getTag());
                            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            calendar.set(Calendar.MINUTE, minute);
                            calendar.set(Calendar.SECOND, 0);
                            lit_start_time.setText(tf.format(calendar.getTimeInMillis()));
                            lit_start_time.setTag(calendar.getTimeInMillis());
                        }
                    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                    timepickerdialog.show(getFragmentManager(), "");
                }
            });
            lit_end_time.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog opens at the stored end time, or at the current time when the end
                    // is unset.
                    calendar.setTimeInMillis((Long) v.getTag());
                    if ((Long) v.getTag() == 0L)
                        calendar.setTimeInMillis(System.currentTimeMillis());
                    TimePickerDialog timepickerdialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                            // Picking an end time with no end date first sets the end date to
                            // today at midnight, so a time chosen alone ends the event today.
                            if ((Long) lit_end_date.getTag() == 0L) {
                                calendar.setTimeInMillis(System.currentTimeMillis());
                                calendar.set(Calendar.HOUR_OF_DAY, 0);
                                calendar.set(Calendar.MINUTE, 0);
                                calendar.set(Calendar.SECOND, 0);
                                lit_end_date.setTag(calendar.getTimeInMillis());
                                lit_end_date.setText(df.format(calendar.getTimeInMillis()));
                            }
                            // The chosen hour and minute go onto the end date with seconds zeroed,
                            // and the same value becomes both the displayed text and the tag.
                            calendar.setTimeInMillis((Long) lit_end_date.getTag());
                            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            calendar.set(Calendar.MINUTE, minute);
                            calendar.set(Calendar.SECOND, 0);
                            lit_end_time.setText(tf.format(calendar.getTimeInMillis()));
                            lit_end_time.setTag(calendar.getTimeInMillis());
                        }
                    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                    timepickerdialog.show(getFragmentManager(), "");
                }
            });
            // Clearing sets both start tags to 0. save() then writes start_time 0, and the pickers
            // reopen on the current date and time.
            getView().findViewById(R.id.btn_clear_start).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        lit_start_date.setTag(0L);
                        lit_start_date.setText("");
                        lit_start_time.setTag(0L);
                        lit_start_time.setText("");
                    } catch (Exception ex) {
                        optimus.AddError("EventEditFragment btn_clear_start", ex.getMessage(), ex);
                    }
                }
            });
            // Clearing sets both end tags to 0. save() then leaves out end_time and skips the
            // photo and poll checks that only apply once an end is set.
            getView().findViewById(R.id.btn_clear_end).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        lit_end_date.setTag(0L);
                        lit_end_date.setText("");
                        lit_end_time.setTag(0L);
                        lit_end_time.setText("");
                    } catch (Exception ex) {
                        optimus.AddError("EventEditFragment btn_clear_end", ex.getMessage(), ex);
                    }
                }
            });
            getView().findViewById(R.id.btn_photo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The pager moves to page 6 before the camera or gallery opens, because
                        // onActivityResult tags the new document "#0#" only while page 6 is
                        // current.
                        viewPager.setCurrentItem(6, true);
                        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        dialog.setContentView(R.layout.uom_dialog);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        dialog.setCancelable(true);
                        // The gallery option is hidden for users with GALLERY_PHOTO_FORBIDDEN,
                        // leaving only the camera.
                        if (optimus.getUser_2().GALLERY_PHOTO_FORBIDDEN)
                            dialog.findViewById(R.id.uom1).setVisibility(View.GONE);
                        dialog.findViewById(R.id.uom1).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Request code 200 makes onActivityResult read the picked image
                                // from the returned Intent's data.
                                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                startActivityForResult(intent, 200);
                                dialog.dismiss();
                            }
                        });
                        dialog.findViewById(R.id.uom0).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // The capture is written to a fresh file Uri that is kept in
                                // fileUri. Request code 100 makes onActivityResult read that file.
                                fileUri = Common.getOutputMediaFileUri(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                                startActivityForResult(intent, 100);
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    } catch (Exception ex) {
                        optimus.AddError("EventEditFragment btn_photo", ex.getMessage(), ex);
                    }
                }
            });

            getView().findViewById(R.id.btn_save).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // All validation and writing happen in save(). This listener only forwards the
                    // click.
                    save();
                }
            });
            getView().findViewById(R.id.btn_add_product).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Moves to page 2 and opens the product editor with an empty ObjectNode,
                        // stacked on fl_details in the activity's fragment manager so that Back
                        // returns here.
                        viewPager.setCurrentItem(2, true);
                        EventAddProductFragment ff = EventAddProductFragment.newInstance();
                        ff.fragment = EventEditFragment.this;
                        ff.item = JsonNodeFactory.instance.objectNode();
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fl_details, ff, "eventAddProductFragment").addToBackStack(null).commit();
                    } catch (Exception ex) {
                        optimus.AddError("EventEditFragment btn_add_product", ex.getMessage(), ex);
                    }
                }
            });
            getView().findViewById(R.id.btn_add_product_marketing).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The page changes for every user, but the editor only opens for users
                        // allowed to add free products. Everyone else can only see the list filled
                        // from a reference pick.
                        viewPager.setCurrentItem(3, true);
                        if (optimus.getUser_2().CAN_ADD_FREE_PRODUCTS) {
                            EventAddProductMarketingFragment ff = EventAddProductMarketingFragment.newInstance();
                            ff.fragment = EventEditFragment.this;
                            ff.item = JsonNodeFactory.instance.objectNode();
                            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fl_details, ff, "eventAddProductMarketingFragment").addToBackStack(null).commit();
                        }
                    } catch (Exception ex) {
                        optimus.AddError("EventEditFragment btn_add_product_marketing", ex.getMessage(), ex);
                    }
                }
            });
            getView().findViewById(R.id.btn_add_prize).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Moves to page 4 and opens the prize editor with an empty item, stacked
                        // on the back stack like the product editor.
                        viewPager.setCurrentItem(4, true);
                        EventAddPrizeFragment ff = EventAddPrizeFragment.newInstance();
                        ff.fragment = EventEditFragment.this;
                        ff.item = JsonNodeFactory.instance.objectNode();
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fl_details, ff, "eventAddPrizeFragment").addToBackStack(null).commit();
                    } catch (Exception ex) {
                        optimus.AddError("EventEditFragment btn_add_prize", ex.getMessage(), ex);
                    }
                }
            });
            getView().findViewById(R.id.btn_poll).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Opens the poll list in event and global mode. A saved poll comes back
                        // through the RxBus POLL_SAVED message handled at the end of
                        // onViewCreated.
                        viewPager.setCurrentItem(5, true);
                        PollsFragment ff = PollsFragment.newInstance();
                        ff.fragment = EventEditFragment.this;
                        ff.event = ff.global = true;
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fl_details, ff, "pollsFragment").addToBackStack(null).commit();
                    } catch (Exception ex) {
                        optimus.AddError("EventEditFragment btn_poll", ex.getMessage(), ex);
                    }
                }
            });
            getView().findViewById(R.id.btn_photo_additional).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Page 1 is the additional photo page, so photos taken from here are
                        // tagged "#1#" and shown in grid_images_additional.
                        viewPager.setCurrentItem(1, true);
                        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        dialog.setContentView(R.layout.uom_dialog);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        dialog.setCancelable(true);
                        if (optimus.getUser_2().GALLERY_PHOTO_FORBIDDEN)
                            dialog.findViewById(R.id.uom1).setVisibility(View.GONE);
                        dialog.findViewById(R.id.uom1).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                startActivityForResult(intent, 200);
                                dialog.dismiss();
                            }
                        });
                        dialog.findViewById(R.id.uom0).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                fileUri = Common.getOutputMediaFileUri(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                                startActivityForResult(intent, 100);
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    } catch (Exception ex) {
                        optimus.AddError("EventEditFragment btn_photo", ex.getMessage(), ex);
                    }
                }
            });
            // setMap must run before bindData, because bindData moves the marker that setMap
            // creates.
            if (mapView != null) {
                setMap();
            }
            bindData();

            // Listens on RxBus channel 0 for POLL_SAVED. Any entry with the same poll id is
            // removed, and a new {dt, poll_id} entry is added at the end, so saving a poll again
            // refreshes its dt and moves it last. For example, [7, 9] becomes [9, 7].
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object o) {
                    try {
                        if (!EventEditFragment.this.isAdded())
                            return;
                        if (((EventData) o).message == "POLL_SAVED") {
                            JsonNode poll = ((EventData) o).node;
                            for (int i = 0; i < polls.size(); i++) {
                                // The incoming node names the poll "id", while the stored entries
                                // use "poll_id".
                                if (polls.get(i).get("poll_id").asLong() == poll.get("id").asLong()) {
                                    polls.remove(i);
                                    break;
                                }
                            }
                            ObjectNode last_poll = JsonNodeFactory.instance.objectNode();
                            last_poll.put("dt", poll.get("dt").asLong());
                            last_poll.put("poll_id", poll.get("id").asLong());
                            polls.add(last_poll);
                            bindPolls();
                        }
                    } catch (Exception ex) {
                        optimus.AddError("OrdersFragment onReceive", ex.getMessage(), ex);
                    }
                }
            });
        } catch (Exception ex) {
            optimus.AddError("EventEditFragment onViewCreated", ex.getMessage(), ex);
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

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Replaces the default Back behaviour with a confirmation. "Yes" closes both the question
        // and this editor without saving, and "No" closes only the question. The question cannot
        // be cancelled, so one of the two must be chosen.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                try {
                    final Dialog mDialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                    mDialog.setContentView(R.layout.question_dialog);
                    mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    mDialog.setCancelable(false);
                    TextView txtview = mDialog.findViewById(R.id.title);
                    txtview.setText(R.string.warning);
                    TextView txtview1 = mDialog.findViewById(R.id.text);
                    txtview1.setText(R.string.warning_exit_text);
                    mDialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                mDialog.dismiss();
                                getDialog().dismiss();
                            } catch (Exception e) {
                                optimus.AddError("EventEditFragment onCreateDialog", e.getMessage(), e);
                            }
                        }
                    });
                    mDialog.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mDialog.dismiss();
                        }
                    });
                    mDialog.show();
                } catch (Exception ex) {
                    optimus.AddError("EventEditFragment onCreateDialog", ex.getMessage(), ex);
                }
            }
        };
    }

    private void bindData() {
        try {
            // Only a positive _id loads a stored Form, so a new event keeps the defaults set in
            // onViewCreated. The text fields are optional in the JSON, but type_id, latitude,
            // longitude, start_time and locked are read without a presence check.
            if (_id > 0) {
                Form model = DL_Forms.GET(_id);
                if (model != null && model.data != null) {
                    if (model.data.get("name") != null)
                        txb_name.setText(model.data.get("name").asText());
                    if (model.data.get("description") != null)
                        txb_description.setText(model.data.get("description").asText());
                    if (model.data.get("address") != null)
                        txb_address.setText(model.data.get("address").asText());
                    if (model.data.get("email_address") != null)
                        txb_emailaddress.setText(model.data.get("email_address").asText());
                    if (model.data.get("website") != null)
                        txb_website.setText(model.data.get("website").asText());
                    if (model.data.get("note") != null)
                        txb_note.setText(model.data.get("note").asText());
                    ID = model.form_id;

                    // Selects the type whose id matches the stored type_id. When none matches, the
                    // spinner keeps its first entry.
                    for (int i = 0; i < type_items.size(); i++) {
                        if (type_items.get(i).getId() == model.data.get("type_id").asLong()) {
                            sp_type.setSelection(i);
                            break;
                        }
                    }
                    // Moves the existing marker and the map center to the stored coordinates,
                    // which requires setMap to have run first.
                    location = new GeoPoint(model.data.get("latitude").asDouble(), model.data.get("longitude").asDouble());
                    marker.setPosition(location);
                    mapView.getController().setCenter(location);
                    if (model.data.get("option_id") != null) {
                        // The location is restored only for records whose option_id is 31, which
                        // is the value save() always writes. The local Location here shadows the
                        // GeoPoint field only inside this block.
                        if (model.data.get("option_id").asInt() == 31) {
                            Location location = DL_Clients.GET_Location_ByID(model.data.get("object_id").asLong());
                            if (location != null) {
                                int i;
                                for (i = 0; i < location_items.size(); i++) {
                                    if (location_items.get(i).getId() == location.LocationID)
                                        break;
                                }
                                // After the search loop, i equals the list size when no spinner
                                // entry matches, and the selection then stays on "-".
                                if (i < location_items.size())
                                    sp_locations.setSelection(i);
                            }
                        }
                    }
                    // Each collection is replaced by the record's own node, so row edits change
                    // the loaded tree directly. Collections missing from the record keep their
                    // empty defaults.
                    if (model.data.get("products") != null)
                        products = (ArrayNode) (model.data.get("products"));
                    if (model.data.get("products_marketing") != null)
                        products_marketing = (ArrayNode) (model.data.get("products_marketing"));
                    if (model.data.get("prizes") != null)
                        prizes = (ArrayNode) (model.data.get("prizes"));
                    if (model.data.get("polls") != null)
                        polls = (ArrayNode) (model.data.get("polls"));

                    // An end time is restored only when the record has one. Both end fields get
                    // the same timestamp, so the date shows the day and the time shows the hour
                    // and minute.
                    if (model.data.get("end_time") != null) {
                        calendar.setTimeInMillis(model.data.get("end_time").asLong());
                        lit_end_date.setText(df.format(new Date(calendar.getTimeInMillis())));
                        lit_end_date.setTag(calendar.getTimeInMillis());
                        lit_end_time.setText(tf.format(new Date(calendar.getTimeInMillis())));
                        lit_end_time.setTag(calendar.getTimeInMillis());
                    }
                    calendar.setTimeInMillis(model.data.get("start_time").asLong());
                    lit_start_date.setText(df.format(new Date(calendar.getTimeInMillis())));
                    lit_start_date.setTag(calendar.getTimeInMillis());
                    lit_start_time.setText(tf.format(new Date(calendar.getTimeInMillis())));
                    lit_start_time.setTag(calendar.getTimeInMillis());

                    // The loaded documents replace the empty list and are split into the two grids
                    // by bindPhotos below.
                    documents = model.documents;

                    bindProducts();
                    bindPrizes();
                    bindPhotos();
                    bindPolls();
                    // The locked flag is read after every section is drawn, so a locked record
                    // still shows its data. save() refuses to write it.
                    locked = model.data.get("locked").asBoolean();
                }
            }
            // Keeps the soft keyboard hidden when the dialog opens, whether or not a record was
            // loaded.
            if (getDialog() != null)
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch (Exception ex) {
            optimus.AddError("EventEditFragment bindData", ex.getMessage(), ex);
        }
    }

    public void bindPhotos() {
        try {

            // Both lists are rebuilt from documents on every call. A document whose Description
            // contains both markers appears in both grids, and one with neither marker appears in
            // neither grid.
            ArrayList<Document> photos = new ArrayList<>();
            ArrayList<Document> photos_additional = new ArrayList<>();
            for (Document doc : documents) {
                if (doc.Description.contains("#0#")) {
                    photos.add(doc);
                }
                if (doc.Description.contains("#1#")) {
                    photos_additional.add(doc);
                }
            }

            // The adapter is created on the first call. Later calls swap its items list and notify
            // it, so the grid keeps one adapter.
            if (grid_images.getAdapter() == null) {
                grid_images.setAdapter(new EventEditFragment.ImageAdapter(getActivity(), photos));
            } else {
                ((EventEditFragment.ImageAdapter) grid_images.getAdapter()).items = photos;
                ((EventEditFragment.ImageAdapter) grid_images.getAdapter()).notifyDataSetChanged();
            }

            if (grid_images_additional.getAdapter() == null) {
                grid_images_additional.setAdapter(new EventEditFragment.ImageAdapter(getActivity(), photos_additional));
            } else {
                ((EventEditFragment.ImageAdapter) grid_images_additional.getAdapter()).items = photos_additional;
                ((EventEditFragment.ImageAdapter) grid_images_additional.getAdapter()).notifyDataSetChanged();
            }

        } catch (Exception ex) {
            optimus.AddError("EventEditFragment bindPhotos", ex.getMessage(), ex);
        }
    }

    public void bindProducts() {
        try {
            // Redraws both product lists from scratch, so after any add, delete or reference pick
            // the rows always match the arrays. It runs in a single try, so one malformed node
            // stops the rest of the redraw.
            LayoutInflater vi = LayoutInflater.from(getActivity());
            ll_container.removeAllViews();
            for (int f = 0; f < products.size(); f++) {
                View itemView = vi.inflate(R.layout.orderitem_details, ll_container, false);
                String temp = products.get(f).get("product_name").asText();
                ((TextView) itemView.findViewById(R.id.txt_main)).setText(temp);
                ((TextView) itemView.findViewById(R.id.txt_sub1)).setText(products.get(f).get("uom_name").asText());
                ((TextView) itemView.findViewById(R.id.txt_sub2)).setText(products.get(f).get("note").asText());
                ((TextView) itemView.findViewById(R.id.lit_txt_value1)).setText(getString(R.string.price_));
                ((TextView) itemView.findViewById(R.id.lit_txt_main)).setText(getString(R.string.quantity1_));
                ((TextView) itemView.findViewById(R.id.lit_txt_main1)).setText(getString(R.string.quantity2_));
                ((EditText) itemView.findViewById(R.id.txb_value_1)).setText(products.get(f).get("price").asText());
                ((EditText) itemView.findViewById(R.id.txb_value)).setText(products.get(f).get("value").asText());
                ((EditText) itemView.findViewById(R.id.txb_main)).setText(products.get(f).get("used").asText());
                // Each editable field carries the product_id. CustomTextWatcher uses it to find
                // the node that an edit belongs to.
                itemView.findViewById(R.id.txb_value_1).setTag(products.get(f).get("product_id").asLong());
                itemView.findViewById(R.id.txb_value).setTag(products.get(f).get("product_id").asLong());
                itemView.findViewById(R.id.txb_main).setTag(products.get(f).get("product_id").asLong());
                // The badge shows the first two characters of the name, for example "Cola" becomes
                // "Co". A one-character name is kept whole.
                if (temp.length() > 1)
                    temp = temp.substring(0, 2);
                ((TextView) itemView.findViewById(R.id.textView1)).setText(temp);
                itemView.setTag(products.get(f));
                // A tap opens the product editor with this row's own node, not a copy, and stacks
                // it on the back stack.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            EventAddProductFragment ff = EventAddProductFragment.newInstance();
                            ff.fragment = EventEditFragment.this;
                            ff.item = (ObjectNode) view.getTag();
                            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fl_details, ff, "eventAddProductFragment").addToBackStack(null).commit();
                        } catch (Exception ex) {
                            optimus.AddError("EventEditFragment", ex.getMessage(), ex);
                        }
                    }
                });
                // A long press removes the first product with the same product_id and redraws the
                // list. If an id appears twice, only its first entry goes per press.
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        try {
                            final ObjectNode item = (ObjectNode) view.getTag();
                            for (int i = 0; i < products.size(); i++) {
                                if (products.get(i).get("product_id").asLong() == item.get("product_id").asLong()) {
                                    products.remove(i);
                                    break;
                                }
                            }
                            bindProducts();
                        } catch (Exception e) {
                            optimus.AddError("EventEditFragment", e.getMessage(), e);
                        }
                        return true;
                    }
                });

                ((EditText) itemView.findViewById(R.id.txb_value_1)).addTextChangedListener(new EventEditFragment.CustomTextWatcher(((EditText) itemView.findViewById(R.id.txb_value_1)), 0L));
                ((EditText) itemView.findViewById(R.id.txb_value)).addTextChangedListener(new EventEditFragment.CustomTextWatcher(((EditText) itemView.findViewById(R.id.txb_value)), 1L));
                ((EditText) itemView.findViewById(R.id.txb_main)).addTextChangedListener(new EventEditFragment.CustomTextWatcher(((EditText) itemView.findViewById(R.id.txb_main)), 2L));
                ll_container.addView(itemView);
                View v2 = vi.inflate(R.layout.item_separator_line, ll_container, false);
                ll_container.addView(v2);
            }
            ll_products_marketing.removeAllViews();
            for (int f = 0; f < products_marketing.size(); f++) {
                // The marketing rows show only a quantity field. The second value field and its
                // label are hidden, and there is no tap handler, so these rows cannot be opened in
                // an editor.
                View itemView = vi.inflate(R.layout.orderitem_marketing_event_details, ll_container, false);
                String temp = products_marketing.get(f).get("product_name").asText();
                ((TextView) itemView.findViewById(R.id.txt_main)).setText(temp);
                ((TextView) itemView.findViewById(R.id.txt_sub2)).setText(products_marketing.get(f).get("note").asText());
                ((TextView) itemView.findViewById(R.id.lit_txt_value1)).setText(getString(R.string.quantity1_));
                ((EditText) itemView.findViewById(R.id.txb_value_1)).setText(products_marketing.get(f).get("value").asText());
                itemView.findViewById(R.id.txb_value_1).setTag(products_marketing.get(f).get("product_id").asLong());
                itemView.findViewById(R.id.lit_txt_main).setVisibility(View.GONE);
                itemView.findViewById(R.id.txb_value).setVisibility(View.GONE);
                if (temp.length() > 1)
                    temp = temp.substring(0, 2);
                ((TextView) itemView.findViewById(R.id.textView1)).setText(temp);
                itemView.setTag(products_marketing.get(f));
                // Only users with CAN_ADD_FREE_PRODUCTS can change a marketing quantity or delete
                // a marketing row. For everyone else the field is disabled.
                if (optimus.getUser_2().CAN_ADD_FREE_PRODUCTS) {
                    ((EditText) itemView.findViewById(R.id.txb_value_1)).addTextChangedListener(new EventEditFragment.CustomTextWatcher(((EditText) itemView.findViewById(R.id.txb_value_1)), 3L));
                    itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            try {
                                final ObjectNode item = (ObjectNode) view.getTag();
                                for (int i = 0; i < products_marketing.size(); i++) {
                                    if (products_marketing.get(i).get("product_id").asLong() == item.get("product_id").asLong()) {
                                        products_marketing.remove(i);
                                        break;
                                    }
                                }
                                bindProducts();
                            } catch (Exception e) {
                                optimus.AddError("EventEditFragment", e.getMessage(), e);
                            }
                            return true;
                        }
                    });
                } else {
                    itemView.findViewById(R.id.txb_value_1).setEnabled(false);
                }
                ll_products_marketing.addView(itemView);
                View v2 = vi.inflate(R.layout.item_separator_line, ll_container, false);
                ll_products_marketing.addView(v2);
            }

        } catch (Exception ex) {
            optimus.AddError("EventEditFragment", ex.getMessage(), ex);
        }
    }

    public void bindPrizes() {
        // Redraws the prize list from scratch. Each row shows the name, note and one quantity
        // field that edits "value" through watcher code 4.
        try {
            LayoutInflater vi = LayoutInflater.from(getActivity());
            ll_prizes.removeAllViews();
            for (int f = 0; f < prizes.size(); f++) {
                View itemView = vi.inflate(R.layout.orderitem_details, ll_prizes, false);
                String temp = prizes.get(f).get("product_name").asText();
                ((TextView) itemView.findViewById(R.id.txt_main)).setText(temp);
                ((TextView) itemView.findViewById(R.id.txt_sub2)).setText(prizes.get(f).get("note").asText());
                ((TextView) itemView.findViewById(R.id.lit_txt_value1)).setText(getString(R.string.quantity1_));
                ((EditText) itemView.findViewById(R.id.txb_value_1)).setText(prizes.get(f).get("value").asText());
                itemView.findViewById(R.id.txb_value_1).setTag(prizes.get(f).get("product_id").asLong());
                if (temp.length() > 1)
                    temp = temp.substring(0, 2);
                ((TextView) itemView.findViewById(R.id.textView1)).setText(temp);
                itemView.setTag(prizes.get(f));
                // A tap opens the prize editor on this row's own node.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            EventAddPrizeFragment ff = EventAddPrizeFragment.newInstance();
                            ff.fragment = EventEditFragment.this;
                            ff.item = (ObjectNode) view.getTag();
                            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fl_details, ff, "eventAddPrizeFragment").addToBackStack(null).commit();
                        } catch (Exception ex) {
                            optimus.AddError("EventEditFragment", ex.getMessage(), ex);
                        }
                    }
                });
                // A long press removes the first prize with the same product_id and redraws the
                // list.
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        try {
                            final ObjectNode item = (ObjectNode) view.getTag();
                            for (int i = 0; i < prizes.size(); i++) {
                                if (prizes.get(i).get("product_id").asLong() == item.get("product_id").asLong()) {
                                    prizes.remove(i);
                                    break;
                                }
                            }
                            bindPrizes();
                        } catch (Exception e) {
                            optimus.AddError("EventEditFragment", e.getMessage(), e);
                        }
                        return true;
                    }
                });

                ((EditText) itemView.findViewById(R.id.txb_value_1)).addTextChangedListener(new EventEditFragment.CustomTextWatcher(((EditText) itemView.findViewById(R.id.txb_value_1)), 4L));
                // The prize rows reuse the order item layout, so the two extra value fields are
                // hidden.
                itemView.findViewById(R.id.txb_value).setVisibility(View.GONE);
                itemView.findViewById(R.id.txb_main).setVisibility(View.GONE);
                ll_prizes.addView(itemView);
                View v2 = vi.inflate(R.layout.item_separator_line, ll_prizes, false);
                ll_prizes.addView(v2);
            }
        } catch (Exception ex) {
            optimus.AddError("EventEditFragment bindPrizes", ex.getMessage(), ex);
        }
    }

    public void bindPolls() {
        // Draws each attached poll as a header followed by its questions, with the recorded
        // answers filled in and every control disabled. The cursors are closed inside the loop,
        // and the finally block closes them again when an exception skips those calls.
        Cursor poll_data = null, questions = null, answers = null;
        try {
            final LayoutInflater vi = LayoutInflater.from(getActivity());
            ll_polls.removeAllViews();
            for (JsonNode poll : polls) {
                // The poll's name is read from the first row of the local poll query, and the
                // cursor is closed right after the header is filled.
                poll_data = DL_Polls.GET(poll.get("poll_id").asLong());
                poll_data.moveToFirst();

                View itemView = vi.inflate(R.layout.poll_result, ll_polls, false);
                ((TextView) itemView.findViewById(R.id.txt_main)).setText(poll_data.getString(poll_data.getColumnIndex("name")).toUpperCase());
                poll_data.close();
                ((TextView) itemView.findViewById(R.id.txt_bottom)).setText(Html.fromHtml("<u>" + getString(R.string.delete) + "</u>"));
                // The delete link carries the poll_id. After confirmation, the first entry with
                // that id is removed and the list is redrawn.
                itemView.findViewById(R.id.txt_bottom).setTag(poll.get("poll_id").asLong());
                itemView.findViewById(R.id.txt_bottom).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            final Dialog mDialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                            mDialog.setContentView(R.layout.question_dialog);
                            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                            mDialog.setCancelable(false);
                            TextView txtview = mDialog.findViewById(R.id.title);
                            txtview.setText(R.string.warning);
                            TextView txtview1 = mDialog.findViewById(R.id.text);
                            txtview1.setText(R.string.delete_action_text);
                            mDialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        for (int i = 0; i < polls.size(); i++) {
                                            if (polls.get(i).get("poll_id").asLong() == (Long) (view.getTag())) {
                                                polls.remove(i);
                                                break;
                                            }
                                        }
                                        bindPolls();
                                        mDialog.dismiss();
                                    } catch (Exception e) {
                                        optimus.AddError("EventEditFragment lit_action", e.getMessage(), e);
                                    }
                                }
                            });
                            mDialog.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mDialog.dismiss();
                                }
                            });
                            mDialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                questions = DL_Polls.GET_Questions(poll.get("poll_id").asLong());
                // The answers shown are the ones logged for this poll at the entry's dt. The log
                // is copied into a JSONArray, so its cursor can be closed at once.
                Cursor log = DL_Polls.GET_AnswerLOG(poll.get("poll_id").asLong(), 0L, 0L, poll.get("dt").asLong());
                JSONArray answer_log = Common.cur2JsonArray(log);
                log.close();
                ll_polls.addView(itemView);

                if (questions != null) {
                    while (questions.moveToNext()) {
                        View v1 = vi.inflate(R.layout.question, ll_polls, false);
                        ((TextView) v1.findViewById(R.id.txt_question)).setText((questions.getPosition() + 1) + ". " + questions.getString(questions.getColumnIndex("text")));
                        ll_polls.addView(v1);

                        answers = DL_Polls.GET_Answers(questions.getLong(questions.getColumnIndex("question_id")));
                        // Question types 1, 2 and 3 render as radio buttons, checkboxes and a text
                        // view. Any other type shows only the numbered question text.
                        switch (questions.getInt(questions.getColumnIndex("type"))) {
                            case 1:
                                RadioGroup rg = (RadioGroup) vi.inflate(R.layout.radiogroup, ll_polls, false);
                                // The group id is the question's position, and the button ids are
                                // answer positions plus 100. A button is checked when its
                                // answer_id appears anywhere in this poll's log.
                                rg.setId(questions.getPosition());
                                rg.setTag(questions.getLong(questions.getColumnIndex("question_id")));
                                while (answers.moveToNext()) {
                                    RadioButton btn1 = (RadioButton) vi.inflate(R.layout.radiobutton, rg, false);
                                    btn1.setText(answers.getString(answers.getColumnIndex("text")));
                                    btn1.setId(answers.getPosition() + 100);
                                    int found = 0;
                                    while (found < answer_log.length()) {
                                        if (answer_log.getJSONObject(found).getLong("answer_id") == answers.getLong(answers.getColumnIndex("answer_id"))) {
                                            btn1.setChecked(true);
                                            break;
                                        }
                                        found++;
                                    }
                                    btn1.setEnabled(false);
                                    rg.addView(btn1);
                                }
                                ll_polls.addView(rg);
                                break;
                            case 2:
                                LinearLayout ll = new LinearLayout(getActivity());
                                ll.setId(questions.getPosition());
                                ll.setTag(questions.getLong(questions.getColumnIndex("question_id")));
                                ll.setOrientation(LinearLayout.VERTICAL);
                                while (answers.moveToNext()) {
                                    CheckBox btn1 = (CheckBox) vi.inflate(R.layout.checkbox, ll, false);
                                    btn1.setText(answers.getString(answers.getColumnIndex("text")));
                                    btn1.setId(answers.getPosition() + 100);
                                    btn1.setTag(answers.getLong(answers.getColumnIndex("answer_id")));

                                    // Each checkbox is checked independently, so several logged
                                    // answers can show as ticked together.
                                    for (int i = 0; i < answer_log.length(); i++) {
                                        if (answer_log.getJSONObject(i).getLong("answer_id") == answers.getLong(answers.getColumnIndex("answer_id"))) {
                                            btn1.setChecked(true);
                                            break;
                                        }
                                    }
                                    btn1.setEnabled(false);

                                    ll.addView(btn1);
                                }
                                ll_polls.addView(ll);
                                break;
                            case 3:
                                TextView in = (TextView) vi.inflate(R.layout.textview, ll_polls, false);
                                in.setTag(questions.getLong(questions.getColumnIndex("question_id")));
                                // Shows the first log entry for this question. Numeric text is
                                // formatted with GenerateFormat, and anything else is shown as it
                                // was stored.
                                for (int i = 0; i < answer_log.length(); i++) {
                                    if (answer_log.getJSONObject(i).getLong("question_id") == questions.getLong(questions.getColumnIndex("question_id"))) {
                                        if (Common.isNumeric(answer_log.getJSONObject(i).getString("free_txt")))
                                            in.setText(Common.GenerateFormat(answer_log.getJSONObject(i).getDouble("free_txt")));
                                        else
                                            in.setText(answer_log.getJSONObject(i).getString("free_txt"));
                                        break;
                                    }
                                }
                                ll_polls.addView(in);
                                break;
                        }
                        answers.close();
                    }
                    questions.close();
                }
            }
        } catch (Exception ex) {
            optimus.AddError("EventEditFragment bindPrizes", ex.getMessage(), ex);
        } finally {
            if (poll_data != null) poll_data.close();
            if (questions != null) questions.close();
            if (answers != null) answers.close();
        }
    }

    private void setMap() {
        try {
            // Existing overlays are cleared first, so calling this again never leaves a second
            // marker on the map.
            mapView.getOverlays().clear();
            mapView.invalidate();
            marker = new Marker(mapView);
            marker.setPosition(location);
            marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            marker.setIcon(getResources().getDrawable(R.drawable.marker_icon));
            // Dragging the marker changes the location field at drag end. save() reads the
            // marker's own position, so the dragged spot is what gets stored.
            marker.setDraggable(true);
            marker.setOnMarkerDragListener(new Marker.OnMarkerDragListener() {
                @Override
                public void onMarkerDragStart(Marker marker) {
                }

                @Override
                public void onMarkerDragEnd(Marker marker) {
                    location = new GeoPoint(marker.getPosition().getLatitude(), marker.getPosition().getLongitude());
                }

                @Override
                public void onMarkerDrag(Marker marker) {
                }
            });
            mapView.getOverlays().add(marker);
            mapView.getController().setCenter(marker.getPosition());
            // Centers the map on the marker at zoom level 11.
            mapView.getController().setZoom(11);
        } catch (Exception ex) {
            optimus.AddError("EventEditFragment setMap", ex.getMessage(), ex);
        }
    }

    private void save() {
        try {
            // The checks run in this order: locked, name, location, then photos and polls. The
            // first failure shows its message and stops. Photos and polls are required only once
            // an end time is set, so an ongoing event can be saved with neither.
            if (locked) {
                Notifications.showNotification(getActivity(), "", getString(R.string.form_locked), 2);
                return;
            }
            if (TextUtils.isEmpty(txb_name.getText())) {
                Notifications.showNotification(getActivity(), "", getString(R.string.please_enter_name), 2);
                return;
            }
            if (((SpinnerItem) sp_locations.getSelectedItem()).getId() == 0) {
                Notifications.showNotification(getActivity(), "", getString(R.string.no_location_selected), 2);
                return;
            }
            // Any document counts, whichever grid it belongs to.
            if ((Long) lit_end_time.getTag() > 0L && documents.size() == 0) {
                Notifications.showNotification(getActivity(), "", getString(R.string.no_photos), 2);
                return;
            }
            if ((Long) lit_end_time.getTag() > 0L && polls.size() == 0) {
                Notifications.showNotification(getActivity(), "", getString(R.string.no_polls), 2);
                return;
            }

            JsonNodeFactory nodeFactory = JsonNodeFactory.instance;
            // The JSON is rebuilt from the views on every save, using the same keys that bindData
            // reads back.
            ObjectNode obj = nodeFactory.objectNode();
            obj.put("id", ID);
            obj.put("name", txb_name.getText().toString());
            obj.put("description", txb_description.getText().toString());
            obj.put("address", txb_address.getText().toString());
            obj.put("email_address", txb_emailaddress.getText().toString());
            obj.put("website", txb_website.getText().toString());
            obj.put("note", txb_note.getText().toString());
            // The type and location fall back to 0 and "" only when their lists are empty.
            obj.put("type_id", type_items.size() > 0 ? ((SpinnerItem) sp_type.getSelectedItem()).getId().longValue() : 0L);
            obj.put("type_name", type_items.size() > 0 ? ((SpinnerItem) sp_type.getSelectedItem()).getName() : "");
            // The coordinates come from the marker, and become 0 when no marker exists.
            obj.put("latitude", marker != null ? marker.getPosition().getLatitude() : 0);
            obj.put("longitude", marker != null ? marker.getPosition().getLongitude() : 0);
            // The form_ fields record where the device was at save time, which can differ from the
            // event's marker position.
            obj.put("form_latitude", optimus.get_current_location().getLatitude());
            obj.put("form_longitude", optimus.get_current_location().getLongitude());
            obj.put("form_accuracy", optimus.get_current_location().getAccuracy());
            obj.put("object_id", location_items.size() > 0 ? ((SpinnerItem) sp_locations.getSelectedItem()).getId().longValue() : 0L);
            obj.put("object_name", location_items.size() > 0 ? ((SpinnerItem) sp_locations.getSelectedItem()).getName() : "");
            // option_id 31 is what bindData checks before it restores the selected location on the
            // next load.
            obj.put("option_id", 31);
            obj.put("locked", locked);

            // The JSON carries only each document's Name. The full Document objects travel
            // separately on model.documents.
            ArrayNode doc_list = nodeFactory.arrayNode();
            for (Document doc : documents) {
                doc_list.add(doc.Name);
            }
            obj.put("documents", doc_list);
            obj.put("products", products);
            obj.put("products_marketing", products_marketing);
            obj.put("prizes", prizes);
            obj.put("polls", polls);
            // The start time is written from the time tag, and is 0 if it was cleared. end_time is
            // added only when set, so a later bindData leaves the end fields empty.
            obj.put("start_time", (Long) lit_start_time.getTag());
            if ((Long) lit_end_time.getTag() > 0L) obj.put("end_time", (Long) lit_end_time.getTag());
            // sync is false, and the _id, user and account come from the current context.
            // AddOrUpdate receives the same _id that was loaded, or 0 for a new form.
            Form model = new Form();
            model._id = _id;
            model.account_id = optimus.getUser_2().account_id;
            model.active = true;
            model.data = obj;
            model.doe = System.currentTimeMillis();
            model.form_id = ID;
            model.option_id = OptionID;
            model.user_id = optimus.getUser_2().id;
            model.sync = false;
            model.documents = documents;
            long _id_result = DL_Forms.AddOrUpdate(model);
            // A positive result means the write succeeded. is_updated is set before the back stack
            // is popped, so onDestroy skips its close check.
            if (_id_result > 0) {
                is_updated = true;
                Notifications.showNotification(getActivity(), "", getString(R.string.save_successfull), 0);
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            } else
                Notifications.showNotification(getActivity(), "", getString(R.string.save_error), 1);
        } catch (Exception ex) {
            optimus.AddError("EventEditFragment save", ex.getMessage(), ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // The photo category comes from the pager page that was current when the picker
            // opened: page 1 gives "#1#" and page 6 gives "#0#". On any other page the tag is "",
            // and the photo is kept and counted but shown in neither grid.
            if (requestCode == 100) {
                if (resultCode == getActivity().RESULT_OK) {
                    String type = "";
                    if (viewPager.getCurrentItem() == 1) type = "#1#";
                    if (viewPager.getCurrentItem() == 6) type = "#0#";
                    Document doc = DL_Documents.create_document_from_media(fileUri, -1, ID, 1, 1, 132, type);
                    // Only a document with image bytes is added. A failed read still redraws the
                    // grids, but nothing is added.
                    if (doc.image != null && doc.image.length > 0)
                        documents.add(doc);
                    bindPhotos();
                }
            }
            if (requestCode == 200) {
                if (resultCode == getActivity().RESULT_OK) {
                    String type = "";
                    if (viewPager.getCurrentItem() == 1) type = "#1#";
                    if (viewPager.getCurrentItem() == 6) type = "#0#";
                    // A gallery pick passes the returned Uri with source argument 2, while the
                    // camera path above passes fileUri with 1.
                    Document doc = DL_Documents.create_document_from_media(data.getData(), -1, ID, 2, 1, 132, type);
                    if (doc.image != null && doc.image.length > 0)
                        documents.add(doc);
                    bindPhotos();
                }
            }
        } catch (Exception ex) {
            optimus.AddError("EventEditFragment onActivityResult", ex.getMessage(), ex);
        }
    }

    /**
     * Serves the ViewPager's own child views as pages, so the page count always matches the
     * children declared in the layout.
     */
    class viewPagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return viewPager.getChildAt(position);
        }

        @Override
        public int getCount() {
            return viewPager.getChildCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the child view itself, so identity is the correct match.
            return view == object;
        }
    }

    /**
     * Writes a typed value into the node whose product_id matches the field's tag. Codes 0, 1 and
     * 2 set price, value and used on products, 3 sets value on a marketing product, and 4 sets
     * value on a prize.
     */
    private class CustomTextWatcher implements TextWatcher {
        private EditText mEditText;
        private long _type;

        public CustomTextWatcher(EditText e, long type) {
            mEditText = e;
            _type = type;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            try {
                Long _product_id = ((Long) mEditText.getTag());
                // Marketing and prize edits update every entry with the id, while product edits
                // stop at the first match.
                if (Arrays.<Long>asList(3L).contains(_type)) {
                    for (int i = 0; i < products_marketing.size(); i++) {
                        if (products_marketing.get(i).get("product_id").asLong() == _product_id && _type == 3L)
                            ((ObjectNode) products_marketing.get(i)).put("value", Double.parseDouble(mEditText.getText().toString()));
                    }
                } else if (Arrays.<Long>asList(4L).contains(_type)) {
                    for (int i = 0; i < prizes.size(); i++) {
                        if (prizes.get(i).get("product_id").asLong() == _product_id && _type == 4L)
                            ((ObjectNode) prizes.get(i)).put("value", Double.parseDouble(mEditText.getText().toString()));
                    }
                } else {
                    for (int i = 0; i < products.size(); i++) {
                        if (products.get(i).get("product_id").asLong() == _product_id) {
                            if (_type == 0L)
                                ((ObjectNode) products.get(i)).put("price", Double.parseDouble(mEditText.getText().toString()));
                            if (_type == 1L)
                                ((ObjectNode) products.get(i)).put("value", Double.parseDouble(mEditText.getText().toString()));
                            if (_type == 2L)
                                ((ObjectNode) products.get(i)).put("used", Double.parseDouble(mEditText.getText().toString()));
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
                optimus.AddError("EventEditFragment afterTextChanged", ex.getMessage(), ex);
            }
        }
    }

    private class ImageAdapter extends BaseAdapter {
        private Context context;
        /**
         * bindPhotos replaces this list, so it always holds one grid's subset of documents, not
         * the full list.
         */
        private ArrayList<Document> items;
        private LayoutInflater mInflater;

        public ImageAdapter(Context c, ArrayList<Document> itemss) {
            context = c;
            items = itemss;
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            // The position stands in for both the item and its id. The real Document is looked up
            // through items.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        // inflate a new item view for each photo
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = mInflater.inflate(R.layout.image_item, parent, false);
            try {
                // A document with local bytes is drawn by Glide at 120 by 120. One without bytes
                // is fetched from the image service by DocumentID and ItemID at height 128.
                if (items.get(position).image != null && items.get(position).image.length > 0) {
                    Glide.with(context).load(items.get(position).image).apply(new RequestOptions().override(120, 120).fitCenter()).into(((ImageView) itemView.findViewById(R.id.image)));
                } else {
                    data_fetcher.load_from_response(context, itemView.findViewById(R.id.image),
                            optimus.URL_Image + "GET?param={\"id\":" + items.get(position).DocumentID + ",\"item_id\":" + items.get(position).ItemID + ",\"option_id\":0,\"h\":128,\"w\":0,\"transparent\":true}");
                }

                // The content description holds the position, which lets the click handlers find
                // their Document in items without capturing it.
                itemView.findViewById(R.id.image).setContentDescription(Integer.toString(position));
                itemView.findViewById(R.id.image).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Bundle args = new Bundle();
                            // A tap opens the photo full screen, passing the local _id and the
                            // image bytes.
                            args.putLong("_id", items.get(Integer.parseInt(view.getContentDescription().toString()))._id);
                            args.putByteArray("data", items.get(Integer.parseInt(view.getContentDescription().toString())).image);
                            ImageDialogFragment ff = ImageDialogFragment.newInstance();
                            ff.setArguments(args);
                            ff.show(getFragmentManager(), "imageDialogFragment");
                        } catch (Exception ex) {
                            optimus.AddError("EventEditFragment getView", ex.getMessage(), ex);
                        }
                    }
                });
                itemView.findViewById(R.id.image).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        try {
                            // A long press removes the first document whose dt matches this
                            // photo's and redraws both grids. The removal is made from the shared
                            // list, so save() no longer includes it.
                            for (Document doc : documents) {
                                if (doc.dt == items.get(Integer.parseInt(view.getContentDescription().toString())).dt) {
                                    documents.remove(doc);
                                    break;
                                }
                            }
                            bindPhotos();
                        } catch (Exception ex) {
                            optimus.AddError("EventEditFragment getView setOnLongClickListener", ex.getMessage(), ex);
                        }
                        return true;
                    }
                });
            } catch (Exception ex) {
                optimus.AddError("EventEditFragment getView", ex.getMessage(), ex);
            }
            return itemView;

        }
    }

    @OnTextChanged(value = R.id.txb_reference)
    public void process() {
        try {
            // Any typing clears the picked reference. It then restarts the two-second timer so
            // that only the last change starts a lookup.
            txb_reference.setTag("");
            _handler.removeMessages(1);
            _handler.sendEmptyMessageDelayed(1, 2000L);
        } catch (Exception ex) {
            optimus.AddError("EventEditFragment OnTextChanged txb_reference", ex.getMessage(), ex);
        }
    }

    public void GET_Reference() {
        try {
            // Without a network, the user gets a notice and no request is made.
            if (!Common.isNetworkAvailable()) {
                Notifications.showNotification(getActivity(), "", getString(R.string.no_internet_connection), 1);
                return;
            }
            Observable.fromCallable(new Callable<JsonNode>() {
                @Override
                public JsonNode call() {
                    try {
                        // Runs on an io thread. It posts the trimmed reference text as
                        // {"DocumentID": text} and parses the reply, and any failure is logged.
                        String DocumentID = txb_reference.getText().toString().trim();

                        JSONObject params = new JSONObject();
                        params.put("DocumentID", DocumentID);

                        CustomHttpClient client = new CustomHttpClient();
                        String response = client.post(optimus.URL + "reports/GET_Client_Documents", params.toString());

                        return optimus.mapperTemp.readTree(response);
                    } catch (Exception ex) {
                        optimus.AddError("EventEditFragment call", ex.getMessage(), ex);
                    }
                    return null;
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe((response) -> {
                        try {
                            if (!EventEditFragment.this.isAdded())
                                return;
                            // Only a response with status_code 200 and at least one result is
                            // used, and only the first result's data is read.
                            if (response == null || response.get("status_code").asInt() != 200)
                                return;
                            JsonNode result = response.get("result");
                            if (result.size() > 0) {
                                JsonNode result_item = result.get(0);
                                // The rows are kept in data, so the item click can rebuild
                                // marketing products from them later.
                                data = result_item.get("data");
                                ArrayList<String> references = new ArrayList<>();
                                for (JsonNode fd : data) {
                                    references.add(fd.get("c0").asText());
                                }
                                // The TreeSet removes duplicate "c0" values and sorts them, so
                                // each reference appears once in alphabetical order.
                                Set<String> set = new TreeSet<>(references);

                                mAdapterReference = new ArrayAdapter<String>(getActivity(), R.layout.autocomplete_items, new ArrayList<>(set));
                                txb_reference.setAdapter(mAdapterReference);
                                mAdapterReference.notifyDataSetChanged();
                            }
                        } catch (Exception ex) {
                            optimus.AddError("EventEditFragment onNext", ex.getMessage(), ex);
                        }
                    }, (e) -> {
                        // Errors from the stream are wrapped and logged. The suggestions keep
                        // whatever adapter was last set.
                        e = new Exception(e.getMessage());
                        optimus.AddError("ClientSOAFragment", e.getMessage(), (Exception) e);
                    }, () -> {
                        try {
                            // On completion the loading indicator is hidden, and any failure while
                            // hiding it is ignored.
                            Notifications.hideLoading(getActivity());
                        } catch (Exception ex) {
                        }
                    });
        } catch (Exception ex) {
            optimus.AddError("EventEditFragment GER_Reference", ex.getMessage(), ex);
        }
    }
}
