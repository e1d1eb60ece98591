/*
 * Binds a cursor of per-product report totals to avatar rows showing the product name, a formatted
 * total and a count. newView inflates the row, caches column indexes and keeps a ViewHolder in the
 * view's tag; bindView fills that holder from the current cursor row.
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

public class ProductsReportAdapter extends CursorAdapter {
    private Context mContext;

    /**
     * Indexes of the _id, product_name, Total and Count columns, looked up in newView while m_id
     * is still zero.
     */
    private int m_id, mName, mTotal, mCount;

    LayoutInflater mInflater;

    public ProductsReportAdapter(Context context, Cursor cursor) {
        super(context, cursor);

        this.mContext = context;

        mInflater = LayoutInflater.from(context);
    }

    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        View view = mInflater.inflate(R.layout.list_item_type_avatar_3_five, parent, false);

        try {

            if (m_id == 0) {
                m_id = cursor.getColumnIndex("_id");

                mName = cursor.getColumnIndex("product_name");
                mTotal = cursor.getColumnIndex("Total");
                mCount = cursor.getColumnIndex("Count");
            }

            ViewHolder holder = new ViewHolder();

            holder.lit_avatar = view.findViewById(R.id.lit_avatar);

            holder.lit_sup_total = view.findViewById(R.id.lit_sup_total);
            holder.lit_text = view.findViewById(R.id.lit_text);
            holder.lit_total = view.findViewById(R.id.lit_total);

            view.setTag(holder);

        } catch (Exception s) {
            optimus.AddError("ProductsReportAdapter newView", s.getMessage(), s);
        }

        return view;
    }

    public void bindView(View view, Context context, Cursor cursor) {

        try {

            ViewHolder holder = (ViewHolder) view.getTag();

            String Name = cursor.getString(mName);

            holder.Name = Name;

            holder.lit_text.setText(Name);
            // Total is read as a double and formatted with Common.GenerateFormat, while Count is
            // shown as the cursor's string value without formatting.
            holder.lit_total.setText(Common.GenerateFormat(cursor.getDouble(mTotal)));
            holder.lit_sup_total.setText(cursor.getString(mCount));

            // The avatar is the first two characters of the product name, so "Coffee" gives "Co";
            // a one-character or empty name is used whole.
            String avatar = Name;
            if (Name.length() > 1)
                avatar = Name.substring(0, 2);

            holder.lit_avatar.setText(avatar);
        } catch (Exception s) {
            optimus.AddError("ProductsReportAdapter bindView", s.getMessage(), s);
        }

    }
}
