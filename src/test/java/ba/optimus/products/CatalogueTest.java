package ba.optimus.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.activities.products.ProductActivity;
import ba.optimus.fragments.products.ProductsCatalogFragment;
import ba.optimus.helpers.optimus;

/**
 * The drawer's "products" entry (203) opens the product catalogue; its category filter
 * narrows the tiles, its type picker lists the products' types, a pull on its filter list shows no spinner, a tap on a tile opens the product card, and a long press opens the product's
 * page with its price, stock and related products.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // texts take the width they are drawn in, so a word broken in two shows
public class CatalogueTest extends ProductsTestBase {

    private static ProductsCatalogFragment openCatalogue(HomeActivity home) {
        drawer(home, 203);
        return shown(home, "203");
    }

    @Test
    @Config(qualifiers = "w320dp-h3000dp") // a phone's width
    public void drawerOpensTheCatalogueWhoseTilesOpenTheProductCard() {
        HomeActivity home = signIn(CODE);
        optimus.setOrder(null);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        ProductsCatalogFragment catalogue = openCatalogue(home);
        GridView grid = catalogue.getView().findViewById(R.id.product_list_grid);
        assertEquals(5, grid.getAdapter().getCount());

        View juice = row(grid, "Orange juice 1 l");
        assertNotNull("juice tile", juice);
        assertEquals("2.30", text(juice, R.id.lit_total));

        click(juice);
        Dialog card = shownDialog();
        assertNotNull("product card", card);
        assertEquals("Orange juice 1 l", text(card.getWindow().getDecorView(), R.id.lit_title));
        assertEquals("JUI-10", text(card.getWindow().getDecorView(), R.id.lit_code));
        card.dismiss();

        // The filter bars' buttons each show their word on one line.
        for (int id : new int[]{R.id.ly_filter, R.id.ly_setings, R.id.ly_assortment_list, R.id.imgbtn_Categories, R.id.imgbtn_Brands, R.id.imgbtn_Types}) {
            TextView button = catalogue.getView().findViewById(id);
            assertShown(catalogue.getView(), button);
            assertEquals(button.getText() + " on one line", 1, button.getLineCount());
        }

        // Categories: picking "Beverages" leaves its three products.
        tap(catalogue.getView().findViewById(R.id.imgbtn_Categories));
        DialogFragment categories = shown(home, "productCategoriesFragment");
        View beverages = row(categories.getView().findViewById(R.id.list), "BEVERAGES");
        assertNotNull("beverages listed", beverages);
        click(beverages);
        idle();
        assertEquals(3, grid.getAdapter().getCount());

        // Types: the picker lists the products' type; a pull on it reloads it and its spinner stops.
        tap(catalogue.getView().findViewById(R.id.imgbtn_Types));
        ListView types = shown(home, "productTypeFragment").getView().findViewById(R.id.list);
        assertNotNull("type listed", row(types, "PACKAGED GOODS"));
        assertPullReloads(types);

        // Filters: their list has no refresh, so a pull on it shows no spinner.
        ((DialogFragment) shown(home, "productTypeFragment")).dismiss();
        click(catalogue.getView().findViewById(R.id.ly_filter));
        ListView filters = shown(home, "productFiltersFragment").getView().findViewById(R.id.list);
        assertNotNull("filter listed", row(filters, "ALL"));
        pull(filters);
        assertNoSpinner(filters);
    }

    @Test
    public void longPressOnATileOpensTheProductsPageWithPriceAndStock() {
        HomeActivity home = signIn(CODE);
        optimus.setOrder(null);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        ProductsCatalogFragment catalogue = openCatalogue(home);
        View coffee = row(catalogue.getView().findViewById(R.id.product_list_grid), "Ground coffee 200 g");
        assertNotNull("coffee tile", coffee);

        assertTrue(coffee.performLongClick());
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), started.getComponent().getClassName());
        ProductActivity page = Robolectric.buildActivity(ProductActivity.class, started).setup().get();
        idle();
        View content = page.findViewById(R.id.main_content_frame);
        assertEquals("Ground coffee 200 g", text(content, R.id.title));
        assertEquals("COF-02", text(content, R.id.code));
        assertEquals("4.90", text(content, R.id.price_ws));
        assertCaptioned(content, content.findViewById(R.id.price), R.string.products_base_price);
        assertCaptioned(content, content.findViewById(R.id.discount), R.string.products_discount);
        assertCaptioned(content, content.findViewById(R.id.price_ws), R.string.label_price);
        assertEquals(string(R.string.label_stock) + ": 130.0", text(content, R.id.stock));

        // Its related product (sugar) opens that product's page in its place.
        ViewGroup related = content.findViewById(R.id.ll_related_products);
        assertEquals(1, related.getChildCount());
        assertTrue(hasText(related.getChildAt(0), "Sugar 1 kg"));
        click(related.getChildAt(0));
        assertEquals(1005L, shadowOf(page).getNextStartedActivity().getLongExtra("ID", 0));
        assertTrue(page.isFinishing());
    }
}
