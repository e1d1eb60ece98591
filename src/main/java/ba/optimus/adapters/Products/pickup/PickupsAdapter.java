/*
 * Shows pickup records from a database cursor as list rows. newView inflates a row, caches column
 * indexes and keeps a ViewHolder in the view's tag. bindView fills that holder from the current
 * row and from the row's JSON "data" column. A date header shows only when a row's day differs
 * from the row above it. Tapping a row opens a PickupViewFragment for the id last bound into that
 * view, and errors are logged through optimus.AddError instead of being thrown.
 */
package ba.optimus.adapters.Products.pickup;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.fragments.products.pickup.PickupViewFragment;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PickupsAdapter extends CursorAdapter{
    LayoutInflater mInflater;
    /**
     * Shared by every instance; the same day string is used as header text and for the comparison
     * with the row above.
     */
    static SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("dd.MM.yyyy");
    static SimpleDateFormat gDateFormatDateItemTime = new SimpleDateFormat("HH:mm");
    private Context mContext;
    private Fragment mFragment;
    private int m_id,mFormID,mDOE,mSync,mActive;


    public PickupsAdapter(Context context, Cursor c, Fragment frag) {
        super(context, c);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mFragment = frag;
    }


    @Override
    public View newView(final Context context, Cursor cursor, ViewGroup viewGroup) {
        final View view = mInflater.inflate(R.layout.listview_items, viewGroup, false);
        try{

            // Indexes are looked up only while m_id is 0, then reused by every later view and by
            // bindView, so any cursor given later must keep the same columns.
            if(m_id==0){
                m_id = cursor.getColumnIndex("_id");
                mFormID = cursor.getColumnIndex("form_id");
                mDOE = cursor.getColumnIndex("doe");
                mSync = cursor.getColumnIndex("sync");
                mActive = cursor.getColumnIndex("active");
                cursor.getColumnIndex("option_id");
            }

            ViewHolder holder = new ViewHolder();
            holder._id = cursor.getLong(m_id);
            holder.lit_avatar = (TextView)view.findViewById(R.id.first_letter);
            holder.lit_text = (TextView)view.findViewById(R.id.lit_text);
            holder.lit_total = (TextView)view.findViewById(R.id.lit_total);
            holder.lit_header = (TextView)view.findViewById(R.id.lit_header);
            holder.lit_sub_text = (TextView)view.findViewById(R.id.lit_sub_text);
            holder.lit_sub_total = (TextView)view.findViewById(R.id.lit_sub_total);
            holder.lit_sup_total = (TextView)view.findViewById(R.id.lit_sup_total);
            holder.lit_sup_text = (TextView)view.findViewById(R.id.lit_sup_text);

            // Reads the holder at click time, so a recycled view opens the record it shows now.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        Bundle bundle = new Bundle();
                        ViewHolder holder = (ViewHolder)view.getTag();
                        bundle.putLong("_id",holder._id);
                        PickupViewFragment pvf = PickupViewFragment.newInstance();
                        pvf.fragment = mFragment;
                        pvf.setArguments(bundle);
                        pvf.show(mFragment.getActivity().getSupportFragmentManager(),"pickupViewFragment");
                    }catch (Exception e){
                        optimus.AddError("PickupsAdapter newView",e.getMessage(),e);
                    }
                }
            });

            // bindView and the click handler both read this tag; without it, bindView's catch logs
            // a failure for the row.
            view.setTag(holder);
        }catch (Exception e){
            optimus.AddError("PickupsAdapter newView",e.getMessage(),e);
        }
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try{
            final ViewHolder holder = (ViewHolder)view.getTag();
            final ObjectMapper mapper = new ObjectMapper();
            // Parsed anew on each bind; the cast needs a top-level JSON object.
            final ObjectNode jRow = (ObjectNode)mapper.readTree(cursor.getString(cursor.getColumnIndex("data")));

            holder._id = cursor.getLong(m_id);

            String date = gDateFormatDataItem.format(new Date(cursor.getLong(mDOE)));
            String predate = null;
            // Row 0 has nothing above it, so predate stays null and its header always shows.
            if(cursor.getPosition()>0){
                // Steps up to read the previous row's doe, then steps back; every read below needs
                // the cursor returned to the current row.
                if(cursor.moveToPrevious()){
                    predate = gDateFormatDataItem.format(new Date(cursor.getLong(mDOE)));
                    cursor.moveToNext();
                }
            }

            // Example: two rows on the same day give equal dd.MM.yyyy strings, so the second row
            // hides its header.
            if(predate != null && predate.equals(date)){
                holder.lit_header.setVisibility(View.GONE);
            }else{
                holder.lit_header.setVisibility(View.VISIBLE);
                holder.lit_header.setText(date);
            }

            holder.lit_sup_total.setText(gDateFormatDateItemTime.format(new Date(cursor.getLong(mDOE))));

            //set default background image
            holder.lit_avatar.setBackgroundResource(R.drawable.fill_light_blue);

            // The last match wins: sync 1 turns the avatar green, but active 0 or a negative
            // form_id turns it gray, so sync 1 with active 0 gives gray.
            if(cursor.getInt(mSync)==1){
                holder.lit_avatar.setBackgroundResource(R.drawable.fill_green_circle);
            }
            if(cursor.getInt(mActive)==0){
                holder.lit_avatar.setBackgroundResource(R.drawable.fill_gray_circle);
            }
            if(cursor.getInt(mFormID) < 0){
                holder.lit_avatar.setBackgroundResource(R.drawable.fill_gray_circle);
            }

            //set name, details and product count
            String name = jRow.get("client_name").asText("");
            // If a key is absent from the JSON, get returns null and this call throws. The catch
            // logs it, and the later fields keep the recycled view's old text.
            holder.lit_text.setText(name);
            holder.lit_sub_text.setText(jRow.get("delivery_place_name").asText(""));
            holder.lit_sup_text.setText(jRow.get("note").asText(""));
            // substring(0, 2) needs at least two characters. Shorter names are shown as they are.
            if(name.length()>1) {
                holder.lit_avatar.setText(name.substring(0, 2));
            } else {
                holder.lit_avatar.setText(name);
            }
            // Number of entries in products, e.g. three entries give "x 3".
            holder.lit_total.setText("x "+jRow.get("products").size());

        }catch (Exception e){
            optimus.AddError("PickupsAdapter bindView",e.getMessage(),e);
        }

    }
}
