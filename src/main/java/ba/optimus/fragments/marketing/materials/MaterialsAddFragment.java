/*
 * Builds a dialog screen that collects product entries and camera photos for the current visit and
 * saves them together as one form record. The products ArrayNode and the documents list are the
 * shared state: product rows, the photo grid, the text watchers and the save handler all read or
 * change them, and bindProducts or bindPhotos redraw the lists after each change. Camera photos
 * pass through fileUri to onActivityResult, which turns them into Document objects. Saving builds
 * a JSON payload from the visit's target, the note fields, the device location, the products and
 * the photo names, stores it through DL_Forms.AddOrUpdate, locks the visit and pops the screen.
 * bindTimers runs on every view creation and opens a visit editor when no visit exists yet.
 */
package ba.optimus.fragments.marketing.materials;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ba.optimus.R;
import ba.optimus.data.DL_Documents;
import ba.optimus.data.DL_Forms;
import ba.optimus.fragments.documents.ImageDialogFragment;
import ba.optimus.fragments.visits.VisitEditFragment;
import ba.optimus.fragments.visits.VisitInProgressFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Document;
import ba.optimus.models.Form;
import ba.optimus.models.Visit;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

import java.util.ArrayList;

public class MaterialsAddFragment  extends BaseDialogFragment {
/**
 * Product entries, each read in bindProducts as an object with product_id, product_name, note and
 * value. Product editors opened from here get a reference back to this fragment. The list is
 * emptied after a successful save, and onDestroy tests its size.
 */
public ArrayNode products=JsonNodeFactory.instance.arrayNode();
/**
 * Captured photos in display order; an entry's index is its grid position, and only the Name of
 * each entry goes into the saved JSON.
 */
public ArrayList<Document> documents = new ArrayList<Document>();
/**
 * Target file for the camera app. It is kept in the saved instance state so onActivityResult can
 * still find the photo if the fragment is recreated while the camera is open.
 */
Uri fileUri;
public Fragment fragment;
ViewPager viewPager;
LinearLayout ll_products;
GridView grid_images;
EditText  txb_note;
EditText  txb_reference;
/**
 * Starts at 0 and is used as the payload id, as the form_id and as an argument when building photo
 * documents.
 */
Long ID=0l;

public MaterialsAddFragment() {
    new Handler();
}

public static MaterialsAddFragment newInstance() {
    return new MaterialsAddFragment();
}

@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The style has to be set in onCreate, before the dialog is built, for the theme to apply.
    setStyle(STYLE_NORMAL, R.style.DialogStyle);
    if (savedInstanceState != null) {
        // Restores the pending camera target that onSaveInstanceState stored under the same key.
        fileUri = savedInstanceState.getParcelable("fileUri");
    }
}

@Override
public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable("fileUri", fileUri);
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    return inflater.inflate(R.layout.materials_add_fragment, container, false);
}

@Override
public void onDestroy() {
    super.onDestroy();

    try
    {
        // The check runs only while unsaved products remain; after a successful save the list has
        // been emptied, so it is skipped. Any failure is logged so that destruction never throws.
        if(products.size()>0)Common.check_section_is_for_close(getActivity(),this);
    }
    catch (Exception ex)
    {
        optimus.AddError("MaterialsAddFragment onDestroy",ex.getMessage(),ex);
    }
}

