/*
 * Shows one screen chosen by a JSON string passed in the launching intent's "data" extra. onCreate
 * first requires a logged-in user and applies the app locale. It then switches on
 * caller_option_id: it either adds a fragment to R.id.container on the back stack, shows a dialog
 * fragment, or starts another activity. For a message (61), it loads the stored Message and routes
 * on its type_id and option_id, using receiver_id as the key into the matching data store.
 * Exceptions in onCreate are logged through optimus.AddError, and the back key finishes the
 * activity.
 */
package ba.optimus.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.activities.clients.ClientActivity;
import ba.optimus.activities.deliveryplaces.DeliveryPlaceActivity;
import ba.optimus.activities.documents.DocumentActivity;
import ba.optimus.data.DL_Activity;
import ba.optimus.data.DL_Clients;
import ba.optimus.data.DL_Documents;
import ba.optimus.data.DL_Forms;
import ba.optimus.data.DL_Messages;
import ba.optimus.data.DL_Orders;
import ba.optimus.data.DL_Polls;
import ba.optimus.data.DL_Visits;
import ba.optimus.fragments.activities.ActivityLogViewFragment;
import ba.optimus.fragments.deliveryplaces.CompetitionActivityViewFragment;
import ba.optimus.fragments.deliveryplaces.DeliveryPlacePlacementViewFragment;
import ba.optimus.fragments.deliveryplaces.OutOfStockViewFragment;
import ba.optimus.fragments.deliveryplaces.PlacementStateViewFragment;
import ba.optimus.fragments.deliveryplaces.PlacementViewFragment;
import ba.optimus.fragments.deliveryplaces.store_audit.StoreAuditFragment;
import ba.optimus.fragments.messages.ContactFragment;
import ba.optimus.fragments.messages.GroupFragment;
import ba.optimus.fragments.messages.StartFragment;
import ba.optimus.fragments.notifications.notification_event_log_fragment;
import ba.optimus.fragments.orders.OrderViewFragment;
import ba.optimus.fragments.polls.PollViewFragment;
import ba.optimus.fragments.products.distribution.ProductDistributionViewFragment;
import ba.optimus.fragments.records.line_of_credit.LineOfCreditViewFragment;
import ba.optimus.fragments.records.refund.RefundViewFragment;
import ba.optimus.fragments.tasks.TasksFragment;
import ba.optimus.fragments.visits.VisitViewFragment;
import ba.optimus.helpers.BaseActivity;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Document;
import ba.optimus.models.Form;
import ba.optimus.models.Message;
import ba.optimus.services.NotificationService;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Locale;

