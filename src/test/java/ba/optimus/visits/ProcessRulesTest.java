/*
 * Saves a visit at a client through quick action 2, then tries to start the one process listed
 * under quick action 35. The tap must be refused with the client-visited notice, and neither a
 * process fragment nor a process record may appear.
 */
package ba.optimus.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.ListView;

import androidx.fragment.app.FragmentManager;

import org.junit.Test;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.activities.visits.VisitActivity;
import ba.optimus.helpers.optimus;

/** The process rule: no process starts while a visit is running. */
public class ProcessRulesTest extends VisitsTestBase {

    @Test
    public void noProcessDuringVisit() {
        HomeActivity home = loginAndSync();
        VisitTest.standAtMarket();
        quickAction(home, 2);
        VisitActivity visit = startedActivity(home, VisitActivity.class);
        VisitTest.pick(visit.findViewById(R.id.txb_client), "Market");
        visit.findViewById(R.id.save_btn).performClick();
        // The visit is saved and its screen closes while the visit stays running.
        waitFor(visit::isFinishing, 5000);

        FragmentManager fm = home.getSupportFragmentManager();
        quickAction(home, 35);
        // The process list lives in a fragment tagged PROCESSES on the home screen.
        ListView list = fm.findFragmentByTag("PROCESSES").getView().findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 5000);
        // The tap on the only process must show a notice instead of starting it.
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals(home.getString(R.string.msg_error_client_visited), lastNotice());
        assertNull(fm.findFragmentByTag("processRunningFragment"));
        assertNull(optimus.getProcess());
    }
}
