/*
 * Binds a cursor of dated records, each holding a JSON data column, into list rows, and opens a
 * detail fragment for the tapped row. newView inflates item_list_row, resolves the column indexes
 * into fields on the first call and tags the view with a ViewHolder plus a click listener.
 * bindView then uses those indexes to set the day header, time, status colour, resolved object
 * name, form id and product count for the current row. The holder id is rewritten on each bind,
 * and the click handler reads it from the tag.
 */
package ba.optimus.adapters.Products;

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
import ba.optimus.data.DL_Clients;
import ba.optimus.fragments.products.distribution.ProductDistributionViewFragment;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ProductDistributionAdapter extends CursorAdapter {

    /**
     * These static formatters are shared across all instances and use the default locale and time
     * zone; the day string decides header visibility and the time string fills lit_sup_total.
     */
    static SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("dd.MM.yyyy");
    static SimpleDateFormat gDateFormatDateItemTime = new SimpleDateFormat("HH:mm");

    private Context mContext;

    private Fragment mFragment;

    LayoutInflater mInflater;

    /**
     * Column indexes cached by newView; bindView depends on them, which works because
     * CursorAdapter creates a view before binding it.
     */
    private int mID;
    private int m_id;

    private int mActive;
    private int mSync;
    private int mDOE;

    private int mData;

    /**
     * The fragment passed here is later assigned to each detail fragment's fragment field.
     */
    public ProductDistributionAdapter(Context context, Cursor c, Fragment Mfragment) {
        super(context, c);
        mContext = context;
        mInflater = LayoutInflater.from(context);

        this.mFragment = Mfragment;

    }

    @Override
    public View newView(final Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.item_list_row, parent, false);
        try {

            // Column indexes are resolved once, on the first view
            if (m_id == 0){

                m_id = cursor.getColumnIndex("_id");
                mID = cursor.getColumnIndex("form_id");
                mDOE = cursor.getColumnIndex("doe");
                mSync = cursor.getColumnIndex("sync");
                mActive  = cursor.getColumnIndex("active");
                int option_id = cursor.getColumnIndex("option_id");
                mData = cursor.getColumnIndex("data");
            }

            ViewHolder holder = new ViewHolder();
            // This is only the initial id; bindView replaces it whenever the view is reused for
            // another row.
            holder._id = cursor.getLong(m_id);
            holder.lit_avatar = (TextView) view.findViewById(R.id.lit_avatar);
            holder.lit_text = (TextView) view.findViewById(R.id.lit_text);
            holder.lit_total = (TextView) view.findViewById(R.id.lit_total);
            holder.lit_header = (TextView) view.findViewById(R.id.lit_header);
            holder.lit_sub_text = (TextView) view.findViewById(R.id.lit_sub_text);
            holder.lit_sub_total = (TextView) view.findViewById(R.id.lit_sub_total);
            holder.lit_sup_total = (TextView) view.findViewById(R.id.lit_sup_total);
            holder.lit_sup_text = (TextView) view.findViewById(R.id.lit_sup_text);

            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        Bundle bundle = new Bundle();

                        // The id comes from the tag at click time, so it matches the row most
                        // recently bound to this view.
                        bundle.putLong("_id", ((ViewHolder) view.getTag())._id);

                        ProductDistributionViewFragment productDistributionViewFragment = ProductDistributionViewFragment.newInstance();
                        productDistributionViewFragment.fragment = mFragment;
                        // The detail is added on top of the container and pushed on the back
                        // stack, so Back removes it and shows the list again.
                        productDistributionViewFragment.setArguments(bundle);
                        ((AppCompatActivity) mContext).getSupportFragmentManager()
                                .beginTransaction()
                                .add(R.id.container, productDistributionViewFragment, "productDistributionViewFragment")
                                .addToBackStack(null)
                                .commit();
                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("ProductDistributionAdapter newView",ex.getMessage(),ex);
                    }

                }
            });

            // When an earlier step throws, this line is skipped and the view carries no holder,
            // which makes bindView fail and log.
            view.setTag(holder);
        } catch (Exception ex) {
            optimus.AddError("ProductDistributionAdapter newView",ex.getMessage(),ex);
        }
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {

            ViewHolder holder = (ViewHolder) view.getTag();
            // A data value that is not a JSON object makes the cast throw, so nothing in the row
            // is updated.
            ObjectNode js = (ObjectNode) new ObjectMapper().readTree(cursor.getString(cursor.getColumnIndex("data")));

            holder._id = cursor.getLong(m_id);

            String CurrentDataName = gDateFormatDataItem.format(new Date(cursor.getLong(mDOE)));

            String Predhod = null;

            // Show the date header only when the previous row has a different date
            if (cursor.getPosition() > 0 && cursor.moveToPrevious()) {
                // After reading the previous row's doe, the cursor is moved back to the current
                // row, since the reads below depend on that position. If the previous row is on
                // the same day, the header is hidden; otherwise, and always for the first row, it
                // is shown with the day.
                Predhod = gDateFormatDataItem.format(new Date(cursor.getLong(mDOE)));
                cursor.moveToNext();
            }

            if (Predhod != null && Predhod.equals(CurrentDataName)) {
                holder.lit_header.setVisibility(View.GONE);
            } else {
                holder.lit_header.setVisibility(View.VISIBLE);
                holder.lit_header.setText(CurrentDataName);
            }

            holder.lit_sup_total.setText(gDateFormatDateItemTime.format(new Date(cursor.getLong(mDOE))));

            // Grey is the default; sync 1 turns it green, and inactive rows or rows with a
            // negative form_id turn red even when synced, because that check runs last.
            holder.lit_avatar.setBackgroundResource(R.drawable.avatar_bg_grey);

            if (cursor.getInt(mSync) == 1) {
                holder.lit_avatar.setBackgroundResource(R.drawable.avatar_bg_green);
            }

            if (cursor.getInt(mActive) == 0 || cursor.getLong(mID) < 0) {
                holder.lit_avatar.setBackgroundResource(R.drawable.avatar_bg_red);
            }


            // Needs option_id and object_id in data; if either is missing, get returns null and
            // the exception is logged with the fields above already set.
            JsonNode jsonNode = optimus.mapperTemp.readTree(cursor.getString(mData));
            String Text = "";

            // Option 18 fills Text from the delivery-place lookup, 31 from the location lookup and
            // 38 from the client lookup, each keyed by object_id. Unmatched options and null
            // lookups keep Text empty.
            switch (jsonNode.get("option_id").asInt()) {

                case 18:

                    ba.optimus.models.DeliveryPlace dp = DL_Clients.GetByDeliveryPlaceID(jsonNode.get("object_id").asLong());
                    if (dp != null) {
                        Text = dp.Name;
                    }
                    break;
                case 31:
                    ba.optimus.models.Location l = DL_Clients.GET_Location_ByID(jsonNode.get("object_id").asLong());
                    if (l != null) {
                        Text = l.Name;
                    }
                    break;
                case 38:
                    ba.optimus.models.Client c = DL_Clients.GetByClientID(jsonNode.get("object_id").asLong());
                    if (c != null) {
                        Text = c.Name;
                    }
                    break;
            }

            holder.lit_text.setText(Text);

            holder.lit_sup_text.setText(cursor.getString(mID));
            // Shows the size of the products array, so three entries give the label followed by "
            // (3)"; a missing products key raises an exception that is caught below.
            holder.lit_sub_text.setText(mContext.getString(R.string.label_products_count) + " (" + js.get("products").size() + ")");

            String temp = "";
            // Two or more characters are cut to the first two, for example "Depot" becomes "De";
            // shorter text is used as is, so an empty name gives a blank avatar.
            if(Text.length() > 1)
                temp = Text.substring(0,2);
            else
                temp = Text;
            holder.lit_avatar.setText(temp);

        } catch (Exception ex) {
            // The error is logged and the row keeps the values set before the failure.
            optimus.AddError("ProductDistributionAdapter bindView",ex.getMessage(),ex);
        }
    }
}
