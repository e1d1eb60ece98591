/*
 * Drives the locations screen, opened as option 208 after clients, locations and distributors are
 * loaded. One test opens the first location's card and checks its name and address, then adds a
 * location. Save is tapped once per missing field, each time checking the notification for the
 * next requirement. A distributor is picked through the suggestion dialog and a camera photo is
 * taken, and the result is checked in the form uploaded under option 31.
 */
package ba.optimus.records;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.data.DL_Sync;

/** Locations from the drawer: the downloaded list, a location's card, and a new location with its distributor and photo. */
public class LocationsTest extends RecordsTestBase {

    @Test
    public void listViewAndAdd() throws Exception {
        HomeActivity home = login();
        DL_Sync.Load_Clients(true, false);
        DL_Sync.Load_Locations(true, false);
        DL_Sync.Load_Distributors(true, false);

        Fragment list = openScreen(home, 208);
        ListView rows = list.getView().findViewById(R.id.mylist);
        // The first downloaded row is "Central Warehouse Yard", the name the card shows.
        row(rows, 0).performClick();
        idle();
        Fragment card = shown(home, "locationViewFragment");
        assertEquals("Central Warehouse Yard", text(card, R.id.e_name));
        assertEquals("Industrijska 3", text(card, R.id.e_address));
        home.getSupportFragmentManager().popBackStackImmediate();
        idle();

        click(list, R.id.button_add);
        Fragment edit = shown(home, "locationEditFragment");
        // a location needs a name, a distributor, an ID number and a photo, checked in that order
        click(edit, R.id.btn_toolbar_save);
        assertEquals(string(R.string.message_name_required), notification());
        type(edit, R.id.txb_name, "North Depot");
        click(edit, R.id.btn_toolbar_save);
        assertEquals(string(R.string.message_location_distributors_required), notification());

        click(edit, R.id.btn_distributor);
        // The distributor button opens a dialog fragment tagged distributors_add_fragment to pick
        // from.
        DialogFragment pick = shown(home, "distributors_add_fragment");
        AutoCompleteTextView name = pick.getView().findViewById(R.id.txb_distributors);
        // the person types part of the name and taps the suggestion
        Cursor suggestions = ((CursorAdapter) name.getAdapter()).runQueryOnBackgroundThread("Alpha");
        assertTrue(suggestions.moveToFirst());
        // The "_id" column is the row id a CursorAdapter works with, and it is passed on as the
        // clicked suggestion's id.
        long suggestion = suggestions.getLong(suggestions.getColumnIndex("_id"));
        name.setText("Alpha Distribution");
        // The item-click listener is called with no parent or view, at position 0, and gets only
        // the suggestion's id, which is what a tap on the first suggestion would pass.
        name.getOnItemClickListener().onItemClick(null, null, 0, suggestion);
        click(pick, R.id.btn_save);
        // The dialog is dismissed and the main looper run, so the edit screen is in front again
        // before the next save.
        pick.dismiss();
        idle();

        click(edit, R.id.btn_toolbar_save);
        assertEquals(string(R.string.message_location_id_number_required), notification());
        type(edit, R.id.txb_id_number, "4200000000777");
        click(edit, R.id.btn_toolbar_save);
        assertEquals(string(R.string.message_location_photo_required), notification());
        click(edit, R.id.btn_photo);
        dialogClick(R.id.btn_camera);
        cameraShot(home);
        // City is not required, but it is typed so that its value can be checked in the upload.
        type(edit, R.id.txb_city, "Zenica");
        click(edit, R.id.btn_toolbar_save);
        assertEquals(string(R.string.message_location_successfully_updated), notification());

        JsonNode uploaded = uploadedForm(31);
        JsonNode data = JSON.readTree(uploaded.path("data").asText());
        assertEquals("North Depot", data.path("name").asText());
        assertEquals("Zenica", data.path("city").asText());
        // Distributor 301 is the one picked from the "Alpha" suggestion; one photo gives one
        // document.
        assertEquals(301, data.path("distributors").path(0).path("distributor_id").asLong());
        assertEquals(1, data.path("documents").size());
        assertSynced(uploaded);
    }
}
