/*
 * Drives the approval request form opened by quick action 50, after the approvement types are
 * loaded with DL_Sync. The first test counts the stored forms of option 111 to check that save is
 * refused until an option, at least one person and a type are chosen. It then reads the uploaded
 * form's data and reopens the saved request from screen 233. The second test moves the end date in
 * the date picker and checks that both the stored end date and end time land on the chosen day.
 */
package ba.optimus.records;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.data.DL_Sync;
import ba.optimus.helpers.MultiSelectionSpinner;

/**
 * An approval request from the quick actions (for a colleague, of a downloaded type), saved and uploaded,
 * then found in the approval requests list and opened.
 */
public class ApprovementsTest extends RecordsTestBase {

    @Test
    public void requestSavedListedAndShown() throws Exception {
        HomeActivity home = login();
        DL_Sync.Load_ApprovementType(true, false);

        quickAction(home, 50);
        Fragment add = shown(home, "APPROVEMENT");
        // without whom and what for, save does nothing
        click(add, R.id.dialog_toolbar_save);
        // The count stays 0 because nothing is stored while a field is missing; the next save,
        // with the person but no type, is refused the same way.
        assertEquals(0, number("SELECT COUNT(*) FROM form WHERE option_id = 111"));

        choose(add, R.id.sp_approvement_option, string(R.string.mp));
        MultiSelectionSpinner who = add.getView().findViewById(R.id.sp_approvement_option_value);
        // the person ticks Marko in the spinner's list
        who.onClick(null, 1, true);
        click(add, R.id.dialog_toolbar_save);
        assertEquals(0, number("SELECT COUNT(*) FROM form WHERE option_id = 111"));
        choose(add, R.id.sp_approvement_type, "Extra discount");
        click(add, R.id.dialog_toolbar_save);
        assertEquals(string(R.string.data_successfully_saved), notification());

        JsonNode uploaded = uploadedForm(111);
        // The form's data field holds JSON as text, so it is parsed a second time; the chosen
        // person comes back as an id and name pair in the first element of
        // approvement_option_values.
        JsonNode data = JSON.readTree(uploaded.path("data").asText());
        assertEquals(3, data.path("approvement_option_id").asLong());
        assertEquals(8, data.path("approvement_option_values").path(0).path("id").asLong());
        assertEquals("Marko Kolega", data.path("approvement_option_values").path(0).path("name").asText());
        assertEquals(1, data.path("approvement_type_id").asLong());
        assertSynced(uploaded);

        Fragment list = openScreen(home, 233);
        row((ListView) list.getView().findViewById(R.id.list), 0).performClick();
        idle();
        Fragment view = shown(home, "approvementViewFragment");
        assertEquals("Ana Demo", text(view, R.id.tv_approvement_username));
        assertEquals("Marko Kolega", text(view, R.id.tv_approvement_option_values));
        assertEquals("Extra discount", text(view, R.id.tv_approvement_type));
    }

    @Test
    public void anEndDateMovedKeepsTheEndTimeOnThatDay() throws Exception {
        HomeActivity home = login();
        DL_Sync.Load_ApprovementType(true, false);
        quickAction(home, 50);
        Fragment add = shown(home, "APPROVEMENT");
        choose(add, R.id.sp_approvement_option, string(R.string.mp));
        ((MultiSelectionSpinner) add.getView().findViewById(R.id.sp_approvement_option_value)).onClick(null, 1, true);
        choose(add, R.id.sp_approvement_type, "Extra discount");
        // the end moves from tomorrow to three days on; its time (midnight) is not picked again
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DATE, 3);
        click(add, R.id.lit_end_date);
        // The listener is called directly with a zero-based month, the form Calendar.MONTH already
        // gives it in.
        DatePickerDialog picker = (DatePickerDialog) home.getSupportFragmentManager().findFragmentByTag("");
        picker.getOnDateSetListener().onDateSet(picker, end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));
        click(add, R.id.dialog_toolbar_save);

        JsonNode data = JSON.readTree(uploadedForm(111).path("data").asText());
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals(day.format(end.getTime()), day.format(data.path("end_date").asLong()));
        assertEquals(day.format(end.getTime()), day.format(data.path("end_time").asLong()));
    }
}
