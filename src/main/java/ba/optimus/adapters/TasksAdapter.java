/*
 * Lists tasks from a cursor as three-line rows and opens a task's detail screen when a row is
 * tapped. newView inflates a row, resolves column positions once into fields, builds a ViewHolder
 * and attaches the listeners. bindView then fills that holder for each cursor row, including the
 * task ID that the tap handler later reads back from the view's tag. Task dates and per-user
 * status come from a JSON document in the row's data column rather than from separate columns.
 */
package ba.optimus.adapters;

import android.app.Dialog;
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

import ba.optimus.R;
import ba.optimus.data.DL_Tasks;
import ba.optimus.fragments.tasks.TasksViewFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TasksAdapter extends CursorAdapter {
    /**
     * Optional dialog that hosts the list; it is dismissed after a tap has queued the detail
     * fragment, and skipped when null.
     */
    private Dialog mDialog;
    private Context mContext;
    LayoutInflater mInflater;
    private static SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("dd.MM.yyyy");
    private static SimpleDateFormat gDateFormatTimeItem = new SimpleDateFormat("HH:mm");
    /**
     * Column positions shared by all rows, since every row comes from the same cursor layout;
     * getColumnIndex gives -1 for a missing column.
     */
    private int m_id = 0;
    private int mID = 0;
    private int mName = 0;
    private int mData = 0;


    public TasksAdapter(Context context, Cursor cursor, Fragment fragment, Dialog dialog) {
        super(context, cursor);
        mContext = context;
        mDialog = dialog;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = mInflater.inflate(R.layout.lit_three, parent, false);
        try {
            // m_id at 0 doubles as the not-yet-resolved flag, so when _id is the first column the
            // lookups simply repeat on each newView.
            if(m_id == 0) {
                m_id = cursor.getColumnIndex("_id");
                mID = cursor.getColumnIndex("task_id");
                mName = cursor.getColumnIndex("name");
                mData = cursor.getColumnIndex("drc");
                cursor.getColumnIndex("planed_start_time");
                cursor.getColumnIndex("completition_time");
            }

            ViewHolder holder = new ViewHolder();
            holder.lit_header = (TextView) v.findViewById(R.id.lit_header);
            holder.lit_avatar = (TextView) v.findViewById(R.id.lit_avatar);
            holder.lit_sub_text = (TextView) v.findViewById(R.id.lit_sub_text);
            holder.lit_sub_total = (TextView) v.findViewById(R.id.lit_sub_total);
            holder.lit_sup_text = (TextView) v.findViewById(R.id.lit_sup_text);
            holder.lit_sup_total = (TextView) v.findViewById(R.id.lit_sup_total);
            holder.lit_text = (TextView) v.findViewById(R.id.lit_text);
            holder.lit_total = (TextView) v.findViewById(R.id.lit_total);

            // The holder is read from the tag at click time rather than captured here, so a
            // recycled row opens whichever task bindView stored last.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   ViewHolder tag = (ViewHolder)v.getTag();

                    try {
                        Bundle bundle = new Bundle();
                        bundle.putLong("TaskID", tag.ID );

                        // The fragment is added over content_frame and put on the back stack, so
                        // Back returns to this list; mContext must be an AppCompatActivity,
                        // otherwise the cast throws and the error is logged.
                        Fragment fragment = new TasksViewFragment();
                        fragment.setArguments(bundle);

                        ((AppCompatActivity) mContext).getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment, "tasksViewFragment").addToBackStack(null).commit();
                        if (mDialog != null)
                            mDialog.dismiss();
                    } catch (Exception e) {
                        optimus.AddError("TasksAdapter onClick", e.getMessage(), e);
                    }
                }
            });
            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
// Returning true consumes the long press, so it doesn't also trigger the click.
return true;
                }
            });
            // bindView and onClick both rely on this tag holding the ViewHolder.
            v.setTag(holder);

        } catch (Exception e) {
            optimus.AddError("TasksAdapter newView", e.getMessage(), e);

        }
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {
            ViewHolder holder = (ViewHolder) view.getTag();

            final String lName = cursor.getString(mName);
            holder._id = cursor.getLong(m_id);
            holder.ID = cursor.getLong(mID);
            holder.Name = lName;

            holder.lit_text.setText(lName);
            holder.lit_sub_text.setText(cursor.getString(cursor.getColumnIndex("description")));
            holder.lit_avatar.setBackgroundResource(R.drawable.avatar);

            String  avatar = lName;

            // The avatar is the name's first two characters, e.g. "Audit" gives "Au"; a
            // one-character name is shown whole, and a null name throws here and is logged,
            // leaving the rest of the row unbound.
            if (lName.length() > 1)
                avatar = avatar.substring(0, 2);

            holder.lit_avatar.setText(avatar);

            // The percentage is looked up by task ID and rounded to a whole number, e.g. 66.6
            // shows as "67%".
            double percentage = DL_Tasks.GET_task_percentage(holder.ID);
            holder.lit_total.setText((int)Math.round(percentage) + "%");

            String taskPeriode = "";

            // Planned start and completion are epoch milliseconds inside the JSON; a missing or
            // non-positive value is left out of the period.
            JsonNode dataNode = optimus.mapperTemp.readTree(cursor.getString(cursor.getColumnIndex("data")));

            if (dataNode.has("planed_start_time") && dataNode.get("planed_start_time").asLong() > 0)
                taskPeriode += gDateFormatDataItem.format(new Date(dataNode.get("planed_start_time").asLong()));

            // With both times set the text reads "start - end"; with only completion it begins
            // with " - ".
            if (dataNode.has("completition_time") && dataNode.get("completition_time").asLong() > 0)
                taskPeriode += " - " + gDateFormatDataItem.format(new Date(dataNode.get("completition_time").asLong()));

            holder.lit_sup_text.setText(taskPeriode);

            //PROGRESS
        if (dataNode.has("status") && dataNode.get("status").has(String.valueOf(optimus.currentUser.id)))
            {
                // status maps user ID strings to arrays of entries; after the descending sort on
                // dt, the first entry holds the newest status_id for the logged-in user.
                ArrayNode arr = (ArrayNode)dataNode.get("status").get(String.valueOf(optimus.currentUser.id));

                int statusCurrentID = Common.sort_array_by_number_desc(arr, "dt").get(0).get("status_id").asInt();
            }

        } catch (Exception e) {
            optimus.AddError("TasksAdapter bindView", e.getMessage(), e);
        }
    }

}
