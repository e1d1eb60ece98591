package ba.optimus.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Rect;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;

/** F55: the checklist of a retail product activity is saved as a form (option 91) and uploaded. */
public class RetailProductActivityTest extends FormsTestBase {

    @Test
    public void checklistSavedAndUploaded() throws Exception {
        HomeActivity home = visitStarted();
        quickAction(home, 48);
        row(shown(home, "RETAIL PRODUCT ACTIVITY"), R.id.list, 0).performClick();
        idle();
        click(shown(home, "retailProductActivityLogFragment"), R.id.fab_add);

        Fragment checklist = shown(home, "retailProductActivityAddFragment");
        assertListShown(checklist, R.id.list);
        // the last row, scrolled to, lies clear of the scan button that floats over the list
        ListView list = checklist.getView().findViewById(R.id.list);
        list.setSelection(list.getCount() - 1);
        idle();
        Rect row = new Rect(), scan = new Rect();
        list.getChildAt(list.getChildCount() - 1).getGlobalVisibleRect(row);
        assertShown(checklist.getView(), checklist.getView().findViewById(R.id.btn_add));
        checklist.getView().findViewById(R.id.btn_add).getGlobalVisibleRect(scan);
        assertFalse("scan button " + scan + " over the last row " + row, Rect.intersects(row, scan));
        type(checklist, R.id.note, "all on shelf");
        click(checklist, R.id.btn_back);
        dialogClick(R.id.btn_ok);

        JsonNode uploaded = uploadedForm(91);
        assertEquals(DELIVERY_PLACE, uploaded.path("for_item_id").asLong());
        JsonNode data = JSON.readTree(uploaded.path("data").asText());
        assertEquals("all on shelf", data.path("note").asText());
        assertEquals(1001, data.path("products").get(0).path("id").asLong());
        assertSynced(uploaded);
    }
}
