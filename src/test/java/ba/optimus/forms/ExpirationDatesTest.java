package ba.optimus.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;

/** A product's quantity expiring in a month is saved as an expiration-dates form (option 84) and uploaded. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // texts take the width they are drawn in, so a cut year shows
public class ExpirationDatesTest extends FormsTestBase {

    @Test
    public void expirationDateSavedAndUploaded() throws Exception {
        HomeActivity home = visitStarted();
        quickAction(home, 45);
        click(shown(home, "EXPIRATION DATES"), R.id.btn_add);
        Fragment form = shown(home, "ExpirationDatesEditFragment");

        form.getView().findViewById(R.id.rl_toolbar).findViewById(R.id.btn_ok).performClick();
        idle();
        assertEquals(app().getString(R.string.validation_no_product), notification());
        assertEquals("refused without products", 0, formsSaved(84));

        choose(form, R.id.sp_products, "Sugar 1 kg");
        for (int id : new int[]{R.id.sp_years, R.id.sp_months}) {
            TextView chosen = (TextView) ((Spinner) form.getView().findViewById(id)).getSelectedView();
            assertShown(form.getView(), chosen);
            assertEquals("the whole " + chosen.getText() + " shown", 0, chosen.getLayout().getEllipsisCount(0));
        }
        type(form, R.id.txb_quantity, "6");
        click(form, R.id.btn_add);
        assertListShown(form, R.id.list);
        form.getView().findViewById(R.id.rl_toolbar).findViewById(R.id.btn_ok).performClick();
        idle();

        JsonNode uploaded = uploadedForm(84);
        assertEquals(DELIVERY_PLACE, uploaded.path("for_item_id").asLong());
        JsonNode product = JSON.readTree(uploaded.path("data").asText()).path("products").get(0);
        assertEquals(1005, product.path("product_id").asLong());
        assertEquals(6, product.path("quantity").asDouble(), 0.001);
        assertSynced(uploaded);

        // The user opens the saved record from the list: its first page shows the product with its quantity.
        click(row(shown(home, "EXPIRATION DATES"), R.id.list, 0));
        View view = shown(home, "ExpirationDatesViewFragment").getView();
        View item = ((ListView) view.findViewById(R.id.list)).getChildAt(0);
        assertNotNull("product listed" + errors(), item);
        assertShown(view, item.findViewById(R.id.txb_item_1));
        assertEquals("Sugar 1 kg", text(item, R.id.lit_text));
        assertEquals(6, Double.parseDouble(text(item, R.id.txb_item_1)), 0.001);
        // the quantity, shown in a disabled field, reads on what the window draws behind it
        TextView quantity = item.findViewById(R.id.txb_item_1);
        double contrast = drawnContrast(quantity, 1, quantity.getHeight() / 2);
        assertTrue("quantity contrast " + contrast, contrast >= 4.5);
    }
}
