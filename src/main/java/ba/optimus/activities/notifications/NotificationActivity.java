package ba.optimus.activities.notifications;

import android.os.Bundle;

import ba.optimus.R;
import ba.optimus.data.DL_Messages;
import ba.optimus.fragments.messages.ContactFragment;
import ba.optimus.fragments.messages.GroupFragment;
import ba.optimus.helpers.BaseActivity;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Message;

/**
 * Empty host opened from a message notification (NotificationService.setNotification). The
 * extras are "type" (message type_id), "_id" (local row) and "id" (server message_id). A chat
 * message (type 1) opens its group or contact dialog over this activity, and the dialog finishes
 * the activity when it closes. Anything else has no dialog, so the activity closes at once.
 */
public class NotificationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blank);

        try {
            if (optimus.getUser_2() == null) {
                finish();
                return;
            }

            int type = getIntent().getIntExtra("type", 0);
            Message message = DL_Messages.GET_BYID(getIntent().getLongExtra("id", 0L));

            if (type != 1 || message == null) {
                finish();
                return;
            }

            // The same choice as BlankActivity makes for a chat message: a group (or a message
            // with neither group nor receiver) opens the group, a direct message the other party.
            if (message.group_id > 0 || message.group_id == 0 && message.receiver_id == 0) {
                GroupFragment dialog = (GroupFragment) getSupportFragmentManager().findFragmentByTag("groupFragment");
                if (dialog == null) dialog = GroupFragment.newInstance();
                dialog.GroupID = message.group_id;
                dialog.activity = this;
                if (!dialog.isAdded()) dialog.show(getSupportFragmentManager(), "groupFragment");
            } else {
                ContactFragment dialog = (ContactFragment) getSupportFragmentManager().findFragmentByTag("contactFragment");
                if (dialog == null) dialog = ContactFragment.newInstance();
                dialog.UserID = message.sender_id != optimus.getUser_2().id ? message.sender_id : message.receiver_id;
                dialog.activity = this;
                if (!dialog.isAdded()) dialog.show(getSupportFragmentManager(), "contactFragment");
            }
        } catch (Exception e) {
            optimus.AddError("NotificationActivity onCreate", e.getMessage(), e);
            finish();
        }
    }
}
