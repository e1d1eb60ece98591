/*
 * Binds rows of a client cursor to list items that show the name, code, address and a two-letter
 * avatar, optionally grouped under first-letter headers, and opens ClientActivity for the tapped
 * client. newView inflates the row, caches column indexes in fields and installs a click listener.
 * bindView fills the holder with the current row's ids and name, and the listener reads them back
 * from the tag, so a tap sends whichever row the recycled view last showed. Errors in any step are
 * logged through optimus.AddError instead of propagating.
 */
package ba.optimus.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import ba.optimus.R;
import ba.optimus.activities.clients.ClientActivity;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.node.ObjectNode;

public class ClientsAdapter extends CursorAdapter {
    LayoutInflater mInflater;
    private int m_id;
    private int mClientID;
    private int mName;
    private int mCode;
    private int mAddress;
    private Context mContext;
    private int mData;

    /**
     * When false, no row shows a letter header, even where the first letter changes.
     */
    private boolean mShowHeader = false;

    public ClientsAdapter(Context context, Cursor c, boolean showHeader) {
        super(context, c);

        mContext = context;
        mInflater = LayoutInflater.from(context);

        mShowHeader = showHeader;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        final View rootView = mInflater.inflate(R.layout.item_list_row, viewGroup, false);
        try {
            // Column indexes are looked up here while m_id is still 0 and kept in fields. bindView
            // reads those fields, so it depends on newView having run on a cursor with the same
            // columns.
            if (m_id == 0) {
                m_id = cursor.getColumnIndex("_id");
                mName = cursor.getColumnIndex("name");
                mCode = cursor.getColumnIndex("code");
                mAddress = cursor.getColumnIndex("address");
                mClientID = cursor.getColumnIndex("client_id");
                mData = cursor.getColumnIndex("data");
            }

            ViewHolder holder = new ViewHolder();
            holder.lit_header = (TextView) rootView.findViewById(R.id.lit_header);
            holder.lit_avatar = (TextView) rootView.findViewById(R.id.lit_avatar);
            holder.lit_sub_text = (TextView) rootView.findViewById(R.id.lit_sub_text);
            holder.lit_sub_total = (TextView) rootView.findViewById(R.id.lit_sub_total);
            holder.lit_sup_text = (TextView) rootView.findViewById(R.id.lit_sup_text);
            holder.lit_sup_total = (TextView) rootView.findViewById(R.id.lit_sup_total);
            holder.lit_text = (TextView) rootView.findViewById(R.id.lit_text);
            holder.lit_total = (TextView) rootView.findViewById(R.id.lit_total);

            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ViewHolder holder = (ViewHolder) v.getTag();

                        Intent i = new Intent(mContext, ClientActivity.class);
                        // The extras carry the row's _id, its client_id and its name, as stored by
                        // bindView.
                        i.putExtra("_id", holder._id);
                        i.putExtra("ID", holder.ID);
                        i.putExtra("Name", holder.Name);

                        mContext.startActivity(i);
                    } catch (Exception ex) {
                        optimus.AddError("ClientsAdapter newView", ex.getMessage(), ex);
                    }
                }
            });
            rootView.setTag(holder);
        } catch (Exception ex) {
            optimus.AddError("ClientsAdapter newView", ex.getMessage(), ex);
        }
        return rootView;
    }

    @Override
    public void bindView(View rootView, Context context, Cursor cursor) {
        try {
            ViewHolder holder = (ViewHolder) rootView.getTag();
            String name = cursor.getString(mName);
            holder._id = cursor.getLong(m_id);
            holder.ID = cursor.getLong(mClientID);
            holder.Name = name;
            holder.lit_text.setText(name);
            holder.lit_sup_text.setText(cursor.getString(mCode));
            holder.lit_sub_text.setText(cursor.getString(mAddress));

            // An empty name makes substring throw; the catch below logs it, and the rest of the
            // row keeps whatever it last showed.
            String curentLetter = name.substring(0, 1);
            String previousLetter = null;

            // first letter of the previous row decides whether a new header starts here
            if (cursor.getPosition() > 0)
                if (cursor.moveToPrevious()) {
                    previousLetter = cursor.getString(mName).substring(0, 1);
                    // Moving forward again puts the cursor back on the row being bound; without
                    // it, the data column below would be read from the previous row.
                    cursor.moveToNext();
                }

            // Example with names Ana, Amir and Boris: Ana has no previous row and gets header A,
            // Amir matches A and hides its header, and Boris differs and gets header B.
            if (previousLetter == null || !previousLetter.equals(curentLetter)) {
                if (mShowHeader) {
                    holder.lit_header.setVisibility(View.VISIBLE);
                    holder.lit_header.setText(curentLetter);
                } else
                    holder.lit_header.setVisibility(View.GONE);
            } else {
                holder.lit_header.setVisibility(View.GONE);
            }

            if (name.length() > 1)
                name = name.substring(0, 2);


            // The data column holds JSON; a color entry is parsed by Color.parseColor and tints
            // the circle with SRC_IN, so only the circle's shape takes the color. Without data or
            // a color entry, the plain circle is used.
            if (!TextUtils.isEmpty(cursor.getString(mData))) {
                ObjectNode data = (ObjectNode) optimus.mapperTemp.readTree(cursor.getString(mData));
                if (data.has("color")) {
                    Drawable circle = context.getResources().getDrawable(R.drawable.circle);
                    circle.setColorFilter(new PorterDuffColorFilter(Color.parseColor(data.get("color").asText()), PorterDuff.Mode.SRC_IN));
                    holder.lit_avatar.setBackground(circle);
                } else
                    holder.lit_avatar.setBackgroundResource(R.drawable.circle);
            } else {
                holder.lit_avatar.setBackgroundResource(R.drawable.circle);
            }
            holder.lit_avatar.setText(name);

        } catch (Exception ex) {
            optimus.AddError("ClientsAdapter bindView", ex.getMessage(), ex);
        }
    }
}
