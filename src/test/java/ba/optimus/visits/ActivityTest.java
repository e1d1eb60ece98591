/*
 * Starts an activity from quick action 41 and saves it as the running record, then reopens it from
 * the home screen's current-activity line and stops it with a note. It then uploads and reads the
 * server's activity log to check the stored row. The chooseActivity helper, shared with the other
 * activity tests, picks an entry from the dialog the edit screen opens by matching row text.
 */
package ba.optimus.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.activities.activities.ActivityActivity;
import ba.optimus.helpers.optimus;

/** A timed activity is chosen, started, stopped with a note, stored and uploaded. */
public class ActivityTest extends VisitsTestBase {

    /** Chooses the activity with the given name in the activity picker the edit screen opens. */
    static void chooseActivity(ActivityActivity screen, String name) {
        // The edit screen opens the picker itself, so its tag is awaited before the list is read.
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("activitiesFragment") != null, 5000);
        DialogFragment picker = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("activitiesFragment");
        ListView list = picker.getDialog().findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built from the adapter rather than taken from the ListView's children,
            // so rows that are not laid out are searched too.
            android.view.View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(name)) {
                row.performClick();
                waitFor(() -> true, 0);
                return;
            }
        }
        // Reached only when no row's text holds the name.
        throw new AssertionError("no activity " + name);
    }

    @Test
    public void startStopUpload() {
        HomeActivity home = loginAndSync();
        quickAction(home, 41);
        ActivityActivity edit = startedActivity(home, ActivityActivity.class);
        chooseActivity(edit, "Merchandising");
        assertEquals("Merchandising", ((TextView) edit.findViewById(R.id.lit_activity)).getText().toString());
        // The client field under its caption; the location field this user has not (LOCATIONS) goes with its caption.
        View form = edit.findViewById(android.R.id.content);
        assertCaptioned(form, edit.findViewById(R.id.txb_client), R.string.client);
        // This user has no location field on screen, and the caption text must be absent as well.
        assertFalse(edit.findViewById(R.id.txb_location).isShown());
        assertTextNotShown(form, string(R.string.label_location));
        edit.findViewById(R.id.fab_save).performClick();
        // Saving starts the activity and closes the screen.
        waitFor(edit::isFinishing, 5000);
        assertNotNull(optimus.getRecord());
        assertEquals(501L, (long) optimus.getRecord().ActivityID);
        // The start time is set when the activity is saved.
        assertTrue(optimus.getRecord().startTime > 0);

        // The running activity, opened from the home screen, is stopped with a note.
        home.findViewById(R.id.lit_current_activity).performClick();
        ActivityActivity running = startedActivity(home, ActivityActivity.class);
        ((EditText) running.findViewById(R.id.txb_note)).setText("Shelves arranged");
        running.findViewById(R.id.btn_stop).performClick();
        waitFor(() -> true, 0);
        assertTrue(running.isFinishing());
        // Stopping clears the running record.
        assertNull(optimus.getRecord());

        // Uploads until the server's log holds two rows; the new record is read as the second of
        // them.
        upload(() -> server.dataset("ActivityLog/GET_Activity_Log", "ActivityLog").size() == 2);
        JsonNode log = server.dataset("ActivityLog/GET_Activity_Log", "ActivityLog").get(1);
        assertEquals("Shelves arranged", log.path("c4").asText());
        assertEquals(501, log.path("c2").asLong());
        assertTrue(log.path("c27").asLong() >= log.path("c26").asLong());
    }
}
