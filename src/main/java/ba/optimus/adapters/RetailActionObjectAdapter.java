/*
 * Lists retail action objects from a cursor as rows with a client name, a delivery place name and
 * a two-letter avatar. newView inflates the row, caches the three column indexes in fields and
 * stores a ViewHolder as the tag. bindView reads only those cached indexes, so it depends on
 * newView having first run on a cursor with the same columns. No click handler is attached.
 */
package ba.optimus.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import androidx.annotation.Nullable;

import ba.optimus.R;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

public class RetailActionObjectAdapter extends CursorAdapter {
    LayoutInflater mInflater;
    private Context mContext;
    /**
     * Column indexes shared by all rows; they stay 0 until the first newView call.
     */
    private int mID, mClientName, mDeliveryPlaceName;

    public RetailActionObjectAdapter(Context pContext, @Nullable Cursor c) {
        super(pContext, c);
        mContext = pContext;
        mInflater = LayoutInflater.from(pContext);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = mInflater.inflate(R.layout.item_list_client, parent, false);
        try {
            // Column indexes are looked up once and cached
            if (mID == 0) {
                mID = cursor.getColumnIndex("_id");
                mClientName = cursor.getColumnIndex("client_name");
                mDeliveryPlaceName = cursor.getColumnIndex("delivery_place_name");
            }
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.lit_header = (TextView) v.findViewById(R.id.lit_header);
            viewHolder.lit_avatar = (TextView) v.findViewById(R.id.lit_avatar);
            viewHolder.lit_sub_text = (TextView) v.findViewById(R.id.lit_sub_text);
            viewHolder.lit_sub_total = (TextView) v.findViewById(R.id.lit_sub_total);
            viewHolder.lit_sup_text = (TextView) v.findViewById(R.id.lit_sup_text);
            viewHolder.lit_sup_total = (TextView) v.findViewById(R.id.lit_sup_total);
            viewHolder.lit_text = (TextView) v.findViewById(R.id.lit_text);
            viewHolder.lit_total = (TextView) v.findViewById(R.id.lit_total);

            v.setTag(viewHolder);
        } catch (Exception ex) {
            optimus.AddError("RetailActionObjectAdapter newView", ex.getMessage(), ex);
        }
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            // A NULL client_name gives null here, and then length() throws and the outer catch
            // leaves the avatar as last bound.
            String name = cursor.getString(mClientName);
            long id = cursor.getLong(mID);
            viewHolder._id = id;
            viewHolder.Name = name;
            viewHolder.lit_text.setText(name);
            viewHolder.lit_sub_text.setText(cursor.getString(mDeliveryPlaceName));
            // The header view of this layout is hidden on every bind; this adapter never fills it.
            viewHolder.lit_header.setVisibility(View.GONE);

            // The avatar takes the first two characters, e.g. "Market" gives "Ma"; a one-character
            // name is shown whole and an empty name gives an empty avatar.
            if (name.length() > 1)
                name = name.substring(0, 2);
            viewHolder.lit_avatar.setText(name);

        } catch (Exception ex) {
            optimus.AddError("RetailActionObjectAdapter bindView", ex.getMessage(), ex);
        }
    }
}
