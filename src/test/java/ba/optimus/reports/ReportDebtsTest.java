package ba.optimus.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ListView;

import org.junit.Test;

import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.fragments.reports.ReportDebtsFragment;

/**
 * The debts report, opened from the drawer, asks the server for the open documents of all clients
 * (client 0) in today's period and lists them with their document number.
 */
public class ReportDebtsTest extends ReportsTestBase {

    @Test
    public void openDebtsAreListed() {
        HomeActivity home = signIn(CODE);
        ReportDebtsFragment report = report(home, 251);
        click(report.getView().findViewById(R.id.btn_process));
        ListView list = report.getView().findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null, 10000);

        List<JsonNode> asked = server.received("reports/GET_Reports_Debts");
        assertEquals(0, asked.get(0).path("delivery_place_id").asLong());
        assertEquals(2, list.getAdapter().getCount());
        assertNotNull(row(list, "5001"));
        assertNotNull(row(list, "x 12.5"));
    }

    /** Kiosk Most's debt without a payment date (PaymentDate null) is counted, and its other debt still shows. */
    @Test
    public void debtWithoutPaymentDateKeepsTheList() {
        HomeActivity home = signIn(CODE);
        ReportDebtsFragment report = report(home, 251);
        report.txb_client.setContentDescription("102");
        click(report.getView().findViewById(R.id.btn_process));
        ListView list = report.getView().findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null, 10000);
        assertEquals(2, list.getAdapter().getCount());
        assertNotNull(row(list, "93002"));
    }
}
