/*
 * Shows a saved reception read-only in a full-screen dialog. onViewCreated reads _id from the
 * arguments, disables the text fields, wires the pager and the image grid, then calls bindData.
 * bindData loads the form through DL_Forms and fills the host, note, reference, products array and
 * documents list, then calls bindPhotos and bindProducts. bindProducts draws one disabled row per
 * product into ll_products; the grid draws each document from its stored bytes or from the image
 * service, and tapping a tile opens ImageFragment for that document. When _id is not positive
 * nothing is loaded.
 */
package ba.optimus.fragments.products.reception;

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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ba.optimus.R;
import ba.optimus.data.DL_Forms;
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

public class ReceptionViewFragment extends BaseDialogFragment {


    /**
     * Form id from the "_id" argument; bindData loads only when it is above 0, so the default
     * leaves the dialog blank.
     */
    public Long _id = 0l;
    public Fragment fragment = null;
    ViewPager viewPager;
    /**
     * Replaced by the loaded form's documents. ImageAdapter reads this field on every call, so it
     * must be set before bindPhotos.
     */
    public ArrayList<Document> documents = new ArrayList<Document>();
    /**
     * Empty by default, so bindProducts draws nothing when the form has no products key.
     */
    public ArrayNode products = JsonNodeFactory.instance.arrayNode();
    LinearLayout ll_products;

    public static ReceptionViewFragment newInstance() {
        return new ReceptionViewFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(BaseDialogFragment.STYLE_NORMAL, R.style.Theme_Optimus_DialogFragment_FullScreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reception_view, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    TextView txb_note;
    TextView txb_reference;
    TextView txb_host;
    GridView grid_images;

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            if (getArguments() != null) {
                // A missing key yields 0, which bindData treats as nothing to load.
                _id = getArguments().getLong("_id", 0);
            }

            ll_products = (LinearLayout) getView().findViewById(R.id.ll_products);

            txb_note = (TextView) getView().findViewById(R.id.txb_note);
            txb_reference = (TextView) getView().findViewById(R.id.txb_reference);
            txb_host = (TextView) getView().findViewById(R.id.txb_host);

            // Values shown here are for display only and can't be edited.
            txb_reference.setEnabled(false);
            txb_note.setEnabled(false);
            txb_host.setEnabled(false);

            // The pager's pages are the views already declared as its children in the layout, not
            // views built by the adapter.
            viewPagerAdapter vp_Adapter = new viewPagerAdapter();
            viewPager = (ViewPager) getView().findViewById(R.id.viewPager);
            // Keeps three pages on each side of the current one attached, so with only a few child
            // pages none is detached while swiping.
            viewPager.setOffscreenPageLimit(3);
            viewPager.setAdapter(vp_Adapter);
            WormDotsIndicator wormDotsIndicator = (WormDotsIndicator) getView().findViewById(R.id.wormDotsIndicator);
            wormDotsIndicator.setViewPager(viewPager);

            grid_images = (GridView) getView().findViewById(R.id.grid_images);
            // Runs after all views are found, because bindData writes into them.
            bindData();

            // The keyboard is kept hidden since no field here accepts input.
            if (this.getDialog() != null) {
                this.getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        } catch (Exception ex) {
            optimus.AddError("ReceptionViewFragment onViewCreated", ex.getMessage(), ex);
        }
    }

    class viewPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Returns the existing child at position instead of adding a view to container.
            return viewPager.getChildAt(position);
        }

        @Override
        public int getCount() {
            // Page count follows the pager's child count.
            return viewPager.getChildCount();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

    }

    public void bindData() {
        try {
            if (_id > 0) {
                Form fm = DL_Forms.GET(_id);
                // A null form leaves the fields, photos and products unbound.
                if (fm != null) {

                    this.documents = fm.documents;
                    JsonNode jnd = fm.data;
                    if (jnd != null) {
                        // Each key is checked for presence first; asText("") covers a JSON null
                        // value.
                        if (fm.data.get("host_name") != null) {
                            txb_host.setText(fm.data.get("host_name").asText(""));
                        }

                        if (fm.data.get("products") != null) {
                            // The cast assumes an array. Any other node type throws and is logged,
                            // which also skips bindPhotos and bindProducts.
                            products = (ArrayNode) fm.data.get("products");
                        }

                        if (fm.data.get("note") != null) {
                            // Note and reference become visible only when their key exists; host
                            // is set but keeps its layout visibility.
                            txb_note.setVisibility(View.VISIBLE);
                            txb_note.setText(fm.data.get("note").asText(""));
                        }

                        if (fm.data.get("reference") != null) {
                            txb_reference.setText(fm.data.get("reference").asText(""));
                            txb_reference.setVisibility(View.VISIBLE);
                        }
                    }
                    // Documents and products must be assigned above before these bind calls read
                    // them.
                    bindPhotos();
                    bindProducts();
                }
            }
        } catch (Exception ex) {
            optimus.AddError("ReceptionViewFragment bindData", ex.getMessage(), ex);
        }
    }

