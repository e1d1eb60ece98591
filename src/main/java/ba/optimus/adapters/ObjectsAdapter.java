/*
 * Lists the objects of one task as two-line rows, showing each object's name, code, option label
 * and how many of its task steps are done. newView resolves the column indexes once, builds a
 * ViewHolder, and attaches a click listener that opens TaskLogViewFragment for the row. bindView
 * refreshes the holder from the current row and asks DL_Tasks for that object's step counts. The
 * click handler reads the holder at click time, so it sees the ids written by the latest bind of
 * that recycled view.
 */
package ba.optimus.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import ba.optimus.R;
import ba.optimus.data.DL_Tasks;
import ba.optimus.fragments.tasks.TaskLogViewFragment;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;

public class ObjectsAdapter extends CursorAdapter {
    private int m_id;
    private int mName;
    private int mCode;
    private int mItemID;
    private int mOptionName;

    LayoutInflater mInflater;
    private Context mContext;
    private long mTaskID;

    /**
     * The context must be an AppCompatActivity, because the click handler casts it to one to reach
     * the fragment manager. mTaskID is passed to every step lookup and to every opened log.
     */
    public ObjectsAdapter(Context context, Cursor cursor, Long task_id){
        super(context, cursor);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mTaskID = task_id;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        //VRATI VIEW
        View v = mInflater.inflate(R.layout.list_item_dblines, viewGroup ,false);
        try {
            // Resolved only while m_id is zero, then reused for every row, so all cursors must
            // keep one column layout.
            if (m_id == 0) {
                m_id = cursor.getColumnIndex("_id");
                mName = cursor.getColumnIndex("name");
                mCode = cursor.getColumnIndex("code");
                mItemID = cursor.getColumnIndex("item_id");
                mOptionName = cursor.getColumnIndex("option_name");
            }

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.lit_header = (TextView)v.findViewById(R.id.lit_header);
            viewHolder.lit_avatar = (TextView)v.findViewById(R.id.lit_avatar);
            viewHolder.lit_sub_text = (TextView)v.findViewById(R.id.lit_sub_text);
            viewHolder.lit_sub_total = (TextView)v.findViewById(R.id.lit_sub_total);
            viewHolder.lit_sup_text = (TextView)v.findViewById(R.id.lit_sup_text);
            viewHolder.lit_sup_total = (TextView)v.findViewById(R.id.lit_sup_total);
            viewHolder.lit_text = (TextView)v.findViewById(R.id.lit_text);
            viewHolder.lit_total = (TextView)v.findViewById(R.id.lit_total);

            // The listener belongs to the view, not to a row, so it takes the object id and name
            // from the tag each time it fires.
            v.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    ViewHolder vh = (ViewHolder)view.getTag();


                    try {
                        TaskLogViewFragment taskLogViewFragment = new TaskLogViewFragment();
                        taskLogViewFragment.task_id = mTaskID;
                        taskLogViewFragment.object_id = vh.ID;
                        taskLogViewFragment.object_name = vh.Name;
                        AppCompatActivity mActivity = (AppCompatActivity)mContext;

                        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();

                        // The log view is added over main_content rather than replacing it, and
                        // the transaction goes on the back stack, so Back returns to this list.
                        transaction.add(R.id.main_content, taskLogViewFragment,"taskLogViewFragment").addToBackStack(null).commit();
                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("ObjectsAdapter onClick", ex.getMessage(), ex);
                    }
                }
            });

            v.setTag(viewHolder);
        }
        catch (Exception ex)
        {
            optimus.AddError("ObjectsAdapter newView", ex.getMessage(), ex);
        }

        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        //POPUNI VIEW
        try {

            ViewHolder viewHolder = (ViewHolder) view.getTag();

            JsonNode jObjectDetails;

            String tmpName = cursor.getString(mName);
            Long item_id = cursor.getLong(cursor.getColumnIndex("item_id"));

            // One details query runs for each bound row. A null result leaves the badge at '0%' on
            // grey.
            jObjectDetails = DL_Tasks.GET_object_details(item_id, mTaskID);

            viewHolder._id = cursor.getLong(m_id);
            viewHolder.ID = cursor.getLong(mItemID);

            viewHolder.Name = tmpName;

            //Text
            viewHolder.lit_text.setText(tmpName);

            viewHolder.lit_sup_text.setText(cursor.getString(mCode));

            // option_name must hold the name of a string resource in the app package.
            // getIdentifier turns that name into a resource id, which setText then resolves to
            // text.
            viewHolder.lit_sub_text.setText(context.getResources().getIdentifier(cursor.getString(mOptionName),"string", context.getPackageName()));

            viewHolder.lit_header.setVisibility(View.GONE);

            //Total
            String per = "0%";

            if (jObjectDetails != null) {
                viewHolder.lit_total.setText(jObjectDetails.get("done_steps").asInt() + "/" + jObjectDetails.get("total_steps").asInt());
                // The percentage is done over total, times 100, rounded; for example, 3 of 4 steps
                // gives 75%.
                per = (int) Math.round(jObjectDetails.get("done_steps").asDouble() / jObjectDetails.get("total_steps").asDouble() * 100) + "%";
            }
            // For the badge colour, done at or above total is blue, some steps done is
            // circle_olie, and anything else is grey. For example, 4/4 is blue, 2/4 is circle_olie
            // and 0/4 is grey; 0 of 0 also counts as blue.
            viewHolder.lit_avatar.setText(per);

            //BACKGROUND
            if (jObjectDetails != null && jObjectDetails.get("done_steps").asInt() >= jObjectDetails.get("total_steps").asInt())
                viewHolder.lit_avatar.setBackgroundResource(R.drawable.circle_blue);
            else if (jObjectDetails != null && jObjectDetails.get("done_steps").asInt() > 0)
                viewHolder.lit_avatar.setBackgroundResource(R.drawable.circle_olie);
            else
                viewHolder.lit_avatar.setBackgroundResource(R.drawable.circle_grey);
        }
        catch (Exception ex)
        {
            optimus.AddError("ObjectsAdapter bindView", ex.getMessage(), ex);
        }
    }
}
