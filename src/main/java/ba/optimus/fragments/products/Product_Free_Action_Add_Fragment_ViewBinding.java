/*
 * Wires the txb_reference AutoCompleteTextView of a Product_Free_Action_Add_Fragment into the
 * fragment and calls its process() method on every text change. unbind removes the watcher, clears
 * the fragment field and the held references, and throws IllegalStateException if called a second
 * time.
 */
package ba.optimus.fragments.products;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import ba.optimus.R;
import butterknife.Unbinder;
import butterknife.internal.Utils;

public class Product_Free_Action_Add_Fragment_ViewBinding implements Unbinder {
  private Product_Free_Action_Add_Fragment target;

  private View txbReferenceView;
  private TextWatcher txbReferenceTextWatcher;

  public Product_Free_Action_Add_Fragment_ViewBinding(final Product_Free_Action_Add_Fragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the layout has no txb_reference view. The description string only
    // feeds that error message.
    view = Utils.findRequiredView(source, R.id.txb_reference, "field 'txb_reference' and method 'process'");
    target.txb_reference = Utils.castView(view, R.id.txb_reference, "field 'txb_reference'", AutoCompleteTextView.class);
    txbReferenceView = view;
    // Only onTextChanged does work, so process() runs on each edit, before afterTextChanged.
    txbReferenceTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(
          CharSequence p0, int p1, int p2, int p3) {
        target.process();
      }

      @Override
      public void beforeTextChanged(
          CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(
          Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(txbReferenceTextWatcher);
  }

  @Override
  public void unbind() {
    Product_Free_Action_Add_Fragment target = this.target;
    // Nulling target makes unbind one-shot; a second call finds null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txb_reference = null;

    ((TextView) txbReferenceView).removeTextChangedListener(txbReferenceTextWatcher);
    txbReferenceTextWatcher = null;
    txbReferenceView = null;
  }
}
