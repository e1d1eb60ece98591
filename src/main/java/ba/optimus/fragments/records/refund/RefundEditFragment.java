/*
 * Builds one product-return form inside a dialog fragment. The user picks a category, a product, a
 * price, a quantity and a cause, and each entry is added to the JSON array `products`. Record
 * type, warehouse, reference, note and photos complete the form. Most edits are written both to
 * the fragment's fields and to the shared form reached through `optimus.getForm()`, so `bindData`
 * can rebuild the screen from that form when the fragment is recreated. Setup runs in a fixed
 * order in `onViewCreated`: the spinners are filled first, then products, the form, photos and the
 * visit check are bound, and RxBus events for a started visit or a scanned barcode feed back into
 * the same bind methods. `save` checks the required fields, completes the form data and writes it
 * through `DL_Forms.AddOrUpdate`, then clears the shared form and leaves the screen.
 */
package ba.optimus.fragments.records.refund;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ba.optimus.activities.orders.approvement.BarcodeActivity;
import ba.optimus.data.DL_Additional;
import ba.optimus.data.DL_Documents;
import ba.optimus.data.DL_Forms;
import ba.optimus.data.DL_Products;
import ba.optimus.fragments.documents.ImageFragment;
import ba.optimus.fragments.visits.VisitEditFragment;
import ba.optimus.fragments.visits.VisitInProgressFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.ViewHolderCheckBoxTextBox;
import ba.optimus.helpers.glide.data_fetcher;
import ba.optimus.helpers.optimus;
import ba.optimus.helpers.spinners.SearchableSpinner;
import ba.optimus.helpers.spinners.SearchableSpinnerAdapter;
import ba.optimus.models.Document;
import ba.optimus.models.Form;
import ba.optimus.models.Product;
import ba.optimus.models.Visit;

import ba.optimus.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.SortedSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

/**
 * Its state lives in two places that are kept in step by hand. One is the fragment's fields: the
 * spinner item lists, `products` and `documents`. The other is the shared form from
 * `optimus.getForm()`. After `bindData` takes the restore branch, `products` and `documents` point
 * at the form's own array and list.
 */
