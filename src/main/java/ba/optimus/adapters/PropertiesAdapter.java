/*
 * Shows property rows from a cursor: the property name with a two-letter avatar, its value
 * beneath, and the entry time as HH:mm. newView caches the column indexes and attaches a
 * ViewHolder as the view's tag. bindView fills that holder from the current row.
 */
package ba.optimus.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PropertiesAdapter extends CursorAdapter {

    private Context mContext;
    LayoutInflater mInflater;
    private int m_id;
    private int mProperty;
    private int mValue;
    private int mDOE;

    public PropertiesAdapter(Context context, Cursor c, Fragment fragment) {
        super(context, c);
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Shows only the hour and minute of the doe timestamp, read as epoch milliseconds in the
     * device's default time zone.
     */
    private static SimpleDateFormat gDateFormatDateItemTime = new SimpleDateFormat("HH:mm");

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.item_layout_header, parent, false);
        try {
            // Indexes are cached on the first call and reused by bindView for every row, so the
            // cursor's column layout must stay the same.
            if (m_id == 0) {
                m_id = cursor.getColumnIndex("_id");
                mProperty = cursor.getColumnIndex("Property");
                mValue = cursor.getColumnIndex("Value");
                mDOE = cursor.getColumnIndex("doe");
            }


            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.lit_avatar = view.findViewById(R.id.lit_avatar);
            viewHolder.lit_text = view.findViewById(R.id.lit_text);
            viewHolder.lit_total = view.findViewById(R.id.lit_total);
            viewHolder.lit_header = view.findViewById(R.id.lit_header);
            viewHolder.lit_sub_text = view.findViewById(R.id.lit_sub_text);
            viewHolder.lit_sub_total = view.findViewById(R.id.lit_sub_total);

            // bindView casts this tag back, so a view whose setup failed has no holder, and
            // binding it fails into the catch and is logged.
            view.setTag(viewHolder);
        } catch (Exception ex) {
            optimus.AddError("PropertiesAdapter newView", ex.getMessage(), ex);
        }
        return view;
    }


    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            String Name = cursor.getString(mProperty);
            viewHolder.Name = Name;
            viewHolder.lit_text.setText(cursor.getString(mProperty));
            viewHolder.lit_sub_text.setText(cursor.getString(mValue));

            viewHolder.lit_sub_total.setText(gDateFormatDateItemTime.format(new Date((cursor.getLong(mDOE)))));
            String Name1 = Name;
            // The first two characters form the avatar, e.g. "Color" gives "Co"; shorter names are
            // used whole.
            if (Name1.length() > 1) Name1 = Name1.substring(0, 2);
            viewHolder.lit_avatar.setText(Name1);
        } catch (Exception ex) {
            optimus.AddError("PropertiesAdapter bindView", ex.getMessage(), ex);
        }
    }
}
