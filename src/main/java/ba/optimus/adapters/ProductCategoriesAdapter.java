/*
 * Shows product categories in a picker list and reacts to taps according to the hosting fragment.
 * bindView strips marker tags from the category name, picks a label from them, colours the avatar
 * by product count, and stores the count as a tag on lit_total. The click handler in newView reads
 * that tag and the holder ID to either load subcategories or close the picker. The tapped ID is
 * written into the host's CategoryID before either action.
 */
package ba.optimus.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.fragments.products.ProductCategoriesFragment;
import ba.optimus.fragments.products.ProductStartCategoriesFragment;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

public class ProductCategoriesAdapter extends CursorAdapter {
    LayoutInflater mInflater;
    private int mCategoryID, mCount, mName, m_id;
    private Context mContext;
    /**
     * The hosting fragment; taps only act when it is one of the two category fragment types, and
     * otherwise do nothing.
     */
    private Fragment mFragment;

    public ProductCategoriesAdapter(Context context, Cursor c, Fragment fragment) {
        super(context, c);

        mContext = context;
        mFragment = fragment;

        this.mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View v = mInflater.inflate(R.layout.list_item_1, parent, false);

        try {
            // Zero means the indices are not resolved yet; once set, bindView reuses them for
            // every row.
            if (m_id == 0) {
                m_id = cursor.getColumnIndex("_id");
                mName = cursor.getColumnIndex("name");
                mCount = cursor.getColumnIndex("ProductCount");
                mCategoryID = cursor.getColumnIndex("category_id");
            }

            ViewHolder holder = new ViewHolder();
            holder.lit_avatar = (TextView) v.findViewById(R.id.lit_avatar);
            holder.lit_sup_total = (TextView) v.findViewById(R.id.lit_sup_total);
            holder.lit_text = (TextView) v.findViewById(R.id.lit_text);
            holder.lit_sup_text = (TextView) v.findViewById(R.id.lit_sup_text);
            holder.lit_total = (TextView) v.findViewById(R.id.lit_total);

            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // CategoryID is assigned before the count test, so a dismissed picker
                        // still carries the tapped category; the Integer tag set in bindView is
                        // unboxed here, so an unbound row throws and the error is only logged.
                        if (mFragment instanceof ProductCategoriesFragment) {
                            ((ProductCategoriesFragment) mFragment).CategoryID = ((ViewHolder) v.getTag()).ID;

                            // Categories without products of their own are drilled into; others close the picker
                            if (((Integer) ((ViewHolder) v.getTag()).lit_total.getTag()) == 0) {
                                ((ProductCategoriesFragment) mFragment).CategoryID = ((ViewHolder) v.getTag()).ID;
                                ((ProductCategoriesFragment) mFragment).restartLoader();
                            } else
                                ((ProductCategoriesFragment) mFragment).dismiss();
                        }

                        // This check is independent of the first one; a host of this type always
                        // takes the tapped ID and closes without drilling down.
                        if (mFragment instanceof ProductStartCategoriesFragment) {
                            ((ProductStartCategoriesFragment) mFragment).CategoryID = ((ViewHolder) v.getTag()).ID;
                            ((ProductStartCategoriesFragment) mFragment).dismiss();
                        }
                    } catch (Exception e) {
                        optimus.AddError("ProductCategoriesAdapter newView", e.getMessage(), e);
                    }
                }
            });

            v.setTag(holder);

        } catch (Exception e) {
            optimus.AddError("ProductCategoriesAdapter newView", e.getMessage(), e);
        }

        return v;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        try {
            ViewHolder holder = (ViewHolder) v.getTag();
            String Name = cursor.getString(mName);
            String categoryName = context.getString(R.string.category);

            // The checks run in order, so a name containing both #SPECIAL# and #CATALOG# gets the
            // supplements label.
            if (Name.contains("#SPECIAL#"))
                categoryName = context.getString(R.string.product_special);

            if (Name.contains("#CATALOG#"))
                categoryName = context.getString(R.string.product_supplements);

            // #POS# is only stripped and keeps the default category label; e.g. "#SPECIAL#Drinks"
            // shows "DRINKS" under the special label, with avatar "Dr".
            Name = Name.replace("#SPECIAL#", "").replace("#CATALOG#", "").replace("#POS#", "");

            holder.Name = Name;
            holder.lit_sup_text.setText(categoryName.toUpperCase());
            // The click handler unboxes this Integer tag and compares it with zero; it is set on
            // every bind because rows are recycled.
            holder.lit_total.setTag(cursor.getInt(mCount));
            holder.lit_total.setText(String.valueOf(cursor.getInt(mCount)));
            holder.lit_text.setText(Name.toUpperCase());
            holder.ID = cursor.getLong(mCategoryID);

            if (Name.length() > 1)
                Name = Name.substring(0, 2);

            // A zero count greys the avatar and blanks the total text, while the tag still holds 0
            // for the click test.
            if (cursor.getInt(mCount) > 0)
                holder.lit_avatar.setBackgroundResource(R.drawable.circle_avatar_green);
            else {
                holder.lit_avatar.setBackgroundResource(R.drawable.circle_avatar_grey);
                holder.lit_total.setText("");
            }

            holder.lit_avatar.setText(Name);

        } catch (Exception e) {
            optimus.AddError("ProductCategoriesAdapter bindView", e.getMessage(), e);
        }
    }
}