@Override
public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    try {

        FragmentManager fm = getChildFragmentManager();

        // Looks the child up by tag first, so a recreated view reuses the existing
        // VisitInProgressFragment instead of adding a second one.
        VisitInProgressFragment fragment_visit_operation = (VisitInProgressFragment) fm.findFragmentByTag("visitInProgressFragment");

        if (fragment_visit_operation == null) {

            fragment_visit_operation = new VisitInProgressFragment();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.flVisit, fragment_visit_operation, "visitInProgressFragment");
            transaction.commit();
            // Runs the add at once, so the child is attached before the rest of the setup goes on.
            fm.executePendingTransactions();
        }
        TextView title = (TextView) getView().findViewById(R.id.tv_fragment_title);
        title.setText(R.string.materials);

        // The back arrow is hidden, so the screen closes through save or through system back.
        getView().findViewById(R.id.imv_fragment_back).setVisibility(View.GONE);
        ll_products = (LinearLayout) getView().findViewById(R.id.ll_products);

        txb_note = (EditText) getView().findViewById(R.id.txb_note);
        txb_reference = (EditText) getView().findViewById(R.id.txb_reference);
        viewPagerAdapter adapter = new viewPagerAdapter();

        // Binding the ViewPager
        viewPager = (ViewPager)getView().findViewById(R.id.viewPager_id);
        // The pages are the ViewPager's own children from the layout. With the limit set to 3,
        // none of them is dropped while the user swipes.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(adapter);

        WormDotsIndicator dotsIndicator = (WormDotsIndicator)getView().findViewById(R.id.dots_indicator);
        dotsIndicator.setViewPager(viewPager);

        grid_images = (GridView) getView().findViewById(R.id.grid_images);

        getView().findViewById(R.id.btn_save).setVisibility(View.VISIBLE);
        // Save checks that there is at least one product first, then that a visit exists. Either
        // failure shows a warning and stores nothing.
        getView().findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    if (products == null || products.size() == 0) {

                        Notifications.showNotification(getActivity(), "", getString(R.string.add_at_least_one_product), 2);
                        return;
                    }
                    if (optimus.getVisit() == null) {

                        Notifications.showNotification(getActivity(), "", getString(R.string.you_need_dedicate_activity_to_this_action), 2);
                        return;

                    }

                    Integer option_id=0;
                    Long object_id=0l;
                    String object_name="";
                    String id_number="";

                    // The target object is chosen by priority: location (option 31), then delivery
                    // place (18), then client (38). A visit with both a location and a client is
                    // saved against the location. If none is set, option_id stays 0, object_id 0
                    // and the name empty. Only a location supplies id_number.
                    if (optimus.getVisit().location != null) {

                        option_id=31;

                        object_id=optimus.getVisit().location.LocationID;
                        object_name=optimus.getVisit().location.Name;

                        if(optimus.getVisit().location.data!=null)
                        {
                            if(optimus.getVisit().location.data.get("id_number")!=null)
                                id_number=optimus.getVisit().location.data.get("id_number").asText();
                        }
                    }
                     else if (optimus.getVisit().delivery_place != null)
                    {
                        option_id=18;
                        object_id=optimus.getVisit().delivery_place.DeliveryPlaceID;
                        object_name=optimus.getVisit().delivery_place.Name;
                    }
                    else if (optimus.getVisit().client != null) {

                        option_id=38;
                        object_id=optimus.getVisit().client.ClientID;
                        object_name=optimus.getVisit().client.Name;
                     }

                    JsonNodeFactory factory = JsonNodeFactory.instance;
                    ObjectNode params = factory.objectNode();

                    params.put("id", ID);
                    params.put("object_id", object_id);
                    params.put("option_id", option_id);
                    params.put("object_name", object_name);
                    params.put("id_number", id_number);

                    params.put("note", txb_note.getText().toString());
                    params.put("reference", txb_reference.getText().toString());

                    // The position is read from three separate calls to get_current_location, one
                    // for each coordinate field.
                    params.put("form_latitude", optimus.get_current_location().getLatitude());
                    params.put("form_longitude", optimus.get_current_location().getLongitude());
                    params.put("form_accuracy", optimus.get_current_location().getAccuracy());


                    params.put("products", products);

                    ArrayNode nodes = factory.arrayNode();
                    // The JSON holds only document names, while the full Document objects travel
                    // on the form's documents field.
                    for (Document item_document : documents) {
                        nodes.add(item_document.Name);
                    }
                    params.put("documents", nodes);


                    Form store_audit_form = new Form();
                    store_audit_form.account_id = optimus.getUser_2().account_id;
                    store_audit_form.active = true;
                    store_audit_form.data = params;
                    store_audit_form.doe = System.currentTimeMillis();
                    store_audit_form.form_id = ID;
                    // The form's own option id is fixed at 37, separate from the target option id
                    // inside the payload.
                    store_audit_form.option_id = 37;

                    store_audit_form.for_option_id=optimus.getVisit().OptionID;
                    store_audit_form.for_item_id=optimus.getVisit().ItemID;

                    store_audit_form.user_id = optimus.getUser_2().id;
                    store_audit_form.sync = false;

                    //documents of the FORM
                    store_audit_form.documents = documents;

                    // A positive id means the store succeeded. Otherwise an error is shown and the
                    // screen stays open with its data intact.
                    long form_id = DL_Forms.AddOrUpdate(store_audit_form);

                    if (form_id > 0) {

                        Notifications.showNotification(getActivity(), "", getString(R.string.saved), 0);
                        // The visit is locked and then passed back to setVisit so the changed
                        // state is stored again.
                        optimus.getVisit().Locked = true;

                        optimus.setVisit(optimus.getVisit());
                        // The products are cleared before the pop, so the onDestroy that follows
                        // finds an empty list.
                        products.removeAll();
                        getActivity().getSupportFragmentManager().popBackStackImmediate();
                    } else {

                        Notifications.showNotification(getActivity(), "", getString(R.string.error), 1);
                    }


                } catch (Exception ex) {
                    optimus.AddError("MaterialsAddFragment", ex.getMessage(), ex);
                }
            }
        });

        getView().findViewById(R.id.btn_products).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try
                {
                    // Moves to the products page (index 1) before opening the editor over this
                    // screen.
                    viewPager.setCurrentItem(1, true);


                    MaterialsAddProductFragment fragment_materials_add_product = MaterialsAddProductFragment.newInstance();
                    fragment_materials_add_product.fragment=MaterialsAddFragment.this;

                    // A fresh empty ObjectNode is passed for a new product, whereas tapping a row
                    // in bindProducts passes that row's existing node.
                    fragment_materials_add_product.item = JsonNodeFactory.instance.objectNode();
                    // The editor is placed on the back stack, so back returns here and this
                    // fragment's view stays in place.
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.flFragment, fragment_materials_add_product, "materialsAddProductFragment").addToBackStack(null).commit();

                }
                catch(Exception ex)
                {
                    optimus.AddError("MaterialsAddFragment",ex.getMessage(),ex);
                }
            }
        });

        getView().findViewById(R.id.btn_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    viewPager.setCurrentItem(2, true);

                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    // The output file is created before the camera is launched; request code 100
                    // is matched in onActivityResult.
                    fileUri = Common.getOutputMediaFileUri(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE); // create a file to save the image
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); // set the image file name
                    startActivityForResult(intent, 100);

                } catch (Exception ex) {
                    optimus.AddError("MaterialsAddFragment btn_photo", ex.getMessage(), ex);
                }
            }
        });

        bindTimers();
        bindProducts();

        if(getDialog()!=null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        }
    }
    catch(Exception ex)
    {
        optimus.AddError("MaterialsAddFragment",ex.getMessage(),ex);
    }

}

