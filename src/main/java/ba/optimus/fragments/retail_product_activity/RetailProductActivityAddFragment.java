/*
 * Runs a screen where the user ticks the products of a retail product activity during a visit,
 * attaches photos, and saves the result as a form. onViewCreated wires the buttons, the search box
 * and an RxBus listener. It then calls bind_data, which loads the product list and flags from
 * DL_RetailProductActivity and either reuses the current optimus form for option 91 or builds a
 * new one, and bindPhotos, which renders the attached documents. The products ArrayNode is the
 * shared state: the Adapter renders and toggles its "checked" flags, the search handler hides
 * rows, bus events append or check entries, and save validates it, can build an order from
 * unchecked items, and writes the form through DL_Forms.
 */
package ba.optimus.fragments.retail_product_activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ba.optimus.activities.orders.approvement.BarcodeActivity;
import ba.optimus.data.DL_Documents;
import ba.optimus.data.DL_Forms;
import ba.optimus.data.DL_Products;
import ba.optimus.data.DL_RetailProductActivity;
import ba.optimus.fragments.SearchProductFragment;
import ba.optimus.fragments.documents.ImageFragment;
import ba.optimus.fragments.visits.VisitInProgressFragment;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.MovableFloatingActionButton;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.ViewHolderCheckBoxTextBox;
import ba.optimus.helpers.glide.data_fetcher;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Document;
import ba.optimus.models.Form;
import ba.optimus.models.Order;
import ba.optimus.models.Product;

import br.com.zbra.androidlinq.Linq;

