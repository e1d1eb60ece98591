/*
 * Edits the header of the order returned by optimus.getOrder(): client, delivery place, contact,
 * the three dates, status, document type, order type, payment method, direction, warehouse,
 * product category, note and order code. onViewCreated finds the views and runs the bind methods,
 * which fill each SearchableSpinner from DL_ cursors into a parallel SpinnerItem list and restore
 * earlier choices from the order's Relations JSON. Listeners attached afterwards react to picks,
 * recalculate totals and call saveOrder, which copies the spinner selections back into Relations
 * and hands the order to optimus.setOrder. Credit checks combine the payment method's data JSON, a
 * background request for client balances and RxBus events, and can hide the add and submit buttons
 * before the preview fragment opens.
 */
package ba.optimus.fragments.orders.normal;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import ba.optimus.activities.orders.OrderActivity;
import ba.optimus.data.DL_Additional;
import ba.optimus.data.DL_Clients;
import ba.optimus.data.DL_Orders;
import ba.optimus.data.DL_Products;
import ba.optimus.fragments.clients.ClientSOAFragment;
import ba.optimus.fragments.deliveryplaces.StoreCheckViewFragment;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.optimus;
import ba.optimus.helpers.spinners.SearchableSpinner;
import ba.optimus.helpers.spinners.SearchableSpinnerAdapter;
import ba.optimus.models.Client;
import ba.optimus.models.Contact;
import ba.optimus.models.User;
import ba.optimus.services.ProximityService;

import ba.optimus.R;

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

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no order of its own: every handler reads and changes the shared order through
 * optimus.getOrder() and stores it again with optimus.setOrder().
 */
public class OrderEditFragment extends BaseFragment {

    /**
     * The three autocomplete fields keep the id of the chosen row in their content description as
     * a decimal string, reset to "0" when cleared; the filters, the item handlers and saveOrder
     * read it back with Long.parseLong, so it must always hold a number.
     */
    AutoCompleteTextView txb_client;
    AutoCompleteTextView txb_deliveryplace;
    AutoCompleteTextView txb_contact;
    /**
     * Created in bindListeners with a null cursor; each adapter gets its rows only from its
     * FilterQueryProvider as the user types.
     */
    SimpleCursorAdapter mAdapterClients;
    SimpleCursorAdapter mAdapterDeliveryPlaces;
    SimpleCursorAdapter mAdapterContacts;

    /**
     * Formats the epoch-millisecond order, payment and delivery dates as day.month.four-digit-year
     * for the three date labels.
     */
    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
    Button btn_submit;

    ImageButton btn_clear_client;
    ImageButton btn_clear_deliveryplace;
    ImageButton btn_clear_contact;

    /**
     * Set to the current time in onViewCreated; the order date picker writes the chosen day into
     * it and takes its starting date from it, and the delivery date picker also reads its starting
     * year, month and day from it.
     */
    Calendar c;
    TextView lit_paymentdate;
    TextView lit_deliverydate;
    TextView lit_orderdate;

    /**
     * Index i of each list matches position i of its spinner's adapter, which is how saveOrder
     * turns a selected position back into a SpinnerItem; the status, document type and category
     * lists are appended to in bindData, while the other lists are replaced by new ones whenever
     * their bind method runs again.
     */
    ArrayList<SpinnerItem> order_status_items = new ArrayList<>();
    ArrayList<SpinnerItem> document_type_items = new ArrayList<>();
    ArrayList<SpinnerItem> order_type_items = new ArrayList<>();
    ArrayList<SpinnerItem> payment_method_items = new ArrayList<>();
    ArrayList<SpinnerItem> direction_items = new ArrayList<>();
    ArrayList<SpinnerItem> warehouse_items = new ArrayList<>();
    ArrayList<SpinnerItem> product_category_items = new ArrayList<>();

    /**
     * Plain text inputs whose changes are saved through text watchers; the delivery address input
     * and its header are shown only when the user setting CUSTOM_DELIVERY_ADDRESS is on.
     */
    EditText txb_note;
    EditText txb_order_code;
    EditText txb_delivery_address;
    TextView lit_delivery_address_header;

    SearchableSpinner sp_status;
    SearchableSpinner sp_document_type;
    SearchableSpinner sp_order_type;
    SearchableSpinner sp_payment_method;
    SearchableSpinner sp_direction;
    SearchableSpinner sp_warehouse;
    SearchableSpinner sp_product_category;

    SearchableSpinnerAdapter adapter_order_status;
    SearchableSpinnerAdapter adapter_document_type;
    SearchableSpinnerAdapter adapter_order_type;
    SearchableSpinnerAdapter adapter_payment_method;
    SearchableSpinnerAdapter adapter_direction;
    SearchableSpinnerAdapter adapter_warehouse;
    SearchableSpinnerAdapter adapter_product_category;

    /**
     * One day in milliseconds, 1000 * 60 * 60 * 24 = 86,400,000, held as Long so that products
     * such as 30 * day = 2,592,000,000 run in long arithmetic and do not pass the int maximum of
     * 2,147,483,647; dividing a timestamp by it gives a whole day index.
     */
    private Long day = 1000 * 60 * 60 * 24L;

    /**
     * Shared by the add button and the joined-account menu rows, so a tap on any of them within
     * 1000 ms of the previous accepted tap is ignored.
     */
    private long lastClickTime = 0;
    LinearLayout ll_menu;
    LinearLayout ll_delivery_date;
    LinearLayout ll_container;
    LinearLayout ll_product_category;

    /**
     * Snapshot of the order's Relations parsed in bindData; setDirection, bindOrderType and
     * bindWarehouse restore selections from it, and the delivery place handler clears its
     * Direction_ keys, while saveOrder and bindPaymentMethods parse their own local copies and
     * never update this field.
     */
    JSONObject relation = new JSONObject();