/**
 * Pages over views that already exist: getCount is the ViewPager's child count and instantiateItem
 * returns the existing child instead of inflating one. The returned object is the page view
 * itself, which is why isViewFromObject compares by identity.
 */
class viewPagerAdapter extends PagerAdapter {

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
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

@Override
public void onActivityResult(int requestCode, int resultCode, Intent data)
{
    // Handles only the camera request. A cancelled capture adds nothing, and a capture whose
    // document has no image bytes is dropped, though the grid is still refreshed.
    if (requestCode == 100) {

        try {
            if (resultCode == Activity.RESULT_OK) {
                Document item_doc = DL_Documents.create_document_from_media(fileUri, -1, ID, 1, 1, 137,"");
                if (item_doc.image != null && item_doc.image.length > 0) {
                    documents.add(item_doc);
                }
                //ucitaj slike od dokumenata
                bindPhotos();
            }
        } catch (Exception ex) {
            optimus.AddError("MaterialsAddFragment", ex.getMessage(), ex);
        }
    }
}


/***************************ADAPTER FOR IMAGES*******************************/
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
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new cell is inflated on every call and convertView is not reused, so each cell's
        // listeners and tag are always fresh.
        convertView = mInflater.inflate(R.layout.item_image, parent, false);

        try {
            Bitmap imageBitmap = BitmapFactory.decodeByteArray(documents.get(position).image, 0, documents.get(position).image.length);
            // Each thumbnail is scaled to exactly 120 by 120 pixels without keeping the aspect
            // ratio, and filter false gives a fast, unsmoothed scale.
            imageBitmap = Bitmap.createScaledBitmap(imageBitmap, 120, 120, false);
            ((ImageView) convertView.findViewById(R.id.img)).setImageBitmap(imageBitmap);

            // The position is stored on the view because the listeners read it back from the tag
            // at click time.
            convertView.findViewById(R.id.img).setTag(position);

            convertView.findViewById(R.id.img).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //PRIKAZ DODATNOG IMAGE DIALOGA
                    try {

                        Bundle b = new Bundle();

                        // The full-size image bytes, not the thumbnail, are passed to the dialog
                        // under the key "data".
                        Integer position = (Integer) v.getTag();
                        b.putByteArray("data", documents.get(position).image);

                        ImageDialogFragment imageFragment = ImageDialogFragment.newInstance();
                        imageFragment.setArguments(b);
                        imageFragment.show(getFragmentManager(), "imageDialogFragment");
                    } catch (Exception ex) {
                        optimus.AddError("MaterialsAddFragment getView", ex.getMessage(), ex);
                    }
                }
            });

            // A long press deletes that photo and rebinds the grid; the later photos move down one
            // index and get new tags on redraw.
            convertView.findViewById(R.id.img).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int position = (int) v.getTag();
                    documents.remove(position);
                    bindPhotos();
                    return true;
                }
            });

        } catch (Exception ex) {
            optimus.AddError("MaterialsAddFragment getView", ex.getMessage(), ex);
        }

        return convertView;
    }
}


