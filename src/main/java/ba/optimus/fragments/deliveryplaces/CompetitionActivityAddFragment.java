/*
 * Builds a full-screen form that records competition activity at a point of sale and stores it as
 * a Form with attached photos. onViewCreated wires the whole screen. It loads placement
 * categories, competitions and competition products from DL_Additional cursors, fills fixed lists
 * for activity kinds, sub-activities, placement locations, price-promotion types and POS
 * materials, and shows only the section for the chosen activity. Choosing a category rebuilds
 * competitions and then products, and choosing a competition rebuilds products. Photos return
 * through onActivityResult into the shared documents list, which bindPhotos and ImageAdapter
 * display and let the user delete. save requires at least one photo, then builds a JSON ObjectNode
 * from the current visit, widgets and locations, and writes it with DL_Forms.AddOrUpdate.
 */
package ba.optimus.fragments.deliveryplaces;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ba.optimus.data.DL_Additional;
import ba.optimus.data.DL_Documents;
import ba.optimus.data.DL_Forms;
import ba.optimus.fragments.visits.VisitEditFragment;
import ba.optimus.fragments.visits.VisitInProgressFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.MultiSelectionSpinner;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.optimus;
import ba.optimus.helpers.spinners.SearchableSpinner;
import ba.optimus.helpers.spinners.SearchableSpinnerAdapter;
import ba.optimus.models.Document;
import ba.optimus.models.Form;
import ba.optimus.models.Visit;

import ba.optimus.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * A dialog-style fragment. Most widget fields are assigned in onViewCreated, so methods that read
 * them, such as save, bind_products and bind_competitions, expect that setup to have run first.
 */
public class CompetitionActivityAddFragment extends BaseDialogFragment {
    /**
     * Each label's tag holds the chosen date in epoch milliseconds. The tag is the Integer 0 until
     * a date is picked, and save parses tag.toString(), so an unpicked date is sent as 0.
     */
    TextView lit_start_date, lit_end_date;
    EditText txb_placement_count, txb_size, txb_uom, txb_regular_price, txb_promo_price, txb_note, txb_placement_category;
    GridView grid_images;
    /**
     * Both calendars start at the moment the view is created, time of day included. The date
     * pickers overwrite only year, month and day, and the end picker compares c_end against
     * c_start.
     */
    Calendar c_start, c_end;
    LinearLayout ll_in_store_promotion, ll_placement, ll_placement_category, ll_price_promotion, ll_pos;


    /**
     * Each spinner below has its own item list and adapter. The lists are replaced by new
     * ArrayLists whenever they are rebuilt, so any code holding an old list reference sees stale
     * data.
     */
    SearchableSpinnerAdapter category_adapter;
    ArrayList<SpinnerItem> category_items;
    SearchableSpinner sp_category;

    SearchableSpinnerAdapter competition_adapter;
    ArrayList<SpinnerItem> competition_items;
    SearchableSpinner sp_competitions;

    SearchableSpinnerAdapter activity_adapter;
    ArrayList<SpinnerItem> activity_items;
    SearchableSpinner sp_activity;

    SearchableSpinnerAdapter product_adapter;
    ArrayList<SpinnerItem> product_items;
    SearchableSpinner sp_products;

    /**
     * Backing array for the multi-select sub-activity spinner. save reads its selection only when
     * the activity id is 1.
     */
    SpinnerItem[] sub_activity_items;
    MultiSelectionSpinner sp_sub_activity;

    SearchableSpinnerAdapter placement_type_adapter;
    ArrayList<SpinnerItem> placement_type_items;
    SearchableSpinner sp_placement_type;

    SearchableSpinnerAdapter placement_location_adapter;
    ArrayList<SpinnerItem> placement_location_items;
    SearchableSpinner sp_placement_location;

    SearchableSpinnerAdapter price_promotion_type_adapter;
    ArrayList<SpinnerItem> price_promotion_type_items;
    SearchableSpinner sp_price_promotion_type;


    /**
     * Backing array for the multi-select POS material spinner. save reads its selection only when
     * the activity id is 4.
     */
    SpinnerItem[] pos_items;
    MultiSelectionSpinner sp_pos;

    /**
     * Target file for the camera capture (request 100). It is saved to and restored from instance
     * state, so it can still be found if the fragment is recreated while the camera app is in
     * front.
     */
    Uri fileUri;

    /**
     * Photos attached to this form. onActivityResult appends to the list, the ImageAdapter delete
     * dialog removes from it by position, and save both serialises their names and copies them
     * into the Form.
     */
    public ArrayList<Document> documents = new ArrayList<>();

    /**
     * Location captured when the view is created, scaled by 10,000,000 and truncated to long. For
     * example, a latitude of 43.8563 becomes 438563000. save sends these values as start_location.
     */
    Long latitude;
    Long longitude;
    float accuracy;
    String provider;
    /**
     * Epoch milliseconds when the form was opened. save sends it as start_location.dt.
     */
    long start_dt;

    public Fragment fragment;
    /**
     * Formats picked dates for display as two-digit day, two-digit month and four-digit year
     * separated by dots. Only the label text uses this format; the tags keep raw milliseconds.
     */
    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");

    public static CompetitionActivityAddFragment newInstance() {
        return new CompetitionActivityAddFragment();
    }

