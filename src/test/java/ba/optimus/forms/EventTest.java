package ba.optimus.forms;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.data.DL_Sync;

/** An event planned at a location is saved as an event form (option 32) and uploaded; without a location it is refused. */
public class EventTest extends FormsTestBase {

    @Test
    public void eventSavedAndUploaded() throws Exception {
        HomeActivity home = visitStarted();
        DL_Sync.Load_Locations(true, false);
        quickAction(home, 32);
        Fragment event = shown(home, "EVENT ADD");
        type(event, R.id.txb_name, "Summer tasting");

        click(event, R.id.btn_save);
        assertEquals(app().getString(R.string.no_location_selected), notification());
        assertEquals("refused without a location", 0, formsSaved(32));

        choose(event, R.id.sp_locations, "CITY HALL");
        click(event, R.id.btn_save);

        JsonNode uploaded = uploadedForm(32);
        JsonNode data = JSON.readTree(uploaded.path("data").asText());
        assertEquals("Summer tasting", data.path("name").asText());
        assertEquals(3001, data.path("object_id").asLong());
        assertSynced(uploaded);
    }
}
