/*
 * Shows a cursor of logged entries from three sections (visits, orders and activity logs) as one
 * list, grouped under day headers taken from each row's start time. newView inflates the row,
 * builds a ViewHolder and installs a click listener. bindView fills the holder from the current
 * cursor row and records in SecondID which section the row belongs to. A tap uses that SecondID to
 * add the matching detail fragment for the row's _id over the main content frame, on the back
 * stack so Back returns to the list. The context passed in has to be an AppCompatActivity, since
 * clicks cast it to one to reach its fragment manager.
 */
package ba.optimus.adapters;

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
import androidx.fragment.app.FragmentTransaction;

import ba.optimus.R;
import ba.optimus.fragments.activities.ActivityLogViewFragment;
import ba.optimus.fragments.orders.OrderViewFragment;
import ba.optimus.fragments.visits.VisitViewFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ActivityLogAdapter extends CursorAdapter {
    private Context mContext;
    LayoutInflater mInflater;
    /**
     * Column indexes into the cursor, looked up once by column name and reused for every row.
     */
    private int m_id,mID,mStartDate,mEndDate,mName,mNote, mClientName,mDeliveryPlaceName, mSection;
    /**
     * Formatters shared by all instances: HH:mm for the start and end times shown on each row, and
     * dd.MM.yyyy for the day headers.
     */
    private static SimpleDateFormat gDateFormatDateItemTime = new SimpleDateFormat("HH:mm");
    private static SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("dd.MM.yyyy");


    public ActivityLogAdapter(Context context,  Cursor cursor, Fragment fragment)  {
        super(context,cursor);
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View view = mInflater.inflate(R.layout.listitem, viewGroup, false);

        try {



            // m_id still being 0 marks the indexes as not yet read; when _id is itself column 0,
            // the lookup simply repeats on each newView with the same result.
            if (m_id == 0){
                m_id = cursor.getColumnIndex("_id");
                mID = cursor.getColumnIndex("ID");
                mClientName = cursor.getColumnIndex("ClientName");
                mName = cursor.getColumnIndex("Name");
                mSection = cursor.getColumnIndex("SectionName");
                mDeliveryPlaceName = cursor.getColumnIndex("DeliveryPlaceName");
                mStartDate = cursor.getColumnIndex("start_dt");
                mEndDate = cursor.getColumnIndex("end_dt");
                mNote = cursor.getColumnIndex("Note");


            }

            ViewHolder holder;

                holder = new ViewHolder();
                holder.lit_header = (TextView) view.findViewById(R.id.lit_header);
                holder.lit_avatar = (TextView) view.findViewById(R.id.lit_avatar);
                holder.lit_sub_text = (TextView) view.findViewById(R.id.lit_sub_text);
                holder.lit_sub_total = (TextView) view.findViewById(R.id.lit_sub_total);
                holder.lit_sup_text = (TextView) view.findViewById(R.id.lit_sup_text);
                holder.lit_sup_total = (TextView) view.findViewById(R.id.lit_sup_total);
                holder.lit_text = (TextView) view.findViewById(R.id.lit_text);
                holder.lit_total = (TextView) view.findViewById(R.id.lit_total);
         view.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {

                 try {
                     // The holder is read at tap time, so SecondID and _id are those bound last by
                     // bindView for the row this view shows.
                     ViewHolder vh = (ViewHolder) v.getTag();

                     // SecondID 6 is an order. Both fragment variants receive the same _id bundle;
                     // a user with access_level_id 6 gets the approvement OrderViewFragment, while
                     // everyone else gets the standard one.
                     if (vh.SecondID == 6) {

                         // Create fragment and give it an argument for the selected item
                         Fragment fragment = new OrderViewFragment();
                         Fragment fragmentVersion2 = new ba.optimus.fragments.orders.approvement.OrderViewFragment();
                         Bundle sbundle = new Bundle();
                         sbundle.putLong("_id", vh._id);
                         fragment.setArguments(sbundle);
                         fragmentVersion2.setArguments(sbundle);

                         if(optimus.getUser_2().access_level_id == 6)
                             ((AppCompatActivity) mContext).getSupportFragmentManager().beginTransaction().add(R.id.main_content_frame, fragmentVersion2, "orderViewFragment").addToBackStack(null).commit();
                         else
                             ((AppCompatActivity) mContext).getSupportFragmentManager().beginTransaction().add(R.id.main_content_frame, fragment, "orderViewFragment").addToBackStack(null).commit();

                     }
                     // SecondID 9 is a visit, opened in VisitViewFragment under the tag
                     // visitViewFragment.
                     if (vh.SecondID == 9) {

                         // Create fragment and give it an argument for the selected item

                         Fragment fragment = VisitViewFragment.newInstance();

                         Bundle vbundle = new Bundle();
                         vbundle.putLong("_id", vh._id);
                         fragment.setArguments(vbundle);

                         FragmentTransaction trans = ((AppCompatActivity) mContext).getSupportFragmentManager().beginTransaction();


                         trans.add(R.id.main_content_frame, fragment, "visitViewFragment").addToBackStack(null).commit();


                     }
                     // SecondID 2 is an activity log entry, opened in ActivityLogViewFragment.
                     if (vh.SecondID == 2) {

                         // Create fragment and give it an argument for the selected item

                         Fragment fragment = ActivityLogViewFragment.newInstance();

                         Bundle abundle = new Bundle();
                         abundle.putLong("_id", vh._id);
                         fragment.setArguments(abundle);

                         FragmentTransaction trans = ((AppCompatActivity) mContext).getSupportFragmentManager().beginTransaction();


                         trans.add(R.id.main_content_frame, fragment, "activityLogViewFragment").addToBackStack(null).commit();


                     }
                 } catch (Exception e) {
                     optimus.AddError("ActivityLogAdapter newView", e.getMessage(), e);
                 }
             }
         });
                // The tag must be set here because both bindView and the click listener get the
                // holder back from it.
                view.setTag(holder);

        } catch (Exception e) {
            optimus.AddError("ActivityLogAdapter newView", e.getMessage(), e);
        }
        return view;

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {



        try {
            ViewHolder holder;
            holder = (ViewHolder) view.getTag();
            String name = cursor.getString(mName);
            holder._id = cursor.getLong(m_id);
            holder.ID = cursor.getLong(mID);
            holder.Name = name;
            holder.lit_text.setText(name);
            // Client and delivery place appear only when both are non-null; otherwise the line is
            // blanked so a recycled view shows nothing stale.
            if(cursor.getString(mClientName) != null && cursor.getString(mDeliveryPlaceName) != null)
            holder.lit_sub_text.setText(cursor.getString(mClientName) +" - "+cursor.getString(mDeliveryPlaceName));
            else holder.lit_sub_text.setText("");
            // Times are epoch milliseconds, and the duration is their difference in seconds: for
            // example, 09:00 to 10:30 is 5,400,000 ms, passed on as 5400.
            holder.lit_total.setText(gDateFormatDateItemTime.format(new Date(cursor.getLong(mStartDate))) +" - "+gDateFormatDateItemTime.format(new Date(cursor.getLong(mEndDate))));
             holder.lit_sup_total.setText(Common.convertDurationtoString((cursor.getLong(mEndDate) - cursor.getLong(mStartDate))/1000));

            String gr =gDateFormatDataItem.format(new Date(cursor.getLong(mStartDate)));
            String gr_p =null;
            // The cursor moves back one row to read the previous start day, then forward again, so
            // every later read in this method still sees the current row. On the first row gr_p
            // stays null and the header always shows.
            if(cursor.getPosition() > 0 && cursor.moveToPrevious()) {

                gr_p = gDateFormatDataItem.format(new Date(cursor.getLong(mStartDate)));
                cursor.moveToNext();
            }

            // Rows are grouped by calendar day, so consecutive entries on the same date share one
            // header; the cursor order has to keep each day's rows together.
            if(gr_p !=null && gr_p.equals(gr))
            {


                holder.lit_header.setVisibility(View.GONE);

            }else {
                holder.lit_header.setVisibility(View.VISIBLE);
                holder.lit_header.setText(gr);
            }


            String avatar = "";
            if(name.length()>1)avatar=name.substring(0,2);else avatar=name;
            holder.lit_avatar.setText(avatar);
            // Section names are compared exactly; Visit, Order and Log set SecondID to 9, 6 and 2,
            // matching the click dispatch in newView.
            if (cursor.getString(mSection).equals("Visit")) {
                holder.SecondID = 9L;
                holder.lit_sup_text.setText(context.getString(R.string.visit_noun));
                holder.lit_avatar.setBackgroundResource(R.drawable.circular_textview_green);
            }
            if (cursor.getString(mSection).equals("Order")) {
                holder.SecondID = 6L;
                holder.lit_avatar.setBackgroundResource(R.drawable.circular_textview);
                holder.lit_sup_text.setText(context.getString(R.string.orderList_noun));
            }
            if (cursor.getString(mSection).equals("Log")) {
                holder.SecondID = 2L;
                holder.lit_avatar.setBackgroundResource(R.drawable.circular_textview_red);
                holder.lit_sup_text.setText(context.getString(R.string.activelog_noun));
                // For a log entry, the client and delivery place text set above is replaced by the
                // note.
                holder.lit_sub_text.setText(context.getString(R.string.note) + ": " + cursor.getString(mNote));
            }


        } catch (Exception e) {
            // A null name or section, or any other failure, is logged, and binding stops where it
            // failed, leaving later fields as they were.
            optimus.AddError("ActivityLogAdapter bindView", e.getMessage(), e);
        }


    }


}
