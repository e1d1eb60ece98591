/*
 * Shows one summary line per cursor row of a promotion sales report: the promotion name, a
 * formatted total, a count and a two-letter avatar. newView resolves and caches the four column
 * indexes and attaches a ViewHolder as the view's tag. bindView reads the cached indexes and fills
 * the holder's views. Rows have no click handling.
 */
package ba.optimus.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import ba.optimus.R;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

public class PromotionSaleReportAdapter extends CursorAdapter {

    private Context mContext;
    LayoutInflater mInflater;
    private int m_id;
    private int mName;
    private int mTotal;
    private int mCount;

    public PromotionSaleReportAdapter(Context context, Cursor c) {
        super(context, c);
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.item_layout_header, parent, false);
        try {
            // Indexes are cached on the first newView and reused for every later row, so any
            // cursor swapped in later must keep the same column layout.
            if (m_id == 0) {
                m_id = cursor.getColumnIndex("_id");
                mName = cursor.getColumnIndex("name");
                mTotal = cursor.getColumnIndex("total");
                mCount = cursor.getColumnIndex("count");
            }
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.lit_avatar = view.findViewById(R.id.lit_avatar);
            viewHolder.lit_sup_total = view.findViewById(R.id.lit_sup_total);
            viewHolder.lit_text = view.findViewById(R.id.lit_text);
            viewHolder.lit_total = view.findViewById(R.id.lit_total);

            view.setTag(viewHolder);
        } catch (Exception ex) {
            optimus.AddError("PromotionSaleReportAdapter newView", ex.getMessage(), ex);
        }
        return view;
    }


    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            String Name = cursor.getString(mName);
            viewHolder.Name = Name;
            viewHolder.lit_text.setText(cursor.getString(mName));
            // Read as a double so fractions survive until Common.GenerateFormat turns the total
            // into display text.
            double total = cursor.getDouble(mTotal);
            viewHolder.lit_total.setText(Common.GenerateFormat(total));
            // The count is shown as the column's raw text.
            viewHolder.lit_sup_total.setText(cursor.getString(mCount));
            String Name1 = Name;
            // Two-letter avatar, e.g. "Winter" gives "Wi"; shorter names are used whole.
            if (Name1.length() > 1) Name1 = Name1.substring(0, 2);
            viewHolder.lit_avatar.setText(Name1);
        } catch (Exception ex) {
            optimus.AddError("PromotionSaleReportAdapter bindView", ex.getMessage(), ex);
        }
    }
}
