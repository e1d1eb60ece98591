/*
 * Opens the announcements screen from home, checks that pulling its list reloads it, then opens
 * the first announcement and its single attached file. The file page is checked only through the
 * address its web view last loaded.
 */
package ba.optimus.records;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.junit.Test;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.data.DL_Sync;

/** The company announcements from the drawer, one announcement with its text, and its attached file. */
public class AnnouncementsTest extends RecordsTestBase {

    @Test
    public void readAnnouncementAndItsFile() {
        HomeActivity home = login();
        DL_Sync.Load_Forms(true, false);

        Fragment list = openScreen(home, 1002);
        ListView rows = list.getView().findViewById(R.id.list);
        // The pull-to-refresh check runs first, so the row opened next comes from the reloaded
        // list.
        assertPullReloads(rows);
        row(rows, 0).performClick();
        idle();
        Fragment view = shown(home, "announcementViewFragment");
        assertEquals("New price list", text(view, R.id.lit_header_title));
        assertEquals("Prices change on 1 March.", text(view, R.id.lit_description).trim());

        ViewGroup files = view.getView().findViewById(R.id.ll_container);
        assertEquals(1, files.getChildCount());
        files.getChildAt(0).performClick();
        idle();
        Fragment file = shown(home, "fileViewFragment");
        WebView page = file.getView().findViewById(R.id.ww_content);
        String url = shadowOf(page).getLastLoadedUrl();
        // The attachment opens in an embedded online viewer: the file's own address goes into the
        // viewer's url parameter, percent-encoded, which is why the end of the address is compared
        // in its encoded form.
        assertTrue(url, url.startsWith("https://drive.google.com/viewerng/viewer?embedded=true&url="));
        assertTrue(url, url.endsWith("url=https%3A%2F%2Ffiles.app.example%2F3%2FAnnouncements%2F7001%2Fprice-list.pdf"));
    }
}