/****************************ACTIONS*****************************************/

public void bindProducts() {
    try {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The whole list is rebuilt on each call, so all old rows are removed first to avoid
        // duplicates.
        ll_products.removeAllViews();
        for (JsonNode item : products) {

            View view = inflater.inflate(R.layout.item_activity_product, ll_products, false);

            String name = item.get("product_name").asText();
            ((TextView) view.findViewById(R.id.tv_name)).setText(name);
            ((TextView) view.findViewById(R.id.tv_note)).setText(item.get("note").asText());
            ((TextView) view.findViewById(R.id.tv_action_name)).setText(getString(R.string.quantity));
            ((EditText) view.findViewById(R.id.txb_value)).setText(item.get("value").asText());
            // The value field is tagged with product_id, so the CustomTextWatcher added below can
            // find the matching entry when the quantity is edited.
            view.findViewById(R.id.txb_value).setTag(item.get("product_id").asLong());
            view.findViewById(R.id.txb_reason).setVisibility(View.GONE);
            view.findViewById(R.id.tv_competition).setVisibility(View.GONE);


            // Two-letter badge: "Pens" becomes "Pe", while a one-letter or empty name is shown as
            // it is.
            if (name.length() > 1) {
                name = name.substring(0, 2);
            }
            ((TextView) view.findViewById(R.id.tv_first_letter)).setText(name);

            // The row keeps the JSON node itself as its tag, so the click and long-click handlers
            // work on the entry stored in products.
            view.setTag(item);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try
                    {

                        MaterialsAddProductFragment fragment_materials_add_product = MaterialsAddProductFragment.newInstance();
                        fragment_materials_add_product.fragment = MaterialsAddFragment.this;
                        // Passes the same node instance held in products, not a copy, to the
                        // editor.
                        fragment_materials_add_product.item = (ObjectNode) v.getTag();
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.flFragment, fragment_materials_add_product, "materialsAddProductFragment").addToBackStack(null).commit();


                    }
                    catch(Exception ex)
                    {
                        optimus.AddError("MaterialsAddFragment",ex.getMessage(),ex);
                    }

                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    try
                    {

                        ObjectNode node = (ObjectNode) v.getTag();

                        // Removes only the first entry with a matching product_id, then redraws
                        // the list.
                        for (int i= 0; i< products.size(); i++) {

                            if(products.get(i).get("product_id").asLong()==node.get("product_id").asLong())
                            {
                                products.remove(i);
                                break;
                            }
                        }
                        bindProducts();
                    }
                    catch(Exception ex)
                    {
                        optimus.AddError("MaterialsAddFragment",ex.getMessage(),ex);
                    }

                    return true;
                }
            });

            ((EditText) view.findViewById(R.id.txb_value)).addTextChangedListener(new CustomTextWatcher(((EditText) view.findViewById(R.id.txb_value)), 0));


            ll_products.addView(view);

            // A separator line follows every row, including the last.
            ll_products.addView(inflater.inflate(R.layout.horizontal_line, ll_products, false));

        }
    }
    catch(Exception ex)
    {
        optimus.AddError("MaterialsAddFragment bindProducts",ex.getMessage(),ex);
    }
}

