package ba.optimus.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;

/**
 * A placement's state with a photo before and one after is saved as a form (option 65); form and photos are uploaded;
 * the placement states list shows it.
 */
public class PlacementStateTest extends FormsTestBase {

    @Test
    public void stateWithBeforeAndAfterPhotosSavedAndUploaded() throws Exception {
        HomeActivity home = visitStarted();
        quickAction(home, 17);
        Fragment form = shown(home, "PLACEMENT STATE");

        click(form, R.id.btn_toolbar_menu_1);
        assertEquals(app().getString(R.string.placement_before_images_require), notification());
        assertEquals("refused without photos", 0, formsSaved(65));

        click(form, R.id.btn_before);
        dialogClick(R.id.btn_camera);
        cameraShot(home);
        click(form, R.id.btn_after);
        dialogClick(R.id.btn_camera);
        cameraShot(home);
        click(form, R.id.btn_toolbar_menu_1);

        JsonNode uploaded = uploadedForm(65);
        assertEquals(18, uploaded.path("for_option_id").asInt());
        assertEquals(DELIVERY_PLACE, uploaded.path("for_item_id").asLong());
        JsonNode data = JSON.readTree(uploaded.path("data").asText());
        assertEquals(1, data.path("documents_before").size());
        assertEquals(1, data.path("documents_after").size());
        assertSynced(uploaded);
        assertFalse("before photo uploaded" + errors(), uploadedDocuments(data.path("documents_before").get(0).asText()).isEmpty());
        assertFalse("after photo uploaded", uploadedDocuments(data.path("documents_after").get(0).asText()).isEmpty());

        // The placement states list shows the state; a pull on it reloads it and its spinner stops.
        Fragment states = openScreen(home, 226);
        ListView list = states.getView().findViewById(R.id.list);
        waitFor(() -> list.getChildCount() == 1, 5000);
        assertShown(states.getView(), list.getChildAt(0));
        assertPullReloads(list);
    }
}
