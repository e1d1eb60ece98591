/*
 * Shows one refund record, loaded by `_id`, as a read-only full-screen dialog with two pager
 * pages: general fields and a product list. `onViewCreated` reads the record with `DL_Forms.GET`
 * and fills the labels from keys of `form.data`. It also builds a product list whose cause names
 * come from the record-cause table, and a photo grid from the document uids in the record. A
 * comments button opens a message thread, and its unread badge is refreshed by `getComments`, both
 * at load time and whenever the `RxBus` reports a received or read message. Both tab buttons and
 * the pager's swipe listener call `set_border`, so the highlighted tab matches the visible page
 * either way.
 */
package ba.optimus.fragments.records.refund;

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

import androidx.annotation.NonNull;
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
import ba.optimus.helpers.Common;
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
import com.jayway.jsonpath.JsonPath;

import io.reactivex.functions.Consumer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.minidev.json.JSONArray;

/**
 * Callers must assign `_id` after `newInstance` and before the view is created, because
 * `onViewCreated` reads it once to load the record.
 */
public class RefundViewFragment extends DialogFragment {
    /**
     * Formats the record's `doe` timestamp for `lit_date`; being static, one instance is shared by
     * every `RefundViewFragment`.
     */
    static SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * Local key of the record to show; the default `0L` is what `DL_Forms.GET` receives when no
     * caller set it.
     */
    public Long _id = 0L;
    Adapter adapter;
    ArrayList<Document> documents = new ArrayList<>();
    Form form;
    /**
     * Starts as an empty array so that `products.size()` and `Adapter.getCount` still work when
     * the record has no `products` key.
     */
    public ArrayNode products = JsonNodeFactory.instance.arrayNode();
    /**
     * Array of refund causes, converted from the cursor returned by
     * `DL_Additional.GET_RecordCause(1)`; `Adapter` filters it by each product's
     * `record_cause_id`.
     */
    JsonNode record_cause;
    ViewPager viewPager;
    TextView btn_items;
    TextView btn_general;
    RelativeLayout btn_comments;
    TextView lit_client;
    TextView lit_delivery_place;
    TextView lit_date;
    TextView lit_note;
    TextView lit_reference;
    TextView lit_type;
    TextView lit_warehouse;
    TextView lit_status;
    TextView lit_total;
    TextView lit_comments_count;
    GridView grid_images;
    ListView list;
    /**
     * Passed both to the unread-count query and to the thread dialog, so the badge and the thread
     * look at the same option.
     */
    private Long OptionID = 82L;

