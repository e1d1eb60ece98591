/*
 * Shows a read-only summary of the order held by `optimus.getOrder()` and saves it through
 * `DL_Orders.AddOrUpdate`. `onViewCreated` fills the screen with `bind_order` and shows the unread
 * comment badge with `getComments`. It then listens on `RxBus` so that message events refresh the
 * badge and order updates refresh the whole summary. The submit button runs `process`, which
 * ignores repeated taps and then calls `saveOrder`. `saveOrder` checks the order, adds audit and
 * location data to the order's `Relations` JSON string, and stores it. A signature drawn in a
 * popup is written into the same `Relations` string as Base64 PNG, and `bind_order` reads it back
 * from there.
 */
package ba.optimus.fragments.orders.quantity_and_distributor;

import android.app.Dialog;
import android.database.Cursor;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ba.optimus.R;
import ba.optimus.data.DL_Messages;
import ba.optimus.data.DL_Orders;
import ba.optimus.fragments.messages.ThreadFragment;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;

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
import java.text.SimpleDateFormat;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Nearly all order state lives in the shared `optimus` holder, not in this fragment. The fragment
 * reads that order and writes the note, location, `Relations` and signature back into it.
 */
public class OrderPreviewFragment extends BaseFragment {

    /**
     * ButterKnife fills these view fields in `onCreateView`. They may only be used between that
     * bind and the unbind in `onDestroyView`.
     */
    @BindView(R.id.lit_total)
    TextView lit_total;
    @BindView(R.id.lit_tax)
    TextView lit_tax;
    @BindView(R.id.lit_grand_total)
    TextView lit_grand_total;
    @BindView(R.id.lit_discount_percentage)
    TextView lit_discount_percentage;
    @BindView(R.id.lit_discount)
    TextView lit_discount;
    @BindView(R.id.btn_submit)
    Button btn_submit;
    @BindView(R.id.img_signature)
    ImageView img_signature;
    @BindView(R.id.lit_order_discount)
    TextView lit_order_discount;

    @BindView(R.id.lit_order_type)
    TextView lit_order_type;
    @BindView(R.id.lit_order_status)
    TextView lit_order_status;
    @BindView(R.id.lit_payment_method)
    TextView lit_payment_method;

    @BindView(R.id.lit_orderdate)
    TextView lit_orderdate;
    @BindView(R.id.lit_paymentdate)
    TextView lit_paymentdate;
    @BindView(R.id.lit_deliverydate)
    TextView lit_deliverydate;

    @BindView(R.id.lit_client)
    TextView lit_client;
    @BindView(R.id.lit_contact)
    TextView lit_contact;
    @BindView(R.id.lit_delivery_place)
    TextView lit_delivery_place;

    @BindView(R.id.lit_direction)
    TextView lit_direction;
    @BindView(R.id.lit_warehouse)
    TextView lit_warehouse;
    @BindView(R.id.lit_user_name)
    TextView lit_user_name;

    /**
     * Hidden in `onViewCreated` and shown again by `getComments` only for orders that already have
     * a server ID, because comment threads are keyed by `OrderID`.
     */
    @BindView(R.id.btn_comments)
    RelativeLayout btn_comments;

    /**
     * Badge for the number of unread comments; it stays hidden when that count is zero.
     */
    @BindView(R.id.lit_comments_count)
    TextView lit_comments_count;

    /**
     * Its text is copied into the order's `Note` at the start of `saveOrder`. The copy happens
     * even if a later validation step stops the save.
     */
    @BindView(R.id.lit_note)
    EditText lit_note;

    /**
     * Kept so that `onDestroyView` can release the bindings made in `onCreateView`.
     */
    private Unbinder unbinder;
    /**
     * Day.month.year pattern used for the order, payment and delivery dates. `format` is handed
     * long values, which `SimpleDateFormat` treats as epoch milliseconds.
     */
    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching, because the fragment manager adds the returned view to
        // `container` itself.
        View view = inflater.inflate(R.layout.fragment_order_preview, container, false);

