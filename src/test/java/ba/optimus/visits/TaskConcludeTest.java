/*
 * Follows a task from the notification raised during sync to its manual conclusion and upload.
 * After loginAndSync, the notification with tag "MESSAGE" and id 61 is read from the shadow
 * NotificationManager. Its content intent starts a BlankActivity that shows the TASKS fragment.
 * The memo task is found among the two active rows, opened, concluded through a confirm dialog,
 * and then uploaded.
 */
package ba.optimus.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import ba.optimus.R;
import ba.optimus.activities.BlankActivity;

/**
 * The synchronization that brings new tasks raises a notification; it lists every task (no visit is running),
 * and a task without steps, opened over that list, is concluded by hand and uploaded.
 */
public class TaskConcludeTest extends VisitsTestBase {

    @Test
    public void concludeTaskFromNotification() {
        loginAndSync();
        // getNotification(tag, id) returns null when no such notification was posted, so a sync
        // that raised none makes the next line fail.
        Notification note = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("MESSAGE", 61);
        // getSavedIntent gives the Intent wrapped by the PendingIntent, so building the activity
        // with it matches tapping the notification.
        BlankActivity blank = Robolectric.buildActivity(BlankActivity.class, shadowOf(note.contentIntent).getSavedIntent()).setup().get();
        waitFor(() -> blank.getSupportFragmentManager().findFragmentByTag("TASKS") != null, 5000);
        Fragment tasks = blank.getSupportFragmentManager().findFragmentByTag("TASKS");
        ListView active = TasksTest.list(tasks, 0);
        assertEquals(2, active.getAdapter().getCount());
        View memo = null;
        // Finds the row by its text and keeps the last match, so the memo's position among the two
        // rows does not matter.
        for (int i = 0; i < 2; i++)
            if (texts(active.getAdapter().getView(i, null, active)).contains("Read the price memo")) memo = active.getAdapter().getView(i, null, active);
        memo.performClick();

        waitFor(() -> blank.getSupportFragmentManager().findFragmentByTag("tasksViewFragment") != null, 5000);
        Fragment opened = blank.getSupportFragmentManager().findFragmentByTag("tasksViewFragment");
        View task = opened.getView();
        assertEquals("Read the price memo", ((android.widget.TextView) task.findViewById(R.id.task_name)).getText().toString());
        // The conclude button must be visible for this task without steps before it is tapped.
        assertEquals(View.VISIBLE, task.findViewById(R.id.btn_conclude).getVisibility());
        task.findViewById(R.id.btn_conclude).performClick();
        Dialog sure = ShadowDialog.getLatestDialog();
        sure.findViewById(R.id.btn_yes).performClick();
        // Once isAdded is false, the view fragment has been removed after the confirmation.
        waitFor(() -> !opened.isAdded(), 5000);

        upload(() -> server.received("tasks/POST_Task").size() > 0);
        String data = server.dataset("tasks/GET_Tasks", "Tasks").get(0).path("c4").asText();
        // The uploaded task's c4 JSON text must carry status_id 7.
        assertTrue(data, data.contains("\"status_id\":7"));
    }
}
