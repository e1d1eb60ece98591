/*
 * Shows the steps of a task from a database cursor and runs a step when its row is tapped. newView
 * inflates a row, caches column indexes and attaches a click listener that reads the row's
 * ViewHolder tag. bindView refreshes that holder from the current cursor row, including the step's
 * JSON parsed from the "step" column. Steps that already have a log entry are greyed and disabled,
 * and the others are red and tappable.
 */
package ba.optimus.adapters;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.data.DL_Tasks;
import ba.optimus.fragments.start.HomeFragment;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.node.ObjectNode;

public class TaskStepsAdapter extends CursorAdapter {

    LayoutInflater mInflater;
    /**
     * Column indexes are read by newView and reused by bindView, so every cursor handed to this
     * adapter must have the same column layout.
     */
    private int m_id;
    private int mID;
    private int mName;
    private int mDescription;
    private Context mContext;
    private Fragment mFragment;

    public TaskStepsAdapter(Context context, Cursor c, Fragment fragment, Dialog d) {
        super(context, c);
        mContext = context;
        mFragment = fragment;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(final Context context, Cursor cursor, ViewGroup parent) {
        View v = mInflater.inflate(R.layout.item_list_view, parent, false);
        try {
            // m_id stays 0 until the lookup has run, and that 0 marks the indexes as not yet read.
            if (m_id == 0) {
                m_id = cursor.getColumnIndex("_id");
                mID = cursor.getColumnIndex("task_id");
                mName = cursor.getColumnIndex("option_name");
                mDescription = cursor.getColumnIndex("option_description");
            }
            ViewHolder holder = new ViewHolder();
            holder.lit_header = v.findViewById(R.id.lit_header);
            holder.lit_avatar = v.findViewById(R.id.lit_avatar);
            holder.lit_sub_text = v.findViewById(R.id.lit_sub_text);
            holder.lit_sub_total = v.findViewById(R.id.lit_sub_total);
            holder.lit_sup_text = v.findViewById(R.id.lit_sup_text);
            holder.lit_sup_total = v.findViewById(R.id.lit_sup_total);
            holder.lit_text = v.findViewById(R.id.lit_text);
            holder.lit_total = v.findViewById(R.id.lit_total);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    try {
                        // The task id is stored on the home fragment before the step runs, and
                        // only when the host is a HomeFragment.
                        if (mFragment instanceof HomeFragment)
                            ((HomeFragment)mFragment).current_task_id = holder.SecondID;
                        // The step JSON must be an object; any other node fails the cast and the
                        // error is only logged.
                        DL_Tasks.run_step((ObjectNode) holder.data, context, mFragment);


                    } catch (Exception ex) {
                        optimus.AddError("TasksAdapter onClick", ex.getMessage(), ex);
                    }

                }
            });

            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    // Returning true consumes the long press, so it does not also fire the click.
                    return true;
                }
            });
            // Both bindView and the click listener find the holder only through this tag.
            v.setTag(holder);

        }
        catch (Exception ex) {
            optimus.AddError("TaskStepsAdapter newView", ex.getMessage(), ex);
        }

        return v;
    }


    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        try {
            ViewHolder holder = (ViewHolder) v.getTag();

            String sectionName = cursor.getString(mName);

            holder._id = cursor.getLong(m_id);
            holder.ID = cursor.getLong(mID);
            holder.Name = sectionName;
            // "task_id" is looked up again by name here; it gives the same value stored in
            // holder.ID.
            holder.SecondID = cursor.getLong(cursor.getColumnIndex("task_id"));
            // Parsed on every bind and kept on the holder, so a tap runs the step from the row's
            // latest bind.
            holder.data = optimus.mapperTemp.readTree(cursor.getString(cursor.getColumnIndex("step")));
            holder.lit_text.setText(sectionName);
            holder.lit_sub_text.setText(cursor.getString(mDescription));

            holder.lit_avatar.setBackgroundResource(R.drawable.square_cell);
            ((TextView)v.findViewById(R.id.lit_avatar)).setTypeface(null, Typeface.BOLD);
            ((TextView)v.findViewById(R.id.lit_avatar)).setText("+");

           // steps already logged are shown grey and disabled
           if (cursor.getInt(cursor.getColumnIndex("task_log_id")) > 0)
           {
               ((TextView)v.findViewById(R.id.lit_avatar)).setBackgroundResource(R.drawable.square_cell_grey);
               // A disabled row does not deliver its click, so a logged step cannot be run again
               // from the list.
               v.setEnabled(false);
           }
           else
           {
               ((TextView)v.findViewById(R.id.lit_avatar)).setBackgroundResource(R.drawable.square_cell_red);
               // Re-enabled on purpose, because a recycled row may have been disabled while it
               // showed a logged step.
               v.setEnabled(true);
           }

        }
        catch (Exception ex) {
            optimus.AddError("TaskStepsAdapter bindView", ex.getMessage(), ex);
        }
    }
}
