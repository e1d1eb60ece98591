/*
 * Binds rows of a cursor with _id, name, doe and count columns into the two-line list item layout.
 * The adapter's CursorAdapter is built with no context and no cursor. newView inflates the row,
 * resolves the column indexes into the int fields once, and stores a ViewHolder in the view tag.
 * bindView reads that holder back and fills it from the current cursor row, so newView must have
 * run for a view before bindView uses it. Errors in either step are passed to optimus.AddError
 * instead of being thrown.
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
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import java.text.SimpleDateFormat;

public class MerchandiseAdapter extends CursorAdapter {
    private int m_id;
    private int mName;
    private int mCount;
    private int mDOE;

    LayoutInflater mInflater;
    /**
     * Shared by all instances; formats doe, read as epoch milliseconds, as abbreviated weekday,
     * day, abbreviated month and year.
     */
    private static SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("EEE dd.MMM.yyyy");

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        //VRATI VIEW

        if (mInflater == null) mInflater = LayoutInflater.from(context);
        View v = mInflater.inflate(R.layout.list_item_dblines, viewGroup ,false);

        try {
            // Indexes are looked up only while m_id is still zero and are then reused for every
            // later row, so every cursor given to this adapter must keep the same column layout.
            if (m_id == 0) {
                m_id = cursor.getColumnIndex("_id");
                mName = cursor.getColumnIndex("name");
                mDOE = cursor.getColumnIndex("doe");
                mCount = cursor.getColumnIndex("count");
            }

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.lit_avatar = (TextView)v.findViewById(R.id.lit_avatar);
            viewHolder.lit_text = (TextView)v.findViewById(R.id.lit_text);
            viewHolder.lit_total = (TextView)v.findViewById(R.id.lit_total);
            viewHolder.lit_header = (TextView)v.findViewById(R.id.lit_header);
            viewHolder.lit_sub_text = (TextView)v.findViewById(R.id.lit_sub_text);
            viewHolder.lit_sub_total = (TextView)v.findViewById(R.id.lit_sub_total);

            v.setTag(viewHolder);
        }
        catch (Exception ex)
        {
            optimus.AddError("MerchandiseAdapter newView", ex.getMessage(), ex);
        }

        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        //POPUNI VIEW
        try {

            ViewHolder viewHolder = (ViewHolder) view.getTag();

            String tmpName = cursor.getString(mName);
            viewHolder.Name = tmpName;

            // prec is fixed at zero, so the header is made visible and given the formatted date
            // whenever doe is nonzero.
            Long prec = 0L, curr = cursor.getLong(mDOE);

            if (prec.longValue() != curr.longValue()) {
                viewHolder.lit_header.setVisibility(View.VISIBLE);
                viewHolder.lit_header.setText(gDateFormatDataItem.format(cursor.getLong(mDOE)));
            }

            //Text
            viewHolder.lit_text.setText(tmpName);

            //Total
            viewHolder.lit_total.setText(String.valueOf(cursor.getInt(mCount)));

            // Any count above zero gets a blue '+' badge; zero or a negative count gets a coral
            // '-'. For example, count 3 shows total 3 with '+', and count 0 shows total 0 with
            // '-'.
            if (cursor.getInt(mCount) > 0) {
                viewHolder.lit_avatar.setText("+");
                viewHolder.lit_avatar.setBackgroundResource(R.drawable.circle_blue);

            } else {
                viewHolder.lit_avatar.setText("-");
                viewHolder.lit_avatar.setBackgroundResource(R.drawable.circle_coral);

            }
        }
        catch (Exception ex)
        {
            optimus.AddError("MerchandiseAdapter bindView", ex.getMessage(), ex);
        }
    }

    /**
     * Passes a null context and a null cursor to CursorAdapter, so a cursor has to be supplied
     * later, for example through changeCursor, before any rows appear.
     */
    protected MerchandiseAdapter(){
        super(null,null);
    }
}
