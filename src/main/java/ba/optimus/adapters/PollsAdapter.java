/*
 * Fills list rows from a cursor of polls, showing each poll's name in capitals, a two-letter
 * avatar and the day from the drc column. newView inflates the shared row layout, caches column
 * indexes on first use and stores a ViewHolder as the view's tag. bindView rewrites the holder's
 * ids and name for whichever row the view now shows. A tap reads that holder and opens
 * PollsLogFragment with the poll id, adding the client, delivery place, location and global values
 * when the host fragment is a PollsFragment. Errors are logged through optimus.AddError.
 */
package ba.optimus.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ba.optimus.R;
import ba.optimus.fragments.polls.PollsFragment;
import ba.optimus.fragments.polls.PollsLogFragment;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PollsAdapter extends CursorAdapter {
    private Context mContext;
    private Fragment mFragment;
    LayoutInflater mInflater;

    /**
     * Column indexes are found by name. m_id at 0 means they have not been looked up yet.
     */
    private int m_id = 0;
    private int mID;
    private int mPollName;
    private int mDRC;
    private static SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("dd.MM.yyyy");
    private static SimpleDateFormat gDateFormatDateItemTime = new SimpleDateFormat("HH:mm");


    /**
     * The context must be an AppCompatActivity for taps to open the log view. The fragment
     * supplies the filter values passed along with the poll id.
     */
    public PollsAdapter(Context context, Cursor c, Fragment fragment) {
        super(context, c);
        this.mContext = context;
        this.mFragment = fragment;
        mInflater = (LayoutInflater.from(context));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = mInflater.inflate(R.layout.ws_generic_rowlayout, parent, false);

        try {

            // Indexes are looked up once, on the first row view, and reused while later cursors
            // keep the same column layout.
            if (m_id == 0) {
                m_id = cursor.getColumnIndex("_id");
                mID = cursor.getColumnIndex("poll_id");
                mPollName = cursor.getColumnIndex("name");
                mDRC = cursor.getColumnIndex("drc");
            }

            final ViewHolder holder = new ViewHolder();

            holder.lit_header = (TextView) view.findViewById(R.id.lit_header);
            holder.lit_avatar = (TextView) view.findViewById(R.id.lit_avatar);
            holder.lit_sub_text = (TextView) view.findViewById(R.id.lit_sub_text);
            holder.lit_sub_total = (TextView) view.findViewById(R.id.lit_sub_total);
            holder.lit_sup_text = (TextView) view.findViewById(R.id.lit_sup_text);
            holder.lit_sup_total = (TextView) view.findViewById(R.id.lit_sup_total);
            holder.lit_text = (TextView) view.findViewById(R.id.lit_text);
            holder.lit_total = (TextView) view.findViewById(R.id.lit_total);

            // The holder comes from the tag at tap time, since bindView changes its ID as views
            // are recycled. The log fragment is added over fragment_holder on the back stack, so
            // Back returns to the list.
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View pv) {
                    ViewHolder holder = (ViewHolder) pv.getTag();
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putLong("PollID", holder.ID);

                        // With any other host fragment, or none, the bundle carries PollID alone.
                        if (mFragment != null)
                            if (mFragment instanceof PollsFragment) {
                                bundle.putLong("ClientID", ((PollsFragment) mFragment).ClientID);
                                bundle.putLong("DeliveryPlaceID", ((PollsFragment) mFragment).DeliveryPlaceID);
                                bundle.putLong("LocationID", ((PollsFragment) mFragment).LocationID);
                                bundle.putBoolean("global", ((PollsFragment) mFragment).global);
                            }

                        Fragment pollLogFragment = PollsLogFragment.newInstance();
                        pollLogFragment.setArguments(bundle);
                        FragmentManager fm = ((AppCompatActivity) mContext).getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.add(R.id.fragment_holder, pollLogFragment, "pollsLogFragment").addToBackStack(null).commit();

                    } catch (Exception ex) {
                        optimus.AddError("PollAdapter onClick", ex.getMessage(), ex);
                    }

                }
            });

            // Returning true consumes the long press, so it does nothing and no tap follows it.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    return true;
                }
            });

            view.setTag(holder);
        } catch (Exception ex) {
            optimus.AddError("PollsAdapter newView", ex.getMessage(), ex);
        }

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {
            final ViewHolder holder = (ViewHolder) view.getTag();

            // A null name throws on the calls below and leaves the row's text unset.
            final String pollName = cursor.getString(mPollName);

            holder._id = cursor.getLong(m_id);
            holder.ID = cursor.getLong(mID);
            holder.Name = pollName;
            holder.lit_text.setText(pollName.toUpperCase());

            holder.lit_avatar.setBackgroundResource(R.drawable.gray_text_circle);
            // drc is read as epoch milliseconds and shown as the day only.
            holder.lit_total.setText(gDateFormatDataItem.format(new Date(cursor.getLong(mDRC))));

            // The avatar uses the name as stored, not upper-cased, so "survey" shows SURVEY as the
            // title and "su" in the circle. A one-character name is used whole.
            String sAvatar = pollName.length() > 1 ? pollName.substring(0, 2) : pollName;
            holder.lit_avatar.setText(sAvatar);

        } catch (Exception ex) {
            optimus.AddError("PollsAdapter bindView", ex.getMessage(), ex);
        }

    }

}
