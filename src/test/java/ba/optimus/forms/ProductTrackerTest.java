/*
 * Exercises the tracker of a started visit in four ways. It adds a product with name, price,
 * scanned barcode and photo, checks the position stored with it, checks the barcode view of an
 * opened product, and checks that a reused row opens the right product. No scan is run: the test
 * takes the BarcodeActivity the click started and hands it a BarcodeResult directly. Saved forms
 * are checked either in the upload or with SQL on the local form table. List rows are built
 * straight from the adapter, so the tests control which view is reused.
 */
package ba.optimus.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.junit.Test;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.activities.orders.approvement.BarcodeActivity;
import ba.optimus.fragments.product_tracker.ProductTrackerViewFragment;
import ba.optimus.helpers.optimus;

/** A new product seen at the place, with its scanned barcode, price and photo, is saved as a product-tracker form (option 122) and uploaded. */
public class ProductTrackerTest extends FormsTestBase {

    @Test
    public void trackedProductSavedAndUploaded() throws Exception {
        HomeActivity home = visitStarted();
        home.findViewById(R.id.btn_product_tracker).performClick();
        home.findViewById(R.id.btn_add_product_tracker).performClick();
        idle();
        Fragment form = shown(home, "PRODUCT TRACKER ADD");
        // The scanner, photo and save buttons must be visible on the form before any of them is
        // clicked.
        for (int id : new int[] {R.id.btn_barcode_scanner, R.id.btn_take_photo, R.id.btn_save})
            assertShown(form.getView(), form.getView().findViewById(id));
        type(form, R.id.et_product_name, "Energy drink 0.25 l");
        type(form, R.id.et_product_price, "2.40");

        click(form, R.id.btn_barcode_scanner);
        BarcodeActivity scanner = startedActivity(home, BarcodeActivity.class);
        // The result carries only the barcode text and its format, with raw bytes and points
        // passed as null. The text is what the upload check compares.
        scanner.barcodeResult(new BarcodeResult(new Result("3870000099999", null, null, BarcodeFormat.CODE_128), null));
        idle();
        click(form, R.id.btn_take_photo);
        cameraShot(home);
        click(form, R.id.btn_save);

        JsonNode uploaded = uploadedForm(122);
        assertEquals(DELIVERY_PLACE, uploaded.path("for_item_id").asLong());
        JsonNode data = JSON.readTree(uploaded.path("data").asText());
        assertEquals("3870000099999", data.path("barcode").asText());
        assertEquals(2.40, data.path("product_price").asDouble(), 0.001);
        assertSynced(uploaded);
        // The photo is found by the first entry of the form's documents array.
        assertFalse("photo uploaded" + errors(), uploadedDocuments(data.path("documents").get(0).asText()).isEmpty());
    }

    /**
     * The form keeps the place where it was saved, latitude scaled like longitude (1e7), and so does the one saved
     * when a listed product is marked not available.
     */
    @Test
    public void trackedProductKeepsItsPosition() throws Exception {
        // a new process starts FileProvider without the roots of the test before (their files dir is gone)
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field of FileProvider, so it is reached by reflection and
        // cleared before the visit starts.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        HomeActivity home = visitStarted();
        Location here = new Location("gps");
        here.setLatitude(43.8563);
        here.setLongitude(18.4131);
        // Set before the save so the form takes it as the current location; 43.8563 scaled by 1e7
        // gives the 438563000 checked below.
        optimus.set_current_location(here);
        home.findViewById(R.id.btn_product_tracker).performClick();
        home.findViewById(R.id.btn_add_product_tracker).performClick();
        idle();
        Fragment form = shown(home, "PRODUCT TRACKER ADD");
        type(form, R.id.et_product_name, "Energy drink 0.25 l");
        type(form, R.id.et_product_price, "2.40");
        click(form, R.id.btn_barcode_scanner);
        startedActivity(home, BarcodeActivity.class).barcodeResult(new BarcodeResult(new Result("3870000099999", null, null, BarcodeFormat.CODE_128), null));
        idle();
        click(form, R.id.btn_take_photo);
        cameraShot(home);
        click(form, R.id.btn_save);

        // The newest form 122 by _id is the one just saved, with latitude 43.8563 × 10,000,000 =
        // 438,563,000.
        assertEquals(438563000, number("SELECT latitude FROM form WHERE option_id = 122 ORDER BY _id DESC LIMIT 1"));

        ListView list = home.findViewById(R.id.list_product_tracker);
        // Long-pressing the first listed product and confirming with OK saves another form 122
        // with is_available false.
        list.getAdapter().getView(0, null, list).performLongClick();
        idle();
        dialogClick(R.id.ok);
        // The LIKE on the stored JSON text selects that second form, so the first saved form
        // cannot satisfy this check.
        assertEquals(438563000, number("SELECT latitude FROM form WHERE option_id = 122 AND data LIKE '%\"is_available\":false%' ORDER BY _id DESC LIMIT 1"));
    }

    /** A tapped row opens its product, the barcode drawn as tall as its place on the screen. */
    @Test
    public void openedProductShowsItsBarcode() {
        HomeActivity home = visitStarted();
        home.findViewById(R.id.btn_product_tracker).performClick();
        ListView list = home.findViewById(R.id.list_product_tracker);
        // The row view is built by the adapter and clicked directly, without the list laying it
        // out.
        list.getAdapter().getView(0, null, list).performClick();
        idle();
        ProductTrackerViewFragment opened = shown(home, "PRODUCT TRACKER VIEW");
        ImageView barcode = opened.getView().findViewById(R.id.iv_barcode);
        assertShown(opened.getView(), barcode);
        // A bitmap height equal to the view's measured height shows the barcode was rendered at
        // the size it is shown, not stretched to it.
        assertEquals(barcode.getHeight(), ((BitmapDrawable) barcode.getDrawable()).getBitmap().getHeight());
    }

    /**
     * A row view reused for another position must open the product it now shows, not the one it
     * was first built for.
     */
    @Test
    public void recycledRowOpensItsOwnProduct() {
        HomeActivity home = visitStarted();
        home.findViewById(R.id.btn_product_tracker).performClick();
        ListView list = home.findViewById(R.id.list_product_tracker);
        ListAdapter rows = list.getAdapter();
        // as the list does when scrolling: the first row's view is reused for the second row
        View first = rows.getView(0, null, list);
        View second = rows.getView(1, first, list);
        String shownName = ((TextView) second.findViewById(R.id.lit_text)).getText().toString();
        second.performClick();
        idle();
        ProductTrackerViewFragment opened = shown(home, "PRODUCT TRACKER VIEW");
        // The name is read from the rebound row before the click. A click still bound to position
        // 0 fails here whenever the two products' names differ.
        assertEquals("the product the tapped row shows", shownName, opened.item.path("product_name").asText());
    }
}
