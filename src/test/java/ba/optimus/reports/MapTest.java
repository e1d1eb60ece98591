/*
 * Drives the map screen opened by quick action 36 through its clients, route and hosts layer
 * icons, confirms each layer's filter dialog, and then reads the osmdroid overlays the map ends up
 * with. Each test stores its signed-in activity in a shared field, and the @After method uses that
 * field to back out of the map before the next test starts. The marker helper finds a marker by
 * scanning the overlay list for its title. Tests poll with waitFor for up to 10 seconds after
 * confirming a filter, instead of asserting right after the click.
 */
package ba.optimus.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;

import java.util.ArrayList;
import java.util.List;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.fragments.map.OsmMapFragmentv7;

/**
 * The map quick action opens the map; the clients layer, confirmed with no filter, puts a marker for
 * every client with a position (Market Centar at 43.8563, 18.4131) on the map. The route layer replays a
 * shared host's track: the server's encoded line for "Van 1" (43.8563, 18.4131 - 43.86, 18.42 - 43.87,
 * 18.43, one 90 s stop at the middle point) is drawn as a line with a stop flag and start and end flags.
 */
public class MapTest extends ReportsTestBase {
    /**
     * Stays null until a test signs in; leaveMap reads it after every test.
     */
    private HomeActivity home;

    /**
     * The user leaves the map with Back while the test's app still runs.
     */
    @After
    public void leaveMap() {
        // A test that failed before signIn leaves this null, and the Back press is then skipped.
        if (home != null) {
            home.onBackPressed();
            idle();
        }
    }

    /**
     * Returns the first Marker whose title equals the given one, or null; polylines and other
     * overlays are passed over by the instanceof check, and the title argument must not be null.
     */
    static Marker marker(MapView map, String title) {
        for (Overlay o : map.getOverlays())
            if (o instanceof Marker && title.equals(((Marker) o).getTitle())) return (Marker) o;
        return null;
    }

    @Test
    public void clientsAreMarkedOnTheMap() {
        home = signIn(CODE);
        quickAction(home, 36);
        OsmMapFragmentv7 map = shown(home, "MAP");
        MapView view = map.getView().findViewById(R.id.mapView);

        click(map.getView().findViewById(R.id.client_icon));
        Dialog filter = shownDialog();
        assertNotNull("client filter", filter);
        click(filter.findViewById(R.id.btn_ok));
        // Polls until the client's marker appears; the marker is not guaranteed to be there right
        // after OK is clicked.
        waitFor(() -> marker(view, "Market Centar") != null, 10000);

        Marker market = marker(view, "Market Centar");
        assertEquals(43.8563, market.getPosition().getLatitude(), 1e-4);
        assertEquals(18.4131, market.getPosition().getLongitude(), 1e-4);
        assertShown(map.getView(), view);
        // The map's visible bounding box must hold the marker, so the client is on screen and not
        // only in the overlay list.
        assertTrue(view.getBoundingBox().contains(market.getPosition()));
    }

    @Test
    public void hostTrackIsReplayed() {
        home = signIn(CODE);
        quickAction(home, 36);
        OsmMapFragmentv7 map = shown(home, "MAP");
        MapView view = map.getView().findViewById(R.id.mapView);

        click(map.getView().findViewById(R.id.route_icon));
        Dialog filter = shownDialog();
        assertNotNull("route filter", filter);
        ((Spinner) filter.findViewById(R.id.sp_host)).setSelection(0);
        idle();
        click(filter.findViewById(R.id.btn_ok));
        // These lists persist across polls, and the contains checks stop the same overlay from
        // being added again each time the loop rescans the whole overlay list.
        List<Polyline> lines = new ArrayList<>();
        List<Marker> flags = new ArrayList<>();
        waitFor(() -> {
            for (Overlay o : view.getOverlays()) {
                if (o instanceof Polyline && !lines.contains(o)) lines.add((Polyline) o);
                if (o instanceof Marker && !flags.contains(o)) flags.add((Marker) o);
            }
            // Stops at three markers; their order of first sighting is what the assertions rely
            // on: the stop flag at index 0, START at 1 and END at 2.
            return flags.size() == 3;
        }, 10000);

        // The first history request must name host 11.
        assertEquals(11, server.received("GPS/GET_Host_History").get(0).path("host_id").asLong());
        assertEquals(1, lines.size());
        List<GeoPoint> track = lines.get(0).getActualPoints();
        assertEquals(3, track.size());
        assertEquals(43.8563, track.get(0).getLatitude(), 1e-6);
        assertEquals(18.43, track.get(2).getLongitude(), 1e-6);
        // The stop flag sits on the track's middle point, latitude 43.86.
        assertEquals(43.86, flags.get(0).getPosition().getLatitude(), 1e-6);
        assertEquals("START", flags.get(1).getId());
        assertEquals(18.4131, flags.get(1).getPosition().getLongitude(), 1e-6);
        assertEquals("END", flags.get(2).getId());
        assertEquals(43.87, flags.get(2).getPosition().getLatitude(), 1e-6);
    }

    @Test
    public void hostsAreMarkedWhereTheyAre() {
        home = signIn(CODE);
        quickAction(home, 36);
        OsmMapFragmentv7 map = shown(home, "MAP");
        MapView view = map.getView().findViewById(R.id.mapView);

        click(map.getView().findViewById(R.id.host_icon));
        Dialog filter = shownDialog();
        assertNotNull("host filter", filter);
        click(filter.findViewById(R.id.btn_ok));
        waitFor(() -> marker(view, "Van 1") != null, 10000);

        Marker van = marker(view, "Van 1");
        assertEquals(43.86, van.getPosition().getLatitude(), 1e-6);
        assertEquals(18.42, van.getPosition().getLongitude(), 1e-6);
    }
}
