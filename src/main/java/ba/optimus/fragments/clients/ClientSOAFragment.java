/*
 * Shows a client's statement of account: totals for billed, paid, owed and due amounts plus a list
 * of orders that can be narrowed by order code and payment date. process picks the source: with a
 * network it posts the client id to the GET_Client_Accounts report on a background thread and
 * fills the view on the main thread, otherwise process_offline_data builds the same rows from
 * locally stored finance data. Either path replaces the shared lines array, rebuilds cursorAdapter
 * and calls bind_order_code to fill the spinner. filter_items then reads lines, the spinner
 * selection and the date tag to hide rows and recompute the four totals.
 */
package ba.optimus.fragments.clients;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import ba.optimus.R;
import ba.optimus.adapters.ClientSOAAdapter;
import ba.optimus.data.DL_Clients;
import ba.optimus.data.DL_Products;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.SpinnerAdapter;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Client;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Opened with an "ID" argument holding the client id; a "SHOW_DEBTS" argument of "TRUE" opens it
 * as a titleless dialog that loads at once instead of waiting for the refresh button.
 */
public class ClientSOAFragment extends BaseDialogFragment {

    TextView _lblTotal, _lblPaid, _lblOwed, _lblDue, lit_client_info, lit_payment_date;

    /**
     * Stays 0 unless the arguments carry a positive "ID"; process and process_offline_data both
     * query by this value.
     */
    Long ClientID = 0L;

    /**
     * Shows the chosen payment-date limit as a two-digit day and month, a four-digit year,
     * separated by dots.
     */
    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * Starts empty so the date listener's lines.size() check works before any data loads; process
     * and process_offline_data replace it, and filter_items and bind_order_code read it by index,
     * so its rows and the adapter's rows must match.
     */
    ArrayNode lines = JsonNodeFactory.instance.arrayNode();
    ClientSOAAdapter cursorAdapter;
    ListView list;
    Spinner sp_order_code;

    /**
     * Element 0 is the "-" entry with id 0, which filter_items treats as no code filter; the other
     * elements carry ids 1 and up.
     */
    SpinnerItem[] order_code_items;
    SpinnerAdapter adapter_order_code;

    private boolean show_debt = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A missing or non-positive id keeps ClientID at 0 rather than overwriting it.
            if (getArguments() != null && getArguments().getLong("ID", 0) > 0) {
                this.ClientID = getArguments().getLong("ID", 0);
            }

