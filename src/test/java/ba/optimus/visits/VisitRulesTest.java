package ba.optimus.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.activities.visits.VisitActivity;
import ba.optimus.data.DL_Visits;
import ba.optimus.helpers.optimus;

/** The visit rules: no visit without a client, none overlapping an earlier visit, none far from the place, no end before the start; discarding one. */
public class VisitRulesTest extends VisitsTestBase {

    @Test
    public void refusedVisitsAndDiscard() {
        HomeActivity home = loginAndSync();

        // No client picked.
        quickAction(home, 2);
        VisitActivity visit = startedActivity(home, VisitActivity.class);
        visit.findViewById(R.id.save_btn).performClick();
        assertEquals(visit.getString(R.string.validation_choose_client), lastNotice());
        assertFalse(visit.isFinishing());

        // Starting inside the visit of 6 Jan 2025 10:00-11:00 that the server sent.
        VisitTest.standAtMarket();
        VisitTest.pick(visit.findViewById(R.id.txb_client), "Market");
        visit.findViewById(R.id.lit_start_date).setTag(1736152200000L);
        visit.findViewById(R.id.lit_start_time).setTag(1736152200000L);
        visit.findViewById(R.id.save_btn).performClick();
        assertEquals(visit.getString(R.string.visit_overlaps_other), lastNotice());
        assertFalse(visit.isFinishing());

        // Now, but far away from the delivery place (the account allows 500 m).
        long now = System.currentTimeMillis();
        visit.findViewById(R.id.lit_start_date).setTag(now);
        visit.findViewById(R.id.lit_start_time).setTag(now);
        optimus.set_current_location(null);
        visit.findViewById(R.id.save_btn).performClick();
        assertEquals(visit.getString(R.string.visit_too_far_from_location).replace("#MAX_DISTANCE_FROM_LOCATION#", "500.0"), lastNotice());
        assertFalse(visit.isFinishing());

        // At the place it starts; then it is discarded from the running visit.
        VisitTest.standAtMarket();
        visit.findViewById(R.id.save_btn).performClick();
        waitFor(() -> true, 0);
        assertTrue(visit.isFinishing());
        assertTrue(optimus.getVisit().startDT > 0);

        home.findViewById(R.id.lit_current_visit).performClick();
        VisitActivity running = startedActivity(home, VisitActivity.class);

        // An end picked before the start is refused.
        running.findViewById(R.id.lit_end_time).performClick();
        running.findViewById(R.id.lit_end_date).setTag(optimus.getVisit().startDT - 3600000);
        running.findViewById(R.id.lit_end_time).setTag(optimus.getVisit().startDT - 3600000);
        running.findViewById(R.id.btn_stop).performClick();
        assertEquals(running.getString(R.string.end_greather_start), lastNotice());
        assertFalse(running.isFinishing());

        running.findViewById(R.id.btn_cancel).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_dialog_ok).performClick();
        waitFor(() -> true, 0);
        assertTrue(running.isFinishing());
        assertNull(optimus.getVisit());
        Cursor c = DL_Visits.GET("", 0L, 1011L, 0L);
        assertEquals("a discarded visit is not stored", 0, c.getCount());
        c.close();
    }
}
