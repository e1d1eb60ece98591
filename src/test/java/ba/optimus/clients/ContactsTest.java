/*
 * Exercises one client's contacts tab: adding a contact through the edit form, editing an existing
 * one, and editing one while its activity is recreated. Each form is the fragment editor finds
 * once the main looper has run. Saving writes to the local contact table, and calling
 * DL_Clients.Sync_Contacts directly sends the pending rows, which the tests then inspect through
 * the newest recorded POST and the server's Contacts dataset. The save checks are asserted in
 * order, first name before contact type.
 */
package ba.optimus.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import ba.optimus.R;
import ba.optimus.activities.ChildActivity;
import ba.optimus.activities.HomeActivity;
import ba.optimus.activities.clients.ClientActivity;
import ba.optimus.data.DL_Clients;
import ba.optimus.fragments.contacts.ContactsFragment;
import ba.optimus.helpers.spinners.SearchableSpinner;

/**
 * The contacts tab of a client lists its contact persons; a new one needs a first name and a
 * type, carries its attributes and tags, and is uploaded (contacts/POST_Contacts); a tapped contact
 * is edited in place and uploaded under its server id.
 */
public class ContactsTest extends ClientsTestBase {

    @Test
    public void addAContactWithAttributesAndTags() {
        ClientActivity client = openClient("Market Centar");
        Fragment page = selectTab(client, "Contacts");
        ListView list = page.getView().findViewById(R.id.lvData);
        // Waiting for an existing contact makes sure the list has loaded before a new row is
        // expected in it.
        waitFor(() -> rowWithText(list, "Mirza Hadzic") != null, 10000);

        page.getView().findViewById(R.id.btn_add_item).performClick();
        View form = editor(client);
        // Saving the empty form stops at the first name check.
        form.findViewById(R.id.btn_save).performClick();
        assertEquals("Enter the first name.", lastNotification());

        ((EditText) form.findViewById(R.id.lit_first_name)).setText("Lejla");
        ((EditText) form.findViewById(R.id.lit_last_name)).setText("Begic");
        ((EditText) form.findViewById(R.id.lit_mobile)).setText("+387 61 000 111");
        // With the names filled, the next missing field reported is the type, so first name is
        // validated before type.
        form.findViewById(R.id.btn_save).performClick();
        assertEquals("Select the contact type.", lastNotification());

        ((SearchableSpinner) form.findViewById(R.id.sp_contact_type)).setSelection(2);
        // The contact attribute "Preferred channel": Phone; the tag "Decision maker".
        ViewGroup attributes = form.findViewById(R.id.attributes);
        ((SearchableSpinner) attributes.getChildAt(1)).setSelection(1);
        ViewGroup tags = form.findViewById(R.id.tag_group);
        tags.getChildAt(0).performClick();
        // Lets the tag toggle and the spinner selections reach their listeners before saving.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        form.findViewById(R.id.btn_save).performClick();
        assertEquals("Saved.", lastNotification());

        ((ContactsFragment) page).restartLoader();
        // The new contact is expected in the list only after the loader has been restarted.
        waitFor(() -> rowWithText(list, "Lejla Begic") != null, 10000);

        // The sync service's upload.
        DL_Clients.Sync_Contacts();
        // Reads the newest recorded upload to that endpoint.
        JsonNode item = last("contacts/POST_Contacts").path("item");
        assertEquals("Lejla", item.path("first_name").asText());
        assertEquals(101, item.path("client_id").asLong());
        assertEquals(2, item.path("contact_type_id").asLong());
        // The upload carries the type's name as well as its id.
        assertEquals("Buyer", item.path("contact_type").asText());
        assertEquals(621, item.path("data").path("attributes").get(0).path("attribute_value_id").asLong());
        assertEquals("Decision maker", item.path("data").path("tags").get(0).path("tag_name").asText());
        // The row this upload added is the second row of the server's Contacts dataset, and its
        // first column equals the local contact_id.
        assertEquals(text("SELECT contact_id FROM contact WHERE first_name = 'Lejla'"),
                server.dataset("contacts/GET_Contacts", "Contacts").get(1).path("c0").asText());
        // After the upload the local row's sync flag reads 1.
        assertEquals("1", text("SELECT sync FROM contact WHERE first_name = 'Lejla'"));
    }

