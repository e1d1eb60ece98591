/*
 * Binds a cursor of product types to avatar rows showing each type's name, a product count and a
 * two-letter avatar. newView inflates the row, looks up column indexes and stores a ViewHolder in
 * the view's tag; bindView reads the current cursor row into that holder.
 */
package ba.optimus.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import ba.optimus.R;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

public class ProductTypeAdapter extends CursorAdapter {
    private Context mContext;

    /**
     * Cursor column indexes, looked up in newView while m_id is still zero and reused by every
     * bindView call after that.
     */
    private int m_id, mName, mCount, mBranID;

    LayoutInflater mInflater;

    public ProductTypeAdapter(Context context, Cursor cursor) {
        super(context, cursor);

        this.mContext = context;

        mInflater = LayoutInflater.from(context);
    }

    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        View view = mInflater.inflate(R.layout.list_item_type_avatar_3_five, parent, false);

        try {

            if (m_id == 0) {
                m_id = cursor.getColumnIndex("_id");

                mName = cursor.getColumnIndex("name");
                mCount = cursor.getColumnIndex("ProductCount");
                mBranID = cursor.getColumnIndex("product_type_id");
            }

            ViewHolder holder = new ViewHolder();

            holder.lit_avatar = view.findViewById(R.id.lit_avatar);

            holder.lit_sup_total = view.findViewById(R.id.lit_sup_total);
            holder.lit_text = view.findViewById(R.id.lit_text);
            holder.lit_sup_text = view.findViewById(R.id.lit_sup_text);
            holder.lit_total = view.findViewById(R.id.lit_total);

            view.setTag(holder);

        } catch (Exception s) {
            optimus.AddError("ProductTypeAdapter newView", s.getMessage(), s);
        }

        return view;
    }

    public void bindView(View view, Context context, Cursor cursor) {

        try {

            ViewHolder holder = (ViewHolder) view.getTag();

            String Name = cursor.getString(mName);
            // Every row shows the same uppercased label; only the number beside it comes from
            // ProductCount.
            String count = context.getString(R.string.sub_text_type_products).toUpperCase();

            holder.Name = Name;

            holder.lit_sup_text.setText(count);
            holder.lit_total.setText(String.valueOf(cursor.getInt(mCount)));
            holder.lit_text.setText(Name.toUpperCase());

            // The id from product_type_id is kept on the holder for code that reads the row's tag.
            holder.ID = cursor.getLong(mBranID);

            // The avatar is the first two characters of the name as stored, so "Soaps" gives "So";
            // a one-character or empty name is used whole.
            String avatar = Name;
            if(Name.length() > 1)
                avatar = Name.substring(0, 2);

            holder.lit_avatar.setText(avatar);
        } catch (Exception s) {
            optimus.AddError("ProductTypeAdapter bindView", s.getMessage(), s);
        }

    }
}
