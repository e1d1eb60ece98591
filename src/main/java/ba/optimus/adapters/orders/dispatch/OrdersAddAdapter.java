/*
 * Lists orders with a check box per row, for choosing which orders to add. A tap on the row opens
 * a ProductsFragment with that order's Items JSON, its position and the route id. Toggling the box
 * writes "checked" into OrdersAddFragment's nodes at the same position. Each bind restores the box
 * from the element's own "checked" field. Each listener finds its current row through a position
 * kept as lit_text's tag.
 */
package ba.optimus.adapters.orders.dispatch;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.fragments.orders.dispatch.OrdersAddFragment;
import ba.optimus.fragments.products.dispatch.ProductsFragment;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class OrdersAddAdapter extends BaseAdapter {
    private LayoutInflater li;
    private Context context;
    private Fragment fragment;
    private JsonNode items;
    private Long mRouteID;

    public OrdersAddAdapter(Context context,JsonNode items,Fragment fragment,Long RouteID){
        this.items=items;
        this.context=context;
        li=LayoutInflater.from(context);
        this.fragment=fragment;
        this.mRouteID=RouteID;
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public int getCount() {
        return items.size();
    }

    public View getView(int position,View convertView,ViewGroup parent){
        try {
            ViewHolder holder;
            if (convertView == null) {
                convertView = li.inflate(R.layout.listview_item_orders_add, parent, false);
                holder = new ViewHolder();
                holder.lit_avatar = convertView.findViewById(R.id.lit_avatar);
                holder.lit_header = convertView.findViewById(R.id.lit_header);
                holder.lit_sub_text = convertView.findViewById(R.id.lit_sub_text);
                holder.lit_sup_text = convertView.findViewById(R.id.lit_sup_text);
                holder.lit_text = convertView.findViewById(R.id.lit_text);
                holder.img = convertView.findViewById(R.id.img);

                convertView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        ProductsFragment dialog = ProductsFragment.newInstance();
                        dialog.fragment = fragment;
                        Bundle bundle = new Bundle();
                        // The holder captured here belongs to this view, and lit_text's tag is
                        // rewritten on every bind, so the position read at click time is the one
                        // the row shows now.
                        bundle.putString("items", items.get((Integer)holder.lit_text.getTag()).get("Items").toString());
                        bundle.putInt("position", (Integer)holder.lit_text.getTag());
                        bundle.putLong("route_id", mRouteID);
                        dialog.setArguments(bundle);
                        dialog.show(((AppCompatActivity) context).getSupportFragmentManager(), "productsFragment");
                    }
                });

                // Taps on the body toggle the box instead of opening products; the lookup starts
                // from ll_body, so the check box must sit inside it.
                convertView.findViewById(R.id.ll_body).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        CheckBox checkBox=view.findViewById(R.id.checkBox);
                        checkBox.toggle();
                    }
                });

                CheckBox checkBox = convertView.findViewById(R.id.checkBox);
                // Writes go to the fragment's nodes, not to items; the cast requires the fragment
                // to be an OrdersAddFragment.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        ((ObjectNode)((OrdersAddFragment)fragment).nodes.get((Integer)holder.lit_text.getTag())).put("checked",b);
                    }
                });

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // ClientName, OrderID and UserName must all be present, because a missing key throws a
            // NullPointerException, and only NumberFormatException is caught below.
            String name=items.get(position).get("ClientName").asText();
            holder.lit_text.setText(name);
            holder.lit_sup_text.setText(items.get(position).get("OrderID").asText());
            holder.lit_sub_text.setText(items.get(position).get("UserName").asText());
            String avatar = name;
            if (name.length() > 1) {
                avatar = avatar.substring(0, 2);
            }
            holder.lit_avatar.setText(avatar);
            // The position tag must be set before setChecked below, because setChecked fires the
            // change listener, which reads this tag; otherwise a recycled view would write its new
            // state into the node of the order it showed before.
            holder.lit_text.setTag(position);

            CheckBox checkBox = convertView.findViewById(R.id.checkBox);
            JsonNode checked = items.get(position).get("checked");
            // A missing or false "checked" field shows the box unchecked.
            checkBox.setChecked(checked != null && checked.asBoolean());
            return convertView;
        }
        catch(NumberFormatException ex){
            optimus.AddError("Dispatch.OrdersAdapter",ex.getMessage(),ex);
            // On this exception the adapter returns no view for the row.
            return null;
        }
    }




}
