package ba.optimus.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import ba.optimus.AppTestBase;
import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.fragments.ActionFragment;
import ba.optimus.interfaces.NavDrawerItem;

@GraphicsMode(GraphicsMode.Mode.NATIVE) // the selected tab is looked at as the window draws it
public class HomeTest extends AppTestBase {

    /** The home dashboard greets the user and shows today's figures; its start button and the drawer open screens from it. */
    @Test
    public void dashboardQuickActionsAndDrawer() {
        HomeActivity home = login();
        waitFor(() -> text(home, R.id.lit_welcome).contains("Ana") && text(home, R.id.lit_start_text).length() > 0, 20000);
        assertTrue(text(home, R.id.lit_date).length() > 0);
        // the bar's title reads on the blue bar
        Toolbar bar = home.findViewById(R.id.home_toolbar);
        TextView title = null;
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof TextView && bar.getTitle().toString().contentEquals(((TextView) bar.getChildAt(i)).getText())) title = (TextView) bar.getChildAt(i);
        assertNotNull(title);
        assertTrue("bar title", drawnContrast(title, 1, 1) >= 4.5);
        View start = fragment(home, "HOME").getView();
        for (int id : new int[]{R.id.lit_welcome, R.id.lit_date, R.id.lit_start_text, R.id.btn_start})
            assertShown(start, home.findViewById(id));
        // the four tabs each show their word
        for (int id : new int[]{R.id.btn_home, R.id.btn_notification, R.id.btn_messages, R.id.btn_reminders}) {
            ViewGroup tab = home.findViewById(id);
            assertShown(start, tab);
            TextView word = (TextView) tab.getChildAt(0);
            assertTrue(word.getText().length() > 0);
            assertShown(tab, word);
        }
        // a tapped tab stands apart from the others by the bar along its lower edge; its title reads over it
        ViewGroup messages = home.findViewById(R.id.btn_messages), reminders = home.findViewById(R.id.btn_reminders);
        tap(messages);
        assertSelectedTab(messages, (TextView) messages.getChildAt(0), reminders);
        tap(home.findViewById(R.id.btn_home));

        // The start button opens the quick actions; the documents row opens the photo documents
        home.findViewById(R.id.btn_start).performClick();
        waitFor(() -> fragment(home, "actionFragment") != null, 5000);
        ActionFragment actions = (ActionFragment) fragment(home, "actionFragment");
        ViewGroup rows = actions.getView().findViewById(R.id.ll_context);
        View documents = null;
        for (int i = 0; i < rows.getChildCount(); i++)
            if (Integer.valueOf(3).equals(rows.getChildAt(i).getTag())) documents = rows.getChildAt(i);
        assertNotNull(documents);
        assertOpaque(actions.getView());
        scrollTo(documents);
        assertShown(actions.getView(), documents);
        documents.performClick();
        waitFor(() -> fragment(home, "IMAGES") != null && fragment(home, "actionFragment") == null, 5000);

        // A drawer item opens its screen in the home container
        ListView drawer = home.findViewById(R.id.home_drawer_list);
        int products = -1;
        for (int i = 0; i < drawer.getAdapter().getCount(); i++)
            if (((NavDrawerItem) drawer.getAdapter().getItem(i)).getId() == 203) products = i;
        assertTrue(products >= 0);
        ((DrawerLayout) home.findViewById(R.id.home_drawer_layout)).openDrawer(GravityCompat.START, false);
        idle();
        assertShown(drawer, drawer.getChildAt(products - drawer.getFirstVisiblePosition()));
        drawer.performItemClick(null, products, 0);
        waitFor(() -> fragment(home, "203") != null, 5000);
        idle();
        // the screen lies over the home screen and hides its start button
        View screen = fragment(home, "203").getView();
        assertOpaque(screen);
        Rect covered = new Rect(), button = new Rect();
        assertTrue(screen.getGlobalVisibleRect(covered) && home.findViewById(R.id.btn_start).getGlobalVisibleRect(button));
        assertTrue(covered.contains(button));
    }

    static void assertOpaque(View screen) {
        assertTrue(screen.getBackground() != null && screen.getBackground().getOpacity() == PixelFormat.OPAQUE);
    }

    /**
     * The dashboard after the start: the first synchronization, which the app starts itself, fills the dashboard with
     * today's figures of the sample data; before it, with no announcement stored yet, the text still shows.
     */
    @Test
    public void dashboardFiguresAfterTheFirstSynchronization() throws Exception {
        HomeActivity home = launch(CODE);
        waitFor(() -> text(home, R.id.lit_start_text).length() > 0, 20000);
        runStarted(home);
        waitFor(() -> text(home, R.id.lit_start_text).contains("Invoiced today"), 20000);
        String shown = text(home, R.id.lit_start_text);
        assertTrue(shown, shown.contains("Today you took 1.00 orders worth 23.00 in 1.00 visits."));
        assertTrue(shown, shown.contains("Planned visits today: 2.00, completed: 1.00."));
        assertTrue(shown, shown.contains("Summer price list\nNew prices apply from 1 June."));
        assertTrue(shown, shown.contains("Invoiced today: 1 invoices, 26.91 BAM in total."));
    }

    static String text(HomeActivity home, int id) {
        View v = home.findViewById(id);
        return v == null ? "" : ((TextView) v).getText().toString();
    }

    static Fragment fragment(HomeActivity home, String tag) {
        return home.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
