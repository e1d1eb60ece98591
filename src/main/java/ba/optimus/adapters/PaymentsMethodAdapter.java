/*
 * Lists payment methods with their name, a formatted total amount and a count, read from the _id,
 * name, Total and Count columns. newView resolves the column indexes once and stores a ViewHolder
 * in the view tag. bindView reads that holder back and fills the row. Errors in either step are
 * logged through optimus.AddError instead of being thrown.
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

public class PaymentsMethodAdapter extends CursorAdapter {
    private int m_id;
    private int mName;
    private int mCount;
    private int mTotal;

    LayoutInflater mInflater;
    private Context mContext;

    public PaymentsMethodAdapter(Context context, Cursor cursor){
        super(context, cursor);
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        //VRATI VIEW
        View v = mInflater.inflate(R.layout.list_item_dblines, viewGroup ,false);
        try {
            // Resolved only while m_id is zero, then reused for every later row, so all cursors
            // must share one column layout.
            if (m_id == 0) {
                m_id = cursor.getColumnIndex("_id");
                mName = cursor.getColumnIndex("name");
                mTotal = cursor.getColumnIndex("Total");
                mCount = cursor.getColumnIndex("Count");
            }

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.lit_avatar = (TextView)v.findViewById(R.id.lit_avatar);
            viewHolder.lit_text = (TextView)v.findViewById(R.id.lit_text);
            viewHolder.lit_total = (TextView)v.findViewById(R.id.lit_total);
            viewHolder.lit_sup_total = (TextView)v.findViewById(R.id.lit_sup_total);

            v.setTag(viewHolder);
        }
        catch (Exception ex)
        {
            optimus.AddError("PaymentsMethodAdapter newView", ex.getMessage(), ex);
        }

        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        //POPUNI VIEW
        try {

            ViewHolder viewHolder = (ViewHolder) view.getTag();

            String tmpName = cursor.getString(mName);
            // The name is kept on the holder. Below, Total is formatted through
            // Common.GenerateFormat as a double, while Count is shown as the raw column string.
            viewHolder.Name = tmpName;

            //Text
            viewHolder.lit_text.setText(tmpName);

            //Total
            viewHolder.lit_total.setText(Common.GenerateFormat(cursor.getDouble(mTotal)));

            //Count
            viewHolder.lit_sup_total.setText(cursor.getString(mCount));

            // The avatar shows the first two characters of the name; for example, 'Cash' gives
            // 'Ca'. A one-character or empty name is shown whole.
            if (tmpName.length()>1)
                tmpName = tmpName.substring(0, 2);

            viewHolder.lit_avatar.setText(tmpName);
        }
        catch (Exception ex)
        {
            optimus.AddError("PaymentsMethodAdapter bindView", ex.getMessage(), ex);
        }
    }
}
