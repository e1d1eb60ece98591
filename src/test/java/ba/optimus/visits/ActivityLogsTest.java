package ba.optimus.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;

/** E41: the activity log (drawer 501) and one record of it. */
public class ActivityLogsTest extends VisitsTestBase {

    @Test
    public void logAndOneRecord() {
        HomeActivity home = loginAndSync();
        drawer(home, 501);
        Fragment logs = home.getSupportFragmentManager().findFragmentByTag("501");
        ListView list = logs.getView().findViewById(R.id.chat_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 5000);
        View row = list.getAdapter().getView(0, null, list);
        String text = texts(row);
        assertTrue(text, text.contains("Merchandising") && text.contains("Promo stand built") && text.contains("01:00:00"));

        row.performClick();
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("activityLogViewFragment") != null, 5000);
        View record = home.getSupportFragmentManager().findFragmentByTag("activityLogViewFragment").getView();
        waitFor(() -> ((TextView) record.findViewById(R.id.lit_note)).getText().length() > 0, 5000);
        assertEquals("Promo stand built", ((TextView) record.findViewById(R.id.lit_note)).getText().toString());
        assertEquals("Merchandising", ((TextView) record.findViewById(R.id.lit_activity)).getText().toString());
        assertEquals("Market Centar", ((TextView) record.findViewById(R.id.lit_client)).getText().toString());
        assertEquals("Market Centar - Titova", ((TextView) record.findViewById(R.id.lit_delivery_place)).getText().toString());
        assertEquals("01:00:00", ((TextView) record.findViewById(R.id.btn_submit)).getText().toString());
    }
}
