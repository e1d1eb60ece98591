package ba.optimus.fragments.deliveryplaces.expiry_date;

import android.content.Context;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ba.optimus.R;
import ba.optimus.data.DL_Documents;
import ba.optimus.data.DL_Forms;
import ba.optimus.data.DL_Messages;
import ba.optimus.fragments.documents.ImageFragment;
import ba.optimus.fragments.messages.ThreadFragment;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.glide.data_fetcher;
import ba.optimus.helpers.optimus;
import ba.optimus.helpers.viewholders.ViewHolder_3_text;
import ba.optimus.models.Document;
import ba.optimus.models.Form;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

import io.reactivex.functions.Consumer;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Read-only full-screen dialog for one saved expiration-dates form. It shows the header fields,
 * one row per product, the attached photos and a comments button. Set _id before the dialog is
 * shown.
 */
public class ExpirationDatesViewFragment extends DialogFragment {
    /**
     * Local id passed to DL_Forms.GET. If no form is found, the fields stay blank, but the event
     * subscription is still registered.
     */
    public Long _id = 0L;
    Form form;
    /**
     * Month names from the default locale, where index 0 is the first month. Product "month"
     * values are 1-based, so rows subtract 1.
     */
    String[] months;
    TextView
            lit_client,
            lit_delivery_place,
            lit_date,
            lit_note,
            lit_reference,
            lit_comments_count
            ;
    RelativeLayout btn_comments;
    ListView list;
    GridView grid_images;
    Adapter adapter;
    ArrayList<Document> documents = new ArrayList<>();
    /**
     * The same option id is used when opening the comment thread and when counting unread
     * comments. Keep both uses in step.
     */
    private Long OptionID=84L;
    /**
     * form.doe is epoch milliseconds, formatted in the device time zone as day.month.year.
     */
    static SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("dd.MM.yyyy");
    ViewPager viewPager;
    /**
     * Starts as an empty array, so the size checks and the row count work for forms without
     * "products".
     */
    public ArrayNode products = JsonNodeFactory.instance.arrayNode();

    public ExpirationDatesViewFragment() {
        months = new DateFormatSymbols().getMonths();
    }