    public void bindProducts() {
        try {
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            // Clearing first lets bindProducts run repeatedly without duplicating rows.
            this.ll_products.removeAllViews();
            for (JsonNode prod : products) {
                // Reuses the product row layout. The barcode slot shows the note, the price label
                // shows the quantity caption, and the disabled number field shows value tagged
                // with product_id. The price date and history button are hidden.
                View line = inflater.inflate(R.layout.item_reception_product, ll_products, false);

                // A missing product_name, note, value or product_id throws and is logged, leaving
                // only the rows drawn so far.
                String _product_name = prod.get("product_name").asText();
                ((TextView) line.findViewById(R.id.txb_name)).setText(_product_name);
                ((TextView) line.findViewById(R.id.txb_barcode)).setText(prod.get("note").asText());

                ((TextView) line.findViewById(R.id.chk_buy_price)).setText(getString(R.string.quantity));
                ((EditText) line.findViewById(R.id.editTextNumberDecimal)).setText(prod.get("value").asText());
                line.findViewById(R.id.editTextNumberDecimal).setTag(prod.get("product_id").asLong());
                line.findViewById(R.id.editTextNumberDecimal).setEnabled(false);
                line.findViewById(R.id.txb_buy_price_date).setVisibility(View.GONE);
                line.findViewById(R.id.btn_history).setVisibility(View.GONE);

                // The badge shows the first two characters, e.g. "Milk" gives "Mi"; a
                // one-character or empty name is used as is.
                if (_product_name.length() > 1) {
                    _product_name = _product_name.substring(0, 2);
                }
                ((TextView) line.findViewById(R.id.txb_input)).setText(_product_name);
                // The row tag carries the product node itself.
                line.setTag(prod);

                this.ll_products.addView(line);
                // A separator follows every row, including the last.
                this.ll_products.addView(inflater.inflate(R.layout.row_separator, ll_products, false));
            }
        } catch (Exception ex) {
            optimus.AddError("ReceptionViewFragment bindProducts", ex.getMessage(), ex);
        }
    }

    public void bindPhotos() {
        try {

            // The first call creates the adapter; later calls only refresh it, since it reads
            // documents live.
            if (grid_images.getAdapter() == null) {
                grid_images.setAdapter(new ImageAdapter(getActivity()));
            } else {
                ((ImageAdapter) grid_images.getAdapter()).notifyDataSetChanged();
            }
        } catch (Exception ex) {
            optimus.AddError("ReceptionViewFragment bindPhotos", ex.getMessage(), ex);
        }
    }

    private class ImageAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater mInflater;

        public ImageAdapter(Context _c) {
            context = _c;
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return documents.size();
        }

        /**
         * Item and id are just the position; the document is looked up in documents by index.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {

            View view = mInflater.inflate(R.layout.item_image_grid, parent, false);
            try {
                // Stored bytes take priority and are scaled to fit 240x240; without bytes the
                // image is fetched by document and item id.
                if (documents.get(position).image != null && documents.get(position).image.length > 0) {
                    Glide.with(context)
                            .load(documents.get(position).image)
                            .apply(new RequestOptions().override(240, 240).fitCenter())
                            .into(((ImageView) view.findViewById(R.id.main_image)));
                } else {
                    // The URL carries a JSON param; for example, DocumentID 5 and ItemID 7 give
                    // GET?param={"id":5,"item_id":7,"option_id":0,"h":128,"w":0,"transparent":true}
                    // after URL_Image.
                    data_fetcher.load_from_response(
                            context,
                            view.findViewById(R.id.main_image),
                            optimus.URL_Image + "GET?param={\"id\":" +
                                    documents.get(position).DocumentID +
                                    ",\"item_id\":" +
                                    documents.get(position).ItemID +
                                    ",\"option_id\":0,\"h\":128,\"w\":0,\"transparent\":true}");
                }
                // The position is kept in the content description so the click handler can recover
                // which document was tapped.
                view.findViewById(R.id.main_image).setContentDescription(Integer.toString(position));
                view.findViewById(R.id.main_image).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int i = Integer.parseInt(v.getContentDescription().toString());

                        Bundle args = new Bundle();
                        args.putLong("_id", documents.get(i)._id);
                        // An empty array is passed when no bytes are stored, so ImageFragment
                        // always receives a byte array.
                        args.putByteArray("image", documents.get(i).image != null && documents.get(i).image.length > 0 ? documents.get(i).image : new byte[0]);
                        ImageFragment fragment = new ImageFragment();
                        fragment.setArguments(args);
                        fragment.show(getActivity().getSupportFragmentManager(), "imageFragment");
                    }
                });

            } catch (Exception ex) {
                // On failure the inflated view is still returned, so the grid keeps a tile for
                // this position.
                optimus.AddError("ReceptionViewFragment getView", ex.getMessage(), ex);
            }
            return view;
        }
    }
}