    /**
     * Sets no arguments; the caller fills `_id` on the returned instance.
     */
    public static RefundViewFragment newInstance() {
        return new RefundViewFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gives the dialog the app's full-screen dialog theme instead of a floating window.
        setStyle(STYLE_NORMAL, R.style.AppTheme_FullScreenDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.record_view_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            list = getView().findViewById(R.id.list);
            grid_images = getView().findViewById(R.id.grid_images);

            lit_client = getView().findViewById(R.id.lit_client);
            lit_delivery_place = getView().findViewById(R.id.lit_delivery_place);
            lit_date = getView().findViewById(R.id.lit_date);
            lit_note = getView().findViewById(R.id.lit_note);
            lit_reference = getView().findViewById(R.id.lit_reference);
            lit_type = getView().findViewById(R.id.lit_type);
            lit_warehouse = getView().findViewById(R.id.lit_warehouse);
            lit_status = getView().findViewById(R.id.lit_status);
            lit_total = getView().findViewById(R.id.lit_total);
            lit_comments_count = (TextView) getView().findViewById(R.id.lit_comments_count);
            btn_comments = (RelativeLayout) getView().findViewById(R.id.btn_comments);

            btn_general = getView().findViewById(R.id.btn_general);
            btn_items = getView().findViewById(R.id.btn_items);

            ((TextView) getView().findViewById(R.id.title_top)).setText(R.string.Refund);

            // The dialog is view-only: the icon group is hidden and the save button is disabled.
            getView().findViewById(R.id.grp_icons).setVisibility(View.GONE);
            getView().findViewById(R.id.btn_save).setEnabled(false);

            // The adapter does not create pages; it hands back the pager's own child views from
            // the layout.
            viewPagerAdapter pagerAdapter = new viewPagerAdapter();
            viewPager = getView().findViewById(R.id.viewPager);
            // A limit this high keeps every page, up to eight of them, inside the retained range,
            // so the pager never asks `viewPagerAdapter` to destroy a page, which it does not
            // override.
            viewPager.setOffscreenPageLimit(7);
            viewPager.setAdapter(pagerAdapter);

            //region btn_general OnClickListener
            btn_general.setOnClickListener(new View.OnClickListener() {
                // Clears the other tab's border before drawing this one, so only one tab is
                // highlighted.
                public void onClick(View v) {
                    try {
                        btn_items.setBackgroundResource(0);
                        viewPager.setCurrentItem(0);
                        // `set_border` re-applies the view's padding after setting the drawable
                        // background.
                        set_border(v); // in order to save the current btn_general.setPadding
                    } catch (Exception ex) {
                        optimus.AddError("RefundViewFragment btn_general", ex.getMessage(), ex);
                    }
                }
            });
            //endregion

            //region btn_items OnClickListener
            btn_items.setOnClickListener(new View.OnClickListener() {
                // Mirror of the general tab: clears the general border, moves to page 1 and
                // borders this button.
                public void onClick(View v) {
                    try {
                        btn_general.setBackgroundResource(0);
                        viewPager.setCurrentItem(1);
                        set_border(v);
                    } catch (Exception ex) {
                        optimus.AddError("RefundViewFragment btn_items", ex.getMessage(), ex);
                    }
                }
            });
            //endregion

            //region viewPager.addOnPageChangeListener 
            ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Keeps the tab highlight in step when the user swipes instead of tapping;
                    // positions other than 0 and 1 change nothing.
                    switch (position) {
                        case 0:
                            try {
                                btn_items.setBackgroundResource(0);
                                set_border(btn_general);
                            } catch (Exception ex) {
                                optimus.AddError("PromotionSaleEditFragment onPageSelected", ex.getMessage(), ex);
                            }
                            break;
                        case 1:
                            try {
                                btn_general.setBackgroundResource(0);
                                set_border(btn_items);
                            } catch (Exception ex) {
                                optimus.AddError("PromotionSaleEditFragment onPageSelected", ex.getMessage(), ex);
                            }
                            break;
                    }
                }
            };
            //endregion

            viewPager.addOnPageChangeListener(mPageChangeListener);

            // Loads the record; every field, adapter and comments step below depends on it not
            // being null.
            form = DL_Forms.GET(_id);
            // Loaded even when the record is missing, because product rows read it later through
            // `record_cause.toString()`.
            record_cause = Common.cur2ArrayNode(DL_Additional.GET_RecordCause(1));

