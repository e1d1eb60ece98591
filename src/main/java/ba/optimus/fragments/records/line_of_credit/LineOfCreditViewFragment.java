package ba.optimus.fragments.records.line_of_credit;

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
import java.util.SortedSet;
import java.util.TreeSet;

public class LineOfCreditViewFragment extends DialogFragment {

    /**
     * Must be set before the view is created, because onViewCreated loads the form by this id.
     * newInstance does not set it, and with no matching form the fields stay empty.
     */
    public Long _id = 0L;
    /**
     * The same option value keys both the unread count query and the thread that opens, so the
     * badge and the thread refer to the same comments.
     */
    private Long OptionID = 82L;

    static SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("dd.MM.yyyy");

    Form form;

    ListView list;

    TextView lit_client,lit_delivery_place,lit_date,lit_status,lit_note,lit_total,lit_reference,lit_type,lit_category;
    TextView lit_comments_count,btn_general,btn_items;

    RelativeLayout btn_comments;

    BrandAdapter adapter;
    GridView grid_images;

    ViewPager viewPager;
    ArrayList<Document> documents = new ArrayList<>();


    public ArrayNode brands = JsonNodeFactory.instance.arrayNode();


    public static LineOfCreditViewFragment newInstance() {
        return new LineOfCreditViewFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.NoFrameDialogAllScreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_line_of_credit_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Any failure below is logged and skips the rest of the setup, which can leave later
        // fields empty.
        try{
            list = (ListView) getView().findViewById(R.id.list);
            grid_images = (GridView) getView().findViewById(R.id.grid_images);
            lit_client = (TextView) getView().findViewById(R.id.lit_client);
            lit_delivery_place = (TextView) getView().findViewById(R.id.lit_delivery_place);
            lit_date = (TextView) getView().findViewById(R.id.lit_date);
            lit_status = (TextView) getView().findViewById(R.id.lit_status);
            lit_note = (TextView) getView().findViewById(R.id.lit_note);
            lit_reference = (TextView) getView().findViewById(R.id.lit_reference);
            lit_type = (TextView) getView().findViewById(R.id.lit_type);
            lit_total = (TextView) getView().findViewById(R.id.lit_total);

            lit_category = (TextView) getView().findViewById(R.id.lit_category);


            lit_comments_count = (TextView) getView().findViewById(R.id.lit_comments_count);
            btn_comments = (RelativeLayout) getView().findViewById(R.id.btn_comments);

            btn_general = (TextView) getView().findViewById(R.id.btn_general);
            btn_items = (TextView) getView().findViewById(R.id.btn_items);


            ((TextView)getView().findViewById(R.id.lit_title)).setText(R.string.line_of_credit_request);

            (getView().findViewById(R.id.lit_button)).setVisibility(View.GONE);

            (getView().findViewById(R.id.btn_save)).setEnabled(false);

            viewPagerAdapter pager_adapter = new viewPagerAdapter();
            viewPager = (ViewPager) getView().findViewById(R.id.view_pager);
            // Keeps every page attached. A page past the limit would go through destroyItem, which
            // this adapter does not override, and the base PagerAdapter throws there.
            viewPager.setOffscreenPageLimit(7);
            viewPager.setAdapter(pager_adapter);


            btn_general.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        // Clears the other tab first, so only one tab is highlighted at a time.
                        btn_items.setBackgroundResource(0);
                        viewPager.setCurrentItem(0);
                        set_border(v);
                    }catch (Exception e){
                        optimus.AddError("LineOfCreditViewFragment btn_general",e.getMessage(),e);
                    }
                }
            });

            btn_items.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        btn_general.setBackgroundResource(0);
                        viewPager.setCurrentItem(1);
                        set_border(v);
                    }catch (Exception e){
                        optimus.AddError("LineOfCreditViewFragment btn_items",e.getMessage(),e);
                    }
                }
            });

            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                // Keeps the tab highlight in step when the user swipes instead of tapping a tab.
                // Only pages 0 and 1 have tabs, and any other index leaves the highlight as it is.
                @Override
                public void onPageSelected(int i) {
                    try {
                        switch (i) {
                            case 0:
                                btn_items.setBackgroundResource(0);
                                set_border(btn_general);
                                break;
                            case 1:
                                btn_general.setBackgroundResource(0);
                                set_border(btn_items);
                                break;
                        }
                    } catch (Exception e) {
                        optimus.AddError("PromotionSaleEditFragment onPageSelected", e.getMessage(), e);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                }
            });

            // LOAD FORM FROM LOCAL DB
            form = DL_Forms.GET(_id);

            if(form != null){

                //LOAD DATA TO CONTROLS
                if(form.data.has("client_name"))lit_client.setText(form.data.get("client_name").asText());
                if(form.data.has("object_name"))lit_delivery_place.setText(form.data.get("object_name").asText());

                // doe is passed to Date as milliseconds and shown as day.month.year, so 1 March
                // 2024 reads 01.03.2024.
                lit_date.setText(gDateFormatDataItem.format(new Date(form.doe)));


                if(form.data.has("approved") && form.data.get("approved").asBoolean()){
                    lit_status.setText(getString(R.string.approved));
                }else{
                    lit_status.setText(getString(R.string.sent));
                }

                //IF RECORD TYPE IS AUTOMATICALLY APPROVED BUT TOTAL IS BELOW MIN APPROVING VALUE => SHOW NOT APPROVED STATUS
                if(form.data.has("type_id")){
                    // This override runs after the approved/sent status is set, so it wins. It
                    // only applies when the record type row exists and is flagged
                    // automatically_approved.
                    Cursor cur = DL_Additional.GET_RecordTypeById(form.data.get("type_id").asInt());
                    if(cur.moveToFirst()){
                        JsonNode cur_is = optimus.mapperTemp.readTree(cur.getString(cur.getColumnIndex("data")));
                        if(cur_is.has("automatically_approved") && cur_is.get("automatically_approved").asBoolean()){
                            // Strictly greater than, so a total equal to the minimum keeps the
                            // approved or sent status. With a minimum of 1000, a total of 999.99
                            // shows not approved and a total of 1000 does not.
                            if (form.data.has("total") && cur_is.get("min_approving_value").asDouble() > form.data.get("total").asDouble())
                                lit_status.setText(getString(R.string.not_approved));
                        }
                    }
                    cur.close();
                }

                if(form.data.has("note"))lit_note.setText(form.data.get("note").asText());
                if(form.data.has("reference"))lit_reference.setText(form.data.get("reference").asText());
                if(form.data.has("total"))lit_total.setText(form.data.get("total").asText());
                if(form.data.has("type_name"))lit_type.setText(form.data.get("type_name").asText());
                if(form.data.has("product_category_name"))lit_category.setText(form.data.get("product_category_name").asText());
                // Replaces the empty default array. The cast requires "brands" to be a JSON array.
                if(form.data.has("brands"))brands = (ArrayNode) form.data.get("brands");

                //DISPLAY ADAPTERS
                adapter = new BrandAdapter(getActivity());

                // With no brands, the list gets no adapter at all and stays empty.
                if(brands.size() > 0)
                    list.setAdapter(adapter);

                //BTN COMMENTS
                btn_comments.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            ThreadFragment threadFragment = ThreadFragment.newInstance();
                            threadFragment.sender_id = optimus.getUser_2().id;
                            threadFragment.receiver_id = form.form_id;
                            threadFragment.type_id = 3;
                            threadFragment.option_id = OptionID.intValue();
                            threadFragment.show(getFragmentManager(), "threadFragment");
                        } catch (Exception ex) {
                            optimus.AddError("LineOfCreditViewFragment", ex.getMessage(), ex);
                        }
                    }
                });

                // Both start hidden. getComments, called below, reveals them only for a positive
                // form_id.
                btn_comments.setVisibility(View.GONE);
                lit_comments_count.setVisibility(View.GONE);

                //GET DOCUMENTS
                if(form.data.has("documents")){
                    // Documents are added in the order of the form's uid array. This list is what
                    // ImageAdapter counts and shows.
                    for (JsonNode id_node : form.data.get("documents")) {
                        documents.add(DL_Documents.GET_BY_uid(id_node.asText()));
                    }
                }

                getComments();
                //BIND PHOTOS
                bindPhotos();

                // Stops the keyboard from opening on its own, since the view only shows data.
                if(getDialog() != null)
                    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            }

            // Refreshes the unread badge when a message arrives or is read. The isAdded check
            // drops events delivered after the fragment has left its activity, when its views can
            // no longer be used.
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object event) {
                    try {
                        if(!isAdded()) return;

                        EventData eventData = (EventData)event;
                        String message = eventData.message;

                        if("MESSAGE_RECEIVED".equals(message) || "MESSAGE_READ".equals(message))
                            getComments();

                    }catch (Exception ex){
                        optimus.AddError("LineOfCreditViewFragment onReceive", ex.getMessage(), ex);
                    }
                }
            });

        }catch (Exception ex){
            optimus.AddError("LineOfCreditViewFragment onViewCreated", ex.getMessage(), ex);
        }
    }

    private void set_border(View view) {
        try {
            int countryBackgroundPadding_Top = view.getPaddingTop();
            int countryBackgroundPadding_Left = view.getPaddingLeft();
            int countryBackgroundPadding_Right = view.getPaddingRight();
            int countryBackgroundPadding_Bottom = view.getPaddingBottom();
            view.setBackgroundResource(R.drawable.background_selected);
            // Setting a background drawable can replace the view's padding with the drawable's
            // own. The padding is saved first and put back here so the tab text does not shift
            // when highlighted.
            view.setPadding(countryBackgroundPadding_Left, countryBackgroundPadding_Top, countryBackgroundPadding_Right, countryBackgroundPadding_Bottom);
        } catch (Exception ex) {
            optimus.AddError("LineOfCreditViewFragment set_border", ex.getMessage(), ex);
        }
    }

    public void getComments(){
        try {
            //LOAD UNREAD MESSAGES COUNT
            if (form.form_id > 0) {
                btn_comments.setVisibility(View.VISIBLE);
                lit_comments_count.setVisibility(View.GONE);

                Cursor cur_messages_unread = DL_Messages.GET_UnreadCommentsCount(OptionID, form.form_id);
                if (cur_messages_unread.getCount() > 0) {
                    lit_comments_count.setText(String.valueOf(cur_messages_unread.getCount()));
                    lit_comments_count.setVisibility(View.VISIBLE);
                }
                cur_messages_unread.close();
            }
        } catch (Exception ex) {
            optimus.AddError("LineOfCreditViewFragment getComments", ex.getMessage(), ex);
        }
    }

    private void bindPhotos() {
        try {
            if (grid_images.getAdapter() == null) {
                ImageAdapter adapter_documents = new ImageAdapter(getActivity());
                grid_images.setAdapter(adapter_documents);
            } else {
                ((ImageAdapter)grid_images.getAdapter()).notifyDataSetChanged();
            }
        } catch (Exception ex) {
            optimus.AddError("LineOfCreditViewFragment bindPhotos", ex.getMessage(), ex);
        }
    }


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
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call and convertView is not reused, so each row gets
            // fresh views and a fresh click listener.
            View vi = mInflater.inflate(R.layout.item_document, parent, false);
            try {
                // Local image bytes are used when present. Otherwise the image is fetched by
                // document and item id at height 128; width 0 is passed as given.
                if (documents.get(position).image != null && documents.get(position).image.length > 0) {
                    Glide.with(context).load(documents.get(position).image)
                            .apply(new RequestOptions().override(240, 240).fitCenter())
                            .into(((ImageView) vi.findViewById(R.id.image)));
                } else {
                    data_fetcher.load_from_response(context, vi.findViewById(R.id.image), optimus.URL_Image + "GET?param={\"id\":" + documents.get(position).DocumentID + ",\"item_id\":" + documents.get(position).ItemID + ",\"option_id\":0,\"h\":" + "128" + ",\"w\":" + "0" + ",\"transparent\":true}");
                }

                //SET ID TO BE GOT WHEN CLICKED
                (vi.findViewById(R.id.image)).setContentDescription(Long.toString(documents.get(position)._id));

                //SHOW IMAGE ON CLICK
                vi.findViewById(R.id.image).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Bundle bundle = new Bundle();
                        bundle.putLong("_id", Long.parseLong(v.getContentDescription().toString()));

                        ImageFragment imageFragment = new ImageFragment();
                        imageFragment.setArguments(bundle);
                        imageFragment.show(getActivity().getSupportFragmentManager(), "imageFragment");
                    }
                });
            } catch (Exception ex) {
                optimus.AddError("LineOfCreditViewFragment getView", ex.getMessage(), ex);
            }
            return vi;
        }
    }

    private class BrandAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private Context context;
        private SortedSet<Integer> mHiddenItems = new TreeSet<Integer>();

        public BrandAdapter(Context context) {
            this.context = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public final int getCount() {
            // The visible row count is brands minus hidden entries. For example, 5 brands with 2
            // hidden gives 3 rows, and getActualIndex maps rows 0 to 2 onto the 3 remaining
            // indices.
            return brands.size() - mHiddenItems.size();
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

            position = getActualIndex(position);

            ViewHolderCheckBoxTextBox holder;

            View vi = mInflater.inflate(R.layout.item_checkbox_textbox, parent, false);

            // A freshly inflated row never carries a holder yet
            if (vi.getTag() == null) {
                holder = new ViewHolderCheckBoxTextBox();
                holder.lit_avatar = (TextView) vi.findViewById(R.id.lit_avatar);
                holder.lit_text = (TextView) vi.findViewById(R.id.lit_text);

                holder.txb_quantity = (EditText) vi.findViewById(R.id.txb_quantity);

                vi.setTag(holder);
            } else {
                holder = (ViewHolderCheckBoxTextBox) vi.getTag();
            }

            try {
                //FILL BRAND DATA INTO ROW
                holder.position = position;


                // The quantity box carries its holder so code reading the box can find the row's
                // brand position.
                holder.txb_quantity.setTag(holder);

                String name = brands.get(position).get("brand_name").asText();

                holder.lit_text.setText(name);
                holder.txb_quantity.setText(brands.get(position).get("brand_total").asText());


                String avatar_text = name;
                // The avatar uses the first two characters, so "Nivea" becomes "Ni". A name of one
                // character is kept whole, and an empty name leaves the avatar blank.
                if (name.length() > 1)
                    avatar_text = name.substring(0, 2);

                holder.lit_avatar.setBackgroundResource(R.drawable.circle_category);
                holder.lit_avatar.setText(avatar_text);

            } catch (Exception ex) {
                optimus.AddError("LineOfCreditViewFragment", ex.getMessage(), ex);
            }

            return vi;
        }

        /**
         * Maps a visible row position to its index in brands by stepping over hidden indices.
         * mHiddenItems is sorted ascending, so each hidden index at or below the running position
         * pushes it one further, and the loop stops at the first larger one. Example: hidden {1,
         * 3}, position 2 becomes 3 (1 is at or below 2), then 4 (3 is at or below 3), so brands
         * index 4 is shown.
         */
        private int getActualIndex(int realPosition) {
            // Adjust the index if we need to
            for (Integer i : mHiddenItems) {
                if (i.intValue() <= realPosition) {
                    realPosition++;
                } else {
                    break;
                }
            }

            return realPosition;
        }
    }

    /**
     * The pages are the ViewPager's own child views from the layout, not views the adapter builds.
     * instantiateItem hands back the existing child at that position and isViewFromObject compares
     * identity, so page order equals child order in the layout.
     */
    private class viewPagerAdapter extends PagerAdapter {
        public viewPagerAdapter(){
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return viewPager.getChildAt(position);
        }
        @Override
        public int getCount() {
            return viewPager.getChildCount();
        }
        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }
}
