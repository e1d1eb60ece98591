/*
 * Shows visits from a cursor as list items. Each item shows the client, location or delivery-place
 * name, the visit id, the start and end times, a duration and a sync-colored avatar. A date header
 * marks the first visit of each day. newView caches column indexes and tags each view with a
 * ViewHolder. bindView fills that holder, and a click opens VisitViewFragment with the row's _id.
 * The day header compares each row with the previous cursor row, so rows must be sorted by start
 * time.
 */
package ba.optimus.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.fragments.visits.VisitViewFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VisitsAdapter  extends CursorAdapter {

    private Context mContext;
    LayoutInflater mInflater;
    /**
     * These formats are static, so every instance shares them. They use the default locale and
     * time zone, so the day grouping follows local time.
     */
    static SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("MMMM dd, yyyy");
    static SimpleDateFormat gDateFormatDateItemTime = new SimpleDateFormat("HH:mm");

    /**
     * Looked up on the first newView and reused by every bindView, so every cursor set on this
     * adapter must keep the same columns.
     */
    private int m_id;
    private int mVisitID;
    private int mOptionID;
    private int mClientName;
    private int mDeliveryPlaceName;
    private int mLocationName;
    private int mColSync;
    private int mStartDate;
    private int mEndDate;

    static class Info {
    }

    public VisitsAdapter(Context context, Cursor c, Fragment fragment) {
        super(context, c);
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(final Context context, Cursor cursor, ViewGroup parent) {
        final View view = mInflater.inflate(R.layout.listrow, parent, false);
        try {
            // Zero means "not looked up yet". If _id is the first column, the lookup repeats on
            // each newView.
            if (m_id ==0) {
                m_id = cursor.getColumnIndex("_id");
                mVisitID = cursor.getColumnIndex("visit_id");
                cursor.getColumnIndex("item_id");
                mOptionID = cursor.getColumnIndex("option_id");
                mClientName = cursor.getColumnIndex("ClientName");
                mDeliveryPlaceName = cursor.getColumnIndex("DeliveryPlaceName");
                mLocationName = cursor.getColumnIndex("LocationName");
                mColSync = cursor.getColumnIndex("sync");
                mStartDate = cursor.getColumnIndex("start_dt");
                mEndDate = cursor.getColumnIndex("end_dt");

            }

            final ViewHolder viewHolder = new ViewHolder();

            viewHolder.lit_header = view.findViewById(R.id.lit_header);
            viewHolder.lit_avatar = view.findViewById(R.id.lit_avatar);
            viewHolder.lit_sub_text = view.findViewById(R.id.lit_sub_text);
            viewHolder.lit_sub_total = view.findViewById(R.id.lit_sub_total);
            viewHolder.lit_sup_text = view.findViewById(R.id.lit_sup_text);
            viewHolder.lit_sup_total = view.findViewById(R.id.lit_sup_total);
            viewHolder.lit_text = view.findViewById(R.id.lit_text);
            viewHolder.lit_total = view.findViewById(R.id.lit_total);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is read at click time, so a recycled view opens the visit it was
                    // last bound to. Only _id is sent to the opened fragment.
                    ViewHolder viewHolder = (ViewHolder) v.getTag();
                    try {

                        Fragment fragment = VisitViewFragment.newInstance();
                        Bundle bundle = new Bundle();
                        bundle.putLong("_id", viewHolder._id);
                        fragment.setArguments(bundle);
                        ((AppCompatActivity) mContext).getSupportFragmentManager().beginTransaction().add(R.id.fragment_content, fragment, "visitViewFragment").addToBackStack(null).commit();
                    } catch (Exception ex) {
                        optimus.AddError("VisitsAdapter newView", ex.getMessage(), ex);
                    }
                }
            });

            // Returning true consumes the long press, so it does nothing and is not passed on.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    return true;
                }
            });

            // If setup above throws, the view is returned without this tag, and binds of it fail
            // into the logged catch.
            view.setTag(viewHolder);
        } catch (Exception ex) {
            optimus.AddError("VisitsAdapter newView", ex.getMessage(), ex);

        }
        return view;
    }

    @Override
    public void bindView(final View view, Context context, Cursor cursor) {

        try {
            final ViewHolder viewHolder = (ViewHolder) view.getTag();

            String ClientName = cursor.getString(mClientName);

            // When option_id is 0x1f, the same value LocationsAdapter sends as OptionID, a
            // non-null location name replaces the client name as the title.
            if (!cursor.isNull(mLocationName) && cursor.getLong(mOptionID) == 0x1f) {
                ClientName = cursor.getString(mLocationName);
            }

            viewHolder._id = cursor.getLong(m_id);
            viewHolder.ID = cursor.getLong(mVisitID);
            viewHolder.Name = ClientName ;

            viewHolder.lit_text.setText(ClientName);
            viewHolder.lit_sup_text.setText(cursor.getString(mVisitID));

            // Cleared first so a recycled row keeps no old text. It is then set only for option
            // 0x12 with a delivery place, or option 0x1f with a location.
            viewHolder.lit_sub_text.setText("");
            if (!cursor.isNull(mDeliveryPlaceName) && cursor.getLong(mOptionID) == 0x12) {
                viewHolder.lit_sub_text.setText(cursor.getString(mDeliveryPlaceName));
            }
            if (!cursor.isNull(mLocationName) && cursor.getLong(mOptionID) == 0x1f) {
                viewHolder.lit_sub_text.setText(cursor.getString(mLocationName));
            }

            // start_dt and end_dt are read as epoch milliseconds and shown as local clock times,
            // for example "09:15 - 10:45".
            viewHolder.lit_total.setText(gDateFormatDateItemTime.format(new Date(cursor.getLong(mStartDate))) + " - " + gDateFormatDateItemTime.format(new Date(cursor.getLong(mEndDate))));
            // The millisecond difference is divided by 1000 to get whole seconds. For example,
            // 5,400,000 ms becomes 5400.
            viewHolder.lit_sup_total.setText(Common.convertDurationtoString((cursor.getLong(mEndDate) - cursor.getLong(mStartDate))/1000));

            // Show the date header only on the first visit of each day
            String currentHeader = gDateFormatDataItem.format(new Date(cursor.getLong(mStartDate)));
            String previousHeader = null;

            // The first row has no previous row, so it always shows a header. Other rows step back
            // one row and then move forward again to restore the position.
            if (cursor.getPosition() > 0) {
                if (cursor.moveToPrevious()) {
                    previousHeader = gDateFormatDataItem.format(new Date(cursor.getLong(mStartDate)));
                    cursor.moveToNext();
                }
            }

            // Days are compared by their formatted text, so two visits get one header only when
            // their start times fall on the same local day.
            if (previousHeader == null || previousHeader != null && !previousHeader.equals(currentHeader)) {
                viewHolder.lit_header.setVisibility(View.VISIBLE);
                viewHolder.lit_header.setText(currentHeader);
            } else {
                viewHolder.lit_header.setVisibility(View.GONE);
            }

            String avatarName = ClientName;
            // The avatar uses the first two characters, and a one-character name is shown whole. A
            // null name leaves the avatar text empty.
            if (avatarName != null && avatarName.length() > 1) {
                avatarName = avatarName.substring(0, 2);
            }
            viewHolder.lit_avatar.setText(avatarName);

            // Only a sync value of exactly 1 gets the green avatar. Any other value gets the
            // primary color.
            if (cursor.getInt(mColSync) == 1) {
                viewHolder.lit_avatar.setBackgroundResource(R.drawable.avatar_circle_green);
            } else {
                viewHolder.lit_avatar.setBackgroundResource(R.drawable.avatar_circle_primary);
            }

            final Info h = new Info();
            int sync = cursor.getInt(mColSync);
            viewHolder.lit_avatar.setTag(h);


        } catch (Exception ex) {
            optimus.AddError("VisitsAdapter bindView", ex.getMessage(), ex);

        }
    }
}
