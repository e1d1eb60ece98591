/*
 * Shows routes held in a Jackson ArrayNode as list rows with a name or date, a creation date, a
 * route id, a client count and a sync state avatar. getView follows the convertView pattern: a row
 * is inflated with a ViewHolder tag and click handler only when no view is given to recycle, and
 * each call then rebinds that holder from the node at the position. A tap adds a RouteViewFragment
 * for the holder's _id, with the owning fragment attached, to frameMain on the back stack.
 */
package ba.optimus.adapters;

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
import ba.optimus.fragments.routes.RouteViewFragment;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RoutesAdapter extends BaseAdapter {
    private Context mContext;
    private Fragment mFragment;
    private ArrayNode items;
    LayoutInflater mInflater;
    static SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("dd.MM.yyyy");
    static SimpleDateFormat gDateFormatDateItemTime = new SimpleDateFormat("HH:mm");

    public RoutesAdapter(Context context, ArrayNode items, Fragment fragment) {
        this.items = items;
        mContext = context;
        mFragment = fragment;
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Returns the index itself, so callers get the position and not the JSON node.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids change whenever items are reordered or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder viewHolder;
        try {
            if (convertView == null) {
                v = mInflater.inflate(R.layout.item_list_client, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.lit_header = (TextView) v.findViewById(R.id.lit_header);
                viewHolder.lit_avatar = (TextView) v.findViewById(R.id.lit_avatar);
                viewHolder.lit_sub_text = (TextView) v.findViewById(R.id.lit_sub_text);
                viewHolder.lit_sub_total = (TextView) v.findViewById(R.id.lit_sub_total);
                viewHolder.lit_sup_text = (TextView) v.findViewById(R.id.lit_sup_text);
                viewHolder.lit_sup_total = (TextView) v.findViewById(R.id.lit_sup_total);
                viewHolder.lit_text = (TextView) v.findViewById(R.id.lit_text);
                viewHolder.lit_total = (TextView) v.findViewById(R.id.lit_total);
                viewHolder.lit_lastorder = v.findViewById(R.id.lit_lastorder);
                viewHolder.lit_productquantity = v.findViewById(R.id.lit_productquantity);
                viewHolder.img = (ImageView) v.findViewById(R.id.img);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            RouteViewFragment routeViewFragment = RouteViewFragment.newInstance();
                            ViewHolder holder = (ViewHolder) v.getTag();
                            routeViewFragment._id = holder._id;
                            // The owning fragment is handed to the route view together with the
                            // row's _id.
                            routeViewFragment.fragment = mFragment;

                            ((AppCompatActivity) mContext).getSupportFragmentManager()
                                    .beginTransaction().add(R.id.frameMain, routeViewFragment, "routeViewFragment").addToBackStack(null).commit();

                        } catch (Exception ex) {
                            optimus.AddError("RoutesAdapter newView", ex.getMessage(), ex);
                        }
                    }
                });

                v.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) v.getTag();
            }
            JsonNode object = items.get(position);
            // Set first, so a row that fails to bind below still opens its own route.
            viewHolder._id = object.get("_id").asLong();

            String name;
            // type 1 shows the name field; any other type shows the date field formatted as
            // dd.MM.yyyy.
            if (object.get("type").asInt() == 1) {
                name = object.get("name").asText();
            } else {
                name = gDateFormatDataItem.format(Long.valueOf(object.get("date").asLong()));
            }
            viewHolder.Name = name;
            viewHolder.lit_text.setText(name.toUpperCase());
            viewHolder.lit_total.setText((gDateFormatDataItem.format(new Date(object.get("doe").asLong()))));
            viewHolder.lit_sup_text.setText(String.valueOf(object.get("route_id").asText()));
            // The client count is the size of the nodes array, e.g. four nodes gives the clients
            // label followed by ": 4", and the same count fills the avatar.
            viewHolder.lit_sub_text.setText(mContext.getString(R.string.clients)
                    + ": " + String.valueOf(object.get("nodes").size()));
            viewHolder.lit_sup_total.setText(mContext.getString(R.string.action_day).toUpperCase());

            viewHolder.lit_avatar.setText("" + object.get("nodes").size());

            // Order matters: pending is the default, sync 1 turns it to completed, and active 0 or
            // a negative route_id overrides both with aborted.
            viewHolder.lit_avatar.setBackgroundResource(R.drawable.transaction_pending);
            if (object.get("sync").asInt() == 1)
                viewHolder.lit_avatar.setBackgroundResource(R.drawable.transaction_completed);
            if (object.get("active").asInt() == 0)
                viewHolder.lit_avatar.setBackgroundResource(R.drawable.transaction_aborted);
            if (object.get("route_id").asLong() < 0)
                viewHolder.lit_avatar.setBackgroundResource(R.drawable.transaction_aborted);

        } catch (Exception ex) {
            optimus.AddError("RoutesAdapter", ex.getMessage(), ex);
            // On failure the row is returned as far as it was bound, or an empty View if inflation
            // itself failed, so the list never gets null.
            return v != null ? v : new View(mContext);
        }
        return v;
    }
}
