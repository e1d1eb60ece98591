/*
 * Shows a full-screen dialog for entering a line-of-credit record during a visit: per-brand
 * quantities, a record type, a reference, a note and supporting photos. The record lives in the
 * shared form held by optimus, and almost every user action writes into that form's JSON data and
 * stores it back with optimus.setForm. On first display bindData either reloads a matching form or
 * builds a new one, and bindTimers opens visit entry first when no visit exists. RxBus events
 * finish that visit step and the expiration-date path of adding a brand. save checks the inputs,
 * writes the form through DL_Forms and closes the screen.
 */
package ba.optimus.fragments.records.line_of_credit;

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

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ba.optimus.data.DL_Additional;
import ba.optimus.data.DL_Documents;
import ba.optimus.data.DL_Forms;
import ba.optimus.data.DL_Products;
import ba.optimus.fragments.deliveryplaces.expiry_date.RelatedExpirationDatesFragment;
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
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class LineOfCreditEditFragment extends BaseDialogFragment {

    /**
     * Form option this screen owns; bindData reloads a stored form only when its option_id equals
     * it, and 100 + OptionID (182) is passed when a photo becomes a document.
     */
    private int OptionID = 82;
    ListView list;
    GridView grid_images;
    EditText txb_note, txb_reference, txb_total, txb_brand_total;
    SearchableSpinner sp_record_type, sp_product_category, sp_brands;

    ViewPager viewPager;
    viewPagerAdapter pager_adapter;
    BrandAdapter mAdapter;
    SearchableSpinnerAdapter adapter_record_type, adapter_product_category, adapter_brands;
    ArrayList<SpinnerItem> record_type_items = new ArrayList<>();
    ArrayList<SpinnerItem> product_category_items = new ArrayList<>();
    ArrayList<SpinnerItem> brand_items = new ArrayList<>();

    /**
     * Backs the photo grid and is assigned to the form's documents, so one list holds the attached
     * photos.
     */
    ArrayList<Document> documents = new ArrayList<>();
    /**
     * One JSON object per brand row with brand_id, brand_name and brand_total; the list adapter,
     * the total sums and the form's "brands" entry all read this array.
     */
    public ArrayNode brands = JsonNodeFactory.instance.arrayNode();

    /**
     * Target file of a camera capture; it must be known again in onActivityResult, which is why it
     * is saved in and restored from instance state.
     */
    Uri fileUri;

    /**
     * Applies the full-screen dialog style and restores fileUri, so a camera result still finds
     * its file after the fragment is recreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.Theme_Optimus_DialogFragment_FullScreen);
        if (savedInstanceState != null)
            fileUri = savedInstanceState.getParcelable("fileUri");
    }

    /**
     * Keeps fileUri across recreation while the camera app is in front; onCreate reads it back
     * under the same key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("fileUri", fileUri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_line_of_credit_edit, container, false);
    }

    /**
     * Wires the views, fills the category, brand and record type spinners, binds form data, checks
     * for a visit and subscribes to bus events; any exception here is logged and the rest of the
     * setup is skipped.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try
        {
            // The visit-in-progress child is looked up by tag first, so a recreated fragment
            // reuses the restored child instead of adding a second one.
            FragmentManager childFragmentManager = getChildFragmentManager();
            VisitInProgressFragment visitFragment = (VisitInProgressFragment) childFragmentManager.findFragmentByTag("visitInProgressFragment");
            if(visitFragment == null){
                visitFragment = new VisitInProgressFragment();
                FragmentTransaction transaction = childFragmentManager.beginTransaction();
                transaction.add(R.id.frm_visit_in_progress, visitFragment, "visitInProgressFragment");
                transaction.commit();
                // Runs the add at once so the child fragment exists before the rest of the setup
                // continues.
                childFragmentManager.executePendingTransactions();
            }

            ((TextView)getView().findViewById(R.id.frm_title)).setText(R.string.line_of_credit);
            // The layout's delete button is hidden and the location button disabled; this screen
            // offers neither action.
            getView().findViewById(R.id.btn_delete).setVisibility(View.GONE);

            pager_adapter = new viewPagerAdapter();
            viewPager = getView().findViewById(R.id.frm_pager);
            // Pages come from the layout, not from the adapter; a limit of 7 keeps every page
            // within seven positions of the current one alive.
            viewPager.setOffscreenPageLimit(7);
            viewPager.setAdapter(pager_adapter);
            WormDotsIndicator indicator = (WormDotsIndicator) getView().findViewById(R.id.frm_dots);
            indicator.setViewPager(viewPager);

            list = (ListView) getView().findViewById(R.id.list);
            grid_images = (GridView) getView().findViewById(R.id.grid_images);

            txb_total = (EditText) getView().findViewById(R.id.frm_total_quantity);
            txb_brand_total = (EditText) getView().findViewById(R.id.frm_brand_quantity);
            txb_reference = (EditText) getView().findViewById(R.id.frm_name);
            txb_note = (EditText) getView().findViewById(R.id.frm_note);

            sp_record_type = (SearchableSpinner) getView().findViewById(R.id.frm_record_type);
            sp_record_type.setTitle(getString(R.string.select_type));
            sp_product_category = (SearchableSpinner) getView().findViewById(R.id.frm_product_category);
            sp_product_category.setTitle(getString(R.string.product_category));
            sp_brands = (SearchableSpinner) getView().findViewById(R.id.frm_brand);
            sp_brands.setTitle(getString(R.string.brand));

            // Keeps the keyboard closed when the dialog opens, even though edit fields are
            // present.
            if(getDialog() != null)
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            getView().findViewById(R.id.btn_select_location).setEnabled(false);

            // Adds the chosen brand with the typed quantity, either at once or after related
            // expiration dates are entered, depending on the record type.
            getView().findViewById(R.id.btn_add_product).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {

                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(txb_brand_total.getWindowToken(), 0);


                        // The tag is set by the brand spinner's listener only after a successful
                        // brand lookup, so no tag means no valid brand is chosen yet; an empty
                        // quantity also stops here.
                        if(sp_brands.getTag() == null)
                            return;

                        if(TextUtils.isEmpty(txb_brand_total.getText().toString()))
                            return;

                        ObjectNode item = (ObjectNode) sp_brands.getTag();
                        // Copies the tag node so writing brand_total does not change the node
                        // still held by the spinner; a non-numeric quantity makes parseDouble
                        // throw and the catch logs it.
                        item = item.deepCopy();
                        item.put("brand_total", Double.parseDouble(txb_brand_total.getText().toString()));

                        // The selected record type carries a JSON string; its optional
                        // relation_on_expiration_date flag picks the path, and a missing key
                        // counts as false.
                        JsonNode type = optimus.mapperTemp.readTree(((SpinnerItem)sp_record_type.getSelectedItem()).getData());
                        boolean relation_on_expiration_date = false;
                        if(type.has("relation_on_expiration_date")){
                            relation_on_expiration_date = type.get("relation_on_expiration_date").asBoolean();
                        }

                        // Direct path: merge into brands, rebuild the list, then clear the brand
                        // tag and quantity so the same entry cannot be added twice by a second
                        // tap.
                        if(!relation_on_expiration_date){
                            addBrand(item);
                            bindData();

                            sp_brands.setTag(null);
                            txb_brand_total.setText("");
                        }
                        else{
                            // Expiration-date path: the copied node is handed over and the add is
                            // finished by the RELATED_EXPIRATION_DATES_ADDED handler below, which
                            // reads the quantity field again.
                            RelatedExpirationDatesFragment relatedExpirationDatesFragment = new RelatedExpirationDatesFragment();
                            relatedExpirationDatesFragment.node = item;
                            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.frm_fragment, relatedExpirationDatesFragment, "RelatedExpirationDatesFragment").addToBackStack(null).commit();
                        }

                    }
                    catch (Exception ex){
                        optimus.AddError("LineOfCreditEditFragment btn_add_product", ex.getMessage(), ex);
                    }
                }
            });


            // Opens a small chooser for taking a photo or picking one from the gallery; results
            // return through onActivityResult with request codes 100 and 200.
            getView().findViewById(R.id.frm_btn_camera).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        // Moves the pager to its first page before the chooser is shown.
                        viewPager.setCurrentItem(0, true);

                        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        dialog.setContentView(R.layout.dialog_add_photo_video);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        dialog.setCancelable(true);

                        // Users barred from gallery photos only see the take-photo button.
                        if(optimus.getUser_2().GALLERY_PHOTO_FORBIDDEN){
                            dialog.findViewById(R.id.btn_gallery).setVisibility(View.GONE);
                        }

                        dialog.findViewById(R.id.btn_gallery).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                // Request code 200 is the gallery case in onActivityResult, which
                                // reads the picked item from the result intent.
                                startActivityForResult(pickPhoto, 200);
                                dialog.dismiss();
                            }
                        });
                        dialog.findViewById(R.id.btn_take).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // The output file is created before the camera starts, and the
                                // camera writes into it; onActivityResult case 100 reads it back
                                // through fileUri.
                                fileUri = Common.getOutputMediaFileUri(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
                                takePicture.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                                startActivityForResult(takePicture, 100);
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                    }
                    catch (Exception ex){
                        optimus.AddError("LineOfCreditEditFragment btn_photo", ex.getMessage(), ex);
                    }
                }
            });

            // The save button is an included layout; its inner btn_menu is shown and is what
            // actually triggers save.
            getView().findViewById(R.id.btn_save).findViewById(R.id.btn_menu).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_save).findViewById(R.id.btn_menu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    save();
                }
            });

            // The category list starts with a "-" placeholder of id 0, which save treats as no
            // category when a category is required.
            product_category_items = new ArrayList<>();
            product_category_items.add(new SpinnerItem(0L, "-", "" ));
            // Parent categories are preferred; when none come back, the full category list is used
            // instead.
            Cursor cursor = DL_Products.GET_Parent_Categories("");
            if(cursor == null || cursor.getCount() == 0) {
                if(cursor != null)
                    cursor.close();
                cursor = DL_Products.GET_Categories();
            }
            while (cursor.moveToNext()) {
                product_category_items.add(new SpinnerItem(
                        cursor.getLong(cursor.getColumnIndex("category_id")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getString(cursor.getColumnIndex("code"))
                ));
            }
            cursor.close();

            adapter_product_category = new SearchableSpinnerAdapter(getActivity(), product_category_items);
            sp_product_category.setAdapter(adapter_product_category);

            // listener is attached after layout so the initial selection does not trigger it
            sp_product_category.post(new Runnable() {
                public void run() {
                    sp_product_category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            try {
                                bindBrands();
                            }
                            catch (Exception ex){
                                optimus.AddError("LineOfCreditEditFragment sp_product_category.post", ex.getMessage(), ex);
                            }
                        }

                        public void onNothingSelected(AdapterView<?> arg0) {
                        }
                    });
                }
            });

            // Record types are read for the value 2; with no rows a single "-" placeholder of id 0
            // is used so the spinner is never empty.
            cursor = DL_Additional.GET_RecordType(2);
            if(cursor != null && cursor.getCount() > 0){
                while (cursor.moveToNext()) {
                    record_type_items.add(new SpinnerItem(
                            cursor.getLong(cursor.getColumnIndex("record_type_id")),
                            cursor.getString(cursor.getColumnIndex("name")),
                            cursor.getString(cursor.getColumnIndex("code")),
                            " ",
                            cursor.getString(cursor.getColumnIndex("data"))
                    ));
                }
                cursor.close();
            }
            else{
                if(cursor != null)
                    cursor.close();
                record_type_items.add(new SpinnerItem(0L, "-", "" ));
            }
            adapter_record_type = new SearchableSpinnerAdapter(getContext(), record_type_items);
            sp_record_type.setAdapter(adapter_record_type);

            // Same deferral as the category spinner; on each later change the current reference,
            // note and type id are copied into the form data.
            sp_record_type.post(new Runnable() {
                public void run() {

                    sp_record_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            try{

                                ((ObjectNode)optimus.getForm().data).put("reference", txb_reference.getText().toString());
                                ((ObjectNode)optimus.getForm().data).put("note", txb_note.getText().toString());
                                ((ObjectNode)optimus.getForm().data).put("type_id", ((SpinnerItem)sp_record_type.getSelectedItem()).getId() );
                                // Stores the changed form back; if no form exists yet the casts
                                // above throw and the catch logs it.
                                optimus.setForm(optimus.getForm());
                            }
                            catch (Exception ex)
                            {
                                optimus.AddError("LineOfCreditEditFragment sp_record_type", ex.getMessage(), ex);
                            }
                        }

                        public void onNothingSelected(AdapterView<?> arg0) {
                        }
                    });
                }
            });

            // bindBrands needs the category adapter set above; bindData returns early while no
            // visit exists, and bindTimers then starts visit entry, after which VISIT_STARTED
            // triggers bindData again.
            bindBrands();
            bindData();
            bindTimers();
            bindPhotos();

            // Reacts to bus events: VISIT_STARTED builds or reloads the form, and
            // RELATED_EXPIRATION_DATES_ADDED finishes a brand add begun on the expiration-date
            // path.
            RxBus.subscribe(0,this, new Consumer<Object>() {
                @Override
                public void accept(Object item) {
                    try {

                        // Events may arrive after the fragment is detached; view access would then
                        // fail, so they are ignored.
                        if(!isAdded())
                            return;

                        EventData eventData = (EventData)item;
                        if(eventData.message == "VISIT_STARTED") {
                            bindData();
                            Common.set_visit_notification(getActivity());
                        }
                        // Adds the returned node only when a quantity is still typed, then clears
                        // the brand tag and the quantity as the direct path does.
                        if(eventData.message == "RELATED_EXPIRATION_DATES_ADDED") {
                            if(!TextUtils.isEmpty(txb_brand_total.getText().toString())) {
                                ((ObjectNode) eventData.node).put("brand_total", Double.parseDouble(txb_brand_total.getText().toString()));
                                addBrand(eventData.node);
                                bindData();

                                sp_brands.setTag(null);
                                txb_brand_total.setText("");
                            }
                        }
                    }
                    catch  (Exception ex){
                        optimus.AddError("LineOfCreditEditFragment onReceive", ex.getMessage(), ex);
                    }
                }
            });
        }
        catch  (Exception ex){
            optimus.AddError("LineOfCreditEditFragment onViewCreated", ex.getMessage(), ex);
        }
    }

    /**
     * With brand rows still present the open section is handed to
     * Common.check_section_is_for_close; with none, as after a successful save, the shared form is
     * dropped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try
        {
            if(brands.size() > 0)
                Common.check_section_is_for_close(getActivity(), this);
            else
                optimus.setForm(null);
        }
        catch (Exception ex){
            optimus.AddError("LineOfCreditEditFragment onDestroy", ex.getMessage(), ex);
        }
    }

    /**
     * Turns a camera (100) or gallery (200) result into a Document, appends it, stores the updated
     * form and refreshes the grid; a cancelled result changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            switch (requestCode) {
                case 100:
                    if (resultCode == getActivity().RESULT_OK){
                        // The camera case reads the file at fileUri; the visit-related arguments
                        // are 9 and the visit id with a visit, and -1 for both without one.
                        Document document = DL_Documents.create_document_from_media(fileUri, optimus.getVisit() != null ? 9 : -1, optimus.getVisit() != null ? optimus.getVisit().VisitID : -1,1,1, 100 + OptionID,"");
                        documents.add(document);
                        // The form's documents point at this same list, so later removals in the
                        // grid also change the form's list.
                        optimus.getForm().documents = documents;
                        optimus.setForm(optimus.getForm());
                        bindPhotos();
                    }
                    break;
                case 200:
                    if (resultCode == getActivity().RESULT_OK){
                        // The gallery case takes the Uri from the result intent and passes 2 where
                        // the camera case passes 1.
                        Document document = DL_Documents.create_document_from_media(data.getData(), optimus.getVisit() == null ? -1 : 9, optimus.getVisit() != null ? optimus.getVisit().VisitID : -1, 2, 1, 100 + OptionID, "");
                        documents.add(document);
                        optimus.getForm().documents = documents;
                        optimus.setForm(optimus.getForm());
                        bindPhotos();
                    }
                    break;
            }
        }
        catch  (Exception ex){
            optimus.AddError("LineOfCreditEditFragment onActivityResult", ex.getMessage(), ex);
        }
    }

    /**
     * Adds a brand row or merges it into a row with the same brand_id, recomputes the total and
     * copies the header fields into the form data.
     */
    private void addBrand(JsonNode jNode)
    {
        try {

            boolean exist = false;

            // same brand already listed: add to its total instead of a new row
            for (JsonNode node : brands) {
                // Example: a row for brand 5 with total 3 plus a new node for brand 5 with total 2
                // becomes one row with total 5.
                if (jNode.get("brand_id").asLong() == node.get("brand_id").asLong()) {
                    ((ObjectNode)node).put("brand_total", node.get("brand_total").asDouble() + jNode.get("brand_total").asDouble());
                    exist = true;
                    break;
                }
            }

            // Only unmatched brands get a new row; the brands array itself then goes into the form
            // data under "brands".
            if(!exist)
                brands.add(jNode);

            ((ObjectNode)optimus.getForm().data).put("brands", brands);

            // The total is always summed over every row, e.g. 5 and 1.5 give 6.5.
            Double total = 0D;
            for (JsonNode node : brands) {
                total += node.get("brand_total").asDouble();
            }

            // Double.toString gives "6.5" or "6.0", which parseDouble reads back for the form's
            // total; the field is locked because the total now comes from the rows.
            txb_total.setText(Double.toString(total));
            txb_total.setEnabled(false);

            ((ObjectNode)optimus.getForm().data).put("total", Double.parseDouble(txb_total.getText().toString()));
            ((ObjectNode)optimus.getForm().data).put("reference", txb_reference.getText().toString());
            ((ObjectNode)optimus.getForm().data).put("note", txb_note.getText().toString());
            ((ObjectNode)optimus.getForm().data).put("type_id", ((SpinnerItem)sp_record_type.getSelectedItem()).getId());
            ((ObjectNode)optimus.getForm().data).put("type_name", ((SpinnerItem)sp_record_type.getSelectedItem()).getName());
            // Stores the updated form back so the shared holder sees the change.
            optimus.setForm(optimus.getForm());
        }
        catch (Exception ex){
            optimus.AddError("LineOfCreditEditFragment", ex.getMessage(), ex);
        }
    }

    /**
     * Rebuilds the brand spinner for the selected product category and reattaches the listener
     * that loads the chosen brand.
     */
    private void bindBrands()
    {
        try {
            // The old listener is removed while the adapter is replaced, then attached again
            // through post, as for the category spinner.
            sp_brands.setOnItemSelectedListener(null);
            brand_items = new ArrayList<>();
            brand_items.add(new SpinnerItem(0L, "-", ""));
            // Brands are queried by the selected category id, so the "-" category (id 0) is passed
            // as 0.
            Cursor cursor = DL_Products.GET_Brands_v2("", ((SpinnerItem) sp_product_category.getSelectedItem()).getId(), false);
            while (cursor.moveToNext()) {
                brand_items.add(new SpinnerItem(
                        cursor.getLong(cursor.getColumnIndex("brand_id")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getString(cursor.getColumnIndex("code"))
                ));
            }
            cursor.close();

            adapter_brands = new SearchableSpinnerAdapter(getActivity(), brand_items);
            sp_brands.setAdapter(adapter_brands);

            // only one real brand besides the "-" placeholder: preselect it
            if (brand_items.size() == 2) {
                sp_brands.setSelection(1);
            }

            sp_brands.post(new Runnable() {
                public void run() {
                    sp_brands.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            try {

                                // Clears the tag first, so a failed lookup leaves no stale brand
                                // that the add button could use.
                                sp_brands.setTag(null);

                                // Builds the node the add button copies, with brand_id and
                                // brand_name; if the lookup returns no row the tag stays null and
                                // the add button does nothing.
                                Cursor cursor = DL_Products.GET_Brand_By_ID(((SpinnerItem) sp_brands.getSelectedItem()).getId());
                                if (cursor != null && cursor.moveToFirst()) {
                                    ObjectNode node = JsonNodeFactory.instance.objectNode();
                                    node.put("brand_id", cursor.getLong(cursor.getColumnIndex("brand_id")));
                                    node.put("brand_name", cursor.getString(cursor.getColumnIndex("name")));
                                    sp_brands.setTag(node);
                                    // Moves focus to the quantity field with its text selected, so
                                    // typing replaces the old value.
                                    txb_brand_total.requestFocus();
                                    txb_brand_total.selectAll();
                                }
                                if (cursor != null)
                                    cursor.close();

                                // Toggles the soft keyboard after each brand choice, flagged
                                // HIDE_NOT_ALWAYS.
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
                            } catch (Exception ex) {
                                optimus.AddError("LineOfCreditEditFragment sp_brands.post", ex.getMessage(), ex);
                            }
                        }

                        public void onNothingSelected(AdapterView<?> arg0) {
                        }
                    });
                }
            });
        }catch (Exception ex){
            optimus.AddError("LineOfCreditEditFragment bind_brands", ex.getMessage(), ex);
        }
    }

    /**
     * Sets the grid adapter once and later only notifies it, since ImageAdapter reads documents
     * directly; then the grid height is recomputed for the new count.
     */
    private void bindPhotos() {

        try {

            if (grid_images.getAdapter() == null)
                grid_images.setAdapter(new ImageAdapter(getActivity()));
            else
                ((ImageAdapter) grid_images.getAdapter()).notifyDataSetChanged();

            // The grid is sized to its rows so all photos show without scrolling inside the
            // dialog.
            setGridViewHeightBasedOnChildren(grid_images, 3);
        } catch (Exception ex) {
            optimus.AddError("LineOfCreditEditFragment bindPhotos", ex.getMessage(), ex);
        }
    }

    /**
     * Without a visit, the user is told and visit entry is opened over this screen.
     */
    private void bindTimers() {

        try {
            // no visit yet: ask the user to start one first
            if(optimus.getVisit() == null) {

                Notifications.showNotification(getActivity(), "", getString(R.string.order_without_client), 2);
                // A blank Visit is stored before the visit editor opens, so optimus.getVisit no
                // longer returns null afterwards.
                optimus.setVisit(new Visit());
                VisitEditFragment fragment = VisitEditFragment.newInstance();
                // Gives the visit editor a reference to this fragment.
                fragment.mFragment = this;
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.frm_fragment, fragment, "visitEditFragment").addToBackStack(null).commit();
            }
        }catch (Exception ex){
            optimus.AddError("LineOfCreditEditFragment", ex.getMessage(), ex);
        }
    }

    /**
     * Reloads field values from a matching form, or builds a new form when none matches, then
     * shows or hides the brand entry area by row count and rebuilds the brand list.
     */
    private void bindData() {

        try {

            // Without a visit neither branch can run, since the new form reads client and delivery
            // place from the visit.
            if(optimus.getVisit() == null)
                return;

            // A form matches when its option_id is OptionID and its data has document_type_id 2; a
            // form built below meets both, so later calls take the reload branch.
            if (optimus.getForm() != null && optimus.getForm().option_id == OptionID && optimus.getForm().data.get("document_type_id").asInt() == 2) {

                // brands and documents are taken from the form itself, so edits here and the
                // form's data stay the same objects.
                brands = (ArrayNode) optimus.getForm().data.get("brands");
                documents = optimus.getForm().documents;

                if (optimus.getForm().data.has("reference")) {
                    txb_reference.setText(optimus.getForm().data.get("reference").asText());
                }

                if (optimus.getForm().data.has("note")) {
                    txb_note.setText(optimus.getForm().data.get("note").asText());
                }

                if (optimus.getForm().data.has("total")) {
                    txb_total.setText(optimus.getForm().data.get("total").asText());
                }

                if (optimus.getForm().data.has("type_id") && adapter_record_type != null) {
                    // Looks up the stored type_id among the record types; with no match pos ends
                    // equal to the list size and the selection is left unchanged.
                    int pos = 0;
                    for (SpinnerItem s : record_type_items) {
                        if (s.getId() == optimus.getForm().data.get("type_id").asInt()) {
                            break;
                        }
                        pos++;
                    }
                    // E.g. with three types and type_id matching the second, pos is 1 and that
                    // item is selected.
                    if (pos < record_type_items.size()) {
                        sp_record_type.setSelection(pos);
                    }
                }
            }
            else
            {

                // New form: header data from the current visit, falling back to 0 or "" when
                // client or delivery place is missing, plus the current location.
                JsonNodeFactory factory = JsonNodeFactory.instance;
                ObjectNode node = factory.objectNode();
                node.put("id", 0);
                // The data's option_id (18) and for_option_id name the delivery place the form is
                // for; the form's own option_id below is this screen's 82.
                node.put("option_id", 18);
                node.put("document_type_id", 2);
                node.put("object_id", optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.DeliveryPlaceID : 0L);
                node.put("object_name", optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.Name : "");
                node.put("client_name", optimus.getVisit().client != null ? optimus.getVisit().client.Name : "");
                node.put("client_id", optimus.getVisit().client != null ? optimus.getVisit().client.ClientID : 0L);
                node.put("form_latitude", optimus.get_current_location().getLatitude());
                node.put("form_longitude", optimus.get_current_location().getLongitude());
                node.put("form_accuracy", optimus.get_current_location().getAccuracy());
                node.put("brands", brands);

                ObjectNode location_node = factory.objectNode();
                location_node.put("dt", System.currentTimeMillis());
                // Coordinates are stored as whole numbers scaled by 10,000,000, e.g. 43.8563
                // becomes 438563000; the cast to long drops any further digits.
                location_node.put("latitude", (long) (optimus.get_current_location().getLatitude() * 10000000d));
                location_node.put("longitude", (long) (optimus.get_current_location().getLongitude() * 10000000d));
                location_node.put("accuracy", optimus.get_current_location().getAccuracy());
                location_node.put("provider", optimus.get_current_location().getProvider());
                node.put("start_location", location_node);


                // Account and user come from the signed-in user, and doe is the creation time in
                // milliseconds.
                Form form = new Form();
                form.account_id = optimus.getUser_2().account_id;
                form.user_id = optimus.getUser_2().id;
                form.data = node;
                form.documents = documents;
                form.for_item_id = optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.DeliveryPlaceID : 0;
                form.for_option_id = 18;
                // Equals OptionID, which makes later bindData calls reload this form instead of
                // replacing it.
                form.option_id = 82;
                form.doe = System.currentTimeMillis();
                optimus.setForm(form);
            }

            // With rows present the category and total are locked and the entry area is hidden;
            // with none they are editable and shown.
            if(brands.size() == 0) {
                getView().findViewById(R.id.frm_bottom_product).setVisibility(View.VISIBLE);
                sp_product_category.setEnabled(true);
                txb_total.setEnabled(true);
            }
            else {
                sp_product_category.setEnabled(false);
                txb_total.setEnabled(false);
                getView().findViewById(R.id.frm_bottom_product).setVisibility(View.INVISIBLE);
            }

            // A new BrandAdapter is built each time, so it reads the brands array assigned just
            // above.
            mAdapter = new BrandAdapter(getActivity());
            list.setAdapter(mAdapter);

        }catch (Exception ex){
            optimus.AddError("LineOfCreditEditFragment bindData", ex.getMessage(), ex);
        }
    }

    /**
     * Checks, in order, reference, total, at least one brand, the category when the user setting
     * requires one, and at least one photo; the first failing check shows a message and stops.
     */
    private void save() {

        try {

            if (optimus.getForm() == null)
                return;

            // An empty reference stops the save before any number is parsed.
            if(txb_reference.getText().toString().equals("")) {
                Notifications.showNotification(getContext(), "", getString(R.string.enter_reference), 2 );
                return;
            }

            // An empty total or one of 0 is rejected; text that does not parse throws and is
            // logged by the catch.
            if(txb_total.getText().toString().equals("") || Double.parseDouble(txb_total.getText().toString()) == 0) {
                Notifications.showNotification(getContext(), "", getString(R.string.total_is_required), 2 );
                return;
            }

            if(brands.size() == 0){
                Notifications.showNotification(getContext(), "", getString(R.string.must_enter_at_least_one_brand), 2 );
                return;
            }

            // Only users with LINE_OF_CREDIT_MUST_HAVE_PRODUCT_CATEGORY set must choose a category
            // other than the "-" placeholder (id 0).
            if(optimus.getUser_2().LINE_OF_CREDIT_MUST_HAVE_PRODUCT_CATEGORY && ((SpinnerItem)sp_product_category.getSelectedItem()).getId() == 0){
                Notifications.showNotification(getContext(), "", getString(R.string.select_product_category), 2 );
                return;
            }

            // At least one photo must be attached.
            if (documents.size() == 0) {
                Notifications.showNotification(getContext(), "", getString(R.string.support_document_required), 2 );
                return;
            }

            // The end location uses the same scaling as the start location built in bindData.
            JsonNodeFactory factory = JsonNodeFactory.instance;
            ObjectNode node = factory.objectNode();
            node.put("dt", System.currentTimeMillis());
            node.put("latitude", (long)(optimus.get_current_location().getLatitude() * 10000000d));
            node.put("longitude", (long)(optimus.get_current_location().getLongitude() * 10000000d));
            node.put("accuracy", optimus.get_current_location().getAccuracy());
            node.put("provider", optimus.get_current_location().getProvider());

            ((ObjectNode)optimus.getForm().data).put("end_location", node);
            ((ObjectNode)optimus.getForm().data).put("total", Double.parseDouble(txb_total.getText().toString()));
            ((ObjectNode)optimus.getForm().data).put("reference", txb_reference.getText().toString());
            ((ObjectNode)optimus.getForm().data).put("note", txb_note.getText().toString());
            ((ObjectNode)optimus.getForm().data).put("product_category_id", ((SpinnerItem)sp_product_category.getSelectedItem()).getId());
            ((ObjectNode)optimus.getForm().data).put("product_category_name", ((SpinnerItem)sp_product_category.getSelectedItem()).getName() );
            ((ObjectNode)optimus.getForm().data).put("document_type_id", 2);
            ((ObjectNode)optimus.getForm().data).put("type_id", ((SpinnerItem)sp_record_type.getSelectedItem()).getId());
            ((ObjectNode)optimus.getForm().data).put("type_name", ((SpinnerItem)sp_record_type.getSelectedItem()).getName());

            // Only each document's uid goes into the form data; the Document objects themselves
            // stay on form.documents.
            ArrayNode arrayNode= factory.arrayNode();
            for(Document doc : documents)
                arrayNode.add(doc.uid);
            ((ObjectNode)optimus.getForm().data).put("documents", arrayNode);

            optimus.getForm().documents = documents;

            // A positive result counts as saved; otherwise an error is shown and the screen stays
            // open with all inputs kept.
            if (DL_Forms.AddOrUpdate(optimus.getForm()) > 0) {

                Notifications.showNotification(getActivity(), "", getString(R.string.record_saved), 0);
                // After a save the visit is marked Locked and stored back.
                optimus.getVisit().Locked = true;
                optimus.setVisit(optimus.getVisit());
                optimus.setForm(null);
                // Emptying brands makes onDestroy take the branch that clears the form; popping
                // the back stack then closes this screen.
                brands.removeAll();
                getActivity().getSupportFragmentManager().popBackStackImmediate();

            } else {
                Notifications.showNotification(getActivity(), "", getString(R.string.saving_error), 1);
            }

        }catch (Exception ex){
            optimus.AddError("LineOfCreditEditFragment save", ex.getMessage(), ex);
        }
    }

    /**
     * Sets the grid's height to one item height times the row count, so all items are visible
     * without scrolling.
     */
    public void setGridViewHeightBasedOnChildren(GridView gridView, int columns) {
        try {
            ImageAdapter listAdapter = (ImageAdapter) gridView.getAdapter();
            if (listAdapter == null) {
                // pre-condition
                return;
            }

            int rows = 0;
            int count = listAdapter.getCount();

            int height = 0;

            // Only the first item is measured; with no documents the adapter still returns an
            // empty row view, whose height is then used.
            View listItem = listAdapter.getView(0, null, gridView);
            listItem.measure(0, 0);
            height = listItem.getMeasuredHeight();

            // Up to columns items keep one row; otherwise rows is count / columns + 1, e.g. 5
            // photos in 3 columns give 2 rows.
            if (count > columns) {
                rows =  count / columns + 1;
                height *= rows;
            }

            ViewGroup.LayoutParams params = gridView.getLayoutParams();
            params.height = height;
            gridView.setLayoutParams(params);
        } catch (Exception ex) {
            optimus.AddError("LineOfCreditEditFragment setGridViewHeightBasedOnChildren", ex.getMessage(), ex);
        }
    }

    /**
     * Lists the brand rows with an editable quantity each; a long press asks to delete the row.
     */
    private class BrandAdapter extends BaseAdapter {

        /**
         * Row positions to skip; getCount and getActualIndex both account for them.
         */
        private SortedSet<Integer> mHiddenItems = new TreeSet<Integer>();
        private LayoutInflater mInflater;
        private Context context;

        public BrandAdapter(Context context) {
            this.context = context;
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Visible rows are the brand rows minus the hidden ones.
         */
        public final int getCount() {
            return brands.size() - mHiddenItems.size();
        }

        /**
         * getItem and getItemId return the position itself; rows read brands directly.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Converts the visible position into an index in brands.
            int realIndex = getActualIndex(position);

            // Only a newly inflated row gets its holder, text watcher and long-press handler;
            // reused rows keep theirs and are only refilled below.
            if (convertView == null) {

                convertView = mInflater.inflate(R.layout.element_item_with_edittext, parent, false);

                ViewHolderCheckBoxTextBox viewHolder = new ViewHolderCheckBoxTextBox();
                viewHolder.lit_avatar = (TextView) convertView.findViewById(R.id.element_avatar);
                viewHolder.lit_text = (TextView) convertView.findViewById(R.id.element_text);
                viewHolder.txb_quantity = (EditText)convertView.findViewById(R.id.element_quantity);

                ((EditText)convertView.findViewById(R.id.element_quantity)).removeTextChangedListener(null);
                ((EditText)convertView.findViewById(R.id.element_quantity)).addTextChangedListener(new BrandTextWatcher((EditText)convertView.findViewById(R.id.element_quantity)));

                // The handler reads the row's holder when delete is tapped, so it deletes the
                // brand the row shows at that time, not the one it first showed.
                convertView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {

                        try {
                            final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                            dialog.setContentView(R.layout.element_dialog_title_text_delete_cancel);
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                            dialog.setCancelable(false);

                            ((TextView) dialog.findViewById(R.id.title)).setText(R.string.delete_value);
                            ((TextView) dialog.findViewById(R.id.text)).setText(R.string.are_you_sure_that_you_want_to_delete_this_value);

                            dialog.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view1) {

                                    // The holder's position is the index in brands set by the
                                    // latest getView, so the row shown is the one removed.
                                    ViewHolderCheckBoxTextBox holder = (ViewHolderCheckBoxTextBox) view.getTag();
                                    brands.remove(holder.position);
                                    // bindData shows the stored total, so it is summed again over
                                    // the remaining rows first.
                                    Double total = 0D;
                                    for (JsonNode node : brands) {
                                        total += node.get("brand_total").asDouble();
                                    }
                                    ((ObjectNode)optimus.getForm().data).put("total", total);
                                    bindData();
                                    dialog.dismiss();
                                }
                            });

                            dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            });

                            dialog.show();
                        } catch (Exception ex) {
                        }
                        return true;
                    }
                });

                convertView.setTag(viewHolder);
            }

            // The holder comes from the view tag, set on new rows above.
            final ViewHolderCheckBoxTextBox holder = (ViewHolderCheckBoxTextBox) convertView.getTag();

            try {

                // The holder is also tagged on the quantity field, where BrandTextWatcher finds it
                // to know which row to update.
                holder.position = realIndex;
                holder.txb_quantity.setTag(holder);

                String name = brands.get(realIndex).get("brand_name").asText();

                holder.lit_text.setText(name);
                holder.txb_quantity.setText(brands.get(realIndex).get("brand_total").asText());

                // The avatar shows the first two characters of the brand name, e.g. "Nivea" gives
                // "Ni"; a one-character name is shown whole.
                String avatar = name;

                if (avatar.length() > 1) {
                    avatar = avatar.substring(0, 2);
                }

                holder.lit_avatar.setBackgroundResource(R.drawable.purple_circle);
                holder.lit_avatar.setText(avatar);
            } catch (Exception ex) {
                optimus.AddError("RecordEditFragment", ex.getMessage(), ex);
            }

            return convertView;
        }

        /**
         * Shifts the position once for each hidden index at or below it, e.g. with index 1 hidden,
         * visible position 1 maps to 2.
         */
        private int getActualIndex(int position) {
            Iterator<Integer> iterator = mHiddenItems.iterator();
            while (iterator.hasNext() && (iterator.next() <= position)) {
                position++;
            }
            return position;
        }
    }

    /**
     * Shows each attached document as a thumbnail; a tap opens it full screen and a long press
     * removes it.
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
            return documents.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Every call inflates a new row and ignores the recycled view, so position tags and
            // handlers always belong to this row.
            View rowView = mInflater.inflate(R.layout.element_imageview, viewGroup, false);
            try {
                // Local image bytes are shown through Glide at 240×240; documents without bytes
                // are loaded from the image service by DocumentID and ItemID.
                if (documents.size() > 0 && documents.get(i).image != null && documents.get(i).image.length > 0) {
                    Glide.with(context).load(documents.get(i).image)
                            .apply(new RequestOptions().override(240, 240).fitCenter())
                            .into((ImageView) rowView.findViewById(R.id.photo));
                } else
                    data_fetcher.load_from_response(context, rowView.findViewById(R.id.photo), optimus.URL_Image + "GET?param={\"id\":" + documents.get(i).DocumentID + ",\"item_id\":" + documents.get(i).ItemID + ",\"option_id\":0,\"h\":128,\"w\":0,\"transparent\":true}");

                // The position is kept as content description, since the click handlers only get
                // the view.
                rowView.findViewById(R.id.photo).setContentDescription(Integer.toString(i));
                rowView.findViewById(R.id.photo).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The stored position is read back and used as the documents index.
                        int index = Integer.parseInt(view.getContentDescription().toString());

                        Bundle bundle = new Bundle();
                        bundle.putLong("_id", documents.get(index)._id);
                        // An empty byte array is passed when the document has no local image.
                        bundle.putByteArray("image", documents.get(index).image != null && documents.get(index).image.length > 0 ? documents.get(index).image : new byte[0]);

                        ImageFragment imageFragment = new ImageFragment();
                        imageFragment.setArguments(bundle);
                        imageFragment.show(getActivity().getSupportFragmentManager(), "imageFragment");
                    }
                });
                rowView.findViewById(R.id.photo).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Removes the document from the shared list, so form.documents loses it
                        // too, then rebinds so positions and height match.
                        documents.remove(Integer.parseInt(view.getContentDescription().toString()));

                        bindPhotos();

                        return true;
                    }
                });
            } catch (Exception ex) {
                optimus.AddError("LineOfCreditEditFragment getView", ex.getMessage(), ex);
            }

            return rowView;
        }
    }

    /**
     * Serves the pages already present in the ViewPager layout instead of creating any.
     */
    private class viewPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Returns the existing child at the position; isViewFromObject then matches it by
            // identity.
            return viewPager.getChildAt(position);
        }

        @Override
        public int getCount() {
            return viewPager.getChildCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Writes a row's edited quantity into its brand node and recomputes the total.
     */
    private class BrandTextWatcher implements TextWatcher {

        private EditText mEditText;

        public BrandTextWatcher(EditText e) {
            mEditText = e;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            try {
                // The holder is tagged on the field in BrandAdapter.getView; its position names
                // the brand node to update.
                ViewHolderCheckBoxTextBox holder = (ViewHolderCheckBoxTextBox) mEditText.getTag();

                // An empty field leaves the node's value unchanged; text that does not parse
                // throws and is logged.
                if (holder != null && !TextUtils.isEmpty(mEditText.getText().toString())) {
                    ((ObjectNode)brands.get(holder.position)).put("brand_total", Double.parseDouble(mEditText.getText().toString()));
                }

                // The sum is only shown in txb_total; save reads it from there when writing the
                // form's total.
                Double total = 0D;
                for (JsonNode node : brands) {
                    total += node.get("brand_total").asDouble();
                }

                txb_total.setText(Double.toString(total));

                // Stores the form back after the brand node was changed in place.
                optimus.setForm(optimus.getForm());

            } catch (Exception ex) {
                optimus.AddError("RecordEditFragment BrandTextWatcher", ex.getMessage(), ex);
            }
        }
    }
}
