/*
 * Binds a JSON array of route rows to a list, one lit_routes row per element, and reuses rows
 * through a ViewHolder kept as the row's tag. Click and long-click listeners are attached once,
 * when a row is first inflated. They read the row's ViewHolder when fired, so a recycled row acts
 * on whatever getView bound to it last. A click opens ProductsFragment as a dialog for that route.
 * A long click may offer a route reset, which calls DL_Routes.Reset_Route and then asks the owning
 * HostsFragment to reload; swapItems replaces the data and redraws.
 */
package ba.optimus.adapters;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.data.DL_Routes;
import ba.optimus.fragments.hosts.HostsFragment;
import ba.optimus.fragments.products.dispatch.ProductsFragment;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;

import java.text.SimpleDateFormat;

public class HostsAdapter extends BaseAdapter{
	private Context              context;
	private LayoutInflater		 li;
	/**
	 * Array of route objects, replaced by swapItems. getView reads name, route_id, data_count,
	 * sync, status_code and doe from each element.
	 */
	private JsonNode 			 items;
	/**
	 * Handed to ProductsFragment on click, and cast to HostsFragment when a reset is confirmed.
	 */
	private Fragment 			 fragment;
	/**
	 * Formats the doe field, which getView reads as epoch milliseconds.
	 */
	private SimpleDateFormat     dtf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

	public HostsAdapter(Context context, JsonNode items,Fragment fragment) {  
		this.items = items;
		this.context = context;
		this.fragment = fragment;
		li = LayoutInflater.from(context);
	}

	public int getCount() {
		return items.size(); 
	}

	/**
	 * Returns the position itself rather than the JSON element; getItemId does the same.
	 */
	public Object getItem(int position) { 
		return position; 
	}

