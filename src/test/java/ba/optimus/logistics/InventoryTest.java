package ba.optimus.logistics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

import java.time.Duration;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;

public class InventoryTest extends LogisticsTestBase {

    /**
     * The inventory drawer entry lists the user's resources from the server; a resource opens with its
     * holders' log, and its transfer moves it from the driver to a warehouse: the reference is required, then
     * the transfer is posted with both legs appended to the resource's history and the log is fetched again.
     */
    @Test
    public void resourceLogAndTransfer() throws Exception {
        HomeActivity home = loginAndSync(CODE);
        View transfer = openTransfer(home, 0, "Fridge FR-200");
        Fragment view = fragment(home, "inventoryViewFragment");
        assertEquals("Fridge FR-200", ((TextView) view.getView().findViewById(R.id.TOP_NAME)).getText().toString());
        choose(transfer.findViewById(R.id.txb_source_item), "Ana");
        choose(transfer.findViewById(R.id.txb_destination_item), "Central");
        ((EditText) transfer.findViewById(R.id.et_note)).setText("Moved to stock");
        int posts = server.received("inventory/POST_Resource_Transfer_Data").size(), logs = server.received("inventory/GET_Resources_LOG").size();

        transfer.findViewById(R.id.it_header_next).performClick();
        waitFor(() -> true, 0);
        assertEquals(string(R.string.string_field_reference_mandatory), notification());
        assertEquals(posts, server.received("inventory/POST_Resource_Transfer_Data").size());

        ((EditText) transfer.findViewById(R.id.et_reference)).setText("TR-1");
        transfer.findViewById(R.id.it_header_next).performClick();
        JsonNode sent = posted(posts);
        assertEquals(61, sent.path("resource_id").asLong());
        assertEquals(38, sent.path("source").path("option_id").asLong());
        assertEquals(7, sent.path("source").path("item_id").asLong());
        assertEquals(35, sent.path("destination").path("option_id").asLong());
        assertEquals(1, sent.path("destination").path("item_id").asLong());
        assertEquals(2, sent.path("raw").path("transactions").size());
        waitFor(() -> fragment(home, "inventoryTransferFragment") == null && server.received("inventory/GET_Resources_LOG").size() > logs, 10000);
        ListView log = view.getView().findViewById(R.id.mylist);
        waitFor(() -> log.getAdapter() != null && log.getAdapter().getCount() == 2, 10000);
    }

    /** A resource counted by quantity moves at most what its holder has: more is refused, all of it is posted. */
    @Test
    public void quantityTransferIsCappedByTheHolder() throws Exception {
        HomeActivity home = loginAndSync(CODE);
        View transfer = openTransfer(home, 1, "Pallet EUR");
        choose(transfer.findViewById(R.id.txb_source_item), "Ana");
        choose(transfer.findViewById(R.id.txb_destination_item), "Central");
        ((EditText) transfer.findViewById(R.id.et_reference)).setText("TR-2");
        ((EditText) transfer.findViewById(R.id.et_note)).setText("Pallets back to stock");

        int posts = server.received("inventory/POST_Resource_Transfer_Data").size();
        ((EditText) transfer.findViewById(R.id.et_quantity)).setText("10.5");
        transfer.findViewById(R.id.it_header_next).performClick();
        waitFor(() -> true, 0);
        assertEquals(string(R.string.string_explanation_transferred_quantity_exceeded), notification());
        assertEquals(posts, server.received("inventory/POST_Resource_Transfer_Data").size());

        ((EditText) transfer.findViewById(R.id.et_quantity)).setText("10");
        transfer.findViewById(R.id.it_header_next).performClick();
        JsonNode sent = posted(posts);
        assertEquals(62, sent.path("resource_id").asLong());
        assertEquals(10.0, sent.path("quantity").asDouble(), 0);
    }

    /** A quantity of zero moves nothing: it is refused as not valid and not posted. */
    @Test
    public void zeroQuantityTransferIsRefused() {
        HomeActivity home = loginAndSync(CODE);
        View transfer = openTransfer(home, 1, "Pallet EUR");
        choose(transfer.findViewById(R.id.txb_source_item), "Ana");
        choose(transfer.findViewById(R.id.txb_destination_item), "Central");
        ((EditText) transfer.findViewById(R.id.et_reference)).setText("TR-3");
        ((EditText) transfer.findViewById(R.id.et_note)).setText("Nothing to move");

        int posts = server.received("inventory/POST_Resource_Transfer_Data").size();
        ((EditText) transfer.findViewById(R.id.et_quantity)).setText("0");
        transfer.findViewById(R.id.it_header_next).performClick();
        waitFor(() -> true, 0);
        assertEquals(string(R.string.invalid_quantity), notification());
        assertEquals(posts, server.received("inventory/POST_Resource_Transfer_Data").size());
    }

    /** Opens the resource at the position from the inventory drawer entry, then its transfer screen once loaded. */
    private static View openTransfer(HomeActivity home, int position, String name) {
        ListView list = openScreen(home, 224).getView().findViewById(R.id.lvDocuments);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 10000);
        list.getAdapter().getView(position, null, list).performClick();
        waitFor(() -> fragment(home, "inventoryViewFragment") != null && fragment(home, "inventoryViewFragment").getView() != null, 5000);
        fragment(home, "inventoryViewFragment").getView().findViewById(R.id.button_add).performClick();
        waitFor(() -> fragment(home, "inventoryTransferFragment") != null && fragment(home, "inventoryTransferFragment").getView() != null, 5000);
        View transfer = fragment(home, "inventoryTransferFragment").getView();
        TextView title = transfer.findViewById(R.id.lit_header_title);
        waitFor(() -> name.equals(title.getText().toString()), 10000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the screen settles (its spinners' first selection) before the user picks
        return transfer;
    }

    /** Types into an autocomplete field fed by a JsonNodeAdapter and taps its first suggestion. */
    private static void choose(AutoCompleteTextView field, String text) {
        field.requestFocus();
        field.setText(text);
        waitFor(() -> field.getAdapter().getCount() > 0, 5000);
        field.showDropDown();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        field.setListSelection(0);
        field.performCompletion();
        waitFor(() -> true, 0);
    }

    /** The log of the transfer the server receives after the given number of them. */
    private static JsonNode posted(int before) throws Exception {
        waitFor(() -> server.received("inventory/POST_Resource_Transfer_Data").size() > before, 10000);
        JsonNode log = server.received("inventory/POST_Resource_Transfer_Data").get(before).path("log");
        return log.isTextual() ? new ObjectMapper().readTree(log.asText()) : log;
    }
}
