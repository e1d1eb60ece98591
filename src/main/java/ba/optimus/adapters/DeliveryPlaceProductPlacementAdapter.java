/*
 * Lists placement entries from a cursor. Each row shows client and delivery place names, a
 * category and a maximum with its unit read from a JSON data column, a form id, an entry time, a
 * status-coloured avatar and a comment counter. newView inflates the row, builds a ViewHolder and
 * attaches a click handler. bindView fills the holder, including the ids the handler later reads
 * from the view tag. Rows fall under a date header shown whenever the day differs from the
 * previous row, and a tap pushes a placement view fragment onto the activity's back stack.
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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.data.DL_Messages;
import ba.optimus.fragments.deliveryplaces.DeliveryPlacePlacementViewFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DeliveryPlaceProductPlacementAdapter extends CursorAdapter
{
    /**
     * Gives the dd.MM.yyyy day used for the group header and for comparing a row with the one
     * above it.
     */
    static SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * Gives the HH:mm time of the entry shown on the row itself.
     */
    static SimpleDateFormat gDateFormatDateItemTime = new SimpleDateFormat("HH:mm");

    private Context mContext;
    /**
     * Its activity hosts the view fragment added on a tap, and it is also handed to that fragment.
     */
    private Fragment mFragment;
    /**
     * Column indexes are filled once on the first newView while m_id is 0 and reused by bindView;
     * every cursor passed in is assumed to have the same columns.
     */
    private int m_id;
    private int mID;
    private int mDOE;
    private int mSync;
    private int mActive;
    private int mDeliveryPlaceName;
    private int mClientName;

    LayoutInflater mInflater;

    String[] array_spinner;

    public DeliveryPlaceProductPlacementAdapter(Context context, Cursor c, Fragment mFrag)
    {
        super(context, c);

        mContext = context;

        mInflater = LayoutInflater.from(context);
        mFragment = mFrag;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        final View view = mInflater.inflate(R.layout.item_list_row, parent, false);

        array_spinner = new String[3];
        array_spinner[0] = "kom";
        array_spinner[1] = "m";
        array_spinner[2] = "%";

        try
        {
            if (m_id == 0) {
                m_id = cursor.getColumnIndex("_id");
                mID = cursor.getColumnIndex("form_id");
                mDOE = cursor.getColumnIndex("doe");
                mSync = cursor.getColumnIndex("sync");
                mActive = cursor.getColumnIndex("active");
                cursor.getColumnIndex("data");
                mDeliveryPlaceName = cursor.getColumnIndex("delivery_place_name");
                mClientName = cursor.getColumnIndex("client_name");
                cursor.getColumnIndex("delivery_place_id");
            }

            //Create a ViewHolder object and an instance of it

            ViewHolder viewHolder = new ViewHolder();

            // bindView sets _id again for the bound row, so this value only lasts until the first
            // bind.
            viewHolder._id = cursor.getLong(m_id);

            viewHolder.lit_avatar = (TextView) view.findViewById(R.id.lit_avatar);

            viewHolder.lit_text = (TextView) view.findViewById(R.id.lit_text);

            viewHolder.lit_total = (TextView) view.findViewById(R.id.lit_total);

            viewHolder.lit_header = (TextView) view.findViewById(R.id.lit_header);

            viewHolder.lit_sub_text = (TextView) view.findViewById(R.id.lit_sub_text);

            viewHolder.lit_sub_total = (TextView) view.findViewById(R.id.lit_sub_total);

            viewHolder.lit_sup_total = (TextView) view.findViewById(R.id.lit_sup_total);

            viewHolder.lit_sup_text = (TextView) view.findViewById(R.id.lit_sup_text);

            viewHolder.lit_comments_count = (TextView)view.findViewById(R.id.lit_comments_count);

            viewHolder.rl_comments = (RelativeLayout)view.findViewById(R.id.rl_comments);

            //Assign view.setOnClicklistener

            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        ViewHolder vw = (ViewHolder) v.getTag();

                        // The new fragment gets the tapped row's _id and the host fragment.
                        DeliveryPlacePlacementViewFragment fragment = DeliveryPlacePlacementViewFragment.newInstance();

                        fragment._id = vw._id;

                        fragment.fragment = mFragment;

                        // Adds the fragment over R.id.container and puts it on the back stack, so
                        // pressing Back removes it again.
                        mFragment.getActivity()
                                .getSupportFragmentManager()
                                .beginTransaction()
                                .add(R.id.container, fragment, "deliveryPlacePlacementViewFragment")
                                .addToBackStack(null)
                                .commit();
                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("DeliveryPlaceProductPlacementAdapter newView", ex.getMessage(), ex);
                    }
                }
            });


            view.setTag(viewHolder);
        }
        catch (Exception ex)
        {
            optimus.AddError("DeliveryPlaceProductPlacementAdapter newView" , ex.getMessage(), ex);
        }

        return  view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        try
        {
            ViewHolder viewHolder = (ViewHolder) view.getTag();

            ObjectMapper mapper = new ObjectMapper();

            // The data column is parsed on every bind and must hold JSON with category_name, max
            // and uom_name; a missing key makes get return null, the error is logged and the row's
            // remaining fields are not bound.
            JsonNode root = mapper.readTree(cursor.getString(cursor.getColumnIndex("data")));


            // Joins client and delivery place names with " - ", turning null parts into empty
            // text, e.g. null and "Centar" give " - Centar".
            String Name = (cursor.isNull(mClientName) ? "" : cursor.getString(mClientName)) + " - " + (!cursor.isNull(mDeliveryPlaceName) ? cursor.getString(mDeliveryPlaceName) : "");

            viewHolder.Name = Name;

            viewHolder.lit_text.setText(Name);

            viewHolder.lit_sub_text.setText(root.get("category_name").asText());

            // The maximum is formatted by Common.GenerateFormat and followed by its unit name.
            viewHolder.lit_total.setText(Common.GenerateFormat(root.get("max").asDouble()) + " " + root.get("uom_name").asText());

            viewHolder.lit_sup_text.setText(cursor.getString(mID));

            // doe is read as milliseconds for java.util.Date and shown as a time of day; the same
            // value gives the day below.
            viewHolder.lit_sup_total.setText(gDateFormatDateItemTime.format(new Date(cursor.getLong(mDOE))));

            viewHolder._id = cursor.getLong(m_id);

            viewHolder.ID = cursor.getLong(mID);

            String todayDate = gDateFormatDataItem.format(new Date(cursor.getLong(mDOE)));

            String yesterdayDate = null;

            // Show the date header only when the previous row has a different date
            if (cursor.getPosition() > 0 && cursor.moveToPrevious())
            {
                yesterdayDate = gDateFormatDataItem.format(new Date(cursor.getLong(mDOE)));

                cursor.moveToNext();
            }

            // Example: two entries on the same day show the date above the first only; a null
            // yesterdayDate means the first row, so the header is shown.
            if (yesterdayDate != null && yesterdayDate.equals(todayDate))
            {
                viewHolder.lit_header.setVisibility(View.GONE);
            }
            else
            {
                viewHolder.lit_header.setVisibility(View.VISIBLE);
                viewHolder.lit_header.setText(todayDate);
            }

            // The avatar takes the first two characters of the joined name, so a row with no
            // client name shows " -".
            if (Name.length() > 1)
            {
                Name = Name.substring(0, 2);
            }

            viewHolder.lit_avatar.setText(Name);
            // Grey is the default; the green and red checks below override it in order, so red
            // wins when both apply.
            viewHolder.lit_avatar.setBackgroundResource(R.drawable.avatar_bg_grey);

            if (cursor.getInt(mSync) == 1)
            {
                viewHolder.lit_avatar.setBackgroundResource(R.drawable.avatar_bg_green);
            }

            // Red marks an inactive entry or one with a negative form id.
            if (cursor.getInt(mActive) == 0 || cursor.getLong(mID) < 0)
            {
                viewHolder.lit_avatar.setBackgroundResource(R.drawable.avatar_bg_red);
            }


            // The counter shows how many rows come back for this form id and is hidden when there
            // are none.
            Cursor comments = DL_Messages.GET_CommentsCount(49L, viewHolder.ID);

            if (comments.getCount() > 0)
            {
                viewHolder.rl_comments.setVisibility(View.VISIBLE);
                viewHolder.lit_comments_count.setText(String.valueOf(comments.getCount()));
            }
            else
            {
                viewHolder.rl_comments.setVisibility(View.GONE);
            }

            // Closed right after reading its count, so no cursor is left open for each bound row.
            comments.close();

            // Any unread comment turns the counter text red; otherwise it is grey.
            Cursor unread = DL_Messages.GET_UnreadCommentsCount(49L, viewHolder.ID);

            if (unread.getCount() > 0)
            {
                viewHolder.lit_comments_count.setTextColor(ContextCompat.getColor(context, R.color.status_red));
            }
            else
            {
                viewHolder.lit_comments_count.setTextColor(ContextCompat.getColor(context, R.color.comments_none_grey));
            }

            unread.close();

        }
        catch (Exception ex)
        {
            optimus.AddError("DeliveryPlaceProductPlacementAdapter bindView" , ex.getMessage(), ex);
        }
    }

}
