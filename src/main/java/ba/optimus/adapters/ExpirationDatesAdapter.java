/*
 * Lists expiry-date records from a cursor and opens a detail screen on row tap, optionally letting
 * the user pick rows by tapping their avatar. Each row's data column is JSON holding client_id,
 * object_id and a products array. bindView turns those ids into client and delivery-place names
 * through DL_Clients and shows the product count. For the comment badge, it queries DL_Messages
 * with the adapter's option_id and the row's form_id, and colours the badge red when the unread
 * query returns rows. Picked rows are kept as _id values in selectedPositions, which the avatar
 * handler edits and bindView reads to restore the highlight on recycled views.
 */
package ba.optimus.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ba.optimus.R;
import ba.optimus.data.DL_Clients;
import ba.optimus.data.DL_Messages;
import ba.optimus.fragments.deliveryplaces.expiry_date.ExpirationDatesViewFragment;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Client;
import ba.optimus.models.DeliveryPlace;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ExpirationDatesAdapter extends CursorAdapter {
    LayoutInflater mInflater;
    /**
     * Zero marks the column indexes as not yet read, as checked in newView.
     */
    private int m_id = 0;
    private int mID;
    private int mData;
    private int mSync;
    private int mActive;
    private int mDOE;
    private Context mContext;
    /**
     * Fixed at construction; when false, no avatar handler is attached and bindView skips the
     * highlight check.
     */
    private Boolean mSelectable;
    /**
     * Default text colours of the count label, taken from the first inflated row and used to undo
     * the red unread colour on reused views.
     */
    private ColorStateList mCommentsCountColors;
    /**
     * Public and edited in place, so code holding the adapter can read the picked _id values in
     * the order they were picked.
     */
    public ArrayList<Long> selectedPositions = new ArrayList<Long>();
    private Fragment mFragment;
    /**
     * Passed with each row's form_id to both comment queries in bindView.
     */
    private Long option_id;

    static SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("dd.MM.yyyy");
    static SimpleDateFormat gDateFormatDateItemTime = new SimpleDateFormat("HH:mm");

    public ExpirationDatesAdapter(Context context, Cursor c, Fragment fragment, Long _option_id, Boolean selectable) {
        super(context, c);
        mContext=context;
        mInflater = LayoutInflater.from(context);
        mFragment = fragment;
        option_id = _option_id;
        mSelectable=selectable;
    }

    @Override
    public View newView(final Context context, Cursor cursor, ViewGroup parent) {
        View v = mInflater.inflate(R.layout.item_listview_two_column, parent, false);
        try {

            // Indexes come from the first cursor seen, so later cursors must share its column
            // layout.
            if (m_id == 0) {
                m_id = cursor.getColumnIndex("_id");
                mID = cursor.getColumnIndex("form_id");
                mDOE = cursor.getColumnIndex("doe");
                mSync = cursor.getColumnIndex("sync");
                mActive = cursor.getColumnIndex("active");
                int mOptionID = cursor.getColumnIndex("option_id");
                mData = cursor.getColumnIndex("data");
            }
            final ViewHolder holder = new ViewHolder();
            holder._id = cursor.getLong(m_id);
            holder.lit_avatar = (TextView) v.findViewById(R.id.lit_avatar);
            holder.lit_text = (TextView) v.findViewById(R.id.lit_text);
            holder.lit_total = (TextView) v.findViewById(R.id.lit_total);
            holder.lit_header = (TextView) v.findViewById(R.id.lit_header);
            holder.lit_sub_text = (TextView) v.findViewById(R.id.lit_sub_text);
            holder.lit_sub_total = (TextView) v.findViewById(R.id.lit_sub_total);
            holder.lit_sup_total = (TextView) v.findViewById(R.id.lit_sup_total);
            holder.lit_sup_text = (TextView) v.findViewById(R.id.lit_sup_text);
            holder.lit_comments_count = (TextView) v.findViewById(R.id.lit_comments_count);
            // Captured once, before any bind can recolour a label.
            if (mCommentsCountColors == null) mCommentsCountColors = holder.lit_comments_count.getTextColors();
            holder.rl_comments = (RelativeLayout) v.findViewById(R.id.rl_comments);
            // The row's id is read from the tag at click time, so the detail screen opens for
            // whatever record the view shows now.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        ViewHolder theHolder = (ViewHolder) view.getTag();
                        ExpirationDatesViewFragment fragment = ExpirationDatesViewFragment.newInstance();
                        fragment._id = theHolder._id;


                        Fragment contentFragment = mFragment;


                        // mContext must be an AppCompatActivity hosting R.id.fragment_container;
                        // the detail fragment is added on top and placed on the back stack.
                        FragmentManager fm = ((AppCompatActivity) mContext).getSupportFragmentManager();
                                fm.beginTransaction()
                                        .add(R.id.fragment_container, fragment, "ExpirationDatesViewFragment")
                                        .addToBackStack(null)
                                        .commit();
                    } catch (Exception ex) {
                        optimus.AddError("ExpirationDatesAdapter onClick", ex.getMessage(), ex);
                    }
                }
            });
            if(mSelectable) {
                // Only the avatar toggles selection, so tapping elsewhere on the row still opens
                // the detail screen. The handler reads the tag and sets the colour on the row view
                // v, not on the avatar passed in as v1.
                v.findViewById(R.id.lit_avatar).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v1) {
                        try {
                            ViewHolder theHolder = (ViewHolder) v.getTag();
                            // Deselecting removes the first matching id and turns the row white;
                            // selecting appends the id and paints the highlight colour.
                            if (theHolder.selected) {
                                for (int i = 0; i < selectedPositions.size(); i++) {
                                    if (selectedPositions.get(i).equals(theHolder._id)) {
                                        selectedPositions.remove(i);
                                        break;
                                    }
                                }
                                theHolder.selected = false;
                                v.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            } else {
                                selectedPositions.add(theHolder._id);
                                theHolder.selected = true;
                                v.setBackgroundColor(Color.parseColor("#D3E3F5"));
                            }
                        } catch (Exception ex) {
                            optimus.AddError("ExpirationDatesAdapter newView", ex.getMessage(), ex);
                        }
                    }
                });
            }
            v.setTag(holder);
        } catch (Exception ex) {
            optimus.AddError("ExpirationDatesAdapter newView", ex.getMessage(), ex);
        }
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {
            ViewHolder holder = (ViewHolder) view.getTag();

            final ObjectMapper objectMapper = new ObjectMapper();
            // Malformed or non-object JSON throws here and skips the whole bind.
            ObjectNode data = (ObjectNode) objectMapper.readTree(cursor.getString(mData));

            holder._id = cursor.getLong(m_id);
            // holder.ID holds the form_id, which keys the comment queries below.
            holder.ID = cursor.getLong(mID);
            String dateNew = gDateFormatDataItem.format(new Date(cursor.getLong(mDOE)));
            String dateOld = null;

            //try to get previous date
            if(cursor.getPosition()>0){
                // The first row has no neighbour, so dateOld stays null and its date header is
                // shown.
                if(cursor.moveToPrevious())
                {
                    dateOld = gDateFormatDataItem.format(new Date(cursor.getLong(mDOE)));
                    // Returns to the bound row; otherwise the reads below would take the previous
                    // row's values.
                    cursor.moveToNext();
                }
            }


            if(dateOld!=null && dateOld.equals(dateNew)) {
                holder.lit_header.setVisibility(View.GONE);
            }else {
                holder.lit_header.setVisibility(View.VISIBLE);
                holder.lit_header.setText(dateNew);
            }

            holder.lit_sup_total.setText(gDateFormatDateItemTime.format(new Date(cursor.getLong(mDOE))));
            //set avatar
            holder.lit_avatar.setBackgroundResource(R.drawable.round_avatar);
            // Later checks win: an inactive row or a negative form_id overrides the synced
            // background.
            if (cursor.getInt(mSync) ==1) holder.lit_avatar.setBackgroundResource(R.drawable.round_avatar_sync);
            if (cursor.getInt(mActive) ==0) holder.lit_avatar.setBackgroundResource(R.drawable.round_avatar_inactive);
            if(cursor.getLong(mID)<0) holder.lit_avatar.setBackgroundResource(R.drawable.round_avatar_inactive);

            JsonNode dataNode = optimus.mapperTemp.readTree(cursor.getString(mData));

            // A missing client_id or object_id makes get return null, so this line throws and the
            // bind stops.
            Client client = DL_Clients.GetByClientID(dataNode.get("client_id").asLong());
            DeliveryPlace dp = DL_Clients.GetByDeliveryPlaceID(dataNode.get("object_id").asLong());

            // The names are joined with " - " whichever lookup fails, e.g. client Alpha with place
            // Main gives "Alpha - Main", and an unknown client gives " - Main".
            String lit_text = "";
            if (client!=null) lit_text  = client.Name;
            lit_text+=" - ";
            if (dp!=null)lit_text+=dp.Name;
            //lit text
            holder.lit_text.setText(lit_text);

            //sub text
            holder.lit_sub_text.setText(""+mContext.getString(R.string.products)+": x" + Integer.toString(dataNode.get("products").size()));

            // The sub text above counts the products array, e.g. four entries show ": x4" after
            // the products label; the sup text gets the form_id as a string.
            holder.lit_sup_text.setText(cursor.getString(mID));

            // The avatar uses the first two characters, so "Alpha - Main" gives "Al" and a row
            // with no client gives " -".
            if(lit_text.length()>1)lit_text = lit_text.substring(0, 2);
            holder.lit_avatar.setText(lit_text);

            // Reset to white first, because the view may still carry the highlight of another row
            // it showed earlier.
            view.setBackgroundColor(Color.parseColor("#FFFFFF"));
            // Selection state is rebuilt from selectedPositions on each bind, since the holder may
            // have been reused from another row.
            if(mSelectable) {
                holder.selected = false;
                for (int i = 0; i < selectedPositions.size(); i++) {
                    if (selectedPositions.get(i).longValue() == holder._id.longValue()) {
                        holder.selected = true;
                        view.setBackgroundColor(Color.parseColor("#D3E3F5"));
                        break;
                    }
                }
            }

            Cursor c_comments = DL_Messages.GET_CommentsCount(this.option_id, holder.ID);
            // The badge number is the count of rows the query returns, not a value read from them;
            // zero hides the badge.
            Integer iCommentsCount=c_comments.getCount();
            if(iCommentsCount>0){
                holder.rl_comments.setVisibility(View.VISIBLE);
                holder.lit_comments_count.setText(String.valueOf(iCommentsCount));
            }else holder.rl_comments.setVisibility(View.GONE);
            // Each query cursor is closed right after its count is read, before the variable is
            // reused for the unread query.
            c_comments.close();

            //check unread
            c_comments = DL_Messages.GET_UnreadCommentsCount(this.option_id, holder.ID);
            if(c_comments.getCount()>0){
                // Any unread comment paints the count red; otherwise the saved default colours are
                // restored if they were captured.
                holder.lit_comments_count.setTextColor(ContextCompat.getColor(context, R.color.colorRed));
            }else if (mCommentsCountColors != null) holder.lit_comments_count.setTextColor(mCommentsCountColors);
            c_comments.close();

        } catch (Exception ex) {
            optimus.AddError("ExpirationDatesAdapter newView", ex.getMessage(), ex);
        }
    }
}