        unbinder = ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            // Comment controls start hidden and are revealed by `getComments` only when the order
            // has been synced. The edit button is never used on this preview, so it is hidden
            // here.
            btn_comments.setVisibility(View.GONE);
            lit_comments_count.setVisibility(View.GONE);
            getView().findViewById(R.id.btn_edit).setVisibility(View.GONE);

            // `bind_order` must run before any tap on the signature image does something, because
            // it is what installs that click listener.
            bind_order();

            getComments();

            // Subscribes this fragment to bus events. The handler re-runs the same two refresh
            // methods used at start-up, so the screen follows changes made elsewhere.
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object event) {
                    try {

                        //nije se dodalo u fragement
                        if (!OrderPreviewFragment.this.isAdded()) {
                            return;
                        }

                        EventData eventData = (EventData) event;

                        // Message events only change the unread count, so only the badge is
                        // refreshed. An order update redraws every field through `bind_order`.
                        if (eventData.message == "MESSAGE_RECEIVED" || eventData.message == "MESSAGE_READ") {
                            getComments();
                        }
                        if (eventData.message == "ORDER_UPDATED") {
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

    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }

    public void onDestroyView() {
        super.onDestroyView();

        try {
            // Releases the ButterKnife view references so the destroyed view hierarchy is not kept
            // alive by this fragment.
            unbinder.unbind();
        } catch (Exception e) {
            optimus.AddError("OrderPreviewFragment onDestroyView", e.getMessage(), e);
        }
    }

    // region comments
    private long lastClickTime = 0;
    /**
     * Comment category passed to `DL_Messages.GET_UnreadCommentsCount`. `comments()` opens the
     * thread with the literal option 6, so the two must stay equal.
     */
    private long OptionID = 6L;

    @OnClick(R.id.btn_submit)
    public void process() {

        try {
            // Taps within 2000 ms of the last accepted one are ignored. For example, with an
            // accepted tap at 10000 ms, a tap at 11500 ms gives 1500 < 2000 and returns. A tap at
            // 12100 ms gives 2100 and goes through, then becomes the new reference.
            if (SystemClock.elapsedRealtime() - lastClickTime < 2000) {
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();

            // ukoliko se poslalo vec na server ne prikazivati popup (ovo je dodatna validacija jer ne bi trebalo ni biti enabled
            if (optimus.getOrder() != null && optimus.getOrder().OrderID > 0 && optimus.getOrder().Sync == 1) {
                return;
            }

            saveOrder();
        } catch (Exception e) {
            optimus.AddError("OrderPreviewFragment onDestroyView", e.getMessage(), e);
        }
    }

    @OnClick(R.id.btn_comments)
    public void comments() {
        try {

            // Opens the message thread for this order as a dialog. The current user is the sender,
            // the order ID is the receiver, and the type and option values select order comments.
            // `getOrder()` must be non-null here, which holds because the button is only shown for
            // saved orders.
            ThreadFragment thread = ThreadFragment.newInstance();
            thread.sender_id = optimus.getUser_2().id;
            thread.receiver_id = optimus.getOrder().OrderID;
            thread.type_id = 3;
            thread.option_id = 6;
            thread.show(getFragmentManager(), "threadFragment");

        } catch (Exception e) {
            optimus.AddError("OrderPreviewFragment onDestroyView", e.getMessage(), e);
        }
    }

    /**
     * Checks run in a fixed order, and the first failure shows its message and returns without
     * saving. The order is: client, delivery place when the user requires one, payment method, at
     * least one item, payment and delivery dates not before the order date, client limits,
     * direction, and warehouse. Only after all of them pass are location and audit data written
     * and the order stored.
     */
    private void saveOrder() {
        try {
            if (optimus.getOrder() == null)
                return;

            // Copied before validation, so the typed note is kept on the shared order even when a
            // check below rejects the save.
            optimus.getOrder().Note = lit_note.getText().toString();


            // radnja je obavezna
            if (optimus.getOrder().client == null) {
                Notifications.showNotification(getActivity(), "", getString(R.string.msg_must_client), 2);
                return;
            }

            // A delivery place is required only for users whose `has_delivery_place` flag is set.
            if (optimus.currentUser.has_delivery_place && optimus.getOrder().delivery_place == null) {
                Notifications.showNotification(getActivity(), "", getString(R.string.err_must_delivery_place), 2);
                return;
            }

            // A value of 0 means no payment method has been chosen.
            if (optimus.getOrder().PaymentMethodID == 0) {
                Notifications.showNotification(getActivity(), "", getString(R.string.msg_must_payment_method), 2);
                return;
            }

            if (optimus.getOrder().items.size() == 0) {
                Notifications.showNotification(getActivity(), "", getString(R.string.msg_must_items), 2);
                return;
            }

            // Dates are compared as plain numbers, so a payment date equal to the order date is
            // accepted and only an earlier one is rejected.
            if (optimus.getOrder().PaymentDate < optimus.getOrder().OrderDate) {
                Notifications.showNotification(getActivity(), "", getString(R.string.msg_error_payment_date), 2);
                return;
            }

            if (optimus.getOrder().DeliveryDate < optimus.getOrder().OrderDate) {
                Notifications.showNotification(getActivity(), "", getString(R.string.msg_error_delivery_date), 2);
                return;
            }

            // check limitations
            if (optimus.getOrder().client != null) {

                // A limit of 0 or less turns the check off. With `MaxOrderCount` 5, an order of 6
                // items gives 5 < 6 and is rejected, while 5 items pass. The count is of item
                // lines, not of quantities.
                if (optimus.getOrder().client.MaxOrderCount > 0 && optimus.getOrder().client.MaxOrderCount < optimus.getOrder().items.size()) {
                    Notifications.showNotification(getActivity(), "", getString(R.string.msg_max_order_count_exceed), 2);
                    return;
                }

                // The limit is compared with `GrandTotal`, which includes tax. With a limit of
                // 1000 and a grand total of 1000.50, the order is rejected; a limit of 0 turns the
                // check off.
                if (optimus.getOrder().client.MaxOrderValue > 0 && optimus.getOrder().client.MaxOrderValue < optimus.getOrder().GrandTotal) {
                    Notifications.showNotification(getActivity(), "", getString(R.string.msg_max_order_value_exceed), 2);
                    return;
                }

            }


            // Coordinates are stored as whole numbers of 1e-7 degrees, and the cast cuts off any
            // further digits. For example, a latitude of 43.85634567 becomes 438563456.
            optimus.getOrder().Latitude = (long) (optimus.get_current_location().getLatitude() * 10000000);
            optimus.getOrder().Longitude = (long) (optimus.get_current_location().getLongitude() * 10000000);

            // Errors in this block are logged and the save then continues without the `Relations`
            // changes. A `return` inside it still leaves `saveOrder` entirely, so failing the
            // direction or warehouse rule stops the save.
            try {
                // mora se za sluzbu izabrati pravac
                ObjectNode relations = (ObjectNode) optimus.mapperTemp.readTree(optimus.getOrder().Relations);
                // A missing `Direction_Code` and the text "0" both count as no direction chosen,
                // but the check applies only to users with `MUST_HAVE_DIRECTION`.
                if (optimus.getUser_2().MUST_HAVE_DIRECTION && (!relations.has("Direction_Code") || relations.get("Direction_Code").asText().equals("0"))) {
                    Notifications.showNotification(getActivity(), "", getString(R.string.msg_direction_must_selected), 2);
                    return;
                }

                // mora se izabrati skladiste
                if (optimus.getUser_2().account_data != null && optimus.getUser_2().account_data.get("MUST_HAVE_WAREHOUSE") != null && optimus.getUser_2().account_data.get("MUST_HAVE_WAREHOUSE").asBoolean() && (!relations.has("WarehouseID") || relations.get("WarehouseID").asText().equals("0"))) {
                    Notifications.showNotification(getActivity(), "", getString(R.string.msg_warehouse_must_selected), 2);
                    return;
                }

                // store order discount
                relations.put("OrderDiscount", (optimus.getOrder().OrderDiscount));
                relations.put("DOE", optimus.getOrder().DOE);
                // An order with no server ID yet is marked as new with reference "0". Otherwise it
                // is an edit that points at its existing ID, for example "Edit" with "1542".
                if (optimus.getOrder().OrderID == 0) {
                    relations.put("Action", "New");
                    relations.put("RefOrderID", "0");
                } else {
                    relations.put("Action", "Edit");
                    relations.put("RefOrderID", Long.toString(optimus.getOrder().OrderID));
                }

                // store gps location
                JsonNodeFactory factory = JsonNodeFactory.instance;
                ObjectNode currLocation = factory.objectNode();
                currLocation.put("dt", System.currentTimeMillis());
                currLocation.put("latitude", (long) (optimus.get_current_location().getLatitude() * 10000000));
                currLocation.put("longitude", (long) (optimus.get_current_location().getLongitude() * 10000000));
                currLocation.put("accuracy", optimus.get_current_location().getAccuracy());
                currLocation.put("provider", optimus.get_current_location().getProvider());
                relations.put("end_location", currLocation);

                // store modified by
                ObjectNode modified_by = factory.objectNode();
                modified_by.put("dt", System.currentTimeMillis());
                modified_by.put("latitude",(long) (optimus.get_current_location().getLatitude() * 10000000));
                modified_by.put("longitude",(long) (optimus.get_current_location().getLongitude() * 10000000));
                modified_by.put("user_id", optimus.getUser_2().id);
                modified_by.put("user_name", optimus.getUser_2().first_name + " " + optimus.getUser_2().last_name);

                // try to create array if not exists
                if (!relations.has("modified_by")) {
                    ArrayNode nodes = factory.arrayNode();
                    relations.put("modified_by", nodes);
                }

                ((ArrayNode) relations.get("modified_by")).add(modified_by);

                // Written back as a string, because `Relations` is kept as serialized JSON on the
                // order.
                optimus.getOrder().Relations = relations.toString();
            } catch (Exception e) {
                optimus.AddError("OrderPreviewFragment", e.getMessage(), e);
            }

            // Only runs when a delivery place is chosen, and passes its client and place IDs to
            // the helper.
            if (optimus.getOrder().delivery_place != null)
                Common.check_if_delivery_place_has_location(optimus.getOrder().delivery_place.ClientID, optimus.getOrder().delivery_place.DeliveryPlaceID);

            // A positive result counts as success. The activity is then closed, which ends this
            // preview together with the screens it hosts.
            int record = DL_Orders.AddOrUpdate(optimus.getOrder(), true);
            if (record > 0) {
                Notifications.showNotification(getActivity(), "", optimus.getInstance().getString(R.string.msg_order_saved), 0);
                getActivity().finish();
            } else {
                Notifications.showNotification(getActivity(), "", getString(R.string.err_save_order), 1);
            }

        } catch (Exception e) {
            optimus.AddError("OrderPreviewFragment", e.getMessage(), e);
        }
    }

    /**
     * Shows the comment button for saved orders and a badge with the number of unread comments.
     * The badge is hidden first, so a count that drops to zero on refresh leaves no old number
     * showing.
     */
    public void getComments() {
        try {
            if (optimus.getOrder().OrderID > 0) {

                btn_comments.setVisibility(View.VISIBLE);
                lit_comments_count.setVisibility(View.GONE);

                Cursor comments = DL_Messages.GET_UnreadCommentsCount(OptionID, optimus.getOrder().OrderID);
                // The badge shows the number of rows the query returns.
                if (comments.getCount() > 0) {
                    lit_comments_count.setText(Integer.toString(comments.getCount()));
                    lit_comments_count.setVisibility(View.VISIBLE);
                }
                // The cursor is closed in the success path. It is not closed if an exception is
                // thrown between the query and this line.
                comments.close();

            }
        } catch (Exception e) {
            optimus.AddError("OrderPreviewFragment getComments", e.getMessage(), e);
        }
    }

    // endregion comments

    // region edit order

    private void bind_order() {
        try {
            // The callable does no work. The chain only moves the binding code below onto the main
            // thread after a hop through the io scheduler, so the views are filled after the
            // current call has returned rather than inside it.
            Observable.fromCallable(new Callable<Object>() {
                @Override
                public Object call() {
                    return new Object();
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Object>() {
                                   @Override
                                   public void accept(Object value) {
                                       try {

                                           //nije se dodalo u fragement
                                           if (!OrderPreviewFragment.this.isAdded()) {
                                               return;
                                           }

                                           // The submit button is shown, labelled "save and send",
                                           // only for an unsent order that has items. A `Sync`
                                           // value of 1 or an empty item list hides it.
                                           if (optimus.getOrder() != null && optimus.getOrder().items.size() > 0 && optimus.getOrder().Sync == 0) {
                                               btn_submit.setText(getString(R.string.save_and_send));
                                           } else {
                                               btn_submit.setVisibility(View.GONE);
                                           }

                                           // A synced order with a server ID is treated as final,
                                           // so the note and order discount fields can no longer
                                           // be edited.
                                           if (optimus.getOrder() != null && optimus.getOrder().OrderID > 0 && optimus.getOrder().Sync == 1) {
                                               lit_note.setEnabled(false);
                                               lit_order_discount.setEnabled(false);
                                           }

                                           // When the user's `TOTALS_WITH_TAX` setting is on, both
                                           // the total and the grand-total labels show
                                           // `GrandTotal`. Otherwise both show `Total`.
                                           lit_total.setText(Common.GenerateFormat(optimus.getUser_2().TOTALS_WITH_TAX ? optimus.getOrder().GrandTotal : optimus.getOrder().Total));
                                           lit_tax.setText(Common.GenerateFormat(optimus.getOrder().TaxTotal));
                                           lit_grand_total.setText(Common.GenerateFormat(optimus.getUser_2().TOTALS_WITH_TAX ? optimus.getOrder().GrandTotal : optimus.getOrder().Total));
                                           lit_discount.setText(Common.GenerateFormat(optimus.getOrder().DiscountTotal));
                                           lit_discount_percentage.setText(Common.GenerateFormat(optimus.getOrder().DiscountPercentage));
                                           lit_orderdate.setText(df.format(optimus.getOrder().OrderDate));
                                           lit_paymentdate.setText(df.format(optimus.getOrder().PaymentDate));
                                           lit_deliverydate.setText(df.format(optimus.getOrder().DeliveryDate));


                                           if (optimus.getOrder().client != null)
                                               lit_client.setText(optimus.getOrder().client.Name);

                                           if (optimus.getOrder().delivery_place != null)
                                               lit_delivery_place.setText(optimus.getOrder().delivery_place.Name);

                                           // napise
                                           lit_order_discount.setText(String.valueOf(optimus.getOrder().OrderDiscount));
                                           lit_note.setText(optimus.getOrder().Note);

                                           // edit signature
                                           getView().findViewById(R.id.img_signature).setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(final View clickedView) {
                                                   // Signatures of orders already sent to the server
                                                   // cannot be changed.
                                                   if (optimus.getOrder() != null && optimus.getOrder().OrderID > 0 && optimus.getOrder().Sync == 1) {
                                                       return;
                                                   }

                                                   final Dialog dialog = new Dialog(getActivity());

                                                   dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                                                   dialog.setContentView(R.layout.popup_signature);
                                                   // MATCH_PARENT for both width and height, so
                                                   // the pad fills the screen.
                                                   dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                                                   dialog.findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
                                                       @Override
                                                       public void onClick(final View doneView) {
                                                           try {
                                                               // The pad's drawing cache is enabled so a bitmap of
                                                               // the strokes can be taken. That bitmap is shown at
                                                               // once on the preview and then stored as PNG Base64
                                                               // in `Relations` under `Signature`.
                                                               GestureOverlayView gestureOverlayView = (GestureOverlayView) dialog.findViewById(R.id.signaturePad);
                                                               gestureOverlayView.setDrawingCacheEnabled(true);

                                                               Bitmap bitmap = Bitmap.createBitmap(gestureOverlayView.getDrawingCache());
                                                               img_signature.setImageBitmap(bitmap);
                                                               ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                                               bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                                                               // Base64.DEFAULT inserts line
                                                               // breaks into the output.
                                                               String base64 = android.util.Base64.encodeToString((bos.toByteArray()), android.util.Base64.DEFAULT);
                                                               bos.close();

                                                               // The order is parsed, changed and passed back to
                                                               // `setOrder`, so the next `saveOrder` picks up the
                                                               // signature inside `Relations`.
                                                               if (optimus.getOrder() != null) {
                                                                   JSONObject relations = new JSONObject(optimus.getOrder().Relations);
                                                                   relations.put("Signature", base64);
                                                                   optimus.getOrder().Relations = relations.toString();
                                                                   optimus.setOrder(optimus.getOrder());
                                                               }

                                                           } catch (Exception e) {
                                                               optimus.AddError("OrderView", e.getMessage(), e);
                                                           }
                                                           // The dialog is dismissed even when reading the
                                                           // signature failed; the error is only logged.
                                                           dialog.dismiss();
                                                       }
                                                   });

                                                   dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                                                       @Override
                                                       public void onClick(final View cancelView) {
                                                           dialog.dismiss();
                                                       }
                                                   });

                                                   dialog.show();
                                               }
                                           });

                                           // show relations values
                                           try {
                                               // Fills the descriptive labels from names kept in
                                               // the order's `Relations` JSON. Each key is
                                               // optional, so a missing one leaves its label
                                               // unchanged.
                                               JSONObject relations = new JSONObject(optimus.getOrder().Relations);
                                               if (relations.has("OrderTypeName"))
                                                   lit_order_type.setText(relations.getString("OrderTypeName"));

                                               if (relations.has("OrderStatusName"))
                                                   lit_order_status.setText(relations.getString("OrderStatusName"));

                                               if (relations.has("PaymentMethodName"))
                                                   lit_payment_method.setText(relations.getString("PaymentMethodName"));

                                               if (relations.has("Direction_Name"))
                                                   lit_direction.setText(relations.getString("Direction_Name"));

                                               if (relations.has("Warehouse_Name"))
                                                   lit_warehouse.setText(relations.getString("Warehouse_Name"));

                                               // Only the first contact in the array is shown, and
                                               // only when the array is non-empty.
                                               if (relations.has("contacts") && relations.getJSONArray("contacts").length() > 0)
                                                   lit_contact.setText(relations.getJSONArray("contacts").getJSONObject(0).getString("name"));

                                               if (relations.has("OrderDiscount"))
                                                   lit_order_discount.setText(relations.getString("OrderDiscount"));

                                               // `isNull` is true both when `Signature` is missing
                                               // and when it is JSON null, so only a stored value
                                               // is decoded.
                                               if (!relations.isNull("Signature")) {
                                                   // Decoded with the project's own Base64 helper,
                                                   // while the signature is written with
                                                   // `android.util.Base64`.
                                                   byte[] decoded = ba.optimus.helpers.Base64.decode(relations.getString("Signature").getBytes());
                                                   img_signature.setImageBitmap(BitmapFactory.decodeByteArray(decoded, 0, decoded.length));
                                               }

                                               // pronadji prodavca
                                               if (optimus.getUser_2().data.get("shared") != null && optimus.getUser_2().data.get("shared").get("OPTIMUS-USERS") != null) {

                                                   for (JsonNode jsonNode : optimus.getUser_2().data.get("shared").get("OPTIMUS-USERS")) {
                                                       if (optimus.getOrder().UserID == (jsonNode.get("id").asLong())) {
                                                           lit_user_name.setText(jsonNode.get("name").asText());
                                                           break;
                                                       }

                                                   }
                                               }
                                           }
                                           catch (Exception e){
                                               optimus.AddError("OrderPreviewFragment", e.getMessage(), e);
                                           }
                                       } catch (Exception e) {
                                           optimus.AddError("OrderPreviewFragment", e.getMessage(), e);
                                       }
                                   }
                               }, new Consumer<Throwable>() {
                                   @Override
                                   public void accept(Throwable e) throws Exception {
                                       // The `Throwable` is wrapped in an `Exception` because that
                                       // is the type `optimus.AddError` is called with everywhere
                                       // in this fragment.
                                       Exception ex = new Exception(e.getMessage());
                                       optimus.AddError("OrderPreviewFragment Throwable", ex.getMessage(), ex);
                                   }
                               }

                    );
        } catch (
                Exception e)

        {
            optimus.AddError("OrderPreviewFragment", e.getMessage(), e);
        }

    }

    // endregion edit order
}
