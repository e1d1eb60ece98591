package ba.optimus.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;

/** A photo attached to a retail action assigned to the visit's place is saved in the action's form (option 107) and uploaded. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the selected tab is looked at as the window draws it
public class RetailActionTest extends FormsTestBase {

    @Test
    public void photoOfRetailActionSavedAndUploaded() throws Exception {
        HomeActivity home = visitStarted();
        home.findViewById(R.id.btn_retail_actions).performClick();
        row(home.findViewById(R.id.ll_retail_actions), R.id.list_retail_actions, 0).performClick();
        idle();

        View action = shown(home, "retailActionViewFragment").getView();
        // the selected tab stands apart from the others by the bar along its lower edge; its title reads over it
        TextView selected = action.findViewById(R.id.btn_general), other = action.findViewById(R.id.btn_objects);
        tap(selected);
        assertSelectedTab(selected, selected, other);
        assertShown(action, action.findViewById(R.id.tab3));
        click(action.findViewById(R.id.tab3));
        dialogClick(R.id.btn_capture_photo);
        cameraShot(home);

        JsonNode uploaded = uploadedForm(107);
        assertEquals(7001, uploaded.path("form_id").asLong());
        JsonNode photo = JSON.readTree(uploaded.path("data").asText()).path("documents").get(0);
        assertSynced(uploaded);
        assertFalse("photo uploaded" + errors(), uploadedDocuments(photo.path("uid").asText()).isEmpty());
    }
}
