/*
 * Fills list rows from a cursor of placement state records. Each row shows the client and delivery
 * place names looked up through DL_Clients, the form id, a note from the row's JSON, the entry
 * time, a day header, a colored avatar and a comments badge. newView inflates the shared row
 * layout, caches column indexes on first use, stores a ViewHolder as the view's tag and wires a
 * click that opens PlacementStateViewFragment for the row's _id. bindView rewrites that holder
 * each time the view is reused for another cursor row. Failures in either method are logged
 * through optimus.AddError and leave the row partly filled.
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
import ba.optimus.data.DL_Clients;
import ba.optimus.data.DL_Messages;
import ba.optimus.fragments.deliveryplaces.PlacementStateViewFragment;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PlacementStateAdapter extends CursorAdapter {
    /**
     * Column indexes are found by name. m_id at 0 means newView has not looked them up yet.
     */
    private int m_id = 0;
    private int mID;
    private int mDOE;
    private int mData;
    private int mSync;
    private int mActive;

    private Context mContext;
    LayoutInflater mInflater;
    private Fragment mFragment;
    /**
     * These static formatters are shared by all instances, one for the day header and one for the
     * hour and minute, both in the default time zone.
     */
    static SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("dd.MM.yyyy");
    static SimpleDateFormat gDateFormatDateItemTime = new SimpleDateFormat("HH:mm");

    /**
     * The context must be an AppCompatActivity for the click to open the detail view. The fragment
     * is handed on to that view.
     */
    public PlacementStateAdapter(Context context, Cursor c, Fragment fragment) {
        super(context, c);
        this.mContext = context;
        mInflater = (LayoutInflater.from(context));
        mFragment = fragment;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = mInflater.inflate(R.layout.ws_generic_rowlayout, parent, false);

        try {
            // Indexes are looked up once, on the first row view, and then reused. This holds only
            // while every cursor given to this adapter has the same column layout.
            if (m_id == 0) {
                m_id = cursor.getColumnIndex("_id");
                mID = cursor.getColumnIndex("form_id");
                mDOE = cursor.getColumnIndex("doe");
                mSync = cursor.getColumnIndex("sync");
                mActive = cursor.getColumnIndex("active");
                cursor.getColumnIndex("option_id");
                mData = cursor.getColumnIndex("data");
            }

            final ViewHolder holder = new ViewHolder();
            holder._id = cursor.getLong(m_id);

            holder.lit_avatar = (TextView) view.findViewById(R.id.lit_avatar);
            holder.lit_text = (TextView) view.findViewById(R.id.lit_text);
            holder.lit_total = (TextView) view.findViewById(R.id.lit_total);
            holder.lit_header = (TextView) view.findViewById(R.id.lit_header);
            holder.lit_sub_text = (TextView) view.findViewById(R.id.lit_sub_text);
            holder.lit_sub_total = (TextView) view.findViewById(R.id.lit_sub_total);
            holder.lit_sup_total = (TextView) view.findViewById(R.id.lit_sup_total);
            holder.lit_sup_text = (TextView) view.findViewById(R.id.lit_sup_text);
            holder.lit_comments_count = (TextView) view.findViewById(R.id.lit_comments_count);
            holder.rl_comments = (RelativeLayout) view.findViewById(R.id.rl_comments);

            // Unlike the placement list, only the local _id travels to the detail fragment. It is
            // read from the tag at click time because bindView updates it whenever the view is
            // recycled. The fragment goes on the back stack, so Back returns here.
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View pv) {
                    try {
                        ViewHolder holder = (ViewHolder) pv.getTag();

                        PlacementStateViewFragment placementStateViewFragment = PlacementStateViewFragment.newInstance();
                        placementStateViewFragment._id = holder._id;
                        placementStateViewFragment.fragment = mFragment;
                        FragmentManager fm = ((AppCompatActivity) mContext).getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.add(R.id.fragment_holder, placementStateViewFragment, "placementStateViewFragment").addToBackStack(null).commit();
                    } catch (Exception ex) {
                        // If the context is not an AppCompatActivity, the resulting
                        // ClassCastException is caught here, so the tap is logged and ignored.
                        optimus.AddError("PlacementStateAdapter onClick", ex.getMessage(), ex);
                    }
                }
            });

            view.setTag(holder);
        } catch (Exception ex) {
            optimus.AddError("PlacementStateAdapter newView", ex.getMessage(), ex);
        }
        return view;
    }

    @SuppressLint({"DefaultLocale", "SetTextI18n"})
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {
            final ViewHolder holder = (ViewHolder) view.getTag();
            ObjectMapper mapper = new ObjectMapper();
            // The cast to ObjectNode means valid JSON that is not an object, such as an array,
            // throws and leaves the row unset. This copy is used only for the note.
            ObjectNode data = (ObjectNode) mapper.readTree(cursor.getString(cursor.getColumnIndex("data")));

            holder._id = cursor.getLong(m_id);
            holder.ID = cursor.getLong(mID);

            // The cursor steps back one row to compare days and then forward again, and that
            // return must come before the sync, active and form_id reads below. The first row, or
            // a row whose previous row falls on another day, shows the header; a second row of the
            // same day hides it.
            final String currentPlanDate = gDateFormatDataItem.format(new Date(cursor.getLong(mDOE)));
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

            holder.lit_sup_total.setText(gDateFormatDateItemTime.format(new Date(cursor.getLong(mDOE))));

            // Later matches overwrite earlier ones: gray, then blue if sync is 1, then light green
            // if active is 0 or form_id is below zero. An inactive row and a synced row with a
            // negative form_id therefore both end green.
            holder.lit_avatar.setBackgroundResource(R.drawable.gray_text_circle);

            if (cursor.getInt(mSync) == 1)
                holder.lit_avatar.setBackgroundResource(R.drawable.blue_text_circle);

            if (cursor.getInt(mActive) == 0 || cursor.getLong(mID) < 0)
                holder.lit_avatar.setBackgroundResource(R.drawable.lite_green_circle);

            // A second parse of the same column supplies client_id and object_id, which DL_Clients
            // resolves to names. A missing key throws here and skips the labels and the comment
            // badge.
            JsonNode jData = optimus.mapperTemp.readTree(cursor.getString(mData));

            String sClientName = DL_Clients.GetByClientID(jData.get("client_id").asLong()).Name + " - " + DL_Clients.GetByDeliveryPlaceID(jData.get("object_id").asLong()).Name;

            holder.lit_text.setText(sClientName);
            holder.lit_sup_text.setText(cursor.getString(mID));

            // asText with an empty default shows a JSON null note as blank text.
            holder.lit_sub_text.setText(data.get("note").asText(""));

            // The joined name always contains " - ", so the avatar is its first two characters;
            // for example "Ab - Cd" gives "Ab".
            String sAvatar = (sClientName.length() > 1) ? sClientName.substring(0, 2) : sClientName;

            holder.lit_avatar.setText(sAvatar);

            // 65L is the first key for both comment queries here, with form_id as the second. The
            // row count of the returned cursor is the number shown, and each cursor is closed once
            // counted.
            Cursor commentsCount = DL_Messages.GET_CommentsCount(65L, holder.ID);

            if (commentsCount.getCount() > 0) {
                holder.rl_comments.setVisibility(View.VISIBLE);
                holder.lit_comments_count.setText(String.valueOf(commentsCount.getCount()));
            } else
                holder.rl_comments.setVisibility(View.GONE);

            commentsCount.close();


            Cursor unreadCommentsCount = DL_Messages.GET_UnreadCommentsCount(65L, holder.ID);

            // Dark blue marks unread comments. The else branch resets the color to dark gray, so a
            // recycled view does not keep the blue of an earlier row.
            if (unreadCommentsCount.getCount() > 0)
                holder.lit_comments_count.setTextColor(ContextCompat.getColor(context, R.color.holo_blue_dark));
            else
                holder.lit_comments_count.setTextColor(ContextCompat.getColor(context, R.color.darkgray));

            unreadCommentsCount.close();
        } catch (Exception ex) {
            optimus.AddError("PlacementStateAdapter bindView", ex.getMessage(), ex);
        }
    }
}
