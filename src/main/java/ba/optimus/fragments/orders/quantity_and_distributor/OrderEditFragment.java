/*
 * Edits the header of the order held by ba.optimus.helpers.optimus: client, delivery place, order
 * date, note, order code, status, order type and a drawn signature. onViewCreated finds the views.
 * bindData then fills the two spinners and restores their choices, the code and the signature from
 * the order's Relations JSON, bindListeners wires every control, and saveOrder writes the spinner
 * choices, note and code back. Every handler changes the shared order through getOrder and hands
 * it back through setOrder, and each text field's content description holds the local _id of the
 * chosen client or delivery place, with "0" meaning none. setClient prefers what the order already
 * holds, then the current visit, then ProximityService, and runs again on resume while the order
 * has no client.
 */
package ba.optimus.fragments.orders.quantity_and_distributor;

import android.app.Dialog;
import android.database.Cursor;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.activities.orders.quantity_and_distributors.OrderActivity;
import ba.optimus.data.DL_Additional;
import ba.optimus.data.DL_Clients;
import ba.optimus.fragments.clients.ClientSOAFragment;
import ba.optimus.fragments.deliveryplaces.StoreCheckViewFragment;
import ba.optimus.fragments.products.ProductStartCategoriesFragment;
import ba.optimus.helpers.Base64;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.SpinnerItem;
import ba.optimus.helpers.spinners.SearchableSpinner;
import ba.optimus.helpers.spinners.SearchableSpinnerAdapter;
import ba.optimus.services.ProximityService;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import io.reactivex.functions.Consumer;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by OrderActivity, because the add button casts getActivity() to it; apart from
 * the views, its state is the calendar, the spinner lists and the click time below.
 */
public class OrderEditFragment extends BaseFragment {

