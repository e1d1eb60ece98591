/*
 * Fills rows of the shared event item layout from a cursor of event records whose "data" column
 * holds a JSON object with "name" and "description". newView runs once per new row view: it reads
 * the column indices, stores the child views in a ViewHolder tag, and adds a click listener that
 * opens EventEditFragment for the row's _id. bindView runs on every bind. It groups rows under day
 * headers by comparing with the previous row and shows the time. It picks the avatar background
 * from the sync, active and form id columns and shows the first two letters of the name.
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ba.optimus.R;
import ba.optimus.fragments.events.EventEditFragment;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EventsAdapter extends CursorAdapter {


        private Context mContext;
        LayoutInflater mInflater;
        /**
         * Host fragment handed to each EventEditFragment this adapter opens.
         */
        private Fragment mFragment;

        /**
         * Column indices stay 0 until the first newView call reads them from that cursor; later
         * cursors must share the column layout.
         */
        private int m_id,mFormID,mDOE,mSync,mActive,mData;
        /**
         * Static formatters shared by all instances, using the default time zone: one for the day
         * header and one for the time of day.
         */
        static SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("dd.MM.yyyy");
        static SimpleDateFormat gDateFormatDateItemTime = new SimpleDateFormat("HH:mm");

    public EventsAdapter(Context context, Cursor c,Fragment f) {
        super(context,c);
        mContext = context;
        mInflater = LayoutInflater.from(context);

        mFragment = f;

    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view;
        view = mInflater.inflate(R.layout.partial_list_view_item_event, parent, false);
        try {
            if (m_id == 0) {
                m_id = cursor.getColumnIndex("_id");
                mFormID = cursor.getColumnIndex("form_id");
                mDOE = cursor.getColumnIndex("doe");
                mSync = cursor.getColumnIndex("sync");
                mActive = cursor.getColumnIndex("active");
                mData = cursor.getColumnIndex("data");
            }
            // Create a ViewHolder and store references to the children views
            ViewHolder holder = new ViewHolder();
            // Provisional value; bindView sets _id again for the row actually bound.
            holder._id = cursor.getLong(m_id);

            holder.lit_avatar = view.findViewById(R.id.lit_avatar);
            holder.lit_text = view.findViewById(R.id.lit_text);
            holder.lit_total = view.findViewById(R.id.lit_total);

            holder.lit_header = view.findViewById(R.id.lit_header);

            holder.lit_sub_text = view.findViewById(R.id.lit_sub_text);
            holder.lit_sub_total = view.findViewById(R.id.lit_sub_total);
            holder.lit_sup_total = view.findViewById(R.id.lit_sup_total);
            holder.lit_sup_text = view.findViewById(R.id.lit_sup_text);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        Bundle bundle = new Bundle();
                        // _id is read from the tag at click time and passed in the fragment's
                        // arguments under the key "_id", so a recycled view opens the event it
                        // currently shows.
                        bundle.putLong("_id", ((ViewHolder) view.getTag())._id);

                        EventEditFragment eventEditFragment = EventEditFragment.newInstance();
                        eventEditFragment.fragment = mFragment;
                        eventEditFragment.setArguments(bundle);
                        // mContext must be an AppCompatActivity; otherwise the cast throws, the
                        // error is logged and no fragment opens.
                        FragmentManager fragmentManager = ((AppCompatActivity) mContext).getSupportFragmentManager();
                        // Added over the list with a back stack entry, so Back closes the editor
                        // and shows the list again.
                        FragmentTransaction transaction = fragmentManager.beginTransaction()
                                .add(R.id.fragmentHolder, eventEditFragment, "eventEditFragment").addToBackStack(null);
                        // Commit the transaction
                        transaction.commit();
                    } catch (Exception ex) {
                        optimus.AddError("EventsAdapter newView", ex.getMessage(), ex);
                    }
                }
            });
            view.setTag(holder);
        }catch (Exception ex){
            optimus.AddError("EventsAdapter newView", ex.getMessage(), ex);
        }
        return view;
    }



    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        try {
            ViewHolder holder = (ViewHolder) view.getTag();
            ObjectMapper mapper = new ObjectMapper();
            // "data" must be a JSON object; other JSON types fail the cast and the bind is logged
            // and abandoned.
            ObjectNode forma = (ObjectNode) mapper.readTree(cursor.getString(mData));

            holder._id = cursor.getLong(m_id);
            String l_doe = gDateFormatDataItem.format(new Date(cursor.getLong(mDOE)));
            String l_doe_temp = null;

            // The previous row's date is read by stepping the cursor back and then forward again,
            // leaving it on this bind's row. Two rows on 05.06.2021 show a header only on the
            // first.
            if (cursor.getPosition() > 0) {
                if (cursor.moveToPrevious()) { //provjera da li jos ima stavki u listview-u
                    l_doe_temp = gDateFormatDataItem.format(new Date(cursor.getLong(mDOE)));
                    cursor.moveToNext();
                }
            }
            if (l_doe_temp != null && l_doe_temp.equals(l_doe)) { //prikazati zaglavlje ako se razlikuje od prethodnog
                holder.lit_header.setVisibility(View.GONE);
            } else {
                holder.lit_header.setVisibility(View.VISIBLE);
                holder.lit_header.setText(l_doe);
            }

            // The time goes to lit_total. For example, a doe at 14:07 local time shows "14:07".
            holder.lit_total.setText(gDateFormatDateItemTime.format(new Date(cursor.getLong(mDOE))));

            // Later checks override earlier ones: the default, then synced when sync is 1, then
            // inactive when active is 0 or the form id is negative.
            holder.lit_avatar.setBackgroundResource(R.drawable.pomfbj);

            if (cursor.getInt(mSync) == 1) {
                holder.lit_avatar.setBackgroundResource(R.drawable.oildone);
            }
            if (cursor.getInt(mActive) == 0) {
                holder.lit_avatar.setBackgroundResource(R.drawable.inactive);
            }
            if (cursor.getInt(mFormID) < 0) {
                holder.lit_avatar.setBackgroundResource(R.drawable.inactive);
            }

            // A missing "name" key makes get return null and asText throw, so the bind is logged.
            // Names longer than one character are cut to two, for example "Audit" gives "Au".
            String acron = forma.get("name").asText();
            if (acron.length() > 1) {
                acron = acron.substring(0, 2);
            }
            holder.lit_avatar.setText(acron);

            holder.lit_text.setText(forma.get("name").asText());
            // A missing "description" throws here after the name is already set, so the row keeps
            // its name while its subtitle is left unchanged.
            holder.lit_sup_text.setText(forma.get("description").asText());
        } catch (Exception ex) {
            optimus.AddError("DeliveryPlaceProductPriceAdapter bindView", ex.getMessage(), ex);
        }
    }

}
