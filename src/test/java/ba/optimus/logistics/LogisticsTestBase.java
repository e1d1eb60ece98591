package ba.optimus.logistics;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.BeforeClass;

import ba.optimus.AppTestBase;
import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.fragments.ActionFragment;
import ba.optimus.fragments.products.dispatch.ProductsFragment;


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

    /**
     * The dispatch products dialog as a person uses it: a pull on its list, which the dialog does not refresh, shows
     * no spinner; its SAVE is shown and its word reads against the button's colour (4.5:1).
     */
    static void assertProductsDialogReadable(ProductsFragment products) {
        ListView items = products.getView().findViewById(R.id.list);
        pull(items);
        assertNoSpinner(items);
        TextView save = products.getView().findViewById(R.id.btn_save);
        assertShown(products.getView(), save);
        assertTrue("SAVE reads: contrast " + contrast(save), contrast(save) >= 4.5);
    }

    static Fragment fragment(HomeActivity home, String tag) {
        return home.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
