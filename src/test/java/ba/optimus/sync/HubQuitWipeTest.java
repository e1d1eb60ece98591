package ba.optimus.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

import ba.optimus.activities.BlankActivity;
import ba.optimus.activities.IntroActivity;
import ba.optimus.helpers.optimus;
import ba.optimus.services.HubService;

/**
 * The hub commands that end the session: QUIT closes the app and keeps the session,
 * CLEAR_DATABASE wipes the device's data and signs the user out. (A class of its own: the wipe
 * deletes the database the other tests of a class would share.)
 */
public class HubQuitWipeTest extends SyncTestBase {

    @Test
    public void quitClosesTheAppAndClearDatabaseWipesIt() {
        signIn();
        HubService hub = runService(HubService.class);
        waitFor(() -> server.push("{\"command_id\":\"QUIT\"}") > 0, 10000);

        // QUIT stops the services and clears the task, keeping the session.
        Intent closing = waitForStarted(BlankActivity.class);
        assertTrue((closing.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        Set<String> stopped = new HashSet<>();
        for (Intent i; (i = shadowOf(app()).getNextStoppedService()) != null; )
            stopped.add(i.getComponent().getShortClassName());
        assertEquals(Set.of(".services.HubService", ".services.ProximityService", ".services.LocationService",
                ".services.SyncService", ".services.NotificationService"), stopped);
        assertNotNull(optimus.getUser_2());

        // CLEAR_DATABASE deletes the database and signs the user out.
        assertTrue(app().getDatabasePath("optimus.db").exists());
        server.push("{\"command_id\":\"CLEAR_DATABASE\"}");
        waitForStarted(IntroActivity.class);
        assertTrue(!app().getDatabasePath("optimus.db").exists());
        assertNull(optimus.getUser_2());
        hub.onDestroy();
    }

    private static Intent waitForStarted(Class<?> type) {
        Intent[] found = new Intent[1];
        waitFor(() -> (found[0] = started(type)) != null, 10000);
        return found[0];
    }
}
