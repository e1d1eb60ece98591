package ba.optimus.fragments.deliveryplaces;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.data.DL_Forms;
import ba.optimus.data.DL_Messages;
import ba.optimus.fragments.messages.ThreadFragment;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.ViewHolderCheckBoxTextBox;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Form;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import io.reactivex.functions.Consumer;

/**
 * Read-only dialog for one saved out-of-stock form. It shows the products, the note and a badge
 * with the unread comment count.
 */
public class OutOfStockViewFragment extends DialogFragment {
    public static OutOfStockViewFragment newInstance() {
        return new OutOfStockViewFragment();
    }

    /**
     * Set this before the view is created. It is read once, in onViewCreated.
     */
    public Long _id = 0L;
    private Long OptionID = 64L; //OutOfStock
    /**
     * Optional. When it is an OutOfStockFragment, that list is reloaded on dismiss.
     */
    public Fragment fragment;

    ListView list;
    Adapter adapter;

    /**
     * Replaced by the form's "products" entry. The cast assumes that entry is a JSON array.
     */
    public ArrayNode products = JsonNodeFactory.instance.arrayNode();
    Form form;
    LinearLayout ll_note;
    TextView lit_note;
    TextView lit_comments_count;
    RelativeLayout btn_comments;
    String note;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_NoActionBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_out_of_stock_view, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            list = getView().findViewById(R.id.list);
            ll_note = getView().findViewById(R.id.ll_note);
            lit_note = getView().findViewById(R.id.lit_note);
            lit_comments_count = getView().findViewById(R.id.lit_comments_count);
            btn_comments = getView().findViewById(R.id.btn_comments);

            // When no form matches _id, the list, note and comments stay unset, but the bus
            // subscription still runs.
            form = DL_Forms.GET(_id);
            if (form != null) {
                products = (ArrayNode) form.data.get("products");

                // The form data must contain "note". An empty note hides the whole note row.
                note = form.data.get("note").asText();
                if (TextUtils.isEmpty(note)) {
                    ll_note.setVisibility(View.GONE);
                } else {
                    ll_note.setVisibility(View.VISIBLE);
                    lit_note.setText(form.data.get("note").asText());
                }

                adapter = new Adapter(getActivity());
                list.setAdapter(adapter);

                btn_comments.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            ThreadFragment fragment = ThreadFragment.newInstance();
                            fragment.sender_id = optimus.getUser_2().id;
                            fragment.receiver_id = form.form_id;
                            fragment.type_id = 3; // 3-form
                            fragment.option_id = 64; //OutOfStock
                            fragment.show(OutOfStockViewFragment.this.getFragmentManager(), "threadFragment");
                        } catch (Exception ex) {
                            optimus.AddError("OutOfStockViewFragment", ex.getMessage(), ex);
                        }
                    }
                });
                // Both views start hidden. getComments shows the button only for a positive
                // form_id.
                btn_comments.setVisibility(View.GONE);
                lit_comments_count.setVisibility(View.GONE);
                getComments();

                if (getDialog() != null) {
                    // soft keybord
                    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            }
            // Message events refresh the unread badge. The isAdded check skips events that arrive
            // after detach.
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object object) {
                    EventData evt;
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        evt = (EventData) object;
                        String m = evt.message;
                        if (m == "MESSAGE_RECEIVED" || m == "MESSAGE_READ") {
                            getComments();
                        }
                    } catch (Exception ex) {
                        optimus.AddError("OutOfStockViewFragment onReceive", ex.getMessage(), ex);
                    }
                }
            });
        } catch (Exception ex) {
            optimus.AddError("OutOfStockViewFragment onViewCreated", ex.getMessage(), ex);
        }
    }

    public void getComments() {
        try {
            // If form is null, this line throws and the exception is only logged.
            if (form.form_id > 0) {
                btn_comments.setVisibility(View.VISIBLE);
                lit_comments_count.setVisibility(View.GONE);
                Cursor unreadCommentsCount = DL_Messages.GET_UnreadCommentsCount(OptionID, form.form_id);
                // The badge shows the number of rows the query returns and stays hidden when there
                // are none.
                if (unreadCommentsCount.getCount() > 0) {
                    lit_comments_count.setText(String.valueOf(unreadCommentsCount.getCount()));
                    lit_comments_count.setVisibility(View.VISIBLE);
                }
                unreadCommentsCount.close();
            }
        } catch (Exception ex) {
            optimus.AddError("OutOfStockViewFragment", ex.getMessage(), ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Reloads the list that opened this view, so it reflects any changes.
        if (fragment != null) {
            if (fragment instanceof OutOfStockFragment)
                ((OutOfStockFragment) fragment).restartLoader();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * One row per product entry. The item and its id are both just the position.
     */
    private class Adapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context context;

        public Adapter(Context context) {
            this.context = context;
            mInflater = LayoutInflater.from(context);
        }

        public final int getCount() {
            return products.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View view, ViewGroup parent) {
            if (view == null) {
                view = mInflater.inflate(R.layout.list_item_text_wide, parent, false);
                ViewHolderCheckBoxTextBox holder = new ViewHolderCheckBoxTextBox();

                holder.lit_avatar = (TextView) view.findViewById(R.id.lit_avatar);
                holder.lit_text = (TextView) view.findViewById(R.id.lit_text);

                holder.txb_quantity = (EditText) view.findViewById(R.id.txb_quantity);

                // Quantities are shown but cannot be edited.
                view.findViewById(R.id.txb_quantity).setEnabled(false);

                view.setTag(holder);
            }
            ViewHolderCheckBoxTextBox holder = (ViewHolderCheckBoxTextBox) view.getTag();
            // A product missing a field throws here. The error is logged, and the row keeps the
            // text it already had from inflation or recycling.
            try {
                holder.position = position;
                holder.txb_quantity.setTag(position);

                String Product = products.get(position).get("product_name").asText();
                holder.lit_text.setText(Product);

                // Green marks a checked product, red an unchecked one.
                if (products.get(position).get("checked").asBoolean())
                    holder.lit_avatar.setBackgroundResource(R.drawable.rounded_view_green);
                else
                    holder.lit_avatar.setBackgroundResource(R.drawable.rounded_view_red);

                holder.txb_quantity.setText(products.get(position).get("quantity").asText());

                // The avatar is the first two characters: "Milk" gives "Mi". Shorter names are
                // shown whole: "A" stays "A".
                String avatar;
                if (Product.length() > 1) {
                    avatar = Product.substring(0, 2);
                } else {
                    avatar = Product;
                }
                holder.lit_avatar.setText(avatar);
            } catch (Exception ex) {
                optimus.AddError("OutOfStockViewFragment", ex.getMessage(), ex);
            }
            return view;
        }
    }
}
