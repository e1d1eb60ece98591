/*
 * Fills rows of the shared event item layout from a cursor of delivery place price records, one
 * row per record. newView runs once per new row view: it looks up the column indices, stores the
 * child views in a ViewHolder set as the view's tag, and adds a click listener that opens a price
 * detail fragment. bindView runs on every bind. It parses the row's "data" column as a JSON array
 * to count prices, sets the avatar from sync and active flags, and queries comment counts for the
 * form id. The click listener reads its ids from the tag at click time, so it sees what bindView
 * last stored.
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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ba.optimus.R;
import ba.optimus.data.DL_Messages;
import ba.optimus.fragments.deliveryplaces.DeliveryPlacePriceViewFragment;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DeliveryPlaceProductPriceAdapter extends CursorAdapter {


        /**
         * Context used for string resources when building the price count label.
         */
        private Context mContext;
        LayoutInflater mInflater;
        /**
         * Host fragment: its activity's fragment manager shows the detail fragment, and it is also
         * handed to that fragment.
         */
        private Fragment mFragment;

        /**
         * Column indices stay 0 until the first newView call, which reads them from that cursor;
         * later cursors must have the same column layout. If "_id" is itself column 0, the lookup
         * runs again on each call with the same results.
         */
        private int m_id,mID,mDOE,mSync,mActive,mDeliveryPlaceName,mClientName,mDeliveryPlaceID;
        /**
         * Static formatters shared by all instances; with no time zone set they use the device
         * default. The first gives the day header text and the second the time of day.
         */
        static SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("dd.MM.yyyy");
        static SimpleDateFormat gDateFormatDateItemTime = new SimpleDateFormat("HH:mm");

    public DeliveryPlaceProductPriceAdapter(Context context, Cursor c,Fragment f) {
        super(context,c);
        mContext = context;
        mInflater = LayoutInflater.from(context);

        mFragment = f;

    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view;
        view = mInflater.inflate(R.layout.partial_list_view_item_event, parent, false);
        try {
            if (m_id == 0) {
                m_id = cursor.getColumnIndex("_id");
                mID = cursor.getColumnIndex("form_id");
                mDOE = cursor.getColumnIndex("doe");
                mSync = cursor.getColumnIndex("sync");
                mActive = cursor.getColumnIndex("active");
                mDeliveryPlaceName = cursor.getColumnIndex("delivery_place_name");
                mClientName = cursor.getColumnIndex("client_name");
                mDeliveryPlaceID = cursor.getColumnIndex("delivery_place_id");
            }
            // Create a ViewHolder and store references to the children views
            ViewHolder holder = new ViewHolder();
            // Provisional value only; bindView overwrites _id for whichever row the view is later
            // bound to.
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
            holder.rl_comments = view.findViewById(R.id.rl_comments);

            // One listener per inflated view; it reads _id and SecondID from the tag at click
            // time, so a recycled view opens the row it currently shows.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        DeliveryPlacePriceViewFragment deliveryPlacePriceViewFragment = DeliveryPlacePriceViewFragment.newInstance();
                        deliveryPlacePriceViewFragment._id = ((ViewHolder) view.getTag())._id;
                        deliveryPlacePriceViewFragment.DeliveryPlaceID = ((ViewHolder) view.getTag()).SecondID;
                        deliveryPlacePriceViewFragment.fragment = mFragment;
                        // Needs mFragment to be attached to an activity; otherwise the exception
                        // is logged and nothing opens.
                        FragmentManager fragmentManager = mFragment.getActivity().getSupportFragmentManager();
                        // add keeps the list fragment underneath, and addToBackStack lets Back
                        // remove the detail and return to the list.
                        FragmentTransaction transaction = fragmentManager.beginTransaction()
                                .add(R.id.fragmentHolder, deliveryPlacePriceViewFragment, "deliveryPlacePriceViewFragment").addToBackStack(null);
                        // Commit the transaction
                        transaction.commit();
                    } catch (Exception ex) {
                        optimus.AddError("DeliveryPlaceProductPriceAdapter newView", ex.getMessage(), ex);
                    }
                }
            });
            // The tag is set only after the listener is built. If a lookup above throws, the view
            // is returned without a holder and bindView's use of it fails into its own catch.
            view.setTag(holder);
        }catch (Exception ex){
            optimus.AddError("DeliveryPlaceProductPriceAdapter newView", ex.getMessage(), ex);
        }
        return view;
    }



    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        try {
            ViewHolder holder = (ViewHolder) view.getTag();
            ObjectMapper mapper = new ObjectMapper();
            // The "data" column must hold a JSON array; another JSON type fails the cast and the
            // bind is logged and abandoned. Its size becomes the count in the price label.
            ArrayNode arr = (ArrayNode) mapper.readTree(cursor.getString(cursor.getColumnIndex("data")));

            holder._id = cursor.getLong(m_id);
            holder.ID = cursor.getLong(mID);
            String l_doe = gDateFormatDataItem.format(new Date(cursor.getLong(mDOE)));
            String l_doe_temp = null;
            String l_client = (cursor.isNull(mClientName) ? "" : cursor.getString(mClientName));
            String l_DeliveryPlaceName = (cursor.isNull(mDeliveryPlaceName) ? "" : cursor.getString(mDeliveryPlaceName));
            // Client and place names are joined, for example "Acme" and "North" give "Acme -
            // North"; null columns become empty strings, giving " - ".
            l_DeliveryPlaceName = l_client + " - " + l_DeliveryPlaceName;

            // The cursor is stepped back to read the previous row's date and then forward again,
            // so the row position CursorAdapter set for this bind is restored before the remaining
            // reads.
            if (cursor.getPosition() > 0) {
                if (cursor.moveToPrevious()) { //provjera da li jos ima stavki u listview-u
                    l_doe_temp = gDateFormatDataItem.format(new Date(cursor.getLong(mDOE)));
                    cursor.moveToNext();
                }
            }
            // A header is shown for the first row and whenever the day changes. For example, rows
            // dated 10.03.2020, 10.03.2020 and 11.03.2020 show headers on rows 0 and 2 only.
            if (l_doe_temp != null && l_doe_temp.equals(l_doe)) { //prikazati zaglavlje ako se razlikuje od prethodnog
                holder.lit_header.setVisibility(View.GONE);
            } else {
                holder.lit_header.setVisibility(View.VISIBLE);
                holder.lit_header.setText(l_doe);
            }
            holder.lit_sup_total.setText(gDateFormatDateItemTime.format(new Date(cursor.getLong(mDOE))));

            holder.lit_avatar.setText("Pr");
            holder.lit_avatar.setBackgroundResource(R.drawable.pomfbj);

            holder.lit_text.setText(l_DeliveryPlaceName);
            holder.lit_sub_text.setText(mContext.getString(R.string.prices) + " (" + String.valueOf(arr.size()) + ")");
            holder.lit_sup_text.setText(cursor.getString(mID));
            holder.SecondID = cursor.getLong(mDeliveryPlaceID);
            // The joined name always contains " - ", so this branch always runs and replaces "Pr".
            // "Acme - North" gives "Ac", and an empty client gives " -".
            if (l_DeliveryPlaceName.length() > 1) {
                String acron = l_DeliveryPlaceName.substring(0, 2);
                holder.lit_avatar.setText(acron);
            }

            // Order decides the avatar background: the default, then synced if sync is 1, then
            // inactive if active is 0 or the form id is negative. Inactive wins over synced.
            if (cursor.getInt(mSync) == 1) {
                holder.lit_avatar.setBackgroundResource(R.drawable.oildone);
            }
            if (cursor.getInt(mActive) == 0 || cursor.getLong(mID) < 0) {
                holder.lit_avatar.setBackgroundResource(R.drawable.inactive);
            }

            // The comment count is the number of rows the query returns; with zero rows the badge
            // is hidden.
            Cursor c_Comments = DL_Messages.GET_CommentsCount(50L, holder.ID);
            if (c_Comments.getCount() > 0) {
                holder.rl_comments.setVisibility(View.VISIBLE);
                holder.lit_comments_count.setText(String.valueOf(c_Comments.getCount()));
            } else {
                holder.rl_comments.setVisibility(View.GONE);
            }
            // Each query cursor is closed right after use, because both queries run again on every
            // bind.
            c_Comments.close();

            Cursor c_unraeded_comments = DL_Messages.GET_UnreadCommentsCount(50L, holder.ID);
            if (c_unraeded_comments.getCount() > 0) {
                // The badge turns red when at least one unread comment exists and gray otherwise.
                holder.lit_comments_count.setTextColor(ContextCompat.getColor(context, R.color.red));
            } else {
                holder.lit_comments_count.setTextColor(ContextCompat.getColor(context, R.color.gray));
            }
            c_unraeded_comments.close();
        } catch (Exception ex) {
            optimus.AddError("DeliveryPlaceProductPriceAdapter bindView", ex.getMessage(), ex);
        }
    }

}
