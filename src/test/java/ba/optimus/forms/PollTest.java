package ba.optimus.forms;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.data.DL_Polls;
import ba.optimus.data.DL_Sync;

/** A poll assigned to the visit's place is answered, its answers stored and uploaded (poll/POST_Polls). */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the selected tab is looked at as the window draws it
public class PollTest extends FormsTestBase {

    @Test
    public void pollAnsweredAndUploaded() throws Exception {
        HomeActivity home = visitStarted();
        DL_Sync.Load_Polls(true, false);
        quickAction(home, 11);
        assertPullReloads(shown(home, "pollsFragment").getView().findViewById(R.id.listContent));
        row(shown(home, "pollsFragment"), R.id.listContent, 0).performClick();
        idle();
        assertPullReloads(shown(home, "pollsLogFragment").getView().findViewById(R.id.listContent));
        click(shown(home, "pollsLogFragment"), R.id.fab_button);

        Fragment poll = shown(home, "pollEditFragment");
        waitFor(() -> ((ViewGroup) poll.getView().findViewById(R.id.questions_wrapper)).getChildCount() > 0, 10000);
        // the selected tab stands apart from the other by the bar along its lower edge; its title reads over it
        TextView selected = poll.getView().findViewById(R.id.btn_poll), other = poll.getView().findViewById(R.id.btn_photos);
        tap(selected);
        assertSelectedTab(selected, selected, other);
        answer(poll, "Yes");
        click(poll, R.id.btn_save_poll);

        DL_Polls.Sync();
        List<JsonNode> posts = server.received("poll/POST_Polls");
        assertEquals("answers uploaded" + errors(), 1, posts.size());
        JsonNode answer = JSON.readTree(posts.get(0).path("items").asText()).get(0);
        assertEquals(501, answer.path("poll_id").asLong());
        assertEquals(601, answer.path("question_id").asLong());
        assertEquals(701, answer.path("answer_id").asLong());
        assertEquals(DELIVERY_PLACE, answer.path("object_id").asLong());
        assertEquals(1, number("SELECT COUNT(*) FROM poll_answer_log WHERE sync = 1 AND poll_id = 501"));
    }

    /** Taps the answer with that text. */
    private static void answer(Fragment poll, String text) {
        ArrayList<View> found = new ArrayList<>();
        poll.getView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }
}
