/*
 * Shows a full-screen dialog with a bar chart and a tappable month legend, both built from a
 * ChartSectionFragment that the caller stores in the public fragment field before the view is
 * created. onViewCreated sets up the chart and calls generate_months. That method copies the
 * source's BarData into the chart, titles it by REPORT_TYPE and inflates one row per month with
 * its total and its difference from the yearly monthly average. Tapping a row starts an AsyncTask
 * that redraws the chart as one bar per day of that month, built from the JSON Daily records. The
 * calendar field is shared: the task moves it to the tapped month, and the header and day count
 * are read from it.
 */
package ba.optimus.fragments.charts;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.Typefaces;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Report types 1, 2 and 3 map to the JSON branches MB/Orders, MB/Visits and EMS/Activities. Any
 * other type leaves the header untouched and every difference at zero.
 */
public class ChartDialogFragment extends BaseDialogFragment {

    /**
     * Vertical list that receives the legend rows; each row is followed by an inflated divider.
     */
    LinearLayout ll_container;
    /**
     * Source of the chart data. It must be a ChartSectionFragment whose data has at least one data
     * set, or generate_months draws nothing. It is read again on every row tap, so it has to stay
     * assigned while the dialog is open.
     */
    public Fragment fragment;
    /**
     * Bound in onViewCreated and reused by every tapped row's task, which replaces its data.
     */
    private BarChart mChart;
    /**
     * Pattern "M" gives the month number without padding, e.g. "3" for March, so Integer.parseInt
     * yields 1 to 12 for comparison with the tapped month.
     */
    private SimpleDateFormat gDateFormatDataItem = new SimpleDateFormat("M");
    /**
     * Pattern "d" gives the day of month, 1 to 31, later used as the one-based index of the bar to
     * fill.
     */
    private SimpleDateFormat gDateFormatDataItemDay = new SimpleDateFormat("d");
    /**
     * Starts at the current date. A tapped row's task sets only the day and the month, so the year
     * never changes and every header shows the current year.
     */
    Calendar calendar = Calendar.getInstance();

    public ChartDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Nothing is passed here, so fragment has to be assigned on the returned instance.
     */
    public static ChartDialogFragment newInstance() {
        return new ChartDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the full-screen theme before the dialog is created.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.fullscreen_dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout holds chart1, chartheader and ll_container, which onViewCreated and
        // generate_months look up.
        return inflater.inflate(R.layout.dialog_fragment_chart, container, false);
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Any failure here, including a missing view, is logged through optimus.AddError and
        // leaves the dialog without a chart instead of crashing.
        try {
            Description description = new Description();
            // An empty description text keeps the chart from drawing a description label.
            description.setText("");

            mChart = (BarChart) getView().findViewById(R.id.chart1);
            mChart.setDescription(description);
            // With touch off, the drag, scale and pinch settings below have no effect; the legend
            // rows are the only way to interact.
            mChart.setTouchEnabled(false);
            mChart.setDragEnabled(true);
            mChart.setScaleEnabled(true);
            mChart.setPinchZoom(true);
            mChart.setDrawGridBackground(false);
            // The X axis and both Y axes are disabled, so exact figures appear only in bar value
            // labels and in the legend rows.
            mChart.getXAxis().setEnabled(false);

            YAxis leftAxis = mChart.getAxisLeft();
            // Five evenly spaced labels are forced, although the axis is hidden on the next line.
            leftAxis.setLabelCount(5, true);
            leftAxis.setEnabled(false);

            YAxis rightAxis = mChart.getAxisRight();
            rightAxis.setEnabled(false);

            ll_container = (LinearLayout) getView().findViewById(R.id.ll_container);
            // Must run after mChart and ll_container are bound, because generate_months writes to
            // both.
            generate_months();

        } catch (Exception exc) {
            optimus.AddError("ChartDialogFragment", exc.getMessage(), exc);
        }
    }

