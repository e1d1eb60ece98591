/*
 * Lists quantity-correction rows from a database cursor, showing each row's date, time and form
 * id, a coloured status avatar and a comment count. Column indexes are looked up once in newView
 * and stored in fields that bindView reads later, so the adapter needs newView to run before any
 * bindView. CursorAdapter calls them in that order. For each bind, the adapter queries DL_Messages
 * for the row's total and unread comments. Tapping a row opens QuantityCorrectionsViewFragment for
 * that row's local _id.
 */
package ba.optimus.adapters.orders.quantity_corrections;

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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ba.optimus.R;
import ba.optimus.data.DL_Messages;
import ba.optimus.fragments.orders.quantity_corrections.QuantityCorrectionsViewFragment;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.Date;

public class QuantityCorrectionsAdapter extends CursorAdapter {

    LayoutInflater mInflater;

    private Context mContext;
    private int m_id = 0;
    private int mID;
    private int mDOE;
    private int mActive;
    private Long option_id;
    private int mSync;

    /**
     * Index of the data column, cached together with the other indexes in newView.
     */
    private int mData;
    /**
     * Default text colours of the comment counter, taken from the first inflated row so that
     * bindView can restore them after showing unread comments in red.
     */
    private ColorStateList mCommentsCountColors;
    static SimpleDateFormat gDateFormatDataItem;
    static SimpleDateFormat gDateFormatDateItemTime;

    static {
        gDateFormatDataItem = new SimpleDateFormat("dd.MM.yyyy");
        gDateFormatDateItemTime = new SimpleDateFormat("HH:mm");
    }


    public QuantityCorrectionsAdapter(Context context, Cursor c, Fragment fragment, Long option_id) {

        super(context, c);

        this.mContext = context;
        mInflater = LayoutInflater.from(context);
        this.option_id = option_id;
    }

    @Override
    public View newView(final Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.lst_item_2, parent, false);

        try {
            // Indexes are resolved only while m_id is still 0, so every later row reuses them; if
            // _id is itself column 0 the lookup just repeats on each call.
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
            // Captured once, before any bind can turn the counter red, so it holds the layout's
            // own colours.
            if (mCommentsCountColors == null) mCommentsCountColors = holder.lit_comments_count.getTextColors();

            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // The holder is read from the tag at click time, and bindView rewrites
                        // holder._id whenever the view is recycled, so the click always opens the
                        // row currently shown.
                        ViewHolder h = (ViewHolder) v.getTag();

                        QuantityCorrectionsViewFragment newFragment = new QuantityCorrectionsViewFragment();
                        newFragment._id = h._id;

                        // Requires the adapter's context to be an AppCompatActivity; any other
                        // context throws, and the exception is logged below.
                        FragmentManager fragmentManager = ((AppCompatActivity) mContext).getSupportFragmentManager();
                        final FragmentTransaction ft = fragmentManager.beginTransaction();

                        // Added over the existing content rather than replacing it, and put on the
                        // back stack so that Back returns to this list.
                        ft.add(R.id.fl_container, newFragment, "quantityCorrectionsViewFragment");

                        ft.addToBackStack(null);

                        ft.commit();
                    } catch (Exception ex) {
                        optimus.AddError("QuantityCorrectionsAdapter onClick", ex.getMessage(), ex);
                    }
                }
            });

            view.setTag(holder);

        } catch (Exception ex) {
            optimus.AddError("QuantityCorrectionsAdapter newView", ex.getMessage(), ex);
        }

        return view;

    }


    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {

            final ViewHolder holder = (ViewHolder) view.getTag();

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode data = (ObjectNode) mapper.readTree(cursor.getString(cursor.getColumnIndex("data")));

            holder._id = cursor.getLong(m_id);
            holder.ID = cursor.getLong(mID);
            holder.lit_sup_total.setText(gDateFormatDateItemTime.format(new Date(cursor.getLong(mDOE))));

            // Yellow is the default, and the checks below overwrite it in order. Synced rows turn
            // to circle_ll, and red wins over both, so a synced but inactive row is still red.
            holder.lit_avatar.setBackgroundResource(R.drawable.circle_ll_yellow);

            if (cursor.getInt(mSync) == 1) {
                holder.lit_avatar.setBackgroundResource(R.drawable.circle_ll);
            }

            // A negative form id also counts as the red case, like an inactive row.
            if (cursor.getInt(mActive) == 0 || cursor.getLong(mID) < 0) {
                holder.lit_avatar.setBackgroundResource(R.drawable.circle_ll_red);
            }

            optimus.mapperTemp.readTree(cursor.getString(mData));

            // The same doe timestamp, in milliseconds, that gave the time above is formatted here
            // as dd.MM.yyyy.
            String txt = gDateFormatDataItem.format(new Date(cursor.getLong(mDOE)));

            holder.lit_text.setText(txt);
            holder.lit_sup_text.setText(cursor.getString(mID));

            // The first two characters of dd.MM.yyyy are the day of the month, which becomes the
            // avatar text.
            if (txt.length() > 1)
                txt = txt.substring(0, 2);

            holder.lit_avatar.setText(txt);

            // The comment count is the number of rows the query returns for this option and form
            // id. A count of zero hides the whole comments block.
            Cursor cursor_comments = DL_Messages.GET_CommentsCount(option_id, holder.ID);

            if (cursor_comments.getCount() > 0) {

                holder.rl_comments.setVisibility(View.VISIBLE);
                holder.lit_comments_count.setText(String.valueOf(cursor_comments.getCount()));

            } else {

                holder.rl_comments.setVisibility(View.GONE);

            }

            cursor_comments.close();

            Cursor cursor_comments_unread = DL_Messages.GET_UnreadCommentsCount(option_id, holder.ID);

            // Any unread comment turns the counter red; otherwise the saved default colours are
            // restored, since the view may be reused from a red row.
            if (cursor_comments_unread.getCount() > 0) {

                holder.lit_comments_count.setTextColor(ContextCompat.getColor(context, R.color.red));

            } else {

                holder.lit_comments_count.setTextColor(mCommentsCountColors);

            }

            cursor_comments_unread.close();

        } catch (Exception ex) {

            optimus.AddError("QuantityCorrectionsAdapter bindView", ex.getMessage(), ex);
        }

    }


}
