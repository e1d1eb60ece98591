package ba.optimus.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;

import org.junit.Test;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.fragments.reports.ReportsDailyFragment;

/**
 * The daily report, opened from the drawer, opens with its filter dialog; a search over the local orders
 * since the start counts order 5001 in the totals and draws it as the one point of the sales chart.
 */
public class ReportsDailyTest extends ReportsTestBase {

    @Test
    public void localOrdersAreTotalledAndCharted() {
        HomeActivity home = signIn(CODE);
        ReportsDailyFragment report = report(home, 254);
        Dialog filter = shownDialog();
        assertNotNull("filter dialog", filter);
        filter.findViewById(R.id.txb_start_date).setContentDescription("0");
        click(filter.findViewById(R.id.btn_search));
        TextView count = report.getView().findViewById(R.id.labelOrderCount);
        waitFor(() -> "1".equals(count.getText().toString()), 10000);

        assertEquals(1, ((ListView) report.getView().findViewById(R.id.view_clients)).getAdapter().getCount());
        // the per-product list counts only orders past status 3
        assertNotNull(((ListView) report.getView().findViewById(R.id.view_products)).getAdapter());
        LineChart chart = report.getView().findViewById(R.id.sales_total_lineChart);
        assertEquals(1, chart.getData().getDataSetCount());
        assertEquals(1, chart.getData().getDataSets().get(0).getEntryCount());
        Entry point = chart.getData().getDataSets().get(0).getEntryForIndex(0);
        assertTrue(point.getY() > 0);
    }
}
