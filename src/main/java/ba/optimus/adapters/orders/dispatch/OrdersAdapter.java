/*
 * Lists dispatch orders from a JSON array, one row per element, showing client name, order id,
 * user name and a two-letter avatar. A host header is shown at the top of a run of consecutive
 * rows with the same host_id. Each bind stores the element's JSON node on the avatar view. A tap
 * reads that node back and opens it in an OrderProductsFragment dialog.
 */
package ba.optimus.adapters.orders.dispatch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.fragments.products.dispatch.OrderProductsFragment;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class OrdersAdapter extends BaseAdapter {
    private LayoutInflater li;
    private Context context;
    private Fragment fragment;
    /**
     * JSON array whose elements are objects with ClientName, OrderID, UserName, host_id and
     * host_name; rows are bound by index into it.
     */
    private JsonNode items;
    private Long mRouteID;
    /**
     * Scratch value for one getView call: the previous row's host id, or null for the first row.
     */
    private String prevHost;

    public OrdersAdapter(Context context, JsonNode items, Fragment fragment,Long RouteID) {
        this.items = items;
        this.context = context;
        this.fragment = fragment;
        this.mRouteID=RouteID;
        li = LayoutInflater.from(context);
    }

    public int getCount() {
        return items.size();
    }

    /**
     * Returns the position, not the order; the order's JSON node is kept as the avatar view's tag.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            ViewHolder holder;
            if (convertView == null) {
                convertView = li.inflate(R.layout.listview_item_orders, parent, false);
                holder = new ViewHolder();
                holder.lit_header = convertView.findViewById(R.id.lit_header);
                holder.lit_avatar = convertView.findViewById(R.id.lit_avatar);
                holder.lit_sub_text = convertView.findViewById(R.id.lit_sub_text);
                holder.lit_sub_total = convertView.findViewById(R.id.lit_sub_total);
                holder.lit_sup_text = convertView.findViewById(R.id.lit_sup_text);
                holder.lit_sup_total = convertView.findViewById(R.id.lit_sup_total);
                holder.lit_text = convertView.findViewById(R.id.lit_text);
                holder.lit_total = convertView.findViewById(R.id.lit_total);
                holder.lit_lastorder = convertView.findViewById(R.id.lit_lastorder);
                holder.lit_productquantity = convertView.findViewById(R.id.lit_productquantity);
                holder.img = convertView.findViewById(R.id.img);

                // Attached once per inflated view; the holder is read from the view's tag at click
                // time, so a recycled view opens the order it shows now.
                convertView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        try {
                            OrderProductsFragment dialog = OrderProductsFragment.newInstance();
                            dialog.fragment = fragment;
                            Long _id=mRouteID;
                            ViewHolder holder = (ViewHolder) view.getTag();
                            // The avatar tag set during bind carries the whole order object to the
                            // dialog; the cast requires each array element to be a JSON object.
                            dialog.objectNode = (ObjectNode) holder.lit_avatar.getTag();
                            dialog.show(((AppCompatActivity) context).getSupportFragmentManager(), "orderProductsFragment");
                        } catch (Exception ex) {
                            optimus.AddError("Dispatch.OrdersAdapter OnClickListener", ex.getMessage(), ex);
                        }
                    }
                });

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String name;
            // A missing ClientName key gives an empty name, and with it an empty avatar.
            if(items.get(position).get("ClientName")==null){
                name="";
            }
            else {
                name = items.get(position).get("ClientName").asText();
            }
            holder.lit_text.setText(name);
            holder.lit_sup_text.setText(items.get(position).get("OrderID")==null? "":items.get(position).get("OrderID").asText());
            holder.lit_sub_text.setText(items.get(position).get("UserName")==null? "":items.get(position).get("UserName").asText());
            holder.lit_avatar.setTag(items.get(position));
            String avatar = name;
            // Avatar is the first two characters, e.g. "Market" gives "Ma"; names of zero or one
            // character are shown whole.
            if (name.length() > 1) {
                avatar = avatar.substring(0, 2);
            }
            holder.lit_avatar.setText(avatar);
            // show the host header only where the host changes from the previous row
            if(position>0){
                // host_id and host_name must be present on every element, though they may be JSON
                // null, which is read as an empty string; a missing key throws, and the catch
                // leaves the header as the recycled view had it.
                prevHost = items.get(position-1).get("host_id").isNull() ? "" : items.get(position-1).get("host_id").asText();
            }
            else{
                // The first row always shows its header.
                prevHost = null;
            }

            // For host ids A, A, B, rows 0 and 2 show a header and row 1 hides it.
            if(prevHost!=null && prevHost.equals( items.get(position).get("host_id").isNull() ? "" : items.get(position).get("host_id").asText())){
                holder.lit_header.setVisibility(View.GONE);
            }
            else{
                holder.lit_header.setVisibility(View.VISIBLE);
                holder.lit_header.setText( items.get(position).get("host_name").isNull() ? "" : items.get(position).get("host_name").asText());
            }

            holder.lit_text.setTag(position);

        } catch (Exception ex) {
            // Errors are logged and the view is returned with whatever was bound before the
            // failure.
            optimus.AddError("Dispatch.OrdersAdapter", ex.getMessage(), ex);

        }
        return convertView;
    }
}
