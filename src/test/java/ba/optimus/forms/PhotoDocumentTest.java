package ba.optimus.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.data.DL_Documents;
import ba.optimus.data.DL_Sync;
import ba.optimus.helpers.MultiSelectionSpinner;

/** A photo taken during the visit and tagged is stored as a document and uploaded with its tag and image, after the visit. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoDocumentTest extends FormsTestBase {

    @Test
    public void taggedPhotoSavedAndUploaded() throws Exception {
        HomeActivity home = visitStarted();
        DL_Sync.Load_Tags(false, false);
        quickAction(home, 3);
        click(shown(home, "IMAGES"), R.id.fab_add);
        dialogClick(R.id.picture_from_camera);
        cameraShot(home);

        Dialog tagging = ShadowDialog.getLatestDialog();
        ((MultiSelectionSpinner) tagging.findViewById(R.id.tags)).setSelection(new int[]{0});
        tagging.findViewById(R.id.dialogButtonAdd).performClick();
        idle();

        // The sync service's run during the visit leaves the photo for the visit's server id.
        DL_Documents.Sync();
        assertTrue(server.received("documents/POST_Document").isEmpty());
        visitEndedAndUploaded();
        List<JsonNode> posts = server.received("documents/POST_Document");
        assertEquals("photo uploaded" + errors(), 1, posts.size());
        JsonNode document = JSON.readTree(posts.get(0).path("item").asText());
        assertEquals(9, document.path("option_id").asInt());
        assertEquals(41, JSON.readTree(document.path("data").asText()).path("tags").get(0).path("tag_id").asLong());
        assertNotNull(posts.get(0).path("image").asText(null));
        assertEquals(1, number("SELECT COUNT(*) FROM document WHERE sync = 1 AND document_id > 0"));

        // It went up with the visit's server id and is listed under the visit's client.
        assertEquals(number("SELECT visit_id FROM visit"), document.path("item_id").asLong());
        try (Cursor listed = DL_Documents.GET_IMAGES("", 101, 0)) {
            assertEquals(1, listed.getCount());
        }

        // The photo list shows it beside its picture, with its date and place each whole on a line.
        quickAction(home, 3);
        Fragment list = shown(home, "IMAGES");
        GridView grid = list.getView().findViewById(R.id.grid);
        waitFor(() -> grid.getChildCount() > 0, 10000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView place = grid.getChildAt(0).findViewById(R.id.lit_sub_text);
        waitFor(() -> place.length() > 0, 10000);
        assertEquals("Market Centar - Titova", place.getText().toString());
        assertShown(list.getView(), grid.getChildAt(0).findViewById(R.id.lit_img));
        for (TextView shown : new TextView[]{grid.getChildAt(0).findViewById(R.id.lit_sup_text), place}) {
            assertShown(list.getView(), shown);
            assertEquals("lines of " + shown.getText(), 1, shown.getLineCount());
        }
    }
}
