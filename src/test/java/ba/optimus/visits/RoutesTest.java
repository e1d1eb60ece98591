package ba.optimus.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.clients.FakeGoogleMap;

import java.util.Calendar;

/** Plan a route from the server's proposal, optimise it, save it (uploaded) and view it (drawer 206), also on the map. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the selected tab is looked at as the window draws it
public class RoutesTest extends VisitsTestBase {

    static long tomorrow() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** The i-th stop row of the add screen (each row is followed by a separator). */
    static View stop(ViewGroup stops, int i) {
        return stops.getChildAt(2 * i);
    }

    @Test
    public void planOptimiseSaveAndView() {
        HomeActivity home = loginAndSync();
        FragmentManager fm = home.getSupportFragmentManager();
        openDrawerItem(home, 206);
        Fragment routes = fm.findFragmentByTag("206");
        ListView byDay = routes.getView().findViewById(R.id.lst_routes);
        ListView byDate = routes.getView().findViewById(R.id.lst_routes2);
        waitFor(() -> byDate.getAdapter() != null, 5000);
        assertEquals(1, byDay.getAdapter().getCount());
        assertEquals(1, byDate.getAdapter().getCount());
        // the selected tab stands apart from the other by the bar along its lower edge; its title reads over it
        TextView selected = routes.getView().findViewById(R.id.lit_working_date), other = routes.getView().findViewById(R.id.lit_working_day);
        tap(selected);
        assertSelectedTab(selected, selected, other);

        routes.getView().findViewById(R.id.fab_add_route).performClick();
        waitFor(() -> fm.findFragmentByTag("routeAddFragment") != null, 5000);
        View add = fm.findFragmentByTag("routeAddFragment").getView();
        ViewGroup stops = add.findViewById(R.id.ll_container);

        // The server's planned stops, both picked.
        add.findViewById(R.id.btn_filter).performClick();
        waitFor(() -> stops.getChildCount() == 4, 5000);
        for (int i = 0; i < 2; i++) {
            assertTrue(!((CheckBox) stop(stops, i).findViewById(R.id.cb_check)).isChecked());
            stop(stops, i).performClick();
        }
        assertEquals("Market Centar - Titova", ((TextView) stop(stops, 0).findViewById(R.id.lit_text)).getText().toString());

        // Optimised: the server puts the kiosk first.
        add.findViewById(R.id.btn_filter_2).performClick();
        Dialog optimise = ShadowDialog.getLatestDialog();
        optimise.findViewById(R.id.dialogButtonOK).performClick();
        waitFor(() -> server.received("routes/GET_Route_Optimized").size() == 1
                && ((TextView) stop(stops, 0).findViewById(R.id.lit_text)).getText().toString().equals("Kiosk Most"), 5000);
        assertTrue(server.received("routes/GET_Route_Optimized").get(0).path("item").asText().contains("Market Centar - Titova"));

        add.findViewById(R.id.lit_date).setTag(tomorrow());
        add.findViewById(R.id.btn_ok).performClick();
        assertEquals(home.getString(R.string.route_saved), lastNotice());

        upload(() -> server.dataset("routes/GET_Routes", "Routes").size() == 3);
        JsonNode uploaded = server.dataset("routes/GET_Routes", "Routes").get(2);
        long id = uploaded.path("c3").asLong();
        assertTrue(id > 0);
        assertTrue(uploaded.path("c5").asText(), uploaded.path("c5").asText().indexOf("Kiosk Most") < uploaded.path("c5").asText().indexOf("Market Centar"));

        // Uploaded, it has its server id and is listed; viewed, its stops are in the optimised order.
        openDrawerItem(home, 206);
        ListView dates = fm.findFragmentByTag("206").getView().findViewById(R.id.lst_routes2);
        waitFor(() -> dates.getAdapter() != null && dates.getAdapter().getCount() == 2, 5000);
        View row = null;
        for (int i = 0; i < 2; i++)
            if (texts(dates.getAdapter().getView(i, null, dates)).contains(Long.toString(id)))
                row = dates.getAdapter().getView(i, null, dates);
        row.performClick();
        waitFor(() -> fm.findFragmentByTag("routeViewFragment") != null, 5000);
        ViewGroup viewStops = fm.findFragmentByTag("routeViewFragment").getView().findViewById(R.id.ll_container);
        assertEquals(4, viewStops.getChildCount());
        assertEquals("Kiosk Most", ((TextView) viewStops.getChildAt(0).findViewById(R.id.lit_name)).getText().toString());
    }

    /** Today's route (301) on the map: a numbered marker per stop, at the stop's position (stored as degrees times 10^7). */
    @Test
    @Config(shadows = FakeGoogleMap.class, instrumentedPackages = "com.google.android.gms.maps")
    public void routeOnMap() {
        FakeGoogleMap.install();
        HomeActivity home = loginAndSync();
        FragmentManager fm = home.getSupportFragmentManager();
        openDrawerItem(home, 206);
        ListView byDate = fm.findFragmentByTag("206").getView().findViewById(R.id.lst_routes2);
        waitFor(() -> byDate.getAdapter() != null && byDate.getAdapter().getCount() > 0, 5000);
        for (int i = 0; i < byDate.getAdapter().getCount(); i++)
            if (texts(byDate.getAdapter().getView(i, null, byDate)).contains("301")) byDate.getAdapter().getView(i, null, byDate).performClick();
        waitFor(() -> fm.findFragmentByTag("routeViewFragment") != null, 5000);
        fm.findFragmentByTag("routeViewFragment").getView().findViewById(R.id.lit_view_on_map).performClick();
        waitFor(() -> FakeGoogleMap.pins.size() == 2, 5000);
        assertEquals(new LatLng(43.8563, 18.4131), FakeGoogleMap.pin("Market Centar - Titova").position);
        assertEquals(new LatLng(43.3373, 17.815), FakeGoogleMap.pin("Kiosk Most").position);
    }

    /** Two new routes saved before either is uploaded (both still with route id 0) are both listed under "all"; deleted, they are gone. */
    @Test
    public void twoNewRoutesBeforeUploadBothKept() {
        HomeActivity home = loginAndSync();
        FragmentManager fm = home.getSupportFragmentManager();
        openDrawerItem(home, 206);
        Fragment routes = fm.findFragmentByTag("206");
        for (int day = 1; day <= 2; day++) { // Tuesday, then Wednesday
            routes.getView().findViewById(R.id.fab_add_route).performClick();
            waitFor(() -> fm.findFragmentByTag("routeAddFragment") != null, 5000);
            View add = fm.findFragmentByTag("routeAddFragment").getView();
            ((Spinner) add.findViewById(R.id.sp_day)).setSelection(day);
            waitFor(() -> true, 0); // the day reloads the places offered
            ((Spinner) add.findViewById(R.id.sp_objects)).setSelection(1);
            waitFor(() -> ((ViewGroup) add.findViewById(R.id.ll_container)).getChildCount() == 2, 5000);
            add.findViewById(R.id.btn_ok).performClick();
            assertEquals(home.getString(R.string.route_saved), lastNotice());
            waitFor(() -> fm.findFragmentByTag("routeAddFragment") == null, 5000);
        }
        ListView byDay = routes.getView().findViewById(R.id.lst_routes);
        Object before = byDay.getAdapter();
        routes.getView().findViewById(R.id.lit_filter).performClick(); // all routes, also those not uploaded yet
        waitFor(() -> byDay.getAdapter() != before, 5000);
        assertEquals("Monday's route and both new ones", 3, byDay.getAdapter().getCount());

        // Deleted before upload, a new route is simply gone.
        for (int left = 2; left >= 1; left--) {
            for (int i = 0; i < byDay.getAdapter().getCount(); i++)
                if (!texts(byDay.getAdapter().getView(i, null, byDay)).contains("302")) { byDay.getAdapter().getView(i, null, byDay).performClick(); break; }
            waitFor(() -> fm.findFragmentByTag("routeViewFragment") != null, 5000);
            fm.findFragmentByTag("routeViewFragment").getView().findViewById(R.id.lit_delete).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.bt_accept).performClick();
            int count = left;
            waitFor(() -> byDay.getAdapter().getCount() == count, 5000);
            if (fm.findFragmentByTag("routeViewFragment") != null) fm.popBackStackImmediate(); // back to the list
        }
    }
}
