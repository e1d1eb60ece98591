/*
 * Copies views out of an inflated layout into HomeFragment's fields and later clears them. The
 * constructor does every lookup at once, calling Utils.findRequiredViewAsType with the root view,
 * a resource id, a description used in error messages and the expected class. unbind() then sets
 * each of those fields back to null and drops the stored target. The expected order is construct,
 * then unbind exactly once. A second unbind throws instead of clearing again.
 */
package ba.optimus.fragments.start;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ba.optimus.R;
import butterknife.Unbinder;
import butterknife.internal.Utils;

public class HomeFragment_ViewBinding implements Unbinder {
  /**
   * Holds the fragment whose fields were filled; it is set to null by the first unbind and serves
   * as the guard that detects a repeated call.
   */
  private HomeFragment target;

  /**
   * source must be the root of the inflated layout. Lookups run top to bottom, so if any id is
   * missing or its view has another type, the call throws partway through, leaving the earlier
   * fields set and the later ones untouched.
   */
  public HomeFragment_ViewBinding(HomeFragment target, View source) {
    this.target = target;

    // The quoted "field '...'" text only appears in the exception message if the lookup fails, so
    // a broken layout names the field it could not fill.
    target.btn_home = Utils.findRequiredViewAsType(source, R.id.btn_home, "field 'btn_home'", RelativeLayout.class);
    target.btn_notification = Utils.findRequiredViewAsType(source, R.id.btn_notification, "field 'btn_notification'", RelativeLayout.class);
    target.btn_messages = Utils.findRequiredViewAsType(source, R.id.btn_messages, "field 'btn_messages'", RelativeLayout.class);
    target.btn_reminders = Utils.findRequiredViewAsType(source, R.id.btn_reminders, "field 'btn_reminders'", RelativeLayout.class);
    target.btn_retail_actions = Utils.findRequiredViewAsType(source, R.id.btn_retail_actions, "field 'btn_retail_actions'", RelativeLayout.class);
    target.btn_tasks = Utils.findRequiredViewAsType(source, R.id.btn_tasks, "field 'btn_tasks'", RelativeLayout.class);
    target.btn_task_steps = Utils.findRequiredViewAsType(source, R.id.btn_task_steps, "field 'btn_task_steps'", RelativeLayout.class);
    target.btn_store_audit = Utils.findRequiredViewAsType(source, R.id.btn_store_audit, "field 'btn_store_audit'", RelativeLayout.class);
    target.btn_activity = Utils.findRequiredViewAsType(source, R.id.btn_activity, "field 'btn_activity'", RelativeLayout.class);
    target.btn_client_soa = Utils.findRequiredViewAsType(source, R.id.btn_client_soa, "field 'btn_client_soa'", RelativeLayout.class);
    target.btn_product_tracker = Utils.findRequiredViewAsType(source, R.id.btn_product_tracker, "field 'btn_product_tracker'", RelativeLayout.class);
    // This is the only ImageButton among the bound views; every other btn_ field expects a
    // RelativeLayout, so changing either widget type in the layout means changing the class
    // argument here too.
    target.btn_start = Utils.findRequiredViewAsType(source, R.id.btn_start, "field 'btn_start'", ImageButton.class);
    // The ListView fields follow; each is checked against ListView.class, so a layout that swaps
    // one for a RecyclerView or other widget fails here at bind time.
    target.list_messages = Utils.findRequiredViewAsType(source, R.id.list_messages, "field 'list_messages'", ListView.class);
    target.list_notifications = Utils.findRequiredViewAsType(source, R.id.list_notifications, "field 'list_notifications'", ListView.class);
    target.list_reminders = Utils.findRequiredViewAsType(source, R.id.list_reminders, "field 'list_reminders'", ListView.class);
    target.list_retail_actions = Utils.findRequiredViewAsType(source, R.id.list_retail_actions, "field 'list_retail_actions'", ListView.class);
    target.list_tasks = Utils.findRequiredViewAsType(source, R.id.list_tasks, "field 'list_tasks'", ListView.class);
    target.list_task_step = Utils.findRequiredViewAsType(source, R.id.list_task_step, "field 'list_task_step'", ListView.class);
    target.list_store_audit = Utils.findRequiredViewAsType(source, R.id.list_store_audit, "field 'list_store_audit'", ListView.class);
    target.list_client_soa = Utils.findRequiredViewAsType(source, R.id.list_client_soa, "field 'list_client_soa'", ListView.class);
    target.list_product_tracker = Utils.findRequiredViewAsType(source, R.id.list_product_tracker, "field 'list_product_tracker'", ListView.class);
    // LinearLayout containers, including the *_empty ones; lit_current_visit is also bound as a
    // LinearLayout although the other lit_ fields are TextViews.
    target.ll_home = Utils.findRequiredViewAsType(source, R.id.ll_home, "field 'll_home'", LinearLayout.class);
    target.ll_notifications = Utils.findRequiredViewAsType(source, R.id.ll_notifications, "field 'll_notifications'", LinearLayout.class);
    target.ll_notifications_empty = Utils.findRequiredViewAsType(source, R.id.ll_notifications_empty, "field 'll_notifications_empty'", LinearLayout.class);
    target.ll_messages = Utils.findRequiredViewAsType(source, R.id.ll_messages, "field 'll_messages'", LinearLayout.class);
    target.ll_messages_empty = Utils.findRequiredViewAsType(source, R.id.ll_messages_empty, "field 'll_messages_empty'", LinearLayout.class);
    target.ll_reminders = Utils.findRequiredViewAsType(source, R.id.ll_reminders, "field 'll_reminders'", LinearLayout.class);
    target.ll_reminders_empty = Utils.findRequiredViewAsType(source, R.id.ll_reminders_empty, "field 'll_reminders_empty'", LinearLayout.class);
    target.lit_current_visit = Utils.findRequiredViewAsType(source, R.id.lit_current_visit, "field 'lit_current_visit'", LinearLayout.class);
    target.ll_retail_actions = Utils.findRequiredViewAsType(source, R.id.ll_retail_actions, "field 'll_retail_actions'", LinearLayout.class);
    target.ll_tasks = Utils.findRequiredViewAsType(source, R.id.ll_tasks, "field 'll_tasks'", LinearLayout.class);
    target.ll_task_steps = Utils.findRequiredViewAsType(source, R.id.ll_task_steps, "field 'll_task_steps'", LinearLayout.class);
    target.ll_store_audit = Utils.findRequiredViewAsType(source, R.id.ll_store_audit, "field 'll_store_audit'", LinearLayout.class);
    target.ll_client_soa = Utils.findRequiredViewAsType(source, R.id.ll_client_soa, "field 'll_client_soa'", LinearLayout.class);
    target.ll_product_tracker = Utils.findRequiredViewAsType(source, R.id.ll_product_tracker, "field 'll_product_tracker'", LinearLayout.class);
    // From here on every lookup expects a TextView, and the target fields must be declared with a
    // compatible type.
    target.lit_notification_count = Utils.findRequiredViewAsType(source, R.id.lit_notification_count, "field 'lit_notification_count'", TextView.class);
    target.lit_message_count = Utils.findRequiredViewAsType(source, R.id.lit_message_count, "field 'lit_message_count'", TextView.class);
    target.lit_reminder_count = Utils.findRequiredViewAsType(source, R.id.lit_reminder_count, "field 'lit_reminder_count'", TextView.class);
    target.lit_retail_actions_count = Utils.findRequiredViewAsType(source, R.id.lit_retail_actions_count, "field 'lit_retail_actions_count'", TextView.class);
    target.lit_task_count = Utils.findRequiredViewAsType(source, R.id.lit_task_count, "field 'lit_task_count'", TextView.class);
    target.lit_task_steps_count = Utils.findRequiredViewAsType(source, R.id.lit_task_steps_count, "field 'lit_task_steps_count'", TextView.class);
    target.lit_store_audit_count = Utils.findRequiredViewAsType(source, R.id.lit_store_audit_count, "field 'lit_store_audit_count'", TextView.class);
    target.lit_client_soa_count = Utils.findRequiredViewAsType(source, R.id.lit_client_soa_count, "field 'lit_client_soa_count'", TextView.class);
    target.lit_current_activity_time = Utils.findRequiredViewAsType(source, R.id.lit_current_activity_time, "field 'lit_current_activity_time'", TextView.class);
    target.lit_current_activity = Utils.findRequiredViewAsType(source, R.id.lit_current_activity, "field 'lit_current_activity'", TextView.class);
    target.lit_current_visit_time = Utils.findRequiredViewAsType(source, R.id.lit_current_visit_time, "field 'lit_current_visit_time'", TextView.class);
    target.lit_date = Utils.findRequiredViewAsType(source, R.id.lit_date, "field 'lit_date'", TextView.class);
    target.lit_welcome = Utils.findRequiredViewAsType(source, R.id.lit_welcome, "field 'lit_welcome'", TextView.class);
    target.lit_clock = Utils.findRequiredViewAsType(source, R.id.lit_clock, "field 'lit_clock'", TextView.class);
    target.lit_start_text = Utils.findRequiredViewAsType(source, R.id.lit_start_text, "field 'lit_start_text'", TextView.class);
    // The resource id here is lit_start_text2 while the field and the message use
    // lit_start_text_2, so renaming either one needs this line updated separately.
    target.lit_start_text_2 = Utils.findRequiredViewAsType(source, R.id.lit_start_text2, "field 'lit_start_text_2'", TextView.class);
  }

