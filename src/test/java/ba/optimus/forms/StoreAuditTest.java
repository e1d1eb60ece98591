package ba.optimus.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;

/**
 * F54: a store audit with one availability check (products and a photo) and one display (two products and a photo, its
 * row opening its view) is saved as a form (option 92); form and photo are uploaded.
 */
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

        // A display through EDIT: its category, a photo, a note and the counts of its two products.
        click(audit, R.id.btn_display);
        Fragment displays = shown(home, "storeAuditDisplayFragment");
        click(displays, R.id.edit_button);
        ((AdapterView<?>) shownDialog().findViewById(R.id.placement_types)).setSelection(1);
        dialogClick(R.id.button);
        Fragment display = shown(home, "storeAuditDisplayAddFragment");
        click(display, R.id.photo_camera);
        dialogClick(R.id.btn_camera);
        cameraShot(home);
        type(display, R.id.lit_note, "end cap by the door");
        click(display, R.id.btn_products);
        ((TextView) row(display, R.id.list, 0).findViewById(R.id.txb_quantity)).setText("4");
        ((TextView) row(display, R.id.list, 1).findViewById(R.id.txb_quantity)).setText("2");
        click(display, R.id.btn_ok);
        dialogClick(R.id.btn_ok);
        // its row opens the view of what was saved
        row(displays, R.id.list, 0).performClick();
        idle();
        Fragment view = shown(home, "storeAuditDisplayViewFragment");
        assertEquals("end cap by the door", text(view.getView(), R.id.edt_note));
        TextView quantity = row(view, R.id.list, 0).findViewById(R.id.txb_quantity);
        assertTrue("quantity " + quantity.getText() + " reads: " + contrastOnBackground(quantity), quantity.getText().toString().equals("4.0") && contrastOnBackground(quantity) >= 4.5);

        click(audit, R.id.btn_close);
        dialogClick(R.id.btn_confirm);

        JsonNode uploaded = uploadedForm(92);
        assertEquals(DELIVERY_PLACE, uploaded.path("for_item_id").asLong());
        JsonNode availability = JSON.readTree(uploaded.path("data").asText()).path("availabilities").get(0);
        assertEquals(1001, availability.path("products").get(0).path("id").asLong());
        assertSynced(uploaded);
        JsonNode saved = JSON.readTree(uploaded.path("data").asText()).path("displays").get(0);
        assertEquals("Shelf", saved.path("placement_category_name").asText());
        assertEquals(2, saved.path("products").size());
        assertEquals(4, saved.path("products").get(0).path("quantity").asInt());
        assertFalse("photo uploaded" + errors(), uploadedDocuments(availability.path("documents").get(0).asText()).isEmpty());
    }
}
