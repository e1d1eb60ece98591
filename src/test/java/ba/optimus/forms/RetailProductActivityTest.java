package ba.optimus.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.data.DL_Sync;
import ba.optimus.helpers.optimus;

import java.time.Duration;

/**
 * The checklist of a retail product activity is saved as a form (option 91) and uploaded; a pull on the
 * activities and on the activity's log reloads them.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the unread count is looked at as the window draws it
public class RetailProductActivityTest extends FormsTestBase {

    @Test
    public void checklistSavedAndUploaded() throws Exception {
        HomeActivity home = visitStarted();
        DL_Sync.Load_Messages(true, false);
        quickAction(home, 48);
        assertPullReloads(shown(home, "RETAIL PRODUCT ACTIVITY").getView().findViewById(R.id.list));
        row(shown(home, "RETAIL PRODUCT ACTIVITY"), R.id.list, 0).performClick();
        idle();
        ListView log = shown(home, "retailProductActivityLogFragment").getView().findViewById(R.id.list);
        assertPullReloads(log);
        // a downloaded check with two comments, one unread, reads "Comments 2" in its row; one without shows no caption
        waitFor(() -> log.getChildCount() == 2, 10000);
        assertCommentsCounted(log, log.getChildAt(0), R.id.lit_comments_count, "2", log.getChildAt(1));
        TextView count = log.getChildAt(0).findViewById(R.id.lit_comments_count);
        // the unread count (marked white) reads on its badge as drawn
        assertEquals(app().getColor(R.color.white), count.getCurrentTextColor());
        double unread = drawnLetterContrast(count, 1, 1);
        assertTrue("unread count on its badge: contrast " + unread, unread >= 4.5);
        click(shown(home, "retailProductActivityLogFragment"), R.id.fab_add);

        Fragment checklist = shown(home, "retailProductActivityAddFragment");
        assertListShown(checklist, R.id.list);
        ListView list = checklist.getView().findViewById(R.id.list);
        // a product not sold (from the activity, not added) reads on the screen, in a hue apart from the added ones
        TextView name = list.getChildAt(0).findViewById(R.id.lit_text);
        double contrast = contrastOnBackground(name);
        assertTrue("product not sold reads: contrast " + contrast, contrast >= 4.5);
        float[] notSold = new float[3], added = new float[3];
        ColorUtils.colorToHSL(name.getCurrentTextColor(), notSold);
        ColorUtils.colorToHSL(ContextCompat.getColor(home, R.color.primarycolor), added);
        assertTrue("not sold apart from added", Math.abs(notSold[0] - added[0]) > 60);
        // the last row, scrolled to, lies clear of the scan button that floats over the list
        list.setSelection(list.getCount() - 1);
        idle();
        Rect row = new Rect(), scan = new Rect();
        list.getChildAt(list.getChildCount() - 1).getGlobalVisibleRect(row);
        assertShown(checklist.getView(), checklist.getView().findViewById(R.id.btn_add));
        checklist.getView().findViewById(R.id.btn_add).getGlobalVisibleRect(scan);
        assertFalse("scan button " + scan + " over the last row " + row, Rect.intersects(row, scan));
        type(checklist, R.id.note, "all on shelf");
        click(checklist, R.id.btn_back);
        dialogClick(R.id.btn_ok);

        JsonNode uploaded = uploadedForm(91);
        assertEquals(DELIVERY_PLACE, uploaded.path("for_item_id").asLong());
        JsonNode data = JSON.readTree(uploaded.path("data").asText());
        assertEquals("all on shelf", data.path("note").asText());
        assertEquals(1001, data.path("products").get(0).path("id").asLong());
        assertSynced(uploaded);
    }

    @Test
    public void productSearchAddsTheTappedSuggestion() {
        HomeActivity home = visitStarted();
        quickAction(home, 48);
        row(shown(home, "RETAIL PRODUCT ACTIVITY"), R.id.list, 0).performClick();
        idle();
        click(shown(home, "retailProductActivityLogFragment"), R.id.fab_add);
        click(shown(home, "retailProductActivityAddFragment"), R.id.product_search);
        Fragment search = shown(home, "searchProductFragment");
        SearchView field = search.getView().findViewById(R.id.searchView);
        field.setQuery("Mineral water", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitFor(() -> field.getSuggestionsAdapter().getCount() == 2, 5000);
        // the drop-down draws both suggestions, then the first (Mineral water 0.5 l) is tapped
        for (int i = 0; i < 2; i++) field.getSuggestionsAdapter().getView(i, null, new FrameLayout(home));
        ((AutoCompleteTextView) field.findViewById(R.id.search_src_text)).getOnItemClickListener().onItemClick(null, null, 0, 0);
        click(search, R.id.ok);
        JsonNode products = optimus.getForm().data.path("products");
        assertEquals("Mineral water 0.5 l", products.get(products.size() - 1).path("name").asText());
        assertEquals(1001, products.get(products.size() - 1).path("id").asLong());
    }
}
