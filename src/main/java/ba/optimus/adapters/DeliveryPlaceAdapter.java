/*
 * Lists delivery places from a cursor, showing name, code and address with up to two avatar
 * letters and a letter header whenever the initial changes. newView inflates the row, builds a
 * ViewHolder and attaches a click handler. bindView fills the holder from the current row, and the
 * handler later reads the ids back from the view tag. Column indexes are looked up once on the
 * first newView and shared by all rows. Tapping a row starts the delivery place activity for that
 * row.
 */
package ba.optimus.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import ba.optimus.R;
import ba.optimus.activities.deliveryplaces.DeliveryPlaceActivity;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

public class DeliveryPlaceAdapter extends CursorAdapter
{
    private Context mContext;
    /**
     * Column indexes are cached on the first newView while m_id is still 0; every cursor given to
     * this adapter is assumed to share the same columns.
     */
    private int m_id = 0;
    private int mName = 0;
    private int mCode = 0;
    private int mAddress = 0;
    private int mClientID = 0;
    private int mDeliveryPlaceID = 0;
    /**
     * Initial of the nearest earlier row with a name, read from the cursor in bindView.
     */
    private String currentHeader = "";

    LayoutInflater mInflater;

    /*************  CursorAdapter constructor *****************/
    public DeliveryPlaceAdapter(Context context, Cursor c)
    {
        super(context, c);

        mContext = context;

        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        final View view = mInflater.inflate(R.layout.item_list_row, parent, false);

        try
        {
            if (m_id == 0) {
                m_id = cursor.getColumnIndex("_id");
                mName = cursor.getColumnIndex("name");
                mCode = cursor.getColumnIndex("code");
                mAddress = cursor.getColumnIndex("address");
                mClientID = cursor.getColumnIndex("client_id");
                mDeliveryPlaceID = cursor.getColumnIndex("delivery_place_id");
            }

            //Create a ViewHolder object and an instance of it

            ViewHolder viewHolder = new ViewHolder();

            viewHolder.lit_header = (TextView) view.findViewById(R.id.lit_header);

            viewHolder.lit_avatar = (TextView) view.findViewById(R.id.lit_avatar);

            viewHolder.lit_sub_text = (TextView) view.findViewById(R.id.lit_sub_text);

            viewHolder.lit_sub_total = (TextView) view.findViewById(R.id.lit_sub_total);

            viewHolder.lit_sup_text = (TextView) view.findViewById(R.id.lit_sup_text);

            viewHolder.lit_sup_total = (TextView) view.findViewById(R.id.lit_sup_total);

            viewHolder.lit_text = (TextView) view.findViewById(R.id.lit_text);

            viewHolder.lit_total = (TextView) view.findViewById(R.id.lit_total);

            //Assign view.setOnClicklistener

            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        // The holder carries values from the latest bindView, so the extras
                        // describe the row this view shows now.
                        ViewHolder vw = (ViewHolder) v.getTag();

                        Intent intent = new Intent(mContext, DeliveryPlaceActivity.class);
                        intent.putExtra("_id", vw._id);
                        // ID carries delivery_place_id and SecondID carries client_id, as set in
                        // bindView.
                        intent.putExtra("ID", vw.ID);
                        intent.putExtra("SecondID", vw.SecondID);
                        intent.putExtra("Name", vw.Name);

                        // mContext must be able to start activities; a failure here is logged and
                        // the tap does nothing.
                        mContext.startActivity(intent);
                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("DeliveryPlaceAdapter newView" , ex.getMessage(), ex);
                    }
                }
            });

            view.setTag(viewHolder);
        }
        catch (Exception ex)
        {
            optimus.AddError("DeliveryPlaceAdapter newView" , ex.getMessage(), ex);
        }

        return  view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        try
        {
            ViewHolder viewHolder = (ViewHolder) view.getTag();

            // A null name throws at the length check further down, so the error is logged and the
            // header and avatar keep older values.
            String Name = cursor.getString(mName);

            viewHolder._id = cursor.getLong(m_id);

            viewHolder.ID = cursor.getLong(mDeliveryPlaceID);

            viewHolder.SecondID = cursor.getLong(mClientID);

            viewHolder.Name = Name;

            viewHolder.lit_text.setText(Name);

            viewHolder.lit_sup_text.setText(cursor.getString(mCode));

            viewHolder.lit_sub_text.setText(cursor.getString(mAddress));

            // The upper-cased first letter is shown as a header only when it changes from the
            // nearest earlier row with a name in the list.
            currentHeader = "";
            // Scans backwards past rows with empty names to find the previous initial; for the
            // first row nothing comes before it, so currentHeader stays empty and any named row
            // gets a header.
            int position = cursor.getPosition();
            while (currentHeader.isEmpty() && cursor.moveToPrevious())
            {
                String previousName = cursor.getString(mName);
                if (previousName != null && previousName.length() > 0)
                {
                    currentHeader = previousName.substring(0, 1).toUpperCase();
                }
            }
            // Returns the cursor to the row being bound after the scan.
            cursor.moveToPosition(position);

            // Example: rows "beta", "", "Bravo" show "B" above "beta" only, because the scan from
            // "Bravo" skips the empty row and finds "B" from "beta".
            if (Name.length() > 0 && !currentHeader.equals(Name.substring(0, 1).toUpperCase()))
            {
                currentHeader = Name.substring(0, 1).toUpperCase();

                viewHolder.lit_header.setVisibility(View.VISIBLE);
                viewHolder.lit_header.setText(currentHeader);
            }
            else
            {
                viewHolder.lit_header.setVisibility(View.GONE);
            }

            // The avatar keeps the first two characters as stored, e.g. "Bravo" gives "Br"; a
            // one-character name is shown whole.
            if (Name.length() > 1)
            {
                Name = Name.substring(0, 2);
            }

            viewHolder.lit_avatar.setText(Name);
        }
        catch (Exception ex)
        {
            optimus.AddError("DeliveryPlaceAdapter bindView" , ex.getMessage(), ex);
        }
    }

}