public class BlankActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blank);

        // Keeps the display awake for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Up and home navigation are turned off, so the back key, handled in onKeyDown, is the
        // only way out.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        try {
            // finish() does not stop onCreate by itself, so the return is what keeps the locale
            // and intent handling below from running without a user.
            if(optimus.getUser_2() == null){//if we do not have a logged in user
                this.finish();//go back-destroy this activity
                return;//no need for code further
            }

            // change locale settings in the app.
            Configuration config = new Configuration();
            // The locale is applied both to the base context's resources and as the JVM default,
            // so resource lookups and default-locale formatting agree.
            config.locale = optimus.getLocale();
            Locale.setDefault(optimus.getLocale());
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

            // Without a "data" extra the activity finishes at once. Malformed JSON makes readTree
            // throw, the catch below logs it, and the activity is not finished.
            if (getIntent().getExtras() != null && getIntent().hasExtra("data")) {
                ObjectMapper objectMapper = new ObjectMapper();
                JsonNode data = objectMapper.readTree(getIntent().getStringExtra("data"));
                // JsonNode.get returns null for a missing field, so a payload without
                // caller_option_id throws here and is caught below. A value other than 60, 61 or
                // 62 matches no case and adds nothing to the container.
                int caller_option_id = data.get("caller_option_id").asInt();
                switch (caller_option_id) {
                    case 60:
                        if(optimus.getUser_2() != null)//if we have user object-user is logged in
                        {
                            Fragment newFragment = new notification_event_log_fragment();
                            ((notification_event_log_fragment)newFragment).start_date = data.get("start_date").asLong();
                            // The fragment is added rather than replaced and goes on the back
                            // stack under a tag, so it can later be found with findFragmentByTag.
                            getSupportFragmentManager().beginTransaction().add(R.id.container, newFragment, "notification_event_log_fragment").addToBackStack(null).commit();
                        }
                        break;
                    case 61:
                        if(optimus.getUser_2() != null)//if we have user object-user is logged in
                        {
                            // A payload with no "id" opens the messages start screen in the else
                            // branch instead of a single message.
                            if(data.get("id") != null) {
                                Long message_id = data.get("id").asLong();
                                // Runs on every path that has a message id, whether or not the
                                // message is found locally.
                                NotificationService.setStatusNotification();
                                Message message = DL_Messages.GET_BYID(message_id);
                                // When no stored message has this id, nothing is shown and the
                                // activity stays open with an empty container.
                                if (message != null) {
                                    // Types 3 and 4 share the routing by option_id, and type 1
                                    // opens a chat dialog. Any other type_id shows nothing.
                                    switch (message.type_id) {
                                        case 4:
                                        case 3: {
                                            // Only type 4 is marked as read here. The call passes
                                            // 0L first, then the message's receiver, group, type
                                            // and option ids.
                                            if (message.type_id == 4) {
                                                DL_Messages.SET_Read(0L, message.receiver_id, message.group_id, message.type_id, (int) message.option_id);
                                            }
                                            Bundle bundle = new Bundle();
                                            // For these types receiver_id holds the server id of
                                            // the linked record, and option_id picks which store
                                            // it belongs to. For example, option 6 with
                                            // receiver_id 500 passes DL_Orders.GET_id(500) to
                                            // OrderViewFragment as the "_id" argument.
                                            switch ((int) message.option_id) {
                                                case 2: {
                                                    Fragment fragment = ActivityLogViewFragment.newInstance();
                                                    // The server id is turned into the local _id before
                                                    // it goes into the bundle. The bundle is then given
                                                    // to the fragment through setArguments.
                                                    bundle.putLong("_id", DL_Activity.GET_id(message.receiver_id));
                                                    fragment.setArguments(bundle);
                                                    getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "activityLogViewFragment").addToBackStack(null).commit();
                                                }
                                                break;
                                                case 6: {
                                                    Fragment fragment = new OrderViewFragment();
                                                    bundle.putLong("_id", DL_Orders.GET_id(message.receiver_id));
                                                    fragment.setArguments(bundle);
                                                    getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "orderViewFragment").addToBackStack(null).commit();
                                                }
                                                break;
                                                case 9: {
                                                    Fragment fragment = VisitViewFragment.newInstance();
                                                    bundle.putLong("_id", DL_Visits.GET_id(message.receiver_id));
                                                    fragment.setArguments(bundle);
                                                    getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "visitViewFragment").addToBackStack(null).commit();
                                                }
                                                break;
                                                case 18: {
                                                    // Opens the delivery place screen on tab index 1.
                                                    // The screen gets the delivery place id and the
                                                    // ClientID and _id of the client row found for that
                                                    // delivery place.
                                                    Intent intent = new Intent(this, DeliveryPlaceActivity.class);
                                                    intent.putExtra("SELECTED_TAB", 1);
                                                    intent.putExtra("ID", message.receiver_id);
                                                    intent.putExtra("SecondID", DL_Clients.GetByDeliveryPlaceID(message.receiver_id).ClientID);
                                                    intent.putExtra("_id", DL_Clients.GetByDeliveryPlaceID(message.receiver_id)._id);
                                                    startActivity(intent);
                                                }
                                                break;
                                                case 38: {
                                                    // Opens the client screen on tab index 2, with the
                                                    // client's server id and its local _id.
                                                    Intent intent = new Intent(this, ClientActivity.class);
                                                    intent.putExtra("SELECTED_TAB", 2);
                                                    intent.putExtra("ID", message.receiver_id);
                                                    intent.putExtra("_id", DL_Clients.GET_id(message.receiver_id));
                                                    startActivity(intent);
                                                }
                                                break;
                                                case 41: {
                                                    Fragment fragment = new ProductDistributionViewFragment();
                                                    bundle.putLong("_id", DL_Forms.GET_id(message.receiver_id));
                                                    fragment.setArguments(bundle);
                                                    getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "productDistributionViewFragment").addToBackStack(null).commit();
                                                }
                                                break;
                                                case 8: {
                                                    // The document is looked up by server id, and
                                                    // DocumentActivity is started only when the lookup
                                                    // finds it.
                                                    Document doc = DL_Documents.GET_BYID(message.receiver_id);
                                                    if (doc != null) {
                                                        Intent intent = new Intent(this, DocumentActivity.class);
                                                        intent.putExtra("_id", doc._id);
                                                        startActivity(intent);
                                                    }
                                                }
                                                break;
                                                case 48: {
                                                    // This fragment and the ones in options 49, 64, 65
                                                    // and 66 take the local form id through the public
                                                    // _id field, not through an arguments bundle.
                                                    PlacementViewFragment fragment = new PlacementViewFragment();
                                                    fragment._id = DL_Forms.GET_id(message.receiver_id);
                                                    getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "placementViewFragment").addToBackStack(null).commit();
                                                }
                                                break;
                                                case 49: {
                                                    DeliveryPlacePlacementViewFragment fragment = new DeliveryPlacePlacementViewFragment();
                                                    fragment._id = DL_Forms.GET_id(message.receiver_id);
                                                    getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "deliveryPlacePlacementViewFragment").addToBackStack(null).commit();
                                                }
                                                break;
                                                case 82: {
                                                    // The form is found in two steps: receiver_id gives
                                                    // the local id, and that id gives the Form. A
                                                    // missing document_type_id makes get return null,
                                                    // which throws and is caught below.
                                                    Form form = DL_Forms.GET(DL_Forms.GET_id(message.receiver_id));
                                                    if (form != null) {
                                                        // document_type_id 1 opens the refund view and 2
                                                        // opens the line-of-credit view. Any other value
                                                        // shows nothing.
                                                        if (form.data.get("document_type_id").asInt() == 1) {
                                                            RefundViewFragment fragment = RefundViewFragment.newInstance();
                                                            fragment._id = form._id;
                                                            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "refundViewFragment").addToBackStack(null).commit();
                                                        }
                                                        if (form.data.get("document_type_id").asInt() == 2) {
                                                            LineOfCreditViewFragment fragment = LineOfCreditViewFragment.newInstance();
                                                            fragment._id = form._id;
                                                            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "lineOfCreditViewFragment").addToBackStack(null).commit();
                                                        }
                                                    }
                                                }
                                                break;
                                                case 64: {
                                                    OutOfStockViewFragment fragment = new OutOfStockViewFragment();
                                                    fragment._id = DL_Forms.GET_id(message.receiver_id);
                                                    getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "OutOfStockViewFragment").addToBackStack(null).commit();
                                                }
                                                break;
                                                case 65: {
                                                    PlacementStateViewFragment fragment = new PlacementStateViewFragment();
                                                    fragment._id = DL_Forms.GET_id(message.receiver_id);
                                                    getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "placementStateViewFragment").addToBackStack(null).commit();
                                                }
                                                break;
                                                case 66: {
                                                    CompetitionActivityViewFragment fragment = new CompetitionActivityViewFragment();
                                                    fragment._id = DL_Forms.GET_id(message.receiver_id);
                                                    getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "competitionActivityViewFragment").addToBackStack(null).commit();
                                                }
                                                break;
                                                case 81: {
                                                    // Four columns from the poll answer log row are
                                                    // copied into a bundle. The finally block closes the
                                                    // cursor even if a read throws. The fragment is
                                                    // built only after the cursor is closed, so it
                                                    // depends on the bundle alone.
                                                    Cursor cursor = DL_Polls.GET_ByAnswerLogID(message.receiver_id);
                                                    Bundle b = new Bundle();
                                                    try {
                                                    b.putLong("PollID", cursor.getLong(cursor.getColumnIndex("poll_id")));
                                                    b.putLong("ClientID", cursor.getLong(cursor.getColumnIndex("client_id")));
                                                    b.putLong("DeliveryPlaceID", cursor.getLong(cursor.getColumnIndex("object_id")));
                                                    b.putLong("DRC", cursor.getLong(cursor.getColumnIndex("drc")));
                                                    } finally {
                                                        if (cursor != null) cursor.close();
                                                    }
                                                    Fragment fragment = PollViewFragment.newInstance();
                                                    fragment.setArguments(b);
                                                    getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "pollViewFragment").addToBackStack(null).commit();
                                                }
                                                break;
                                                // An option_id with no case closes the activity
                                                // instead of leaving it empty.
                                                default:
                                                    finish();
                                                    break;
                                            }
                                        }
                                        break;
                                        case 1:
                                             // && binds tighter than ||, so the test reads
                                             // group_id > 0 || (group_id == 0 && receiver_id ==
                                             // 0). With group 5 the group dialog opens for GroupID
                                             // 5. With group 0 and receiver 0 it opens for GroupID
                                             // 0. With group 0 and receiver 7 the contact branch
                                             // runs instead.
                                             if(message.group_id > 0 || message.group_id == 0 && message.receiver_id == 0) {
                                                 // An existing dialog is reused by its tag, and show
                                                 // is skipped when it is already added. This keeps a
                                                 // second copy from stacking on top.
                                                 GroupFragment dialog = (GroupFragment) getSupportFragmentManager().findFragmentByTag("groupFragment");
                                                 if (dialog == null) dialog = GroupFragment.newInstance();
                                                 dialog.GroupID = message.group_id;
                                                 dialog.activity = this;
                                                 if (!dialog.isAdded()) dialog.show(getSupportFragmentManager(), "groupFragment");
                                             }
                                             else if(message.receiver_id > 0) {
                                                 ContactFragment dialog = (ContactFragment) getSupportFragmentManager().findFragmentByTag("contactFragment");
                                                 if (dialog == null) dialog = ContactFragment.newInstance();
                                                 // Picks the other person in the conversation. If the
                                                 // current user's id is 10, a message from 10 to 22
                                                 // gives 22, and a message from 22 to 10 also gives
                                                 // 22.
                                                 dialog.UserID = message.sender_id != optimus.getUser_2().id ? message.sender_id : message.receiver_id;
                                                 dialog.activity = this;
                                                 if (!dialog.isAdded()) dialog.show(getSupportFragmentManager(), "contactFragment");
                                             }
                                             break;
                                    }
                                }
                            }
                            else
                            {
                                // Without a message id, the messages start fragment is shown.
                                Fragment fragment = new StartFragment();
                                getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "messages_start_fragment").addToBackStack(null).commit();
                            }
                        }
                        break;
                    case 62:
                        // The two checks are independent: option_id 45 opens tasks and 92 opens
                        // the store audit. Any other option_id adds nothing.
                        if (data.get("option_id").asInt() == 45) {
                            Fragment newFragment = new TasksFragment();
                            getSupportFragmentManager().beginTransaction().add(R.id.container, newFragment, "TASKS").addToBackStack(null).commit();
                        }
                        if (data.get("option_id").asInt() == 92) {
                            Fragment newFragment = new StoreAuditFragment();
                            getSupportFragmentManager().beginTransaction().add(R.id.container, newFragment, "STORE AUDIT").addToBackStack(null).commit();
                        }
                        break;
                }
            }
            else
            {
                this.finish();
            }
        }
        catch (Exception e) {
            // Errors are logged under this label and are not rethrown, so the activity stays open
            // in whatever state it reached.
            optimus.AddError("BlankActivity onCreate", e.getMessage(), e);
        }
    }

    /**
     * The back key finishes the whole activity in one press. Without this, the default handling
     * would first pop each fragment added to the back stack, ending on an empty container.
     */
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event){
        try {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK: {
                    finish();
                    return true;
                }
            }
        }
        catch (Exception e){
            optimus.AddError("BlankActivity onKeyDown", e.getMessage(), e);
        }

        // Every key other than back gets the default handling.
        return super.onKeyDown(keyCode, event);
    }
}
