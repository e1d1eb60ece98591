/*
 * Shows reception records from a database cursor as list rows, each labelled with the host name,
 * note and reference from the row's JSON "data" column. newView inflates the row, caches column
 * indexes and keeps a ViewHolder in the view's tag, and bindView fills that holder from the
 * current row. A date header appears only on the first row of each day. Tapping a row opens a
 * ReceptionViewFragment for the id last bound into that view, and errors go to optimus.AddError.
 */
package ba.optimus.adapters.Products.reception;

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
import ba.optimus.fragments.products.reception.ReceptionViewFragment;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReceptionsAdapter extends CursorAdapter {

    LayoutInflater mInflater;
    /**
     * Static and shared by all instances; gives the day string used both for the header and for
     * the same-day test.
     */
    static SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("dd.MM.yyyy");
    static SimpleDateFormat gDateFormatDateItemTime = new SimpleDateFormat("HH:mm");
    private Context mContext;
    private Fragment mFragment;
    private int m_id,mFormID,mDOE,mSync,mActive;


    public ReceptionsAdapter(Context context, Cursor c, Fragment frag) {
        super(context, c);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mFragment = frag;
    }

    @Override
    public View newView(final Context context, Cursor cursor, ViewGroup viewGroup) {
        final View view = mInflater.inflate(R.layout.listview_items, viewGroup, false);
        try{

            // Runs only while m_id is 0, after which the first cursor's indexes are reused. This
            // works because CursorAdapter binds only views that newView made, but cursors swapped
            // in later need the same columns.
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

            // The holder is fetched when clicked rather than captured here, so the id is whatever
            // bindView set last.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        Bundle bundle = new Bundle();
                        ViewHolder holder = (ViewHolder)view.getTag();
                        bundle.putLong("_id",holder._id);
                        ReceptionViewFragment rvf = ReceptionViewFragment.newInstance();
                        // The host fragment is passed through a public field before show, and only
                        // _id goes into the arguments.
                        rvf.fragment = mFragment;
                        rvf.setArguments(bundle);
                        rvf.show(mFragment.getActivity().getSupportFragmentManager(),"receptionViewFragment");
                    }catch (Exception e){
                        optimus.AddError("ReceptionsAdapter newView",e.getMessage(),e);
                    }
                }
            });

            view.setTag(holder);
        }catch (Exception e){
            optimus.AddError("ReceptionsAdapter newView",e.getMessage(),e);
        }
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try{
            final ViewHolder holder = (ViewHolder)view.getTag();
            final ObjectMapper mapper = new ObjectMapper();
            // Makes a new ObjectMapper and parses once per bind; a top level that is not an object
            // fails the cast, and the failure is logged.
            final ObjectNode jRow = (ObjectNode)mapper.readTree(cursor.getString(cursor.getColumnIndex("data")));

            holder._id = cursor.getLong(m_id);

            String date = gDateFormatDataItem.format(new Date(cursor.getLong(mDOE)));
            String predate = null;
            // At position 0 there is no row above, so the header always shows.
            if(cursor.getPosition()>0){
                // moveToNext restores the current row after the previous doe is read, and the
                // reads below depend on it.
                if(cursor.moveToPrevious()){
                    predate = gDateFormatDataItem.format(new Date(cursor.getLong(mDOE)));
                    cursor.moveToNext();
                }
            }

            // Example: a row at 09:00 followed by one at 14:30 on the same day share a date
            // string, so only the first row shows the header.
            if(predate != null && predate.equals(date)){
                holder.lit_header.setVisibility(View.GONE);
            }else{
                holder.lit_header.setVisibility(View.VISIBLE);
                holder.lit_header.setText(date);
            }

            holder.lit_sup_total.setText(gDateFormatDateItemTime.format(new Date(cursor.getLong(mDOE))));

            //set default background image
            holder.lit_avatar.setBackgroundResource(R.drawable.fill_light_blue);

            // Later checks override earlier ones: green for sync 1, gray for active 0 or a form_id
            // below 0, so sync 1 with form_id -1 ends gray.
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
            String name = jRow.get("host_name").asText("");
            holder.lit_text.setText(name);
            holder.lit_sub_text.setText(jRow.get("note").asText(""));
            holder.lit_sup_text.setText(jRow.get("reference").asText(""));
            // Guards substring(0, 2). One-letter or empty host names are shown whole in the
            // avatar.
            if(name.length()>1) {
                holder.lit_avatar.setText(name.substring(0, 2));
            } else {
                holder.lit_avatar.setText(name);
            }
            // Shows "x " plus the count of the products array, e.g. five entries show "x 5"; a
            // missing key throws and is logged.
            holder.lit_total.setText("x "+jRow.get("products").size());

        }catch (Exception e){
            optimus.AddError("ReceptionsAdapter bindView",e.getMessage(),e);
        }

    }
}
