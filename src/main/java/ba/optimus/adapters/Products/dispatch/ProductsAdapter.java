/*
 * Shows products from a JSON array, grouped under category headers, with an editable quantity
 * field per row unless the adapter is read-only. Typing in a row's quantity field stores the
 * parsed number as "new_quantity" on that row's JSON object and restarts a one-second timer on the
 * shared Handler. When the timer fires, the handler reads the row at mPosition and opens
 * ProductsEditFragment if new_quantity differs from Quantity. mPosition is shared by all rows, so
 * only the most recently edited row is acted on. Each recycled view keeps its TextWatcher in the
 * quantity field's tag, so the watcher can be detached before the field is refilled.
 */
package ba.optimus.adapters.Products.dispatch;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.fragments.products.dispatch.ProductsEditFragment;
import ba.optimus.fragments.products.dispatch.ProductsFragment;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class ProductsAdapter extends BaseAdapter {
    private Context context;
    private JsonNode items;
    private Fragment fragment;
    private LayoutInflater li;
    /**
     * Position of the row last typed into; the text watcher writes it and the delayed message
     * reads it.
     */
    private int mPosition;
    /**
     * When true, quantity fields are disabled and no click or text listeners are attached.
     */
    private boolean readOnly = false;
    /**
     * Only message 1 is handled; any other what value falls through the switch and does nothing.
     */
    private Handler _handler = new Handler() {
        @Override
        @TargetApi(11)

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Opens the edit dialog once the typed quantity differs from the stored one
                    try {
                        JsonNode item = items.get(mPosition);
                        // The dialog opens only when new_quantity exists and its int value differs
                        // from Quantity. For example, with Quantity 5, typing 5 does nothing and
                        // typing 7 opens it with Total 7.
                        if (item.get("new_quantity") != null && !(item.get("new_quantity").asInt() == item.get("Quantity").asInt())) {
                            ProductsEditFragment frag = ProductsEditFragment.newInstance();
                            // The list fragment, product id, new total and row position are set on
                            // the dialog before it is shown.
                            frag.fragment=fragment;
                            frag.ProductID = item.get("ProductID").asLong();
                            frag.Total = item.get("new_quantity").asLong();
                            frag.position=mPosition;
                            // The context must be an AppCompatActivity; otherwise the cast throws
                            // and the error is logged below.
                            frag.show(((AppCompatActivity)context).getSupportFragmentManager(), "productsEditFragment");
                        }
                    } catch (Exception ex) {
                        optimus.AddError("Dispatch.ProductsAdapter TRIGGER_SEARCH", ex.getMessage(), ex);
                    }
                    break;
            }
        }
    };

    public ProductsAdapter(Context context, JsonNode items, Fragment fragment, Boolean readOnly) {

        this.items = items;
        this.context = context;
        this.fragment = fragment;
        // Passing null for readOnly throws here when the Boolean is unboxed.
        this.readOnly = readOnly;
        li = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        return items.size();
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        String s;
        try {
            if (convertView == null) {
                // Inflation and listener wiring happen once per new view; the quantity text and
                // the watcher are refreshed on every bind below.
                convertView = li.inflate(R.layout.cards_in_list_full, parent, false);

                vh = new ViewHolder();

                vh.lit_header = (TextView) convertView.findViewById(R.id.lit_header);
                vh.lit_avatar = (TextView) convertView.findViewById(R.id.lit_avatar);
                vh.lit_sub_text = (TextView) convertView.findViewById(R.id.lit_sub_text);
                vh.lit_sub_total = (TextView) convertView.findViewById(R.id.lit_sub_total);
                vh.lit_sup_text = (TextView) convertView.findViewById(R.id.lit_sup_text);
                vh.lit_sup_total = (TextView) convertView.findViewById(R.id.lit_sup_total);
                vh.lit_text = (TextView) convertView.findViewById(R.id.lit_text);
                vh.lit_total = (TextView) convertView.findViewById(R.id.lit_total);
                TextView lit_productname = (TextView) convertView.findViewById(R.id.lit_productname);
                vh.lit_lastorder = (TextView) convertView.findViewById(R.id.lit_lastorder);
                vh.lit_productquantity = (TextView) convertView.findViewById(R.id.lit_productquantity);
                vh.img = (ImageView) convertView.findViewById(R.id.img);
                vh.txb_item_1 = (EditText) convertView.findViewById(R.id.txb_item_1);
                vh.txb_item_2 = (EditText) convertView.findViewById(R.id.txb_item_2);
                // The first edit field and its label are hidden so that only txb_item_2 takes
                // input; INVISIBLE keeps their layout space.
                vh.txb_item_1.setVisibility(View.INVISIBLE);
                convertView.findViewById(R.id.lit_sup_text2).setVisibility(View.INVISIBLE);
                // Select-all on focus lets a typed number replace the whole current quantity.
                vh.txb_item_2.setSelectAllOnFocus(true);

                if (readOnly) {
                    vh.txb_item_2.setEnabled(false);
                } else {
                    // Tapping anywhere on the row focuses its quantity field and asks for the soft
                    // keyboard. The holder is read from the clicked view's tag, which is set just
                    // below.
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                ((ViewHolder)v.getTag()).txb_item_2.requestFocus();
                                InputMethodManager imm = (InputMethodManager) context.getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(((ViewHolder)v.getTag()).txb_item_2, InputMethodManager.SHOW_IMPLICIT);
                            } catch (Exception ex) {
                                optimus.AddError("Dispatch.ProductsAdapter setOnClickListener", ex.getMessage(), ex);
                            }
                        }
                    });
                }

                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            String prod_name = items.get(position).get("ProductName").asText();
            vh.lit_text.setText(prod_name);
            vh.lit_sup_text.setText(items.get(position).get("Code").asText());

            s = prod_name;
            // The avatar shows the first two characters of the name; a shorter name is kept whole.
            if (s.length() > 1) {
                s = s.substring(0, 2);
            }

            // Category header is shown for the first item of each category
            if ((items.get(position).has("id") && position == 0) || position > 0 && items.get(position).has("id") && items.get(position).get("id").asInt() != items.get(position - 1).get("id").asLong()) {
                vh.lit_header.setVisibility(View.VISIBLE);
                vh.lit_header.setText(items.get(position).get("CategoryName").asText());
            } else {
                vh.lit_header.setVisibility(View.GONE);
            }

            vh.lit_avatar.setText(s);
            vh.lit_avatar.setTag(items.get(position));

            // A recycled view still carries the previous row's watcher in the field tag. Removing
            // it before setText stops the refill from writing into the old row's data.
            if (vh.txb_item_2.getTag() instanceof TextWatcher) {
                vh.txb_item_2.removeTextChangedListener((TextWatcher) vh.txb_item_2.getTag());
            }
            // The stored quantity is set while no watcher is attached, so showing it does not
            // start the edit flow.
            vh.txb_item_2.setText(items.get(position).get("Quantity").asText());
            if (!readOnly) {
                TextWatcher watcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                        try {
                            // Typing records a change only when the adapter is hosted by
                            // ProductsFragment.
                            if (fragment != null && fragment instanceof ProductsFragment) {

                                // Captures this bind's position, replacing any earlier row's.
                                // Empty or non-numeric text makes parseInt below throw; that is
                                // logged, and new_quantity keeps its previous value.
                                mPosition = position;
                                ((ObjectNode) vh.lit_avatar.getTag()).put("new_quantity", Integer.parseInt(s.toString()));

                                // Debounce: handle the change one second after the last keystroke
                                _handler.removeMessages(1);
                                // Clearing pending messages first means only the last keystroke
                                // triggers the check. For example, typing "12" delivers one
                                // message, one second after the "2".
                                _handler.sendEmptyMessageDelayed(1, 1000);

                            }
                        } catch (Exception ex) {
                            optimus.AddError("Dispatch.ProductsAdapter", ex.getMessage(), ex);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }


                };
                vh.txb_item_2.addTextChangedListener(watcher);
                // The watcher is stored in the tag so the next bind of this view can detach it.
                vh.txb_item_2.setTag(watcher);
            }
        } catch (NumberFormatException ex) {
            // Only NumberFormatException is caught here; other exceptions thrown while binding
            // reach the caller.
            optimus.AddError("Dispatch.ProductsAdapter", ex.getMessage(), ex);
        }
        return convertView;
    }

}
