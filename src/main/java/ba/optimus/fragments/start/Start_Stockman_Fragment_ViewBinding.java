/*
 * Binds the stockman start fragment's views. The constructor looks up each required view in the
 * inflated source layout by resource id, checks it against the expected widget class, and stores
 * it in the matching field of the fragment; unbind then releases those references. The binder
 * holds the fragment in its target field between the two calls, so unbind succeeds once per
 * construction and a second call throws. Adding a field here means adding both a lookup in the
 * constructor and a matching null assignment in unbind.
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

public class Start_Stockman_Fragment_ViewBinding implements Unbinder {
  /**
   * source must be the root view that contains every id below. Each lookup throws an exception
   * naming the field when a view is missing or has another type, so a layout change that drops or
   * retypes one of these views fails here rather than leaving a null field.
   */
  public Start_Stockman_Fragment_ViewBinding(Start_Stockman_Fragment target, View source) {
    this.target = target;

    target.btn_home = Utils.findRequiredViewAsType(source, R.id.btn_home, "field 'btn_home'", RelativeLayout.class);

    target.btn_notification = Utils.findRequiredViewAsType(source, R.id.btn_notification, "field 'btn_notification'", RelativeLayout.class);

    target.btn_messages = Utils.findRequiredViewAsType(source, R.id.btn_messages, "field 'btn_messages'", RelativeLayout.class);

    target.btn_start = Utils.findRequiredViewAsType(source, R.id.btn_start, "field 'btn_start'", ImageButton.class);

    target.list_messages = Utils.findRequiredViewAsType(source, R.id.list_messages, "field 'list_messages'", ListView.class);

    target.list_notifications = Utils.findRequiredViewAsType(source, R.id.list_notifications, "field 'list_notifications'", ListView.class);

    target.ll_home = Utils.findRequiredViewAsType(source, R.id.ll_home, "field 'll_home'", LinearLayout.class);

    target.ll_notifications = Utils.findRequiredViewAsType(source, R.id.ll_notifications, "field 'll_notifications'", LinearLayout.class);

    target.ll_notifications_empty = Utils.findRequiredViewAsType(source, R.id.ll_notifications_empty, "field 'll_notifications_empty'", LinearLayout.class);

    target.ll_messages = Utils.findRequiredViewAsType(source, R.id.ll_messages, "field 'll_messages'", LinearLayout.class);

    target.ll_messages_empty = Utils.findRequiredViewAsType(source, R.id.ll_messages_empty, "field 'll_messages_empty'", LinearLayout.class);

    target.btn_activity = Utils.findRequiredViewAsType(source, R.id.btn_activity, "field 'btn_activity'", RelativeLayout.class);

    // The count, clock, date and welcome labels are all checked as TextView, so a TextView
    // subclass in the layout also passes the type check.
    target.lit_notification_count = Utils.findRequiredViewAsType(source, R.id.lit_notification_count, "field 'lit_notification_count'", TextView.class);

    target.lit_message_count = Utils.findRequiredViewAsType(source, R.id.lit_message_count, "field 'lit_message_count'", TextView.class);

    target.lit_current_activity_time = Utils.findRequiredViewAsType(source, R.id.lit_current_activity_time, "field 'lit_current_activity_time'", TextView.class);

    target.lit_current_activity = Utils.findRequiredViewAsType(source, R.id.lit_current_activity, "field 'lit_current_activity'", TextView.class);

    target.lit_date = Utils.findRequiredViewAsType(source, R.id.lit_date, "field 'lit_date'", TextView.class);

    target.lit_clock = Utils.findRequiredViewAsType(source, R.id.lit_clock, "field 'lit_clock'", TextView.class);

    target.lit_welcome = Utils.findRequiredViewAsType(source, R.id.lit_welcome, "field 'lit_welcome'", TextView.class);
  }

  @Override
  public void unbind() {
    // target is copied to a local before the field is cleared, so the nulling below can still
    // reach the fragment. The null check turns a repeated unbind into an IllegalStateException
    // with a clear message instead of a NullPointerException.
    Start_Stockman_Fragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Once every view field is cleared, the fragment holds no references into the old view
    // hierarchy; any later read of these fields in the fragment yields null.
    target.btn_home = null;
    target.btn_notification = null;
    target.btn_messages = null;
    target.btn_start = null;
    target.list_messages = null;
    target.list_notifications = null;
    target.ll_home = null;
    target.ll_notifications = null;
    target.ll_notifications_empty = null;
    target.ll_messages = null;
    target.ll_messages_empty = null;
    target.btn_activity = null;
    target.lit_notification_count = null;
    target.lit_message_count = null;
    target.lit_current_activity_time = null;
    target.lit_current_activity = null;
    target.lit_date = null;
    target.lit_clock = null;
    target.lit_welcome = null;
  }

  /**
   * Non-null only between construction and the first unbind, so it doubles as the already-unbound
   * marker.
   */
  private Start_Stockman_Fragment target;
}
