package ba.optimus.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;

/** E43: outside a visit every task is listed; a task without steps is concluded by hand and uploaded. */
public class TaskConcludeTest extends VisitsTestBase {

    @Test
    public void concludeTaskWithoutSteps() {
        HomeActivity home = loginAndSync();
        FragmentManager fm = home.getSupportFragmentManager();
        drawer(home, 213);
        Fragment tasks = fm.findFragmentByTag("213");
        ListView active = TasksTest.list(tasks, 0);
        assertEquals(2, active.getAdapter().getCount());
        View memo = null;
        for (int i = 0; i < 2; i++)
            if (texts(active.getAdapter().getView(i, null, active)).contains("Read the price memo")) memo = active.getAdapter().getView(i, null, active);
        memo.performClick();
        waitFor(() -> fm.findFragmentByTag("tasksViewFragment") != null, 5000);
        Fragment view = fm.findFragmentByTag("tasksViewFragment");
        View task = view.getView();
        assertEquals(View.VISIBLE, task.findViewById(R.id.btn_conclude).getVisibility());

        task.findViewById(R.id.btn_conclude).performClick();
        Dialog sure = ShadowDialog.getLatestDialog();
        sure.findViewById(R.id.btn_yes).performClick();
        waitFor(() -> !view.isAdded(), 5000);
        assertEquals(1, TasksTest.list(tasks, 0).getAdapter().getCount());
        assertEquals(1, TasksTest.list(tasks, 1).getAdapter().getCount());

        upload(() -> server.received("tasks/POST_Task").size() > 0);
        String data = server.dataset("tasks/GET_Tasks", "Tasks").get(0).path("c4").asText();
        assertTrue(data, data.contains("\"status_id\":7"));
    }
}
