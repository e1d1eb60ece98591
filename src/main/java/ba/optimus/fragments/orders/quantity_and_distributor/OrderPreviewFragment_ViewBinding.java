/*
 * Binds an OrderPreviewFragment's view fields to the views of an inflated layout, and wires two
 * click handlers to fragment methods. The constructor looks up each view by id under source, casts
 * it to the field's type and stores it on the target. The submit and comments views get listeners
 * that call process() and comments(). unbind() may run only once after construction: it clears
 * every field and listener so the fragment stops referencing the views.
 */
package ba.optimus.fragments.orders.quantity_and_distributor;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ba.optimus.R;
import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class OrderPreviewFragment_ViewBinding implements Unbinder {
  /**
   * unbind() sets this to null, which is how a second unbind() call is detected.
   */
  private OrderPreviewFragment target;

  /**
   * Kept as a plain View so unbind() can still remove the listener after the target's field has
   * been nulled.
   */
  private View viewBtnSubmit;

  private View viewBtnComments;

  /**
   * Every lookup is required. Utils throws if an id is absent from source or the view is not of
   * the requested class, so the layout must contain all of these ids with matching view types.
   */
  public OrderPreviewFragment_ViewBinding(final OrderPreviewFragment target, View source) {
    this.target = target;

    View view;
    // Uses findRequiredView followed by castView rather than findRequiredViewAsType, because the
    // uncast view is also kept for the listener.
    view = Utils.findRequiredView(source, R.id.btn_submit, "field 'btn_submit' and method 'process'");
    target.btn_submit = Utils.castView(view, R.id.btn_submit, "field 'btn_submit'", Button.class);
    viewBtnSubmit = view;
    // The debouncing listener ignores further clicks until the current one has been dispatched, so
    // a quick double tap calls process() only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.process();
      }
    });
    target.lit_orderdate = Utils.findRequiredViewAsType(source, R.id.lit_orderdate, "field 'lit_orderdate'", TextView.class);
    target.lit_deliverydate = Utils.findRequiredViewAsType(source, R.id.lit_deliverydate, "field 'lit_deliverydate'", TextView.class);
    target.lit_contact = Utils.findRequiredViewAsType(source, R.id.lit_contact, "field 'lit_contact'", TextView.class);
    target.lit_paymentdate = Utils.findRequiredViewAsType(source, R.id.lit_paymentdate, "field 'lit_paymentdate'", TextView.class);
    target.lit_order_status = Utils.findRequiredViewAsType(source, R.id.lit_order_status, "field 'lit_order_status'", TextView.class);
    target.lit_order_type = Utils.findRequiredViewAsType(source, R.id.lit_order_type, "field 'lit_order_type'", TextView.class);
    target.lit_payment_method = Utils.findRequiredViewAsType(source, R.id.lit_payment_method, "field 'lit_payment_method'", TextView.class);
    target.lit_client = Utils.findRequiredViewAsType(source, R.id.lit_client, "field 'lit_client'", TextView.class);
    target.lit_delivery_place = Utils.findRequiredViewAsType(source, R.id.lit_delivery_place, "field 'lit_delivery_place'", TextView.class);
    // The note is the only lit_ field bound as an EditText; any other view type under this id
    // makes the lookup throw.
    target.lit_note = Utils.findRequiredViewAsType(source, R.id.lit_note, "field 'lit_note'", EditText.class);
    target.lit_order_discount = Utils.findRequiredViewAsType(source, R.id.lit_order_discount, "field 'lit_order_discount'", TextView.class);
    target.lit_direction = Utils.findRequiredViewAsType(source, R.id.lit_direction, "field 'lit_direction'", TextView.class);
    target.lit_warehouse = Utils.findRequiredViewAsType(source, R.id.lit_warehouse, "field 'lit_warehouse'", TextView.class);
    target.lit_comments_count = Utils.findRequiredViewAsType(source, R.id.lit_comments_count, "field 'lit_comments_count'", TextView.class);
    target.lit_user_name = Utils.findRequiredViewAsType(source, R.id.lit_user_name, "field 'lit_user_name'", TextView.class);
    target.img_signature = Utils.findRequiredViewAsType(source, R.id.img_signature, "field 'img_signature'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.btn_comments, "field 'btn_comments' and method 'comments'");
    // The comments target is bound as a RelativeLayout, so the listener fires for taps anywhere on
    // that container.
    target.btn_comments = Utils.castView(view, R.id.btn_comments, "field 'btn_comments'", RelativeLayout.class);
    viewBtnComments = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.comments();
      }
    });
    target.lit_tax = Utils.findRequiredViewAsType(source, R.id.lit_tax, "field 'lit_tax'", TextView.class);
    target.lit_total = Utils.findRequiredViewAsType(source, R.id.lit_total, "field 'lit_total'", TextView.class);
    target.lit_grand_total = Utils.findRequiredViewAsType(source, R.id.lit_grand_total, "field 'lit_grand_total'", TextView.class);
    target.lit_discount = Utils.findRequiredViewAsType(source, R.id.lit_discount, "field 'lit_discount'", TextView.class);
    target.lit_discount_percentage = Utils.findRequiredViewAsType(source, R.id.lit_discount_percentage, "field 'lit_discount_percentage'", TextView.class);
  }

  @Override
  public void unbind() {
    OrderPreviewFragment target = this.target;
    // The first call has already cleared target, so a repeated unbind() fails here instead of
    // silently running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each field drops the fragment's references to the old view hierarchy, so those views
    // can be collected after it is destroyed.
    target.btn_submit = null;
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
    target.img_signature = null;
    target.btn_comments = null;
    target.lit_tax = null;
    target.lit_total = null;
    target.lit_grand_total = null;
    target.lit_discount = null;
    target.lit_discount_percentage = null;

    // Detaching the listeners releases the anonymous listener objects, which capture the fragment.
    viewBtnSubmit.setOnClickListener(null);
    viewBtnSubmit = null;
    viewBtnComments.setOnClickListener(null);
    viewBtnComments = null;
  }
}
