/*
 * Shows one saved free-action record in a read-only dialog. The opener sets _id, and optionally
 * fragment, before showing it. onViewCreated finds the views and, when _id > 0, bindData loads the
 * row through DL_Products.GET_Product_Action_Free and fills the reference and note. bindData then
 * replaces products and products_free from the record's JSON and resolves each document key to a
 * Document through DL_Documents.GET, after which bindProducts and bindPhotos render them. On
 * dismiss, an opener that is a Product_Free_Action_Fragment reloads its list.
 */
package ba.optimus.fragments.products;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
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
import ba.optimus.data.DL_Documents;
import ba.optimus.data.DL_Products;
import ba.optimus.fragments.documents.ImageFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.glide.data_fetcher;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Document;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

import java.util.ArrayList;

public class Product_Free_Action_View_Fragment extends BaseDialogFragment {
    public static Product_Free_Action_View_Fragment newInstance() {
        return new Product_Free_Action_View_Fragment();
    }
    ViewPager viewPager;
    EditText txb_reference, txb_note;
    /**
     * products and products_free start as empty arrays, so bindProducts renders nothing rather
     * than failing before a record is loaded.
     */
    public ArrayNode products = JsonNodeFactory.instance.arrayNode();
    public ArrayNode products_free = JsonNodeFactory.instance.arrayNode();
    /**
     * bindData appends to this list, and ImageAdapter reads it directly for its count and cells.
     */
    public ArrayList<Document> documents = new ArrayList<>();
    /**
     * The opener sets this before showing the dialog. With 0, onViewCreated skips bindData and the
     * form stays empty.
     */
    public Long _id = 0L;
    GridView grid_images;
    LinearLayout ll_products, ll_products_free;
    public Fragment fragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Optimus_MaterialDialogSheet);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_product_free_action_view, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        try {
            // Only an opener that is a Product_Free_Action_Fragment is refreshed. A null opener or
            // any other type is ignored.
            if (fragment != null && fragment instanceof Product_Free_Action_Fragment) {
                ((Product_Free_Action_Fragment) fragment).restartLoader();
            }
        } catch (Exception ex) {
            optimus.AddError("Product_Free_Action_View_Fragment", ex.getMessage(), ex);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {

            ((TextView) getView().findViewById(R.id.title)).setText(R.string.products_free_action);

            // The save button is hidden because this dialog only displays a record.
            getView().findViewById(R.id.imb_save).setVisibility(View.GONE);

            viewPagerAdapter adapter = new viewPagerAdapter();
            viewPager = getView().findViewById(R.id.picture_pager);
            // The pager keeps up to 3 pages on each side of the current one, and the worm dots
            // indicator below follows its position.
            viewPager.setOffscreenPageLimit(3);
            viewPager.setAdapter(adapter);

            WormDotsIndicator wormDotsIndicator = getView().findViewById(R.id.worm_dots_indicator);
            wormDotsIndicator.setViewPager(viewPager);

            txb_reference = (EditText) getView().findViewById(R.id.txb_reference);
            txb_note = (EditText) getView().findViewById(R.id.txb_note);
            ll_products = getView().findViewById(R.id.ll_products);
            ll_products_free = getView().findViewById(R.id.ll_products_free);
            grid_images = (GridView) getView().findViewById(R.id.grid_images);

            // bindData runs only after every view above is found, since it writes into them.
            if (_id > 0) {
                bindData();
            }

        } catch (Exception ex) {
            optimus.AddError("Product_Free_Action_View_Fragment", ex.getMessage(), ex);
        }
    }

    private void bindData() {
        try {
            txb_reference.setEnabled(false);
            txb_note.setEnabled(false);

            if (_id > 0) {
                // The cursor is closed in the finally block even when parsing throws.
                Cursor c = DL_Products.GET_Product_Action_Free(_id);
                try {

                // Only the first row is used. An empty cursor leaves the fields blank and the
                // lists empty.
                if (c.moveToFirst()) {
                    // The cast requires the data column to hold a JSON object, not an array.
                    ObjectNode root_json = (ObjectNode) new ObjectMapper().readTree(c.getString(c.getColumnIndex("data")));

                    if (root_json != null) {
                        txb_reference.setText(root_json.get("reference").asText());
                        txb_note.setText(root_json.get("note").asText());
                        root_json.get("id").asLong();
                        // If a record lacks products or products_free, the field becomes null, and
                        // iterating it throws inside bindProducts, which logs the exception.
                        products = (ArrayNode) root_json.get("products");
                        products_free = (ArrayNode) root_json.get("products_free");

                        bindProducts();

                        for (JsonNode jsonValue : root_json.get("documents")) {
                            // Each entry in the record's documents array is passed as text,
                            // together with the row's user_id and account_id. Null results are
                            // skipped, so the grid can show fewer images than there are keys.
                            Document document = DL_Documents.GET(140L, jsonValue.asText(), c.getLong(c.getColumnIndex("user_id")), c.getLong(c.getColumnIndex("account_id")));
                            if (document != null) {
                                documents.add(document);
                            }
                        }

                        // bindPhotos has to come after the documents are collected, because the
                        // adapter sizes itself from documents.
                        bindPhotos();
                    }
                }

                } finally {
                    c.close();
                }
            }

            if (getDialog() != null) {
                // The keyboard is kept hidden because the text fields were disabled above.
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }

        } catch (Exception ex) {
            optimus.AddError("Product_Free_Action_Add_Fragment bindData", ex.getMessage(), ex);
        }
    }

    public void bindPhotos() {
        try {
            // The first call creates the adapter. Later calls only notify it, since it reads the
            // shared documents list directly.
            if (grid_images.getAdapter() == null) {
                ImageAdapter grid_images_adapter = new ImageAdapter(getActivity());
                grid_images.setAdapter(grid_images_adapter);
            } else {
                ((ImageAdapter) grid_images.getAdapter()).notifyDataSetChanged();
            }
        } catch (Exception ex) {
            optimus.AddError("Product_Free_Action_Add_Fragment bindPhotos", ex.getMessage(), ex);
        }
    }

    private class ImageAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater mInflater;

        public ImageAdapter(Context localContext) {
            context = localContext;
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return documents.size();
        }

        /**
         * The item is just the position, so callers map it back to documents themselves.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            View gridView = mInflater.inflate(R.layout.view_image, parent, false);

            try {
                // Documents with local image bytes load through Glide, scaled to fit 240x240.
                // Otherwise data_fetcher loads the image from optimus.URL_Image with a JSON param
                // that carries DocumentID and ItemID.
                if (documents.get(position).image != null && documents.get(position).image.length > 0) {
                    Glide.with(context)
                            .load(documents.get(position).image)
                            .apply(new RequestOptions().override(240, 240).fitCenter())
                            .into((ImageView) gridView.findViewById(R.id.imageViewThumb));
                } else {
                    data_fetcher.load_from_response(context, gridView.findViewById(R.id.imageViewThumb), optimus.URL_Image + "GET?param={\"id\":" + documents.get(position).DocumentID + ",\"item_id\":" + documents.get(position).ItemID + ",\"option_id\":0,\"h\":128,\"w\":0,\"transparent\":true}");
                }

                gridView.findViewById(R.id.imageViewThumb).setTag(position);
                // The content description carries the document's local _id as text, and the click
                // handler parses it back with Long.parseLong for ImageFragment.
                gridView.findViewById(R.id.imageViewThumb).setContentDescription(Long.toString(documents.get(position)._id));
                gridView.findViewById(R.id.imageViewThumb).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Bundle args = new Bundle();
                            args.putLong("_id", Long.parseLong(String.valueOf(view.getContentDescription())));
                            ImageFragment imageFragment = new ImageFragment();
                            imageFragment.setArguments(args);
                            imageFragment.show(getActivity().getSupportFragmentManager(), "imageFragment");

                        } catch (Exception ex) {
                            optimus.AddError("LocationViewFragment getView", ex.getMessage(), ex);
                        }
                    }
                });

            } catch (Exception ex) {
                optimus.AddError("Product_Free_Action_Add_Fragment getView", ex.getMessage(), ex);
            }

            return gridView;
        }

    }

    public void bindProducts() {
        try {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            String responseText;
            // Clearing first keeps repeated calls from stacking duplicate rows.
            ll_products.removeAllViews();
            for (JsonNode jsonValue : products) {
                View view = inflater.inflate(R.layout.view_products_free_action, ll_products, false);

                responseText = jsonValue.get("product_name").asText();
                ((TextView) view.findViewById(R.id.product_name)).setText(responseText);
                ((TextView) view.findViewById(R.id.note)).setText(jsonValue.get("note").asText());
                ((TextView) view.findViewById(R.id.lit_quantity)).setText(getString(R.string.quantity));
                ((TextView) view.findViewById(R.id.lit_product_value)).setText(getString(R.string.value));
                ((EditText) view.findViewById(R.id.txb_quantity)).setText(jsonValue.get("price").asText());
                ((EditText) view.findViewById(R.id.txb_value)).setText(jsonValue.get("value").asText());
                // Both fields are tagged with product_id so each row can be matched back to its
                // product.
                view.findViewById(R.id.txb_quantity).setTag(jsonValue.get("product_id").asLong());
                view.findViewById(R.id.txb_value).setTag(jsonValue.get("product_id").asLong());

                // The badge shows the first two characters of the name, so "Cola" becomes "Co". A
                // name of one character or an empty name is shown as is.
                if (responseText.length() > 1) {
                    responseText = responseText.substring(0, 2);
                }

                ((TextView) view.findViewById(R.id.name)).setText(responseText);

                view.findViewById(R.id.txb_quantity).setEnabled(false);
                view.findViewById(R.id.txb_value).setEnabled(false);

                this.ll_products.addView(view);
                // A divider follows every row, the last one included.
                this.ll_products.addView(inflater.inflate(R.layout.horizontal_line, this.ll_products, false));
            }

            ll_products_free.removeAllViews();
            for (JsonNode jsonValue : products_free) {
                View view = inflater.inflate(R.layout.view_products_free_action, ll_products_free, false);

                responseText = jsonValue.get("product_name").asText();
                // Free-product rows reuse the same layout but hide the value field and its label.
                // The remaining field is filled from the record's value key.
                view.findViewById(R.id.txb_value).setVisibility(View.GONE);
                view.findViewById(R.id.lit_product_value).setVisibility(View.GONE);
                ((TextView) view.findViewById(R.id.product_name)).setText(responseText);
                ((TextView) view.findViewById(R.id.note)).setText(jsonValue.get("note").asText());
                ((TextView) view.findViewById(R.id.lit_quantity)).setText(getString(R.string.value));
                ((EditText) view.findViewById(R.id.txb_quantity)).setText(jsonValue.get("value").asText());
                view.findViewById(R.id.txb_quantity).setTag(jsonValue.get("product_id").asLong());

                if (responseText.length() > 1) {
                    responseText = responseText.substring(0, 2);
                }

                ((TextView) view.findViewById(R.id.name)).setText(responseText);

                // Every field stays disabled because this dialog is view-only.
                view.findViewById(R.id.txb_quantity).setEnabled(false);

                this.ll_products_free.addView(view);
                this.ll_products_free.addView(inflater.inflate(R.layout.horizontal_line, this.ll_products_free, false));
            }
        } catch (Exception ex) {
            optimus.AddError("Product_Free_Action_Add_Fragment", ex.getMessage(), ex);
        }
    }

    /**
     * The pager's pages are the child views already inside picture_pager. getCount reports how
     * many there are, and instantiateItem returns the existing child at a position instead of
     * inflating one.
     */
    private class viewPagerAdapter extends PagerAdapter {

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
}