	public long getItemId(int position) {
		return position;
	}

	 
	/**
	 * Inflates and wires a row only when no recycled view is offered; each call then rebinds every
	 * field from items[position]. Any exception is logged through optimus.AddError, and null is
	 * returned.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = li.inflate(R.layout.lit_routes, parent, false);
				viewHolder          = new ViewHolder();
				
				viewHolder.lit_header        = (TextView)      convertView.findViewById(R.id.lit_header);
				viewHolder.lit_avatar        = convertView.findViewById(R.id.lit_avatar);
				viewHolder.lit_sub_text      = (TextView)      convertView.findViewById(R.id.lit_sub_text);
				viewHolder.lit_sub_total     = (TextView)      convertView.findViewById(R.id.lit_sub_total);
				viewHolder.lit_sup_text      = (TextView)      convertView.findViewById(R.id.lit_sup_text);
				viewHolder.lit_sup_total     = (TextView)      convertView.findViewById(R.id.lit_sup_total);
				viewHolder.lit_text          = (TextView)      convertView.findViewById(R.id.lit_text);
				viewHolder.lit_total         = (TextView)      convertView.findViewById(R.id.lit_total);
				viewHolder.lit_lastorder     = (TextView)      convertView.findViewById(R.id.lit_lastorder);
				viewHolder.lit_productquantity = (TextView)      convertView.findViewById(R.id.lit_productquantity);
				viewHolder.img          	 = (ImageView)      convertView.findViewById(R.id.lit_img);
				// Captured so the anonymous click listener can reach this adapter's fragment
				// field.
				final HostsAdapter adp = this;
                convertView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ProductsFragment products = ProductsFragment.newInstance();
                        products.fragment = adp.fragment;
                        Bundle args = new Bundle();
                        // ID and SecondID are read from the tag when clicked, so they match the
                        // position last bound to this view.
                        args.putLong("route_id", ((ViewHolder) v.getTag()).ID);
                        args.putLong("status", ((ViewHolder) v.getTag()).SecondID);
                        products.setArguments(args);
                        products.show(((AppCompatActivity) context).getSupportFragmentManager(), "productsFragment");
                    }
                });

                // Builds a full-screen, non-cancelable yes/no dialog. Its content depends on the
                // row's status_code, which getView stores as a Long tag on lit_sub_text.
                convertView.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                    try {
                        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        dialog.setContentView(R.layout.dialog_message_layout);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        dialog.setCancelable(false);

                        ((TextView) dialog.findViewById(R.id.ok)).setText(context.getString(R.string.yes));
                        ((TextView) dialog.findViewById(R.id.cancel)).setText(context.getString(R.string.no));

                        // Status 200 shows a notice only: yes just dismisses, and no reset
                        // happens.
                        if ((long) ((ViewHolder) v.getTag()).lit_sub_text.getTag() == 200) {
                            ((TextView) dialog.findViewById(R.id.title)).setText(R.string.txtRouteResetNoData);
                            dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View button) {
                                    dialog.dismiss();
                                }
                            });
                        } else if ((long) ((ViewHolder) v.getTag()).lit_sub_text.getTag() < 2) {
                            // A status below 2 leaves the dialog unshown and returns false, so the
                            // long press is not consumed.
                            return false;
                        } else {
                            ((TextView) dialog.findViewById(R.id.title)).setText(R.string.txtRouteResetTitle);
                            ((TextView) dialog.findViewById(R.id.text)).setText(R.string.txtRouteResetDesc);
                            // Any other status, for example 5, shows the reset confirmation. Yes
                            // resets this route, reloads the HostsFragment list and closes the
                            // dialog.
                            dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View button) {
                                    // the route id comes from the long-clicked row, not the dialog button
                                    DL_Routes.Reset_Route((long) ((ViewHolder) v.getTag()).ID);
                                    ((HostsFragment) fragment).getData();
                                    dialog.dismiss();
                                }
                            });
                        }
                        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View button) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    } catch (Exception ex) {optimus.AddError("HostsAdapter",ex.getMessage(),ex);}
                        // Reached for status 200, for statuses of 2 and above, and after a logged
                        // exception; in each case the long press is marked as handled.
                        return true;
                    }
                });
				 
				// Later getView calls and both listeners find the views and the bound ids through
				// this tag.
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag(); 
			}
			
			String name=items.get(position).get("name").asText();
			viewHolder.lit_text.setText(name.toUpperCase()); 
			viewHolder.lit_text.setTag(items.get(position).get("route_id").asLong());
			viewHolder.ID = items.get(position).get("route_id").asLong();
            // SecondID becomes the status argument for ProductsFragment: a data_count of 3 gives
            // 1, and a data_count of 1 or 0 gives 0.
            viewHolder.SecondID = (items.get(position).get("data_count").asLong() > 1 ? (long)1 : (long)0);
            // The avatar colour depends on data_count and sync. With data_count 3, sync 1 gives
            // red and sync 0 gives blue. Any other sync value, or a data_count of 1 or less, gives
            // black.
            if (items.get(position).get("data_count").asLong() > 1 && items.get(position).get("sync").asInt() == 1) {
                viewHolder.lit_avatar.setTextColor(context.getResources().getColor(R.color.red));
            } else if (items.get(position).get("data_count").asLong() > 1 && items.get(position).get("sync").asInt() == 0) {
                viewHolder.lit_avatar.setTextColor(context.getResources().getColor(R.color.blue));
            } else {
                viewHolder.lit_avatar.setTextColor(context.getResources().getColor(R.color.black));
            }
            viewHolder.lit_avatar.setText("!");
            viewHolder.lit_avatar.setTag(position);
            // Raw counts and codes are kept as Long tags; the long-click handler unboxes the
            // status_code tag to pick its dialog.
            viewHolder.lit_sub_total.setTag(items.get(position).get("data_count").asLong());
            viewHolder.lit_sub_text.setTag(items.get(position).get("status_code").asLong());
            viewHolder.lit_sup_text.setText(dtf.format(items.get(position).get("doe").asLong()));
			// Shows the localized status label in upper case, followed by the status code as text.
			viewHolder.lit_sub_text.setText(context.getString(R.string.status).toUpperCase() + ": " + items.get(position).get("status_code").asText());
			viewHolder.lit_sup_total.setText(items.get(position).get("route_id").asText());
			
			return convertView;
		}
		catch(Exception ex)
		{ 
			optimus.AddError("HostsAdapter",ex.getMessage(),ex);
			return null;
		}
	 }


	
	/**
	 * Replaces the whole array and notifies the list, which then calls getCount and getView again
	 * against the new data. Failures are logged, not thrown.
	 */
	public void swapItems(JsonNode newItems){
		try
		{ 
			items = newItems;			
			notifyDataSetChanged();
		}
		catch(Exception ex)
		{ optimus.AddError("HostsAdapter swapItems",ex.getMessage(),ex);}
	}
}
