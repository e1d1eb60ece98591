/*
 * Connects an order item row holder to its layout. The constructor looks up eight views in the
 * given source view by id and stores them in the holder's fields, and unbind drops those
 * references again. The binding keeps the holder so that unbind can reach it, and unbind may run
 * only once.
 */
package ba.optimus.fragments.orders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ba.optimus.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class OrderViewFragment$OrderItemViewHolder_ViewBinding implements Unbinder {
  private OrderViewFragment.OrderItemViewHolder target;

  public OrderViewFragment$OrderItemViewHolder_ViewBinding(OrderViewFragment.OrderItemViewHolder target,
      View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view is not of the requested type, so the row
    // layout must contain all eight views with these types.
    target.lit_text = Utils.findRequiredViewAsType(source, R.id.lit_text, "field 'lit_text'", TextView.class);
    target.lit_sup_text = Utils.findRequiredViewAsType(source, R.id.lit_sup_text, "field 'lit_sup_text'", TextView.class);
    target.lit_sub_text = Utils.findRequiredViewAsType(source, R.id.lit_sub_text, "field 'lit_sub_text'", TextView.class);
    target.lit_sup_total = Utils.findRequiredViewAsType(source, R.id.lit_sup_total, "field 'lit_sup_total'", TextView.class);
    target.lit_total = Utils.findRequiredViewAsType(source, R.id.lit_total, "field 'lit_total'", TextView.class);
    target.lit_sub_total = Utils.findRequiredViewAsType(source, R.id.lit_sub_total, "field 'lit_sub_total'", TextView.class);
    target.lit_avatar = Utils.findRequiredViewAsType(source, R.id.lit_avatar, "field 'lit_avatar'", TextView.class);
    target.img = Utils.findRequiredViewAsType(source, R.id.img, "field 'img'", ImageView.class);
  }

  @Override
  public void unbind() {
    OrderViewFragment.OrderItemViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the stored holder before the fields makes any second unbind call hit the check
    // above and throw.
    this.target = null;

    target.lit_text = null;
    target.lit_sup_text = null;
    target.lit_sub_text = null;
    target.lit_sup_total = null;
    target.lit_total = null;
    target.lit_sub_total = null;
    target.lit_avatar = null;
    target.img = null;
  }
}
