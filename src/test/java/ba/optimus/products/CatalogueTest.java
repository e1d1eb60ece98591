package ba.optimus.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.activities.products.ProductActivity;
import ba.optimus.adapters.NavDrawerAdapter;
import ba.optimus.fragments.products.ProductsCatalogFragment;
import ba.optimus.helpers.optimus;
import ba.optimus.interfaces.NavDrawerItem;

/**
 * D36: the drawer's "products" entry (203) opens the product catalogue; its category filter
 * narrows the tiles, a tile opens the product card, and a product's page shows its price and stock.
 */
public class CatalogueTest extends ProductsTestBase {

    private static ProductsCatalogFragment openCatalogue(HomeActivity home) {
        ListView drawer = home.findViewById(R.id.home_drawer_list);
        NavDrawerAdapter items = (NavDrawerAdapter) drawer.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            NavDrawerItem item = items.getItem(i);
            if (item.getId() == 203 && item.getType() == 1) {
                drawer.performItemClick(null, i, i);
                idle();
                return shown(home, "203");
            }
        }
        throw new AssertionError("no products entry in the drawer");
    }

    @Test
    public void drawerOpensTheCatalogueWhoseTilesOpenTheProductCard() {
        HomeActivity home = signIn();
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

        // Categories: picking "Beverages" leaves its three products.
        click(catalogue.getView().findViewById(R.id.imgbtn_Categories));
        DialogFragment categories = shown(home, "productCategoriesFragment");
        View beverages = row(categories.getView().findViewById(R.id.list), "BEVERAGES");
        assertNotNull("beverages listed", beverages);
        click(beverages);
        idle();
        assertEquals(3, grid.getAdapter().getCount());
    }

    @Test
    public void productPageShowsPriceAndStock() {
        signIn();
        optimus.setOrder(null);
        // As a related product's row on a product page starts it.
        ProductActivity page = Robolectric.buildActivity(ProductActivity.class,
                new Intent(app(), ProductActivity.class).putExtra("ID", 1004L)).setup().get();
        idle();
        View content = page.findViewById(R.id.main_content_frame);
        assertEquals("Ground coffee 200 g", text(content, R.id.title));
        assertEquals("COF-02", text(content, R.id.code));
        assertEquals("4.90", text(content, R.id.price_ws));
        assertEquals(string(R.string.label_stock) + ": 130.0", text(content, R.id.stock));
    }
}
