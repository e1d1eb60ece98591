/*
 * Runs a full-screen dialog for entering a line-of-credit record, built from product rows, during
 * the active visit. All form state lives in the shared object returned by optimus.getForm(). Each
 * handler edits its JSON data and stores it back with optimus.setForm. Setup wires the views and
 * fills the category and record-type spinners, then opens the visit editor if no visit exists. It
 * then restores or creates the form and loads the products of the selected category. Adding a row
 * merges quantities and recomputes the total, and camera or gallery photos become Document
 * entries. save checks the inputs, persists the form through DL_Forms, locks the visit and pops
 * the back stack.
 */
package ba.optimus.fragments.records.line_of_credit_by_product;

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

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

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
import java.util.TreeSet;

public class LineOfCreditByProductEditFragment extends BaseDialogFragment {

    /**
     * View references and adapters are looked up once in onViewCreated. Every other method assumes
     * they are non-null, so none of them should run before that lookup.
     */
    ViewPager viewPager; viewPagerAdapter pager_adapter;  ListView list; GridView grid_images; Adapter mAdapter;
    EditText txb_total, txb_brand_total; EditText txb_reference, txb_note; EditText txb_quantity;
    SearchableSpinner sp_record_type; SearchableSpinnerAdapter adapter_record_type;
    ArrayList<SpinnerItem> record_type_items = new ArrayList<>();
    SearchableSpinner sp_product_category; SearchableSpinnerAdapter adapter_product_category;
    ArrayList<SpinnerItem> product_category_items = new ArrayList<>();
    SearchableSpinner sp_products; SearchableSpinnerAdapter adapter_products;
    ArrayList<SpinnerItem> product_items = new ArrayList<>();
    /**
     * fileUri holds the camera output target between launching the camera and onActivityResult.
     * documents is the photo list that ImageAdapter shows, and bindData or onActivityResult also
     * assign it to the form's documents.
     */
    EditText txb_price; Uri fileUri; ArrayList<Document> documents = new ArrayList<>();
    /**
     * Each element is a product row with product_id, product_name, code, barcode, price, quantity
     * and max_price_exceeded. bindData either puts this node into new form data or replaces it
     * with the form's own "products" node. Through Jackson's put, the form data then holds this
     * same ArrayNode, so editing a row here edits the form directly.
     */
    public ArrayNode products = JsonNodeFactory.instance.arrayNode();
    /**
     * Matched against form.option_id in bindData to decide whether the stored form belongs to this
     * screen. Added to 100 it gives 182, the option passed when photos are turned into documents.
     */
    private int OptionID = 82;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the app's dialog theme so the fragment shows as a styled full-window dialog
        // instead of the default framed one.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppThemeDialogFragment);
        // Restores the camera target Uri, because the fragment can be recreated while the camera
        // activity is in front. Without it, the result for request 100 would reach
        // create_document_from_media with a null Uri.
        if (savedInstanceState != null)
            fileUri = savedInstanceState.getParcelable("fileUri");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved here so the matching read in onCreate can recover the pending camera Uri.
        outState.putParcelable("fileUri", fileUri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.line_of_credit_by_product_create, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            // The visit banner is hosted in this fragment's child manager under a fixed tag. An
            // existing instance is reused after recreation, so a second banner is never added.
            final FragmentManager fragment_manager= getChildFragmentManager();
            VisitInProgressFragment fragment_visit = (VisitInProgressFragment) fragment_manager.findFragmentByTag("visitInProgressFragment");
            if (fragment_visit == null) {
                fragment_visit = new VisitInProgressFragment();
                final FragmentTransaction ft = fragment_manager.beginTransaction();
                ft.add(R.id.fl_fragment, fragment_visit, "visitInProgressFragment");
                ft.commit();
                // Runs the add at once so the banner fragment is attached before the rest of setup
                // continues.
                fragment_manager.executePendingTransactions();
            }
            ((TextView)getView().findViewById(R.id.txb_title)).setText(getString(R.string.line_of_credit)+" / "+ getString(R.string.products));
            getView().findViewById(R.id.txb_location).setVisibility(View.GONE);
            pager_adapter = new viewPagerAdapter();
            viewPager = (ViewPager) getView().findViewById(R.id.pageview);
            // The adapter hands back the layout's own child views instead of creating pages. A
            // high offscreen limit keeps those pages attached rather than having the pager remove
            // them.
            viewPager.setOffscreenPageLimit(7);
            viewPager.setAdapter(pager_adapter);
            WormDotsIndicator dotsIndicator = (WormDotsIndicator) getView().findViewById(R.id.springDotsIndicator);
            dotsIndicator.setViewPager(viewPager);
            list = (ListView) getView().findViewById(R.id.list);
            grid_images = (GridView) getView().findViewById(R.id.grid_images);
            txb_total = (EditText) getView().findViewById(R.id.txb_total);
            txb_brand_total = (EditText) getView().findViewById(R.id.txb_brand_total);
            txb_reference = (EditText) getView().findViewById(R.id.txb_reference);
            txb_note = (EditText) getView().findViewById(R.id.txb_note);
            txb_quantity = (EditText) getView().findViewById(R.id.txb_quantity);
            txb_price = (EditText) getView().findViewById(R.id.txb_price);

            sp_record_type = (SearchableSpinner) getView().findViewById(R.id.sp_record_type);
            sp_record_type.setTitle(getString(R.string.record_type));
            sp_product_category = (SearchableSpinner) getView().findViewById(R.id.sp_product_category);
            sp_product_category.setTitle(getString(R.string.category));
            sp_products = (SearchableSpinner) getView().findViewById(R.id.sp_products);
            sp_products.setTitle(getString(R.string.product));
            product_category_items = new ArrayList<>();
            // The "-" entry with id 0 always sits at index 0. save treats id 0 as "no category"
            // when the user setting requires one.
            product_category_items.add(new SpinnerItem(0L,"-",""));
            // The empty string is passed to DL_Products.GET_Parent_Categories as is. Each returned
            // row becomes a SpinnerItem built from category_id, name and code.
            Cursor cat_cursor =  DL_Products.GET_Parent_Categories("");
            while (cat_cursor.moveToNext())  product_category_items.add(new SpinnerItem(cat_cursor.getLong(cat_cursor.getColumnIndex("category_id")),cat_cursor.getString(cat_cursor.getColumnIndex("name")),cat_cursor.getString(cat_cursor.getColumnIndex("code"))));
            cat_cursor.close();
            adapter_product_category = new SearchableSpinnerAdapter(getActivity(), product_category_items);
            sp_product_category.setAdapter(adapter_product_category);
            // The listener is attached in a posted runnable, so it starts only after this whole
            // setup, including bindData's restoring setSelection calls, has been queued.
            sp_product_category.post(new Runnable() {
                public void run() {
                    sp_product_category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            try {
                                ((ObjectNode) optimus.getForm().data).put("reference", txb_reference.getText().toString());
                                ((ObjectNode) optimus.getForm().data).put("note", txb_note.getText().toString());
                                ((ObjectNode) optimus.getForm().data).put("product_category_id", ((SpinnerItem) sp_product_category.getSelectedItem()).getId());
                                optimus.setForm(optimus.getForm());
                                // Reloads the product spinner with the products of the newly
                                // chosen category. This drops any pending selection held in
                                // sp_products' tag.
                                bindProduct();
                            }catch (Exception e){
                                optimus.AddError("LineOfCreditByProductEditFragment sp_product_category.post", e.getMessage(), e);
                            }
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {}
                    });
                }
            });
            // Record types are read with argument 2. An empty or null cursor leaves a single "-"
            // item with id 0, so the spinner always has a selection to read in addProduct and
            // save.
            Cursor cursor = DL_Additional.GET_RecordType(2);
            if (cursor != null && cursor.getCount()>0) {
                while (cursor.moveToNext()){
                    // These items also carry a " " value and the row's data column, which the
                    // category and product items do not.
                    record_type_items.add(new SpinnerItem(cursor.getLong(cursor.getColumnIndex("record_type_id")), cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("code")), " ", cursor.getString(cursor.getColumnIndex("data"))));
                }
                cursor.close();
            }else{
                record_type_items.add(new SpinnerItem(0L,"-",""));
            }
            adapter_record_type = new SearchableSpinnerAdapter(getContext(), record_type_items);
            sp_record_type.setAdapter(adapter_record_type);
            // As with the category spinner, the listener is attached only after setup has run. On
            // each change it stores reference, note and type_id into the form.
            sp_record_type.post(new Runnable() {
                public void run() {
                    sp_record_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            try {
                                ((ObjectNode) optimus.getForm().data).put("reference", txb_reference.getText().toString());
                                ((ObjectNode) optimus.getForm().data).put("note", txb_note.getText().toString());
                                ((ObjectNode) optimus.getForm().data).put("type_id", ((SpinnerItem) sp_record_type.getSelectedItem()).getId());
                                optimus.setForm(optimus.getForm());
                            }catch (Exception e){
                                optimus.AddError("LineOfCreditByProductEditFragment sp_record_type", e.getMessage(), e);
                            }
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {}
                    });
                }
            });

            //region save
            getView().findViewById(R.id.footbar).findViewById(R.id.btn_more).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.footbar).findViewById(R.id.btn_more).setOnClickListener(new View.OnClickListener() {
                @Override
                        public void onClick(View v) {
                    save();
                }});
            //endregion

            //region +photo
            getView().findViewById(R.id.btn_photo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View btn_photo) {
                    try{
                        // Moves the pager back to its first page before the source chooser opens.
                        viewPager.setCurrentItem(0, true);
                        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        dialog.setContentView(R.layout.camera_dialog);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        dialog.setCancelable(true);
                        // When the user's GALLERY_PHOTO_FORBIDDEN flag is set, only the camera
                        // option is offered.
                        if (optimus.getUser_2().GALLERY_PHOTO_FORBIDDEN) dialog.findViewById(R.id.btn_from_gallery).setVisibility(View.GONE);
                        dialog.findViewById(R.id.btn_from_gallery).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                // Request code 200 marks a gallery pick. onActivityResult reads
                                // the picked Uri from the returned intent.
                                startActivityForResult(pickPhoto, 200);
                                dialog.dismiss();
                            }
                        });
                        dialog.findViewById(R.id.btn_from_camera).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // The output Uri is created and stored before the camera starts.
                                // The camera writes to it through EXTRA_OUTPUT, and request 100
                                // reads it from fileUri, not from the result intent.
                                fileUri = Common.getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                                startActivityForResult(intent, 100);
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }catch (Exception e){
                        optimus.AddError("LineOfCreditByProductEditFragment btn_photo", e.getMessage(), e);
                    }}});
            //endregion

            //region +product
            getView().findViewById(R.id.btn_add_product).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // sp_products' tag holds the template node of the selected product. The
                        // selection listener clears it first, so it stays null for "-" or an
                        // unknown product, and the click does nothing.
                        if (sp_products.getTag()==null) return;
                        // An empty quantity is ignored without a message.
                        if (TextUtils.isEmpty(txb_quantity.getText().toString()))  return;
                        // txb_price's tag is the wholesale price set on product selection.
                        // Example: entered 12.5, tag 10.0, account flag REFUND_PRICE_RESTRICTION
                        // true, so the user sees the max-price message with 10.0 and nothing is
                        // added. An empty price or null tag makes parsing throw, which the catch
                        // reports.
                        if(Double.parseDouble(txb_price.getText().toString())>Double.parseDouble(txb_price.getTag().toString()) && optimus.getUser_2().account_data.has("REFUND_PRICE_RESTRICTION") && optimus.getUser_2().account_data.get("REFUND_PRICE_RESTRICTION").asBoolean() ){
                            Notifications.showNotification(getActivity(), "", getString(R.string.max_refund_price_is).replace("#MAX_PRICE#", txb_price.getTag().toString()), 2);
                            return;
                        }
                        // A deep copy keeps the row separate from the spinner's template. Quantity
                        // and price edits made later on the row therefore never alter the tag.
                        ObjectNode newNode = ((ObjectNode)sp_products.getTag()).deepCopy();
                        newNode.put("price", Double.parseDouble(txb_price.getText().toString()));
                        newNode.put("quantity", Double.parseDouble(txb_quantity.getText().toString()));
                        addProduct(newNode);
                        // bindData rebuilds the list adapter and locks the category once the first
                        // row exists. The inputs are then reset for the next product.
                        bindData();
                        sp_products.setSelection(0);
                        txb_quantity.setText("");
                        txb_price.setText("");
                    } catch (Exception e) {
                        optimus.AddError("RefundEditFragment btn_add_product", e.getMessage(), e);
                    }
                }
            });
            //endregion

            bindTimers();
            bindData();
            bindProduct();

            // Listens on RxBus for app-wide events while this fragment is subscribed.
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object object) throws Exception {
                    try {
                        // Events can arrive after the fragment is detached. Skipping them then
                        // avoids using getActivity() or views that are gone.
                        if (!isAdded()) return;
                        EventData ed = (EventData) object;
                        // A newly started visit means bindData no longer returns early, so the
                        // form can now be created or restored.
                        if (ed.message == "VISIT_STARTED"){
                            bindData();
                            Common.set_visit_notification(getActivity());
                        }
                        if (ed.message == "RELATED_EXPIRATION_DATES_ADDED"){
                            ((ObjectNode)ed.node).put("brand_total",Double.parseDouble(txb_brand_total.getText().toString()));
                            bindData();
                            txb_brand_total.setText("");
                        }
                    }catch (Exception e){
                        optimus.AddError("LineOfCreditByProductEditFragment onReceive" , e.getMessage(),e);
                    }
                }
            });

          }catch (Exception e){
              optimus.AddError("LineOfCreditByProductEditFragment" , e.getMessage(),e);
          }
    }

    /**
     * Passed to Common.getOutputMediaFileUri when choosing where the camera should write the
     * photo.
     */
    private static final int MEDIA_TYPE_IMAGE = 1;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Camera result. When a visit exists the document is tied to it with 9 and its
            // VisitID, otherwise both are -1. The fourth argument, 1 here and 2 for the gallery,
            // is the only source difference passed on.
            if (requestCode == 100) { if (resultCode == getActivity().RESULT_OK){
                Document doc = DL_Documents.create_document_from_media(fileUri, optimus.getVisit()!=null?9:-1, optimus.getVisit()!=null?optimus.getVisit().VisitID:-1, 1, 1, OptionID + 100, "");
                documents.add(doc);
                // The list is assigned to the form and the form stored again. A later bindData
                // then reads the same documents back instead of an older list.
                optimus.getForm().documents = documents;
                optimus.setForm(optimus.getForm());
                bindPhotos(); } }
            if (requestCode == 200) { if (resultCode == getActivity().RESULT_OK) {
                // Gallery result. The picked image Uri comes from the returned intent, not from
                // fileUri.
                Document doc = DL_Documents.create_document_from_media(data.getData(), optimus.getVisit()!=null?9:-1, optimus.getVisit()!=null?optimus.getVisit().VisitID:-1, 2, 1, OptionID+100, "");
                documents.add(doc);
                optimus.getForm().documents = documents;
                optimus.setForm(optimus.getForm());
                bindPhotos();
            } } } catch (Exception e) { optimus.AddError("LineOfCreditEditFragment onActivityResult", e.getMessage(), e); }
    }

    //#region Adds/Changes
    private void addProduct(JsonNode node) {
        try {
            // The tag is the product's wholesale price. Example: tag 10.0 and row price 12.0 flag
            // max_price_exceeded true. A tag of 0 never flags, and a null tag throws and is
            // reported, so nothing is added.
            Double old_price = (Double) txb_price.getTag();
            if(old_price > 0 && node.get("price").asDouble() > old_price){ ((ObjectNode) node).put("max_price_exceeded" , true); }else{((ObjectNode) node).put("max_price_exceeded" , false);  }
            boolean found = false;
            // Rows are matched by product_id. A match adds the new quantity to the existing row
            // and keeps that row's price and flag. Example: a row of qty 2 at 5.0 plus a new qty 3
            // at 6.0 gives qty 5 at 5.0.
            for (final JsonNode records : products) {
                if (node.get("product_id").asLong() == records.get("product_id").asLong()) {
                    ((ObjectNode) records).put("quantity" , records.get("quantity").asDouble() + node.get("quantity").asDouble());
                    found = true;  break;
                } }
            if (!found) { products.add(node);}
            ((ObjectNode)optimus.getForm().data).put("products", products);

            // The total is the sum of price × quantity over all rows. Example: 5×5.0 + 4×2.5 =
            // 35.0. It is shown disabled, because it is now derived from the rows.
            Double sum = 0d;
            for (JsonNode item_node : products) {
                sum += item_node.get("price").asDouble() * item_node.get("quantity").asDouble();
            }
            txb_total.setText(Double.toString(sum));
            txb_total.setEnabled(false);

            ((ObjectNode)optimus.getForm().data).put("total",Double.parseDouble(txb_total.getText().toString()));
            ((ObjectNode)optimus.getForm().data).put("reference",txb_reference.getText().toString());
            ((ObjectNode)optimus.getForm().data).put("note",txb_note.getText().toString());
            ((ObjectNode)optimus.getForm().data).put("type_id", ((SpinnerItem) sp_record_type.getSelectedItem()).getId());
            ((ObjectNode)optimus.getForm().data).put("type_name", ((SpinnerItem) sp_record_type.getSelectedItem()).getName());
            // Storing the form again after every add lets a rebuild of the screen through bindData
            // restore the current rows and fields.
            optimus.setForm(optimus.getForm());
        } catch (Exception e) {
            optimus.AddError("RefundEditFragment" , e.getMessage(),e);
        }}
    private void bindTimers(){
        try {
            // With no active visit, a blank Visit is stored and the visit editor is pushed onto
            // the activity's back stack with this fragment as its owner. The bindData that follows
            // therefore sees a visit and does not return early.
            if (optimus.getVisit()==null){
                Notifications.showNotification(getActivity(), "", getString(R.string.there_is_no_active_visit), 2);
                optimus.setVisit(new Visit());
                final VisitEditFragment mFragment = VisitEditFragment.newInstance();
                mFragment.mFragment = this;
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.frmlayout, mFragment, "visitEditFragment").addToBackStack(null).commit(); }
        }catch (Exception e){
            optimus.AddError("LineOfCreditByProductEditFragment bindTimers", e.getMessage(), e);
        }
    }
    private void bindProduct(){
        try {
            // Products are filtered by the selected category's id. The "-" entry passes 0.
            long category_id = ((SpinnerItem)sp_product_category.getSelectedItem()).getId();
            product_items = new ArrayList<>();
            product_items.add(new SpinnerItem(0L,"-",""));
            // Only the category id is taken from the screen. The other arguments are fixed for
            // this query, and each row becomes a SpinnerItem with product_id, name, code and
            // barcode.
            Cursor pr_cursor =  DL_Products.GET("", false, false ,category_id,0L,0L, false,false,0,0L, false, false , false);
            while (pr_cursor.moveToNext())  product_items.add(new SpinnerItem(pr_cursor.getLong(pr_cursor.getColumnIndex("product_id")),pr_cursor.getString(pr_cursor.getColumnIndex("name")),pr_cursor.getString(pr_cursor.getColumnIndex("code")),pr_cursor.getString(pr_cursor.getColumnIndex("barcode"))));
            pr_cursor.close();
            // A new adapter replaces the old one on every call, so the product selection always
            // falls back to the "-" entry.
            adapter_products = new SearchableSpinnerAdapter(getActivity(), product_items);
            sp_products.setAdapter(adapter_products);
            sp_products.post(new Runnable() {
                public void run() {
                    sp_products.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            try {
                                // The tag is cleared first. If the lookup returns null or throws,
                                // the add button then finds no product and does nothing.
                                sp_products.setTag(null);
                                // The lookup is made for the current visit's OptionID and ItemID.
                                // Without a visit this throws, and the catch reports it.
                                Product p = DL_Products.Get_ForRecord(((SpinnerItem)sp_products.getSelectedItem()).getId(), optimus.getVisit().OptionID, optimus.getVisit().ItemID );
                                if (p!=null){
                                    ObjectNode node = JsonNodeFactory.instance.objectNode();
                                    node.put("product_id", p.ProductID);
                                    node.put("product_name", p.Name);
                                    node.put("code", p.Code);
                                    node.put("barcode", p.Barcode);
                                    // The template's price starts as the wholesale price. The add
                                    // button then overwrites it with the number typed in
                                    // txb_price.
                                    node.put("price", p.PriceList.Price_WS);
                                    sp_products.setTag(node);
                                    // The wholesale price is kept as txb_price's tag as the cap.
                                    // The visible text starts at the average price, so the user
                                    // edits a price that is compared against the cap.
                                    txb_price.setTag(p.PriceList.Price_WS);
                                    txb_price.setText(String.valueOf(p.AvgPrice));   // Set product price to Product average price
                                    txb_quantity.requestFocus(); txb_quantity.selectAll();
                                }
                                // The soft keyboard is forced open for the quantity field on every
                                // selection, including "-".
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(txb_quantity, InputMethodManager.SHOW_FORCED);
                            }catch (Exception e){
                                optimus.AddError("LineOfCreditByProductEditFragment sp_products OnItemSelectedListener", e.getMessage(), e);
                            }
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {}
                    });
                }
            });
        }catch (Exception e){
            optimus.AddError("LineOfCreditByProductEditFragment bindProduct", e.getMessage(), e);
        }
    }
    private void bindPhotos(){
        try {
            // The first call creates the grid adapter. Later calls only notify it, because it
            // reads the shared documents list directly.
            if (grid_images.getAdapter() == null) { grid_images.setAdapter(new ImageAdapter(getActivity())); } else { ((ImageAdapter) grid_images.getAdapter()).notifyDataSetChanged(); }
            // The grid's height is recalculated on every change so the whole photo set shows
            // inside the scrolling page at three per row.
            setGridViewHeightBasedOnChildren(grid_images, 3);
        }catch (Exception e){
            optimus.AddError("LineOfCreditEditFragment bindPhotos", e.getMessage(), e);
        }
    }
    private void bindData(){

        try {
            // Without a visit no form can be built, so the list and inputs stay as they are.
            if (optimus.getVisit()==null) return;
            // A stored form is reused only if it belongs to option 82 and is document type 3. Any
            // other stored form is replaced below by a fresh one.
            if (optimus.getForm() != null && optimus.getForm().option_id == OptionID && optimus.getForm().data.get("document_type_id").asInt() == 3) {
                // The form's products node and documents list are adopted by reference. From here
                // on, the fragment and the form share and edit the same objects.
                products = (ArrayNode) optimus.getForm().data.get("products");
                documents = optimus.getForm().documents;
                if (optimus.getForm().data.has("reference")) txb_reference.setText(optimus.getForm().data.get("reference").asText());
                if (optimus.getForm().data.has("note")) txb_note.setText(optimus.getForm().data.get("note").asText());
                if (optimus.getForm().data.has("total")) txb_total.setText(optimus.getForm().data.get("total").asText());
                if (optimus.getForm().data.has("type_id") && adapter_record_type != null) {
                    // Finds the index of the stored type_id. When nothing matches, y ends equal to
                    // the list size and the selection is left alone.
                    int y = 0; for (SpinnerItem sp : record_type_items) { if (sp.getId() == optimus.getForm().data.get("type_id").asInt()) {  break; } y++; }
                    if (y < record_type_items.size()) sp_record_type.setSelection(y);
                }
                if (optimus.getForm().data.has("product_category_id") && adapter_product_category != null) {
                    // Restores the category by the same index search. A category missing from the
                    // list leaves the spinner as it is.
                    int y = 0; for (SpinnerItem sp : product_category_items) { if (sp.getId() == optimus.getForm().data.get("product_category_id").asInt()) {  break; } y++; }
                    if (y < product_category_items.size()) sp_product_category.setSelection(y);
                }
            }else{
                // Builds new form data with option 18 and document type 3, the type the restore
                // check above looks for. Object and client fields fall back to 0 or "" when the
                // visit has no delivery place or client.
                ObjectNode data_object = JsonNodeFactory.instance.objectNode();
                data_object.put("id",0);
                data_object.put("option_id",18);
                data_object.put("document_type_id",3);
                data_object.put("object_id", (optimus.getVisit().delivery_place!=null ? optimus.getVisit().delivery_place.DeliveryPlaceID : 0));
                data_object.put("object_name", (optimus.getVisit().delivery_place!=null ? optimus.getVisit().delivery_place.Name : ""));
                data_object.put("client_name", (optimus.getVisit().client!=null?optimus.getVisit().client.Name:""));
                data_object.put("client_id", (optimus.getVisit().client!=null?optimus.getVisit().client.ClientID:0));
                data_object.put("form_latitude", (optimus.get_current_location().getLatitude()));
                data_object.put("form_longitude", (optimus.get_current_location().getLongitude()));
                data_object.put("form_accuracy", (optimus.get_current_location().getAccuracy()));
                data_object.put("products",products);

                ObjectNode start_location = JsonNodeFactory.instance.objectNode();
                start_location.put("dt", System.currentTimeMillis());
                // Coordinates are stored as whole numbers scaled by 10^7 and truncated. Example:
                // 43.8563 becomes 438563000.
                start_location.put("latitude", (long) (optimus.get_current_location().getLatitude() * 10000000));
                start_location.put("longitude", (long) (optimus.get_current_location().getLongitude() * 10000000));
                start_location.put("accuracy", optimus.get_current_location().getAccuracy());
                start_location.put("provider", optimus.get_current_location().getProvider());
                data_object.put("start_location",start_location);

                Form form = new Form();
                form.account_id = optimus.getUser_2().account_id;
                form.user_id = optimus.getUser_2().id;
                form.data = data_object;
                form.documents = documents;
                form.for_item_id = optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.DeliveryPlaceID : 0;
                form.for_option_id = 18;
                // Hard-coded to the same 82 as OptionID, so the next bindData restores this form
                // instead of building another.
                form.option_id = 82;
                form.doe = System.currentTimeMillis();
                optimus.setForm(form);
            }

            // With no rows, the category can be chosen and the total typed. Once rows exist, both
            // are locked so the category cannot change under existing rows. INVISIBLE keeps the
            // holder's space in the layout.
            if (products.size() == 0) {
                getView().findViewById(R.id.sp_product_category_holder).setVisibility(View.VISIBLE);
                sp_product_category.setEnabled(true); txb_total.setEnabled(true);
            } else {
                sp_product_category.setEnabled(false); txb_total.setEnabled(false);
                getView().findViewById(R.id.sp_product_category_holder).setVisibility(View.INVISIBLE);
            }
            // A fresh list adapter on every bind also resets its hidden-row set.
            mAdapter = new Adapter(getActivity());
            list.setAdapter(mAdapter);
        }catch (Exception e){
            optimus.AddError("LineOfCreditByProductEditFragment bindData", e.getMessage(), e);
        }
    }
    private void save(){
        try {
            // Checks run in order, and the first failure shows its message and stops: reference,
            // non-zero total, at least one row, a category when
            // LINE_OF_CREDIT_MUST_HAVE_PRODUCT_CATEGORY is set, at least one photo.
            if (optimus.getForm()==null) return;
            if (txb_reference.getText().toString().equals("")){
                Notifications.showNotification(getContext(), "", getString(R.string.enter_reference), 2);
                return; }
            // A total that is not a number makes parseDouble throw. The catch reports it and
            // nothing is saved.
            if (txb_total.getText().toString().equals("") || Double.parseDouble(txb_total.getText().toString()) == 0) {
                Notifications.showNotification(getContext(), "", getString(R.string.enter_price), 2);
                return; }
            if (products.size() == 0) {
                Notifications.showNotification(getContext(), "", getString(R.string.you_must_add_at_least_one_product), 2);
                return; }
            if (optimus.getUser_2().LINE_OF_CREDIT_MUST_HAVE_PRODUCT_CATEGORY && ((SpinnerItem)sp_product_category.getSelectedItem()).getId() == 0) {
                Notifications.showNotification(getContext(), "", getString(R.string.you_must_select_category ), 2);
                return; }
            if (documents.size() == 0) {
                Notifications.showNotification(getContext(), "", getString(R.string.you_must_add_condirmation_photo), 2);
                return; }

            // The end location is stamped at save time with the same 10^7 scaling as
            // start_location in bindData.
            ObjectNode end_location = JsonNodeFactory.instance.objectNode();
            end_location.put("dt", System.currentTimeMillis());
            end_location.put("latitude", (long) (optimus.get_current_location().getLatitude() * 10000000));
            end_location.put("longitude", (long) (optimus.get_current_location().getLongitude() * 10000000));
            end_location.put("accuracy", optimus.get_current_location().getAccuracy());
            end_location.put("provider", optimus.get_current_location().getProvider());
            ((ObjectNode)optimus.getForm().data).put("end_location",end_location);
            ((ObjectNode)optimus.getForm().data).put("total",Double.parseDouble(txb_total.getText().toString()));
            ((ObjectNode)optimus.getForm().data).put("reference",txb_reference.getText().toString());
            ((ObjectNode)optimus.getForm().data).put("note",txb_note.getText().toString());
            ((ObjectNode)optimus.getForm().data).put("product_category_id", ((SpinnerItem) sp_product_category.getSelectedItem()).getId());
            ((ObjectNode)optimus.getForm().data).put("product_category_name", ((SpinnerItem) sp_product_category.getSelectedItem()).getName());
            ((ObjectNode)optimus.getForm().data).put("document_type_id",3);
            ((ObjectNode)optimus.getForm().data).put("type_id", ((SpinnerItem) sp_record_type.getSelectedItem()).getId());
            ((ObjectNode)optimus.getForm().data).put("type_name", ((SpinnerItem) sp_record_type.getSelectedItem()).getName());

            // The form data stores only each document's uid. The Document objects themselves go on
            // form.documents.
            ArrayNode document_ids = JsonNodeFactory.instance.arrayNode();
            for (Document doc : documents) { document_ids.add(doc.uid); }
            ((ObjectNode)optimus.getForm().data).put("documents",document_ids);
            optimus.getForm().documents = documents;

            // A positive result from AddOrUpdate counts as saved. On failure the form stays in
            // optimus so the user can retry.
            if (DL_Forms.AddOrUpdate(optimus.getForm()) > 0) {
                Notifications.showNotification(getActivity(), "", getString(R.string.successfully_saved), 0);
                // Locks the visit and clears the shared form. The next opening of this screen then
                // builds a new form instead of restoring the saved one.
                optimus.getVisit().Locked = true;
                optimus.setVisit(optimus.getVisit());
                optimus.setForm(null);
                // Clears the fragment's row array before leaving, so a reused instance starts with
                // no rows.
                products.removeAll();
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            } else { Notifications.showNotification(getActivity(), "", getString(R.string.failed_to_save), 1); }
        }catch (Exception e){
            optimus.AddError("LineOfCreditByProductEditFragment save", e.getMessage(), e);
        }
    }
    //#endregion

    //#region custom
    public void setGridViewHeightBasedOnChildren(GridView gridView, int columns) {
        try {
        // Only an ImageAdapter is measured. A grid without an adapter keeps its current height.
        ImageAdapter listAdapter = (ImageAdapter) gridView.getAdapter();
        if (listAdapter == null) {return;}
        int desired_height = 0;
        int items = listAdapter.getCount();
        // Row height comes from measuring the first cell unconstrained. With no documents,
        // getView(0) still returns its inflated cell after reporting the failed lookup, so the
        // grid keeps one row's height.
        View view = listAdapter.getView(0, null, gridView);
        view.measure(0, 0);
        desired_height = view.getMeasuredHeight();
        // Rows are items/columns + 1 once items exceed the column count. Example: 7 photos in 3
        // columns make 3 rows, 6 make 3, and 3 or fewer stay at 1.
        if (items>columns) { desired_height *= (items / columns + 1); }
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.height = desired_height;
        gridView.setLayoutParams(params); }
        catch (Exception e){
            optimus.AddError("LineOfCreditByProductEditFragment setGridViewHeightBasedOnChildren", e.getMessage(), e);
        }
    }
    /**
     * Serves the ViewPager's own layout children as its pages. The count is the number of
     * children, instantiateItem returns the existing child without adding anything, and a page
     * matches only its own view.
     */
    private class viewPagerAdapter extends PagerAdapter { @Override public Object instantiateItem(ViewGroup container, int position) { return viewPager.getChildAt(position); } @Override public int getCount() { return viewPager.getChildCount(); } @Override public boolean isViewFromObject(View view, Object o) { return view == o; } }
    /**
     * Shows the shared documents list in the photo grid. Each cell's position is the document's
     * index, so removing a document changes the positions of the documents after it.
     */
    private class ImageAdapter extends BaseAdapter { private LayoutInflater mInflater; private Context context; public ImageAdapter(Context c) { context = c; mInflater = LayoutInflater.from(c); } public int getCount() { return documents.size(); } public Object getItem(int position) { return position; } public long getItemId(int position) { return position; }
        /**
         * Inflates a fresh cell on every call. Stored image bytes are drawn with Glide at 240×240,
         * otherwise the image is requested from URL_Image by DocumentID and ItemID. The position
         * is kept in the content description for the click handlers: a tap opens ImageFragment
         * with the bytes, or an empty array when there are none, and a long press removes that
         * document and rebinds the grid.
         */
        public View getView(int position, View convertView, ViewGroup parent) { convertView = mInflater.inflate(R.layout.image_item_2, parent, false); try { if (documents.get(position).image != null && documents.get(position).image.length>0){ Glide.with(context).load(documents.get(position).image).apply(new RequestOptions().override(240, 240).fitCenter()).into((ImageView)convertView.findViewById(R.id.img)); } else { data_fetcher.load_from_response(context, convertView.findViewById(R.id.img), optimus.URL_Image + "GET?param={\"id\":" + documents.get(position).DocumentID + ",\"item_id\":"+documents.get(position).ItemID+",\"option_id\":0,\"h\":128,\"w\":0,\"transparent\":true}"); } convertView.findViewById(R.id.img).setContentDescription(Integer.toString(position)); convertView.findViewById(R.id.img).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { final int position = Integer.parseInt(view.getContentDescription().toString()); Bundle args = new Bundle(); args.putLong("_id",documents.get(position)._id); args.putByteArray("image", (documents.get(position).image!=null && documents.get(position).image.length>0?documents.get(position).image:new byte[0])); ImageFragment imageFragment = new ImageFragment(); imageFragment.setArguments(args); imageFragment.show(getActivity().getSupportFragmentManager(), "imageFragment"); } }); convertView.findViewById(R.id.img).setOnLongClickListener(new View.OnLongClickListener() { @Override public boolean onLongClick(View view) { final int position = Integer.parseInt(view.getContentDescription().toString()); documents.remove(position); bindPhotos(); return true; } }); } catch (Exception e) { optimus.AddError("LineOfCreditByProductEditFragment getView", e.getMessage(), e); } return convertView; } }
    /**
     * Writes the edited quantity into the products row at holder.position and recomputes the
     * total. Empty text is ignored, so the old quantity and total stay, and non-numeric text throws
     * and is logged.
     */
    private class ProductTextWatcher implements TextWatcher {
        private EditText mEditText;
        public ProductTextWatcher(EditText editText, int fieldId) { mEditText = editText; }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
        public void afterTextChanged(Editable s) {
            try{
                // The holder comes from the field's tag, which Adapter.getView sets before filling
                // the text. The row index used here is therefore the row currently shown in this
                // recycled view.
                final ViewHolderCheckBoxTextBox holder = (ViewHolderCheckBoxTextBox) mEditText.getTag();
                if(holder!=null){
                    if (TextUtils.isEmpty(mEditText.getText().toString())) return;
                    ((ObjectNode) products.get(holder.position)).put("quantity", Double.parseDouble(mEditText.getText().toString()));
                    Double sum = 0d;
                    for (JsonNode item_node : products) {
                        sum += item_node.get("price").asDouble() * item_node.get("quantity").asDouble();
                    }
                    txb_total.setText(Double.toString(sum));
                    txb_total.setEnabled(false);
                    ((ObjectNode)optimus.getForm().data).put("total",Double.parseDouble(txb_total.getText().toString())); }
            }catch (Exception e){
                optimus.AddError("LineOfCreditByProductEditFragment ProductTextWatcher", e.getMessage(), e);
            } } }
    /**
     * Shows product rows in the list. getCount subtracts the hidden set from products.size(), and
     * getView maps each visible position to a row index through getActualIndex.
     */
    private class Adapter extends BaseAdapter { private SortedSet<Integer> mHiddenItems = new TreeSet<Integer>(); private LayoutInflater mInflater; private Context context; public Adapter(Context context) { this.context = context; mInflater = LayoutInflater.from(context); } public final int getCount() { return products.size() - mHiddenItems.size(); } public Object getItem(int position) { return position; } public long getItemId(int position) { return position; }
        /**
         * Steps the position past each hidden index at or below it, in ascending order. Example:
         * hidden {1, 3}, position 2 goes to 3 and then to 4. With no hidden rows the position is
         * unchanged.
         */
        private int getActualIndex(int position) { for (int hiddenItems : mHiddenItems) { if (hiddenItems <= position) ++position; else break; } return position; }
        /**
         * The holder, the quantity watcher and the long-press listener are created only for a new
         * view. Recycled views keep them and are re-pointed to their row through holder.position.
         */
        public View getView(int position, View convertView, ViewGroup parent) { final int actual_position = getActualIndex(position); if (convertView == null) { convertView = mInflater.inflate(R.layout.refund_product_item, parent, false);  final ViewHolderCheckBoxTextBox holder = new ViewHolderCheckBoxTextBox();
            holder.lit_avatar = (TextView) convertView.findViewById(R.id.lit_avatar);
            holder.lit_sup_text = (TextView) convertView.findViewById(R.id.lit_sup_text);
            holder.lit_text = (TextView) convertView.findViewById(R.id.lit_text);
            holder.lit_sub_text = (TextView) convertView.findViewById(R.id.lit_sub_text);
            holder.txb_quantity = (EditText) convertView.findViewById(R.id.txb_quantity);
            holder.txb_quantity.addTextChangedListener(new ProductTextWatcher(((EditText)convertView.findViewById(R.id.txb_quantity)), 1));
            convertView.setOnLongClickListener(new View.OnLongClickListener(){
                // Opens a confirmation dialog that the back button cannot dismiss. Only the yes
                // and cancel buttons close it.
                @Override  public boolean onLongClick(final View view) { try { final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen); dialog.setContentView(R.layout.dialog_one_button); dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    dialog.setCancelable(false);
                    ((TextView)dialog.findViewById(R.id.title)).setText(R.string.remove_document);
                    ((TextView)dialog.findViewById(R.id.text)).setText(R.string.do_you_want_to_remove);
                    dialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The holder is read from the pressed view when the user confirms. A
                            // recycled view therefore removes the row it shows at that moment.
                            ViewHolderCheckBoxTextBox holder = (ViewHolderCheckBoxTextBox)view.getTag();
                            // Removes the row recorded in the long-pressed view's holder, stores
                            // the total recomputed as in addProduct, then rebuilds the list.
                            products.remove(holder.position);
                            // txb_total is not set here. bindData reloads the stored total into
                            // it, because the form still matches option 82 and document type 3.
                            Double sum = 0d;
                            for (JsonNode item_node : products) {
                                sum += item_node.get("price").asDouble() * item_node.get("quantity").asDouble();
                            }
                            ((ObjectNode)optimus.getForm().data).put("total", sum);
                            // Rebuilding also unlocks the category and total again when the last
                            // row is removed.
                            bindData();
                            dialog.dismiss();
                    }});
                    dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v1) {
                            dialog.dismiss();
                       }});
                    dialog.show();
                }catch (Exception e){ }
                    // Returns true so the long press is consumed and no click follows.
                    return true; }
            });
            convertView.setTag(holder); }
            // The position and the quantity tag are updated before setText. The watcher that fires
            // on setText then writes the row's own quantity back to the same row, not to the
            // view's previous row.
            final ViewHolderCheckBoxTextBox holder = (ViewHolderCheckBoxTextBox) convertView.getTag(); try { holder.position = actual_position;
                holder.txb_quantity.setTag(holder);
                String title = products.get(actual_position).get("product_name").asText();
                holder.lit_text.setText(title);
                holder.lit_sub_text.setText(products.get(actual_position).get("code").asText());
                holder.lit_sup_text.setText(products.get(actual_position).get("barcode").asText());
                holder.txb_quantity.setText(products.get(actual_position).get("quantity").asText());
                // The avatar shows the first two characters of the name. Names shorter than two
                // characters, including an empty one, are shown whole.
                String name = title.length()>1?title.substring(0,2):title;
                holder.lit_avatar.setBackgroundResource(R.drawable.gray_circle);
                holder.lit_avatar.setText(name); } catch (Exception e) { optimus.AddError("LineOfCreditByProductEditFragment", e.getMessage(), e); }  return convertView; } }
    //#endregion
}
