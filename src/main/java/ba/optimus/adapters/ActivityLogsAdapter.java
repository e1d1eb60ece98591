/*
 * Shows activity log rows from a cursor as a list that uses one inflated row layout per item.
 * newView looks up the column indices the first time, builds the row's ViewHolder and attaches
 * click and long-click handlers. bindView fills that holder from the current cursor row and stores
 * the row's local _id and server ID on it. The handlers read those ids back from the view's tag,
 * so they act on whichever row was last bound to that view. Rows are grouped by day, and a date
 * header appears only where the start date differs from the row above.
 */
package ba.optimus.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.data.DL_Activity;
import ba.optimus.fragments.activities.ActivityLogViewFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Record;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ActivityLogsAdapter extends CursorAdapter {
    LayoutInflater mInflater;
    private Context mContext;

    /**
     * Day format for the group header and time-of-day format for the start and end range; both
     * format in the device's default locale and time zone.
     */
    private static SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("dd.MM.yyyy");
    private static SimpleDateFormat gDateFormatDateItemTime = new SimpleDateFormat("HH:mm");

    /**
     * Column indices into the cursor, filled in newView and reused by bindView; a column the
     * cursor lacks gives -1.
     */
    private int mName;
    private int mStartDate;
    private int mEndDate;
    private int mID;
    private int mClientName;
    private int mDescription;
    private int m_id;
    private int mDeliveryPlaceName;
    private int mLocationName;

    /**
     * Clicks navigate through mContext, so the context passed here must be an AppCompatActivity
     * for a row to open.
     */
    public ActivityLogsAdapter(Context context, Cursor c, Fragment fragment) {
        super(context, c);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.item_list_row, parent, false);
        try {

            // Indices are looked up while m_id is still 0, and later rows reuse them because every
            // row of one cursor has the same columns.
            if (m_id == 0)
            {
                m_id = cursor.getColumnIndex("_id");
                mID = cursor.getColumnIndex("id");
                mClientName = cursor.getColumnIndex("ClientName");
                mName = cursor.getColumnIndex("item_name");
                cursor.getColumnIndex("SectionName");
                mDeliveryPlaceName = cursor.getColumnIndex("DeliveryPlaceName");
                mLocationName = cursor.getColumnIndex("LocationName");
                mStartDate = cursor.getColumnIndex("start_time");
                mEndDate = cursor.getColumnIndex("end_time");
                cursor.getColumnIndex("user_name");
                mDescription = cursor.getColumnIndex("note");
            }
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.lit_header = (TextView) view.findViewById(R.id.lit_header);
            viewHolder.lit_avatar = (TextView) view.findViewById(R.id.itemIcon);
            viewHolder.lit_sub_text = (TextView) view.findViewById(R.id.lit_sub_text);
            viewHolder.lit_sub_total = (TextView) view.findViewById(R.id.lit_sub_total);
            viewHolder.lit_sup_text = (TextView) view.findViewById(R.id.lit_sup_text);
            viewHolder.lit_sup_total = (TextView) view.findViewById(R.id.lit_sup_total);
            viewHolder.lit_text = (TextView) view.findViewById(R.id.lit_text);
            viewHolder.lit_total = (TextView) view.findViewById(R.id.lit_total);

            // Opens the log detail screen for the tapped row and passes its local _id under the
            // key "_id". The fragment is added over content_frame and pushed on the back stack, so
            // Back returns to this list.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {

                        ViewHolder holder = (ViewHolder) view.getTag();
                        final Fragment fragment = ActivityLogViewFragment.newInstance();
                        Bundle bundle = new Bundle();
                        bundle.putLong("_id", holder._id);
                        fragment.setArguments(bundle);
                        // If the context is not an AppCompatActivity this cast throws, the catch
                        // below logs it and nothing opens.
                        AppCompatActivity activity = (AppCompatActivity) mContext;
                        activity.getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment, "activityLogViewFragment").addToBackStack(null).commit();
                    } catch (Exception e) {
                        optimus.AddError("ActivityLogAdapter OnClickListener", e.getMessage(), e);
                    }
                }
            });


            //Long click listener: resets a local (not yet synced) record so it gets synced again
            view.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {
                    try {

                        ViewHolder holder = (ViewHolder) view.getTag();
                        long id = holder.ID;

                        // Only rows with an ID of 0 or below are reset, and a row with a positive
                        // ID is left unchanged.
                        if (id > 0) {
                            return false;
                        }

                        // Loads the full record by its local _id, clears its Sync flag and sets
                        // its ID to 0, then writes it back through AddOrUpdate with false as the
                        // second argument.
                        Record item = DL_Activity.GET_Record(holder._id);
                        item.Sync = false;
                        item.ID = 0L;
                        DL_Activity.AddOrUpdate(item, false);

                    } catch (Exception e) {
                        optimus.AddError("ActivityLogAdapter OnLongClickListener", e.getMessage(), e);
                    }

                    // Every path returns false, which marks the long press as not handled.
                    return false;
                }
            });

            // The tag links this method, bindView and both listeners, which all read the same
            // holder back with getTag.
            view.setTag(viewHolder);
        } catch (Exception e) {
            optimus.AddError("ActivityLogsAdapter newView", e.getMessage(), e);
        }

        return view;
    }


    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {

            ViewHolder holder = (ViewHolder) view.getTag();

            String name = cursor.getString(mName);

            holder._id = cursor.getLong(m_id);
            holder.ID = cursor.getLong(mID);
            holder.Name = name;

            holder.lit_text.setText(name);
            // Sub text becomes "client - delivery place", or "client - location" when there is no
            // delivery place. It is composed only when a client name and at least one of the two
            // place names are present; otherwise it is cleared.
            if (cursor.getString(mClientName) != null && (cursor.getString(mDeliveryPlaceName) != null || cursor.getString(mLocationName) != null)) {
                holder.lit_sub_text.setText(cursor.getString(mClientName) + " - " + (cursor.getString(mDeliveryPlaceName) != null ? cursor.getString(mDeliveryPlaceName) : (cursor.getString(mLocationName) != null ? cursor.getString(mLocationName) : "")));
            } else {
                holder.lit_sub_text.setText("");
            }

            // A non-null note replaces the client and place text composed above.
            if (cursor.getString(mDescription) != null) {
                holder.lit_sub_text.setText(cursor.getString(mDescription));
            }

            //host
            if (cursor.getInt(cursor.getColumnIndex("option_id")) == 55 && cursor.getInt(cursor.getColumnIndex("item_id")) > 0)
                if (optimus.getUser_2().data != null && optimus.getUser_2().data.get("shared").get("hosts") != null)
                    for (int i = 0; i < optimus.getUser_2().data.get("shared").get("hosts").size(); i++) {
                        // For a row whose option_id is 55 and whose item_id is positive, the
                        // shared hosts list in the user data is searched for an entry whose id
                        // equals item_id. The first match's name, upper-cased, replaces the sub
                        // text set above, including a note.
                        if (optimus.getUser_2().data.get("shared").get("hosts").get(i).get("id").asInt() == cursor.getInt(cursor.getColumnIndex("item_id"))) {
                            holder.lit_sub_text.setText(optimus.getUser_2().data.get("shared").get("hosts").get(i).get("name").asText().toUpperCase());
                            break;
                        }
                    }

            // Start and end are millisecond timestamps shown as times of day, e.g. "09:15 -
            // 10:45".
            holder.lit_total.setText(
                    gDateFormatDateItemTime.format(new Date(cursor.getLong(mStartDate))) +
                            " - " +
                            gDateFormatDateItemTime.format(new Date(cursor.getLong(mEndDate)))
            );

            // Duration in whole seconds, with integer division dropping the remainder: a start of
            // 0 ms and an end of 5,400,000 ms give 5400, and 1,999 ms gives 1.
            holder.lit_sup_total.setText(Common.convertDurationtoString((cursor.getLong(mEndDate) - cursor.getLong(mStartDate)) / 1000));

            String currentDate = gDateFormatDataItem.format(new Date(cursor.getLong(mStartDate)));
            String previousDate = null;
            // Steps back one row to read the previous start date, then forward again so the cursor
            // is left where the adapter placed it; position 0 has no row above, so it always shows
            // a header.
            if (cursor.getPosition() > 0 && cursor.moveToPrevious()) {
                previousDate = gDateFormatDataItem.format(new Date(cursor.getLong(mStartDate)));
                cursor.moveToNext();
            }
            // Two rows on the same day hide the second row's header, and the first row of each new
            // day shows it.
            if (previousDate != null && previousDate.equals(currentDate)) {
                holder.lit_header.setVisibility(View.GONE);
            } else {
                holder.lit_header.setVisibility(View.VISIBLE);
                holder.lit_header.setText(currentDate);
            }

            // The avatar shows the first two characters of the name, or the whole name when it is
            // shorter. A null name throws here, and the catch skips the remaining steps for this
            // row.
            if (name.length() > 1)
                name = name.substring(0, 2);

            holder.lit_avatar.setText(name);
            // Shows the server ID as text; the same value picks the avatar colour below.
            holder.lit_sup_text.setText(cursor.getString(mID));

            // An ID above 0 gives green, exactly 0 gives orange and below 0 gives red. Together
            // with the long-click rule, orange and red rows are the ones a long press can reset.
            if (cursor.getInt(mID) > 0)
                holder.lit_avatar.setBackgroundResource(R.drawable.avatar_bg_green);
            else if (cursor.getInt(mID) == 0)
                holder.lit_avatar.setBackgroundResource(R.drawable.avatar_bg_orange);
            else if (cursor.getInt(mID) < 0)
                holder.lit_avatar.setBackgroundResource(R.drawable.avatar_bg_red);
        } catch (Exception e) {
            optimus.AddError("ActivityLogsAdapter bindView", e.getMessage(), e);
        }
    }
}
