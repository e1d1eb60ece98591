/*
 * Binds per-category report rows showing the name as stored, a formatted Total amount and a Count
 * value. newView looks up the column indices while m_id is zero and attaches a ViewHolder with the
 * text views used. bindView fills them from the current cursor row. No click or long-click
 * handlers are set.
 */
package ba.optimus.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import ba.optimus.R;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

public class ProductCategoriesReportAdapter extends CursorAdapter {
    LayoutInflater mInflater;
    /**
     * Column indices resolved in newView while m_id is zero; bindView relies on them being set.
     */
    private int mCount, mName, mTotal, m_id;
    private Context mContext;

    public ProductCategoriesReportAdapter(Context context, Cursor c) {
        super(context, c);
        mContext = context;
        this.mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.list_item_1, parent, false);

        try {
            if (m_id == 0) {
                m_id = cursor.getColumnIndex("_id");
                mName = cursor.getColumnIndex("name");
                mTotal = cursor.getColumnIndex("Total");
                mCount = cursor.getColumnIndex("Count");
            }

            ViewHolder holder = new ViewHolder();

            holder.lit_avatar = (TextView) view.findViewById(R.id.lit_avatar);
            holder.lit_sup_total = (TextView) view.findViewById(R.id.lit_sup_total);
            holder.lit_text = (TextView) view.findViewById(R.id.lit_text);
            holder.lit_total = (TextView) view.findViewById(R.id.lit_total);

            view.setTag(holder);

        } catch (Exception e) {
            optimus.AddError("ProductCategoriesAdapter newView", e.getMessage(), e);
        }

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {
            ViewHolder holder = (ViewHolder) view.getTag();
            String Name = cursor.getString(mName);

            holder.Name = Name;
            // Unlike the picker adapters, this one shows the name without upper-casing it.
            holder.lit_text.setText(Name);
            // Total is read as a double and turned into display text by Common.GenerateFormat.
            holder.lit_total.setText(Common.GenerateFormat(cursor.getDouble(mTotal)));
            // Count is read as a string, so the text the query produces is shown unchanged.
            holder.lit_sup_total.setText(cursor.getString(mCount));

            // The avatar takes the first two characters; shorter names stay whole.
            if (Name.length() > 1)
                Name = Name.substring(0, 2);

            holder.lit_avatar.setText(Name);

        } catch (Exception e) {
            optimus.AddError("ProductCategoriesAdapter bindView", e.getMessage(), e);
        }
    }
}
