/*
 * Lists competition-activity forms from a cursor, grouped under date headers. Each row shows the
 * client and delivery place names, the competition name, the form number, the time, a
 * status-colored avatar and a comment counter. newView caches column indexes and installs a click
 * listener that opens CompetitionActivityViewFragment for the row's _id. bindView parses each
 * row's JSON data, resolves names through DL_Clients and counts comments through DL_Messages. The
 * context must be an AppCompatActivity for a click to reach its fragment manager; otherwise the
 * cast fails and the error is logged, like every other failure here.
 */
package ba.optimus.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.data.DL_Clients;
import ba.optimus.data.DL_Messages;
import ba.optimus.fragments.deliveryplaces.CompetitionActivityViewFragment;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CompetitionActivityAdapter extends CursorAdapter {
    /**
     * This day-level format both labels headers and compares consecutive rows; the time format
     * shows the hour within that day.
     */
    static SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("dd.MM.yyyy");
    static SimpleDateFormat gDateFormatDateItemTime = new SimpleDateFormat("HH:mm");
    LayoutInflater mInflater;
    private int mID;
    private int m_id;
    private int mData;
    private int mDOE;
    private int mSync;
    private int mActive;
    private Context mContext;
    private Fragment mFragment;

    public CompetitionActivityAdapter(Context context, Cursor c, Fragment fragment) {
        super(context, c);

        mContext = context;
        mInflater = LayoutInflater.from(context);
        mFragment = fragment;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        final View rootView = mInflater.inflate(R.layout.item_list_row, viewGroup, false);
        try {
            // Column indexes are cached on the first new view while m_id is 0, then reused by
            // bindView.
            if (m_id == 0) {
                m_id = cursor.getColumnIndex("_id");
                mID = cursor.getColumnIndex("form_id");
                mDOE = cursor.getColumnIndex("doe");
                mSync = cursor.getColumnIndex("sync");
                mActive = cursor.getColumnIndex("active");
                cursor.getColumnIndex("option_id");
                mData = cursor.getColumnIndex("data");

            }
            ViewHolder holder = new ViewHolder();
            // bindView overwrites this _id, and the click listener reads the value bindView left.
            holder._id = cursor.getLong(m_id);
            holder.lit_avatar = (TextView) rootView.findViewById(R.id.lit_avatar);
            holder.lit_text = (TextView) rootView.findViewById(R.id.lit_text);
            holder.lit_total = (TextView) rootView.findViewById(R.id.lit_total);
            holder.lit_header = (TextView) rootView.findViewById(R.id.lit_header);

            holder.lit_sub_text = (TextView) rootView.findViewById(R.id.lit_sub_text);
            holder.lit_sub_total = (TextView) rootView.findViewById(R.id.lit_sub_total);
            holder.lit_sup_total = (TextView) rootView.findViewById(R.id.lit_sup_total);
            holder.lit_sup_text = (TextView) rootView.findViewById(R.id.lit_sup_text);

            holder.lit_comments_count = (TextView) rootView.findViewById(R.id.lit_comments_count);
            holder.rl_comments = (RelativeLayout) rootView.findViewById(R.id.rl_comments);

            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ViewHolder holder = (ViewHolder) v.getTag();

                        // The view fragment is added over R.id.container and placed on the back
                        // stack, so Back returns to this list.
                        CompetitionActivityViewFragment fragment = CompetitionActivityViewFragment.newInstance();

                        fragment._id = holder._id;
                        // The new fragment receives the row's _id and the host fragment passed to
                        // the constructor.
                        fragment.fragment = mFragment;

                        ((AppCompatActivity) mContext).getSupportFragmentManager().beginTransaction().
                                add(R.id.container
                                        , fragment, "competitionActivityViewFragment").addToBackStack(null).commit();

                    } catch (Exception ex) {
                        optimus.AddError("CompetitionActivityAdapter onClick", ex.getMessage(), ex);
                    }
                }
            });
            rootView.setTag(holder);
        } catch (Exception ex) {
            optimus.AddError("CompetitionActivityAdapter newView", ex.getMessage(), ex);
        }
        return rootView;
    }

    @Override
    public void bindView(View rootView, Context context, Cursor cursor) {
        try {
            ViewHolder holder = (ViewHolder) rootView.getTag();

            ObjectNode data = (ObjectNode) new ObjectMapper().readTree(cursor.getString(cursor.getColumnIndex("data")));

            holder._id = cursor.getLong(m_id);
            holder.ID = cursor.getLong(mID);

            String _current = gDateFormatDataItem.format(new Date(cursor.getLong(mDOE)));
            String _previous = null;

            if (cursor.getPosition() > 0)
                if (cursor.moveToPrevious()) {
                    // After formatting the previous row's date, the cursor steps forward again,
                    // leaving it on the current row for the reads below.
                    _previous = gDateFormatDataItem.format(new Date(cursor.getLong(mDOE)));
                    cursor.moveToNext();
                }

            // Rows from the same day share one header. Example: three rows on one day followed by
            // one on the next day give headers on the first and fourth rows only.
            if (_previous == null || !_previous.equals(_current)) {
                holder.lit_header.setVisibility(View.VISIBLE);
                holder.lit_header.setText(_current);
            } else {
                holder.lit_header.setVisibility(View.GONE);
            }

            holder.lit_sup_total.setText(gDateFormatDateItemTime.format(new Date(cursor.getLong(mDOE))));
            // Later checks override earlier ones for the avatar color: blue by default, the plain
            // circle once sync is 1, and red whenever active is 0 or form_id is negative, even if
            // synced.
            holder.lit_avatar.setBackgroundResource(R.drawable.circle_blue);

            if (cursor.getInt(mSync) == 1) {
                holder.lit_avatar.setBackgroundResource(R.drawable.circle);
            }

            if (cursor.getInt(mActive) == 0 || cursor.getLong(mID) < 0) {
                holder.lit_avatar.setBackgroundResource(R.drawable.circle_red);
            }

            // The data JSON must contain competition_name, client_id and object_id; a missing key
            // makes get return null, and the resulting exception is caught and logged.
            JsonNode formData = optimus.mapperTemp.readTree(cursor.getString(mData));
            String competitionName = formData.get("competition_name").asText();

            // The title joins the client's name and the delivery place's name; a client Market and
            // a place Center give "Market - Center".
            String t = DL_Clients.GetByClientID(formData.get("client_id").asLong()).Name + " - "
                    + DL_Clients.GetByDeliveryPlaceID(formData.get("object_id").asLong()).Name;
            holder.lit_text.setText(t); // title
            holder.lit_sub_text.setText(competitionName);
            holder.lit_sup_text.setText(cursor.getString(mID));  //number
            if (t.length() > 1)
                t = t.substring(0, 2);
            holder.lit_avatar.setText(t);

            //comment section
            Cursor cursorComments = DL_Messages.GET_CommentsCount(66L, holder.ID);
            // The number of rows the comments query returns is shown as the count; with none, the
            // comment badge is hidden.
            if (cursorComments.getCount() > 0) {
                holder.rl_comments.setVisibility(RelativeLayout.VISIBLE);
                holder.lit_comments_count.setText(String.valueOf(cursorComments.getCount()));
            } else {
                holder.rl_comments.setVisibility(RelativeLayout.GONE);
            }
            cursorComments.close();

            Cursor cursorUnreadComments = DL_Messages.GET_UnreadCommentsCount(66L, holder.ID);
            // Any unread comment turns the count orange; otherwise it is light blue. Both cursors
            // are closed after use.
            if (cursorUnreadComments.getCount() > 0) {
                holder.lit_comments_count.setTextColor(ContextCompat.getColor(context, R.color.orange));
            } else {
                holder.lit_comments_count.setTextColor(ContextCompat.getColor(context, R.color.blueLight));
            }
            cursorUnreadComments.close();

        } catch (Exception ex) {
            optimus.AddError("CompetitionActivityAdapter bindView", ex.getMessage(), ex);
        }
    }
}
