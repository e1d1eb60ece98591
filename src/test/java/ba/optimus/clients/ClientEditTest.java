/*
 * Walks through adding a delivery place from the client list: the add button opens the edit
 * fragment, the save button is tried repeatedly to check each required-field message in turn, and
 * a parent client is picked from the autocomplete suggestions. Filling the form then triggers an
 * upload, and the JSON the test server received is checked field by field. The second test shows
 * that the pick is tied to the text, so typing over a picked client leaves the form without a
 * parent.
 */
package ba.optimus.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

import java.time.Duration;
import java.util.List;

import ba.optimus.R;
import ba.optimus.activities.ChildActivity;
import ba.optimus.activities.HomeActivity;
import ba.optimus.data.DL_Forms;

/**
 * The client list's add button opens the form for a new location, client or delivery place;
 * a name and the client it belongs to are required, attributes may be added; the saved record is a form (option 18 for a
 * delivery place) that the sync service uploads first among the forms (forms/POST_Form).
 */
public class ClientEditTest extends ClientsTestBase {

    @Test
    public void aNewDeliveryPlaceIsFiledAndUploaded() throws Exception {
        HomeActivity home = signIn();
        openDrawerItem(home, 201);
        ChildActivity clients = startedActivity(home, ChildActivity.class);
        View add = clients.findViewById(R.id.btn_add);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        // The add click commits the edit fragment through the main looper, so it has to run before
        // the fragment can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment edit = clients.getSupportFragmentManager().findFragmentByTag("clientEditFragment");
        View form = edit.getView();

        ((Spinner) form.findViewById(R.id.sp_type)).setSelection(2);
        form.findViewById(R.id.btn_save).performClick();
        // Saving with no name stops at the first check; the parent is not validated yet.
        assertEquals("Enter the name.", lastNotification());

        ((EditText) form.findViewById(R.id.txb_name)).setText("Market Centar - Stup");
        ((EditText) form.findViewById(R.id.txb_address)).setText("Stupska 3");
        form.findViewById(R.id.btn_save).performClick();
        assertEquals("Choose the client it belongs to.", lastNotification());

        // Typing part of the client's name and picking the suggestion.
        AutoCompleteTextView parent = form.findViewById(R.id.txb_client);
        parent.setText("Market");
        // Suggestions are filtered asynchronously, so the test polls until exactly one match for
        // "Market" is in the adapter, waiting up to 10 seconds.
        waitFor(() -> parent.getAdapter().getCount() == 1, 10000);
        parent.showDropDown();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Committing the completion with the first row's id acts as a user picking it, and the
        // field text is replaced by the full client name.
        parent.onCommitCompletion(new CompletionInfo(parent.getAdapter().getItemId(0), 0, null));
        assertEquals("Market Centar", parent.getText().toString());

        // A client attribute: Segment = Key account.
        form.findViewById(R.id.btn_attribute).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View attribute = clients.getSupportFragmentManager().findFragmentByTag("attributes_add_fragment").getView();
        assertEquals("Key account", ((Spinner) attribute.findViewById(R.id.sp_values)).getSelectedItem().toString());
        attribute.findViewById(R.id.buttonSave).performClick();
        // The attribute row's texts in order: "Se", then the attribute name, then the chosen
        // value.
        assertEquals(List.of("Se", "Segment", "Key account"), texts(form.findViewById(R.id.ll_attributes)));

        form.findViewById(R.id.btn_save).performClick();
        assertEquals("Saved.", lastNotification());
        // A successful save removes the edit fragment.
        assertNull(clients.getSupportFragmentManager().findFragmentByTag("clientEditFragment"));

        // The sync service uploads new objects first.
        DL_Forms.Sync_Objects();
        // The "item" field is itself a JSON string, and its "data" field is another, so each is
        // parsed again before it is read.
        JsonNode item = new ObjectMapper().readTree(server.received("forms/POST_Form").get(0).path("item").asText());
        assertEquals(18, item.path("option_id").asInt());
        JsonNode data = new ObjectMapper().readTree(item.path("data").asText());
        assertEquals("Market Centar - Stup", data.path("name").asText());
        assertEquals("Stupska 3", data.path("address").asText());
        assertEquals("Market Centar", data.path("parent_name").asText());
        // The id of the picked client, 101, travels with its name, so the pick itself is saved and
        // not only the typed text.
        assertEquals(101, data.path("parent_id").asLong());
        assertEquals(18, data.path("option_id").asInt());
        assertEquals("Key account", data.path("attributes").get(0).path("value_name").asText());
        // After the sync, the local form row is expected to be marked with sync = 1.
        assertNotNull(text("SELECT form_id FROM form WHERE option_id = 18 AND sync = 1"));
    }

    @Test
    public void aNameTypedOverThePickedClientIsNotSavedWithItsId() {
        HomeActivity home = signIn();
        openDrawerItem(home, 201);
        ChildActivity clients = startedActivity(home, ChildActivity.class);
        clients.findViewById(R.id.btn_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View form = clients.getSupportFragmentManager().findFragmentByTag("clientEditFragment").getView();
        ((Spinner) form.findViewById(R.id.sp_type)).setSelection(2);
        ((EditText) form.findViewById(R.id.txb_name)).setText("Market Centar - Stup");

        AutoCompleteTextView parent = form.findViewById(R.id.txb_client);
        parent.requestFocus();
        parent.setText("Market");
        waitFor(() -> parent.getAdapter().getCount() == 1, 10000);
        parent.showDropDown();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        parent.onCommitCompletion(new CompletionInfo(parent.getAdapter().getItemId(0), 0, null));
        // Another name typed over the picked client, without picking it.
        parent.setText("Kiosk Most");
        form.findViewById(R.id.btn_save).performClick();
        assertEquals("Choose the client it belongs to.", lastNotification());
    }
}
