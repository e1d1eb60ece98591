/*
 * Lists the order entries for one product in an edit dialog, one row per JSON element. Each row
 * shows the client's initials and name, the order id and an editable quantity. Each quantity field
 * carries its row's OrderID in its tag. The single TextWatcher added on the field's first bind
 * finds that OrderID in the host ProductsEditFragment's products_array and writes the parsed
 * number into the matching entry's Quantity. Tapping a row focuses its quantity field and shows
 * the keyboard.
 */
package ba.optimus.adapters.Products.dispatch;

import android.content.Context;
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

import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.fragments.products.dispatch.ProductsEditFragment;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class ProductsEditAdapter extends BaseAdapter {
    private JsonNode items;
    private Context context;
    private LayoutInflater li;
    private Fragment fragment;


    public ProductsEditAdapter(Context context, JsonNode items, Fragment fragment, Long ProductID) {

        this.items = items;
        this.context = context;
        this.fragment = fragment;
        li = LayoutInflater.from(context);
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
                // New views are inflated and wired once; recycled views reuse the holder cached in
                // their tag.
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
                // Only the second field takes input; the first stays invisible but keeps its
                // layout space.
                vh.txb_item_1.setVisibility(View.INVISIBLE);


                // Tapping the row moves focus to its quantity field and requests the soft
                // keyboard, using the holder from the clicked view's tag.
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

                convertView.setTag(vh);

            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            // The avatar uses the first two characters of the client name, or the whole name if it
            // is shorter.
            s = items.get(position).get("ClientName").asText();
            if (s.length() > 1) {
                s = s.substring(0, 2);
            }

            vh.lit_avatar.setText(s);
            vh.lit_text.setText(items.get(position).get("ClientName").asText());
            vh.lit_sup_text.setText(items.get(position).get("DeliveryPlaceName").asText());
            vh.lit_sup_text.setText(items.get(position).get("OrderID").asText());

            vh.txb_item_2.setText(items.get(position).get("Quantity").asText());

            // The OrderID identifies which entry of products_array this field edits
            boolean watched = vh.txb_item_2.getTag() != null;
            // The tag is refreshed on every bind, so the one watcher always reads the OrderID of
            // the row currently shown.
            vh.txb_item_2.setTag(items.get(position).get("OrderID").asLong());
            if (!watched) vh.txb_item_2.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    try {
                        // Quantities are written back only when the host fragment is a
                        // ProductsEditFragment; in any other case edits stay in the field.
                        if (fragment != null && fragment instanceof ProductsEditFragment) {
                            ProductsEditFragment product = (ProductsEditFragment) fragment;
                            // Linear scan of products_array that stops at the first entry whose
                            // OrderID equals the field's tag. If nothing matches, no entry
                            // changes.
                            for (JsonNode item : product.products_array) {
                                if (item.get("OrderID").asLong() == (((Long) vh.txb_item_2.getTag()))) {
                                    ((ObjectNode) item).put("Quantity", Long.parseLong(vh.txb_item_2.getText().toString()));
                                    break;
                                }
                            }
                        }
                    } catch (Exception ex) {
                        optimus.AddError("Dispatch.ProductsEditAdapter afterTextChanged", ex.getMessage(), ex);
                    }
                }
            });

        } catch (NumberFormatException ex) {
            // Only NumberFormatException is caught here; other exceptions thrown while binding
            // reach the caller.
            optimus.AddError("Dispatch.ProductsEditAdapter", ex.getMessage(), ex);
            return null;
        }

        return convertView;
    }

}
