/*
 * Shows a twelve-bar monthly chart for one report kind chosen by the REPORT_TYPE argument: 1 for
 * orders, 2 for visits, 3 for activities. onViewCreated sets up a chart with hidden axes and touch
 * off, then starts ChartTask one second later. The task's onPreExecute resets the shared lists to
 * twelve zero bars. doInBackground reads the current user's stored report row, parses its JSON,
 * adds daily values into months and picks a colour for each bar. onPostExecute fills the summary
 * texts and gives the built BarData to the chart. The task's fields are written on a background
 * thread and read on the UI thread.
 */
package ba.optimus.fragments.charts;

import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ba.optimus.R;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.Typefaces;
import ba.optimus.helpers.optimus;

import com.bumptech.glide.Glide;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ChartSectionFragment extends BaseFragment {

    private BarChart mChart;
    BarDataSet set1;
    /**
     * Stays 0 when the argument is missing, and no switch below has a case for 0.
     */
    public int REPORT_TYPE = 0;
    /**
     * The "M" pattern turns a millisecond timestamp into its month number, 1 to 12 with no leading
     * zero, in the device's default time zone; a March timestamp gives "3", which indexes values
     * at 2.
     */
    private SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("M");
    public ArrayList<String> categories = new ArrayList<>();
    /**
     * Always twelve entries after onPreExecute, where index and x value are both month minus one.
     */
    public ArrayList<BarEntry> values = new ArrayList<>();
    /**
     * One colour per bar, in the same order as values.
     */
    ArrayList<Integer> colors = new ArrayList<>();
    /**
     * Null until doInBackground gets through to the end; onPostExecute applies it only when it is
     * not null.
     */
    public BarData data = null;
    /**
     * onPreExecute does not reset this, so it keeps the last parsed report between runs.
     */
    public JsonNode jsonNode = null;
    ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_chart_section, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            // get() is checked first so a missing key leaves REPORT_TYPE at its default instead of
            // reading 0 from getInt.
            if (getArguments() != null && getArguments().get("REPORT_TYPE") != null) {
                REPORT_TYPE = getArguments().getInt("REPORT_TYPE");
            }

            // An empty description text keeps the chart from drawing its default description
            // label.
            Description description = new Description();
            description.setText("");

            mChart = (BarChart) getView().findViewById(R.id.chart);
            mChart.setDescription(description);
            // With touch off the chart ignores gestures, so the drag, scale and pinch settings
            // below only matter if touch is turned back on.
            mChart.setTouchEnabled(false);
            mChart.setDragEnabled(true);
            mChart.setScaleEnabled(true);
            mChart.setPinchZoom(true);
            mChart.setDrawGridBackground(false);


            XAxis xAxis = mChart.getXAxis();
            // Month labels are not drawn; only the bars and their value labels show.
            xAxis.setEnabled(false);

            YAxis axisLeft = mChart.getAxisLeft();
            axisLeft.setLabelCount(5, true);
            axisLeft.setEnabled(false);

            YAxis rightAxis = mChart.getAxisRight();
            rightAxis.setEnabled(false);

            // The no-argument Handler posts to the calling thread's looper, which is the main
            // thread here, and the thread pool executor lets this task run alongside other
            // AsyncTasks instead of waiting in the serial queue.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    new ChartTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }, 1000);

            // Every path returns false, so the long press is never marked as consumed.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    try {
                        // check if I have some data to show
                        if (values.size() == 0) {
                            return false;
                        }

                        ChartDialogFragment newFragment = ChartDialogFragment.newInstance();
                        // The dialog gets a direct reference to this fragment so it can read the
                        // public chart fields.
                        newFragment.fragment = ChartSectionFragment.this;
                        newFragment.show(getFragmentManager(), "chartDialogFragment");
                    } catch (Exception ex) {
                        optimus.AddError("ChartSectionFragment setOnLongClickListener", ex.getMessage(), ex);
                    }

                    return false;
                }
            });
        } catch (Exception ex) {
            optimus.AddError("ChartSectionFragment onViewCreated", ex.getMessage(), ex);
        }
    }

    /**
     * Runs in three steps: reset the lists on the UI thread, build the chart data in the
     * background, then show it on the UI thread. cancel(true) in the middle step skips the last
     * one.
     */
    private class ChartTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // I am preparing array for Months
            try {
                // getView and getString need the fragment to be attached, so the header and title
                // are only set while it is added.
                if (isAdded()) {
                    Glide.with(ChartSectionFragment.this).load(R.drawable.chart_header_background).into((ImageView) getView().findViewById(R.id.img_chart_header));

                    // title
                    switch (REPORT_TYPE) {
                        case 1:
                            ((TextView) getView().findViewById(R.id.lit_sub_title)).setText(getString(R.string.chart_title_orders));
                            break;
                        case 2:
                            ((TextView) getView().findViewById(R.id.lit_sub_title)).setText(getString(R.string.chart_title_visits));
                            break;
                        case 3:
                            ((TextView) getView().findViewById(R.id.lit_sub_title)).setText(getString(R.string.label_activities));
                            break;
                    }
                }

                // Fresh lists mean a second run does not add its totals onto the bars of the
                // first.
                categories = new ArrayList<>();
                values = new ArrayList<>();
                dataSets = new ArrayList<>();
                colors = new ArrayList<>();
                set1 = null;

                // 12 months
                for (int month = 1; month < 13; month++) {
                    categories.add("" + month);
                    // Each month starts at zero so doInBackground can add daily values into it.
                    values.add(new BarEntry(month - 1, 0)); // x is the zero-based month index
                }
            } catch (Exception ex) {
                optimus.AddError("ChartSectionFragment onPreExecute", ex.getMessage(), ex);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // cancel task if fragment is not added to activity
                if (!isAdded()) {
                    return null;
                }

                // The query always asks for type_id 1, so all three report kinds read the same row
                // and only the JSON branch differs; the user id is joined straight into the SQL
                // text.
                Cursor cursor = optimus.dbHelper.get_db_readonly().rawQuery("SELECT * FROM report WHERE user_id = " + optimus.getUser_2().id + " AND type_id = 1", null);
                ObjectMapper objectMapper = new ObjectMapper();

                // if no data for this period
                if (cursor.getCount() == 0) {
                    cursor.close();
                    cancel(true);
                    return null;
                }

                // Only the first matching row is read.
                if (cursor.moveToFirst()) {
                    // no report data
                    if (!cursor.isNull(cursor.getColumnIndex("data"))) {
                        jsonNode = objectMapper.readTree(cursor.getString(cursor.getColumnIndex("data")));
                    } else {
                        cursor.close();
                        cancel(true);
                        return null;
                    }
                }

                cursor.close();

                // order by report type
                switch (REPORT_TYPE) {
                    case 1: // Orders
                        // no data for this time period
                        if (jsonNode.get("MB") == null) {
                            cancel(true);
                            return null;
                        }

                        // Each Daily item holds c1 as epoch milliseconds and c0 as the amount. For
                        // example, items in May with c0 of 4 and 3 take values at 4 from 0 to 4
                        // and then to 7. setVals with a one-element array replaces y with the
                        // running total.
                        for (int i = 0; i < jsonNode.get("MB").get("Orders").get("Daily").size(); i++) {
                            // add the daily value to its month
                            int month = Integer.parseInt(gDateFormatDataItem.format(jsonNode.get("MB").get("Orders").get("Daily").get(i).get("c1").asLong()));
                            values.get(month - 1).setVals(new float[]{(values.get(month - 1).getY() + (float) jsonNode.get("MB").get("Orders").get("Daily").get(i).get("c0").asDouble())});
                        }

                        // colour columns by the monthly average
                        for (int i = 0; i < values.size(); i++) {
                            // A month at or below Year_Month_Average gets the first colour. With
                            // an average of 10, a total of 10 is "up to average" and 10.5 is
                            // "above".
                            colors.add(values.get(i).getY() <= jsonNode.get("MB").get("Orders").get("Year_Month_Average").asDouble() ? getResources().getColor(R.color.chart_bar_up_to_average) : getResources().getColor(R.color.chart_bar_above_average));
                        }
                        break;
                    case 2: // Visits
                        // no data for this time period
                        if (jsonNode.get("MB") == null) {
                            cancel(true);
                            return null;
                        }

                        for (int i = 0; i < jsonNode.get("MB").get("Visits").get("Daily").size(); i++) {
                            // add the daily value to its month
                            int month = Integer.parseInt(gDateFormatDataItem.format(jsonNode.get("MB").get("Visits").get("Daily").get(i).get("c1").asLong()));
                            // Same monthly sum as for orders, using the Visits node.
                            values.get(month - 1).setVals(new float[]{(values.get(month - 1).getY() + (float) jsonNode.get("MB").get("Visits").get("Daily").get(i).get("c0").asDouble())});
                        }

                        // colour columns by the monthly average
                        for (int i = 0; i < values.size(); i++) {
                            colors.add(values.get(i).getY() <= jsonNode.get("MB").get("Visits").get("Year_Month_Average").asDouble() ? getResources().getColor(R.color.chart_bar_up_to_average) : getResources().getColor(R.color.chart_bar_above_average));
                        }
                        break;
                    case 3: // EMS
                        // no data for this time period
                        if (jsonNode.get("EMS") == null) {
                            cancel(true);
                            return null;
                        }

                        for (int i = 0; i < jsonNode.get("EMS").get("Activities").get("Daily").size(); i++) {
                            // add the daily value to its month
                            int month = Integer.parseInt(gDateFormatDataItem.format(jsonNode.get("EMS").get("Activities").get("Daily").get(i).get("c1").asLong()));
                            // Same monthly sum, using the EMS Activities node.
                            values.get(month - 1).setVals(new float[]{(values.get(month - 1).getY() + (float) jsonNode.get("EMS").get("Activities").get("Daily").get(i).get("c0").asDouble())});
                        }

                        // colour columns by the monthly average
                        for (int i = 0; i < values.size(); i++) {
                            colors.add(values.get(i).getY() <= jsonNode.get("EMS").get("Activities").get("Year_Month_Average").asDouble() ? getResources().getColor(R.color.chart_bar_up_to_average) : getResources().getColor(R.color.chart_bar_above_average));
                        }
                        break;
                }

                // do not show empty graph
                if (values.size() == 0) {
                    cancel(true);
                    return null;
                }

                // The empty label does not matter because onPostExecute turns the legend off.
                set1 = new BarDataSet(values, "");
                set1.setColors(colors);
                dataSets.add(set1);

                // This local list hides the field of the same name, so the BarData is built from
                // the local list holding set1.
                ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
                dataSets.add(set1);
                data = new BarData(dataSets);
            } catch (Exception ex) {
                optimus.AddError("ChartSectionFragment doInBackground", ex.getMessage(), ex);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // skip if there is no report or fragment is not added to activity
                if (jsonNode == null || !isAdded()) {
                    return;
                }

                // summary for different type of reports
                switch (REPORT_TYPE) {
                    case 1:
                        ((TextView) getView().findViewById(R.id.lit_chart_year_total)).setText(Common.GenerateFormat(jsonNode.get("MB").get("Orders").get("Year_Total").asDouble()));
                        ((TextView) getView().findViewById(R.id.lit_chart_month_average)).setText(Common.GenerateFormat(jsonNode.get("MB").get("Orders").get("Year_Month_Average").asDouble()));
                        ((TextView) getView().findViewById(R.id.lit_chart_day_average)).setText(Common.GenerateFormat(jsonNode.get("MB").get("Orders").get("Year_Day_Average").asDouble()));
                        break;
                    // Visits use Year_Count for the yearly figure, while orders and activities use
                    // Year_Total.
                    case 2:
                        ((TextView) getView().findViewById(R.id.lit_chart_year_total)).setText(Common.GenerateFormat(jsonNode.get("MB").get("Visits").get("Year_Count").asDouble()));
                        ((TextView) getView().findViewById(R.id.lit_chart_month_average)).setText(Common.GenerateFormat(jsonNode.get("MB").get("Visits").get("Year_Month_Average").asDouble()));
                        ((TextView) getView().findViewById(R.id.lit_chart_day_average)).setText(Common.GenerateFormat(jsonNode.get("MB").get("Visits").get("Year_Day_Average").asDouble()));
                        break;
                    case 3:
                        ((TextView) getView().findViewById(R.id.lit_chart_year_total)).setText(Common.GenerateFormat(jsonNode.get("EMS").get("Activities").get("Year_Total").asDouble()));
                        ((TextView) getView().findViewById(R.id.lit_chart_month_average)).setText(Common.GenerateFormat(jsonNode.get("EMS").get("Activities").get("Year_Month_Average").asDouble()));
                        ((TextView) getView().findViewById(R.id.lit_chart_day_average)).setText(Common.GenerateFormat(jsonNode.get("EMS").get("Activities").get("Year_Day_Average").asDouble()));
                        break;
                }

                // make sure data is not null - task can fail with no data for this period
                if (data != null) {
                    data.setValueTextSize(12f);
                    // The value font is loaded through the Typefaces helper from the app's asset
                    // path.
                    data.setValueTypeface(Typefaces.get(getActivity(), "fonts/LatoLatin-Light.ttf"));
                    data.setValueTextColor(Color.WHITE);

                    mChart.setData(data);
                    mChart.getLegend().setEnabled(false);
                    // Bars animate along both axes for 1000 ms, and invalidate asks the chart to
                    // redraw with the new data.
                    mChart.animateXY(1000, 1000);
                    mChart.invalidate();
                }
            } catch (Exception ex) {
                optimus.AddError("ChartSectionFragment onPostExecute", ex.getMessage(), ex);
            }
        }

    }
}
