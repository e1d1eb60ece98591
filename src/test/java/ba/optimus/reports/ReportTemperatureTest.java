/*
 * Covers two things: report 252 opened from the drawer with a paired printer, and the drawer
 * contents for a user without temperature flags. The first test checks that both spinners and the
 * show button are legible, runs the report, and then prints the result and checks the raw bytes.
 * The second test signs in as user "debt" and collects the drawer's item ids. Native graphics mode
 * makes text measurement real, so the ellipsis and on-screen checks reflect how the text is
 * actually laid out.
 */
package ba.optimus.reports;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.fragments.reports.ReportTemperatureFragment;
import ba.optimus.helpers.Common;
import ba.optimus.interfaces.NavDrawerItem;
import ba.optimus.printing.PrintOrderTest;

/**
 * The temperature report, opened from the drawer, asks the server for the shared host's sensor
 * readings, shows their maximum, minimum, average and last value with the readings list, and prints that
 * summary on the paired Bluetooth printer (Windows-1250 text after the printer's charset and size commands).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportTemperatureTest extends ReportsTestBase {

    @Test
    public void hostReadingsAreShownAndPrinted() throws Exception {
        // Pairs the printer before the report opens, so the print step finds it later.
        pairPrinter();
        HomeActivity home = signIn(CODE);
        ReportTemperatureFragment report = report(home, 252);
        // For both spinners, the chosen item must be on screen and its first line must not be
        // ellipsized; an ellipsis count of 0 means the text is shown whole.
        for (int id : new int[]{R.id.sp_sensors, R.id.sp_hosts}) {
            TextView chosen = (TextView) ((Spinner) report.getView().findViewById(id)).getSelectedView();
            assertShown(report.getView(), chosen);
            assertEquals(chosen.getText() + " read whole", 0, chosen.getLayout().getEllipsisCount(0));
        }
        View show = report.getView().findViewById(R.id.b_total_print);
        assertShown(report.getView(), show);
        tap(show);
        ListView list = report.getView().findViewById(R.id.list);
        // A non-null adapter means the readings have been loaded into the list.
        waitFor(() -> list.getAdapter() != null, 10000);

        List<JsonNode> asked = server.received("reports/GET_Reports_Temperature");
        assertEquals(356000000000001L, asked.get(0).path("IMEI").asLong());
        // The test chooses no sensor itself, and the request must ask for sensor 1.
        assertEquals(1, asked.get(0).path("Sensor").asLong());
        assertEquals(2, list.getAdapter().getCount());
        String max = text(report.getView(), R.id.lit_max);
        // The maximum is shown as a value starting with 6 and ending with " °C"; this same string
        // is later looked for in the printout.
        assertTrue(max, max.startsWith("6") && max.endsWith(" °C"));
        // Lets layout settle before checking that the summary and the first reading row are
        // visible.
        idle();
        assertShown(report.getView(), report.getView().findViewById(R.id.lit_max));
        assertShown(report.getView(), list.getChildAt(0));

        click(report.getView().findViewById(R.id.rl_print));
        // Polls until the decoded output contains the expected string, so the checks below read
        // the whole print job rather than part of it.
        waitFor(() -> {
            try {
                return new String(PrintOrderTest.printed(report), "Windows-1250").contains("vendor.example");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 10000);
        byte[] bytes = PrintOrderTest.printed(report);
        // The job must begin with exactly these six command bytes, before any text.
        assertArrayEquals(new byte[]{0x1b, 0x74, 0x48, 0x1B, 0x21, 0x30}, Arrays.copyOf(bytes, 6));
        String text = new String(bytes, Charset.forName("Windows-1250"));
        assertTrue(text, text.contains("Van 1"));
        assertTrue(text, text.contains(max));
        // The operator line pairs the operator label with the signed-in user's name.
        assertTrue(text, text.contains(string(R.string.operater) + ": Ana Demo"));
    }

    /**
     * The drawer's REPORT_* gate: user "debt" has the sales report but not the temperature flags, so the drawer
     * offers neither temperature report.
     */
    @Test
    public void temperatureReportsNeedTheUsersFlags() {
        // Logs out first so the drawer is built for user "debt", and logs out again after reading
        // it so later tests do not inherit that session.
        Common.LogOut(app(), false);
        HomeActivity home = signIn("debt");
        ListView drawer = home.findViewById(R.id.home_drawer_list);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++)
            ids.add(((NavDrawerItem) drawer.getAdapter().getItem(i)).getId());
        Common.LogOut(app(), false);
        // The sales report (250) must be offered while both temperature reports (252 and 253) are
        // absent; the message lists every id found.
        assertTrue(ids.toString(), ids.contains(250) && !ids.contains(252) && !ids.contains(253));
    }
}