            // When no record is found the labels keep their layout defaults, and no product list,
            // photo grid or comment button is set up.
            if (form != null) {
                // Each optional key is written only when present, so an absent key leaves the
                // label's layout text unchanged.
                if (form.data.has("client_name")) {
                    lit_client.setText(form.data.get("client_name").asText());
                }
                if (form.data.has("object_name")) {
                    lit_delivery_place.setText(form.data.get("object_name").asText());
                }
                // `doe` is used as epoch milliseconds by `new Date(long)`; the value is shown in
                // dd.MM.yyyy form, for example 05.03.2021.
                lit_date.setText(gDateFormatDataItem.format(new Date(form.doe)));
                if (form.data.has("note")) {
                    lit_note.setText(form.data.get("note").asText());
                }
                if (form.data.has("reference")) {
                    lit_reference.setText(form.data.get("reference").asText());
                }
                if (form.data.has("type_name")) {
                    lit_type.setText(form.data.get("type_name").asText());
                }
                if (form.data.has("warehouse_name")) {
                    lit_warehouse.setText(form.data.get("warehouse_name").asText());
                }
                if (form.data.has("total")) {
                    lit_total.setText(form.data.get("total").asText());
                }

                //region lit_status
                if (form.data.has("approved") && form.data.get("approved").asBoolean()) {
                    lit_status.setText(getString(R.string.Approved));
                    lit_status.setTextColor(getResources().getColor(R.color.completed));
                }
                // An explicit false shows not approved in the cancelled colour; with no `approved`
                // key the status label keeps its layout text.
                if (form.data.has("approved") && form.data.get("approved").asBoolean() == false) {
                    lit_status.setText(getString(R.string.Not_approved));
                    lit_status.setTextColor(getResources().getColor(R.color.cancelled));
                }
                //endregion

                if (form.data.has("products")) {
                    // Replaces the empty default with the record's own array; the cast assumes
                    // `products` holds a JSON array.
                    products = (ArrayNode) form.data.get("products");
                }

                adapter = new Adapter(getActivity());
                // The list gets an adapter only when there is at least one product; otherwise it
                // stays empty.
                if (products.size() > 0) list.setAdapter(adapter);

                btn_comments.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            ThreadFragment threadFragment = ThreadFragment.newInstance();
                            threadFragment.sender_id = optimus.getUser_2().id;
                            // The thread is keyed by the server-side `form_id`, not the local
                            // `_id`, with the current user as sender.
                            threadFragment.receiver_id = form.form_id;
                            threadFragment.type_id = 3;
                            threadFragment.option_id = OptionID.intValue();
                            threadFragment.show(getFragmentManager(), "threadFragment");
                        } catch (Exception ex) {
                            optimus.AddError("RefundViewFragment", ex.getMessage(), ex);
                        }
                    }
                });

                //region comments
                btn_comments.setVisibility(View.GONE);
                // Both stay hidden until `getComments` finds a server id, because a record without
                // one has no thread to open.
                lit_comments_count.setVisibility(View.GONE);

                if (form.data.has("documents")) {
                    // Each entry is a document uid; each uid is resolved to a local `Document`, in
                    // array order, before `bindPhotos` builds the grid.
                    for (JsonNode arrayItem : form.data.get("documents")) {
                        documents.add(DL_Documents.GET_BY_uid(arrayItem.asText()));
                    }
                }

                getComments();
                //endregion

                bindPhotos();

                // Keeps the soft keyboard hidden, since nothing in this dialog is editable.
                if (getDialog() != null) {
                    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            }

            //region RxBus.subscribe(0, this, new Consumer<Object>()
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(@NonNull Object o) {
                    try {
                        // Ignores events that arrive after the fragment is detached, when its
                        // views and resources are no longer usable.
                        if (!isAdded()) return;
                        String message = ((EventData) o).message;
                        if (message == "MESSAGE_RECEIVED") {
                            getComments();
                        }
                        if (message == "MESSAGE_READ") {
                            getComments();
                        }
                    } catch (Exception ex) {
                        optimus.AddError("RefundViewFragment onReceive", ex.getMessage(), ex);
                    }
                }
            });
            //endregion

        } catch (Exception ex) {
            optimus.AddError("RefundViewFragment onViewCreated", ex.getMessage(), ex);
        }
    }

    //region getComments
    public void getComments() {
        try {
            // Only records already synced, meaning `form_id > 0`, show the comments button; the
            // badge starts hidden on each refresh.
            if (form.form_id > 0) {
                btn_comments.setVisibility(View.VISIBLE);
                lit_comments_count.setVisibility(View.GONE);
                // The badge shows the number of rows in the cursor, not a count column; for
                // example, 3 rows show "3", and 0 rows leave the badge hidden.
                Cursor c2 = DL_Messages.GET_UnreadCommentsCount(OptionID, form.form_id);
                if (c2.getCount() > 0) {
                    lit_comments_count.setText(String.valueOf(c2.getCount()));
                    lit_comments_count.setVisibility(View.VISIBLE);
                }
                // Closed after reading its count so that repeated refreshes from bus events do not
                // leave cursors open.
                c2.close();
            }
        } catch (Exception ex) {
            optimus.AddError("RefundViewFragment getComments", ex.getMessage(), ex);
        }
    }
    //endregion

    private void bindPhotos() {
        try {
            // The first call attaches a new adapter; later calls only refresh it against the
            // current `documents` list.
            if (grid_images.getAdapter() == null) {
                grid_images.setAdapter(new ImageAdapter(getActivity()));
            } else {
                ((ImageAdapter) grid_images.getAdapter()).notifyDataSetChanged();
            }
        } catch (Exception ex) {
            optimus.AddError("RefundViewFragment bindPhotos", ex.getMessage(), ex);
        }
    }

    private void set_border(View v) {
        try {
            //region get local.padding of clicked view
            int padding_top = v.getPaddingTop();
            int padding_left = v.getPaddingLeft();
            int padding_right = v.getPaddingRight();
            int padding_bottom = v.getPaddingBottom();
            //endregion
            v.setBackgroundResource(R.drawable.boder_profile);
            // Restores the saved padding so the bordered tab keeps its size and text position.
            v.setPadding(padding_left, padding_top, padding_right, padding_bottom); //* using local.padding
        } catch (Exception ex) {
            optimus.AddError("LineOfCreditViewFragment set_border", ex.getMessage(), ex);
        }
    }

    private class viewPagerAdapter extends PagerAdapter {
        //region  instantiateItem(ViewGroup container, int position)
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Returns the existing child at `position` instead of inflating or adding a page;
            // `isViewFromObject` then matches it by identity.
            return viewPager.getChildAt(position);
        }
        //endregion

        //region getCount()
        @Override
        public int getCount() {
            // The page count equals the number of child views declared inside the pager.
            return viewPager.getChildCount();
        }
        //endregion

        //region isViewFromObject(View view, Object object)
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
        //endregion
    }

    /**
     * Grid of photo thumbnails, one cell per entry in `documents`.
     */
    private class ImageAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater mInflater;

        //region ImageAdapter(Context context)
        public ImageAdapter(Context context) {
            this.context = context;
            mInflater = LayoutInflater.from(context);

        }
        //endregion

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
            // Every call inflates a fresh cell and ignores the recycled view, so no cell keeps
            // state from an earlier position.
            view = mInflater.inflate(R.layout.image, viewGroup, false);
            try {
                //region grid_images
                if (documents.get(i).image != null && documents.get(i).image.length > 0) {
                    Glide.with(context)
                            .load(documents.get(i).image)
                            .apply(new RequestOptions().override(240, 240).fitCenter())
                            .into((ImageView) view.findViewById(R.id.img_image));
                } else {
                    // The request names the document and item ids, with height 128, width 0 and a
                    // transparent background.
                    data_fetcher.load_from_response(context,
                            view.findViewById(R.id.img_image),
                            optimus.URL_Image + "GET?param={\"id\":" + documents.get(i).DocumentID + ",\"item_id\":" + documents.get(i).ItemID + ",\"option_id\":0,\"h\":128,\"w\":0,\"transparent\":true}");
                }
                // The document's local `_id` is kept in the content description so that the click
                // handler can recover it without holding the position.
                view.findViewById(R.id.img_image).setContentDescription(Long.toString(documents.get(i)._id));
                view.findViewById(R.id.img_image).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        //region url
                        Bundle bundle = new Bundle();
                        // Parses that id back, for example "42" to 42, and passes it to
                        // `ImageFragment` as the `_id` argument.
                        bundle.putLong("_id", Long.parseLong(v.getContentDescription().toString()));
                        ImageFragment urlFragment = new ImageFragment();
                        urlFragment.setArguments(bundle);

                        urlFragment.show(getActivity().getSupportFragmentManager(), "imageFragment");
                        //endregion

                    }
                });
                //endregion
            } catch (Exception ex) {
                // A failure in one cell is logged, and the inflated view is still returned so the
                // grid keeps its layout.
                optimus.AddError("RecordEditFragment getView", ex.getMessage(), ex);
            }
            return view;
        }

    }

    /**
     * Read-only product rows bound from `products`; it reuses recycled rows through the holder
     * stored in the view tag.
     */
    private class Adapter extends BaseAdapter {
        private Context context;
        private LayoutInflater mInflater;

        //region Adapter(Context context)
        public Adapter(Context context) {
            this.context = context;
            mInflater = LayoutInflater.from(context);
        }
        //endregion

        @Override
        public final int getCount() {
            return products.size();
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
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            ViewHolderCheckBoxTextBox holder;

            // When convertView is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the view supplied by ListView is null.
            if (view == null) {
                view = mInflater.inflate(R.layout.list_item_product, viewGroup, false);

                // Creates a ViewHolder and store references to the children views
                // we want to bind data to.
                holder = new ViewHolderCheckBoxTextBox();
                holder.lit_avatar = (TextView) view.findViewById(R.id.lit_avatar);
                holder.lit_text = (TextView) view.findViewById(R.id.lit_text);
                holder.lit_sub_text = (TextView) view.findViewById(R.id.lit_sub_text);
                holder.lit_sup_text = (TextView) view.findViewById(R.id.lit_sup_text);
                holder.txb_quantity = (EditText) view.findViewById(R.id.txb_quantity);
                // Quantity is shown in an edit box but disabled, because this dialog only displays
                // the record.
                view.findViewById(R.id.txb_quantity).setEnabled(false);

                // We store ViewHolder object in the tag so we can easily get hold of it next time, we recycle
                // the convertView.
                view.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextViews.
                holder = (ViewHolderCheckBoxTextBox) view.getTag();
            }

            try {
                holder.position = i;
                // Tags the quantity box with its row position, so a recycled row always reports
                // the index it currently shows.
                holder.txb_quantity.setTag(i);
                String product_name = products.get(i).get("product_name").asText();
                holder.lit_text.setText(product_name);
                holder.lit_sub_text.setText(products.get(i).get("code").asText());
                holder.txb_quantity.setText(products.get(i).get("quantity").asText());
                // record causes matching this product's record_cause_id
                String products_json = ((JSONArray) JsonPath.parse(record_cause.toString()).read("$.[?(@.record_cause_id == " + (int) products.get(i).get("record_cause_id").asDouble() + ")]")).toJSONString();

                // The avatar shows the first two letters, for example "Milk" becomes "Mi"; names
                // of zero or one character are shown whole.
                if (product_name.length() > 1) product_name = product_name.substring(0, 2);

                // The filter above reads `record_cause_id` as a number and truncates it, for
                // example 7.0 becomes 7, then queries `$.[?(@.record_cause_id == 7)]` over the
                // causes and serialises the matches as a JSON array.
                if (products_json != null) {
                    //region lit_sup_text
                    JsonNode causes = optimus.mapperTemp.readTree(products_json);
                    // Only the first matching cause is used; with no match the sup-text keeps
                    // whatever the row last showed.
                    if (causes.size() > 0) {
                        holder.lit_sup_text.setText(causes.get(0).get("name").asText());
                    }
                    //endregion
                }
                holder.lit_avatar.setText(product_name);
                holder.lit_avatar.setBackgroundResource(R.drawable.boder_list_item1);

            } catch (Exception ex) {
                // A row missing a read key stops binding at that point; the error is logged and
                // the row is returned as far as it was filled.
                optimus.AddError("RefundViewFragment", ex.getMessage(), ex);
            }
            return view;
        }

    }

}