    /**
     * Inflates the layout without attaching it to the container; views are looked up and wired in
     * onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // All setup below sits in one try block, so an exception in any step is logged and the
        // remaining steps, including the RxBus subscription, are skipped.
        super.onViewCreated(view, savedInstanceState);
        try {
            // getView() returns the view passed in here, since onCreateView has already returned
            // it.
            txb_client = (AutoCompleteTextView) getView().findViewById(R.id.txb_client);
            txb_deliveryplace = (AutoCompleteTextView) getView().findViewById(R.id.txb_deliveryplace);
            txb_contact = (AutoCompleteTextView) getView().findViewById(R.id.txb_contact);

            txb_client.setDropDownBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.autocomplete_drawable));
            txb_deliveryplace.setDropDownBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.autocomplete_drawable));
            txb_contact.setDropDownBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.autocomplete_drawable));

            btn_clear_client = (ImageButton) getView().findViewById(R.id.btn_clear_client);
            btn_clear_deliveryplace = (ImageButton) getView().findViewById(R.id.btn_clear_deliveryplace);
            btn_clear_contact = (ImageButton) getView().findViewById(R.id.btn_clear_contact);

            lit_orderdate = (TextView) getView().findViewById(R.id.lit_orderdate);

            lit_deliverydate = (TextView) getView().findViewById(R.id.lit_deliverydate);
            lit_paymentdate = (TextView) getView().findViewById(R.id.lit_paymentdate);

            ll_delivery_date = (LinearLayout) getView().findViewById(R.id.ll_delivery_date);
            // Found but not read anywhere in this method.
            LinearLayout ll_cg = getView().findViewById(R.id.ll_cg);
            ll_menu = getView().findViewById(R.id.ll_menu);
            ll_product_category = getView().findViewById(R.id.ll_product_category);
            ll_container = getView().findViewById(R.id.ll_container);


            txb_note = (EditText) getView().findViewById(R.id.txb_note);
            txb_order_code = (EditText) getView().findViewById(R.id.txb_order_code);

            txb_delivery_address = getView().findViewById(R.id.txb_delivery_address);
            lit_delivery_address_header = getView().findViewById(R.id.lit_delivery_address_header);

            // The custom delivery address input is shown or hidden as a pair with its header;
            // saveOrder and bindData also write and read delivery_address only while this setting
            // is on.
            if (optimus.getUser_2().CUSTOM_DELIVERY_ADDRESS){
                txb_delivery_address.setVisibility(View.VISIBLE);
                lit_delivery_address_header.setVisibility(View.VISIBLE);
            }else{
                txb_delivery_address.setVisibility(View.GONE);
                lit_delivery_address_header.setVisibility(View.GONE);
            }

            // Each SearchableSpinner gets a title from string resources; its item list comes later
            // from the bind methods.
            sp_status = (SearchableSpinner) getView().findViewById(R.id.sp_status);
            sp_status.setTitle(getString(R.string.order_status));
            sp_document_type = (SearchableSpinner) getView().findViewById(R.id.sp_document_type);
            sp_document_type.setTitle(getString(R.string.document_type));
            sp_order_type = (SearchableSpinner) getView().findViewById(R.id.sp_order_type);
            sp_order_type.setTitle(getString(R.string.order_type));
            sp_payment_method = (SearchableSpinner) getView().findViewById(R.id.sp_payment_method);
            sp_payment_method.setTitle(getString(R.string.titepaymentmethod));
            sp_direction = (SearchableSpinner) getView().findViewById(R.id.sp_direction);
            sp_direction.setTitle(getString(R.string.directionofsale));
            sp_warehouse = (SearchableSpinner) getView().findViewById(R.id.sp_warehouse);
            sp_warehouse.setTitle(getString(R.string.warehouse));
            sp_product_category = (SearchableSpinner) getView().findViewById(R.id.sp_product_category);
            sp_product_category.setTitle(getString(R.string.category));


            // localCal is not read after this; c becomes the shared calendar for the date pickers.
            Calendar localCal = Calendar.getInstance();
            c = Calendar.getInstance();
            // btn_submit must be found before bindTotals, which writes the total into its label.
            btn_submit = (Button) getView().findViewById(R.id.btn_submit);

            // Order matters: bindData ends by emptying the payment method spinner and
            // bindPaymentMethods refills it right after; bindListeners runs once the spinners are
            // filled; the final saveOrder writes all bound selections back into the order.
            bindTotals();
            bindData();
            bindPaymentMethods();
            bindOrderType();
            bindListeners();
            bindDeliveryDate();
            saveOrder();

            // Marks the order with Sync 0 and recomputes its prices, discounts and totals after
            // binding; bindTotals ran before this step, so the label was set from the totals as
            // they stood before the recalculation.
            if (optimus.getOrder() != null){
                optimus.getOrder().Sync = 0;
                optimus.getOrder().set_prices_and_discounts();
                optimus.getOrder().CalculateTotal(true, true);
            }

            // subscribers
            RxBus.subscribe(0, this, new Consumer<Object>() {
                // Subscribed on channel 0 with this fragment as subscriber; the consumer handles
                // total refreshes and the result of a client account check carried in event.node.
                @Override
                public void accept(Object o) {
                    EventData event;
                    try {
                        // Events can arrive while the fragment is not attached, so nothing is
                        // touched unless isAdded() is true.
                        if (isAdded()) {
                            event = (EventData) o;
                            if (event.message == "ORDER_UPDATED" || event.message == "ORDER_SAVED")
                                bindTotals();

                            // The add and submit buttons are first shown again; every early return
                            // below leaves them visible, and only a matching blocking rule hides
                            // them.
                            if (event.message == "CLIENT_SOA_CHECKED") {
                                ObjectNode paymentMethod;

                                getView().findViewById(R.id.btn_add).setVisibility(View.VISIBLE);
                                getView().findViewById(R.id.btn_submit).setVisibility(View.VISIBLE);

                                // A client whose CheckCreditLimit is zero or less skips every
                                // credit check.
                                if (optimus.getOrder().client.CheckCreditLimit<=0)
                                    return;

                                // The event must carry node.obj.Due; without it the buttons simply
                                // stay visible.
                                if (event.node == null || event.node.get("obj").get("Due") == null)
                                    return;

                                // The payment method's data column holds a JSON string; a missing
                                // or empty value means no credit rule applies to this payment
                                // method.
                                paymentMethod = DL_Additional.GET_PaymentMethod(optimus.getOrder().PaymentMethodID);
                                if (paymentMethod == null || paymentMethod.get("data") == null)
                                    return;

                                if (TextUtils.isEmpty(paymentMethod.get("data").asText()))
                                    return;

                                try {
                                    // Parsing failures and missing fields below throw into the
                                    // catch that logs "credit check", leaving the buttons as set
                                    // above.
                                    ObjectNode paymnentMethodData = (ObjectNode) optimus.mapperTemp.readTree(paymentMethod.get("data").asText());
                                    // The presence of the key alone, before its boolean is
                                    // checked, locks payment method and client editing whenever
                                    // BLOCK_CLIENTS_ORDER is above zero.
                                    if (paymnentMethodData.has("check_credit_limit")){ //check credit limit exists
                                        if (optimus.getUser_2().BLOCK_CLIENTS_ORDER > 0){
                                            sp_payment_method.setEnabled(false);
                                            txb_client.setEnabled(false);
                                            btn_clear_client.setClickable(false);
                                        }
                                        if (!paymnentMethodData.get("check_credit_limit").asBoolean())
                                            return;

                                        // Mode 1 blocks on any due amount: Due 0.01 hides both
                                        // buttons, Due 0 does not.
                                        if (optimus.getUser_2().BLOCK_CLIENTS_ORDER == 1 && event.node.get("obj").get("Due").asDouble() > 0) { // any due amount
                                            Notifications.showNotification(getActivity(), "", getString(R.string.cant_create_order_due), 2);
                                            getView().findViewById(R.id.btn_add).setVisibility(View.GONE);
                                            getView().findViewById(R.id.btn_submit).setVisibility(View.GONE);
                                        }

                                        // Mode 2 blocks when Due exceeds the client's CreditLimit:
                                        // with CreditLimit 1000, Due 1200 blocks and Due 800
                                        // passes.
                                        if (optimus.getUser_2().BLOCK_CLIENTS_ORDER == 2 && event.node.get("obj").get("Due").asDouble() > optimus.getOrder().client.CreditLimit) { // due amount over credit limit
                                            Notifications.showNotification(getActivity(), "", getString(R.string.cant_create_order_climit), 2);
                                            getView().findViewById(R.id.btn_add).setVisibility(View.GONE);
                                            getView().findViewById(R.id.btn_submit).setVisibility(View.GONE);
                                        }

                                        // Modes 3 and 4 read Owed, not Due; Owed is read without a
                                        // null check, so a missing value throws into the catch
                                        // below and is logged.
                                        if (optimus.getUser_2().BLOCK_CLIENTS_ORDER == 3 && event.node.get("obj").get("Owed").asDouble() > 0) { // any owed amount
                                            Notifications.showNotification(getActivity(), "", getString(R.string.cant_create_order_inv_due), 2);
                                            getView().findViewById(R.id.btn_add).setVisibility(View.GONE);
                                            getView().findViewById(R.id.btn_submit).setVisibility(View.GONE);
                                        }

                                        // Mode 4 blocks when Owed exceeds CreditLimit: with
                                        // CreditLimit 500, Owed 600 blocks and Owed 500 passes.
                                        if (optimus.getUser_2().BLOCK_CLIENTS_ORDER == 4 && event.node.get("obj").get("Owed").asDouble() > optimus.getOrder().client.CreditLimit) { // owed amount over credit limit
                                            Notifications.showNotification(getActivity(), "", getString(R.string.cant_create_order_climit), 2);
                                            getView().findViewById(R.id.btn_add).setVisibility(View.GONE);
                                            getView().findViewById(R.id.btn_submit).setVisibility(View.GONE);
                                        }
                                    }
                                } catch (Exception mapperException) {
                                    optimus.AddError("OrderEditFragment onReceive credit check", mapperException.getMessage(), mapperException);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        optimus.AddError("OrderEditFragment onReceive", ex.getMessage(), ex);
                    }
                }
            });

        } catch (Exception ex) {
            optimus.AddError("OrderEdit onViewCreated", ex.getMessage(), ex);
        }
    }

    /**
     * On return to the screen, setClient runs again only while the order still has no client, so a
     * client from the current visit or from ProximityService can be picked up then.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (optimus.getOrder() != null){
                if (optimus.getOrder().client == null)
                    setClient();
            }
        } catch (Exception ex) {
            optimus.AddError("OrderEdit onResume", ex.getMessage(), ex);
        }
    }

    /**
     * Fills the status, document type, direction and product category spinners from local cursors,
     * restores selections, note, code, contact and delivery address from Relations, then calls
     * setClient and applies the saved product category.
     */
    private void bindData() {
        try {
            // A malformed or null Relations string is ignored here, leaving relation at its
            // previous value, which starts as an empty JSONObject.
            try {
                relation = new JSONObject(optimus.getOrder().Relations);
            } catch (Exception ex) {
            }

            lit_orderdate.setText(df.format(optimus.getOrder().OrderDate));
            lit_paymentdate.setText(df.format(optimus.getOrder().PaymentDate));
            lit_deliverydate.setText(df.format(optimus.getOrder().DeliveryDate));
            txb_note.setText(optimus.getOrder().Note);

            // Each status row becomes one SpinnerItem; the cursor is closed after reading, and
            // when it is null no adapter is built and the spinner receives a null adapter.
            Cursor crsOrderStatus = DL_Additional.Get_OrderStatus();
            if (crsOrderStatus != null) {
                String new_name = "";
                String new_form = "";
                while (crsOrderStatus.moveToNext()) {
                    new_name = "";
                    new_form = "";

                    // Status ids 1 to 4 map to fixed string resources; any other id gets empty
                    // texts. new_form goes in the position other lists use for the name, so
                    // saveOrder stores it as OrderStatusName.
                    switch (crsOrderStatus.getInt(crsOrderStatus.getColumnIndex("order_status_id"))) {
                        case 1:
                            new_name = getString(R.string.new_order);
                            new_form = getString(R.string.proposal);
                            break;
                        case 2:
                            new_name = getString(R.string.new_order);
                            new_form = getString(R.string.inquiry);
                            break;
                        case 3:
                            new_name = getString(R.string.new_order);
                            new_form = getString(R.string.orderqualified);
                            break;
                        case 4:
                            new_name = getString(R.string.new_visitorder);
                            new_form = getString(R.string.visitorder);
                            break;
                    }

                    order_status_items.add(new SpinnerItem
                            (
                                    crsOrderStatus.getLong(crsOrderStatus.getColumnIndex("order_status_id")),
                                    new_form,
                                    new_name
                            )
                    );
                }
                crsOrderStatus.close();
                adapter_order_status = new SearchableSpinnerAdapter(getActivity(), order_status_items);
            }
            sp_status.setAdapter(adapter_order_status);

            // When the document type table is empty a single placeholder with id 0, the "choose
            // one" text and code "00" is added, so the spinner and saveOrder always have an item
            // once the cursor is non-null.
            Cursor crsDocumentTypes = DL_Additional.Get_Document_Types();
            if (crsDocumentTypes!=null){
                if (crsDocumentTypes.getCount() > 0)
                    while (crsDocumentTypes.moveToNext())
                        document_type_items.add(new SpinnerItem
                                (
                                        crsDocumentTypes.getLong(crsDocumentTypes.getColumnIndex("document_type_id")),
                                        crsDocumentTypes.getString(crsDocumentTypes.getColumnIndex("name")),
                                        crsDocumentTypes.getString(crsDocumentTypes.getColumnIndex("code"))
                                ));
                else
                    document_type_items.add(new SpinnerItem
                            (
                                    0l,
                                    getString(R.string.chooseone),
                                    "00"
                            ));
                crsDocumentTypes.close();
            }
            adapter_document_type = new SearchableSpinnerAdapter(getActivity(), document_type_items);
            sp_document_type.setAdapter(adapter_document_type);


            // Starts with an empty adapter so the spinner shows nothing when there are no
            // directions; the real adapter replaces it only when rows exist.
            sp_direction.setAdapter(new SearchableSpinnerAdapter(getActivity(), new ArrayList<SpinnerItem>()));

            Cursor crsDirection = DL_Additional.Get_Directions();
            if (crsDirection != null) {
                if (crsDirection.getCount() > 0) {
                    // Placeholder " - " with id 0 and code "0" sits at position 0; setDirection
                    // treats position 0 as no direction chosen yet and may reload the list for the
                    // delivery place.
                    direction_items.add
                            (
                                    new SpinnerItem
                                            (
                                                    0l,
                                                    " - ",
                                                    "0"
                                            )
                            );

                    while (crsDirection.moveToNext())
                        direction_items.add(new SpinnerItem
                                (
                                        crsDirection.getLong(crsDirection.getColumnIndex("direction_id")),
                                        crsDirection.getString(crsDirection.getColumnIndex("name")),
                                        crsDirection.getString(crsDirection.getColumnIndex("code"))
                                ));
                    adapter_direction = new SearchableSpinnerAdapter(getActivity(), direction_items);
                    sp_direction.setAdapter(adapter_direction);
                }
                crsDirection.close();
            }

            // product categories
            Cursor crsProductCategories = DL_Products.GET_Parent_Categories("");
            // Top-level categories are loaded with an empty filter; without rows the spinner keeps
            // no adapter and the category handling below is skipped.
            if (crsProductCategories != null) {
                if (crsProductCategories.getCount() > 0) {
                    while (crsProductCategories.moveToNext())
                        product_category_items.add(new SpinnerItem
                                (
                                        crsProductCategories.getLong(crsProductCategories.getColumnIndex("category_id")),
                                        crsProductCategories.getString(crsProductCategories.getColumnIndex("name")),
                                        crsProductCategories.getString(crsProductCategories.getColumnIndex("code"))
                                ));
                    adapter_product_category = new SearchableSpinnerAdapter(getActivity(), product_category_items);
                    sp_product_category.setAdapter(adapter_product_category);
                }
                crsProductCategories.close();
            }


            // A default status above 1 from the current user is preselected by id; if no item has
            // that id, i ends equal to the list size and nothing is selected.
            if (optimus.currentUser.ORDER_STATUS > 1 && adapter_order_status != null) {
                int i = 0;
                for (SpinnerItem orderStatus : order_status_items) {
                    if (orderStatus.getId() == optimus.currentUser.ORDER_STATUS)
                        break;
                    i++;
                }

                if (i < order_status_items.size())
                    sp_status.setSelection(i, false);
            }

            // bindOrderType ends with saveOrder, which rewrites the order's Relations from the
            // current spinner positions before the restore block below reads it.
            bindOrderType();
            setDirection();
            bindWarehouse();
            bind_menu_button();

            try {
                // Relations is parsed again because bindOrderType above rewrote it through
                // saveOrder; a JSONException here is logged and skips the rest of this block.
                relation = new JSONObject(optimus.getOrder().Relations);
                // A stored OrderDiscount is copied onto the order.
                if (relation.has("OrderDiscount"))
                    optimus.getOrder().OrderDiscount = relation.getDouble("OrderDiscount");
                // The stored document type id is searched in the list; i reaching the list size
                // means no match and the selection is left unchanged.
                if (adapter_document_type != null) {
                    if (relation.has("DocumentTypeID")) {
                        int i = 0;
                        for (SpinnerItem orderStatus : document_type_items) {
                            if (orderStatus.getId() == relation.getInt("DocumentTypeID"))
                                break;
                            i++;
                        }

                        if (i < document_type_items.size())
                            sp_document_type.setSelection(i, false);
                    }
                }

                if (adapter_order_status != null) {
                    if (relation.has("OrderStatusID")) {
                        int i = 0;
                        for (SpinnerItem orderStatus : order_status_items) {
                            if (orderStatus.getId() == relation.getInt("OrderStatusID"))
                                break;
                            i++;
                        }

                        if (i < order_status_items.size())
                            sp_status.setSelection(i, false);
                    }
                }
                // isNull is true both for a missing key and for a JSON null, so the code field is
                // left alone in either case.
                if (!relation.isNull("OrderCode"))
                    txb_order_code.setText(relation.getString("OrderCode"));

                // contacts is stored as a JSON array string; only its first element is used, and
                // its uid is turned into a local contact id that must be above zero before the
                // field is filled.
                if (relation.has("contacts")) {
                    JSONArray contacts = new JSONArray(relation.getString("contacts"));
                    long contact_id = DL_Clients.GET_Contact_id(((JSONObject) contacts.get(0)).getString("uid"));
                    if (contact_id > 0) {
                        txb_contact.setContentDescription(Long.toString(contact_id));
                        txb_contact.setText(((JSONObject) contacts.get(0)).getString("name"));
                    }
                }

                // The stored address is restored only while the custom delivery address setting is
                // on.
                if (relation.has("delivery_address") && optimus.getUser_2().CUSTOM_DELIVERY_ADDRESS)
                    txb_delivery_address.setText(relation.get("delivery_address").toString());

            } catch (JSONException e) {
                optimus.AddError("OrderEdit bindData", e.getMessage(), e);
            }

            // setClient fills client and delivery place fields and ends by rebinding payment
            // methods, order type and menu rows.
            setClient();

            // A new order (OrderID 0) that still has no client after setClient gets the next
            // business day after today as its delivery date.
            if (optimus.getOrder().OrderID == 0 && optimus.getOrder().client == null) {
                optimus.getOrder().DeliveryDate = Common.getNextBusinessDay(new Date(),false);
            }

            // Emptied here; onViewCreated calls bindPaymentMethods right after bindData to fill it
            // again.
            sp_payment_method.setAdapter(new SearchableSpinnerAdapter(getActivity(), new ArrayList<SpinnerItem>()));

            // With category filtering on, the category is taken from the order's list, or else
            // from Relations.SelectedCategory, which holds a single category id.
            if (optimus.getUser_2().SHOW_FILTER_CATEGORIES) {
                try{
                    if (optimus.getOrder().selected_category_list.size() == 0) {
                        ObjectNode relations = (ObjectNode) optimus.mapperTemp.readTree(optimus.getOrder().Relations);
                        if (relations.has("SelectedCategory")) {
                            optimus.getOrder().selected_category_list.clear();
                            optimus.getOrder().selected_category_list.add(relations.get("SelectedCategory").asLong());
                        }
                    }
                    // When a category is known, its id is matched against the list with equals on
                    // Long values, and the category row is shown whenever the adapter exists.
                    if (optimus.getOrder().selected_category_list.size() > 0) {
                        if (adapter_product_category != null) {
                            int i = 0;
                            for (SpinnerItem orderStatus : product_category_items) {
                                if (orderStatus.getId().equals(optimus.getOrder().selected_category_list.get(0)))
                                    break;
                                i++;
                            }
                            if (i < product_category_items.size())
                                sp_product_category.setSelection(i, false);
                            ll_product_category.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // With no saved category, the first shown category is added only if the
                        // selected order type requires one; an empty order type spinner yields a
                        // null item and the exception is logged below.
                        if (product_category_items.size() > 0 && DL_Additional.check_if_category_must_be_selected(((SpinnerItem) sp_order_type.getSelectedItem()).getId())) {
                            optimus.getOrder().selected_category_list.add(((SpinnerItem) sp_product_category.getSelectedItem()).getId());
                            ll_product_category.setVisibility(View.VISIBLE);
                        } else
                            ll_product_category.setVisibility(View.GONE);
                    }
                }catch (Exception exCategory){
                    optimus.AddError("OrderEdit SelectedCategory", exCategory.getMessage(), exCategory);
                }
            }
        } catch (Exception ex) {
            optimus.AddError("OrderEdit bindData", ex.getMessage(), ex);
        }
    }

    /**
     * Shows the order total on the submit button, using GrandTotal when TOTALS_WITH_TAX is on and
     * Total otherwise; Html.fromHtml renders any markup in the label resource.
     */
    public void bindTotals() {
        try {
            // Called from RxBus events that may come after the fragment is detached; getString
            // would fail then, so it returns early.
            if (!isAdded())
                return;

            if (optimus.getOrder() != null) {
                // This plain total is replaced at once by the labelled text below.
                btn_submit.setText(Common.GenerateFormat(optimus.getOrder().Total));

                btn_submit.setText(
                        Html.fromHtml(getString(R.string.btnsave) + ": " +
                                Common.GenerateFormat(
                                        ((optimus.getUser_2().TOTALS_WITH_TAX) ?  optimus.getOrder().GrandTotal : optimus.getOrder().Total)
                                )
                        )
                );
            }
        } catch (Exception ex) {
            optimus.AddError("OrderEdit bindTotals", ex.getMessage(), ex);
        }
    }

    /**
     * Copies the current spinner, contact, code, address and note values into the order and stores
     * it; the spinner listeners, text watchers and several bind methods call it, so it runs many
     * times per edit.
     */
    private void saveOrder() {
        try {
            if (optimus.getOrder()!=null){
                try {
                    // Starts from the order's current Relations string, not from the relation
                    // field, so keys not written here, such as OrderDiscount or SelectedCategory,
                    // are kept; invalid JSON throws and nothing is saved.
                    JSONObject relation = new JSONObject(optimus.getOrder().Relations);
                    // NoteVisit is reset to false on every save.
                    relation.put("NoteVisit", false);

                    // Each group is written only when its list has items; an empty spinner reports
                    // position -1, which would make get() throw.
                    if (order_status_items != null && order_status_items.size() > 0) {
                        // Status and payment method ids are stored both as int fields on the order
                        // and inside Relations; the other groups go only into Relations.
                        optimus.getOrder().OrderStatusID = order_status_items.get(sp_status.getSelectedItemPosition()).getId().intValue();
                        relation.put("OrderStatusID", order_status_items.get(sp_status.getSelectedItemPosition()).getId());
                        relation.put("OrderStatusName", order_status_items.get(sp_status.getSelectedItemPosition()).getName());
                    }

                    if (payment_method_items != null && payment_method_items.size() > 0) {
                        optimus.getOrder().PaymentMethodID = payment_method_items.get(sp_payment_method.getSelectedItemPosition()).getId().intValue();
                        relation.put("PaymentMethodID", payment_method_items.get(sp_payment_method.getSelectedItemPosition()).getId());
                        relation.put("PaymentMethodName", payment_method_items.get(sp_payment_method.getSelectedItemPosition()).getName());
                    }

                    if (document_type_items != null && document_type_items.size() > 0) {
                        relation.put("DocumentTypeID", document_type_items.get(sp_document_type.getSelectedItemPosition()).getId());
                        relation.put("DocumentTypeName", document_type_items.get(sp_document_type.getSelectedItemPosition()).getName());
                        relation.put("DocumentTypeCode", document_type_items.get(sp_document_type.getSelectedItemPosition()).getCode());
                    }

                    if (order_type_items != null && order_type_items.size() > 0) {
                        relation.put("OrderTypeID", order_type_items.get(sp_order_type.getSelectedItemPosition()).getId());
                        relation.put("OrderTypeName", order_type_items.get(sp_order_type.getSelectedItemPosition()).getName());
                        relation.put("OrderTypeCode", order_type_items.get(sp_order_type.getSelectedItemPosition()).getCode());
                    }

                    if (direction_items != null && direction_items.size() > 0) {
                        relation.put("Direction_ID", direction_items.get(sp_direction.getSelectedItemPosition()).getId());
                        relation.put("Direction_Code", direction_items.get(sp_direction.getSelectedItemPosition()).getCode());
                        relation.put("Direction_Name", direction_items.get(sp_direction.getSelectedItemPosition()).getName());
                    }

                    if (warehouse_items != null && warehouse_items.size() > 0) {
                        relation.put("WarehouseID", warehouse_items.get(sp_warehouse.getSelectedItemPosition()).getId());
                        relation.put("Warehouse_Code", warehouse_items.get(sp_warehouse.getSelectedItemPosition()).getCode());
                        relation.put("Warehouse_Name", warehouse_items.get(sp_warehouse.getSelectedItemPosition()).getName());

                        // WarehouseID on the order comes from getSelectedItem, the same item the
                        // position lookup above reads.
                        optimus.getOrder().WarehouseID = ((SpinnerItem) sp_warehouse.getSelectedItem()).getId();
                    }

                    // The content description must be numeric; a non-number throws into the catch
                    // below, and then Relations and Note are not updated. Contact ids of 0 or less
                    // write nothing, so a contacts entry saved earlier stays in Relations.
                    if (Long.parseLong(txb_contact.getContentDescription().toString()) > 0) {
                        Contact contact = DL_Clients.GET_CONTACT(Long.parseLong(txb_contact.getContentDescription().toString()));

                        JSONObject joContact = new JSONObject();
                        joContact.put("id", contact.contact_id);
                        joContact.put("uid", contact.uid);
                        // The stored name joins first and last name with one space.
                        joContact.put("name", contact.first_name + " " + contact.last_name);

                        relation.put("contacts", new JSONArray().put(joContact));
                    }

                    // OrderCode is written on every save, as an empty string when the field is
                    // blank.
                    relation.put("OrderCode", txb_order_code.getText().toString());

                    if (optimus.getUser_2().CUSTOM_DELIVERY_ADDRESS)
                        relation.put("delivery_address", txb_delivery_address.getText().toString());

                    // Relations and Note are written last, then setOrder stores the changed order.
                    optimus.getOrder().Relations = relation.toString();
                    optimus.getOrder().Note = txb_note.getText().toString();
                    optimus.setOrder(optimus.getOrder());
                } catch (Exception ex) {
                    optimus.AddError("OrderEdit saveOrder", ex.getMessage(), ex);
                }
            }
        } catch (Exception ex) {
            optimus.AddError("OrderEdit saveOrder", ex.getMessage(), ex);
        }
    }

    /**
     * Shows the order's client and delivery place, or, when the order has none, borrows them from
     * the current visit and then from ProximityService; it recomputes payment and delivery dates
     * from the client's delays, moves focus, and rebinds payment methods, order type and menu
     * rows.
     */
    private void setClient() {
        try {
            if (optimus.getOrder() == null)
                return;

            if (optimus.getOrder().client != null) {
                txb_client.setContentDescription(Long.toString(optimus.getOrder().client._id));
                txb_client.setText(optimus.getOrder().client.Name);

                // Only delays above 1 move the payment date; a delay of 0 or 1 keeps the existing
                // PaymentDate. Example: delay 30 gives OrderDate + 30 * 86,400,000 = OrderDate +
                // 2,592,000,000 ms.
                if (optimus.getOrder().client.PaymentDelay > 1) {
                    optimus.getOrder().PaymentDate = optimus.getOrder().OrderDate + ((optimus.getOrder().client.PaymentDelay * 24L * 60L * 60L * 1000L));
                }

                // The delivery date always follows the client's DeliveryDelay, so a delay of 0
                // sets it equal to OrderDate and 2 adds 172,800,000 ms.
                optimus.getOrder().DeliveryDate = optimus.getOrder().OrderDate + ((optimus.getOrder().client.DeliveryDelay * 24L * 60L * 60L * 1000L));

                lit_paymentdate.setText(df.format(optimus.getOrder().PaymentDate));
                lit_deliverydate.setText(df.format(optimus.getOrder().DeliveryDate));
            }

            // The content description gets the delivery place's local _id, the same kind of id the
            // delivery place adapter supplies.
            if (optimus.getOrder().delivery_place != null) {
                txb_deliveryplace.setContentDescription(Long.toString(optimus.getOrder().delivery_place._id));
                txb_deliveryplace.setText(optimus.getOrder().delivery_place.Name);
            }

            // The visit's client is copied in only when the order has none; ItemID then holds its
            // ClientID with OptionID 38.
            if (optimus.getOrder().client == null && optimus.getVisit() != null && optimus.getVisit().client != null) {
                txb_client.setContentDescription(Long.toString(optimus.getVisit().client._id));
                txb_client.setText(optimus.getVisit().client.Name);
                optimus.getOrder().client = optimus.getVisit().client;
                optimus.getOrder().ItemID = optimus.getVisit().client.ClientID;
                optimus.getOrder().OptionID = 38;
                
                if (optimus.getOrder().client.PaymentDelay > 1) {
                    optimus.getOrder().PaymentDate = optimus.getOrder().OrderDate + ((optimus.getVisit().client.PaymentDelay * 24L * 60L * 60L * 1000L));
                }

                optimus.getOrder().DeliveryDate = optimus.getOrder().OrderDate + ((optimus.getVisit().client.DeliveryDelay * 24L * 60L * 60L * 1000L));

                lit_paymentdate.setText(df.format(optimus.getOrder().PaymentDate));
                lit_deliverydate.setText(df.format(optimus.getOrder().DeliveryDate));

                // The visit's delivery place is taken only when the order has none, and it
                // replaces ItemID with its DeliveryPlaceID and sets OptionID to 18.
                if (optimus.getOrder().delivery_place == null && optimus.getVisit()!=null && optimus.getVisit().delivery_place != null) {
                    txb_deliveryplace.setContentDescription(Long.toString(optimus.getVisit().delivery_place._id));
                    txb_deliveryplace.setText(optimus.getVisit().delivery_place.Name);
                    optimus.getOrder().delivery_place = optimus.getVisit().delivery_place;
                    optimus.getOrder().ItemID = optimus.getVisit().delivery_place.DeliveryPlaceID;
                    optimus.getOrder().OptionID = 18;
                }

                setDirection();
            }

            // The proximity client and place are used only when the order has neither and both are
            // known.
            if (optimus.getOrder().client == null && optimus.getOrder().delivery_place == null && ProximityService.client != null && ProximityService.deliveryPlace != null) {
                // A non-empty restriction list must contain the client id; otherwise the method
                // returns at once, skipping focus handling and the rebinding at the end.
                if (DL_Clients.get_clients_by_ordering_restrictions().size()>0 && !DL_Clients.get_clients_by_ordering_restrictions().contains(ProximityService.client.ClientID))
                    return;

                txb_client.setContentDescription(Long.toString(ProximityService.client._id));
                txb_client.setText(ProximityService.client.Name);
                optimus.getOrder().client = ProximityService.client;
                optimus.getOrder().ItemID = ProximityService.client.ClientID;
                optimus.getOrder().OptionID = 38;

                if (optimus.getOrder().client.PaymentDelay > 1) {
                    optimus.getOrder().PaymentDate = optimus.getOrder().OrderDate + ((ProximityService.client.PaymentDelay * 24L * 60L * 60L * 1000L));
                }

                optimus.getOrder().DeliveryDate = optimus.getOrder().OrderDate + ((ProximityService.client.DeliveryDelay * 24L * 60L * 60L * 1000L));

                lit_paymentdate.setText(df.format(optimus.getOrder().PaymentDate));
                lit_deliverydate.setText(df.format(optimus.getOrder().DeliveryDate));

                // The delivery place is checked only after the client has been assigned, so a
                // refused place returns with the proximity client already set on the order and no
                // place.
                if (DL_Clients.get_delivery_places_by_ordering_restrictions().size()>0 && !DL_Clients.get_delivery_places_by_ordering_restrictions().contains(ProximityService.deliveryPlace.DeliveryPlaceID))
                    return;

                txb_deliveryplace.setContentDescription(Long.toString(ProximityService.deliveryPlace._id));
                txb_deliveryplace.setText(ProximityService.deliveryPlace.Name);
                optimus.getOrder().delivery_place = ProximityService.deliveryPlace;
                optimus.getOrder().ItemID = ProximityService.deliveryPlace.DeliveryPlaceID;
                optimus.getOrder().OptionID = 18;

                // setDirection may reload the direction list for the new place before order types
                // and menu rows are rebound.
                setDirection();
                bindOrderType();
                bind_menu_button();
            }

            // Without a client the client field gets focus; with one, the remaining steps settle
            // the delivery place.
            if (optimus.getOrder().client == null) {
                txb_client.requestFocus();
            } else {
                // setText above can start filtering that opens a dropdown; posting the dismiss
                // queues it behind pending UI work on each field.
                if (optimus.getOrder().delivery_place != null || !optimus.currentUser.has_delivery_place) {
                    txb_client.post(new Runnable() {
                        public void run() {
                            txb_client.dismissDropDown();
                        }
                    });

                    txb_deliveryplace.post(new Runnable() {
                        public void run() {
                            txb_deliveryplace.dismissDropDown();
                        }
                    });
                } else {
                    // A client with exactly one delivery place gets it filled in automatically;
                    // with none or several the delivery place field gets focus instead. The cursor
                    // is assumed non-null.
                    Cursor c = DL_Clients.Get_DeliveryPlacesByClientID(optimus.getOrder().client.ClientID, "");
                    if (c.getCount() == 1) {
                        if (c.moveToFirst()) {
                            txb_deliveryplace.setContentDescription(c.getString(c.getColumnIndex("_id")));
                            txb_deliveryplace.setText(c.getString(c.getColumnIndex("name")));
                            // The cursor's _id is mapped through Get_DeliveryPlaceID to the value
                            // kept in ItemID, which then loads the delivery place object.
                            optimus.getOrder().ItemID = DL_Clients.Get_DeliveryPlaceID(c.getLong(c.getColumnIndex("_id")));
                            optimus.getOrder().delivery_place = DL_Clients.GetByDeliveryPlaceID(optimus.getOrder().ItemID);
                            optimus.getOrder().OptionID = 18;
                            optimus.setOrder(optimus.getOrder());

                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(txb_deliveryplace.getWindowToken(), 0);
                        }
                    } else {
                        txb_deliveryplace.requestFocus();
                    }
                    c.close();
                }
            }

            // With processes on, an active process and a visit, client and delivery place can no
            // longer be changed or cleared.
            if (optimus.getUser_2().PROCESSES && optimus.getProcess() != null && optimus.getVisit() != null) {
                txb_client.setEnabled(false);
                txb_deliveryplace.setEnabled(false);
                btn_clear_client.setEnabled(false);
                btn_clear_deliveryplace.setEnabled(false);
            }

            // These run every time the method finishes without an exception, whether or not a
            // client was found.
            bindPaymentMethods();
            bindOrderType();
            bind_menu_button();

        } catch (Exception ex) {
            optimus.AddError("OrderEdit setClient", ex.getMessage(), ex);
        }
    }

    /**
     * Restores the saved direction by code, and while position 0 is selected reloads the direction
     * list for the order's delivery place, optionally picks the last used direction, and applies
     * delivery rules.
     */
    private void setDirection() {
        try {
            if (optimus.getOrder() == null)
                return;

            // The stored code is compared with each item's code; when none matches, i ends at the
            // list size and the selection is not changed.
            if (relation != null) {
                if (relation.has("Direction_Code")) {
                    int i = 0;
                    for (SpinnerItem directionitem : direction_items) {
                        if (directionitem.getCode().equals(relation.getString("Direction_Code")))
                            break;
                        i++;
                    }

                    if (i < direction_items.size())
                        sp_direction.setSelection(i, false);
                }
            }

            // Position 0 is the " - " placeholder when it exists, or the first real direction when
            // MUST_HAVE_DIRECTION left it out.
            if (sp_direction.getSelectedItemPosition() == 0) {

                // With no delivery place, id 0 is passed to the lookup.
                long delivery_place_id = 0l;
                if (optimus.getOrder()!=null && optimus.getOrder().delivery_place!=null)
                    delivery_place_id = optimus.getOrder().delivery_place.DeliveryPlaceID;

                Cursor crsDirection = DL_Additional.Get_DirectionsByDeliveryPlace(delivery_place_id);
                if (crsDirection != null) {
                    // The list and adapter are replaced only when the place has directions;
                    // otherwise the current list stays.
                    if (crsDirection.getCount() > 0) {
                        sp_direction.setAdapter(new SearchableSpinnerAdapter(getActivity(), new ArrayList<SpinnerItem>()));
                        direction_items = new ArrayList<>();

                        // The placeholder is added only when a direction is optional, so with
                        // MUST_HAVE_DIRECTION position 0 is always a real direction.
                        if (!optimus.getUser_2().MUST_HAVE_DIRECTION) {
                            direction_items = new ArrayList<>();
                            direction_items.add
                                    (
                                            new SpinnerItem
                                                    (
                                                            0l,
                                                            " - ",
                                                            "0"
                                                    )
                                    );
                        }

                        while (crsDirection.moveToNext())
                            direction_items.add(new SpinnerItem
                                    (
                                            crsDirection.getLong(crsDirection.getColumnIndex("direction_id")),
                                            crsDirection.getString(crsDirection.getColumnIndex("name")),
                                            crsDirection.getString(crsDirection.getColumnIndex("code"))
                                    ));
                        adapter_direction = new SearchableSpinnerAdapter(getActivity(), direction_items);
                        sp_direction.setAdapter(adapter_direction);
                    }
                    crsDirection.close();
                }


                // With DIRECTION_DELIVERY_RULES on, the delivery date is the next delivery date of
                // the selected direction; an empty list gives position -1, get() throws and the
                // error is logged.
                if (optimus.getUser_2().account_data.has("DIRECTION_DELIVERY_RULES") && optimus.getUser_2().account_data.get("DIRECTION_DELIVERY_RULES").asBoolean()) {
                    optimus.getOrder().DeliveryDate = DL_Additional.Get_NextDeliveryDate(direction_items.get(sp_direction.getSelectedItemPosition()).getId());
                    lit_deliverydate.setText(df.format(optimus.getOrder().DeliveryDate));
                }


                // With LAST_USED_DIRECTION or LATEST_ORDER_SETUP the direction whose code equals
                // the code of the last order's direction is selected, if it is in the list.
                if ((optimus.getUser_2().account_data.has("LAST_USED_DIRECTION") && optimus.getUser_2().account_data.get("LAST_USED_DIRECTION").asBoolean()) || optimus.getUser_2().LATEST_ORDER_SETUP) {
                    String latest_direction = DL_Orders.GET_last_direction_code();
                    if (!TextUtils.isEmpty(latest_direction)) {
                        int i = 0;
                        for (SpinnerItem directionitem : direction_items) {
                            if (directionitem.getCode().equals(latest_direction))
                                break;
                            i++;
                        }

                        if (i < direction_items.size())
                            sp_direction.setSelection(i, false);
                    }
                }
            }
        } catch (Exception e) {
            optimus.AddError("OrderEdit setDirection", e.getMessage(), e);
        }
    }

    /**
     * Wires the clear buttons, the three autocomplete adapters and their item handlers, the date
     * and payment-delay dialogs, text watchers, spinner listeners, submit, menu, add and debt
     * buttons.
     */
    private void bindListeners() {
        try {
            // Clears client and delivery place together, resets the order's link and payment
            // method, and rebinds the dependent spinners.
            btn_clear_client.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        txb_client.setText("");
                        txb_client.setContentDescription("0");

                        txb_deliveryplace.setText("");
                        txb_deliveryplace.setContentDescription("0");

                        if (optimus.getOrder() != null) {
                            optimus.getOrder().OptionID = 0;
                            optimus.getOrder().ItemID = 0l;
                            optimus.getOrder().client = null;
                            optimus.getOrder().delivery_place = null;
                            optimus.getOrder().PaymentMethodID = 0;
                        }
                        // With an order present its client is null at this point, so the condition
                        // below hides the debt button.
                        optimus.setOrder(optimus.getOrder());

                        if (optimus.getUser_2().REPORT_DEBTS && optimus.getOrder().client != null && optimus.getOrder().client.ALLOW_REPORT_DEBTS)
                            getView().findViewById(R.id.fbtn_debt).setVisibility(View.VISIBLE);
                        else
                            getView().findViewById(R.id.fbtn_debt).setVisibility(View.GONE);

                        // Payment methods are rebuilt empty since no client is set; setDirection
                        // may reload the list with delivery place id 0.
                        bindPaymentMethods();
                        bindOrderType();
                        setDirection();
                        bind_menu_button();
                    } catch (Exception ex) {
                        optimus.AddError("OrderEdit btn_clear_client", ex.getMessage(), ex);
                    }
                }
            });

            // Only an order currently linked to a delivery place (OptionID 18) loses its link; an
            // order linked to a client keeps its client and ItemID.
            btn_clear_deliveryplace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        txb_deliveryplace.setText("");
                        txb_deliveryplace.setContentDescription("0");

                        if (optimus.getOrder() != null)
                            if (optimus.getOrder().OptionID == 18) {
                                optimus.getOrder().OptionID = 0;
                                optimus.getOrder().ItemID = 0l;
                                optimus.getOrder().delivery_place = null;
                            }
                        optimus.setOrder(optimus.getOrder());
                        setDirection();
                    } catch (Exception ex) {
                        optimus.AddError("OrderEdit btn_clear_deliveryplace", ex.getMessage(), ex);
                    }
                }
            });

            // Resets only the field and its id; the next saveOrder writes no contacts entry and
            // leaves any earlier one in Relations.
            btn_clear_contact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        txb_contact.setText("");
                        txb_contact.setContentDescription("0");
                    } catch (Exception ex) {
                        optimus.AddError("OrderEdit btn_clear_deliveryplace", ex.getMessage(), ex);
                    }
                }
            });

            // Rows show name, code and address; the cursor comes from the filter provider below.
            mAdapterClients = new SimpleCursorAdapter(getActivity(),
                    R.layout.autocomplete_custom_row,
                    null,
                    new String[]{"name", "code", "address"},
                    new int[]{R.id.txb_Name, R.id.txb_Code, R.id.txb_address}, 0);
            mAdapterClients.setFilterQueryProvider(new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence constraint) {
                    // Queries with the field's current text rather than the constraint, and with
                    // the chosen contact id so a selected contact can narrow the clients. On
                    // failure it returns null and the adapter shows no rows.
                    try {
                        return DL_Clients.GET
                                (
                                        txb_client.getText().toString().trim(),
                                        Long.parseLong(txb_contact.getContentDescription().toString())
                                );
                    } catch (Exception ex) {
                        optimus.AddError("OrderEdit mAdapterClients", ex.getMessage(), ex);
                    }
                    return null;
                }
            });

            // Text placed in the field on selection is the row's name column; a missing column
            // gives an empty string.
            mAdapterClients.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
                public CharSequence convertToString(android.database.Cursor cursor) {
                    try {
                        return cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    } catch (Exception ex) {
                    }
                    return "";
                }
            });

            mAdapterDeliveryPlaces = new SimpleCursorAdapter(getActivity(),
                    R.layout.autocomplete_custom_row,
                    null,
                    new String[]{"name", "code", "address"},
                    new int[]{R.id.txb_Name, R.id.txb_Code, R.id.txb_address}, 0);
            mAdapterDeliveryPlaces.setFilterQueryProvider(new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence constraint) {
                    try {
                        // With a client chosen, only that client's delivery places are searched,
                        // using the order's ClientID or 0 if the order has no client; otherwise
                        // all delivery places matching the text are listed.
                        if (Long.parseLong(txb_client.getContentDescription().toString()) > 0) {
                            return DL_Clients.Get_DeliveryPlacesByClientID
                                    (
                                            ((optimus.getOrder().client != null) ? optimus.getOrder().client.ClientID : 0l),
                                            txb_deliveryplace.getText().toString().replaceAll("^\\s+", "").trim()
                                    );
                        }
                        return DL_Clients.GET_DeliveryPlaces
                                (
                                        txb_deliveryplace.getText().toString().replaceAll("^\\s+", "").trim(),
                                        "",
                                        ""
                                );
                    } catch (Exception ex) {
                        optimus.AddError("OrderEdit mAdapterDeliveryPlaces", ex.getMessage(), ex);
                    }

                    return null;
                }
            });
            mAdapterDeliveryPlaces.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
                public CharSequence convertToString(android.database.Cursor cursor) {
                    try {
                        return cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    } catch (Exception ex) {
                    }
                    return "";
                }
            });

            mAdapterContacts = new SimpleCursorAdapter(getActivity(),
                    R.layout.autocomplete_custom_row,
                    null,
                    new String[]{"name"},
                    new int[]{R.id.txb_Name}, 0);
            // Contacts are filtered by the order's client and delivery place ids, each 0 when
            // unset, plus the typed text.
            mAdapterContacts.setFilterQueryProvider(new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence constraint) {
                    try {
                        return DL_Clients.GET_Contacts
                                (
                                        ((optimus.getOrder().client != null) ? optimus.getOrder().client.ClientID : 0l),
                                        ((optimus.getOrder().delivery_place != null) ? optimus.getOrder().delivery_place.DeliveryPlaceID : 0l),
                                        0l,
                                        txb_contact.getText().toString().trim()
                                );
                    } catch (Exception ex) {
                        optimus.AddError("OrderEdit mAdapterClients", ex.getMessage(), ex);
                    }
                    return null;
                }
            });
            mAdapterContacts.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
                public CharSequence convertToString(android.database.Cursor cursor) {
                    try {
                        return cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    } catch (Exception ex) {
                    }
                    return "";
                }
            });


            // setThreshold(0) is taken as 1 by AutoCompleteTextView, so suggestions start after
            // the first typed character.
            txb_client.setAdapter(mAdapterClients);
            txb_client.setThreshold(0);
            txb_client.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // The adapter id is the client row's _id; the delivery place is cleared
                        // because it may belong to the previous client.
                        txb_client.setContentDescription(Long.toString(id));

                        txb_deliveryplace.setText("");
                        txb_deliveryplace.setContentDescription("0");

                        // ItemID holds the ClientID with OptionID 38; the delivery date comes from
                        // DeliveryDelay, e.g. 3 days adds 259,200,000 ms to OrderDate.
                        optimus.getOrder().client = DL_Clients.GET(id);
                        optimus.getOrder().ItemID = optimus.getOrder().client.ClientID;
                        optimus.getOrder().OptionID = 38;
                        optimus.getOrder().DeliveryDate = optimus.getOrder().OrderDate + ((optimus.getOrder().client.DeliveryDelay * 24L * 60L * 60L * 1000L));

                        // Under direction delivery rules the date comes from the direction still
                        // selected, since setDirection for the new client runs only when one
                        // delivery place is picked below.
                        if (optimus.getUser_2().account_data.has("DIRECTION_DELIVERY_RULES") && optimus.getUser_2().account_data.get("DIRECTION_DELIVERY_RULES").asBoolean()) {
                            optimus.getOrder().DeliveryDate = DL_Additional.Get_NextDeliveryDate(direction_items.get(sp_direction.getSelectedItemPosition()).getId());
                        }

                        // Payment date moves only for a delay above 1, as in setClient.
                        if (optimus.getOrder().client.PaymentDelay > 1) 
                            optimus.getOrder().PaymentDate = optimus.getOrder().OrderDate + ((optimus.getOrder().client.PaymentDelay * 24L * 60L * 60L * 1000L));

                        lit_paymentdate.setText(df.format(optimus.getOrder().PaymentDate));
                        lit_deliverydate.setText(df.format(optimus.getOrder().DeliveryDate));

                        bindPaymentMethods();
                        bindOrderType();
                        bind_menu_button();

                        if (optimus.getUser_2().account_data != null) {
                            optimus.getUser_2().account_data.get("preferedOrderStatusID");
                        }

                        if (optimus.getUser_2().account_data != null) {
                            optimus.getUser_2().account_data.get("preferedPaymentMethodID");
                        }

                        // Totals are recalculated only when the order already has items, since
                        // prices may depend on the client.
                        if (optimus.getOrder() != null && optimus.getOrder().items.size() > 0) {
                            optimus.getOrder().CalculateTotal(true, true);
                        }
                        
                        optimus.setOrder(optimus.getOrder());

                        // debt report
                        if (optimus.getUser_2().REPORT_DEBTS && optimus.getOrder().client != null && optimus.getOrder().client.ALLOW_REPORT_DEBTS)
                            getView().findViewById(R.id.fbtn_debt).setVisibility(View.VISIBLE);
                        else
                            getView().findViewById(R.id.fbtn_debt).setVisibility(View.GONE);

                        // When the user works with delivery places, a client with exactly one
                        // place gets it filled in and all dependent spinners rebound; otherwise
                        // focus moves to the delivery place field.
                        if (optimus.currentUser.has_delivery_place) {
                            // ItemID still holds the ClientID at this point, which is the id the
                            // lookup expects.
                            Cursor c = DL_Clients.Get_DeliveryPlacesByClientID(optimus.getOrder().ItemID, "");
                            if (c.getCount() == 1) {
                                if (c.moveToFirst()) {
                                    txb_deliveryplace.setContentDescription(c.getString(c.getColumnIndex("_id")));
                                    txb_deliveryplace.setText(c.getString(c.getColumnIndex("name")));
                                    optimus.getOrder().ItemID = DL_Clients.Get_DeliveryPlaceID(c.getLong(c.getColumnIndex("_id")));
                                    optimus.getOrder().delivery_place = DL_Clients.GetByDeliveryPlaceID(optimus.getOrder().ItemID);
                                    optimus.getOrder().OptionID = 18;

                                    optimus.setOrder(optimus.getOrder());
                                    setDirection();

                                    bindPaymentMethods();
                                    bindOrderType();
                                    bindWarehouse();
                                    bind_menu_button();

                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(txb_deliveryplace.getWindowToken(), 0);
                                }
                            } else {
                                txb_deliveryplace.requestFocus();
                            }
                            c.close();
                        } else {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(txb_client.getWindowToken(), 0);
                        }

                    } catch (Exception ex) {
                        optimus.AddError("OrderEdit txb_client", ex.getMessage(), ex);
                    }
                }
            });

            txb_deliveryplace.setAdapter(mAdapterDeliveryPlaces);
            txb_deliveryplace.setThreshold(0);
            txb_deliveryplace.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // The adapter id is mapped to the delivery place id stored in ItemID, and
                        // OptionID 18 marks the order as linked to a delivery place.
                        txb_deliveryplace.setContentDescription(Long.toString(id));
                        optimus.getOrder().ItemID = DL_Clients.Get_DeliveryPlaceID(id);
                        optimus.getOrder().delivery_place = DL_Clients.GetByDeliveryPlaceID(optimus.getOrder().ItemID);
                        optimus.getOrder().OptionID = 18;

                        optimus.setOrder(optimus.getOrder());
                        // Blanking the stored direction keys means setDirection below no longer
                        // restores the old direction, unless an item has an empty code.
                        if (relation != null) {
                            relation.put("Direction_ID", 0);
                            relation.put("Direction_Code", "");
                            relation.put("Direction_Name", "");
                        }

                        // With no client chosen yet, the client is taken from the client_id column
                        // of the adapter's cursor, which relies on that cursor still being on the
                        // clicked row.
                        if (Long.parseLong(txb_client.getContentDescription().toString()) <= 0) {
                            Client client = DL_Clients.GetByClientID(mAdapterDeliveryPlaces.getCursor().getLong(mAdapterDeliveryPlaces.getCursor().getColumnIndexOrThrow("client_id")));
                            if (client != null) {
                                txb_client.setContentDescription(String.valueOf(client._id));
                                txb_client.setText(client.Name);
                                optimus.getOrder().client = DL_Clients.GET(client._id);
                                // OptionID stays 18 and ItemID stays the delivery place id; only
                                // the client object is added.
                                optimus.getOrder().OptionID = 18;
                                optimus.getOrder().DeliveryDate = optimus.getOrder().OrderDate + ((optimus.getOrder().client.DeliveryDelay * 24L * 60L * 60L * 1000L));

                                // Delivery rules again use the direction selected before
                                // setDirection runs below.
                                if (optimus.getUser_2().account_data.has("DIRECTION_DELIVERY_RULES") && optimus.getUser_2().account_data.get("DIRECTION_DELIVERY_RULES").asBoolean()) {
                                    optimus.getOrder().DeliveryDate = DL_Additional.Get_NextDeliveryDate(direction_items.get(sp_direction.getSelectedItemPosition()).getId());
                                }


                                if (optimus.getOrder().client.PaymentDelay > 1) {
                                    optimus.getOrder().PaymentDate = optimus.getOrder().OrderDate + ((optimus.getOrder().client.PaymentDelay * 24L * 60L * 60L * 1000L));
                                }

                                lit_paymentdate.setText(df.format(optimus.getOrder().PaymentDate));
                                lit_deliverydate.setText(df.format(optimus.getOrder().DeliveryDate));

                                bindPaymentMethods();
                                bindOrderType();
                                bind_menu_button();

                                if (optimus.getOrder() != null && optimus.getOrder().items.size() > 0) {
                                    optimus.getOrder().CalculateTotal(true, true);
                                }
                                optimus.setOrder(optimus.getOrder());

                                if (optimus.getUser_2().REPORT_DEBTS && optimus.getOrder().client != null && optimus.getOrder().client.ALLOW_REPORT_DEBTS)
                                    getView().findViewById(R.id.fbtn_debt).setVisibility(View.VISIBLE);
                                else
                                    getView().findViewById(R.id.fbtn_debt).setVisibility(View.GONE);
                            }
                        }


                        // Direction, order types and menu rows are refreshed whether or not a
                        // client was filled in.
                        setDirection();
                        bindOrderType();
                        bind_menu_button();

                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(txb_deliveryplace.getWindowToken(), 0);
                    } catch (Exception ex) {
                        optimus.AddError("OrderEdit txb_deliveryplace", ex.getMessage(), ex);
                    }
                }

            });

            txb_contact.setAdapter(mAdapterContacts);
            txb_contact.setThreshold(0);
            txb_contact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // DL_Clients.GET("", id) returns the clients linked to this contact; the
                        // first row becomes the order's client.
                        txb_contact.setContentDescription(Long.toString(id));
                        Cursor c = DL_Clients.GET("", id);
                        if (c.getCount()>0) {
                            if (c.moveToFirst()) {
                                txb_client.setContentDescription(c.getString(c.getColumnIndex("_id")));
                                txb_client.setText(c.getString(c.getColumnIndex("name")));
                                optimus.getOrder().client = DL_Clients.GET(c.getLong(c.getColumnIndex("_id")));
                                optimus.getOrder().ItemID = optimus.getOrder().client.ClientID;
                                optimus.getOrder().OptionID = 38;

                                optimus.setOrder(optimus.getOrder());

                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(txb_client.getWindowToken(), 0);

                                if (optimus.currentUser.has_delivery_place) {
                                    Cursor deliveryPlace = DL_Clients.Get_DeliveryPlacesByClientID(optimus.getOrder().ItemID, "");
                                    // Here any number of delivery places above zero fills in the
                                    // first one, while the client handlers fill one in only when
                                    // there is exactly one.
                                    if (deliveryPlace.getCount() > 0) {
                                        if (deliveryPlace.moveToFirst()) {
                                            txb_deliveryplace.setContentDescription(deliveryPlace.getString(deliveryPlace.getColumnIndex("_id")));
                                            txb_deliveryplace.setText(deliveryPlace.getString(deliveryPlace.getColumnIndex("name")));
                                            optimus.getOrder().ItemID = DL_Clients.Get_DeliveryPlaceID(deliveryPlace.getLong(deliveryPlace.getColumnIndex("_id")));
                                            optimus.getOrder().delivery_place = DL_Clients.GetByDeliveryPlaceID(optimus.getOrder().ItemID);
                                            optimus.getOrder().OptionID = 18;

                                            optimus.setOrder(optimus.getOrder());
                                        }
                                    } else {
                                        txb_deliveryplace.requestFocus();
                                    }
                                    deliveryPlace.close();
                                }

                            }
                        }
                        // Closed after use whether or not a row was found; the rebinding below
                        // also runs in either case.
                        c.close();

                        bindPaymentMethods();
                        bindOrderType();
                        bind_menu_button();

                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(txb_contact.getWindowToken(), 0);
                    } catch (Exception ex) {
                        optimus.AddError("OrderEdit txb_contact", ex.getMessage(), ex);
                    }
                }

            });

            // Built once with the date c held at wiring time; the picker shows that initial date,
            // not a date chosen later.
            final DatePickerDialog datePickerDialogOrderDate = DatePickerDialog.newInstance(
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePickerDialog view, int year, int month, int day) {
                            try {
                                // Changes only year, month and day of c, so the time of day from
                                // when c was created is kept in OrderDate.
                                c.set(Calendar.YEAR, year);
                                c.set(Calendar.MONTH, month);
                                c.set(Calendar.DAY_OF_MONTH, day);

                                optimus.getOrder().OrderDate = c.getTimeInMillis();
                                // Payment and delivery dates are reset to one day after the order
                                // date (86,400,000 ms), ignoring the client's delays; this product
                                // fits in int.
                                optimus.getOrder().PaymentDate = optimus.getOrder().OrderDate + 24 * 60 * 60 * 1000;
                                optimus.getOrder().DeliveryDate = optimus.getOrder().OrderDate + 24 * 60 * 60 * 1000;

                                // Under direction delivery rules the delivery date is replaced by
                                // the selected direction's next delivery date.
                                if (optimus.getUser_2().account_data.has("DIRECTION_DELIVERY_RULES") && optimus.getUser_2().account_data.get("DIRECTION_DELIVERY_RULES").asBoolean()) {
                                    optimus.getOrder().DeliveryDate = DL_Additional.Get_NextDeliveryDate(direction_items.get(sp_direction.getSelectedItemPosition()).getId());
                                }

                                optimus.setOrder(optimus.getOrder());

                                lit_orderdate.setText(df.format(optimus.getOrder().OrderDate));
                                lit_paymentdate.setText(df.format(optimus.getOrder().PaymentDate));
                                lit_deliverydate.setText(df.format(optimus.getOrder().DeliveryDate));

                            } catch (Exception ex) {
                                optimus.AddError("OrderEdit DatePickerDialog", ex.getMessage(), ex);
                            }
                        }
                    },
                    c.get(Calendar.YEAR),
                    c.get(Calendar.MONTH),
                    c.get(Calendar.DAY_OF_MONTH)
            );

            lit_orderdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is shown with the fragment manager and tag "0".
                    datePickerDialogOrderDate.show(getFragmentManager(), "0");
                }
            });

            // Opens a number dialog for the payment delay in days and sets PaymentDate = OrderDate
            // + chosen days * day when confirmed.
            lit_paymentdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        final Dialog dialog = new Dialog(getActivity());
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.view_number_dialog);
                        ((TextView) dialog.findViewById(R.id.title)).setText(getString(R.string.paymentagreement));
                        ((TextView) dialog.findViewById(R.id.text)).setText(getString(R.string.numberofdays));
                        final NumberPicker np = (NumberPicker) dialog.findViewById(R.id.numberPicker);

                        Integer[] valueSet = new Integer[1];
                        String[] stringSet = new String[1];

                        // With category filtering the choices come from
                        // GET_PaymentDelay_For_Category: each value is payment_delay_from, and the
                        // label adds max_discount with a percent sign once a category is selected.
                        if (optimus.getUser_2().SHOW_FILTER_CATEGORIES) {
                            ArrayNode arrPaymentDelays = DL_Additional.GET_PaymentDelay_For_Category();
                            valueSet = new Integer[arrPaymentDelays.size()];
                            stringSet = new String[arrPaymentDelays.size()];

                            for (int i = 0; i < arrPaymentDelays.size(); i++) {
                                String name = Common.GenerateFormat(arrPaymentDelays.get(i).get(("payment_delay_from")).asDouble());
                                if (optimus.getOrder() != null) {
                                    if (optimus.getOrder().selected_category_list.size() > 0) {
                                        name = name + " | " + arrPaymentDelays.get(i).get(("max_discount")).asText() + "%";
                                    }
                                }

                                valueSet[i] = arrPaymentDelays.get(i).get(("payment_delay_from")).asInt();
                                stringSet[i] = name;
                            }
                        } else {
                            // Otherwise the choices are 0 to 364 days, each label equal to its
                            // value.
                            valueSet = new Integer[365];
                            stringSet = new String[365];
                            for (int i = 0; i < 365; i++) {
                                valueSet[i] = i * 1;
                                stringSet[i] = String.valueOf(i);
                            }
                        }

                        // The picker's index selects an entry of valueSet, so max is length - 1;
                        // an empty category list gives setMaxValue(-1), which NumberPicker
                        // rejects, and the outer catch logs it without showing the dialog.
                        np.setWrapSelectorWheel(false);
                        np.setMaxValue(valueSet.length - 1);
                        np.setMinValue(0);
                        np.setDisplayedValues(stringSet);
                        // Reaches the private mSelectorWheelPaint field of NumberPicker by
                        // reflection to recolour the wheel and the input text; where the field is
                        // missing the exception is logged and the default colours stay.
                        for (int i = 0; i < np.getChildCount(); i++) {
                            View child = np.getChildAt(i);
                            if (child instanceof EditText) {
                                try {
                                    Field selectorWheelPaintField = np.getClass().getDeclaredField("mSelectorWheelPaint");
                                    selectorWheelPaintField.setAccessible(true);
                                    ((Paint) selectorWheelPaintField.get(np)).setColor(getResources().getColor(R.color.dark_grey));
                                    ((EditText) child).setTextColor(getResources().getColor(R.color.dark_grey));
                                    ((EditText) child).setInputType(InputType.TYPE_CLASS_NUMBER);
                                    np.invalidate();
                                    break;
                                } catch (Exception e) {
                                    optimus.AddError("OrderEdit selectorWheelPaintField", e.getMessage(), e);
                                }
                            }
                        }

                        // The current delay is the difference of whole day indices, e.g.
                        // PaymentDate / day = 19030 and OrderDate / day = 19000 give 30.
                        int payment_delay = (int) ((optimus.getOrder().PaymentDate / day) - (int) (optimus.getOrder().OrderDate / day));
                        int setvalue = 0;
                        // Finds the index of that delay in valueSet; with no match setvalue ends
                        // at the array length, and with wrapping off NumberPicker clamps it to the
                        // last entry.
                        for (Integer numberpicker_numberdays : valueSet) {
                            if (numberpicker_numberdays.equals(payment_delay))
                                break;
                            setvalue++;
                        }

                        np.setValue(setvalue);

                        // A final copy lets the OK handler read the array chosen above.
                        final Integer[] valueSet1 = valueSet;
                        dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // The chosen index selects its delay; e.g. a value of 45 adds 45 *
                                // 86,400,000 = 3,888,000,000 ms, computed in long through day.
                                optimus.getOrder().PaymentDate = optimus.getOrder().OrderDate + (valueSet1[np.getValue()] * day);
                                lit_paymentdate.setText(df.format(optimus.getOrder().PaymentDate));

                                if (optimus.getOrder() != null && optimus.getOrder().items.size() > 0) {
                                    // Totals are recalculated only for DISCOUNT_TYPE 3 and only
                                    // when items exist.
                                    if (optimus.getUser_2().DISCOUNT_TYPE == 3)
                                        optimus.getOrder().CalculateTotal(true, true);
                                }

                                optimus.setOrder(optimus.getOrder());

                                dialog.dismiss();
                            }
                        });
                        dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    } catch (Exception e) {
                        optimus.AddError("OrderEdit lit_paymentdate", e.getMessage(), e);
                    }
                }
            });

            // Both onTextChanged and afterTextChanged call saveOrder, so each edit saves the order
            // twice.
            txb_note.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    saveOrder();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    saveOrder();
                }
            });

            txb_order_code.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    saveOrder();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    saveOrder();
                }
            });

            // Each spinner listener is attached in a posted Runnable, after the selections made
            // during binding have been applied.
            sp_order_type.post(new Runnable() {
                @Override
                public void run() {
                    sp_order_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            try {
                                // With DISCOUNT_TYPE 3 the category list is rebuilt for the new
                                // order type, and when that type requires a category the order's
                                // items are cleared and the first category becomes the choice.
                                if (optimus.currentUser.DISCOUNT_TYPE == 3) {
                                    optimus.getOrder().selected_category_list.clear();

                                    if (optimus.getUser_2().SHOW_FILTER_CATEGORIES && DL_Additional.check_if_category_must_be_selected(((SpinnerItem) sp_order_type.getSelectedItem()).getId())) {
                                        optimus.getOrder().items.clear();
                                        if (product_category_items.size() > 0) {
                                            sp_product_category.setSelection(0);
                                            optimus.getOrder().selected_category_list.add(((SpinnerItem) sp_product_category.getSelectedItem()).getId());
                                        }
                                        ll_product_category.setVisibility(View.VISIBLE);
                                    }

                                    // Hides the category row for types that do not require a
                                    // category; totals are recalculated after either case.
                                    if (optimus.getUser_2().SHOW_FILTER_CATEGORIES && !DL_Additional.check_if_category_must_be_selected(((SpinnerItem) sp_order_type.getSelectedItem()).getId()))
                                        ll_product_category.setVisibility(View.GONE);

                                    optimus.getOrder().CalculateTotal(true, true);
                                }
                            } catch (Exception ordertypeException) {
                                optimus.AddError("OrderEdit sp_order_type", ordertypeException.getMessage(), ordertypeException);
                            }

                            // Runs even when the block above threw, so the new order type is
                            // always saved and the warehouse list rebuilt.
                            saveOrder();
                            bindWarehouse();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }
            });

            sp_payment_method.post(new Runnable() {
                @Override
                public void run() {
                    sp_payment_method.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Payment method, status and document type changes recalculate totals
                            // only when items exist, then save.
                            if (optimus.getOrder() != null && optimus.getOrder().items.size() > 0) {
                                optimus.getOrder().CalculateTotal(true, true);
                            }
                            saveOrder();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }
            });

            sp_status.post(new Runnable() {
                @Override
                public void run() {
                    sp_status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (optimus.getOrder() != null && optimus.getOrder().items.size() > 0) {
                                optimus.getOrder().CalculateTotal(true, true);
                            }
                            saveOrder();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }
            });


            sp_document_type.post(new Runnable() {
                @Override
                public void run() {
                    sp_document_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (optimus.getOrder() != null && optimus.getOrder().items.size() > 0) {
                                optimus.getOrder().CalculateTotal(true, true);
                            }
                            saveOrder();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }
            });

            sp_direction.post(new Runnable() {
                @Override
                public void run() {
                    sp_direction.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (optimus.getOrder() != null && optimus.getOrder().items.size() > 0) {
                                optimus.getOrder().CalculateTotal(true, true);
                            }
                            saveOrder();
                            // A new direction saves and rebuilds the warehouse list, then under
                            // delivery rules takes that direction's next delivery date.
                            bindWarehouse();

                            if (optimus.getUser_2().account_data.has("DIRECTION_DELIVERY_RULES") && optimus.getUser_2().account_data.get("DIRECTION_DELIVERY_RULES").asBoolean()) {
                                optimus.getOrder().DeliveryDate = DL_Additional.Get_NextDeliveryDate(direction_items.get(sp_direction.getSelectedItemPosition()).getId());
                                lit_deliverydate.setText(df.format(optimus.getOrder().DeliveryDate));
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }
            });

            sp_warehouse.post(new Runnable() {
                @Override
                public void run() {
                    sp_warehouse.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (optimus.getOrder() != null && optimus.getOrder().items.size() > 0) {
                                // When products depend on the warehouse and the order has items, a
                                // confirmation dialog appears; OK clears the items, recalculates
                                // and saves.
                                if (optimus.getUser_2().account_data.has("SHOW_PRODUCTS_BY_WAREHOUSE") && optimus.getUser_2().account_data.get("SHOW_PRODUCTS_BY_WAREHOUSE").asBoolean()) {

                                    final Dialog dialog = new Dialog(getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                                    dialog.setContentView(R.layout.view_generic_dialog);
                                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                                    dialog.setCancelable(false);
                                    ((TextView) dialog.findViewById(R.id.title)).setText(R.string.warehousechanged);
                                    ((TextView) dialog.findViewById(R.id.text)).setText(R.string.warehouseinventorywarning);

                                    dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            optimus.getOrder().items.clear();
                                            optimus.getOrder().CalculateTotal(true, true);
                                            saveOrder();
                                            dialog.dismiss();
                                        }
                                    });

                                    // Cancel only closes the dialog: the spinner keeps the new
                                    // warehouse, but saveOrder is not called here, so Relations
                                    // keeps the old WarehouseID until the next save.
                                    dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });

                                    dialog.show();
                                    // Returns so the save below waits for the dialog's OK.
                                    return;
                                } else {
                                    // Without warehouse-dependent products the totals are only
                                    // recalculated.
                                    optimus.getOrder().CalculateTotal(true, true);
                                }
                            }
                            saveOrder();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }
            });

            // product category selection
            sp_product_category.post(new Runnable() {
                @Override
                public void run() {
                    sp_product_category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // A new category clears all items and the category list, recalculates
                            // the empty order, then stores the chosen category id as the only
                            // entry.
                            if (optimus.getOrder() != null) {
                                optimus.getOrder().selected_category_list.clear();
                                optimus.getOrder().items.clear();
                                optimus.getOrder().CalculateTotal(true, true);
                                optimus.getOrder().selected_category_list.add(((SpinnerItem) sp_product_category.getSelectedItem()).getId());
                                saveOrder();
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }
            });

            //preview
            btn_submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saves and opens the preview unless the payment method's data enables
                    // check_credit_limit; in that case the order's GrandTotal is compared with the
                    // client's CurrentLimit from bindCreditLimits.
                    try {
                        ObjectNode paymentMethod = DL_Additional.GET_PaymentMethod(optimus.getOrder().PaymentMethodID);
                        // No data or empty data means no credit rule, so the preview opens
                        // directly.
                        if (paymentMethod == null || paymentMethod.get("data") == null || TextUtils.isEmpty(paymentMethod.get("data").asText())){
                            saveOrder();

                            // The preview is added on top of this fragment in order_content_frame
                            // and put on the back stack, so Back returns here.
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .setCustomAnimations(R.anim.activity_open_translate, R.anim.activity_close_scale)
                                    .add(R.id.order_content_frame, new OrderPreviewFragment(), "ORDERVIEW")
                                    .addToBackStack(null)
                                    .commit();
                            return;
                        }
                        ObjectNode paymnentMethodData = (ObjectNode) optimus.mapperTemp.readTree(paymentMethod.get("data").asText());
                        if (paymnentMethodData.get("check_credit_limit") == null || !paymnentMethodData.get("check_credit_limit").asBoolean()) {
                            saveOrder();
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .setCustomAnimations(R.anim.activity_open_translate, R.anim.activity_close_scale)
                                    .add(R.id.order_content_frame, new OrderPreviewFragment(), "ORDERVIEW")
                                    .addToBackStack(null)
                                    .commit();
                            return;
                        }

                        // Example with mode 2, CreditLimit 1000 and Due 300: CurrentLimit is 700,
                        // so GrandTotal 750 is refused when blocking is on and the client's
                        // CheckCreditLimit is above zero. CurrentLimit comes from an asynchronous
                        // request and keeps its earlier value until that answer arrives.
                        if (optimus.getOrder().GrandTotal > optimus.getOrder().client.CurrentLimit ) {
                            if (optimus.getUser_2().BLOCK_CLIENTS_ORDER > 0 && optimus.getOrder().client.CheckCreditLimit>0) {
                                Notifications.showNotification(getActivity(), "", getString(R.string.cant_create_order_climit), 2);
                                getView().findViewById(R.id.btn_add).setVisibility(View.GONE);
                                getView().findViewById(R.id.btn_submit).setVisibility(View.GONE);
                            }else{
                                saveOrder();
                                getActivity().getSupportFragmentManager().beginTransaction()
                                        .setCustomAnimations(R.anim.activity_open_translate, R.anim.activity_close_scale)
                                        .add(R.id.order_content_frame, new OrderPreviewFragment(), "ORDERVIEW")
                                        .addToBackStack(null)
                                        .commit();
                            }
                        }else {
                            saveOrder();
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .setCustomAnimations(R.anim.activity_open_translate, R.anim.activity_close_scale)
                                    .add(R.id.order_content_frame, new OrderPreviewFragment(), "ORDERVIEW")
                                    .addToBackStack(null)
                                    .commit();
                        }
                    }catch (Exception exDoneButton){
                        optimus.AddError("OrderEdit btn_submit", exDoneButton.getMessage(), exDoneButton);
                    }
                }
            });

            // menu button
            getView().findViewById(R.id.btn_menu).setVisibility(View.VISIBLE);
            // Opens the menu panel and, when blocking or forced debt preview applies to a client
            // allowing debt reports, also opens the client's account statement with debts shown.
            getView().findViewById(R.id.btn_menu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ll_menu.setVisibility(View.VISIBLE);
                    if ((optimus.getUser_2().BLOCK_CLIENTS_ORDER> 0 || optimus.getUser_2().FORCE_REPORT_DEBTS_PREVIEW) && optimus.getOrder().client != null && optimus.getOrder().client.ALLOW_REPORT_DEBTS){
                        // Online, or when blocking is off, the statement fragment opens; offline
                        // with blocking on, a notice is shown and the add and submit buttons are
                        // hidden if the client is credit-checked.
                        if (Common.isNetworkAvailable() || optimus.getUser_2().BLOCK_CLIENTS_ORDER <= 0){
                            Bundle bundle = new Bundle();
                            bundle.putLong("ID", optimus.getOrder().client.ClientID);
                            bundle.putLong("_id", 0);
                            bundle.putString("SHOW_DEBTS", "TRUE");

                            ClientSOAFragment fragment = new ClientSOAFragment();
                            fragment.setArguments(bundle);
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .add(R.id.order_content_frame, fragment, "clientSOAFragment")
                                    .addToBackStack(null)
                                    .commit();
                        }else{
                            Notifications.showNotification(getActivity(), "", getString(R.string.report_debts_online),2);

                            if (optimus.getUser_2().BLOCK_CLIENTS_ORDER> 0 && optimus.getOrder().client.CheckCreditLimit>0) {
                                getView().findViewById(R.id.btn_add).setVisibility(View.GONE);
                                getView().findViewById(R.id.btn_submit).setVisibility(View.GONE);
                            }
                        }
                    }
                }
            });

            getView().findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ll_menu.setVisibility(View.GONE);
                }
            });

            // Store check opens only when a delivery place is set, passing its DeliveryPlaceID.
            getView().findViewById(R.id.fbtn_store).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (optimus.getOrder() != null && optimus.getOrder().delivery_place != null) {
                        StoreCheckViewFragment fragment = StoreCheckViewFragment.newInstance();
                        fragment.item_id = optimus.getOrder().delivery_place.DeliveryPlaceID;
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .add(R.id.order_content_frame, fragment, "storeCheckViewFragment")
                                .addToBackStack(null)
                                .commit();

                        ll_menu.setVisibility(View.GONE);
                    }
                }
            });

            getView().findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Taps within 1000 ms of the last accepted tap, counted on the monotonic
                        // elapsedRealtime clock, are ignored.
                        if (SystemClock.elapsedRealtime() - lastClickTime < 1000)
                            return;

                        lastClickTime = SystemClock.elapsedRealtime();

                        // When a category is required for the order type and none is chosen, the
                        // currently shown category is taken.
                        if (optimus.getUser_2().SHOW_FILTER_CATEGORIES && optimus.getOrder().selected_category_list.size() == 0 && DL_Additional.check_if_category_must_be_selected(((SpinnerItem) sp_order_type.getSelectedItem()).getId())) {
                            optimus.getOrder().selected_category_list.add(((SpinnerItem) sp_product_category.getSelectedItem()).getId());
                        }

                        // SelectedCategory is written as the id's string form, or removed when no
                        // category is chosen, before saving and switching to the item list.
                        ObjectNode relations = (ObjectNode) optimus.mapperTemp.readTree(optimus.getOrder().Relations);
                        if (optimus.getOrder().selected_category_list.size() > 0)
                            relations.put("SelectedCategory", optimus.getOrder().selected_category_list.get(0).toString());
                        else
                            relations.remove("SelectedCategory");

                        optimus.getOrder().Relations = relations.toString();

                        // saveOrder starts from the Relations string just written, so the
                        // SelectedCategory change survives the save.
                        saveOrder();
                        ((OrderActivity) getActivity()).showItems();
                        ll_menu.setVisibility(View.GONE);
                    } catch (Exception e) {
                        optimus.AddError("OrderEdit btn_add", e.getMessage(), e);
                    }
                }
            });

            // The debt button is shown only with REPORT_DEBTS on and a client that allows debt
            // reports.
            if (optimus.getUser_2().REPORT_DEBTS && optimus.getOrder().client != null && optimus.getOrder().client.ALLOW_REPORT_DEBTS)
                getView().findViewById(R.id.fbtn_debt).setVisibility(View.VISIBLE);
            else
                getView().findViewById(R.id.fbtn_debt).setVisibility(View.GONE);

            getView().findViewById(R.id.fbtn_debt).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (optimus.getOrder().client != null) {
                            Bundle bundle = new Bundle();
                            bundle.putLong("ID", optimus.getOrder().client.ClientID);
                            bundle.putLong("_id", 0);
                            bundle.putString("SHOW_DEBTS", "TRUE");

                            ClientSOAFragment fragment = new ClientSOAFragment();
                            fragment.setArguments(bundle);
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .add(R.id.order_content_frame, fragment, "clientSOAFragment")
                                    .addToBackStack(null)
                                    .commit();

                            ll_menu.setVisibility(View.GONE);
                        } else {
                            Notifications.showNotification(getActivity(), "", getString(R.string.mist_client_debt), 2);
                        }
                        // The menu is hidden in both branches.
                        ll_menu.setVisibility(View.GONE);

                    } catch (Exception ex) {
                        optimus.AddError("OrderEdit btn_debt", ex.getMessage(), ex);
                    }
                }
            });
        } catch (Exception ex) {
            optimus.AddError("OrderEdit bindListeners", ex.getMessage(), ex);
        }
    }

    /**
     * Sets the delivery date either with a calendar limited by direction rules or with a 0 to 365
     * day offset from the order date.
     */
    private void bindDeliveryDate() {
        try {
            ll_delivery_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Under DIRECTION_DELIVERY_RULES a calendar picker is used; otherwise the
                        // day-offset dialog below.
                        if (optimus.getUser_2().account_data.has("DIRECTION_DELIVERY_RULES") && optimus.getUser_2().account_data.get("DIRECTION_DELIVERY_RULES").asBoolean()) {

                            DatePickerDialog datePickerDialogDeliveryDate = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePickerDialog dialog, int year, int month, int day) {
                                    try {
                                        // A local Calendar holds the picked day with today's time
                                        // of day, separate from the shared c.
                                        Calendar c = Calendar.getInstance();
                                        c.set(Calendar.YEAR, year);
                                        c.set(Calendar.MONTH, month);
                                        c.set(Calendar.DAY_OF_MONTH, day);

                                        optimus.getOrder().DeliveryDate = c.getTimeInMillis();
                                        lit_deliverydate.setText(df.format(optimus.getOrder().DeliveryDate));
                                        optimus.setOrder(optimus.getOrder());
                                    } catch (Exception ex) {
                                        optimus.AddError("OrderEdit datePickerDialogDeliveryDate", ex.getMessage(), ex);
                                    }
                                }
                            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                            // Whether the delivery frequency for this place and direction is
                            // already completed decides the earliest allowed day; ItemID is passed
                            // as the delivery place.
                            boolean deliveryDateFrequencyCompleted = DL_Clients.GET_DeliveryDateFrequencyCompleted(optimus.getOrder().ItemID, direction_items.get(sp_direction.getSelectedItemPosition()).getId());

                            Calendar calendarMinDate = Calendar.getInstance();
                            // Completed frequency moves the earliest day to the first of next
                            // month, e.g. from the 20th to the 1st of the following month;
                            // otherwise it is tomorrow.
                            if (deliveryDateFrequencyCompleted) {
                                calendarMinDate.add(Calendar.MONTH, 1);
                                calendarMinDate.set(Calendar.DAY_OF_MONTH, 1);
                            } else {
                                calendarMinDate.add(Calendar.DAY_OF_MONTH, 1);
                            }

                            // The latest selectable day is one year from today.
                            Calendar maxDate = Calendar.getInstance();
                            maxDate.add(Calendar.YEAR, 1);
                            datePickerDialogDeliveryDate.setMinDate(calendarMinDate);
                            datePickerDialogDeliveryDate.setMaxDate(maxDate);

                            // Working days are compared with Calendar.DAY_OF_WEEK values, 1 for
                            // Sunday through 7 for Saturday; with an empty list no day is
                            // disabled.
                            ArrayList<Integer> direction_working_dates = DL_Additional.GET_DirectionWorkingDates(direction_items.get(sp_direction.getSelectedItemPosition()).getId());

                            if (direction_working_dates.size() > 0) {
                                // Walks each day from the earliest up to the latest and passes
                                // each day whose weekday is not a working day to setDisabledDays.
                                while (calendarMinDate.before(maxDate)) {
                                    if (!direction_working_dates.contains(calendarMinDate.get(Calendar.DAY_OF_WEEK)))
                                        datePickerDialogDeliveryDate.setDisabledDays(new Calendar[]{calendarMinDate});

                                    calendarMinDate.add(Calendar.DAY_OF_MONTH, 1);
                                }
                            }

                            datePickerDialogDeliveryDate.show(getFragmentManager(), "0");
                        } else {
                            final Dialog dialog = new Dialog(getActivity());
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.view_number_dialog);
                            ((TextView) dialog.findViewById(R.id.title)).setText(getString(R.string.delivery_date));
                            ((TextView) dialog.findViewById(R.id.text)).setText(getString(R.string.numberofdays));
                            final NumberPicker np = (NumberPicker) dialog.findViewById(R.id.numberPicker);
                            // Offsets run from 0 to 365 days with wrapping off, so a setValue
                            // outside that range is clamped by NumberPicker.
                            np.setMaxValue(365);
                            np.setMinValue(0);
                            np.setWrapSelectorWheel(false);
                            for (int i = 0; i < np.getChildCount(); i++) {
                                View child = np.getChildAt(i);
                                if (child instanceof EditText) {
                                    try {
                                        // Same reflection recolouring as the payment dialog, but
                                        // failures are ignored silently here.
                                        Field selectorWheelPaintField = np.getClass().getDeclaredField("mSelectorWheelPaint");
                                        selectorWheelPaintField.setAccessible(true);
                                        ((Paint) selectorWheelPaintField.get(np)).setColor(getResources().getColor(R.color.dark_grey));
                                        ((EditText) child).setTextColor(getResources().getColor(R.color.dark_grey));
                                        ((EditText) child).setInputType(InputType.TYPE_CLASS_NUMBER);
                                        np.invalidate();
                                        break;
                                    } catch (Exception e) {
                                    }
                                }
                            }

                            // Starts at the current whole-day difference, e.g. day indices 19003
                            // and 19000 give 3.
                            np.setValue((int) ((optimus.getOrder().DeliveryDate / day) - (int) (optimus.getOrder().OrderDate / day)));
                            dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // The chosen offset is added in long arithmetic through day,
                                    // e.g. 3 adds 259,200,000 ms to OrderDate.
                                    optimus.getOrder().DeliveryDate = optimus.getOrder().OrderDate + (np.getValue() * day);
                                    lit_deliverydate.setText(df.format(optimus.getOrder().DeliveryDate));
                                    optimus.setOrder(optimus.getOrder());
                                    dialog.dismiss();
                                }
                            });
                            dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        }
                    } catch (Exception ex) {
                        optimus.AddError("OrderEdit lit_deliverydate", ex.getMessage(), ex);
                    }
                }
            });
        } catch (Exception ex) {
            optimus.AddError("OrderEdit bindDeliveryDate", ex.getMessage(), ex);
        }
    }

    /**
     * Rebuilds the payment method list for the order's client and selects the last used method,
     * the order's method or the one saved in Relations, then refreshes credit limits.
     */
    private void bindPaymentMethods() {
        try {
            // Starts empty, so an order without a client ends with no payment methods and
            // saveOrder leaves the payment fields alone.
            sp_payment_method.setAdapter(new SearchableSpinnerAdapter(getActivity(), new ArrayList<SpinnerItem>()));
            payment_method_items = new ArrayList<>();

            if (optimus.getOrder().client != null) {
                Cursor crsPaymentMethods = DL_Additional.Get_PaymentMethodsByClientID(optimus.getOrder().client.ClientID);

                if (crsPaymentMethods != null) {
                    // Codes are fixed to "-" since only id and name are used.
                    while (crsPaymentMethods.moveToNext())
                        payment_method_items.add(new SpinnerItem
                                (
                                        crsPaymentMethods.getLong(crsPaymentMethods.getColumnIndex("payment_method_id")),
                                        crsPaymentMethods.getString(crsPaymentMethods.getColumnIndex("name")),
                                        "-"
                                ));

                    crsPaymentMethods.close();
                    adapter_payment_method = new SearchableSpinnerAdapter(getActivity(), payment_method_items);
                    sp_payment_method.setAdapter(adapter_payment_method);

                    // A local parse of Relations, separate from the relation field.
                    JSONObject relation = new JSONObject(optimus.getOrder().Relations);
                    // With LATEST_ORDER_SETUP the method whose name equals the last order's
                    // payment method is selected.
                    if (optimus.getUser_2().LATEST_ORDER_SETUP && adapter_payment_method != null) {
                        for (int i = 0; i < adapter_payment_method.getCount(); i++) {
                            if (adapter_payment_method.getItem(i).getName().contentEquals(DL_Orders.GET_last_payment_method())) {
                                sp_payment_method.setSelection(i);
                                break;
                            }
                        }
                    } else {
                        // Otherwise the order's PaymentMethodID is selected first, then
                        // Relations.PaymentMethodID, when present and found, decides the final
                        // selection.
                        if (adapter_payment_method != null) {
                            for (int i = 0; i < adapter_payment_method.getCount(); i++) {
                                if (adapter_payment_method.getItem(i).getId() == optimus.getOrder().PaymentMethodID) {
                                    sp_payment_method.setSelection(i);
                                    break;
                                }
                            }
                        }

                        if (adapter_payment_method != null) {
                            if (relation.has("PaymentMethodID")) {
                                int i = 0;
                                for (SpinnerItem payment_method : payment_method_items) {
                                    if (payment_method.getId() == relation.getInt("PaymentMethodID"))
                                        break;
                                    i++;
                                }

                                if (i < payment_method_items.size())
                                    sp_payment_method.setSelection(i);
                            }
                        }
                    }
                }
            }
            // Runs even without a client; bindCreditLimits then does nothing.
            bindCreditLimits();
        } catch (Exception ex) {
            optimus.AddError("OrderEdit bindPaymentMethods", ex.getMessage(), ex);
        }
    }

    /**
     * Fetches the client's account totals in the background and sets client.CurrentLimit according
     * to BLOCK_CLIENTS_ORDER, for the submit check to compare against GrandTotal.
     */
    private void bindCreditLimits() {
        try {
            if (optimus.getOrder() != null && optimus.getOrder().client != null) {

                // The request runs on the io scheduler and the result is handled on the main
                // thread.
                Observable.fromCallable(new Callable<JsonNode>() {
                    @Override
                    public JsonNode call() {
                        try {
                            JSONObject jo_form = new JSONObject();
                            // Posts the client id with "doe" 0 to the client accounts report
                            // endpoint and reads the reply with Jackson.
                            jo_form.put("doe", 0);
                            jo_form.put("client_id", optimus.getOrder().client.ClientID);
                            JsonParser jsonParser = new CustomHttpClient().postParser(optimus.URL + "reports/GET_Client_Accounts", jo_form.toString());
                            ObjectMapper mapper = new ObjectMapper();
                            JsonNode rootNode = mapper.readTree(jsonParser);
                            // Failures and empty replies become an empty object node, which the
                            // consumer treats as no data.
                            return (rootNode != null) ? rootNode : JsonNodeFactory.instance.objectNode();
                        } catch (Exception e) {
                            optimus.AddError("OrderEditFragment bindCreditLimits call", e.getMessage(), e);
                            return JsonNodeFactory.instance.objectNode();
                        }
                    }
                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<JsonNode>() {
                                       @Override
                                       public void accept(JsonNode credits) {
                                           try {
                                               // Only a reply with an obj node and status_code 200
                                               // is used; missing Total, Owed or Due count as 0.
                                               if (credits!=null && credits.get("obj")!=null && credits.get("status_code").asInt()==200) {
                                                   double due = 0 , owed = 0, total = 0;

                                                   if (credits.get("obj").get("Total")!=null)
                                                       total = credits.get("obj").get("Total").asDouble();

                                                   if (credits.get("obj").get("Owed")!=null)
                                                       owed = credits.get("obj").get("Owed").asDouble();

                                                   if (credits.get("obj").get("Due")!=null)
                                                       due = credits.get("obj").get("Due").asDouble();

                                                   if (optimus.getOrder()!=null && optimus.getOrder().client!=null) {
                                                       // Mode 1 with Due 300 gives CurrentLimit -300, and
                                                       // Due 0 gives 0, so any positive GrandTotal exceeds
                                                       // it; mode 3 does the same with Owed.
                                                       if (optimus.getUser_2().BLOCK_CLIENTS_ORDER == 1) // due amount
                                                           optimus.getOrder().client.CurrentLimit =  0-due;

                                                       // Mode 2 with CreditLimit 1000 and Due 300 gives
                                                       // 700; mode 4 subtracts Owed instead. Other modes
                                                       // leave CurrentLimit unchanged.
                                                       if (optimus.getUser_2().BLOCK_CLIENTS_ORDER == 2) // credit limit minus due amount
                                                           optimus.getOrder().client.CurrentLimit = optimus.getOrder().client.CreditLimit-due;

                                                       if (optimus.getUser_2().BLOCK_CLIENTS_ORDER == 3) // owed amount
                                                           optimus.getOrder().client.CurrentLimit =  0-owed;

                                                       if (optimus.getUser_2().BLOCK_CLIENTS_ORDER == 4) // credit limit minus owed amount
                                                           optimus.getOrder().client.CurrentLimit = optimus.getOrder().client.CreditLimit-owed;
                                                   }
                                               }
                                           }catch (Exception e) {
                                               optimus.AddError("OrderEditFragment bindCreditLimits onNext", e.getMessage(), e);
                                           }
                                       }
                                   },
                                new Consumer<Throwable>() {
                                    // Stream errors are wrapped in a new Exception carrying the
                                    // message and logged.
                                    @Override
                                    public void accept(Throwable error) {
                                        Exception e = new Exception(error.getMessage());
                                        optimus.AddError("OrderEditFragment bindCreditLimits", e.getMessage(), e);
                                    }
                                },
                                new Action() {
                                    // Completion needs no action.
                                    @Override
                                    public void run() throws Exception {
                                    }
                                });
            }
        }catch (Exception e) {
            optimus.AddError("OrderEdit bindCreditLimits", e.getMessage(), e);
        }
    }

    /**
     * Reloads order types with their data column, selects the last used type or the one stored in
     * the relation field, then saves and rebuilds the warehouse list.
     */
    private void bindOrderType() {
        try {
            Cursor crsOrderTypes = DL_Additional.Get_Order_Types();
            order_type_items = new ArrayList<>();

            // The cursor is assumed non-null; each item also carries " " and the type's data
            // string as extra fields.
            while (crsOrderTypes.moveToNext())
                order_type_items.add(new SpinnerItem
                        (
                                crsOrderTypes.getLong(crsOrderTypes.getColumnIndex("order_type_id")),
                                crsOrderTypes.getString(crsOrderTypes.getColumnIndex("name")),
                                crsOrderTypes.getString(crsOrderTypes.getColumnIndex("code")),
                                " ",
                                crsOrderTypes.getString(crsOrderTypes.getColumnIndex("data"))
                        )
                );

            crsOrderTypes.close();

            adapter_order_type = new SearchableSpinnerAdapter(getActivity(), order_type_items);
            sp_order_type.setAdapter(adapter_order_type);
            // With LATEST_ORDER_SETUP the type whose name equals the last order's type is
            // selected.
            if (optimus.getUser_2().LATEST_ORDER_SETUP && adapter_order_type != null) {
                for (int i = 0; i < adapter_order_type.getCount(); i++) {
                    if (adapter_order_type.getItem(i).getName().contentEquals(DL_Orders.GET_last_order_type())) {
                        sp_order_type.setSelection(i);
                        break;
                    }
                }
            } else {
                // Otherwise the OrderTypeID from the bindData snapshot is restored; no match
                // leaves position 0.
                if (relation != null) {
                    if (relation.has("OrderTypeID")) {
                        int i = 0;
                        for (SpinnerItem ordertype : order_type_items) {
                            if (ordertype.getId() == relation.getInt("OrderTypeID"))
                                break;
                            i++;
                        }

                        if (i < order_type_items.size())
                            sp_order_type.setSelection(i, false);
                    }
                }
            }

            // Saves right after rebinding, so Relations receives the type now selected.
            saveOrder();
            bindWarehouse();
        } catch (Exception ex) {
            optimus.AddError("OrderEdit bindOrderType", ex.getMessage(), ex);
        }
    }

    /**
     * Reloads the warehouse list, restores the WarehouseID from the relation snapshot and, with
     * LATEST_ORDER_SETUP and position 0, selects the last used warehouse by code.
     */
    private void bindWarehouse() {
        try {
            // Starts empty so the spinner shows nothing when there are no warehouses.
            sp_warehouse.setAdapter(new SearchableSpinnerAdapter(getActivity(), new ArrayList<SpinnerItem>()));
            warehouse_items = new ArrayList<>();

            Cursor crsWarehouses = DL_Additional.Get_Warehouses();
            if (crsWarehouses != null) {
                if (crsWarehouses.getCount() > 0) {
                    while (crsWarehouses.moveToNext())
                        warehouse_items.add(new SpinnerItem
                                (
                                        crsWarehouses.getLong(crsWarehouses.getColumnIndex("warehouse_id")),
                                        crsWarehouses.getString(crsWarehouses.getColumnIndex("name")),
                                        crsWarehouses.getString(crsWarehouses.getColumnIndex("code"))
                                ));

                    adapter_warehouse = new SearchableSpinnerAdapter(getActivity(), warehouse_items);
                    sp_warehouse.setAdapter(adapter_warehouse);
                }
                crsWarehouses.close();
            }

            // Ids are compared with equals on Long, so the stored number is boxed as long before
            // matching.
            if (relation != null) {
                if (relation.has("WarehouseID")) {
                    int i = 0;
                    for (SpinnerItem warehouse : warehouse_items) {
                        if (warehouse.getId().equals(relation.getLong("WarehouseID")))
                            break;
                        i++;
                    }

                    if (i < warehouse_items.size())
                        sp_warehouse.setSelection(i, false);
                }
            }


            if (optimus.getUser_2().LATEST_ORDER_SETUP) {
                // The last used warehouse applies only while position 0 is selected; an empty list
                // reports -1 and skips this.
                if (sp_warehouse.getSelectedItemPosition()==0){
                    String latest_warehouse = DL_Orders.GET_last_warehouse();
                    if (!TextUtils.isEmpty(latest_warehouse)) {
                        int i = 0;
                        for (SpinnerItem warehouse : warehouse_items) {
                            if (warehouse.getCode().equals(latest_warehouse))
                                break;
                            i++;
                        }

                        if (i < warehouse_items.size())
                            sp_warehouse.setSelection(i, false);
                    }
                }
            }

        } catch (Exception ex) {
            optimus.AddError("OrderEdit bindWarehouse", ex.getMessage(), ex);
        }
    }

    /**
     * For joined accounts, replaces the add button with one menu row per joined account that has a
     * client with the current client's IDNumber; each row switches the temporary user and opens
     * the item list.
     */
    private void bind_menu_button() {
        try {
            // Applies only when the user is joined, has joined users and the order has a client;
            // otherwise the add button and existing rows are left as they are.
            if (optimus.currentUser.JOINED && optimus.currentUser.joined_users.size()>0 && optimus.getOrder().client!=null) {
                getView().findViewById(R.id.btn_add).setVisibility(View.GONE);
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                // Old rows are removed first so repeated calls do not duplicate them.
                ll_container.removeAllViews();
                for (int i = 0; i < optimus.currentUser.joined_users.size(); i++) {

                    // A row is added only when that joined account has a client with the same
                    // IDNumber.
                    if (DL_Clients.GetByIDNumber(optimus.currentUser.joined_users.get(i).get("account_id").asLong(),optimus.getOrder().client.IDNumber) != null) {

                        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.item_menu, ll_container, false);
                        // The row id is the joined-user index and the tag is that user's JSON
                        // node, read back in the click handler.
                        ll.setId(i);
                        ll.setTag(optimus.currentUser.joined_users.get(i));
                        ((TextView) ll.findViewById(R.id.btn_action)).setText(getResources().getText(R.string.account_collab) + " " + optimus.currentUser.joined_users.get(i).get("account_name").asText());
                        ll.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    // Shares lastClickTime with the add button, so the 1000 ms
                                    // guard covers both.
                                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000)
                                        return;

                                    lastClickTime = SystemClock.elapsedRealtime();
                                    ObjectNode json = (ObjectNode) v.getTag();
                                    User joinedUser = optimus.getUserBy_id(json.get("_id").asLong());
                                    // The joined account becomes the temporary user, and its own
                                    // SHOW_FILTER_CATEGORIES setting decides the category check
                                    // below.
                                    optimus.setTempUser(joinedUser);

                                    if (joinedUser.SHOW_FILTER_CATEGORIES && optimus.getOrder().selected_category_list.size() == 0 && DL_Additional.check_if_category_must_be_selected(((SpinnerItem) sp_order_type.getSelectedItem()).getId())) {
                                        optimus.getOrder().selected_category_list.add(((SpinnerItem) sp_product_category.getSelectedItem()).getId());
                                    }

                                    // Same SelectedCategory handling as the add button, then save
                                    // and switch to the item list.
                                    ObjectNode relations = (ObjectNode) optimus.mapperTemp.readTree(optimus.getOrder().Relations);
                                    if (optimus.getOrder().selected_category_list.size() > 0)
                                        relations.put("SelectedCategory", optimus.getOrder().selected_category_list.get(0).toString());
                                    else
                                        relations.remove("SelectedCategory");

                                    optimus.getOrder().Relations = relations.toString();

                                    saveOrder();
                                    ((OrderActivity) getActivity()).showItems();
                                    ll_menu.setVisibility(View.GONE);

                                }catch (Exception e) {
                                    optimus.AddError("OrderEdit joined menu row", e.getMessage(), e);
                                }
                            }
                        });
                        ll_container.addView(ll);
                    }
                }
            }
        }catch (Exception e) {
        }
    }
}
