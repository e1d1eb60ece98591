/*
 * Shows a day-grouped log of retail product activity entries from a cursor, each with client and
 * delivery place names, the time, a sync state background, a count of checked products and a
 * comment badge. newView caches the column indexes in fields on first use and builds the row's
 * ViewHolder and click handler. bindView reads those indexes, parses the data column, looks up the
 * client and delivery place through DL_Clients and queries DL_Messages for comment counts. To
 * compare dates it steps the cursor back one row and forward again, so it expects the cursor to
 * sit on the row being bound. A tap adds a RetailProductActivityViewFragment for the row's _id to
 * frameMain on the back stack.
 */
package ba.optimus.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.data.DL_Clients;
import ba.optimus.data.DL_Messages;
import ba.optimus.fragments.retail_product_activity.RetailProductActivityViewFragment;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Client;
import ba.optimus.models.DeliveryPlace;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

public class RetailProductActivityLogAdapter extends CursorAdapter {
    LayoutInflater mInflater;
    private Context mContext;
    /**
     * Cached column indexes shared by all rows; they remain 0 until the first newView call.
     */
    private int m_id, mData, mDOE, mID, mSync, mActive;
    private Long option_id;
    /**
     * The comment count's original text colours, captured from the first inflated row so that rows
     * without unread comments can be reset after being set to white.
     */
    private ColorStateList mCommentsCountColors;
    /**
     * Static, so every instance shares these formatters: the first gives the day used for headers,
     * the second the HH:mm time shown in lit_sup_total.
     */
    static SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("dd.MM.yyyy");
    static SimpleDateFormat gDateFormatDateItemTime = new SimpleDateFormat("HH:mm");

