/*
 * Shows request records from a cursor whose "data" column holds a JSON object. newView only reads
 * the column indices once and stores the child views in a ViewHolder tag. bindView parses the JSON
 * on each bind and fills the attribute name, value name, date and a status-coloured avatar. Rows
 * have no click handling.
 */
package ba.optimus.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DeliveryPlaceRequestsAdapter extends CursorAdapter {


        private Context mContext;
        LayoutInflater mInflater;
        /**
         * Indices read from the first cursor seen by newView and reused for all later rows.
         */
        private int m_id,mdata,mDOE;
        /**
         * Formats the date only, as dd.MM.yyyy.
         */
        private static SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * The Fragment argument is not kept; only the context and an inflater are stored.
     */
    public DeliveryPlaceRequestsAdapter(Context context, Cursor c,Fragment f) {
        super(context,c);
        mContext = context;
        mInflater = LayoutInflater.from(context);


    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view;
        view = mInflater.inflate(R.layout.partial_list_view_item_event, parent, false);
        try {
            if (m_id == 0) {
                m_id = cursor.getColumnIndex("_id");
                mdata = cursor.getColumnIndex("data");
                mDOE = cursor.getColumnIndex("doe");
            }
            // Create a ViewHolder and store references to the children views
            ViewHolder holder = new ViewHolder();


            holder.lit_avatar = view.findViewById(R.id.lit_avatar);
            holder.lit_text = view.findViewById(R.id.lit_text);
            holder.lit_total = view.findViewById(R.id.lit_total);

            holder.lit_header = view.findViewById(R.id.lit_header);

            holder.lit_sub_text = view.findViewById(R.id.lit_sub_text);
            holder.lit_sub_total = view.findViewById(R.id.lit_sub_total);

            view.setTag(holder);
        }catch (Exception ex){
            optimus.AddError("DeliveryPlaceRequestsAdapter newView", ex.getMessage(), ex);
        }
        return view;
    }



    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        try {
            ViewHolder holder = (ViewHolder) view.getTag();

            // Parsing uses the mapper shared through optimus. If a key read below is missing, get
            // returns null and asText throws, so the bind is logged and stops.
            JsonNode data = optimus.mapperTemp.readTree(cursor.getString(mdata));

            holder.lit_text.setText(data.get("attribute_name").asText());
            holder.lit_sub_text.setText(data.get("attribute_value_name").asText());
            holder.lit_sub_total.setText(gDateFormatDataItem.format(new Date(cursor.getLong(mDOE))));

            // The avatar shows the first two characters of the attribute name, for example
            // "Colour" gives "Co". Names of one character or none are used as they are.
            String acron = data.get("attribute_name").asText();
            if (acron.length() > 1) {
                acron = acron.substring(0, 2);
            }
            // Status 1, 2 and 3 pick the later, done and inactive backgrounds. Non-numeric text
            // becomes 0 through asInt, and 0 or any other value sets no background here.
            switch (Integer.valueOf(data.get("status").asInt())) {
                case 1:
                    holder.lit_avatar.setBackgroundResource(R.drawable.later);
                    break;
                case 2:
                    holder.lit_avatar.setBackgroundResource(R.drawable.oildone);
                    break;
                case 3:
                    holder.lit_avatar.setBackgroundResource(R.drawable.inactive);
                    break;
                default:
                    break;
            }
            holder.lit_avatar.setText(acron);
        } catch (Exception ex) {
            optimus.AddError("DeliveryPlaceRequestsAdapter bindView", ex.getMessage(), ex);
        }
    }

}
