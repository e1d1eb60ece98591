package ba.optimus.records;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.data.DL_Sync;

/**
 * G65: a line of credit during a visit: its reference, total, a brand's share and the supporting document are
 * required; saved, uploaded, listed and shown.
 */
public class LineOfCreditTest extends RecordsTestBase {

    @Test
    public void lineOfCreditDuringVisit() throws Exception {
        HomeActivity home = login();
        DL_Sync.Load_Clients(true, false);
        DL_Sync.Load_Products(true, false);
        DL_Sync.Load_RecordType(true, false);
        RecordsTest.visitAt(1021);

        Fragment records = openScreen(home, 232);
        click(records, R.id.btn_plus);
        ViewGroup types = shown(home, "recordTypeFragment").getView().findViewById(R.id.ll_container);
        types.getChildAt(1).performClick();
        idle();
        Fragment credit = shown(home, "LineOfCreditEditFragment");

        click(credit, R.id.btn_menu);
        assertEquals(string(R.string.enter_reference), notification());
        type(credit, R.id.frm_name, "LC-2025-3");
        click(credit, R.id.btn_menu);
        assertEquals(string(R.string.total_is_required), notification());
        type(credit, R.id.frm_total_quantity, "1500");
        click(credit, R.id.btn_menu);
        assertEquals(string(R.string.must_enter_at_least_one_brand), notification());
        choose(credit, R.id.frm_brand, "-");
        choose(credit, R.id.frm_brand, "Demo Brand");
        type(credit, R.id.frm_brand_quantity, "1500");
        click(credit, R.id.btn_add_product);
        click(credit, R.id.btn_menu);
        assertEquals(string(R.string.support_document_required), notification());
        click(credit, R.id.frm_btn_camera);
        dialogClick(R.id.btn_take);
        cameraShot(home);
        click(credit, R.id.btn_menu);
        assertEquals(string(R.string.record_saved), notification());

        JsonNode uploaded = uploadedForm(82);
        JsonNode data = JSON.readTree(uploaded.path("data").asText());
        assertEquals(2, data.path("document_type_id").asInt());
        assertEquals(1021, data.path("object_id").asLong());
        assertEquals("LC-2025-3", data.path("reference").asText());
        assertEquals(1500.0, data.path("total").asDouble(), 0.001);
        assertEquals("Credit line", data.path("type_name").asText());
        assertEquals(1, data.path("brands").path(0).path("brand_id").asLong());
        assertEquals(1500.0, data.path("brands").path(0).path("brand_total").asDouble(), 0.001);
        assertEquals(1, data.path("documents").size());
        assertSynced(uploaded);

        ListView list = records.getView().findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 10000);
        row(list, 0).performClick();
        idle();
        Fragment view = shown(home, "lineOfCreditViewFragment");
        assertEquals("LC-2025-3", text(view, R.id.lit_reference));
        assertEquals("Kiosk Most", text(view, R.id.lit_client));
    }
}
