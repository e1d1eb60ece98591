/*
 * Binds a Jackson ArrayNode of activities to list rows built from R.layout.listitem, reusing row
 * views through a ViewHolder kept in each view's tag. Each row shows the group name as a header
 * only where it differs from the row above. It also shows the activity name with a two-letter
 * avatar, its description with the #JOB# and #EVENT# markers removed, and a duration when
 * positive. Tapping a row while the adapter serves an ActivitiesFragment stores that row's ID in
 * the fragment's ActivityID and dismisses it.
 */
package ba.optimus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.fragments.activities.ActivitiesFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.node.ArrayNode;

public class ActivityItemsAdapter extends BaseAdapter {
    /**
     * Each element is read by the field names GroupName, ID, Name, Description, Duration and
     * Prolific; rows of one group must be adjacent to share a header.
     */
    private ArrayNode items;
    private Context context;
    private LayoutInflater layoutInflater;
  /**
   * Only an ActivitiesFragment receives tap results; with any other fragment a tap does nothing.
   */
  private Fragment fragment;
    public ActivityItemsAdapter(Context context, Fragment fragment, ArrayNode items) {
        this.items = items;
        this.context = context;
        this.fragment = fragment;
        this.layoutInflater = LayoutInflater.from(context);
    }



    @Override
    public int getCount() {

        return items.size();
    }

    @Override
    public Object getItem(int position) {

        // Returns the position itself, boxed, rather than the JSON element.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.listitem, parent, false);
                holder = new ViewHolder();
                holder.lit_header = (TextView) convertView.findViewById(R.id.lit_header);
                holder.lit_avatar = (TextView) convertView.findViewById(R.id.lit_avatar);
                holder.lit_sub_text = (TextView) convertView.findViewById(R.id.lit_sub_text);
                holder.lit_sub_total = (TextView) convertView.findViewById(R.id.lit_sub_total);
                holder.lit_sup_text = (TextView) convertView.findViewById(R.id.lit_sup_text);
                holder.lit_sup_total = (TextView) convertView.findViewById(R.id.lit_sup_total);
                holder.lit_text = (TextView) convertView.findViewById(R.id.lit_text);
                holder.lit_total = (TextView) convertView.findViewById(R.id.lit_total);
                TextView lit_count = (TextView) convertView.findViewById(R.id.lit_count);
                holder.lit_lastorder = (TextView) convertView.findViewById(R.id.lit_lastorder);
                holder.lit_productquantity = (TextView) convertView.findViewById(R.id.lit_productquantity);
                holder.img = (ImageView) convertView.findViewById(R.id.lit_image);
                // The listener is attached once per inflated view and reads the holder from the
                // tag at tap time, so a recycled view reports the ID of the row it currently
                // shows.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try{

                            if(fragment instanceof ActivitiesFragment) {

                               ViewHolder vh = (ViewHolder) v.getTag();
                                ((ActivitiesFragment)fragment).ActivityID = vh.ID;
                                ((ActivitiesFragment)fragment).dismiss();

                            }

                        }catch (Exception e){
                            optimus.AddError("ActivityItemsAdapter",e.getMessage(),e);}

                    }
                });
                convertView.setTag(holder);


            } else {
                holder = (ViewHolder) convertView.getTag();

            }
            // Cleared first because the duration is written only when positive; otherwise a
            // recycled view would keep another row's duration.
            holder.lit_total.setText("");
            String gr = null;
            String gr_n = items.get(position).get("GroupName").asText();
           // Example: groups Sales, Sales, Service at positions 0 to 2 give headers on rows 0 and
           // 2. Row 0 has no previous row, so gr stays null and its header always shows.
           if(position > 0) gr = items.get(position-1).get("GroupName").asText();
            // The group header is shown only when the group changes from the previous row
            if(gr != null && gr.equals(gr_n))
            {

                holder.lit_header.setVisibility(View.GONE);

            }
            else
            {
                holder.lit_header.setVisibility(View.VISIBLE);
                holder.lit_header.setText(gr_n);
            }




            holder.ID = items.get(position).get("ID").asLong();
            String name = items.get(position).get("Name").asText();
            holder.lit_text.setText(name);
            holder.lit_header.setText(items.get(position).get("GroupName").asText());
            holder.lit_sub_text.setText(items.get(position).get("Description").asText().replace("#JOB#","").replace("#EVENT#",""));

            if(items.get(position).get("Duration").asLong() > 0) holder.lit_total.setText(Common.convertDurationtoString(items.get(position).get("Duration").asLong()));
            // Prolific equal to 1 picks the divider circle background; every other value gets the
            // plain circle.
            if(items.get(position).get("Prolific").asLong() == 1) holder.lit_avatar.setBackgroundResource(R.drawable.circular_textview_devider);
            else holder.lit_avatar.setBackgroundResource(R.drawable.circular_textview);
            String avatar = "";
            // The avatar is the first two characters, so "Meeting" gives "Me"; names of one or no
            // characters are used whole.
            if(name.length()>1)avatar=name.substring(0,2);else avatar=name;
            holder.lit_avatar.setText(avatar);
            return convertView;

        } catch (Exception e) {
            // A missing field or other failure is logged, and null is returned for the row view.
            optimus.AddError("ReportDebtsAdapter", e.getMessage(), e);
            return null;
        }
    }
}
