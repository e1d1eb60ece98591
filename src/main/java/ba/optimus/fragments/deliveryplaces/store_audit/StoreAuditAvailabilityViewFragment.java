/*
 * Shows one availability entry read-only: its note, an optional final note, a corrections label, a
 * product list with disabled checkboxes and a grid of attached images. The caller assigns the node
 * field before the fragment's view is created; onViewCreated reads it once, fills products and
 * documents_array, and only then sets the two adapters that read those fields. Each document uid
 * in the entry is resolved through DL_Documents and, failing that, through the current form's
 * documents. Tapping an image opens ImageFragment with the document's _id and any local image
 * bytes.
 */
package ba.optimus.fragments.deliveryplaces.store_audit;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.data.DL_Documents;
import ba.optimus.fragments.documents.ImageFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.glide.data_fetcher;
import ba.optimus.helpers.optimus;
import ba.optimus.helpers.viewholders.ViewHolderCheckBoxSpinner;
import ba.optimus.models.Document;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.SortedSet;
import java.util.TreeSet;

public class StoreAuditAvailabilityViewFragment extends BaseDialogFragment {


    private ListView list;
    private GridView grid_images;
    private TextView lit_note;
    private Adapter adapter;

    /**
     * Stays an empty array when the entry has no "products" key, giving the product list zero
     * rows.
     */
    private ArrayNode products = JsonNodeFactory.instance.arrayNode();
    /**
     * Filled in onViewCreated before the ImageAdapter is created; its size is the grid's item
     * count.
     */
    ArrayList<Document> documents_array = new ArrayList<>();

