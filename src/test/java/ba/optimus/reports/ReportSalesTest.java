package ba.optimus.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import org.junit.Test;

import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.fragments.reports.ReportSalesFragment;

/**
 * The sales report, opened from the drawer, asks the server for the products sold in the chosen period
 * (all clients) and lists them, by quantity or by value as the type spinner says. Order 5001 (11.01.2025)
 * sold 24 mineral water and 6 coffee.
 */
public class ReportSalesTest extends ReportsTestBase {

    @Test
    public void salesOfThePeriodAreListed() {
        HomeActivity home = signIn(CODE);
        ReportSalesFragment report = report(home, 250);
        // the user picks 01.01.2025 00:00 - 01.02.2025 00:00 in the date pickers
        ((EditText) report.getView().findViewById(R.id.lit_report_sales_start_date)).setContentDescription("1735689600000");
        ((EditText) report.getView().findViewById(R.id.lit_report_sales_end_date)).setContentDescription("1738368000000");
        click(report.getView().findViewById(R.id.btn_report_sales_process));
        ListView list = report.getView().findViewById(R.id.lst_report_sales);
        waitFor(() -> list.getAdapter() != null, 10000);

        List<JsonNode> asked = server.received("reports/GET_Reports_Sales");
        assertEquals(0, asked.get(asked.size() - 1).path("ClientID").asLong());
        assertEquals(2, list.getAdapter().getCount());
        assertNotNull(row(list, "Mineral water 0.5 l"));
        assertNotNull(row(list, "x 24"));

        // by value
        ((Spinner) report.getView().findViewById(R.id.report_sales_spinner_type)).setSelection(1);
        click(report.getView().findViewById(R.id.btn_report_sales_process));
        waitFor(() -> list.getAdapter() != null && asked.size() < server.received("reports/GET_Reports_Sales").size(), 10000);
        assertEquals(2, list.getAdapter().getCount());
        assertNotNull(row(list, "x 22.46"));
    }
}
