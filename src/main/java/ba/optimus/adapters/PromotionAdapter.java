/*
 * Binds promotion rows from a cursor into list items that show the name, the description, the
 * validity period and a two-letter avatar, and opens a PromotionFragment for the tapped row.
 * newView resolves column indexes into fields that bindView reads, so newView must have run before
 * bindView uses them, which CursorAdapter ensures by creating a view before binding it. The
 * ViewHolder stored as each view's tag carries the row's local _id from bindView to the click
 * listener.
 */
package ba.optimus.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.fragments.promotions.PromotionFragment;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PromotionAdapter extends CursorAdapter {

    private Context mContext;
    /**
     * Host fragment; its activity's support fragment manager shows the detail fragment when a row
     * is tapped.
     */
    private Fragment mFragment;
    LayoutInflater mInflater;
    private int m_id;
    private int mID;
    private int mName;
    private int mDescription;
    private int mStartDate;
    private int mEndDate;

    public PromotionAdapter(Context context, Cursor c, Fragment fragment) {
        super(context, c);
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
        mFragment = fragment;
    }

    /**
     * Shared by every instance; formats epoch-millisecond values in the device's default time zone
     * and locale.
     */
    static SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("dd.MM.yyyy");
    static SimpleDateFormat gDateFormatDateItemTime = new SimpleDateFormat("HH:mm");

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.item_layout_header, parent, false);
        try {
            // Indexes are looked up only while m_id is still zero; if _id happens to be column 0
            // the block repeats on each call and yields the same values.
            if (m_id == 0) {
                m_id = cursor.getColumnIndex("_id");
                mID = cursor.getColumnIndex("id");
                cursor.getColumnIndex("doe");
                cursor.getColumnIndex("sync");
                cursor.getColumnIndex("active");
                cursor.getColumnIndex("data");
                mName = cursor.getColumnIndex("name");
                mDescription = cursor.getColumnIndex("description");
                mStartDate = cursor.getColumnIndex("start_date");
                mEndDate = cursor.getColumnIndex("end_date");
            }


            final ViewHolder viewHolder = new ViewHolder();
            // Set here for a fresh view, then overwritten by bindView each time the view is reused
            // for another row.
            viewHolder._id = cursor.getLong(m_id);
            viewHolder.lit_avatar = view.findViewById(R.id.lit_avatar);
            viewHolder.lit_text = view.findViewById(R.id.lit_text);
            viewHolder.lit_total = view.findViewById(R.id.lit_total);
            viewHolder.lit_header = view.findViewById(R.id.lit_header);
            viewHolder.lit_sub_text = view.findViewById(R.id.lit_sub_text);
            viewHolder.lit_sup_text = view.findViewById(R.id.lit_sup_text);
            viewHolder.lit_sub_total = view.findViewById(R.id.lit_sub_total);
            viewHolder.lit_sup_total = view.findViewById(R.id.lit_sup_total);
            viewHolder.lit_comments_count = view.findViewById(R.id.lit_comments_count);
            viewHolder.rl_comments = view.findViewById(R.id.rl_comments);
            viewHolder.lit_avatar.setBackgroundResource(R.drawable.client_icon);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The holder is read at click time, so the _id is the one from the most
                        // recent bindView, not the row the view was created for.
                        ViewHolder holder = (ViewHolder) view.getTag();
                        Bundle arguments = new Bundle();
                        // The local row key is passed under the key "_id" in the fragment's
                        // arguments.
                        arguments.putLong("_id", holder._id);

                        PromotionFragment frag = PromotionFragment.newInstance();
                        frag.setArguments(arguments);

                        frag.show(mFragment.getActivity().getSupportFragmentManager(), "promotionFragment");
                    } catch (Exception ex) {
                        optimus.AddError("PromotionAdapter newView", ex.getMessage(), ex);
                    }

                }
            });


            // bindView and the click listener both cast this tag back. If an exception is thrown
            // before this line, the tag stays unset and bindView's own catch logs the resulting
            // failure.
            view.setTag(viewHolder);
        } catch (Exception ex) {
            optimus.AddError("PromotionAdapter newView", ex.getMessage(), ex);
        }
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            new ObjectMapper().readTree(cursor.getString(cursor.getColumnIndex("data")));
            String Name = cursor.getString(mName);
            viewHolder.Name = Name;

            viewHolder.lit_text.setText(cursor.getString(mName));
            viewHolder.lit_sub_text.setText(cursor.getString(mDescription));
            String Date;

            // Zero or negative timestamps count as unset. Start only gives "dd.MM.yyyy", both give
            // "dd.MM.yyyy - dd.MM.yyyy", and end only gives " - dd.MM.yyyy" because Date starts
            // empty.
            if (cursor.getLong(mStartDate) > 0) {
                Date = gDateFormatDataItem.format(new Date(cursor.getLong(mStartDate))) ;
            } else {
                Date = "";
            }

        if (cursor.getLong(mEndDate) > 0) {
                Date = Date  + " - " + gDateFormatDataItem.format(new Date(cursor.getLong(mEndDate)));
            }
            viewHolder.lit_sup_text.setText(Date);

            viewHolder._id = cursor.getLong(m_id);
            viewHolder.ID = cursor.getLong(mID);

            String Name1 = Name;
            // The avatar text is the first two characters, e.g. "Spring sale" becomes "Sp". Names
            // of zero or one character are used whole, and a null name throws into the catch,
            // leaving the row partly bound.
            if (Name1.length() > 1) Name1 = Name1.substring(0, 2);

            // Promotion rows have no date grouping, so the header is always hidden.
            viewHolder.lit_header.setVisibility(View.GONE);
            viewHolder.lit_avatar.setText(Name1);
        } catch (Exception ex) {
            // Any binding failure is logged and swallowed, so one bad row does not stop the list
            // from drawing.
            optimus.AddError("PromotionAdapter bindView", ex.getMessage(), ex);
        }
    }
}
