/*
 * Drives the placement screen of a started visit through its UI and checks the uploaded form 48.
 * Save-and-add stores the placement and opens the log fragment. The contract and a camera photo
 * are chosen in that fragment. The uploaded photo is then found by the log entry's dt value, which
 * ties the document to that entry.
 */
package ba.optimus.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;

/** A display placed at the delivery place with its first log entry and photo is saved as a placement form (option 48) and uploaded. */
public class PlacementTest extends FormsTestBase {

    @Test
    public void placementWithLogSavedAndUploaded() throws Exception {
        HomeActivity home = visitStarted();
        quickAction(home, 14);
        Fragment form = shown(home, "PLACEMENTS");
        choose(form, R.id.competitions_spinner, "Rival Drinks");
        choose(form, R.id.placement_type_spinner, "Gondola end");
        click(form, R.id.btn_save_and_add);

        Fragment log = shown(home, "placementAddLogFragment");
        // The second contract entry is picked by position, yet the upload check below expects
        // contract_id 0 on the entry.
        chooseAt(log, R.id.sp_contract, 1);
        click(log, R.id.cmd_select_photo);
        dialogClick(R.id.cmd_camera);
        cameraShot(home);
        click(log, R.id.cmd_save);

        JsonNode uploaded = uploadedForm(48);
        assertEquals(DELIVERY_PLACE, uploaded.path("for_item_id").asLong());
        JsonNode data = JSON.readTree(uploaded.path("data").asText());
        assertEquals(1, data.path("competition_id").asLong());
        assertEquals(1, data.path("category_id").asLong());
        JsonNode entry = data.path("data").get(0);
        assertEquals(0, entry.path("contract_id").asLong());
        assertSynced(uploaded);
        assertFalse("photo uploaded" + errors(), uploadedDocuments(entry.path("dt").asText()).isEmpty());
    }
}
