/*
 * Checks two ways the route editor refuses to save and shows that deleting the Monday route
 * reaches the server with c1 set to 0. Each test opens drawer item 206, taps the add button and
 * reads the outcome from lastNotice. The first test then pops back to the list, deletes its only
 * by-day route and uploads. The second test refuses a dated route for today, sets the date view's
 * tag to tomorrow, and saves. Both tests depend on the synced data already holding a Monday route
 * and one for today.
 */
package ba.optimus.visits;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;

/** The route rules: no route without stops, none for a day that has one; deleting a route (uploaded as inactive). */
public class RouteRulesTest extends VisitsTestBase {

    @Test
    public void refusedRoutesAndDelete() {
        HomeActivity home = loginAndSync();
        FragmentManager fm = home.getSupportFragmentManager();
        openDrawerItem(home, 206);
        // The fragment opened from drawer item 206 is found under the tag "206".
        Fragment routes = fm.findFragmentByTag("206");
        routes.getView().findViewById(R.id.fab_add_route).performClick();
        waitFor(() -> fm.findFragmentByTag("routeAddFragment") != null, 5000);
        View add = fm.findFragmentByTag("routeAddFragment").getView();

        // Tapping OK before any stop is added must give the no-stops notice.
        add.findViewById(R.id.btn_ok).performClick();
        assertEquals(home.getString(R.string.route_has_no_stops), lastNotice());

        // A Monday route (the first day offered) with one stop: Monday already has a route.
        Spinner objects = add.findViewById(R.id.sp_objects);
        // Index 1 skips position 0 of the spinner. Picking a place adds a stop, and the container
        // then holds 2 children: the stop row and its separator, as RoutesTest.stop counts them.
        objects.setSelection(1);
        waitFor(() -> ((ViewGroup) add.findViewById(R.id.ll_container)).getChildCount() == 2, 5000);
        add.findViewById(R.id.btn_ok).performClick();
        assertEquals(home.getString(R.string.route_not_saved), lastNotice());

        // Deleting the Monday route.
        fm.popBackStackImmediate();
        ListView byDay = routes.getView().findViewById(R.id.lst_routes);
        // Only the Monday route is listed by day, which is why row 0 is the one opened and
        // deleted.
        waitFor(() -> byDay.getAdapter() != null && byDay.getAdapter().getCount() == 1, 5000);
        byDay.getAdapter().getView(0, null, byDay).performClick();
        waitFor(() -> fm.findFragmentByTag("routeViewFragment") != null, 5000);
        fm.findFragmentByTag("routeViewFragment").getView().findViewById(R.id.lit_delete).performClick();
        Dialog sure = ShadowDialog.getLatestDialog();
        sure.findViewById(R.id.bt_accept).performClick();
        // The by-day list empties once the deletion is confirmed.
        waitFor(() -> byDay.getAdapter().getCount() == 0, 5000);

        upload(() -> server.received("routes/POST_Route").size() > 0);
        JsonNode monday = null;
        // Keeps the server route whose c3 is 302; if several match, the last one wins.
        for (JsonNode r : server.dataset("routes/GET_Routes", "Routes")) if (r.path("c3").asLong() == 302) monday = r;
        assertEquals(0, monday.path("c1").asInt());
    }

    /** A dated route refused for today (it has one) is saved once the user moves it to tomorrow and taps OK again. */
    @Test
    public void refusedRouteSavedForAnotherDate() {
        HomeActivity home = loginAndSync();
        FragmentManager fm = home.getSupportFragmentManager();
        openDrawerItem(home, 206);
        fm.findFragmentByTag("206").getView().findViewById(R.id.fab_add_route).performClick();
        waitFor(() -> fm.findFragmentByTag("routeAddFragment") != null, 5000);
        View add = fm.findFragmentByTag("routeAddFragment").getView();
        ((Spinner) add.findViewById(R.id.sp_route_type)).setSelection(1); // by date, today
        // The condition is already true and the limit is 0, so nothing is waited on after the type
        // changes.
        waitFor(() -> true, 0);
        ((Spinner) add.findViewById(R.id.sp_objects)).setSelection(1);
        waitFor(() -> ((ViewGroup) add.findViewById(R.id.ll_container)).getChildCount() == 2, 5000);
        add.findViewById(R.id.btn_ok).performClick();
        assertEquals(home.getString(R.string.route_not_saved), lastNotice());

        // The editor takes its date from the view's tag, so setting the tag to tomorrow at
        // midnight is enough for the second OK to save.
        add.findViewById(R.id.lit_date).setTag(RoutesTest.tomorrow());
        add.findViewById(R.id.btn_ok).performClick();
        assertEquals(home.getString(R.string.route_saved), lastNotice());
    }
}
