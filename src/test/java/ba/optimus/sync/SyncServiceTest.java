package ba.optimus.sync;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import ba.optimus.data.DL_Visits;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Visit;
import ba.optimus.services.SyncService;

/**
 * The background sync service uploads what was recorded on the device and brings new server
 * rows into the local tables.
 */
public class SyncServiceTest extends SyncTestBase {

    @Test
    public void recordsSavedOnTheDeviceReachTheServerAndServerRowsReachTheTables() {
        signIn();

        // A visit recorded before the service runs.
        Visit visit = new Visit();
        visit.OptionID = 38;
        visit.ItemID = 101L;
        visit.Note = "Shelf restocked";
        visit.Sync = false;
        String _id = Long.toString(DL_Visits.AddOrUpdate(visit, true));
        assertEquals(0, number("SELECT COUNT(*) FROM client"));

        SyncService service = runService(SyncService.class);
        waitFor(() -> number("SELECT sync FROM visit WHERE _id = ?", _id) == 1 && number("SELECT COUNT(*) FROM client") == 2, 30000);
        service.onDestroy();

        // The server keeps the visit under the id it handed out, and the device took that id.
        JsonNode stored = server.dataset("visits/GET_Visits", "Visits").get(0);
        assertEquals(visit.uid, stored.path("c13").asText());
        assertEquals("Shelf restocked", stored.path("c8").asText());
        assertEquals(stored.path("c10").asLong(), number("SELECT visit_id FROM visit WHERE _id = ?", _id));
        assertEquals("Kiosk Dobrinja", text("SELECT name FROM client WHERE client_id = 102"));
    }

    @Test
    public void aServiceStartedAgainStopsWhollyWhenDestroyed() throws Exception {
        signIn();
        ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        // The app is opened again while the service runs, which starts it again; then it stops.
        service.startCommand(0, 2);
        service.destroy();

        // A visit recorded after the stop stays on the device.
        Visit visit = new Visit();
        visit.OptionID = 38;
        visit.ItemID = 101L;
        visit.Note = "After the stop";
        visit.Sync = false;
        String _id = Long.toString(DL_Visits.AddOrUpdate(visit, true));
        try {
            Thread.sleep(3000);
            assertEquals(0, number("SELECT sync FROM visit WHERE _id = ?", _id));
        } finally {
            optimus.dbHelper.getDB().delete("visit", "_id = ?", new String[]{_id});
        }
    }
}
