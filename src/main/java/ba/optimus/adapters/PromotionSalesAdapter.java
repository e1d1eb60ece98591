/*
 * Lists promotion sale records from a cursor under a per-day date header, with client and delivery
 * place names, the form id, the product count, a status icon and a comments badge. newView caches
 * the column indexes and the badge's default colour, and wires a click that pushes a
 * PromotionSaleViewFragment for the row. bindView parses the row's JSON data, looks up names
 * through DL_Clients, and counts comments through DL_Messages for the option id given to the
 * constructor. Rows of one day share a header only when they are adjacent in the cursor.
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ba.optimus.R;
import ba.optimus.data.DL_Clients;
import ba.optimus.data.DL_Messages;
import ba.optimus.fragments.promotions.PromotionSaleViewFragment;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PromotionSalesAdapter extends CursorAdapter {

    private Context mContext;
    private Fragment mFragment;
    LayoutInflater mInflater;
    private int m_id;
    private int mID;
    private int mDOE;
    private int mSync;
    private int mActive;
    private int mData;
    /**
     * Passed to both comment-count queries together with the row's form id.
     */
    private Long option_id;
    /**
     * Text colours of the comments badge as inflated, kept so that reused views can be reset after
     * being turned red.
     */
    private ColorStateList mDefaultCommentsColor;

    public PromotionSalesAdapter(Context context, Cursor c, Fragment fragment, Long Option_id) {
        super(context, c);
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
        mFragment = fragment;
        this.option_id = Option_id;
    }

    static SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("dd.MM.yyyy");
    static SimpleDateFormat gDateFormatDateItemTime = new SimpleDateFormat("HH:mm");

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.item_layout_header, parent, false);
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


            final ViewHolder viewHolder = new ViewHolder();
            viewHolder._id = cursor.getLong(m_id);
            viewHolder.lit_avatar = view.findViewById(R.id.lit_avatar);
            viewHolder.lit_text = view.findViewById(R.id.lit_text);
            viewHolder.lit_total = view.findViewById(R.id.lit_total);
            viewHolder.lit_header = view.findViewById(R.id.lit_header);
            viewHolder.lit_sub_text = view.findViewById(R.id.lit_sub_text);
            viewHolder.lit_sub_total = view.findViewById(R.id.lit_sub_total);
            viewHolder.lit_sup_total = view.findViewById(R.id.lit_sup_total);
            viewHolder.lit_sup_text = view.findViewById(R.id.lit_sup_text);

            viewHolder.lit_comments_count = view.findViewById(R.id.lit_comments_count);
            if (mDefaultCommentsColor == null) {
                // Captured from the first inflated view only; every item inflates the same layout,
                // so that view's colours serve as the default for all.
                mDefaultCommentsColor = viewHolder.lit_comments_count.getTextColors();
            }
            viewHolder.rl_comments = view.findViewById(R.id.rl_comments);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        ViewHolder holder = (ViewHolder) view.getTag();

                        PromotionSaleViewFragment frag = PromotionSaleViewFragment.newInstance();
                        // The row key and the host fragment are handed over by field assignment,
                        // not through arguments.
                        frag._id = holder._id;
                        frag.fragment = mFragment;
                        // The adapter's context must be an AppCompatActivity; any other context
                        // throws ClassCastException, which is logged, and the click then does
                        // nothing.
                        FragmentManager fm = ((AppCompatActivity) mContext).getSupportFragmentManager();

                        FragmentTransaction fragmentTransaction = fm.beginTransaction();
                        // Added on top of the main container and pushed onto the back stack, so
                        // Back returns to this list.
                        fragmentTransaction.add(R.id.Main_Fragment,  frag, "promotionSaleViewFragment")
                               .addToBackStack(null)
                                .commit();

                    } catch (Exception ex) {
                        optimus.AddError("PromotionSalesAdapter onClick", ex.getMessage(), ex);
                    }

                }
            });

            view.setTag(viewHolder);
        } catch (Exception ex) {
            optimus.AddError("PromotionSalesAdapter newView", ex.getMessage(), ex);
        }
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            // The top-level JSON must be an object, otherwise the cast throws and the row's views
            // keep whatever they showed before.
            ObjectNode data = (ObjectNode) new ObjectMapper().readTree(cursor.getString(cursor.getColumnIndex("data")));
            viewHolder._id = cursor.getLong(m_id);
            viewHolder.ID = cursor.getLong(mID);
            String newDate = gDateFormatDataItem.format(new Date((cursor.getLong(mDOE))));
            String oldDate = null;


            // Reads the previous row's day, then moveToNext restores the cursor position the
            // adapter expects. At position 0, or if the move fails, oldDate stays null and the
            // header is shown.
            if (cursor.getPosition() > 0) {
                if (cursor.moveToPrevious()) {
                    oldDate = gDateFormatDataItem.format(new Date((cursor.getLong(mDOE))));
                    cursor.moveToNext();
                }
            }

            // Show the date header only on the first row of each day
            if (oldDate == null || !oldDate.equals(newDate)) {
                // E.g. if rows 4 and 5 fall on the same day and row 3 on an earlier one, row 4
                // shows the header and row 5 hides it.
                viewHolder.lit_header.setVisibility(View.VISIBLE);
                viewHolder.lit_header.setText(newDate);
            } else {
                // Hidden explicitly because a reused view may still show the header from its
                // previous row.
                viewHolder.lit_header.setVisibility(View.GONE);
            }


            // The entry's time of day as HH:mm, next to the day shown in the header.
            viewHolder.lit_sup_total.setText(gDateFormatDateItemTime.format(new Date((cursor.getLong(mDOE)))));

            // Icon precedence: print_icon by default, client_icon when sync is 1, and error_icon
            // over both when the row is inactive or its form id is negative. For example, sync 1
            // with active 0 shows error_icon.
            viewHolder.lit_avatar.setBackgroundResource(R.drawable.print_icon);
            if (cursor.getInt(mSync) == 1) {
                viewHolder.lit_avatar.setBackgroundResource(R.drawable.client_icon);
            }

            if (cursor.getInt(mActive) == 0 || cursor.getLong(mID) < 0) {
                viewHolder.lit_avatar.setBackgroundResource(R.drawable.error_icon);
            }

            // JsonNode.get returns null for a missing key, so a record without client_id or
            // object_id throws here and the row is left partly bound.
            JsonNode mdata = optimus.mapperTemp.readTree(cursor.getString(mData));
            long client_id = mdata.get("client_id").asLong();
            long place_id = mdata.get("object_id").asLong();
            String ClientName = DL_Clients.GetByClientID(client_id).Name;
            // Label reads "client name - delivery place name"; the avatar below uses only the
            // client part.
            String name = ClientName + " - " + DL_Clients.GetByDeliveryPlaceID(place_id).Name;


            viewHolder.lit_text.setText(name);
            viewHolder.lit_sup_text.setText(cursor.getString(mID));
            // The product count is the number of elements in the data's products node; e.g. three
            // items give the products label followed by " (3)".
            viewHolder.lit_sub_text.setText(mContext.getString(R.string.products) + " (" + data.get("products").size() + ")");


            String Name1 = ClientName;
            if (Name1.length() > 1) Name1 = Name1.substring(0, 2);
            viewHolder.lit_avatar.setText(Name1);


            // The number of rows this query returns is shown as the badge count; zero rows hide
            // the whole badge area.
            Cursor comments = DL_Messages.GET_CommentsCount(option_id, viewHolder.ID);
            if (comments.getCount() > 0) {
                viewHolder.rl_comments.setVisibility(View.VISIBLE);
                viewHolder.lit_comments_count.setText(String.valueOf(comments.getCount()));
            } else {
                viewHolder.rl_comments.setVisibility(View.GONE);
            }
            comments.close();
            Cursor unread_comments = DL_Messages.GET_UnreadCommentsCount(option_id, viewHolder.ID);
            if (unread_comments.getCount() > 0) {
                // Any unread comment turns the count red. Otherwise the saved default colour is
                // restored, since a reused view may still be red from an earlier row.
                viewHolder.lit_comments_count.setTextColor(ContextCompat.getColor(context, R.color.red_enhanced));
            } else {
                viewHolder.lit_comments_count.setTextColor(mDefaultCommentsColor);
            }
            unread_comments.close();



        } catch (Exception ex) {
            optimus.AddError("PromotionSalesAdapter bindView", ex.getMessage(), ex);
        }
    }
}
