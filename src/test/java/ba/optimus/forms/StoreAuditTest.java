package ba.optimus.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.Date;

import ba.optimus.R;
import ba.optimus.activities.BlankActivity;
import ba.optimus.activities.HomeActivity;
import ba.optimus.data.DL_Sync;

/**
 * A store audit with one availability check (products and a photo) and one display (two products and a photo, its
 * row opening its view) is saved as a form (option 92); form and photo are uploaded. A colleague's audits, one with
 * three comments, one unread, are listed on the home screen and from their notice, and a tapped one opens its view.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the rows are laid out with the text as the window draws it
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

    @Test
    public void colleaguesAuditsListedOnHomeAndFromTheNotice() throws Exception {
        // a colleague's two audits at the place (forms.json 7201, with three comments, one unread, and 7202, with none);
        // their download raises the store audit notice
        HomeActivity home = visitStarted();
        DL_Sync.Load_Messages(true, false);
        click(home.findViewById(R.id.btn_store_audit));
        assertAuditRows(home.findViewById(R.id.ll_store_audit), home.findViewById(R.id.list_store_audit));

        // the notice opens the list; a tapped audit opens its view
        Notification notice = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("MESSAGE", 61);
        BlankActivity blank = Robolectric.buildActivity(BlankActivity.class, shadowOf(notice.contentIntent).getSavedIntent()).setup().get();
        View list = shown(blank, "STORE AUDIT").getView();
        assertAuditRows(list, list.findViewById(R.id.table_list));
        click(auditRow(list.findViewById(R.id.table_list), 7201));
        View view = shown(blank, "StoreAuditViewFragment").getView();
        scrollTo(view.findViewById(R.id.note));
        assertShown(view, view.findViewById(R.id.note));
        assertEquals("Gaps on the water shelf", text(view, R.id.note));
    }

    /**
     * The audit with three comments reads "Comments 3" in its row, the unread count (marked white) on its badge as drawn, and
     * the day and hour it was saved; the one without shows no caption.
     */
    private static void assertAuditRows(View screen, ListView list) {
        View commented = auditRow(list, 7201);
        TextView caption = commented.findViewById(R.id.lit_comments_label), count = commented.findViewById(R.id.lit_CommentsCount);
        assertShown(screen, caption);
        assertShown(screen, count);
        assertEquals(string(R.string.Comments) + " 3", caption.getText() + " " + count.getText());
        assertEquals(app().getColor(R.color.white), count.getCurrentTextColor());
        double unread = drawnLetterContrast(count, 1, 1);
        assertTrue("unread count on its badge: contrast " + unread, unread >= 4.5);
        assertTrue("caption before the count", caption.getRight() <= count.getLeft() && caption.getBaseline() + caption.getTop() == count.getBaseline() + count.getTop());
        Date saved = new Date(1765787400000L);
        assertShown(screen, commented.findViewById(R.id.lit_Header));
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(saved), text(commented, R.id.lit_Header));
        assertEquals(new SimpleDateFormat("HH:mm").format(saved), text(commented, R.id.lit_SupTotal));
        assertFalse("no caption without comments", auditRow(list, 7202).findViewById(R.id.lit_comments_label).isShown());
    }

    /** The row of the audit with that server id, scrolled into its list as a user scrolls to it. */
    private static View auditRow(ListView list, long formId) {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2, 10000);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor audit = (Cursor) list.getAdapter().getItem(i);
            if (audit.getLong(audit.getColumnIndex("form_id")) == formId) {
                list.setSelection(i);
                drawFrames(list);
                View row = list.getChildAt(i - list.getFirstVisiblePosition());
                assertShown(list, row);
                return row;
            }
        }
        throw new AssertionError("audit " + formId + " listed");
    }
}
