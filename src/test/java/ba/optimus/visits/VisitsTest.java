package ba.optimus.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;

/** The visits list (drawer 204) and one past visit with what was recorded during it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the selected tab is looked at as the window draws it
public class VisitsTest extends VisitsTestBase {

    @Test
    public void pastVisitWithItsOrder() {
        HomeActivity home = loginAndSync();
        openDrawerItem(home, 204);
        Fragment visits = home.getSupportFragmentManager().findFragmentByTag("204");
        ListView list = visits.getView().findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 5000);
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(texts(row), texts(row).contains("Kiosk Most"));
        assertEquals("10:00 - 11:00".length(), ((TextView) row.findViewById(R.id.lit_total)).getText().length());

        row.performClick();
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("visitViewFragment") != null, 5000);
        Fragment view = home.getSupportFragmentManager().findFragmentByTag("visitViewFragment");
        ListView activities = view.getView().findViewById(R.id.list);
        waitFor(() -> activities.getAdapter() != null, 5000);
        assertEquals("Kiosk Most", ((TextView) view.getView().findViewById(R.id.lit_client)).getText().toString());
        assertEquals("Kiosk Most", ((TextView) view.getView().findViewById(R.id.lit_delivery_place)).getText().toString());
        assertEquals("Shelf refilled", ((TextView) view.getView().findViewById(R.id.lit_note)).getText().toString());
        assertEquals("Presentation", ((TextView) view.getView().findViewById(R.id.lit_action_reason)).getText().toString());
        assertEquals("Order taken", ((TextView) view.getView().findViewById(R.id.lit_action_result)).getText().toString());
        // Each value beside its caption; the duration reads as a value, not as a button.
        int[][] captioned = {{R.id.btn_submit, R.string.visits_duration}, {R.id.lit_client, R.string.client}, {R.id.lit_delivery_place, R.string.visits_place},
                {R.id.lit_startedtime, R.string.visits_start_time}, {R.id.lit_endedtime, R.string.visits_end_time}, {R.id.lit_action_reason, R.string.visits_reason},
                {R.id.lit_action_result, R.string.visits_result}, {R.id.lit_note, R.string.note}};
        for (int[] c : captioned) assertCaptioned(view.getView(), view.getView().findViewById(c[0]), c[1]);
        assertFalse(view.getView().findViewById(R.id.btn_submit).isClickable());
        // a tapped tab stands apart from the other by the bar along its lower edge; its title reads over it
        TextView tab = view.getView().findViewById(R.id.btn_activities);
        tap(tab);
        assertSelectedTab(tab, tab, view.getView().findViewById(R.id.btn_details));

        // The order taken during the visit.
        assertEquals(1, activities.getAdapter().getCount());
        String order = texts(activities.getAdapter().getView(0, null, activities));
        assertTrue(order, order.contains("5101") && order.contains("Kiosk Most"));
    }
}
