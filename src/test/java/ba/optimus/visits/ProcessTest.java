/*
 * Drives a three-step guided process from the home screen and checks both the app's own state and
 * what reaches the fake server. The test opens the process list and starts its single entry. It
 * then taps each row of the running process in turn: the first opens the visit editor, the second
 * a note dialog, and the third the running visit, whose stop button ends it. After each step it
 * reads the process log held by optimus. At the end it checks the stored visit and the uploaded
 * form.
 */
package ba.optimus.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.data.DL_Visits;
import ba.optimus.helpers.optimus;

/** A guided process (quick action 35) run step by step: start a visit, write a note, end the visit. */
public class ProcessTest extends VisitsTestBase {

    /**
     * Looks the running-process fragment up again on every call rather than holding a view, and
     * counts i from 0 in container order, so step(fm, 2) is the third row.
     */
    static View step(FragmentManager fm, int i) {
        ViewGroup steps = fm.findFragmentByTag("processRunningFragment").getView().findViewById(R.id.ll_container);
        return steps.getChildAt(i);
    }

    @Test
    public void runStoreVisitProcess() {
        HomeActivity home = loginAndSync();
        VisitTest.standAtMarket();
        FragmentManager fm = home.getSupportFragmentManager();

        quickAction(home, 35);
        Fragment processes = fm.findFragmentByTag("PROCESSES");
        ListView list = processes.getView().findViewById(R.id.list);
        // The adapter is filled asynchronously; requiring a count of exactly 1 also proves that
        // only one process is offered before row 0 is used.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 5000);
        assertPullReloads(list);
        // getView(0, null, list) builds a fresh row from the adapter instead of looking for an
        // on-screen child, and performClick runs that row's click listener.
        list.getAdapter().getView(0, null, list).performClick();
        waitFor(() -> fm.findFragmentByTag("processRunningFragment") != null, 5000);
        // Three rows in ll_container match the three steps driven below: visit, note, end.
        assertEquals(3, ((ViewGroup) fm.findFragmentByTag("processRunningFragment").getView().findViewById(R.id.ll_container)).getChildCount());

        // Step 1: the visit.
        step(fm, 0).performClick();
        waitFor(() -> fm.findFragmentByTag("visitEditFragment") != null, 5000);
        assertNotNull(optimus.getProcess());
        View edit = fm.findFragmentByTag("visitEditFragment").getView();
        VisitTest.pick(edit.findViewById(R.id.txb_client), "Market");
        edit.findViewById(R.id.save_btn).performClick();
        waitFor(() -> fm.findFragmentByTag("visitEditFragment") == null, 5000);
        assertTrue(optimus.getVisit().startDT > 0);
        // Saving the visit marks entry 0 of the log's "steps" array, the same index as step(fm,
        // 0), with status 1.
        assertEquals(1, optimus.getProcess().log.get("steps").get(0).get("status").asInt());

        // Step 2: a note.
        step(fm, 1).performClick();
        // getLatestDialog returns the most recently shown dialog, so it must be the note dialog
        // opened by the click just above.
        Dialog note = ShadowDialog.getLatestDialog();
        ((EditText) note.findViewById(R.id.note_input)).setText("Two facings missing");
        note.findViewById(R.id.dialogButtonOK).performClick();
        // The condition is already true and the limit is 0, so nothing is waited on before the
        // note is checked.
        waitFor(() -> true, 0);
        // The note lands at index 1 of the log, matching the second row.
        assertEquals("Two facings missing", optimus.getProcess().log.get("steps").get(1).get("note").asText());

        // Step 3: ending the visit completes the process, which is stored as a form (option 46).
        step(fm, 2).performClick();
        waitFor(() -> fm.findFragmentByTag("visitRunningFragment") != null, 5000);
        fm.findFragmentByTag("visitRunningFragment").getView().findViewById(R.id.btn_stop).performClick();
        waitFor(() -> optimus.getProcess() == null, 5000);
        assertNull(optimus.getVisit());
        // Exactly one visit row shows that the ended visit was kept locally.
        Cursor visits = DL_Visits.GET("", 0L, 1011L, 0L);
        assertEquals(1, visits.getCount());
        visits.close();

        upload(() -> server.dataset("forms/GET_Forms", "Forms").size() > 0);
        JsonNode form = server.dataset("forms/GET_Forms", "Forms").get(0);
        assertEquals(46, form.path("c6").asInt());
        // The first argument prints the real c3 text if the check fails.
        assertTrue(form.path("c3").asText(), form.path("c3").asText().contains("Two facings missing"));
    }
}
