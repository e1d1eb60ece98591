/*
 * Lists announcements from a cursor whose data column holds JSON with a title and an HTML
 * description. newView looks up the column indices once, hides the total and comment widgets, and
 * wires a click that opens the announcement in a detail fragment using the local _id kept on the
 * row's ViewHolder. bindView refreshes that _id and shows a day header only when the entry date
 * differs from the row above. It then fills the title, a one-line styled version of the
 * description and a two-character avatar.
 */
package ba.optimus.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.fragments.announcement.AnnouncementViewFragment;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AnnouncementAdapter extends CursorAdapter {
    LayoutInflater mInflater;
    static SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("dd.MM.yyyy");
    static SimpleDateFormat gDateFormatDateItemTime = new SimpleDateFormat("HH:mm");
    private Context mContext;
    private Fragment mFragment;
    private int mID;
    private int mDOE;
    private int mData;
    private int m_id;

    /**
     * The fragment is handed to every detail screen opened from a row, and clicks need the context
     * to be an AppCompatActivity.
     */
    public AnnouncementAdapter(Context context, Cursor c, Fragment fragment, Long document_form_id) {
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

            // Indices are read while m_id is still 0, and they stay valid because every row of the
            // cursor has the same columns.
            if (m_id == 0) {
                m_id = cursor.getColumnIndex("_id");
                mID = cursor.getColumnIndex("form_id");
                mDOE = cursor.getColumnIndex("doe");
                cursor.getColumnIndex("option_id");
                mData = cursor.getColumnIndex("data");
            }

            ViewHolder holder = new ViewHolder();

            // Reads _id from the row the view is created for. bindView overwrites it on every
            // bind, so a recycled view holds the id of its latest row.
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

            // Announcements do not use these widgets of the shared row layout, so they are hidden
            // once when the view is created.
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
                        AnnouncementViewFragment fragment = AnnouncementViewFragment.newInstance();

                        // The id and the list fragment are set as fields on the new fragment, not
                        // passed as arguments.
                        fragment._id = holder._id;
                        fragment.fragment = mFragment;

                        // If the context is not an AppCompatActivity this cast throws, the catch
                        // logs it and no detail screen opens.
                        AppCompatActivity activity = (AppCompatActivity) mContext;
                        activity.getSupportFragmentManager().beginTransaction()
                                .add(R.id.content_frame, fragment, "announcementViewFragment")
                                .addToBackStack(null)
                                .commit();
                    } catch (Exception e) {
                        optimus.AddError("AnnouncementAdapter onClick", e.getMessage(), e);
                    }
                }
            });

            view.setTag(holder);
        } catch (Exception e) {
            optimus.AddError("AnnouncementAdapter newView", e.getMessage(), e);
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
            // Reads the entry date of the row above, then steps forward again so the cursor stays
            // on this row; the first row always gets a header.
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
            holder.lit_avatar.setBackgroundResource(R.drawable.avatar_bg_grey);

            // If "title" or "description" is missing, path returns a missing node whose text is
            // empty, so the row shows empty text instead of the previous row's.
            JsonNode data = optimus.mapperTemp.readTree(cursor.getString(mData));
            String title = data.path("title").asText();
            String description = data.path("description").asText();

            holder.lit_text.setText(title);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Each img tag is removed up to its first closing bracket before the HTML becomes
                // styled text, so "a<img src=x>b" becomes "ab". API 24 and up use the compact-mode
                // overload, and older versions use the one-argument form.
                holder.lit_sub_text.setText(Html.fromHtml(description.replaceAll("<img.+?>", ""), Html.FROM_HTML_MODE_COMPACT));
            } else {
                holder.lit_sub_text.setText(Html.fromHtml(description.replaceAll("<img.+?>", "")));
            }
            // Keeps the description to a single line in the row.
            holder.lit_sub_text.setMaxLines(1);

            // The avatar text is the first two characters of the title, and a title of 0 or 1
            // characters is shown whole.
            if (title.length() > 1) {
                title = title.substring(0, 2);
            }

            holder.lit_avatar.setText(title);
        } catch (Exception e) {
            optimus.AddError("AnnouncementAdapter bindView", e.getMessage(), e);
        }
    }
}
