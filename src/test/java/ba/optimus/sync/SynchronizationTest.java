package ba.optimus.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import ba.optimus.R;
import ba.optimus.activities.SynchronizationActivity;

/**
 * The shell's start screen runs the full synchronization on its progress screen, and the
 * downloads fill the local tables from the server.
 */
public class SynchronizationTest extends SyncTestBase {

    @Test
    public void fullSyncFromTheStartScreenFillsTheTables() {
        signIn();

        // The home fragment opens the progress screen for a full sync (type 0).
        Intent intent = started(SynchronizationActivity.class);
        assertEquals(0, intent.getIntExtra("OptionID", -1));
        SynchronizationActivity sync = Robolectric.buildActivity(SynchronizationActivity.class, intent).setup().get();
        waitFor(sync::isFinishing, 60000);

        assertEquals(2, number("SELECT COUNT(*) FROM client"));
        assertEquals("Kiosk Dobrinja - Mall", text("SELECT name FROM delivery_place WHERE delivery_place_id = 1021"));
        assertEquals(2, number("SELECT COUNT(*) FROM product"));
        assertEquals("Shelf photo", text("SELECT name FROM document WHERE document_id = 501"));
        assertEquals("Check the promo display", text("SELECT name FROM task WHERE task_id = 301"));
        assertEquals(1, number("SELECT COUNT(*) FROM message WHERE message_id = 9101"));

        // Progress lines are shown newest first; none of the loaders reported an error.
        String progress = ((TextView) sync.findViewById(R.id.label_subtitle)).getText().toString();
        assertTrue(progress, progress.contains("100%"));
        assertTrue(progress, !progress.contains("Error"));
    }

    @Test
    public void teamsCompetitionValuesAndActivityLogsAreStoredAsServed() {
        signIn();
        Intent intent = started(SynchronizationActivity.class);
        SynchronizationActivity sync = Robolectric.buildActivity(SynchronizationActivity.class, intent).setup().get();
        waitFor(sync::isFinishing, 60000);

        // A competitor's value row keeps its data and the account; the activity log keeps where it ended.
        assertEquals("{\"facings\":4}", text("SELECT data FROM competition_items_value WHERE item_id = 801"));
        assertEquals(3, number("SELECT account_id FROM competition_items_value WHERE item_id = 801"));
        assertEquals(438250000, number("SELECT end_latitude FROM user_activity_log WHERE id = 7001"));
        assertEquals(183400000, number("SELECT end_longitude FROM user_activity_log WHERE id = 7001"));

        // The same sync again replaces the project's team and the item's value rows instead of adding to them.
        sync = Robolectric.buildActivity(SynchronizationActivity.class, intent).setup().get();
        waitFor(sync::isFinishing, 60000);
        assertEquals(2, number("SELECT COUNT(*) FROM project_team WHERE project_id = 901"));
        assertEquals(1, number("SELECT COUNT(*) FROM competition_items_value WHERE item_id = 801"));
    }
}