    @Test
    public void editAContact() {
        ClientActivity client = openClient("Market Centar");
        ListView list = selectTab(client, "Contacts").getView().findViewById(R.id.lvData);
        waitFor(() -> rowWithText(list, "Mirza Hadzic") != null, 10000);

        // Tapping a row opens the same form, filled from the stored contact.
        rowWithText(list, "Mirza Hadzic").performClick();
        View form = editor(client);
        assertEquals("mirza@shop.example", ((EditText) form.findViewById(R.id.lit_emailaddress)).getText().toString());
        assertEquals("Owner", ((SearchableSpinner) form.findViewById(R.id.sp_contact_type)).getSelectedItem().toString());
        ((EditText) form.findViewById(R.id.lit_mobile)).setText("+387 61 000 801");
        form.findViewById(R.id.btn_save).performClick();
        assertEquals("Saved.", lastNotification());

        DL_Clients.Sync_Contacts();
        JsonNode item = last("contacts/POST_Contacts").path("item");
        // The upload keeps the existing id 801 and the server's first row then shows the new
        // mobile, so an edit updates the server record instead of adding one.
        assertEquals(801, item.path("contact_id").asLong());
        assertEquals("+387 61 000 801", item.path("mobile").asText());
        assertEquals("+387 61 000 801", server.dataset("contacts/GET_Contacts", "Contacts").get(0).path("c12").asText());
    }

    @Test
    public void aContactEditedAcrossARecreationIsUpdated() {
        HomeActivity home = signIn();
        openDrawerItem(home, 201);
        ChildActivity clients = startedActivity(home, ChildActivity.class);
        ListView rows = clients.findViewById(R.id.list);
        waitFor(() -> rowWithText(rows, "Market Centar") != null, 10000);
        rowWithText(rows, "Market Centar").performClick();
        // Built directly rather than through startedActivity so the controller can recreate it;
        // for the same reason it is not on the base class's list of shown screens and is destroyed
        // in finally.
        ActivityController<ClientActivity> client = Robolectric.buildActivity(ClientActivity.class, shadowOf(clients).getNextStartedActivity()).setup();
        try {
            ListView list = selectTab(client.get(), "Contacts").getView().findViewById(R.id.lvData);
            waitFor(() -> rowWithText(list, "Mirza Hadzic") != null, 10000);
            rowWithText(list, "Mirza Hadzic").performClick();
            editor(client.get());

            // The screen is rotated while the form is open.
            client.recreate();
            // The form is looked up again after recreation because the earlier view belonged to
            // the destroyed activity.
            View form = editor(client.get());
            ((EditText) form.findViewById(R.id.lit_mobile)).setText("+387 61 000 802");
            form.findViewById(R.id.btn_save).performClick();
            assertEquals("Saved.", lastNotification());
            // The new mobile lands on contact 801 itself.
            assertEquals("+387 61 000 802", text("SELECT mobile FROM contact WHERE contact_id = 801"));
            // A single Mirza row means the save after recreation updated contact 801 rather than
            // inserting a copy.
            assertEquals(1, number("SELECT COUNT(*) FROM contact WHERE first_name = 'Mirza'"));
        } finally {
            client.pause().stop().destroy();
        }
    }

    /** The contact form the list opened. */
    private static View editor(ClientActivity client) {
        // Runs pending fragment transactions so the form is attached when it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment edit = client.getSupportFragmentManager().findFragmentByTag("contactEditFragment");
        assertNotNull(edit);
        return edit.getView();
    }

    private static JsonNode last(String endpoint) {
        // Takes the element at size minus one, the newest request recorded for that endpoint.
        return server.received(endpoint).get(server.received(endpoint).size() - 1);
    }
}
