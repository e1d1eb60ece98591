/*
 * Fills item_list_row views from a cursor of records that carry a timestamp, sync and active
 * flags, a form id and a JSON data column, and opens a detail fragment when a row is tapped.
 * newView inflates the row, caches the cursor's column indexes in instance fields and stores a
 * ViewHolder as the view's tag. bindView, which CursorAdapter calls after newView for each fresh
 * view, reads those cached indexes and rewrites the holder for the current row. The click listener
 * reads the row id back from the tag, so bindView must keep that id current as views are recycled.
 */
package ba.optimus.adapters.Marketing;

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
import ba.optimus.fragments.marketing.materials.MaterialsViewFragment;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MarketingMaterialsAdapter extends CursorAdapter {

    /**
     * These formats are shared by every instance and use the device's default locale and time
     * zone; dd.MM.yyyy drives the day header comparison and HH:mm gives the time shown on each
     * row.
     */
    static SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("dd.MM.yyyy");
    static SimpleDateFormat gDateFormatDateItemTime = new SimpleDateFormat("HH:mm");

    private Context mContext;

    private Fragment mFragment;

    LayoutInflater mInflater;

    /**
     * Cursor column indexes filled in newView and read in bindView; mID points at the form_id
     * column and m_id at the _id column.
     */
    private int mID;
    private int m_id;

    private int mActive;
    private int mSync;
    private int mDOE;

    private int mData;
    /**
     * Mfragment is handed to each opened detail fragment through its fragment field.
     */
    public MarketingMaterialsAdapter(Context context, Cursor c,Fragment Mfragment) {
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
            // This id only covers the row the view is created for; bindView overwrites it on every
            // rebind.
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

                        // The tag is read at click time, so the id belongs to whichever row the
                        // recycled view shows now.
                        bundle.putLong("_id", ((ViewHolder) view.getTag())._id);

                        MaterialsViewFragment materialsViewFragment = MaterialsViewFragment.newInstance();
                        materialsViewFragment.fragment = mFragment;
                        // add keeps the list underneath instead of replacing it, and
                        // addToBackStack lets Back pop the detail and return to the list.
                        materialsViewFragment.setArguments(bundle);
                        ((AppCompatActivity) mContext).getSupportFragmentManager()
                                .beginTransaction()
                                .add(R.id.container, materialsViewFragment, "materialsViewFragment")
                                .addToBackStack(null)
                                .commit();
                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("MarketingMaterialsAdapter newView",ex.getMessage(),ex);
                    }

                }
            });

            // The tag is set last, so if anything above throws, the view is returned untagged;
            // bindView's getTag then yields null and its own catch logs that failure.
            view.setTag(holder);
        } catch (Exception ex) {
            optimus.AddError("MarketingMaterialsAdapter newView",ex.getMessage(),ex);
        }
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {
            String Text = "";
            ViewHolder holder = (ViewHolder) view.getTag();
            // If data is not a JSON object the cast throws before anything is set, and the row
            // keeps whatever content the recycled view already had.
            ObjectNode js = (ObjectNode) new ObjectMapper().readTree(cursor.getString(cursor.getColumnIndex("data")));

            // This must be refreshed here because the view may have been created for a different
            // row.
            holder._id = cursor.getLong(m_id);

            String CurrentDataName = gDateFormatDataItem.format(new Date(cursor.getLong(mDOE)));

            String Predhod = null;

            // Show the date header only when the previous row has a different date
            if (cursor.getPosition() > 0 && cursor.moveToPrevious()) {
                // The cursor steps back one row to read its doe and then returns with moveToNext,
                // because every later read in this method expects the current row. Example: if
                // rows 3 and 4 format to the same day string, row 4 hides its header, while row 0
                // has no predecessor and always shows one.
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

            // The colour follows call order: grey by default, green when sync is 1, then red when
            // active is 0 or form_id is negative, which overrides green. For example, sync 1 with
            // active 0 ends red.
            holder.lit_avatar.setBackgroundResource(R.drawable.avatar_bg_grey);

            if (cursor.getInt(mSync) == 1) {
                holder.lit_avatar.setBackgroundResource(R.drawable.avatar_bg_green);
            }

            if (cursor.getInt(mActive) == 0 || cursor.getLong(mID) < 0) {
                holder.lit_avatar.setBackgroundResource(R.drawable.avatar_bg_red);
            }

            // If note or reference is missing, path returns a missing node and the text is set
            // empty.
            holder.lit_sub_text.setText(js.path("note").asText(""));

            // Both this text and the note above are set again further down, to the form id and the
            // product count, and those later values are what the row ends up showing.
            holder.lit_sup_text.setText(js.path("reference").asText(""));


            if (js.get("products") != null) {
                for (JsonNode f : js.get("products")) {
                    Double total =  f.get("value").asDouble();
                }
            }

            // The same data column is parsed again with the shared mapper. It must contain
            // option_id and object_id; otherwise get returns null and the exception is logged with
            // the row only partly bound.
            JsonNode jsonNode = optimus.mapperTemp.readTree(cursor.getString(mData));


            // Option 18 resolves object_id through the delivery-place lookup, 31 through the
            // location lookup and 38 through the client lookup. Any other option, or a lookup that
            // returns null, leaves Text empty.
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
            // This needs a products array in data. When the key is absent, js.get returns null and
            // the exception is logged after the fields above are already set.
            holder.lit_sub_text.setText(mContext.getString(R.string.label_products_count) + " (" + js.get("products").size() + ")");

            String temp = "";
            // The avatar shows the first two characters of Text, so "Store" gives "St". A
            // one-character name is shown whole, and an empty one leaves the avatar blank.
            if(Text.length() > 1)
                temp = Text.substring(0,2);
            else
                temp = Text;
            holder.lit_avatar.setText(temp);

         } catch (Exception ex) {
            // Any failure is logged and swallowed, so the list keeps working with this row partly
            // updated.
            optimus.AddError("MarketingMaterialsAdapter bindView",ex.getMessage(),ex);
        }

    }
}
