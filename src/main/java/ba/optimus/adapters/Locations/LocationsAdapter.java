/*
 * Shows location rows from a cursor as list items with a letter header, the code as secondary text
 * and a two-letter avatar. newView caches column indexes and tags each view with a ViewHolder,
 * which bindView fills from the current row. A click opens LocationViewFragment with that row's
 * ids and hands it the fragment given to the constructor. The header test reads earlier cursor
 * rows and then restores the position, so it only works when rows come in name order.
 */
package ba.optimus.adapters.Locations;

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
import ba.optimus.fragments.locations.LocationViewFragment;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

public class LocationsAdapter  extends CursorAdapter {

    /**
     * The click handler casts this to AppCompatActivity for the fragment transaction, so the
     * adapter must be created with one.
     */
    private Context mContext;
    LayoutInflater mInflater;
    /**
     * Passed unchanged to every LocationViewFragment opened from a row.
     */
    private Fragment mFragment;

    /**
     * Looked up in newView and reused by every bindView, so each cursor set on this adapter must
     * have the same columns.
     */
    private int m_id;
    private int mName;
    private int mCode;
    private int mLocationID;

    private String currentHeader = "";

    public LocationsAdapter(Context context, Cursor c, Fragment fragment) {
        super(context, c);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mFragment = fragment;
    }

    @Override
    public View newView(final Context context, Cursor cursor, ViewGroup parent) {
        final View view = mInflater.inflate(R.layout.listrow, parent, false);

        try {
            // Zero is read as "not looked up yet". When _id is column 0, the lookup repeats on
            // each newView.
            if (m_id ==0) {
                m_id = cursor.getColumnIndex("_id");
                mName = cursor.getColumnIndex("name");
                mCode = cursor.getColumnIndex("code");
                mLocationID = cursor.getColumnIndex("location_id");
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


            // Because the tag is read at click time, a recycled view opens whatever row it was
            // last bound to.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ViewHolder viewHolder = (ViewHolder) v.getTag();
                        Bundle bundle = new Bundle();

                        bundle.putLong("_id", viewHolder._id);
                        bundle.putLong("ID", viewHolder.ID);
                        bundle.putLong("OptionID", 0x1f);

                        // It is added over fragment_content with a back-stack entry, so Back
                        // removes it and the list stays underneath.
                        LocationViewFragment fragment = LocationViewFragment.newInstance();
                        fragment.setArguments(bundle);
                        // This is set after construction and before commit, so the reference is in
                        // place before the transaction runs.
                        fragment.fragment = mFragment;
                        ((AppCompatActivity) mContext).getSupportFragmentManager().beginTransaction().add(R.id.fragment_content, fragment, "locationViewFragment").addToBackStack(null).commit();
                    } catch (Exception ex) {
                        optimus.AddError("LocationsAdapter newView", ex.getMessage(), ex);
                    }
                }
            });

            // The click handler and bindView both depend on this tag. If setup above throws, the
            // view is returned untagged and its binds fail into the logged catch.
            view.setTag(viewHolder);
        } catch (Exception ex) {
            optimus.AddError("LocationsAdapter newView", ex.getMessage(), ex);

        }
        return view;
    }

    @Override
    public void bindView(final View view, Context context, Cursor cursor) {

        try {
            final ViewHolder viewHolder = (ViewHolder) view.getTag();

            String name = cursor.getString(mName);

            viewHolder._id = cursor.getLong(m_id);
            // These two ids become the "_id" and "ID" arguments sent on click.
            viewHolder.ID = cursor.getLong(mLocationID);
            viewHolder.Name = name;
            viewHolder.lit_text.setText(name);
            // Cleared on every bind so that a recycled row shows no leftover sub text.
            viewHolder.lit_sub_text.setText("");

            viewHolder.lit_sup_text.setText(cursor.getString(mCode));

            // The header shows only when the upper-cased initial differs from that of the nearest
            // earlier row in the cursor with a name. For example, "berlin" after "Bosna" gets none.
            // Empty names get no header.
            currentHeader = "";
            int position = cursor.getPosition();
            // The loop stops at the first earlier row with a non-empty name. Null and empty names
            // are skipped, so only this row's own name can throw.
            while (currentHeader.isEmpty() && cursor.moveToPrevious()) {
                String previousName = cursor.getString(mName);
                if (previousName != null && previousName.length() > 0) {
                    currentHeader = previousName.substring(0,1).toUpperCase();
                }
            }
            // This puts the cursor back on the row being bound after the backward scan.
            cursor.moveToPosition(position);
            if ((!(name.length()>0)) || currentHeader.equals(name.substring(0,1).toUpperCase())) {
                viewHolder.lit_header.setVisibility(View.GONE);
            } else {
                currentHeader = name.substring(0,1).toUpperCase();
                viewHolder.lit_header.setVisibility(View.VISIBLE);
                viewHolder.lit_header.setText(currentHeader);
            }

            // The avatar uses the first two characters, so "Mostar" gives "Mo".
            String avatarName = name;
            if (avatarName.length() > 1) {
                avatarName = avatarName.substring(0, 2);
            }
            viewHolder.lit_avatar.setText(avatarName);


            viewHolder.lit_avatar.setBackgroundResource(R.drawable.avatar_circle_primary_dark);

        } catch (Exception ex) {
            optimus.AddError("LocationsAdapter bindView", ex.getMessage(), ex);

        }
    }
}
