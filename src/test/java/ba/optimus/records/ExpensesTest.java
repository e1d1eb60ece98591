/*
 * Drives the expenses screen (230): a new expense must get an item, a supplier and an outside
 * document number before it saves, and a fuel item must get a receipt photo before it is added.
 * The expense types, suppliers and currencies are loaded first, and a fixed GPS location is set so
 * that the upload's position can be checked. After saving, the expense is reopened from the list
 * and its uploaded form of option 72 is read. Two further tests add an item of a type without data
 * and open the payment date of a downloaded expense.
 */
package ba.optimus.records;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.location.Location;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.data.DL_Sync;
import ba.optimus.helpers.optimus;

/**
 * An expense from the drawer's expenses list: an item for the van with the receipt photo its type
 * requires, the supplier and the outside document; saved, listed, shown and uploaded with the place
 * it was saved at.
 */
public class ExpensesTest extends RecordsTestBase {

    @Test
    public void expenseWithItemAndReceipt() throws Exception {
        HomeActivity home = login();
        DL_Sync.Load_ExpenseType(true, false);
        DL_Sync.Load_Suppliers(true, false);
        DL_Sync.Load_Currency(true, false);
        Location here = new Location("gps");
        here.setLatitude(43.8563);
        here.setLongitude(18.4131);
        optimus.set_current_location(here);

        Fragment list = openScreen(home, 230);
        click(list, R.id.new_form_button);
        Fragment edit = shown(home, "expenseEditFragment");
        // A save with no item is refused before any document field is checked.
        click(edit, R.id.btn_save);
        assertEquals(string(R.string.expense_add_an_item), notification());

        // the item: quantity and amount are required, and a fuel expense needs the receipt photo first
        click(edit, R.id.btn_addition);
        click(edit, R.id.btn_add_item);
        assertEquals(string(R.string.validation_enter_quantity), notification());
        type(edit, R.id.txb_quantity, "2");
        type(edit, R.id.txb_price, "25");
        type(edit, R.id.txb_item_total, "50");
        click(edit, R.id.btn_add_item);
        assertEquals(string(R.string.expense_photo_required), notification());
        click(edit, R.id.btn_photo);
        dialogClick(R.id.btn_bottom);
        cameraShot(home);
        // After the photo, the item fields are opened and filled again, then added with the
        // receipt in place.
        click(edit, R.id.btn_addition);
        type(edit, R.id.txb_quantity, "2");
        type(edit, R.id.txb_price, "25");
        type(edit, R.id.txb_item_total, "50");
        // each item field under its caption, which stays now that the field is filled
        drawFrames(edit.getView());
        // Each pair holds a field id and the caption string that field must show.
        int[][] captioned = {{R.id.txb_quantity, R.string.records_quantity}, {R.id.txb_price, R.string.records_price},
                {R.id.txb_tax, R.string.records_tax}, {R.id.txb_item_total, R.string.records_total}};
        for (int[] c : captioned) assertCaptioned(edit.getView(), edit.getView().findViewById(c[0]), c[1]);
        click(edit, R.id.btn_add_item);
        // One item in the list confirms that the add went through once quantity, price, total and
        // photo were all present.
        assertEquals(1, ((ListView) edit.getView().findViewById(R.id.list_items)).getAdapter().getCount());

        // the document: a supplier and the outside document number are required
        click(edit, R.id.btn_save);
        assertEquals(string(R.string.expense_choose_supplier), notification());
        choose(edit, R.id.sp_supplier, "Petrol Station Centar");
        click(edit, R.id.btn_save);
        assertEquals(string(R.string.expense_enter_outside_document), notification());
        type(edit, R.id.txb_outside_document, "R-2025-118");
        click(edit, R.id.btn_detail);
        drawFrames(edit.getView());
        assertCaptioned(edit.getView(), edit.getView().findViewById(R.id.txb_outside_document), R.string.records_outside_document);
        type(edit, R.id.txb_note, "Fuel for the Mostar route");
        click(edit, R.id.btn_save);
        assertEquals(string(R.string.saved_successfully), notification());

        // the list shows it when opened again
        list = openScreen(home, 230);
        ListView rows = list.getView().findViewById(R.id.form_list);
        row(rows, 0).performClick();
        idle();
        Fragment view = shown(home, "expenseViewFragment");
        assertEquals("R-2025-118", text(view, R.id.lit_outside_document));
        assertEquals("Petrol Station Centar", text(view, R.id.lit_supplier));

        JsonNode uploaded = uploadedForm(72);
        JsonNode data = JSON.readTree(uploaded.path("data").asText());
        JsonNode item = data.path("items").path(0);
        assertEquals(1, item.path("expense_type_id").asLong());
        // The type and option were not chosen in this test, so type 1 and its option 55, Van 1
        // BJ-123, are what the form set by itself.
        assertEquals(55, item.path("expense_option_id").asLong());
        assertEquals("Van 1 BJ-123", item.path("expense_option_item").asText());
        // The item total is 2 × 25 = 50, and with one item the document's grand total is the same
        // 50.
        assertEquals(50.0, item.path("expense_grand_total").asDouble(), 0.001);
        assertEquals(50.0, data.path("grand_total").asDouble(), 0.001);
        assertEquals("R-2025-118", data.path("raw").path("number_outside_doc").asText());
        assertEquals(1, data.path("raw").path("expense_suppliers").asLong());
        // latitude and longitude both in degrees times 1e7
        assertEquals(438563000, uploaded.path("latitude").asLong());
        assertEquals(184131000, uploaded.path("longitude").asLong());
        assertSynced(uploaded);
    }

    @Test
    public void itemAddedForTypeWithoutData() throws Exception {
        // records.json's Parking type (930001) comes without data: it asks for no photo, mileage or VAT rate
        HomeActivity home = login();
        DL_Sync.Load_ExpenseType(true, false);
        Fragment list = openScreen(home, 230);
        click(list, R.id.new_form_button);
        Fragment edit = shown(home, "expenseEditFragment");
        click(edit, R.id.btn_addition);
        choose(edit, R.id.sp_expense_type, "Parking");
        type(edit, R.id.txb_quantity, "1");
        type(edit, R.id.txb_price, "5");
        type(edit, R.id.txb_item_total, "5");
        click(edit, R.id.btn_add_item);
        ListAdapter items = ((ListView) edit.getView().findViewById(R.id.list_items)).getAdapter();
        // A missing adapter counts as zero items, so the test fails on the assertion with errors()
        // in its message instead of on a null pointer.
        assertEquals("item added" + errors(), 1, items == null ? 0 : items.getCount());
    }

    @Test
    public void expenseWithoutPaymentDateOpensItsDatePicker() throws Exception {
        // records.json's expense 930002, downloaded with its date but no payment date
        HomeActivity home = login();
        DL_Sync.Load_Forms(true, false);
        Fragment list = openScreen(home, 230);
        row(list.getView().findViewById(R.id.form_list), 0).performClick();
        idle();
        Fragment view = shown(home, "expenseViewFragment");
        assertEquals("P-930002", text(view, R.id.lit_outside_document));
        // The payment date is empty for this expense, and tapping it must still open the date
        // picker.
        click(view, R.id.lit_payment_date);
        assertNotNull("payment date picker open", home.getSupportFragmentManager().findFragmentByTag(""));
    }
}
