/*
 * The tests drive the map tab through FakeGoogleMap. Each one opens a client or delivery place,
 * lets the main looper run so the tab gets its map and markers, drags a marker through the drag
 * listener the tab registered, and saves through the confirmation dialog. The stored row is then
 * read back with SQL. After DL_Additional.Sync the test checks the request the server received and
 * the server's own dataset.
 */
package ba.optimus.clients;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ba.optimus.R;
import ba.optimus.activities.clients.ClientActivity;
import ba.optimus.activities.deliveryplaces.DeliveryPlaceActivity;
import ba.optimus.data.DL_Additional;

/**
 * On the map tab the client's (or delivery place's) marker is dragged to where it really is
 * and saved after a confirmation; the changed row is uploaded with the other client changes
 * (Clients/MobileUpdates) and the server keeps the new position.
 */
@Config(shadows = FakeGoogleMap.class, instrumentedPackages = "com.google.android.gms.maps")
public class MapPositionTest extends ClientsTestBase {

    @Before
    public void map() {
        // Clears the pins and drag listener left by the previous test and registers the camera and
        // marker-icon factories, so this must run before the tab asks for its map.
        FakeGoogleMap.install();
    }

    @Test
    public void correctTheClientsPosition() throws Exception {
        ClientActivity client = openClient("Market Centar");
        View map = selectTab(client, "Map").getView();
        // getMapAsync only posts onMapReady to the main looper, so the markers exist only once the
        // looper is idled; pin() called earlier fails with "no marker".
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new LatLng(43.8563, 18.4131), FakeGoogleMap.pin("Market Centar").position);

        // drag needs the tab to have set a marker drag listener; it fires start, moves the pin,
        // then fires move and end.
        FakeGoogleMap.drag("Market Centar", new LatLng(43.859375, 18.421875));
        save(map);
        assertEquals("The new position is saved.", lastNotification());
        // Coordinates are stored as degrees times 10^7 in whole numbers: 43.859375 × 10,000,000 =
        // 438,593,750, and the longitude 18.421875 becomes 184,218,750.
        assertEquals("438593750", text("SELECT latitude FROM client WHERE client_id = 101"));
        // A sync of 0 marks the row as changed and not yet uploaded; after the upload the same
        // query must read 1.
        assertEquals("0", text("SELECT sync FROM client WHERE client_id = 101"));

        // The sync service's upload.
        DL_Additional.Sync();
        // last() returns the newest request to the endpoint, which is the one this Sync sent.
        JsonNode sent = last("Clients/MobileUpdates");
        assertEquals(101, sent.path("Clients").get(0).path("client_id").asLong());
        assertEquals(438593750, sent.path("Clients").get(0).path("latitude").asLong());
        assertEquals(184218750, sent.path("Clients").get(0).path("longitude").asLong());
        // c17 of the first client in the server's GET_Clients dataset must now hold the uploaded
        // latitude.
        assertEquals(438593750, server.dataset("clients/GET_Clients", "Clients").get(0).path("c17").asLong());
        assertEquals("1", text("SELECT sync FROM client WHERE client_id = 101"));
    }

    @Test
    public void correctADeliveryPlacesPosition() throws Exception {
        DeliveryPlaceActivity place = openDeliveryPlace("Market Centar", "Market Centar - Ilidza");
        View map = selectTab(place, "Map").getView();
        shadowOf(Looper.getMainLooper()).idle();

        // Both values are exact binary fractions (43 + 53/64 and 18 + 5/16), so times 10^7 they
        // give the whole numbers 438281250 and 183125000 with no rounding.
        FakeGoogleMap.drag("Market Centar - Ilidza", new LatLng(43.828125, 18.3125));
        save(map);
        assertEquals("438281250", text("SELECT latitude FROM delivery_place WHERE delivery_place_id = 1012"));

        DL_Additional.Sync();
        JsonNode sent = last("Clients/MobileUpdates");
        // A delivery place goes in the same MobileUpdates request, under DeliveryPlaces instead of
        // Clients.
        assertEquals(1012, sent.path("DeliveryPlaces").get(0).path("delivery_place_id").asLong());
        assertEquals(183125000, sent.path("DeliveryPlaces").get(0).path("longitude").asLong());
    }

    private static JsonNode last(String endpoint) {
        return server.received(endpoint).get(server.received(endpoint).size() - 1);
    }

    /** Taps save and confirms. */
    private static void save(View map) {
        // The save button must be visible after the drag; the newest dialog has to be the "Save
        // position" confirmation, and its OK button stores the position.
        View save = map.findViewById(R.id.fab_save);
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Save position", ((TextView) confirm.findViewById(R.id.title)).getText().toString());
        confirm.findViewById(R.id.btnOK).performClick();
    }
}
