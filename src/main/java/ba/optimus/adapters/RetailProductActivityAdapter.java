/*
 * Lists retail product activities from a cursor as rows with an upper-cased name and a two-letter
 * avatar on a pending background. newView builds the row, its ViewHolder tag and the click
 * handlers; bindView fills the holder with the _id, the id column and the name. A tap copies the
 * holder's ID into a static field of RetailProductActivityLogFragment and then adds a new instance
 * of that fragment to frameMain on the back stack, so the key travels through class-level state
 * and not through the instance.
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
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.fragments.retail_product_activity.RetailProductActivityLogFragment;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

public class RetailProductActivityAdapter extends CursorAdapter {
    LayoutInflater mInflater;
    private Context mContext;

    /**
     * The fragment argument is not kept; the context must be an AppCompatActivity for the click
     * handler's cast to work.
     */
    public RetailProductActivityAdapter(Context pContext, @Nullable Cursor c, Fragment fragment) {
        super(pContext, c);
        mContext = pContext;
        mInflater = LayoutInflater.from(pContext);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = mInflater.inflate(R.layout.item_list_client, parent, false);
        try {
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.lit_header = (TextView) v.findViewById(R.id.lit_header);
            viewHolder.lit_avatar = (TextView) v.findViewById(R.id.lit_avatar);
            viewHolder.lit_sub_text = (TextView) v.findViewById(R.id.lit_sub_text);
            viewHolder.lit_sub_total = (TextView) v.findViewById(R.id.lit_sub_total);
            viewHolder.lit_sup_text = (TextView) v.findViewById(R.id.lit_sup_text);
            viewHolder.lit_sup_total = (TextView) v.findViewById(R.id.lit_sup_total);
            viewHolder.lit_text = (TextView) v.findViewById(R.id.lit_text);
            viewHolder.lit_total = (TextView) v.findViewById(R.id.lit_total);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    try {
                        RetailProductActivityLogFragment retailProductActivityLogFragment = new RetailProductActivityLogFragment();
                        // ID is assigned on the class, not on the new instance, so it holds the
                        // last tapped row's value for every reader.
                        RetailProductActivityLogFragment.ID = holder.ID;

                        ((AppCompatActivity) mContext).getSupportFragmentManager()
                                .beginTransaction().add(R.id.frameMain, retailProductActivityLogFragment, "retailProductActivityLogFragment").addToBackStack(null).commit();

                    } catch (Exception ex) {
                        optimus.AddError("RetailProductActivityAdapter onClick", ex.getMessage(), ex);
                    }
                }
            });
            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press so it is not also treated as a click.
                    return true;
                }
            });

            v.setTag(viewHolder);
        } catch (Exception ex) {
            optimus.AddError("RetailProductActivityAdapter newView", ex.getMessage(), ex);
        }
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            // A NULL name makes toUpperCase throw; the catch logs it and the row keeps whatever
            // was bound before.
            String name = cursor.getString(cursor.getColumnIndex("name"));

            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            // The id column goes into holder.ID, which is the value the click passes on; _id is
            // stored but the click does not use it.
            long form_id = cursor.getLong(cursor.getColumnIndex("id"));

            viewHolder._id = id;
            viewHolder.ID = form_id;
            viewHolder.Name = name;
            viewHolder.lit_text.setText(name.toUpperCase());

            // Every row gets the pending background; this adapter has no completed or aborted
            // state.
            viewHolder.lit_avatar.setBackgroundResource(R.drawable.transaction_pending);


            // The avatar takes the first two characters, e.g. "Coffee" gives "Co"; a one-character
            // name is shown whole.
            if (name.length() > 1)
                name = name.substring(0, 2);
            viewHolder.lit_avatar.setText(name);

        } catch (Exception ex) {
            optimus.AddError("RetailProductActivityAdapter bindView", ex.getMessage(), ex);
        }
    }
}
