/*
 * Starts a visit at the market and then works through the task screen from drawer 213. The active
 * list must hold only that place's task. Tapped tabs must look selected. Running the task's single
 * step through a note dialog completes the task. The list helper returns the active or the done
 * page's list, so the same call serves before and after the step. The upload must carry both the
 * log with the note and the task with status 7.
 */
package ba.optimus.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.activities.visits.VisitActivity;
import ba.optimus.data.DL_Tasks;

/** During a visit the tasks list (drawer 213) shows the place's task; running its step logs it, which completes the task; both are uploaded. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the selected tab is looked at as the window draws it
public class TasksTest extends VisitsTestBase {

    static ListView list(Fragment tasks, int page) {
        // A page of 0 selects the active list; any other value selects the done list.
        return tasks.getView().findViewById(page == 0 ? R.id.frm_active : R.id.frm_done).findViewById(R.id.list_items);
    }

    @Test
    public void runStepCompletesTask() {
        HomeActivity home = loginAndSync();
        VisitTest.standAtMarket();
        quickAction(home, 2);
        VisitActivity visit = startedActivity(home, VisitActivity.class);
        VisitTest.pick(visit.findViewById(R.id.txb_client), "Market");
        visit.findViewById(R.id.save_btn).performClick();
        // The visit screen finishes only when the save is accepted, so waiting for it confirms
        // that the visit started.
        waitFor(visit::isFinishing, 5000);

        FragmentManager fm = home.getSupportFragmentManager();
        openDrawerItem(home, 213);
        Fragment tasks = fm.findFragmentByTag("213");
        ListView active = list(tasks, 0);
        assertEquals("only the task of the visited place", 1, active.getAdapter().getCount());
        // A fresh row built from the adapter; it is clicked later, after the tabs are toggled.
        View shelf = active.getAdapter().getView(0, null, active);
        assertTrue(texts(shelf), texts(shelf).contains("Shelf check"));
        // a tapped tab stands apart from the other by the bar along its lower edge; its title reads over it
        TextView done = tasks.getView().findViewById(R.id.btn_done);
        tap(done);
        assertSelectedTab(done, done, tasks.getView().findViewById(R.id.btn_active));
        // Switches back to the active page before the row built earlier is clicked.
        tap(tasks.getView().findViewById(R.id.btn_active));
        shelf.performClick();
        waitFor(() -> fm.findFragmentByTag("tasksViewFragment") != null, 5000);
        View task = fm.findFragmentByTag("tasksViewFragment").getView();
        assertEquals("Shelf check", ((TextView) task.findViewById(R.id.task_name)).getText().toString());
        TextView objects = task.findViewById(R.id.btn_objects);
        tap(objects);
        assertSelectedTab(objects, objects, task.findViewById(R.id.btn_general));
        tap(task.findViewById(R.id.btn_general));

        ((ViewGroup) task.findViewById(R.id.ll_container)).getChildAt(0).performClick();
        Dialog note = ShadowDialog.getLatestDialog();
        ((EditText) note.findViewById(R.id.editText)).setText("Shelf half empty");
        note.findViewById(R.id.dialogButtonOK).performClick();
        // The condition is already true and the limit is 0, so nothing is waited on before the
        // task state is read.
        waitFor(() -> true, 0);
        // 802 is the same task id that the uploaded log must reference below.
        assertTrue("the only step is done, so the task is", DL_Tasks.GET_Task(802L).done);
        // The completed task now appears once on the done page.
        assertEquals(1, list(tasks, 1).getAdapter().getCount());

        // Waits for both posts, the log and the task, because both are checked below.
        upload(() -> server.received("tasks/POST_TaskLog").size() > 0 && server.received("tasks/POST_Task").size() > 0);
        // Entry 1 of the server's Tasks holds the uploaded task, and the first entry of its l0
        // array is the new log entry.
        JsonNode log = server.dataset("tasks/GET_Tasks", "Tasks").get(1).path("l0").get(0);
        assertEquals(802, log.path("c1").asLong());
        assertTrue(log.path("c6").asText(), log.path("c6").asText().contains("Shelf half empty"));
        String status = server.dataset("tasks/GET_Tasks", "Tasks").get(1).path("c4").asText();
        // Status 7 in c4 is the same completed status checked in the conclude test.
        assertTrue(status, status.contains("\"status_id\":7"));
    }
}
