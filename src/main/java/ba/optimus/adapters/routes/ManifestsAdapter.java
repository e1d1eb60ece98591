/*
 * Shows route manifest rows from a cursor, each carrying a JSON data column, grouped under a date
 * header, and opens the products dialog for a route on tap. newView caches the column indexes once
 * and builds the holder and click handler. bindView parses the JSON, stores route_id and a
 * reversed flag in the holder, and peeks at the previous row to decide whether the date header is
 * shown. The click handler passes those two holder values to ProductsFragment.
 */
package ba.optimus.adapters.routes;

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

import ba.optimus.R;
import ba.optimus.fragments.products.dispatch.ProductsFragment;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ManifestsAdapter extends CursorAdapter {
    /**
     * Column indexes filled by the first newView and reused by every bindView.
     */
    private int mID, mData, mDOE, mSync, mActive;
    private int m_id;
    private Context mContext;
    private Fragment mFragment;

    LayoutInflater mInflater;

    /**
     * Static, so one pair of formatters serves every instance of this adapter.
     */
    static SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("dd.MM.yyyy");
    static SimpleDateFormat gDateFormatDateItemTime = new SimpleDateFormat("HH:mm");

    public ManifestsAdapter(Context context, Cursor c, Fragment fragment) {
        super(context, c);

        mContext = context;
        mInflater = LayoutInflater.from(context);
        mFragment = fragment;
    }

    @Override
    public View newView(final Context context, Cursor cursor, ViewGroup parent) {

        View lView = mInflater.inflate(R.layout.list_item_double_avatar, parent, false);

        try
        {

            // Get column indexes from cursor
            if (m_id == 0 ) {
                m_id = cursor.getColumnIndex("_id");
                mID  = cursor.getColumnIndex("route_id");
                mDOE = cursor.getColumnIndex("doe");
                mSync  = cursor.getColumnIndex("sync");
                mActive  = cursor.getColumnIndex("active");
                mData = cursor.getColumnIndex("data");
                cursor.getColumnIndex("name");
                cursor.getColumnIndex("code");
                cursor.getColumnIndex("description");
            }

            ViewHolder holder = new ViewHolder();
            // Provisional; bindView overwrites it for whichever row the view shows.
            holder._id = cursor.getLong(m_id);

            holder.lit_avatar = (TextView) lView.findViewById(R.id.lit_avatar);
            holder.lit_text = (TextView) lView.findViewById(R.id.lit_text);

            holder.lit_total = (TextView) lView.findViewById(R.id.lit_total);

            holder.lit_header = (TextView) lView.findViewById(R.id.lit_header);

            holder.lit_sub_text = (TextView) lView.findViewById(R.id.lit_sub_text);
            holder.lit_sub_total = (TextView) lView.findViewById(R.id.lit_sub_total);

            holder.lit_sup_total = (TextView) lView.findViewById(R.id.lit_sup_total);
            holder.lit_sup_text = (TextView) lView.findViewById(R.id.lit_sup_text);

            lView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                try {

                    ProductsFragment lProductsFragment = ProductsFragment.newInstance();
                    lProductsFragment.fragment = mFragment;
                    Bundle bundle = new Bundle();
                    // route_id comes from the route_id column, and status is 1 for a reversed
                    // manifest and 0 otherwise, both as last set by bindView; if bindView failed
                    // before setting SecondID, unboxing it throws and the catch logs it.
                    bundle.putLong("route_id", ((ViewHolder)v.getTag()).ID);
                    bundle.putLong("status", ((ViewHolder)v.getTag()).SecondID );
                    lProductsFragment.setArguments(bundle);
                    lProductsFragment.show(((AppCompatActivity) context).getSupportFragmentManager(),
                                "productsFragment");


                } catch (Exception ex) {
                    optimus.AddError("ManifestsAdapter newView", ex.getMessage(), ex);
                }


            }
        });

            lView.setTag(holder);

        }
        catch (Exception ex){
            optimus.AddError("ManifestsAdapter newView", ex.getMessage(), ex);
        }
        // Return the individual item's view.
        return lView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        try {
            ViewHolder holder = (ViewHolder) view.getTag();

            // The cast requires the data column to hold a JSON object; anything else throws into
            // the catch below.
            ObjectNode lData = (ObjectNode) optimus.mapperTemp.readTree(cursor.getString(mData));


            holder._id = cursor.getLong(m_id);

            holder.ID = cursor.getLong(mID);

            // 1 when the log array has two or more entries and 0 for zero or one; a missing log
            // field throws.
            holder.SecondID = (lData.get("log").size() > 1 ) ? Long.valueOf(1) : Long.valueOf(0);


            // Rows are grouped by day, so the header shows only when this row's date differs from
            // the previous row's; for two rows on the same day at 09:00 and 15:00, the second one
            // hides its header.
            String formattedGroup = gDateFormatDataItem.format(new Date( cursor.getLong(mDOE)) );
            String lPrevious = null;
            // The first row has no predecessor, so its header is always shown.
            if (cursor.getPosition() > 0) {
                if (cursor.moveToPrevious())
                {
                    lPrevious = gDateFormatDataItem.format(new Date( cursor.getLong(mDOE)) );
                    // Moving back forward is required because the reads below must come from this
                    // row, not the previous one.
                    cursor.moveToNext();
                }
            }

            if ( lPrevious != null && lPrevious.equals(formattedGroup)) {
                holder.lit_header.setVisibility(View.GONE);
            } else {
                holder.lit_header.setVisibility(View.VISIBLE);
                holder.lit_header.setText( formattedGroup );
            }

            String DateTimeText = gDateFormatDateItemTime.format(new Date(cursor.getLong(mDOE)));

            holder.lit_sup_total.setText(DateTimeText);

            // Blue is the default, and the checks below run in order with each overriding the
            // last, so a synced row turns grey and an inactive or negative route_id row turns red
            // even when synced.
            holder.lit_avatar.setBackgroundResource(R.drawable.list_avatar_item_blue);

            if (lData.get("log").size() > 1) {
                // Same two-entry test as SecondID, so the label and the status flag agree.
                holder.lit_sub_text.setText(R.string.ttl_reversed);
            } else {
                holder.lit_sub_text.setText("");
            }


            if (cursor.getInt(mSync)==1){
                holder.lit_avatar.setBackgroundResource(R.drawable.list_avatar_item_grey);
            }

            if (cursor.getInt(mActive)==0){
                holder.lit_avatar.setBackgroundResource(R.drawable.list_avatar_item_red);
            }

            if (cursor.getInt(mID) < 0){
                holder.lit_avatar.setBackgroundResource(R.drawable.list_avatar_item_red);
            }



            String lRouteName = lData.get("name").asText();


            String Name = "";

            // Avatar text is the first two characters of the route name, so "North" gives "No";
            // shorter names stay as they are.
            if (lRouteName.length() > 1) {
                lRouteName = lRouteName.substring(0, 2);
            }

            Name = lRouteName;

            holder.lit_avatar.setText(Name);
            holder.lit_text.setText(lData.get("name").asText());

            // The route_id column is shown as text above the name.
            holder.lit_sup_text.setText(cursor.getString(mID));

        }
        catch (Exception ex){
            optimus.AddError("ManifestsAdapter bindView", ex.getMessage(), ex);
        }


    }
}
