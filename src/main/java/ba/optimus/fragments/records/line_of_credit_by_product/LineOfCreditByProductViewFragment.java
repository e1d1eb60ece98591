/*
 * Shows a read-only detail dialog for one line-of-credit-by-product record, loaded from local
 * storage by _id. onViewCreated links two tab buttons to a ViewPager whose pages are its own
 * layout children, and fills the header text views from the record's JSON data. It hands the
 * products array and the resolved document list to two inner adapters, which read these fragment
 * fields directly. A comments button opens a message thread, and an unread-count badge is
 * refreshed at load and whenever an RxBus event reports a message received or read. Most steps
 * catch exceptions and log them through optimus.AddError instead of rethrowing.
 */
package ba.optimus.fragments.records.line_of_credit_by_product;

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

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ba.optimus.R;
import ba.optimus.data.DL_Additional;
import ba.optimus.data.DL_Documents;
import ba.optimus.data.DL_Forms;
import ba.optimus.data.DL_Messages;
import ba.optimus.fragments.documents.ImageFragment;
import ba.optimus.fragments.messages.ThreadFragment;
import ba.optimus.helpers.BaseDialogFragment;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class LineOfCreditByProductViewFragment extends BaseDialogFragment {

    /**
     * Shared across instances; renders the record's doe timestamp as day.month.four-digit-year.
     */
    static SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("dd.MM.yyyy");


    ListView list;
    GridView grid_images;
    TextView lit_client, lit_date, lit_status, lit_reference, lit_type, lit_total, lit_category, lit_note, lit_comments_count, lit_delivery_place;
    RelativeLayout btn_comments;
    TextView btn_general, btn_items;
    Form form;
    /**
     * Local key of the record to show; the caller must set it before the view is created, because
     * onViewCreated reads it once through DL_Forms.GET.
     */
    public Long _id = Long.valueOf(0L);


    /**
     * Passed both to the thread dialog as option_id and to the unread-count query, so both refer
     * to the same comment channel.
     */
    private Long OptionID = 82L;

    ViewPager viewPager;
    public static LineOfCreditByProductViewFragment newInstance()
    {
        return new LineOfCreditByProductViewFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the shared dialog theme; setStyle only takes effect when called before the
        // dialog is created, which is why it sits in onCreate.
        setStyle(STYLE_NORMAL, R.style.BaseDialogFragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_line_of_credit_by_product_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try
        {

            // Every view lookup goes through getView(), which is non-null here because
            // onViewCreated runs after onCreateView returned the inflated layout.
            list = (ListView) getView().findViewById(R.id.msgs);
            grid_images = getView().findViewById(R.id.grid_images);
            lit_client = getView().findViewById(R.id.lit_client);
            lit_delivery_place = getView().findViewById(R.id.lit_delivery_place);
            lit_date = getView().findViewById(R.id.lit_date);
            lit_status = getView().findViewById(R.id.lit_status);
            lit_note = getView().findViewById(R.id.lit_note);
            lit_reference = getView().findViewById(R.id.lit_reference);
            lit_type = getView().findViewById(R.id.lit_type);
            lit_total = getView().findViewById(R.id.lit_total);
            lit_category = getView().findViewById(R.id.lit_category);
            lit_comments_count = getView().findViewById(R.id.lit_comments_count);
            btn_comments = getView().findViewById(R.id.btn_comments);
            btn_general = getView().findViewById(R.id.btn_general);
            btn_items = getView().findViewById(R.id.btn_items);

            TextView txt_windows_description = getView().findViewById(R.id.txt_windows_description);
            txt_windows_description.setText(R.string.llit_general);


            // The shared layout also serves editable screens; this view is read-only, so adding is
            // hidden and saving is disabled.
            View btn_add = getView().findViewById(R.id.btn_add);
            btn_add.setVisibility(View.GONE);

            View btn_save = getView().findViewById(R.id.btn_save);
            btn_save.setEnabled(false);


            // The pager adapter does not create pages; it exposes the pager's existing children,
            // so the page count comes from the layout.
            viewPagerAdapter AdapterCategories = new viewPagerAdapter();
            viewPager = (ViewPager) getView().findViewById(R.id.materialViewPager);
            // A limit of 7 keeps every layout-defined page attached, so switching tabs never asks
            // the adapter to rebuild a page.
            viewPager.setOffscreenPageLimit(7);
            viewPager.setAdapter(AdapterCategories);


            // Tab 0: clears the other tab's underline first, then moves the pager and underlines
            // the tapped button. This mirrors what onPageSelected does on a swipe.
            btn_general.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        btn_items.setBackgroundResource(0);
                        viewPager.setCurrentItem(0);
                        set_border(view);
                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("LineOfCreditByProductViewFragment btn_general" , ex.getMessage(), ex);
                    }
                }
            });

            btn_items.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        btn_general.setBackgroundResource(0);
                        viewPager.setCurrentItem(1);
                        set_border(view);
                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("LineOfCreditByProductViewFragment btn_items" , ex.getMessage(), ex);
                    }
                }
            });



            // Keeps the tab underline in sync when the user swipes instead of tapping. It runs
            // after a tap as well, which just reapplies the same border.
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageSelected(int i) {

                    switch (i) {
                        case 0: {
                            try {
                                btn_items.setBackgroundResource(0);
                                set_border(btn_general);
                            }
                            catch (Exception ex)
                            {
                                optimus.AddError("LineOfCreditByProductViewFragment onPageSelected" , ex.getMessage(), ex);
                            }
                        }
                        break;

                        case 1: {
                            try {
                                btn_general.setBackgroundResource(0);
                                set_border(btn_items);
                            }
                            catch (Exception ex)
                            {
                                optimus.AddError("LineOfCreditByProductViewFragment onPageSelected" , ex.getMessage(), ex);
                            }
                        }
                        break;
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });

            // When no record matches _id, the whole binding block is skipped and the views keep
            // their layout defaults.
            form = DL_Forms.GET(_id);

            if (form != null)
            {
                if (form.data.has("client_name"))
                    lit_client.setText(form.data.get("client_name").asText());
                if (form.data.has("object_name"))
                    lit_delivery_place.setText(form.data.get("object_name").asText());

                // doe is read as epoch milliseconds.
                lit_date.setText(gDateFormatDataItem.format(new Date(form.doe)));

                // Default status is "check" unless approved is true. The record-type rule below
                // may still replace either text with "automatically approved".
                if (form.data.has("approved")) {
                    if (form.data.get("approved").asBoolean())
                        lit_status.setText(getString(R.string.lit_approved));
                    else
                        lit_status.setText(getString(R.string.llit_check));
                }
                else
                {
                    lit_status.setText(getString(R.string.llit_check));
                }

                if (form.data.has("type_id"))
                {
                    // The record type is looked up by type_id, and its own JSON data column holds
                    // the auto-approval settings.
                    Cursor RecordType = DL_Additional.GET_RecordTypeById(form.data.get("type_id").asInt());

                    if (RecordType.moveToFirst())
                    {
                        JsonNode jsonData = optimus.mapperTemp.readTree(RecordType.getString(RecordType.getColumnIndex("data")));

                        // Auto-approval applies only when the type enables it and the record total
                        // is below the threshold. Example: min_approving_value 1000 and total 800
                        // gives 1000 > 800, so the status becomes automatically approved; a total
                        // of 1000 keeps the earlier text.
                        if (jsonData.has("automatically_approved") && jsonData.get("automatically_approved").asBoolean() && form.data.has("total") && jsonData.get("min_approving_value").asDouble() > form.data.get("total").asDouble())
                        {
                            lit_status.setText(getString(R.string.lit_automatically_approved));
                        }
                    }
                    // The cursor is closed whether or not a row was found.
                    RecordType.close();
                }

                if (form.data.has("note"))
                    lit_note.setText(form.data.get("note").asText());
                if (form.data.has("reference"))
                    lit_reference.setText(form.data.get("reference").asText());
                if (form.data.has("total"))
                    lit_total.setText(form.data.get("total").asText());
                if (form.data.has("type_name"))
                    lit_type.setText(form.data.get("type_name").asText());
                if (form.data.has("product_category_name"))
                    lit_category.setText(form.data.get("product_category_name").asText());


                // Replaces the empty default array; when the key is missing, products stays empty
                // and the list below gets no adapter.
                if (form.data.has("products"))
                    products = (ArrayNode) form.data.get("products");

                // The adapter is built even when there are no products, but it is only attached
                // when at least one row exists.
                adapter = new ProductAdapter(getActivity());

                if (products.size() > 0) {
                    list.setAdapter(adapter);
                }


                //Comments
                btn_comments.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // The thread is keyed by the current user as sender and the record's
                            // server form_id as receiver, together with the same OptionID used for
                            // the unread count.
                            DialogFragment newFragment = ThreadFragment.newInstance();
                            ((ThreadFragment) newFragment).sender_id = optimus.getUser_2().id;
                            ((ThreadFragment) newFragment).receiver_id = form.form_id;
                            ((ThreadFragment) newFragment).type_id = 3;
                            ((ThreadFragment) newFragment).option_id = OptionID.intValue();
                            newFragment.show(getFragmentManager(), "threadFragment");
                        }
                        catch (Exception ex)
                        {
                            optimus.AddError("LineOfCreditByProductViewFragment" , ex.getMessage(), ex);

                        }
                    }
                });

                // Hidden by default; getComments makes the button visible only for records that
                // have a server form_id.
                btn_comments.setVisibility(View.GONE);
                lit_comments_count.setVisibility(View.GONE);

                // Each entry is a document uid, resolved to a local Document; the list order
                // follows the JSON array and drives the photo grid.
                if (form.data.has("documents"))
                {
                    for (JsonNode item : form.data.get("documents")) {
                        documents.add(DL_Documents.GET_BY_uid(item.asText()));
                    }
                }

                // Both calls rely on form, documents and the views bound above, so they must come
                // after that binding.
                getComments();
                bindPhotos();

                // Keeps the keyboard closed when the dialog opens, since the read-only quantity
                // fields are EditTexts that could take focus.
                if (getDialog() != null)
                    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }

            // Registered even when no record was found. Events may arrive after the fragment is
            // detached, so the handler checks isAdded before touching views.
            RxBus.subscribe(0, LineOfCreditByProductViewFragment.this, new Consumer<Object>() {

                @Override
                public void accept(Object event)
                {
                    try
                    {
                        if (!LineOfCreditByProductViewFragment.this.isAdded())
                            return;

                        EventData eventData = (EventData) event;

                        String type = eventData.message;

                        // Either message event can change the unread count, so the badge is
                        // recomputed from the database rather than adjusted.
                        if (type == "MESSAGE_RECEIVED" || type == "MESSAGE_READ")
                        {
                            getComments();
                        }
                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("LineOfCreditByProductViewFragment onReceive" , ex.getMessage(), ex);
                    }
                }
            });


        }
        catch(Exception ex)
        {
            optimus.AddError("LineOfCreditByProductViewFragment onViewCreated" , ex.getMessage(), ex);
        }
    }

    /**
     * Underlines the chosen tab.
     */
    private void set_border(View v)
    {
        try
        {
            // setBackgroundResource can replace a view's padding with the drawable's own padding,
            // so the original padding is captured here and restored afterwards.
            int paddingTop = v.getPaddingTop();
            int paddingLeft = v.getPaddingLeft();
            int paddingRight = v.getPaddingRight();
            int paddingBottom = v.getPaddingBottom();

            v.setBackgroundResource(R.drawable.border_bottom);
            v.setPadding(paddingLeft, paddingTop, paddingRight ,paddingBottom);
        }
        catch (Exception ex)
        {
            optimus.AddError("LineOfCreditByProductViewFragment set_border" , ex.getMessage(), ex);
        }
    }

    /**
     * Shows the comments button and an unread badge only for records already known to the server
     * (form_id > 0); local-only records keep both hidden.
     */
    public void getComments()
    {
        try
        {
            if (form.form_id > 0)
            {
                btn_comments.setVisibility(View.VISIBLE);
                lit_comments_count.setVisibility(View.GONE);

                // The count is the number of rows returned, not a value read from a column. For
                // example, 3 unread rows make the badge show "3", and 0 rows leave it hidden.
                Cursor comments = DL_Messages.GET_UnreadCommentsCount(OptionID, form.form_id);
                if ( comments.getCount() > 0)
                {
                    lit_comments_count.setText( String.valueOf(comments.getCount()));
                    lit_comments_count.setVisibility(View.VISIBLE);
                }
                comments.close();
            }
        }
        catch (Exception ex)
        {
            optimus.AddError("LineOfCreditByProductViewFragment getComments" , ex.getMessage(), ex);
        }
    }

    /**
     * On the first call it creates the grid adapter; later calls only tell the existing adapter
     * that the documents list changed.
     */
    private void bindPhotos()
    {
        try
        {
            if (grid_images.getAdapter() == null){
                grid_images.setAdapter(new ImageAdapter(getActivity()));
            }else{
                ((ImageAdapter) grid_images.getAdapter()).notifyDataSetChanged();
            }
        }
        catch (Exception ex)
        {
            optimus.AddError("LineOfCreditByProductViewFragment bindPhotos" , ex.getMessage(), ex);
        }
    }

    /**
     * Exposes the pager's layout children as pages. instantiateItem returns the child already in
     * place, and isViewFromObject matches because the page object is that same view.
     */
    private class viewPagerAdapter extends PagerAdapter {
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

    /**
     * Lists the record's products. Each row shows a two-letter badge, the product name and a
     * computed amount.
     */
    private class ProductAdapter extends BaseAdapter {

        private Context context;

        private LayoutInflater mInflater;

        /**
         * Sorted positions in products that are left out of the list. getCount and getActualIndex
         * both depend on it staying sorted in ascending order.
         */
        private SortedSet<Integer> mHiddenItems = new TreeSet<Integer>();

        public ProductAdapter(Context context) {
            this.context = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public final int getCount() {
            // The visible row count. For example, 5 products with 2 hidden give 3 rows.
            return products.size() - mHiddenItems.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Converts the list position into an index in products before any data is read.
            position = getActualIndex(position);

            // A new row is inflated on every call and convertView is never reused, so the tag
            // check below always finds no holder.
            View view = mInflater.inflate(R.layout.row_product, parent, false);
            ViewHolderCheckBoxTextBox holder = null;

            // a freshly inflated row has no holder yet
            if (view.getTag() == null) {
                holder = new ViewHolderCheckBoxTextBox();

                holder.lit_avatar = (TextView) view.findViewById(R.id.lit_avatar);
                holder.lit_text = (TextView) view.findViewById(R.id.lit_text);
                holder.txb_quantity = (EditText) view.findViewById(R.id.txb_quantity);

                view.setTag(holder);
            }

            holder = (ViewHolderCheckBoxTextBox) view.getTag();

            try
            {
                // Stores the products index and links the quantity field back to its holder, so
                // code that has only the field can find the row's index.
                holder.position = position;
                holder.txb_quantity.setTag(holder);

                String name =  products.get(position).get("product_name").asText();
                holder.lit_text.setText( name );
                // The field shows quantity times price, not the quantity. For example, 2.5 × 4.0
                // is shown as "10.0", in Java's default double formatting.
                String text = String.valueOf(products.get(position).get("quantity").asDouble() * products.get(position).get("price").asDouble());
                holder.txb_quantity.setText(text);

                holder.lit_avatar.setBackgroundResource(R.drawable.lit_orange);

                // The badge uses the first two characters of the name, so "Milk" shows "Mi". A
                // one-character or empty name is shown whole.
                String avatar_text = name;
                if (name.length() > 1)
                    avatar_text = name.substring(0,2);

                holder.lit_avatar.setText(avatar_text) ;
            }
            catch (Exception ex)
            {
                optimus.AddError("LineOfCreditByProductViewFragment" , ex.getMessage(), ex);
            }

            return view;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // skips over hidden items to map a visible position to its index in products
        private int getActualIndex(int location) {
            // Walks the hidden indices in ascending order and shifts the position past each one at
            // or below it. With hidden {1,3}, visible position 2 becomes 3 after index 1, then 4
            // after index 3, and 4 is returned.
            for (Iterator<Integer> iterator = mHiddenItems.iterator(); iterator
                    .hasNext();) {
                Integer integer = iterator.next();
                if (integer <= location) {
                    location++;
                } else {
                    break;
                }
            }
            return location;
        }
    }

    /**
     * Shows one thumbnail for each document of the record, in the order of the documents list.
     */
    private class ImageAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater mInflater;

        public ImageAdapter(Context context) {
            this.context = context;
            mInflater = LayoutInflater.from(context);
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
            View view = mInflater.inflate(R.layout.row_grid_photo, parent, false);

            try
            {
                // Documents with image bytes stored locally are decoded by Glide at up to 240x240.
                // Otherwise the image is fetched from the server, identified by DocumentID and
                // ItemID at a height of 128.
                if (documents.get(position).image != null && documents.get(position).image.length > 0)
                    Glide.with(context)
                            .load(documents.get(position).image)
                            .apply(new RequestOptions().override(240, 240).fitCenter())
                            .into((ImageView)view .findViewById(R.id.img_row_grid_photos_image));
                else
                    data_fetcher.load_from_response(context, view.findViewById(R.id.img_row_grid_photos_image), optimus.URL_Image + "GET?param={\"id\":" + documents.get(position).DocumentID + ",\"item_id\":" + documents.get(position).ItemID + ",\"option_id\":0,\"h\":128,\"w\":0,\"transparent\":true}" );

                // The document's local _id is kept in the content description so the click handler
                // can read it back from the clicked view alone.
                view.findViewById(R.id.img_row_grid_photos_image).setContentDescription(Long.toString(documents.get(position)._id));
                view.findViewById(R.id.img_row_grid_photos_image).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle args = new Bundle();
                        // The stored _id is parsed back to a long and passed under the "_id" key
                        // that the full-size ImageFragment reads.
                        args.putLong("_id", Long.parseLong( view.getContentDescription().toString() ));

                        DialogFragment newFragment = new ImageFragment();
                        newFragment.setArguments(args);
                        newFragment.show(getActivity().getSupportFragmentManager(), "imageFragment");
                    }
                });
            }
            catch (Exception ex)
            {
                optimus.AddError("LineOfCreditByProductViewFragment getView" , ex.getMessage(), ex);

            }

            return view;
        }



    }

    /**
     * Set in onViewCreated even for an empty products array.
     */
    ProductAdapter adapter;

    /**
     * Filled once in onViewCreated from the record's document uids; ImageAdapter reads this list
     * directly by position.
     */
    ArrayList<Document> documents = new ArrayList<Document>();
    /**
     * Starts as an empty array, so the size checks in onViewCreated and ProductAdapter work before
     * any record data is read.
     */
    public ArrayNode products = JsonNodeFactory.instance.arrayNode();

}
