/*
 * Lists inventory resources from a JSON array, one lit_inventory row per element, showing the
 * name, a two-letter avatar, the purchase totals and the description. Views are recycled through a
 * ViewHolder tag, and the click listener added at inflation reads that tag when tapped. A tap
 * pushes an InventoryViewFragment into R.id.container on the back stack. The fragment receives the
 * resource id and the row's whole JSON object as a string.
 */
package ba.optimus.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.fragments.inventory.InventoryViewFragment;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;

public class InventoryAdapter extends BaseAdapter{

	private Context              context;
	private LayoutInflater		 li;
	/**
	 * Array of resource objects. getView reads resource_name, resource_id,
	 * resource_total_purchased, resource_total_purchased_value, resource_total_write_off and
	 * resource_description from each one.
	 */
	private JsonNode 			 items;
	
	public InventoryAdapter(Context context, JsonNode items, Fragment fragment) {
		this.context = context;
		this.items = items;
		this.li=LayoutInflater.from(context);
	}

	public int getCount() {
		return items.size();
	}

	/**
	 * Returns the position, not the JSON element; getItemId does the same.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}
 
	/**
	 * Inflates and wires a row only when none is recycled, then rebinds every field. Exceptions
	 * are logged, and null is returned.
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

                convertView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Each click creates a new fragment and adds it over the container on the
                        // back stack, so going back returns to this list.
                        InventoryViewFragment inventoryItems = new InventoryViewFragment();
                        Bundle               args            = new Bundle();
                        args.putLong("resource_id", ((ViewHolder)v.getTag()).ID);
                        // The node argument is the toString of the JSON object that getView stores
                        // on lit_total, so the fragment receives the full row as JSON text.
                        args.putString("node",((ViewHolder)v.getTag()).lit_total.getTag().toString());
                        inventoryItems.setArguments(args);
                        ((AppCompatActivity)context).getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.container, inventoryItems ,"inventoryViewFragment")
                            .addToBackStack(null)
                            .commit();
                    }
                });

                 
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			String name = items.get(position).get("resource_name").asText();
			viewHolder.lit_text.setText(name.toUpperCase());
			viewHolder.lit_text.setTag(items.get(position).get("resource_id").asLong());
			// Keeps the whole element as a tag so the click handler can pass it on.
			viewHolder.lit_total.setTag(items.get(position));
			viewHolder.ID = items.get(position).get("resource_id").asLong();
			// The avatar takes the first two characters of the original-case name. For example,
			// "drill" shows DRILL as the title and dr in the avatar. A one-character name is shown
			// whole, and an empty name stays empty.
			if (name.length() > 1)
				name = name.substring(0, 2);
			viewHolder.lit_avatar.setText(name);
			
			viewHolder.lit_sup_total.setText(items.get(position).get("resource_total_purchased").asText());
			viewHolder.lit_total.setText(items.get(position).get("resource_total_purchased_value").asText());
			// The write-off total is stored only as a Long tag and is not displayed.
			viewHolder.lit_sub_total.setTag(items.get(position).get("resource_total_write_off").asLong());
			viewHolder.lit_sub_text.setText(items.get(position).get("resource_description").asText()); 

			return convertView;
		} catch (Exception ex) {
			optimus.AddError("InventoryAdapter", ex.getMessage(), ex);
			return null;
		}
	}
 
}
