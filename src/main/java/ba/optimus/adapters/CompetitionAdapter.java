/*
 * Binds competition entries from a cursor to list rows. Each row shows the competition name, the
 * item name, a currency-formatted value, the entry's date as a header with its time on the right,
 * and an avatar whose color shows sync state. newView caches column indexes and tags a holder that
 * bindView fills, so both must see cursors with the same columns.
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

import java.text.SimpleDateFormat;
import java.util.Date;

public class CompetitionAdapter extends CursorAdapter {
    private static SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("EEE dd.MMM.yyyy");
    private static SimpleDateFormat gDateFormatDateItemTime = new SimpleDateFormat("HH:mm");
    LayoutInflater mInflater;
    private int m_id;
    private int mCompetitionName;
    private int mItemName;
    private int mValue;
    private int mDOE;
    private int mSync;

    protected CompetitionAdapter() {
        super(null, null);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        final View rootView = mInflater.inflate(R.layout.item_list_row, viewGroup, false);
        try {
            // Indexes are resolved while m_id is 0 and kept for bindView.
            if (m_id == 0) {
                m_id = cursor.getColumnIndex("_id");
                mCompetitionName = cursor.getColumnIndex("CompetitionName");
                mItemName = cursor.getColumnIndex("ItemName");
                mValue = cursor.getColumnIndex("value");
                mDOE = cursor.getColumnIndex("doe");
                mSync = cursor.getColumnIndex("sync");
            }

            ViewHolder holder = new ViewHolder();
            holder.lit_avatar = (TextView) rootView.findViewById(R.id.lit_avatar);
            holder.lit_text = (TextView) rootView.findViewById(R.id.lit_text);
            holder.lit_total = (TextView) rootView.findViewById(R.id.lit_total);

            holder.lit_header = (TextView) rootView.findViewById(R.id.lit_header);

            holder.lit_sub_text = (TextView) rootView.findViewById(R.id.lit_sub_text);
            holder.lit_sub_total = (TextView) rootView.findViewById(R.id.lit_sub_total);
            holder.lit_sup_total = (TextView) rootView.findViewById(R.id.lit_sup_total);

            rootView.setTag(holder);
        } catch (Exception ex) {
            optimus.AddError("CompetitionAdapter newView", ex.getMessage(), ex);

        }
        return rootView;
    }

    @Override
    public void bindView(View rootView, Context context, Cursor cursor) {
        try {
            ViewHolder holder = (ViewHolder) rootView.getTag();

            String t = cursor.getString(mCompetitionName);
            // A doe of 0 hides the header. Any other value shows a header on this row without
            // comparing it to neighbouring rows, so entries from the same day each get their own
            // header.
            if (0 != cursor.getLong(mDOE)) {
                holder.lit_header.setVisibility(View.VISIBLE);
                // SimpleDateFormat.format accepts the Long directly as epoch milliseconds.
                holder.lit_header.setText(gDateFormatDataItem.format(cursor.getLong(mDOE)));
            } else {
                holder.lit_header.setVisibility(View.GONE);
            }

            holder.lit_text.setText(t);
            holder.lit_sub_text.setText(cursor.getString(mItemName));
            // The value is formatted by Common.GenerateFormatCurrency.
            holder.lit_total.setText(Common.GenerateFormatCurrency(cursor.getDouble(mValue)));
            holder.lit_sup_total.setText(gDateFormatDateItemTime.format(new Date(cursor.getLong(mDOE))));
            // The avatar takes the first two characters of the competition name, or all of it when
            // shorter.
            if (t.length() > 1)
                t = t.substring(0, 2);
            holder.lit_avatar.setText(t);
            String s = t;
            if (s.length() > 1)
                s = s.substring(0, 2);
            holder.lit_avatar.setText(s);
            // Unsynced entries show a blue circle; a sync value of 1 replaces it with the plain
            // circle.
            holder.lit_avatar.setBackgroundResource(R.drawable.circle_blue);
            if (cursor.getInt(mSync) == 1) {
                holder.lit_avatar.setBackgroundResource(R.drawable.circle);
            }

        } catch (Exception ex) {
            optimus.AddError("CompetitionAdapter bindView", ex.getMessage(), ex);
        }
    }
}
