package ba.optimus.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.data.DL_Sync;

/** A competitor's product marked out of stock is saved as a form (option 64) and uploaded. */
public class OutOfStockTest extends FormsTestBase {

    @Test
    public void outOfStockSavedAndUploaded() throws Exception {
        HomeActivity home = visitStarted();
        quickAction(home, 16);
        Fragment form = shown(home, "OUT OF STOCK");
        choose(form, R.id.sp_competition, "Rival Drinks");
        assertListShown(form, R.id.list);
        row(form, R.id.list, 0).performClick();
        type(form, R.id.txb_note, "empty shelf");
        click(form, R.id.btn_save);

        JsonNode uploaded = uploadedForm(64);
        assertEquals(18, uploaded.path("for_option_id").asInt());
        assertEquals(DELIVERY_PLACE, uploaded.path("for_item_id").asLong());
        JsonNode data = JSON.readTree(uploaded.path("data").asText());
        assertEquals("empty shelf", data.path("note").asText());
        JsonNode product = data.path("products").get(0);
        assertEquals(1001, product.path("product_id").asLong());
        assertTrue(product.path("checked").asBoolean());
        assertSynced(uploaded);
    }

    /** The start location keeps the time the form was filled in, not the later time of the save. */
    @Test
    public void startTimeIsWhenOpened() throws Exception {
        HomeActivity home = visitStarted();
        quickAction(home, 16);
        Fragment form = shown(home, "OUT OF STOCK");
        choose(form, R.id.sp_competition, "Rival Drinks");
        row(form, R.id.list, 0).performClick();
        long filled = System.currentTimeMillis();
        waitFor(() -> System.currentTimeMillis() > filled + 300, 5000);
        click(form, R.id.btn_save);

        JsonNode data = JSON.readTree(uploadedForm(64).path("data").asText());
        assertTrue("start " + data.path("start_location") + " end " + data.path("end_location"),
                data.path("start_location").path("dt").asLong() <= filled);
    }

    /**
     * Entry 7100 has a colleague's two comments, not yet read (loaded as the app loads messages): its row reads
     * "Comments 2", the count in the unread colour that reads on the row as drawn; 7101 has none.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) // rows laid out with their texts' real widths
    public void commentsCountedOnTheirRow() {
        HomeActivity home = visitStarted();
        DL_Sync.Load_Messages(true, false);
        ListView list = openScreen(home, 225).getView().findViewById(R.id.list);
        View commented = shownRow(list, "7100");
        assertCommentsCounted(list, commented, R.id.lit_comments_count, "2", shownRow(list, "7101"));
        TextView count = commented.findViewById(R.id.lit_comments_count);
        assertEquals(app().getColor(R.color.colorAccent), count.getCurrentTextColor());
        double unread = drawnLetterContrast(count, 1, 1);
        assertTrue("unread count on its row: contrast " + unread, unread >= 4.5);
    }
}
