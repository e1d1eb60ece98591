/*
 * Lists Bluetooth devices from a caller-supplied list in the shared event item layout, split into
 * paired and available sections. The paired set is read once from the default Bluetooth adapter in
 * the constructor. getCount and getItem read that list rather than ArrayAdapter's own storage,
 * which the constructor leaves empty. Tapping a row stops BluetoothService if it is running,
 * stores the chosen device in optimus.device and starts the service again.
 */
package ba.optimus.adapters;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;
import ba.optimus.services.BluetoothService;

import java.util.ArrayList;
import java.util.Set;

public class DeviceListAdapter extends ArrayAdapter<BluetoothDevice> {



private ArrayList<BluetoothDevice> items;
private Context mContext;
LayoutInflater mInflater;
/**
 * Bonded devices as seen at construction; devices paired later are not counted as paired until a
 * new adapter is built.
 */
private Set<BluetoothDevice> pairedDevices;

/**
 * Section label of the previous row, recomputed on each getView call from position - 1, so rows
 * can be rendered in any order.
 */
private String prev_header = "";

public DeviceListAdapter(Context context, int resource,
        ArrayList<BluetoothDevice> items, Fragment fragment, Boolean openDirect) {
        super(context, resource);
        this.items = items;
        // getDefaultAdapter returns null on hardware without Bluetooth, so construction needs a
        // Bluetooth adapter to be present.
        pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        mContext = context;
        mInflater = LayoutInflater.from(context);
        }


@Override
public int getCount() {
        return items.size();
		}

@Override
public BluetoothDevice getItem(int i) {
        // An index greater than the size returns the last device. Any exception from the list,
        // such as on an empty list, is logged and null is returned.
        try {
        if (i <= getCount())
        return items.get(i);
        else
        return items.get(getCount()-1);
        }catch (Exception ex){
        optimus.AddError("DeviceListAdapter getItem",ex.getMessage(),ex);
        }
        return null;
        }

@Override
public View getView(int position, View view, ViewGroup parent) {
        ListView mListView = (ListView) parent;
        ViewHolder holder;
        try{
            // A holder is built only for a newly inflated view; recycled views reuse the one
            // stored in their tag.
            if (view == null) {
                // This a new view we inflate the new layout
                view = mInflater.inflate(R.layout.partial_list_view_item_event, parent, false);
                holder = new ViewHolder();

                holder.lit_header = (TextView) view.findViewById(R.id.lit_header);
                holder.lit_avatar = (TextView) view.findViewById(R.id.lit_avatar);
                holder.lit_sub_text = (TextView) view.findViewById(R.id.lit_sub_text);
                holder.lit_sub_total = (TextView) view.findViewById(R.id.lit_sub_total);  //second text - normal
                holder.lit_sup_text = (TextView) view.findViewById(R.id.lit_sup_text);  //second text superscript
                holder.lit_sup_total = (TextView) view.findViewById(R.id.lit_sup_total);
                holder.lit_text = (TextView) view.findViewById(R.id.lit_text);  //first text
                holder.lit_total = (TextView) view.findViewById(R.id.lit_total);

                holder.img = (ImageView) view.findViewById(R.id.imgItem);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            String mName = getItem(position).getName();
            holder.lit_header.setVisibility(View.GONE);

            String val = "";
            // Membership uses BluetoothDevice equality, which compares hardware addresses.
            if (pairedDevices.contains(getItem(position))){
                val = mContext.getString(R.string.paired_devices);
            }else{
                val = mContext.getString(R.string.available_devices);
            }
            // prev_header holds the section of the previous row in list order. Position 0 always
            // shows its header.
            prev_header = "";
            if (position > 0) {
                prev_header = pairedDevices.contains(getItem(position - 1))
                        ? mContext.getString(R.string.paired_devices)
                        : mContext.getString(R.string.available_devices);
            }
            // For devices in order paired, paired, available, headers appear on rows 0 ("paired")
            // and 2 ("available").
            if (!val.equals(prev_header) || position == 0){   //prikazati zaglavlje ako se razlikuje od prethodnog
                holder.lit_header.setVisibility(View.VISIBLE);
                holder.lit_header.setText(val);

                prev_header = val;
            }

            // The position is stored so the click listener can find the device later through
            // getItem.
            holder.position = position;
            holder.lit_text.setText(mName);
            holder.lit_sup_text.setText(Html.fromHtml(getItem(position).getAddress()));

            String acron = mName;
            if (acron != null && acron.length() > 1) {
                acron = acron.substring(0, 2);
            }

            // Acronyms are upper-cased, so "printer" gives "PR". A device with a null name shows
            // an empty avatar.
            holder.lit_avatar.setText(acron != null ? acron.toUpperCase() : "");
            holder.lit_avatar.setBackgroundResource(R.drawable.pomfbj);

            // The listener is replaced on every bind, so a recycled view never keeps an earlier
            // one.
            view.setOnClickListener(null);
            view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
        try{
        ViewHolder mHolder = (ViewHolder) view.getTag();
        // The running service is stopped before the new device is stored and the service is
        // started again, so the restart comes after optimus.device is updated.
        if (Common.isServiceRunning(mContext, BluetoothService.class.getName())){
            getContext().stopService(new Intent(mContext, BluetoothService.class));
        }
        optimus.device = getItem(mHolder.position);
        getContext().startService(new Intent(mContext, BluetoothService.class));

        }catch (Exception ex){
        optimus.AddError("DeviceListAdapter setOnClickListener", ex.getMessage(), ex);
        }
        }
        });
            view.setTag(holder);
        } catch (Exception ex) {
        optimus.AddError("DeviceListAdapter getView", ex.getMessage(), ex);
        }
        return view;
        }




}
