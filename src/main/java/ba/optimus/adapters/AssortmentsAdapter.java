/*
 * Lists assortment entries from a JSON array in which each element carries the fields c0 to c3,
 * and tapping an entry opens a product dialog for it. getView reuses a recycled row when one is
 * given; otherwise it inflates a new row and attaches its click handler. It then binds the element
 * at the given position on every call. Binding stores c0 on the row's ViewHolder, and the click
 * handler reads it back to build the product the dialog shows.
 */
package ba.optimus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ba.optimus.R;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;
import ba.optimus.helpers.products.normal.DialogProduct;
import ba.optimus.interfaces.callBackFunction;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class AssortmentsAdapter extends BaseAdapter {
    private LayoutInflater li;
    private JsonNode items;
    private Context mContext;

    /**
     * items must be a JSON array: its size is the row count, and each position indexes one
     * element.
     */
    public AssortmentsAdapter(Context context, JsonNode items) {
        this.items = items;
        mContext = context;
        li = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Returns the position boxed as an Integer rather than the JSON element, and getItemId returns
     * the same number.
     */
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
        try {
            ViewHolder holder;
            View view;

            // A new row is built only when there is no view to recycle. The click listener is
            // attached once here and stays with the view through reuse.
            if (convertView == null) {
                view = li.inflate(R.layout.item_list_row, parent, false);

                holder = new ViewHolder();

                holder.lit_header = (TextView) view.findViewById(R.id.lit_header);
                holder.lit_avatar = (TextView) view.findViewById(R.id.itemIcon);
                holder.lit_sub_text = (TextView) view.findViewById(R.id.lit_sub_text);
                holder.lit_sub_total = (TextView) view.findViewById(R.id.lit_sub_total);
                holder.lit_sup_text = (TextView) view.findViewById(R.id.lit_sup_text);
                holder.lit_sup_total = (TextView) view.findViewById(R.id.lit_sup_total);
                holder.lit_text = (TextView) view.findViewById(R.id.lit_text);
                holder.lit_total = (TextView) view.findViewById(R.id.lit_total);
                TextView extraText = (TextView) view.findViewById(R.id.lit_extra_text);
                holder.lit_lastorder = (TextView) view.findViewById(R.id.lit_lastorder);
                holder.lit_productquantity = (TextView) view.findViewById(R.id.lit_productquantity);
                holder.img = (ImageView) view.findViewById(R.id.img);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {

                            ViewHolder holder = (ViewHolder) view.getTag();
                            // The product starts with ProductID taken from c0, zero price,
                            // discount and quantity, an empty note and custom set to false.
                            ObjectNode jProduct = JsonNodeFactory.instance.objectNode();
                            jProduct.put("ProductID", holder.ID);
                            jProduct.put("Price_WS", 0.0);
                            jProduct.put("UserDiscountPercentage", 0.0);
                            jProduct.put("Quantity", 0.0);
                            jProduct.put("custom", false);
                            jProduct.put("Note", "");

                            (new DialogProduct())
                                    .showDialog(mContext, jProduct, new callBackFunction() {
                                        @Override
                                        public void reload() {

                                        }
                                    });
                        } catch (Exception e) {
                            optimus.AddError("AssortmentsAdapter Item click", e.getMessage(), e);
                        }
                    }
                });

                view.setTag(holder);
            }
            else {
                view = convertView;
                // A recycled view brings its holder in the tag, so the binding below only updates
                // texts, colour and ID.
                holder = (ViewHolder) view.getTag();
            }

            // A c3 of 0 or below gets one background and anything above 0 gets the other. A
            // missing field reads as 0 or empty text, so a missing c3 gets the first background.
            if (items.get(position).path("c3").asDouble() <= 0) {
                holder.lit_avatar.setBackgroundResource(R.drawable.avatar_bg_green);
            }
            else {
                holder.lit_avatar.setBackgroundResource(R.drawable.avatar_bg_red);
            }

            String productName = items.get(position).path("c1").asText();
            holder.lit_text.setText(productName);
            // c3 is shown as plain text, and c2 is shown after an "x " prefix, so a c2 of 4 shows
            // "x 4".
            holder.lit_sup_total.setText(items.get(position).path("c3").asText());
            holder.lit_total.setText("x " + items.get(position).path("c2").asText());

            // The avatar shows the first two characters of c1, or the whole text when it is
            // shorter.
            if (productName.length() > 1)
                productName = productName.substring(0, 2);

            holder.lit_avatar.setText(productName);

            // ID is set on every bind, not only when the row is created, so a recycled row's click
            // opens the product at its current position.
            holder.ID = items.get(position).path("c0").asLong();

            return view;
        }
        catch(Exception e){
            // Any failure is logged, and null is returned in place of a row view.
            optimus.AddError("AssortmentsAdapter",e.getMessage(),e);
            return null;
        }
    }
}