    /**
     * Defaults to an empty object, so if the caller sets nothing every get below returns null and
     * only empty lists are shown.
     */
    public ObjectNode node = JsonNodeFactory.instance.objectNode();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog_No_Animation);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_access_running_articles_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        try
        {
            ((TextView)getView().findViewById(R.id.lit_title)).setText(R.string.availability);
            SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
            swipeRefreshLayout.setEnabled(false);
            list = (ListView) getView().findViewById(R.id.list);
            grid_images = (GridView) getView().findViewById(R.id.grid_images);
            lit_note = (TextView) getView().findViewById(R.id.lit_note);
            //set views
            if(node != null)
            {
                // Each key is applied only when present, so missing parts simply leave the
                // layout's defaults.
                if(node.get("products") != null)
                    products = (ArrayNode)node.get("products");
                if(node.get("note") != null)
                    lit_note.setText(node.get("note").asText());
                if(node.get("documents") != null)
                {
                    // Each uid is looked up in DL_Documents first; if that returns null, the
                    // current form's documents are searched and the first one with the same uid is
                    // added. A uid found in neither place is skipped, so the grid can have fewer
                    // images than the entry has uids.
                    for (JsonNode document_node : node.get("documents") ) {
                        if( DL_Documents.GET_BY_uid(document_node.asText()) != null )
                            documents_array.add(DL_Documents.GET_BY_uid(document_node.asText()));
                        else
                        {
                            for (Document dbFile : optimus.getForm().documents)
                            {
                                if(document_node.asText().equals(dbFile.uid))
                                {
                                    documents_array.add(dbFile);
                                    break;
                                }
                            }
                        }
                    }
                }

                // The final-note section is hidden unless the key exists; then it is shown and
                // filled with the note text.
                if(node.get("final_note") != null)
                    (getView().findViewById(R.id.linear_layout_final_note)).setVisibility(View.VISIBLE);
                if(node.get("final_note") != null)
                    ((TextView)getView().findViewById(R.id.lit_final_note)).setText(node.get("final_note").asText());

                //need corrections
                if(node.get("need_corrections") != null && node.get("need_corrections").asBoolean())
                    ((TextView)getView().findViewById(R.id.lit_need_corrections)).setText("Potrebne korekcije");
                if(node.get("need_corrections") != null && !node.get("need_corrections").asBoolean())
                    ((TextView)getView().findViewById(R.id.lit_need_corrections)).setText("Nisu potrebne korekcije");

            }
            //bind list
            adapter = new Adapter(getActivity());
            // Set after the node is read, because getCount uses the products field as it stands
            // then.
            list.setAdapter(adapter);

            grid_images.setAdapter(new ImageAdapter(getActivity()));
            grid_images.setFocusable(false);
        }
        catch (Exception ex)
        {
            optimus.AddError("StoreAuditAvailabilityViewFragment onViewCreated", ex.getMessage(), ex);
        }
    }

    /**
     * Grid adapter over documents_array; each cell shows either the stored image bytes or an image
     * fetched from the server.
     */
    private class ImageAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater mInflater;

        public ImageAdapter(Context context) {
            this.context = context;
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return documents_array.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A new cell is inflated on every call and convertView is not reused, so no state carries
         * over from an earlier cell.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // inflate a new item view for each position
            View view = mInflater.inflate(R.layout.fragment_audit_images_view, parent, false);

            try
            {
                if (documents_array.get(position).image != null && documents_array.get(position).image.length > 0)
                {
                    // Local bytes are decoded by Glide into a 240 by 240 box with fitCenter;
                    // without bytes the image is requested from optimus.URL_Image with a JSON
                    // param carrying the DocumentID and ItemID and a height of 128.
                    RequestOptions options = new RequestOptions().override(240, 240).fitCenter();
                    Glide.with(context)
                            .load(documents_array.get(position).image)
                            .apply(options)
                            .into((ImageView)view.findViewById(R.id.image));
                }
                else
                    data_fetcher.load_from_response(context, view.findViewById(R.id.image), optimus.URL_Image + "GET?param=" + "{\"id\":"+ documents_array.get(position).DocumentID +",\"item_id\":"+ documents_array.get(position).ItemID +",\"option_id\":0,\"h\":128,\"w\":0,\"transparent\":true}");
                ((ImageView)view.findViewById(R.id.image)).setContentDescription(Integer.toString(position));
                (view.findViewById(R.id.image)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = Integer.parseInt(v.getContentDescription().toString());
                        Bundle arguments = new Bundle();
                        arguments.putLong("_id", documents_array.get(position)._id);
                        // ImageFragment gets an empty byte array when there are no local bytes, so
                        // the "image" argument is never null.
                        arguments.putByteArray("image", (documents_array.get(position).image != null && documents_array.get(position).image.length > 0 ? documents_array.get(position).image : new byte[0]));

                        ImageFragment fragment = new ImageFragment();
                        fragment.setArguments(arguments);
                        fragment.show(getActivity().getSupportFragmentManager(), "imageFragment");
                    }
                });
            }
            catch (Exception ex)
            {
                // A failed cell is still returned, without an image, so the rest of the grid
                // draws.
                optimus.AddError("StoreAuditAvailabilityViewFragment getView", ex.getMessage(), ex);
            }

           return view;
        }
    }

    /**
     * Product list adapter; the index mapping through mHiddenItems works like the one in the list
     * fragment of this package.
     */
    private class Adapter extends BaseAdapter
    {

        private LayoutInflater mInflater;
        private Context context;
        private SortedSet<Integer> mHiddenItems = new TreeSet<Integer>();

        public Adapter(Context context)
        {
            this.context = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public final int getCount()
        {
            // Rows shown equal products minus hidden indices, e.g. 5 products with 1 hidden give 4
            // rows.
            return products.size() - mHiddenItems.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Turns a visible row into a products index by stepping past each sorted hidden index at
         * or below it; with hidden {0}, row 0 maps to 1 and row 2 to 3.
         */
        private int getActualIndex(int position) {
            for (int hiddenId : mHiddenItems) {
                if (hiddenId <= position) {
                    position++;
                } else {
                    break;
                }
            }
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            int result = getActualIndex(position);
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.fragment_record_layout_basic_view_and_selected_text, parent, false);
                ViewHolderCheckBoxSpinner holder = new ViewHolderCheckBoxSpinner();
                holder.lit_text = (TextView) convertView.findViewById(R.id.lit_text);
                TextView lit_total = (TextView) convertView.findViewById(R.id.lit_total);
                holder.check_box  = (CheckBox)convertView.findViewById(R.id.check_box);
                holder.lit_sub_text = (TextView) convertView.findViewById(R.id.lit_sub_text);

                // The checkbox is disabled so it only shows each product's "checked" value and
                // cannot be changed here.
                holder.check_box.setEnabled(false);
                convertView.setTag(holder);
            }

            ViewHolderCheckBoxSpinner holder = (ViewHolderCheckBoxSpinner) convertView.getTag();;
            try
            {
                holder.position = result;
                String name = products.get(result).get("name").asText();
                holder.lit_text.setText(name);

                // Assumes every product has "checked" and "replacement_article" keys; if one is
                // missing, the exception is logged and the rest of the row is left as it was.
                holder.check_box.setChecked(products.get(result).get("checked").asBoolean());

                if(products.get(result).get("replacement_article").asBoolean())
                {
                    holder.lit_sub_text.setText(getString(R.string.replacement_article));
                }
                else
                {
                    // Cleared explicitly because a recycled row may still show the replacement
                    // text from a product it showed earlier.
                    holder.lit_sub_text.setText("");
                }


            }
            catch (Exception ex)
            {
                optimus.AddError("StoreAuditAvailabilityViewFragment Adapter", ex.getMessage(), ex);
            }
            return convertView;
        }
    }

}
