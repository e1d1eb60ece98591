/*
 * Loads clients, distributors and attributes, then drives the distributors screen (209): the first
 * distributor's card, the new-distributor form with its three tabs, and the form's required fields
 * in order. Readability checks use the drawn text: each tab title must fit on one line, and the
 * chosen texts must reach 4.5:1 contrast, the WCAG threshold for normal text. Each saved
 * distributor is checked in the uploaded form of option 39, whose data field is parsed as JSON.
 * The second test edits the stored distributor and checks that its latitude and longitude are
 * kept.
 */
package ba.optimus.records;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.data.DL_Sync;

/** Distributors from the drawer: the downloaded list, a distributor's card, and a new distributor saved and uploaded. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // texts take the width they are drawn in, so a tab title broken in two shows
public class DistributorsTest extends RecordsTestBase {

    @Test
    public void listViewAndAdd() throws Exception {
        HomeActivity home = login();
        DL_Sync.Load_Clients(true, false);
        DL_Sync.Load_Distributors(true, false);
        DL_Sync.Load_Attributes(true, false);

        Fragment list = openScreen(home, 209);
        ListView rows = list.getView().findViewById(R.id.list);
        row(rows, 0).performClick();
        idle();
        Fragment card = shown(home, "distributorViewFragment");
        assertEquals("Alpha Distribution", text(card, R.id.lit_name));
        assertEquals("Zmaja od Bosne 7", text(card, R.id.lit_address));
        assertEquals("Market Centar", text(card, R.id.lit_client));
        for (int id : new int[]{R.id.btn_events, R.id.btn_edit}) {
            // The card can be taller than the screen, so each button is scrolled into view before
            // it is checked as shown.
            scrollTo(card.getView().findViewById(id));
            assertShown(card.getView(), card.getView().findViewById(id));
        }
        // The back stack depth with the card open is kept so that the cleanup below can pop back
        // to the list alone.
        int opened = home.getSupportFragmentManager().getBackStackEntryCount();
        home.getSupportFragmentManager().popBackStackImmediate();
        idle();
        // opened again, the card lies over the list's "+" and takes a tap there
        row(rows, 0).performClick();
        idle();
        // The edit form must stay unopened: the card covering the list has to receive this tap
        // instead of the add button beneath it.
        tap(list.getView().findViewById(R.id.addButton));
        assertNull("the list's + took the tap", home.getSupportFragmentManager().findFragmentByTag("distributorEditFragment"));
        // Pops every entry from the card's depth up, leaving the list on top; if the reopened card
        // stayed in place, it would keep covering the add button tapped next.
        while (home.getSupportFragmentManager().getBackStackEntryCount() >= opened)
            home.getSupportFragmentManager().popBackStackImmediate();
        idle();

        click(list, R.id.addButton);
        Fragment edit = shown(home, "distributorEditFragment");
        // each tab title reads whole on one line; a tap on a tab shows its page (attributes and photos with their dialog)
        for (int id : new int[]{R.id.btn_attributes, R.id.ll_photos, R.id.ll_google_maps}) {
            View tab = edit.getView().findViewById(id);
            // A tab is either a TextView itself or a group whose first child holds its title.
            TextView title = tab instanceof TextView ? (TextView) tab : (TextView) ((ViewGroup) tab).getChildAt(0);
            assertShown(edit.getView(), title);
            assertEquals("lines of " + title.getText(), 1, title.getLineCount());
        }
        ViewPager pages = edit.getView().findViewById(R.id.view_pager_main_act);
        tap(edit.getView().findViewById(R.id.btn_attributes));
        // Pages are indexed from zero, so attributes is page 1 and photos page 2; opening the
        // attributes page also shows the attribute dialog that is checked next.
        assertEquals(1, pages.getCurrentItem());
        DialogFragment attribute = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("attributes_add_fragment");
        assertNotNull("attribute dialog shown", attribute);
        assertReadable(attribute.getView(), R.string.client_edit_attribute, R.string.value);
        // the chosen attribute and its value read in the closed drop-downs, on what the window draws behind them
        assertEquals("Segment", ((TextView) ((Spinner) attribute.getView().findViewById(R.id.sp_properties)).getSelectedView()).getText().toString());
        for (int id : new int[]{R.id.sp_properties, R.id.sp_values}) {
            TextView chosen = (TextView) ((Spinner) attribute.getView().findViewById(id)).getSelectedView();
            double contrast = drawnContrast(chosen, 1, chosen.getHeight() / 2);
            assertTrue(chosen.getText() + " contrast " + contrast, contrast >= 4.5);
        }
        attribute.dismiss();
        tap(edit.getView().findViewById(R.id.ll_photos));
        assertEquals(2, pages.getCurrentItem());
        assertReadable(shownDialog().getWindow().getDecorView(), R.string.records_gallery, R.string.records_camera);
        shownDialog().dismiss(); // camera or gallery
        tap(edit.getView().findViewById(R.id.ll_google_maps));
        // Frames are drawn so the map view has been laid out and rendered before it is checked as
        // shown.
        drawFrames(edit.getView());
        assertShown(edit.getView(), edit.getView().findViewById(R.id.mapView));
        // the name, the ID number and the client are required, in that order
        click(edit, R.id.btn_ok);
        assertEquals(string(R.string.error_distributor_missing_name), notification());
        type(edit, R.id.txb_name, "Beta Trade");
        click(edit, R.id.btn_ok);
        assertEquals(string(R.string.error_distributor_missing_id_number), notification());
        type(edit, R.id.txb_id_number, "4200000000999");
        click(edit, R.id.btn_ok);
        assertEquals(string(R.string.error_distributor_missing_client), notification());
        // Kiosk Most is the client uploaded below as client_id 102; the city is not among the
        // required fields and is checked only in the upload.
        choose(edit, R.id.sp_clients, "Kiosk Most");
        type(edit, R.id.txb_city, "Mostar");
        click(edit, R.id.btn_ok);
        assertEquals(string(R.string.success_item_added), notification());

        JsonNode uploaded = uploadedForm(39);
        JsonNode data = JSON.readTree(uploaded.path("data").asText());
        assertEquals("Beta Trade", data.path("name").asText());
        assertEquals("4200000000999", data.path("id_number").asText());
        assertEquals(102, data.path("client_id").asLong());
        assertEquals("Mostar", data.path("city").asText());
        assertSynced(uploaded);
    }

    @Test
    public void anEditedDistributorKeepsItsStoredPosition() throws Exception {
        HomeActivity home = login();
        DL_Sync.Load_Clients(true, false);
        DL_Sync.Load_Distributors(true, false);
        DL_Sync.Load_Attributes(true, false);

        Fragment list = openScreen(home, 209);
        row(list.getView().findViewById(R.id.list), 0).performClick();
        idle();
        click(shown(home, "distributorViewFragment"), R.id.btn_edit);
        Fragment edit = shown(home, "distributorEditFragment");
        // Waits until the stored name has been loaded into the form, so the ID number is typed
        // into a form already filled from the stored distributor, and the save carries its stored
        // fields.
        waitFor(() -> "Alpha Distribution".equals(text(edit, R.id.txb_name)), 10000);
        type(edit, R.id.txb_id_number, "4200000000301");
        click(edit, R.id.btn_ok);
        assertEquals(string(R.string.success_item_added), notification());

        JsonNode data = JSON.readTree(uploadedForm(39).path("data").asText());
        // Only the ID number was changed, so the stored position 43.86, 18.42 must come back
        // unchanged, within 1e-6 degrees.
        assertEquals(43.86, data.path("latitude").asDouble(), 1e-6);
        assertEquals(18.42, data.path("longitude").asDouble(), 1e-6);
    }

    /** Asserts that the dialog shows each text at 4.5:1 or more on the colour the layout around it is drawn in. */
    private static void assertReadable(View dialog, int... texts) {
        // Each text must match exactly one view, so a caption that is repeated or missing in the
        // dialog fails here before contrast is measured.
        for (int text : texts) {
            ArrayList<View> found = new ArrayList<>();
            dialog.findViewsWithText(found, string(text), View.FIND_VIEWS_WITH_TEXT);
            assertEquals(string(text) + " shown", 1, found.size());
            assertShown(dialog, found.get(0));
            double contrast = contrastOnBackground((TextView) found.get(0));
            assertTrue(string(text) + " contrast " + contrast, contrast >= 4.5);
        }
    }
}
