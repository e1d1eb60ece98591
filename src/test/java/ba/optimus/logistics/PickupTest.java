package ba.optimus.logistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zj.btsdk.BluetoothService;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.Charset;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.optimus;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickupTest extends LogisticsTestBase {

    /**
     * The pickup user records goods taken back from a client (products and client are required),
     * the pickup is uploaded as option 53, and its receipt goes to the paired printer.
     */
    @Test
    public void pickupIsSavedUploadedAndPrinted() throws Exception {
        pairPrinter();

        HomeActivity home = loginAndSync("pickup");
        quickAction(home, 46);
        waitFor(() -> fragment(home, "PICKUP") != null && fragment(home, "PICKUP").getView() != null, 5000);
        Fragment pickups = fragment(home, "PICKUP");
        pickups.getView().findViewById(R.id.btnAdd).performClick();
        waitFor(() -> fragment(home, "pickupAddFragment") != null && fragment(home, "pickupAddFragment").getView() != null, 5000);
        View add = fragment(home, "pickupAddFragment").getView();

        add.findViewById(R.id.ll_btn_reception).performClick();
        waitFor(() -> true, 0);
        assertEquals(string(R.string.missingproducts), notification());

        add.findViewById(R.id.btn_add).performClick();
        waitFor(() -> fragment(home, "receptionAddProductFragment") != null && fragment(home, "receptionAddProductFragment").getView() != null, 5000);
        View product = fragment(home, "receptionAddProductFragment").getView();
        pick(product.findViewById(R.id.txb_products), "Mineral");
        ((EditText) product.findViewById(R.id.txb_value)).setText("6");
        product.findViewById(R.id.btn_save).performClick();
        waitFor(() -> true, 0);

        // leaving with a product asks first, and the question reads; NO keeps the form and its product
        DialogFragment adding = (DialogFragment) fragment(home, "pickupAddFragment");
        adding.getDialog().onBackPressed();
        idle();
        TextView question = shownDialog().findViewById(R.id.text);
        assertEquals(string(R.string.doyouwantexit), question.getText().toString());
        assertTrue("question reads", drawnContrast(question, question.getWidth() - 1, question.getHeight() / 2) >= 4.5);
        shownDialog().findViewById(R.id.btn_cancel).performClick();
        idle();
        assertTrue("NO keeps the form", adding.getDialog().isShowing() && hasText(add.findViewById(R.id.ll_products), "Mineral water 0.5 l"));

        add.findViewById(R.id.ll_btn_reception).performClick();
        waitFor(() -> true, 0);
        assertEquals(string(R.string.missingclient), notification());

        pick(add.findViewById(R.id.txb_client), "Market");
        AutoCompleteTextView place = add.findViewById(R.id.txb_deliveryplace);
        if (place.getTag() == null)
            pick(place, "");
        add.findViewById(R.id.ll_btn_reception).performClick();
        waitFor(() -> fragment(home, "pickupAddFragment") == null, 5000);

        JsonNode form = uploadedForm(53);
        JsonNode data = form.path("data").isTextual() ? new ObjectMapper().readTree(form.path("data").asText()) : form.path("data");
        assertEquals(101, data.path("client_id").asLong());
        assertEquals(6.0, data.path("products").get(0).path("value").asDouble(), 0);

        // the saved pickup is listed; opening it and tapping Print connects and prints the receipt
        ListView list = pickups.getView().findViewById(R.id.List);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 5000);
        list.getAdapter().getView(0, null, list).performClick();
        waitFor(() -> fragment(home, "pickupViewFragment") != null && fragment(home, "pickupViewFragment").getView() != null, 5000);
        Fragment view = fragment(home, "pickupViewFragment");
        view.getView().findViewById(R.id.btnPrint).performClick();
        java.lang.reflect.Field f = view.getClass().getDeclaredField("mService");
        f.setAccessible(true);
        BluetoothService service = (BluetoothService) f.get(view);
        waitFor(() -> new String(service.getWrittenBytes(), Charset.forName("Windows-1250")).contains("Mineral water"), 10000);
        String text = new String(service.getWrittenBytes(), Charset.forName("Windows-1250"));
        assertTrue(text, text.contains("PRIJEMNICA BR"));
        // from the client through the item line, the signature block and the user's line to the footer, in print order
        assertTrue(text, text.endsWith("Market Centar\nMarket Centar - Ilidza\n\u001b!\u0000--------------------------------\n"
                + Common.GenerateFormat(6d) + "X  Mineral water 0.5 l\n--------------------------------\n\n"
                + "Svojim potpisom potvr\u0111ujem da je\npreuzeta roba prema navedenoj\nspecifikaciji prijemnice. \n\n"
                + "OD: Market Centar - Ilidza\n\n________________________    M.P.\n\n" + string(R.string.lblPrintSignature) + ": Pero Demo\n \n\n"
                + "\u001b!\u0000optimus.business\n\n \n\n"));
    }

    /** A client cleared with its clear button is gone: saving asks for a client instead of saving the old one. */
    @Test
    public void clearedClientIsNotSaved() {
        HomeActivity home = loginAndSync("pickup");
        quickAction(home, 46);
        waitFor(() -> fragment(home, "PICKUP") != null && fragment(home, "PICKUP").getView() != null, 5000);
        fragment(home, "PICKUP").getView().findViewById(R.id.btnAdd).performClick();
        waitFor(() -> fragment(home, "pickupAddFragment") != null && fragment(home, "pickupAddFragment").getView() != null, 5000);
        View add = fragment(home, "pickupAddFragment").getView();
        add.findViewById(R.id.btn_add).performClick();
        waitFor(() -> fragment(home, "receptionAddProductFragment") != null && fragment(home, "receptionAddProductFragment").getView() != null, 5000);
        View product = fragment(home, "receptionAddProductFragment").getView();
        pick(product.findViewById(R.id.txb_products), "Mineral");
        ((EditText) product.findViewById(R.id.txb_value)).setText("6");
        product.findViewById(R.id.btn_save).performClick();
        waitFor(() -> true, 0);

        long saved = number("SELECT COUNT(*) FROM form WHERE option_id = 53");
        pick(add.findViewById(R.id.txb_client), "Market");
        add.findViewById(R.id.btn_clear_client).performClick();
        add.findViewById(R.id.ll_btn_reception).performClick();
        waitFor(() -> true, 0);
        assertEquals(string(R.string.missingclient), notification());
        assertEquals(saved, number("SELECT COUNT(*) FROM form WHERE option_id = 53"));
    }

    /** A user who need not name a delivery place saves a pickup without one, and it is listed with its products. */
    @Test
    public void pickupWithoutDeliveryPlaceIsSaved() {
        HomeActivity home = loginAndSync("pickup");
        optimus.getUser_2().HAS_DELIVERY_PLACE = false;
        optimus.getUser_2().has_delivery_place = false;
        quickAction(home, 46);
        waitFor(() -> fragment(home, "PICKUP") != null && fragment(home, "PICKUP").getView() != null, 5000);
        Fragment pickups = fragment(home, "PICKUP");
        pickups.getView().findViewById(R.id.btnAdd).performClick();
        waitFor(() -> fragment(home, "pickupAddFragment") != null && fragment(home, "pickupAddFragment").getView() != null, 5000);
        View add = fragment(home, "pickupAddFragment").getView();
        add.findViewById(R.id.btn_add).performClick();
        waitFor(() -> fragment(home, "receptionAddProductFragment") != null && fragment(home, "receptionAddProductFragment").getView() != null, 5000);
        View product = fragment(home, "receptionAddProductFragment").getView();
        pick(product.findViewById(R.id.txb_products), "Mineral");
        ((EditText) product.findViewById(R.id.txb_value)).setText("6");
        product.findViewById(R.id.btn_save).performClick();
        waitFor(() -> true, 0);

        ListView list = pickups.getView().findViewById(R.id.List);
        int listed = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
        pick(add.findViewById(R.id.txb_client), "Market");
        add.findViewById(R.id.ll_btn_reception).performClick();
        waitFor(() -> fragment(home, "pickupAddFragment") == null, 5000);

        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == listed + 1, 5000);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("x 1", ((TextView) row.findViewById(R.id.lit_total)).getText().toString());
    }
}
