package ba.optimus.orders;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.time.Duration;

import ba.optimus.AppTestBase;
import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.interfaces.NavDrawerItem;

/**
 * The standard order model's tests. The stand-in serves src/test/resources/data/orders.json: the sample
 * account (clients 101 Market Centar and 102 Kiosk Most with their delivery places, five products with
 * a price list, order statuses, payment methods, and the delivered order 5001 of place 1011), user
 * "demo" and user "debt", whose account blocks orders of clients with a due amount
 * (BLOCK_CLIENTS_ORDER 1); client 101 is checked against its credit limit and owes 120.00
 * (reports/GET_Client_Accounts), and payment method 1 (Cash) checks the credit limit.
 */
public abstract class OrdersTestBase extends AppTestBase {
    protected static final ObjectMapper JSON = new ObjectMapper();

    @BeforeClass
    public static void ordersData() throws Exception {
        useData("src/test/resources/data/orders.json");
    }

    /** Opens the quick-action menu from the home screen's start button and taps the entry with that tag. */
    protected static void quickAction(FragmentActivity home, int tag) {
        click(home.findViewById(R.id.btn_start));
        Fragment menu = home.getSupportFragmentManager().findFragmentByTag("actionFragment");
        assertNotNull("quick actions shown", menu);
        ViewGroup rows = menu.getView().findViewById(R.id.ll_context);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (Integer.valueOf(tag).equals(rows.getChildAt(i).getTag())) {
                click(rows.getChildAt(i));
                return;
            }
        }
        throw new AssertionError("no quick action " + tag);
    }

    /** Taps the drawer entry with that menu id. */
    protected static void drawer(HomeActivity home, long id) {
        ListView list = home.findViewById(R.id.home_drawer_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((NavDrawerItem) list.getAdapter().getItem(i)).getId() == id) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no drawer entry " + id);
    }

    /** Long-presses a row and returns the menu of the action mode it starts. */
    protected static Menu actions(FragmentActivity activity, View row) {
        assertNotNull("row to press", row);
        row.performLongClick();
        idle();
        ActionMenuView menu = find(activity.getWindow().getDecorView(), ActionMenuView.class, R.id.action_mode_bar);
        assertNotNull("action mode shown", menu);
        return menu.getMenu();
    }

    /** Taps an entry of an action mode's menu. */
    protected static void tap(Menu menu, int id) {
        assertTrue("entry offered", menu.findItem(id).isVisible());
        menu.performIdentifierAction(id, 0);
        idle();
    }

    /** The first view of that type inside the view with that id. */
    protected static <T extends View> T find(View root, Class<T> type, int within) {
        View parent = root.findViewById(within);
        return parent == null ? null : find(parent, type);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return (T) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** Types into an autocomplete field and picks the suggestion shown first, as a tap on it does. */
    protected static void pick(AutoCompleteTextView field, String text) {
        field.requestFocus();
        field.setText(text);
        idle();
        field.showDropDown();
        idle();
        assertNotNull("suggestions for " + text, field.getAdapter());
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
        idle();
    }

    /**
     * Lets background work finish and the main looper's clock run on half a second (delayed messages).
     * It hides AppTestBase.idle(): the helpers here that idle keep their own copy, bound to it.
     */
    protected static void idle() {
        long until = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > until, 5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    protected static void click(View v) {
        assertNotNull("view to tap", v);
        v.performClick();
        idle();
    }

    /** Taps the number pad keys of a pad view (its buttons' texts). */
    protected static void keys(View pad, String keys) {
        for (char k : keys.toCharArray()) {
            Button key = null;
            for (View v : pad.getTouchables())
                if (v instanceof Button && ((Button) v).getText().toString().equals(String.valueOf(k))) key = (Button) v;
            assertNotNull("key " + k, key);
            key.performClick();
        }
        idle();
    }

    /** Lays a list out (so its rows exist) and returns the row showing that text. */
    protected static View row(AbsListView list, String text) {
        layout(list);
        idle();
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (hasText(list.getChildAt(i), text)) return list.getChildAt(i);
        return null;
    }

    protected static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 4000);
    }

}
