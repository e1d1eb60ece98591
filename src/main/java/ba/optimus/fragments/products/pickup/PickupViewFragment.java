/*
 * Shows one saved pickup form in a full-screen dialog and prints it as a receipt on a paired
 * Bluetooth printer. onViewCreated finds the views and fills the printer spinner from the paired
 * devices, selecting the one stored in shared preferences. It then calls bindData, which loads the
 * form by _id, fills the header texts and hands the form's documents and products to bindPhotos
 * and bindProducts. The print button asks for Bluetooth to be turned on, connects to the selected
 * device, or prints at once when already connected; a connected state reported to mHandler also
 * calls print. onDismiss stops the Bluetooth service.
 */
package ba.optimus.fragments.products.pickup;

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
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ba.optimus.R;
import ba.optimus.data.DL_Forms;
import ba.optimus.fragments.documents.ImageFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.SpinnerAdapter;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.glide.data_fetcher;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Document;
import ba.optimus.models.Form;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;
import com.zj.btsdk.BluetoothService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Set;

public class PickupViewFragment extends BaseDialogFragment {

    /**
     * Row id of the form to show, read from the "_id" argument; while it stays 0, bindData loads
     * nothing.
     */
    public Long _id = 0L;
    public Fragment fragment = null;
    /**
     * Attachments of the loaded form; ImageAdapter reads this field on every call, so replacing
     * the list and calling bindPhotos refreshes the grid.
     */
    public ArrayList<Document> documents = new ArrayList<>();
    /**
     * Product lines of the form, each read as an object with product_name, note, value and
     * product_id; stays empty unless bindData finds a "products" node.
     */
    public ArrayNode products = JsonNodeFactory.instance.arrayNode();

    ViewPager viewPager;
    GridView grid_images;
    LinearLayout ll_products;
    TextView txb_note;
    TextView txb_reference;
    TextView txb_client;
    TextView txb_delivery_place;

    /**
     * Created in onViewCreated with mHandler, so connection state changes arrive as messages to
     * that handler.
     */
    BluetoothService mService = null;
    BluetoothDevice con_dev = null;
    private Spinner sp_bluetooth;
    private SpinnerAdapter adapter_bluetooth;
    String bluetooth_printer_1;

    /**
     * Two-digit day and month, four-digit year and 24-hour time, used only for the timestamp
     * printed on the receipt.
     */
    SimpleDateFormat dtf = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    public static PickupViewFragment newInstance() {
        return new PickupViewFragment();
    }

