/*
 * Opens the Ilidza place of Market Centar, adds an attribute value through the properties tab's
 * dialog and follows it to the upload. choose shows the dialog and picks an attribute and one of
 * its values. The first value is saved straight onto the place and sent by DL_Additional.Sync; the
 * second is held back as a request, listed in the requests fragment and sent by DL_Forms.Sync. The
 * uploaded bodies hold JSON as text, so they are parsed again before their fields are read.
 */
package ba.optimus.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import ba.optimus.R;
import ba.optimus.activities.deliveryplaces.DeliveryPlaceActivity;
import ba.optimus.data.DL_Additional;
import ba.optimus.data.DL_Forms;
import ba.optimus.helpers.spinners.SearchableSpinner;

/**
 * On a delivery place's properties tab a chosen attribute value is written to the place and
 * uploaded (attributes/POST_Attribute); a value that needs approval is filed as a request form
 * instead (option 115), listed under the place's requests and uploaded (forms/POST_Form).
 */
public class DeliveryPlaceAttributesTest extends ClientsTestBase {

    @Test
    public void aValueIsSavedOnThePlaceAndUploaded() throws Exception {
        DeliveryPlaceActivity place = openDeliveryPlace("Market Centar", "Market Centar - Ilidza");
        View properties = selectTab(place, "Properties").getView();
        ListView list = properties.findViewById(R.id.list);

        // Positions 0 and 0 pick the value that is saved directly, listed as Small.
        choose(properties, 0, 0).findViewById(R.id.btn_save).performClick();
        assertEquals("Saved.", lastNotification());
        waitFor(() -> rowWithText(list, "Small") != null, 10000);
        // The place's row shows the attribute name next to the value.
        assertTrue(texts(rowWithText(list, "Small")).contains("Shelf size"));

        // The sync service's upload.
        DL_Additional.Sync();
        // The item field is a JSON string, hence the second parse.
        JsonNode item = new ObjectMapper().readTree(server.received("attributes/POST_Attribute").get(0).path("item").asText());
        assertEquals(1012, item.path("item_id").asLong());
        assertEquals(611, item.path("attribute_value_id").asLong());
        // The log row for place 1012 is marked synced after the upload.
        assertEquals("1", text("SELECT sync FROM attribute_value_log WHERE item_id = 1012"));
    }

    @Test
    public void aValueThatNeedsApprovalIsFiledAsARequest() throws Exception {
        DeliveryPlaceActivity place = openDeliveryPlace("Market Centar", "Market Centar - Ilidza");
        View properties = selectTab(place, "Properties").getView();
        ListView list = properties.findViewById(R.id.list);

        Dialog dialog = choose(properties, 0, 1);
        dialog.findViewById(R.id.btn_save).performClick();
        assertEquals("The request for approval is saved.", lastNotification());
        // Filing a request closes the dialog.
        assertTrue(!dialog.isShowing());
        // The place's own list does not gain the requested value, checked at once without waiting.
        assertNull(rowWithText(list, "Large"));

        properties.findViewById(R.id.btn_requests).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The requests open in a fragment with this tag, committed by the looper run just before.
        ListView requests = place.getSupportFragmentManager().findFragmentByTag("deliveryPlaceRequestsFragment").getView().findViewById(R.id.list);
        waitFor(() -> rowWithText(requests, "Large") != null, 10000);
        assertTrue(texts(rowWithText(requests, "Large")).contains("Shelf size"));

        // The sync service's upload.
        DL_Forms.Sync();
        JsonNode form = new ObjectMapper().readTree(server.received("forms/POST_Form").get(0).path("item").asText());
        assertEquals(115, form.path("option_id").asInt());
        assertEquals(18, form.path("for_option_id").asInt());
        assertEquals(1012, form.path("for_item_id").asLong());
        // The form's data field is itself JSON text, so it is parsed a third time.
        JsonNode data = new ObjectMapper().readTree(form.path("data").asText());
        assertEquals("Large", data.path("attribute_value_name").asText());
        assertEquals(1, data.path("status").asInt());
    }

    /** Taps add on the properties tab and picks the attribute and value at those positions. */
    private static Dialog choose(View properties, int attribute, int value) {
        properties.findViewById(R.id.btn_add).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        SearchableSpinner attributes = dialog.findViewById(R.id.sp_properties);
        attributes.setSelection(attribute);
        // Picking the attribute fills the value spinner through posted work, so the looper is
        // advanced and the adapter checked before a value is chosen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        SearchableSpinner values = dialog.findViewById(R.id.sp_values);
        assertNotNull(values.getAdapter());
        values.setSelection(value);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return dialog;
    }
}
