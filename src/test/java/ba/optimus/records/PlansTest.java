/*
 * Drives the sales plans screen, opened as option 234 after products are loaded. Add shows a plan
 * type picker with two rows, and its second row opens the plan editor. A brand is picked from the
 * autocomplete suggestions for "Demo" and given a quantity, then the plan is saved. The upload
 * under option 85 is checked for one brand row stamped with the current year and month. The second
 * test adds the same brand twice across two unsaved openings and expects one row with the
 * quantities summed.
 */
package ba.optimus.records;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import java.util.Calendar;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.data.DL_Sync;

/** A monthly sales plan for a brand from the sales plans list: saved, uploaded and listed. */
public class PlansTest extends RecordsTestBase {

    @Test
    public void monthlyBrandPlan() throws Exception {
        HomeActivity home = login();
        DL_Sync.Load_Products(true, false);

        Fragment list = openScreen(home, 234);
        click(list, R.id.btn_add);
        // The first picker is only opened and shut with its close button, to check that close
        // dismisses it; the second opening is the one used.
        assertCloses(shown(home, "planTypeFragment"), R.id.btn_close);
        click(list, R.id.btn_add);
        DialogFragment types = shown(home, "planTypeFragment");
        ViewGroup rows = types.getView().findViewById(R.id.ll_container);
        // The picker offers exactly two plan types, and child 1 opens PlanEditFragment.
        assertEquals(2, rows.getChildCount());
        rows.getChildAt(1).performClick();
        idle();
        Fragment edit = shown(home, "PlanEditFragment");

        // nothing to save before a brand is added
        click(edit, R.id.btn_save);
        // Save with no brand added writes no form row under option 85.
        assertEquals(0, number("SELECT COUNT(*) FROM form WHERE option_id = 85"));

        AutoCompleteTextView brand = edit.getView().findViewById(R.id.txb_brand);
        // The adapter's filter query is run directly on the test thread, and the first
        // suggestion's "_id" is then passed to the click listener, as a tap on it would.
        Cursor suggestions = ((CursorAdapter) brand.getAdapter()).runQueryOnBackgroundThread("Demo");
        assertTrue(suggestions.moveToFirst());
        long suggestion = suggestions.getLong(suggestions.getColumnIndex("_id"));
        brand.setText("Demo Brand");
        brand.getOnItemClickListener().onItemClick(null, null, 0, suggestion);
        type(edit, R.id.txb_quantity, "120");
        type(edit, R.id.txb_target, "2400");
        click(edit, R.id.btn_add_brand);
        // The brand button adds one row to the plan's list.
        assertEquals(1, ((ListView) edit.getView().findViewById(R.id.list)).getAdapter().getCount());
        click(edit, R.id.btn_save);
        assertEquals(string(R.string.sys_sync_data_saved), notification());

        JsonNode uploaded = uploadedForm(85);
        JsonNode data = JSON.readTree(uploaded.path("data").asText());
        assertEquals(2, data.path("document_type_id").asInt());
        JsonNode plan = data.path("brands").path(0);
        assertEquals(1, plan.path("brand_id").asLong());
        assertEquals(120.0, plan.path("quantity").asDouble(), 0.001);
        assertEquals(2400.0, plan.path("target").asDouble(), 0.001);
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.YEAR), plan.path("year").asInt());
        // Calendar.MONTH counts from 0, so 1 is added; in March, for example, it gives 2 and the
        // plan's month is 3.
        assertEquals(now.get(Calendar.MONTH) + 1, plan.path("month").asInt());
        assertSynced(uploaded);

        // the upload's FORM_SYNCED reloads the list
        ListView plans = list.getView().findViewById(R.id.products_list);
        waitFor(() -> plans.getAdapter().getCount() == 1, 10000);
    }

    @Test
    public void brandAddedToAReopenedPlanKeepsItsEntries() throws Exception {
        HomeActivity home = login();
        DL_Sync.Load_Products(true, false);
        Fragment list = openScreen(home, 234);
        // the same monthly plan opened twice, unsaved: 120 of the brand, then 10 more
        for (String quantity : new String[]{"120", "10"}) {
            // Each pass opens the editor again through the type picker without saving, so the
            // second pass adds to the plan left by the first.
            click(list, R.id.btn_add);
            ((ViewGroup) shown(home, "planTypeFragment").getView().findViewById(R.id.ll_container)).getChildAt(1).performClick();
            idle();
            Fragment edit = shown(home, "PlanEditFragment");
            AutoCompleteTextView brand = edit.getView().findViewById(R.id.txb_brand);
            Cursor suggestions = ((CursorAdapter) brand.getAdapter()).runQueryOnBackgroundThread("Demo");
            assertTrue(suggestions.moveToFirst());
            // Only the listener is called here, without setText, and it is given the first
            // suggestion's id.
            brand.getOnItemClickListener().onItemClick(null, null, 0, suggestions.getLong(suggestions.getColumnIndex("_id")));
            type(edit, R.id.txb_quantity, quantity);
            click(edit, R.id.btn_add_brand);
        }
        // Save is tapped on the editor currently shown, the one opened by the second pass.
        click(shown(home, "PlanEditFragment"), R.id.btn_save);

        JsonNode plan = JSON.readTree(uploadedForm(85).path("data").asText()).path("brands");
        // Both additions land in one brand row: 120 + 10 = 130.
        assertEquals(1, plan.size());
        assertEquals(130.0, plan.path(0).path("quantity").asDouble(), 0.001);
    }
}