    public RetailProductActivityLogAdapter(Context pContext, @Nullable Cursor c, Fragment fragment) {
        super(pContext, c);
        mContext = pContext;
        mInflater = LayoutInflater.from(pContext);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = mInflater.inflate(R.layout.item_list_client, parent, false);
        try {
            // Column indexes are looked up once and cached
            if (m_id == 0) {
                m_id = cursor.getColumnIndex("_id");
                mID = cursor.getColumnIndex("form_id");
                mDOE = cursor.getColumnIndex("doe");
                mSync = cursor.getColumnIndex("sync");
                mActive = cursor.getColumnIndex("active");
                cursor.getColumnIndex("option_id");
                mData = cursor.getColumnIndex("data");
            }

            ViewHolder viewHolder = new ViewHolder();
            // This reads _id from the cursor's current row, but bindView overwrites it, so the
            // value the click uses comes from bindView.
            viewHolder._id = cursor.getLong(m_id);
            viewHolder.lit_avatar = (TextView) v.findViewById(R.id.lit_avatar);
            viewHolder.lit_text = (TextView) v.findViewById(R.id.lit_text);
            viewHolder.lit_total = (TextView) v.findViewById(R.id.lit_total);
            viewHolder.lit_header = (TextView) v.findViewById(R.id.lit_header);
            viewHolder.lit_sub_text = (TextView) v.findViewById(R.id.lit_sub_text);
            viewHolder.lit_sub_total = (TextView) v.findViewById(R.id.lit_sub_total);
            viewHolder.lit_sup_total = (TextView) v.findViewById(R.id.lit_sup_total);
            viewHolder.lit_sup_text = (TextView) v.findViewById(R.id.lit_sup_text);
            viewHolder.lit_comments_count = (TextView) v.findViewById(R.id.lit_comments_count);
            // Captured once, from the first row inflated, before any bind has changed its colour.
            if (mCommentsCountColors == null)
                mCommentsCountColors = viewHolder.lit_comments_count.getTextColors();
            viewHolder.rl_comments = (RelativeLayout) v.findViewById(R.id.rl_comments);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The holder is fetched at click time, so the row last bound to this view
                        // is the one opened.
                        ViewHolder holder = (ViewHolder) v.getTag();
                        RetailProductActivityViewFragment retailProductActivityViewFragment = new RetailProductActivityViewFragment();
                        retailProductActivityViewFragment._id = holder._id;

                        ((AppCompatActivity) mContext).getSupportFragmentManager()
                                .beginTransaction().add(R.id.frameMain, retailProductActivityViewFragment, "retailProductActivityViewFragment").addToBackStack(null).commit();

                    } catch (Exception ex) {
                        optimus.AddError("RetailProductActivityLogAdapter onClick", ex.getMessage(), ex);
                    }
                }
            });
            v.setTag(viewHolder);
        } catch (Exception ex) {
            optimus.AddError("RetailProductActivityLogAdapter newView", ex.getMessage(), ex);
        }
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            // This parse supplies the products array; the same column is parsed again below for
            // client_id and object_id.
            ObjectNode object = (ObjectNode) new ObjectMapper().readTree(cursor.getString(cursor.getColumnIndex("data")));

            viewHolder._id = cursor.getLong(m_id);
            viewHolder.ID = cursor.getLong(mID);
            // doe is used as epoch milliseconds.
            String currentDate = gDateFormatDataItem.format(new Date(cursor.getLong(mDOE)));
            // The date header is shown only on the first row of each day
            String previousDate = null;
            // Stepping back and then forward leaves the cursor on the current row for the reads
            // that follow. If moveToPrevious fails, previousDate stays null and the header is
            // shown. Two rows on the same day: the first shows the header, the second hides it.
            if (cursor.getPosition() > 0) {
                if (cursor.moveToPrevious()) {
                    previousDate = gDateFormatDataItem.format(new Date(cursor.getLong(mDOE)));
                    cursor.moveToNext();
                }
            }

            if ((previousDate != null) && (previousDate.equals(currentDate)))
                viewHolder.lit_header.setVisibility(View.GONE);
            else {
                viewHolder.lit_header.setVisibility(View.VISIBLE);
                viewHolder.lit_header.setText(currentDate);
            }

            viewHolder.lit_sup_total.setText(gDateFormatDateItemTime.format(new Date(cursor.getLong(mDOE))));

            // Order matters: pending is the default, sync 1 upgrades it to completed, and active 0
            // or a negative form_id overrides both with aborted; e.g. sync 1 with active 0 shows
            // aborted.
            viewHolder.lit_avatar.setBackgroundResource(R.drawable.transaction_pending);
            if (cursor.getInt(mSync) == 1)
                viewHolder.lit_avatar.setBackgroundResource(R.drawable.transaction_completed);
            if ((cursor.getInt(mActive) == 0) || (cursor.getLong(mID) < 0))
                viewHolder.lit_avatar.setBackgroundResource(R.drawable.transaction_aborted);
            // Counts the products whose checked field is true, e.g. three products with two
            // checked gives 2. A missing products field makes get return null, and iterator() then
            // throws into the catch.
            Iterator<JsonNode> iterator = object.get("products").iterator();
            int penetrationCount = 0;
            while (iterator.hasNext()) {
                JsonNode searchNode = iterator.next();
                if (searchNode.get("checked").asBoolean()) penetrationCount++;
            }
            JsonNode jsonNode = optimus.mapperTemp.readTree(cursor.getString(mData));
            // A client or delivery place that is not found leaves its side of the name empty, e.g.
            // only the client found gives "ClientName - ".
            Client client = DL_Clients.GetByClientID(jsonNode.get("client_id").asLong());
            DeliveryPlace deliveryPlace = DL_Clients.GetByDeliveryPlaceID(jsonNode.get("object_id").asLong());
            String name = (client != null ? client.Name : "") + " - " + (deliveryPlace != null ? deliveryPlace.Name : "");
            viewHolder.lit_text.setText(name);
            viewHolder.lit_sup_text.setText(cursor.getString(mID));
            viewHolder.lit_sub_text.setText(mContext.getString(R.string.number_of_objects) + " (" + String.valueOf(penetrationCount) + ")");

            if (name.length() > 1)
                name = name.substring(0, 2);
            viewHolder.lit_avatar.setText(name);

            // The badge is shown only when the query returns rows, and its number is the row
            // count; the cursor is closed right after it is counted.
            Cursor chatCursor = DL_Messages.GET_CommentsCount(91L, viewHolder.ID);
            if (chatCursor.getCount() > 0) {
                viewHolder.rl_comments.setVisibility(View.VISIBLE);
                viewHolder.lit_comments_count.setText(String.valueOf(chatCursor.getCount()));
            } else {
                viewHolder.rl_comments.setVisibility(View.GONE);
            }
            chatCursor.close();

            // Any unread comment turns the count white. Otherwise the captured colours are
            // restored, since a recycled view may still be white from a previous row.
            Cursor cursorCountUnreadMessages = DL_Messages.GET_UnreadCommentsCount(91L, viewHolder.ID);
            if (cursorCountUnreadMessages.getCount() > 0) {
                viewHolder.lit_comments_count.setTextColor(ContextCompat.getColor(context, R.color.white));
            } else if (mCommentsCountColors != null) {
                viewHolder.lit_comments_count.setTextColor(mCommentsCountColors);
            }
            cursorCountUnreadMessages.close();

        } catch (Exception ex) {
            optimus.AddError("RetailProductActivityLogAdapter bindView", ex.getMessage(), ex);
        }
    }
}
