package ba.optimus.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ba.optimus.R;
import ba.optimus.activities.clients.ClientActivity;
import ba.optimus.helpers.optimus;
import ba.optimus.helpers.spinners.SearchableSpinner;

/**
 * The order history tab asks the server (reports/GET_Client_Order_History) for the client's
 * orders of the chosen period and shows each order and the totals per product; a category narrows
 * both. Text is measured as on a device (native graphics), so the rows take the room they take there.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClientOrderHistoryTest extends ClientsTestBase {

    @Test
    public void ordersOfAPeriodAndTotalsPerProduct() {
        ClientActivity client = openClient("Market Centar");
        Fragment history = selectTab(client, "Order history");
        View page = history.getView();

        // The period starts on 1 Jan 2025 (the order is of 11 Jan 2025).
        page.findViewById(R.id.litStartDate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) client.getSupportFragmentManager().findFragmentByTag("0");
        picker.getOnDateSetListener().onDateSet(picker, 2025, 0, 1);

        LinearLayout orders = page.findViewById(R.id.llItems);
        LinearLayout totals = page.findViewById(R.id.llItemsT);
        page.findViewById(R.id.btnOrderDetail).performClick();
        waitFor(() -> orders.getChildCount() > 0, 10000);
        assertEquals(101, server.received("reports/GET_Client_Order_History").get(0).path("client_id").asLong());
        // Each figure beside its caption: grand total (with tax), total (net), discount percentage.
        String withTax = string(R.string.label_total_with_tax), net = string(R.string.orders_net_total);
        assertEquals(List.of("11.01.2025", "5001", withTax, "56.86", net, "48.6", string(R.string.orders_discount_percentage), "0.0"), texts(orders.getChildAt(0)));
        assertEquals(List.of("M", "Mineral water 0.5 l", "1001 (24.0)", withTax, "22.46", net, "19.2"), texts(totals.getChildAt(0)).subList(0, 7));
        assertEquals(List.of("G", "Ground coffee 200 g", "1004 (6.0)", withTax, "34.4", net, "29.4"), texts(totals.getChildAt(2)).subList(0, 7));
        // The figures and their captions fit the 320 dp window, clear of the list's scroll bar.
        View list = (View) orders.getParent().getParent();
        drawFrames(page);
        for (int id : new int[]{R.id.LSQty, R.id.LSNetPrice, R.id.LSDiff}) {
            View figure = orders.getChildAt(0).findViewById(id);
            assertShown(page, figure);
            assertShown(page, ((ViewGroup) figure.getParent()).getChildAt(0));
            int[] at = new int[2], in = new int[2];
            figure.getLocationInWindow(at);
            list.getLocationInWindow(in);
            assertTrue("figure clear of the scroll bar", at[0] + figure.getWidth() < in[0] + list.getWidth() - list.getVerticalScrollbarWidth());
        }

        // Groceries only: the coffee.
        ((SearchableSpinner) page.findViewById(R.id.sp_category)).setSelection(2);
        page.findViewById(R.id.btnOrderDetail).performClick();
        waitFor(() -> totals.getChildCount() == 2, 10000);
        assertEquals(2, server.received("reports/GET_Client_Order_History").get(1).path("category_id").asLong());
        assertTrue(texts(totals).contains("Ground coffee 200 g"));
    }

    @Test
    public void aFailedRequestTakesTheLoadingIndicatorAway() {
        ClientActivity client = openClient("Market Centar");
        View page = selectTab(client, "Order history").getView();

        // No server answers there: the request fails.
        optimus.URL = "http://127.0.0.1:9/api/";
        page.findViewById(R.id.btnOrderDetail).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue("loading indicator shown", loading.isShowing());
        waitFor(() -> !loading.isShowing(), 10000);
    }
}
