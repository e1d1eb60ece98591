/*
 * Shows a client's orders, held as a JSON array, as list rows with the order number, order and
 * payment dates, total, paid and owed amounts, and a two-character avatar colored by how overdue
 * the debt is. Rows can be hidden and restored without touching the JSON. hideItem and
 * clearHiddenItems edit a sorted set of item indexes and refresh the list, and getCount subtracts
 * that set's size. getView maps each visible position back to its item index through
 * getActualIndex before reading any field.
 */
package ba.optimus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ba.optimus.R;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.ViewHolderSOA;

import com.fasterxml.jackson.databind.JsonNode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

public class ClientSOAAdapter extends BaseAdapter {
    /**
     * OrderDate and PaymentDate hold epoch milliseconds, shown as the day, the month abbreviated
     * in the default locale, and the year.
     */
    private static SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("dd.MMM.yyyy");

    private Context context;
    private JsonNode items;
    private LayoutInflater mInflater;
    /**
     * Item indexes left out of the list. They are kept sorted because getActualIndex walks them in
     * ascending order and stops at the first index past the position.
     */
    private SortedSet<Integer> mHiddenItems = new TreeSet<Integer>();

    public ClientSOAAdapter(Context context, JsonNode items) {
        this.context = context;
        this.items = items;
        this.mInflater = LayoutInflater.from(context);
    }

    /**
     * Adding an index that is already hidden leaves the set unchanged, so the count drops only
     * once for each distinct index.
     */
    public final void hideItem(int position) {
        mHiddenItems.add(position);
        notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        return (items.size() - mHiddenItems.size());
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int actualIndex = getActualIndex(position);
        View rootView = convertView;

        // A view is inflated only when the list has none to recycle; the holder tagged on it
        // spares the findViewById lookups on later rebinds.
        if (rootView == null) {
            rootView = mInflater.inflate(R.layout.item_client_soa, parent, false);

            ViewHolderSOA holder = new ViewHolderSOA();
            holder.lit_text = (TextView) rootView.findViewById(R.id.lit_text);
            holder.lit_sub_text = (TextView) rootView.findViewById(R.id.lit_sub_text);
            holder.lit_sup_text = (TextView) rootView.findViewById(R.id.lit_sup_text);

            holder.lit_total = (TextView) rootView.findViewById(R.id.lit_total);
            holder.lit_paid = (TextView) rootView.findViewById(R.id.lit_paid);
            holder.lit_unpaid = (TextView) rootView.findViewById(R.id.lit_unpaid);

            holder.lit_avatar = (TextView) rootView.findViewById(R.id.lit_avatar);
            rootView.setTag(holder);
        }

        ViewHolderSOA holder = (ViewHolderSOA) rootView.getTag();
        holder.lit_text.setText(items.get(actualIndex).get("OrderNumber").asText());

        holder.lit_sup_text.setText(context.getString(R.string.label_order_date) + ": " + gDateFormatDataItem.format(new Date(items.get(actualIndex).get("OrderDate").asLong())));
        holder.lit_sub_text.setText(context.getString(R.string.label_payment_date) + ": " + gDateFormatDataItem.format(new Date(items.get(actualIndex).get("PaymentDate").asLong())));

        holder.lit_total.setText(Common.GenerateFormat(items.get(actualIndex).get("Total").asDouble()));

        holder.lit_unpaid.setText(Common.GenerateFormat(items.get(actualIndex).get("Owed").asDouble()));
        // Paid is derived as Total minus Owed; for example, Total 100 and Owed 30 show 70 paid.
        holder.lit_paid.setText(Common.GenerateFormat(items.get(actualIndex).get("Total").asDouble() - items.get(actualIndex).get("Owed").asDouble()));

        String s = items.get(actualIndex).get("OrderNumber").asText();

        // The avatar shows the first two characters of the order number, or the whole number when
        // it is shorter.
        if (s.length() > 1)
            s = s.substring(0, 2);
        holder.lit_avatar.setText(s);

        // Red or yellow marks an order that still owes money after its payment date; paid orders
        // and orders not yet due keep the plain circle.
        if (items.get(actualIndex).get("Owed").asDouble() > 0 && items.get(actualIndex).get("PaymentDate").asLong() < System.currentTimeMillis()) {
            long diff = System.currentTimeMillis() - items.get(actualIndex).get("PaymentDate").asLong();

            // DAYS.convert truncates, so 7 days 23 hours overdue counts as 7 and stays yellow,
            // while 8 full days turns red.
            if (TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) < 8) {
                rootView.findViewById(R.id.lit_avatar).setBackgroundResource(R.drawable.circle_yellow);
            } else {
                rootView.findViewById(R.id.lit_avatar).setBackgroundResource(R.drawable.circle_red);
            }
        } else {
            rootView.findViewById(R.id.lit_avatar).setBackgroundResource(R.drawable.circle);
        }
        return rootView;
    }

    // maps a visible position to the item index, skipping hidden items
    private int getActualIndex(int position) {
        // Each hidden index at or below the running position pushes it one further. Example:
        // hidden {1, 3} and position 2; index 1 gives 3, then index 3 gives 4, so visible row 2 is
        // item 4, after visible items 0 and 2.
        for (int i : mHiddenItems) {
            if (i <= position)
                ++position;
            else
                break;
        }
        return position;
    }

    public final void clearHiddenItems() {
        mHiddenItems.clear();
        notifyDataSetChanged();
    }
}
