/*
 * Connects EventEditFragment's txb_reference field to the view with that id and calls
 * target.process() on every text change. unbind reverses this by clearing the field and removing
 * the same watcher, after which the binding can't be used again.
 */
package ba.optimus.fragments.events;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import ba.optimus.R;
import butterknife.Unbinder;
import butterknife.internal.Utils;

public class EventEditFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a second unbind sees null and throws.
   */
  private EventEditFragment target;

  private View view7f0905a1;

  private TextWatcher view7f0905a1TextWatcher;

  @UiThread
  public EventEditFragment_ViewBinding(final EventEditFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.txb_reference, "field 'txb_reference' and method 'process'");
    target.txb_reference = Utils.castView(view, R.id.txb_reference, "field 'txb_reference'", AutoCompleteTextView.class);
    view7f0905a1 = view;
    view7f0905a1TextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every change, including text set in code, so process() also fires when the field
        // is filled programmatically.
        target.process();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(view7f0905a1TextWatcher);
  }

  @Override
  @CallSuper
  public void unbind() {
    EventEditFragment target = this.target;
    // Guards against clearing the bindings twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txb_reference = null;

    ((TextView) view7f0905a1).removeTextChangedListener(view7f0905a1TextWatcher);
    view7f0905a1TextWatcher = null;
    view7f0905a1 = null;
  }
}
