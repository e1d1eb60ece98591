/*
 * Lets the user pick a date range, a product category and a brand, then loads that client's order
 * history from reports/GET_Client_Order_History and builds two lists from the reply. onViewCreated
 * sets the default range, fills both spinners from the local product tables, and wires the date
 * labels and the detail button. process() posts the filters off the main thread and binds the
 * result on the main thread. The chosen dates live in the two date labels: the text is for
 * display, and the content description holds the epoch-millisecond value that process() sends.
 * Tapping a row in the order list opens a dialog of that order's items, and a second list shows
 * per-product totals.
 */
package ba.optimus.fragments.clients;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ba.optimus.R;
import ba.optimus.data.DL_Products;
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
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class ClientOrderHistoryFragment extends BaseFragment implements DatePickerDialog.OnDateSetListener {
    /**
     * Stays 0 unless the arguments hold an "ID" entry.
     */
    private Long ClientID = 0L;
    /**
     * Shared by all instances; in this class it is used only on the main thread, for the default
     * labels and for order dates.
     */
    private static SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("dd.MM.yyyy");
    private TextView litStartTime;
    private TextView litEndTime;
    SearchableSpinner sp_category;
    SearchableSpinner sp_brand;
    SearchableSpinnerAdapter adapter_category;
    SearchableSpinnerAdapter adapter_brand;
    private Calendar calendar;
    /**
     * Parallel to the category spinner: index 0 is the "-" placeholder with ID 0, so a spinner
     * position maps straight to an entry here.
     */
    ArrayList<SpinnerItem> category_items = new ArrayList<>();
    ArrayList<SpinnerItem> brand_items = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Each argument is read only when it is present; a missing Bundle or key leaves the
            // default.
            if ((getArguments() != null) && (getArguments().get("ID") != null)) {
                ClientID = getArguments().getLong("ID");
            }
            if ((getArguments() != null) && (getArguments().get("SecondID") != null)) {
                getArguments().getLong("SecondID");
            }
        } catch (Exception ex) {
            optimus.AddError("ClientHistory onCreate", ex.getMessage(), ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.fragment_clients_order_history, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            litStartTime = (TextView) getView().findViewById(R.id.litStartDate);
            litEndTime = (TextView) getView().findViewById(R.id.litEndDate);

            calendar = Calendar.getInstance();
            sp_category = (SearchableSpinner) getView().findViewById(R.id.sp_category);
            sp_category.setTitle(getString(R.string.s_select_category));
            sp_brand = (SearchableSpinner) getView().findViewById(R.id.sp_brand);
            sp_brand.setTitle(getString(R.string.s_select_brand));

            Calendar now = Calendar.getInstance();
            // The start defaults to the first day of the current month at 00:00:00; the end
            // defaults to the current moment.
            now.set(Calendar.DAY_OF_MONTH, 1);
            now.set(Calendar.HOUR_OF_DAY, 0);
            now.set(Calendar.MINUTE, 0);
            now.set(Calendar.SECOND, 0);

            // Both pickers report back to this fragment's onDateSet; this one opens on the default
            // start date.
            final DatePickerDialog datePickerDialogOrderDate = DatePickerDialog.newInstance(ClientOrderHistoryFragment.this, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
            litStartTime.setText(gDateFormatDataItem.format(new Date(now.getTimeInMillis())));
            // The content description carries the timestamp in milliseconds as text; process()
            // reads it back as start_date.
            litStartTime.setContentDescription(Long.toString(now.getTimeInMillis()));


            // Reuses the same Calendar for the end date, so the start values must be taken before
            // this reset.
            now.setTimeInMillis(System.currentTimeMillis());

            final DatePickerDialog datePickerDialogPaymentDate = DatePickerDialog.newInstance(ClientOrderHistoryFragment.this, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
            litEndTime.setText(gDateFormatDataItem.format(new Date(now.getTimeInMillis())));
            litEndTime.setContentDescription(Long.toString(now.getTimeInMillis()));

            // Both pickers allow years from 2000 up to two years past the current one.
            datePickerDialogOrderDate.setYearRange(2000, now.get(Calendar.YEAR) + 2);
            datePickerDialogPaymentDate.setYearRange(2000, now.get(Calendar.YEAR) + 2);

            litStartTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag "0" comes back to onDateSet through view.getTag() and selects the
                    // start label; the tag "1" below selects the end label.
                    datePickerDialogOrderDate.show(getFragmentManager(), "0");
                }
            });
            litEndTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    datePickerDialogPaymentDate.show(getFragmentManager(), "1");
                }
            });


            category_items = new ArrayList<>();
            // Placeholder at index 0 with ID 0, which is sent when no category is chosen.
            category_items.add(new SpinnerItem(0l, "-", ""));
            Cursor cur = DL_Products.GET_Categories("", 0l);
            while (cur.moveToNext()) {
                // Rows are read by column name: category_id, name and code; the brand query below
                // is read the same way with brand_id.
                category_items.add(new SpinnerItem(cur.getLong(cur.getColumnIndex("category_id")), cur.getString(cur.getColumnIndex("name")), cur.getString(cur.getColumnIndex("code"))));
            }
            cur.close();
            adapter_category = new SearchableSpinnerAdapter(getActivity(), category_items);
            sp_category.setAdapter(adapter_category);


            brand_items = new ArrayList<>();
            brand_items.add(new SpinnerItem(0l, "-", ""));
            Cursor cur2 = DL_Products.GET_Brands_v2("", 0l, true);
            while (cur2.moveToNext()) {
                brand_items.add(new SpinnerItem(cur2.getLong(cur2.getColumnIndex("brand_id")), cur2.getString(cur2.getColumnIndex("name")), cur2.getString(cur2.getColumnIndex("code"))));
            }
            cur2.close();
            adapter_brand = new SearchableSpinnerAdapter(getActivity(), brand_items);
            sp_brand.setAdapter(adapter_brand);

            // The detail button is shown and wired only after both spinner lists are filled, so
            // process() indexes lists that hold at least the placeholder.
            getView().findViewById(R.id.btnOrderDetail).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btnOrderDetail).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    process();
                }
            });

        } catch (Exception ex) {
            optimus.AddError("ClientHistory onViewCreated", ex.getMessage(), ex);
        }
    }


    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // Parses the tag given to show(); a tag other than "0" or "1" falls through the switch and
        // changes nothing.
        int DateType = Integer.parseInt(view.getTag());
        switch (DateType) {
            case 0: {
                // Built by hand, so day 5 with monthOfYear 2 reads 5.3 followed by the year;
                // monthOfYear is zero-based, hence the +1.
                litStartTime.setText(dayOfMonth + "." + (monthOfYear + 1) + "." + year);
                // Midnight local time of the chosen day, stored as text for process().
                calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                litStartTime.setContentDescription(Long.toString(calendar.getTimeInMillis()));
                break;
            }
            case 1: {
                litEndTime.setText(dayOfMonth + "." + (monthOfYear + 1) + "." + year);
                calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                litEndTime.setContentDescription(Long.toString(calendar.getTimeInMillis()));
                break;
            }
        }
    }

    /**
     * Posts the current filters and rebuilds both result lists. It checks connectivity first,
     * shows the loading indicator, and then runs the request on the io scheduler and the binding
     * on the main thread. The indicator is hidden on a null or non-200 reply, on error and on
     * completion.
     */
    private void process() {
        try {
            if (!Common.isNetworkAvailable()) {
                Notifications.showNotification(getActivity(), "", getString(R.string.no_connectivity), Toast.LENGTH_LONG);
                return;
            }
            Notifications.showLoading(getActivity());

            Observable.fromCallable(new Callable<JsonNode>() {
                @Override
                public JsonNode call() {
                    try {
                        JSONObject jsonBody = new JSONObject();
                        // The dates go out as millisecond strings taken from the labels' content
                        // descriptions, not from the displayed text.
                        jsonBody.put("start_date", litStartTime.getContentDescription().toString());
                        jsonBody.put("end_date", litEndTime.getContentDescription().toString());
                        jsonBody.put("client_id", ClientID);
                        if (category_items != null && category_items.size() > 0) {
                            // The selected spinner position indexes the parallel list; with the
                            // placeholder selected, category_id is 0, and brand_id works the same
                            // way.
                            jsonBody.put("category_id", category_items.get(sp_category.getSelectedItemPosition()).getId());
                        }
                        if (brand_items != null && brand_items.size() > 0) {
                            jsonBody.put("brand_id", brand_items.get(sp_brand.getSelectedItemPosition()).getId());
                        }

                        JsonParser jsonParser = new CustomHttpClient().postParser(
                                optimus.URL + "reports/GET_Client_Order_History",
                                jsonBody.toString());

                        // Reads the whole response stream into a tree here, on the io thread.
                        return new ObjectMapper().readTree(jsonParser);

                    } catch (Exception ex) {
                        optimus.AddError("ClientHistory call", ex.getMessage(), ex);
                    }
                    // On any failure the callable returns null; RxJava 2 does not emit null values
                    // and signals a NullPointerException to the error consumer instead, which logs
                    // it and hides the indicator.
                    return null;
                }
            }).
                    subscribeOn(Schedulers.io()).
                    observeOn(AndroidSchedulers.mainThread()).
                    subscribe(new Consumer<JsonNode>() {
                        @Override
                        public void accept(JsonNode jsonNode) throws Exception {
                            try {
                                if (jsonNode == null) {
                                    Notifications.hideLoading(getActivity());
                                    return;
                                }
                                // The reply carries its own status_code; any value other than 200
                                // clears the indicator and leaves the previous lists in place.
                                int StatusCode = jsonNode.get("status_code").asInt();
                                if (StatusCode != 200) {
                                    Notifications.hideLoading(getActivity());
                                    return;
                                }

                                final LayoutInflater mInflater = LayoutInflater.from(getActivity());
                                // Details and Totals arrive as JSON text inside string fields, so
                                // each is read with asText() and parsed again into an array.
                                ArrayNode jsonObjectOH = (ArrayNode) new ObjectMapper().readTree(jsonNode.get("obj").get("Details").asText());
                                ArrayNode jsonObjectT = (ArrayNode) new ObjectMapper().readTree(jsonNode.get("obj").get("Totals").asText());

                                LinearLayout items_list_1;
                                items_list_1 = getView().findViewById(R.id.llItems);
                                // Cleared first, so that a repeated search replaces the rows
                                // instead of appending to them.
                                items_list_1.removeAllViews();
                                for (int object_pos = 0; object_pos < jsonObjectOH.size(); object_pos++) {

                                    // Each entry is one order: OrderDate in epoch milliseconds is
                                    // shown through dd.MM.yyyy, OrderID, GrandTotal, Total and
                                    // DiscountPercentage fill the reused item_1 columns, and Items
                                    // holds the order's product lines.
                                    final JsonNode child = jsonObjectOH.get(object_pos);
                                    final JsonNode items = child.get("Items");
                                    final View child_view = mInflater.inflate(R.layout.item_1, items_list_1, false);
                                    // Order rows hide the initial-letter badge; the item rows in
                                    // the dialog and the totals list fill it instead.
                                    child_view.findViewById(R.id.item_image_text).setVisibility(View.GONE);
                                    ((TextView) child_view.findViewById(R.id.LSName)).setText(gDateFormatDataItem.format(new Date(child.get("OrderDate").asLong())));
                                    ((TextView) child_view.findViewById(R.id.LSPrice)).setText(child.get("OrderID").asText());
                                    ((TextView) child_view.findViewById(R.id.LSQty)).setText(child.get("GrandTotal").asText());
                                    ((TextView) child_view.findViewById(R.id.LSNetPrice)).setText(child.get("Total").asText());
                                    ((TextView) child_view.findViewById(R.id.LSDiff)).setText(child.get("DiscountPercentage").asText());
                                    child_view.setTag(items);

                                    // Tapping an order opens a dialog listing its items.
                                    child_view.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                // The loading indicator covers building the dialog
                                                // and is hidden just before the dialog shows.
                                                Notifications.showLoading(getActivity());

                                                // A new dialog is built on every tap from the Items
                                                // array captured for this row.
                                                final Dialog dialog = new Dialog(getActivity(), R.style.Theme_Optimus_Dialog_NoTitle);
                                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                dialog.setContentView(R.layout.fragment_order_items);

                                                LinearLayout items_list = dialog.findViewById(R.id.llOrderItems);
                                                items_list.removeAllViews();
                                                for (int i = 0; i < items.size(); i++) {
                                                    final JsonNode obj = items.get(i);
                                                    final View child_view = mInflater.inflate(R.layout.item_1, items_list, false);

                                                    final String temp = obj.get("ProductName").asText();
                                                    // The badge shows the first character of the product
                                                    // name; an empty name leaves it unset, and substring
                                                    // is not called on an empty string.
                                                    if (temp.length() > 0) {
                                                        ((TextView) child_view.findViewById(R.id.item_image_text)).setText(temp.substring(0, 1));
                                                    }
                                                    ((TextView) child_view.findViewById(R.id.LSName)).setText(obj.get("ProductName").asText());
                                                    ((TextView) child_view.findViewById(R.id.LSPrice)).setText(obj.get("ProductID").asText() + " (" + obj.get("Quantity").asText() + ")");
                                                    ((TextView) child_view.findViewById(R.id.LSQty)).setText(obj.get("GrandTotal").asText());
                                                    ((TextView) child_view.findViewById(R.id.LSNetPrice)).setText(obj.get("Total").asText());
                                                    ((TextView) child_view.findViewById(R.id.LSDiff)).setText(obj.get("DiscountPercentage").asText());

                                                    // Each item is followed by a divider, so n items
                                                    // give 2n children.
                                                    items_list.addView(child_view);
                                                    View view_divider = mInflater.inflate(R.layout.item_divider, items_list, false);
                                                    items_list.addView(view_divider);
                                                }
                                                Notifications.hideLoading(getActivity());
                                                dialog.show();

                                            } catch (Exception ex) {
                                                optimus.AddError("ClientHistory v.setOnClickListener", ex.getMessage(), ex);
                                            }
                                        }
                                    });

                                    items_list_1.addView(child_view);
                                    View view_divider = mInflater.inflate(R.layout.item_divider, items_list_1, false);
                                    items_list_1.addView(view_divider);
                                }


                                // Reuses the variable for the totals container, which is filled
                                // the same way from Totals; its rows have no discount column and
                                // no click handler.
                                items_list_1 = getView().findViewById(R.id.llItemsT);
                                items_list_1.removeAllViews();
                                for (int object_pos = 0; object_pos < jsonObjectT.size(); object_pos++) {

                                    final JsonNode child = jsonObjectT.get(object_pos);
                                    final View child_view = mInflater.inflate(R.layout.item_1, items_list_1, false);
                                    final String temp = child.get("ProductName").asText();
                                    if (temp.length() > 0) {
                                        ((TextView) child_view.findViewById(R.id.item_image_text)).setText(temp.substring(0, 1));
                                    }
                                    ((TextView) child_view.findViewById(R.id.LSName)).setText(child.get("ProductName").asText());
                                    ((TextView) child_view.findViewById(R.id.LSPrice)).setText(child.get("ProductID").asText() + " (" + child.get("Quantity").asText() + ")");
                                    ((TextView) child_view.findViewById(R.id.LSQty)).setText(child.get("GrandTotal").asText());
                                    ((TextView) child_view.findViewById(R.id.LSNetPrice)).setText(child.get("Total").asText());
                                    items_list_1.addView(child_view);
                                    View view_divider = mInflater.inflate(R.layout.item_divider, items_list_1, false);
                                    items_list_1.addView(view_divider);
                                }

                            } catch (Exception ex) {
                                optimus.AddError("ClientHistory onNext", ex.getMessage(), ex);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            // Only the throwable's message is carried over into the logged
                            // exception.
                            Exception ex = new Exception(throwable.getMessage());
                            optimus.AddError("ClientHistory", ex.getMessage(), ex);
                            Notifications.hideLoading(getActivity());
                        }
                    }, new Action() {
                        @Override
                        public void run() throws Exception {
                            // Completion follows a successful onNext, so this is where the
                            // indicator is hidden once the lists are built; an exception while
                            // hiding it is ignored.
                            try {
                                Notifications.hideLoading(getActivity());
                            } catch (Exception ex) {
                            }
                        }
                    });
        } catch (Exception ex) {
            // Catches failures raised on the calling thread while the request is being started.
            optimus.AddError("ClientHistory process", ex.getMessage(), ex);
        }

    }

}
