/*
 * Shows a read-only list of delivered product lines from a JSON array. Each row shows the product
 * name, a two-letter avatar and the quantity as "x <n>". Rows are reused through a ViewHolder
 * stored as the view's tag, and no listeners are attached.
 */
package ba.optimus.adapters.Products.delivery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;

public class OrderDeliveredAdapter  extends BaseAdapter {
    private Context context;
    /**
     * JSON array of product nodes; each must have "ProductName" and "Quantity".
     */
    private JsonNode items;
    private LayoutInflater li;

    public OrderDeliveredAdapter(Context c, JsonNode a, Fragment f){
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
        // Returns the position rather than the node.
        return position;
    }

    @Override
    public long getItemId(int position){
        return position;
    }
    @Override
    public View    getView(int position, View view, ViewGroup parent){
        try {
            ViewHolder holder;
            // A new row is inflated only when no reusable view is passed in; otherwise the cached
            // holder avoids repeated findViewById lookups.
            if(view == null){
                view =  li.inflate(R.layout.delivered_item, parent, false);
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
                view.setTag(holder);
            }else
                holder = (ViewHolder)view.getTag();
            String   text   = items.get(position).get("ProductName").asText();
            // For example, "Bread" gives "Br"; a one-character name is used whole.
            String   avatar = text.length() > 1 ? text.substring(0,2) :text;
            holder.lit_avatar.setText(avatar);

            holder.lit_text.setText(items.get(position).get("ProductName").asText());
            // Quantity is shown as text after "x ", for example 3 becomes "x 3".
            holder.lit_total.setText("x "+items.get(position).get("Quantity").asText());

            return view;
        }catch(Exception e){
            // Any failure while binding is logged, and the method returns null.
            optimus.AddError("Delivery.OrderDeliveredAdapter" , e.getMessage(),e);
        }
        return null;
    }
}
