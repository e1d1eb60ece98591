/*
 * Lists expense records from a cursor as two-column rows and opens a detail screen when a row is
 * tapped. newView inflates the row, caches the cursor's column indexes on first use, fills a
 * ViewHolder with the row's text views and attaches the click handler. bindView then fills that
 * holder from the current cursor row. Each row's data column holds JSON with grand_total,
 * description and an items array whose entries carry expense_type. The click handler reads the row
 * id from the view tag at click time, so it uses the id written by the latest bind.
 */
package ba.optimus.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ba.optimus.R;
import ba.optimus.fragments.expenses.ExpenseViewFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ExpenseAdapter extends CursorAdapter {
    LayoutInflater mInflater;
    /**
     * Zero marks the column indexes as not yet read; if _id were itself column 0, the lookups
     * would simply repeat on each newView.
     */
    private int m_id = 0;
    private int mFormID;
    private int mData;
    private int mSync;
    private int mActive;
    private int mDOE;
    private Context mContext;
    /**
     * Shared by every adapter instance; the day string it produces is compared between
     * neighbouring rows to decide whether a date header shows.
     */
    static SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("dd.MM.yyyy");
    static SimpleDateFormat gDateFormatDateItemTime = new SimpleDateFormat("HH:mm");
    public ExpenseAdapter(Context context, Cursor c, Fragment fragment) {
        super(context, c);
        mContext=context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(final Context context, Cursor cursor, ViewGroup parent) {
        View v = mInflater.inflate(R.layout.item_listview_two_column, parent, false);
        try {

            // Indexes are read once from the first cursor seen, so any cursor later bound here
            // must have the same column layout.
            if (m_id == 0) {
                //initial setup
                m_id = cursor.getColumnIndex("_id");
                mFormID = cursor.getColumnIndex("form_id");
                mDOE = cursor.getColumnIndex("doe");
                mSync = cursor.getColumnIndex("sync");
                mActive = cursor.getColumnIndex("active");
                mData = cursor.getColumnIndex("data");
            }
            ViewHolder holder = new ViewHolder();
            // Only a provisional id: bindView overwrites it on each bind because the view is
            // reused for other rows.
            holder._id = cursor.getLong(m_id);
            holder.lit_avatar = (TextView) v.findViewById(R.id.lit_avatar);
            holder.lit_text = (TextView) v.findViewById(R.id.lit_text);
            holder.lit_total = (TextView) v.findViewById(R.id.lit_total);
            holder.lit_header = (TextView) v.findViewById(R.id.lit_header);
            holder.lit_sub_text = (TextView) v.findViewById(R.id.lit_sub_text);
            holder.lit_sub_total = (TextView) v.findViewById(R.id.lit_sub_total);
            holder.lit_sup_total = (TextView) v.findViewById(R.id.lit_sup_total);
            holder.lit_sup_text = (TextView) v.findViewById(R.id.lit_sup_text);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        ViewHolder theHolder = (ViewHolder) view.getTag();
                        ExpenseViewFragment fragment = ExpenseViewFragment.newInstance();
                        fragment._id = theHolder._id;

                        // mContext must be an AppCompatActivity that hosts
                        // R.id.fragment_container, or this cast throws and the error goes to
                        // optimus.AddError. The detail fragment is added on top of the list and
                        // put on the back stack, so Back returns to the list.
                        FragmentManager fm = ((AppCompatActivity) mContext).getSupportFragmentManager();
                        fm.beginTransaction()
                                .add(R.id.fragment_container, fragment, "expenseViewFragment")
                                .addToBackStack(null)
                                .commit();
                    } catch (Exception ex) {
                        optimus.AddError("EventsAdapter newView", ex.getMessage(), ex);
                    }
                }
            });
            v.setTag(holder);

        } catch (Exception ex) {
            optimus.AddError("EventsAdapter newView", ex.getMessage(), ex);
        }
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {
            ViewHolder holder = (ViewHolder) view.getTag();

            final ObjectMapper objectMapper = new ObjectMapper();
            // A null, malformed or non-object data column throws here, and the rest of the bind is
            // skipped, leaving the reused view's old text.
            ObjectNode data = (ObjectNode) objectMapper.readTree(cursor.getString(mData));

            holder._id = cursor.getLong(m_id);
            String dateNew = gDateFormatDataItem.format(new Date(cursor.getLong(mDOE)));
            String dateOld = null;

            //try to get previous date
            if(cursor.getPosition()>0){
                // Position 0 has no neighbour, so dateOld stays null and the first row always
                // shows its header.
                if(cursor.moveToPrevious())
                {
                    dateOld = gDateFormatDataItem.format(new Date(cursor.getLong(mDOE)));
                    // Returns to the bound row; without this step, every later read in this method
                    // would take the previous row's values.
                    cursor.moveToNext();
                }
            }


            // A header appears where the day string differs from the row above; with three
            // consecutive rows on one day, only the first shows it.
            if(dateOld!=null && dateOld.equals(dateNew)) {
                holder.lit_header.setVisibility(View.GONE);
            }else {
                holder.lit_header.setVisibility(View.VISIBLE);
                holder.lit_header.setText(dateNew);
            }

            holder.lit_sup_total.setText(gDateFormatDateItemTime.format(new Date(cursor.getLong(mDOE))));
            holder.lit_total.setText(Common.GenerateFormat(data.get("grand_total").asDouble()));
            //set avatar
            holder.lit_avatar.setBackgroundResource(R.drawable.round_avatar);
            // Later checks override earlier ones: a synced row with active 0 ends with the
            // inactive background, as does any row with a negative form_id.
            if (cursor.getInt(mSync) ==1) holder.lit_avatar.setBackgroundResource(R.drawable.round_avatar_sync);
            if (cursor.getInt(mActive) ==0) holder.lit_avatar.setBackgroundResource(R.drawable.round_avatar_inactive);
            if(cursor.getInt(mFormID)<0) holder.lit_avatar.setBackgroundResource(R.drawable.round_avatar_inactive);

            ArrayNode items = (ArrayNode) data.get("items");
            String lit_text = "";
            // Joins the expense types in array order, e.g. Fuel and Parking give "Fuel, Parking";
            // a missing items field makes this loop throw.
            for(JsonNode item:items) {
                if (!TextUtils.isEmpty(lit_text)) lit_text+=", ";
                lit_text += item.get("expense_type").asText();
            }

            holder.lit_text.setText(lit_text);
            holder.lit_sup_text.setText(cursor.getString(cursor.getColumnIndex("form_id")));
            holder.lit_sub_text.setText(data.get("description").asText());

            // The avatar gets the first two characters, so "Fuel, Parking" becomes "Fu"; a
            // one-character or empty text is used unchanged.
            if(lit_text.length()>1)lit_text = lit_text.substring(0, 2);
            holder.lit_avatar.setText(lit_text);

        } catch (Exception ex) {
            optimus.AddError("DeliveryPlaceProductPriceAdapter bindView", ex.getMessage(), ex);
        }
    }
}
