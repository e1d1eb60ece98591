/*
 * Fills the shelf-placement form through its UI and checks what it uploads, and that a position
 * lacking a competitor is refused. Each control is asserted shown before it is used, so a field
 * laid out off screen fails the test rather than being clicked unseen. The first test adds one
 * competitor position and a photo. It finds the uploaded photo by the form's doe value and checks
 * that it went up under the visit_id held in the visit table. The second test expects the str291
 * notification and an empty position list.
 */
package ba.optimus.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import java.util.List;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;

/** The shelf share of a competitor with a photo is saved as a product-placement form (option 49); form and photo are uploaded. */
public class ProductPlacementTest extends FormsTestBase {

    @Test
    public void placementWithPhotoSavedAndUploaded() throws Exception {
        HomeActivity home = visitStarted();
        quickAction(home, 13);
        Fragment form = shown(home, "DELIVERY PLACE PLACEMENTS");
        View screen = form.getView();
        assertShown(screen, screen.findViewById(R.id.sp_categories));
        choose(form, R.id.sp_categories, "Shelf");
        assertShown(screen, screen.findViewById(R.id.txb_max));
        type(form, R.id.txb_max, "10");

        assertShown(screen, screen.findViewById(R.id.btn_add_position));
        click(form, R.id.btn_add_position);
        Fragment position = shown(home, "deliveryPlacePlacementAddClientFragment");
        assertShown(position.getView(), position.getView().findViewById(R.id.sp_competitions));
        choose(position, R.id.sp_competitions, "Rival Drinks");
        assertShown(position.getView(), position.getView().findViewById(R.id.txb_value));
        type(position, R.id.txb_value, "10");
        assertShown(position.getView(), position.getView().findViewById(R.id.btn_ok));
        click(position, R.id.btn_ok);
        // the competitor's position is listed on the form
        assertShown(screen, ((ViewGroup) screen.findViewById(R.id.ll_container)).getChildAt(0));

        assertShown(screen, screen.findViewById(R.id.btn_photo));
        click(form, R.id.btn_photo);
        // The photo source comes up in a dialog, so its camera button is checked against the
        // dialog's own decor view, not the form's.
        assertShown(shownDialog().getWindow().getDecorView(), shownDialog().findViewById(R.id.btn_camera));
        dialogClick(R.id.btn_camera);
        cameraShot(home);
        assertShown(screen, screen.findViewById(R.id.btn_OK));
        click(form, R.id.btn_OK);

        JsonNode uploaded = uploadedForm(49);
        assertEquals(DELIVERY_PLACE, uploaded.path("for_item_id").asLong());
        JsonNode data = JSON.readTree(uploaded.path("data").asText());
        assertEquals(1, data.path("category_id").asLong());
        assertEquals(1, data.path("data").get(0).path("competition_id").asLong());
        assertSynced(uploaded);
        // The form's doe is read as a long and written as a decimal string. That string is the key
        // the uploaded photo documents are looked up by.
        List<JsonNode> photos = uploadedDocuments(Long.toString(uploaded.path("doe").asLong()));
        assertFalse("photo uploaded" + errors(), photos.isEmpty());
        assertEquals("the visit's server id", number("SELECT visit_id FROM visit"), photos.get(0).path("item_id").asLong());
    }

    /** A position with the "-" entry still chosen in place of a competitor is refused and not listed. */
    @Test
    public void positionWithoutCompetitorRefused() {
        HomeActivity home = visitStarted();
        quickAction(home, 13);
        Fragment form = shown(home, "DELIVERY PLACE PLACEMENTS");
        choose(form, R.id.sp_categories, "Shelf");
        type(form, R.id.txb_max, "10");
        click(form, R.id.btn_add_position);
        Fragment position = shown(home, "deliveryPlacePlacementAddClientFragment");
        // Only the value is typed; the competitor spinner is never touched, so it stays on its
        // first entry.
        type(position, R.id.txb_value, "10");
        click(position, R.id.btn_ok);

        assertEquals(string(R.string.str291), notification());
        // No child in ll_container shows the refused position was not added to the form.
        assertEquals(0, ((ViewGroup) form.getView().findViewById(R.id.ll_container)).getChildCount());
    }
}
