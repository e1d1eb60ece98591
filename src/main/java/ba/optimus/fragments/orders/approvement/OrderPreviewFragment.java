/*
 * Shows the order held in the shared optimus order for review and, on submit, saves it as a new
 * local record while archiving the one it came from. bind_order fills the labels on the main
 * thread and attaches handlers for drawing a signature and editing the order discount. getComments
 * shows the comments button and unread badge only for orders that have a server OrderID. An RxBus
 * subscription refreshes the badge on message events and rebinds on ORDER_UPDATED. saveOrder drops
 * zero-quantity items, validates the order, records audit data in its Relations JSON, clears its
 * ids, stores it and marks the previous record with status 8. All methods read and write the
 * global optimus.getOrder() rather than fragment state.
 */
package ba.optimus.fragments.orders.approvement;

import android.app.Dialog;
import android.database.Cursor;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.data.DL_Messages;
import ba.optimus.data.DL_Orders;
import ba.optimus.fragments.messages.ThreadFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Order;
import ba.optimus.models.OrderItem;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class OrderPreviewFragment extends Fragment {

    private Unbinder unbinder;
    @BindView(R.id.lit_client)
    TextView lit_client;
    @BindView(R.id.lit_delivery_place)
    TextView lit_delivery_place;
    @BindView(R.id.lit_orderdate)
    TextView lit_orderdate;
    @BindView(R.id.lit_paymentdate)
    TextView lit_paymentdate;
    @BindView(R.id.lit_deliverydate)
    TextView lit_deliverydate;
    /**
     * Its text is copied into the order's Note on every save, even though bind_order disables
     * editing.
     */
    @BindView(R.id.lit_note)
    EditText lit_note;

    @BindView(R.id.lit_total)
    TextView lit_total;
    @BindView(R.id.lit_tax)
    TextView lit_tax;
    @BindView(R.id.lit_grand_total)
    TextView lit_grand_total;

    @BindView(R.id.lit_payment_method)
    TextView lit_payment_method;
    @BindView(R.id.lit_order_type)
    TextView lit_order_type;
    @BindView(R.id.lit_order_status)
    TextView lit_order_status;
    @BindView(R.id.lit_direction)
    TextView lit_direction;
    @BindView(R.id.lit_warehouse)
    TextView lit_warehouse;
    @BindView(R.id.lit_contact)
    TextView lit_contact;
    @BindView(R.id.btn_comments)
    RelativeLayout btn_comments;
    /**
     * Passed with the OrderID to DL_Messages.GET_UnreadCommentsCount to scope the unread badge;
     * comments() passes the literal 6 instead of reading this field.
     */
    private long OptionID = 6; //ID OPCIJE OPTIMUSA
    @BindView(R.id.lit_comments_count)
    TextView lit_comments_count;
    @BindView(R.id.btn_submit)
    Button btn_submit;
    @BindView(R.id.lit_discount_percentage)
    TextView lit_discount_percentage;
    @BindView(R.id.lit_discount)
    TextView lit_discount;
    /**
     * Shows either the Signature decoded from Relations or a bitmap just drawn in the signature
     * dialog.
     */
    @BindView(R.id.img_signature)
    ImageView img_signature;
    @BindView(R.id.lit_order_discount)
    TextView lit_order_discount;
    @BindView(R.id.lit_user_name)
    TextView lit_user_name;

    /**
     * Formats the order's numeric dates, which DateFormat.format(Object) treats as epoch
     * milliseconds; a value of 0 prints the epoch day in the device time zone.
     */
    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * Time of the last accepted submit tap on the elapsedRealtime clock; starting at 0 lets the
     * first tap through once the device has been up for more than two seconds.
     */
    private long mLastClickTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binding must happen here, before onViewCreated and bind_order touch any injected view.
        View view = inflater.inflate(R.layout.orders_selection_comments, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // Comment controls start hidden; getComments makes them visible only when the order
            // has a server OrderID.
            btn_comments.setVisibility(View.GONE);
            lit_comments_count.setVisibility(View.GONE);

            // bind_order only schedules the label binding for a later main-thread pass, while
            // getComments runs right away.
            bind_order();
            getComments();

            // Subscribes on channel 0 with this fragment as owner; the isAdded check inside drops
            // events that arrive while the fragment isn't attached.
            RxBus.subscribe(0, OrderPreviewFragment.this, new Consumer<Object>() {
                @Override
                public void accept(Object o) {
                    try {
                        if (isAdded() == false) return;
                        EventData ev = (EventData) o;
                        // Message events only change the unread count, so they refresh just the
                        // badge; ORDER_UPDATED rebuilds every label from the global order.
                        if (ev.message == "MESSAGE_RECEIVED" || ev.message == "MESSAGE_READ") {
                            getComments();
                        }
                        if (ev.message == "ORDER_UPDATED") {
                            bind_order();
                        }
                    } catch (Exception e) {
                        optimus.AddError("OrderPreviewFragment onReceive", e.getMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
            optimus.AddError("OrderPreviewFragment", e.getMessage(), e);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Unbinding drops the view references, so later callbacks must not assume the bound
            // views still exist.
            unbinder.unbind();
        } catch (Exception e) {
            optimus.AddError("OrderPreviewFragment onDestroyView", e.getMessage(), e);
        }
    }

    @OnClick(R.id.btn_submit)
    public void process() {
        try {
            // Debounces submits: with a tap accepted at 10000 ms, a tap at 11500 gives 1500 < 2000
            // and is ignored, while one at 12100 gives 2100 and goes through. elapsedRealtime is
            // monotonic, so changes to the wall clock can't affect this.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
                return;
            }
            // The time is recorded before saveOrder runs, so even a save that fails validation
            // blocks repeats for two seconds.
            mLastClickTime = SystemClock.elapsedRealtime();
            saveOrder();
        } catch (Exception e) {
            optimus.AddError("OrderPreviewFragment onDestroyView", e.getMessage(), e);
        }
    }

    @OnClick(R.id.btn_comments)
    public void comments() {
        try {
            // Opens the comment thread for this order with the current user as sender and the
            // order's server OrderID as receiver; the button is only visible when that OrderID is
            // above 0.
            ThreadFragment mf = ThreadFragment.newInstance();
            mf.sender_id = optimus.getUser_2().id;
            mf.receiver_id = optimus.getOrder().OrderID;
            mf.type_id = 3;
            mf.option_id = 6; //segment optimusa
            mf.show(getFragmentManager(), "threadFragment");
        } catch (Exception e) {
            optimus.AddError("OrderPreviewFragment onDestroyView", e.getMessage(), e);
        }
    }

    private void saveOrder() {
        try {
            if (optimus.getOrder() == null) return;
            // The local _id and server OrderID are captured here because both are set to 0 just
            // before the insert; temp_id later reloads the old record to archive it.
            Long temp_id = 0L;
            long prev_RefOrderID = 0L;
            temp_id = optimus.getOrder()._id;
            prev_RefOrderID = optimus.getOrder().OrderID;

            // Zero-quantity product IDs are collected first and removed in a second loop, so items
            // is never changed while the for-each walks it. Example: items 11 (qty 2) and 12 (qty
            // 0) give [12], leaving only 11.
            ArrayNode remove_articles = optimus.mapperTemp.createArrayNode();
            for (OrderItem oi : optimus.getOrder().items) {
                if (oi.Quantity == 0) {
                    remove_articles.add(oi.ProductID);
                }
            }

            for (JsonNode item : remove_articles) {
                optimus.getOrder().removeItem(item.asLong());
            }

            // Sync, Note and the item removals are applied to the global order before validation,
            // so they stay in memory even when a check below rejects the save.
            optimus.getOrder().Sync = 0;
            optimus.getOrder().Note = lit_note.getText().toString();

            // Each check shows a notification of type 2 and returns, so only the first failing
            // rule is reported.
            if (optimus.getOrder().client == null) {
                Notifications.showNotification(OrderPreviewFragment.this.getActivity(), "", getString(R.string.client_is_required), 2);
                return;
            }

            // A delivery place is required only for users whose has_delivery_place is true.
            if (optimus.currentUser.has_delivery_place == true && optimus.getOrder().delivery_place == null) {
                Notifications.showNotification(OrderPreviewFragment.this.getActivity(), "", getString(R.string.delivery_place_is_required), 2);
                return;
            }
            if (optimus.getOrder().PaymentMethodID == 0) {
                Notifications.showNotification(OrderPreviewFragment.this.getActivity(), "", getString(R.string.payment_method_is_required), 2);
                return;
            }
            if (optimus.getOrder().items.size() == 0) {
                Notifications.showNotification(OrderPreviewFragment.this.getActivity(), "", getString(R.string.items_count_error), 2);
                return;
            }
            // Dates are compared as numbers; a payment or delivery date equal to the order date
            // passes.
            if (optimus.getOrder().PaymentDate < optimus.getOrder().OrderDate) {
                Notifications.showNotification(OrderPreviewFragment.this.getActivity(), "", getString(R.string.payment_date_error), 2);
                return;
            }
            if (optimus.getOrder().DeliveryDate < optimus.getOrder().OrderDate) {
                Notifications.showNotification(OrderPreviewFragment.this.getActivity(), "", getString(R.string.delivery_date_error), 2);
                return;
            }

            if (optimus.getOrder().client != null) {
                // A limit of 0 or below means no limit. With MaxOrderCount 5, six items are
                // rejected and five pass; with MaxOrderValue 1000, a GrandTotal of 1000.01 is
                // rejected and 1000 passes.
                if (optimus.getOrder().client.MaxOrderCount > 0 && optimus.getOrder().client.MaxOrderCount < optimus.getOrder().items.size()) {
                    Notifications.showNotification(OrderPreviewFragment.this.getActivity(), "", getString(R.string.client_max_order_count_error), 2);
                    return;
                }
                if (optimus.getOrder().client.MaxOrderValue > 0 && optimus.getOrder().client.MaxOrderValue < optimus.getOrder().GrandTotal) {
                    Notifications.showNotification(OrderPreviewFragment.this.getActivity(), "", getString(R.string.client_max_order_total_error), 2);
                    return;
                }
            }
            // coordinates are stored as degrees * 10^7
            optimus.getOrder().Latitude = (long) (optimus.get_current_location().getLatitude() * 1E07);
            // Example: longitude 18.4131 becomes 184131000; the long cast truncates toward zero.
            optimus.getOrder().Longitude = (long) (optimus.get_current_location().getLongitude() * 1E07);

            // If parsing or editing Relations throws, the error is logged and the save still goes
            // on with Relations unchanged; only the direction and warehouse returns inside this
            // block stop it.
            try {
                // Relations must parse to a JSON object; any other JSON type fails this cast and
                // falls to the catch below.
                ObjectNode Relations = (ObjectNode) optimus.mapperTemp.readTree(optimus.getOrder().Relations);
                // A missing Direction_Code and a value of "0" both count as no direction.
                if (optimus.getUser_2().MUST_HAVE_DIRECTION == true && (Relations.has("Direction_Code") == false || Relations.get("Direction_Code").asText().equals("0"))) {
                    Notifications.showNotification(OrderPreviewFragment.this.getActivity(), "", getString(R.string.direction_code_is_required), 2);
                    return;
                }

                // Applies only when account_data holds MUST_HAVE_WAREHOUSE set to true; a missing
                // WarehouseID or "0" then blocks the save.
                if (optimus.getUser_2().account_data != null && optimus.getUser_2().account_data.get("MUST_HAVE_WAREHOUSE") != null && optimus.getUser_2().account_data.get("MUST_HAVE_WAREHOUSE").asBoolean() == true && (Relations.has("WarehouseID") == false || Relations.get("WarehouseID").asText().equals("0"))) {
                    Notifications.showNotification(OrderPreviewFragment.this.getActivity(), "", getString(R.string.order_warehouse_not_found), 2);
                    return;
                }

                // Copies order-level values into Relations, overwriting any earlier entries under
                // the same keys.
                Relations.put("OrderDiscount", optimus.getOrder().OrderDiscount);
                Relations.put("DOE", optimus.getOrder().DOE);
                Relations.put("Action", "Edit");
                // Links the new record to the server OrderID the order had before it is cleared
                // below.
                Relations.put("RefOrderID", Long.toString(prev_RefOrderID));
                Relations.put("OrderStatusID", Long.toString(optimus.getOrder().OrderStatusID));
                Relations.put("OrderStatusName", optimus.getOrder().OrderStatusName);

                // Records when and where the edit was finished; accuracy and provider come
                // straight from the current location fix.
                ObjectNode end_location = JsonNodeFactory.instance.objectNode();
                end_location.put("dt", System.currentTimeMillis());
                end_location.put("latitude", (long) (optimus.get_current_location().getLatitude() * 1E07));
                end_location.put("longitude", (long) (optimus.get_current_location().getLongitude() * 1E07));
                end_location.put("accuracy", optimus.get_current_location().getAccuracy());
                end_location.put("provider", optimus.get_current_location().getProvider());
                Relations.put("end_location", end_location);

                // One audit entry per save, holding the time, scaled coordinates and the current
                // user's id and display name.
                ObjectNode modified = JsonNodeFactory.instance.objectNode();
                modified.put("dt", System.currentTimeMillis());
                modified.put("latitude", (long) (optimus.get_current_location().getLatitude() * 1E07));
                modified.put("longitude", (long) (optimus.get_current_location().getLongitude() * 1E07));
                modified.put("user_id", optimus.getUser_2().id);
                modified.put("user_name", optimus.getUser_2().first_name + " " + optimus.getUser_2().last_name);


                // The array is created on the first edit and then appended to, so modified_by
                // keeps every editor. A modified_by that exists but isn't an array fails the cast
                // below, which skips the write-back.
                if (!Relations.has("modified_by")) {
                    Relations.put("modified_by", JsonNodeFactory.instance.arrayNode());
                }
                ((ArrayNode) Relations.get("modified_by")).add(modified);

                // Unlike modified_by, approved_by is a single object, so each save with status 5
                // replaces the previous approver.
                if (optimus.getOrder().OrderStatusID == 5) {
                    ObjectNode approved_by = JsonNodeFactory.instance.objectNode();
                    approved_by.put("user_id", optimus.getUser_2().id);
                    approved_by.put("user_name", optimus.getUser_2().first_name + " " + optimus.getUser_2().last_name);
                    Relations.put("approved_by", approved_by);
                }

                // Written back only after every edit above succeeds; any exception leaves the
                // order's old Relations string in place.
                optimus.getOrder().Relations = Relations.toString();
            } catch (Exception e) {
                optimus.AddError("OrderPreviewFragment", e.getMessage(), e);
            }
            try {

                if (optimus.getOrder().delivery_place != null) {
                    // Runs before the insert, with the client and delivery place ids of the
                    // selected place.
                    Common.check_if_delivery_place_has_location(optimus.getOrder().delivery_place.ClientID, optimus.getOrder().delivery_place.DeliveryPlaceID);
                }
                // After this the previous local id lives only in temp_id, and the server id only
                // in RefOrderID inside Relations. If the insert fails, the global order keeps both
                // ids at 0.
                optimus.getOrder()._id = 0L;
                optimus.getOrder().OrderID = 0L;
                long result = DL_Orders.AddOrUpdate(optimus.getOrder(), true);
                // A positive result is treated as success. The old record is then reloaded by its
                // original _id and stored again with status 8 and the localized archive name.
                if (result > 0) {
                    Order oo = DL_Orders.GET(temp_id);
                    oo.OrderStatusID = 8;//Arhivirano
                    oo.OrderStatusName = OrderPreviewFragment.this.getString(R.string.order_archive);
                    DL_Orders.AddOrUpdate(oo, true);

                    // Uses the application context because the activity is finished on the next
                    // line.
                    Notifications.showNotification(optimus.getInstance().getApplicationContext(), "", optimus.getInstance().getString(R.string.order_save_success), 0);
                    getActivity().finish();
                } else {
                    Notifications.showNotification(OrderPreviewFragment.this.getActivity(), "", getString(R.string.order_save_error), 1);
                }
            } catch (Exception e) {
                optimus.AddError("OrderPreviewFragment", e.getMessage(), e);
            }
        } catch (Exception e) {
            optimus.AddError("OrderPreviewFragment", e.getMessage(), e);
        }
    }

    /**
     * Shows the comments button only for orders with a server OrderID above 0; for others the
     * controls keep their current visibility, hidden by default from onViewCreated.
     */
    public void getComments() {
        try {
            if (optimus.getOrder().OrderID > 0) {
                btn_comments.setVisibility(View.VISIBLE);
                lit_comments_count.setVisibility(View.GONE);

                // The badge shows the cursor's row count, so three returned rows display "3" and
                // no rows keep it hidden. The cursor is closed on the normal path once the count
                // has been read.
                Cursor mf_count = DL_Messages.GET_UnreadCommentsCount(OptionID, optimus.getOrder().OrderID);
                if (mf_count.getCount() > 0) {
                    lit_comments_count.setText(Integer.toString(mf_count.getCount()));
                    lit_comments_count.setVisibility(View.VISIBLE);
                }
                mf_count.close();
            }
        } catch (Exception e) {
            optimus.AddError("OrderPreviewFragment getComments", e.getMessage(), e);
        }
    }

    private void bind_order() {
        try {
            // The callable only returns a placeholder whose value is ignored; the chain uses
            // Schedulers.io and the main thread to defer the label binding until after
            // onViewCreated returns.
            Observable<Object> objectObservable = Observable.fromCallable(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    return new Object();
                }
            });
            objectObservable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Object>() {
                @Override
                public void accept(Object o) {
                    try {
                        // The result can arrive after the fragment is detached, and then nothing
                        // is bound.
                        if (isAdded() == false) return;
                        btn_submit.setText(getString(R.string.update_order));
                        // The note and discount fields are disabled, while the submit button is
                        // relabelled as an update.
                        lit_note.setEnabled(false);
                        lit_order_discount.setEnabled(false);


                        // lit_total and lit_grand_total show the same amount. Example: Total 100,
                        // TaxTotal 17 and GrandTotal 117 show 117 in both when TOTALS_WITH_TAX is
                        // true, and 100 otherwise; tax is always shown on its own.
                        lit_total.setText(Common.GenerateFormat(optimus.getUser_2().TOTALS_WITH_TAX == true ? optimus.getOrder().GrandTotal : optimus.getOrder().Total));
                        lit_tax.setText(Common.GenerateFormat(optimus.getOrder().TaxTotal));
                        lit_grand_total.setText(Common.GenerateFormat(optimus.getUser_2().TOTALS_WITH_TAX == true ? optimus.getOrder().GrandTotal : optimus.getOrder().Total));

                        lit_discount.setText(Common.GenerateFormat(optimus.getOrder().DiscountTotal));
                        lit_discount_percentage.setText(Common.GenerateFormat(optimus.getOrder().DiscountPercentage));

                        lit_orderdate.setText(df.format(optimus.getOrder().OrderDate));
                        lit_paymentdate.setText(df.format(optimus.getOrder().PaymentDate));
                        lit_deliverydate.setText(df.format(optimus.getOrder().DeliveryDate));

                        // Client and delivery place names are set only when present; otherwise the
                        // labels keep their earlier text.
                        if (optimus.getOrder().client != null) {
                            lit_client.setText(optimus.getOrder().client.Name);
                        }
                        if (optimus.getOrder().delivery_place != null) {
                            lit_delivery_place.setText(optimus.getOrder().delivery_place.Name);
                        }
                        // The field value is shown first and is replaced by Relations'
                        // OrderDiscount further down when that key exists.
                        lit_order_discount.setText(String.valueOf(optimus.getOrder().OrderDiscount));
                        lit_note.setText(optimus.getOrder().Note);

                        getView().findViewById(R.id.img_signature).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Orders that have a server OrderID and Sync equal to 1 can't be
                                // signed again; the tap does nothing.
                                if (optimus.getOrder() != null && optimus.getOrder().OrderID > 0 && optimus.getOrder().Sync == 1) {
                                    return;
                                }
                                final Dialog dialog = new Dialog(getActivity());
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(R.layout.order_signature);
                                // The dialog fills the screen so the whole gesture area can be
                                // used for drawing.
                                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                                dialog.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            // The drawing cache renders the gesture overlay to a
                                            // bitmap, and createBitmap copies it before it is
                                            // shown and encoded.
                                            GestureOverlayView gestureOverlayView = (GestureOverlayView) dialog.findViewById(R.id.gestures);
                                            gestureOverlayView.setDrawingCacheEnabled(true);
                                            Bitmap bm = Bitmap.createBitmap(gestureOverlayView.getDrawingCache());
                                            img_signature.setImageBitmap(bm);

                                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                            // PNG is lossless, so the quality value of 100 has no
                                            // effect.
                                            bm.compress(Bitmap.CompressFormat.PNG, 100, baos);

                                            // Base64.DEFAULT inserts line breaks
                                            // into the output.
                                            String b64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                                            baos.close();
                                            // The signature is stored only in the in-memory
                                            // order's Relations; saveOrder later reads those
                                            // Relations again, so the Signature key goes out with
                                            // the next submit.
                                            if (optimus.getOrder() != null) {
                                                JSONObject orderRelations = new JSONObject(optimus.getOrder().Relations);
                                                orderRelations.put("Signature", b64);
                                                optimus.getOrder().Relations = orderRelations.toString();
                                                optimus.setOrder(optimus.getOrder());
                                            }
                                        } catch (Exception e) {
                                            optimus.AddError("OrderView", e.getMessage(), e);
                                        }
                                        // The dialog is dismissed even when capturing or storing
                                        // the signature failed.
                                        dialog.dismiss();
                                    }
                                });
                                dialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                            }
                        });

                        lit_order_discount.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    // A separate dialog edits the order discount, prefilled with
                                    // the current OrderDiscount value.
                                    final Dialog dialog = new Dialog(getActivity());
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialog.setContentView(R.layout.order_edit_discount);
                                    final EditText txb_order_discount = (EditText) dialog.findViewById(R.id.txb_order_discount);
                                    txb_order_discount.setText(String.valueOf(optimus.getOrder().OrderDiscount));

                                    dialog.findViewById(R.id.dialogButtonOK).setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            try {
                                                if (isAdded() && optimus.getOrder() != null && lit_order_discount != null) {
                                                    ObjectNode Relations = (ObjectNode) optimus.mapperTemp.readTree(optimus.getOrder().Relations);
                                                    // Non-numeric input is stored as 0: "5.5" gives 5.5,
                                                    // while "abc" gives 0. The same value is written to
                                                    // Relations and to the OrderDiscount field.
                                                    Relations.put("OrderDiscount", Common.isNumeric(txb_order_discount.getText().toString()) ? Double.valueOf(txb_order_discount.getText().toString()) : 0);
                                                    optimus.getOrder().Relations = Relations.toString();

                                                    optimus.getOrder().OrderDiscount = Common.isNumeric(txb_order_discount.getText().toString()) ? Double.valueOf(txb_order_discount.getText().toString()) : 0;
                                                    // Totals are recalculated on the order, but the
                                                    // labels aren't rebound here; they change only when
                                                    // bind_order runs again.
                                                    optimus.getOrder().CalculateTotal(true, true);
                                                }
                                                dialog.dismiss();
                                            } catch (IOException e) {
                                                optimus.AddError("OrderEdit lit_order_discount dialogButtonOK", e.getMessage(), e);
                                            }
                                        }
                                    });
                                    dialog.findViewById(R.id.dialogButtonCancel).setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.show();
                                } catch (Exception e) {
                                    optimus.AddError("OrderEdit lit_order_discount", e.getMessage(), e);
                                }
                            }
                        });
                        try {
                            // Each label is set only when its key exists in Relations, so missing
                            // keys leave the layout's own text.
                            JSONObject Relations = new JSONObject(optimus.getOrder().Relations);
                            if (Relations.has("OrderTypeName")) {
                                lit_order_type.setText(Relations.getString("OrderTypeName"));
                            }
                            if (Relations.has("OrderStatusName")) {
                                lit_order_status.setText(Relations.getString("OrderStatusName"));
                            }
                            if (Relations.has("PaymentMethodName")) {
                                lit_payment_method.setText(Relations.getString("PaymentMethodName"));
                            }
                            if (Relations.has("Direction_Name")) {
                                lit_direction.setText(Relations.getString("Direction_Name"));
                            }
                            if (Relations.has("Warehouse_Name")) {
                                lit_warehouse.setText(Relations.getString("Warehouse_Name"));
                            }
                            if (Relations.has("contacts")) {
                                // Only the first contact is shown. An empty contacts array throws
                                // here, and the catch then skips the discount, signature and
                                // user-name steps below.
                                JSONObject contact = ((JSONObject) Relations.getJSONArray("contacts").get(0));
                                lit_contact.setText(contact.getString("name"));
                            }
                            if (Relations.has("OrderDiscount")) {
                                lit_order_discount.setText(Relations.getString("OrderDiscount"));
                            }
                            // isNull is true both for a missing key and for a JSON null, so
                            // decoding runs only when a Signature value is present. It uses the
                            // app's own Base64 helper on the string's bytes.
                            if (Relations.isNull("Signature") == false) {
                                byte[] signature = ba.optimus.helpers.Base64.decode(Relations.getString("Signature").getBytes());
                                img_signature.setImageBitmap(BitmapFactory.decodeByteArray(signature, 0, signature.length));
                            }

                            // Looks up the order's UserID in the account's shared OPTIMUS-USERS
                            // list; the first matching id supplies the name, and without a match
                            // the label is left unchanged.
                            if (optimus.getUser_2().data.get("shared") != null && optimus.getUser_2().data.get("shared").get("OPTIMUS-USERS") != null) {
                                for (JsonNode shared : optimus.getUser_2().data.get("shared").get("OPTIMUS-USERS")) {
                                    if (optimus.getOrder().UserID == shared.get("id").asLong()) {
                                        lit_user_name.setText(shared.get("name").asText());
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            optimus.AddError("OrderPreviewFragment", e.getMessage(), e);
                        }
                    } catch (Exception e) {
                        optimus.AddError("OrderPreviewFragment", e.getMessage(), e);
                    }
                }
            }, new Consumer<Throwable>() {
                // Errors raised by the Observable chain itself end up in the same AddError log as
                // the other failures, tagged with Throwable.
                @Override
                public void accept(Throwable throwable) throws Exception {
                    Exception e = new Exception(throwable.getMessage());
                    optimus.AddError("OrderPreviewFragment Throwable", e.getMessage(), e);
                }
            });
        } catch (Exception e) {
            optimus.AddError("OrderPreviewFragment", e.getMessage(), e);
        }
    }
}
