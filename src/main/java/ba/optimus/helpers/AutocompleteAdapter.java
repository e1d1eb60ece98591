/*
 * Backs an autocomplete text field with AutocompleteItem entries, matching typed text against item
 * names. The constructor keeps a copy of the full list in itemsAll. The filter searches that copy
 * on a background thread, and publishResults rewrites the adapter's displayed list with the
 * matches. That displayed list is the same items list that getView reads, so each row shows an
 * item from the latest filter result.
 */
package ba.optimus.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import ba.optimus.R;

import java.util.ArrayList;

public class AutocompleteAdapter extends ArrayAdapter<AutocompleteItem>
{
    ArrayList<AutocompleteItem> itemsAll;
    ArrayList<AutocompleteItem> suggestions;
    LayoutInflater mInflater;
    ArrayList<AutocompleteItem> items;

    public AutocompleteAdapter(Context context, int resource, ArrayList<AutocompleteItem> items)
    {
        super(context, resource, items);

        this.items = items;
        // clone makes a separate list holding the same item objects, so the adapter's clear and
        // add calls leave the search source intact.
        this.itemsAll = (ArrayList<AutocompleteItem>) items.clone();
        this.suggestions =  new ArrayList<AutocompleteItem>();

        mInflater = LayoutInflater.from(context);
    }

    @Override
    public Filter getFilter()
    {
        return nameFilter;
    }

    Filter nameFilter = new Filter()
    {
        @Override
        public String convertResultToString(Object resultValue)
        {
            // When a suggestion is picked, its name is written into the text field rather than the
            // item's toString.
            return ((AutocompleteItem) resultValue).getName();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            FilterResults filterResults = new FilterResults();

            // A null constraint returns empty results with a count of 0.
            if(constraint != null)
            {
                try
                {
                    suggestions = new ArrayList<AutocompleteItem>();
                    for (AutocompleteItem item: itemsAll)
                    {
                        // The match is a case-insensitive substring test on the trimmed text.
                        // Typing " ana" matches both Banana and Anabel.
                        if(item.getName().toLowerCase().contains(constraint.toString().trim().toLowerCase()))
                        {
                            suggestions.add(item);
                        }
                    }

                    filterResults.values = suggestions;
                    filterResults.count = suggestions.size();
                }
                catch (Exception ex)
                {
                    optimus.AddError("AutocompleteAdapter", ex.getMessage(), ex);
                }
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            try
            {
                // The list is cleared before the count is checked, so a search with no matches
                // leaves the dropdown empty. filteredList is read only when the count is above
                // zero, which also covers the null values of a null constraint.
                clear();
                @SuppressWarnings("unchecked") ArrayList<AutocompleteItem> filteredList = (ArrayList<AutocompleteItem>) results.values;
                if (results.count > 0) 
                {
                    clear();
                    for (AutocompleteItem c : filteredList)
                    {
                        add(c);
                    }
                    notifyDataSetChanged();
                }
            }
            catch (Exception ex)
            {
                optimus.AddError("AutocompleteAdapter", ex.getMessage(), ex);
            }
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        try
        {
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.autocomplete_entry, parent, false);
            }

            // The code is optional (see AutocompleteItem), so it is written only when it is not
            // null.
            if(items.get(position).getCode()!=null)
            {
                ((TextView) convertView.findViewById(R.id.tv_cpnt_code)).setText(items.get(position).getCode());
            }

            ((TextView) convertView.findViewById(R.id.tv_cpnt_name)).setText(items.get(position).getName());
            // Tagging the row with the item id lets click handlers read the id straight from the
            // view.
            convertView.setTag(items.get(position).getId());
        }
        catch (Exception ex)
        {
            optimus.AddError("AutocompleteAdapter", ex.getMessage(), ex);
        }

        return convertView;
    }
}
