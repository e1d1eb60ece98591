/*
 * Lists orders from a JSON array as rows showing the client, order number, delivery place, creator
 * and total, with the avatar colour taken from the order status. getView reuses rows through a
 * ViewHolder stored as the tag and rewrites its ids on each bind. Tapping a row opens
 * OrderViewFragment with that row's _id as its argument. The creator's name is looked up in the
 * current user's shared OPTIMUS-USERS list. swapItems replaces the whole array and asks the list
 * to bind again.
 */
package ba.optimus.adapters.orders.approvement;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.fragments.orders.approvement.OrderViewFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;

import java.text.SimpleDateFormat;

public class OrderAdapter extends BaseAdapter {

    SimpleDateFormat sdf_short = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    /**
     * Any JsonNode with size and indexed get works here. Each element needs client_name, order_id,
     * _id, order_status, delivery_place_name, user_id and total.
     */
    private JsonNode items;
    private LayoutInflater li;
    private Context mContext;

    public OrderAdapter(Context context, JsonNode items, Fragment fragment) {
        this.items = items;
        mContext = context;
        li = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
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
        try {
            ViewHolder holder;
            // New rows get their holder and click listener once, and recycled rows reuse both.
            if (convertView == null) {
                convertView = li.inflate(R.layout.item_list_row, parent, false);

                holder = new ViewHolder();
                holder.lit_header = ((TextView) convertView.findViewById(R.id.lit_header));
                holder.lit_avatar = ((TextView) convertView.findViewById(R.id.lit_avatar));
                holder.lit_sub_text = ((TextView) convertView.findViewById(R.id.lit_sub_text));
                holder.lit_sub_total = ((TextView) convertView.findViewById(R.id.lit_sub_total));
                holder.lit_sup_text = ((TextView) convertView.findViewById(R.id.lit_sup_text));
                holder.lit_sup_total = ((TextView) convertView.findViewById(R.id.lit_sup_total));
                holder.lit_text = ((TextView) convertView.findViewById(R.id.lit_text));
                holder.lit_total = ((TextView) convertView.findViewById(R.id.lit_total));

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {

                            // The holder read at click time carries the _id of the order last
                            // bound to this row.
                            ViewHolder holder = (ViewHolder) view.getTag();

                            Fragment orderViewFragment = new OrderViewFragment();

                            // The fragment receives the order through the _id argument. It is
                            // added over the start container and placed on the back stack so Back
                            // closes it.
                            Bundle args = new Bundle();
                            args.putLong("_id", holder._id);
                            orderViewFragment.setArguments(args);

                            ((AppCompatActivity) mContext).getSupportFragmentManager()
                                    .beginTransaction()
                                    .add(R.id.start_fragments_container, orderViewFragment, "orderViewFragment")
                                    .addToBackStack(null)
                                    .commit();
                        } catch (Exception ex) {
                            optimus.AddError("OrderAdapter", ex.getMessage(), ex);
                        }
                    }
                });

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String avatar = "";
            // A missing client_name makes this line throw, which sends getView to the catch block.
            String client_name = items.get(position).get("client_name").asText();

            holder.lit_text.setText(client_name.toUpperCase());
            holder.lit_text.setTag(items.get(position).get("order_id").asLong());
            // _id, order_id and status are rewritten on each bind, because a recycled holder still
            // carries the previous order's values.
            holder._id = items.get(position).get("_id").asLong();
            holder.ID = items.get(position).get("order_id").asLong();
            holder.SecondID = items.get(position).get("order_status").asLong();
            // Status 5 gives a green avatar, 4 gives yellow, and any other value gives red.
            if (items.get(position).get("order_status").asInt() == 5) {
                holder.lit_avatar.setBackgroundResource(R.drawable.avatar_green);
            } else if (items.get(position).get("order_status").asInt() == 4) {
                holder.lit_avatar.setBackgroundResource(R.drawable.avatar_yellow);
            } else {
                holder.lit_avatar.setBackgroundResource(R.drawable.avatar_red);
            }

            // The avatar is the first two characters of the client name: Acme gives Ac, a
            // one-letter name is used whole, and an empty name stays empty.
            if (client_name.length() > 1)
                avatar = client_name.substring(0, 2);
            else avatar = client_name;

            holder.lit_avatar.setText(avatar);
            holder.lit_avatar.setTag(position);

            holder.lit_sup_text.setText(items.get(position).get("order_id").asText());
            holder.lit_sub_text.setText(items.get(position).get("delivery_place_name").asText());

            // shows the name of the user who created the order
            holder.lit_sup_total.setText("");
            // Both shared and its OPTIMUS-USERS entry may be absent, and in that case the creator
            // cell stays empty.
            if (optimus.getUser_2().data.get("shared") != null && optimus.getUser_2().data.get("shared").get("OPTIMUS-USERS") != null) {
                for (JsonNode item : optimus.getUser_2().data.get("shared").get("OPTIMUS-USERS")) {
                    // The first user whose id matches the order's user_id is used. If none
                    // matches, the cell stays blank.
                    if (items.get(position).get("user_id").asLong() == item.get("id").asLong()) {
                        holder.lit_sup_total.setText(item.get("name").asText());
                        break;
                    }
                }
            }

            // The total is read as a double and formatted by Common.GenerateFormat.
            holder.lit_total.setText(Common.GenerateFormat(items.get(position).get("total").asDouble()));

            return convertView;
        } catch (Exception ex) {
            optimus.AddError("OrderAdapter", ex.getMessage(), ex);
            // On any exception the error is logged and null is returned in place of a row.
            return null;
        }
    }

    public void swapItems(JsonNode orders) {
        try {
            items = orders;
            // notifyDataSetChanged makes the list call getCount and getView again against the new
            // array.
            this.notifyDataSetChanged();
        } catch (Exception ex) {
            optimus.AddError("OrderAdapter swapItems", ex.getMessage(), ex);
        }
    }
}
