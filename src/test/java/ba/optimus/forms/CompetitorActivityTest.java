/*
 * The competition-activity form is saved twice. The first save has category, competitor, product
 * and note chosen but no photo, so it must be refused with the attached-document message. After a
 * camera photo, the second save stores the form. The upload is found by option 66 and its data
 * JSON is parsed. The photo is checked by ending the visit and looking for the document the form's
 * first documents entry names.
 */
package ba.optimus.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;

/** A competitor's in-store activity with a photo is saved as a form (option 66); form and photo are uploaded. */
public class CompetitorActivityTest extends FormsTestBase {

    @Test
    public void activityWithPhotoSavedAndUploaded() throws Exception {
        HomeActivity home = visitStarted();
        quickAction(home, 18);
        Fragment form = shown(home, "COMPETITION ACTIVITY");
        choose(form, R.id.sp_category, "Shelf");
        choose(form, R.id.sp_competitions, "Rival Drinks");
        choose(form, R.id.sp_products, "Rival water");
        type(form, R.id.txb_note, "tasting stand");

        click(form, R.id.btn_save);
        assertEquals(app().getString(R.string.attached_document), notification());
        // formsSaved counts rows of the form table for option 66, so 0 shows the refused save
        // stored nothing.
        assertEquals("refused without a photo", 0, formsSaved(66));

        click(form, R.id.btn_photo);
        dialogClick(R.id.btn_photo_from_camera);
        cameraShot(home);
        click(form, R.id.btn_save);

        JsonNode uploaded = uploadedForm(66);
        assertEquals(DELIVERY_PLACE, uploaded.path("for_item_id").asLong());
        JsonNode data = JSON.readTree(uploaded.path("data").asText());
        assertEquals(1, data.path("competition_id").asLong());
        assertEquals(1001, data.path("product_id").asLong());
        assertEquals("tasting stand", data.path("note").asText());
        assertSynced(uploaded);
        assertFalse("photo uploaded" + errors(), uploadedDocuments(data.path("documents").get(0).asText()).isEmpty());
    }
}
