/*
 * Shows process rows from a cursor as two-line avatar list items and, on tap, opens the matching
 * process in a running-process screen. newView inflates the row, caches the cursor's column
 * indexes once, builds a ViewHolder stored as the view's tag and attaches the click handler.
 * bindView then fills the holder's ids and texts for the current row. The click handler reads the
 * ids that bindView left in the tag, so it acts on the row last bound to that view.
 */
package ba.optimus.adapters.processes;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.data.DL_Process;
import ba.optimus.fragments.processes.ProcessRunningFragment;
import ba.optimus.fragments.processes.ProcessesFragment;
import ba.optimus.fragments.start.StartFragment;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

public class ProcessesAdapter extends CursorAdapter {
    /**
     * Column indexes cached by the first newView and reused by every bindView; the lookup reruns
     * while m_id is still 0, which also happens when _id is the first column, and then simply
     * yields the same indexes.
     */
    private int mName, mCode, mDescription, mID;
    private int m_id;
    private Context mContext;

    private Fragment mFragment;

    LayoutInflater mInflater;
    public ProcessesAdapter(Context context, Fragment fragment, Cursor c) {
        super(context, c);

        mContext = context;
        mFragment = fragment;
        mInflater = LayoutInflater.from(context);

    }

    @Override
    public View newView(final Context context, Cursor cursor, ViewGroup parent) {

        View lView = mInflater.inflate(R.layout.list_item_double_avatar, parent, false);

        try
        {

            // Get column indexes from cursor
            if (m_id == 0 ) {
                m_id = cursor.getColumnIndex("_id");
                mName  = cursor.getColumnIndex("name");
                mCode  = cursor.getColumnIndex("code");
                mID  = cursor.getColumnIndex("process_id");
                cursor.getColumnIndex("sync");
                mDescription = cursor.getColumnIndex("description");
            }


            ViewHolder holder = new ViewHolder();


            holder.lit_header = (TextView) lView.findViewById(R.id.lit_header);

            holder.lit_avatar = (TextView) lView.findViewById(R.id.lit_avatar);

            holder.lit_sub_text = (TextView) lView.findViewById(R.id.lit_sub_text);
            holder.lit_sub_total = (TextView) lView.findViewById(R.id.lit_sub_total);

            holder.lit_sup_text = (TextView) lView.findViewById(R.id.lit_sup_text);
            holder.lit_sup_total = (TextView) lView.findViewById(R.id.lit_sup_total);

            holder.lit_text = (TextView) lView.findViewById(R.id.lit_text);
            holder.lit_total = (TextView) lView.findViewById(R.id.lit_total);


            lView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    try {
                        // The tag holds the holder set in newView, whose _id was last written by
                        // bindView.
                        ViewHolder holder = (ViewHolder) v.getTag();
                        // While a visit is active the tap only shows the error notification and
                        // returns, leaving the fragment stack untouched.
                        if (optimus.getVisit() != null) {
                            Notifications.showNotification(context, "",
                                            context.getString(R.string.msg_error_client_visited)
                                            , 2);

                            return;
                        }
                        // Loads the process by the row's _id column, not by process_id; a null
                        // result makes the tap do nothing.
                        ba.optimus.models.Process lProcess = DL_Process.GET(holder._id);

                        if (lProcess != null) {

                            for (Fragment fragment : ((AppCompatActivity)mContext).getSupportFragmentManager().getFragments()) {

                                if (!(fragment instanceof StartFragment)) {
                                    ((AppCompatActivity)mContext).getSupportFragmentManager()
                                            .beginTransaction().remove(fragment);
                                }

                            }


                            ((AppCompatActivity)mContext).getSupportFragmentManager().popBackStackImmediate();

                            // The process is handed over through a field, not through fragment
                            // arguments.
                            ProcessRunningFragment lProcessRunningFragment = new ProcessRunningFragment();

                            lProcessRunningFragment.process = lProcess;

                            // Client and delivery place are copied only when the host fragment is
                            // a ProcessesFragment; from any other host they keep the new
                            // fragment's defaults.
                            if (mFragment != null && mFragment instanceof ProcessesFragment) {
                                lProcessRunningFragment.ClientID = ((ProcessesFragment)mFragment).ClientID;
                                lProcessRunningFragment.DeliveryPlaceID = ((ProcessesFragment)mFragment).DeliveryPlaceID;
                            }


                            ((AppCompatActivity)mContext).getSupportFragmentManager()
                                    .beginTransaction()
                                    .add(R.id.fragment_container, lProcessRunningFragment, "processRunningFragment")
                                    .addToBackStack(null)
                                    .commit();
                        }



                    } catch (Exception ex) {
                        optimus.AddError("ProcessesAdapter newView", ex.getMessage(), ex);
                    }


                }
            });

            // Set last, so if any lookup above throws, the view is returned without a holder and
            // the later bindView fails into its catch.
            lView.setTag(holder);
        }
        catch (Exception ex){
            optimus.AddError("ProcessesAdapter newView", ex.getMessage(), ex);
        }
        // Return the individual item's view.
        return lView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        try {
            ViewHolder holder = (ViewHolder) view.getTag();

            String name = cursor.getString(mName);
            // _id feeds the click lookup, while ID keeps the process_id column.
            holder._id = cursor.getLong(m_id);
            holder.ID = cursor.getLong(mID);
            holder.Name = name;

            // A null name throws here; the catch below logs it and leaves the remaining fields of
            // this row as they were.
            holder.lit_text.setText(name.toUpperCase());
            holder.lit_sup_text.setText(cursor.getString(mCode));
            holder.lit_sub_text.setText(cursor.getString(mDescription));


            // The avatar shows the first two characters, so "Warehouse" gives "Wa", while
            // one-character or empty names are shown unchanged.
            if (name.length() > 1) {
                name = name.substring(0, 2);
            }

            holder.lit_avatar.setText(name);

            // Every row gets the same blue avatar background.
            holder.lit_avatar.setBackgroundResource(R.drawable.list_avatar_item_blue);

        }
        catch (Exception ex){
            optimus.AddError("ProcessesAdapter bindView", ex.getMessage(), ex);
        }

    }

}
