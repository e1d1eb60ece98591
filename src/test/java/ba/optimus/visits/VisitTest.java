package ba.optimus.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.location.Location;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.activities.visits.VisitActivity;
import ba.optimus.data.DL_Clients;
import ba.optimus.data.DL_Visits;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.optimus;

/** Start a visit at a delivery place, run it, end it (saved and uploaded) or discard it. */
public class VisitTest extends VisitsTestBase {

    /** Standing at delivery place 1011 (Market Centar - Titova). */
    static void standAtMarket() {
        Location here = new Location("gps");
        here.setLatitude(43.8563);
        here.setLongitude(18.4131);
        here.setAccuracy(10f);
        optimus.set_current_location(here);
    }

    /** Types into an autocomplete field and taps its first suggestion. */
    static void pick(AutoCompleteTextView field, String text) {
        field.requestFocus();
        field.setText(text);
        waitFor(() -> field.getAdapter() != null && field.getAdapter().getCount() > 0, 5000);
        ListView suggestions = new ListView(field.getContext());
        suggestions.setAdapter(field.getAdapter());
        field.getOnItemClickListener().onItemClick(suggestions, suggestions.getAdapter().getView(0, null, suggestions), 0, field.getAdapter().getItemId(0));
        waitFor(() -> true, 0);
    }

    @Test
    public void startRunEndUpload() {
        HomeActivity home = loginAndSync();
        standAtMarket();

        quickAction(home, 2);
        VisitActivity start = startedActivity(home, VisitActivity.class);
        pick(start.findViewById(R.id.txb_client), "Market");
        assertEquals("Market Centar - Titova", ((EditText) start.findViewById(R.id.txb_deliveryplace)).getText().toString());
        // One save button shows: the visit's own (the comments screen's btn_save stays gone here).
        View form = start.findViewById(android.R.id.content);
        assertCaptioned(form, start.findViewById(R.id.txb_client), R.string.client);
        // This user has no locations (LOCATIONS): the location field goes, and its caption with it.
        assertFalse(start.findViewById(R.id.txb_location).isShown());
        assertTextNotShown(form, string(R.string.label_location));
        assertShown(form, start.findViewById(R.id.save_btn));
        assertFalse(start.findViewById(R.id.btn_save).isShown());
        start.findViewById(R.id.save_btn).performClick();
        waitFor(() -> true, 0);
        assertTrue(start.isFinishing());
        assertNotNull(optimus.getVisit());
        assertTrue(optimus.getVisit().startDT > 0);
        assertEquals(18, optimus.getVisit().OptionID);
        assertEquals(1011L, (long) optimus.getVisit().ItemID);

        // The running visit: tapping it on the home screen opens it, Stop ends and saves it.
        home.findViewById(R.id.lit_current_visit).performClick();
        VisitActivity running = startedActivity(home, VisitActivity.class);
        ((EditText) running.findViewById(R.id.txb_note)).setText("Talked to the manager");
        running.findViewById(R.id.btn_stop).performClick();
        waitFor(() -> true, 0);
        assertTrue(running.isFinishing());
        assertNull(optimus.getVisit());

        Cursor c = DL_Visits.GET("", 0L, 1011L, 0L);
        assertTrue(c.moveToFirst());
        long _id = c.getLong(c.getColumnIndex("_id"));
        c.close();
        assertEquals("Talked to the manager", DL_Visits.GET(_id).Note);

        upload(() -> DL_Visits.GET(_id).Sync);
        JsonNode sent = server.dataset("visits/GET_Visits", "Visits");
        boolean uploaded = false;
        for (JsonNode v : sent) uploaded |= v.path("c8").asText().equals("Talked to the manager") && v.path("c4").asLong() == 1011;
        assertTrue("visit not uploaded: " + sent, uploaded);
        assertTrue(DL_Visits.GET(_id).VisitID > 0);
        assertTrue(DL_Visits.GET(_id).Sync);
    }

    /** A delivery place without a position takes the device's, west of Greenwich too. */
    @Test
    public void aPlaceWithoutPositionTakesAWesternOne() {
        loginAndSync();
        DL_Clients.UpdateDeliveryPlaceLocation(1011, 0, 0);
        Location here = new Location("gps");
        here.setLatitude(38.7223);
        here.setLongitude(-9.1393);
        here.setAccuracy(10f);
        optimus.set_current_location(here);
        Common.check_if_delivery_place_has_location(101, 1011);
        assertEquals((long) (-9.1393 * 1e7), number("SELECT longitude FROM delivery_place WHERE delivery_place_id = 1011"));
    }
}
