/*
 * Lists poll log rows from a database cursor, one list_item_1 row per poll, grouped by day.
 * newView inflates a row, resolves the column indices, builds a ViewHolder and attaches a click
 * that opens the poll. bindView fills that holder from the current row, tints the avatar by sync
 * state, and shows a date header only where the day differs from the row above. The values the
 * click handler needs are placed on the holder and on view tags during binding, so a row must be
 * bound before it can be clicked.
 */
package ba.optimus.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.fragments.polls.PollViewFragment;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PollsLogAdapter extends CursorAdapter {
    LayoutInflater mInflater;

    /**
     * Shared by every instance; both formats use the device's default locale and time zone, so day
     * grouping follows local midnight.
     */
    static SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("dd.MM.yyyy");
    static SimpleDateFormat gDateFormatDateItemTime = new SimpleDateFormat("HH:mm");
    /**
     * Cached column indices for the cursor's layout; bindView reads through them, so any cursor
     * swapped in must expose the same columns at the same positions.
     */
    private int mPollName, m_id, mID, mClientID, mSync, mDeliveryPlaceID, mDeliveryPlaceName, mDRC, mClientName, mLocationName;

    private Context mContext;

    public PollsLogAdapter(Context context, Cursor c, Fragment frag) {
        super(context, c);
        mContext = context;
        this.mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = mInflater.inflate(R.layout.list_item_1, parent, false);

        try {

            // Zero marks the indices as not yet looked up; if _id is column 0, the lookup just
            // runs again for each new row view, with the same result.
            if (m_id == 0) {
                m_id = cursor.getColumnIndex("_id");
                mID = cursor.getColumnIndex("poll_id");
                mPollName = cursor.getColumnIndex("name");
                mDRC = cursor.getColumnIndex("drc");
                mClientID = cursor.getColumnIndex("client_id");
                mSync = cursor.getColumnIndex("sync");
                mDeliveryPlaceID = cursor.getColumnIndex("object_id");
                mDeliveryPlaceName = cursor.getColumnIndex("delivery_place_name");
                mClientName = cursor.getColumnIndex("client_name");
                mLocationName = cursor.getColumnIndex("location_name");
            }

            ViewHolder holder = new ViewHolder();
            holder.lit_header = (TextView) v.findViewById(R.id.lit_header);
            holder.lit_avatar = (TextView) v.findViewById(R.id.lit_avatar);
            // Keeps the layout's original avatar background so bindView can restore it when a
            // recycled row moves from a synced poll to an unsynced one.
            holder.lit_avatar.setTag(holder.lit_avatar.getBackground());
            holder.lit_sub_text = (TextView) v.findViewById(R.id.lit_sub_text);
            holder.lit_sub_total = (TextView) v.findViewById(R.id.lit_sub_total);
            holder.lit_sup_text = (TextView) v.findViewById(R.id.lit_sup_text);
            holder.lit_sup_total = (TextView) v.findViewById(R.id.lit_sup_total);
            holder.lit_text = (TextView) v.findViewById(R.id.lit_text);
            holder.lit_total = (TextView) v.findViewById(R.id.lit_total);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();

                    try {
                        Bundle b = new Bundle();
                        b.putLong("PollID", holder.ID);
                        b.putLong("ClientID", holder.SecondID);
                        // The delivery place id and DRC value are Long tags set in bindView;
                        // toString and parseLong turn them back into longs, so a row that was
                        // never bound throws here and the error is only logged.
                        b.putLong("DeliveryPlaceID", Long.parseLong(holder.lit_sup_text.getTag().toString()));
                        b.putLong("DRC", Long.parseLong(holder.lit_sub_text.getTag().toString()));

                        // The cast needs mContext to be an AppCompatActivity; the fragment is
                        // added over content_frame and pushed on the back stack, so Back returns
                        // to this list.
                        Fragment newFragment = PollViewFragment.newInstance();
                        newFragment.setArguments(b);

                        ((AppCompatActivity) mContext).getSupportFragmentManager().beginTransaction()
                                .add(R.id.content_frame, newFragment, "pollViewFragment")
                                .addToBackStack(null)
                                .commit();

                    } catch (Exception ex) {
                        optimus.AddError("PollAdapter onClick", ex.getMessage(), ex);
                    }
                }
            });

            // Returning true consumes the long press, so it triggers nothing else on the row.
            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });

            v.setTag(holder);

        } catch (Exception e) {
            optimus.AddError("PollsAdapter newView", e.getMessage(), e);
        }

        return v;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        try {
            ViewHolder holder = (ViewHolder) v.getTag();
            // A null name throws at toUpperCase, and the catch below logs it, leaving the row with
            // whatever the recycled view last showed.
            String Name = cursor.getString(mPollName);

            holder._id = cursor.getLong(m_id);
            holder.ID = cursor.getLong(mID);
            holder.Name = Name;
            holder.SecondID = cursor.getLong(mClientID);
            holder.lit_text.setText(Name.toUpperCase());
            // DRC is read as a millisecond timestamp; it drives both the day grouping and the
            // value passed to the poll view.
            holder.lit_sub_text.setTag(cursor.getLong(mDRC));
            holder.lit_sup_text.setTag(cursor.getLong(mDeliveryPlaceID));

            // Only sync == 1 counts as synced; any other value restores the saved background.
            if (cursor.getInt(mSync) == 1)
                holder.lit_avatar.setBackgroundResource(R.drawable.circle_avatar_green);
            else
                holder.lit_avatar.setBackground((Drawable) holder.lit_avatar.getTag());

            // The avatar shows the first two characters, e.g. "Survey A" becomes "Su"; a
            // one-letter name is shown whole.
            if (Name.length() > 1)
                Name = Name.substring(0, 2);

            holder.lit_avatar.setText(Name);

            String sDateItem1 = gDateFormatDataItem.format(new Date(cursor.getLong(mDRC)));
            String sDateItem2 = null;

            // Show the date header only when the previous row falls on a different day
            if (cursor.getPosition() > 0) {
                // Stepping back and then forward restores the position, so the subtitle and time
                // below still read the current row. Example: rows at 09:15 and 14:40 on the same
                // day give equal dd.MM.yyyy strings, so the second row hides its header; the row
                // at position 0 always shows one.
                if (cursor.moveToPrevious()) {
                    sDateItem2 = gDateFormatDataItem.format(new Date(cursor.getLong(mDRC)));
                    cursor.moveToNext();
                }
            }

            if (sDateItem2 != null && sDateItem2.equals(sDateItem1)){
                holder.lit_header.setVisibility(View.GONE);
            } else {
                holder.lit_header.setVisibility(View.VISIBLE);
                holder.lit_header.setText(sDateItem1);
            }

            // Client, delivery place and location are joined with " - ", skipping NULL columns; a
            // NULL location gives "Client - Place", and three NULLs give empty text.
            ArrayList<String> subtitle = new ArrayList<>();

            if (!cursor.isNull(mClientName)) {
                subtitle.add(cursor.getString(mClientName));
            }

            if (!cursor.isNull(mDeliveryPlaceName)) {
                subtitle.add(cursor.getString(mDeliveryPlaceName));
            }

            if (!cursor.isNull(mLocationName)) {
                subtitle.add(cursor.getString(mLocationName));
            }

            // lit_total shows only the HH:mm time, since the date sits in the header.
            holder.lit_total.setText(gDateFormatDateItemTime.format(new Date(cursor.getLong(mDRC))));

            holder.lit_sup_text.setText(TextUtils.join(" - ", subtitle));

        } catch (Exception e) {
            optimus.AddError("PollsAdapter bindView", e.getMessage(), e);
        }
    }
}
