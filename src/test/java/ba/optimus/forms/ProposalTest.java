package ba.optimus.forms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;

/** A commercial proposal for a client with one product line is saved as a form (option 34) and uploaded. */
public class ProposalTest extends FormsTestBase {

    @Test
    public void proposalSavedAndUploaded() throws Exception {
        HomeActivity home = visitStarted();
        quickAction(home, 20);
        Fragment proposal = shown(home, "PROPOSALS");

        // the product search: type, wait for the suggestions, tap the first one
        SearchView search = proposal.getView().findViewById(R.id.searchView);
        search.setQuery("Orange", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        CursorAdapter suggestions = search.getSuggestionsAdapter();
        waitFor(() -> suggestions.getCount() > 0, 5000);
        AutoCompleteTextView field = search.findViewById(R.id.search_src_text);
        suggestions.getView(0, null, new FrameLayout(home));
        field.getOnItemClickListener().onItemClick(null, null, 0, suggestions.getItemId(0));
        idle();

        // the product dialog: quantity 3 on its keypad, save
        Dialog product = ShadowDialog.getLatestDialog();
        product.findViewById(R.id.lit_quantity).performClick();
        for (View key : product.findViewById(R.id.lyt_keyboard).getTouchables())
            if (key instanceof Button && ((Button) key).getText().toString().equals("3"))
                key.performClick();
        product.findViewById(R.id.btn_save).performClick();
        idle();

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
}
