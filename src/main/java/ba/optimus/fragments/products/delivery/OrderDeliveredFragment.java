/*
 * Shows the delivered items of one order in a full-screen dialog and prints a delivery note on a
 * paired Bluetooth printer. onViewCreated creates the Bluetooth service with mHandler, fills the
 * printer spinner with paired devices, preselects the address stored in "optimusprefs" and wires
 * the print button. A press on the print button prints at once when the service is already
 * connected. Otherwise it starts an asynchronous connect, and mHandler calls print() when the
 * connected state arrives. The caller must set node before the view is created, because bindData
 * and print read it. print() saves the chosen printer, and onDestroyView stops the service and
 * drops queued handler messages.
 */
package ba.optimus.fragments.products.delivery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.adapters.Products.delivery.OrderDeliveredAdapter;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.SpinnerAdapter;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zj.btsdk.BluetoothService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Set;

public class OrderDeliveredFragment extends BaseDialogFragment {
    ListView list;
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Order JSON set by the caller; bindData and print read "delivered"/"Items" from it, and print
     * also reads "OrderID", "ClientName", "DeliveryPlaceName" and "DeliveryPlaceAddress", plus
     * "Quantity", "UOM" and "ProductName" on each item.
     */
    public ObjectNode node = null;
    public Fragment fragment;
    OrderDeliveredAdapter mAdapter;
    BluetoothService mService = null;
    BluetoothDevice con_dev = null;
    /**
     * Formats the print time as day.month.year followed by 24-hour hour:minute.
     */
    SimpleDateFormat dtf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    private Spinner sp_bluetooth;
    private SpinnerAdapter adapter_bluetooth;
    /**
     * MAC address of the last printer used, read from preferences; empty string when none has been
     * saved yet.
     */
    String bluetooth_printer_1;

    public OrderDeliveredFragment() {

    }

    public static OrderDeliveredFragment newInstance() {
        return new OrderDeliveredFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.Theme_Optimus_DialogFragment_FullScreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dispatch_order, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // The service gets mHandler, so connection state changes come back to this fragment's
            // handler and can trigger print().
            mService = new BluetoothService(getActivity(), mHandler);

            sp_bluetooth = getView().findViewById(R.id.sp_bluetooth);
            bluetooth_printer_1 = getActivity().getSharedPreferences("optimusprefs", Context.MODE_PRIVATE).getString("bluetooth_printer_1", "");
            Set<BluetoothDevice> pairedDevices = mService.getPairedDev();
            // The array is sized exactly to the paired set, and count serves both as array index
            // and as item id, so an item's id equals its spinner position.
            SpinnerItem[] dataItems = new SpinnerItem[pairedDevices.size()];

            int count = 0;
            for (BluetoothDevice device : pairedDevices) {
                // The device name is the shown text and the address is the code; the code is what
                // gets compared on preselect and saved after printing.
                dataItems[count] = new SpinnerItem((long) count, device.getName(), device.getAddress());
                count++;
            }

            adapter_bluetooth = new SpinnerAdapter(getActivity(), R.layout.spinner_simple_item, dataItems);
            sp_bluetooth.setAdapter(adapter_bluetooth);

            // Preselect the previously used printer
            if (!bluetooth_printer_1.equals("")) {
                // Linear scan that stops at the first address match; if the stored printer is no
                // longer paired, no selection call is made and the spinner keeps its default.
                for (int i = 0; i < dataItems.length; i++) {
                    SpinnerItem item = dataItems[i];
                    if (item.getCode().equals(bluetooth_printer_1)) {
                        sp_bluetooth.setSelection(i);
                        break;
                    }
                }
            }

            // The layout is the same one OrderFragment inflates; the printer row and the print
            // button are made visible only here.
            getView().findViewById(R.id.ll_printer).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_print).setVisibility(View.VISIBLE);

