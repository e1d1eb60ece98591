package ba.optimus.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ba.optimus.helpers.EventData;
import ba.optimus.helpers.RxBus;
import ba.optimus.models.Sync;
import ba.optimus.services.LocationService;
import ba.optimus.services.ProximityService;

/**
 * A10: near a delivery place the proximity service finds it, announces its client and looks up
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
}
