package ba.optimus.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import ba.optimus.activities.IntroActivity;
import ba.optimus.helpers.optimus;
import ba.optimus.models.User;
import ba.optimus.services.HubService;

/**
 * Commands the server pushes over the hub reach the app's handlers.
 */
public class HubServiceTest extends SyncTestBase {

    @Test
    public void pushedCommandsReachTheirHandlers() {
        signIn();
        HubService hub = runService(HubService.class);

        // On connecting the app loads its messages and asks for notifications, which the server
        // answers with READ_NOTIFICATIONS.
        waitFor(() -> number("SELECT COUNT(*) FROM notification_event_log WHERE notification_event_id = 54") == 1
                && number("SELECT COUNT(*) FROM message WHERE message_id = 9101") == 1, 20000);

        // SYNC with a sync type runs that sync (38: clients).
        server.push("{\"command_id\":\"SYNC\",\"data\":{\"option_id\":38,\"is_complete\":true}}");
        waitFor(() -> number("SELECT COUNT(*) FROM client") == 2, 20000);

        // MESSAGE loads the messages again.
        int loads = server.received("message/GET_Messages").size();
        server.push("{\"command_id\":\"MESSAGE\"}");
        waitFor(() -> server.received("message/GET_Messages").size() > loads, 10000);

        // UPDATE_PROFILE reads the profile again.
        User profile = optimus.getUser_2();
        server.push("{\"command_id\":\"UPDATE_PROFILE\"}");
        waitFor(() -> optimus.getUser_2() != profile, 10000);
        assertEquals(7, optimus.getUser_2().id);

        // LOGOUT signs the user out and shows the login screen.
        server.push("{\"command_id\":\"LOGOUT\"}");
        waitFor(() -> optimus.getUser_2() == null, 10000);
        assertNotNull(started(IntroActivity.class));
        hub.onDestroy();
    }

}
