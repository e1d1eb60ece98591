/*
 * Opens the activity edit screen through quick action 41 and dismisses the picker without a
 * choice, then saves to get the no-activity notice. It then chooses an activity, sets a start
 * inside one already logged and saves again. This time it expects the overlap notice, with the
 * screen left open.
 */
package ba.optimus.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.activities.activities.ActivityActivity;

/** The activity form checks: no activity chosen, and a start inside an activity already logged. */
public class ActivityFormRulesTest extends VisitsTestBase {

    @Test
    public void noActivityAndOverlap() {
        HomeActivity home = loginAndSync();
        quickAction(home, 41);
        ActivityActivity edit = startedActivity(home, ActivityActivity.class);
        // The picker opens on its own, so its tag is awaited before it is dismissed.
        waitFor(() -> edit.getSupportFragmentManager().findFragmentByTag("activitiesFragment") != null, 5000);
        ((DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("activitiesFragment")).dismiss();
        ActivityRulesTest.save(edit);
        assertEquals(edit.getString(R.string.err_006), lastNotice());

        // Starting at 08:30 on 7 Jan 2025, inside the Merchandising logged 08:00-09:00 that day.
        edit.findViewById(R.id.lit_activity).performClick();
        ActivityTest.chooseActivity(edit, "Merchandising");
        // The start is set through the content descriptions of the date and time fields, both
        // given the same epoch-millisecond value.
        edit.findViewById(R.id.lit_start_date).setContentDescription("1736238600000");
        edit.findViewById(R.id.lit_start_time).setContentDescription("1736238600000");
        ActivityRulesTest.save(edit);
        assertEquals(edit.getString(R.string.err_048), lastNotice());
        // After the overlap notice the screen stays open, so the start can be changed.
        assertFalse(edit.isFinishing());
    }
}
