/*
 * Drives the goods-reception screen through its checks and one successful save, then reads what
 * was uploaded. Each test signs in, opens the reception list with quick action 40 and then its add
 * form. The first test adds one product through the product dialog and inspects the uploaded
 * option-52 form; the second strips the user's shared data before the form opens.
 */
package ba.optimus.logistics;

import static org.junit.Assert.assertEquals;

import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;

public class ReceptionTest extends LogisticsTestBase {

    /** A reception needs a product; with one it is saved as option 52 and uploaded. */
    @Test
    public void receiveGoodsIntoStock() throws Exception {
        HomeActivity home = signIn(CODE);
        quickAction(home, 40);
        waitFor(() -> fragment(home, "RECEPTION") != null && fragment(home, "RECEPTION").getView() != null, 5000);
        fragment(home, "RECEPTION").getView().findViewById(R.id.btn_add).performClick();
        waitFor(() -> fragment(home, "receptionAddFragment") != null && fragment(home, "receptionAddFragment").getView() != null, 5000);
        android.view.View add = fragment(home, "receptionAddFragment").getView();

        // Saving before any product is added must be refused with the no-products notification
        // rather than saved.
        add.findViewById(R.id.btn_save).performClick();
        waitFor(() -> true, 0);
        assertEquals(string(R.string.no_products), notification());

        ((EditText) add.findViewById(R.id.txb_reference)).setText("DN-77");
        add.findViewById(R.id.btn_add_product).performClick();
        waitFor(() -> fragment(home, "receptionAddProductFragment") != null && fragment(home, "receptionAddProductFragment").getView() != null, 5000);
        android.view.View product = fragment(home, "receptionAddProductFragment").getView();
        pick(product.findViewById(R.id.txb_products), "Mineral");
        ((EditText) product.findViewById(R.id.txb_value)).setText("0");
        // A quantity of 0 is refused by the product dialog; the 24 entered next is accepted and
        // adds the line.
        product.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> true, 0);
        assertEquals(string(R.string.validation_enter_quantity), notification());
        ((EditText) product.findViewById(R.id.txb_value)).setText("24");
        product.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> true, 0);

        add.findViewById(R.id.btn_save).performClick();
        // The add form closing shows the save went through, so uploadedForm is read only after
        // that.
        waitFor(() -> fragment(home, "receptionAddFragment") == null, 5000);

        JsonNode form = uploadedForm(52);
        // The form's data may arrive as a JSON string or as a nested object, so a textual value is
        // parsed first; either way the same fields are read.
        JsonNode data = form.path("data").isTextual() ? new com.fasterxml.jackson.databind.ObjectMapper().readTree(form.path("data").asText()) : form.path("data");
        assertEquals("DN-77", data.path("reference").asText());
        // 1001 is the product the "Mineral" suggestion resolves to in the test data.
        assertEquals(1001, data.path("products").get(0).path("product_id").asLong());
        assertEquals(24.0, data.path("products").get(0).path("value").asDouble(), 0);
    }

    /** A user whose data has no shared section (no hosts) still gets a working form: SAVE answers. */
    @Test
    public void receptionWithoutSharedData() {
        HomeActivity home = signIn(CODE);
        ((com.fasterxml.jackson.databind.node.ObjectNode) ba.optimus.helpers.optimus.getUser_2().data).remove("shared");
        // The shared section is removed after sign-in and before the screen opens, so the form is
        // built from data without it.
        quickAction(home, 40);
        waitFor(() -> fragment(home, "RECEPTION") != null && fragment(home, "RECEPTION").getView() != null, 5000);
        fragment(home, "RECEPTION").getView().findViewById(R.id.btn_add).performClick();
        waitFor(() -> fragment(home, "receptionAddFragment") != null && fragment(home, "receptionAddFragment").getView() != null, 5000);

        fragment(home, "receptionAddFragment").getView().findViewById(R.id.btn_save).performClick();
        waitFor(() -> true, 0);
        assertEquals(string(R.string.no_products), notification());
    }
}
