/*
 * Lists store audit forms from a Cursor and opens the tapped one. newView inflates a row, looks up
 * column indexes once and caches them in fields, then builds a ViewHolder. It also attaches a
 * click listener that loads the form by the holder's _id, sets it as the current form in optimus
 * and adds StoreAuditViewFragment to fl_Details on the back stack. bindView fills the row from the
 * cursor and its "data" JSON: a date header and time from "doe", avatar color from sync and active
 * state, client and delivery place names, counts of availabilities and displays, rating, and
 * comment count with unread highlighting. Exceptions in either step go to optimus.AddError rather
 * than being thrown.
 */
package ba.optimus.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.fragments.deliveryplaces.store_audit.StoreAuditViewFragment;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Client;
import ba.optimus.models.DeliveryPlace;
import ba.optimus.models.Form;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StoreAuditAdapter extends CursorAdapter {
    /**
     * Shared by all instances; bindView formats the "doe" milliseconds into the day header with
     * this pattern and the row time with the one below.
     */
    static SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("dd.MM.yyyy");
    static SimpleDateFormat gDateFormatDateItemTime = new SimpleDateFormat("HH:mm");
    private Context mContext;
    private Long option_id;
    LayoutInflater mInflater;
    /**
     * Column indexes are filled on the first newView; m_id still being 0 triggers the lookup, so a
     * cursor with "_id" at index 0 repeats it for every new view.
     */
    private int mID = 0;
    private int m_id = 0;
    private int mDOE = 0;
    private int mSync = 0;
    private int mActive = 0;
    private int mData = 0;
    /**
     * Text colors of the comment count as inflated, captured once so bindView can restore them
     * after a row was painted white for unread comments.
     */
    private ColorStateList mDefaultCommentsColor;
    public StoreAuditAdapter(Context context, Cursor c, Fragment fragment, Long option_id) {
        super(context, c);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        // option_id scopes both comment count queries in bindView.
        this.option_id = option_id;
    }

    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View view = mInflater.inflate(R.layout.list_row_audits, viewGroup, false);
        try {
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
            // Holds the current row's _id; bindView overwrites it on every bind, and the click
            // listener reads whatever the tag holds at tap time.
            holder._id = cursor.getLong(m_id);
            holder.lit_avatar = (TextView) view.findViewById(R.id.lit_Avatar);
            holder.lit_text = (TextView) view.findViewById(R.id.lit_Text);
            holder.lit_header = (TextView) view.findViewById(R.id.lit_Header);
            holder.lit_sub_text = (TextView) view.findViewById(R.id.lit_SubText);
            holder.lit_sub_total = (TextView) view.findViewById(R.id.lit_SubTotal);
            holder.lit_sup_total = (TextView) view.findViewById(R.id.lit_SupTotal);
            holder.lit_sup_text = (TextView) view.findViewById(R.id.lit_SupText);
            holder.lit_comments_count = (TextView) view.findViewById(R.id.lit_CommentsCount);
            if (mDefaultCommentsColor == null) {
                mDefaultCommentsColor = holder.lit_comments_count.getTextColors();
            }
            holder.rl_comments = (RelativeLayout) view.findViewById(R.id.rl_Comments);
            holder.rating_bar = (RatingBar) view.findViewById(R.id.rating_bar);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The holder comes from the tapped view's tag, so after recycling the
                        // click follows the row the view is currently bound to.
                        Form form = ba.optimus.data.DL_Forms.GET(((ViewHolder) view.getTag())._id);
                        if (form != null) {
                            optimus.setForm(form);
                            ((AppCompatActivity) mContext).getSupportFragmentManager().beginTransaction().add(R.id.fl_Details, new StoreAuditViewFragment(), "StoreAuditViewFragment").addToBackStack(null).commit();
                        }
                    } catch (Exception Exc) {
                        optimus.AddError("StoreAuditAdapter onClick", Exc.getMessage(), Exc);
                    }
                }
            });
            view.setTag(holder);
        } catch (Exception Exc) {
            optimus.AddError("StoreAuditAdapter newView", Exc.getMessage(), Exc);
        }
        return view;
    }

    public void bindView(View view, Context context, Cursor cursor) {
        try {
            ViewHolder holder = (ViewHolder) view.getTag();
            ObjectNode data = (ObjectNode) new ObjectMapper().readTree(cursor.getString(mData));
            holder._id = cursor.getLong(m_id);
            holder.ID = cursor.getLong(mID);
            String currentDate = gDateFormatDataItem.format(new Date(cursor.getLong(mDOE)));
            String previousDate = null;
            // The date header is shown only on the first row of each day
            if (cursor.getPosition() > 0) {
                // Peeking at the previous row moves the shared cursor, so moveToNext puts it back
                // before the remaining columns are read; two rows on the same day show the header
                // only on the upper one.
                if (cursor.moveToPrevious()) {
                    previousDate = gDateFormatDataItem.format(new Date(cursor.getLong(mDOE)));
                    cursor.moveToNext();
                }
            }
            if (previousDate != null && previousDate.equals(currentDate)) {
                holder.lit_header.setVisibility(View.GONE);
            } else {
                holder.lit_header.setVisibility(View.VISIBLE);
                holder.lit_header.setText(currentDate);
            }
            holder.lit_sup_total.setText(gDateFormatDateItemTime.format(new Date(cursor.getLong(mDOE))));
            holder.lit_avatar.setBackgroundResource(R.drawable.draw_bg_background);
            // Later checks override earlier ones: default, then accent when synced, then red when
            // inactive or form_id is negative, so red wins over accent.
            if (cursor.getInt(mSync) == 1) {
                holder.lit_avatar.setBackgroundResource(R.drawable.draw_bg_accent);
            }
            if (cursor.getInt(mActive) == 0 || cursor.getLong(mID) < 0) {
                holder.lit_avatar.setBackgroundResource(R.drawable.draw_bg_red);
            }

            // client_id, object_id, availabilities, displays and rating are read from the data
            // JSON; a missing key makes get return null, the exception is logged and the row stays
            // partly filled.
            JsonNode dataTop = optimus.mapperTemp.readTree(cursor.getString(mData));
            Client client = ba.optimus.data.DL_Clients.GetByClientID(dataTop.get("client_id").asLong());
            DeliveryPlace deliveryPlace = ba.optimus.data.DL_Clients.GetByDeliveryPlaceID(dataTop.get("object_id").asLong());
            String text = (client != null ? client.Name : "") + " - " + (deliveryPlace != null ? deliveryPlace.Name : "");
            holder.lit_text.setText(text);
            holder.lit_sub_text.setText(mContext.getString(R.string.lit_availability) + ": x" + dataTop.get("availabilities").size() + " | " + mContext.getString(R.string.lit_display) + ": x" + dataTop.get("displays").size());
            holder.lit_sup_text.setText(cursor.getString(mID));
            holder.rating_bar.setRating((float) dataTop.get("rating").asDouble());
            // The avatar gets the first two characters of the text; client "A" gives "A ", and no
            // client and no place gives " -" from " - ".
            String head = text.length() > 1 ? text.substring(0, 2) : text;
            holder.lit_avatar.setText(head);
            // Comments are counted by the row count of the returned cursor, keyed by option_id and
            // the form_id in holder.ID; each cursor is closed after use.
            Cursor cursorComments = ba.optimus.data.DL_Messages.GET_CommentsCount(option_id, holder.ID);
            if (cursorComments.getCount() > 0) {
                holder.rl_comments.setVisibility(View.VISIBLE);
                holder.lit_comments_count.setText(String.valueOf(cursorComments.getCount()));
            } else {
                holder.rl_comments.setVisibility(View.GONE);
            }
            cursorComments.close();
            Cursor cursorUnreadComments = ba.optimus.data.DL_Messages.GET_UnreadCommentsCount(option_id, holder.ID);
            if (cursorUnreadComments.getCount() > 0) {
                // Unread comments turn the count white; otherwise the cached default colors are
                // restored so a recycled row does not stay white.
                holder.lit_comments_count.setTextColor(ContextCompat.getColor(context, R.color.white));
            } else if (mDefaultCommentsColor != null) {
                holder.lit_comments_count.setTextColor(mDefaultCommentsColor);
            }
            cursorUnreadComments.close();
        } catch (Exception Exc) {
            optimus.AddError("StoreAuditAdapter newView", Exc.getMessage(), Exc);
        }
    }
}
