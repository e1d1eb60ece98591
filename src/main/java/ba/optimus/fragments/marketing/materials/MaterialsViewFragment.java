/*
 * Shows a saved materials form read-only in a dark dialog. onViewCreated reads the form id from
 * the arguments, looks up the views and calls bindData, which loads the form through DL_Forms.GET
 * and copies its note, reference, documents and products into the widgets and fields. It then
 * fills the photo grid (bindPhotos) and the product rows (bindProducts); both read the shared
 * documents and products fields, so those must be assigned first. Tapping a photo opens
 * ImageFragment for that document's local _id. On dismiss a DeliveryPlacePlacementFragment caller
 * is told to restart its loader, and most methods report exceptions through optimus.AddError
 * instead of throwing.
 */
package ba.optimus.fragments.marketing.materials;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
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

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ba.optimus.R;
import ba.optimus.data.DL_Forms;
import ba.optimus.fragments.deliveryplaces.DeliveryPlacePlacementFragment;
import ba.optimus.fragments.documents.ImageFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.glide.data_fetcher;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Document;
import ba.optimus.models.Form;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

import java.util.ArrayList;

public class MaterialsViewFragment extends BaseDialogFragment  {

    public static MaterialsViewFragment newInstance() {
        return new MaterialsViewFragment();
    }

    /**
     * Local form id to show; bindData loads nothing unless it is greater than 0. It is overwritten
     * in onViewCreated only when arguments exist, and a missing "_id" key gives 0.
     */
    public Long _id = 0L;
    /**
     * Optional caller set before showing; only a DeliveryPlacePlacementFragment gets a reload when
     * this dialog closes.
     */
    public Fragment fragment = null;
    /**
     * Replaced by the loaded form's list in bindData; ImageAdapter reads this field on every call,
     * so it always sees the current list.
     */
    public ArrayList<Document> documents = new ArrayList<Document>();
    /**
     * Starts as an empty array so bindProducts adds no rows when the form has no "products" key.
     */
    public ArrayNode products = JsonNodeFactory.instance.arrayNode();

    ViewPager viewPager;

