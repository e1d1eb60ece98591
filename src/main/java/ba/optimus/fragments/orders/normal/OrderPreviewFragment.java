/*
 * Shows a read-only summary of the order held by `optimus.getOrder()` and checks it before it is
 * saved. `onViewCreated` fills the labels through `bind_order`, sets the unread-comment badge
 * through `getComments`, and subscribes to `RxBus` so later message and order events refresh them.
 * `bind_order` also wires dialogs for the payment date, a drawn signature and the order-level
 * discount. Each dialog writes its result back into the shared order, calls `optimus.setOrder` and
 * then calls `bind_order` again. The submit button runs `saveOrder`, which works through a fixed
 * order of checks. It then adds location, audit and action data to the order's `Relations` JSON
 * and stores the order, closing the activity on success.
 */
package ba.optimus.fragments.orders.normal;

import android.app.Dialog;
import android.database.Cursor;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ba.optimus.data.DL_Additional;
import ba.optimus.data.DL_Clients;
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
import ba.optimus.R;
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
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Every view field is bound by ButterKnife in `onCreateView` and must not be touched before that
 * call or after `onDestroyView` unbinds them.
 */
public class OrderPreviewFragment extends BaseFragment {
    @BindView(R.id.lit_order_type) TextView lit_order_type;
    @BindView(R.id.lit_total) TextView lit_total;
    @BindView(R.id.lit_tax) TextView lit_tax;
    @BindView(R.id.lit_grand_total) TextView lit_grand_total;
    @BindView(R.id.lit_discount) TextView lit_discount;
    @BindView(R.id.lit_discount_percentage) TextView lit_discount_percentage;
    @BindView(R.id.lit_order_status) TextView lit_order_status;
    @BindView(R.id.lit_payment_method) TextView lit_payment_method;
    @BindView(R.id.lit_orderdate) TextView lit_orderdate;
    @BindView(R.id.lit_paymentdate) TextView lit_paymentdate;
    @BindView(R.id.lit_deliverydate) TextView lit_deliverydate;
    @BindView(R.id.lit_order_code) TextView lit_order_code;
    @BindView(R.id.lit_user_name) TextView lit_user_name;
    @BindView(R.id.lit_client) TextView lit_client;
    @BindView(R.id.lit_delivery_place) TextView lit_delivery_place;
    @BindView(R.id.lit_direction) TextView lit_direction;
    @BindView(R.id.lit_warehouse) TextView lit_warehouse;
    @BindView(R.id.lit_contact) TextView lit_contact;
    @BindView(R.id.lit_note) EditText lit_note;
    @BindView(R.id.lit_order_discount) TextView lit_order_discount;
    @BindView(R.id.btn_comments) RelativeLayout btn_comments;
    @BindView(R.id.btn_submit) Button btn_submit;
    @BindView(R.id.img_signature) ImageView img_signature;

