/*
 * Shows one stored order read-only: an items list and a details page in a two-tab ViewPager, a
 * comments button with an unread badge, and, when the status allows, an edit button that turns the
 * order into a new draft for OrderActivity. onCreateView binds the annotated views. onViewCreated
 * loads the order named by the "_id" argument, decides whether to offer editing, fills the fields
 * through bind_order, and counts unread comments. It then wires the tab buttons and subscribes to
 * RxBus so the count refreshes. Every handler reads the shared field o, which onViewCreated sets.
 * If loading fails, the method returns before any binding or subscription.
 */
package ba.optimus.fragments.orders.approvement;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ba.optimus.R;
import ba.optimus.activities.orders.approvement.OrderActivity;
import ba.optimus.adapters.orders.normal.OrderItemsAdapter;
import ba.optimus.data.DL_Messages;
import ba.optimus.data.DL_Orders;
import ba.optimus.fragments.messages.ThreadFragment;
import ba.optimus.helpers.Base64;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Order;
import ba.optimus.models.OrderItem;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class OrderViewFragment extends BaseFragment {
    /**
     * The order on screen, set only in onViewCreated. It stays null if the argument is missing or
     * the lookup fails, and in that case none of the code that reads it gets wired.
     */
    Order o;

    //region AutoWired
    @BindView(R.id.sv_details)
    ScrollView sv_details;
    @BindView(R.id.list)
    ListView list;
    @BindView(R.id.lit_note)
    TextView lit_note;
    @BindView(R.id.lit_total)
    TextView lit_total;
    @BindView(R.id.lit_tax)
    TextView lit_tax;
    @BindView(R.id.lit_grand_total)
    TextView lit_grand_total;
    @BindView(R.id.lit_discount)
    TextView lit_discount;
    @BindView(R.id.lit_discount_percentage)
    TextView lit_discount_percentage;
    @BindView(R.id.lit_client)
    TextView lit_client;
    @BindView(R.id.lit_user_name)
    TextView lit_user_name;
    @BindView(R.id.lit_order_type)
    TextView lit_order_type;
    @BindView(R.id.lit_contact)
    TextView lit_contact;
    @BindView(R.id.lit_delivery_place)
    TextView lit_delivery_place;
    @BindView(R.id.lit_warehouse)
    TextView lit_warehouse;
    @BindView(R.id.lit_direction)
    TextView lit_direction;
    @BindView(R.id.img_signature)
    ImageView img_signature;
    @BindView(R.id.lit_orderdate)
    TextView lit_orderdate;
    @BindView(R.id.lit_paymentdate)
    TextView lit_paymentdate;
    @BindView(R.id.lit_deliverydate)
    TextView lit_deliverydate;
    @BindView(R.id.lit_order_discount)
    TextView lit_order_discount;
    @BindView(R.id.lit_order_status)
    TextView lit_order_status;
    @BindView(R.id.lit_payment_method)
    TextView lit_payment_method;
    @BindView(R.id.btn_comments)
    RelativeLayout btn_comments;
    @BindView(R.id.lit_comments_count)
    TextView lit_comments_count;
    @BindView(R.id.btn_details)
    TextView btn_details;
    @BindView(R.id.btn_items)
    TextView btn_items;
    @BindView(R.id.viewPager)
    ViewPager viewPager;
    /**
     * Views of one item row. OrderViewFragment$OrderItemViewHolder_ViewBinding fills and clears
     * these fields.
     */
    public class OrderItemViewHolder {
        @BindView(R.id.lit_text)
        TextView lit_text;
        @BindView(R.id.lit_sup_text)
        TextView lit_sup_text;
        @BindView(R.id.lit_sub_text)
        TextView lit_sub_text;
        @BindView(R.id.lit_sup_total)
        TextView lit_sup_total;
        @BindView(R.id.lit_total)
        TextView lit_total;
        @BindView(R.id.lit_sub_total)
        TextView lit_sub_total;
        @BindView(R.id.lit_avatar)
        TextView lit_avatar;
        @BindView(R.id.img)
        ImageView img;
    }
    //endregion AutoWire

    OrderItemsAdapter mOrderItemsAdapter;
    /**
     * Two-digit day, two-digit month and four-digit year, separated by dots. It is used only
     * inside the main-thread callback of bind_order.
     */
    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");

    //region Override
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.frgm_orders_view, container, false);
        // Kept so onDestroyView can null the bound fields when the view goes away.
        unbinder = ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // The default 0 doubles as "no id", so a missing argument and an explicit 0 both leave
            // the screen unbound.
            if (getArguments() == null || getArguments().getLong("_id", 0) == 0) {
                return;
            }

            o = DL_Orders.GET(getArguments().getLong("_id", 0));
            if (o == null) {
                return;
            }
            // Editing is offered when the status is 1, or the status is below 4 and Sync is 0, or
            // the user's access level is 6 and the status is below 5. For example, status 3 with
            // Sync 0 shows the button; status 3 with Sync 1 shows it only for level 6. Status 5 is
            // what a new draft gets below, and it fails all three tests.
            if(o.OrderStatusID==1
                    || (o.OrderStatusID<4 && o.Sync == 0)
                    || (optimus.getUser_2().access_level_id == 6 && o.OrderStatusID<5)){
                // One intent is shared by all three paths below that open OrderActivity.
                final Intent intent = new Intent(getActivity(), OrderActivity.class);
                getView().findViewById(R.id.btn_edit).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.btn_edit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // A current order already held in optimus makes the handler ask first.
                            // OK keeps that order, and Cancel replaces it with a draft built from
                            // this order.
                            if (optimus.getOrder() != null) {
                                final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                                dialog.setContentView(R.layout.messagebox_double_button);
                                // A transparent window background and no dim flag let the dialog
                                // layout draw its own backdrop over the screen.
                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                                TextView title = (TextView) dialog.findViewById(R.id.title);
                                title.setText(R.string.warning);
                                TextView text = (TextView) dialog.findViewById(R.id.text);
                                text.setText(R.string.draft_movement);
                                TextView dialogButtonOK = (TextView) dialog.findViewById(R.id.dialogButtonOK);
                                dialogButtonOK.setText(R.string.ok);
                                TextView dialogButtonCANCEL = (TextView) dialog.findViewById(R.id.dialogButtonCANCEL);
                                dialogButtonCANCEL.setText(R.string.cancel);
                                dialog.findViewById(R.id.dialogButtonOK).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View currentView) {
                                        // This path leaves optimus's current order untouched,
                                        // opens the activity, then pops this fragment off the back
                                        // stack.
                                        getActivity().startActivity(intent);
                                        dialog.dismiss();
                                        getActivity().getSupportFragmentManager().popBackStackImmediate();
                                    }
                                });
                                dialog.findViewById(R.id.dialogButtonCANCEL).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View currentView) {
                                        try {
                                            // The current order is cleared first, so if building
                                            // the draft throws, optimus is left with no current
                                            // order and nothing is started.
                                            optimus.setOrder(null);
                                            // The draft comes from a fresh GET. Status 5 and a new
                                            // uid make it a new draft; it keeps the stored OrderID,
                                            // which the preview sends as RefOrderID before clearing it.
                                            Order o1 = DL_Orders.GET(o._id);
                                            o1.OrderStatusID=5;
                                            o1.OrderStatusName=getString(R.string.orderstatus_draft);
                                            o1.uid = UUID.randomUUID().toString();
                                            // Each item moves its quantity into the data JSON as
                                            // OrderQuantity and zeroes both Quantity values. For
                                            // example, an item with Quantity 3 ends with
                                            // OrderQuantity 3 and Quantity 0.0 in data, and
                                            // Quantity 0 on the object. The cast needs data to be
                                            // a JSON object; if it is not, the exception goes to
                                            // the catch below.
                                            for(OrderItem orderitem:o1.items) {
                                                JsonNode quantity = optimus.mapperTemp.readTree(orderitem.data);
                                                ((ObjectNode) quantity).put("OrderQuantity", orderitem.Quantity);
                                                ((ObjectNode) quantity).put("Quantity", 0.0);
                                                orderitem.data = quantity.toString();

                                                orderitem.Quantity = 0;
                                            }
                                            optimus.setOrder(o1);
                                            // Totals are recomputed after the quantities are
                                            // zeroed, so the draft opens with totals matching its
                                            // items.
                                            optimus.getOrder().CalculateTotal(true,true);
                                            getActivity().startActivity(intent);
                                            dialog.dismiss();
                                            getActivity().getSupportFragmentManager().popBackStackImmediate();
                                        } catch (Exception ex) {
                                            optimus.AddError("OrderViewFragment dialogButtonCANCEL", ex.getMessage(), ex);
                                        }
                                    }
                                });
                                dialog.show();
                            } else {
                                // With no current order there is nothing to lose, so the same
                                // draft is built directly without a dialog.
                                optimus.setOrder(null);
                                Order o1 = DL_Orders.GET(o._id);
                                o1.OrderStatusID=5;
                                o1.OrderStatusName=getString(R.string.orderstatus_draft);
                                o1.uid = UUID.randomUUID().toString();
                                for(OrderItem orderitem:o1.items) {
                                    JsonNode quantity = optimus.mapperTemp.readTree(orderitem.data);
                                    ((ObjectNode) quantity).put("OrderQuantity", orderitem.Quantity);
                                    ((ObjectNode) quantity).put("Quantity", 0.0);
                                    orderitem.data = quantity.toString();

                                    orderitem.Quantity = 0;
                                }
                                optimus.setOrder(o1);
                                optimus.getOrder().CalculateTotal(true,true);
                                getActivity().startActivity(intent);
                                getActivity().getSupportFragmentManager().popBackStackImmediate();
                            }
                        } catch (Exception ex) {
                            optimus.AddError("OrderViewFragment btn_edit", ex.getMessage(), ex);
                        }
                    }
                });
            }

            // bind_order only schedules the field binding on a later main-thread turn. getComments
            // runs at once.
            bind_order();
            getComments();

            btn_details.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Tab switch: clear the other button's background, show page 1 (details),
                        // then highlight the pressed button. The page index is the position of the
                        // page among the ViewPager's layout children.
                        btn_items.setBackgroundResource(0);
                        viewPager.setCurrentItem(1);
                        set_border(view);
                    } catch (Exception e) {
                        optimus.AddError("OrderViewFragment btn_start", e.getMessage(), e);
                    }
                }
            });
            btn_items.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        btn_details.setBackgroundResource(0);
                        viewPager.setCurrentItem(0);
                        set_border(view);
                    } catch (Exception e) {
                        optimus.AddError("OrderViewFragment btn_start", e.getMessage(), e);
                    }
                }
            });

            // Any message received or read event on bus 0 recounts the unread comments. isAdded
            // stops a late event from touching views after the fragment is detached.
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object event) {
                    try {
                        if(!isAdded()){
                            return;
                        }
                        EventData d = (EventData) event;
                        if (d.message == "MESSAGE_RECEIVED" || d.message == "MESSAGE_READ") {
                            getComments();
                        }
                    } catch (Exception e) {
                        optimus.AddError("OrderViewFragment onReceive", e.getMessage(), e);
                    }
                }
            });

            /*init additional*/
            viewPagerAdapter adapter = new viewPagerAdapter();
            viewPager = (ViewPager) getView().findViewById(R.id.viewPager);
            // The limit is above the page count, so no page ever leaves the offscreen range. As a
            // result destroyItem, which the adapter does not override, is never called.
            viewPager.setOffscreenPageLimit(7);
            viewPager.setAdapter(adapter);
        } catch (Exception e) {
            optimus.AddError("OrderViewFragment", e.getMessage(), e);
        }
    }

    /**
     * Setting a background resource can replace the view's padding with the drawable's padding.
     * The four values are saved first and restored afterwards so the button keeps its size.
     */
    private void set_border(View view){
        try {
            int paddingTop = view.getPaddingTop();
            int paddingLeft = view.getPaddingLeft();
            int paddingRight = view.getPaddingRight();
            int paddingBottom = view.getPaddingBottom();
            view.setBackgroundResource(R.drawable.button_background);
            view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        } catch (Exception ex){
            optimus.AddError("HomeFragment set_border", ex.getMessage(), ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Nulls every @BindView field. A repeated call throws and is logged here.
            unbinder.unbind();
        } catch (Exception ex) {
            optimus.AddError("OrderViewFragment onDestroyView", ex.getMessage(), ex);
        }
    }
    //endregion Override

    //region Events
    //region Toolbar
    @OnClick(R.id.btn_comments)
    public void comments() {
        try {
            // Opens the comment thread for this order, with the current user as sender and OrderID
            // as receiver. option_id 6 matches OptionID, which getComments uses to count unread
            // messages.
            ThreadFragment f = ThreadFragment.newInstance();
            f.sender_id = optimus.getUser_2().id;
            f.receiver_id = o.OrderID;
            f.type_id = 3;
            f.option_id = 6;
            f.show(getFragmentManager(), "threadFragment");
        } catch (Exception e) {
            optimus.AddError("OrderViewFragment onDestroyView", e.getMessage(), e);
        }
    }
    //endregion Toolbar
    //endregion Events

    //region Variables
    private Unbinder unbinder;
    /**
     * The option passed to the unread-count query; it equals option_id in comments().
     */
    private long OptionID = 6;
    //endregion Variables

    //region Mail
    public void getComments() {
        try {
            // Only a positive OrderID makes the comments button visible; otherwise its visibility
            // is left as laid out.
            if (o.OrderID > 0) {
                btn_comments.setVisibility(View.VISIBLE);
                lit_comments_count.setVisibility(View.GONE);
                // The badge shows the cursor's row count: 3 rows show "3", and 0 rows leave the
                // badge hidden. The cursor is closed once counted.
                Cursor dt = DL_Messages.GET_UnreadCommentsCount(OptionID, o.OrderID);
                if (dt.getCount() > 0) {
                    lit_comments_count.setText(Integer.toString(dt.getCount()));
                    lit_comments_count.setVisibility(View.VISIBLE);
                }
                dt.close();
            }
        } catch (Exception e) {
            optimus.AddError("OrderViewFragment getComments", e.getMessage(), e);
        }
    }
    //endregion Mail

    //region Functions
    private void bind_order() {
        try {
            // The callable returns a placeholder on the io scheduler. The real binding happens in
            // the subscriber on the main thread, after onViewCreated has finished. isAdded guards
            // against a fragment detached in between.
            Observable.fromCallable(new Callable<Object>() {
                @Override
                public Object call() {
                    return new Object();
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(Object result) {
                            try {
                                if(!isAdded()){
                                    return;
                                }
                                // Disabled so the note and discount fields show values but take no
                                // input.
                                lit_note.setEnabled(false);
                                lit_order_discount.setEnabled(false);
                                lit_total.setText(Common.GenerateFormat(o.Total));
                                lit_tax.setText(Common.GenerateFormat(o.TaxTotal));
                                lit_grand_total.setText(Common.GenerateFormat(o.GrandTotal));
                                lit_discount.setText(Common.GenerateFormat(o.DiscountTotal));
                                lit_discount_percentage.setText(Common.GenerateFormat(o.DiscountPercentage));
                                // If formatting any of the three dates throws, the outer catch
                                // logs it, and the rest of the binding, including the items list,
                                // is skipped.
                                lit_orderdate.setText(df.format(o.OrderDate));
                                lit_paymentdate.setText(df.format(o.PaymentDate));
                                lit_deliverydate.setText(df.format(o.DeliveryDate));
                                if (o.client != null) {
                                    lit_client.setText(o.client.Name);
                                }
                                if (o.delivery_place != null) {
                                    lit_delivery_place.setText(o.delivery_place.Name);
                                }
                                lit_order_discount.setText(String.valueOf(o.OrderDiscount));
                                lit_note.setText(o.Note);

                                // The nested try confines failures in the Relations JSON: an error
                                // here is logged and the items list below still binds.
                                try {
                                    JSONObject JSONRelations = new JSONObject(o.Relations);
                                    if (JSONRelations.has("OrderTypeName")) {
                                        lit_order_type.setText(JSONRelations.getString("OrderTypeName"));
                                    }
                                    if (JSONRelations.has("OrderStatusName")) {
                                        lit_order_status.setText(JSONRelations.getString("OrderStatusName"));
                                    }
                                    if (JSONRelations.has("PaymentMethodName")) {
                                        lit_payment_method.setText(JSONRelations.getString("PaymentMethodName"));
                                    }
                                    if (JSONRelations.has("Direction_Name")) {
                                        lit_direction.setText(JSONRelations.getString("Direction_Name"));
                                    }
                                    if (JSONRelations.has("Warehouse_Name")) {
                                        lit_warehouse.setText(JSONRelations.getString("Warehouse_Name"));
                                    }
                                    if (JSONRelations.has("contacts")) {
                                        // Only the first contact's name is shown. An empty array
                                        // throws into the inner catch, which skips the signature,
                                        // discount and user name that follow.
                                        lit_contact.setText(((JSONObject) JSONRelations.getJSONArray("contacts").get(0)).getString("name"));
                                    }
                                    if (JSONRelations.has("OrderDiscount")) {
                                        lit_order_discount.setText(JSONRelations.getString("OrderDiscount"));
                                    }
                                    // isNull is true both for a missing key and for an explicit
                                    // null, so decoding runs only when a signature value is
                                    // present.
                                    if (!JSONRelations.isNull("Signature")) {
                                        byte[] signature = Base64.decode(JSONRelations.getString("Signature").getBytes());

                                        // decodeByteArray returns null for bytes that are not an
                                        // image, which leaves the ImageView empty.
                                        img_signature.setImageBitmap(BitmapFactory.decodeByteArray(signature, 0, signature.length));
                                    }
                                    // The user's name comes from the shared OPTIMUS-USERS list in
                                    // the signed-in user's data. The first entry whose id equals
                                    // o.UserID wins. If there is no list or no match, the field
                                    // keeps its layout text.
                                    if (optimus.getUser_2().data.get("shared") != null && optimus.getUser_2().data.get("shared").get("OPTIMUS-USERS") != null) {
                                        for (JsonNode item : optimus.getUser_2().data.get("shared").get("OPTIMUS-USERS")) {
                                            if (o.UserID==item.get("id").asLong()) {
                                                lit_user_name.setText(item.get("name").asText());
                                                break;
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    optimus.AddError("OrderViewFragment", ex.getMessage(), ex);
                                }

                                // Built only after the fields, so a failure while formatting the
                                // totals or dates leaves the list without an adapter.
                                mOrderItemsAdapter = new OrderItemsAdapter(getActivity(), R.layout.lst_order_empty_row, o.items, OrderViewFragment.this, true);
                                list.setAdapter(mOrderItemsAdapter);
                            } catch (Exception ex) {
                                optimus.AddError("OrderViewFragment", ex.getMessage(), ex);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable ex) throws Exception {
                            // The Throwable is wrapped in an Exception carrying its message so it
                            // can be passed to the shared error logger.
                            Exception e = new Exception(ex.getMessage());
                            optimus.AddError("OrderViewFragment Throwable", e.getMessage(), e);
                        }
                    });
        } catch (Exception e) {
            optimus.AddError("OrderViewFragment", e.getMessage(), e);
        }
    }
    //endregion Functions

    //region ViewPager
    class viewPagerAdapter extends PagerAdapter {
        /**
         * Returns the existing child at this position as the page object rather than creating one,
         * so position 0 and 1 follow the children's layout order.
         */
        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            return viewPager.getChildAt(position);
        }

        @Override
        public int getCount() {
            // The page count equals the number of child views inside the ViewPager.
            return viewPager.getChildCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page object is the child view itself, so identity comparison matches it.
            return view == object;
        }
    }
    //endregion ViewPager
}