  /**
   * Releases the view references so the fragment no longer holds its old view tree once that view
   * is destroyed.
   */
  @Override
  public void unbind() {
    // Copied into a local first, because the field itself is nulled before the clearing begins.
    HomeFragment target = this.target;
    // A second call, or a call after a failed clear, finds target null and throws, so callers must
    // unbind exactly once per binding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the guard before the fields means any later unbind is rejected even if code between
    // here and the end changes.
    this.target = null;

    // Each field bound in the constructor is reset to null here; a field added above without a
    // matching line below would keep its old view alive.
    target.btn_home = null;
    target.btn_notification = null;
    target.btn_messages = null;
    target.btn_reminders = null;
    target.btn_retail_actions = null;
    target.btn_tasks = null;
    target.btn_task_steps = null;
    target.btn_store_audit = null;
    target.btn_activity = null;
    target.btn_client_soa = null;
    target.btn_product_tracker = null;
    target.btn_start = null;
    target.list_messages = null;
    target.list_notifications = null;
    target.list_reminders = null;
    target.list_retail_actions = null;
    target.list_tasks = null;
    target.list_task_step = null;
    target.list_store_audit = null;
    target.list_client_soa = null;
    target.list_product_tracker = null;
    target.ll_home = null;
    target.ll_notifications = null;
    target.ll_notifications_empty = null;
    target.ll_messages = null;
    target.ll_messages_empty = null;
    target.ll_reminders = null;
    target.ll_reminders_empty = null;
    target.lit_current_visit = null;
    target.ll_retail_actions = null;
    target.ll_tasks = null;
    target.ll_task_steps = null;
    target.ll_store_audit = null;
    target.ll_client_soa = null;
    target.ll_product_tracker = null;
    target.lit_notification_count = null;
    target.lit_message_count = null;
    target.lit_reminder_count = null;
    target.lit_retail_actions_count = null;
    target.lit_task_count = null;
    target.lit_task_steps_count = null;
    target.lit_store_audit_count = null;
    target.lit_client_soa_count = null;
    target.lit_current_activity_time = null;
    target.lit_current_activity = null;
    target.lit_current_visit_time = null;
    target.lit_date = null;
    target.lit_welcome = null;
    target.lit_clock = null;
    target.lit_start_text = null;
    target.lit_start_text_2 = null;
  }
}
