package ba.optimus.fragments.promotions;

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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.data.DL_Forms;
import ba.optimus.data.DL_Messages;
import ba.optimus.fragments.deliveryplaces.OutOfStockFragment;
import ba.optimus.fragments.messages.ThreadFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.ViewHolderCheckBoxTextBox;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Form;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import io.reactivex.functions.Consumer;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PromotionSaleViewFragment extends DialogFragment {
    /**
     * SimpleDateFormat is not thread-safe. This shared static instance is only used on the UI
     * thread.
     */
    static SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * This is the option used to count unread comments. The thread opened from btn_comments passes
     * 80 literally, so keep both values the same.
     */
    private Long OptionID = 80L;
    ListView list;
    TextView lit_client;
    TextView lit_delivery_place;
    TextView lit_date;
    TextView lit_comments_count;
    RelativeLayout btn_comments;

    public Fragment fragment;
    /**
     * The caller must set this before the view is created. If it is 0 or has no matching form,
     * form stays null and the header and list stay empty.
     */
    public Long _id = 0L;
    Form form;
    public ArrayNode products = JsonNodeFactory.instance.arrayNode();
    Adapter adapter;

    public static PromotionSaleViewFragment newInstance() {
        return new PromotionSaleViewFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.Theme_Optimus_DialogFragment_FullScreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_promotion_sale_view, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            list = (ListView) getView().findViewById(R.id.listview);

            lit_client = (TextView) getView().findViewById(R.id.lit_client);
            lit_delivery_place = (TextView) getView().findViewById(R.id.lit_delivery_place);
            lit_date = (TextView) getView().findViewById(R.id.lit_date);
            lit_comments_count = (TextView) getView().findViewById(R.id.lit_comments_count);
            btn_comments = (RelativeLayout) getView().findViewById(R.id.btn_comments);

            form = DL_Forms.GET(_id);
            if (form != null) {
                lit_client.setText(form.data.get("client_name").asText());
                lit_delivery_place.setText(form.data.get("object_name").asText());
                lit_date.setText(gDateFormatDataItem.format(new Date(form.doe)));

                products = (ArrayNode) form.data.get("products");
                adapter = new Adapter(getActivity());
                list.setAdapter(adapter);

                btn_comments.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {

                            ThreadFragment threadFragment = ThreadFragment.newInstance();
                            threadFragment.sender_id = optimus.getUser_2().id;
                            threadFragment.receiver_id = form.form_id;
                            threadFragment.type_id = 3;
                            threadFragment.option_id = 80;
                            threadFragment.show(getFragmentManager(), "threadFragment");

                        } catch (Exception ex) {
                            optimus.AddError("PromotionSaleViewFragment", ex.getMessage(), ex);
                        }
                    }
                });

                // Both start hidden. getComments shows the button only for a form_id above 0, and
                // shows the badge only when there are unread rows.
                btn_comments.setVisibility(View.GONE);
                lit_comments_count.setVisibility(View.GONE);
                getComments();

                if (getDialog() != null)
                    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }

            // Recounts unread comments whenever a message arrives or is marked read.
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object o) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        EventData eventData = (EventData) o;
                        if (eventData.message == "MESSAGE_RECEIVED" || eventData.message == "MESSAGE_READ") {
                            getComments();
                        }
                    } catch (Exception ex) {
                        optimus.AddError("PromotionSaleViewFragment onReceive", ex.getMessage(), ex);
                    }
                }
            });

        } catch (Exception ex) {
            optimus.AddError("PromotionSaleViewFragment onViewCreated", ex.getMessage(), ex);
        }
    }

    public void getComments() {
        try {
            if (form.form_id > 0) {
                btn_comments.setVisibility(View.VISIBLE);
                lit_comments_count.setVisibility(View.GONE);
                // The badge shows the cursor's row count.
                Cursor messages = DL_Messages.GET_UnreadCommentsCount(OptionID, form.form_id);
                if (messages.getCount() > 0) {
                    lit_comments_count.setText(String.valueOf(messages.getCount()));
                    lit_comments_count.setVisibility(View.VISIBLE);
                }
                messages.close();
            }
        } catch (Exception ex) {
            optimus.AddError("PromotionSaleViewFragment", ex.getMessage(), ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // When this screen was opened from OutOfStockFragment, that list is reloaded on dismiss so
        // it reflects this form.
        if (fragment != null && fragment instanceof OutOfStockFragment) {
            OutOfStockFragment outOfStockFragment = (OutOfStockFragment) fragment;
            outOfStockFragment.restartLoader();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Rows are read straight from the products field. getItem returns the position, not the
     * product node.
     */
    private class Adapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context context;

        public Adapter(Context context) {
            this.context = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public final int getCount() {
            return products.size();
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
            ViewHolderCheckBoxTextBox holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_promotion_sale_product, parent, false);
                holder = new ViewHolderCheckBoxTextBox();
                holder.lit_avatar = (TextView) convertView.findViewById(R.id.lit_avatar);
                holder.lit_sup_text = (TextView) convertView.findViewById(R.id.lit_sup_text);
                holder.lit_text = (TextView) convertView.findViewById(R.id.lit_text);
                holder.lit_sub_text = (TextView) convertView.findViewById(R.id.lit_sub_text);
                holder.txb_quantity = (EditText) convertView.findViewById(R.id.txb_quantity);

                // The quantity box is disabled because this screen only displays a saved sale.
                convertView.findViewById(R.id.txb_quantity).setEnabled(false);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolderCheckBoxTextBox) convertView.getTag();
            }
            try {
                holder.position = position;

                // The position is tagged on the quantity field so a recycled row can be matched to
                // its product.
                holder.txb_quantity.setTag(position);

                String text = products.get(position).get("product_name").asText();
                // Row value is quantity times price. For example, 3 × 2.50 gives 7.50.
                Double value = products.get(holder.position).get("quantity").asDouble() * products.get(holder.position).get("price").asDouble();
                // competition_name is optional. When it is missing the line is left blank.
                holder.lit_sup_text.setText(products.get(position).has("competition_name") ? products.get(position).get("competition_name").asText() : "");
                holder.lit_text.setText(text);
                holder.lit_sub_text.setText(getString(R.string.label_price_value) + ": " + Common.GenerateFormat(products.get(holder.position).get("price").asDouble()) + " | " + getString(R.string.label_total_with_tax) + ": " + Common.GenerateFormat(value));

                holder.txb_quantity.setText(products.get(position).get("quantity").asText());

                String avatar_text = text;
                // The avatar shows the first two characters. Names of zero or one character are
                // shown whole.
                if (text.length() > 1) {
                    avatar_text = text.substring(0, 2);
                }
                holder.lit_avatar.setText(avatar_text);
                holder.lit_avatar.setBackgroundResource(R.drawable.avatar_bg_orange);
            } catch (Exception ex) {
                optimus.AddError("PromotionSaleViewFragment", ex.getMessage(), ex);
            }
            return convertView;
        }
    }
}
