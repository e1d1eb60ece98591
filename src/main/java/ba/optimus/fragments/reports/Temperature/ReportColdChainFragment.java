/*
 * Shows a one-day cold-chain temperature report for a chosen host and prints it on a paired
 * Bluetooth printer. onViewCreated wires the date field, the host, printer and print-type
 * spinners, and the process and print buttons. process posts the chosen day and host to the server
 * on an io thread, fills the two sensor rows on the main thread and stores the response's "obj"
 * node in the jsonNode field. print reads only that stored node, so a report must be loaded first;
 * when no printer is connected, the print button starts a connection and mHandler calls print once
 * the service reports STATE_CONNECTED. The printer last used is saved in shared preferences and
 * reselected the next time the view is built.
 */
package ba.optimus.fragments.reports.Temperature;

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
import android.widget.TextView;
import android.widget.Toast;

import ba.optimus.R;
import ba.optimus.activities.peripherals.BlueToothDeviceListActivity;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.optimus;
import ba.optimus.helpers.spinners.SearchableSpinner;
import ba.optimus.helpers.spinners.SearchableSpinnerAdapter;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.zj.btsdk.BluetoothService;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class ReportColdChainFragment extends BaseFragment {


	/**
	 * Created in onViewCreated with mHandler as its callback, and stopped and nulled in onDestroy;
	 * every connect, write and sendMessage goes through it.
	 */
	BluetoothService mService = null;
	/**
	 * The device most recently passed to connect, taken either from the printer spinner's MAC or
	 * from the device-list result in onActivityResult.
	 */
	BluetoothDevice con_dev = null;
	/**
	 * Shared by the setup code and the date picker listener, so it is reloaded from the date
	 * field's tag before each use.
	 */
	Calendar calendar = Calendar.getInstance();
	SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
	/**
	 * df formats the date field; dtf formats the printed timestamps and the per-reading list rows.
	 */
	SimpleDateFormat dtf = new SimpleDateFormat("dd.MM.yyyy HH:mm");

	/**
	 * Its tag holds the chosen day's start as epoch milliseconds (a Long), and process reads the
	 * tag rather than parsing the text.
	 */
	private EditText lit_start_date;
	SearchableSpinner sp_bluetooth;
	SearchableSpinner sp_hosts;
	SearchableSpinnerAdapter adapter_bluetooth;
	SearchableSpinnerAdapter adapter_hosts;
	ListView list;
	SearchableSpinner sp_print_type;
	SearchableSpinnerAdapter adapter_printer_types;
	CheckBox chk_list;

	/**
	 * The "obj" node of the last report that returned status 200; it stays null until the first
	 * load and is the only data print uses.
	 */
	JsonNode jsonNode;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {

		return layoutInflater.inflate(R.layout.fragment_report_cold_chain, viewGroup, false);
	}

	@Override
	public void onViewCreated(View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		try {

			mService = new BluetoothService(getActivity(), mHandler);
			SharedPreferences prefs;
			// print writes the same key, so the printer used last is reselected here.
			prefs = getActivity().getSharedPreferences("optimusprefs", Context.MODE_PRIVATE);
			String con_dev_1 = prefs.getString("bluetooth_printer_1", "");

			list = (ListView) getView().findViewById(R.id.list);
			lit_start_date = (EditText) getView().findViewById(R.id.lit_start_date);

			sp_hosts = (SearchableSpinner) getView().findViewById(R.id.sp_hosts);
			sp_hosts.setTitle(getString(R.string.host));
			sp_bluetooth = (SearchableSpinner) getView().findViewById(R.id.sp_bluetooth);
			sp_bluetooth.setTitle(getString(R.string.printeri));
			sp_print_type = (SearchableSpinner) getView().findViewById(R.id.sp_print_type);
			chk_list = (CheckBox) getView().findViewById(R.id.chk_list);


			// Zeroing the hour, minute and second makes the tag mark the start of today, which
			// process uses as startDate.
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			lit_start_date.setText(df.format(new Date(calendar.getTimeInMillis())));
			lit_start_date.setTag(calendar.getTimeInMillis());
			lit_start_date.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {

					// Reloading from the tag makes the picker open on the last chosen date rather
					// than on whatever the calendar last held.
					calendar.setTimeInMillis((Long) v.getTag());

					DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
							// Setting the time to 00:00:00 keeps the tag at the start of the
							// picked day, matching the initial value.
							calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
							lit_start_date.setTag(calendar.getTimeInMillis());
							lit_start_date.setText(df.format(calendar.getTimeInMillis()));
						}
					}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show(getFragmentManager(), "");
				}
			});

			// Each paired device becomes an item whose id is its position, whose name is
			// upper-cased and whose code is its MAC address, which both connect and the saved
			// preference use.
			Set<BluetoothDevice> pairedDevices = mService.getPairedDev();

			ArrayList<SpinnerItem> filteredList_bluetooth = new ArrayList<>();

			int brojac = 0;

			for (BluetoothDevice iterator : pairedDevices) {
				filteredList_bluetooth.add(new SpinnerItem((long) brojac, iterator.getName().toUpperCase(), iterator.getAddress()));
				brojac++;
			}

			adapter_bluetooth = new SearchableSpinnerAdapter(getActivity(), filteredList_bluetooth);
			sp_bluetooth.setAdapter(adapter_bluetooth);

			//Restore selected item
			if (!con_dev_1.equals("")) {
				// Matches the saved MAC against each item's code; an empty preference means
				// nothing was saved, and the spinner keeps its default selection.
				for (int j = 0; j < filteredList_bluetooth.size(); j++) {
					if (filteredList_bluetooth.get(j).getCode().equals(con_dev_1)) {
						sp_bluetooth.setSelection(j);
						break;
					}
				}
			}

			//region Hosts
			if (optimus.getUser_2().data != null && optimus.getUser_2().data.get("shared").get("hosts") != null && optimus.getUser_2().data.get("shared").get("hosts").size() > 0) {

				// Each host item takes "imei" as its id, the upper-cased "name" and the "id" text
				// as its code; process later sends the id as "IMEI" and parses the code as
				// "HostID".
				ArrayList<SpinnerItem> filteredList = new ArrayList<>();
				for (int i = 0; i < optimus.getUser_2().data.get("shared").get("hosts").size(); i++) {
					filteredList.add(new SpinnerItem(optimus.getUser_2().data.get("shared").get("hosts").get(i).get("imei").asLong(), optimus.getUser_2().data.get("shared").get("hosts").get(i).get("name").asText().toUpperCase(), optimus.getUser_2().data.get("shared").get("hosts").get(i).get("id").asText()));
				}

				adapter_hosts = new SearchableSpinnerAdapter(getActivity(), filteredList);
				sp_hosts.setAdapter(adapter_hosts);

				sp_hosts.post(new Runnable() {
					public void run() {
						// Each host change clears both sensor rows to "-", empties the list and
						// hides the print button, which stays hidden until process loads a report
						// for the new host.
						sp_hosts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent, final View v, int pos, long id) {
								try {

									((TextView) (getView().findViewById(R.id.txt_cold_chain_1_min))).setText("-");
									((TextView) (getView().findViewById(R.id.txt_cold_chain_1_cur))).setText("-");
									((TextView) (getView().findViewById(R.id.txt_cold_chain_1_avg))).setText("-");

									((TextView) (getView().findViewById(R.id.txt_cold_chain_2_min))).setText("-");
									((TextView) (getView().findViewById(R.id.txt_cold_chain_2_cur))).setText("-");
									((TextView) (getView().findViewById(R.id.txt_cold_chain_2_avg))).setText("-");

									list.setAdapter(null);

									// Hide print until a new report is loaded
									getView().findViewById(R.id.btnPrint).setVisibility(View.GONE);


								} catch (Exception e) {
									optimus.AddError("ReportColdChainFragment", e.getMessage(), e);
								}
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {

							}
						});
					}
				});
			}

			//endregion

			//region Tip ispisa
			ArrayList<SpinnerItem> filteredList2 = new ArrayList<>();
			// The id picks which sensor blocks print includes: 1 prints both, 2 prints only the
			// first and 3 prints only the second.
			filteredList2.add(new SpinnerItem((long) 1, getString(R.string.kcc_1).toUpperCase() + " + " + getString(R.string.kcc_2).toUpperCase(), ""));
			filteredList2.add(new SpinnerItem((long) 2, getString(R.string.kcc_1).toUpperCase(), ""));
			filteredList2.add(new SpinnerItem((long) 3, getString(R.string.kcc_2).toUpperCase(), ""));
			adapter_printer_types = new SearchableSpinnerAdapter(getActivity(), filteredList2);
			sp_print_type.setAdapter(adapter_printer_types);

			//endregion

			//region Print
			getView().findViewById(R.id.btnPrint).setVisibility(View.VISIBLE);
			// Each step handles one case: with no adapter it shows a toast; with the adapter off
			// it asks to enable it (request 2); when not connected it connects to the selected MAC
			// and leaves printing to mHandler; when already connected it prints at once.
			getView().findViewById(R.id.btnPrint).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {

						if (!mService.isAvailable()) {
							Toast.makeText(getActivity(), "Bluetooth is not available", Toast.LENGTH_LONG).show();
						} else {
							if (!mService.isBTopen()) {
								Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
								startActivityForResult(enableIntent, 2);
							} else {
								if (mService.getState() != BluetoothService.STATE_CONNECTED) {
									mService.cancelDiscovery();

									// The code field of the selected item is the device MAC set
									// when the printer list was built.
									String address = ((SpinnerItem) sp_bluetooth.getSelectedItem()).getCode();
									con_dev = mService.getDevByMac(address);
									mService.connect(con_dev);
								} else {
									print();
								}
							}
						}

					} catch (Exception e) {
						optimus.AddError("ReportColdChainFragment btnPrint", e.getMessage(), e);
					}
				}
			});
			//endregion

			//region Process
			getView().findViewById(R.id.btnProcess).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.btnProcess).setOnClickListener(new View.OnClickListener() {
				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				@Override
				public void onClick(View v) {
					// A report is requested only when the user data lists at least one host;
					// otherwise a notification is shown instead.
					if (optimus.getUser_2().data != null && optimus.getUser_2().data.get("shared").get("hosts") != null && optimus.getUser_2().data.get("shared").get("hosts").size() > 0) {
						process();
					} else {
						Notifications.showNotification(getActivity(), "", getString(R.string.no_hosts), 2);
					}
				}
			});
			//endregion

		} catch (Exception e) {
			optimus.AddError("ReportColdChainFragment", e.getMessage(), e);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {

			// Request 1 carries a device address chosen in BlueToothDeviceListActivity and
			// connects to it; request 2 is the enable-Bluetooth request started by the print
			// button.
			switch (requestCode) {
				case 1:
					if (resultCode == Activity.RESULT_OK) {

						String address = data.getExtras().getString(BlueToothDeviceListActivity.EXTRA_DEVICE_ADDRESS);

						con_dev = mService.getDevByMac(address);
						mService.connect(con_dev);
					}
					break;
				case 2:
					if (resultCode == Activity.RESULT_OK) {
						Toast.makeText(getActivity(), "Bluetooth open successful", Toast.LENGTH_LONG).show();
					}
					break;
				default:
					break;
			}
		} catch (Exception e) {
			optimus.AddError("ReportColdChainFragment", e.getMessage(), e);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Cancels discovery and stops the service so no connection outlives the fragment; the
			// null check covers a view that was never built.
			if (mService != null) {
				mService.cancelDiscovery();
				mService.stop();
				mService = null;
			}
		} catch (Exception e) {
			optimus.AddError("ReportColdChainFragment onDestroy", e.getMessage(), e);
		}
	}

	private void process() {

		try {
			// Without a network the method returns before the loading indicator is shown, so there
			// is nothing to hide.
			if (!Common.isNetworkAvailable()) {
				Notifications.showNotification(getActivity(), "", getString(R.string.first_internet), 1);
				return;
			}

			Notifications.showLoading(getActivity());

			// Captured before the request so the result can be dropped if the user picks another
			// host while it is in flight.
			final int requestedHostPos = sp_hosts.getSelectedItemPosition();

			Observable.fromCallable(new Callable<JsonNode>() {
				@Override
				public JsonNode call() {

					try {

						JSONObject requestData = new JSONObject();
						requestData.put("DOE", 0);
						// The tag is the day's start in milliseconds; adding 86,400,000 (24 × 60 ×
						// 60 × 1000) gives the next midnight, e.g. a start of 0 gives an end of
						// 86400000.
						requestData.put("startDate", lit_start_date.getTag());
						// One day after the start date
						requestData.put("endDate", ((Long) lit_start_date.getTag()) + 86400000L);
						// IMEI is the item id (the host's "imei"), and HostID is the code parsed
						// as a long; a non-numeric code throws here and is caught below.
						requestData.put("IMEI", ((SpinnerItem) sp_hosts.getSelectedItem()).getId());
						requestData.put("HostID", Long.parseLong(((SpinnerItem) sp_hosts.getSelectedItem()).getCode()));
						requestData.put("list", chk_list.isChecked());

						CustomHttpClient httpClient = new CustomHttpClient();
						JsonParser jsonParser = httpClient.postParser(optimus.URL + "reports/GET_Cold_Chain", requestData.toString());

						ObjectMapper mapper = new ObjectMapper();

						// On any failure this returns null; RxJava 2 does not emit a null item, so
						// that reaches the error consumer as a NullPointerException, which logs it
						// and hides the loader.
						return mapper.readTree(jsonParser);
					} catch (Exception e) {
						optimus.AddError("ReportColdChainFragment call", e.getMessage(), e);
						return null;
					}
				}
			}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<JsonNode>() {
				// Runs on the main thread because of observeOn, so the views can be updated
				// directly.
				@Override
				public void accept(JsonNode jsonNode) throws Exception {
					try {
						// Drops a result that arrives after the host selection changed, so the
						// rows never show figures for another host.
						if (jsonNode == null || sp_hosts.getSelectedItemPosition() != requestedHostPos) {
							Notifications.hideLoading(getActivity());
							return;
						}


						// A status other than 200 hides the loader and leaves the views and the
						// stored report untouched.
						if (jsonNode.get("status_code").asInt() != 200) {
							Notifications.hideLoading(getActivity());
							return;
						}

						JsonNode obj = jsonNode.get("obj");

						// Sensor index 0 fills the first row and index 1 the second; "First" is
						// shown as the minimum, and each value goes through Common.GenerateFormat
						// with " °C" added. A missing index leaves that row at "-".
						if (obj != null && obj.get("sensors") != null) {

							if (obj.get("sensors").get(0) != null) {
								((TextView) (getView().findViewById(R.id.txt_cold_chain_1_min))).setText(Common.GenerateFormat(Double.valueOf(obj.get("sensors").get(0).get("First").asDouble())) + " °C");
								((TextView) (getView().findViewById(R.id.txt_cold_chain_1_cur))).setText(Common.GenerateFormat(Double.valueOf(obj.get("sensors").get(0).get("Cur").asDouble())) + " °C");
								((TextView) (getView().findViewById(R.id.txt_cold_chain_1_avg))).setText(Common.GenerateFormat(Double.valueOf(obj.get("sensors").get(0).get("Avg").asDouble())) + " °C");
							}
							if (obj.get("sensors").get(1) != null) {
								((TextView) (getView().findViewById(R.id.txt_cold_chain_2_min))).setText(Common.GenerateFormat(Double.valueOf(obj.get("sensors").get(1).get("First").asDouble())) + " °C");
								((TextView) (getView().findViewById(R.id.txt_cold_chain_2_cur))).setText(Common.GenerateFormat(Double.valueOf(obj.get("sensors").get(1).get("Cur").asDouble())) + " °C");
								((TextView) (getView().findViewById(R.id.txt_cold_chain_2_avg))).setText(Common.GenerateFormat(Double.valueOf(obj.get("sensors").get(1).get("Avg").asDouble())) + " °C");
							}

							// The print button returns only when the response carries a sensors
							// node.
							getView().findViewById(R.id.btnPrint).setVisibility(View.VISIBLE);

						}

						// Stored even when sensors is absent; print then refuses it through its
						// own check.
						ReportColdChainFragment.this.jsonNode = obj;

					} catch (Exception e) {
						optimus.AddError("ReportColdChainFragment onNext", e.getMessage(), e);
					}
				}
			}, new Consumer<Throwable>() {
				@Override
				public void accept(Throwable throwable) {
					// Wraps the throwable's message so it can be logged through the same AddError
					// call as the other handlers.
					Exception e = new Exception(throwable.getMessage());

					optimus.AddError("ReportColdChainFragment", e.getMessage(), e);
					Notifications.hideLoading(getActivity());
				}
			}, new Action() {
				@Override
				public void run() throws Exception {
					try {
						Notifications.hideLoading(getActivity());
					} catch (Exception e) {
					}
				}
			});

		} catch (Exception e) {
			optimus.AddError("ReportColdChainFragment process", e.getMessage(), e);
		}

	}

	/**
	 * Receives BluetoothService's messages on the main thread; reaching STATE_CONNECTED calls
	 * print, so each successful connect from the print button or the device list prints the report
	 * once.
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
							case BluetoothService.STATE_CONNECTING:
								break;
							case BluetoothService.STATE_LISTEN:
							case BluetoothService.STATE_NONE:
								break;
						}
						break;
					case BluetoothService.MESSAGE_CONNECTION_LOST:    //蓝牙已断开连接
						Toast.makeText(getActivity(), "Device connection was lost", Toast.LENGTH_SHORT).show();
						break;
					case BluetoothService.MESSAGE_UNABLE_CONNECT:     //无法连接设备
						Toast.makeText(getActivity(), "Unable to connect device", Toast.LENGTH_SHORT).show();
						break;
				}
			} catch (Exception e) {
				optimus.AddError("ReportColdChainFragment", e.getMessage(), e);
			}
		}
	};

	private void print() {

		try {
			// At least two sensor entries are required because the blocks below read index 0 and
			// index 1 without further checks.
			if (jsonNode == null || jsonNode.get("sensors") == null || jsonNode.get("sensors").size() < 2) {
				Notifications.showNotification(getActivity(), "", getString(R.string.no_items), 2);
				return;
			}

			// One three-byte buffer is reused for every raw write; once cmd[2] is set to 0 below,
			// each later write sends that same 0-ended form.
			byte[] cmd = new byte[3];
			cmd[0] = 0x1b;
			cmd[1] = 0x74;
			cmd[2] = 0x48;

			mService.write(cmd);

			cmd[0] = 0x1b;
			cmd[1] = 0x21;
			cmd[2] = 0x30;

			mService.write(cmd);
			// Every text line is sent with the Windows-1250 charset, the same in every sendMessage
			// call here.
			mService.sendMessage(optimus.getUser_2().account_name.toUpperCase() + "\n", "Windows-1250");

			cmd[2] = 0x0;
			mService.write(cmd);

			mService.sendMessage(getString(R.string.date_printed_at), "Windows-1250");

			mService.sendMessage(dtf.format(Calendar.getInstance().getTimeInMillis()) + "\n", "Windows-1250");

			mService.sendMessage(getString(R.string.host) + ":\n" + ((SpinnerItem) sp_hosts.getSelectedItem()).getName() + "\n", "Windows-1250");
			// First_Time and Cur_Time are epoch milliseconds formatted with dtf, the first without
			// a trailing newline and the second with one.
			mService.sendMessage(getString(R.string.time_from) + ": " + dtf.format(jsonNode.get("First_Time").asLong()), "Windows-1250");
			mService.sendMessage(getString(R.string.until_today) + ": " + dtf.format(jsonNode.get("Cur_Time").asLong()) + "\n", "Windows-1250");

			mService.write(cmd);

			// A sensor block prints only when its Avg is non-zero and the print type is 1 or 2;
			// for example, with type 2 and both averages non-zero, only this block prints.
			if (jsonNode.get("sensors").get(0).get("Avg").asDouble() != 0.0 && (((SpinnerItem) sp_print_type.getSelectedItem()).getId() == 1 || ((SpinnerItem) sp_print_type.getSelectedItem()).getId() == 2)) {
				mService.sendMessage(getString(R.string.kcc_1).toUpperCase(), "Windows-1250");
				mService.sendMessage("--------------------------------", "Windows-1250");

				mService.sendMessage("  " + getString(R.string.min) + "  : " + Common.GenerateFormat(jsonNode.get("sensors").get(0).get("First").asDouble()), "Windows-1250");
				mService.sendMessage("  " + getString(R.string.curent) + " : " + Common.GenerateFormat(jsonNode.get("sensors").get(0).get("Cur").asDouble()), "Windows-1250");
				mService.sendMessage("  " + getString(R.string.avg) + " : " + Common.GenerateFormat(jsonNode.get("sensors").get(0).get("Avg").asDouble()), "Windows-1250");

				mService.sendMessage("--------------------------------\n", "Windows-1250");
			}

			// Same rule for the second sensor, printed for type 1 or 3.
			if (jsonNode.get("sensors").get(1).get("Avg").asDouble() != 0.0 && (((SpinnerItem) sp_print_type.getSelectedItem()).getId() == 1 || ((SpinnerItem) sp_print_type.getSelectedItem()).getId() == 3)) {
				mService.sendMessage(getString(R.string.kcc_2).toUpperCase(), "Windows-1250");
				mService.sendMessage("--------------------------------", "Windows-1250");

				mService.sendMessage("  " + getString(R.string.min) + "  : " + Common.GenerateFormat(jsonNode.get("sensors").get(1).get("First").asDouble()), "Windows-1250");
				mService.sendMessage("  " + getString(R.string.curent) + " : " + Common.GenerateFormat(jsonNode.get("sensors").get(1).get("Cur").asDouble()), "Windows-1250");
				mService.sendMessage("  " + getString(R.string.avg) + " : " + Common.GenerateFormat(jsonNode.get("sensors").get(1).get("Avg").asDouble()), "Windows-1250");

				mService.sendMessage("--------------------------------\n", "Windows-1250");
			}
			//region List
			if (chk_list.isChecked()) {

				if (jsonNode.get("sensors").get(0) != null && jsonNode.get("sensors").get(0).get("List") != null) {
					mService.sendMessage(getString(R.string.kcc_1).toUpperCase() + " " + getString(R.string.list).toUpperCase(), "Windows-1250");
					mService.sendMessage("--------------------------------", "Windows-1250");
					// Each row prints as two spaces, the reading time in dd.MM.yyyy HH:mm, then "
					// : " and the formatted value.
					for (JsonNode node : jsonNode.get("sensors").get(0).get("List")) {
						// c0 is formatted as epoch milliseconds. c1 is formatted as a decimal
						// reading.
						mService.sendMessage("  " + dtf.format(node.get("c0").asLong()) + "  : " + Common.GenerateFormat(node.get("c1").asDouble()), "Windows-1250");
					}
					mService.sendMessage("--------------------------------\n", "Windows-1250");
				}

				if (jsonNode.get("sensors").get(1) != null && jsonNode.get("sensors").get(1).get("List") != null) {
					mService.sendMessage(getString(R.string.kcc_2).toUpperCase() + " " + getString(R.string.list).toUpperCase(), "Windows-1250");
					mService.sendMessage("--------------------------------", "Windows-1250");
					// Same row layout for the second sensor's readings.
					for (JsonNode node : jsonNode.get("sensors").get(1).get("List")) {
						mService.sendMessage("  " + dtf.format(node.get("c0").asLong()) + "  : " + Common.GenerateFormat(node.get("c1").asDouble()), "Windows-1250");
					}
					mService.sendMessage("--------------------------------\n", "Windows-1250");
				}
			}
			//endregion

			mService.sendMessage(getString(R.string.printed_from) + ": " + optimus.getUser_2().first_name + " " + optimus.getUser_2().last_name + "\n", "Windows-1250");

			// Resends the buffer, still ending in 0, before the footer lines.
			mService.write(cmd);

			mService.sendMessage("company.example", "Windows-1250");
			// A final newline ends the footer.
			mService.sendMessage("\n", "Windows-1250");

			//region Save recent used printer
			SharedPreferences prefs = getActivity().getSharedPreferences("optimusprefs", Context.MODE_PRIVATE);
			// The printer's MAC is saved only when printing gets this far without an exception, so
			// the next view reselects a printer that has printed.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("bluetooth_printer_1", ((SpinnerItem) sp_bluetooth.getSelectedItem()).getCode());
			editor.apply();
			//endregion

		} catch (Exception e) {
			optimus.AddError("ReportColdChainFragment print", e.getMessage(), e);
		}

	}

}
