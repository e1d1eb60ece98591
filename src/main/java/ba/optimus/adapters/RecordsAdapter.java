/*
 * Binds rows of a records cursor to the shared row layout and opens a detail screen when a row is
 * tapped. newView inflates the row, caches the cursor's column indexes in fields on first use,
 * builds a ViewHolder and attaches a click listener. bindView then fills that holder from the
 * current row, parsing the JSON in the data column for client, delivery place, document type and
 * approval. The document type that bindView stores in holder.SecondID is what the click listener
 * later reads to choose among four view fragments. Comment counts for each row come from two extra
 * queries keyed by option_id and the record's form_id.
 */
package ba.optimus.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.data.DL_Clients;
import ba.optimus.data.DL_Messages;
import ba.optimus.fragments.records.line_of_credit.LineOfCreditViewFragment;
import ba.optimus.fragments.records.line_of_credit_by_product.LineOfCreditByProductViewFragment;
import ba.optimus.fragments.records.reclamation.ReclamationViewFragment;
import ba.optimus.fragments.records.refund.RefundViewFragment;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Client;
import ba.optimus.models.DeliveryPlace;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordsAdapter extends CursorAdapter {
    /**
     * Column indexes in the cursor. newView fills them and bindView only reads them, so bindView
     * depends on newView having run first with a cursor of the same columns.
     */
    private int m_id;
    private int mID;
    private int mDOE;
    private int mData;
    private int mSync;
    private int mActive;
    /**
     * Used for string lookups in bindView and cast to AppCompatActivity on click, so it must be
     * the hosting activity.
     */
    private Context mContext;
    LayoutInflater mInflater;
    private Fragment mFragment;
    /**
     * Passed, together with each row's form_id, to both comment-count queries in bindView.
     */
    private Long option_id;
    /**
     * Text colors of the comment count as inflated, captured from the first row and restored on
     * rows without unread comments, because a recycled row may still carry the warning color.
     */
    private ColorStateList mCommentsCountColors;

    /**
     * Shared by all instances: dd.MM.yyyy gives the per-day header text and HH:mm the time shown
     * on each row.
     */
    static SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("dd.MM.yyyy");
    static SimpleDateFormat gDateFormatDateItemTime = new SimpleDateFormat("HH:mm");

    public RecordsAdapter(Context context, Cursor cursor, Fragment f, Long option_id) {
        super(context, cursor);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mFragment = f;
        this.option_id = option_id;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.layout_rows, parent, false);
        try {
            // The lookup runs while m_id is still 0, and the indexes found are then kept for every
            // later row.
            if (m_id == 0) {
                m_id = cursor.getColumnIndex("_id");
                mID = cursor.getColumnIndex("form_id");
                mDOE = cursor.getColumnIndex("doe");
                mSync = cursor.getColumnIndex("sync");
                mActive = cursor.getColumnIndex("active");
                int mOptionId = cursor.getColumnIndex("option_id");
                mData = cursor.getColumnIndex("data");
            }

            ViewHolder holder = new ViewHolder();
            // This _id comes from whatever row the cursor is on at inflation; bindView overwrites
            // it for the row the view actually shows.
            holder._id = cursor.getLong(m_id);
            holder.lit_avatar = view.findViewById(R.id.lit_avatar);
            holder.lit_text = view.findViewById(R.id.lit_text);
            holder.lit_total = view.findViewById(R.id.lit_total);
            holder.lit_header = view.findViewById(R.id.lit_header);
            holder.lit_sub_text = view.findViewById(R.id.lit_sub_text);
            holder.lit_sub_total = view.findViewById(R.id.lit_sub_total);
            holder.lit_sup_total = view.findViewById(R.id.lit_sup_total);
            holder.lit_sup_text = view.findViewById(R.id.lit_sup_text);
            holder.lit_comments_count = view.findViewById(R.id.lit_comments_count);
            // Captured only once, from the first holder built, so later rows restore the same
            // default colors.
            if (mCommentsCountColors == null) mCommentsCountColors = holder.lit_comments_count.getTextColors();
            holder.rl_comments = view.findViewById(R.id.rl_comments);

            // Open the view fragment matching the record's document type
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The holder is read from the tag at click time, so it reflects the row
                        // bound most recently, not the row present when the view was inflated.
                        ViewHolder holder = (ViewHolder) v.getTag();
                        // SecondID values 1 to 4 each open their own view fragment with the
                        // record's _id. Each fragment is added over main_frame rather than
                        // replacing it and goes on the back stack, so Back returns to this list.
                        if (holder.SecondID == 1) {
                            RefundViewFragment refundViewFragment = RefundViewFragment.newInstance();
                            refundViewFragment._id = holder._id;
                            Fragment f = mFragment;
                            ((AppCompatActivity) mContext).getSupportFragmentManager().beginTransaction()
                                    .add(R.id.main_frame, refundViewFragment, "refundViewFragment")
                                    .addToBackStack(null).commit();
                        }
                        if (holder.SecondID == 2) {
                            LineOfCreditViewFragment lineOfCreditViewFragment = LineOfCreditViewFragment.newInstance();
                            lineOfCreditViewFragment._id = holder._id;
                            Fragment f = mFragment;
                            ((AppCompatActivity) mContext).getSupportFragmentManager().beginTransaction()
                                    .add(R.id.main_frame, lineOfCreditViewFragment, "lineOfCreditViewFragment")
                                    .addToBackStack(null).commit();
                        }
                        if (holder.SecondID == 3) {
                            LineOfCreditByProductViewFragment lineOfCreditByProductViewFragment = LineOfCreditByProductViewFragment.newInstance();
                            lineOfCreditByProductViewFragment._id = holder._id;
                            Fragment f = mFragment;
                            ((AppCompatActivity) mContext).getSupportFragmentManager().beginTransaction()
                                    .add(R.id.main_frame, lineOfCreditByProductViewFragment, "lineOfCreditByProductViewFragment")
                                    .addToBackStack(null).commit();
                        }

                        if (holder.SecondID == 4) {
                            ReclamationViewFragment reclamationViewFragment = ReclamationViewFragment.newInstance();
                            reclamationViewFragment._id = holder._id;
                            Fragment f = mFragment;
                            ((AppCompatActivity) mContext).getSupportFragmentManager().beginTransaction()
                                    .add(R.id.main_frame, reclamationViewFragment, "reclamationViewFragment")
                                    .addToBackStack(null).commit();
                        }
                    } catch (Exception ex) {
                        // A failed cast of mContext or a failed transaction ends here and is only
                        // logged; no screen opens.
                        optimus.AddError("PromotionSalesAdapter onClick", ex.getMessage(), ex);
                    }
                }
            });

            // The tag is set last; both the click listener and bindView read the holder back from
            // it.
            view.setTag(holder);
        } catch (Exception ex) {
            // On failure the inflated view is still returned, and it may lack a holder tag.
            optimus.AddError("RecordsAdapter newView", ex.getMessage(), ex);
        }
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {
            // The holder must have been tagged by newView; it is reused across rows, so every
            // field set below must be set on each bind.
            ViewHolder holder = (ViewHolder) view.getTag();
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode data = (ObjectNode) mapper.readTree(cursor.getString(mData));
            holder._id = cursor.getLong(m_id);
            holder.ID = cursor.getLong(mID);

            // Show the date header only when the previous row has a different date
            String dt = gDateFormatDataItem.format(new Date(cursor.getLong(mDOE)));
            String ldt = null;
            if (cursor.getPosition() > 0) {
                // The adapter's own cursor is stepped back one row to read that row's date and
                // then stepped forward again. Without the return step, the reads of sync, active,
                // data and form_id below would come from the previous row. Rows that share a day
                // hide the header on all but the first row of that day.
                if (cursor.moveToPrevious()) {
                    ldt = gDateFormatDataItem.format(new Date(cursor.getLong(mDOE)));
                    cursor.moveToNext();
                }
            }
            // At position 0, ldt stays null, so the first row always shows its header.
            if (ldt != null && ldt.equals(dt)) {
                holder.lit_header.setVisibility(View.GONE);
            } else {
                holder.lit_header.setVisibility(View.VISIBLE);
                holder.lit_header.setText(dt);
            }
            holder.lit_sup_total.setText(gDateFormatDateItemTime.format(new Date(cursor.getLong(mDOE))));

            // Later checks override earlier ones. An unsynced active row keeps the edit icon, sync
            // 1 switches to lit_order, and inactive rows or rows with a negative form_id end on
            // lit_orderw whatever their sync value.
            holder.lit_avatar.setBackgroundResource(R.mipmap.lit_order_edit);
            if (cursor.getInt(mSync) == 1) holder.lit_avatar.setBackgroundResource(R.mipmap.lit_order);
            if (cursor.getInt(mActive) == 0 || cursor.getLong(mID) < 0)
                holder.lit_avatar.setBackgroundResource(R.mipmap.lit_orderw);

            // client_id and object_id must be present: get returns null for a missing key, so
            // asLong throws, the catch at the end logs it, and the row is left partly bound.
            JsonNode jsonTree = optimus.mapperTemp.readTree(cursor.getString(mData));
            Client c = DL_Clients.GetByClientID(jsonTree.get("client_id").asLong());
            DeliveryPlace dp = DL_Clients.GetByDeliveryPlaceID(jsonTree.get("object_id").asLong());
            String client_name = "";
            // The separator is always present, so a missing client or place leaves only its side
            // empty, e.g. " - Place" when the client is not found.
            client_name += (c != null ? c.Name : "") + " - " + (dp != null ? dp.Name : "");
            String source = "";
            if (jsonTree.get("document_type_id") != null) {
                // A value outside 1 to 4 leaves the label empty, while SecondID below still stores
                // that value, so a click on such a row opens nothing.
                switch (jsonTree.get("document_type_id").asInt()) {
                    case 1:
                        source = mContext.getString(R.string.doc_type_1);
                        break;
                    case 2:
                        source = mContext.getString(R.string.doc_type_2);
                        break;
                    case 3:
                        source = mContext.getString(R.string.doc_type_3);
                        break;
                    case 4:
                        source = mContext.getString(R.string.doc_type_4);
                        break;
                }
                holder.SecondID = jsonTree.get("document_type_id").asLong();
            } else
                // Without document_type_id, SecondID is 0 and the click opens nothing.
                holder.SecondID = 0L;
            // Only an explicit false marks the row as not approved; a missing or true value shows
            // black. Both branches set the color because views are recycled.
            if (jsonTree.get("approved") != null && jsonTree.get("approved").asBoolean() == false) {
                source += " " + mContext.getString(R.string.not_approved);
                holder.lit_sub_text.setTextColor(ContextCompat.getColor(context, R.color.colorWarning));
            } else
                holder.lit_sub_text.setTextColor(ContextCompat.getColor(context, R.color.black));
            holder.lit_text.setText(client_name);
            holder.lit_sub_text.setText(source.toUpperCase());
            // Shows the raw form_id column as text.
            holder.lit_sup_text.setText(cursor.getString(mID));

            String lit_avatartext = client_name;
            // client_name always contains " - ", so it has at least three characters and the
            // avatar gets its first two, e.g. " -" when the client is not found.
            if (lit_avatartext.length() > 1) lit_avatartext = lit_avatartext.substring(0, 2);
            holder.lit_avatar.setText(lit_avatartext);

            // The comment count is the number of rows this query returns, and the badge is hidden
            // when that number is zero.
            Cursor cursorComments = DL_Messages.GET_CommentsCount(option_id, holder.ID);
            if (cursorComments.getCount() > 0) {
                holder.rl_comments.setVisibility(View.VISIBLE);
                holder.lit_comments_count.setText(String.valueOf(cursorComments.getCount()));
            } else
                holder.rl_comments.setVisibility(View.GONE);
            // Both comment cursors are closed right after reading their counts, on each bind.
            cursorComments.close();

            // Any unread comment switches the count to the warning color; otherwise the colors
            // captured in newView are restored.
            Cursor cursorUnreadComments = DL_Messages.GET_UnreadCommentsCount(option_id, holder.ID);
            if (cursorUnreadComments.getCount() > 0) {
                holder.lit_comments_count.setTextColor(ContextCompat.getColor(context, R.color.colorWarning));
            } else
                holder.lit_comments_count.setTextColor(mCommentsCountColors);
            cursorUnreadComments.close();
        } catch (Exception ex) {
            optimus.AddError("RecordsAdapter newView", ex.getMessage(), ex);
        }
    }
}