public void bindPhotos() {
    try {

        // The adapter is created once; later calls only notify it, and it reads documents on its
        // own.
        if (grid_images.getAdapter() == null) {
            grid_images.setAdapter(new ImageAdapter(getActivity()));
        } else {
            ((ImageAdapter) grid_images.getAdapter()).notifyDataSetChanged();
        }
    } catch (Exception ex) {
        optimus.AddError("Product_Free_Action_Add_Fragment bindPhotos", ex.getMessage(), ex);
    }
}

public void bindTimers() {
    try{

        // When no visit exists, the user is warned, an empty Visit is set as a placeholder and the
        // visit editor opens over this screen. Because of the placeholder, save's null check
        // passes afterwards, and with no location, delivery place or client, option_id stays 0.
        if(optimus.getVisit() == null){
            Notifications.showNotification(getActivity(), "", getString(R.string.dedicate_activity_is_need),2);
            //ako nemamo vrijednost u "in_progress" vrijabli onda pustamo activity
            //creator ali samo singleton klasu ispunjavamo samo da bi u atributima
            //imali vrijednost.
            optimus.setVisit(new Visit());
            VisitEditFragment visitEditFragment = VisitEditFragment.newInstance();
            visitEditFragment.mFragment = this;
            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.flFragment, visitEditFragment, "visitEditFragment").addToBackStack(null).commit();
        }
    } catch (Exception ex) {
        optimus.AddError("MaterialsAddFragment",ex.getMessage(), ex);
    }
}

/**
 * Writes an edited quantity back into the matching products entry; only type 0 is handled.
 */
private class CustomTextWatcher implements TextWatcher
{
    private EditText mEditText;
    private int mType;
    public CustomTextWatcher(EditText e,int type)
    {
        mEditText = e;
        mType=type;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    public void afterTextChanged(Editable s) {

        try
        {
            // This Long is the product_id tag set on the field in bindProducts.
            Long productId = (Long) mEditText.getTag();

            for (int i = 0; i < products.size(); i++) {

                if (products.get(i).get("product_id").asLong() == productId) {

                    // The text is parsed as a double. Empty or non-numeric input, such as a
                    // cleared field, throws, the error is logged and the entry keeps its previous
                    // value.
                    if (mType == 0) {
                        ((ObjectNode) products.get(i)).put("value", Double.parseDouble(mEditText.getText().toString()));
                    }

                    break;
                }
            }
        }
        catch(Exception ex)
        {
            optimus.AddError("MaterialsAddFragment",ex.getMessage(),ex);
        }
    }
}

}
