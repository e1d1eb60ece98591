/*
 * Lists delivery places with a distance, showing name, code, address, a formatted total and the
 * distance, with up to two avatar letters and no letter headers. newView inflates the row, builds
 * a ViewHolder and attaches a click handler. bindView fills the holder from the current row, and
 * the handler reads the ids back from the view tag to start the delivery place activity. Column
 * indexes are looked up once and reused for all rows.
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
import ba.optimus.helpers.Common;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

public class DeliveryPlaceByRadiusAdapter extends CursorAdapter
{
    private Context mContext;
    /**
     * Column indexes are cached on the first newView while m_id is 0; every cursor passed in is
     * assumed to have the same columns, including total and distance.
     */
    private int m_id = 0;
    private int mName = 0;
    private int mCode = 0;
    private int mAddress = 0;
    private int mClientID = 0;
    private int mDeliveryPlaceID = 0;
    private int mTotal = 0;
    private int mDistance = 0;

    LayoutInflater mInflater;

    /*************  CursorAdapter constructor *****************/
    protected DeliveryPlaceByRadiusAdapter()
    {
        super(null,null);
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
                mTotal = cursor.getColumnIndex("total");
                mDistance = cursor.getColumnIndex("distance");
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
                        // Values come from the latest bindView on this view, so the extras match
                        // the row shown now.
                        ViewHolder vw = (ViewHolder) v.getTag();

                        Intent intent = new Intent(mContext, DeliveryPlaceActivity.class);
                        intent.putExtra("_id", vw._id);
                        // ID is delivery_place_id and SecondID is client_id, as filled in
                        // bindView.
                        intent.putExtra("ID", vw.ID);
                        intent.putExtra("SecondID", vw.SecondID);
                        intent.putExtra("Name", vw.Name);

                        mContext.startActivity(intent);
                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("DeliveryPlaceByRadiusAdapter newView" , ex.getMessage(), ex);
                    }
                }
            });

            view.setTag(viewHolder);
        }
        catch (Exception ex)
        {
            optimus.AddError("DeliveryPlaceByRadiusAdapter newView" , ex.getMessage(), ex);
        }

        return  view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        try
        {
            ViewHolder viewHolder = (ViewHolder) view.getTag();

            // A null name throws at the length check below, so the error is logged and the avatar
            // is not updated.
            String Name = cursor.getString(mName);

            viewHolder._id = cursor.getLong(m_id);

            viewHolder.ID = cursor.getLong(mDeliveryPlaceID);

            viewHolder.SecondID = cursor.getLong(mClientID);

            viewHolder.Name = Name;

            viewHolder.lit_text.setText(Name);

            viewHolder.lit_sup_text.setText(cursor.getString(mCode));

            viewHolder.lit_sub_text.setText(cursor.getString(mAddress));

            // The total is read as a double and formatted by Common.GenerateFormat before display.
            viewHolder.lit_total.setText(Common.GenerateFormat(cursor.getDouble(mTotal)));

            // Distance is shown as the cursor's text, with no further formatting.
            viewHolder.lit_sup_total.setText(cursor.getString(mDistance));

            // The header is hidden on every row, since this list has no letter grouping.
            viewHolder.lit_header.setVisibility(View.GONE);

            // The avatar keeps the first two characters as stored, e.g. "Centar" gives "Ce"; a
            // one-character name is shown whole.
            if (Name.length() > 1)
            {
                Name = Name.substring(0, 2);
            }

            viewHolder.lit_avatar.setText(Name);
        }
        catch (Exception ex)
        {
            optimus.AddError("DeliveryPlaceByRadiusAdapter bindView" , ex.getMessage(), ex);
        }
    }

}
