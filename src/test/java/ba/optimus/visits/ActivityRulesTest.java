/*
 * Opens the activity edit screen from quick action 41 twice. The first activity needs a travel
 * order and is saved with the field empty, with an unknown order and with a known one. The second
 * activity has a host field, and the server answers its save by reporting the host taken. The save
 * helper is shared with the other activity tests.
 */
package ba.optimus.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.activities.activities.ActivityActivity;
import ba.optimus.helpers.optimus;

/** The activity checks: an activity that needs a travel order, and a host the server reports taken. */
public class ActivityRulesTest extends VisitsTestBase {

    /** Taps save and waits for its background check to end in a notice or in the screen closing. */
    static void save(ActivityActivity edit) {
        // The latest dialog before the click, so the wait can tell a new notice dialog from an
        // older one.
        Dialog before = ShadowDialog.getLatestDialog();
        edit.findViewById(R.id.fab_save).performClick();
        // The wait ends on either outcome: the screen closing on success, or a new dialog that
        // holds a notification message.
        waitFor(() -> edit.isFinishing() || ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().findViewById(R.id.txt_notification_message) != null, 5000);
    }

    @Test
    public void travelOrderAndTakenHost() {
        HomeActivity home = loginAndSync();

        quickAction(home, 41);
        ActivityActivity edit = startedActivity(home, ActivityActivity.class);
        ActivityTest.chooseActivity(edit, "Delivery run");
        save(edit);
        // This first save goes out with the travel order field still empty.
        assertEquals(edit.getString(R.string.err_091), lastNotice());
        ((EditText) edit.findViewById(R.id.txb_travelorder)).setText("TO-99");
        save(edit);
        assertEquals("the server knows no such travel order", edit.getString(R.string.err_091), lastNotice());
        assertFalse(edit.isFinishing());
        ((EditText) edit.findViewById(R.id.txb_travelorder)).setText("TO-12");
        save(edit);
        // TO-12 passes the check, and the screen closes with the activity running.
        assertTrue(edit.isFinishing());
        // The running record now holds the chosen activity's id.
        assertEquals(503L, (long) optimus.getRecord().ActivityID);
        // Cleared so the second part starts with no running record.
        optimus.setRecord(null);

        quickAction(home, 41);
        ActivityActivity pickup = startedActivity(home, ActivityActivity.class);
        ActivityTest.chooseActivity(pickup, "Van pickup");
        // Choosing this activity shows the host panel.
        assertEquals(View.VISIBLE, pickup.findViewById(R.id.panel_host).getVisibility());
        VisitTest.pick(pickup.findViewById(R.id.txb_host), "Van");
        save(pickup);
        String notice = lastNotice();
        // The notice starts with the host-taken text and names who holds the host.
        assertTrue(notice, notice.startsWith(pickup.getString(R.string.err_057)) && notice.contains("Marko Driver"));
        assertFalse(pickup.isFinishing());
        // The availability check sent the chosen host's item id, 77, to the server.
        assertEquals(77, server.received("gps/CHECK_ResourceAvailability").get(0).path("ResourceItemID").asLong());
    }
}
