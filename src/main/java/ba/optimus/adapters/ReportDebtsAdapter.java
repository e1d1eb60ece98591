/*
 * Lists debt entries from a JSON array in the shared row layout, one array element per row. Each
 * row shows the entry's name, order number and total, plus a colored badge with the number of days
 * since the payment date. getView builds and tags a ViewHolder only for new views and reuses it on
 * recycled ones, then fills it from the element at that position. A row that fails to parse is
 * blanked instead of shown.
 */
package ba.optimus.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ba.optimus.R;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;

public class ReportDebtsAdapter extends BaseAdapter {
    private LayoutInflater li;
    private Context context;
    /**
     * Read by index in getView, so it must be an array node; its size is the row count.
     */
    private JsonNode items;

    public ReportDebtsAdapter(Context context, JsonNode items) {
        this.items = items;
        this.context = context;
        this.li = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position rather than the element; callers needing data read items directly.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        try {
            ViewHolder holder;
            if (convertView == null) {
                v = li.inflate(R.layout.layout_rows, parent, false);
                holder = new ViewHolder();
                holder.lit_header = v.findViewById(R.id.lit_header);
                holder.lit_avatar = v.findViewById(R.id.lit_avatar);
                holder.lit_sub_text = v.findViewById(R.id.lit_sub_text);
                holder.lit_sub_total = v.findViewById(R.id.lit_sub_total);
                holder.lit_sup_text = v.findViewById(R.id.lit_sup_text);
                holder.lit_sup_total = v.findViewById(R.id.lit_sup_total);
                holder.lit_text = v.findViewById(R.id.lit_text);
                holder.lit_total = v.findViewById(R.id.lit_total);
                TextView lit_salesdeliveryplace = v.findViewById(R.id.lit_salesdeliveryplace);
                holder.lit_lastorder = v.findViewById(R.id.lit_lastorder);
                holder.lit_productquantity = v.findViewById(R.id.lit_productquantity);
                holder.img = v.findViewById(R.id.img);
                v.setTag(holder);
            } else
                holder = (ViewHolder) v.getTag();


            // Days since the payment date (negative while it is still ahead)
            int lastorder = (int) ((System.currentTimeMillis() - Long.parseLong(items.get(position).get("PaymentDate").toString())) / 86400000);
            // Zero or more days past is red, and zero to seven days ahead is red-orange. Anything
            // further ahead stays green, e.g. -7 gives #E54128 and -8 gives green.
            String lastordercolor = "#27ae60"; // green
            if (lastorder >= 0) lastordercolor = "#c0392b"; // red
            else if (lastorder < 0 && lastorder >= -7) lastordercolor = "#E54128";

            // Only a Special flag that reads true overrides the color: orange when due or past,
            // blue while ahead.
            if (items.get(position).has("Special") && items.get(position).get("Special").asBoolean())
                lastordercolor = (lastorder >= 0) ? "#d35400" : "#2980b9"; // orange : blue
            // Made visible on every bind because the failure path below hides it on a recycled
            // view.
            v.findViewById(R.id.lit_detailssection).setVisibility(View.VISIBLE);
            String lit_avatartext = items.get(position).get("Name").asText();
            holder.lit_sub_text.setText(items.get(position).get("OrderNumber").asText());
            holder.lit_text.setText(lit_avatartext);
            // The total is shown as text prefixed with "x ".
            holder.lit_productquantity.setText("x " + items.get(position).get("Total").asText());

            holder.lit_lastorder.setText(Integer.toString(lastorder));
            holder.lit_lastorder.setBackgroundColor(Color.parseColor(lastordercolor));
            holder.lit_lastorder.setTextColor(Color.WHITE);
            // Padding values are in pixels.
            holder.lit_lastorder.setPadding(5, 1, 5, 1);

            String lit_avatartext2 = lit_avatartext;
            // The avatar shows the first two characters of the name; a one-character name is kept
            // as is.
            if (lit_avatartext2.length() > 1) lit_avatartext2 = lit_avatartext2.substring(0, 2);
            holder.lit_avatar.setText(lit_avatartext2);

            return v;
        } catch (NumberFormatException ex) {
            optimus.AddError("ReportDebtsAdapter", ex.getMessage(), ex);
            // The row is returned blank, so a recycled view does not show another row's debt.
            ViewHolder failed = (ViewHolder) v.getTag();
            failed.lit_text.setText("");
            failed.lit_sub_text.setText("");
            failed.lit_avatar.setText("");
            v.findViewById(R.id.lit_detailssection).setVisibility(View.GONE);
        }
        return v;
    }
}
