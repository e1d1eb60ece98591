/*
 * Drives the position path end to end. deviceAt feeds a simulated GPS fix through the shadowed
 * LocationManager and waits until the app's current location shows it. The test then checks the
 * stored gps row and starts SyncService to upload it. The test signs in before starting either
 * service, and both services are destroyed before the uploaded point is read.
 */
package ba.optimus.sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import ba.optimus.helpers.optimus;
import ba.optimus.services.LocationService;
import ba.optimus.services.SyncService;

/**
 * The location service keeps the device's position and records it, and the sync service
 * uploads the recorded points.
 */
public class LocationServiceTest extends SyncTestBase {

    /** A GPS fix as the device's location provider reports it. */
    static void deviceAt(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(8f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The fix reaches the app asynchronously, so this waits. The exact == comparison works
        // only if the latitude comes back unchanged from the fix.
        waitFor(() -> optimus.get_current_location().getLatitude() == latitude, 5000);
    }

    @Test
    public void thePositionIsTrackedAndUploaded() {
        signIn();
        LocationService location = runService(LocationService.class);
        deviceAt(43.8563, 18.4131);

        assertEquals(18.4131, optimus.get_current_location().getLongitude(), 1e-9);
        // Coordinates are stored scaled by ten million as whole numbers, so 43.8563 becomes
        // 438563000. A fresh point starts with sync = 0.
        assertEquals(1, number("SELECT COUNT(*) FROM gps WHERE sync = 0 AND latitude = 438563000"));

        SyncService sync = runService(SyncService.class);
        // The upload counts as done only when exactly one POST has arrived and the local gps table
        // is empty again.
        waitFor(() -> server.received("gps/POST_User_Location").size() == 1 && number("SELECT COUNT(*) FROM gps") == 0, 20000);
        sync.onDestroy();
        location.onDestroy();

        JsonNode point = server.received("gps/POST_User_Location").get(0).path("item");
        assertEquals(7, point.path("user_id").asLong());
        assertEquals(438563000, point.path("latitude").asLong());
        // The longitude is scaled the same way: 18.4131 × 10,000,000 = 184131000.
        assertEquals(184131000, point.path("longitude").asLong());
    }
}
