/*
 * Lists reminder items held in a Jackson ArrayNode and lets the user open the event form behind a
 * reminder. getView inflates a row only when no recycled view is given and clears every shown
 * field. It then fills the row only for items whose option_id is 32, looking up the local form row
 * whose form_id matches the item's data id. That row's _id is kept in the holder, and the click
 * handler, attached once per inflated view, reads the holder at tap time and opens
 * EventEditFragment for it.
 */
package ba.optimus.adapters.reminders;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.fragments.events.EventEditFragment;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.text.SimpleDateFormat;

public class RemindersAdapter extends BaseAdapter {

    private ArrayNode items;

    private LayoutInflater mInflater;

    private Context mContext;

    private Fragment mFragment;

    /**
     * Formatter for the combined date and time pattern, applied to each item's doe value taken as
     * epoch milliseconds.
     */
    SimpleDateFormat dtf;

    public RemindersAdapter(Context context, Fragment fragment, ArrayNode data) {

        String TimeFormat = "HH:mm";
        SimpleDateFormat mFormatterTime = new SimpleDateFormat(TimeFormat);

        String DateFormat = "dd.MM.yyyy";
        SimpleDateFormat mFormatterDate = new SimpleDateFormat(DateFormat);


        dtf = new SimpleDateFormat(DateFormat + " " + TimeFormat);


        ObjectMapper mapper = new ObjectMapper();

        items = data;
        mContext = context;
        mFragment = fragment;

        mInflater = LayoutInflater.from(context);

    }

    @Override
    public int getCount() {

        // One row per element of the array passed in.
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position rather than the JSON element, matching getItemId.
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View lView = convertView;

        try
        {

            ViewHolder holder;

            // A new row is built only here; recycled views keep their holder and listener and are
            // just rebound below.
            if (lView == null) {
                lView = mInflater.inflate(R.layout.list_item_single_avatar, parent, false);

                holder = new ViewHolder();


                holder.lit_header = (TextView) lView.findViewById(R.id.lit_header);

                holder.lit_sub_text = (TextView) lView.findViewById(R.id.lit_sub_text);
                holder.lit_total = (TextView) lView.findViewById(R.id.lit_total);

                holder.lit_sup_total = (TextView) lView.findViewById(R.id.lit_sup_total);
                holder.lit_sup_text = (TextView) lView.findViewById(R.id.lit_sup_text);
                holder.lit_text = (TextView) lView.findViewById(R.id.lit_text);

                holder.lit_avatar = (TextView) lView.findViewById(R.id.lit_avatar);

                // The description stays on one line, cut off with an ellipsis at the end.
                holder.lit_sub_text.setSingleLine(true);
                holder.lit_sub_text.setEllipsize(TextUtils.TruncateAt.END);

                holder.img = (ImageView) lView.findViewById(R.id.img);
                holder.img.setVisibility(View.GONE);

                lView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        try {
                            // Reads the holder at tap time, so it reflects whichever item was
                            // bound to this view last.
                            ViewHolder holder = (ViewHolder) v.getTag();

                            // _id is non-null only when the option 32 branch found a form row, and
                            // that branch also sets SecondID, so the unboxing below has a value.
                            if (v.getTag()!=null && ((ViewHolder)v.getTag())._id != null) {

                                if (holder.SecondID.intValue() == 32) {

                                    Bundle bundle = new Bundle();
                                    // Passes the local form row's _id, not the item's data id.
                                    bundle.putLong("_id", ((ViewHolder)v.getTag())._id);

                                    EventEditFragment lEventEditFragment = EventEditFragment.newInstance();
                                    lEventEditFragment.fragment = mFragment;
                                    lEventEditFragment.setArguments(bundle);

                                    ((AppCompatActivity) mContext).getSupportFragmentManager()
                                            .beginTransaction()
                                            .add(R.id.fragment_container, lEventEditFragment, "eventEditFragment")
                                            .addToBackStack(null)
                                            .commit();
                                }

                            }

                        } catch (Exception ex) {
                            optimus.AddError("RemindersAdapter Item click", ex.getMessage(), ex);
                        }
                    }
                });

                lView.setTag(holder);
            } else {
                holder = (ViewHolder) lView.getTag();
            }

            // Recycled views must not keep the previous item's form row
            holder._id = null;

            // Clearing first means items other than option 32 render as blank rows on a reused
            // view.
            holder.lit_avatar.setBackgroundResource(0);
            holder.lit_avatar.setText("");
            holder.lit_text.setText("");

            holder.lit_sup_text.setText("");
            holder.lit_sub_text.setText("");
            holder.lit_sup_total.setText("");


            // Computed for every item; a missing doe field makes get return null, so this throws
            // and the catch logs it, leaving the row cleared.
            String DateTime = dtf.format(items.get(position).get("doe").asLong());

            if (items.get(position).get("option_id").asInt()== 32) {
                holder.ID = items.get(position).get("data").get("id").asLong();
                holder.SecondID = 32L;

                holder.lit_avatar.setBackgroundResource(R.drawable.list_avatar_item_header);
                holder.lit_avatar.setText("^");

                holder.lit_sup_total.setText(DateTime);

                holder.lit_sub_text.setText(items.get(position).get("data").get("type_name").asText());
                holder.lit_text.setText(items.get(position).get("data").get("name").asText());

                holder.lit_sup_text.setText(items.get(position).get("data").get("object_name").asText());

                // LIMIT 1 takes only the first matching form row; the data id is bound as text
                // through the query parameter.
                String sql = "SELECT _id FROM form WHERE option_id = 32 AND form_id = ?" + " LIMIT 1";
                Cursor lCursor = optimus.dbHelper.get_db_readonly().rawQuery(sql, new String[]{items.get(position).get("data").get("id").asText()});

                // With no matching row, _id stays null and taps on this row do nothing.
                if (lCursor.moveToFirst()) {
                    holder._id = lCursor.getLong(0);
                }


                lCursor.close();
            }
        }
        catch (Exception ex){
            optimus.AddError("RemindersAdapter", ex.getMessage(), ex);
        }
        // The view is returned even when binding failed, so the list always gets a row.
        return lView;
    }

}
