package ba.optimus.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.fragments.map.OsmMapFragmentv7;

/**
 * I81: the map quick action opens the map; the clients layer, confirmed with no filter, puts a marker for
 * every client with a position (Market Centar at 43.8563, 18.4131) on the map.
 */
public class MapTest extends ReportsTestBase {

    static Marker marker(MapView map, String title) {
        for (Overlay o : map.getOverlays())
            if (o instanceof Marker && title.equals(((Marker) o).getTitle())) return (Marker) o;
        return null;
    }

    @Test
    public void clientsAreMarkedOnTheMap() {
        HomeActivity home = signIn(CODE);
        quickAction(home, 36);
        OsmMapFragmentv7 map = shown(home, "MAP");
        MapView view = map.getView().findViewById(R.id.mapView);

        click(map.getView().findViewById(R.id.client_icon));
        Dialog filter = shownDialog();
        assertNotNull("client filter", filter);
        click(filter.findViewById(R.id.btn_ok));
        waitFor(() -> marker(view, "Market Centar") != null, 10000);

        Marker market = marker(view, "Market Centar");
        assertEquals(43.8563, market.getPosition().getLatitude(), 1e-4);
        assertEquals(18.4131, market.getPosition().getLongitude(), 1e-4);
    }
}
