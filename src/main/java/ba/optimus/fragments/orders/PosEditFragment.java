/*
 * Builds a new POS order in a dialog. The user finds products in a SearchView whose suggestions
 * come from a cursor loader over DL_Products.GET_POS. Tapping a suggestion opens DialogPos on the
 * shared Order, and its reload callback rebinds the item list and the total button. Typing is
 * debounced through the handler: message 1 restarts the loader, and onDestroy removes any pending
 * message. On submit, the order is filled from the current user, ClientID or DeliveryPlaceID and
 * the client's first payment method. It is then checked field by field and saved with
 * DL_Orders.AddOrUpdate, and the dialog closes once a positive id comes back.
 */
package ba.optimus.fragments.orders;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ba.optimus.R;
import ba.optimus.adapters.orders.normal.OrderItemsAdapter;
import ba.optimus.data.DL_Additional;
import ba.optimus.data.DL_Clients;
import ba.optimus.data.DL_Orders;
import ba.optimus.data.DL_Products;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.optimus;
import ba.optimus.helpers.products.DialogPos;
import ba.optimus.interfaces.callBackFunction;
import ba.optimus.models.Order;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class PosEditFragment extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Returns an instance with no arguments. Callers can set the public ClientID and
     * DeliveryPlaceID fields before calling show().
     */
    public static PosEditFragment newInstance() {
        return new PosEditFragment();
    }

    SearchView mSearchView;
    SimpleCursorAdapter mAdapterProducts;
    String mCurFilter;
    OrderItemsAdapter mOrderItemsAdapter;
    /**
     * Day.month.year format used for the delivery date label, both on first bind and after the
     * date is picked.
     */
    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * The one in-memory order that the suggestion dialog, the items adapter, the totals and the
     * submit handler all read and change.
     */
    Order order;
    TextView lit_deliverydate;
    EditText txb_note;
    Button btn_submit;
    /**
     * 0 means no client was given. Submit then looks up client 0, and if no client comes back it
     * shows the missing-client notice instead of saving.
     */
    public Long ClientID = 0L;
    /**
     * Any value above 0 makes submit attach the order to this delivery place instead of directly
     * to the client.
     */
    public Long DeliveryPlaceID = 0L;
    Calendar calendar;
    ListView list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog style must be set in onCreate, before the dialog is created, or it has no
        // effect.
        setStyle(BaseDialogFragment.STYLE_NORMAL, R.style.Theme_AppCompat_Light_Dialog_Alert);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pos_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            order = new Order();
            // The delivery date starts as the current time until the user picks another date.
            order.DeliveryDate = System.currentTimeMillis();
            // Arguments override the public fields only when the keys are present, so values set
            // directly by the caller survive when there are no arguments.
            if (getArguments() != null && getArguments().get("ID") != null)
                ClientID = getArguments().getLong("ID");
            if (getArguments() != null && getArguments().get("SecondID") != null)
                DeliveryPlaceID = getArguments().getLong("SecondID");
            lit_deliverydate = (TextView) getView().findViewById(R.id.lit_deliverydate);
            txb_note = (EditText) getView().findViewById(R.id.txb_note);
            list = (ListView) getView().findViewById(R.id.list);
            calendar = Calendar.getInstance();
            btn_submit = (Button) getView().findViewById(R.id.btn_submit);
            // Parallel arrays: cursor column i is shown in view i, so name goes to txt_name, code
            // to txt_code and barcode to txt_barcode.
            final String[] columns = new String[]{"name", "code", "barcode"};
            final int[] Views = new int[]{R.id.txt_name, R.id.txt_code, R.id.txt_barcode};
            // The adapter starts with no cursor. onLoadFinished supplies one and onLoaderReset
            // removes it.
            mAdapterProducts = new SimpleCursorAdapter(getActivity(), R.layout.fragment_data_autocomplete_item, null, columns, Views, 0);
            mSearchView = (SearchView) getView().findViewById(R.id.search_view);
            // Expands the search field straight away so the user can start typing.
            mSearchView.setIconified(false);
            mSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                @Override
                public boolean onSuggestionSelect(int position) {
                    // Returning true consumes the selection, so the query text is not rewritten
                    // when the user highlights a suggestion.
                    return true;
                }

                @Override
                public boolean onSuggestionClick(int position) {
                    try {
                        ObjectNode productObject = JsonNodeFactory.instance.objectNode();
                        // The suggestion position is the row index in the adapter's current
                        // cursor, so the cursor must not have been swapped between showing and
                        // clicking.
                        mAdapterProducts.getCursor().moveToPosition(position);
                        // The product is seeded with only its id. Price, quantity and note start
                        // at zero or empty, and custom is false, before the dialog opens.
                        productObject.put("ProductID", mAdapterProducts.getCursor().getLong(mAdapterProducts.getCursor().getColumnIndex("product_id")));
                        productObject.put("Price_WS", 0.0);
                        productObject.put("Quantity", 0.0);
                        productObject.put("Note", "");
                        productObject.put("custom", false);
                        // After DialogPos changes the order, reload() rebuilds the list adapter
                        // and the total button from order.items.
                        DialogPos.showDialog(getActivity(), productObject, order, new callBackFunction() {
                            @Override
                            public void reload() {
                                bindData();
                                bindTotals();
                            }
                        });
                        // Clearing the query also fires onQueryTextChange with empty text. If a
                        // filter was set, that sets mCurFilter to null and schedules a reload, so
                        // the suggestions reset for the next search.
                        mSearchView.setQuery("", false);
                        mSearchView.clearFocus();
                    } catch (Exception ex) {
                        optimus.AddError("PosEditFragment", ex.getMessage(), ex);
                    }
                    return true;
                }
            });
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    mSearchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Empty text counts as null, so "" and null compare equal. For example,
                    // deleting "ab" down to "" schedules one reload, and a second empty change
                    // returns early.
                    String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                    if (mCurFilter == null && newFilter == null) {
                        return true;
                    }
                    if (mCurFilter != null && mCurFilter.equals(newFilter)) {
                        return true;
                    }
                    mCurFilter = newFilter;
                    // Debounce: reload the suggestions 500 ms after the last change
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 500);
                    return true;
                }
            });
            mSearchView.setSuggestionsAdapter(mAdapterProducts);
            // Loader id 0 is the only loader here. The first load runs with the empty query text.
            getLoaderManager().initLoader(0, null, this);
            bindTotals();
            bindData();
            bindListeners();
        } catch (Exception e) {
            optimus.AddError("PosEditFragment", e.getMessage(), e);
        }
    }

    public void bindTotals() {
        try {
            // The button first shows the plain order total. With items present, the text is
            // replaced by a labelled total.
            btn_submit.setText(Common.GenerateFormat(order.Total));
            if (order != null && order.items.size() > 0) {
                // Shows GrandTotal when the user's TOTALS_WITH_TAX setting is on, otherwise Total.
                btn_submit.setText(Html.fromHtml(getString(R.string.total) + ": " + Common.GenerateFormat(optimus.getUser_2().TOTALS_WITH_TAX ? order.GrandTotal : order.Total)));
                btn_submit.setBackgroundResource(R.color.azure);
            } else {
                // With no items the button only turns grey and stays clickable. Submit itself
                // rejects an order with no items.
                btn_submit.setBackgroundColor(getResources().getColor(R.color.text_disabled_grey));
            }
        } catch (Exception ex) {
            optimus.AddError("PosEditFragment", ex.getMessage(), ex);
        }
    }

    private void bindData() {
        try {
            lit_deliverydate.setText(df.format(order.DeliveryDate));
            if (order != null) {
                // A fresh adapter over order.items is built on every call, so the list reflects
                // whatever DialogPos last changed.
                mOrderItemsAdapter = new OrderItemsAdapter(getActivity(), R.layout.fragment_data_autocomplete_item, order.items, PosEditFragment.this, true);
                list.setAdapter(mOrderItemsAdapter);
            }
        } catch (Exception e) {
            optimus.AddError("PosEditFragment", e.getMessage(), e);
        }
    }

    private void bindListeners() {
        try {
            lit_deliverydate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker opens on the order's current delivery date.
                    calendar.setTimeInMillis(order.DeliveryDate);
                    DatePickerDialog newInstance = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                            // Keeps the picked day and sets hour, minute and second to 0. The
                            // picker's month is zero-based, as Calendar expects.
                            calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                            order.DeliveryDate = calendar.getTimeInMillis();
                            lit_deliverydate.setText(df.format(order.DeliveryDate));
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    newInstance.show(PosEditFragment.this.getFragmentManager(), "");
                }
            });
            btn_submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (order != null) {
                            // These fields are filled on every click, even when a check below
                            // fails, so a repeated click recomputes them from the current state.
                            order.AccountID = optimus.getUser_2().account_id;
                            order.UserID = optimus.getUser_2().id;
                            // By default the order points at the client with OptionID 38. For
                            // example, ClientID 5 with DeliveryPlaceID 12 ends with ItemID 12 and
                            // OptionID 18, while order.client is still looked up by 5.
                            order.ItemID = ClientID;
                            order.OptionID = 38;
                            order.client = DL_Clients.GetByClientID(order.ItemID);
                            if (DeliveryPlaceID > 0) {
                                order.ItemID = DeliveryPlaceID;
                                order.delivery_place = DL_Clients.GetByDeliveryPlaceID(order.ItemID);
                                order.OptionID = 18;
                            }
                            order.Note = txb_note.getText().toString();
                            // The payment date is set equal to the delivery date.
                            order.PaymentDate = order.DeliveryDate;
                            order.OrderStatusID = 4;
                            order.Sync = 0;
                            // order.Relations must hold valid JSON. Otherwise the constructor
                            // throws, the error is logged and nothing is saved.
                            JSONObject relations_object = new JSONObject(order.Relations);
                            // Without a client the lookup uses 0. Only the first row returned
                            // becomes the order's payment method.
                            Cursor PaymentMethodCursor = DL_Additional.Get_PaymentMethodsByClientID(order.client != null ? order.client.ClientID : 0L);
                            if (PaymentMethodCursor.moveToFirst()) {
                                order.PaymentMethodID = PaymentMethodCursor.getInt(PaymentMethodCursor.getColumnIndex("payment_method_id"));
                                relations_object.put("PaymentMethodID", PaymentMethodCursor.getInt(PaymentMethodCursor.getColumnIndex("payment_method_id")));
                                relations_object.put("PaymentMethodName", PaymentMethodCursor.getString(PaymentMethodCursor.getColumnIndex("name")));
                            }
                            // The cursor is closed whether or not it had a row.
                            PaymentMethodCursor.close();
                            relations_object.put("DOE", order.DOE);
                            relations_object.put("Action", "New");
                            relations_object.put("RefOrderID", "0");
                            relations_object.put("OrderStatusID", 4);
                            relations_object.put("OrderStatusName", getString(R.string.is_new));
                            relations_object.put("OrderTypeID", 4);
                            relations_object.put("OrderTypeName", getString(R.string.pos));
                            order.Relations = relations_object.toString();
                            // The checks run in this order, and only the first failing one shows
                            // its notice and stops the save.
                            if (order.client == null) {
                                Notifications.showNotification(getActivity(), "", getString(R.string.client_missing), 2);
                            } else if (optimus.currentUser.has_delivery_place && order.delivery_place == null) {
                                Notifications.showNotification(getActivity(), "", getString(R.string.delivery_place_missing), 2);
                            } else if (order.PaymentMethodID == 0) {
                                Notifications.showNotification(getActivity(), "", getString(R.string.payment_method_missing), 2);
                            } else if (order.items.size() == 0) {
                                Notifications.showNotification(getActivity(), "", getString(R.string.order_items_missing), 2);
                            } else {
                                // Coordinates are stored as whole numbers scaled by 1E7. For
                                // example, latitude 43.8563 becomes 438563000.
                                order.Latitude = (long) (optimus.get_current_location().getLatitude() * 1E7);
                                order.Longitude = (long) (optimus.get_current_location().getLongitude() * 1E7);
                                // The dialog closes only when the returned id is positive.
                                // Otherwise it stays open and shows no message.
                                long new_id = DL_Orders.AddOrUpdate(order, false);
                                if (new_id > 0) {
                                    Notifications.hideLoading(getActivity());
                                    Notifications.showNotification(getActivity(), "", getString(R.string.insert_success), 0);
                                    dismiss();
                                }
                            }
                        }
                    } catch (Exception ex) {
                        optimus.AddError("PosEditFragment", ex.getMessage(), ex);
                    }
                }
            });
        } catch (Exception e) {
            optimus.AddError("PosEditFragment", e.getMessage(), e);
        }
    }

    @Override
    public void onDestroy() {
        // Drops any pending debounce message so restartLoader does not run after the fragment is
        // destroyed.
        handler.removeMessages(1);
        super.onDestroy();
    }

    /**
     * The empty body does nothing on dismiss and does not call the superclass method.
     */
    @Override
    public void onDismiss(final DialogInterface dialog) {

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader has no URI. loadInBackground is overridden to query products with the
        // SearchView text as it stands when the load runs, not with mCurFilter.
        CursorLoader cursorLoader = new CursorLoader(getActivity(), null, null, null, null, null) {
            @Override
            public Cursor loadInBackground() {
                return DL_Products.GET_POS(mSearchView.getQuery().toString());
            }
        };
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor hands the old cursor back without closing it, and the loader keeps ownership
        // of the cursors it produced.
        mAdapterProducts.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapterProducts.swapCursor(null);
    }

    /**
     * Created with no looper argument, so it runs on the looper of the thread that builds the
     * fragment. Message 1 is the debounce signal from onQueryTextChange.
     */
    private Handler handler = new Handler() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1)
                restartLoader();
        }
    };

    public void restartLoader() {
        try {
            // Restarting with the same id discards the previous load, so only results for the
            // latest query reach onLoadFinished.
            getLoaderManager().restartLoader(0, null, this);
        } catch (Exception e) {
            optimus.AddError("PosEditFragment restartLoader", e.getMessage(), e);
        }
    }
}