    public PickupViewFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.products_pickup_view, container, false);
    }

    /**
     * Stopping the service here keeps a printer connection opened from this dialog from staying
     * open after the dialog closes.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        if (mService != null) {
            mService.stop();
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {

            if (getArguments() != null) {
                _id = getArguments().getLong("_id", 0L);
            }
            ll_products = getView().findViewById(R.id.ll_products);
            txb_note = getView().findViewById(R.id.txb_note);
            txb_reference = getView().findViewById(R.id.txb_reference);
            txb_client = getView().findViewById(R.id.txb_client);
            txb_delivery_place = getView().findViewById(R.id.txb_delivery_place);

            viewPagerAdapter adt = new viewPagerAdapter();
            viewPager = (ViewPager) getView().findViewById(R.id.viewPager);
            // The pages are the pager's own child views from the layout (see viewPagerAdapter), so
            // they are all kept attached rather than created per page.
            viewPager.setOffscreenPageLimit(3);
            viewPager.setAdapter(adt);
            WormDotsIndicator dots_indicator = getView().findViewById(R.id.worm_dots_indicator);
            dots_indicator.setViewPager(viewPager);

            grid_images = getView().findViewById(R.id.gridImages);

            /** bluetooth*/
            mService = new BluetoothService(getActivity(), mHandler);
            sp_bluetooth = (Spinner) getView().findViewById(R.id.sp_bluetooth);

            /** bluetooth*/
            bluetooth_printer_1 = getActivity().getSharedPreferences("optimusprefs", Context.MODE_PRIVATE).getString("bluetooth_printer_1", "");
            Set<BluetoothDevice> pairedDevices = mService.getPairedDev();
            // Each spinner item gets its index as id, the device name as label and the MAC address
            // as code; that code is later used to find the device again and to save the choice.
            SpinnerItem[] bt_devices = new SpinnerItem[pairedDevices.size()];
            int i = 0;
            for (BluetoothDevice device : pairedDevices) {
                bt_devices[i] = new SpinnerItem(Long.valueOf(i), device.getName(), device.getAddress());
                i++;
            }
            adapter_bluetooth = new SpinnerAdapter(getActivity(), R.layout.list_item_spinner, bt_devices);
            sp_bluetooth.setAdapter(adapter_bluetooth);

            // The saved printer is selected by matching addresses; if it is no longer paired, no
            // match is found and the spinner keeps its default first item.
            if (!bluetooth_printer_1.equals("")) {

                for (int k = 0; k < bt_devices.length; k++) {
                    if (bt_devices[k].getCode().equals(bluetooth_printer_1)) {
                        sp_bluetooth.setSelection(k);
                        break;
                    }
                }
            }

            bindData();

            getView().findViewById(R.id.btnPrint).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Check that the device supports Bluetooth and that it's available and on
                        if (!mService.isAvailable()) {
                            Toast.makeText(getActivity(), "Bluetooth is not available", Toast.LENGTH_LONG).show();
                        } else {
                            if (!mService.isBTopen()) {
                                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(enableIntent, 2);
                            } else {
                                // 3: connected
                                if (mService.getState() != 3) {
                                    mService.cancelDiscovery();
                                    // With no paired devices the selected item is null, so this
                                    // line throws and the catch below only logs it.
                                    String mac = ((SpinnerItem) sp_bluetooth.getSelectedItem()).getCode();
                                    con_dev = mService.getDevByMac(mac);
                                    mService.connect(con_dev);
                                } else {
                                    print();
                                }
                            }
                        }
                    } catch (Exception ex) {
                        optimus.AddError("Dispatch.OrderFragment btnPrint", ex.getMessage(), ex);
                    }
                }
            });

            // Product values are shown in disabled fields (see bindProducts), so the soft keyboard
            // is kept hidden when the dialog opens.
            if (getDialog() != null) {
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }

        } catch (Exception ex) {
            optimus.AddError("PickupViewFragment onViewCreated", ex.getMessage(), ex);
        }
    }

    /**
     * Loads the form only when _id is positive; if no form is found, nothing is bound, while a
     * form without data still binds its documents and the default empty products.
     */
    public void bindData() {

        try {
            if (_id > 0L) {
                form = DL_Forms.GET(_id);
                if (form != null) {
                    documents = form.documents;
                    if (form.data != null) {
                        if (form.data.get("client_name") != null) {
                            txb_client.setText(form.data.get("client_name").asText(""));
                        }
                        if (form.data.get("delivery_place_name") != null) {
                            txb_delivery_place.setText(form.data.get("delivery_place_name").asText(""));
                        }
                        // Reference and note are only set when their text is non-empty, and then
                        // made visible; otherwise they keep the visibility the layout gives them.
                        if (form.data.get("reference") != null && !form.data.get("reference").asText().equals("")) {
                            if (!form.data.get("reference").equals("")) {
                                txb_reference.setVisibility(View.VISIBLE);
                            }
                            txb_reference.setText(form.data.get("reference").asText(""));
                        }
                        if (form.data.get("note") != null && !form.data.get("note").asText().equals("")) {
                            txb_note.setVisibility(View.VISIBLE);
                            txb_note.setText(form.data.get("note").asText(""));
                        }
                        if (form.data.get("products") != null) {
                            // The cast expects "products" to be a JSON array; any other node type
                            // throws, and the catch below logs it and skips binding photos and
                            // products.
                            products = (ArrayNode) form.data.get("products");
                        }
                    }
                    bindPhotos();
                    bindProducts();
                }
            }
        } catch (Exception ex) {
            optimus.AddError("PickupViewFragment bindData", ex.getMessage(), ex);
        }
    }

    /**
     * Rebuilds the list from scratch, adding an item row and a separator for each product. The
     * rows come from an add-item layout: the expiration field shows the taken quantity from
     * "value", read-only and tagged with the product id, and the quantity field and its label are
     * hidden.
     */
    public void bindProducts() {
        try {
            LayoutInflater vi = LayoutInflater.from(getActivity());
            ll_products.removeAllViews();
            for (JsonNode product : products) {
                View v = vi.inflate(R.layout.products_pickup_add_item, ll_products, false);
                String name = product.get("product_name").asText();
                ((TextView) v.findViewById(R.id.txb_product)).setText(name);
                ((TextView) v.findViewById(R.id.txb_product_note)).setText(product.get("note").asText());
                ((TextView) v.findViewById(R.id.lblExpiration)).setText(getString(R.string.FormLabelQuantityTaken));
                ((EditText) v.findViewById(R.id.txb_expiration_date)).setText(product.get("value").asText());
                v.findViewById(R.id.txb_expiration_date).setTag(product.get("product_id").asLong());
                v.findViewById(R.id.txb_expiration_date).setEnabled(false);
                v.findViewById(R.id.txb_quantity).setVisibility(View.GONE);
                v.findViewById(R.id.lblQuantity).setVisibility(View.GONE);

                // The product_image view shows the first two characters of the name as a text
                // placeholder, e.g. "Milk" gives "Mi"; names of zero or one character are shown
                // whole.
                if (name.length() > 1) {
                    name = name.substring(0, 2);
                }
                ((TextView) v.findViewById(R.id.product_image)).setText(name);
                // The whole JSON product node is kept as the row tag.
                v.setTag(product);
                ll_products.addView(v);
                ll_products.addView(vi.inflate(R.layout.horizontal_separator, ll_products, false));
            }
        } catch (Exception ex) {
            optimus.AddError("PickupViewFragment bindProducts", ex.getMessage(), ex);
        }
    }

    /**
     * Creates the grid adapter on the first call; later calls only notify it, since it reads the
     * documents field directly.
     */
    public void bindPhotos() {
        try {
            if (grid_images.getAdapter() == null) {
                grid_images.setAdapter(new ImageAdapter(getActivity()));
            } else {
                ((ImageAdapter) grid_images.getAdapter()).notifyDataSetChanged();
            }

        } catch (Exception ex) {
            optimus.AddError("PickupViewFragment bindPhotos", ex.getMessage(), ex);
        }
    }

    class viewPagerAdapter extends PagerAdapter {
        @Override
        public boolean isViewFromObject(View v, Object obj) {
            return v == obj;
        }

        @Override
        public Object instantiateItem(ViewGroup c, int pos) {
            // Returns the existing child at pos instead of adding a view to the container, so this
            // adapter never creates or removes pages and getCount follows the pager's child count.
            return viewPager.getChildAt(pos);
        }

        @Override
        public int getCount() {
            return viewPager.getChildCount();
        }
    }

    /**
     * Grid adapter over the documents field; getItem and getItemId both return just the position.
     */
    private class ImageAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater mInflater;

        public ImageAdapter(Context c) {
            context = c;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return documents.size();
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

            // A new view is inflated on every call and convertView is not reused.
            final View v = mInflater.inflate(R.layout.image_single, parent, false);
            final int POSITION = position;
            try {

                // Documents that carry image bytes are loaded locally by Glide, scaled to fit 240
                // by 240; otherwise the image is loaded from a URL built from the document's
                // DocumentID and ItemID.
                if (documents.get(POSITION).image != null && documents.get(POSITION).image.length > 0) {
                    RequestOptions options = new RequestOptions().override(240, 240);
                    Glide.with(context).load(documents.get(POSITION).image).apply(options.fitCenter()).into((ImageView) v.findViewById(R.id.img_view));
                } else {
                    data_fetcher.load_from_response(context, v.findViewById(R.id.img_view), optimus.URL_Image + "GET?param={\"id\":" + documents.get(position).DocumentID + ",\"item_id\":" + documents.get(position).ItemID + ",\"option_id\":0,\"h\":128,\"w\":0,\"transparent\":true}");
                }

                // The position is kept in the content description so the click listener can
                // recover which document was tapped.
                v.findViewById(R.id.img_view).setContentDescription(Integer.toString(position));

                v.findViewById(R.id.img_view).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = Integer.parseInt(view.getContentDescription().toString());
                        Bundle data = new Bundle();
                        data.putLong("_id", documents.get(position)._id);
                        // ImageFragment receives the document's local _id and its image bytes, or
                        // an empty array when the document has none.
                        data.putByteArray("image", (documents.get(position).image != null && documents.get(position).image.length > 0) ? documents.get(position).image : new byte[0]);
                        ImageFragment dialog = new ImageFragment();
                        dialog.setArguments(data);
                        dialog.show(getActivity().getSupportFragmentManager(), "imageFragment");
                    }
                });
            } catch (Exception ex) {
                optimus.AddError("PickupViewFragment getView", ex.getMessage(), ex);
            }
            return v;
        }
    }

    /**
     * The Handler that gets information back from the BluetoothService
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 1: // state changed
                        switch (msg.arg1) {
                            case 3: // connected
                                Toast.makeText(getActivity(), "Connect successful", Toast.LENGTH_SHORT).show();
                                print();
                                break;
                        }
                        break;
                    case 6: // unable to connect
                        Toast.makeText(getActivity(), "Unable to connect device", Toast.LENGTH_SHORT).show();
                        break;
                    case 5: // connection lost
                        Toast.makeText(getActivity(), "Device connection was lost", Toast.LENGTH_SHORT).show();
                        break;
                }
            } catch (Exception ex) {
                optimus.AddError("Dispatch.OrderFragment", ex.getMessage(), ex);
            }
        }

    };

    /**
     * Set by bindData; print reads form_id and data from it.
     */
    private Form form;

    /**
     * Sends the receipt as three-byte printer commands and lines of text encoded as Windows-1250.
     * The text runs: upper-cased account name, form number, current time, client and delivery
     * place, a dashed line, one line per product, a fixed confirmation text, the delivery place
     * again, a signature line and the user's full name. Then the selected printer address is
     * saved.
     */
    private void print() {
        try {
            byte[] cmd = new byte[3];
            cmd[0] = 0x1b;
            cmd[1] = 0x74;
            cmd[2] = 0x48;
            mService.write(cmd);
            cmd[0] = 0x1b;
            cmd[1] = 0x21;
            cmd[2] = 0x30;
            mService.write(cmd);
            mService.sendMessage(optimus.getUser_2().account_name.toUpperCase() + "\n", "Windows-1250");
            // From here on cmd keeps its first two bytes with a zero third byte, and every later
            // write sends those same three bytes again.
            cmd[2] = 0x0;
            mService.write(cmd);

            mService.sendMessage("PRIJEMNICA BR " + form.form_id, "Windows-1250");
            mService.sendMessage(dtf.format(Calendar.getInstance().getTimeInMillis()) + "\n", "Windows-1250");
            mService.sendMessage("PRIJEMNO MJESTO:", "Windows-1250");
            mService.sendMessage(form.data.get("client_name").asText(), "Windows-1250");
            mService.sendMessage(form.data.get("delivery_place_name").asText(), "Windows-1250");
            mService.write(cmd);
            mService.sendMessage("--------------------------------", "Windows-1250");

            for (JsonNode product : form.data.get("products")) {
                // Each product line is the value formatted by Common.GenerateFormat, then "X", two
                // spaces and the product name.
                mService.sendMessage(Common.GenerateFormat(product.get("value").asDouble()) + "X  " + product.get("product_name").asText(), "Windows-1250");
            }

            mService.sendMessage("--------------------------------\n", "Windows-1250");

            mService.sendMessage("Svojim potpisom potvrđujem da je", "Windows-1250");
            mService.sendMessage("preuzeta roba prema navedenoj", "Windows-1250");
            mService.sendMessage("specifikaciji prijemnice. \n", "Windows-1250");

            mService.sendMessage("OD: " + form.data.get("delivery_place_name").asText() + "\n", "Windows-1250");

            mService.sendMessage("________________________    M.P.\n", "Windows-1250");

            mService.sendMessage(getString(R.string.lblPrintSignature) + ": " + optimus.getUser_2().first_name + " " + optimus.getUser_2().last_name + "\n \n", "Windows-1250");

            mService.write(cmd);

            mService.sendMessage("optimus.business", "Windows-1250");
            mService.sendMessage("\n \n", "Windows-1250");

            // Reached only if nothing above threw, so the remembered printer changes only after a
            // print that got this far.
            SharedPreferences.Editor editor = getActivity().getSharedPreferences("optimusprefs", Context.MODE_PRIVATE).edit();
            editor.putString("bluetooth_printer_1", ((SpinnerItem) sp_bluetooth.getSelectedItem()).getCode());
            editor.apply();


        } catch (Exception ex) {
            optimus.AddError("ReportColdChainFragment print", ex.getMessage(), ex);
        }
    }
}