    /**
     * Gives every list-backed spinner a non-null, empty list before onViewCreated replaces the
     * lists, so early size checks do not hit null.
     */
    public CompetitionActivityAddFragment() {

        activity_items=new ArrayList<>();
        competition_items=new ArrayList<>();
        category_items=new ArrayList<>();
        placement_type_items=new ArrayList<>();
        placement_location_items=new ArrayList<>();
        price_promotion_type_items=new ArrayList<>();
        product_items=new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.AppTheme_WindowNoTitle_AlwaysFilled);
        // Restores the camera target saved by onSaveInstanceState. Without it, a camera result
        // delivered after recreation would see a null fileUri.
        if (savedInstanceState != null)
            fileUri = savedInstanceState.getParcelable("fileUri");

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("fileUri", fileUri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_competition_activity_add, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every setup step runs inside this try. An exception anywhere is logged through AddError,
        // and the steps after it are skipped, leaving the screen partly wired.
        try {
            FragmentManager fragmentManager = getChildFragmentManager();
            // Looks the child up by tag before adding it, so a recreated fragment that already
            // holds the timers child does not get a second one. executePendingTransactions
            // attaches the child at once instead of on a later pass.
            VisitInProgressFragment visitInProgressFragment = (VisitInProgressFragment) fragmentManager.findFragmentByTag("visitInProgressFragment");
            if (visitInProgressFragment == null) {
                visitInProgressFragment = new VisitInProgressFragment();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.timers, visitInProgressFragment, "visitInProgressFragment");
                fragmentTransaction.commit();
                fragmentManager.executePendingTransactions();
            }

            ((TextView) getView().findViewById(R.id.lblTitle)).setText(R.string.competition_activity);
            // The header layout's sync-status indicator has no use on this form, so it is hidden.
            getView().findViewById(R.id.lblSyncStatus).setVisibility(View.GONE);


            lit_start_date = (TextView) getView().findViewById(R.id.lit_start_date);
            lit_end_date = (TextView) getView().findViewById(R.id.lit_end_date);
            txb_placement_count = (EditText) getView().findViewById(R.id.txb_placement_count);
            txb_size = (EditText) getView().findViewById(R.id.txb_size);
            txb_uom = (EditText) getView().findViewById(R.id.txb_uom);
            txb_regular_price = (EditText) getView().findViewById(R.id.txb_regular_price);
            txb_promo_price = (EditText) getView().findViewById(R.id.txb_promo_price);
            txb_note = (EditText) getView().findViewById(R.id.txb_note);
            txb_placement_category = (EditText) getView().findViewById(R.id.txb_placement_category);


            sp_products = (SearchableSpinner) getView().findViewById(R.id.sp_products);
            sp_products.setTitle(getString(R.string.competition_item));
            sp_activity = (SearchableSpinner) getView().findViewById(R.id.sp_activity);
            sp_activity.setTitle(getString(R.string.retail_activity));
            sp_competitions = (SearchableSpinner) getView().findViewById(R.id.sp_competitions);
            sp_competitions.setTitle(getString(R.string.competition_competitor));
            sp_category = (SearchableSpinner) getView().findViewById(R.id.sp_category);
            sp_category.setTitle(getString(R.string.category));
            sp_sub_activity = (MultiSelectionSpinner) getView().findViewById(R.id.sp_sub_activity);
            sp_placement_type = (SearchableSpinner) getView().findViewById(R.id.sp_placement_type);
            sp_placement_type.setTitle(getString(R.string.placement_type));
            sp_placement_location = (SearchableSpinner) getView().findViewById(R.id.sp_placement_location);
            sp_placement_location.setTitle(getString(R.string.placement_location));
            sp_price_promotion_type = (SearchableSpinner) getView().findViewById(R.id.sp_price_promotion_type);
            sp_pos = (MultiSelectionSpinner) getView().findViewById(R.id.sp_pos);


            grid_images = (GridView) getView().findViewById(R.id.grid_images);

            //LAYOUTS
            ll_in_store_promotion = getView().findViewById(R.id.ll_in_store_promotion);
            ll_placement = getView().findViewById(R.id.ll_placement);
            ll_price_promotion = getView().findViewById(R.id.ll_price_promotion);
            ll_pos = getView().findViewById(R.id.ll_pos);
            ll_placement_category = getView().findViewById(R.id.ll_placement_category);


            // The dash marks "not chosen". The tags are set to 0 so that save can still parse them
            // when the user never opens a date picker.
            lit_start_date.setText("-");
            lit_end_date.setText("-");

            lit_start_date.setTag(0);
            lit_end_date.setTag(0);

            // Each category row becomes a SpinnerItem with its id, name and code. The cursor is
            // read to the end and closed before the adapter is built.
            Cursor cursor_category = DL_Additional.GET_Placement_Categories("");

            category_items = new ArrayList<>();
            while (cursor_category.moveToNext())
            {
                category_items.add(
                        new SpinnerItem(
                                cursor_category.getLong(cursor_category.getColumnIndex("category_id")),
                                cursor_category.getString(cursor_category.getColumnIndex("name")),
                                cursor_category.getString(cursor_category.getColumnIndex("code"))
                        )
                );
            }

            cursor_category.close();

            category_adapter = new SearchableSpinnerAdapter(getActivity(), category_items);
            sp_category.setAdapter(category_adapter);
            // The selection listener is attached in a posted Runnable, so it is set after the
            // bind_competitions and bind_products calls below have run. Later category changes
            // then rebuild competitions first and products second, because bind_products reads the
            // competition selection.
            sp_category.post(new Runnable() {
                @Override
                public void run() {
                    sp_category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            try {
                                bind_competitions();
                                bind_products();
                            }
                            catch (Exception ex)
                            {
                                optimus.AddError("CompetitionActivityAddFragment sp_category.post", ex.getMessage(), ex);
                            }

                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }
            });
            
            // Fills competitions and products for the initially selected category. The order
            // matters: bind_products reads sp_competitions, which bind_competitions has just
            // repopulated.
            bind_competitions();
            bind_products();

             // Activity ids 1 to 4 sit at positions 0 to 3. The listener below switches on
             // position, while save switches on the id, so the two stay in step only as long as
             // this order is kept.
             activity_items = new ArrayList<>();
            activity_items.add(new SpinnerItem(Long.valueOf(1), getContext().getString(R.string.in_store_promotion), ""));
            activity_items.add(new SpinnerItem(Long.valueOf(2), getContext().getString(R.string.placement_activity), ""));
            activity_items.add(new SpinnerItem(Long.valueOf(3), getContext().getString(R.string.price_promotion), ""));
            activity_items.add(new SpinnerItem(Long.valueOf(4), getContext().getString(R.string.point_of_sale_material), ""));

            activity_adapter = new SearchableSpinnerAdapter(getActivity(), activity_items);
            sp_activity.setAdapter(activity_adapter);
            sp_activity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    try
                    {
                        // Hides all four sections first so that exactly one becomes visible.
                        // Without this step, a section from an earlier choice would stay on
                        // screen.
                        ll_in_store_promotion.setVisibility(View.GONE);
                        ll_placement.setVisibility(View.GONE);
                        ll_price_promotion.setVisibility(View.GONE);
                        ll_pos.setVisibility(View.GONE);

                        switch (position)
                        {
                            case 0:
                                ll_in_store_promotion.setVisibility(View.VISIBLE);
                                break;

                            case 1:
                                ll_placement.setVisibility(View.VISIBLE);
                                break;

                            case 2:
                                ll_price_promotion.setVisibility(View.VISIBLE);
                                break;

                            case 3:
                                ll_pos.setVisibility(View.VISIBLE);
                                break;
                        }
                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("CompetitionActivityAddFragment sp_activity.post", ex.getMessage(), ex);
                    }

                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });




            // Fixed sub-activity choices with ids 1 to 7 in array order. The ids are what save
            // writes into the sub_activity array.
            sub_activity_items = new SpinnerItem[7];
            sub_activity_items[0] = new SpinnerItem(Long.valueOf(1), getContext().getString(R.string.activity_price_change));
            sub_activity_items[1] = new SpinnerItem(Long.valueOf(2), getContext().getString(R.string.daily_appearance));
            sub_activity_items[2] = new SpinnerItem(Long.valueOf(3), getContext().getString(R.string.assortment));
            sub_activity_items[3] = new SpinnerItem(Long.valueOf(4), getContext().getString(R.string.shelf_sequence));
            sub_activity_items[4] = new SpinnerItem(Long.valueOf(5), getContext().getString(R.string.out_of_stock));
            sub_activity_items[5] = new SpinnerItem(Long.valueOf(6), getContext().getString(R.string.availability));
            sub_activity_items[6] = new SpinnerItem(Long.valueOf(7), getContext().getString(R.string.brand_ambassador));

            sp_sub_activity.setItems(sub_activity_items);

            // Placement types start with an "others" entry of id 0, followed by one entry per
            // database row.
            Cursor cursor_placement_types = DL_Additional.Get_Placement_Types();

            placement_type_items = new ArrayList<>();
            placement_type_items.add(new SpinnerItem(Long.valueOf(0), getString(R.string.others)));
            while (cursor_placement_types.moveToNext())
            {
                String location_name=cursor_placement_types.getString(cursor_placement_types.getColumnIndex("name"));

                // Treats the row's name as a string resource name so that a translated label is
                // shown when one exists. If the lookup fails, getIdentifier returns 0 and
                // getString throws; the empty catch then keeps the raw database name.
                try
                {
                    location_name= getString(getResources().getIdentifier(cursor_placement_types.getString(cursor_placement_types.getColumnIndex("name")), "string", getActivity().getPackageName()));
                }
                catch (Exception ex)
                {

                }


                placement_type_items.add(
                        new SpinnerItem(
                                cursor_placement_types.getLong(cursor_placement_types.getColumnIndex("placement_type_id")),
                                location_name
                        )
                );

            }
            cursor_placement_types.close();


            placement_type_adapter = new SearchableSpinnerAdapter(getActivity(), placement_type_items);
            sp_placement_type.setAdapter(placement_type_adapter);

            // Three fixed locations with ids 1 to 3. The listener below keys on position 2, the
            // cooler entry with id 3.
            placement_location_items = new ArrayList<>();

            placement_location_items.add(new SpinnerItem(Long.valueOf(1), getContext().getString(R.string.distributed_product)));
            placement_location_items.add(new SpinnerItem(Long.valueOf(2), getContext().getString(R.string.in_store)));
            placement_location_items.add(new SpinnerItem(Long.valueOf(3), getContext().getString(R.string.cooler)));
            placement_location_adapter= new SearchableSpinnerAdapter(getActivity(), placement_location_items);
            sp_placement_location.setAdapter(placement_location_adapter);
            sp_placement_location.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    try
                    {
                        // The category text field is hidden for every location and shown again
                        // only for position 2. For example, picking "in store" (position 1) leaves
                        // it hidden, and save still sends its text, possibly empty.
                        ll_placement_category.setVisibility(View.GONE);

                        if (position==2)
                            ll_placement_category.setVisibility(View.VISIBLE);
                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("CompetitionActivityAddFragment sp_placement_location.post", ex.getMessage(), ex);
                    }

                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });


            // Seven fixed price-promotion types with ids 1 to 7. save stores both the id and the
            // displayed name.
            price_promotion_type_items =new ArrayList<>();

            price_promotion_type_items.add(new SpinnerItem(Long.valueOf(1), getContext().getString(R.string.bonus_a_get_b), ""));
            price_promotion_type_items.add(new SpinnerItem(Long.valueOf(2), getContext().getString(R.string.discount_for_quantity), ""));
            price_promotion_type_items.add(new SpinnerItem(Long.valueOf(3), getContext().getString(R.string.new_price), ""));
            price_promotion_type_items.add(new SpinnerItem(Long.valueOf(4), getContext().getString(R.string.special_price), ""));
            price_promotion_type_items.add(new SpinnerItem(Long.valueOf(5), getContext().getString(R.string.customer_loyalty_promotion), ""));
            price_promotion_type_items.add(new SpinnerItem(Long.valueOf(6), getContext().getString(R.string.gift), ""));
            price_promotion_type_items.add(new SpinnerItem(Long.valueOf(7), getContext().getString(R.string.others), ""));

            price_promotion_type_adapter= new SearchableSpinnerAdapter(getActivity(), price_promotion_type_items);
            sp_price_promotion_type.setAdapter(price_promotion_type_adapter);




            // Ten POS materials with ids 1 to 10 in array order. Several labels are literal
            // English text instead of string resources.
            pos_items = new SpinnerItem[10];
            pos_items[0] = new SpinnerItem(Long.valueOf(1), getContext().getString(R.string.others));
            pos_items[1] = new SpinnerItem(Long.valueOf(2), "Shelf tray");
            pos_items[2] = new SpinnerItem(Long.valueOf(3), "Shelf liner");
            pos_items[3] = new SpinnerItem(Long.valueOf(4), "Wobbler");
            pos_items[4] = new SpinnerItem(Long.valueOf(5), "Floor branding");

            pos_items[5] = new SpinnerItem(Long.valueOf(6), "Shelf divider");
            pos_items[6] = new SpinnerItem(Long.valueOf(7), "Branding"+getString(R.string.products).toLowerCase());
            pos_items[7] = new SpinnerItem(Long.valueOf(8), "Poster");
            pos_items[8] = new SpinnerItem(Long.valueOf(9), getString(R.string.price_stickers));
            pos_items[9] = new SpinnerItem(Long.valueOf(10), getString(R.string.price_tag));

            sp_pos.setItems(pos_items);



            // Both pickers below open on today's date because these calendars are taken from
            // getInstance just before the dialogs are built.
            c_start = Calendar.getInstance();
            c_end = Calendar.getInstance();

            //KALENDAR

            final DatePickerDialog datePickerDialogStartDate = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                    try
                    {
                        // Writes only the date fields of c_start and keeps its time of day. The
                        // label shows the formatted date and the tag stores the exact milliseconds
                        // that save reads.
                        c_start.set(Calendar.YEAR, year);
                        c_start.set(Calendar.MONTH, monthOfYear);
                        c_start.set(Calendar.DAY_OF_MONTH, dayOfMonth);


                        lit_start_date.setText(df.format(c_start.getTimeInMillis()));
                        lit_start_date.setTag(c_start.getTimeInMillis());
                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("CompetitionActivityAddFragment datePickerDialogStartDate", ex.getMessage(), ex);
                    }
                }
            }, c_start.get(Calendar.YEAR), c_start.get(Calendar.MONTH), c_start.get(Calendar.DAY_OF_MONTH));

            final DatePickerDialog datePickerDialogEndDate = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                    try
                    {
                        c_end.set(Calendar.YEAR, year);
                        c_end.set(Calendar.MONTH, monthOfYear);
                        c_end.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        // The comparison uses full timestamps, and both calendars carry the time
                        // they were created, so picking the same day for start and end passes. On
                        // a reversed range, c_end keeps the new date, but the label and tag keep
                        // their previous values, so save does not see the rejected date.
                        if (c_start.getTimeInMillis() > c_end.getTimeInMillis()) {
                            Notifications.showNotification(getContext(), "", getString(R.string.wrong_date_range), 2);
                            return;
                        }

                        lit_end_date.setText(df.format(c_end.getTimeInMillis()));
                        lit_end_date.setTag(c_end.getTimeInMillis());
                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("CompetitionActivityAddFragment datePickerDialogEndDate", ex.getMessage(), ex);
                    }
                }
            }, c_end.get(Calendar.YEAR), c_end.get(Calendar.MONTH), c_end.get(Calendar.DAY_OF_MONTH));



            // Each label opens its prebuilt picker through the parent fragment manager. The tags
            // "START" and "END" tell the two dialogs apart.
            lit_start_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    datePickerDialogStartDate.show(getFragmentManager(), "START");
                }
            });
            lit_end_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    datePickerDialogEndDate.show(getFragmentManager(), "END");
                }
            });


            getView().findViewById(R.id.btn_photo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try
                    {
                        // Shows a full-screen chooser between camera and gallery. It is
                        // cancelable, so dismissing it starts neither intent.
                        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);

                        dialog.setContentView(R.layout.choose_capture_or_existing_photo);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        dialog.setCancelable(true);


                        // When the user's GALLERY_PHOTO_FORBIDDEN flag is set, the gallery button
                        // is hidden, which leaves the camera as the only way to add a photo.
                        if (optimus.getUser_2().GALLERY_PHOTO_FORBIDDEN)
                            dialog.findViewById(R.id.btn_photo_from_gallery).setVisibility(View.GONE);

                        // Starts the gallery picker with request code 200. onActivityResult then
                        // reads the chosen image from the result intent's data Uri.
                        dialog.findViewById(R.id.btn_photo_from_gallery).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //ODABIR SLIKE IZ GALERIJE
                                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                                // Start the Intent
                                startActivityForResult(photoPickerIntent, 200);
                                dialog.dismiss();
                            }
                        });




                        dialog.findViewById(R.id.btn_photo_from_camera).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // A fresh target Uri is made before each capture and stored in
                                // fileUri. The result for request code 100 arrives without that
                                // path, so onActivityResult builds the document from fileUri.
                                fileUri = Common.getOutputMediaFileUri(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                                startActivityForResult(intent, 100);
                                dialog.dismiss();
                            }
                        });

                        dialog.show();

                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("CompetitionActivityAddFragment btn_photo", ex.getMessage(), ex);
                    }
                }
            });

            // The save button is made visible here before its listener is set, so the shared
            // layout shows it on this form.
            getView().findViewById(R.id.btn_save).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    save();
                }
            });

            start_dt = System.currentTimeMillis();

            // Calls get_current_location separately for each value, so the four readings could in
            // principle come from different fixes. Latitude and longitude are scaled exactly as
            // save scales the end location.
            latitude = (long) (optimus.get_current_location().getLatitude() * 10000000);
            longitude = (long) (optimus.get_current_location().getLongitude() * 10000000);
            accuracy = optimus.get_current_location().getAccuracy();
            provider = optimus.get_current_location().getProvider();

            // Runs last, after all widgets are wired. When no visit exists yet, it opens the visit
            // editor on top of this form.
            bindTimers();
        }
        catch (Exception e)
        {
            optimus.AddError("CompetitionActivityAddFragment OnViewCreated", e.getMessage(), e);
        }
    }

    /**
     * Rebuilds the photo grid from documents. The grid gets a new list holding the same Document
     * references, so deleting through the adapter changes documents and then calls this method
     * again to refresh the copy.
     */
    public void bindPhotos()
    {
        try
        {
            ArrayList<Document> dets = new ArrayList<>();
            for (Document det : this.documents) {
                dets.add(det);
            }

            // The first call creates the adapter. Later calls swap its items and notify it, which
            // keeps the grid's existing adapter instead of resetting it.
            if (grid_images.getAdapter() == null)
                grid_images.setAdapter(new ImageAdapter(getActivity(), dets));
            else
            {
                ((ImageAdapter)grid_images.getAdapter()).items=dets;
                ((ImageAdapter)grid_images.getAdapter()).notifyDataSetChanged();
            }

            // The grid container is shown only while at least one photo is attached. It is hidden
            // again when the last photo is deleted.
            if (documents.size() > 0)
            {
                getView().findViewById(R.id.rl_grid_images).setVisibility(View.VISIBLE);
            }
            else
            {
                getView().findViewById(R.id.rl_grid_images).setVisibility(View.GONE);
            }

        }
        catch (Exception ex)
        {
            optimus.AddError("CompetitionActivityAddFragment bindPhotos", ex.getMessage(), ex);
        }
    }

    /**
     * Handles both photo sources: request 100 is the camera and request 200 is the gallery.
     * Cancelled or failed results add nothing, and any exception, such as a null data intent, is
     * logged and the list is left unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code is RESULT_OK only if the user selects an Image

        Document document;
        try
        {
            if (requestCode == 100)
            {
                if (getActivity().RESULT_OK ==resultCode)
                {

                    // With an active visit, the document is linked with 9 and the visit's id;
                    // without one, both arguments are -1. The fourth argument is 1 here and 2 for
                    // gallery photos, which tells the two sources apart.
                    document = DL_Documents.create_document_from_media(fileUri, optimus.getVisit() != null ? 9 : -1 , optimus.getVisit() != null ? optimus.getVisit().VisitID : -1, 1, 1, 105, "");
                    documents.add(document);
                    bindPhotos();
                } else if (resultCode == getActivity().RESULT_CANCELED) {
                }
            }

            if (requestCode == 200)
            {
                if (getActivity().RESULT_OK ==resultCode)
                {
                    // For the gallery, the image Uri comes from the result intent, not from
                    // fileUri.
                    Uri selectedImage = data.getData();

                    document = DL_Documents.create_document_from_media(selectedImage, optimus.getVisit() != null ? 9 : -1 , optimus.getVisit() != null ? optimus.getVisit().VisitID : -1, 2, 1, 105, "");
                    documents.add(document);
                    bindPhotos();
                } else if (resultCode == getActivity().RESULT_CANCELED) {
                }
            }
        }
        catch (Exception ex)
        {
            optimus.AddError("CompetitionActivityAddFragment onActivityResult", ex.getMessage(), ex);
        }
    }

    /**
     * Without a current visit, this method installs an empty Visit and pushes VisitEditFragment
     * above this form, passing this fragment as mFragment. It adds to the back stack so the user
     * returns here afterwards.
     */
    public void bindTimers() {
        try
        {
            if (optimus.getVisit() == null) {
                Notifications.showNotification(getActivity(), "", getString(R.string.create_visit), 2);

                // Setting the empty Visit before opening the editor means that optimus.getVisit()
                // is non-null from here on, which the rest of this form relies on.
                optimus.setVisit(new Visit());

                VisitEditFragment fragment = VisitEditFragment.newInstance();
                fragment.mFragment=this;
                getActivity().getSupportFragmentManager().beginTransaction()
                        .add(R.id.activity_main_content_fragment, fragment, "visitEditFragment")
                        .addToBackStack(null).commit();

            }
        }
        catch (Exception ex)
        {
            optimus.AddError("CompetitionActivityAddFragment bindTimers", ex.getMessage(), ex);
        }
    }

    /**
     * Validates and then serialises the form. Any exception, such as a non-numeric placement count
     * or a spinner with no selection, is logged through AddError, and nothing is saved.
     */
    public void save()
    {
        try
        {
            // At least one photo is required. When none is attached, the user gets a notification
            // and nothing is written.
            if (documents==null || documents.size()==0)
            {
                Notifications.showNotification(getActivity(), "", getString(R.string.attached_document), 2);
                return;
            }

            // Visit fields fall back to 0 and an empty string when the visit has no delivery place
            // or client. getVisit() itself must not be null here.
            ObjectNode json = JsonNodeFactory.instance.objectNode();

            json.put("id", 0);
            json.put("option_id", 18);
            json.put("object_id", optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.DeliveryPlaceID : 0);
            json.put("object_name", optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.Name : "");
            json.put("client_id", optimus.getVisit().client != null ? optimus.getVisit().client.ClientID : 0);
            json.put("client_name", optimus.getVisit().client != null ? optimus.getVisit().client.Name : "");

            // Spinners with a "-" placeholder yield id 0 when the user leaves them unset. There is
            // no check that a real category, competition or product was chosen.
            json.put("category_id", ((SpinnerItem) sp_category.getSelectedItem()).getId());
            json.put("category_name", ((SpinnerItem) sp_category.getSelectedItem()).getName());

            json.put("competition_id", ((SpinnerItem) sp_competitions.getSelectedItem()).getId());
            json.put("competition_name", ((SpinnerItem) sp_competitions.getSelectedItem()).getName());

            json.put("product_id", ((SpinnerItem) sp_products.getSelectedItem()).getId());
            json.put("product_name", ((SpinnerItem) sp_products.getSelectedItem()).getName());


            json.put("activity_id", ((SpinnerItem) sp_activity.getSelectedItem()).getId());
            json.put("activity_name", ((SpinnerItem) sp_activity.getSelectedItem()).getName());

            json.put("note", txb_note.getText().toString());



            // Only the fields of the chosen activity are added. For example, activity 3 sends the
            // price fields and dates but no placement or POS data.
            switch (json.get("activity_id").asInt()) {
                case 1: {
                    // in store promotion

                    ArrayNode sub_activities=optimus.mapperTemp.createArrayNode();

                    // Each selected sub-activity becomes an object holding its id and name. With
                    // none selected, an empty array is sent.
                    for (SpinnerItem si : sp_sub_activity.getSelectedItems()) {
                        ObjectNode additional = optimus.mapperTemp.createObjectNode();
                        additional.put("id", si.getId());
                        additional.put("name", si.getName());
                        sub_activities.add(additional);
                    }

                    json.put("sub_activity", sub_activities);
                    break;
                }

                case 2: {
                    //placement

                    json.put("placement_type_id", ((SpinnerItem) sp_placement_type.getSelectedItem()).getId());
                    json.put("placement_type_name", ((SpinnerItem) sp_placement_type.getSelectedItem()).getName());
                    // An empty count becomes 0. Text that is not a whole number throws
                    // NumberFormatException, which aborts the save through the outer catch.
                    json.put("placement_count", !txb_placement_count.getText().toString().equals("") ? Long.parseLong(txb_placement_count.getText().toString()) : 0);
                    json.put("placement_location_id", ((SpinnerItem) sp_placement_location.getSelectedItem()).getId());
                    json.put("placement_location_name", ((SpinnerItem) sp_placement_location.getSelectedItem()).getName());

                    json.put("placement_category", txb_placement_category.getText().toString());

                    break;
                }

                case 3: {
                    //price promotion

                    json.put("price_promotion_type_id", ((SpinnerItem) sp_price_promotion_type.getSelectedItem()).getId());
                    json.put("price_promotion_type_name", ((SpinnerItem) sp_price_promotion_type.getSelectedItem()).getName());

                    json.put("size", txb_size.getText().toString());
                    json.put("uom", txb_uom.getText().toString());
                    json.put("regular_price", txb_regular_price.getText().toString());
                    json.put("promo_price", txb_promo_price.getText().toString());
                    // The dates come from the label tags, not from the calendars, so a date that
                    // was never picked is sent as 0. An end date rejected by the range check is
                    // not sent either.
                    json.put("start_date", Long.parseLong(lit_start_date.getTag().toString()));
                    json.put("end_date", Long.parseLong(lit_end_date.getTag().toString()));


                    break;
                }

                case 4: {
                    //POS

                    ArrayNode pos=optimus.mapperTemp.createArrayNode();

                    for (SpinnerItem si : sp_pos.getSelectedItems()) {
                        ObjectNode additional = optimus.mapperTemp.createObjectNode();
                        additional.put("id", si.getId());
                        additional.put("name", si.getName());
                        pos.add(additional);
                    }

                    json.put("pos", pos);
                    break;
                }
            }

            // Each document's Name must hold a numeric string, because it is parsed as a long id.
            // If any name is not numeric, the whole save fails and is logged.
            ArrayNode docs= JsonNodeFactory.instance.arrayNode();
            for(Document doc:documents)
                docs.add(Long.parseLong(doc.Name));

            json.put("documents", docs);

            //FORMA

            json.put("form_latitude", optimus.get_current_location().getLatitude());
            json.put("form_longitude", optimus.get_current_location().getLongitude());
            json.put("form_accuracy", optimus.get_current_location().getAccuracy());

            // form_latitude and form_longitude above hold raw degrees, while start_location and
            // end_location hold values scaled by 10,000,000. The two groups are therefore in
            // different units.
            ObjectNode start_location=JsonNodeFactory.instance.objectNode();

            // dt is the time the form opened; end_location gets the save time.
            start_location.put("dt", start_dt);
            // Location values taken when the form opened, paired with start_dt.
            start_location.put("latitude", latitude);
            start_location.put("longitude", longitude);
            start_location.put("accuracy", accuracy);
            start_location.put("provider", provider);

            json.put("start_location", start_location);

            ObjectNode end_location=JsonNodeFactory.instance.objectNode();
            // end_location is read fresh at save time and scaled the same way as the start
            // location, so the two can be compared directly.
            end_location.put("dt", System.currentTimeMillis());
            end_location.put("latitude", (long)(optimus.get_current_location().getLatitude()*10000000));
            end_location.put("longitude", (long)(optimus.get_current_location().getLongitude()*10000000));
            end_location.put("accuracy", optimus.get_current_location().getAccuracy());
            end_location.put("provider", optimus.get_current_location().getProvider());
            json.put("end_location", end_location);

            // Wraps the JSON in an unsynced Form linked to the current visit through for_option_id
            // and for_item_id. doe records the save time.
            Form form = new Form();
            form.account_id = optimus.getUser_2().account_id;
            form.active = true;
            form.data = json;
            form.doe = System.currentTimeMillis();
            form.form_id = 0L;
            form.option_id = 66;
            form.for_option_id = optimus.getVisit().OptionID;
            form.for_item_id = optimus.getVisit().ItemID;
            form.user_id = optimus.getUser_2().id;
            form.sync=false;
            // The Form receives the same Document objects that the JSON lists by name, so each
            // photo is referenced in both places.
            form.documents.addAll(documents);

            // A positive result counts as success. The visit is then locked, stored back through
            // setVisit, and this fragment is popped off the back stack; any other result only
            // shows a failure notification.
            long res = DL_Forms.AddOrUpdate(form);
            if (res > 0) {
                Notifications.showNotification(getActivity(), "", getString(R.string.form_saved), 0);
                optimus.getVisit().Locked = true;
                optimus.setVisit(optimus.getVisit());
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            } else {
                Notifications.showNotification(getActivity(), "", getString(R.string.save_failed), 1);
            }

        }
        catch (Exception ex)
        {
            optimus.AddError("CompetitionActivityAddFragment save", ex.getMessage(), ex);
        }

    }
    /**
     * Grid adapter for attached photos. It holds its own list reference, which bindPhotos replaces
     * on each refresh, and uses the outer documents list for loading images and for deletion.
     */
    private class ImageAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context context;
        private ArrayList<Document> items;

        public ImageAdapter(Context c, ArrayList<ba.optimus.models.Document> items) {
            context = c;
            this.items = items;
            mInflater = LayoutInflater.from(c);
        }

        public int getCount() {
            return items.size();
        }

        /**
         * Both getItem and getItemId return the position itself, not the Document.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        // create a new item view for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new view is inflated for every position, and convertView is never reused.
            View vi = mInflater.inflate(R.layout.grid_images_with_detail, parent, false);

            try
            {
                // Glide is asked to load only when the item has non-empty image bytes, scaled to
                // fit a 240 by 240 box. Items without bytes show the layout's empty image.
                if (items.get(position).image != null && items.get(position).image.length > 0) {
                    Glide.with(context).load(documents.get(position).image)
                            .apply(new RequestOptions().override(240, 240).fitCenter())
                            .into(((ImageView) vi.findViewById(R.id.image)));
                }

                // The position is stored as the view's tag, so the long-press handler knows which
                // photo was pressed.
                vi.findViewById(R.id.image).setTag(position);
                vi.findViewById(R.id.image).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        try
                        {
                            // The position read from the tag is captured in a final variable, so
                            // the delete button removes the item that was long-pressed.
                            final int itemPosition = Integer.parseInt(v.getTag().toString());

                            final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

                            dialog.setContentView(R.layout.dialog_deletion);
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                            dialog.setCancelable(false);

                            ((TextView) dialog.findViewById(R.id.title)).setText(R.string.delete_photo_question);

                            dialog.findViewById(R.id.btnDeleteItem).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // Removes by index from the outer documents list and then
                                    // rebuilds the grid, which also hides the grid container when
                                    // no photo is left.
                                    documents.remove(itemPosition);
                                    bindPhotos();
                                    dialog.dismiss();
                                }
                            });

                            dialog.findViewById(R.id.ib_visit_close).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });

                            dialog.show();

                        }
                        catch (Exception ex)
                        {
                            optimus.AddError("CompetitionActivityAddFragment getView setOnLongClickListener", ex.getMessage(), ex);
                        }
                        return false;
                    }
                });
            }
            catch (Exception ex)
            {
                optimus.AddError("CompetitionActivityAddFragment getView", ex.getMessage(), ex);
            }

            return vi;
        }
    }

    /**
     * Rebuilds the product list for the currently selected category and competition. The listener
     * is cleared first so that setAdapter does not trigger a callback while the list is being
     * replaced.
     */
    private void bind_products()
    {
        try
        {
            sp_products.setOnItemSelectedListener(null);

            // Both ids default to 0 when the category or competition list is empty. Once
            // bind_competitions has run, competition_items always holds at least the "-" entry.
            Long category_id=0L;
            Long competition_id=0L;

            if (category_items.size()>0)
                category_id=((SpinnerItem)sp_category.getSelectedItem()).getId().longValue();

            if (competition_items.size()>0)
                competition_id=((SpinnerItem)sp_competitions.getSelectedItem()).getId().longValue();

            // Index 0 is a "-" entry with id 0, so save sends product_id 0 when the user picks no
            // product.
            product_items=new ArrayList<>();
            product_items.add(new SpinnerItem(Long.valueOf(0L), "-", ""));

            // Each row becomes an item with its product id, name and code. The cursor is closed
            // once it has been read to the end.
            Cursor cursor=DL_Additional.GET_Competition_Items_By_Category_Competition(category_id, competition_id, "");

            while (cursor.moveToNext())
            {
                product_items.add(
                        new SpinnerItem(
                                cursor.getLong(cursor.getColumnIndex("product_id")),
                                cursor.getString(cursor.getColumnIndex("product_name")),
                                cursor.getString(cursor.getColumnIndex("product_code"))
                        )
                );
            }

            cursor.close();

            product_adapter = new SearchableSpinnerAdapter(getActivity(), product_items);

            sp_products.setAdapter(product_adapter);
        }
        catch (Exception ex)
        {
            optimus.AddError("CompetitionActivityAddFragment bind_products", ex.getMessage(), ex);
        }
    }

    /**
     * Rebuilds the competition list for the selected category, then reattaches the selection
     * listener that rebuilds products. The caller is responsible for calling bind_products
     * afterwards when the product list should follow at once.
     */
    private void bind_competitions()
    {
        try
        {
            // Clearing the listener keeps the setAdapter and setSelection calls below from
            // triggering bind_products with a half-built list.
            sp_competitions.setOnItemSelectedListener(null);

            // A "-" entry with id 0 comes first, and the competitions for the category follow it.
            competition_items=new ArrayList<>();
            competition_items.add(new SpinnerItem(Long.valueOf(0L), "-", ""));

            Long category_id=0L;


            if (category_items.size()>0)
                category_id=((SpinnerItem)sp_category.getSelectedItem()).getId().longValue();

            Cursor cursor=DL_Additional.Get_Competitions("", category_id);

            while (cursor.moveToNext())
            {
                competition_items.add(
                        new SpinnerItem(
                                cursor.getLong(cursor.getColumnIndex("competition_id")),
                                cursor.getString(cursor.getColumnIndex("name")),
                                cursor.getString(cursor.getColumnIndex("code"))
                        )
                );
            }

            cursor.close();

            competition_adapter = new SearchableSpinnerAdapter(getActivity(), competition_items);
            sp_competitions.setAdapter(competition_adapter);

            // A size of 2 means the "-" entry plus exactly one competition. That single
            // competition is then preselected; for example, a category with one competitor shows
            // it without user action.
            if (competition_items.size()==2)
                sp_competitions.setSelection(1);

            // The listener is reattached in a posted Runnable, after the selection change above.
            // Afterwards, each competition change rebuilds products through bind_products.
            sp_competitions.post(new Runnable() {
                @Override
                public void run() {
                    sp_competitions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            bind_products();
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }
            });


        }
        catch (Exception ex)
        {
            optimus.AddError("CompetitionActivityAddFragment bind_competitions", ex.getMessage(), ex);
        }
    }
}
