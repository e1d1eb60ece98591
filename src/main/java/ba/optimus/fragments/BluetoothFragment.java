/*
 * Shows a dialog for picking a paired Bluetooth printer and, once connected, prints an order on
 * it. onViewCreated fills a searchable spinner with the paired devices and preselects the one
 * saved in preferences. The print button connects to the chosen device. The connection result
 * comes back asynchronously through mHandler, which calls print_order only when OptionID is 6.
 * print_order reads the order given by ItemID, builds plain-text header, item table, total and
 * signature blocks, writes them as CP852 bytes, then dismisses the dialog and stops the service;
 * dismissing the dialog any other way also stops the service.
 */
package ba.optimus.fragments;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import ba.optimus.R;
import ba.optimus.activities.peripherals.BlueToothDeviceListActivity;
import ba.optimus.data.DL_Orders;
import ba.optimus.data.DL_Products;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.BixolonPrinter;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.PrinterCommands;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.optimus;
import ba.optimus.helpers.spinners.SearchableSpinner;
import ba.optimus.helpers.spinners.SearchableSpinnerAdapter;
import ba.optimus.models.Order;
import ba.optimus.models.OrderItem;
import ba.optimus.models.Product;

import com.fasterxml.jackson.databind.JsonNode;
import com.zj.btsdk.BluetoothService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class BluetoothFragment extends BaseDialogFragment {
    /**
     * Request code for starting a device-list activity; onActivityResult connects to the address
     * that activity returns.
     */
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;

    // Message and state codes sent by the Bluetooth service handler
    private static final int MESSAGE_STATE_CHANGE = 1;
    /**
     * Only state change, connection lost and unable to connect are handled; any other message code
     * falls through the switch unchanged.
     */
    private static final int MESSAGE_CONNECTION_LOST = 5;
    private static final int MESSAGE_UNABLE_CONNECT = 6;
    /**
     * Compared both with the service's current state before connecting and with arg1 of a
     * state-change message.
     */
    private static final int STATE_CONNECTED = 3;

    SearchableSpinnerAdapter adapter;
    /**
     * Spinner of paired devices; each item keeps the device MAC address as its code, which is
     * later used to look up the device.
     */
    SearchableSpinner sp;


    /**
     * Created in onViewCreated with mHandler, so every connection event is delivered to that
     * handler; it is null before then, hence the check in onDismiss.
     */
    BluetoothService mService = null;
    BluetoothDevice con_dev = null;

    public BluetoothFragment()
    {
        new ArrayList<>();
    }

    /**
     * Set by the caller before showing the dialog; when it is not 6, a successful connection only
     * shows a toast and nothing is printed.
     */
    public int OptionID = 0;
    /**
     * Key of the order to print, resolved through DL_Orders.GET_id before the order is loaded.
     */
    public long ItemID = 0;

    /**
     * Used for the order, delivery and payment dates; for example, half past two in the afternoon
     * on 5 March 2024 prints as 05.03.2024 14:30.
     */
    SimpleDateFormat dtf=new SimpleDateFormat("dd.MM.yyyy HH:mm");

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_bluetooth_print, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {

            // The saved printer MAC defaults to an empty string, which skips the preselection loop
            // below.
            String bluetooth_printer_mac = getActivity().getSharedPreferences("optimusprefs", Context.MODE_PRIVATE).getString("bluetooth_printer_1", "");
            mService = new BluetoothService(getActivity(), mHandler);

            sp = (SearchableSpinner) getView().findViewById(R.id.spDevices);
            Set<BluetoothDevice> pairedDevices = mService.getPairedDev();

            ArrayList<SpinnerItem> spi = new ArrayList<>();
            int i = 0;
            // Ids run 0, 1, 2… in the set's iteration order, and list positions match spinner
            // positions, so the index found below can be passed straight to setSelection.
            for (BluetoothDevice bt : pairedDevices) {
                spi.add(new SpinnerItem((long) i, bt.getName().toUpperCase(), bt.getAddress()));
                i++;
            }

            adapter = new SearchableSpinnerAdapter(getActivity(), spi);
            sp.setAdapter(adapter);

            if (!bluetooth_printer_mac.equals("")) {
                for (int t = 0; t < spi.size(); t++) {
                    // Selects the first device whose MAC equals the saved one; if none matches,
                    // the spinner keeps its default selection.
                    if (spi.get(t).getCode().equals(bluetooth_printer_mac)) {
                        sp.setSelection(t);
                        break;
                    }
                }
            }

            new BixolonPrinter(getContext());


            View mainView = getView();

            mainView.findViewById(R.id.btnPrint).setOnClickListener( new View.OnClickListener() {
                public void onClick(View v) {
                    try {


                        // Checks run in order: no adapter stops with a toast, Bluetooth switched
                        // off asks the system to enable it, and only then is a connection
                        // attempted. After enabling, the user must press the button again.
                        if (!mService.isAvailable()) {
                            Toast.makeText(getActivity(), "Bluetooth is not available", Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (!mService.isBTopen()) {
                            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                            return;
                        }
                        // An existing connection makes the press do nothing, so printing starts
                        // only from the state-change message after a new connect.
                        if (mService.getState() == STATE_CONNECTED) {
                            return;
                        } else {
                            // Discovery is stopped before connecting because an active scan can
                            // slow down or disrupt a connection attempt.
                            mService.cancelDiscovery();

                            SpinnerItem printer=(SpinnerItem)sp.getSelectedItem();
                            String sPrinter=printer.getCode();
                            // The device is resolved from the selected item's MAC; an empty
                            // spinner makes getSelectedItem return null, and the resulting
                            // exception is logged by the catch below.
                            con_dev=mService.getDevByMac(sPrinter);
                            mService.connect(con_dev);
                        }






                    } catch (Exception ex) {
                        optimus.AddError("BluetoothFragment btnPrint", ex.getMessage(), ex);


                    }
                }

            });
        }
        catch (Exception ex)
        {
            optimus.AddError("BluetoothFragment onViewCreated", ex.getMessage(), ex);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)  {
        super.onDismiss(dialog);
        if (mService != null)
            mService.stop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            switch (requestCode) {
                // Both request codes only act on RESULT_OK; a cancelled enable request or device
                // pick is ignored silently.
                case REQUEST_CONNECT_DEVICE:
                    if (resultCode == Activity.RESULT_OK) {
                        String address = data.getExtras().getString(
                                BlueToothDeviceListActivity.EXTRA_DEVICE_ADDRESS);

                        BluetoothDevice device = mService.getDevByMac(address);
                        con_dev = device;
                        mService.connect(device);
                    }
                    break;
                case REQUEST_ENABLE_BT:
                    if (resultCode == Activity.RESULT_OK) {
                        Toast.makeText(getActivity(), "Bluetooth open successful", Toast.LENGTH_LONG).show();
                    }
                    break;
                default:
                    break;
            }
        }
        catch (Exception ex)
        {
            optimus.AddError("BluetoothFragment onActivityResult", ex.getMessage(), ex);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();

        // Stretches the dialog to the full screen width each time it resumes so the wide printout
        // preview layout fits; height follows the content.
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        window.setAttributes(windowParams);
    }



    /**
     * Runs on the main thread, so the toasts and the dialog dismissal inside print_order are safe
     * to call from here.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case MESSAGE_STATE_CHANGE:
                        if (msg.arg1 == STATE_CONNECTED) {
                            Toast.makeText(getActivity(), "Connect successful",
                                    Toast.LENGTH_SHORT).show();

                            // Printing starts only after the link is up, which is why it is
                            // triggered here rather than from the button.
                            if(OptionID==6)
                                print_order();
                        }
                        break;
                    case MESSAGE_CONNECTION_LOST:
                        Toast.makeText(getActivity(), "Device connection was lost",
                                Toast.LENGTH_SHORT).show();
                        break;
                    case MESSAGE_UNABLE_CONNECT:
                        Toast.makeText(getActivity(), "Unable to connect device",
                                Toast.LENGTH_SHORT).show();
                        break;
                }
            }
            catch (Exception ex)
            {
                optimus.AddError("BluetoothFragment mHandler", ex.getMessage(), ex);
            }
        }
    };

    private void print_order() {

        try
        {
            mService.write(PrinterCommands.FONT_SIZE_SMALL);


            // Each failure in loading, parsing or formatting is caught at the end, which stops the
            // service without dismissing the dialog.
            Order order = DL_Orders.GET(DL_Orders.GET_id(ItemID));

            JsonNode orderRelations= optimus.mapperTemp.readTree(order.Relations);
            SharedPreferences sp = this.getContext().getSharedPreferences("optimusprefs", Context.MODE_PRIVATE);

            JsonNode account = optimus.mapperTemp.createObjectNode();
            // Searches the accounts JSON array stored in preferences for the logged-in user's
            // account_id. If nothing matches, account stays an empty object, has() returns false
            // and the address, city, phone and fax cells print as empty strings.
            Iterator<JsonNode> iterator_accounts = optimus.mapperTemp.readTree(sp.getString("accounts", "[]")).iterator();
            while (iterator_accounts.hasNext()) {
                JsonNode tempAccount = iterator_accounts.next();
                if (tempAccount.get("account_id").asInt() == optimus.getUser_2().account_id) {
                    account = tempAccount;
                    break;
                }
            }


            mService.write(PrinterCommands.PRINT_LEFT);

            String Header="";
            Header= optimus.getUser_2().account_name.toUpperCase() +
                    "\n----------------------------------------------------------------------------------------------\n";

            // %1$-50s pads the left text to 50 columns and %2$5s right-aligns the second in at
            // least 5. Longer values are not cut, so a long address pushes the right column
            // further out.
            Header+=String.format("%1$-50s %2$5s \n",
                    "uprava, uvoz, prodaja",
                    "OIB: 12345678901"
            );
            Header+=String.format("%1$-50s %2$5s \n",
                    account.has("account_address")? account.get("account_address").asText():"",
                    "IBAN: HR1200000000000000001"
            );

            Header+=String.format("%1$-56s %2$6s \n",
                    account.has("account_city")? account.get("account_city").asText():"",
                    "HR1200000000000000002"
            );

            Header+=String.format("%1$-56s %2$6s \n",
                    account.has("account_telephone")? account.get("account_telephone").asText():"",
                    "HR1200000000000000002"
            );

            Header+=String.format("%1$-56s %2$6s \n",
                    account.has("account_fax")? account.get("account_fax").asText():"",
                    "HR1200000000000000003"
            );

            // Title line with the order number, followed by the client's name, address and city
            // each on its own line.
            Header+="\n"+ (getString(R.string.w_order) +": " + order.OrderID + "\n \n");

            Header+=order.client.Name+" \n";
            Header+=order.client.Address+" \n";
            Header+=order.client.City+" \n";

            Header+="-----------------------------------------------------------------------------------------------\n";

            Header+=String.format("%1$-50s %2$5s \n",
                    getString(R.string.w_date) +": "+ dtf.format(order.OrderDate),
                    getString(R.string.w_salesman) +": "+ optimus.getUser_2().first_name+" "+optimus.getUser_2().last_name
            );

            Header+=String.format("%1$-50s %2$5s \n",
                    getString(R.string.w_delivery_date) +": "+ dtf.format(order.DeliveryDate),
                    getString(R.string.w_paymentmethod) +": "+ order.PaymentMethodName
            );

            // OrderType is optional in the order's Relations JSON and prints as an empty value
            // when absent.
            Header+=String.format("%1$-50s %2$5s \n",
                    getString(R.string.w_ordertype) +": "+ (orderRelations.has("OrderType") ? orderRelations.get("OrderType").asText() :""),
                    getString(R.string.w_paymentdate) +": "+ dtf.format(order.PaymentDate)
            );
            Header+=String.format("%1$-50s %2$5s \n",
                    getString(R.string.w_transport) +": "+ optimus.getUser_2().account_name+" organizira prijevoz",
                    ""
            );

            mService.write(PrinterCommands.PRINT_LEFT);
            // Encodes the text in the CP852 single-byte Central European code page, so letters
            // such as č and ž become one byte each.
            mService.write(Header.getBytes("CP852"));





            String OrderDetails="-----------------------------------------------------------------------------------------------\n";
            // Ten columns with widths 3, 25, 13, 10, 8, 8 and four of 10. Each item row below uses
            // the same pattern so values sit under their headings.
            OrderDetails+=String.format("%1$-3s %2$-25s %3$13s %4$10s %5$8s %6$8s %7$10s %8$10s %9$10s %10$10s \n",
                    "Rbr",
                    getString(R.string.w_product),
                    getString(R.string.w_barcode),
                    getString(R.string.w_code),
                    getString(R.string.w_quantity),
                    getString(R.string.w_price),
                    getString(R.string.w_discount),
                    getString(R.string.w_tax),
                    getString(R.string.w_price_wo_tax),
                    getString(R.string.w_total)

            );
            OrderDetails+="-----------------------------------------------------------------------------------------------\n";


            // Running row number printed in the first column, starting at 1.
            int rbr_proizvoda = 1;
            for (OrderItem stavka : order.items) {

                // Each line item is joined with its product by ProductID to get the name, barcode
                // and code.
                Product product = DL_Products.Get(stavka.ProductID);

                String ProductName=product.Name;


                // Names longer than 25 characters are cut to their first 24; for example, a
                // 30-character name keeps 24 and is then padded to 25.
                if(product.Name.length()>25)
                    ProductName=product.Name.substring(0,24);

                OrderDetails+=String.format(Locale.US,"%1$-3s %2$-25s %3$13s %4$10s %5$8s %6$8s %7$10s %8$10s %9$10s %10$10s \n",
                        rbr_proizvoda,
                        ProductName,
                        product.Barcode,
                        product.Code,

                        stavka.Quantity,
                        Common.GenerateFormatWithDigits(stavka.Price_WS).toString(),
                        Common.GenerateFormatWithDigits(stavka.DiscountPercentage),
                        Common.GenerateFormatWithDigits(stavka.TaxTotal),
                        Common.GenerateFormatWithDigits(stavka.Total),
                        Common.GenerateFormatWithDigits(stavka.GrandTotal)



                        );

                rbr_proizvoda++;

            }
            OrderDetails+=("-----------------------------------------------------------------------------------------------\n");


            // The item table and the total that follows are sent with right alignment; alignment
            // switches back to left before the footer.
            mService.write(PrinterCommands.PRINT_RIGHT);
            mService.write(OrderDetails.getBytes("CP852"));

            // %,.2f with Locale.US groups thousands with commas and rounds to two decimals, so a
            // total of 12345.678 prints as 12,345.68.
            String TotalRow=getString(R.string.w_price_wo_tax)+
                    ": "+ String.format(Locale.US,"%,.2f",order.Total);
            mService.write(TotalRow.getBytes("CP852"));
            mService.write(PrinterCommands.PRINT_LEFT);

            // Only newlines and spaces are written here, so the platform default charset gives the
            // same bytes as CP852.
            mService.write(("\n \n").getBytes());
            mService.write(("Dokument je pisan na računaru i punovažen je bez pečata firme.\n").getBytes("CP852"));
            mService.write(("Za reklamacije po računu obratite se pismenim putem u roku od 8 dana na gore navedenu adresu. \n").getBytes("CP852"));
            mService.write(("\n \n").getBytes());

            String signRow;
            // Two signature columns, for the salesman who delivered and the receiving party, each
            // followed by a blank line, then a pair of underscore lines to sign on.
            signRow = String.format("%1$-50s %2$5s \n \n",
                    "Isporučio: " + optimus.getUser_2().first_name+" "+optimus.getUser_2().last_name,
                    "Primio: "
            );

            signRow += String.format("%1$-50s %2$5s \n \n",
                    "Potpis: ",
                    "Pečat i potpis: "
            );
            signRow += String.format("%1$-50s %2$5s \n",
                    "__________________________ ",
                    "__________________________"
            );
            mService.write(signRow.getBytes("CP852"));





            // Dismissing triggers onDismiss, which stops the service as well; the explicit stop
            // also closes the link when dismissal is delayed.
            this.dismiss();
            mService.stop();
        }
        catch (Exception ex)
        {
            // Failures are logged and the connection stops. Anything already written to the printer stays printed.
            optimus.AddError("BluetoothFragment print_order", ex.getMessage(), ex);
            mService.stop();
        }
    }
}
