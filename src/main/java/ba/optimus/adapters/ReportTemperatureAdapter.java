/*
 * Lists temperature readings from a JSON array, one row per element, showing when each reading was
 * taken and its value in degrees Celsius. getView inflates the shared row layout and tags a
 * ViewHolder only for new views, hiding the avatar there. Recycled views reuse the holder and only
 * get their two texts rewritten.
 */
package ba.optimus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ba.optimus.R;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;

import java.text.SimpleDateFormat;

public class ReportTemperatureAdapter extends BaseAdapter {
    private LayoutInflater li;
    private Context context;
    private JsonNode items;
    /**
     * One formatter per adapter; it formats in the device's default time zone.
     */
    SimpleDateFormat dtf = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    public ReportTemperatureAdapter(Context context, JsonNode items) {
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
        // Returns the position rather than the reading.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            View v = convertView;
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

                // Hidden once at creation, since views recycled from this list keep it hidden.
                holder.lit_avatar.setVisibility(View.GONE);

                v.setTag(holder);
            } else
                holder = (ViewHolder) v.getTag();

            // c0 is the UTC timestamp, c1 the measured temperature
            holder.lit_text.setText(dtf.format(items.get(position).get("c0").asLong()));
            holder.lit_total.setText(Common.GenerateFormat(items.get(position).get("c1").asDouble()) + " \u00B0C");

            return v;
        }
        catch (NumberFormatException ex) {
            optimus.AddError("ReportTemperatureAdapter", ex.getMessage(), ex);
        }
       return null;
    }

}
