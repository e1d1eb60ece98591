/*
 * Lists inventory log items from a JSON array in the lit_inventory row layout. Each row shows the
 * upper-cased item name, a two-letter avatar, and the item value and total formatted by
 * Common.GenerateFormat. Rows are recycled through a ViewHolder tag, and no click handling is
 * attached.
 */
package ba.optimus.adapters;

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

public class InventoryLogAdapter extends BaseAdapter{

	private Context              context;
	private LayoutInflater		 li;
	/**
	 * Array of objects; getView reads item_name, item_id, item_value and item_total from each one.
	 */
	private JsonNode 			 items;
	
	public InventoryLogAdapter(Context context, JsonNode items, Fragment fragment) {
		this.context = context;
		this.items = items;
		this.li=LayoutInflater.from(context);
	}

	public int getCount() {
		return items.size();
	}

	/**
	 * Returns the position rather than the element; getItemId does the same.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}
 
	/**
	 * Inflates only when no view is recycled and rebinds the text on every call. Errors are
	 * logged, and null is returned.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = li.inflate(R.layout.lit_inventory, parent, false);
				viewHolder          = new ViewHolder();
				
				viewHolder.lit_header        = (TextView)      convertView.findViewById(R.id.lit_header);
				viewHolder.lit_avatar        = (TextView)      convertView.findViewById(R.id.lit_avatar);
				viewHolder.lit_sub_text      = (TextView)      convertView.findViewById(R.id.lit_sub_text);
				viewHolder.lit_sub_total     = (TextView)      convertView.findViewById(R.id.lit_sub_total);
				viewHolder.lit_sup_text      = (TextView)      convertView.findViewById(R.id.lit_sup_text);
				viewHolder.lit_sup_total     = (TextView)      convertView.findViewById(R.id.lit_sup_total);
				viewHolder.lit_text          = (TextView)      convertView.findViewById(R.id.lit_text);
				viewHolder.lit_total         = (TextView)      convertView.findViewById(R.id.lit_total);
				viewHolder.lit_lastorder     = (TextView)      convertView.findViewById(R.id.lit_lastorder);
				viewHolder.lit_productquantity = (TextView)      convertView.findViewById(R.id.lit_productquantity);
				viewHolder.img          	 = (ImageView)     convertView.findViewById(R.id.lit_img);

                 
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			String name = items.get(position).get("item_name").asText();
			viewHolder.lit_text.setText(name.toUpperCase());
			// Stores item_id in its text form, not as a number.
			viewHolder.lit_text.setTag(items.get(position).get("item_id").asText());
			// The avatar takes the first two characters in their original case; a name shorter
			// than two characters is used whole.
			if (name.length() > 1)
				name = name.substring(0, 2);
			viewHolder.lit_avatar.setText(name);
			
			// Both amounts go through asDouble before formatting, so the fields may hold numbers
			// or numeric text.
			viewHolder.lit_total.setText(Common.GenerateFormat(items.get(position).get("item_value").asDouble()));
			viewHolder.lit_sub_total.setText(Common.GenerateFormat(items.get(position).get("item_total").asDouble()));

			return convertView;
		} catch (Exception ex) {
			optimus.AddError("InventoryLogAdapter", ex.getMessage(), ex);
			return null;
		}
	}
 
}