    LinearLayout ll_products;
    EditText txb_note;
    EditText txb_reference;
    GridView grid_images;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AlertDialogTheme_Dark);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_forms_view, container, false);
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        try {
            // Reloading here lets the placement screen show changes once the viewer closes.
            if (fragment != null && fragment instanceof DeliveryPlacePlacementFragment) {
                DeliveryPlacePlacementFragment deliveryPlacePlacementFragment = (DeliveryPlacePlacementFragment)fragment;
                deliveryPlacePlacementFragment.restartLoader();
            }
        } catch (Exception ex){ optimus.AddError("MaterialsViewFragment onDismiss", ex.getMessage(), ex); }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {

            if (getArguments() != null) {
                this._id = getArguments().getLong("_id", 0L);
            }

            ((TextView) (getView().findViewById(R.id.txv_title))).setText(R.string.forms_materials);
            // The dialog is view-only, so the save action is hidden.
            getView().findViewById(R.id.imb_save).setVisibility(View.GONE);
            ll_products = (LinearLayout) getView().findViewById(R.id.ll_products);


            txb_note = (EditText) getView().findViewById(R.id.txb_notes);
            txb_reference = (EditText) getView().findViewById(R.id.txb_reference);

            // Disabling stops edits but setText in bindData still fills the fields.
            txb_reference.setEnabled(false);
            txb_note.setEnabled(false);


            // The pages are the child views already declared inside the ViewPager layout. A limit
            // of 3 keeps up to three pages on each side of the current one alive.
            viewPagerAdapter viewPagerAdapter = new viewPagerAdapter();
            viewPager = getView().findViewById(R.id.viewpager);
            viewPager.setOffscreenPageLimit(3);
            viewPager.setAdapter(viewPagerAdapter);
            WormDotsIndicator dotsIndicator = (WormDotsIndicator) getView().findViewById(R.id.dots_indicator);
            dotsIndicator.setViewPager(viewPager);

            grid_images = (GridView) getView().findViewById(R.id.google_grid);


            // Must run after every view field above is assigned, because bindData and its helpers
            // write into them.
            bindData();

            if (getDialog() != null) {
                // Keeps the keyboard closed, since nothing in this dialog is editable.
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }


        } catch (Exception ex){
            optimus.AddError("MaterialsViewFragment onViewCreated", ex.getMessage(), ex);
        }

    }

    /**
     * Pages are not inflated: instantiateItem hands back the pager's existing child at that
     * position, and getCount follows the child count. isViewFromObject can compare by identity
     * because the page object is the view itself.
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
            return view == object;
        }

    }

    public void bindData(){
        try {

            // An _id of 0 or below leaves every widget empty.
            if (this._id > 0){

                Form form = DL_Forms.GET(this._id);
                if (form != null) {
                    documents = form.documents;

                    if (form.data != null) {
                        // get returns null for a missing key, so the checks skip absent fields;
                        // asText("") turns a JSON null into an empty string.
                        if (form.data.get("note") != null) {
                            txb_note.setText(form.data.get("note").asText(""));
                        }

                        if (form.data.get("reference") != null) {
                            txb_reference.setText(form.data.get("reference").asText(""));
                        }

                        if (form.data.get("products") != null) {
                            // The cast fails if "products" is not an array; the exception is
                            // caught below, and bindPhotos and bindProducts are then skipped.
                            products = (ArrayNode) form.data.get("products");
                        }
                    }

                    // Photos and products are bound only after documents and products hold the
                    // loaded form's values.
                    bindPhotos();
                    bindProducts();
                }
            }



        } catch (Exception ex){
            optimus.AddError("MaterialsViewFragment bindData", ex.getMessage(), ex);
        }
    }


    public void bindProducts(){
        try {

            LayoutInflater inflater = LayoutInflater.from(getActivity());

            // Clearing first means repeated calls rebuild the list instead of appending
            // duplicates.
            ll_products.removeAllViews();

            for (JsonNode product: products) {

                // Each product becomes one row followed by a dash-line separator.
                View view_child = inflater.inflate(R.layout.item_forms_eav, ll_products, false);

                // Each product needs "product_name", "note", "value" and "product_id". A missing
                // key makes get return null and throws; the catch below then stops the loop, and
                // rows added before it stay.
                String product_name = product.get("product_name").asText();

                ((TextView)view_child.findViewById(R.id.txv_name)).setText(product_name);
                ((TextView)view_child.findViewById(R.id.txv_note)).setText(product.get("note").asText());
                ((TextView)view_child.findViewById(R.id.txv_measure_unit)).setText(getString(R.string.free_actions_measurement_unit));

                ((EditText)view_child.findViewById(R.id.txb_value)).setText(product.get("value").asText());
                ((EditText)view_child.findViewById(R.id.txb_value)).setTag(product.get("product_id").asLong());
                ((EditText)view_child.findViewById(R.id.txb_value)).setEnabled(false);

                // Edit and delete controls are hidden because the rows are read-only.
                view_child.findViewById(R.id.btn_value).setVisibility(View.GONE);
                view_child.findViewById(R.id.imb_delete).setVisibility(View.GONE);


                // Short label is the first two characters: "Cement" gives "Ce", while a
                // one-character name such as "X" stays "X".
                String shortName = product_name;
                if (product_name.length() > 1)
                    shortName = product_name.substring(0,2);

                ((TextView)view_child.findViewById(R.id.txv_short)).setText(shortName);
                // The row keeps its JSON product node as its tag.
                view_child.setTag(product);

                ll_products.addView(view_child);

                View dashLine = inflater.inflate(R.layout.item_forms_dash_line, ll_products, false);
                ll_products.addView(dashLine);

            }




        } catch (Exception ex){
            optimus.AddError("MaterialsAddFragment bindProducts", ex.getMessage(), ex);
        }
    }

    /**
     * The first call creates the adapter; later calls only ask the existing adapter to re-read the
     * documents field.
     */
    public void bindPhotos(){
        try {


            if(grid_images.getAdapter() == null){
                grid_images.setAdapter(new ImageAdapter(getActivity()));
            }
            else
                ((ImageAdapter)grid_images.getAdapter()).notifyDataSetChanged();


        } catch (Exception ex){
            optimus.AddError("Product_Free_Action_Add_Fragment bindPhotos", ex.getMessage(), ex);
        }
    }


    private class ImageAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater mInflater;

        public ImageAdapter(Context c) {
            context = c;
            mInflater = LayoutInflater.from(c);
        }

        public int getCount() {
            // The count follows the outer documents field, so replacing that list and notifying
            // refreshes the grid.
            return documents.size();
        }

        /**
         * Items and ids are just the position; the adapter looks up documents directly.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        // inflates a new grid item for each document
        public View getView(int position, View convertView, ViewGroup parent) {


            View grid_item = mInflater.inflate(R.layout.item_google_grid, parent, false);

            try {


                // Images stored locally as bytes are decoded by Glide and scaled to fit 240x240.
                // Otherwise the image is requested from the server using the document and item
                // ids, at a height of 128.
                if(documents.get(position).image != null && documents.get(position).image.length > 0) {
                    Glide.with(context)
                            .load(documents.get(position).image)
                            .apply(new RequestOptions().override(240, 240).fitCenter())
                            .into((ImageView) grid_item.findViewById(R.id.imageView));
                }
                else {
                    data_fetcher.load_from_response(context
                            , grid_item.findViewById(R.id.imageView)
                            ,optimus.URL_Image + "GET?param={\"id\":" + documents.get(position).DocumentID + ",\"item_id\":" + documents.get(position).ItemID + ",\"option_id\":0,\"h\":128,\"w\":0,\"transparent\":true}");
                }

                // The content description carries the document's local _id as text, and the click
                // handler parses it back.
                grid_item.findViewById(R.id.imageView).setTag(position);
                grid_item.findViewById(R.id.imageView).setContentDescription(Long.toString(documents.get(position)._id));
                grid_item.findViewById(R.id.imageView).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {

                            Bundle bundle = new Bundle();
                            // Parsing fails if the description is not a number; the catch logs it
                            // and nothing opens.
                            bundle.putLong("_id", Long.parseLong(view.getContentDescription().toString()));
                            ImageFragment imageFragment = new ImageFragment();
                            imageFragment.setArguments(bundle);
                            // Shown through the activity's fragment manager, so it opens as a
                            // separate dialog above this one.
                            imageFragment.show(getActivity().getSupportFragmentManager(), "imageFragment");

                        } catch (Exception ex){
                            optimus.AddError("MaterialsAddFragment getView", ex.getMessage(), ex);
                        }
                    }
                });


            } catch (Exception ex){

                optimus.AddError("MaterialsAddFragment getView", ex.getMessage(), ex);

            }

            return grid_item;
        }
    }
}
