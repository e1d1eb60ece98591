/*
 * An event is saved twice. The first try has only a name and must be refused for lack of a
 * location, storing no option-32 form. The second has CITY HALL chosen and the start date moved
 * through the date picker. The uploaded start_time is compared with the expected start only to the
 * minute.
 */
package ba.optimus.forms;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.data.DL_Sync;

/** An event planned at a location is saved as an event form (option 32) with the start date picked and uploaded; without a location it is refused. */
public class EventTest extends FormsTestBase {

    @Test
    public void eventSavedAndUploaded() throws Exception {
        HomeActivity home = visitStarted();
        // Locations are downloaded here because visitStarted does not load them, and the location
        // spinner offers CITY HALL from them.
        DL_Sync.Load_Locations(true, false);
        quickAction(home, 32);
        Fragment event = shown(home, "EVENT ADD");
        type(event, R.id.txb_name, "Summer tasting");

        click(event, R.id.btn_save);
        assertEquals(app().getString(R.string.no_location_selected), notification());
        assertEquals("refused without a location", 0, formsSaved(32));

        choose(event, R.id.sp_locations, "CITY HALL");
        // the start moves a week on; its time, now, is not picked again
        Calendar start = Calendar.getInstance();
        // The start-time field's tag holds the start as a Long of epoch milliseconds; adding 7
        // days gives the date to pick.
        start.setTimeInMillis((Long) event.getView().findViewById(R.id.lit_start_time).getTag());
        start.add(Calendar.DATE, 7);
        click(event, R.id.lit_start_date);
        // The date picker is added to the fragment manager under an empty tag, so it is looked up
        // by "".
        DatePickerDialog picker = (DatePickerDialog) home.getSupportFragmentManager().findFragmentByTag("");
        // The date-set listener is called directly with the target's year, month and day, as a tap
        // on that day would.
        picker.getOnDateSetListener().onDateSet(picker, start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        click(event, R.id.btn_save);

        JsonNode uploaded = uploadedForm(32);
        JsonNode data = JSON.readTree(uploaded.path("data").asText());
        SimpleDateFormat minute = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Formatting both sides as "yyyy-MM-dd HH:mm" ignores seconds and milliseconds, so a start
        // of 10:15:42 matches a stored 10:15:00.
        assertEquals(minute.format(start.getTime()), minute.format(data.path("start_time").asLong()));
        assertEquals("Summer tasting", data.path("name").asText());
        assertEquals(3001, data.path("object_id").asLong());
        assertSynced(uploaded);
    }
}
