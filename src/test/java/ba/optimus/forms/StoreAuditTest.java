package ba.optimus.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;

/** F54: a store audit with one availability check (products and a photo) is saved as a form (option 92); form and photo are uploaded. */
public class StoreAuditTest extends FormsTestBase {

    @Test
    public void auditWithAvailabilitySavedAndUploaded() throws Exception {
        HomeActivity home = visitStarted();
        // The quick action labelled "store audit" opens the store audit.
        click(home.findViewById(R.id.btn_start));
        View action = shown(home, "actionFragment").getView().findViewWithTag(49);
        assertTrue(hasText(action, string(R.string.store_audit)));
        click(action);
        Fragment audit = shown(home, "STORE AUDIT");
        click(audit, R.id.btn_availability);
        click(shown(home, "storeAuditAvailabilityFragment"), R.id.img_edit);

        Fragment check = shown(home, "storeAuditAvailabilityAddFragment");
        click(check, R.id.btn_photo);
        dialogClick(R.id.btn_camera);
        cameraShot(home);
        click(check, R.id.btn_ok);
        dialogClick(R.id.dialogButtonOK);

        click(audit, R.id.btn_close);
        dialogClick(R.id.btn_confirm);

        JsonNode uploaded = uploadedForm(92);
        assertEquals(DELIVERY_PLACE, uploaded.path("for_item_id").asLong());
        JsonNode availability = JSON.readTree(uploaded.path("data").asText()).path("availabilities").get(0);
        assertEquals(1001, availability.path("products").get(0).path("id").asLong());
        assertSynced(uploaded);
        assertFalse("photo uploaded" + errors(), uploadedDocuments(availability.path("documents").get(0).asText()).isEmpty());
    }
}
