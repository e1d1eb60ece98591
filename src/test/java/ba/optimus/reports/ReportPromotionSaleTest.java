package ba.optimus.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.Test;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.fragments.reports.ReportPromotionSale;
import ba.optimus.helpers.Common;

/**
 * The promotion-sale report, opened from the drawer, opens with its options dialog; run with the start
 * cleared, it totals the promotion sale of 11.01.2025 that the forms download brought (10 x 0.80 + 2 x 4.90 =
 * 17.80 in one sale) and draws that day as the one point of its chart.
 */
public class ReportPromotionSaleTest extends ReportsTestBase {

    @Test
    public void promotionSalesAreTotalledAndCharted() {
        HomeActivity home = signIn(CODE);
        ReportPromotionSale report = report(home, 255);
        Dialog options = shownDialog();
        assertNotNull("options dialog" + errors(), options);
        click(options.findViewById(R.id.btn_clear_start));
        click(options.findViewById(R.id.menu_title));
        waitFor(() -> "1".equals(text(report.getView(), R.id.PromotionSaleCount)), 10000);

        assertEquals(Common.GenerateFormatCurrency(17.8), text(report.getView(), R.id.PromotionSaleTotals));
        ILineDataSet days = ((LineChart) report.getView().findViewById(R.id.chart)).getData().getDataSets().get(0);
        assertEquals(1, days.getEntryCount());
        assertEquals(17.8f, days.getEntryForIndex(0).getY(), 0.001f);
    }

    /** Run again for today's default period, which has no promotion sale, the chart drops 11.01.2025's point. */
    @Test
    public void emptyPeriodClearsTheChart() {
        HomeActivity home = signIn(CODE);
        ReportPromotionSale report = report(home, 255);
        click(shownDialog().findViewById(R.id.btn_clear_start));
        click(shownDialog().findViewById(R.id.menu_title));
        LineChart chart = report.getView().findViewById(R.id.chart);
        waitFor(() -> chart.getData() != null, 10000);

        click(report.getView().findViewById(R.id.menu_title));
        click(shownDialog().findViewById(R.id.menu_title));
        waitFor(() -> chart.getData() == null, 10000);
    }
}
