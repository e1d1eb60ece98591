/*
 * Shows a JSON array of notifications as rows of the four-line layout and, when a row is tapped,
 * opens that row's url in a LinkFragment. getView creates or reuses a row, keeping its views in a
 * ViewHolder stored as the row's tag, then fills it from the element at that position. The click
 * listener is attached once per created row and finds the current element through the position
 * written into the holder on each bind, so a recycled row opens the url of what it shows now.
 * Errors in binding or clicking are logged through optimus.AddError rather than thrown.
 */
package ba.optimus.adapters.notifications;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.fragments.start.StartFragment;
import ba.optimus.fragments.web.LinkFragment;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.text.SimpleDateFormat;
import java.util.List;

public class NotificationsAdapter extends BaseAdapter {
    SimpleDateFormat tf = new SimpleDateFormat("HH:mm");
    SimpleDateFormat dt = new SimpleDateFormat("dd.MM.yyyy");
    SimpleDateFormat dtf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    ObjectMapper mapper = new ObjectMapper();
    /**
     * Backing array. Each element is read by key (color, icon, sup_text, text, sub_text,
     * sup_total, total, url), and getCount is its size.
     */
    private ArrayNode items;
    private LayoutInflater mInflater;
    private Context mContext;

    public NotificationsAdapter(Context context, ArrayNode items) {
        this.items = items;
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return items.size();
    }

    /**
     * Returns the index itself, not the JSON element, so callers that need the data read items
     * directly.
     */
    public Object getItem(int i) {
        return i;
    }

    public long getItemId(int i) {
        return i;
    }

    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        try {
            ViewHolder holder;
            // A null convertView means there is no row to recycle, so a new row is inflated and
            // its holder and click listener are set up once here.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.row_four_line, viewGroup, false);

                holder = new ViewHolder();
                holder.lit_header = (TextView) convertView.findViewById(R.id.lit_header);
                holder.lit_sub_text = (TextView) convertView.findViewById(R.id.lit_sub_text);

                holder.lit_total = (TextView) convertView.findViewById(R.id.lit_total);
                holder.lit_sup_total = (TextView) convertView.findViewById(R.id.lit_sup_total);
                holder.lit_sup_text = (TextView) convertView.findViewById(R.id.lit_sup_text);
                holder.lit_text = (TextView) convertView.findViewById(R.id.lit_text);
                holder.lit_avatar = (TextView) convertView.findViewById(R.id.lit_avatar);

                // Sub text is kept to a single line and cut with an ellipsis at the end.
                holder.lit_sub_text.setSingleLine(true);
                holder.lit_sub_text.setEllipsize(TextUtils.TruncateAt.END);
                holder.img = (ImageView) convertView.findViewById(R.id.img);
                // The image is hidden because these rows show only text.
                holder.img.setVisibility(View.GONE);

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            // The holder is read from the clicked view at click time, so
                            // holder.position reflects the latest bind, not the position when the
                            // listener was created.
                            ViewHolder holder = (ViewHolder) v.getTag();
                            String js_url = items.get(holder.position).get("url").asText();

                            LinkFragment partnersFragment = LinkFragment.newInstance();
                            partnersFragment.url = js_url;
                            partnersFragment.should_load_on_start = true;

                            // The context must be an AppCompatActivity, otherwise the cast throws
                            // and the click is only logged.
                            List<Fragment> fl = ((AppCompatActivity) mContext).getSupportFragmentManager().getFragments();

                            for (Fragment fragment : fl)
                                if (!(fragment instanceof StartFragment)) {
                                    ((AppCompatActivity) mContext).getSupportFragmentManager()
                                            .beginTransaction().remove(fragment);
                                }

                            ((AppCompatActivity) mContext).getSupportFragmentManager().popBackStackImmediate();

                            ((AppCompatActivity) mContext).getSupportFragmentManager()
                                    .beginTransaction().add(R.id.start_fragments_container, partnersFragment, "LINK")
                                    .addToBackStack(null).commit();

                        } catch (Exception ex) {
                            optimus.AddError("NotificationsAdapter Item click", ex.getMessage(), ex);
                        }
                    }
                });
                // Stored after the listener is set, because the listener reads it back through
                // getTag on each click.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Texts are cleared first so that if a later line throws, for example on a missing key
            // or a bad color, a recycled row does not keep the previous element's values.
            holder.lit_avatar.setText("");
            holder.lit_text.setText("");
            holder.lit_sup_text.setText("");
            holder.lit_sub_text.setText("");
            holder.lit_sup_total.setText("");
            holder.lit_total.setText("");
            // Updated on every bind, new or recycled, for use by the click listener.
            holder.position = position;

            // Color.parseColor expects a string such as #RRGGBB. An unparsable value throws, and
            // the catch below leaves the rest of the row empty.
            holder.lit_avatar.setTextColor(Color.parseColor(items.get(position).get("color").asText()));
            holder.lit_avatar.setText(items.get(position).get("icon").asText());
            holder.lit_sup_text.setText(items.get(position).get("sup_text").asText());
            holder.lit_text.setText(items.get(position).get("text").asText());
            holder.lit_sub_text.setText(items.get(position).get("sub_text").asText());
            holder.lit_sup_total.setText(items.get(position).get("sup_total").asText());
            holder.lit_total.setText(items.get(position).get("total").asText());

        } catch (Exception ex) {
            optimus.AddError("NotificationsAdapter getView", ex.getMessage(), ex);
        }
        // convertView is returned even after an error, so the list still gets a row that may be
        // only partly filled.
        return convertView;
    }
}