import ba.optimus.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class RetailProductActivityAddFragment extends BaseFragment {

    /**
     * Option code for this screen: bind_data reuses the current form only when its option_id
     * equals this value, and stamps it on any new form it creates.
     */
    int OptionID = 91;

    /**
     * Flags read from the activity's data JSON in bind_data; they stay false when the key is
     * absent. They decide the photo and search buttons' visibility and the checks save performs.
     */
    Boolean photo_mandatory=false;
    Boolean photo_mandatory_for_unavailable_product=false;
    Boolean add_product=false;
    Boolean create_order=false;

    Adapter adapter;
    
    /**
     * Live product entries, each an object with id, name, checked and optional flags such as
     * replacement_article, priority and added. bind_data replaces this reference, and the same
     * node is put into the form's data, so later edits to it reach the form data without copying.
     */
    public ArrayNode products = JsonNodeFactory.instance.arrayNode();
    
    /**
     * Key used by bind_data to read the activity record, and stored as item_id in a new form; it
     * stays 0 unless set before the view is created.
     */
    public long ID=0;
    String name = "";
    ListView list;

    /**
     * Position taken in onViewCreated as degrees times 1e7 truncated to a long, e.g. latitude
     * 43.8563 becomes 438563000; bind_data uses these values for a new form's start_location.
     */
    Long latitude;
    Long longitude;
    float accuracy;
    String provider;

    /**
     * Photos attached to the form; bindPhotos renders one card per entry and onActivityResult
     * appends to it.
     */
    ArrayList<Document> documents_array = new ArrayList<>();

    SearchView mSearchView;
    /**
     * Last search text, or null when the box is empty; compared against new text so the delayed
     * search runs only when the filter really changes.
     */
    String mCurFilter;
    
    public RetailProductActivityAddFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A camera capture writes to fileUri, so it is restored here in case the fragment is
        // recreated while the camera app is in front.
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            fileUri = savedInstanceState.getParcelable("fileUri");

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the pending camera output Uri across recreation; onActivityResult with request 100
        // reads it.
        outState.putParcelable("fileUri", fileUri);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The shared frame layout holds the banner, list, photo strip, search box and buttons that
        // onViewCreated looks up by id.
        return inflater.inflate(R.layout.frame_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Sets up the whole screen; every step sits in one try, so a failure anywhere is logged
        // and skips the remaining setup.
        super.onViewCreated(view, savedInstanceState);


        try {

            FragmentManager fm = getChildFragmentManager();
            // The tag lookup stops a second banner fragment from being added when the view is
            // rebuilt while the child manager still holds the first one.
            VisitInProgressFragment mVisitInProgressFragment = (VisitInProgressFragment) fm.findFragmentByTag("visitInProgressFragment");

            if (mVisitInProgressFragment == null) {

                mVisitInProgressFragment = new VisitInProgressFragment();

                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.banner, mVisitInProgressFragment, "visitInProgressFragment");
                ft.commit();
                // Runs the add at once so the banner is attached before the rest of setup
                // continues.
                fm.executePendingTransactions();
            }

            ((TextView) getView().findViewById(R.id.heading_title)).setText(R.string.retailProduct);

            list = (ListView) getView().findViewById(R.id.list);
            GridView media_list = (GridView) getView().findViewById(R.id.media_list);

            // This screen has no next step; leaving is done through back, which leads to save.
            getView().findViewById(R.id.btn_next).setEnabled(false);

            getView().findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
            // Back does not leave directly: it shows a dialog whose OK calls save, and save pops
            // the back stack itself only after a successful write.
            getView().findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final Dialog mDialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                    mDialog.setContentView(R.layout.dialog_title);
                    mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                    // Not cancelable, so the dialog can only be closed through OK or Cancel.
                    mDialog.setCancelable(false);
                    ((TextView) mDialog.findViewById(R.id.title)).setText(R.string.alert);
                    ((TextView) mDialog.findViewById(R.id.text)).setText(R.string.alert_save_form);
                    mDialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            try {
                                // save reports its own validation failures by notification and
                                // returns, so the dialog is dismissed after save whether or not
                                // the form was written.
                                save();
                                mDialog.dismiss();
                            } catch (Exception e) {
                                optimus.AddError("RetailProductActivityAddFragment btn_ok onClick", e.getMessage(), e);
                            }
                        }
                    });
                    mDialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            mDialog.dismiss();
                        }
                    });

                    mDialog.show();
                }
            });
            getView().findViewById(R.id.btn_add).setVisibility(View.VISIBLE);
            ((MovableFloatingActionButton) getView().findViewById(R.id.btn_add)).setSize(0);
            // Opens the barcode scanner; a scan comes back as a PRODUCT_SCANNED event on the RxBus
            // subscription set up below.
            getView().findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {

                        Intent mIntent = new Intent(getActivity(), BarcodeActivity.class);
                        startActivity(mIntent);

                    } catch (Exception ignored) {

                    }
                }
            });
            // photo source picker
            getView().findViewById(R.id.photo_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        
                        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        dialog.setContentView(R.layout.source_picker);

                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                        dialog.setCancelable(true);

                        // A user flag hides the gallery option, leaving the camera as the only
                        // source.
                        if (optimus.getUser_2().GALLERY_PHOTO_FORBIDDEN) {
                            dialog.findViewById(R.id.btn_gallery_source).setVisibility(View.GONE);
                        }

                        dialog.findViewById(R.id.btn_gallery_source).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Intent mPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                // Request code 200 is matched in onActivityResult, which takes the
                                // picked image from the result intent's data.
                                startActivityForResult(mPhoto, 200);

                                dialog.dismiss();
                            }
                        });
                        dialog.findViewById(R.id.btn_camera_source).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // The output Uri is kept in a field because the camera result
                                // intent is not read for the image; request 100 builds the
                                // document from this Uri.
                                fileUri = Common.getOutputMediaFileUri(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                                startActivityForResult(intent, 100);

                                dialog.dismiss();
                            }
                        });
                        dialog.show();

                        
                    } catch (Exception ignored) {

                    }

                }
            });

            getView().findViewById(R.id.product_search).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    
                    try{
                        
                        // The search dialog is expected to post NEW_PRODUCT_ADDED on the RxBus
                        // when a product is chosen; the subscription below appends it.
                        SearchProductFragment mSearchProductFragment = SearchProductFragment.newInstance();
                        mSearchProductFragment.show(getActivity().getSupportFragmentManager(), "searchProductFragment");
                        
                    }catch (Exception ignored){

                    }
                    
                }
            });

            Long dt = System.currentTimeMillis();

            // The same location is read four times; the resulting values feed start_location when
            // bind_data creates a new form.
            latitude = (long) (optimus.get_current_location().getLatitude() * 1e7);
            longitude = (long) (optimus.get_current_location().getLongitude() * 1e7);
            accuracy = optimus.get_current_location().getAccuracy();
            provider = optimus.get_current_location().getProvider();

            mSearchView = (SearchView) getView().findViewById(R.id.search_product);
            mSearchView.setVisibility(View.VISIBLE);
            mSearchView.setIconified(false);
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {

                    mSearchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // An empty query becomes null, so clearing the box counts as one state no
                    // matter how it was cleared.
                    String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                    if (mCurFilter == null && newFilter == null) {
                        return true;
                    }
                    if (mCurFilter != null && mCurFilter.equals(newFilter)) {
                        return true;
                    }
                    mCurFilter = newFilter;

                    // Debounce: each change drops any pending search and schedules a new one 500
                    // ms later, so typing "abc" quickly runs one search for "abc" rather than
                    // three.
                    handler.removeMessages(TRIGGER_SEARCH);
                    handler.sendEmptyMessageDelayed(TRIGGER_SEARCH, 500);
                    return true;
                }
            });

            mSearchView.clearFocus();


            // bind_data must run before the RxBus subscription and any search, because it creates
            // the adapter those paths notify.
            bind_data();
            bindPhotos();

            
            // Handles product events for as long as the fragment is subscribed; each branch edits
            // products, writes the array back into the current form's data and stores the form,
            // then refreshes the list.
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object event) throws Exception {

                    try {
                        // The message is compared by reference with the literal, so this branch
                        // runs only when the sender used that same string instance.
                        if(((EventData)event).message == "NEW_PRODUCT_ADDED"){

                            JsonNode new_product = ((EventData)event).node;

                            ((ObjectNode)new_product).put("sales", true);
                            ((ObjectNode)new_product).put("replacement_article", false);
                            ((ObjectNode)new_product).put("checked", true);
                            ((ObjectNode)new_product).put("added", true);
                            products.add(new_product);

                            ((ObjectNode) optimus.getForm().data).put("products", products);
                            optimus.setForm(optimus.getForm());

                            adapter.notifyDataSetChanged();
                        }
                        if(((EventData)event).message == "PRODUCT_SCANNED"){
                            JsonNode item = ((EventData)event).node;
                            // A null node means the scanned barcode matched no product, so the
                            // user is told and nothing changes.
                            if(item == null){

                                Notifications.showNotification(getContext(),"",  getString(R.string.nofitySearchBarcode), 2);
                                return;

                            }else{

                                Product barcode_product = DL_Products.GET(item.get("ProductID").asLong());

                                if(barcode_product == null)
                                    return;

                                Boolean found = false;
                                // Matches the scan by product id; an existing entry is only
                                // ticked, so scanning the same product twice never adds a
                                // duplicate row.
                                for(JsonNode template_product : products){

                                    if(template_product.get("id").asLong() == barcode_product.ProductID){
                                        found = true;
                                        ((ObjectNode)template_product).put("checked", true);
                                        break;
                                    }
                                }
                                if(!found){

                                    // A scanned product not in the template gets the same flags as
                                    // one added from search.
                                    ObjectNode new_product = JsonNodeFactory.instance.objectNode();

                                    new_product.put("id", barcode_product.ProductID);
                                    new_product.put("name", barcode_product.Name);
                                    new_product.put("sales", true);
                                    new_product.put("replacement_article", false);
                                    new_product.put("checked", true);
                                    new_product.put("added", true);

                                    products.add(new_product);
                                }

                                ((ObjectNode) optimus.getForm().data).put("products", products);
                                optimus.setForm(optimus.getForm());

                                adapter.notifyDataSetChanged();
                            }
                        }
                    }catch (Exception e) {
                        optimus.AddError("RetailProductActivityAddFragment onReceive", e.getMessage(), e);
                    }
                }
            });

        } catch (Exception e) {
            optimus.AddError("RetailProductActivityAddFragment onViewCreated", e.getMessage(), e);
        }
    }

    @Override
    public void onDestroy() {
        // Runs after the base teardown; the check is skipped when products is empty, which is the
        // state save leaves after a successful write.
        super.onDestroy();

        try {

            if (products.size() > 0)
                Common.check_section_is_for_close(getActivity(), this);

        } catch (Exception e) {
            optimus.AddError("RetailProductActivityAddFragment onDestroy", e.getMessage(), e);
        }
    }

    /**
     * Validates the ticked products and photos, writes the end location, note and photo ids into
     * the current form, and saves it; each failed check shows a notification and returns with
     * nothing written.
     */
    public void save() {
        try {

            // An empty list includes the state after a previous successful save, which clears
            // products.
            if (products == null || products.size() == 0) {

                Notifications.showNotification(getActivity(), "", getString(R.string.alert_select_sub_item), 2);
                
                return;

            } else {

                if(photo_mandatory && documents_array.size() == 0){
                    Notifications.showNotification(getActivity(), "", getString(R.string.alert_photo_mandatory), 2);
                    return;
                }

                // Counts unticked products, e.g. 5 entries with 3 ticked gives 2; the entries need
                // a "checked" field, which bind_data, the bus handler and the adapter set.
                int products_for_filter = Linq.stream(products).where(item -> !item.get("checked").asBoolean()).count();

                // IF ANY PRODUCT IS NOT CHECKED PHOTOS ARE MANDATORY
                if(photo_mandatory_for_unavailable_product && documents_array.size() == 0 && products_for_filter > 0){
                    Notifications.showNotification(getActivity(), "", getString(R.string.alert_photo_mandatory), 2);
                    return;
                }

                // IF FORM HAS CREATE ORDER, NOT CHECKED ITEMS GO INTO A NEW ORDER
                if(create_order){
                    
                    // The order is built from the visit's client, delivery place and item/option
                    // ids plus the current user and account, and receives one line per unticked
                    // product.
                    Order empty_order = new Order();

                    empty_order.client = optimus.getVisit().client;
                    empty_order.delivery_place = optimus.getVisit().delivery_place;

                    empty_order.ItemID = optimus.getVisit().ItemID;
                    empty_order.OptionID = optimus.getVisit().OptionID;

                    empty_order.UserID = optimus.getUser_2().id;
                    empty_order.AccountID = optimus.getUser_2().account_id;

                    empty_order.items = new ArrayList<>();
                    
                    // Ticked products are skipped, so with 2 of 5 unticked the order gets 2 lines,
                    // each with quantity 1, zero discounts and the product's wholesale price.
                    for(int counter=0; counter<products.size(); counter++){

                        if(products.get(counter).get("checked").asBoolean())
                            continue;

                        // The full product record supplies ProductID and PriceList.Price_WS.
                        Product item = DL_Products.Get(products.get(counter).get("id").asLong());
                        ObjectNode new_item = optimus.mapperTemp.createObjectNode();

                        new_item.put("ProductID", item.ProductID);
                        new_item.put("Quantity", 1);
                        new_item.put("UserDiscountPercentage", 0);
                        new_item.put("ClientDiscountPercentage", 0);
                        new_item.put("Price_WS", item.PriceList.Price_WS);
                        new_item.put("Note", "");
                        new_item.put("custom", false);

                        empty_order.addItem(new_item);
                    }

                    // SET ORDER FORM WITH NEW ITEMS
                    optimus.setOrder(empty_order);
                }
                
                // UPDATE LATITUDE AND LONGITUDE
                ObjectNode _location = JsonNodeFactory.instance.objectNode();

                // Location is read fresh at save time, unlike start_location, which holds the
                // position from when the screen opened.
                _location.put("dt", System.currentTimeMillis());
                _location.put("latitude", (long) (optimus.get_current_location().getLatitude() * 1e7));
                _location.put("longitude", (long) (optimus.get_current_location().getLongitude() * 1e7));
                _location.put("accuracy", optimus.get_current_location().getAccuracy());
                _location.put("provider", optimus.get_current_location().getProvider());

                ((ObjectNode) optimus.getForm().data).put("end_location", _location);
                ((ObjectNode) optimus.getForm().data).put("note", ((EditText) getView().findViewById(R.id.note)).getText().toString());

                // CREATE ARRAY OF DOCUMENT UIDS
                ArrayNode documents = JsonNodeFactory.instance.arrayNode();
                // Only the uids of the attached documents are stored in the form data, in the same
                // order as documents_array.
                for (Document document : documents_array)
                    documents.add(document.uid);

                ((ObjectNode) optimus.getForm().data).put("documents", documents);

                // A result above 0 counts as saved; anything else leaves the form, visit and
                // products untouched and shows the not-saved notice.
                if (DL_Forms.AddOrUpdate(optimus.getForm()) > 0) {

                    Notifications.showNotification(getActivity(), "", getString(R.string.note_task_saved), 0);

                    // After saving, the visit is locked and the current form cleared; emptying
                    // products makes onDestroy skip its section check.
                    optimus.getVisit().Locked = true;
                    optimus.setVisit(optimus.getVisit());
                    optimus.setForm(null);
                    products.removeAll();

                    // popBackStackImmediate leaves the screen at once, so nothing after this
                    // should touch the view.
                    getActivity().getSupportFragmentManager().popBackStackImmediate();

                } else
                    Notifications.showNotification(getActivity(), "", getString(R.string.note_task_note_saved), 1);


            }
        } catch (Exception e) {
            optimus.AddError("RetailProductActivityAddFragment save", e.getMessage(), e);
        }
    }

    /**
     * Loads the activity's template and either resumes the current form or starts a new one, then
     * creates the adapter. It returns early with no adapter when there is no visit.
     */
    private void bind_data() {
        try {
            
            if (optimus.getVisit() == null)
                return;

            // The cursor holds the activity's name, select_all flag and a data JSON with the
            // product list and option flags.
            Cursor c = DL_RetailProductActivity.GET(ID);

            Boolean select_all = false;

            if (c != null && c.moveToFirst()) {

                name = c.getString(c.getColumnIndex("name"));

                // select_all is stored as an integer; any value above 0 starts every product
                // ticked, otherwise every product starts unticked.
                select_all = c.getInt(c.getColumnIndex("select_all")) > 0;

                ((TextView) getView().findViewById(R.id.title)).setText(name);

                JsonNode data = optimus.mapperTemp.readTree(c.getString(c.getColumnIndex("data")));
                // Replaces the products field with the template's array; if the form check below
                // matches, it is replaced again by the form's array.
                products = (ArrayNode) data.get("products");

                for(JsonNode product : products)
                    ((ObjectNode)product).put("checked", select_all);

                // SET PARAMETARS FROM DATA
                if(data.has("photo_mandatory")){
                    // Each flag is changed only when its key exists, so a missing key keeps the
                    // false default.
                    photo_mandatory = data.get("photo_mandatory").asBoolean();
                }
                if(data.has("add_product")){
                    add_product = data.get("add_product").asBoolean();
                }
                if(data.has("photo_mandatory_for_unavailable_product")){
                    photo_mandatory_for_unavailable_product = data.get("photo_mandatory_for_unavailable_product").asBoolean();
                }
                if(data.has("create_order")){
                    create_order = data.get("create_order").asBoolean();
                }

                // SET FRAGMENT PARAMETARS
                if(photo_mandatory || photo_mandatory_for_unavailable_product)
                    getView().findViewById(R.id.photo_add).setVisibility(View.VISIBLE);
                else
                    getView().findViewById(R.id.photo_add).setVisibility(View.GONE);

                if (add_product)
                    getView().findViewById(R.id.product_search).setVisibility(View.VISIBLE);
                else
                    getView().findViewById(R.id.product_search).setVisibility(View.GONE);
                
                
            }

            if (c != null)
                c.close();

            // A current form for this option is treated as an unfinished entry: its products, with
            // their ticks, and its documents replace the template values just loaded.
            if(optimus.getForm() != null && optimus.getForm().option_id == OptionID) {

                products = (ArrayNode) optimus.getForm().data.get("products");
                documents_array = optimus.getForm().documents;

            }else {

                // --CREATE NEW FORM------------------------------------------------------------------
                ObjectNode params = JsonNodeFactory.instance.objectNode();

                // id 0 and form_id 0 mark a form not yet stored; object and client fields fall
                // back to 0 and "" when the visit has no delivery place or client.
                params.put("id", 0);
                params.put("item_id", ID);
                params.put("item_name", name);
                params.put("option_id", 18);
                params.put("object_id", optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.DeliveryPlaceID : 0L);
                params.put("object_name", optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.Name : "");
                params.put("client_name", optimus.getVisit().client != null ? optimus.getVisit().client.Name : "");
                params.put("client_id", optimus.getVisit().client != null ? optimus.getVisit().client.ClientID : 0L);
                // These fields are raw degrees as doubles, while start_location below holds the
                // values scaled by 1e7 taken in onViewCreated.
                params.put("form_latitude", optimus.get_current_location().getLatitude());
                params.put("form_longitude", optimus.get_current_location().getLongitude());
                params.put("form_accuracy", optimus.get_current_location().getAccuracy());
                params.put("products", products);

                Long dt = System.currentTimeMillis();

                ObjectNode _location = JsonNodeFactory.instance.objectNode();
                _location.put("dt", dt);
                _location.put("latitude", latitude);
                _location.put("longitude", longitude);
                _location.put("accuracy", accuracy);
                _location.put("provider", provider);

                params.put("start_location", _location);
                // products is put twice under the same key; the second put replaces the first with
                // the same array.
                params.put("products", products);

                Form form = new Form();

                form.account_id = optimus.getUser_2().account_id;
                form.active = true;
                form.data = params;
                form.doe = System.currentTimeMillis();
                form.form_id = 0L;
                form.option_id = OptionID;
                form.for_option_id = optimus.getVisit().OptionID;
                form.for_item_id = optimus.getVisit().ItemID;
                form.user_id = optimus.getUser_2().id;
                form.sync = false;
                // The form gets the documents_array list itself, so photos added to that list also
                // show in form.documents.
                form.documents = documents_array;

                optimus.setForm(form);

            }

            // A new adapter is made on every call; it reads the products field when drawing, so
            // later replacements of products are seen on the next refresh.
            adapter = new Adapter(getActivity());
            list.setAdapter(adapter);

        } catch (Exception e) {
            optimus.AddError("RetailProductActivityAddFragment bind_data", e.getMessage(), e);

        }

    }

    /**
     * Renders products as checkable rows and supports hiding rows by index for the search filter;
     * hidden indices are kept sorted so visible positions can be mapped back.
     */
    private class Adapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private Context context;

        public Adapter(Context context) {
            this.context = context;
            this.mInflater = LayoutInflater.from(context);
        }

        /**
         * Indices into products, not visible positions; the TreeSet keeps them ascending and
         * unique, which getActualIndex needs.
         */
        private SortedSet<Integer> mHiddenItems = new TreeSet<Integer>();

        public final void hideItem(int i) {
            // Each call refreshes the list; the search handler may call it once per hidden
            // product.
            mHiddenItems.add(i);
            notifyDataSetChanged();
        }

        @Override
        public final int getCount() {
            // Visible count, e.g. 5 products with 2 hidden gives 3; this holds only while every
            // hidden index is within products.
            return products.size()-mHiddenItems.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position, not the product; callers map it to products through
            // getActualIndex.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewg) {

            // Maps the visible row to the products index before any data is read, so the listeners
            // act on the right entry when rows are hidden.
            final int pos = getActualIndex(position);

            if (view == null) {
                // Listeners are attached once per inflated row and read the current index from
                // tags that are updated on every bind, so a recycled row toggles whichever product
                // it now shows.
                view = mInflater.inflate(R.layout.list_item_check, viewg, false);
                final ViewHolderCheckBoxTextBox holder = new ViewHolderCheckBoxTextBox();

                holder.lit_text = (TextView) view.findViewById(R.id.lit_text);
                holder.check_box = (CheckBox) view.findViewById(R.id.check_box);
                holder.lit_sub_text = (TextView) view.findViewById(R.id.lit_sub_text);
                holder.lit_sup_text = (TextView) view.findViewById(R.id.lit_sup_text);

                view.findViewById(R.id.check_box).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        try {
                            // The check box's tag holds the products index set during binding; the
                            // new state is the stored flag flipped, not the widget's own state.
                            Boolean is_checked = !products.get((int)view.getTag()).get("checked").asBoolean();
                            holder.check_box.setChecked(is_checked);
                            ((ObjectNode)products.get((int)view.getTag())).put("checked", is_checked);
                        }catch (Exception e){
                            optimus.AddError("RetailProductActivityAddFragment Adapter", e.getMessage(), e);
                        }
                    }
                });

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        try {
                            // The row's tag is the holder, whose position is refreshed on every
                            // bind, so tapping anywhere on the row toggles the same flag as the
                            // box.
                            Boolean is_checked = !products.get(((ViewHolderCheckBoxTextBox)view.getTag()).position).get("checked").asBoolean();
                            holder.check_box.setChecked(is_checked);
                            ((ObjectNode)products.get(((ViewHolderCheckBoxTextBox)view.getTag()).position)).put("checked", is_checked);
                        }catch (Exception e){
                            optimus.AddError("RetailProductActivityAddFragment Adapter", e.getMessage(), e);
                        }

                    }
                });

                view.setTag(holder);
            }

            final ViewHolderCheckBoxTextBox holder = (ViewHolderCheckBoxTextBox) view.getTag();

            try {

                // Both tags must be set on every bind, including recycled rows, or taps would
                // toggle the product the row showed before.
                holder.position = pos;
                holder.check_box.setTag(pos);

                String name = products.get(pos).get("name").asText();

                holder.lit_text.setText(name);
                holder.check_box.setChecked(products.get(pos).get("checked").asBoolean());
                
                // Reads replacement_article without checking it exists; entries from the template
                // or the bus are expected to carry it.
                if(products.get(pos).get("replacement_article").asBoolean())
                    holder.lit_sub_text.setText(getString(R.string.replacement_article));
                else
                    holder.lit_sub_text.setText("");

                // Priority is shown only when present and above 0, e.g. 2 shows the priority label
                // followed by ": 2".
                if(products.get(pos).has("priority") && products.get(pos).get("priority").asInt() > 0)
                    holder.lit_sup_text.setText(getString(R.string.priority) + ": " + products.get(pos).get("priority").asInt());
                else
                    holder.lit_sup_text.setText("");


                // Products added from search or by scan use the primary colour; template products
                // use the not-sold colour.
                if(products.get(pos).has("added") && products.get(pos).get("added").asBoolean())
                    holder.lit_text.setTextColor(ContextCompat.getColor(context, R.color.primarycolor));
                else
                    holder.lit_text.setTextColor(ContextCompat.getColor(context, R.color.product_not_sold));
                
            } catch (Exception e) {
                optimus.AddError("RetailProductActivityAddFragment Adapter", e.getMessage(), e);
            }

            return view;
        }

        // maps a visible position to its index in products, skipping hidden items
        private int getActualIndex(int position) {

            // Walks the hidden indices in ascending order and shifts past each one at or below the
            // running index. Example: hidden {1,3}, position 2 starts at 2; 1 ≤ 2 gives 3; 3 ≤ 3
            // gives 4; the set is spent, so 4 is returned, and positions 0, 1, 2 map to 0, 2, 4.
            int mActualIndex = position;
            Iterator<Integer> mIt = mHiddenItems.iterator();
            while (mIt.hasNext() && mIt.next() <= mActualIndex)
                mActualIndex++;
            return mActualIndex;
        }

        public final void clearHiddenItems() {
            // Shows every product again; the search handler calls this before hiding again, so
            // hidden indices never build up across searches.
            mHiddenItems.clear();
            notifyDataSetChanged();
        }

    }

    /**
     * Output Uri for a camera capture; set when the camera is launched, saved in
     * onSaveInstanceState and read by onActivityResult for request 100.
     */
    Uri fileUri;
                    
    /**
     * Rebuilds the photo strip from documents_array: it clears the container and adds one card per
     * document, so calling it again after any change keeps the strip in step with the list.
     */
    private void bindPhotos() {

        try {

            LayoutInflater inflator = LayoutInflater.from(getActivity());
            LinearLayout media_container = (LinearLayout) getView().findViewById(R.id.container);
            media_container.removeAllViews();

            for (int i=0; i<documents_array.size(); i++) {

                Document doc = documents_array.get(i);

                View v = inflator.inflate(R.layout.card_photo, media_container,false);

                try {

                    // A document with image bytes is drawn directly, scaled to fit 240 by 240; one
                    // without bytes is loaded from the image service by DocumentID and ItemID.
                    if(doc.image != null && doc.image.length > 0){

                        // IMAGE IS IN THE RECORD AND NO NEED TO BE DOWNLOAD FROM SERVER
                        Glide
                                .with(getContext())
                                .load(doc.image)
                                .apply(new RequestOptions().override(240, 240).fitCenter())
                                .into((ImageView) v.findViewById(R.id.image));

                    } else {

                        // IMAGE NEED TO BE DOWNLOAD FROM SERVER
                        data_fetcher.load_from_response(
                                getContext(),
                                v.findViewById(R.id.image),
                                optimus.URL_Image + "GET?param={\"id\":" + doc.DocumentID + ",\"item_id\":" + doc.ItemID + ",\"option_id\":0,\"h\":128,\"w\":0,\"transparent\":true}");

                    }
                    
                    // The card's index is kept in the content description so the listeners can
                    // find their document; the indices stay right because every removal rebuilds
                    // all cards.
                    v.findViewById(R.id.image).setContentDescription(Integer.toString(i));
                    v.findViewById(R.id.image).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            int index = Integer.parseInt(view.getContentDescription().toString());

                            Bundle args = new Bundle();
                            args.putLong("_id", documents_array.get(index)._id);
                            // ImageFragment gets an empty byte array when the document has no
                            // image, so it always receives a non-null array.
                            args.putByteArray("image", documents_array.get(index).image != null && documents_array.get(index).image.length > 0 ? documents_array.get(index).image : new byte[0]);

                            ImageFragment fragment = new ImageFragment();
                            fragment.setArguments(args);
                            fragment.show(getActivity().getSupportFragmentManager(), "imageFragment");
                        }
                    });

                    v.findViewById(R.id.image).setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {

                            int index = Integer.parseInt(v.getContentDescription().toString());

                            // A long press removes the document from documents_array and rebuilds,
                            // so the remaining cards get new indices; the form's documents are not
                            // written again here.
                            documents_array.remove(index);

                            bindPhotos();

                            return true;
                        }
                    });

                    media_container.addView(v);

                } catch (Exception e) {
                    // The inner catch logs a failure for one card and moves on, so a bad document
                    // drops only its own card.
                    optimus.AddError("RetailProductActivityAddFragment bindPhoto", e.getMessage(), e);
                }

            }

        } catch (Exception e) {
            optimus.AddError("RetailProductActivityAddFragment bindPhotos", e.getMessage(), e);
        }
    }
    
    /**
     * Message code for the delayed search; only this code is handled and other messages are
     * ignored.
     */
    private static final int TRIGGER_SEARCH = 1;
    private Handler handler = new Handler() {

        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TRIGGER_SEARCH:
                    try {

                        // A filter needs at least 2 characters: "a" shows every product, while
                        // "ab" hides each product whose name does not contain "AB" in upper case.
                        if (mCurFilter != null && mCurFilter.length() > 1) {

                            // Clearing first makes each search start from the full list, so a
                            // narrower or wider filter gives the same result.
                            adapter.clearHiddenItems();
                            for(int i=0; i<products.size(); i++){

                                if(!products.get(i).get("name").asText().toUpperCase().contains(mCurFilter.toUpperCase()))
                                    adapter.hideItem(i);
                            }
                            
                        } else {

                            adapter.clearHiddenItems();
                        }

                        break;
                    } catch (Exception e) {
                        optimus.AddError("RetailProductActivityAddFragment TRIGGER_SEARCH", e.getMessage(), e);
                    }
            }
        }
    };

    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {

            if (requestCode == 100) {

                if (resultCode == Activity.RESULT_OK) {
                    
                    // The capture is read from fileUri rather than the result intent; without a
                    // visit the second and third arguments are -1, and the fourth argument is 1
                    // here and 2 for a gallery pick.
                    Document doc = DL_Documents.create_document_from_media(fileUri, optimus.getVisit() != null ? 9 : -1, optimus.getVisit() != null ? optimus.getVisit().VisitID : -1, 1, 1, 192, "");

                    // A null document is skipped, but the form is still written and the photos
                    // redrawn.
                    if (doc != null) {
                        documents_array.add(doc);
                    }

                    // Stores the list on the current form; getForm must be non-null here, or the
                    // exception is logged and the photo is not shown.
                    optimus.getForm().documents = documents_array;
                    optimus.setForm(optimus.getForm());

                    bindPhotos();
                    
                }
            }
            
            if (requestCode == 200) {

                if (resultCode == Activity.RESULT_OK) {

                    // For a gallery pick the image Uri comes from the result intent's data.
                    Document doc = DL_Documents.create_document_from_media(data.getData(),  optimus.getVisit() != null ? 9 : -1, optimus.getVisit() != null ? optimus.getVisit().VisitID : -1, 2, 1, 192, "");

                    if (doc != null) {
                        documents_array.add(doc);
                    }

                    optimus.getForm().documents = documents_array;
                    optimus.setForm(optimus.getForm());

                    bindPhotos();

                }
            }
            
        } catch (Exception e) {
            optimus.AddError("RetailProductActivityAddFragment onActivityResult", e.getMessage(), e);
        }
    }

}
