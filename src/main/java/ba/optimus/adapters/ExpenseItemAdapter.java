/*
 * Shows the lines of one expense from a Jackson array, each element an object with expense_type,
 * expense_option, expense_option_item, expense_quantity, expense_total and expense_grand_total.
 * getView recycles row views through a ViewHolder and fills them by position. A long press asks
 * the host fragment to delete that position when the host is an ExpenseEditFragment. The adapter
 * keeps the caller's array itself rather than a copy, so later changes to it show once the list
 * redraws.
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
import ba.optimus.fragments.expenses.ExpenseEditFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

public class ExpenseItemAdapter extends BaseAdapter {
    private ArrayNode items;
    private Context mContext;
    private Fragment mFragment;
    private LayoutInflater mInflater;

    /**
     * The fragment is kept only for the long-press delete callback.
     */
    public ExpenseItemAdapter(Context context, Fragment fragment, ArrayNode _items) {
        super();
        final ObjectMapper objectMapper = new ObjectMapper();
        this.items = _items;
        mContext = context;
        mFragment = fragment;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // The row count is the array size; a null array makes this throw.
        return items.size();
    }

    @Override
    public Object getItem(int id) {
        // Returns the position itself rather than the JSON element, so callers that need data must
        // read the array.
        return id;
    }

    @Override
    public long getItemId(int position) {
        return position;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            ViewHolder holder;
            // The holder, the hidden image and the long-press listener are set up only on fresh
            // inflation; reused views keep them.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_listview_two_column, parent, false);
                holder = new ViewHolder();
                holder.lit_header = (TextView) convertView.findViewById(R.id.lit_header);
                holder.lit_sub_text = (TextView) convertView.findViewById(R.id.lit_sub_text);
                holder.lit_sub_total = (TextView) convertView.findViewById(R.id.lit_sub_total);
                holder.lit_total = (TextView) convertView.findViewById(R.id.lit_total);
                holder.lit_sup_total = (TextView) convertView.findViewById(R.id.lit_sup_total);
                holder.lit_sup_text = (TextView) convertView.findViewById(R.id.lit_sup_text);
                holder.lit_text = (TextView) convertView.findViewById(R.id.lit_text);
                holder.lit_avatar = (TextView) convertView.findViewById(R.id.lit_avatar);
                holder.img = (ImageView) convertView.findViewById(R.id.img);
                holder.img.setVisibility(View.GONE);
                convertView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The long press is consumed by returning true even when the host is
                        // another fragment.
                        if(mFragment instanceof ExpenseEditFragment) {
                            ViewHolder theHolder = (ViewHolder) v.getTag();
                            ((ExpenseEditFragment) mFragment).deleteExpenseItem(theHolder.position);
                        }
                        return true;
                    }
                });
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            // Updated on every call, so the listener attached at inflation deletes the row the
            // view now shows, not the one it was created for.
            holder.position = position;
            holder.lit_text.setText(items.get(position).get("expense_type").asText());
            // The grand total is the main figure, with expense_total below it and the quantity
            // above, e.g. quantity 3 shows as "x 3".
            holder.lit_total.setText(Common.GenerateFormat(items.get(position).get("expense_grand_total").asDouble()));
            holder.lit_sub_text.setText(items.get(position).get("expense_option_item").asText());
            holder.lit_sub_total.setText(Common.GenerateFormat(items.get(position).get("expense_total").asDouble()));
            holder.lit_sup_text.setText(items.get(position).get("expense_option").asText());
            holder.lit_sup_total.setText("x "+items.get(position).get("expense_quantity").asText());

            //set avatar
            holder.lit_avatar.setBackgroundResource(R.drawable.round_avatar);

            String lit_avatar = items.get(position).get("expense_type").asText();
            // The avatar is the first two characters of the type, e.g. "Taxi" gives "Ta"; shorter
            // text is kept as it is.
            if (lit_avatar.length() > 1) lit_avatar = lit_avatar.substring(0, 2);
            holder.lit_avatar.setText(lit_avatar);
        } catch (Exception ex) {
            // A missing field makes get return null, so the next call throws partway and the view
            // is returned half-filled.
            optimus.AddError("RemindersAdapter", ex.getMessage(), ex);
        }

        return convertView;
    }
}
