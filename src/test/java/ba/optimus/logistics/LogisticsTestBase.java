package ba.optimus.logistics;

import android.database.Cursor;
import android.widget.AutoCompleteTextView;

import androidx.fragment.app.Fragment;

import org.junit.BeforeClass;

import ba.optimus.AppTestBase;
import ba.optimus.activities.HomeActivity;
import ba.optimus.fragments.ActionFragment;


/**
 * What the logistics tests share: data/logistics.json (the demo user as stockman, access level 12, who
 * syncs from the screen, and a "pickup" user, level 13; a locked dispatch route for today), logging in
 * with a full synchronization, and opening a quick action of the start button.
 */
public abstract class LogisticsTestBase extends AppTestBase {

    @BeforeClass
    public static void useLogisticsData() throws Exception {
        useData("src/test/resources/data/logistics.json");
    }

    /** Types into an autocomplete field and picks its first suggestion, as a user taps it. */
    protected static void pick(AutoCompleteTextView field, String text) {
        field.setText(text);
        waitFor(() -> field.getAdapter() != null && field.getAdapter().getCount() > 0, 5000);
        Cursor c = (Cursor) field.getAdapter().getItem(0);
        c.moveToPosition(0);
        int id = c.getColumnIndex("_id");
        field.getOnItemClickListener().onItemClick(null, null, 0, id < 0 ? 0 : c.getLong(id));
    }

    static Fragment fragment(HomeActivity home, String tag) {
        return home.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