    /**
     * Draws the yearly chart and the month legend from the source fragment. categories sets the
     * number of rows, and values must have at least as many entries in the same order. Row i is
     * labelled with the i-th month name of the default locale, so row 0 is January.
     */
    private void generate_months() {
        try {
            if (fragment != null && fragment instanceof ChartSectionFragment) {
                if (((ChartSectionFragment) fragment).data != null &&
                        ((ChartSectionFragment) fragment).data.getDataSetCount() > 0) {
                    JsonNode jsonNode = ((ChartSectionFragment) fragment).jsonNode;
                    BarData data = ((ChartSectionFragment) fragment).data;
                    mChart.setData(data);
                    mChart.getLegend().setEnabled(false);

                    // Animate both axes in 2 seconds
                    mChart.animateXY(2000, 2000);
                    // Forces a redraw with the new data.
                    mChart.invalidate();

                    ArrayList<String> categories = ((ChartSectionFragment) fragment).categories;
                    ArrayList<BarEntry> values = ((ChartSectionFragment) fragment).values;
                    LayoutInflater inflater = LayoutInflater.from(getActivity());

                    //remove all previous views
                    ll_container.removeAllViews();
                    //create header
                    switch (((ChartSectionFragment) fragment).REPORT_TYPE) {
                        // Each header pairs the report label with the year held in calendar.
                        case 1:
                            ((TextView) getView().findViewById(R.id.chartheader))
                                    .setText(getString(R.string.mb_best_selling) + " "
                                            + calendar.get(Calendar.YEAR));
                            break;
                        case 2:
                            ((TextView) getView().findViewById(R.id.chartheader))
                                    .setText(getString(R.string.mb_best_customersChart) + " "
                                            + calendar.get(Calendar.YEAR));
                            break;
                        case 3:
                            ((TextView) getView().findViewById(R.id.chartheader))
                                    .setText(getString(R.string.ems_month_report) + " " + calendar
                                            .get(Calendar.YEAR));
                            break;
                    }
                    //create entries
                    for (int i = 0;
                         i < categories.size(); i++) {
                        // One row per category; i serves as the month index and as the index into
                        // values.
                        final View tmpView = inflater.inflate(R.layout.template_report_legend,
                                ll_container, false);

                        // getMonths() returns full month names in the default locale, with January
                        // at index 0.
                        DateFormatSymbols dfs = new DateFormatSymbols();
                        ((TextView) tmpView.findViewById(R.id.txt_left)).setText(dfs.getMonths()[i]);
                        ((TextView) tmpView.findViewById(R.id.txt_legend)).setText("" + (i + 1));

                        ((TextView) tmpView.findViewById(R.id.txt_right))
                                .setText(Common.GenerateFormat((double) values.get(i).getY()));

                        // Difference between this month's value and the yearly monthly average of
                        // the report's branch. A value of 120 against an average of 100 gives 20,
                        // and 80 gives -20. For other report types it stays 0.
                        Double avg = 0d;
                        switch (((ChartSectionFragment) fragment).REPORT_TYPE) {
                            case 1:
                                avg = (double) values.get(i).getY() - jsonNode.get
                                        ("MB").get("Orders").get("Year_Month_Average").asDouble
                                        ();
                                break;
                            case 2:
                                avg = (double) values.get(i).getY() - jsonNode.get
                                        ("MB").get("Visits").get("Year_Month_Average").asDouble
                                        ();
                                break;
                            case 3:
                                avg = (double) values.get(i).getY() - jsonNode.get
                                        ("EMS").get("Activities").get("Year_Month_Average")
                                        .asDouble
                                                ();
                                break;
                        }

                        ((TextView) tmpView.findViewById(R.id.txt_avg)).setText(Common
                                .GenerateFormat(avg));
                        // Below-average months get a red legend box; zero or above keeps the
                        // template's colour.
                        if (avg < 0) {
                            tmpView.findViewById(R.id.txt_legend).setBackgroundColor(Color
                                    .parseColor
                                            ("#E54028"));
                        }

                        // Month number (1-based) used when the row is clicked
                        tmpView.setTag(i + 1);
                        // Each tap builds and starts a new task, so repeated taps replace the
                        // chart again with the tapped month.
                        tmpView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Field initialisers run when the task is built on the main
                                // thread, so month and jsonNode are taken at tap time.
                                new AsyncTask<Void, Void, Void>() {

                                    ArrayList<String> categories = new ArrayList<>();
                                    ArrayList<BarEntry> values = new ArrayList<>();
                                    ArrayList<IBarDataSet> dataSets = new ArrayList<>();
                                    // One colour per day bar, kept parallel to values by index.
                                    ArrayList<Integer> colors = new ArrayList<Integer>();
                                    int REPORT_TYPE = ((ChartSectionFragment) fragment).REPORT_TYPE;
                                    // The tag set above is an Integer, so month is 1 to 12.
                                    int month = (int) v.getTag();
                                    JsonNode jsonNode = ((ChartSectionFragment) fragment).jsonNode;
                                    // Per-task copies, since SimpleDateFormat is not thread-safe.
                                    SimpleDateFormat gDateFormatDataItem = (SimpleDateFormat) ChartDialogFragment.this.gDateFormatDataItem.clone();
                                    SimpleDateFormat gDateFormatDataItemDay = (SimpleDateFormat) ChartDialogFragment.this.gDateFormatDataItemDay.clone();

                                    // Runs on the main thread before doInBackground, so the
                                    // calendar is already on the tapped month when the background
                                    // loop reads its day count.
                                    @Override
                                    protected void onPreExecute() {
                                        try {
                                            // Day 1 is set before the month so the date cannot
                                            // roll past the target month. From 31 January, setting
                                            // February first would resolve to a day in March; day
                                            // 1 and then February stays in February.
                                            calendar.set(Calendar.DAY_OF_MONTH, 1);
                                            calendar.set(Calendar.MONTH, month - 1);

                                            // Starts the lists empty; colors is not reset here and
                                            // is empty only because the task is new.
                                            categories = new ArrayList<>();
                                            values = new ArrayList<>();
                                            dataSets = new ArrayList<>();

                                            ((TextView) getView().findViewById(R.id.chartheader))
                                                    .setText(
                                                            new DateFormatSymbols().getMonths()[month - 1] + " " + calendar
                                                                    .get(Calendar.YEAR));
                                        } catch (Exception exc) {
                                            optimus.AddError("ChartDialogFragment", exc
                                                    .getMessage(), exc);
                                        }
                                    }

                                    // Runs on the main thread after doInBackground and builds one
                                    // data set in which bar i takes colour i of colors. If the
                                    // task was cancelled, AsyncTask skips this method and the
                                    // current chart stays.
                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        BarDataSet dataSet1 = new BarDataSet(values, "");
                                        dataSet1.setColors(colors);
                                        dataSets.add(dataSet1);
                                        ArrayList<IBarDataSet> dataSets1 = new ArrayList<IBarDataSet>();
                                        dataSets1.add(dataSet1);
                                        BarData data = new BarData(dataSets1);
                                        data.setValueTextSize(12f);

                                        //set fonts
                                        Typeface tf = Typefaces.get(getActivity(), "fonts/LatoLatin-Light.ttf");
                                        // The bar value labels use the font loaded from assets, in
                                        // white at size 12.
                                        data.setValueTypeface(tf);
                                        data.setValueTextColor(Color.WHITE);

                                        data.setDrawValues(true);
                                        mChart.setData(data);
                                        mChart.getLegend().setEnabled(false);
                                        mChart.animateXY(2000, 2000);
                                        mChart.invalidate();
                                    }

                                    // Builds one zero bar per day of the tapped month, then fills
                                    // the days that have a Daily record in that month. Each
                                    // record's c1 is read as a long timestamp and c0 as the count.
                                    // For example, with month 3, a record whose c1 formats to
                                    // month 3, day 15 with c0 of 40 sets bar 14 to 40. That bar
                                    // gets chart_on if 40 exceeds Year_Day_Average, else
                                    // chart_away.
                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        try {
                                            // getActualMaximum(DATE) is the length of the
                                            // calendar's current month, e.g. 30 for April, giving
                                            // bars 0 to 29. It is evaluated again on each pass of
                                            // the loop.
                                            for (int i = 0; i < calendar
                                                    .getActualMaximum(Calendar.DATE); i++) {
                                                values.add(new BarEntry(i, 0f));
                                                // Category labels are zero-based, while days in the
                                                // legend and data are one-based.
                                                categories.add(i + "");
                                                // Every day starts in chart_away, the same colour
                                                // used for days at or below the average.
                                                colors.add(getResources().getColor(R.color.chart_away));
                                            }

                                            // Cancelling makes AsyncTask skip onPostExecute, so an
                                            // empty month never replaces the chart.
                                            if (values.size() == 0) {
                                                this.cancel(true);
                                                return null;
                                            }

                                            // The three cases differ only in the JSON branch they
                                            // read.
                                            switch (REPORT_TYPE) {
                                                case 1:
                                                    for (int j = 0; j < jsonNode.get
                                                            ("MB").get("Orders").get("Daily")
                                                            .size(); j++) {

                                                        // Month of the record's timestamp in the default
                                                        // time zone, as an int for the comparison below.
                                                        int how = Integer.parseInt
                                                                (gDateFormatDataItem
                                                                        .format(jsonNode.get
                                                                                ("MB").get
                                                                                ("Orders").get
                                                                                ("Daily").get(j)
                                                                                .get("c1")
                                                                                .asLong
                                                                                        ()));

                                                        // Day of month as text; it is parsed again below as
                                                        // the bar's one-based index.
                                                        String this_day = gDateFormatDataItemDay
                                                                .format(jsonNode.get
                                                                        ("MB").get("Orders")
                                                                        .get("Daily").get(j).get
                                                                                ("c1")
                                                                        .asLong());

                                                        // Only the month is compared, not the year. Records
                                                        // from any year land in the same bars, and a later
                                                        // record for the same day overwrites an earlier one.
                                                        if (how
                                                                == month) {
                                                            double cnt =
                                                                    jsonNode.get("MB").get("Orders").get("Daily").get(
                                                                            j).get(
                                                                            "c0")
                                                                            .asDouble();

                                                            // Day 15 writes to index 14; the count replaces the
                                                            // zero placeholder as a one-element array.
                                                            values.get(Integer
                                                                    .parseInt(this_day) - 1)
                                                                    .setVals(new float[]
                                                                            {(float) cnt});
                                                            // Strictly above the yearly daily average gets
                                                            // chart_on; equal or below gets chart_away.
                                                            colors.set(Integer.parseInt
                                                                    (this_day) - 1, cnt <= jsonNode.get
                                                                    ("MB").get("Orders").get
                                                                    ("Year_Day_Average")
                                                                    .asDouble() ? getResources().getColor(R.color.chart_away) : getResources().getColor(R.color.chart_on));
                                                        }
                                                    }
                                                    break;
                                                // Same steps as case 1, reading MB/Visits.
                                                case 2:
                                                    for (int j = 0; j < jsonNode.get
                                                            ("MB").get("Visits").get("Daily")
                                                            .size(); j++) {

                                                        int how = Integer.parseInt
                                                                (gDateFormatDataItem
                                                                        .format(jsonNode.get
                                                                                ("MB").get
                                                                                ("Visits").get
                                                                                ("Daily").get(j)
                                                                                .get("c1")
                                                                                .asLong
                                                                                        ()));

                                                        String this_day = gDateFormatDataItemDay
                                                                .format(jsonNode.get
                                                                        ("MB").get("Visits")
                                                                        .get("Daily").get(j).get
                                                                                ("c1")
                                                                        .asLong());

                                                        if (how
                                                                == month) {
                                                            double cnt =
                                                                    jsonNode.get("MB").get("Visits").get("Daily").get(
                                                                            j).get(
                                                                            "c0")
                                                                            .asDouble();

                                                            values.get(Integer
                                                                    .parseInt(this_day) - 1)
                                                                    .setVals(new float[]
                                                                            {(float) cnt});

                                                            colors.set(Integer.parseInt
                                                                    (this_day) - 1, cnt <= jsonNode.get
                                                                    ("MB").get("Visits").get
                                                                    ("Year_Day_Average")
                                                                    .asDouble() ? getResources().getColor(R.color.chart_away) : getResources().getColor(R.color.chart_on));
                                                        }
                                                    }
                                                    break;
                                                // Same steps as case 1, reading EMS/Activities.
                                                case 3:
                                                    for (int j = 0; j < jsonNode.get
                                                            ("EMS").get("Activities").get("Daily")
                                                            .size(); j++) {

                                                        int how = Integer.parseInt
                                                                (gDateFormatDataItem
                                                                        .format(jsonNode.get
                                                                                ("EMS").get
                                                                                ("Activities").get
                                                                                ("Daily").get(j)
                                                                                .get("c1")
                                                                                .asLong
                                                                                        ()));

                                                        String this_day = gDateFormatDataItemDay
                                                                .format(jsonNode.get
                                                                        ("EMS").get("Activities")
                                                                        .get("Daily").get(j).get
                                                                                ("c1")
                                                                        .asLong());

                                                        if (how
                                                                == month) {
                                                            double cnt =
                                                                    jsonNode.get("EMS").get("Activities").get("Daily").get(
                                                                            j).get(
                                                                            "c0")
                                                                            .asDouble();

                                                            values.get(Integer
                                                                    .parseInt(this_day) - 1)
                                                                    .setVals(new float[]
                                                                            {(float) cnt});

                                                            colors.set(Integer.parseInt
                                                                    (this_day) - 1, cnt <= jsonNode.get
                                                                    ("EMS").get
                                                                    ("Activities").get
                                                                    ("Year_Day_Average")
                                                                    .asDouble() ? getResources().getColor(R.color.chart_away) : getResources().getColor(R.color.chart_on));
                                                        }
                                                    }
                                                    break;
                                            }

                                        } catch (Exception exc) {
                                            // A failure partway through is only logged, and
                                            // onPostExecute still draws whatever bars were filled
                                            // before it.
                                            optimus.AddError("ChartDialogFragment", exc
                                                    .getMessage(), exc);
                                        }
                                        return null;
                                    }

                                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        });

                        // Each row is followed by a divider, so the container holds two views per
                        // category.
                        ll_container.addView(tmpView);
                        ll_container.addView(inflater.inflate(R.layout.template_divider,
                                ll_container, false));
                    }
                }
            }
        } catch (Exception exc) {
            optimus.AddError("ChartDialogFragment", exc.getMessage(), exc);
        }
    }
}
