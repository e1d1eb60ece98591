/*
 * Fills list rows from a cursor of placement records. Each row shows the client and delivery place
 * names, the form id, the category and competition from the row's JSON data, the entry time, a day
 * header, a colored avatar and a comments badge. newView inflates the shared row layout, caches
 * column indexes on first use, stores a ViewHolder as the view's tag and wires a click that opens
 * PlacementViewFragment. bindView then rewrites that holder for whichever cursor row the recycled
 * view now shows. A header appears only where a row's day differs from the row just above it, so
 * one header per day results only when rows of the same day are adjacent. Errors in either method
 * are logged through optimus.AddError and leave the row partly filled.
 */
package ba.optimus.adapters;

import android.annotation.SuppressLint;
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ba.optimus.R;
import ba.optimus.data.DL_Messages;
import ba.optimus.fragments.deliveryplaces.PlacementViewFragment;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PlacementAdapter extends CursorAdapter {

    /**
     * Column indexes are resolved from the cursor by name. m_id starting at 0 marks that the
     * lookup in newView has not run yet.
     */
    private int m_id = 0;
    private int mID;
    private int mDOE;
    private int mDeliveryPlaceName;
    private int mClientName;
    private int mDeliveryPlaceID;
    private int mSync;
    private int mActive;

    private Context mContext;
    LayoutInflater mInflater;
    private Fragment mFragment;
    /**
     * These formatters are shared by every instance. The first formats the day for the header and
     * the second the hour and minute beside the row; both use the default time zone.
     */
    static SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("dd.MM.yyyy");
    static SimpleDateFormat gDateFormatDateItemTime = new SimpleDateFormat("HH:mm");

    /**
     * The context is kept for the click handler, which casts it to AppCompatActivity to reach its
     * fragment manager. The host fragment is kept so it can be handed to the opened detail view.
     */
    public PlacementAdapter(Context context, Cursor c, Fragment fragment) {
        super(context, c);
        this.mContext = context;
        mInflater = (LayoutInflater.from(context));
        mFragment = fragment;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = mInflater.inflate(R.layout.ws_generic_rowlayout, parent, false);

        try {

            // Indexes are looked up on the first row view created and reused for every later bind.
            // This holds only while every cursor given to the adapter has the same column layout.
            if (m_id == 0) {
                m_id = cursor.getColumnIndex("_id");
                mID = cursor.getColumnIndex("form_id");
                mDOE = cursor.getColumnIndex("doe");
                mSync = cursor.getColumnIndex("sync");
                mActive = cursor.getColumnIndex("active");
                cursor.getColumnIndex("data");
                mDeliveryPlaceName = cursor.getColumnIndex("delivery_place_name");
                mClientName = cursor.getColumnIndex("client_name");
                mDeliveryPlaceID = cursor.getColumnIndex("for_item_id");
            }

            final ViewHolder holder = new ViewHolder();
            holder._id = cursor.getLong(m_id);

            holder.lit_avatar = (TextView) view.findViewById(R.id.lit_avatar);
            holder.lit_text = (TextView) view.findViewById(R.id.lit_text);
            holder.lit_total = (TextView) view.findViewById(R.id.lit_total);
            holder.lit_header = (TextView) view.findViewById(R.id.lit_header);
            holder.lit_sub_text = (TextView) view.findViewById(R.id.lit_sub_text);
            holder.lit_sup_text = (TextView) view.findViewById(R.id.lit_sup_text);
            holder.lit_sub_total = (TextView) view.findViewById(R.id.lit_sub_total);
            holder.lit_sup_total = (TextView) view.findViewById(R.id.lit_sup_total);
            holder.lit_comments_count = (TextView) view.findViewById(R.id.lit_comments_count);
            holder.rl_comments = (RelativeLayout) view.findViewById(R.id.rl_comments);

            // The click reads the holder back from the tag at click time, because bindView
            // rewrites _id and SecondID each time this recycled view is rebound. The detail
            // fragment is added over fragment_holder and put on the back stack, so Back returns to
            // the list.
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    try {
                        PlacementViewFragment placementViewFragment = PlacementViewFragment.newInstance();
                        placementViewFragment._id = ((ViewHolder) v.getTag())._id;
                        placementViewFragment.DeliveryPlaceID = ((ViewHolder) v.getTag()).SecondID;
                        placementViewFragment.fragment = mFragment;
                        FragmentManager fm = ((AppCompatActivity) mContext).getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.add(R.id.fragment_holder, placementViewFragment, "placementViewFragment").addToBackStack(null).commit();
                    } catch (Exception ex) {
                        // If the context is not an AppCompatActivity, the cast throws a
                        // ClassCastException that lands here, so the tap is only logged.
                        optimus.AddError("PlacementAdapter newView", ex.getMessage(), ex);
                    }
                }
            });

            // bindView finds the holder only through this tag, so the tag has to be set on the
            // view that is returned.
            view.setTag(holder);
        } catch (Exception ex) {
            optimus.AddError("PlacementAdapter newView", ex.getMessage(), ex);
        }

        return view;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {
            final ViewHolder holder = (ViewHolder) view.getTag();
            ObjectMapper mapper = new ObjectMapper();
            // The data column holds JSON parsed on every bind. Malformed JSON, or a missing
            // category_name or competition_name field, throws and leaves the rest of this row
            // unset.
            JsonNode data = mapper.readTree(cursor.getString(cursor.getColumnIndex("data")));
            // A null client or place name becomes empty text but the separator stays. A row with
            // no client and the place Depot therefore reads " - Depot".
            String sClient = (cursor.isNull(mClientName)) ? "" : cursor.getString(mClientName);
            sClient += " - " + ((!cursor.isNull(mDeliveryPlaceName)) ? cursor.getString(mDeliveryPlaceName) : "");

            holder.Name = sClient;

            holder.lit_text.setText(sClient);

            holder.lit_sup_text.setText(cursor.getString(mID));

            holder.lit_sub_text.setText(data.get("category_name").asText() + " - " + data.get("competition_name").asText());

            // doe is read as epoch milliseconds. The time goes to the top-right field, while the
            // day goes to the header below.
            holder.lit_sup_total.setText(gDateFormatDateItemTime.format(new Date(cursor.getLong(mDOE))));

            holder._id = cursor.getLong(m_id);
            holder.ID = cursor.getLong(mID);
            holder.SecondID = cursor.getLong(mDeliveryPlaceID);

            // To decide the header, the cursor steps back one row to read its day and then forward
            // again. That forward step must come before the sync, active and form_id reads further
            // down. For example, two rows on the same day at 09:00 and 14:00 give the second a
            // hidden header, while the row at position 0 always shows it.
            String currentPlanDate = gDateFormatDataItem.format(new Date(cursor.getLong(mDOE)));
            String prevPlanDate = null;

            if (cursor.getPosition() > 0) {
                if (cursor.moveToPrevious()) {
                    prevPlanDate = gDateFormatDataItem.format(new Date(cursor.getLong(mDOE)));
                    cursor.moveToNext();
                }
            }

            if (prevPlanDate != null && prevPlanDate.equals(currentPlanDate))
                holder.lit_header.setVisibility(View.GONE);
            else {
                holder.lit_header.setVisibility(View.VISIBLE);
                holder.lit_header.setText(currentPlanDate);
            }

            // sClient always contains the three-character separator, so there are always two
            // characters to take. A null client gives " - Depot" and the avatar " -".
            String sAvatar = (sClient.length() > 1) ? sClient.substring(0, 2) : sClient;
            holder.lit_avatar.setText(sAvatar);
            // Colors are applied in order and the last match wins: gray by default, blue when sync
            // is 1, then light green when active is 0 or form_id is negative. A synced row with
            // form_id -5 therefore ends green.
            holder.lit_avatar.setBackgroundResource(R.drawable.gray_text_circle);

            if (cursor.getInt(mSync) == 1)
                holder.lit_avatar.setBackgroundResource(R.drawable.blue_text_circle);

            if (cursor.getInt(mActive) == 0 || cursor.getLong(mID) < 0)
                holder.lit_avatar.setBackgroundResource(R.drawable.lite_green_circle);

            // The row count of the returned cursor is the number shown. 48L is the first key for
            // both comment queries and form_id the second, and each cursor is closed once counted.
            Cursor commentsCount = DL_Messages.GET_CommentsCount(48L, holder.ID);

            if (commentsCount.getCount() > 0) {
                holder.rl_comments.setVisibility(View.VISIBLE);
                holder.lit_comments_count.setText(String.valueOf(commentsCount.getCount()));
            } else
                holder.rl_comments.setVisibility(View.GONE);

            commentsCount.close();

            Cursor unreadCommentsCount = DL_Messages.GET_UnreadCommentsCount(48L, holder.ID);

            // Any unread comment turns the count dark blue. Otherwise it is reset to dark gray, so
            // a recycled view drops the color left by an earlier row.
            if (unreadCommentsCount.getCount() > 0)
                holder.lit_comments_count.setTextColor(ContextCompat.getColor(context, R.color.holo_blue_dark));
            else
                holder.lit_comments_count.setTextColor(ContextCompat.getColor(context, R.color.darkgray));

            unreadCommentsCount.close();
        } catch (Exception ex) {
            optimus.AddError("PlacementAdapter bindView", ex.getMessage(), ex);
        }
    }
}
