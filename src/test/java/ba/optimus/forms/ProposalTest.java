/*
 * Checks commercial proposals both ways: one entered by the user and uploaded as form 34, and one
 * from the office turned into an order. Before any test runs, the fixture data the stub backend
 * serves is extended with the office's proposal, and the backend is restarted on that data. The
 * visits of this class then download that proposal. The first test drives the search suggestions
 * and the quantity keypad by hand. The second finds the office row by its description and runs
 * create-order from the action mode bar.
 */
package ba.optimus.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.activities.orders.OrderActivity;
import ba.optimus.helpers.optimus;
import ba.optimus.stubs.server.Backend;

/** A commercial proposal for a client with one product line is saved as a form (option 34) and uploaded. */
public class ProposalTest extends FormsTestBase {

    /** The forms download also brings the office's proposal for client 101: one line of orange juice, without a note. */
    @BeforeClass
    public static void officeProposal() throws Exception {
        // The shared fixture file is read as a tree so one more row can be added to the forms
        // dataset before the backend serves it.
        ObjectNode data = (ObjectNode) JSON.readTree(new File("src/test/resources/data/forms.json"));
        ObjectNode proposal = JSON.createObjectNode().put("parent_option_id", 38).put("parent_id", 101).put("parent_name", "Market Centar").put("description", "From the office");
        // One line of 4 units at price_ws 2.5 with no discount; the order test expects that
        // quantity 4 on product 1003.
        proposal.putObject("data").putArray("items").addObject().put("product_id", 1003).put("product_name", "Orange juice 1 l").put("quantity", 4).put("price_ws", 2.5).put("user_discount_percentage", 0);
        ((ArrayNode) data.path("datasets").path("forms/GET_Forms").path("Forms")).addObject().put("c0", 1735815600000L).put("c2", 1).put("c3", proposal.toString())
                .put("c5", 7401).put("c6", 34).put("c8", "a0000000-0000-4000-8000-000000007401").put("c9", 0).put("c10", 1735815600000L).put("c11", 101).put("c12", 38);
        // The backend serving the unchanged fixtures is shut down and replaced, in the shared
        // server field, by one started on the extended data.
        server.shutdown();
        server = new Backend(0).start(new ByteArrayInputStream(JSON.writeValueAsBytes(data)));
    }

    @Test
    public void proposalSavedAndUploaded() throws Exception {
        HomeActivity home = visitStarted();
        quickAction(home, 20);
        Fragment proposal = shown(home, "PROPOSALS");

        // the product search: type, wait for the suggestions, tap the first one
        SearchView search = proposal.getView().findViewById(R.id.searchView);
        search.setQuery("Orange", false);
        // Idles the main looper for a second, so the query's suggestion lookup has time to run
        // before the adapter is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        CursorAdapter suggestions = search.getSuggestionsAdapter();
        waitFor(() -> suggestions.getCount() > 0, 5000);
        AutoCompleteTextView field = search.findViewById(R.id.search_src_text);
        // The first suggestion's view is built before it is picked, as a shown list would do.
        suggestions.getView(0, null, new FrameLayout(home));
        // Calls the item listener directly with the first suggestion's position and id, as a tap
        // would; the parent and view arguments are null.
        field.getOnItemClickListener().onItemClick(null, null, 0, suggestions.getItemId(0));
        idle();

        // the product dialog: quantity 3 on its keypad, save
        Dialog product = ShadowDialog.getLatestDialog();
        product.findViewById(R.id.lit_quantity).performClick();
        // Every touchable button on the keypad labelled 3 is clicked, entering the quantity 3 the
        // upload check expects.
        for (View key : product.findViewById(R.id.lyt_keyboard).getTouchables())
            if (key instanceof Button && ((Button) key).getText().toString().equals("3"))
                key.performClick();
        product.findViewById(R.id.btn_save).performClick();
        idle();

        // The client is chosen after the product; the upload then names client 101 with
        // for_option_id 38.
        pick(proposal, R.id.txb_client, "Market Centar");
        click(proposal, R.id.btn_add);

        JsonNode uploaded = uploadedForm(34);
        assertEquals(38, uploaded.path("for_option_id").asInt());
        assertEquals(101, uploaded.path("for_item_id").asLong());
        JsonNode item = JSON.readTree(uploaded.path("data").asText()).path("data").path("items").get(0);
        assertEquals(1003, item.path("product_id").asLong());
        assertEquals(3, item.path("quantity").asDouble(), 0.001);
        assertSynced(uploaded);
    }

    /** From the proposals list, the office's proposal is turned into an order that holds its line. */
    @Test
    public void proposalTurnedIntoAnOrder() {
        HomeActivity home = visitStarted();
        Fragment proposals = openScreen(home, 211);
        ListView list = proposals.getView().findViewById(R.id.items_list);
        row(proposals, R.id.items_list, 0);
        View office = null;
        // Rows are matched by text, so the office proposal is found wherever it falls in the list.
        for (int i = 0; i < list.getChildCount(); i++)
            if (hasText(list.getChildAt(i), "From the office")) office = list.getChildAt(i);
        assertNotNull(office);

        // a long press offers the row's actions; create order, then Yes
        office.performLongClick();
        idle();
        ViewGroup bar = home.findViewById(R.id.action_mode_bar);
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof ActionMenuView)
                ((ActionMenuView) bar.getChildAt(i)).getMenu().performIdentifierAction(R.id.action_create_order, 0);
        idle();
        // Confirming with Yes starts OrderActivity with an order built from the proposal.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        idle();

        assertEquals(OrderActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, optimus.getOrder().items.size());
        assertEquals(1003, optimus.getOrder().items.get(0).ProductID);
        // Quantity 4 is the office proposal's own, carried unchanged into the order line.
        assertEquals(4, optimus.getOrder().items.get(0).Quantity, 0.001);
    }
}