            // The match is exact and case-sensitive, so only the string "TRUE" turns on debt mode.
            if (getArguments() != null && getArguments().getString("SHOW_DEBTS", "").equals("TRUE")) {

                setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Dialog);
                show_debt = true;
            }

        } catch (Exception ex) {
            ba.optimus.helpers.optimus.AddError("ClientSOAFragment ", ex.getMessage(), ex);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_client_soa, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        _lblTotal = (TextView) getView().findViewById(R.id.lblTotal);
        _lblPaid = (TextView) getView().findViewById(R.id.lblPaid);
        _lblOwed = (TextView) getView().findViewById(R.id.lblOwed);
        _lblDue = (TextView) getView().findViewById(R.id.lblDue);
        lit_client_info = (TextView) getView().findViewById(R.id.lit_client_info);
        lit_payment_date = (TextView) getView().findViewById(R.id.lit_payment_date);

        sp_order_code = (Spinner) getView().findViewById(R.id.sp_order_code);

        getView().findViewById(R.id.btn_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                process();
            }
        });

        list = (ListView) getView().findViewById(R.id.list);

        // Pull-to-refresh is off here; reloading goes only through the refresh button, or through
        // the automatic call in debt mode.
        getView().findViewById(R.id.swipeRefresh).setEnabled(false);
        getView().findViewById(R.id.btn_refresh).setVisibility(View.VISIBLE);

        final Calendar c = Calendar.getInstance();

        DatePickerDialog datePickerDialogOrderDate = DatePickerDialog.newInstance(
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        // Picking a date before any rows are loaded is ignored, so the filter
                        // never runs against a null adapter.
                        try {
                            if (cursorAdapter == null || lines.size() == 0) {
                                return;
                            }

                            c.set(Calendar.YEAR, year);
                            c.set(Calendar.MONTH, monthOfYear);
                            c.set(Calendar.DATE, dayOfMonth);

                            // The tag holds the limit in epoch milliseconds; filter_items hides
                            // rows whose PaymentDate is later than it. The hour, minute and second
                            // keep whatever Calendar.getInstance gave when the view was built.
                            lit_payment_date.setTag(c.getTimeInMillis());
                            lit_payment_date.setText(df.format(c.getTimeInMillis()));

                            filter_items();

                        } catch (Exception ex) {
                            ba.optimus.helpers.optimus.AddError("OrderEdit DatePickerDialog", ex.getMessage(), ex);
                        }
                    }
                },
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH)
        );

        lit_payment_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePickerDialogOrderDate.show(getFragmentManager(), "");
            }
        });

        // The listener is attached in a posted Runnable, so it is set only after the current
        // main-thread message finishes rather than during view setup.
        sp_order_code.post(new Runnable() {
            public void run() {
                sp_order_code.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> a, View v, int position, long id) {

                        filter_items();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> a) {

                    }
                });
            }
        });




        try {
            // Any exception while reading the client leaves the info label as the layout set it,
            // with nothing logged.
            Client client = DL_Clients.GetByClientID(this.ClientID);

            lit_client_info.setText(getResources().getString(R.string.text_payment_delay) + ": " + client.PaymentDelay + " | " + getResources().getString(R.string.text_credit_limit) + ": " + client.CreditLimit);
        } catch (Exception ex) {}



        // In debt mode the button is hidden because the data loads right away; otherwise the
        // screen stays empty until the user taps refresh.
        if (show_debt) {

            getView().findViewById(R.id.btn_refresh).setVisibility(View.GONE);

            process();
        }
    }

    /**
     * Loads the statement and rebuilds the list, totals and order-code spinner. With no network it
     * shows an offline notice and uses local data; with a network any failed or invalid reply also
     * falls back to local data.
     */
    private void process() {

        try {

            if (Common.isNetworkAvailable() == false) {
                Notifications.showNotification(getActivity(), "", getString(R.string.text_you_are_offline) + "\n" + getString(R.string.text_data_inaccurate), 2);
                process_offline_data();
                return;
            }

            // The loading indicator is hidden in the completion action below.
            Notifications.showLoading(getActivity());

            Observable.fromCallable(new Callable<JsonNode>() {
                @Override
                public JsonNode call() {

                    try {

                        JSONObject param = new JSONObject();

                        // The request body is a JSON object holding "doe" set to 0 and the client
                        // id.
                        param.put("doe", 0);
                        param.put("client_id", ClientID);

                        final JsonParser jsonParser = new CustomHttpClient().postParser(optimus.URL + "reports/GET_Client_Accounts", param.toString());

                        // A null parser, a null tree or an exception all yield an empty object,
                        // which the consumer sees as lacking "obj" and handles with the offline
                        // fallback.
                        if (jsonParser == null) {
                            return JsonNodeFactory.instance.objectNode();
                        }

                        ObjectMapper mapper = new ObjectMapper();

                        JsonNode cache = mapper.readTree(jsonParser);
                        if (cache != null) {
                            return cache;
                        }

                        return JsonNodeFactory.instance.objectNode();

                    } catch (Exception e) {
                        ba.optimus.helpers.optimus.AddError("ClientSOAFragment call", e.getMessage(), e);
                    }

                    return JsonNodeFactory.instance.objectNode();
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            new Consumer<JsonNode>() {
                                @Override
                                public void accept(JsonNode response) {
                                    try {
                                        // The reply counts as valid only if it has an "obj" member
                                        // and a "status_code" of 200; anything else shows a
                                        // connection notice and fills the view from local data.
                                        if (response == null || response.get("obj") == null || response.get("status_code").asInt() != 200) {
                                            Notifications.showNotification(getActivity(), "", getString(R.string.text_connection_problem) + "\n" + getString(R.string.text_data_inaccurate), 2);
                                            process_offline_data();
                                            return;
                                        }


                                        // Each amount stays 0 when its field is missing, so a
                                        // partial reply still fills every label.
                                        Double ffTotal = Double.valueOf(0), ffOwed = Double.valueOf(0), ffPaid = Double.valueOf(0), ffDue = Double.valueOf(0), ffLastPayment = Double.valueOf(0);

                                        if (response.get("obj").get("Total") != null)
                                            ffTotal = response.get("obj").get("Total").asDouble();
                                        if (response.get("obj").get("Paid") != null)
                                            ffPaid = response.get("obj").get("Paid").asDouble();
                                        if (response.get("obj").get("Owed") != null)
                                            ffOwed = response.get("obj").get("Owed").asDouble();
                                        if (response.get("obj").get("Due") != null)
                                            ffDue = response.get("obj").get("Due").asDouble();
                                        if (response.get("obj").get("LastPayment") != null)
                                            ffLastPayment = response.get("obj").get("LastPayment").asDouble();

                                        _lblTotal.setText(Common.GenerateFormatCurrency(ffTotal));
                                        _lblPaid.setText(Common.GenerateFormatCurrency(ffPaid));
                                        _lblOwed.setText(Common.GenerateFormatCurrency(ffOwed));

                                        _lblDue.setText(Common.GenerateFormatCurrency(ffDue));

                                        // When Due_Details is present, its HTML replaces the plain
                                        // due amount set just above in the same label.
                                        if (response.get("obj").get("Due_Details") != null) {
                                            TextView _lblDue2 = (TextView) getView().findViewById(R.id.lblDue);
                                            _lblDue2.setText(Html.fromHtml(response.get("obj").get("Due_Details").asText()));
                                        }

                                        // The server's ReportDetail rows become the new lines;
                                        // filter_items and bind_order_code read their OrderDate,
                                        // PaymentDate, Total, Owed and order_code fields.
                                        lines = (ArrayNode) response.get("obj").get("ReportDetail");
                                        cursorAdapter = new ClientSOAAdapter(getActivity(), lines);

                                        list.setAdapter(cursorAdapter);

                                        // Rebuilds the spinner from the new rows so the order
                                        // codes always match what is listed.
                                        bind_order_code();

                                        // Broadcasts the full reply under "CLIENT_SOA_CHECKED"
                                        // after the view has been filled.
                                        ba.optimus.helpers.Common.send_broadcast("CLIENT_SOA_CHECKED", response, null);

                                    } catch (Exception ex) {
                                        optimus.AddError("ClientSOAFragment onNext", ex.getMessage(), ex);
                                    }
                                }
                            },
                            new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable e) {
                                    // Errors are only logged; the view keeps whatever it showed
                                    // before.
                                    Exception ex = new Exception(e.getMessage());
                                    optimus.AddError("ClientSOAFragment", ex.getMessage(), ex);
                                }
                            },
                            new Action() {
                                @Override
                                public void run() throws Exception {
                                    try {
                                        Notifications.hideLoading(getActivity());
                                    } catch (Exception ex) {
                                    }
                                }
                            }
                    );

        } catch (Exception ex) {
            optimus.AddError("ClientSOAFragment process", ex.getMessage(), ex);
        }
    }

    /**
     * Fills the view from the locally stored finance data. It gives each order the same field
     * names the server rows use, so the adapter, filter_items and bind_order_code work the same on
     * both sources. A null result leaves the view unchanged.
     */
    private void process_offline_data() {
        try {

            JsonNode data = DL_Clients.get_finance(this.ClientID);

            if (data == null) {
                return;
            }

            _lblTotal.setText(Common.GenerateFormat(data.get("total").asDouble()));
            // Paid is derived as total minus owed: total 500 and owed 200 show 300.
            _lblPaid.setText(Common.GenerateFormat(data.get("total").asDouble() - data.get("owed").asDouble()));
            _lblOwed.setText(Common.GenerateFormat(data.get("owed").asDouble()));

            //treba izracunati
            _lblDue.setText("0");

            // Each stored order is renamed from snake_case to the server's field names; for
            // example, order_reference becomes OrderNumber.
            lines = JsonNodeFactory.instance.arrayNode();

            for (JsonNode order : data.get("orders")) {
                ObjectNode line = JsonNodeFactory.instance.objectNode();
                line.put("OrderNumber", order.get("order_reference").asText());
                line.put("order_code", order.get("order_code").asText());
                line.put("OrderDate", order.get("order_date").asLong());
                line.put("PaymentDate", order.get("payment_date").asLong());
                line.put("Total", order.get("total").asDouble());
                line.put("Owed", order.get("owed").asDouble());

                lines.add(line);
            }

            bind_order_code();

            cursorAdapter = new ClientSOAAdapter(getActivity(), lines);
            list.setAdapter(cursorAdapter);

        } catch (Exception ex) {
            optimus.AddError("ClientSOAFragment process", ex.getMessage(), ex);
        }
    }

    /**
     * Hides rows that fail either filter and recomputes the totals from the rows still shown. A
     * row whose Total is 100, Owed is 40 and PaymentDate is in the past adds 100 to total, 60 to
     * paid, 40 to owed and 40 to due. If cursorAdapter is null, the exception is caught and
     * logged.
     */
    private void filter_items() {
        try {

            // Clearing first means each call starts from a fully visible list, so a filter that
            // was loosened shows its rows again.
            cursorAdapter.clearHiddenItems();

            Double _total = Double.valueOf(0), _paid = Double.valueOf(0), _owed = Double.valueOf(0), _due = Double.valueOf(0);

            for (int i = 0; i < lines.size(); i++) {

                Boolean hide_item = false;

                // A code filter applies only when the selected item's id is above 0; the "-" entry
                // at id 0 keeps every code.
                if (sp_order_code.getSelectedItem() != null && ((SpinnerItem) sp_order_code.getSelectedItem()).getId() > 0 && lines.get(i).get("order_code").asText().equals(((SpinnerItem) sp_order_code.getSelectedItem()).getCode()) == false) {

                    cursorAdapter.hideItem(i);
                    hide_item = true;
                }

                // With a payment-date limit set, rows due after it are hidden; a row exactly at
                // the limit stays.
                if (lit_payment_date.getTag() != null && (lines.get(i).get("PaymentDate").asLong() > (Long) lit_payment_date.getTag())) {

                    cursorAdapter.hideItem(i);
                    hide_item = true;
                }


                if (hide_item == false) {

                    _total += lines.get(i).get("Total").asDouble();
                    _paid += (lines.get(i).get("Total").asDouble() - lines.get(i).get("Owed").asDouble());
                    _owed += lines.get(i).get("Owed").asDouble();

                    // Due counts the owed amount of visible rows whose payment date has already
                    // passed.
                    if (lines.get(i).get("PaymentDate").asLong() < System.currentTimeMillis()) {
                        _due += lines.get(i).get("Owed").asDouble();
                    }
                }


            }

            // Totals here go through GenerateFormat, while the online load uses
            // GenerateFormatCurrency, so the label format can change once a filter runs.
            _lblTotal.setText(Common.GenerateFormat(_total));
            _lblPaid.setText(Common.GenerateFormat(_paid));
            _lblOwed.setText(Common.GenerateFormat(_owed));
            _lblDue.setText(Common.GenerateFormat(_due));

        } catch (Exception ex) {
            optimus.AddError("ClientSOAFragment filter_items", ex.getMessage(), ex);
        }
    }

    /**
     * Groups lines by order_code, summing Owed per code, and rebuilds the spinner with a leading
     * "-" entry. Rows owed 10 under A, 5 under B and 20 under A give A owed 30 and B owed 5,
     * listed as "-", then A with id 1, then B with id 2.
     */
    private void bind_order_code() {
        try {

            ArrayNode order_codes = JsonNodeFactory.instance.arrayNode();

            for (JsonNode line : lines) {

                // Rows without an order_code are left out of the spinner but stay in the list.
                if (line.get("order_code") == null) {
                    continue;
                }

                String _order_code = line.get("order_code").asText();
                Boolean isFound = false;

                // A linear search keeps the codes in the order they first appear in lines.
                for (JsonNode is : order_codes) {

                    if (is.get("code").asText().equals(_order_code)) {

                        ((ObjectNode)is).put("owed", is.get("owed").asDouble() + line.get("Owed").asDouble());
                        isFound = true;
                        break;
                    }
                }

                if (isFound == false) {
                    ObjectNode node = JsonNodeFactory.instance.objectNode();
                    node.put("name", _order_code);
                    node.put("code", _order_code);
                    node.put("owed", line.get("Owed").asDouble());

                    order_codes.add(node);
                }
            }

            // With no codes at all the spinner is not rebuilt and keeps any earlier items.
            if (order_codes.size() > 0) {
                Cursor categories_cur = DL_Products.GET_Categories();

                JsonNode categories = Common.cur2ArrayNode(categories_cur);
                categories_cur.close();

                order_code_items = new SpinnerItem[order_codes.size() + 1];
                order_code_items[0] = new SpinnerItem(0L, "-", "-");
                for (int i = 0; i < order_codes.size(); i++) {

                    String categoryName = "";

                    // The label is prefixed with the product category whose code equals the order
                    // code; with no match the label is the code after a single space.
                    for (JsonNode _category : categories) {

                        if (_category.get("code").asText().equals(order_codes.get(i).get("code").asText())) {
                            categoryName = _category.get("name").asText();
                            break;
                        }
                    }

                    String name = categoryName + " " + order_codes.get(i).get("code").asText();
                    // Each item also carries a line with the total owed for that code.
                    order_code_items[i + 1] = new SpinnerItem(Integer.valueOf(i + 1).longValue(), name, order_codes.get(i).get("code").asText(), getString(R.string.text_towards_zero) + ": " + Common.GenerateFormat(order_codes.get(i).get("owed").asDouble()));
                }

                adapter_order_code = new SpinnerAdapter(getActivity(), R.layout.spinner_second_item, order_code_items);
                sp_order_code.setAdapter(adapter_order_code);
            }
        } catch (Exception ex) {
            optimus.AddError("ClientSOAFragment bind_order_code", ex.getMessage(), ex);
        }
    }

}
