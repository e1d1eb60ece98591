/*
 * Robolectric tests of the quantity corrections screens for rep demo: a full correction saved and
 * posted as a form, an empty conclude refused, the comment count on list rows, and the readability
 * of a tab title. Every test signs in first, because openEditor and quickAction start from the
 * resulting home activity. openEditor reaches the editor through quick action 47, and pickProduct
 * chooses a product through the autocomplete. The sent form is read back from the stub server's
 * recorded forms/POST_Form requests after DL_Forms.Sync pushes it.
 */
package ba.optimus.orders2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.data.DL_Forms;
import ba.optimus.fragments.orders.quantity_corrections.QuantityCorrectionsEditFragment;
import ba.optimus.helpers.MultiSelectionSpinner;

/**
 * From the quick actions a rep opens the quantity corrections, picks direction North and
 * today's water 0.5 l, lowers Kiosk Most's ordered 2 by 1 and concludes: one correction form
 * (option 89) is saved and sent.
 */
public class QuantityCorrectionsTest extends Orders2TestBase {

    @Test
    public void correctionIsSavedAndSent() throws Exception {
        QuantityCorrectionsEditFragment edit = openEditor(signIn("demo"));
        MultiSelectionSpinner directions = edit.getView().findViewById(R.id.sp_directions);
        // The spinner's choice listener is called directly, with no dialog, as if row 0 had been
        // checked.
        directions.onClick(null, 0, true); // North ticked in the spinner's list
        pickProduct(edit, "0.5");

        ListView clients = edit.getView().findViewById(R.id.list);
        View kiosk = rowWithText(clients, "Kiosk Most");
        // rowWithText returns null when no laid-out row holds the text, which means the client
        // list was not filtered to today's buyers of the product.
        assertNotNull("Kiosk Most ordered the product today", kiosk);
        ((EditText) kiosk.findViewById(R.id.txb_item)).setText("1");
        pause(500); // the totals count up
        click(edit, R.id.btn_add);
        click(edit, R.id.btn_conclude);
        assertEquals(string(R.string.order_sent_successfully), notification());

        // Pushes the saved forms to the stub server, which records each request body for
        // server.received.
        DL_Forms.Sync();
        List<JsonNode> posts = server.received("forms/POST_Form");
        assertEquals(1, posts.size());
        // The item field is a JSON string and is parsed again; its data field is itself a string
        // wrapping a data array.
        JsonNode form = JSON.readTree(posts.get(0).path("item").asText());
        assertEquals(89, form.path("option_id").asInt());
        JsonNode correction = JSON.readTree(form.path("data").asText()).path("data").get(0);
        assertEquals(1001, correction.path("product_id").asLong());
        // Client 102 must show a reduction of 1, from the 1 typed into Kiosk Most's row; every
        // other client must show 0.
        for (JsonNode client : correction.path("clients_quantity"))
            assertEquals(client.path("client_id").asLong() == 102 ? 1 : 0, client.path("reduction").asInt());
    }

    @Test
    public void nothingAddedIsNotConcluded() {
        QuantityCorrectionsEditFragment edit = openEditor(signIn("demo"));
        // No product or client was added, so concluding is refused with insert_data_to_continue.
        click(edit, R.id.btn_conclude);
        assertEquals(string(R.string.insert_data_to_continue), notification());
    }

    /** Correction 7120 has the approver's two comments (downloaded at sign-in): its row reads "Comments 2"; 7121 has none. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) // rows laid out with their texts' real widths
    public void commentsCountedOnTheirRow() {
        HomeActivity home = signIn("demo");
        quickAction(home, 47);
        ListView list = shown(home, "QUANTITY CORRECTIONS").getView().findViewById(R.id.list);
        // The row of 7120 must show "2" in lit_comments_count, and the row of 7121 is passed as
        // the one without comments.
        assertCommentsCounted(list, shownRow(list, "7120"), R.id.lit_comments_count, "2", shownRow(list, "7121"));
    }

    /** The tapped tab's title reads over the tab as the window draws it. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void selectedTabReads() {
        QuantityCorrectionsEditFragment edit = openEditor(signIn("demo"));
        TextView items = edit.getView().findViewById(R.id.btn_items);
        click(items);
        // Frames are drawn first so that drawnContrast samples real pixels. For a 200 by 48 tab it
        // reads at (150, 24) and needs at least 4.5 to 1.
        drawFrames(items);
        assertTrue("Items over its tab", drawnContrast(items, items.getWidth() * 3 / 4, items.getHeight() / 2) >= 4.5);
    }

    /** Quick action 47 on the home screen, then the list's add button. */
    static QuantityCorrectionsEditFragment openEditor(HomeActivity home) {
        // The start button opens the action menu, which is looked up by its tag actionFragment.
        click(home.findViewById(R.id.btn_start));
        Fragment menu = home.getSupportFragmentManager().findFragmentByTag("actionFragment");
        ViewGroup rows = menu.getView().findViewById(R.id.ll_context);
        View row = null;
        // Rows are matched by an Integer tag of 47; if more than one matches, the last one is
        // kept.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (Integer.valueOf(47).equals(rows.getChildAt(i).getTag())) row = rows.getChildAt(i);
        click(row);
        // The list fragment's add button opens the editor, which is returned by its tag.
        click(shown(home, "QUANTITY CORRECTIONS"), R.id.ib_add);
        return shown(home, "quantityCorrectionsEditFragment");
    }

    /**
     * Setting the text starts the adapter's filtering; once it has results, the click listener is
     * called with position 0 and the first item's id, just as tapping the top suggestion would,
     * and idle() lets the selection handlers finish.
     */
    static void pickProduct(QuantityCorrectionsEditFragment edit, String name) {
        AutoCompleteTextView product = edit.getView().findViewById(R.id.txb_product);
        product.setText(name);
        ListAdapter suggestions = product.getAdapter();
        waitFor(() -> suggestions.getCount() > 0, 5000);
        product.getOnItemClickListener().onItemClick(null, null, 0, suggestions.getItemId(0));
        idle();
    }
}
