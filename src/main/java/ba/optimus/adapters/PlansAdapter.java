/*
 * Fills list rows from a cursor of form records whose JSON data carries a document type and a
 * brands list. Each row shows a type label, the brand count, the form id, the entry time, a day
 * header, a colored avatar and a comments badge. newView inflates the shared row layout, caches
 * the column indexes and the comment count's default text colors, and stores a ViewHolder as the
 * view's tag. bindView rewrites that holder whenever the view is reused for another row. The
 * option id given to the constructor keys the comment queries, so the badge follows whichever
 * option the caller passes, and errors are logged through optimus.AddError.
 */
package ba.optimus.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.data.DL_Messages;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PlansAdapter extends CursorAdapter {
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
    /**
     * This is the first key for both comment queries, fixed for each adapter instance.
     */
    private Long option_id;
    /**
     * Holds the text colors the row layout gives the comment count, captured from each new view
     * and restored when a row has no unread comments. It is a single field for the whole adapter,
     * so the colors of the last inflated view are the ones used.
     */
    private ColorStateList mDefaultCommentsColor;
    LayoutInflater mInflater;
    static SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("dd.MM.yyyy");
    static SimpleDateFormat gDateFormatDateItemTime = new SimpleDateFormat("HH:mm");

    /**
     * The context is also used in bindView to read the brands label.
     */
    public PlansAdapter(Context context, Cursor c, Fragment fragment, Long _option_id) {
        super(context, c);
        this.mContext = context;
        mInflater = (LayoutInflater.from(context));
        this.option_id = _option_id;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = mInflater.inflate(R.layout.ws_generic_rowlayout, parent, false);

        try {
            // Indexes are looked up once, on the first row view, and reused while later cursors
            // keep the same column layout.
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
            // The colors are read here, before bindView can change them, so the field holds the
            // layout's own colors rather than the blue set for unread comments.
            mDefaultCommentsColor = holder.lit_comments_count.getTextColors();
            holder.rl_comments = (RelativeLayout) view.findViewById(R.id.rl_comments);

            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View pv) {
                    try {
                        ViewHolder holder = (ViewHolder) pv.getTag();

                    } catch (Exception ex) {
                        optimus.AddError("PlansAdapter onClick", ex.getMessage(), ex);
                    }

                }
            });

            // bindView finds the holder only through this tag.
            view.setTag(holder);
        } catch (Exception ex) {
            optimus.AddError("PlansAdapter newView", ex.getMessage(), ex);
        }
        return view;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {
            final ViewHolder holder = (ViewHolder) view.getTag();
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode data = (ObjectNode) mapper.readTree(cursor.getString(mData));

            holder._id = cursor.getLong(m_id);
            holder.ID = cursor.getLong(mID);
            final String currentPlanDate = gDateFormatDataItem.format(new Date(cursor.getLong(mDOE)));
            String prevPlanDate = null;

            // The cursor steps back only when it is not on the first row. moveToNext brings it
            // back before sync, active and form_id are read below. Two rows of one day at 09:00
            // and 14:00 leave the second without a header.
            if (cursor.getPosition() > 0 && cursor.moveToPrevious()) {
                prevPlanDate = gDateFormatDataItem.format(new Date(cursor.getLong(mDOE)));
                cursor.moveToNext();
            }

            if (prevPlanDate != null && prevPlanDate.equals(currentPlanDate))
                holder.lit_header.setVisibility(View.GONE);
            else {
                holder.lit_header.setVisibility(View.VISIBLE);
                holder.lit_header.setText(currentPlanDate);
            }

            holder.lit_sup_total.setText(gDateFormatDateItemTime.format(new Date(cursor.getLong(mDOE))));

            // The last match wins: gray, blue when sync is 1, then light green when active is 0 or
            // form_id is negative.
            holder.lit_avatar.setBackgroundResource(R.drawable.gray_text_circle);

            if (cursor.getInt(mSync) == 1)
                holder.lit_avatar.setBackgroundResource(R.drawable.blue_text_circle);

            if (cursor.getInt(mActive) == 0 || cursor.getLong(mID) < 0)
                holder.lit_avatar.setBackgroundResource(R.drawable.lite_green_circle);

            // A document_type_id of 1 or 2 picks a label; any other value leaves it empty, so the
            // title and avatar are blank. A missing document_type_id or brands key throws and
            // leaves the rest of the row unset.
            JsonNode competitiveActivitiesJSONFormNode = optimus.mapperTemp.readTree(cursor.getString(mData));

            String sCAType = "";
            if (competitiveActivitiesJSONFormNode.get("document_type_id").asInt() == 1)
                sCAType = context.getString(R.string.ca_form_1);
            if (competitiveActivitiesJSONFormNode.get("document_type_id").asInt() == 2)
                sCAType = context.getString(R.string.ca_form_2);

            holder.lit_text.setText(sCAType);
            // The brand count is the size of the brands array, so a list of three brands appends
            // ": x3" to the brands label.
            holder.lit_sub_text.setText(mContext.getString(R.string.string_txt_brands) + ": x" + Integer.toString(competitiveActivitiesJSONFormNode.get("brands").size()));
            holder.lit_sup_text.setText(cursor.getString(mID));

            // Unlike the placement lists, the avatar comes from the type label, so an empty label
            // gives an empty avatar.
            String sAvatar = sCAType.length() > 1 ? sCAType.substring(0, 2) : sCAType;
            holder.lit_avatar.setText(sAvatar);

            // option_id is the first key and form_id the second. The row count of the returned
            // cursor is the number shown, and each cursor is closed once counted.
            Cursor commentsCount = DL_Messages.GET_CommentsCount(option_id, holder.ID);

            if (commentsCount.getCount() > 0) {
                holder.rl_comments.setVisibility(View.VISIBLE);
                holder.lit_comments_count.setText(String.valueOf(commentsCount.getCount()));
            } else
                holder.rl_comments.setVisibility(View.GONE);

            commentsCount.close();

            Cursor unreadCommentsCount = DL_Messages.GET_UnreadCommentsCount(option_id, holder.ID);

            // Without unread comments, the saved layout colors are restored, which clears any blue
            // left by an earlier row on a recycled view.
            if (unreadCommentsCount.getCount() > 0)
                holder.lit_comments_count.setTextColor(ContextCompat.getColor(context, R.color.holo_blue_dark));
            else
                holder.lit_comments_count.setTextColor(mDefaultCommentsColor);

            unreadCommentsCount.close();

        } catch (Exception ex) {
            optimus.AddError("PlansAdapter bindView", ex.getMessage(), ex);
        }
    }

}
