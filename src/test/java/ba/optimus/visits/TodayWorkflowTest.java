/*
 * Exercises today's route screen, opened by quick action 38, once with the synced route and once
 * after every route is deleted. The first test reads the header totals and the stop rows. It
 * starts a visit from the first stop's dialog and ends it through the current-visit entry. It then
 * waits for the totals and the first stop's visit time to update, while the second stop stays
 * unvisited. The second test deletes the by-day and the dated routes through drawer 206 and checks
 * that both totals read 0.
 */
package ba.optimus.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.activities.visits.VisitActivity;

/** Today's route (quick action 38) lists its stops; a visit started from a stop counts towards it once ended. */
public class TodayWorkflowTest extends VisitsTestBase {

    @Test
    public void visitAStopOfTodaysRoute() {
        HomeActivity home = loginAndSync();
        VisitTest.standAtMarket();
        quickAction(home, 38);
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("TODAY ROUTE") != null, 5000);
        View today = home.getSupportFragmentManager().findFragmentByTag("TODAY ROUTE").getView();
        ViewGroup stops = today.findViewById(R.id.ll_container);
        // Two stops give 4 children because each row is followed by another child, so the stops
        // sit at indexes 0 and 2.
        waitFor(() -> stops.getChildCount() == 4, 5000);
        assertEquals("Today - Ana Demo", text(today, R.id.tv_route_name));
        // Before any visit, the totals read 2 locations and 0 visits.
        assertEquals("2", text(today, R.id.tv_locations));
        assertEquals("0", text(today, R.id.tv_visits));
        assertEquals("Market Centar - Titova", text(stops.getChildAt(0), R.id.tv_id));
        assertEquals("Titova 1", text(stops.getChildAt(0), R.id.tv_client));
        assertEquals("Kiosk Most", text(stops.getChildAt(2), R.id.tv_id));

        // The first stop: visit it.
        stops.getChildAt(0).performClick();
        Dialog what = ShadowDialog.getLatestDialog();
        // Choosing visit in the stop's dialog opens the visit screen prefilled from that stop.
        what.findViewById(R.id.btn_visit).performClick();
        VisitActivity visit = startedActivity(home, VisitActivity.class);
        assertEquals("Market Centar", ((EditText) visit.findViewById(R.id.txb_client)).getText().toString());
        assertEquals("Market Centar - Titova", ((EditText) visit.findViewById(R.id.txb_deliveryplace)).getText().toString());
        visit.findViewById(R.id.save_btn).performClick();
        // The visit screen finishes once the visit has started.
        waitFor(visit::isFinishing, 5000);
        // The running visit is reopened from the home screen's current-visit entry so it can be
        // stopped.
        home.findViewById(R.id.lit_current_visit).performClick();
        VisitActivity running = startedActivity(home, VisitActivity.class);
        running.findViewById(R.id.btn_stop).performClick();
        waitFor(running::isFinishing, 5000);

        // The totals refresh asynchronously after the visit ends, so the test waits for them.
        waitFor(() -> text(today, R.id.tv_visits).equals("1"), 5000);
        assertTrue(text(stops.getChildAt(0), R.id.tv_visit_time).length() > 0);
        // One of two stops visited gives 50; startsWith lets any suffix after the number pass.
        assertTrue(text(today, R.id.tv_completion), text(today, R.id.tv_completion).startsWith("50"));
        // The second stop, which was not visited, keeps an empty visit time.
        assertEquals("", text(stops.getChildAt(2), R.id.tv_visit_time));
    }

    /** With no route for today (both deleted), the totals still read 0 visits of 0 locations. */
    @Test
    public void noRouteForToday() {
        HomeActivity home = loginAndSync();
        FragmentManager fm = home.getSupportFragmentManager();
        openDrawerItem(home, 206);
        View routes = fm.findFragmentByTag("206").getView();
        // The by-day and the by-date lists each start with exactly one route.
        for (int id : new int[] {R.id.lst_routes, R.id.lst_routes2}) { // Monday's route, today's route
            ListView list = routes.findViewById(id);
            waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 5000);
            list.getAdapter().getView(0, null, list).performClick();
            waitFor(() -> fm.findFragmentByTag("routeViewFragment") != null, 5000);
            fm.findFragmentByTag("routeViewFragment").getView().findViewById(R.id.lit_delete).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.bt_accept).performClick();
            waitFor(() -> list.getAdapter().getCount() == 0, 5000);
            // Pops the view screen only if it is still on top, so the next lookup finds the list
            // again.
            if (fm.findFragmentByTag("routeViewFragment") != null) fm.popBackStackImmediate();
        }

        quickAction(home, 38);
        waitFor(() -> fm.findFragmentByTag("TODAY ROUTE") != null, 5000);
        View today = fm.findFragmentByTag("TODAY ROUTE").getView();
        // Waits until the screen shows 0 locations, because the totals are filled asynchronously.
        waitFor(() -> text(today, R.id.tv_locations).equals("0"), 5000);
        assertEquals("0", text(today, R.id.tv_visits));
    }
}
