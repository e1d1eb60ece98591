/*
 * Fills a list with read-only rows, one per element of a Jackson JSON array, each showing the
 * product name, its code and the quantity prefixed with "x ". getView inflates cards_two_line_text
 * only for new views and caches the child views in a ViewHolder kept in the view's tag. Each bind
 * then fills those views from the element at the row position. Any failure while binding is logged
 * through optimus.AddError, and the row is still returned.
 */
package ba.optimus.adapters.Products.dispatch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;

public class OrderProductsAdapter extends BaseAdapter {
    private Context context;
    private JsonNode items;

    private LayoutInflater li;

    public OrderProductsAdapter(Context context, JsonNode items, Fragment fragment) {

        this.items = items;
        this.context = context;
        li = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // The row count is the number of elements in the JSON array; Jackson's size() gives 0 for
        // a node that is not a container.
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // The position itself is returned, not the JSON element; the element is reachable through
        // the avatar view's tag set in getView.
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

            // Only a fresh view is inflated and wired. A recycled view reuses the holder stored in
            // its tag, so findViewById runs once per view.
            if (convertView == null) {
                convertView = li.inflate(R.layout.cards_two_line_text, parent, false);

                vh = new ViewHolder();

                vh.lit_header = (TextView) convertView.findViewById(R.id.lit_header);
                vh.lit_avatar = (TextView) convertView.findViewById(R.id.lit_avatar);
                vh.lit_sub_text = (TextView) convertView.findViewById(R.id.lit_sub_text);
                vh.lit_sub_total = (TextView) convertView.findViewById(R.id.lit_sub_total);
                vh.lit_sup_text = (TextView) convertView.findViewById(R.id.lit_sup_text);
                vh.lit_sup_total = (TextView) convertView.findViewById(R.id.lit_sup_total);
                vh.lit_text = (TextView) convertView.findViewById(R.id.lit_text);
                vh.lit_total = (TextView) convertView.findViewById(R.id.lit_total);
                vh.img = (ImageView) convertView.findViewById(R.id.img);

                convertView.setTag(vh);

            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            String prod_name = items.get(position).get("ProductName").asText();

            vh.lit_text.setText(prod_name);
            vh.lit_sup_text.setText(items.get(position).get("Code").asText());
            // Quantity is read as a double and passed through Common.GenerateFormat before the "x
            // " prefix is added.
            vh.lit_total.setText("x " + Common.GenerateFormat(items.get(position).get("Quantity").asDouble()));

            // Avatar shows the first two letters of the product name
            s = prod_name;
            // A name of zero or one character is shown whole, because substring(0, 2) would throw
            // on it.
            if (s.length() > 1) {
                s = s.substring(0, 2);
            }

            vh.lit_avatar.setText(s);
            // The whole JSON element is attached to the avatar, so the row's data can be reached
            // from the view.
            vh.lit_avatar.setTag(items.get(position));

        } catch (Exception ex) {
            // A failure, such as a missing field making get(...) return null, is logged, and the
            // row is returned as far as it was filled.
            optimus.AddError("Dispatch.OrderProductsAdapter", ex.getMessage(), ex);
        }

        return convertView;
    }

}