    /**
     * Holds the ButterKnife binding created in `onCreateView`, so `onDestroyView` can release the
     * view references.
     */
    private Unbinder unbinder;
    /**
     * Used for all three date labels, which pass epoch milliseconds as a `Number`, for example
     * 1700000000000 formats as a day in the form 14.11.2023.
     */
    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
    @BindView(R.id.lit_comments_count) TextView lit_comments_count;
    /**
     * Time from `SystemClock.elapsedRealtime` of the last accepted submit tap. It starts at 0, so
     * the first tap always passes the two-second check.
     */
    private long lastClickTime = 0;
    /**
     * Option id passed to the unread-comment query; `comments()` hands the same value 6 to
     * `ThreadFragment`, so the badge and the opened thread use one option.
     */
    private long OptionID = 6;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_preview_summary, container, false);
        // Binding must happen here, before the view is returned, because `onViewCreated` and
        // `bind_order` read the bound fields right away.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // The comments button and badge start hidden. `getComments` shows them only for an
            // order that already has a positive `OrderID`, so a new, unsaved order never shows
            // them.
            btn_comments.setVisibility(View.GONE);
            lit_comments_count.setVisibility(View.GONE);
            // `bind_order` only schedules its work and returns. The labels are filled on a later
            // main-thread pass, after `getComments` has already run.
            bind_order();
            getComments();
            // The subscription is keyed by this fragment, and its callback may arrive while the
            // fragment is detaching, which is why it checks `isAdded()` first.
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object o) {
                      try {
                          // Without this guard, `getComments` or `bind_order` would touch unbound
                          // views or call `getString` on a detached fragment.
                          if(!isAdded()){return;}
                          EventData event = (EventData) o;
                          String tag = event.message;
                          // The event tag is compared against fixed message names. Message events
                          // refresh only the unread badge, while an order update rebinds every
                          // label and listener.
                          if(tag == "MESSAGE_RECEIVED" || tag == "MESSAGE_READ"){
                              getComments();
                          }
                          if(event.message == "ORDER_UPDATED"){
                              bind_order();
                          }
                      }
                      catch (Exception ex){
                          optimus.AddError("OrderPreviewFragment onReceive", ex.getMessage(),ex);
                      }
                }
            });
        }
        catch (Exception ex)
        {
            optimus.AddError("OrderPreviewFragment", ex.getMessage(),ex);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override public void onPause() { super.onPause();}
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Errors are logged, so a failed unbind cannot crash the view teardown.
        try { unbinder.unbind();} catch (Exception ex) { optimus.AddError("OrderPreviewFragment onDestroyView", ex.getMessage(),ex); }
    }

    @OnClick(R.id.btn_submit) public void process()
    {
        try {
            // Ignore repeated taps within two seconds
            if (SystemClock.elapsedRealtime() - lastClickTime < 2000){ return; } lastClickTime = SystemClock.elapsedRealtime();
            // Submitting is silently ignored for an order that is already stored (`OrderID` above
            // 0), synced (`Sync` 1) and has a status above 1. Such orders get no validation
            // message at all.
            if(optimus.getOrder() != null && optimus.getOrder().OrderID > 0 && optimus.getOrder().Sync == 1 && optimus.getOrder().OrderStatusID > 1) {
                return;
            }
            // Reached only when the tap passes both the two-second debounce and the lock check.
            saveOrder();
        }
        catch (Exception ex)
        {
            optimus.AddError("OrderPreviewFragment onDestroyView", ex.getMessage(),ex);
        }

    }
    @OnClick(R.id.btn_comments)
    public void comments(){
        try {
            // The thread dialog is aimed at the current order. The sender is the logged-in user,
            // the receiver id is the `OrderID`, and the same option value 6 is used as in
            // `getComments`.
            ThreadFragment threadFragment = ThreadFragment.newInstance();
            threadFragment.sender_id = optimus.getUser_2().id;
            threadFragment.receiver_id = optimus.getOrder().OrderID;
            threadFragment.type_id = 3;
            threadFragment.option_id = 6;
            threadFragment.show(getFragmentManager(), "threadFragment");
        }
        catch (Exception ex)
        {
            optimus.AddError("OrderPreviewFragment onDestroyView", ex.getMessage(),ex);
        }
    }
    /**
     * Validates the shared order and, if every check passes, stores it. Checks run in a fixed
     * order. The first failing check shows one warning notification (type 2) and stops, so the
     * user sees one problem at a time. Exceptions, such as a `Relations` string that is not JSON,
     * are logged and nothing is saved.
     */
    private void saveOrder()
    {
        try {
            if(optimus.getOrder() != null)
            {
                // The note is copied onto the order before any check runs, so edited text stays on
                // the shared order even when validation fails.
                optimus.getOrder().Note = lit_note.getText().toString();
                // The basic checks form an else-if chain: client, delivery place (only for users
                // with `has_delivery_place`), payment method (0 means none chosen), at least one
                // item, then the two date orderings.
                if(optimus.getOrder().client == null){
                    Notifications.showNotification(getActivity(), "", getString(R.string.validation_choose_client), 2);
                }
                else if(optimus.currentUser.has_delivery_place && optimus.getOrder().delivery_place == null){
                    Notifications.showNotification(getActivity(), "", getString(R.string.validation_choose_delivery_place), 2);
                }
                else if(optimus.getOrder().PaymentMethodID == 0){
                    Notifications.showNotification(getActivity(), "", getString(R.string.validation_choose_payment_method), 2);
                }
                else if(optimus.getOrder().items.size() == 0){
                    Notifications.showNotification(getActivity(), "", getString(R.string.order_has_no_items), 2);
                }
                else if(optimus.getOrder().PaymentDate < optimus.getOrder().OrderDate){
                    Notifications.showNotification(getActivity(), "", getString(R.string.payment_date_before_order_date), 2);
                }
                else if(optimus.getOrder().DeliveryDate < optimus.getOrder().OrderDate){
                    Notifications.showNotification(getActivity(), "", getString(R.string.delivery_date_before_order_date), 2);
                }
                else {
                    // `Relations` must parse to a JSON object, since the cast to `ObjectNode`
                    // fails otherwise and the exception handler aborts the save. The tree is
                    // edited in place and written back once all checks pass.
                    ObjectNode obj_relations = (ObjectNode) optimus.mapperTemp.readTree(optimus.getOrder().Relations);
                    boolean can_save = true;

                    if(optimus.getOrder().client != null){
                        // A limit of 0 or less means no limit. For example, `MaxOrderCount` 10
                        // with 12 items fails (10 < 12), while 10 items pass.
                        if(optimus.getOrder().client.MaxOrderCount > 0 && optimus.getOrder().client.MaxOrderCount < optimus.getOrder().items.size()){
                            Notifications.showNotification(getActivity(), "", getString(R.string.order_too_many_items), 2);
                            can_save = false;
                        }
                        else if(optimus.getOrder().client.MaxOrderValue > 0 && optimus.getOrder().client.MaxOrderValue < optimus.getOrder().GrandTotal){
                            Notifications.showNotification(getActivity(), "", getString(R.string.order_value_above_client_limit), 2);
                            can_save = false;
                        }
                        else if(optimus.getOrder().client.ORDERS_CODE_REQUIRED && (!obj_relations.has("OrderCode") || TextUtils.isEmpty(obj_relations.get("OrderCode").asText()))){
                            Notifications.showNotification(getActivity(), "", getString(R.string.validation_enter_order_code), 2);
                            can_save = false;
                        }
                    }
                    if(!can_save){
                        return;
                    }

                    // Coordinates are stored as fixed-point integers in units of 1e-7 degrees, and
                    // the long cast truncates toward zero. For example, a latitude of 43.85631234
                    // becomes 438563123.
                    optimus.getOrder().Latitude = (long) (optimus.get_current_location().getLatitude() * Math.pow(10, 7));
                    optimus.getOrder().Longitude = (long) (optimus.get_current_location().getLongitude() * Math.pow(10, 7));

                    // Only one minimum order value applies, picked in this priority: delivery
                    // place, then order type, then account data, then ordering restrictions. A
                    // source whose minimum is 0 or less is skipped, and the chain falls through to
                    // the next source.
                    if(optimus.getOrder().delivery_place != null && optimus.getOrder().delivery_place.MinOrderValue > 0){
                        if(optimus.getOrder().delivery_place.MinOrderValue > optimus.getOrder().GrandTotal) {
                            can_save = false;
                            // The `#MIN_VALUE#` placeholder in the message text is replaced with
                            // the minimum that failed, so the user sees the actual threshold.
                            Notifications.showNotification(getActivity(), "", getString(R.string.order_value_below_minimum).replace("#MIN_VALUE#", optimus.getOrder().delivery_place.MinOrderValue.toString()), 2);
                        }
                    }
                    else if(obj_relations.has("OrderTypeCode") && DL_Additional.get_order_type_min_value(obj_relations.get("OrderTypeCode").asText()) > 0){
                        if(DL_Additional.get_order_type_min_value(obj_relations.get("OrderTypeCode").asText()) > optimus.getOrder().GrandTotal) {
                            can_save = false;
                            Notifications.showNotification(getActivity(), "", getString(R.string.order_value_below_minimum).replace("#MIN_VALUE#", String.valueOf(DL_Additional.get_order_type_min_value(obj_relations.get("OrderTypeCode").asText()))), 2);
                        }
                    }
                    else if(optimus.getUser_2().account_data != null && optimus.getUser_2().account_data.has("min_order_value") && optimus.getUser_2().account_data.get("min_order_value").asDouble() > 0){
                        if(optimus.getUser_2().account_data.get("min_order_value").asDouble() > optimus.getOrder().GrandTotal) {
                            can_save = false;
                            Notifications.showNotification(getActivity(), "", getString(R.string.order_value_below_minimum).replace("#MIN_VALUE#", optimus.getUser_2().account_data.get("min_order_value").toString()), 2);
                        }
                    }
                    else if(optimus.getUser_2().data.has("APPLY_ORDERING_RESTRICTIONS") && optimus.getUser_2().data.get("APPLY_ORDERING_RESTRICTIONS").asBoolean() && DL_Clients.get_min_value_by_ordering_restrictions(obj_relations.get("OrderTypeID").asLong(), optimus.getOrder().ItemID) > 0){
                        if(DL_Clients.get_min_value_by_ordering_restrictions(obj_relations.get("OrderTypeID").asLong(), optimus.getOrder().ItemID) > optimus.getOrder().GrandTotal) {
                            can_save = false;
                            Notifications.showNotification(getActivity(), "", getString(R.string.order_value_below_minimum).replace("#MIN_VALUE#", String.valueOf(DL_Clients.get_min_value_by_ordering_restrictions(obj_relations.get("OrderTypeID").asLong(), optimus.getOrder().ItemID))), 2);
                        }
                    }

                    // Each later check runs only while `can_save` is still true, so a
                    // minimum-value failure is the only message shown. A `Direction_Code` that is
                    // missing or equal to "0" counts as no direction chosen.
                    if(can_save && optimus.getUser_2().MUST_HAVE_DIRECTION && (!obj_relations.has("Direction_Code") || obj_relations.get("Direction_Code").asText().equals("0"))){
                        can_save = false;
                        Notifications.showNotification(getActivity(), "", getString(R.string.validation_choose_direction), 2);
                    }
                    // The null test on `get` keeps accounts without a `MUST_HAVE_WAREHOUSE` key
                    // from failing. A `WarehouseID` that is missing or equal to "0" counts as no
                    // warehouse chosen.
                    if(can_save && optimus.getUser_2().account_data != null && optimus.getUser_2().account_data.get("MUST_HAVE_WAREHOUSE") != null && optimus.getUser_2().account_data.get("MUST_HAVE_WAREHOUSE").asBoolean() && (!obj_relations.has("WarehouseID") || obj_relations.get("WarehouseID").asText().equals("0"))){
                        can_save = false;
                        Notifications.showNotification(getActivity(), "", getString(R.string.validation_choose_warehouse), 2);
                    }
                    // An order whose `working` flag is set is refused, so it cannot be stored
                    // while that flag is on.
                    if(can_save && optimus.getOrder().working){
                        can_save = false;
                        Notifications.showNotification(getActivity(), "", getString(R.string.order_still_in_work), 2);
                    }

                    if(can_save){

                        // The discount and the `DOE` value are copied into `Relations` so the
                        // stored JSON matches the order fields at save time.
                        obj_relations.put("OrderDiscount", optimus.getOrder().OrderDiscount);
                        obj_relations.put("DOE", optimus.getOrder().DOE);

                        // An `OrderID` of 0 marks a new order, with `RefOrderID` "0". Otherwise
                        // the save is an edit that refers back to the existing id as a string.
                        if(optimus.getOrder().OrderID == 0){
                            obj_relations.put("Action", "New");
                            obj_relations.put("RefOrderID","0");
                        }
                        else{
                            obj_relations.put("Action", "Edit");
                            obj_relations.put("RefOrderID", Long.toString(optimus.getOrder().OrderID));
                        }

                        JsonNodeFactory factory = JsonNodeFactory.instance;
                        ObjectNode obj_end_location = factory.objectNode();
                        // `end_location` records where and when the order was completed, using
                        // epoch milliseconds and the same 1e-7 degree integer coordinates as the
                        // order's own fields.
                        obj_end_location.put("dt", System.currentTimeMillis());
                        obj_end_location.put("latitude", (long) (optimus.get_current_location().getLatitude() * Math.pow(10, 7)));
                        obj_end_location.put("longitude", (long) (optimus.get_current_location().getLongitude() * Math.pow(10, 7)));
                        obj_end_location.put("accuracy", optimus.get_current_location().getAccuracy());
                        obj_end_location.put("provider", optimus.get_current_location().getProvider());

                        obj_relations.put("end_location", obj_end_location);

                        // Each save adds one audit entry with the time, position and the user's id
                        // and full name.
                        ObjectNode obj_modified_by = factory.objectNode();
                        obj_modified_by.put("dt", System.currentTimeMillis());
                        obj_modified_by.put("latitude", (long) (optimus.get_current_location().getLatitude() * Math.pow(10, 7)));
                        obj_modified_by.put("longitude", (long) (optimus.get_current_location().getLongitude() * Math.pow(10, 7)));
                        obj_modified_by.put("user_id", optimus.getUser_2().id);
                        obj_modified_by.put("user_name", optimus.getUser_2().first_name + " " + optimus.getUser_2().last_name);

                        // The `modified_by` array is created on the first save only. Later saves
                        // append to the existing history instead of replacing it.
                        if(!obj_relations.has("modified_by")){
                            ArrayNode arr_modified_by = factory.arrayNode();
                            obj_relations.put("modified_by", arr_modified_by);
                        }
                        ArrayNode arr_temp = (ArrayNode) obj_relations.get("modified_by");
                        arr_temp.add(obj_modified_by);

                        // Only the first selected category is kept, stored as text. With no
                        // selection the key is removed so an old category does not persist.
                        if(optimus.getOrder().selected_category_list.size() > 0){
                            obj_relations.put("SelectedCategory", optimus.getOrder().selected_category_list.get(0).toString());
                        }
                        else{
                            obj_relations.remove("SelectedCategory");
                        }

                        // The edited tree is written back as a string, which is the form both
                        // storage paths below read from the order.
                        optimus.getOrder().Relations = obj_relations.toString();

                        if(optimus.getOrder().delivery_place != null)
                        {
                            // Runs for any order with a delivery place, using that place's client
                            // and delivery place ids.
                            Common.check_if_delivery_place_has_location(optimus.getOrder().delivery_place.ClientID, optimus.getOrder().delivery_place.DeliveryPlaceID);
                        }

                        // For users flagged `JOINED`, the order goes through
                        // `DL_Orders.SplitOrder`, and success is reported without checking a
                        // result. The application context is used for the notification because the
                        // activity is finished right after.
                        if(optimus.getUser_2().JOINED){
                            DL_Orders.SplitOrder();
                            Notifications.showNotification(optimus.getInstance().getApplicationContext(), "", optimus.getInstance().getString(R.string.order_saved), 0);
                            getActivity().finish();
                        }
                        else{
                            // A result above 0 counts as saved. Any other result keeps the screen
                            // open and shows an error notification (type 1), so the user can
                            // retry.
                            if(DL_Orders.AddOrUpdate(optimus.getOrder(), true) > 0){
                                Notifications.showNotification(optimus.getInstance().getApplicationContext(), "", optimus.getInstance().getString(R.string.order_saved), 0);
                                getActivity().finish();
                            }
                            else{
                                Notifications.showNotification(getActivity(), "", getString(R.string.saving_failed), 1);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            optimus.AddError("OrderPreviewFragment", ex.getMessage(),ex);
        }
    }
    /**
     * Updates the unread-comment badge for a stored order. The button becomes visible and the
     * badge hides first, then the badge shows the count only when the query returns rows. For
     * example, 3 rows display "3". The method does nothing for new orders, and it is also called
     * from the `RxBus` listener when message events arrive.
     */
    public void getComments(){
        try {
            if(optimus.getOrder() != null && optimus.getOrder().OrderID > 0)
            {
                btn_comments.setVisibility(View.VISIBLE);
                lit_comments_count.setVisibility(View.GONE);
                // The count is taken as the number of rows in the cursor, not as a value read from
                // a row.
                Cursor mCursor = DL_Messages.GET_UnreadCommentsCount(OptionID, optimus.getOrder().OrderID);
                if(mCursor.getCount() > 0){
                    lit_comments_count.setText(Integer.toString(mCursor.getCount()));
                    lit_comments_count.setVisibility(View.VISIBLE);
                }
                // The cursor is closed once it has been read, which releases its database
                // resources.
                mCursor.close();
            }
        }
        catch (Exception ex){
            optimus.AddError("OrderPreviewFragment getComments", ex.getMessage(),ex);
        }
    }
    /**
     * Fills every label from the shared order and attaches the click handlers for the three
     * dialogs. The dialogs call this method again after changing the order. `setOnClickListener`
     * replaces the previous listener, so repeated calls do not stack handlers.
     */
    private void bind_order()
    {
        try
        {
            // The callable does no work. The hop to the io scheduler and back to the main thread
            // only defers binding to a later main-thread pass, where all view updates happen.
            Observable.fromCallable(new Callable<Object>() {
                @Override
                public Object call() {
                    return new Object();
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Object>() {
                @Override
                public void accept(@io.reactivex.annotations.NonNull Object o) {
                    try {
                        // The fragment may have been detached between scheduling and delivery.
                        // Views and resources are touched only while it is still added.
                        if(!isAdded()){return;}
                        // Submitting is offered only for an order with items that is either
                        // unsynced (`Sync` 0) or in status 1. Otherwise the button is hidden.
                        if(optimus.getOrder() != null && optimus.getOrder().items.size() > 0 && (optimus.getOrder().Sync == 0 || optimus.getOrder().OrderStatusID == 1)){
                            btn_submit.setText(getString(R.string.order_submit));
                        }
                        else{
                            btn_submit.setVisibility(View.GONE);
                        }
                        // A stored order that is synced or in status 0 gets a read-only note and
                        // discount field.
                        if(optimus.getOrder() != null && optimus.getOrder().OrderID > 0 && (optimus.getOrder().Sync == 1 || optimus.getOrder().OrderStatusID == 0)){
                            lit_note.setEnabled(false);
                            lit_order_discount.setEnabled(false);
                        }
                        // Totals are passed through `Common.GenerateFormat`. The discount amount
                        // and percentage are shown only when the user's `SHOW_DISCOUNT` flag is
                        // set.
                        lit_total.setText(Common.GenerateFormat(optimus.getOrder().Total));
                        lit_tax.setText(Common.GenerateFormat(optimus.getOrder().TaxTotal));
                        lit_grand_total.setText(Common.GenerateFormat(optimus.getOrder().GrandTotal));
                        if (optimus.getUser_2().SHOW_DISCOUNT) {
                            lit_discount.setText(Common.GenerateFormat(optimus.getOrder().DiscountTotal));
                        }
                        if (optimus.getUser_2().SHOW_DISCOUNT) {
                            lit_discount_percentage.setText(Common.GenerateFormat(optimus.getOrder().DiscountPercentage));
                        }
                        // `SimpleDateFormat.format` accepts the millisecond `long` values as a
                        // `Number`.
                        lit_orderdate.setText(df.format(optimus.getOrder().OrderDate));
                        lit_paymentdate.setText(df.format(optimus.getOrder().PaymentDate));
                        lit_deliverydate.setText(df.format(optimus.getOrder().DeliveryDate));
                        if (optimus.getOrder().client != null) {
                            lit_client.setText(optimus.getOrder().client.Name);
                        }
                        if (optimus.getOrder().delivery_place != null) {
                            lit_delivery_place.setText(optimus.getOrder().delivery_place.Name);
                        }
                        // The discount is first shown from the order field. If `Relations` carries
                        // `OrderDiscount`, it overwrites this text further down.
                        lit_order_discount.setText(String.valueOf(optimus.getOrder().OrderDiscount));
                        lit_note.setText(optimus.getOrder().Note);

                        // Tapping the payment date opens a picker of payment delays in days,
                        // measured from the order date.
                        lit_paymentdate.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    final Dialog dialog = new Dialog(getActivity());
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialog.setContentView(R.layout.dialog_number_picker);
                                    TextView title = (TextView) dialog.findViewById(R.id.title);
                                    title.setText(getString(R.string.label_payment_date));
                                    TextView text = (TextView) dialog.findViewById(R.id.text);
                                    text.setText(getString(R.string.payment_delay_choose_days));
                                    final NumberPicker np = (NumberPicker) dialog.findViewById(R.id.numberPicker);
                                    String[] values;
                                    Integer[] valueSet;
                                    // With filter categories enabled, the choices come from the
                                    // payment-delay table. When categories are selected, each
                                    // label also shows that row's maximum discount, such as "30 |
                                    // 5%", while the stored value stays 30.
                                    if(optimus.getUser_2().SHOW_FILTER_CATEGORIES){
                                        ArrayNode arr = DL_Additional.GET_PaymentDelay_For_Category();
                                        valueSet = new Integer[arr.size()];
                                        values = new String[arr.size()];
                                        for (int h = 0; h < arr.size(); h++) {
                                            String label = arr.get(h).get("payment_delay_from").asText();
                                            if(optimus.getOrder() != null && optimus.getOrder().selected_category_list.size() > 0) {
                                                label += " | " + arr.get(h).get("max_discount").asText() + "%";
                                            }
                                            valueSet[h] = arr.get(h).get("payment_delay_from").asInt();
                                            values[h] = label;
                                        }
                                    }
                                    else{
                                        // Otherwise the picker offers 1 to 365 days. Index h holds
                                        // h + 1, so index 0 is 1 day and index 364 is 365 days.
                                        valueSet = new Integer[365];
                                        values = new String[365];
                                        for (int h = 0; h < 365; h++) {
                                            valueSet[h] = (h + 1) * 1;
                                            values[h] = String.valueOf((h + 1) * 1);
                                        }
                                    }
                                    np.setWrapSelectorWheel(false);
                                    // The picker works on indexes 0 to length-1 and shows the
                                    // labels through `setDisplayedValues`. The chosen day count is
                                    // then read back from `valueSet` by index.
                                    np.setMaxValue(valueSet.length - 1);
                                    np.setMinValue(0);
                                    np.setDisplayedValues(values);
                                    // Tint the picker wheel and its input field through the private paint field
                                    for (int i = 0; i < np.getChildCount(); i++) {
                                        View child = np.getChildAt(i);
                                        if (child instanceof EditText) {
                                            try {
                                                // The picker's text colour is set through its
                                                // private `mSelectorWheelPaint` field by reflection.
                                                // Any failure is swallowed, so the picker still
                                                // works, only untinted, and the loop stops after the
                                                // first input field.
                                                Field selectorWheelPaintField = np.getClass().getDeclaredField("mSelectorWheelPaint");
                                                selectorWheelPaintField.setAccessible(true);
                                                ((Paint) selectorWheelPaintField.get(np)).setColor(getResources().getColor(R.color.text_dark));
                                                ((EditText) child).setTextColor(getResources().getColor(R.color.text_dark));
                                                ((EditText) child).setInputType(InputType.TYPE_CLASS_NUMBER);
                                                np.invalidate();
                                                break;
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                    // The current delay is the difference between the two dates in
                                    // whole days. For example, an order on day 19000 with payment
                                    // on day 19030 gives 30. In the 1 to 365 list, 30 sits at
                                    // index 29.
                                    int default_value = (int) (optimus.getOrder().PaymentDate / (1000 * 60 * 60 * 24) - (int) (optimus.getOrder().OrderDate / (1000 * 60 * 60 * 24)));
                                    int i = 0;
                                    // The loop finds the index of the current delay. If no entry
                                    // equals it, `i` ends at the array length.
                                    for (Integer item : valueSet) {

                                        if (item.equals(default_value)) { break; }
                                        i++;
                                    }
                                    np.setValue(i);
                                    View btn_ok = dialog.findViewById(R.id.btn_ok);
                                    btn_ok.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // `1000L` forces long arithmetic. 365 days is
                                            // 31,536,000,000 ms, which is beyond the int range.
                                            // For example, choosing 30 days sets the payment date
                                            // to the order date plus 2,592,000,000 ms.
                                            optimus.getOrder().PaymentDate = optimus.getOrder().OrderDate + (1000L * 60 * 60 * 24) * valueSet[np.getValue()];
                                            lit_paymentdate.setText(df.format(optimus.getOrder().PaymentDate));
                                            // Totals are recalculated only when the user's
                                            // `DISCOUNT_TYPE` is 3 and the order has items, since
                                            // that is the case where the payment delay is taken
                                            // into the calculation.
                                            if (optimus.getOrder() != null && optimus.getOrder().items.size() > 0 && optimus.getUser_2().DISCOUNT_TYPE == 3) {
                                                optimus.getOrder().CalculateTotal(true, true);
                                            }
                                            // The changed order is handed back to
                                            // `optimus.setOrder`, and then the labels are rebound
                                            // to show any new totals.
                                            optimus.setOrder(optimus.getOrder());
                                            bind_order();
                                            dialog.dismiss();
                                        }
                                    });
                                    View btn_cancel = dialog.findViewById(R.id.btn_cancel);
                                    btn_cancel.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });

                                    dialog.show();
                                } catch (Exception ex) {
                                    optimus.AddError("OrderEdit lit_paymentdate", ex.getMessage(), ex);
                                }
                            }
                        });
                        // Signature capture uses a full-screen drawing dialog. Taps are ignored
                        // for a stored, synced order, so its saved signature cannot be replaced.
                        getView().findViewById(R.id.img_signature).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if(optimus.getOrder() != null && optimus.getOrder().OrderID > 0 && optimus.getOrder().Sync == 1){
                                    return;
                                }

                                final Dialog dialog = new Dialog(getActivity());
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(R.layout.dialog_signature);
                                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                                View btn_ok = dialog.findViewById(R.id.btn_signature_ok);
                                btn_ok.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            GestureOverlayView gestureView = (GestureOverlayView) dialog.findViewById(R.id.gesture_signature);
                                            // The drawing cache has to be enabled before it is
                                            // read. `Bitmap.createBitmap` then copies it, so the
                                            // image view keeps its own bitmap.
                                            gestureView.setDrawingCacheEnabled(true);

                                            Bitmap bitmap = Bitmap.createBitmap(gestureView.getDrawingCache());
                                            img_signature.setImageBitmap(bitmap);

                                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                            // The signature is saved as lossless PNG. The quality
                                            // value 100 has no effect on PNG output.
                                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                                            byte[] byteArray = byteArrayOutputStream.toByteArray();
                                            // The string is read back in
                                            // bind_order through ba.optimus.helpers.Base64.
                                            String img_str = Base64.encodeToString(byteArray, Base64.DEFAULT);
                                            byteArrayOutputStream.close();

                                            // The Base64 text is stored under `Signature` in
                                            // `Relations` with `org.json`, and the order is handed
                                            // back to `optimus.setOrder`. Nothing is rebound here,
                                            // since the image view already shows the new bitmap.
                                            if(optimus.getOrder() != null) {
                                                JSONObject obj_relations = new JSONObject(optimus.getOrder().Relations);
                                                obj_relations.put("Signature", img_str);

                                                optimus.getOrder().Relations = obj_relations.toString();
                                                optimus.setOrder(optimus.getOrder());
                                            }
                                        }
                                        catch (Exception ex)
                                        {
                                            optimus.AddError("OrderView", ex.getMessage(),ex);
                                        }

                                        // The dialog closes whether encoding succeeded or failed.
                                        // A failure is only logged, and the image view may already
                                        // show the new bitmap.
                                        dialog.dismiss();
                                    }
                                });

                                View btn_cancel = dialog.findViewById(R.id.btn_signature_cancel);
                                btn_cancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        dialog.dismiss();
                                    }
                                });

                                dialog.show();
                            }
                        });
                        // Tapping the discount opens an input dialog prefilled with the current
                        // order discount.
                        lit_order_discount.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    final Dialog dialog = new Dialog(getActivity());
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialog.setContentView(R.layout.dialog_order_discount);

                                    final EditText txb_order_discount = (EditText) dialog.findViewById(R.id.txb_order_discount);
                                    txb_order_discount.setText(String.valueOf(optimus.getOrder().OrderDiscount));
                                    View btn_ok = dialog.findViewById(R.id.btn_ok);
                                    btn_ok.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try
                                            {
                                                if (isAdded() && optimus.getOrder() != null && lit_order_discount != null) {
                                                    // A numeric value above the user's `MAX_DISCOUNT` is
                                                    // refused and the dialog stays open. For example,
                                                    // with a maximum of 10, entering 12 is rejected and
                                                    // 10 is accepted.
                                                    if (Common.isNumeric(txb_order_discount.getText().toString()) && Double.parseDouble(txb_order_discount.getText().toString()) > optimus.getUser_2().MAX_DISCOUNT) {
                                                        Notifications.showNotification(getActivity(), "", getString(R.string.discount_above_maximum), 2);
                                                        return;
                                                    }
                                                    ObjectNode obj_relations = (ObjectNode) optimus.mapperTemp.readTree(optimus.getOrder().Relations);
                                                    // Non-numeric input is stored as 0.0. The same value
                                                    // goes into both `Relations` and `OrderDiscount`, so
                                                    // the two stay in step.
                                                    obj_relations.put("OrderDiscount", Common.isNumeric(txb_order_discount.getText().toString()) ? Double.valueOf(txb_order_discount.getText().toString()) : 0.0);
                                                    optimus.getOrder().Relations = obj_relations.toString();
                                                    optimus.getOrder().OrderDiscount = Common.isNumeric(txb_order_discount.getText().toString()) ? Double.valueOf(txb_order_discount.getText().toString()) : 0.0;
                                                    // Totals are recalculated with the new discount
                                                    // before the order is handed back and the labels are
                                                    // rebound.
                                                    optimus.getOrder().CalculateTotal(true, true);
                                                    optimus.setOrder(optimus.getOrder());
                                                    bind_order();
                                                }
                                                dialog.dismiss();
                                            } catch (IOException e) {
                                                optimus.AddError("OrderEdit lit_order_discount dialogButtonOK", e.getMessage(), e);
                                            }
                                        }
                                    });
                                    View btn_cancel = dialog.findViewById(R.id.btn_cancel);
                                    btn_cancel.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });

                                    dialog.show();
                                } catch (Exception ex) {
                                    optimus.AddError("OrderEdit lit_order_discount", ex.getMessage(), ex);
                                }
                            }
                        });
                        // The descriptive names are read from the `Relations` JSON. Each label is
                        // set only when its key exists, so an absent key leaves the label's
                        // earlier text.
                        JSONObject obj_relations = new JSONObject(optimus.getOrder().Relations);
                        if (obj_relations.has("OrderTypeName")) {
                            lit_order_type.setText(obj_relations.getString("OrderTypeName"));
                        }
                        if (obj_relations.has("OrderStatusName")) {
                            lit_order_status.setText(obj_relations.getString("OrderStatusName"));
                        }
                        if (obj_relations.has("PaymentMethodName")) {
                            lit_payment_method.setText(obj_relations.getString("PaymentMethodName"));
                        }
                        if (obj_relations.has("Direction_Name")) {
                            lit_direction.setText(obj_relations.getString("Direction_Name"));
                        }
                        if (obj_relations.has("Warehouse_Name")) {
                            lit_warehouse.setText(obj_relations.getString("Warehouse_Name"));
                        }
                        // Only the first contact's name is shown, and only when the contacts array
                        // is not empty.
                        if (obj_relations.has("contacts") && obj_relations.getJSONArray("contacts").length() > 0) {
                            lit_contact.setText(obj_relations.getJSONArray("contacts").getJSONObject(0).getString("name"));
                        }
                        if (obj_relations.has("OrderDiscount")) {
                            lit_order_discount.setText(obj_relations.getString("OrderDiscount"));
                        }
                        if (obj_relations.has("OrderCode")) {
                            lit_order_code.setText(obj_relations.getString("OrderCode"));
                        }
                        // `isNull` is true both when the key is missing and when it holds JSON
                        // null, so decoding runs only when a signature string is present.
                        if (!obj_relations.isNull("Signature")) {
                            byte[] decodedString = ba.optimus.helpers.Base64.decode(obj_relations.getString("Signature").getBytes());
                            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                            img_signature.setImageBitmap(decodedByte);
                        }
                        // The order's creator name is found by matching `UserID` against the
                        // shared user list. The loop stops at the first match, and the label stays
                        // unchanged when there is no match.
                        if (optimus.getUser_2().data.get("shared") != null && optimus.getUser_2().data.get("shared").get("OPTIMUS-USERS") != null) {
                            for (final JsonNode user : optimus.getUser_2().data.get("shared").get("OPTIMUS-USERS")) {
                                if (optimus.getOrder().UserID == user.get("id").asLong()) {

                                    lit_user_name.setText(user.get("name").asText());
                                    break;
                                }
                            }
                        }
                    } catch (Exception ex) {
                        optimus.AddError("OrderPreviewFragment", ex.getMessage(), ex);
                    }
                }
                },
                    new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable ex) throws Exception {
                            // Errors from the stream are wrapped in an `Exception` so the shared
                            // error logger, which takes an `Exception`, can record them.
                            Exception exc = new Exception(ex.getMessage());
                            optimus.AddError("OrderPreviewFragment Throwable", exc.getMessage(),exc);
                        }
                    }
            );
        }
        catch (Exception ex)
        {
            optimus.AddError("OrderPreviewFragment", ex.getMessage(),ex);
        }
    }

}