            getView().findViewById(R.id.btn_print).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // Checks run in order: adapter available, Bluetooth switched on, then
                        // connection state.
                        if (!mService.isAvailable()) {
                            Toast.makeText(getActivity(), "Bluetooth is not available",
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (!mService.isBTopen()) {
                            Intent enableIntent = new Intent(
                                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            // The click ends after launching the enable request, so printing
                            // starts only on a later press once Bluetooth is on.
                            startActivityForResult(enableIntent, 2);

                            return;
                        }
                        // 3 = connected
                        if (mService.getState() != 3) {
                            // Discovery is cancelled before connecting; connect is asynchronous,
                            // and print() then runs from mHandler. With no paired devices the
                            // selected item is null, and the resulting exception is caught and
                            // logged below.
                            mService.cancelDiscovery();
                            String address = ((SpinnerItem) sp_bluetooth.getSelectedItem()).getCode();
                            con_dev = mService.getDevByMac(address);
                            mService.connect(con_dev);
                        } else {
                            print();
                        }

                    } catch (Exception ex) {
                        optimus.AddError("Dispatch.OrderFragment btnPrint", ex.getMessage(), ex);
                    }
                }
            });

            swipeRefreshLayout = view.findViewById(R.id.activity_main_swipe_refresh_layout);
            swipeRefreshLayout.setEnabled(false);
            list = view.findViewById(R.id.list);

            bindData();
        } catch (Exception ex) {
            optimus.AddError("Dispatch.OrderFragment", ex.getMessage(), ex);
        }
    }

    @Override
    public void onDestroyView() {
        // Stopping the service releases the printer connection; nulling the field lets the null
        // check skip a second stop.
        if (mService != null) {
            mService.stop();
            mService = null;
        }
        // Drops queued messages so a late connected-state message cannot call print() after the
        // view is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    private void bindData() {
        try {
            // Without a "delivered" entry no adapter is set and the list stays empty.
            if (node != null && node.get("delivered") != null) {
                mAdapter = new OrderDeliveredAdapter(getActivity(), node.get("delivered").get("Items"), this);
                list.setAdapter(mAdapter);
            }
        } catch (Exception ex) {
            optimus.AddError("OrderFragment getData", ex.getMessage(), ex);
        }
    }


    /**
     * Handles connection state messages from the Bluetooth service
     */
    private final Handler mHandler = new Handler() {
        // Under a state change only arg1 3 acts; it shows a toast and then prints. Other states
        // and other message codes are ignored.
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 5:    // connection lost
                        Toast.makeText(getActivity(), "Device connection was lost",
                                Toast.LENGTH_SHORT).show();
                        break;
                    case 6:     // unable to connect
                        Toast.makeText(getActivity(), "Unable to connect device",
                                Toast.LENGTH_SHORT).show();
                        break;
                    case 1:     // state changed
                        switch (msg.arg1) {
                            case 3:  // connected
                                Toast.makeText(getActivity(), "Connect successful",
                                        Toast.LENGTH_SHORT).show();
                                print();
                                break;
                        }
                        break;
                }
            } catch (Exception ex) {
                optimus.AddError("Dispatch.OrderFragment", ex.getMessage(), ex);
            }
        }
    };

    /**
     * Sends the printer a fixed sequence in order: the cc command first, then text blocks whose
     * size is switched by resending the reused cmd buffer with a different third byte.
     */
    private void print() {
        try {
            byte[] cc = new byte[3];
            cc[0] = 0x1B;
            cc[1] = 0x74;
            cc[2] = 0x48;
            mService.write(cc);

            //print large text
            byte[] cmd = new byte[3];
            cmd[0] = 0x1B;
            cmd[1] = 0x21;
            // A new byte array starts at zero, so the OR leaves the third byte at exactly 0x30.
            cmd[2] |= 0x30;
            mService.write(cmd);
            // Every text line goes through sendMessage together with the name of the encoding to
            // use.
            mService.sendMessage(optimus.getUser_2().account_name.toUpperCase() + "\n", "Windows-1250");
            //print normal text
            cmd[2] = 0;
            mService.write(cmd);
            mService.sendMessage("OTPREMNICA BR " + node.get("OrderID").asText(), "Windows-1250");
            mService.sendMessage(dtf.format(Calendar.getInstance().getTimeInMillis()) + "\n", "Windows-1250");
            mService.sendMessage("OTPREMNO MJESTO:", "Windows-1250");
            mService.sendMessage(node.get("ClientName").asText(), "Windows-1250");
            mService.sendMessage(node.get("DeliveryPlaceName").asText(), "Windows-1250");
            mService.sendMessage(node.get("DeliveryPlaceAddress").asText() + "\n", "Windows-1250");

            //print normal text
            mService.write(cmd);
            mService.sendMessage("--------------------------------", "Windows-1250");

            // One line per item: the formatted quantity followed by "X ", the UOM and the product
            // name, with no separator between UOM and name.
            for (JsonNode product : node.get("delivered").get("Items")) {
                mService.sendMessage(Common.GenerateFormat(product.get("Quantity").asDouble()) + "X " + product.get("UOM").asText() + product.get("ProductName").asText(), "Windows-1250");
            }

            mService.sendMessage("--------------------------------\n", "Windows-1250");

            mService.sendMessage("Svojim potpisom potvr\u0111ujem da je", "Windows-1250");
            mService.sendMessage("otpremljena roba u ispravnom", "Windows - 1250");
            mService.sendMessage("stanju i prema navedenoj", "Windows-1250");
            mService.sendMessage("specifikaciji otpremnice. \n", "Windows - 1250");
            mService.sendMessage("ZA: " + node.get("DeliveryPlaceName").asText() + "\n", "Windows-1250");

            mService.sendMessage("________________________    M.P.\n", "Windows-1250");

            // The issued-by line uses the localized label followed by the current user's first and
            // last name.
            mService.sendMessage(getString(R.string.print_issued_by) + ": " + optimus.getUser_2().first_name + " " + optimus.getUser_2().last_name + "\n \n", "Windows-1250");

            //return back to normal text
            cmd[2] &= 0x00;
            mService.write(cmd);

            //FOOTER
            mService.sendMessage("vendor.example", "Windows-1250");
            mService.sendMessage("\n \n", "Windows-1250");

            // Remember the selected printer
            SharedPreferences.Editor prefs = getActivity().getSharedPreferences("optimusprefs", Context.MODE_PRIVATE).edit();
            prefs.putString("bluetooth_printer_1", ((SpinnerItem) sp_bluetooth.getSelectedItem()).getCode());
            prefs.apply();
        } catch (Exception ex) {
            optimus.AddError("ReportColdChainFragment print", ex.getMessage(), ex);
        }
    }

}
