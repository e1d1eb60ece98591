/*
 * Shows a temperature report for one host and sensor over a chosen time range, and prints its
 * totals to a paired Bluetooth receipt printer. onViewCreated fills the date and time fields and
 * the sensor, host and Bluetooth spinners, then wires the click handlers. Each date or time field
 * keeps its chosen instant as epoch milliseconds in its content description, which process() and
 * print() later parse and combine. process() posts the range and selections on an IO thread, then
 * fills the totals and list on the main thread and makes the print button visible. Printing first
 * makes sure Bluetooth is on and a connection exists; when mHandler sees the connection come up,
 * it calls print(), which reads the totals back from the views.
 */
package ba.optimus.fragments.reports;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ba.optimus.R;
import ba.optimus.activities.peripherals.BlueToothDeviceListActivity;
import ba.optimus.adapters.ReportTemperatureAdapter;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.SpinnerAdapter;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.zj.btsdk.BluetoothService;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class ReportTemperatureFragment extends BaseFragment {
    ListView list;
    /**
     * Each of these shows a formatted value, while its content description holds the same instant
     * as epoch milliseconds in decimal text. Every reader parses that text, so both must be set
     * together.
     */
    private EditText lit_start_date, lit_start_time, lit_end_date, lit_end_time;

    /**
     * calendar is scratch state shared by the four picker listeners, and each listener reloads it
     * from a field before use. c1 and c2 are used only by print() to rebuild the range.
     */
    Calendar calendar = Calendar.getInstance(), c1 = Calendar.getInstance(), c2 = Calendar.getInstance();
    /**
     * df and tf format the date and time fields; dtf formats the full timestamps on the printout.
     */
    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy"), dtf = new SimpleDateFormat("dd.MM.yyyy HH:mm"), tf = new SimpleDateFormat("HH:mm");
    private SpinnerAdapter adapter_sensors;
    private Spinner sp_sensors, sp_hosts;
    private SpinnerAdapter adapter_hosts;
    /**
     * Created in onViewCreated with mHandler, which receives its connection events, and stopped in
     * onDestroyView.
     */
    BluetoothService mService = null;
    /**
     * Device last passed to connect(), looked up from a MAC address.
     */
    BluetoothDevice con_dev = null;
    private Spinner sp_bluetooth;
    private SpinnerAdapter adapter_bluetooth;
    /**
     * Its state is sent as the list flag of the report request.
     */
    private CheckBox chk_list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates without attaching to the container; all other setup waits for onViewCreated,
        // which needs this view.
        return inflater.inflate(R.layout.fragment_report_temperature, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // The service must exist before the Bluetooth spinner is built, because the
            // paired-device list comes from it.
            mService = new BluetoothService(getActivity(), mHandler);
            SharedPreferences prefs = getActivity().getSharedPreferences("optimusprefs", Context.MODE_PRIVATE);
            // MAC address of the printer used last, saved by print(). When it is empty, the
            // preselection below is skipped.
            String bluetooth_printer_1 = prefs.getString("bluetooth_printer_1", "");

            list = (ListView) getView().findViewById(R.id.list);

            lit_start_date = (EditText) getView().findViewById(R.id.lit_start_date);
            lit_start_time = (EditText) getView().findViewById(R.id.lit_start_time);
            lit_end_date = (EditText) getView().findViewById(R.id.lit_end_date);
            lit_end_time = (EditText) getView().findViewById(R.id.lit_end_time);
            sp_sensors = (Spinner) getView().findViewById(R.id.sp_sensors);
            sp_hosts = (Spinner) getView().findViewById(R.id.sp_hosts);
            sp_bluetooth = (Spinner) getView().findViewById(R.id.sp_bluetooth);
            chk_list = (CheckBox) getView().findViewById(R.id.chk_list);

            // End defaults to the current moment. Both end fields store the same millis, and
            // process() takes only the date part of one and the hour, minute and second of the
            // other.
            lit_end_date.setText(df.format(new Date(calendar.getTimeInMillis())));
            lit_end_date.setContentDescription("" + calendar.getTimeInMillis());
            lit_end_time.setText(tf.format(new Date(calendar.getTimeInMillis())));
            lit_end_time.setContentDescription("" + calendar.getTimeInMillis());
            // Moving the same calendar back to midnight gives the default start, so the default
            // range runs from 00:00:00 today to now.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            lit_start_date.setText(df.format(new Date(calendar.getTimeInMillis())));
            lit_start_date.setContentDescription("" + calendar.getTimeInMillis());
            lit_start_time.setText(tf.format(new Date(calendar.getTimeInMillis())));
            lit_start_time.setContentDescription("" + calendar.getTimeInMillis());

            // These views are hidden here, and none of them is filled by this fragment.
            getView().findViewById(R.id.txt_summation).setVisibility(View.GONE);
            getView().findViewById(R.id.txt_start).setVisibility(View.GONE);
            getView().findViewById(R.id.lit_value).setVisibility(View.GONE);

            lit_start_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker opens on the date currently stored in the field.
                    calendar.setTimeInMillis(Long.parseLong(v.getContentDescription().toString()));
                    DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                            // The chosen day is stored at 00:00:00; the time of day comes from the
                            // start-time field when the range is built.
                            calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                            lit_start_date.setContentDescription("" + calendar.getTimeInMillis());
                            lit_start_date.setText(df.format(calendar.getTimeInMillis()));
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    datePickerDialog.show(getFragmentManager(), "");
                }
            });

            lit_end_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    calendar.setTimeInMillis(Long.parseLong(v.getContentDescription().toString()));
                    // When the stored value is zero, the picker opens on today instead of the
                    // epoch.
                    if (Long.parseLong(v.getContentDescription().toString()) == 0)
                        calendar.setTimeInMillis(System.currentTimeMillis());
                    DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                            // As with the start date, the end day is stored at midnight and its
                            // time comes from the end-time field.
                            calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                            lit_end_date.setContentDescription("" + calendar.getTimeInMillis());
                            lit_end_date.setText(df.format(calendar.getTimeInMillis()));
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    datePickerDialog.show(getFragmentManager(), "");
                }
            });
            lit_start_time.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker opens on the hour and minute stored in the field.
                    calendar.setTimeInMillis(Long.parseLong(v.getContentDescription().toString()));
                    TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                            // The result is pinned to the start date's day with seconds zeroed.
                            // Only its hour and minute are used later, since process() and print()
                            // take the day from the date field.
                            calendar.setTimeInMillis(Long.parseLong(lit_start_date.getContentDescription().toString()));
                            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            calendar.set(Calendar.MINUTE, minute);
                            calendar.set(Calendar.SECOND, 0);
                            lit_start_time.setText(tf.format(calendar.getTimeInMillis()));
                            lit_start_time.setContentDescription("" + calendar.getTimeInMillis());
                        }
                    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                    timePickerDialog.show(getFragmentManager(), "");
                }
            });

            lit_end_time.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    calendar.setTimeInMillis(Long.parseLong(v.getContentDescription().toString()));
                    // As with the end date, a stored zero opens the picker on the current time.
                    if (Long.parseLong(v.getContentDescription().toString()) == 0)
                        calendar.setTimeInMillis(System.currentTimeMillis());
                    TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                            // The day here comes from the start-date field, but only the hour and
                            // minute are read later; process() and print() take the end day from
                            // lit_end_date.
                            calendar.setTimeInMillis(Long.parseLong(lit_start_date.getContentDescription().toString()));
                            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            calendar.set(Calendar.MINUTE, minute);
                            calendar.set(Calendar.SECOND, 0);
                            lit_end_time.setText(tf.format(calendar.getTimeInMillis()));
                            lit_end_time.setContentDescription("" + calendar.getTimeInMillis());
                        }
                    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                    timePickerDialog.show(getFragmentManager(), "");
                }
            });

            // Fixed sensor choices; the id of the selected item (1 to 3) is sent as Sensor.
            SpinnerItem[] sensors = new SpinnerItem[]{
                    new SpinnerItem(1l, "Sensor 1"),
                    new SpinnerItem(2l, "Sensor 2"),
                    new SpinnerItem(3l, "Sensor 3")
            };

            adapter_sensors = new ba.optimus.helpers.SpinnerAdapter(getActivity(), R.layout.simple_spinner_item_small_left_padding, sensors);
            sp_sensors.setAdapter(adapter_sensors);

            // Spinner entries follow the set's iteration order: the id is the position, the name
            // is shown, and the code holds the MAC address used to connect.
            Set<BluetoothDevice> pairedDevices = mService.getPairedDev();
            SpinnerItem[] all_bluetooth_items = new SpinnerItem[pairedDevices.size()];

            int i = 0;
            for (BluetoothDevice bluetooth : pairedDevices) {
                all_bluetooth_items[i] = new SpinnerItem((long) i, bluetooth.getName(), bluetooth.getAddress());
                i++;
            }
            adapter_bluetooth = new ba.optimus.helpers.SpinnerAdapter(getActivity(), R.layout.simple_spinner_item_small_left_padding, all_bluetooth_items);
            sp_bluetooth.setAdapter(adapter_bluetooth);

            // Preselects the stored printer by matching its MAC against each entry's code. With no
            // match, the spinner keeps its first entry.
            if (!bluetooth_printer_1.equals(""))
                for (int z = 0; z < pairedDevices.size(); z++) {
                    if (all_bluetooth_items[z].getCode().equals(bluetooth_printer_1)) {
                        sp_bluetooth.setSelection(z);
                        break;
                    }
                }

            // Hosts come from the user's shared data. When there are none, the hosts spinner gets
            // no adapter and the report button refuses to run process().
            if (optimus.getUser_2().data != null && optimus.getUser_2().data.get("shared").get("hosts") != null && optimus.getUser_2().data.get("shared").get("hosts").size() > 0) {
                SpinnerItem[] hosts = new SpinnerItem[optimus.getUser_2().data.get("shared").get("hosts").size()];
                // Each host entry uses its imei as the id sent with the request, and its name for
                // display and printing.
                for (int k = 0; k < optimus.getUser_2().data.get("shared").get("hosts").size(); k++)
                    hosts[k] = new SpinnerItem(optimus.getUser_2().data.get("shared").get("hosts").get(k).get("imei").asLong(), optimus.getUser_2().data.get("shared").get("hosts").get(k).get("name").asText());
                adapter_hosts = new ba.optimus.helpers.SpinnerAdapter(getActivity(), R.layout.simple_spinner_item_small_left_padding, hosts);
                sp_hosts.setAdapter(adapter_hosts);

                // The listener is attached in a posted Runnable, so it is registered only after
                // the adapter has been set on the spinner.
                sp_hosts.post(new Runnable() {
                    @Override
                    public void run() {
                        sp_hosts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // Choosing a host discards the previous results and hides
                                // printing. This way a printout cannot pair the newly selected
                                // host's name with another host's figures.
                                try {
                                    ((TextView) getView().findViewById(R.id.lit_max)).setText("-");
                                    ((TextView) getView().findViewById(R.id.lit_min)).setText("-");
                                    ((TextView) getView().findViewById(R.id.lit_avg)).setText("-");
                                    ((TextView) getView().findViewById(R.id.lit_last)).setText("-");
                                    list.setAdapter(null);
                                    getView().findViewById(R.id.rl_print).setVisibility(View.GONE);
                                } catch (Exception e) {
                                    optimus.AddError("ReportTemperatureFragment", e.getMessage(), e);
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                    }
                });
            }


            // Hidden until process() shows a successful result, because print() reads the totals
            // from the views.
            getView().findViewById(R.id.rl_print).setVisibility(View.GONE);
            getView().findViewById(R.id.rl_print).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // No Bluetooth adapter shows a message. Bluetooth off asks the system to
                        // enable it (request code 2), and the user must tap again. Not connected
                        // starts a connection to the selected printer, after which mHandler calls
                        // print(). Already connected prints at once.
                        if (!mService.isAvailable()) {
                            Toast.makeText(getActivity(), "Bluetooth is not available", Toast.LENGTH_LONG).show();
                            return;
                        }

                        if (!mService.isBTopen()) {
                            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableIntent, 2);
                        } else {
                            // Check that we're actually connected before trying anything
                            if (mService.getState() != BluetoothService.STATE_CONNECTED) {
                                // Discovery is stopped before connecting, and the MAC comes from
                                // the code of the selected spinner entry.
                                mService.cancelDiscovery();
                                String bluetooth_code = ((SpinnerItem) sp_bluetooth.getSelectedItem()).getCode();
                                con_dev = mService.getDevByMac(bluetooth_code);
                                mService.connect(con_dev);
                            } else
                                print();
                        }
                    } catch (Exception e) {
                        optimus.AddError("ReportTemperatureFragment btnPrint", e.getMessage(), e);
                    }
                }
            });

            getView().findViewById(R.id.b_total_print).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.b_total_print).setOnClickListener(new View.OnClickListener() {
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public void onClick(View v) {
                    // The same hosts check as above guards process(), which reads the selected
                    // host's id.
                    if (optimus.getUser_2().data != null && optimus.getUser_2().data.get("shared").get("hosts") != null && optimus.getUser_2().data.get("shared").get("hosts").size() > 0)
                        process();
                    else
                        Notifications.showNotification(getActivity(), "", getString(R.string.bezuredaja), 2);
                }
            });
        } catch (Exception e) {
            optimus.AddError("ReportTemperatureFragment", e.getMessage(), e);
        }
    }


    @Override
    public void onDestroyView() {
        // Stops the Bluetooth service before the views go away.
        if (mService != null)
            mService.stop();
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 expects a device address from BlueToothDeviceListActivity and connects to
        // it. Request code 2 is the enable-Bluetooth request from the print button; it only
        // reports success, so printing needs another tap.
        switch (requestCode) {
            case 1:
                try {
                    if (resultCode == Activity.RESULT_OK) {
                        String address = data.getExtras().getString(BlueToothDeviceListActivity.EXTRA_DEVICE_ADDRESS);
                        con_dev = mService.getDevByMac(address);
                        mService.connect(con_dev);
                    }
                } catch (Exception e) {
                    optimus.AddError("ReportTemperatureFragment", e.getMessage(), e);
                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        Toast.makeText(getActivity(), "Bluetooth open successful", Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        optimus.AddError("ReportTemperatureFragment", e.getMessage(), e);
                    }
                }
                break;
        }
    }

    /**
     * Receives events from mService. A state change to STATE_CONNECTED triggers print(), which
     * completes a print started while disconnected; other states only show a message or are
     * ignored.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case BluetoothService.MESSAGE_STATE_CHANGE:
                        switch (msg.arg1) {
                            case BluetoothService.STATE_CONNECTED:
                                Toast.makeText(getActivity(), "Connect successful", Toast.LENGTH_SHORT).show();
                                print();
                                break;
                        }
                        break;
                    case BluetoothService.MESSAGE_CONNECTION_LOST:
                        Toast.makeText(getActivity(), "Device connection was lost", Toast.LENGTH_SHORT).show();
                        break;
                    case BluetoothService.MESSAGE_UNABLE_CONNECT:
                        Toast.makeText(getActivity(), "Unable to connect device", Toast.LENGTH_SHORT).show();
                        break;
                }
            } catch (Exception e) {
                optimus.AddError("ReportTemperatureFragment", e.getMessage(), e);
            }
        }
    };

    /**
     * Builds the report request from the fields and spinners and runs it off the main thread.
     * Without a network it shows a message and returns before any loading indicator appears.
     */
    private void process() {
        try {
            Observable<JsonNode> myObservable = null;
            if (Common.isNetworkAvailable()) {
                Notifications.showLoading(getActivity());
                myObservable = Observable.fromCallable(new Callable<JsonNode>() {
                    @Override
                    public JsonNode call() {
                        try {
                            // Local calendars keep this background work from sharing the c1 and c2
                            // fields that print() uses.
                            Calendar c1 = Calendar.getInstance(), c2 = Calendar.getInstance();

                            // The start instant is the day from the date field plus the hour,
                            // minute and second from the time field. For example, midnight of day
                            // D combined with a time field at 08:30 gives 08:30:00 on day D.
                            c1.setTimeInMillis(Long.parseLong(lit_start_date.getContentDescription().toString()));
                            c2.setTimeInMillis(Long.parseLong(lit_start_time.getContentDescription().toString()));
                            c1.set(Calendar.HOUR_OF_DAY, c2.get(Calendar.HOUR_OF_DAY));
                            c1.set(Calendar.MINUTE, c2.get(Calendar.MINUTE));
                            c1.set(Calendar.SECOND, c2.get(Calendar.SECOND));
                            Long start = c1.getTimeInMillis();

                            // The end instant is built the same way from the two end fields.
                            c1.setTimeInMillis(Long.parseLong(lit_end_date.getContentDescription().toString()));
                            c2.setTimeInMillis(Long.parseLong(lit_end_time.getContentDescription().toString()));
                            c1.set(Calendar.HOUR_OF_DAY, c2.get(Calendar.HOUR_OF_DAY));
                            c1.set(Calendar.MINUTE, c2.get(Calendar.MINUTE));
                            c1.set(Calendar.SECOND, c2.get(Calendar.SECOND));
                            Long end = c1.getTimeInMillis();

                            JSONObject jsonObj = new JSONObject();
                            // Request body: a fixed DOE of 0, start and end as epoch milliseconds,
                            // the sensor id, the host imei and the list checkbox state.
                            jsonObj.put("DOE", 0);
                            jsonObj.put("startDate", start);
                            jsonObj.put("endDate", end);
                            jsonObj.put("Sensor", ((SpinnerItem) sp_sensors.getSelectedItem()).getId());
                            jsonObj.put("IMEI", ((SpinnerItem) sp_hosts.getSelectedItem()).getId());
                            jsonObj.put("list", chk_list.isChecked());


                            CustomHttpClient httpClient = new CustomHttpClient();
                            JsonParser response = httpClient.postParser(optimus.URL + "reports/GET_Reports_Temperature", jsonObj.toString());
                            ObjectMapper mapper = new ObjectMapper();
                            return mapper.readTree(response);
                        } catch (Exception e) {
                            optimus.AddError("ReportTemperatureFragment call", e.getMessage(), e);
                            return null;
                        }
                    }
                });
            } else {
                Notifications.showNotification(getActivity(), "", getString(R.string.network_unavailable), 1);
                return;
            }

            // The request runs on the IO scheduler and the result is handled on the main thread,
            // where views may be updated.
            myObservable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<JsonNode>() {
                        @Override
                        public void accept(JsonNode node) throws Exception {
                            try {
                                // Each early exit hides the loading indicator itself. A
                                // status_code other than 200 leaves the previous display
                                // unchanged.
                                if (node == null) {
                                    Notifications.hideLoading(getActivity());
                                    return;
                                }

                                if (node.get("status_code").asInt() != 200) {
                                    Notifications.hideLoading(getActivity());
                                    return;
                                }

                                // The report payload is under obj: Max, Min, Avg and Cur numbers,
                                // plus a List for the detail rows.
                                node = node.get("obj");

                                //TOTAL
                                ((TextView) getView().findViewById(R.id.lit_max)).setText(Common.GenerateFormat(node.get("Max").asDouble()) + " °C");
                                ((TextView) getView().findViewById(R.id.lit_min)).setText(Common.GenerateFormat(node.get("Min").asDouble()) + " °C");
                                ((TextView) getView().findViewById(R.id.lit_avg)).setText(Common.GenerateFormat(node.get("Avg").asDouble()) + " °C");
                                ((TextView) getView().findViewById(R.id.lit_last)).setText(Common.GenerateFormat(node.get("Cur").asDouble()) + " °C");
                                // Printing becomes possible only once totals are on screen.
                                getView().findViewById(R.id.rl_print).setVisibility(View.VISIBLE);

                                ReportTemperatureAdapter adapter = new ReportTemperatureAdapter(getActivity(), node.get("List"));
                                list.setAdapter(adapter);
                            } catch (Exception e) {
                                optimus.AddError("ReportTemperatureFragment onNext", e.getMessage(), e);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            // The error is logged with only its message kept, then the loading
                            // indicator is hidden.
                            String ex = throwable.getMessage();
                            Exception e = new Exception(ex);
                            optimus.AddError("ReportTemperatureFragment", e.getMessage(), e);
                            Notifications.hideLoading(getActivity());
                        }
                    }, new Action() {
                        @Override
                        public void run() throws Exception {
                            try {
                                // On success the indicator is hidden here, after the result has
                                // been shown.
                                Notifications.hideLoading(getActivity());
                            } catch (Exception e) {
                            }
                        }
                    });
        } catch (Exception e) {
            optimus.AddError("ReportTemperatureFragment process", e.getMessage(), e);
        }
    }

    /**
     * Sends the receipt line by line to the connected printer, reading the totals back from the
     * on-screen views, so it relies on an earlier successful process(). It ends by saving the
     * selected printer's MAC so the next visit preselects it.
     */
    private void print() {
        try {
            byte[] send;
            byte[] cc;
            send = new byte[]{0x1b, 0x74, 0x48}; //charset
            mService.write(send);
            cc = new byte[]{0x1B, 0x21, 0x30};  // double height and width text
            mService.write(cc);
            // The account name is printed in upper case at the enlarged size set just above.
            mService.sendMessage(optimus.getUser_2().account_name.toUpperCase() + "\n", "Windows-1250");

            cc = new byte[]{0x1B, 0x21, 0x00};  // 0- normal size text
            mService.write(cc);
            mService.sendMessage(getString(R.string.Izvjestaj), "Windows-1250");
            mService.sendMessage(dtf.format(Calendar.getInstance().getTimeInMillis()) + "\n", "Windows-1250");
            mService.sendMessage(getString(R.string.temperatura) + ":\n" + ((SpinnerItem) sp_hosts.getSelectedItem()).getName() + "\n", "Windows-1250");
            // The range is rebuilt from the four fields the same way as in process(), here using
            // the c1 and c2 fields.
            c1.setTimeInMillis(Long.parseLong(lit_start_date.getContentDescription().toString()));
            c2.setTimeInMillis(Long.parseLong(lit_start_time.getContentDescription().toString()));
            c1.set(Calendar.HOUR_OF_DAY, c2.get(Calendar.HOUR_OF_DAY));
            c1.set(Calendar.MINUTE, c2.get(Calendar.MINUTE));
            c1.set(Calendar.SECOND, c2.get(Calendar.SECOND));
            mService.sendMessage(getString(R.string.Od) + ": " + dtf.format(c1.getTimeInMillis()), "Windows-1250");
            c1.setTimeInMillis(Long.parseLong(lit_end_date.getContentDescription().toString()));
            c2.setTimeInMillis(Long.parseLong(lit_end_time.getContentDescription().toString()));
            c1.set(Calendar.HOUR_OF_DAY, c2.get(Calendar.HOUR_OF_DAY));
            c1.set(Calendar.MINUTE, c2.get(Calendar.MINUTE));
            c1.set(Calendar.SECOND, c2.get(Calendar.SECOND));
            mService.sendMessage(getString(R.string.do1) + ": " + dtf.format(c1.getTimeInMillis()) + "\n", "Windows-1250");
            // cc still holds the normal-size command, so each later write sends it again before a
            // section.
            mService.write(cc);
            mService.sendMessage(getString(R.string.stanje), "Windows-1250");
            mService.sendMessage("--------------------------------", "Windows-1250");
            mService.sendMessage("  " + getString(R.string.maximum) + ": " + ((TextView) getView().findViewById(R.id.lit_max)).getText().toString(), "Windows-1250");
            mService.sendMessage("  " + getString(R.string.minimum) + ":  " + ((TextView) getView().findViewById(R.id.lit_min)).getText().toString(), "Windows-1250");
            mService.sendMessage("  " + getString(R.string.prosjek) + ":  " + ((TextView) getView().findViewById(R.id.lit_avg)).getText().toString(), "Windows-1250");
            mService.sendMessage("  " + getString(R.string.zadnje) + ":  " + ((TextView) getView().findViewById(R.id.lit_last)).getText().toString(), "Windows-1250");
            mService.sendMessage("--------------------------------\n", "Windows-1250");
            mService.sendMessage(getString(R.string.operater) + ": " + optimus.getUser_2().first_name + " " + optimus.getUser_2().last_name + "\n", "Windows-1250");
            mService.write(cc);
            // A fixed footer line followed by a blank line ends the receipt.
            mService.sendMessage("vendor.example", "Windows-1250");
            mService.sendMessage("\n", "Windows-1250");

            SharedPreferences prefs = getActivity().getSharedPreferences("optimusprefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            // Stored only after the whole receipt was sent without an exception. onViewCreated
            // reads this key to preselect the printer.
            edit.putString("bluetooth_printer_1", ((SpinnerItem) sp_bluetooth.getSelectedItem()).getCode());
            edit.apply();
        } catch (Exception e) {
            optimus.AddError("ReportTemperatureFragment print", e.getMessage(), e);
        }
    }
}
