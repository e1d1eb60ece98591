/*
 * Drives a client's Statement tab twice, once with the server answering the account report and
 * once with the network removed, and checks the lines and the total, paid, owed and due labels.
 * Both tests open the client through the base class's sign-in and drawer path, take the tab's view
 * and tap refresh before reading anything. Narrowing is done by picking a payment date in the date
 * dialog or an order code in the spinner, and then the same labels are read again.
 */
package ba.optimus.clients;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;


import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Test;

import java.time.Duration;

import ba.optimus.R;
import ba.optimus.activities.clients.ClientActivity;

/**
 * The statement tab asks the server for the client's account (reports/GET_Client_Accounts)
 * and shows its totals and lines; a payment date or an order code narrows the lines and the
 * totals follow. Offline, the statement comes from the synchronized client data, with a warning.
 */
public class ClientStatementTest extends ClientsTestBase {

    @Test
    public void statementFromTheServerNarrowedByPaymentDate() {
        ClientActivity client = openClient("Market Centar");
        View soa = selectTab(client, "Statement").getView();
        ListView lines = soa.findViewById(R.id.list);

        // The list has no adapter until refresh has loaded a statement, so waiting on the adapter
        // is how the test knows the reply arrived.
        soa.findViewById(R.id.btn_refresh).performClick();
        waitFor(() -> lines.getAdapter() != null, 10000);
        // The first recorded report request must carry the opened client's id in its body.
        assertEquals(101, server.received("reports/GET_Client_Accounts").get(0).path("client_id").asLong());
        assertEquals(2, lines.getAdapter().getCount());
        // Worked numbers: 1,250.00 total minus 900.00 paid gives the 350.00 owed; these server-fed
        // labels carry the BAM suffix and a thousands separator.
        assertEquals("1,250.00 BAM", label(soa, R.id.lblTotal));
        assertEquals("900.00 BAM", label(soa, R.id.lblPaid));
        assertEquals("350.00 BAM", label(soa, R.id.lblOwed));
        assertEquals("120.00 due", label(soa, R.id.lblDue));
        assertEquals("Payment delay: 15 | Credit limit: 5000.0", label(soa, R.id.lit_client_info));

        // Lines payable by 1 Jan 2025: only ORD-4990 (due 27 Dec 2024) stays.
        soa.findViewById(R.id.lit_payment_date).performClick();
        // Runs the main looper so the dialog fragment the tap shows is attached before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) client.getSupportFragmentManager().findFragmentByTag("");
        // Months are zero-based here, so 2025, 0, 1 is 1 January, which the label reads back as
        // 01.01.2025.
        picker.getOnDateSetListener().onDateSet(picker, 2025, 0, 1);
        assertEquals("01.01.2025", label(soa, R.id.lit_payment_date));
        assertEquals(1, lines.getAdapter().getCount());
        // After narrowing, 470.00 total minus 350.00 paid leaves 120.00 owed, equal to the due
        // amount, and the labels no longer carry the currency suffix.
        assertEquals("470.00", label(soa, R.id.lblTotal));
        assertEquals("350.00", label(soa, R.id.lblPaid));
        assertEquals("120.00", label(soa, R.id.lblOwed));
        assertEquals("120.00", label(soa, R.id.lblDue));
    }

    @Test
    public void offlineTheStatementComesFromTheSynchronizedData() {
        ClientActivity client = openClient("Market Centar");
        View soa = selectTab(client, "Statement").getView();
        ListView lines = soa.findViewById(R.id.list);

        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The active network is removed only around the refresh tap and put back in finally, so a
        // failing click cannot leave the shadow offline for later tests.
        shadowOf(cm).setActiveNetworkInfo(null);
        try {
            soa.findViewById(R.id.btn_refresh).performClick();
        } finally {
            shadowOf(cm).setActiveNetworkInfo(network);
        }
        // The warning is read after the network is back, so the offline branch must have been
        // chosen during the click itself.
        assertEquals("You are offline.\nThe data shown may be out of date.", lastNotification());
        assertEquals(2, lines.getAdapter().getCount());
        // Synchronized data gives 700.00 total and 350.00 paid, so 350.00 owed, the same owed
        // figure as the server statement.
        assertEquals("700.00", label(soa, R.id.lblTotal));
        assertEquals("350.00", label(soa, R.id.lblPaid));
        assertEquals("350.00", label(soa, R.id.lblOwed));

        // The order codes of the lines, named after their product category, narrow the lines.
        Spinner codes = soa.findViewById(R.id.sp_order_code);
        // The spinner holds three entries and the test picks the third.
        assertEquals(3, codes.getCount());
        assertEquals("Groceries GRO", codes.getItemAtPosition(2).toString());
        codes.setSelection(2);
        // The spinner's selection reaches its listener through the main looper, so the looper is
        // advanced before the lines are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, lines.getAdapter().getCount());
        // The GRO line alone totals 230.00 with nothing paid, so all 230.00 is owed.
        assertEquals("230.00", label(soa, R.id.lblTotal));
        assertEquals("0.00", label(soa, R.id.lblPaid));
        assertEquals("230.00", label(soa, R.id.lblOwed));
    }

    private static String label(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
