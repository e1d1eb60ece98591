/*
 * Shows distributor rows from a cursor as list items with a letter header, the code as secondary
 * text and a two-letter avatar. newView caches column indexes and stores a ViewHolder as the
 * view's tag. bindView fills that holder from the current row. The click listener reads the holder
 * back to open DistributorViewFragment for that row. The header test reads earlier cursor rows and
 * then restores the position.
 */
package ba.optimus.adapters.Distributors;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.fragments.distributors.DistributorViewFragment;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

public class DistributorsAdapter  extends CursorAdapter {

    /**
     * The click handler casts this to AppCompatActivity to run the fragment transaction, so any
     * other context fails there and the error is only logged.
     */
    private Context mContext;
    LayoutInflater mInflater;

    /**
     * Column indexes are looked up in newView and reused by every bindView, so every cursor given
     * to this adapter must keep the same column layout.
     */
    private int m_id;
    private int mName;
    private int mCode;
    private int mDistributorID;

    /**
     * Reset at the start of each bind, so it carries nothing from one row to the next.
     */
    private String currentHeader = "";

    public DistributorsAdapter(Context context, Cursor c) {
        super(context, c);
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(final Context context, Cursor cursor, ViewGroup parent) {
        final View view = mInflater.inflate(R.layout.listrow, parent, false);

        try {
            // A zero m_id means "not looked up yet". If _id is the first column, its index is 0
            // and the lookup simply runs again on each newView.
            if (m_id ==0) {
                m_id = cursor.getColumnIndex("_id");
                mName = cursor.getColumnIndex("name");
                mCode = cursor.getColumnIndex("code");
                mDistributorID = cursor.getColumnIndex("distributor_id");
                int mColSync = cursor.getColumnIndex("sync");
            }

            final ViewHolder viewHolder = new ViewHolder();

            viewHolder.lit_header = view.findViewById(R.id.lit_header);
            viewHolder.lit_avatar = view.findViewById(R.id.lit_avatar);
            viewHolder.lit_sub_text = view.findViewById(R.id.lit_sub_text);
            viewHolder.lit_sub_total = view.findViewById(R.id.lit_sub_total);
            viewHolder.lit_sup_text = view.findViewById(R.id.lit_sup_text);
            viewHolder.lit_sup_total = view.findViewById(R.id.lit_sup_total);
            viewHolder.lit_text = view.findViewById(R.id.lit_text);
            viewHolder.lit_total = view.findViewById(R.id.lit_total);


            // The holder is read from the tag at click time, so a recycled view opens the row it
            // was last bound to.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ViewHolder viewHolder = (ViewHolder) v.getTag();
                        Bundle bundle = new Bundle();

                        bundle.putLong("_id", viewHolder._id);
                        bundle.putLong("ID", viewHolder.ID);
                        bundle.putLong("OptionID", 0x27);

                        // The fragment is added on top of fragment_content instead of replacing
                        // it, and the back-stack entry lets Back remove it.
                        Fragment fragment = DistributorViewFragment.newInstance();
                        fragment.setArguments(bundle);
                        ((AppCompatActivity) mContext).getSupportFragmentManager().beginTransaction().add(R.id.fragment_content, fragment, "distributorViewFragment").addToBackStack(null).commit();
                    } catch (Exception ex) {
                        optimus.AddError("DistributorsAdapter newView", ex.getMessage(), ex);
                    }
                }
            });

            // If anything above throws, the view is still returned without this tag, and each
            // later bind of it fails into the logged catch.
            view.setTag(viewHolder);
        } catch (Exception ex) {
            optimus.AddError("DistributorsAdapter newView", ex.getMessage(), ex);

        }
        return view;
    }

    @Override
    public void bindView(final View view, Context context, Cursor cursor) {

        try {
            final ViewHolder viewHolder = (ViewHolder) view.getTag();

            String name = cursor.getString(mName);

            // Both ids are kept on the holder because the click handler sends them as "_id" and
            // "ID".
            viewHolder._id = cursor.getLong(m_id);
            viewHolder.ID = cursor.getLong(mDistributorID);
            viewHolder.Name = name;
            viewHolder.lit_text.setText(name);

            viewHolder.lit_sup_text.setText(cursor.getString(mCode));

            // currentHeader holds the initial of the nearest earlier cursor row with a name, so a
            // header appears only when the upper-cased initial changes. For example, "apple" then
            // "Avocado" shows "A" once. This depends on the cursor being in name order. Empty names
            // get no header and are skipped when looking back.
            int position = cursor.getPosition();
            currentHeader = "";
            while (cursor.moveToPrevious()) {
                // A null name in an earlier row throws here. The catch logs it, and the avatar
                // below is not updated for that row.
                String previousName = cursor.getString(mName);
                if (previousName.length() > 0) {
                    currentHeader = previousName.substring(0,1).toUpperCase();
                    break;
                }
            }
            // The loop leaves the cursor on an earlier row or before the first, so this puts it
            // back on the row being bound.
            cursor.moveToPosition(position);
            if ((!(name.length()>0)) || currentHeader.equals(name.substring(0,1).toUpperCase())) {
                viewHolder.lit_header.setVisibility(View.GONE);
            } else {
                currentHeader = name.substring(0,1).toUpperCase();
                viewHolder.lit_header.setVisibility(View.VISIBLE);
                viewHolder.lit_header.setText(currentHeader);
            }

            // For example, "Delta" gives "De", and a one-character name is shown whole.
            String avatarName = name;
            if (avatarName.length() > 1) {
                avatarName = avatarName.substring(0, 2);
            }
            viewHolder.lit_avatar.setText(avatarName);


            viewHolder.lit_avatar.setBackgroundResource(R.drawable.avatar_circle_primary_dark);

        } catch (Exception ex) {
            optimus.AddError("DistributorsAdapter bindView", ex.getMessage(), ex);

        }
    }
}
