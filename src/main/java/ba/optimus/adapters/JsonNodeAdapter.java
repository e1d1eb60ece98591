/*
 * Offers filterable suggestions from a JSON array of items and shows only the subset its filter
 * produced last. CustomFilter matches item_name against the typed text, and publishResults swaps
 * that subset in and notifies the view. getCount, getItem, getItemId and getView all read the
 * subset, not the full array. getItem yields the item's name, and getItemId yields its item_id.
 */
package ba.optimus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import ba.optimus.R;
import ba.optimus.helpers.Common;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.ArrayList;

public class JsonNodeAdapter  extends BaseAdapter implements Filterable {

    private Context context;
    /**
     * Full source array, searched on every filtering pass; this class never modifies it.
     */
    private ArrayNode items;
    private Filter    filter = new CustomFilter();
	private int viewResourceId;
    /**
     * Current matches. The list is empty until the first filtering pass, so the adapter starts
     * with no rows.
     */
    private ArrayList<Object>  suggestions = new ArrayList<Object>();
 
    public JsonNodeAdapter(Context context, int viewResourceId, ArrayNode items) {
    	this.context = context; 
    	this.items = items;this.viewResourceId = viewResourceId;
    }

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Override
    public Object getItem(int position) {
        return ((JsonNode)suggestions.get(position)).get("item_name").asText();
    }

    @Override
    public long getItemId(int position) {
        return ((JsonNode)suggestions.get(position)).get("item_id").asLong();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent. The layout must contain txtitem_name, and also
            // txtitem_quantity when items carry item_quantity.
            convertView   = inflater.inflate(viewResourceId, null);
        }
        JsonNode  item;
        item    = (JsonNode) suggestions.get(position);
        if(item != null){
            ((TextView) convertView.findViewById(R.id.txtitem_name)).setText(item.get("item_name").asText());
            // The quantity is written only when the item has that field.
            if(item.has("item_quantity")) {
                ((TextView) convertView.findViewById(R.id.txtitem_quantity)).setText(Common.GenerateFormat(item.get("item_quantity").asDouble()));
            }
        }
        return convertView;
    }


    @Override
    public Filter getFilter() {
        return filter; 
    }

    private class CustomFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A new list is built here and handed out as FilterResults.values. A null constraint
            // leaves it empty.
            ArrayList<Object> newSuggestions = new ArrayList<Object>();

            // Filter runs performFiltering on a worker thread, so this builds its own list instead
            // of touching suggestions.
            if (items != null && constraint != null) { 
            	for (int i=0;i<items.size();i++)
            		{
            		    JsonNode  item ;
            		    item	= items.get(i);
            		    // case-insensitive match; a single space lists every item
            		    if (item.get("item_name").asText().toLowerCase().contains(constraint.toString().toLowerCase()) || constraint.equals(" ")) {
            		    	// For example, typing "ab" keeps "Cable" but not "Drill". An empty
            		    	// string keeps every item, since every name contains it.
            		    	newSuggestions.add(items.get(i));
            		    }
            		} 
            } 
            FilterResults filterResults = new FilterResults();
            filterResults.values = newSuggestions;
            filterResults.count = newSuggestions.size();
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // publishResults runs on the UI thread and replaces the whole list with the one built
            // in performFiltering.
            suggestions = (ArrayList<Object>) results.values;
            // With no matches, the adapter reports the data as invalidated instead of changed.
            if (results.count > 0) {
                notifyDataSetChanged(); 
            }
            else {
                notifyDataSetInvalidated();
            }
        } 
    }
 
}
