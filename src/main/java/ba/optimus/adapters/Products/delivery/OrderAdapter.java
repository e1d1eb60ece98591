/*
 * Shows a JSON array of product lines, each row with the product name, a two-letter avatar and an
 * editable quantity field. Rows are inflated once and reused through a ViewHolder stored as the
 * view's tag. The click and text listeners are attached only at inflation and reach the current
 * item through tags that every bind resets. Typing a number writes it into the bound node's
 * "Quantity", so the array passed in also holds the edited order.
 */
package ba.optimus.adapters.Products.delivery;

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
import ba.optimus.helpers.Common;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class OrderAdapter extends BaseAdapter {
    private Context context;
    /**
     * JSON array of product nodes; each needs "ProductName", "Quantity" and "ProductID", and the
     * nodes are changed in place by quantity edits.
     */
    private JsonNode items;
    private int mPosition;
    private LayoutInflater li;
    public OrderAdapter(Context c, JsonNode a, Fragment f){
        this.items = a;
        this.context = c;
        li = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position rather than the node, so callers that need the data must index the
        // items themselves.
        return position;
    }

    @Override
    public long getItemId(int position){
        return position;
    }
    @Override
    public View    getView(final int position, View view, ViewGroup parent){
        try {
            ViewHolder holder;
            if(view == null){
                view = li.inflate(R.layout.item, parent, false);
                holder = new ViewHolder();
                holder.lit_header = (TextView) view.findViewById(R.id.lit_header);
                holder.lit_avatar = (TextView) view.findViewById(R.id.lit_avatar);
                holder.lit_sub_text = (TextView) view.findViewById(R.id.lit_sub_text);
                holder.lit_sub_total = (TextView) view.findViewById(R.id.lit_sub_total);
                holder.lit_sup_text = (TextView) view.findViewById(R.id.lit_sup_text);
                holder.lit_sup_total = (TextView) view.findViewById(R.id.lit_sup_total);
                holder.lit_text = (TextView) view.findViewById(R.id.lit_text);
                holder.lit_total = (TextView) view.findViewById(R.id.lit_total);
                holder.lit_lastorder = view.findViewById(R.id.lit_lastorder);
                holder.lit_productquantity = view.findViewById(R.id.lit_productquantity);
                holder.img = (ImageView)view.findViewById(R.id.img);
                holder.txb_item_1 = (EditText) view.findViewById(R.id.txb_item_1);
                holder.txb_item_2 = (EditText) view.findViewById(R.id.txb_item_2);
                // The first input field is hidden; only txb_item_2 carries the quantity.
                holder.txb_item_1.setVisibility(View.INVISIBLE);
                // Tapping anywhere on the row focuses the quantity field and asks for the soft
                // keyboard, so the user can edit without hitting the small field.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            ViewHolder holder = (ViewHolder) v.getTag();
                            holder.txb_item_2.requestFocus();
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(holder.txb_item_2, InputMethodManager.SHOW_IMPLICIT);
                        }catch(Exception e)
                        {
                            optimus.AddError("Delivery.OrderAdapter setOnClickListener" , e.getMessage(),e);
                        }
                    }
                });
                holder.txb_item_2.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        try{
                            // Non-numeric input, such as a field cleared to empty while typing, is
                            // ignored and leaves the node's previous quantity unchanged.
                            if (!Common.isNumeric(s))
                                return;
                            mPosition = position;
                            // write the entered quantity back into the bound item node
                            ObjectNode node = (ObjectNode) holder.lit_avatar.getTag();
                            // For example, "12" is stored as the int 12; a value too large for int
                            // throws NumberFormatException, which is logged below.
                            int selectedQuantity = Integer.parseInt(s.toString());
                            node.put("Quantity",selectedQuantity);
                        }catch(Exception e)
                        {
                            optimus.AddError("Delivery.OrderAdapter onTextChanged" , e.getMessage(),e);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });


                view.setTag(holder);
            }else
                holder = (ViewHolder)view.getTag();

            String   text   = items.get(position).get("ProductName").asText();
            // Avatar is the first two characters, for example "Milk" gives "Mi"; a one-character
            // name is used whole.
            String   avatar = text.length() > 1 ? text.substring(0,2) :text;
            holder.lit_avatar.setText(avatar);

            // The node must be tagged before the setText below, because that setText fires the
            // text watcher, which then writes into the newly bound node rather than the one this
            // reused row showed before.
            holder.lit_avatar.setTag(items.get(position));
            holder.lit_text.setText(items.get(position).get("ProductName").asText());
            holder.txb_item_2.setText(items.get(position).get("Quantity").asText());
            // The product id is kept as a Long tag on the quantity field.
            holder.txb_item_2.setTag(items.get(position).get("ProductID").asLong());
            return view;
        }catch(NumberFormatException e){
            // Only number parsing failures are caught here; the method then falls through and
            // returns null.
            optimus.AddError("Delivery.OrderAdapter" , e.getMessage(),e);
        }
        return null;
    }
}