public class RefundEditFragment extends BaseDialogFragment {
    /**
     * Compared with the stored form's `option_id` in `bindData` to decide whether an existing form
     * belongs to this screen. `onActivityResult` also offsets it by 100 when creating photo
     * documents.
     */
    private int OptionID = 82;
    ViewPager viewPager;
    viewPagerAdapter pager_adapter;
    ListView list;
    GridView grid_images;
    EditText txb_quantity, txb_price, txb_total, txb_reference, txb_note;
    SearchableSpinner sp_product_category, sp_record_type, sp_record_cause, sp_products, sp_warehouse;
    Adapter mAdapter;
    SearchableSpinnerAdapter adapter_products, adapter_product_category, adapter_record_type, adapter_record_cause, adapter_warehouse;
    ArrayList<SpinnerItem> product_category_items = new ArrayList<>();
    ArrayList<SpinnerItem> record_type_items = new ArrayList<>();
    ArrayList<SpinnerItem> record_cause_items = new ArrayList<>();
    ArrayList<SpinnerItem> product_items = new ArrayList<>();
    ArrayList<SpinnerItem> warehouse_items = new ArrayList<>();
    /**
     * Photo documents attached to the form. `ImageAdapter` reads this field on every call, so
     * replacing the reference in `bindData` is seen by an adapter that already exists.
     */
    ArrayList<Document> documents = new ArrayList<>();
    /**
     * Target file for the camera app's output. It is set just before `ACTION_IMAGE_CAPTURE` is
     * launched and read back in `onActivityResult`, because that branch has only this URI to
     * locate the photo.
     */
    Uri fileUri;
    /**
     * Each element is a product object with `product_id`, `product_name`, `code`, `barcode`,
     * `price`, `order_quantity`, `quantity`, `record_cause_id` and `max_price_exceeded`.
     * `addProduct` keeps at most one element per `product_id` and merges repeat entries into it.
     */
    public ArrayNode products = JsonNodeFactory.instance.arrayNode();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.AlertDialogSlideAnim);
        // Restores the pending camera URI, so a photo taken while the activity was recreated can
        // still be attached when the result arrives.
        if (savedInstanceState != null)
            fileUri = savedInstanceState.getParcelable("fileUri");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that `onCreate` reads back.
        outState.putParcelable("fileUri", fileUri);
    }


    /**
     * Only inflates the layout. All view lookups and wiring happen in `onViewCreated`, after
     * `getView()` is available.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.form_refund, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // One try covers the whole setup. An exception at any step skips every later step,
        // including the bind calls and the RxBus subscription, and is only logged.
        try {
            FragmentManager fm = getChildFragmentManager();
            // Looks up the child fragment by tag first, so a recreated fragment does not add a
            // second copy on top of the restored one.
            VisitInProgressFragment fragment = (VisitInProgressFragment) fm.findFragmentByTag("visitInProgressFragment");
            if (fragment == null) {
                fragment = new VisitInProgressFragment();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.add(R.id.fl_visit_in_progress, fragment, "visitInProgressFragment");
                transaction.commit();
                // Runs the add at once rather than on a later pass, so the child fragment is
                // already attached when the rest of the setup continues.
                fm.executePendingTransactions();
            }
            ((TextView) getView().findViewById(R.id.toolbar_title)).setText(getString(R.string.new_) + " / " + getString(R.string.product_return));
            getView().findViewById(R.id.btn_order_print).setVisibility(View.GONE);
            // Pager
            pager_adapter = new viewPagerAdapter();
            viewPager = (ViewPager) getView().findViewById(R.id.vp_view_pager);
            // Pages come from views already inside the ViewPager, and `viewPagerAdapter` never
            // recreates them. A limit of 7 keeps that many neighbouring pages alive.
            viewPager.setOffscreenPageLimit(7);
            viewPager.setAdapter(pager_adapter);
            WormDotsIndicator dotsIndicator = (WormDotsIndicator) getView().findViewById(R.id.spring_dots_indicator);
            dotsIndicator.setViewPager(viewPager);
            // GUI references
            list = (ListView) getView().findViewById(R.id.list);
            grid_images = (GridView) getView().findViewById(R.id.grid_images);
            txb_quantity = (EditText) getView().findViewById(R.id.txb_quantity_v2);
            txb_price = (EditText) getView().findViewById(R.id.txb_price);
            txb_total = (EditText) getView().findViewById(R.id.txb_total);
            txb_reference = (EditText) getView().findViewById(R.id.txb_reference);
            txb_note = (EditText) getView().findViewById(R.id.txb_note);
            sp_product_category = (SearchableSpinner) getView().findViewById(R.id.sp_product_category);
            sp_product_category.setTitle(getString(R.string.product_category));
            sp_record_type = (SearchableSpinner) getView().findViewById(R.id.sp_record_type);
            sp_record_type.setTitle(getString(R.string.record_type));
            sp_record_cause = (SearchableSpinner) getView().findViewById(R.id.sp_record_cause);
            sp_record_cause.setTitle(getString(R.string.record_cause));
            sp_products = (SearchableSpinner) getView().findViewById(R.id.sp_products);
            sp_products.setTitle(getString(R.string.product_name));
            sp_warehouse = (SearchableSpinner) getView().findViewById(R.id.sp_warehouse_);
            sp_warehouse.setTitle(getString(R.string.title_warehouse));
            // Keeps the keyboard closed when the dialog opens. It is shown later on purpose, when
            // a product is picked.
            if (getDialog() != null)
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            // The refresh gesture of that layout is switched off for this screen.
            getView().findViewById(R.id.activity_main_swipe_refresh_layout).setEnabled(false);
            getView().findViewById(R.id.btn_add_product).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Validations
                        if (sp_products.getTag() == null)
                            return;
                        // An empty quantity ends the click silently, with no message.
                        if (TextUtils.isEmpty(txb_quantity.getText().toString()))
                            return;
                        // Max price
                        if (Double.parseDouble(txb_price.getTag().toString()) > 0 && Double.parseDouble(txb_price.getText().toString()) > Double.parseDouble(txb_price.getTag().toString())) {
                            JsonNode account_data = optimus.getUser_2().account_data;
                            // The entry is rejected only when `account_data` has
                            // `REFUND_PRICE_RESTRICTION` set to true. Otherwise a price above the
                            // ceiling is accepted, and `addProduct` marks it with
                            // `max_price_exceeded`.
                            if (account_data.has("REFUND_PRICE_RESTRICTION") && account_data.get("REFUND_PRICE_RESTRICTION").asBoolean())
                                if (optimus.getUser_2().account_data.get("REFUND_PRICE_RESTRICTION").asBoolean()) {
                                    Notifications.showNotification(getActivity(), "", getString(R.string.msg_exceeds_max_price).replace("#MAX_PRICE#", txb_price.getTag().toString()), 2);
                                    return;
                                }
                        }
                        // Visit Products Parameter
                        if (optimus.getUser_2().SHOW_ONLY_ORDERED_PRODUCTS) {
                            if (Double.parseDouble(txb_quantity.getText().toString()) > Double.parseDouble(txb_quantity.getTag().toString())) {
                                Notifications.showNotification(getActivity(), "", getString(R.string.msg_exceeds_max_quantity).replace("#MAX_QUANTITY#", txb_quantity.getTag().toString()), 2);
                                return;
                            }
                        }
                        // Add new products to the list
                        JsonNode product = ((JsonNode) sp_products.getTag()).deepCopy();
                        ((ObjectNode) product).put("price", Double.parseDouble(txb_price.getText().toString()));
                        ((ObjectNode) product).put("quantity", Double.parseDouble(txb_quantity.getText().toString()));
                        ((ObjectNode) product).put("record_cause_id", ((SpinnerItem) sp_record_cause.getSelectedItem()).getId());
                        // The cause stored above is the one selected at the moment of adding.
                        // Later changes to the cause spinner do not touch entries that are already
                        // in the list.
                        addProduct(product);
                        // Bind ListView Data
                        bindData();

                        // Index 0 is always the "-" entry that `bindProducts` puts first, so this
                        // resets the picker before the next entry.
                        sp_products.setSelection(0);
                        txb_quantity.setText("");
                        txb_price.setText("");
                    } catch (Exception e) {
                        // An empty or non-numeric price or quantity makes `Double.parseDouble`
                        // throw. The exception ends up here and no product is added.
                        optimus.AddError("RefundEditFragment btn_add_product", e.getMessage(), e);
                    }
                }
            });
            getView().findViewById(R.id.btn_photo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Returns to the first page, so the photo grid is visible when the new
                        // picture is bound.
                        viewPager.setCurrentItem(0, true);
                        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        dialog.setContentView(R.layout.fragment_dialog_select_media);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        dialog.setCancelable(true);
                        // When the user may not pick from the gallery, its button is hidden and
                        // only the camera remains.
                        if (optimus.getUser_2().GALLERY_PHOTO_FORBIDDEN)
                            dialog.findViewById(R.id.btn_camera_gallery).setVisibility(View.GONE);
                        dialog.findViewById(R.id.btn_camera_gallery).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A result with request code 200 is handled by the gallery branch
                                // of `onActivityResult`, which takes the picked image URI from the
                                // returned intent.
                                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                startActivityForResult(photoPickerIntent, 200);
                                dialog.dismiss();
                            }
                        });
                        dialog.findViewById(R.id.btn_camera_take_picture).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // The field is set before launching so the URI survives in
                                // `onSaveInstanceState` while the camera app is in front.
                                fileUri = Common.getOutputMediaFileUri(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                                // Request code 100 is matched by the camera branch of
                                // `onActivityResult`.
                                startActivityForResult(intent, 100);
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    } catch (Exception e) {
                        optimus.AddError("RefundEditFragment btn_photo", e.getMessage(), e);
                    }
                }
            });
            // The barcode activity is started without waiting for a result. This fragment only
            // learns of scans through the `PRODUCT_SCANNED` event handled in the RxBus subscriber
            // below.
            getView().findViewById(R.id.btn_show_barcode_activity).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent intent = new Intent(getActivity(), BarcodeActivity.class);
                        startActivity(intent);
                    } catch (Exception ignored) {
                    }
                }
            });
            ((EditText) getView().findViewById(R.id.txb_price)).addTextChangedListener(new PriceTextWatcher((EditText) getView().findViewById(R.id.txb_price), 1));

            // Save button
            getView().findViewById(R.id.btn_order_commit).findViewById(R.id.btn_order_left).setVisibility(View.VISIBLE);
            // The left button of the commit bar is the only path to `save`, which runs its own
            // checks before anything is written.
            getView().findViewById(R.id.btn_order_commit).findViewById(R.id.btn_order_left).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    save();
                }
            });
            // Bind Product Category Spinner
            // Items
            product_category_items = new ArrayList<>();
            // The "-" entry with id 0 always sits at index 0. `save` reads id 0 as no category
            // chosen when a category is required.
            product_category_items.add(new SpinnerItem(0l, "-", ""));
            // Top-level categories are preferred. Only when that query returns null or no rows
            // does the list fall back to `GET_Categories()`, and the first cursor is closed before
            // it is replaced.
            Cursor cursor_product_category = DL_Products.GET_Parent_Categories("");
            if (cursor_product_category == null || cursor_product_category.getCount() == 0) {
                if (cursor_product_category != null)
                    cursor_product_category.close();
                cursor_product_category = DL_Products.GET_Categories();
            }
            while (cursor_product_category.moveToNext()) {
                product_category_items.add(new SpinnerItem(cursor_product_category.getLong(cursor_product_category.getColumnIndex("category_id")), cursor_product_category.getString(cursor_product_category.getColumnIndex("name")), cursor_product_category.getString(cursor_product_category.getColumnIndex("code"))));
            }
            cursor_product_category.close();
            // Adapter
            adapter_product_category = new SearchableSpinnerAdapter(getActivity(), product_category_items);
            // Spinner
            sp_product_category.setAdapter(adapter_product_category);
            // The listener is attached in a posted Runnable, after the rest of `onViewCreated` has
            // run. The `setSelection` calls that `bindData` makes during setup therefore happen
            // before it is attached.
            sp_product_category.post(new Runnable() {
                @Override
                public void run() {
                    sp_product_category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                            // Saves the typed reference and note along with the category before
                            // the product list is rebuilt, so they are kept in the form while the
                            // user switches categories.
                            try {
                                // Keep the entered values on the form
                                ((ObjectNode) optimus.getForm().data).put("reference", txb_reference.getText().toString());
                                ((ObjectNode) optimus.getForm().data).put("note", txb_note.getText().toString());
                                ((ObjectNode) optimus.getForm().data).put("product_category_id", ((SpinnerItem) sp_product_category.getSelectedItem()).getId());
                                // Rebuilds the products spinner for the new category, which also
                                // replaces its selection listener.
                                optimus.setForm(optimus.getForm());
                                bindProducts();
                            } catch (Exception e) {
                                optimus.AddError("RefundEditFragment sp_product_category.post", e.getMessage(), e);
                            }
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> parent) { }
                    });
                }
            });
            // Bind Record Type Spinner
            // Items
            Cursor recordType = DL_Additional.GET_RecordType(1);
            // With at least one record type there is no "-" entry, so the first real type starts
            // selected. The placeholder with id 0 appears only when the query returns nothing.
            if (recordType != null && recordType.getCount() > 0) {
                while (recordType.moveToNext()) {
                    record_type_items.add(new SpinnerItem(recordType.getLong(recordType.getColumnIndex("record_type_id")), recordType.getString(recordType.getColumnIndex("name")), recordType.getString(recordType.getColumnIndex("code")), " ", recordType.getString(recordType.getColumnIndex("data"))));
                }
                recordType.close();
            } else {
                if (recordType != null)
                    recordType.close();
                record_type_items.add(new SpinnerItem(0l, "-", ""));
            }
            // Adapter
            adapter_record_type = new SearchableSpinnerAdapter(getContext(), record_type_items);
            // Spinner
            sp_record_type.setAdapter(adapter_record_type);
            sp_record_type.post(new Runnable() {
                @Override
                public void run() {
                    // Writes only `type_id`. `type_name` is filled later by `addProduct` and
                    // `save`, from whatever type is selected at that moment.
                    sp_record_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                            try {
                                // Keep the entered values on the form
                                ((ObjectNode) optimus.getForm().data).put("reference", txb_reference.getText().toString());
                                ((ObjectNode) optimus.getForm().data).put("note", txb_note.getText().toString());
                                ((ObjectNode) optimus.getForm().data).put("type_id", ((SpinnerItem) sp_record_type.getSelectedItem()).getId());
                                // Passes the same form object back to `setForm` after editing it
                                // in place, as the category listener does.
                                optimus.setForm(optimus.getForm());
                            } catch (Exception e) {
                                optimus.AddError("RefundEditFragment onReceive", e.getMessage(), e);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }
            });
            // Bind Record Cause Spinner
            // Items
            Cursor recordCouses = DL_Additional.GET_RecordCause(1);
            // A "-" entry is added only when there are no causes. If the cursor is null, the
            // spinner gets no adapter at all.
            if (recordCouses != null) {
                if (recordCouses.getCount() == 0)
                    record_cause_items.add(new SpinnerItem(0l, "-", ""));
                while (recordCouses.moveToNext())
                    record_cause_items.add(new SpinnerItem(recordCouses.getLong(recordCouses.getColumnIndex("record_cause_id")), recordCouses.getString(recordCouses.getColumnIndex("name")), recordCouses.getString(recordCouses.getColumnIndex("code")), " ", recordCouses.getString(recordCouses.getColumnIndex("data"))));
                recordCouses.close();
                adapter_record_cause = new SearchableSpinnerAdapter(getContext(), record_cause_items);
                // Spinner
                sp_record_cause.setAdapter(adapter_record_cause);
            }
            // Bind Warehouse Spinner
            // Items
            Cursor cursor_warehouses = DL_Additional.Get_Warehouses();
            // The "-" entry with id 0 is always first when the cursor exists. `save` rejects id 0
            // only when the account requires a warehouse.
            if (cursor_warehouses != null) {
                warehouse_items.add(new SpinnerItem(0l, "-", ""));
                while (cursor_warehouses.moveToNext())
                    warehouse_items.add(new SpinnerItem(cursor_warehouses.getLong(cursor_warehouses.getColumnIndex("warehouse_id")), cursor_warehouses.getString(cursor_warehouses.getColumnIndex("name")), cursor_warehouses.getString(cursor_warehouses.getColumnIndex("code"))));
                cursor_warehouses.close();
                adapter_warehouse = new SearchableSpinnerAdapter(getActivity(), warehouse_items);
                // Spinner
                sp_warehouse.setAdapter(adapter_warehouse);
            }
            // Populate Products
            bindProducts();
            // The order matters. `bindProducts` reads the category spinner, `bindData` needs the
            // type, warehouse and category adapters to restore their selections, and the visit
            // check runs last because `bindData` does nothing while no visit is loaded.
            bindData();
            bindPhotos();
            bindTimers();
            //. Add Subscribers
            RxBus.subscribe(0, this, new Consumer<Object>() {
                // Two event messages are handled: a started visit rebinds the screen, and a
                // scanned product selects that product the way a manual pick does.
                @Override
                public void accept(Object s) {
                    try {
                        // Events can arrive after the fragment is detached, and the handlers below
                        // need `getActivity()` and `getString()`.
                        if (!isAdded())
                            return;
                        EventData eventData = (EventData) s;
                        if (eventData.message == "VISIT_STARTED") {
                            // `bindData` returns early while no visit is loaded, so when the first
                            // visit starts it is what creates the new form and fills the list.
                            bindProducts();
                            bindData();
                            Common.set_visit_notification(getActivity());
                        }

                        if (eventData.message == "PRODUCT_SCANNED") {
                            if (eventData.node == null) {
                                Notifications.showNotification(getContext(), "", getString(R.string.msg_product_not_found), 2);
                                return;
                            }
                            // Finds the scanned product's index in the current product items,
                            // which depend on the selected category. Example: items [-, id 5, id
                            // 9] and a scanned id of 9 stops at i = 2. An id that is not there
                            // leaves i equal to the size, and `position_found` false.
                            int i = 0;
                            boolean position_found = false;
                            for (SpinnerItem item : product_items) {
                                if (item.getId() == eventData.node.get("ProductID").asLong()) {
                                    position_found = true;
                                    break;
                                }
                                i++;
                            }
                            if (!position_found || i >= product_items.size()) {
                                Notifications.showNotification(getContext(), "", getString(R.string.msg_product_not_found), 2);
                                return;
                            }
                            // The spinner's listener is not relied on here. The tag and the fields
                            // are filled directly below, in the same way as the product listener
                            // in `bindProducts`.
                            sp_products.setSelection(i);
                            // Moves to the second page, where the price and quantity fields are
                            // used.
                            viewPager.setCurrentItem(1, true);// second tab
                            // Cleared before the lookup, so a product that `Get_ForRecord` cannot
                            // find leaves no earlier product behind for the add button.
                            sp_products.setTag(null);
                            // The lookup is scoped by the loaded visit's `OptionID` and `ItemID`.
                            Product prod = DL_Products.Get_ForRecord(eventData.node.get("ProductID").asLong(), optimus.getVisit().OptionID, optimus.getVisit().ItemID);
                            if (prod != null) {
                                JsonNode product = JsonNodeFactory.instance.objectNode();
                                ((ObjectNode) product).put("product_id", prod.ProductID);
                                ((ObjectNode) product).put("product_name", prod.Name);
                                ((ObjectNode) product).put("code", prod.Code);
                                ((ObjectNode) product).put("barcode", prod.Barcode);
                                ((ObjectNode) product).put("price", prod.PriceList.Price_WS);
                                ((ObjectNode) product).put("order_quantity", prod.MaxQuantity);
                                sp_products.setTag(product);
                                // The price tag becomes the ceiling that the add button and
                                // `PriceTextWatcher` check against, while the field itself starts
                                // with `AvgPrice`.
                                txb_price.setTag(prod.PriceList.Price_WS);
                                txb_price.setText(String.valueOf(prod.AvgPrice));
                                txb_quantity.requestFocus();
                                txb_quantity.setTag(String.valueOf(prod.MaxQuantity));
                                txb_quantity.selectAll();

                            }
                        }

                    } catch (Exception e) {
                        optimus.AddError("RefundEditFragment onReceive", e.getMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
            optimus.AddError("RefundEditFragment onViewCreated", e.getMessage(), e);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // If products were entered, `Common.check_section_is_for_close` receives this fragment
            // and decides what happens to the form. If the list is empty, the shared form is
            // simply cleared.
            if (products.size() > 0)
                Common.check_section_is_for_close(getActivity(), this);
            else
                optimus.setForm(null);

        } catch (Exception e) {
            optimus.AddError("RefundEditFragment onDestroy", e.getMessage(), e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        try {
            // Camera
            if (requestCode == 100) {
                // A cancelled or unknown result leaves the form and `fileUri` untouched.
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // Create document from the photo
                        Document newDoc = DL_Documents.create_document_from_media(fileUri, optimus.getVisit() != null ? 9 : -1,
                                optimus.getVisit() != null ? optimus.getVisit().VisitID : -1, 1, 1, OptionID + 100, "");
                        // The form's document list is pointed at this same list, so `save` later
                        // finds the form already holding the photos. Removals in `ImageAdapter`
                        // also reach the form this way.
                        documents.add(newDoc);
                        optimus.getForm().documents = documents;
                        optimus.setForm(optimus.getForm());
                        bindPhotos();
                        break;
                    case Activity.RESULT_CANCELED:
                        break;
                    default:
                        break;
                }
            }
            // Gallery
            if (requestCode == 200) {
                // Same steps as the camera branch, with the returned intent's URI as the source
                // and 2 instead of 1 as the fourth argument. Without a loaded visit, both
                // visit-dependent arguments fall back to -1.
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // Create document from the picked image
                        Document newDoc = DL_Documents.create_document_from_media(imageReturnedIntent.getData(), optimus.getVisit() != null ? 9 : -1,
                                optimus.getVisit() != null ? optimus.getVisit().VisitID : -1, 2, 1,
                                OptionID + 100, "");
                        documents.add(newDoc);
                        optimus.getForm().documents = documents;
                        optimus.setForm(optimus.getForm());
                        bindPhotos();
                        break;
                    case Activity.RESULT_CANCELED:
                        break;
                    default:
                        break;
                }
            }


        } catch (Exception e) {
            optimus.AddError("RefundEditFragment onActivityResult", e.getMessage(), e);
        }
    }

    /**
     * Adds one entry to `products` or merges it into an existing one, then recomputes the total
     * and writes the products, total, reference, note and record type into the shared form.
     */
    private void addProduct(JsonNode product) {
        try {
            // The same ceiling that the add button checked. Here it only sets a flag on the entry
            // and never rejects it.
            Double max_price = (Double) txb_price.getTag();
            // Example: ceiling 10.0 and price 12 sets the flag to true. With ceiling 0 the flag is
            // always false.
            if (max_price > 0 && product.get("price").asDouble() > max_price)
                ((ObjectNode) product).put("max_price_exceeded", true);
            else
                ((ObjectNode) product).put("max_price_exceeded", false);

            boolean found = false;

            // Repeat entries merge by `product_id`. The existing entry's quantity grows and keeps
            // its original price and cause, and the new node is dropped. Example: existing 2 plus
            // a new 3 becomes 5.
            for (JsonNode product_check : products)
                if (product.get("product_id").asLong() == product_check.get("product_id").asLong()) {
                    found = true;
                    // With ordered products only, the combined quantity must not pass
                    // `order_quantity`. Example: 2 + 3 > 4 shows the message and returns before
                    // anything in the form changes.
                    if (optimus.getUser_2().SHOW_ONLY_ORDERED_PRODUCTS && product_check.get("quantity").asDouble() + product.get("quantity").asDouble() > product_check.get("order_quantity").asDouble()) {
                        Notifications.showNotification(getActivity(), "", getString(R.string.msg_exceeds_max_quantity).replace("#MAX_QUANTITY#", product_check.get("order_quantity").asText()), 2);
                        return;
                    }
                    ((ObjectNode) product_check).put("quantity", product_check.get("quantity").asDouble() + product.get("quantity").asDouble());
                    break;
                }
            // Only a product that is not yet in the list is appended, as a new element.
            if (!found)
                products.add(product);


            ((ObjectNode) optimus.getForm().data).put("products", products);

            // The total is rebuilt from scratch over every entry, as the sum of price × quantity.
            // Example: 2 × 1.5 + 3 × 4 = 15.0, shown as "15.0" by `Double.toString`.
            Double total = 0.0;
            for (JsonNode prod : products)
                total += prod.get("price").asDouble() * prod.get("quantity").asDouble();

            txb_total.setText(Double.toString(total));
            // The total is always computed and never typed, so the field is locked.
            txb_total.setEnabled(false);

            ((ObjectNode) optimus.getForm().data).put("total", Double.parseDouble(txb_total.getText().toString()));
            ((ObjectNode) optimus.getForm().data).put("reference", txb_reference.getText().toString());
            ((ObjectNode) optimus.getForm().data).put("note", txb_note.getText().toString());
            ((ObjectNode) optimus.getForm().data).put("type_id", ((SpinnerItem) sp_record_type.getSelectedItem()).getId());
            ((ObjectNode) optimus.getForm().data).put("type_name", ((SpinnerItem) sp_record_type.getSelectedItem()).getName());

            // Every change above was made in place on the form's data, and the form is then handed
            // back to `setForm`.
            optimus.setForm(optimus.getForm());
        } catch (Exception e) {
            optimus.AddError("RefundEditFragment", e.getMessage(), e);
        }
    }

    /**
     * Binds the photo grid and then sets its height so that all rows are laid out.
     */
    private void bindPhotos() {
        try {
            // The adapter is created once. Later calls only notify it, since it reads `documents`
            // on each call anyway.
            if (grid_images.getAdapter() == null)
                grid_images.setAdapter(new ImageAdapter(getActivity()));
            else
                ((ImageAdapter) grid_images.getAdapter()).notifyDataSetChanged();
            // Three columns here, and `setGridViewHeightBasedOnChildren` turns the document count
            // into a row count with that number.
            setGridViewHeightBasedOnChildren(grid_images, 3);
        } catch (Exception e) {
            optimus.AddError("RefundEditFragment bindPhotos", e.getMessage(), e);
        }

    }

    /**
     * Its only job is to check that a visit is loaded. When none is, it opens the visit editor on
     * top of this screen.
     */
    private void bindTimers() {
        // Make Checks
        try {
            if (optimus.getVisit() == null) {
                Notifications.showNotification(getActivity(), "", getString(R.string.NoLoadedVisit), 2);
                // An empty `Visit` is installed, so later `optimus.getVisit()` calls see a
                // non-null visit while the editor is open.
                optimus.setVisit(new Visit());
                VisitEditFragment fragment = VisitEditFragment.newInstance();
                // The visit editor receives this fragment through its `mFragment` field.
                fragment.mFragment = this;
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.fragments_extended_dialogs, fragment, "visitEditFragment")
                        .addToBackStack(null)
                        .commit();
            }
        } catch (Exception e) {
            optimus.AddError("RefundEditFragment", e.getMessage(), e);
        }
    }

    /**
     * Rebuilds the product choices for the selected category and installs a new adapter and
     * selection listener. A category change drops the previous list.
     */
    private void bindProducts() {
        try {
            // On the first run this is the "-" entry, with id 0.
            long product_category_id = ((SpinnerItem) sp_product_category.getSelectedItem()).getId();
            // A new list, not a cleared one, so the scan handler always searches the list behind
            // the current adapter.
            product_items = new ArrayList<>();
            product_items.add(new SpinnerItem(0l, "-", ""));
            // Get Items
            Boolean withEmptyParameters = false;
            Cursor cursor_products = null;
            // Filters by the selected category and the user's `SHOW_ONLY_ORDERED_PRODUCTS` and
            // `REFUND_ONLY_ACTIVE_PRODUCT` settings. The other arguments are passed as false or
            // zero.
            cursor_products = DL_Products.GET("", withEmptyParameters, withEmptyParameters, product_category_id, 0l, 0l, optimus.getUser_2().SHOW_ONLY_ORDERED_PRODUCTS, withEmptyParameters, 0, 0l, withEmptyParameters, withEmptyParameters, optimus.getUser_2().REFUND_ONLY_ACTIVE_PRODUCT);
            // Iterate Results
            while (cursor_products.moveToNext())
                product_items.add(new SpinnerItem(cursor_products.getLong(cursor_products.getColumnIndex("product_id")), cursor_products.getString(cursor_products.getColumnIndex("name")), cursor_products.getString(cursor_products.getColumnIndex("code")), cursor_products.getString(cursor_products.getColumnIndex("barcode"))));
            // Close Cursor
            cursor_products.close();
            // Adapter
            adapter_products = new SearchableSpinnerAdapter(getActivity(), product_items);
            // Spinner
            sp_products.setAdapter(adapter_products);

            // Registered again after every rebuild, because the adapter was just replaced.
            sp_products.post(new Runnable() {
                @Override
                public void run() {
                    sp_products.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            try {
                                // Cleared first, so picking "-" or a product that cannot be found
                                // leaves the add button with nothing to add.
                                sp_products.setTag(null);
                                // Needs a loaded visit, since the lookup is scoped by its
                                // `OptionID` and `ItemID`.
                                Product prod = DL_Products.Get_ForRecord(((SpinnerItem) sp_products.getSelectedItem()).getId(), optimus.getVisit().OptionID, optimus.getVisit().ItemID);
                                if (prod != null) {
                                    JsonNode product = JsonNodeFactory.instance.objectNode();
                                    ((ObjectNode) product).put("product_id", prod.ProductID);
                                    ((ObjectNode) product).put("product_name", prod.Name);
                                    ((ObjectNode) product).put("code", prod.Code);
                                    ((ObjectNode) product).put("barcode", prod.Barcode);
                                    ((ObjectNode) product).put("price", prod.PriceList.Price_WS);
                                    ((ObjectNode) product).put("order_quantity", prod.MaxQuantity);
                                    // This node becomes the template that the add button
                                    // deep-copies, so it carries no quantity or cause of its own.
                                    sp_products.setTag(product);
                                    // The tag holds the ceiling price, and the field shows
                                    // `AvgPrice` as the suggested price.
                                    txb_price.setTag(prod.PriceList.Price_WS);
                                    txb_price.setText(String.valueOf(prod.AvgPrice));
                                    txb_quantity.requestFocus();
                                    txb_quantity.setTag(String.valueOf(prod.MaxQuantity));
                                    txb_quantity.selectAll();

                                }
                                // Opens the keyboard on the focused quantity field, so the next
                                // step is typing the quantity.
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(txb_quantity, InputMethodManager.SHOW_FORCED);
                            } catch (Exception e) {
                                optimus.AddError("RefundEditFragment sp_products OnItemSelectedListener", e.getMessage(), e);
                            }
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> parent) { }
                    });
                }
            });
        } catch (Exception e) {
            optimus.AddError("RefundEditFragment bindProducts", e.getMessage(), e);
        }
    }

    /**
     * Restores the screen from a shared form that belongs to this screen, or creates a new form
     * for the loaded visit. Then it sets whether the category can still change and rebuilds the
     * list adapter.
     */
    private void bindData() {
        try {
            // No visit means no form is created. The `VISIT_STARTED` event calls this method again
            // once a visit exists.
            if (optimus.getVisit() == null)
                return;

            // A stored form is reused only when its `option_id` equals `OptionID` and its data has
            // `document_type_id` 1. Any other form is replaced by a new one in the else branch.
            if (optimus.getForm() != null && optimus.getForm().option_id == OptionID && optimus.getForm().data.get("document_type_id").asInt() == 1) {
                // Takes the form's own products array and document list, so later edits through
                // `products` and `documents` change the form directly.
                products = (ArrayNode) optimus.getForm().data.get("products");
                documents = optimus.getForm().documents;
                if (optimus.getForm().data.has("reference"))
                    txb_reference.setText(optimus.getForm().data.get("reference").asText());
                if (optimus.getForm().data.has("note"))
                    txb_note.setText(optimus.getForm().data.get("note").asText());
                if (optimus.getForm().data.has("total"))
                    txb_total.setText(optimus.getForm().data.get("total").asText());
                // Restore state
                if (optimus.getForm().data.has("type_id") && adapter_record_type != null) {
                    // Looks up the index of the stored id. Example: type ids [3, 7] with a stored
                    // 7 gives i = 1. A missing id leaves i equal to the size, and the selection is
                    // left unchanged.
                    int i = 0;
                    for (SpinnerItem item : record_type_items) {
                        if (item.getId() == optimus.getForm().data.get("type_id").asInt())
                            break;
                        i++;
                    }
                    // The same lookup is repeated for warehouse and category below, each only when
                    // its adapter was created.
                    if (i < record_type_items.size())
                        sp_record_type.setSelection(i);
                }
                if (optimus.getForm().data.has("warehouse_id") && adapter_warehouse != null) {
                    int i = 0;
                    for (SpinnerItem item : warehouse_items) {
                        if (item.getId() == optimus.getForm().data.get("warehouse_id").asInt())
                            break;
                        i++;
                    }
                    if (i < warehouse_items.size())
                        sp_warehouse.setSelection(i);
                }
                if (optimus.getForm().data.has("product_category_id") && adapter_product_category != null) {
                    int i = 0;
                    for (SpinnerItem item : product_category_items) {
                        if (item.getId() == optimus.getForm().data.get("product_category_id").asInt())
                            break;
                        i++;
                    }
                    if (i < product_category_items.size())
                        sp_product_category.setSelection(i);
                    // Runs after the category is restored, so the product list matches the
                    // restored category.
                    bindProducts();
                }
            } else {
                // A new form starts from the visit's delivery place and client, with 0 and "" when
                // either is missing. It also records the current location and the current
                // `products` array.
                JsonNode form = JsonNodeFactory.instance.objectNode();
                ((ObjectNode) form).put("id", 0);
                ((ObjectNode) form).put("option_id", 18);
                ((ObjectNode) form).put("document_type_id", 1);
                ((ObjectNode) form).put("object_id", optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.DeliveryPlaceID : 0L);
                ((ObjectNode) form).put("object_name", optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.Name : "");
                ((ObjectNode) form).put("client_name", optimus.getVisit().client != null ? optimus.getVisit().client.Name : "");
                ((ObjectNode) form).put("client_id", optimus.getVisit().client != null ? optimus.getVisit().client.ClientID : 0L);
                ((ObjectNode) form).put("form_latitude", optimus.get_current_location().getLatitude());
                ((ObjectNode) form).put("form_longitude", optimus.get_current_location().getLongitude());
                ((ObjectNode) form).put("form_accuracy", optimus.get_current_location().getAccuracy());
                ((ObjectNode) form).put("products", products);

                // The start point stores latitude and longitude multiplied by 10,000,000 and
                // truncated to long. Example: 43.85634567 becomes 438563456. The `form_` fields
                // above keep the plain doubles.
                JsonNode location = JsonNodeFactory.instance.objectNode();
                ((ObjectNode) location).put("dt", System.currentTimeMillis());
                ((ObjectNode) location).put("latitude", (long) (optimus.get_current_location().getLatitude() * 10000000));
                ((ObjectNode) location).put("longitude", (long) (optimus.get_current_location().getLongitude() * 10000000));
                ((ObjectNode) location).put("accuracy", optimus.get_current_location().getAccuracy());
                ((ObjectNode) location).put("provider", optimus.get_current_location().getProvider());
                ((ObjectNode) form).put("start_location", location);

                // Holds the JSON data together with the user's account and user ids and the
                // visit's `ItemID` and `OptionID`. It also gets the same document list as the
                // fragment.
                Form loc_form = new Form();
                loc_form.account_id = optimus.getUser_2().account_id;
                loc_form.user_id = optimus.getUser_2().id;
                loc_form.data = form;
                loc_form.documents = documents;
                loc_form.for_item_id = optimus.getVisit().ItemID;
                loc_form.for_option_id = optimus.getVisit().OptionID;
                // Equals `OptionID`, and together with `document_type_id` 1 this lets the next
                // `bindData` call take the restore branch for this form.
                loc_form.option_id = 82;
                loc_form.doe = System.currentTimeMillis();

                optimus.setForm(loc_form);
            }
            // The tabs show and the category can change only while the list is empty. Once a
            // product is in, the category is locked, so every entry comes from one category.
            if (products.size() == 0) {
                getView().findViewById(R.id.layout_tabs).setVisibility(View.VISIBLE);
                sp_product_category.setEnabled(true);
            } else {
                getView().findViewById(R.id.layout_tabs).setVisibility(View.INVISIBLE);
                sp_product_category.setEnabled(false);
            }
            // List
            mAdapter = new Adapter(getActivity());
            // A new adapter is built on each bind, not notified, so the rows are rebuilt against
            // the current `products` array.
            list.setAdapter(mAdapter);
        } catch (Exception e) {
            optimus.AddError("RefundEditFragment onReceive", e.getMessage(), e);
        }
    }

    /**
     * Checks the form in a fixed order, stopping at the first failure with a message: items
     * present, reference filled, category if required, at least one photo, warehouse if required.
     * It then writes the final fields and saves.
     */
    private void save() {
        try {
            // An empty list and a missing shared form give the same message.
            if (products.size() == 0 || optimus.getForm() == null) {
                Notifications.showNotification(getContext(), "", getString(R.string.msg_NoItems), 2);
                return;
            }
            // Reference
            if (txb_reference.getText().toString().equals("")) {
                Notifications.showNotification(getContext(), "", getString(R.string.msg_fill_reference), 2);
                return;
            }
            // Product category
            if (optimus.getUser_2().REFUND_MUST_HAVE_PRODUCT_CATEGORY && ((SpinnerItem) sp_product_category.getSelectedItem()).getId() == 0l) {
                // A category is required only when the user's `REFUND_MUST_HAVE_PRODUCT_CATEGORY`
                // is set. Id 0 is the "-" entry.
                Notifications.showNotification(getContext(), "", getString(R.string.msg_MustHaveProductCategory), 2);
                return;
            }
            // Documents
            if (documents.size() == 0) {
                // At least one photo is required in every case.
                Notifications.showNotification(getContext(), "", getString(R.string.msg_fill_photo), 2);
                return;
            }
            // A warehouse is required only when `account_data` has `MUST_HAVE_WAREHOUSE` set to
            // true. A missing key or missing `account_data` means it is not required.
            if (optimus.getUser_2().account_data != null && optimus.getUser_2().account_data.get("MUST_HAVE_WAREHOUSE") != null
                    && optimus.getUser_2().account_data.get("MUST_HAVE_WAREHOUSE").asBoolean() && ((SpinnerItem) sp_warehouse.getSelectedItem()).getId() == 0) {
                Notifications.showNotification(getActivity(), "", getString(R.string.msg_MustHaveProductWareHouse), 2);
                return;
            }


            // The end point uses the same format and scaling as the start location written in
            // `bindData`.
            JsonNode location_end = JsonNodeFactory.instance.objectNode();
            ((ObjectNode) location_end).put("dt", System.currentTimeMillis());
            ((ObjectNode) location_end).put("latitude", (long) (optimus.get_current_location().getLatitude() * 10000000));
            ((ObjectNode) location_end).put("longitude", (long) (optimus.get_current_location().getLongitude() * 10000000));
            ((ObjectNode) location_end).put("accuracy", optimus.get_current_location().getAccuracy());
            ((ObjectNode) location_end).put("provider", optimus.get_current_location().getProvider());
            ((ObjectNode) optimus.getForm().data).put("end_location", location_end);
            ((ObjectNode) optimus.getForm().data).put("reference", txb_reference.getText().toString());
            ((ObjectNode) optimus.getForm().data).put("note", txb_note.getText().toString());
            ((ObjectNode) optimus.getForm().data).put("product_category_id", ((SpinnerItem) sp_product_category.getSelectedItem()).getId());
            ((ObjectNode) optimus.getForm().data).put("document_type_id", 1);
            ((ObjectNode) optimus.getForm().data).put("type_id", ((SpinnerItem) sp_record_type.getSelectedItem()).getId());
            ((ObjectNode) optimus.getForm().data).put("type_name", ((SpinnerItem) sp_record_type.getSelectedItem()).getName());
            ((ObjectNode) optimus.getForm().data).put("warehouse_id", ((SpinnerItem) sp_warehouse.getSelectedItem()).getId());
            ((ObjectNode) optimus.getForm().data).put("warehouse_name", ((SpinnerItem) sp_warehouse.getSelectedItem()).getName());
            ((ObjectNode) optimus.getForm().data).put("total", Double.parseDouble(txb_total.getText().toString()));
            // Image references
            ArrayNode documents_ids = JsonNodeFactory.instance.arrayNode();
            // Null entries are skipped, and only each document's `uid` is written into the form
            // data.
            for (Document doc : documents) {
                if (doc == null)
                    continue;
                documents_ids.add(doc.uid);
            }
            ((ObjectNode) optimus.getForm().data).put("documents", documents_ids);
            // Add documents to form
            if (optimus.getForm().documents != documents)
                optimus.getForm().documents.addAll(documents);


            //. Save changes in database and go back
            long is_added = DL_Forms.AddOrUpdate(optimus.getForm());
            // A positive return value counts as saved. Anything else keeps the screen and the form
            // as they are and shows an error.
            if (is_added > 0) {
                Notifications.showNotification(getActivity(), "", getString(R.string.FormSaved), 0);
                // The visit is marked locked and stored back after a save that succeeded.
                optimus.getVisit().Locked = true;
                optimus.setVisit(optimus.getVisit());
                optimus.setForm(null);
                // Emptying the array means a later `onDestroy` takes the branch that clears the
                // form, not `check_section_is_for_close`.
                products.removeAll();
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            } else
                Notifications.showNotification(getActivity(), "", getString(R.string.ErrorSavingForm), 1);
        } catch (Exception e) {
            optimus.AddError("RefundEditFragment save", e.getMessage(), e);
        }
    }

    /**
     * The height is measured from the first cell at its natural size (measure with 0, 0 is
     * UNSPECIFIED). Up to `columns` items take one row. Above that, rows = items / columns
     * rounded up. Example: 4 images in 3 columns gives 2 rows, and 7 gives 3.
     */
    public void setGridViewHeightBasedOnChildren(GridView gridView, int columns) {
        try {
            // The grid must already have an `ImageAdapter`, as `bindPhotos` makes sure it does
            // before calling here.
            ImageAdapter listAdapter = (ImageAdapter) gridView.getAdapter();
            if (listAdapter == null) {
                return;
            }
            int items = listAdapter.getCount();
            int rows = 0;
            int totalHeight = 0;
            // With no documents, `ImageAdapter.getView(0)` still returns its inflated cell,
            // because its own catch logs the failed lookup. An empty grid therefore keeps one
            // cell's height.
            View listItem = listAdapter.getView(0, null, gridView);
            listItem.measure(0, 0);
            totalHeight = listItem.getMeasuredHeight();
            if (items > columns) {
                rows = (items + columns - 1) / columns;
                totalHeight *= rows;
            }

            ViewGroup.LayoutParams params = gridView.getLayoutParams();
            // The measured height in pixels is written straight into the layout params, replacing
            // the height the layout set.
            params.height = totalHeight;
            gridView.setLayoutParams(params);
        } catch (Exception e) {
            optimus.AddError("RefundEditFragment setGridViewHeightBasedOnChildren", e.getMessage(), e);
        }
    }

    /**
     * Its pages are the child views declared inside the ViewPager in the layout, not views built
     * from data. The count and each page are read from those children at call time.
     */
    private class viewPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            // Returns the existing child without adding it to the container, since it is already
            // there.
            return viewPager.getChildAt(position);
        }

        @Override
        public int getCount() {
            return viewPager.getChildCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because `instantiateItem` returns the page view itself.
            return view == object;
        }
    }

    /**
     * Warns, without blocking, when the typed price goes above the ceiling in the field's tag. It
     * waits 1.5 seconds after the last edit, and its second constructor argument is not used.
     */
    private class PriceTextWatcher implements TextWatcher {

        private EditText mEditText;
        /**
         * One pending check per watcher. Each edit replaces it.
         */
        private Timer timer = new Timer();

        public PriceTextWatcher(EditText editText, int quantity_or_price) {
            mEditText = editText;

        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // A cancelled `java.util.Timer` cannot schedule again, so every edit cancels the
            // pending check and starts a new timer. Only the last edit within 1.5 seconds is
            // checked.
            timer.cancel();
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // The tag is the ceiling set when a product is picked. 0 means no limit.
                        Double max_price = (Double) mEditText.getTag();
                        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                        // An empty field skips the check.
                        if (!TextUtils.isEmpty(mEditText.getText().toString()))
                            if (max_price > 0)
                                if (Double.parseDouble(mEditText.getText().toString()) > max_price)
                                    Notifications.showNotification(getActivity(), "", getString(R.string.refund_price_above_maximum), 2);
                    } catch (Exception e) {
                        optimus.AddError("RefundEditFragment PriceTextWatcher", e.getMessage(), e);
                    }
                }
            }, 1500);
        }
    }

    /**
     * Handles the quantity field of each list row. After 1.5 seconds without edits it writes the
     * new quantity into the matching entry, recomputes the total and stores both in the form. With
     * ordered products only, a quantity above `order_quantity` is refused with a message.
     */
    private class ProductTextWatcher implements TextWatcher {

        private EditText mEditText;
        /**
         * As in `PriceTextWatcher`, this timer is replaced on every edit.
         */
        private Timer timer = new Timer();

        public ProductTextWatcher(EditText editText, int quantity_or_price) {
            mEditText = editText;

        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            timer.cancel();
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The fragment may be detached by the time the timer fires, and then the
                    // update is dropped.
                    Activity activity = getActivity();
                    if (activity == null)
                        return;
                    // The update is posted to the UI thread because it changes `txb_total`.
                    activity.runOnUiThread(new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                // The row's holder, set on every bind in `Adapter.getView`, gives
                                // the current index into `products`, even for recycled rows.
                                ViewHolderCheckBoxTextBox vh = (ViewHolderCheckBoxTextBox) mEditText.getTag();
                                if (vh != null)
                                    if (!TextUtils.isEmpty(mEditText.getText().toString())) {
                                        // Example: `order_quantity` 4 and typed 6 shows the
                                        // message. The stored quantity stays as it was while the
                                        // field keeps showing 6 until the next bind.
                                        if (optimus.getUser_2().SHOW_ONLY_ORDERED_PRODUCTS && Double.parseDouble(mEditText.getText().toString()) > products.get(vh.position).get("order_quantity").asDouble()) {
                                            Notifications.showNotification(getActivity(), "", getString(R.string.msg_exceeds_max_quantity).replace("#MAX_QUANTITY#", products.get(vh.position).get("order_quantity").asText()), 2);
                                        } else {
                                            ((ObjectNode) products.get(vh.position)).put("quantity", Double.parseDouble(mEditText.getText().toString()));

                                            // The total is rebuilt over all entries, in the same
                                            // way as in `addProduct`.
                                            double total = 0;

                                            for (JsonNode prod : products)
                                                total += prod.get("price").asDouble() * prod.get("quantity").asDouble();

                                            // The total is shown and stored here, but `type_id`,
                                            // reference and note are not, unlike in `addProduct`.
                                            txb_total.setText(Double.toString(total));
                                            txb_total.setEnabled(false);

                                            ((ObjectNode) optimus.getForm().data).put("products", products);
                                            ((ObjectNode) optimus.getForm().data).put("total", Double.parseDouble(txb_total.getText().toString()));
                                        }
                                    }
                            } catch (Exception e) {
                                optimus.AddError("RefundEditFragment ProductTextWatcher", e.getMessage(), e);
                            }
                        }
                    });

                }
            }, 1500);
        }
    }

    /**
     * Lists the entries in `products`, one row each with name, code, barcode, an editable quantity
     * and a two-letter avatar. Long press removes an entry after confirmation.
     */
    private class Adapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context context;
        /**
         * Indices into `products` that are left out of the list. `getCount` and `getActualIndex`
         * both depend on it staying sorted, which the TreeSet keeps.
         */
        private SortedSet<Integer> mHiddenItems = new TreeSet<>();

        public Adapter(Context context) {

            this.context = context;
            mInflater = LayoutInflater.from(context);
        }


        @Override
        public final int getCount() {

            // Visible rows are all entries minus the hidden ones. Example: 5 products with 1
            // hidden gives 4 rows.
            return products.size() - mHiddenItems.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the product. The rows read `products` directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // From here on, `position` is an index into `products`, not a row number.
            position = getActualIndex(position);
            final ViewHolderCheckBoxTextBox holder;
            // Inflating a row also builds its holder, its quantity watcher and its long-press
            // listener. A recycled row keeps all three and only gets new data below.
            if (convertView == null) {
                convertView = (ViewGroup) mInflater.inflate(
                        R.layout.order_textbox, parent, false);
                holder = new ViewHolderCheckBoxTextBox();
                holder.lit_avatar = (TextView) convertView.findViewById(R.id.lit_avatar);
                holder.lit_sup_text = (TextView) convertView.findViewById(R.id.lit_sup_text);
                holder.lit_text = (TextView) convertView.findViewById(R.id.lit_text);
                holder.lit_sub_text = (TextView) convertView.findViewById(R.id.lit_sub_text);
                holder.txb_quantity = (EditText) convertView.findViewById(R.id.txb_item_1);

                ((EditText) convertView.findViewById(R.id.txb_item_1)).addTextChangedListener(
                        new ProductTextWatcher((EditText) convertView.findViewById(R.id.txb_item_1), 1));

                // Long Press Item Delete Listener
                convertView.setOnLongClickListener(new View.OnLongClickListener() {
                    // Asks for confirmation in a full-screen dialog. Only OK removes the entry,
                    // and the removal goes through `bindData`, which rebuilds the list.
                    @Override
                    public boolean onLongClick(final View v) {
                        try {
                            final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                            dialog.setContentView(R.layout.fragment_dialog_textfield);
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                            // The dialog cannot be dismissed by back or an outside tap, so the
                            // user has to choose OK or cancel.
                            dialog.setCancelable(false);
                            ((TextView) dialog.findViewById(R.id.title)).setText(R.string.requested_question);
                            ((TextView) dialog.findViewById(R.id.text)).setText(R.string.deny_item_confirmation);

                            dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View button) {
                                    // The row view holds the holder with the item position
                                    ViewHolderCheckBoxTextBox holder = (ViewHolderCheckBoxTextBox) v.getTag();
                                    // Uses the position from the row's most recent bind. The total
                                    // is then rebuilt over the remaining rows, and bindData shows it
                                    // and rebuilds the list adapter so rows match the shortened
                                    // array.
                                    products.remove(holder.position);
                                    double total = 0;
                                    for (JsonNode prod : products)
                                        total += prod.get("price").asDouble() * prod.get("quantity").asDouble();
                                    ((ObjectNode) optimus.getForm().data).put("total", total);
                                    RefundEditFragment.this.bindData();
                                    dialog.dismiss();
                                }
                            });

                            dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        } catch (Exception ignored) {
                        }
                        // Returning true consumes the long press, so no ordinary click follows it.
                        return true;
                    }
                });
                // Init
                convertView.setTag(holder);
            } else
                holder = (ViewHolderCheckBoxTextBox) convertView.getTag();

            try {
                // Refreshed on every bind, so the long-press handler and the quantity watcher of a
                // recycled row act on the entry now shown.
                holder.position = position;
                holder.txb_quantity.setTag(holder);
                String text = products.get(position).get("product_name").asText();
                holder.lit_text.setText(text);
                holder.lit_sub_text.setText(products.get(position).get("code").asText());
                holder.lit_sup_text.setText(products.get(position).get("barcode").asText());
                // Setting the text also fires this row's `ProductTextWatcher`, which 1.5 seconds
                // later writes the same quantity back and recomputes the total.
                holder.txb_quantity.setText(products.get(position).get("quantity").asText());
                // The avatar is the first two letters of the name. Example: "Milk" gives "Mi",
                // while a one-letter or empty name is used unchanged.
                String avatar = text.length() > 1 ? text.substring(0, 2) : text;
                holder.lit_avatar.setBackgroundResource(R.drawable.status_circle_blue);
                holder.lit_avatar.setText(avatar);
            } catch (Exception e) {
                optimus.AddError("RefundEditFragment", e.getMessage(), e);
            }

            return convertView;
        }

        /**
         * Maps a row number to an index in `products` by skipping hidden indices in ascending
         * order. Example: hidden {1, 3} and row 2 gives 1 ≤ 2 → 3, then 3 ≤ 3 → 4, so index 4.
         */
        private int getActualIndex(int position) {
            int actualIndex = position;
            // The loop can stop at the first hidden index above the running value, because the set
            // is sorted.
            for (int hiddenIndex : mHiddenItems) {
                if (hiddenIndex <= actualIndex)
                    actualIndex++;
                else
                    break;
            }
            return actualIndex;
        }
    }

    /**
     * Shows one grid cell per entry in `documents`. Click opens the image, and long press removes
     * it.
     */
    private class ImageAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context context;

        public ImageAdapter(Context context) {
            this.context = context;
            mInflater = LayoutInflater.from(context);
        }



        @Override
        public int getCount() {
            // Reads the fragment's current `documents` field, so the grid follows any list
            // assigned to it.
            return documents.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Every call inflates a new cell and ignores `convertView`, so no cell is recycled.
            View grid_item = mInflater.inflate(R.layout.grid_item_image, parent, false);
            try {
                // Documents that hold image bytes are loaded locally through Glide at 240 × 240
                // with `fitCenter`. The others are requested from `optimus.URL_Image` with their
                // `DocumentID` and `ItemID` and a height of 128.
                if (documents.get(position).image != null && documents.get(position).image.length > 0)
                    Glide.with(context).load(documents.get(position).image).apply(new RequestOptions().override(240, 240).fitCenter()).into((ImageView) grid_item.findViewById(R.id.img_image));
                else
                    data_fetcher.load_from_response(context, grid_item.findViewById(R.id.img_image), optimus.URL_Image + "GET?param={\"id\":" + documents.get(position).DocumentID + ",\"item_id\":" + documents.get(position).ItemID + ",\"option_id\":0,\"h\":128,\"w\":0,\"transparent\":true}");


                // The cell's position is kept in its content description, and both handlers parse
                // it back. Example: the third cell carries "2".
                grid_item.findViewById(R.id.img_image).setContentDescription(Integer.toString(position));
                grid_item.findViewById(R.id.img_image).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reads the position stored in the cell, not the `position` argument of
                        // `getView`.
                        int index = Integer.parseInt(view.getContentDescription().toString());

                        Bundle arguments = new Bundle();
                        // The viewer gets the document's `_id` and its bytes, or an empty array
                        // when it has none.
                        arguments.putLong("_id", documents.get(index)._id);
                        arguments.putByteArray("image", documents.get(index).image != null && documents.get(index).image.length > 0 ? documents.get(index).image : new byte[0]);

                        ImageFragment imageFragment = new ImageFragment();
                        imageFragment.setArguments(arguments);
                        imageFragment.show(getActivity().getSupportFragmentManager(), "imageFragment");
                    }
                });
                grid_item.findViewById(R.id.img_image).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Removes the document at once, without asking. When `documents` is the
                        // same list as the form's, the form loses it too, and `bindPhotos` then
                        // refreshes the grid and its height.
                        documents.remove(Integer.parseInt(view.getContentDescription().toString()));
                        bindPhotos();

                        return true;
                    }
                });
            } catch (Exception e) {
                optimus.AddError("RefundEditFragment getView", e.getMessage(), e);
            }

            return grid_item;
        }
    }
}
