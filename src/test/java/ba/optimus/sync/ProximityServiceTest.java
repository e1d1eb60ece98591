package ba.optimus.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ba.optimus.helpers.EventData;
import ba.optimus.helpers.RxBus;
import ba.optimus.models.Sync;
import ba.optimus.services.LocationService;
import ba.optimus.services.ProximityService;

/**
 * Near a delivery place the proximity service finds it, announces its client and looks up
 * the client's debt.
 */
public class ProximityServiceTest extends SyncTestBase {

    @Test
    public void theNearbyPlaceItsClientAndTheDebtAreFound() {
        signIn();
        Sync.sync(38, true);

        List<String> events = new CopyOnWriteArrayList<>();
        RxBus.subscribe(0, this, o -> events.add(((EventData) o).message));

        LocationService location = runService(LocationService.class);
        // About 20 m from delivery place 1011 of client 101.
        LocationServiceTest.deviceAt(43.85645, 18.41320);

        ProximityService proximity = runService(ProximityService.class);
        waitFor(() -> ProximityService.mDebt != null && ProximityService.mDebt == 1250.0, 30000);
        proximity.onDestroy();
        location.onDestroy();
        RxBus.unregister(this);

        assertEquals(1011, ProximityService.deliveryPlace.DeliveryPlaceID);
        assertEquals(101, ProximityService.client.ClientID);
        assertTrue(ProximityService.distance < 200);
        assertTrue(events.contains("CLIENT_IN_RANGE"));
    }

    @Test
    public void aPlaceFoundOfflineKeepsItsClientAndIsAnnouncedOnceOnline() {
        signIn();
        Sync.sync(38, true);
        // No place is known yet, as after signing in.
        ProximityService.deliveryPlace = ProximityService.mDeliveryPlace = null;
        ProximityService.client = null;

        List<String> events = new CopyOnWriteArrayList<>();
        RxBus.subscribe(0, this, o -> events.add(((EventData) o).message));
        LocationService location = runService(LocationService.class);
        LocationServiceTest.deviceAt(43.85645, 18.41320);

        // Offline, the place and its client are found, for the forms that take them.
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        ProximityService proximity;
        try {
            proximity = runService(ProximityService.class);
            waitFor(() -> ProximityService.client != null, 30000);
        } finally {
            shadowOf(cm).setActiveNetworkInfo(network);
        }
        assertEquals(101, ProximityService.client.ClientID);

        // Back online, the next check (here the one the app makes when it is opened again and
        // starts its services) announces the client and looks up its debt.
        proximity.onStartCommand(new Intent(app(), ProximityService.class), 0, 2);
        waitFor(() -> events.contains("CLIENT_IN_RANGE") && ProximityService.mDebt == 1250.0, 30000);
        proximity.onDestroy();
        location.onDestroy();
        RxBus.unregister(this);
    }

    @Test
    public void walkingAwayFromThePlaceLetsItsClientGo() {
        signIn();
        Sync.sync(38, true);

        List<String> events = new CopyOnWriteArrayList<>();
        RxBus.subscribe(0, this, o -> events.add(((EventData) o).message));
        LocationService location = runService(LocationService.class);
        LocationServiceTest.deviceAt(43.85645, 18.41320);
        ProximityService proximity = runService(ProximityService.class);
        waitFor(() -> ProximityService.client != null, 30000);

        // The next fix, ten seconds later and about 1 km north: place 1011 is still the closest, but out of range.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        LocationServiceTest.deviceAt(43.86545, 18.41320);
        // the next check (here the one the app makes when it is opened again) lets the client go
        proximity.onStartCommand(new Intent(app(), ProximityService.class), 0, 2);
        waitFor(() -> events.contains("CLIENT_NOT_IN_RANGE"), 30000);
        proximity.onDestroy();
        location.onDestroy();
        RxBus.unregister(this);

        assertNull(ProximityService.client);
        assertNull(ProximityService.deliveryPlace);
    }
}
