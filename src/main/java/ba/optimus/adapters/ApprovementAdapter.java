/*
 * Lists approval requests from a cursor whose data column holds JSON with a type name, a user name
 * and an array of option values. newView looks up the column indices once, hides the unused
 * widgets and wires a click that opens the approval detail fragment for the row's local _id.
 * bindView refreshes the ids and sets a day header when the date differs from the row above. It
 * colours the avatar from the sync, active and form_id columns, then fills the title, the user
 * name and the comma-joined option names.
 */
package ba.optimus.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.fragments.approvement.ApprovementViewFragment;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ApprovementAdapter extends CursorAdapter {
    LayoutInflater mInflater;
    static SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("dd.MM.yyyy");
    static SimpleDateFormat gDateFormatDateItemTime = new SimpleDateFormat("HH:mm");
    private Context mContext;
    private Fragment mFragment;
    private int mID;
    private int mDOE;
    private int mData;
    private int mSync;
    private int mActive;
    private int m_id;

    /**
     * The fragment is handed to every detail screen opened from a row, and clicks need the context
     * to be an AppCompatActivity.
     */
    public ApprovementAdapter(Context context, Cursor c, Fragment fragment, Long document_form_id) {
        super(context, c);
        // Cache the LayoutInflate to avoid asking for a new one each time.
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mFragment = fragment;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.item_list_row, parent, false);
        try {

            // Indices are read while m_id is still 0, and every row of one cursor has the same
            // columns, so they stay valid.
            if (m_id == 0) {
                m_id = cursor.getColumnIndex("_id");
                mID = cursor.getColumnIndex("form_id");
                mDOE = cursor.getColumnIndex("doe");
                mSync = cursor.getColumnIndex("sync");
                mActive = cursor.getColumnIndex("active");
                cursor.getColumnIndex("option_id");
                mData = cursor.getColumnIndex("data");
            }

            ViewHolder holder = new ViewHolder();

            // Reads _id from the creating row; bindView overwrites it on each bind, so the click
            // always uses the latest row shown in this view.
            holder._id = cursor.getLong(m_id);
            holder.lit_avatar = (TextView) view.findViewById(R.id.itemIcon);
            holder.lit_text = (TextView) view.findViewById(R.id.lit_text);
            holder.lit_total = (TextView) view.findViewById(R.id.lit_total);
            holder.lit_header = (TextView) view.findViewById(R.id.lit_header);
            holder.lit_sub_text = (TextView) view.findViewById(R.id.lit_sub_text);
            holder.lit_sub_total = (TextView) view.findViewById(R.id.lit_sub_total);
            holder.lit_sup_total = (TextView) view.findViewById(R.id.lit_sup_total);
            holder.lit_sup_text = (TextView) view.findViewById(R.id.lit_sup_text);
            holder.lit_comments_count = (TextView) view.findViewById(R.id.lit_comments_count);
            holder.rl_comments = (RelativeLayout) view.findViewById(R.id.rl_comments);

            // Hides the parts of the shared row layout this list does not use. lit_sup_text stays
            // visible because it carries the user name.
            holder.lit_total.setVisibility(View.GONE);
            holder.lit_sub_total.setVisibility(View.GONE);
            holder.lit_sup_total.setVisibility(View.GONE);
            holder.lit_comments_count.setVisibility(View.GONE);
            holder.rl_comments.setVisibility(View.GONE);


            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {

                        ViewHolder holder = (ViewHolder) view.getTag();
                        ApprovementViewFragment fragment = ApprovementViewFragment.newInstance();

                        // The id and the list fragment are set as fields on the new fragment
                        // rather than passed as arguments.
                        fragment._id = holder._id;
                        fragment.fragment = mFragment;

                        // If the context is not an AppCompatActivity this cast throws, the catch
                        // logs it and nothing opens.
                        AppCompatActivity activity = (AppCompatActivity) mContext;
                        activity.getSupportFragmentManager().beginTransaction()
                                .add(R.id.content_frame, fragment, "approvementViewFragment")
                                .addToBackStack(null)
                                .commit();
                    } catch (Exception e) {
                        optimus.AddError("ApprovementAdapter onClick", e.getMessage(), e);
                    }
                }
            });

            view.setTag(holder);
        } catch (Exception e) {
            optimus.AddError("ApprovementAdapter newView", e.getMessage(), e);
        }
        return view;
    }


    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {
            ViewHolder holder = (ViewHolder) view.getTag();

            ObjectMapper mapper = new ObjectMapper();
            // The data column must parse to a JSON object; anything else makes the cast throw, and
            // the catch skips the rest of this row's binding.
            ObjectNode saleItemNode = (ObjectNode) mapper.readTree(cursor.getString(cursor.getColumnIndex("data")));

            holder._id = cursor.getLong(m_id);
            holder.ID = cursor.getLong(mID);
            String currentDate = gDateFormatDataItem.format(new Date(cursor.getLong(mDOE)));
            String previousDate = null;
            // Reads the entry date of the row above, then moves back so the cursor stays on this
            // row; the first row always gets a header.
            if (cursor.getPosition() > 0 && cursor.moveToPrevious()) {
                previousDate = gDateFormatDataItem.format(new Date(cursor.getLong(mDOE)));
                cursor.moveToNext();
            }
            if (previousDate != null && previousDate.equals(currentDate)) {
                holder.lit_header.setVisibility(View.GONE);
            } else {
                holder.lit_header.setVisibility(View.VISIBLE);
                holder.lit_header.setText(currentDate);
            }

            holder.lit_sup_total.setText(gDateFormatDateItemTime.format(new Date(cursor.getLong(mDOE))));
            // The colour is chosen in order, with each later rule overriding the earlier: grey by
            // default, green when sync is 1, and red when active is 0 or form_id is negative. For
            // example, sync 1 with active 0 ends up red.
            holder.lit_avatar.setBackgroundResource(R.drawable.avatar_bg_grey);

            if (cursor.getInt(mSync) == 1)
                holder.lit_avatar.setBackgroundResource(R.drawable.avatar_bg_green);

            if (cursor.getInt(mActive) == 0 || cursor.getLong(mID) < 0)
                holder.lit_avatar.setBackgroundResource(R.drawable.avatar_bg_red);

            // These lookups use get rather than path, so a missing key returns null and the
            // following asText throws; the catch then skips the rest of this row's binding.
            JsonNode data = optimus.mapperTemp.readTree(cursor.getString(mData));
            String title = data.get("approvement_type_name").asText();

            holder.lit_text.setText(title);

            String option_names = "";
            // Joins each option value's name with ", " and adds no separator after the last one.
            // Names A, B and C give "A, B, C", and an empty array gives an empty string.
            for (int i = 0; i < data.get("approvement_option_values").size(); i++) {
                option_names += data.get("approvement_option_values").get(i).get("name").asText();

                if ((i + 1) < data.get("approvement_option_values").size())
                    option_names += ", ";
            }

            String user_name = data.get("user_name").asText();


            // The user name goes on the upper line and the option list on the sub line, and the
            // avatar reuses the first two characters of the user name.
            holder.lit_sup_text.setText(user_name);
            holder.lit_sub_text.setText(option_names);

            if (user_name.length() > 1) {
                user_name = user_name.substring(0, 2);
            }

            holder.lit_avatar.setText(user_name);
        } catch (Exception e) {
            optimus.AddError("ApprovementAdapter bindView", e.getMessage(), e);
        }
    }
}
