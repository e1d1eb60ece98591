/*
 * Binds the views of an inflated order-details layout to the fields of an OrderViewFragment, and
 * routes clicks on the comments button to the fragment's comments() method. The constructor does
 * all the lookups at once, given the fragment and the root view that holds the ids. unbind()
 * undoes the work by setting every bound field to null and removing the click listener. Call
 * unbind() exactly once after the constructor. A second call throws because the target has already
 * been cleared.
 */
package ba.optimus.fragments.orders;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import ba.optimus.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class OrderViewFragment_ViewBinding implements Unbinder {

    /**
     * Holds the fragment until unbind(), which sets this field to null to mark the bindings as
     * cleared.
     */
    private OrderViewFragment target;

    /**
     * The comments button is kept here so that unbind() can remove its click listener. The other
     * views get no listener, so they need no reference of their own.
     */
    private View viewBtnComments;

    public OrderViewFragment_ViewBinding(final OrderViewFragment target, View source) {
        this.target = target;

        View view;
        // Each required lookup fails with an exception that names the field if the id is missing
        // from the source view or the view is of another type. The quoted string is only used in
        // that message.
        target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", ListView.class);
        target.sv_details = Utils.findRequiredViewAsType(source, R.id.sv_details, "field 'sv_details'", ScrollView.class);
        target.lit_orderdate = Utils.findRequiredViewAsType(source, R.id.lit_orderdate, "field 'lit_orderdate'", TextView.class);
        target.lit_deliverydate = Utils.findRequiredViewAsType(source, R.id.lit_deliverydate, "field 'lit_deliverydate'", TextView.class);
        target.lit_contact = Utils.findRequiredViewAsType(source, R.id.lit_contact, "field 'lit_contact'", TextView.class);
        target.lit_paymentdate = Utils.findRequiredViewAsType(source, R.id.lit_paymentdate, "field 'lit_paymentdate'", TextView.class);
        target.lit_order_status = Utils.findRequiredViewAsType(source, R.id.lit_order_status, "field 'lit_order_status'", TextView.class);
        target.lit_order_type = Utils.findRequiredViewAsType(source, R.id.lit_order_type, "field 'lit_order_type'", TextView.class);
        target.lit_payment_method = Utils.findRequiredViewAsType(source, R.id.lit_payment_method, "field 'lit_payment_method'", TextView.class);
        target.lit_client = Utils.findRequiredViewAsType(source, R.id.lit_client, "field 'lit_client'", TextView.class);
        target.lit_delivery_place = Utils.findRequiredViewAsType(source, R.id.lit_delivery_place, "field 'lit_delivery_place'", TextView.class);
        target.lit_note = Utils.findRequiredViewAsType(source, R.id.lit_note, "field 'lit_note'", TextView.class);
        target.lit_order_discount = Utils.findRequiredViewAsType(source, R.id.lit_order_discount, "field 'lit_order_discount'", TextView.class);
        target.lit_direction = Utils.findRequiredViewAsType(source, R.id.lit_direction, "field 'lit_direction'", TextView.class);
        target.lit_warehouse = Utils.findRequiredViewAsType(source, R.id.lit_warehouse, "field 'lit_warehouse'", TextView.class);
        target.lit_comments_count = Utils.findRequiredViewAsType(source, R.id.lit_comments_count, "field 'lit_comments_count'", TextView.class);
        target.lit_user_name = Utils.findRequiredViewAsType(source, R.id.lit_user_name, "field 'lit_user_name'", TextView.class);
        target.lit_order_code = Utils.findRequiredViewAsType(source, R.id.lit_order_code, "field 'lit_order_code'", TextView.class);
        target.lit_total_weight = Utils.findRequiredViewAsType(source, R.id.lit_total_weight, "field 'lit_total_weight'", TextView.class);
        target.img_signature = Utils.findRequiredViewAsType(source, R.id.img_signature, "field 'img_signature'", ImageView.class);
        // Looked up first as a plain View because it serves two bindings, the btn_comments field
        // and the comments() click method. The cast to RelativeLayout comes next.
        view = Utils.findRequiredView(source, R.id.btn_comments, "field 'btn_comments' and method 'comments'");
        target.btn_comments = Utils.castView(view, R.id.btn_comments, "field 'btn_comments'", RelativeLayout.class);
        viewBtnComments = view;
        // The debouncing listener ignores extra clicks until the first one has been handled, so a
        // quick double tap calls comments() only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.comments();
            }
        });
        // These lookups run after the button is wired, so a missing id here throws after
        // btn_comments has already been assigned and given its listener.
        target.lit_tax = Utils.findRequiredViewAsType(source, R.id.lit_tax, "field 'lit_tax'", TextView.class);
        target.lit_total = Utils.findRequiredViewAsType(source, R.id.lit_total, "field 'lit_total'", TextView.class);
        target.lit_grand_total = Utils.findRequiredViewAsType(source, R.id.lit_grand_total, "field 'lit_grand_total'", TextView.class);
        target.lit_discount = Utils.findRequiredViewAsType(source, R.id.lit_discount, "field 'lit_discount'", TextView.class);
        target.lit_discount_percentage = Utils.findRequiredViewAsType(source, R.id.lit_discount_percentage, "field 'lit_discount_percentage'", TextView.class);
        target.btn_details = Utils.findRequiredViewAsType(source, R.id.btn_details, "field 'btn_details'", TextView.class);
        target.btn_items = Utils.findRequiredViewAsType(source, R.id.btn_items, "field 'btn_items'", TextView.class);
        target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewPager, "field 'viewPager'", ViewPager.class);
    }

    @Override
    public void unbind() {
        OrderViewFragment target = this.target;
        // A null target means unbind() has already run. Failing loudly here stops a second call
        // from nulling the fields twice or touching a cleared listener.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.list = null;
        target.sv_details = null;
        target.lit_orderdate = null;
        target.lit_deliverydate = null;
        target.lit_contact = null;
        target.lit_paymentdate = null;
        target.lit_order_status = null;
        target.lit_order_type = null;
        target.lit_payment_method = null;
        target.lit_client = null;
        target.lit_delivery_place = null;
        target.lit_note = null;
        target.lit_order_discount = null;
        target.lit_direction = null;
        target.lit_warehouse = null;
        target.lit_comments_count = null;
        target.lit_user_name = null;
        target.lit_order_code = null;
        target.lit_total_weight = null;
        target.img_signature = null;
        target.btn_comments = null;
        target.lit_tax = null;
        target.lit_total = null;
        target.lit_grand_total = null;
        target.lit_discount = null;
        target.lit_discount_percentage = null;
        target.btn_details = null;
        target.btn_items = null;
        target.viewPager = null;

        // Removing the listener drops the anonymous click handler, which captures the fragment, so
        // the button no longer keeps the fragment reachable.
        viewBtnComments.setOnClickListener(null);
        viewBtnComments = null;
    }
}
