/*
 * Shows out-of-stock form records as two-line rows grouped under date headers. Each row shows the
 * client and delivery place names, the number of checked products, the sync state and comment
 * counts. newView resolves the column indexes once, builds the ViewHolder, remembers the comment
 * counter's default colours, and wires a click that opens OutOfStockViewFragment for the row's
 * _id. bindView parses the row's JSON data and peeks at the previous cursor row to decide on a
 * date header. It looks up names through DL_Clients and counts comments through DL_Messages using
 * option_id and the form id.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import ba.optimus.R;
import ba.optimus.data.DL_Clients;
import ba.optimus.data.DL_Messages;
import ba.optimus.fragments.deliveryplaces.OutOfStockViewFragment;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Client;
import ba.optimus.models.DeliveryPlace;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.Date;

public class OutOfStockAdapter extends CursorAdapter {
    private int m_id;
    private int mID;
    private int mDOE;
    private int mSync;
    private int mActive;
    private int mData;

    /**
     * Passed together with the form id to both comment count queries.
     */
    private Long option_id;
    /**
     * Default text colours of the comment counter, taken from the first inflated row. They are
     * reapplied to rows with no unread comments, because a recycled view may still carry the
     * accent colour.
     */
    private ColorStateList mCommentsCountColors;

    LayoutInflater mInflater;
    private Context mContext;
    private Fragment mFragment;
    /**
     * Day format shared by all instances, used both for the header text and for comparing a row's
     * day with the previous row's.
     */
    static SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("dd.MM.yyyy");
    static SimpleDateFormat gDateFormatDateItemTime = new SimpleDateFormat("HH:mm");

    public OutOfStockAdapter(Context context, Cursor cursor, Fragment fragment, Long optionID) {
        super(context, cursor);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mFragment = fragment;
        this.option_id = optionID;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        //VRATI VIEW
        View v = mInflater.inflate(R.layout.list_item_dblines, viewGroup ,false);
        try {
            if (m_id == 0) {
                m_id = cursor.getColumnIndex("_id");
                mID = cursor.getColumnIndex("form_id");
                mDOE = cursor.getColumnIndex("doe");
                mSync = cursor.getColumnIndex("sync");
                mActive = cursor.getColumnIndex("active");
                mData = cursor.getColumnIndex("data");
            }

            ViewHolder viewHolder = new ViewHolder();
            // Set here from the row used to create the view, then overwritten on each bind.
            viewHolder._id = cursor.getLong(m_id);

            viewHolder.lit_avatar = (TextView)v.findViewById(R.id.lit_avatar);
            viewHolder.lit_text = (TextView)v.findViewById(R.id.lit_text);
            viewHolder.lit_total = (TextView)v.findViewById(R.id.lit_total);
            viewHolder.lit_header = (TextView)v.findViewById(R.id.lit_header);
            viewHolder.lit_sub_text = (TextView)v.findViewById(R.id.lit_sub_text);
            viewHolder.lit_sub_total = (TextView)v.findViewById(R.id.lit_sub_total);
            viewHolder.lit_sup_total = (TextView)v.findViewById(R.id.lit_sup_total);
            viewHolder.lit_sup_text = (TextView)v.findViewById(R.id.lit_sup_text);

            // Colours are captured only once, so they reflect the layout's default style rather
            // than any colour set later by bindView.
            viewHolder.lit_comments_count = (TextView)v.findViewById(R.id.lit_comments_count);
            if (mCommentsCountColors == null)
                mCommentsCountColors = viewHolder.lit_comments_count.getTextColors();
            viewHolder.rl_comments = (RelativeLayout)v.findViewById(R.id.rl_comments);

            v.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {

                    try {
                        ViewHolder vh = (ViewHolder)view.getTag();

                        // The view fragment receives the row's _id and the list's fragment. vh is
                        // read at click time, so it reflects the latest bind.
                        OutOfStockViewFragment flAddEditAdditional = OutOfStockViewFragment.newInstance();
                        flAddEditAdditional._id = vh._id;
                        flAddEditAdditional.fragment = mFragment;

                        AppCompatActivity mActivity = (AppCompatActivity)mContext;

                        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();

                        transaction.add(R.id.main_content, flAddEditAdditional,"outOfStockViewFragment").addToBackStack(null).commit();
                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("OutOfStockAdapter onClick", ex.getMessage(), ex);
                    }
                }
            });

            v.setTag(viewHolder);
        }
        catch (Exception ex)
        {
            optimus.AddError("OutOfStockAdapter newView", ex.getMessage(), ex);
        }

        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        //POPUNI VIEW
        try {

            ViewHolder viewHolder = (ViewHolder) view.getTag();

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode jsData = (ObjectNode)mapper.readTree(cursor.getString(cursor.getColumnIndex("data")));

            viewHolder._id = cursor.getLong(m_id);
            viewHolder.ID = cursor.getLong(mID);

            //Date
            String tmpDate = gDateFormatDataItem.format(new Date(cursor.getLong(mDOE)));
            String mPrevDate = null;

            // The cursor steps back one row to format that row's date, then steps forward again so
            // the later reads in this method use the current row. The first row has no previous
            // row and always gets a header. For example, rows at 09:00 and 14:00 on the same day
            // show a header only above the first.
            if (cursor.getPosition() > 0 && cursor.moveToPrevious())
            {
                mPrevDate = gDateFormatDataItem.format(new Date(cursor.getLong(mDOE)));
                cursor.moveToNext();
            }

            if (mPrevDate != null && mPrevDate.equals(tmpDate))
            {
                //DATE IS SAME AS PREVIOUS
                viewHolder.lit_header.setVisibility(View.GONE);
            }
            else
            {
                viewHolder.lit_header.setVisibility(View.VISIBLE);
                viewHolder.lit_header.setText(tmpDate);
            }

            viewHolder.lit_sup_total.setText(gDateFormatDateItemTime.format(new Date(cursor.getLong(mDOE))));

            viewHolder.lit_avatar.setBackgroundResource(R.drawable.circle_grey);

            // The badge is grey by default and blue once sync is 1. Coral is applied last, so an
            // inactive row or a negative form_id shows coral even when synced.
            if (cursor.getInt(mSync) == 1) {
                viewHolder.lit_avatar.setBackgroundResource(R.drawable.circle_blue);
            }

            if (cursor.getInt(mActive) == 0 || cursor.getLong(mID) < 0) {
                viewHolder.lit_avatar.setBackgroundResource(R.drawable.circle_coral);
            }

            JsonNode products = jsData.get("products");

            int brojac = 0;
            // Counts product entries whose checked flag is true; for example, three products with
            // two checked shows 2 in the subtitle.
            for (JsonNode item : products) {
                if (item.get("checked").asBoolean())
                    brojac++;
            }

            // The data column is parsed again here with the shared mapper, to read client_id and
            // object_id.
            JsonNode options = optimus.mapperTemp.readTree(cursor.getString(mData));

            Client fClient = DL_Clients.GetByClientID(options.get("client_id").asLong());
            DeliveryPlace fDeliveryPlace = DL_Clients.GetByDeliveryPlaceID(options.get("object_id").asLong());

            // A missing client or delivery place contributes an empty name, so the text is always
            // at least ' - '.
            String tmpText = (fClient!=null ? fClient.Name : "") + " - " + (fDeliveryPlace!=null ? fDeliveryPlace.Name : "");

            //Text
            viewHolder.lit_text.setText(tmpText);

            viewHolder.lit_sup_text.setText(cursor.getString(mID));
            viewHolder.lit_sub_text.setText(mContext.getString(R.string.total_products) + " (" + String.valueOf(brojac) + ")");

            // The avatar gets the first two characters of that text; with both names missing it
            // shows ' -'.
            if (tmpText.length()>1)
                tmpText = tmpText.substring(0, 2);

            viewHolder.lit_avatar.setText(tmpText);

            Cursor cmt_cursor;

            // Only the number of returned rows is used. The comments block is hidden when there
            // are none, and each cursor is closed once it has been counted.
            cmt_cursor = DL_Messages.GET_CommentsCount(option_id, viewHolder.ID);
            if (cmt_cursor.getCount()>0)
            {
                viewHolder.rl_comments.setVisibility(View.VISIBLE);
                viewHolder.lit_comments_count.setText(String.valueOf(cmt_cursor.getCount()));
            }
            else
                viewHolder.rl_comments.setVisibility(View.GONE);
            cmt_cursor.close();

            Cursor unread_count;
            unread_count = DL_Messages.GET_UnreadCommentsCount(option_id, viewHolder.ID);

            // Any unread comment paints the counter in colorAccent; otherwise the saved default
            // colours are restored.
            if (unread_count.getCount() > 0){
                viewHolder.lit_comments_count.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            }
            else if (mCommentsCountColors != null)
                viewHolder.lit_comments_count.setTextColor(mCommentsCountColors);
            unread_count.close();
        }
        catch (Exception ex)
        {
            optimus.AddError("OutOfStockAdapter bindView", ex.getMessage(), ex);
        }
    }
}
