/*
 * Binds brand rows from a cursor into list_item_1 rows showing the brand name, a two-letter
 * avatar, the localized brand label and the product count. newView resolves column indices while
 * m_id is zero and attaches a ViewHolder. bindView reads the current row through those indices
 * into that holder. No click handling is attached here.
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

public class ProductBrandsAdapter extends CursorAdapter {
    LayoutInflater mInflater;
    /**
     * Cached column indices, filled while m_id is still zero and reused by every bindView call.
     */
    private int mBranID, mCount, mName, m_id;
    private Context mContext;

    public ProductBrandsAdapter(Context context, Cursor c) {
        super(context, c);
        mContext = context;
        this.mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.list_item_1, parent, false);

        try {
            if (m_id == 0) {
                m_id = cursor.getColumnIndex("_id");
                mName = cursor.getColumnIndex("name");
                mCount = cursor.getColumnIndex("ProductCount");
                mBranID = cursor.getColumnIndex("brand_id");
            }

            ViewHolder holder = new ViewHolder();

            holder.lit_avatar = (TextView) view.findViewById(R.id.lit_avatar);
            holder.lit_sup_total = (TextView) view.findViewById(R.id.lit_sup_total);
            holder.lit_text = (TextView) view.findViewById(R.id.lit_text);
            holder.lit_sup_text = (TextView) view.findViewById(R.id.lit_sup_text);
            holder.lit_total = (TextView) view.findViewById(R.id.lit_total);

            view.setTag(holder);

        } catch (Exception e) {
            optimus.AddError("ProductBrandsAdapter newView", e.getMessage(), e);
        }

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {
            ViewHolder holder = (ViewHolder) view.getTag();
            String Name = cursor.getString(mName);
            // The label is read from resources on each bind, so it follows the current locale.
            String Brands = context.getString(R.string.product_brand).toUpperCase();

            holder.Name = Name;
            holder.lit_sup_text.setText(Brands);
            holder.lit_total.setText(String.valueOf(cursor.getInt(mCount)));
            holder.lit_text.setText(Name.toUpperCase());
            // The holder ID is brand_id, not the cursor's _id.
            holder.ID = cursor.getLong(mBranID);

            // Two-letter avatar: "Nivea" becomes "Ni"; a null name has already thrown above and
            // been logged by the catch.
            if (Name.length() > 1)
                Name = Name.substring(0, 2);

            holder.lit_avatar.setText(Name);

        } catch (Exception e) {
            optimus.AddError("ProductBrandsAdapter bindView", e.getMessage(), e);
        }
    }
}
