package ba.optimus.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.fragments.reports.Temperature.ReportColdChainFragment;
import ba.optimus.printing.PrintOrderTest;

/**
 * The cold chain report, opened from the drawer, asks the server for the shared host's two
 * sensors over one day from the chosen date, shows each sensor's first, current and average value, and prints
 * them on the paired printer.
 */
public class ReportColdChainTest extends ReportsTestBase {

    @Test
    public void sensorsAreShownAndPrinted() throws Exception {
        pairPrinter();
        HomeActivity home = signIn(CODE);
        ReportColdChainFragment report = report(home, 253);
        click(report.getView().findViewById(R.id.btnProcess));
        waitFor(() -> text(report.getView(), R.id.txt_cold_chain_2_cur).endsWith("°C"), 10000);

        List<JsonNode> asked = server.received("reports/GET_Cold_Chain");
        JsonNode q = asked.get(0);
        assertEquals(356000000000001L, q.path("IMEI").asLong());
        assertEquals(11, q.path("HostID").asLong());
        assertEquals(86400000L, q.path("endDate").asLong() - q.path("startDate").asLong());
        assertTrue(text(report.getView(), R.id.txt_cold_chain_1_avg).startsWith("3"));
        assertTrue(text(report.getView(), R.id.txt_cold_chain_2_cur).startsWith("-17"));

        click(report.getView().findViewById(R.id.btnPrint));
        waitFor(() -> {
            try {
                return PrintOrderTest.printed(report).length > 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 10000);
        idle();
        String text = new String(PrintOrderTest.printed(report), "Windows-1250");
        assertTrue(text, text.contains("VAN 1"));
        assertTrue(text, text.contains(string(R.string.time_from) + ": "));
    }
}
