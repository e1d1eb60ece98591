/*
 * Binds a cursor of per-client totals to list rows that show the client name, a formatted Total, a
 * Count and a two-character avatar. newView inflates the row, caches the column indexes and tags a
 * holder, and bindView reads those indexes, so newView must have run on a cursor with the same
 * columns. Failures in either method are logged rather than thrown.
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

public class ClientsReportAdapter extends CursorAdapter {
    LayoutInflater mInflater;
    private int m_id;
    private int mName;
    private int mTotal;
    private int mCount;
    private Context mContext;

    public ClientsReportAdapter(Context context, Cursor c) {
        super(context, c);

        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        final View rootView = mInflater.inflate(R.layout.item_list_row, viewGroup, false);
        try {
            // The indexes are looked up only while m_id is 0, then reused for every later bind.
            if (m_id == 0) {
                m_id = cursor.getColumnIndex("_id");
                mName = cursor.getColumnIndex("name");
                mTotal = cursor.getColumnIndex("Total");
                mCount = cursor.getColumnIndex("Count");
            }
            ViewHolder holder = new ViewHolder();
            holder.lit_avatar = (TextView) rootView.findViewById(R.id.lit_avatar);
            holder.lit_sup_total = (TextView) rootView.findViewById(R.id.lit_sup_total);
            holder.lit_text = (TextView) rootView.findViewById(R.id.lit_text);
            holder.lit_total = (TextView) rootView.findViewById(R.id.lit_total);

            rootView.setTag(holder);

        } catch (Exception ex) {
            optimus.AddError("ProductsReportAdapter newView", ex.getMessage(), ex);
        }
        return rootView;
    }

    @Override
    public void bindView(View rootView, Context context, Cursor cursor) {
        try {
            ViewHolder holder = (ViewHolder) rootView.getTag();

            String t = cursor.getString(mName);
            holder.Name = t;
            holder.lit_text.setText(t);
            // Total is read as a double and formatted by Common.GenerateFormat; Count is shown as
            // the raw column text.
            holder.lit_total.setText(Common.GenerateFormat(cursor.getDouble(mTotal)));
            holder.lit_sup_total.setText(cursor.getString(mCount));

            // Names shorter than two characters are used whole for the avatar.
            if (t.length() > 1)
                t = t.substring(0, 2);
            holder.lit_avatar.setText(t);

        } catch (Exception ex) {
            optimus.AddError("ProductsReportAdapter bindView", ex.getMessage(), ex);
        }
    }
}
