/*
 * Shows one stored order read-only. onViewCreated loads the order by the _id argument, then fills
 * header labels, totals, dates, a signature image and the item list, and wires the edit, print,
 * comments and two tab buttons. The data binding in bind_order runs on the main thread after a hop
 * through an IO scheduler, and the unread comment count is refreshed when bus events arrive. The
 * loaded order in o is shared by every handler, so if loading fails the method returns early and
 * nothing else is set up. The two tab buttons and a ViewPager, whose pages are its own layout
 * children, switch between the items and the details.
 */
package ba.optimus.fragments.orders;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import ba.optimus.data.DL_Products;
import ba.optimus.fragments.BluetoothFragment;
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

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class OrderViewFragment extends BaseFragment  {

    /**
     * Built in bind_order from the order's items.
     */
    OrderItemsAdapter mOrderItemsAdapter;
    /**
     * Order loaded in onViewCreated. Every click handler, getComments and bind_order read it, so
     * they rely on onViewCreated having passed its early returns.
     */
    Order o;


    @BindView(R.id.sv_details)
    ScrollView sv_details;


    @BindView(R.id.list)
    ListView list;

    @BindView(R.id.lit_comments_count)
    TextView lit_comments_count;

    @BindView(R.id.lit_order_type)
    TextView lit_order_type;

    @BindView(R.id.lit_order_status)
    TextView lit_order_status;

    @BindView(R.id.lit_payment_method)
    TextView lit_payment_method;

    @BindView(R.id.lit_direction)
    TextView lit_direction;

    @BindView(R.id.lit_warehouse)
    TextView lit_warehouse;

    @BindView(R.id.lit_contact)
    TextView lit_contact;


    @BindView(R.id.lit_tax)
    TextView lit_tax;

    @BindView(R.id.lit_total)
    TextView lit_total;

    @BindView(R.id.lit_discount)
    TextView lit_discount;

    @BindView(R.id.lit_discount_percentage)
    TextView lit_discount_percentage;


    @BindView(R.id.lit_grand_total)
    TextView lit_grand_total;

    @BindView(R.id.lit_orderdate)
    TextView lit_orderdate;

    @BindView(R.id.lit_paymentdate)
    TextView lit_paymentdate;

    @BindView(R.id.lit_deliverydate)
    TextView lit_deliverydate;

    @BindView(R.id.lit_client)
    TextView lit_client;

    @BindView(R.id.lit_delivery_place)
    TextView lit_delivery_place;

    @BindView(R.id.img_signature)
    ImageView img_signature;

    @BindView(R.id.lit_order_code)
    TextView lit_order_code;

    @BindView(R.id.lit_order_discount)
    TextView lit_order_discount;

    @BindView(R.id.lit_total_weight)
    TextView lit_total_weight;


    @BindView(R.id.lit_note)
    TextView lit_note;

    @BindView(R.id.lit_user_name)
    TextView lit_user_name;

    @BindView(R.id.btn_details)
    TextView btn_details;

    @BindView(R.id.btn_items)
    TextView btn_items;

    @BindView(R.id.btn_comments)
    RelativeLayout btn_comments;

    @BindView(R.id.viewPager)
    ViewPager viewPager;



    /**
     * Formats the order, payment and delivery dates as day.month.year, with a two-digit day and
     * month.
     */
    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * Returned by ButterKnife.bind and used in onDestroyView to null the bound view fields.
     */
    private Unbinder unbinder;

    /**
     * Option passed together with the order id to the unread comment query in getComments.
     */
    private long OptionID = 6;

    public OrderViewFragment()
    {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_order_view, container, false);

        // Fills every @BindView field from the inflated layout. These fields are null before this
        // call and after onDestroyView.
        this.unbinder = ButterKnife.bind(this, rootView);

        return rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try
        {
            // A missing bundle or an _id of 0 ends setup here, leaving edit, print, tabs and data
            // unbound.
            if(getArguments() == null || getArguments().getLong("_id", 0) == 0)
            {
                return;
            }

            o = DL_Orders.GET(getArguments().getLong("_id", 0));

            // If no stored order matches the id, setup also ends, because every later step reads
            // o.
            if(o == null)
            {
                return;
            }



            // Chosen once below and captured by the edit handlers, so every path starts the same
            // activity.
            final Intent i;


            // Editing is offered in three cases: the status is 1, or the status is below 4 and
            // Sync is 0, or the access level is 6 and the status is below 5. For example, status 3
            // with Sync 1 is editable only at level 6, and status 5 matches none of the cases.
            if(o.OrderStatusID == 1 || (o.OrderStatusID < 4 && o.Sync == 0)   || (optimus.getUser_2().access_level_id == 6 && o.OrderStatusID < 5))
            {

                // ORDER_MODEL 3 is checked first, so it wins over access level 6. All other users
                // get the default order editor.
                if(optimus.getUser_2().ORDER_MODEL == 3) {

                    i = new Intent(OrderViewFragment.this.getActivity(), ba.optimus.activities.orders.quantity_and_distributors.OrderActivity.class);
                }
                else if(optimus.getUser_2().access_level_id == 6) {
                    i = new Intent(OrderViewFragment.this.getActivity(),OrderActivity.class);
                }
                else
                {
                    i = new Intent(OrderViewFragment.this.getActivity(), ba.optimus.activities.orders.OrderActivity.class);
                }


                // The edit action is made visible only inside this branch. Otherwise it keeps
                // whatever visibility the layout gives it.
                OrderViewFragment.this.getView().findViewById(R.id.action_edit).setVisibility(View.VISIBLE);


                OrderViewFragment.this.getView().findViewById(R.id.action_edit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        try
                        {
                            // A non-null shared order means one is already held, so the user is
                            // asked before it is replaced.
                            if(optimus.getOrder() != null) {


                                final Dialog dialog = new Dialog(OrderViewFragment.this.getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                                dialog.setContentView(R.layout.dialog);
                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

                                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);



                                ((TextView) dialog.findViewById(R.id.title)).setText(R.string.data_loss);
                                ((TextView) dialog.findViewById(R.id.text)).setText(R.string.order_remove_warning);

                                ((TextView) dialog.findViewById(R.id.dialogButtonOK)).setText(R.string.yes);
                                ((TextView) dialog.findViewById(R.id.dialogButtonCANCEL)).setText(R.string.no);


                                // No leaves the shared order as it is and opens the editor. Yes
                                // swaps in a fresh copy of this order first.
                                dialog.findViewById(R.id.dialogButtonCANCEL).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        OrderViewFragment.this.getActivity().startActivity(i);
                                        dialog.dismiss();
                                        // After the editor is started, this view is popped from
                                        // the back stack.
                                        OrderViewFragment.this.getActivity().getSupportFragmentManager().popBackStackImmediate();

                                    }
                                });

                                dialog.findViewById(R.id.dialogButtonOK).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The shared order is cleared and then set to a new read
                                        // of this order by _id, so the editor gets the stored
                                        // state and not the object displayed here.
                                        optimus.setOrder(null);
                                        optimus.setOrder(DL_Orders.GET(o._id));
                                        OrderViewFragment.this.getActivity().startActivity(i);
                                        dialog.dismiss();
                                        OrderViewFragment.this.getActivity().getSupportFragmentManager().popBackStackImmediate();

                                    }
                                });
                                dialog.show();
                            }
                            else
                            {
                                // With no shared order held there is nothing to lose, so this
                                // order is loaded into it and the editor opens without a prompt.
                                optimus.setOrder(null);
                                optimus.setOrder(DL_Orders.GET(o._id));
                                OrderViewFragment.this.getActivity().startActivity(i);
                                OrderViewFragment.this.getActivity().getSupportFragmentManager().popBackStackImmediate();
                            }
                        }
                        catch (Exception e)
                        {

                            optimus.AddError("OrderViewFragment btn_edit", e.getMessage(), e);
                        }





                    }
                });
            }

            // Unlike editing, printing is available for every loaded order.
            OrderViewFragment.this.getView().findViewById(R.id.action_print).setVisibility(View.VISIBLE);

            OrderViewFragment.this.getView().findViewById(R.id.action_print).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    try
                    {

                        // The Bluetooth dialog receives option 6 and the order's OrderID, not its
                        // local _id.
                        BluetoothFragment f = new BluetoothFragment();
                        f.OptionID = 6;
                        f.ItemID = o.OrderID;
                        f.show(getActivity().getSupportFragmentManager(), "bluetoothFragment");
                    }
                    catch (Exception e)
                    {
                        optimus.AddError("OrderViewFragment btn_print", e.getMessage(), e);
                    }

                }
            });



            // bind_order only schedules its work, so the labels fill in after this method returns.
            // getComments runs at once.
            bind_order();
            getComments();


            btn_details.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try
                    {

                        // Page 1 holds the details. Clearing the other button's background before
                        // set_border leaves only the pressed button highlighted.
                        btn_items.setBackgroundResource(0);
                        viewPager.setCurrentItem(1);
                        set_border(view);



                    }
                    catch (Exception e)
                    {

                        optimus.AddError("OrderViewFragment btn_start", e.getMessage(), e);
                    }

                }
            });




            btn_items.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try
                    {

                        btn_details.setBackgroundResource(0);
                        // Page 0 holds the item list.
                        viewPager.setCurrentItem(0);
                        set_border(view);

                    }
                    catch (Exception e)
                    {

                        optimus.AddError("OrderViewFragment btn_start", e.getMessage(), e);
                    }

                }
            });



            // Reloads the unread badge when a message is received or read.
            RxBus.subscribe(0, this, new Consumer<Object>() {

                @Override
                public void accept(Object o) {
                    try {

                        // Events can arrive after the fragment has been detached, when its views
                        // should no longer be touched.
                        if (!isAdded()) {
                            return;
                        }

                        // Inside this callback o is the event object, which shadows the order
                        // field. The cast assumes every event on this bus is EventData.
                        String ev = ((EventData) o).message;


                        if (ev == "MESSAGE_RECEIVED" || ev == "MESSAGE_READ") {

                            OrderViewFragment.this.getComments();
                        }
                    } catch (Exception ex) {
                        optimus.AddError("OrderViewFragment onReceive", ex.getMessage(), ex);
                    }
                }

            });


            // The adapter serves the pager's existing child views, so the pages come straight from
            // the layout.
            viewPagerAdapter adapter = new viewPagerAdapter();

            viewPager = (ViewPager) getView().findViewById(R.id.viewPager);

            // A limit of 7 keeps up to seven pages on each side of the current one alive, so the
            // layout pages stay in place while switching.
            viewPager.setOffscreenPageLimit(7);
            viewPager.setAdapter(adapter);



            // Keeps the button highlight in step when the user swipes instead of tapping a tab
            // button.
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    try
                    {
                        switch(position)
                        {
                            // Uses the same highlighting as the click handlers of the two tab
                            // buttons.
                            case 0:
                                btn_details.setBackgroundResource(0);
                                set_border(btn_items);

                                break;

                            case 1:
                                btn_items.setBackgroundResource(0);
                                set_border(btn_details);


                                break;



                            default:

                        }
                    }
                    catch (Exception e)
                    {

                        optimus.AddError("ExpenseEditFragment onPageSelected", e.getMessage(), e);
                    }

                }

                @Override
                public void onPageScrollStateChanged(int state) {



                }

            });


        }
        catch (Exception e)
        {
            optimus.AddError("OrderViewFragment", e.getMessage(), e);
        }

    }


    /**
     * Gives v the oval border background while keeping its own padding.
     */
    private void set_border(View v)
    {
        try
        {
            // Padding is saved first because setting a background drawable can replace the view's
            // padding with the drawable's own padding.
            int paddingTop = v.getPaddingTop();
            int paddingLeft = v.getPaddingLeft();
            int paddingRight = v.getPaddingRight();
            int paddingBottom = v.getPaddingBottom();

            v.setBackgroundResource(R.drawable.border_oval);


            v.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        }
        catch (Exception ex)
        {
            optimus.AddError("HomeFragment set_border", ex.getMessage(), ex);
        }

    }



    @Override
    public void onResume()
    {


        super.onResume();
    }

    @Override
    public void onPause()
    {

        super.onPause();
    }







    @Override
    public void onDestroyView() {
        super.onDestroyView();

        try
        {
            // Unbinding nulls every bound view field. A second unbind would throw, and the catch
            // below logs that.
            this.unbinder.unbind();
        }
        catch (Exception e)
        {
            optimus.AddError("OrderViewFragment onDestroyView", e.getMessage(), e);
        }

    }






    /**
     * Opens the message thread for this order as a dialog, with the current user as sender,
     * OrderID as receiver, type 3 and option 6.
     */
    @OnClick(R.id.btn_comments)
    public void comments()
    {
        try
        {
            ThreadFragment threadFragment = ThreadFragment.newInstance();
            threadFragment.sender_id = optimus.getUser_2().id;
            threadFragment.receiver_id = o.OrderID;
            threadFragment.type_id = 3;
            threadFragment.option_id = 6;
            threadFragment.show(getFragmentManager(), "threadFragment");
        }
        catch (Exception e)
        {
            optimus.AddError("OrderViewFragment onDestroyView", e.getMessage(), e);
        }

    }



    /**
     * Shows the comments button only for an order with a positive OrderID, and sets the unread
     * badge from the row count of the unread query.
     */
    public void getComments()
    {
        try
        {
            if(o.OrderID > 0)
            {
                btn_comments.setVisibility(View.VISIBLE);
                // The badge is hidden first so that a count that has dropped to zero clears it.
                // For example, a cursor with 3 rows shows "3", and one with 0 rows leaves the
                // badge hidden.
                lit_comments_count.setVisibility(View.GONE);

                Cursor c =  DL_Messages.GET_UnreadCommentsCount(OptionID,o.OrderID);

                if(c.getCount() > 0)
                {
                    lit_comments_count.setText(Integer.toString(c.getCount()));
                    lit_comments_count.setVisibility(View.VISIBLE);
                }
                c.close();
            }

        }
        catch (Exception e)
        {
            optimus.AddError("OrderViewFragment getComments", e.getMessage(), e);
        }

    }


    /**
     * Fills the labels and the item list from o. The callable does no work and only emits one
     * object, so the binding itself runs in the consumer on the main thread after a round trip
     * through the IO scheduler.
     */
    private void bind_order()
    {
        try {

            Observable.fromCallable(new Callable<Object>() {
                @Override
                public Object call() {
                    return new Object();
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(Object obj) {

                            try {

                                // The fragment may have been removed while the item was in flight,
                                // and getString and getActivity need it attached.
                                if (!isAdded()) {
                                    return;
                                }

                                lit_note.setEnabled(false);
                                lit_order_discount.setEnabled(false);
                                // Labels the items button with the item count. For example, three
                                // items give the items string followed by " (3)".
                                btn_items.setText(getString(R.string.items) + " (" + Integer.toString(o.items.size()) + ")");
                                lit_total.setText(Common.GenerateFormat(o.Total));
                                lit_tax.setText(Common.GenerateFormat(o.TaxTotal));
                                lit_grand_total.setText(Common.GenerateFormat(o.GrandTotal));
                                // Both discount labels are filled only when the user's
                                // SHOW_DISCOUNT flag is set. Otherwise they keep their layout
                                // text.
                                if(optimus.getUser_2().SHOW_DISCOUNT)
                                {
                                    lit_discount.setText(Common.GenerateFormat(o.DiscountTotal));
                                }
                                if(optimus.getUser_2().SHOW_DISCOUNT)
                                {
                                    lit_discount_percentage.setText(Common.GenerateFormat(o.DiscountPercentage));
                                }
                                lit_orderdate.setText(df.format(o.OrderDate));
                                lit_paymentdate.setText(df.format(o.PaymentDate));
                                lit_deliverydate.setText(df.format(o.DeliveryDate));
                                if (o.client != null) {
                                    lit_client.setText(o.client.Name);
                                }
                                if (o.delivery_place != null) {
                                    lit_delivery_place.setText(o.delivery_place.Name);
                                }


                                // Set from the order field first. An OrderDiscount entry in
                                // Relations below overwrites it.
                                lit_order_discount.setText(String.valueOf(o.OrderDiscount));
                                lit_note.setText(o.Note);


                                try {
                                    // Relations holds the names of related records as JSON, and
                                    // each label is set only when its key is present. A parse
                                    // failure or a bad entry stops the rest of this block but not
                                    // the weight and list binding below.
                                    JSONObject response = new JSONObject(o.Relations);

                                    if (response.has("OrderTypeName"))
                                        lit_order_type.setText(response.getString("OrderTypeName"));

                                    if (response.has("OrderStatusName"))
                                        lit_order_status.setText(response.getString("OrderStatusName"));

                                    if (response.has("PaymentMethodName"))
                                        lit_payment_method.setText(response.getString("PaymentMethodName"));


                                    if (response.has("Direction_Name"))
                                        lit_direction.setText(response.getString("Direction_Name"));

                                    if (response.has("Warehouse_Name"))
                                        lit_warehouse.setText(response.getString("Warehouse_Name"));

                                    // Only the name of the first contact is shown.
                                    if (response.has("contacts"))
                                        lit_contact.setText(((JSONObject) response.getJSONArray("contacts").get(0)).getString("name"));

                                    if (response.has("OrderDiscount"))
                                        lit_order_discount.setText(response.getString("OrderDiscount"));

                                    if (response.has("OrderCode"))
                                        lit_order_code.setText(response.getString("OrderCode"));


                                    // The signature is Base64 text, decoded into image bytes and
                                    // then into a bitmap. A null or absent key skips it.
                                    if(!response.isNull("Signature")) {
                                        byte[] decodedString = Base64.decode(response.getString("Signature").getBytes());
                                        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                                        img_signature.setImageBitmap(decodedByte);
                                    }

                                    // The user name comes from the user's shared OPTIMUS-USERS
                                    // list. The first entry whose id equals o.UserID is shown, and
                                    // with no match the label is left as it is.
                                    if(optimus.getUser_2().data.get("shared") != null && optimus.getUser_2().data.get("shared").get("OPTIMUS-USERS") != null)

                                    {
                                        Iterator<JsonNode> it = optimus.getUser_2().data.get("shared").get("OPTIMUS-USERS").iterator();
                                        while(it.hasNext())
                                        {
                                            JsonNode user_shared = it.next();
                                            if(o.UserID == user_shared.get("id").asLong())
                                            {
                                                lit_user_name.setText(user_shared.get("name").asText());
                                                break;
                                            }
                                        }

                                    }



                                } catch (Exception e) {
                                    optimus.AddError("OrderViewFragment", e.getMessage(), e);

                                }


                                try {
                                    // Total weight sums ProductWeight times quantity over the
                                    // items, skipping products whose weight is the text "null".
                                    // For example, weights 0.5 and 2 with quantities 4 and 1 give
                                    // 4.0. Any failure here leaves the weight label unset without
                                    // stopping the list binding.
                                    double weight=0;

                                    for(OrderItem oi : o.items)
                                    {
                                        JsonNode data = DL_Products.Get(oi.ProductID).data;

                                        if (data.has("ProductWeight") && !data.get("ProductWeight").asText().equals("null")) {


                                            weight += data.get("ProductWeight").asDouble() * oi.Quantity;
                                        }
                                    }

                                    lit_total_weight.setText(Common.GenerateFormat(weight));

                                }
                                catch (Exception ex)
                                {

                                }


                                // For JOINED users the items are sorted before the adapter takes
                                // the list.
                                if(optimus.getUser_2().JOINED)
                                    o.sort_items();


                                mOrderItemsAdapter = new OrderItemsAdapter(getActivity(), R.layout.item_row_orders, o.items, OrderViewFragment.this, true);
                                list.setAdapter(mOrderItemsAdapter);




                            } catch (Exception e) {
                                optimus.AddError("OrderViewFragment", e.getMessage(), e);
                            }


                        }

                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            Exception exx = new Exception(throwable.getMessage());
                            optimus.AddError("OrderViewFragment Throwable", exx.getMessage(), exx);
                        }
                    });

        }
        catch (Exception ex)
        {
            optimus.AddError("OrderViewFragment", ex.getMessage(), ex);
        }

    }



    /**
     * Serves the pager's existing child views as its pages instead of creating new ones. Page n is
     * child n, and the count is the number of children.
     */
    class viewPagerAdapter extends PagerAdapter {


        @Override
        public Object instantiateItem(ViewGroup container, int position) {


            return viewPager.getChildAt(position);
        }

        @Override
        public int getCount() {
            return viewPager.getChildCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the view itself, so views match by identity.
            return view == object;
        }
    }



    /**
     * Holder for the views of one order item row. Its fields are filled from the row view by the
     * matching binding class.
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





}
