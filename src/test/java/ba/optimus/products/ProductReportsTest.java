package ba.optimus.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Test;

import java.time.Duration;

import ba.optimus.R;
import ba.optimus.activities.ChildActivity;
import ba.optimus.activities.HomeActivity;
import ba.optimus.activities.clients.ClientActivity;
import ba.optimus.activities.orders.OrderActivity;
import ba.optimus.fragments.products.ProductsFragment;
import ba.optimus.fragments.reports.ReportProductFragment;
import ba.optimus.fragments.reports.ReportProductOverdueFragment;
import ba.optimus.helpers.optimus;

/**
 * A product's sales to a client or place (from the product card, or the client's "products"
 * tab) and the client's overdue products (the "overdue" tab), computed from the stored orders of
 * place 1011: water x24 at 0.80 ten days ago (5001), coffee x6 four days ago (5002).
 */
public class ProductReportsTest extends ProductsTestBase {

    @Test
    public void productCardShowsTheProductsSalesToThePlace() {
        OrderActivity host = newOrderFor(signIn(CODE), "Market", "Market Centar - Titova");
        ProductsFragment products = openProductList(host);
        click(row(products.getView().findViewById(R.id.list), "Mineral water 0.5 l"));
        Dialog card = shownDialog();
        assertNotNull("product card", card);

        click(card.findViewById(R.id.cmd_doc_product_related));
        ReportProductFragment report = shown(host, "reportProductFragment");
        // The period starts on 1 January of this year; the user moves its start to 1 Jan 2025, so it holds
        // the order of ten days ago in early January too.
        click(report.getView().findViewById(R.id.analytics_start_time));
        DatePickerDialog picker = (DatePickerDialog) host.getSupportFragmentManager().findFragmentByTag("");
        picker.getOnDateSetListener().onDateSet(picker, 2025, 0, 1);
        click(report.getView().findViewById(R.id.show_report));
        idle();

        LinearLayout lines = report.getView().findViewById(R.id.orders_container);
        assertEquals(2, lines.getChildCount()); // the order line and its divider
        View line = lines.getChildAt(0);
        assertEquals("x 24", text(line, R.id.order_product));
        assertEquals("Ana Demo", text(line, R.id.order_document));
        assertTrue(text(line, R.id.order_price_order), text(line, R.id.order_price_order).startsWith("0.80"));
    }

    /** Shows the client's tab with that title and returns its page. */
    private static <T extends Fragment> T tab(ClientActivity client, int title, Class<T> type) {
        ActionBar bar = client.getSupportActionBar();
        for (int i = 0; i < bar.getTabCount(); i++)
            if (bar.getTabAt(i).getText().toString().equals(string(title))) bar.getTabAt(i).select();
        idle();
        for (Fragment f : client.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.getView() != null) return type.cast(f);
        throw new AssertionError("no page " + type.getSimpleName());
    }

    @Test
    public void clientTabsShowOverdueProductsAndAskForAProductBeforeTheSales() {
        HomeActivity home = signIn(CODE);
        optimus.setOrder(null);
        // The drawer's clients list (201) opens the client.
        drawer(home, 201);
        ChildActivity clients = startedActivity(home, ChildActivity.class);
        click(row(clients.findViewById(R.id.list), "Market Centar"));
        ClientActivity client = startedActivity(clients, ClientActivity.class);
        idle();

        ReportProductFragment sales = tab(client, R.string.products, ReportProductFragment.class);
        click(sales.getView().findViewById(R.id.show_report));
        assertEquals(string(R.string.report_dialog_fragment_text_1), notification());
        // Typing "water" and tapping the second suggestion puts that product in the box.
        SearchView search = sales.getView().findViewById(R.id.action_search);
        search.setQuery("water", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ((AutoCompleteTextView) search.findViewById(R.id.search_src_text)).getOnItemClickListener().onItemClick(null, null, 1, 1);
        assertEquals("Mineral water 1.5 l", search.getQuery().toString());

        ReportProductOverdueFragment overdue = tab(client, R.string.overdue, ReportProductOverdueFragment.class);
        click(overdue.getView().findViewById(R.id.show_report));
        idle();
        LinearLayout lines = overdue.getView().findViewById(R.id.orders_container);
        assertEquals(4, lines.getChildCount()); // two lines, each with its divider
        // Oldest first: the days since each product was last ordered.
        assertEquals("Mineral water 0.5 l", text(lines.getChildAt(0), R.id.order_date));
        assertEquals("10", text(lines.getChildAt(0), R.id.order_price_order));
        assertEquals("Ground coffee 200 g", text(lines.getChildAt(2), R.id.order_date));
        assertEquals("4", text(lines.getChildAt(2), R.id.order_price_order));
    }
}