    /**
     * Taken when the view is created. It seeds the date picker and then holds each picked date,
     * keeping its time of day from creation.
     */
    Calendar c;
    /**
     * Shows dates as two-digit day, two-digit month and four-digit year, separated by dots.
     */
    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * Suggestion source for the client field; it starts with no cursor and gets a fresh DL_Clients
     * cursor on every filter run.
     */
    SimpleCursorAdapter mAdapterClients;
    /**
     * Suggestion source for the delivery place field; it only returns rows once a client has been
     * chosen.
     */
    SimpleCursorAdapter mAdapterDeliveryPlaces;
    AutoCompleteTextView txb_client;
    AutoCompleteTextView txb_deliveryplace;
    TextView lit_orderdate;
    LinearLayout ll_menu;
    ImageView img_signature;
    ImageButton btn_clear_client;
    ImageButton btn_clear_deliveryplace;
    EditText txb_note;
    EditText txb_order_code;
    Button btn_submit;
    SearchableSpinner sp_status;
    SearchableSpinnerAdapter adapter_order_status;
    /**
     * Backs sp_order_type. A list index equals the spinner position, which saveOrder relies on
     * when it reads getSelectedItemPosition.
     */
    ArrayList<SpinnerItem> order_type_items = new ArrayList<SpinnerItem>();
    /**
     * Backs sp_status, with the same index-equals-position rule as order_type_items.
     */
    ArrayList<SpinnerItem> order_status_items = new ArrayList<SpinnerItem>();
    SearchableSpinner sp_order_type;
    SearchableSpinnerAdapter adapter_order_type;
    /**
     * Time of the last accepted add-button tap, on the elapsedRealtime clock, used to drop taps
     * that come within a second.
     */
    private long lastClickTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // getView() is non-null here because onCreateView has already returned the inflated
            // layout.
            txb_client = (AutoCompleteTextView) getView().findViewById(R.id.txb_client);
            txb_deliveryplace = (AutoCompleteTextView) getView().findViewById(R.id.txb_deliveryplace);
            txb_client.setDropDownBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.autocomplete_style));
            txb_deliveryplace.setDropDownBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.autocomplete_style));
            btn_clear_client = (ImageButton)getView().findViewById(R.id.btn_clear_client);
            btn_clear_deliveryplace = (ImageButton)getView().findViewById(R.id.btn_clear_deliveryplace);
            lit_orderdate = (TextView)getView().findViewById(R.id.lit_orderdate);
            img_signature = (ImageView)getView().findViewById(R.id.img_signature);
            ll_menu = (LinearLayout)getView().findViewById(R.id.ll_menu);
            txb_note = (EditText)getView().findViewById(R.id.txb_note);
            txb_order_code = (EditText)getView().findViewById(R.id.txb_order_code);
            sp_status = (SearchableSpinner)getView().findViewById(R.id.sp_status);
            sp_order_type = (SearchableSpinner) getView().findViewById(R.id.sp_order_type);
            Calendar.getInstance();
            // Captures the current date and time as the starting value for the date picker and for
            // later date changes.
            c = Calendar.getInstance();
            btn_submit=(Button)getView().findViewById(R.id.btn_submit);
            // Only sets the submit button label; it runs again on each ORDER_UPDATED or
            // ORDER_SAVED event.
            bindTotals();
            // Must run before bindListeners and saveOrder. saveOrder indexes the lists bindData
            // fills, and with empty lists it skips the status and type keys.
            bindData();
            bindListeners();
            // Saves straight away, so the restored spinner choices and the fixed blank keys reach
            // Relations even if the user changes nothing.
            saveOrder();
            if (ba.optimus.helpers.optimus.getOrder()!=null) {
                // Each time the view is created, Sync is reset to 0 and prices, discounts and
                // totals are recomputed for an existing order.
                ba.optimus.helpers.optimus.getOrder().Sync = 0;
                ba.optimus.helpers.optimus.getOrder().set_prices_and_discounts();
                ba.optimus.helpers.optimus.getOrder().CalculateTotal(true, true);
            }
            // Rebinds the totals when another screen reports that the order was updated or saved.
            RxBus.subscribe(0,this, new Consumer<Object>() {
                @Override
                public void accept(Object obj) {
                    try {
                        // Events can arrive after the fragment is detached; getString in
                        // bindTotals needs it attached.
                        if (!isAdded()) return;
                        // An object that is not EventData throws here and is only logged.
                        EventData data = (EventData) obj;
                        if ("ORDER_UPDATED".equals(data.message) || "ORDER_SAVED".equals(data.message))
                            bindTotals();
                    }
                    catch (Exception ex) { ba.optimus.helpers.optimus.AddError("OrderEditFragment onReceive", ex.getMessage(), ex); }
                }
            });
        } catch (Exception ex) {
            ba.optimus.helpers.optimus.AddError("OrderEdit onViewCreated", ex.getMessage(), ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Retries client filling only while the order still lacks a client, so visit or
            // proximity data that appeared while away gets picked up.
            if (ba.optimus.helpers.optimus.getOrder()!=null && ba.optimus.helpers.optimus.getOrder().client == null)
            {
                setClient();
            }
        }
        catch (Exception e) {
            ba.optimus.helpers.optimus.AddError("OrderEdit onResume", e.getMessage(), e);
        }
    }

    /**
     * Sets the submit button label to the view-order text; the isAdded check keeps getString from
     * running on a detached fragment.
     */
    public void bindTotals() {
        try {
            if (!isAdded()) return;
            btn_submit.setText(getString(R.string.lbl_VIEW_ORDER));
        } catch (Exception ex) {
            ba.optimus.helpers.optimus.AddError("OrderEdit bindTotals", ex.getMessage(), ex);
        }
    }

    /**
     * Fills the fields and spinners from the shared order, then restores saved choices from
     * Relations. Values applied later win, so a stored OrderStatusID overrides the user's default
     * status.
     */
    private void bindData() {
        try {
            // Runs first so that the check below sees any client taken from the visit or from
            // ProximityService.
            setClient();
            // A new order that still has no client gets the next business day after today as its
            // delivery date. With a client, setClient has already derived the date from the
            // client's DeliveryDelay.
            if (ba.optimus.helpers.optimus.getOrder().OrderID == 0 && ba.optimus.helpers.optimus.getOrder().client==null) {
               ba.optimus.helpers.optimus.getOrder().DeliveryDate = Common.getNextBusinessDay(new Date(), false);
               }
            lit_orderdate.setText(df.format(ba.optimus.helpers.optimus.getOrder().OrderDate));
            txb_note.setText(ba.optimus.helpers.optimus.getOrder().Note);
            // The status cursor may be null. adapter_order_status then stays null, the spinner
            // receives a null adapter, and both status preselection steps skip.
            Cursor orderStatus = DL_Additional.Get_OrderStatus();
            if (orderStatus != null) {
                while (orderStatus.moveToNext()) {
                    order_status_items.add(new SpinnerItem(orderStatus.getLong(orderStatus.getColumnIndex("order_status_id")), orderStatus.getString(orderStatus.getColumnIndex("name"))));
                }
                orderStatus.close();
                adapter_order_status = new SearchableSpinnerAdapter(getActivity(), order_status_items);
            }
            sp_status.setAdapter(adapter_order_status);
            Cursor order_types = DL_Additional.Get_Order_Types();
            // Each type row carries id, name and code. saveOrder writes all three into Relations.
            while (order_types.moveToNext()) {
                order_type_items.add(new SpinnerItem(order_types.getLong(order_types.getColumnIndex("order_type_id")), order_types.getString(order_types.getColumnIndex("name")), order_types.getString(order_types.getColumnIndex("code"))));
            }
            order_types.close();

            // With no order types in the data store, three built-in entries with ids and codes 0,
            // 1 and 5 keep the spinner usable.
            if (order_type_items.size() == 0) {
                order_type_items.add(new SpinnerItem(0L, getString(R.string.lbl_beetlis), "0"));
                order_type_items.add(new SpinnerItem(1L, getString(R.string.lbl_eMAIL), "1"));
                order_type_items.add(new SpinnerItem(5L, getString(R.string.lbl_fAX), "5"));
            }

            adapter_order_type = new SearchableSpinnerAdapter(getActivity() , order_type_items);

            sp_order_type.setAdapter(adapter_order_type);

            // Preselects the user's default status when it is above 1. The search leaves i equal
            // to the list size when no id matches, which skips setSelection. Example: ids [1, 2,
            // 3] and ORDER_STATUS 3 give i = 2; ORDER_STATUS 9 gives i = 3 and no selection.
            if (ba.optimus.helpers.optimus.currentUser.ORDER_STATUS > 1 && adapter_order_status != null) {
                int i = 0;
                for (SpinnerItem st : order_status_items) {
                    if (st.getId() == ba.optimus.helpers.optimus.currentUser.ORDER_STATUS)
                        break;
                    i++;
                }
                if (i < order_status_items.size())
                    sp_status.setSelection(i);
            }

            try {
                // Relations must parse as a JSON object. Otherwise the JSONException is logged and
                // the type, status, signature and code are not restored, though the steps above
                // have already applied.
                JSONObject relations = new JSONObject(ba.optimus.helpers.optimus.getOrder().Relations);

                // getInt is called again for every list entry, and the same not-found rule as
                // above applies.
                if (adapter_order_type != null && relations.has("OrderTypeID")) {
                    int i = 0;
                    for (SpinnerItem st : order_type_items) {
                        if (st.getId() == relations.getInt("OrderTypeID"))
                            break;
                        i++;
                    }
                    if (i < order_type_items.size())
                        sp_order_type.setSelection(i);
                }

                if (adapter_order_status != null && relations.has("OrderStatusID")) {
                    int i = 0;
                    for (SpinnerItem st : order_status_items) {
                        if (st.getId() == relations.getInt("OrderStatusID"))
                            break;
                        i++;
                    }
                    if (i < order_status_items.size())
                        sp_status.setSelection(i);
                }

                // isNull is true both for a missing key and for JSON null. The string is the
                // Base64 PNG that the signature dialog stores.
                if (!relations.isNull("Signature")) {
                    byte[] decodedString = Base64.decode(relations.getString("Signature").getBytes());
                    img_signature.setImageBitmap(BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));
                }

                // Setting the text fires the code field's watcher only if bindListeners has
                // already run, which it has not at this point.
                if (!relations.isNull("OrderCode"))
                    txb_order_code.setText(relations.getString("OrderCode"));

            }catch (JSONException e)
            {
                ba.optimus.helpers.optimus.AddError("OrderEdit bindData", e.getMessage(), e);
            }
        } catch (Exception ex) {
            ba.optimus.helpers.optimus.AddError("OrderEdit bindData", ex.getMessage(), ex);
        }
    }

    /**
     * Wires every control on the screen. The handlers write to the shared order and call setOrder
     * after each change, and each catches and logs its own exceptions.
     */
    private void bindListeners() {
        try {
            // Clearing the client also clears the delivery place, because a place only makes sense
            // for its client.
            btn_clear_client.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        txb_client.setText("");
                        // "0" marks no selection. The delivery place filter reads this and stops
                        // returning rows.
                        txb_client.setContentDescription("0");
                        txb_deliveryplace.setText("");
                        txb_deliveryplace.setContentDescription("0");
                        // The order's target is reset along with the payment method. setOrder
                        // below runs even when getOrder returned null.
                        if (ba.optimus.helpers.optimus.getOrder()!=null) {
                            ba.optimus.helpers.optimus.getOrder().ItemID = 0L;
                            ba.optimus.helpers.optimus.getOrder().client = null;
                            ba.optimus.helpers.optimus.getOrder().OptionID = 0;
                            ba.optimus.helpers.optimus.getOrder().delivery_place = null;
                            ba.optimus.helpers.optimus.getOrder().PaymentMethodID =0;
                        }
                        ba.optimus.helpers.optimus.setOrder(ba.optimus.helpers.optimus.getOrder());
                    } catch (Exception ex) {
                        ba.optimus.helpers.optimus.AddError("OrderEdit btn_clear_client", ex.getMessage(), ex);
                    }
                }
            });

            // The field is always cleared. The order is reset only when OptionID is 18, the value
            // set whenever a delivery place is chosen, so a client-level target (38) is kept.
            btn_clear_deliveryplace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        txb_deliveryplace.setText("");
                        txb_deliveryplace.setContentDescription("0");
                        if (ba.optimus.helpers.optimus.getOrder()!=null && ba.optimus.helpers.optimus.getOrder().OptionID == 18) {
                            ba.optimus.helpers.optimus.getOrder().ItemID = 0L;
                            ba.optimus.helpers.optimus.getOrder().OptionID = 0;
                            ba.optimus.helpers.optimus.getOrder().delivery_place = null;
                        }
                        ba.optimus.helpers.optimus.setOrder(ba.optimus.helpers.optimus.getOrder());
                    } catch (Exception ex) {
                        ba.optimus.helpers.optimus.AddError("OrderEdit btn_clear_deliveryplace", ex.getMessage(), ex);
                    }
                }
            });

            // SimpleCursorAdapter needs an _id column in each cursor. It maps the name, code and
            // address columns onto the item layout's three labels.
            mAdapterClients=new SimpleCursorAdapter(getActivity(), R.layout.commerce_client_item, null, new String[] {"name", "code", "address"}, new int[] { R.id.lbl_name, R.id.lbl_code, R.id.lbl_address }, 0);
            mAdapterClients.setFilterQueryProvider(
                    new FilterQueryProvider() {
                        @Override
                        public Cursor runQuery(CharSequence constraint) {
                            try {
                                // The constraint argument is not used: the query reads the field's
                                // own text, trimmed. An exception yields a null cursor, which
                                // shows no suggestions.
                                return DL_Clients.GET(txb_client.getText().toString().trim());
                            } catch (Exception ex) {
                                ba.optimus.helpers.optimus.AddError("OrderEdit mAdapterClients", ex.getMessage(), ex);
                            }
                            return null;
                        }
                    });
            // Choosing a suggestion puts its name column into the field. A missing column gives an
            // empty string instead of an exception.
            mAdapterClients.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
                public CharSequence convertToString(Cursor cursor) {
                    try { return cursor.getString(cursor.getColumnIndexOrThrow("name")); }
                    catch (Exception e) { return ""; }
                }
            });

            mAdapterDeliveryPlaces=new SimpleCursorAdapter(getActivity(), R.layout.commerce_client_item, null, new String[] {"name", "code", "address"}, new int[] { R.id.lbl_name, R.id.lbl_code, R.id.lbl_address }, 0);
            mAdapterDeliveryPlaces.setFilterQueryProvider(
                    new FilterQueryProvider() {
                        @Override
                        public Cursor runQuery(CharSequence constraint) {
                            try
                            {
                                // A content description that does not parse as a number throws and
                                // is logged, giving null. The query uses the order client's
                                // ClientID, or 0 if the order has none.
                                if (Long.parseLong(txb_client.getContentDescription().toString()) > 0) {
                                    return DL_Clients.Get_DeliveryPlacesByClientID(ba.optimus.helpers.optimus.getOrder().client!=null ? ba.optimus.helpers.optimus.getOrder().client.ClientID:0, txb_deliveryplace.getText().toString().replaceAll("^\\s+", "").trim());
                                }
                            } catch (Exception ex) {
                                ba.optimus.helpers.optimus.AddError("OrderEdit mAdapterDeliveryPlaces", ex.getMessage(), ex);
                            }
                            return null;
                        }
                    });
            mAdapterDeliveryPlaces.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
                public CharSequence convertToString(Cursor cursor) {
                    try { return cursor.getString(cursor.getColumnIndexOrThrow("name")); }
                    catch (Exception e) { return ""; }
                }
            });
            txb_client.setAdapter(mAdapterClients);
            // AutoCompleteTextView treats a threshold of 0 or less as 1, so suggestions start from
            // the first typed character.
            txb_client.setThreshold(0);
            txb_client.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                    try {
                        // For a cursor adapter, id is the _id of the chosen row, so the field now
                        // records the local client row.
                        txb_client.setContentDescription(Long.toString(id));
                        // Picking another client always resets the delivery place choice to "0";
                        // the text is cleared only if a place had been picked.
                        if (Long.parseLong(txb_deliveryplace.getContentDescription().toString()) > 0) {
                            txb_deliveryplace.setText("");
                        }
                        txb_deliveryplace.setContentDescription("0");
                        // Loads the client by its row id, then points the order at the client's
                        // ClientID with OptionID 38.
                        ba.optimus.helpers.optimus.getOrder().client = DL_Clients.GET(id);
                        ba.optimus.helpers.optimus.getOrder().ItemID = ba.optimus.helpers.optimus.getOrder().client.ClientID;
                        ba.optimus.helpers.optimus.getOrder().OptionID = 38;
                        if (ba.optimus.helpers.optimus.getUser_2().account_data != null) {
                            ba.optimus.helpers.optimus.getUser_2().account_data.get("preferedOrderStatusID");
                        }
                        if (ba.optimus.helpers.optimus.getUser_2().account_data != null) {
                            // path returns a missing node for an absent key, and asInt then gives
                            // 0, so PaymentMethodID becomes 0 rather than failing.
                            ba.optimus.helpers.optimus.getOrder().PaymentMethodID = ba.optimus.helpers.optimus.getUser_2().account_data.path("preferedPaymentMethodID").asInt();
                        }
                        // Totals are recomputed only when the order already has items, since the
                        // new client can change prices.
                        if (ba.optimus.helpers.optimus.getOrder()!=null && ba.optimus.helpers.optimus.getOrder().items.size() > 0)
                            ba.optimus.helpers.optimus.getOrder().CalculateTotal(true, true);
                        ba.optimus.helpers.optimus.setOrder(ba.optimus.helpers.optimus.getOrder());
                        // Example: a client with exactly one delivery place gets it filled in at
                        // once; with 0 or 3 places, focus moves to the delivery place field for a
                        // manual pick.
                        if (ba.optimus.helpers.optimus.currentUser.has_delivery_place) {
                            Cursor csr = DL_Clients.Get_DeliveryPlacesByClientID(ba.optimus.helpers.optimus.getOrder().client != null ? ba.optimus.helpers.optimus.getOrder().client.ClientID : 0, "");
                            if (csr.getCount() == 1) {
                                if (csr.moveToFirst()) {
                                    txb_deliveryplace.setContentDescription(csr.getString(csr.getColumnIndex("_id")));
                                    txb_deliveryplace.setText(csr.getString(csr.getColumnIndex("name")));
                                    // The row _id is turned into a DeliveryPlaceID and the place
                                    // is loaded by it. OptionID 18 then marks the order as aimed
                                    // at a delivery place.
                                    ba.optimus.helpers.optimus.getOrder().ItemID = DL_Clients.Get_DeliveryPlaceID(csr.getLong(csr.getColumnIndex("_id")));
                                    ba.optimus.helpers.optimus.getOrder().delivery_place = DL_Clients.GetByDeliveryPlaceID(ba.optimus.helpers.optimus.getOrder().ItemID);
                                    ba.optimus.helpers.optimus.getOrder().OptionID = 18;
                                    ba.optimus.helpers.optimus.setOrder(ba.optimus.helpers.optimus.getOrder());
                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(txb_deliveryplace.getWindowToken(), 0);
                                }
                            }
                            else
                                txb_deliveryplace.requestFocus();
                            // Closed after both branches, whether or not a place was auto-filled.
                            csr.close();
                        }
                        else {
                            // When users have no delivery places, picking a client finishes the
                            // header, so the keyboard is hidden.
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(txb_client.getWindowToken(), 0);
                        }
                    } catch (Exception ex) {
                        ba.optimus.helpers.optimus.AddError("OrderEdit txb_client", ex.getMessage(), ex);
                    }
                }
            });
            txb_deliveryplace.setAdapter(mAdapterDeliveryPlaces);
            txb_deliveryplace.setThreshold(0);
            txb_deliveryplace.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                    try {
                        // Applies the same steps as the one-place auto-fill after a client pick,
                        // but for the row the user chose.
                        txb_deliveryplace.setContentDescription(Long.toString(id));
                        ba.optimus.helpers.optimus.getOrder().ItemID = DL_Clients.Get_DeliveryPlaceID(id);
                        ba.optimus.helpers.optimus.getOrder().delivery_place = DL_Clients.GetByDeliveryPlaceID(ba.optimus.helpers.optimus.getOrder().ItemID);
                        ba.optimus.helpers.optimus.getOrder().OptionID = 18;
                        ba.optimus.helpers.optimus.setOrder(ba.optimus.helpers.optimus.getOrder());
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(txb_deliveryplace.getWindowToken(), 0);
                    } catch (Exception ex) {
                        ba.optimus.helpers.optimus.AddError("OrderEdit txb_deliveryplace", ex.getMessage(), ex);
                    }
                }
            });
            // The picker opens on the date c holds now, which is the view-creation date.
            final DatePickerDialog dp = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
                    try
                    {
                        // Only year, month and day change, so OrderDate keeps c's time of day.
                        c.set(Calendar.YEAR, year);
                        c.set(Calendar.MONTH, monthOfYear);
                        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        ba.optimus.helpers.optimus.getOrder().OrderDate = c.getTimeInMillis();
                        // 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in int.
                        // Payment and delivery dates both become the day after the order date,
                        // replacing any delay-based dates from setClient.
                        ba.optimus.helpers.optimus.getOrder().PaymentDate = ba.optimus.helpers.optimus.getOrder().OrderDate + 1 * 24 * 60 * 60 * 1000;
                        ba.optimus.helpers.optimus.getOrder().DeliveryDate = ba.optimus.helpers.optimus.getOrder().OrderDate + 1 * 24 * 60 * 60 * 1000;
                        ba.optimus.helpers.optimus.setOrder(ba.optimus.helpers.optimus.getOrder());
                        lit_orderdate.setText(df.format(ba.optimus.helpers.optimus.getOrder().OrderDate));
                    }
                    catch (Exception ex) {
                        ba.optimus.helpers.optimus.AddError("OrderEdit DatePickerDialog", ex.getMessage(), ex);
                    }
                }
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            lit_orderdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reuses the same dialog instance on every tap.
                    dp.show(getFragmentManager(), "0");
                }
            });

            // Both callbacks save, so every change to the note is written into the order twice
            // with the same text.
            txb_note.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    saveOrder();
                }
                public  void  beforeTextChanged(CharSequence s, int start, int count, int after){
                }
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    saveOrder();
                }
            });

            // Same double save as the note, keeping Relations' OrderCode in step with the field.
            txb_order_code.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    saveOrder();
                }
                public  void  beforeTextChanged(CharSequence s, int start, int count, int after){
                }
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    saveOrder();
                }
            });

            // Registering inside post defers it past the selections bindData made, so those are
            // not treated as user changes. From then on each selection saves the order.
            sp_order_type.post(new Runnable() {
                public void run() {
                    sp_order_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            saveOrder();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }
            });

            // Same deferred registration for the status spinner.
            sp_status.post(new Runnable() {
                public void run() {
                    sp_status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            saveOrder();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }
            });

            // Saves first so that the preview shows the latest note, code and spinner choices.
            btn_submit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    try {
                        saveOrder();
                        // add rather than replace keeps this fragment under the preview, and the
                        // back stack entry returns here.
                        getActivity().getSupportFragmentManager().beginTransaction()
                               .setCustomAnimations(R.anim.enter, R.anim.exit)
                                .add(R.id.content_frame, new OrderPreviewFragment(), "ORDERVIEW").addToBackStack(null).commit();
                    } catch (Exception ex) {
                        ba.optimus.helpers.optimus.AddError("OrderEdit btn_submit", ex.getMessage(), ex);
                    }
                }
            });

            // The more button is forced visible; it only opens the menu panel.
            getView().findViewById(R.id.btn_more).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_more).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ll_menu.setVisibility(View.VISIBLE);
                }
            });

            getView().findViewById(R.id.btn_close_menu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ll_menu.setVisibility(View.GONE);
                }
            });

            // Opens the store check for the order's delivery place. Without one, nothing happens
            // and the menu stays open.
            getView().findViewById(R.id.btn_storecheck).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ba.optimus.helpers.optimus.getOrder()!=null && ba.optimus.helpers.optimus.getOrder().delivery_place!=null) {
                        StoreCheckViewFragment sc = StoreCheckViewFragment.newInstance();
                        sc.item_id=ba.optimus.helpers.optimus.getOrder().delivery_place.DeliveryPlaceID;
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.content_frame, sc, "storeCheckViewFragment").addToBackStack(null).commit();
                        ll_menu.setVisibility(View.GONE);
                    }
                }
            });

            getView().findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Example: taps at 5000 ms and 5600 ms leave 600 < 1000, so the second is
                        // dropped; lastClickTime moves only on accepted taps.
                        if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                            return;
                        }
                        lastClickTime = SystemClock.elapsedRealtime();
                        // Saves before leaving so the chosen order type is in Relations.
                        saveOrder();
                        // When categories are to be filtered and none is selected yet, the chosen
                        // order type's data JSON decides whether to show the category picker.
                        // showItems runs afterwards in every case.
                        if (ba.optimus.helpers.optimus.getUser_2().SHOW_FILTER_CATEGORIES && ba.optimus.helpers.optimus.getOrder().selected_category_list.size()==0) {
                            // getSelectedItem returns the SpinnerItem at the spinner's position,
                            // and its id selects the order type row.
                            Cursor order_type = DL_Additional.Get_Order_Type(((SpinnerItem) sp_order_type.getSelectedItem()).getId());
                            try {
                            // An empty or null data column skips the check. A missing
                            // must_select_category key reads as false through path and asBoolean.
                            if (order_type.moveToFirst() && !TextUtils.isEmpty(order_type.getString(order_type.getColumnIndex("data")))) {
                                ObjectMapper mapper = new ObjectMapper();
                                JsonNode jsonNode = mapper.readTree(order_type.getString(order_type.getColumnIndex("data")));
                                if (jsonNode.path("must_select_category").asBoolean()) {
                                    ProductStartCategoriesFragment copy_order = ProductStartCategoriesFragment.newInstance();
                                    copy_order.show(getActivity().getSupportFragmentManager(), "productStartCategoriesFragment");
                                }
                            }
                            } finally {
                                // Closed in finally, so a JSON parse failure still releases the
                                // cursor before the outer catch logs it.
                                order_type.close();
                            }
                        }
                        ((OrderActivity)getActivity()).showItems();
                        ll_menu.setVisibility(View.GONE);
                    } catch (Exception ex) {
                        ba.optimus.helpers.optimus.AddError("OrderEdit btn_add", ex.getMessage(), ex);
                    }
                }
            });

            // Without REPORT_DEBTS, the debt button keeps the visibility set in the layout.
            if (ba.optimus.helpers.optimus.getUser_2().REPORT_DEBTS)
                getView().findViewById(R.id.btn_debt).setVisibility(View.VISIBLE);

            // Opens the client's statement with debts shown. Without a client, a type-2
            // notification asks the user to pick one.
            getView().findViewById(R.id.btn_debt).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (ba.optimus.helpers.optimus.getOrder().client!=null) {
                            Bundle args = new Bundle();
                            args.putLong("ID", ba.optimus.helpers.optimus.getOrder().client.ClientID);
                            // args carries the client's ClientID, 0 under "_id" and "TRUE" under
                            // SHOW_DEBTS.
                            args.putLong("_id", 0);
                            args.putString("SHOW_DEBTS", "TRUE");
                            Fragment clientViewFragment = new ClientSOAFragment();
                            clientViewFragment.setArguments(args);
                            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.content_frame, clientViewFragment, "clientSOAFragment").addToBackStack(null).commit();
                            ll_menu.setVisibility(View.GONE);
                        }
                        else  Notifications.showNotification(getActivity(), "", getString(R.string.lbl_must_select_client), 2);
                        // The menu is hidden whether or not the statement opened.
                        ll_menu.setVisibility(View.GONE);
                    } catch (Exception ex) {
                        ba.optimus.helpers.optimus.AddError("OrderEdit btn_debt", ex.getMessage(), ex);
                    }
                }
            });

            // Shows a full-screen drawing dialog. OK captures the drawing into img_signature and
            // into Relations as Base64 PNG; cancel just closes.
            getView().findViewById(R.id.img_signature).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.activity_signature);
                    dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                GestureOverlayView gestureOverlayView = dialog.findViewById(R.id.drawSignature);
                                gestureOverlayView.setDrawingCacheEnabled(true);
                                // createBitmap copies the overlay's drawing cache into a bitmap of
                                // its own, which is then shown and encoded.
                                Bitmap bitmap = Bitmap.createBitmap(gestureOverlayView.getDrawingCache());
                                img_signature.setImageBitmap(bitmap);
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                // PNG is lossless, so the quality argument 100 has no effect.
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                String img_str = android.util.Base64.encodeToString(stream.toByteArray(), android.util.Base64.DEFAULT);
                                stream.close();
                                if (ba.optimus.helpers.optimus.getOrder() != null) {
                                    // Only the Signature key is replaced and the other Relations
                                    // keys are kept. If Relations fails to parse, the signature is
                                    // shown but not stored, and the error is logged.
                                    JSONObject relations = new JSONObject(ba.optimus.helpers.optimus.getOrder().Relations);
                                    relations.put("Signature", img_str);
                                    ba.optimus.helpers.optimus.getOrder().Relations = relations.toString();
                                    ba.optimus.helpers.optimus.setOrder(ba.optimus.helpers.optimus.getOrder());
                                }
                            }catch (Exception ex) {
                                ba.optimus.helpers.optimus.AddError("OrderEdit", ex.getMessage(), ex);
                            }
                            // Dismissed in every case, including after a logged failure.
                            dialog.dismiss();
                        }
                    });

                    dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            });

        } catch (Exception ex) {
            ba.optimus.helpers.optimus.AddError("OrderEdit", ex.getMessage(), ex);
        }
    }

    /**
     * Fills the client and delivery place fields and the order's targets. It then moves focus to
     * the first missing field, or auto-fills a single delivery place. Source order: the order's
     * own values, then the visit, then ProximityService.
     */
    private void setClient() {
        try {
            if (ba.optimus.helpers.optimus.getOrder() == null) return;

            // The order's existing client and place are only displayed; the order itself is not
            // changed.
            if (ba.optimus.helpers.optimus.getOrder().client != null) {
                txb_client.setContentDescription(Long.toString(ba.optimus.helpers.optimus.getOrder().client._id));
                txb_client.setText(ba.optimus.helpers.optimus.getOrder().client.Name);
            }
            if (ba.optimus.helpers.optimus.getOrder().delivery_place != null) {
                txb_deliveryplace.setContentDescription(Long.toString(ba.optimus.helpers.optimus.getOrder().delivery_place._id));
                txb_deliveryplace.setText(ba.optimus.helpers.optimus.getOrder().delivery_place.Name);
            }

            //ako je otvoreno iz posjete i nema klijenta
            if ((ba.optimus.helpers.optimus.getOrder().client == null) && ba.optimus.helpers.optimus.getVisit() != null && ba.optimus.helpers.optimus.getVisit().client != null) {
                // Taken from the visit only when the order lacks a client. The order's target
                // becomes the client (OptionID 38), with dates derived from the client's delays.
                txb_client.setContentDescription(Long.toString(ba.optimus.helpers.optimus.getVisit().client._id));
                txb_client.setText(ba.optimus.helpers.optimus.getVisit().client.Name);
                ba.optimus.helpers.optimus.getOrder().client = ba.optimus.helpers.optimus.getVisit().client;
                ba.optimus.helpers.optimus.getOrder().ItemID = ba.optimus.helpers.optimus.getVisit().client.ClientID;
                ba.optimus.helpers.optimus.getOrder().OptionID = 38; //klijent ILI ADRESA
                // 24L forces long arithmetic. Example: PaymentDelay 30 gives 30 * 86,400,000 =
                // 2,592,000,000 ms, above int's 2,147,483,647, so int math would overflow.
                ba.optimus.helpers.optimus.getOrder().PaymentDate = ba.optimus.helpers.optimus.getOrder().OrderDate + (ba.optimus.helpers.optimus.getVisit().client.PaymentDelay * 24L * 60 * 60 * 1000);
                ba.optimus.helpers.optimus.getOrder().DeliveryDate = ba.optimus.helpers.optimus.getOrder().OrderDate + (ba.optimus.helpers.optimus.getVisit().client.DeliveryDelay * 24L * 60 * 60 * 1000);

                //ako je otvoreno iz posjete i nema adrese
                if ((ba.optimus.helpers.optimus.getOrder().delivery_place == null) && ba.optimus.helpers.optimus.getVisit() != null && ba.optimus.helpers.optimus.getVisit().delivery_place != null) {
                    // When the visit also has a place, ItemID is overwritten with the
                    // DeliveryPlaceID and OptionID becomes 18, so the place wins over the client.
                    txb_deliveryplace.setContentDescription(Long.toString(ba.optimus.helpers.optimus.getVisit().delivery_place._id));
                    txb_deliveryplace.setText(ba.optimus.helpers.optimus.getVisit().delivery_place.Name);
                    ba.optimus.helpers.optimus.getOrder().delivery_place = ba.optimus.helpers.optimus.getVisit().delivery_place;
                    ba.optimus.helpers.optimus.getOrder().ItemID = ba.optimus.helpers.optimus.getVisit().delivery_place.DeliveryPlaceID;
                    ba.optimus.helpers.optimus.getOrder().OptionID = 18; //klijent ILI ADRESA
                }
            }

            //ako je adresa u blizini pronadjena i nema klijenta ni adrese
            if ((ba.optimus.helpers.optimus.getOrder().client == null) && (ba.optimus.helpers.optimus.getOrder().delivery_place == null) && ProximityService.deliveryPlace != null) {

                // Used only when the order has neither client nor place and ProximityService found
                // a nearby place. Client and place are both taken, and ItemID ends as the
                // DeliveryPlaceID with OptionID 18.
                txb_client.setContentDescription(Long.toString(ProximityService.client._id));
                txb_client.setText(ProximityService.client.Name);
                ba.optimus.helpers.optimus.getOrder().client = ProximityService.client;
                ba.optimus.helpers.optimus.getOrder().ItemID = ProximityService.client.ClientID;
                ba.optimus.helpers.optimus.getOrder().OptionID = 38; //klijent ILI ADRESA
                ba.optimus.helpers.optimus.getOrder().PaymentDate = ba.optimus.helpers.optimus.getOrder().OrderDate + (ProximityService.client.PaymentDelay * 24L * 60 * 60 * 1000);
                ba.optimus.helpers.optimus.getOrder().DeliveryDate = ba.optimus.helpers.optimus.getOrder().OrderDate + (ProximityService.client.DeliveryDelay * 24L * 60 * 60 * 1000);

                txb_deliveryplace.setContentDescription(Long.toString(ProximityService.deliveryPlace._id));
                txb_deliveryplace.setText(ProximityService.deliveryPlace.Name);
                ba.optimus.helpers.optimus.getOrder().delivery_place = ProximityService.deliveryPlace;
                ba.optimus.helpers.optimus.getOrder().ItemID = ProximityService.deliveryPlace.DeliveryPlaceID;
                ba.optimus.helpers.optimus.getOrder().OptionID = 18; //klijent ILI ADRESA
            }

            // With no client, focus goes to the client field so the user can search.
            if (ba.optimus.helpers.optimus.getOrder().client == null) {
                txb_client.requestFocus();
            }
            else if (ba.optimus.helpers.optimus.getOrder().delivery_place == null && ba.optimus.helpers.optimus.currentUser.has_delivery_place) {
                // Same one-place auto-fill as after a manual client pick. With several places or
                // none, focus goes to the delivery place field.
                Cursor csr = DL_Clients.Get_DeliveryPlacesByClientID(ba.optimus.helpers.optimus.getOrder().client != null ? ba.optimus.helpers.optimus.getOrder().client.ClientID : 0, "");
                //ako klijent ima samo jednu adresu upisi je
                if (csr.getCount() == 1) {
                    if (csr.moveToFirst()) {
                        txb_deliveryplace.setContentDescription(csr.getString(csr.getColumnIndex("_id")));
                        txb_deliveryplace.setText(csr.getString(csr.getColumnIndex("name")));
                        ba.optimus.helpers.optimus.getOrder().ItemID = DL_Clients.Get_DeliveryPlaceID(csr.getLong(csr.getColumnIndex("_id")));
                        ba.optimus.helpers.optimus.getOrder().delivery_place = DL_Clients.GetByDeliveryPlaceID(ba.optimus.helpers.optimus.getOrder().ItemID);
                        ba.optimus.helpers.optimus.getOrder().OptionID = 18;
                        ba.optimus.helpers.optimus.setOrder(ba.optimus.helpers.optimus.getOrder());
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(txb_deliveryplace.getWindowToken(), 0);
                    }
                } else {
                    txb_deliveryplace.requestFocus();
                }
                csr.close();
            }
            else
            {
                // Both fields are settled here. Setting text on an AutoCompleteTextView can start
                // filtering, so the dropdowns are closed in posted runnables, after that pending
                // work.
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
            }
        } catch (Exception ex) {
            ba.optimus.helpers.optimus.AddError("OrderEdit setClient", ex.getMessage(), ex);
        }
    }

    /**
     * Writes the spinner choices, order code and note into the shared order, and resets the
     * payment, direction and warehouse keys. It runs on creation, on every text or spinner change,
     * and before leaving the screen.
     */
    private void saveOrder() {
        try {
            // Without an order, nothing is saved.
            if (ba.optimus.helpers.optimus.getOrder() == null) {
                return;
            }
            try {
                // Parses the existing Relations so keys written elsewhere, such as Signature,
                // survive the save.
                JSONObject relations = new JSONObject(ba.optimus.helpers.optimus.getOrder().Relations);

                relations.put("NoteVisit", false);

                if (order_status_items!=null && order_status_items.size() > 0) {
                    // The spinner position indexes the list built in bindData. A position of -1
                    // would throw here, and the inner catch logs it without saving anything.
                    ba.optimus.helpers.optimus.getOrder().OrderStatusID = order_status_items.get(sp_status.getSelectedItemPosition()).getId().intValue();
                    relations.put("OrderStatusID", order_status_items.get(sp_status.getSelectedItemPosition()).getId());
                    relations.put("OrderStatusName", order_status_items.get(sp_status.getSelectedItemPosition()).getName());
                }

                // These keys are reset to 0 and an empty string on every save, as are the
                // direction and warehouse keys below; the order's PaymentMethodID field is not
                // touched.
                relations.put("PaymentMethodID", 0L);
                relations.put("PaymentMethodName", "");

                if (order_type_items!=null && order_type_items.size() > 0) {
                    relations.put("OrderTypeID", order_type_items.get(sp_order_type.getSelectedItemPosition()).getId());
                    relations.put("OrderTypeName", order_type_items.get(sp_order_type.getSelectedItemPosition()).getName());
                    relations.put("OrderTypeCode", order_type_items.get(sp_order_type.getSelectedItemPosition()).getCode());
                }

                relations.put("Direction_ID", 0L);
                relations.put("Direction_Code", "");
                relations.put("Direction_Name", "");

                relations.put("WarehouseID", 0L);
                relations.put("Warehouse_Code", "");
                relations.put("Warehouse_Name", "");

                // An empty field stores an empty string, not a missing key.
                relations.put("OrderCode", txb_order_code.getText().toString());

                // Relations and Note are assigned only after every key is written, so a failure
                // above leaves the order as it was.
                ba.optimus.helpers.optimus.getOrder().Relations = relations.toString();
                ba.optimus.helpers.optimus.getOrder().Note = txb_note.getText().toString();
                ba.optimus.helpers.optimus.setOrder(ba.optimus.helpers.optimus.getOrder());
            }
            catch (Exception ex)
            {
                ba.optimus.helpers.optimus.AddError("OrderEdit", ex.getMessage(), ex);
            }
        }
        catch (Exception ex)
        {
            ba.optimus.helpers.optimus.AddError("OrderEdit", ex.getMessage(), ex);
        }
    }
}
