package ba.optimus.fragments.retail_product_activity;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ba.optimus.R;
import ba.optimus.data.DL_Documents;
import ba.optimus.data.DL_Forms;
import ba.optimus.data.DL_Messages;
import ba.optimus.data.DL_RetailProductActivity;
import ba.optimus.fragments.documents.ImageFragment;
import ba.optimus.fragments.messages.ThreadFragment;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.ViewHolderCheckBoxTextBox;
import ba.optimus.helpers.glide.data_fetcher;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Document;
import ba.optimus.models.Form;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;

/**
 * Read-only view of one retail product activity form. The caller sets _id to the local form id
 * before the view is created. The form's JSON supplies the product checklist, the document uids
 * and the note, and the product's own row supplies the title and description.
 */
public class RetailProductActivityViewFragment extends BaseFragment {
    public Long _id = 0l;
    ListView list;
    GridView grid_images;
    TextView lit_comments_count;
    RelativeLayout btn_comments;
    Form form;
    public ArrayNode products = JsonNodeFactory.instance.arrayNode();
    Adapter adapter;
    /**
     * Option id under which unread comments for this form are counted; the same value 91 is passed
     * as option_id when the comment thread is opened.
     */
    private Long OptionID = 91l;
    public ArrayList<Document> documents = new ArrayList<>();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_retail_product_activity_view, container, false);
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try{
            list = getView().findViewById(R.id.list);
            grid_images = getView().findViewById(R.id.grid_images);

            lit_comments_count = getView().findViewById(R.id.lit_comments_count);
            btn_comments = getView().findViewById(R.id.btn_comments);

            // Swipe-to-refresh is disabled because the content is read once from local storage.
            getView().findViewById(R.id.swipeRefreshLayout).setEnabled(false);
            form = DL_Forms.GET(this._id);

            // With no stored form, the checklist, photos and comment button are left unbound, but
            // the message subscription below is still registered.
            if (form != null)
            {
                // item_id in the form data links to the retail product row that supplies the title
                // and description.
                Cursor cursor = DL_RetailProductActivity.GET(form.data.get("item_id").asLong());
                if (cursor != null && cursor.moveToFirst())
                {
                    ((TextView)getView().findViewById(R.id.title)).setText(cursor.getString(cursor.getColumnIndex("name")));

                    // An empty or null description hides the field instead of leaving a blank
                    // line.
                    if (TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("description"))))
                    {
                        getView().findViewById(R.id.lit_description).setVisibility(View.GONE);
                    }else
                    {
                        ((TextView)getView().findViewById(R.id.lit_description)).setText(cursor.getString(cursor.getColumnIndex("description")));
                    }
                    // The note is optional in the form data; if it is missing or empty, the field
                    // is hidden.
                    if (this.form.data.has("note") && !TextUtils.isEmpty(this.form.data.get("note").asText()))
                    {
                        ((TextView)getView().findViewById(R.id.lit_note)).setText(this.form.data.get("note").asText());
                    }else
                    {
                        getView().findViewById(R.id.lit_note).setVisibility(View.GONE);
                    }
                }
                // Must be assigned before setAdapter, because the adapter reads this field on
                // every getCount and getView call.
                products = (ArrayNode) this.form.data.get("products");
                adapter = new Adapter(getActivity());
                list.setAdapter(adapter);

                if (this.form.data.has("documents"))
                {
                    // Each entry is a document uid resolved from local storage, so the photo grid
                    // follows the order listed in the form.
                    for (JsonNode node: this.form.data.get("documents"))
                    {
                        documents.add(DL_Documents.GET_BY_uid(node.asText()));
                    }
                }
                btn_comments.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // The thread is keyed by the current user as sender and the form id as
                            // receiver, with type 3 and the same option id 91 as OptionID.
                            ThreadFragment dialog = ThreadFragment.newInstance();
                            dialog.sender_id = optimus.getUser_2().id;
                            dialog.receiver_id = form.form_id;
                            dialog.type_id = 3;
                            dialog.option_id = 91;
                            dialog.show(getFragmentManager(), "threadFragment");
                        } catch (Exception ex) {
                            optimus.AddError("RetailProductActivityViewFragment btn_comments", ex.getMessage(), ex);
                        }
                    }
                });

                // Hidden until getComments confirms that the form has a server id.
                btn_comments.setVisibility(View.GONE);
                lit_comments_count.setVisibility(View.GONE);
                getComments();
                bindPhotos();

            }
            // Any event whose message is not one of the two message events is ignored; those two
            // refresh the unread count.
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object o) {
                    try {
                        // Events can arrive after the fragment is detached, and touching views at
                        // that point would fail.
                        if (!RetailProductActivityViewFragment.this.isAdded())
                            return;
                        EventData _eventData = (EventData) o;
                        String txt = _eventData.message;
                        if (txt == "MESSAGE_RECEIVED" || txt == "MESSAGE_READ")
                        {
                            getComments();
                        }
                    } catch (Exception ex) {
                        optimus.AddError("RetailProductActivityViewFragment onReceive", ex.getMessage(), ex);
                    }
                }
            });

        }catch (Exception ex){
            optimus.AddError("RetailProductActivityViewFragment onViewCreated", ex.getMessage(), ex);
        }
    }
    /**
     * The first call creates the grid adapter and later calls only refresh it, so one adapter
     * stays bound to the documents list.
     */
    private void bindPhotos()
    {
        try{
            if(grid_images.getAdapter() == null) {
                grid_images.setAdapter(new ImageAdapter(getActivity()));
            }
            else{
                ((ImageAdapter) grid_images.getAdapter()).notifyDataSetChanged();
            }
        }catch (Exception ex){
            optimus.AddError("RetailProductActivityViewFragment bindPhotos", ex.getMessage(), ex);
        }
    }
    /**
     * Comments exist only for forms with a server id (form_id > 0). The badge shows the number of
     * rows returned by the unread query and stays hidden when there are none.
     */
    public void getComments() {
        try {
            if(form.form_id > 0) {
                btn_comments.setVisibility(View.VISIBLE);
                lit_comments_count.setVisibility(View.GONE);

                Cursor cursor = DL_Messages.GET_UnreadCommentsCount(OptionID, form.form_id);

                if (cursor.getCount() > 0) {
                    lit_comments_count.setText(String.valueOf(cursor.getCount()));
                    lit_comments_count.setVisibility(View.VISIBLE);
                }
                cursor.close();
            }
        } catch (Exception ex) {
            optimus.AddError("RetailProductActivityViewFragment getComments", ex.getMessage(), ex);
        }
    }
    /**
     * Checklist with one row per element of products; the checkboxes are disabled, so the state is
     * display only.
     */
    private class Adapter extends BaseAdapter
    {
        private LayoutInflater mInflater;
        private Context context;
        public Adapter(Context context) {
            this.context = context;
            this.mInflater = LayoutInflater.from(this.context);
        }
        @Override
        public final int getCount() {
            return products.size();
        }
        @Override
        public Object getItem(int i) {
            // Items are addressed by position only, and getView reads products directly.
            return Integer.valueOf(i);
        }
        @Override
        public long getItemId(int i) {
            return i;
        }
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolderCheckBoxTextBox holder;

            if (view == null) {

                view = mInflater.inflate(R.layout.list_item_checkbox_textbox, viewGroup, false);
                holder = new ViewHolderCheckBoxTextBox();

                holder.lit_text = (TextView) view.findViewById(R.id.lit_text);
                holder.check_box = (CheckBox) view.findViewById(R.id.check_box);
                holder.lit_sub_text = (TextView) view.findViewById(R.id.lit_sub_text);
                holder.check_box.setEnabled(false);
                view.setTag(holder);
            } else {
                holder = (ViewHolderCheckBoxTextBox) view.getTag();
            }
            try {
                // Set on every call because a recycled row may have held a different position.
                holder.position = i;

                holder.lit_text.setText(products.get(i).get("name").asText());

                holder.check_box.setChecked(products.get(i).get("checked").asBoolean());

                 // The sub text is cleared explicitly so a recycled row does not keep the
                 // replacement label from another product.
                 if (products.get(i).get("replacement_article").asBoolean())
                    holder.lit_sub_text.setText(getString(R.string.replacement_article));
                else
                     holder.lit_sub_text.setText("");
            }catch (Exception ex)
            {
                optimus.AddError("RetailProductActivityViewFragment adapter", ex.getMessage(), ex);
            }
            return view;
        }
    }
    /**
     * Photo grid over documents; every getView call inflates a new item view.
     */
    private class ImageAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater mInflater;

        public ImageAdapter(Context context) {
            this.context = context;
            mInflater = LayoutInflater.from(this.context);
        }

        public int getCount() {
            return documents.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = mInflater.inflate(R.layout.item_piture, parent, false);

            try {
                // Documents whose image bytes are stored locally are shown from those bytes.
                // Otherwise the image is requested by document id and item id at height 128.
                if (documents.get(position).image != null && documents.get(position).image.length > 0)
                    Glide.with(context).load(documents.get(position).image).apply(new RequestOptions().override(240, 240).fitCenter()).into((ImageView) v.findViewById(R.id.img_photo));

                else
                    data_fetcher.load_from_response(context, v.findViewById(R.id.img_photo), optimus.URL_Image + "GET?param={\"id\":" + documents.get(position).DocumentID + ",\"item_id\":" + documents.get(position).ItemID + ",\"option_id\":0,\"h\":128,\"w\":0,\"transparent\":true}");

                // The local row id is stored on the view so the click handler can find the
                // document without holding the position.
                v.findViewById(R.id.img_photo).setContentDescription(Long.toString(documents.get(position)._id));

                v.findViewById(R.id.img_photo).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle b = new Bundle();
                        // Opens the full image dialog for the document whose local id was stored
                        // on the clicked view.
                        b.putLong("_id", Long.parseLong(view.getContentDescription().toString()));
                        ImageFragment fr = new ImageFragment();
                        fr.setArguments(b);
                        fr.show(getActivity().getSupportFragmentManager(), "imageFragment");

                    }
                });
            }catch (Exception ex)
            {
                optimus.AddError("RetailProductActivityViewFragment getView", ex.getMessage(), ex);
            }
            return v;
        }
    }
}