    public static ExpirationDatesViewFragment newInstance()
    {
        return new ExpirationDatesViewFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogFullscreenTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_expiration_dates_view, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Everything below shares one try. An exception anywhere stops the rest of the setup,
        // including the event subscription, and is only logged.
        try {
            list=((ListView) getView().findViewById(R.id.list));
            grid_images=((GridView) getView().findViewById(R.id.grid_images));
            lit_client = (TextView) getView().findViewById(R.id.lit_client);
            lit_delivery_place = (TextView) getView().findViewById(R.id.lit_delivery_place);
            lit_date = (TextView) getView().findViewById(R.id.lit_date);
            lit_note = (TextView) getView().findViewById(R.id.lit_note);
            lit_reference = (TextView) getView().findViewById(R.id.lit_reference);
            lit_comments_count=(TextView)getView().findViewById(R.id.lit_comments_count);
            btn_comments=(RelativeLayout)getView().findViewById(R.id.btn_comments);
            ((TextView)getView().findViewById(R.id.head_text)).setText(R.string.title_expiration_dates);
            getView().findViewById(R.id.head_text_update).setVisibility(View.GONE);
            getView().findViewById(R.id.btn_save).setEnabled(false);
            WormDotsIndicator dotsIndicator = (WormDotsIndicator) getView().findViewById(R.id.dots_indicator);
            viewPagerAdapter adapter = new viewPagerAdapter();
            viewPager = (ViewPager) getView().findViewById(R.id.viewpager);
            // The pager adapter does not override destroyItem, so pages must never leave the
            // offscreen window. A limit of 7 keeps up to seven pages on each side, which covers a
            // layout with up to eight child pages.
            viewPager.setOffscreenPageLimit(7);
            viewPager.setAdapter(adapter);
            dotsIndicator.setViewPager(viewPager);
            this.form = DL_Forms.GET(_id);
            if(this.form!=null)
            {
                if (form.data.has("client_name")) {
                    lit_client.setText(form.data.get("client_name").asText());
                }
                if (form.data.has("object_name")) {
                    lit_delivery_place.setText(form.data.get("object_name").asText());
                }
                lit_date.setText(gDateFormatDataItem.format(new Date(form.doe)));
                if (form.data.has("note")) {
                    lit_note.setText(form.data.get("note").asText());
                }
                if (form.data.has("reference")) {
                    lit_reference.setText(form.data.get("reference").asText());
                }
                if (this.form.data.has("products")) {
                    products = (ArrayNode) this.form.data.get("products");
                }
                this.adapter = new ExpirationDatesViewFragment.Adapter(getActivity());
                // With zero products the list gets no adapter and stays empty.
                if(products.size()>0)
                    list.setAdapter(this.adapter);
                // The thread is keyed by form_id, not the local _id. Sender is the current user,
                // type 3, option OptionID.
                btn_comments.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            ThreadFragment fragment = ThreadFragment.newInstance();
                            fragment.sender_id = optimus.getUser_2().id;
                            fragment.receiver_id = form.form_id;
                            fragment.type_id = 3;
                            fragment.option_id = OptionID.intValue();
                            fragment.show(getFragmentManager(), "threadFragment");
                        } catch (Exception ex) {
                            optimus.AddError("ExpirationDatesViewFragment", ex.getMessage(), ex);
                        }
                    }
                });
                // Both views start hidden. getComments shows the button again only when the form
                // has a form_id above zero.
                btn_comments.setVisibility(View.GONE);
                lit_comments_count.setVisibility(View.GONE);
                if(this.form.data.has("documents")){
                    // Each entry is read as a document uid, and the loaded document is appended in
                    // array order.
                    for(JsonNode jo : this.form.data.get("documents")){
                        documents.add(DL_Documents.GET_BY_uid(jo.asText()));
                    }
                }
                getComments();
                bindPhotos();
                if(getDialog()!=null) {
                    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            }
            // Registered even when no form was loaded. Message events refresh the unread-comment
            // badge.
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object o) throws Exception {
                    try {
                        // Events can arrive after the fragment is detached. Returning here avoids
                        // touching views that no longer belong to it.
                        if(!isAdded())
                            return;
                        EventData eventData=((EventData)o);
                        if (eventData.message == "MESSAGE_RECEIVED" || eventData.message == "MESSAGE_READ") {
                            getComments();
                        }
                    } catch (Exception ex) {
                        optimus.AddError("ExpirationDatesViewFragment onReceive",ex.getMessage(),ex);
                    }
                }
            });
        }catch (Exception ex){
            optimus.AddError("ExpirationDatesViewFragment onViewCreated",ex.getMessage(),ex);
        }
    }
    /**
     * Pages are not created. They are the ViewPager's own child views from the layout, so the
     * count and the items come straight from its children.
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
    /**
     * Needs form to be loaded. If it is not, the exception is caught and logged and the views are
     * left unchanged.
     */
    public void getComments(){
        try {
            if (form.form_id > 0L) {
                btn_comments.setVisibility(View.VISIBLE);
                lit_comments_count.setVisibility(View.GONE);
                Cursor comments = DL_Messages.GET_UnreadCommentsCount(OptionID, form.form_id);
                // The badge shows the number of unread rows. With zero it stays hidden.
                if (comments.getCount() > 0) {
                    lit_comments_count.setText(String.valueOf(comments.getCount()));
                    lit_comments_count.setVisibility(View.VISIBLE);
                }
                comments.close();
            }
        }catch (Exception ex){
            optimus.AddError("ExpirationDatesViewFragment getComments",ex.getMessage(),ex);
        }
    }
    /**
     * The first call installs the grid adapter. Later calls only refresh it against the current
     * documents list.
     */
    private void bindPhotos(){
        try {
            if (grid_images.getAdapter() == null) {
                grid_images.setAdapter(new ExpirationDatesViewFragment.ImageAdapter(getActivity()));
            } else {
                ((ExpirationDatesViewFragment.ImageAdapter) grid_images.getAdapter()).notifyDataSetChanged();
            }
        }catch (Exception ex){
            optimus.AddError("ExpirationDatesViewFragment bindPhotos", ex.getMessage(), ex);
        }
    }
    /**
     * One tile per document. Every call inflates a fresh view, and convertView is not reused.
     */
    private class ImageAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater mInflater;
        public ImageAdapter(Context localContext) {
            super();
            context = localContext;
            mInflater = LayoutInflater.from(localContext);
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
        public View getView(int position, View convertView, ViewGroup parent) {
            convertView = mInflater.inflate(R.layout.gallery_item, parent, false);
            try {
                // Locally stored image bytes are preferred, scaled to fit 240x240. Otherwise the
                // image is requested from the server by DocumentID and ItemID at height 128.
                if(documents.get(position).image!=null && documents.get(position).image.length>0) {
                    Glide.with(context).load(documents.get(position).image).
                            apply(new RequestOptions().override(240, 240).fitCenter()).
                            into(((ImageView) convertView.findViewById(R.id.image)));
                }else{
                    data_fetcher.load_from_response(context, (ImageView) convertView.findViewById(R.id.image), optimus.URL_Image + "GET?param={\"id\":" + documents.get(position).DocumentID + ",\"item_id\":" + documents.get(position).ItemID + ",\"option_id\":0," + "\"h\":128,\"w\":0,\"transparent\":true}");
                }
                // The content description carries the document's local _id, so the click handler
                // can read it back and pass it to ImageFragment.
                convertView.findViewById(R.id.image).setContentDescription(Long.toString(documents.get(position)._id));
                convertView.findViewById(R.id.image).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Bundle args = new Bundle();
                        args.putLong("_id",  Long.parseLong(v.getContentDescription().toString()));
                        ImageFragment fragment = new ImageFragment();
                        fragment.setArguments(args);
                        fragment.show(getActivity().getSupportFragmentManager(), "imageFragment");
                    }
                });
            } catch (Exception ex) {
                optimus.AddError("RecordEditFragment getView",ex.getMessage(),ex);
            }
            return convertView;
        }
    }
    /**
     * Product rows with disabled edit fields. mHiddenItems is only read here, never filled, so the
     * row count equals products.size().
     */
    private class Adapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private SortedSet<Integer> mHiddenItems = new TreeSet<Integer>();
        private Context context;
        public Adapter(Context localContext) {
            super();
            context = localContext;
            mInflater = LayoutInflater.from(localContext);
        }

        @Override
        public final int getCount() {
            // Visible rows are products minus hidden ones. For example, 5 products with 2 hidden
            // gives 3 rows.
            return products.size() - mHiddenItems.size();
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
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder_3_text holder;
            // Every lookup below uses the backing index, not the list position.
            i = getActualIndex(i);
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_row_3_text, viewGroup, false);
                holder = new ViewHolder_3_text();
                holder.lit_avatar=(TextView)convertView.findViewById(R.id.lit_avatar);
                holder.lit_sup_text=(TextView)convertView.findViewById(R.id.lit_sup_text);
                holder.lit_text=(TextView)convertView.findViewById(R.id.lit_text);
                holder.lit_sub_text=(TextView)convertView.findViewById(R.id.lit_sub_text);
                holder.txb_item_1=(EditText) convertView.findViewById(R.id.txb_item_1);
                holder.txb_item_2=(EditText)convertView.findViewById(R.id.txb_item_2);
                holder.txb_item_3=(EditText) convertView.findViewById(R.id.txb_item_3);

                // The fields are disabled once, at inflate time. Recycled rows keep that state.
                holder.txb_item_1.setEnabled(false);
                holder.txb_item_2.setEnabled(false);
                holder.txb_item_3.setEnabled(false);

                convertView.setTag(holder);
            }
            else {
                holder = ((ViewHolder_3_text) convertView.getTag());
            }
            try {
                holder.position = i;
                String text = "";
                holder.txb_item_1.setTag(holder);
                String store_name = products.get(i).get("product_name").asText();
                holder.lit_text.setText(store_name);
                holder.lit_sub_text.setText(products.get(i).get("code").asText());
                holder.lit_sup_text.setText(products.get(i).get("barcode").asText());
                holder.txb_item_1.setText(products.get(i).get("quantity").asText());
                holder.txb_item_2.setText(products.get(i).get("year").asText());
                // Example: month 3 reads months[2], the third month name, in upper case. A month
                // outside 1..12 throws, and the row is left partly bound.
                holder.txb_item_3.setText(months[products.get(i).get("month").asInt()-1].toUpperCase());

                // Example: "Milk" gives avatar text "Mi". A name of one character or an empty name
                // is used as is.
                if (store_name.length() > 1) {
                    text = store_name.substring(0, 2);
                } else {
                    text = store_name;
                }
                holder.lit_avatar.setBackgroundResource(R.drawable.circle_green_trnsp);
                holder.lit_avatar.setText(text);

            } catch (Exception ex) {
                optimus.AddError("ExpirationDatesEditFragment",
                        ex.getMessage(), ex);
            }
            return convertView;
        }

        /**
         * Maps a list position to the actual position of the item in the backing data,
         * skipping the positions held in mHiddenItems.
         *
         * The mHiddenItems hold the actual positions of the hidden (that is, deleted) items.
         */
        private int getActualIndex(int i) {
            // Relies on the set iterating in ascending order. Example with hidden {1,3}: i=1
            // becomes 2 (stops at 3); i=2 becomes 3, then 4.
            Iterator<Integer> it = mHiddenItems.iterator();
            while (it.hasNext()) {
                int lastRemovedIndex = it.next();
                if (lastRemovedIndex <= i) {
                    i++;
                } else {
                    break;
                }
            }
            return i;
        }

    }
}
