/*
 * Shows a dashboard card with a horizontal bar chart of up to five top entries, picked by the
 * REPORT_TYPE argument (4 to 7). onViewCreated styles the chart and starts ChartTask on the thread
 * pool. In ChartTask, onPreExecute sets the icon and title and seeds five blank bars.
 * doInBackground reads the current user's report row with type_id 1, parses its data column as
 * JSON and overwrites the seeded slots from a list under "MB". onPostExecute then styles the
 * resulting BarData and attaches it. The list fields, data and jsonNode are shared by these stages
 * and with the ChartDialogListFragment opened on long press.
 */
package ba.optimus.fragments.charts;

import android.database.Cursor;
import io.requery.android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ba.optimus.R;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.Typefaces;
import ba.optimus.helpers.optimus;

import com.bumptech.glide.Glide;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;

public class ChartSectionListFragment extends BaseFragment {
    /**
     * Only 4 to 7 set a title and read a list; any other value leaves the layout's title text and
     * five zero-height bars.
     */
    public int REPORT_TYPE = 0;

    /**
     * Kept parallel to values: index i holds the label of the bar whose BarEntry has x equal to i.
     */
    public ArrayList<String> categories = new ArrayList<String>();
    public ArrayList<BarEntry> values = new ArrayList<BarEntry>();
    /**
     * Appended to once per bar in onPreExecute, so every bar is drawn in the primary colour.
     */
    ArrayList<Integer> colors = new ArrayList<>();
    /**
     * Stays null until doInBackground finishes without error; onPostExecute only attaches a
     * non-null value.
     */
    public BarData data = null;
    /**
     * Left null when no report row was found, which makes onPostExecute return without touching
     * the chart.
     */
    public JsonNode jsonNode = null;
    BarDataSet set1;
    ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
    private HorizontalBarChart mChart;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.chart_list_dash, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {

            // The key is checked first so a missing argument keeps the default rather than being
            // read as 0.
            if (getArguments() != null && getArguments().get("REPORT_TYPE") != null)
                REPORT_TYPE = getArguments().getInt("REPORT_TYPE");

            mChart = getView().findViewById(R.id.barChart);

            // Grid lines are off and the axis line has zero width, so only the white category
            // labels of the X axis remain visible.
            XAxis xAxis = mChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM_INSIDE);
            xAxis.setTextColor(Color.WHITE);
            xAxis.setTextSize(12f);
            xAxis.setGridLineWidth(0);
            xAxis.setAxisLineWidth(0);
            xAxis.setDrawGridLines(false);
            xAxis.setAxisLineWidth(0f);
            xAxis.setGridColor(getResources().getColor(R.color.light_grey));
            xAxis.setAxisLineColor(getResources().getColor(R.color.light_grey));

            // Both value axes are hidden; the numbers appear as value text on the bars, turned on
            // in onPostExecute.
            mChart.getAxisLeft().setEnabled(false);
            mChart.getAxisRight().setEnabled(false);
            mChart.getAxisRight().setDrawAxisLine(false);
            mChart.getAxisLeft().setDrawAxisLine(false);

            // An empty description stops the chart from drawing its default description label.
            Description d = new Description();
            d.setText("");
            mChart.setDescription(d);
            mChart.setDrawGridBackground(false);
            mChart.getAxisLeft().setDrawGridLines(false);


            // disable touch gestures, scaling and dragging
            mChart.setDragEnabled(false);
            mChart.setScaleEnabled(false);
            mChart.setTouchEnabled(false);

            mChart.setPinchZoom(false);


            // The thread pool executor lets this task run alongside other AsyncTasks instead of
            // queuing behind them.
            ChartTask task = new ChartTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        // values is empty only before onPreExecute has run; returning false leaves
                        // the long click unconsumed in both paths.
                        if (values.size() == 0)
                            return false;

                        ChartDialogListFragment dialog = ChartDialogListFragment.newInstance();
                        // The dialog gets this fragment itself so it can read the chart state held
                        // in its fields.
                        dialog.fragment = ChartSectionListFragment.this;
                        dialog.show(getFragmentManager(), "chartDialogListFragment");


                    } catch (Exception e) {
                        optimus.AddError("ChartSectionListFragment setOnLongClickListener", e.getMessage(), e);
                    }
                    return false;
                }
            });

        } catch (Exception e) {
            optimus.AddError("ChartSectionListFragment onViewCreated", e.getMessage(), e);
        }
    }

    /**
     * Runs the load in three stages: UI setup, database and JSON work off the main thread, then
     * chart binding back on the main thread.
     */
    private class ChartTask extends AsyncTask<Void, Void, Void> {

        protected void onPreExecute() {
            try {

                // Views and string resources are only touched while the fragment is attached.
                if (isAdded()) {
                    Glide.with(ChartSectionListFragment.this).load(R.drawable.ic_dashboard).into(((ImageView) getView().findViewById(R.id.icon)));

                    switch (REPORT_TYPE) {
                        case 4: {
                            ((TextView) getView().findViewById(R.id.txtReportName)).setText(getString(R.string.chart_type_top5_products));
                            break;
                        }
                        case 5: {
                            ((TextView) getView().findViewById(R.id.txtReportName)).setText(getString(R.string.chart_type_top5_clients));
                            break;
                        }
                        case 6: {
                            ((TextView) getView().findViewById(R.id.txtReportName)).setText(getString(R.string.chart_type_top5_salesmen));
                            break;
                        }
                        case 7: {
                            ((TextView) getView().findViewById(R.id.txtReportName)).setText(getString(R.string.chart_type_top5_objects));
                            break;
                        }
                    }
                }

                // Fresh lists replace the old ones so a repeated run starts again from five blank
                // slots.
                categories = new ArrayList<String>();
                values = new ArrayList<BarEntry>();
                dataSets = new ArrayList<IBarDataSet>();
                set1 = null;

                // Seeding exactly five slots lets doInBackground write by index 4 - i without
                // going out of bounds when the report lists fewer items.
                for (int i = 0; i < 5; i++) {
                    colors.add(getResources().getColor(R.color.primary));

                    categories.add("");
                    values.add(new BarEntry(i, 0));
                }
            } catch (Exception e) {
                optimus.AddError("ChartSectionListFragment onPreExecute", e.getMessage(), e);
            }

        }

        protected Void doInBackground(Void... nothing) {
            try {
                // A detached fragment skips the query; data stays as it was and nothing new is
                // drawn.
                if (!isAdded())
                    return null;

                SQLiteDatabase db = optimus.dbHelper.get_db_readonly();
                // The user id is appended into the SQL text; only the first matching row is read
                // below.
                Cursor cursor = db.rawQuery("SELECT * FROM report WHERE user_id = " + optimus.getUser_2().id + " AND type_id = 1", null);
                ObjectMapper objectMapper = new ObjectMapper();

                // cancel(true) marks the task cancelled, so onPostExecute is not called and the
                // chart keeps its styled but empty state.
                if (cursor.getCount() == 0) {
                    cursor.close();
                    cancel(true);
                    return null;
                }

                if (cursor.moveToFirst()) {
                    if (!cursor.isNull(cursor.getColumnIndex("data"))) {
                        jsonNode = objectMapper.readTree(cursor.getString(cursor.getColumnIndex("data")));
                    } else {
                        cursor.close();
                        cancel(true);
                        return null;
                    }
                }

                cursor.close();

                // The report must have a top-level "MB" object; without it the task is cancelled
                // the same way.
                if (jsonNode == null || jsonNode.get("MB") == null) {
                    cancel(true);
                    return null;
                }

                // fill the top five entries in reverse order so the first item is drawn at the top
                switch (REPORT_TYPE) {
                    // Example: a list of three items puts item 0 in slot 4, item 1 in slot 3 and
                    // item 2 in slot 2, while slots 0 and 1 keep an empty label and zero. The
                    // label is c2 in upper case; this case takes the value from c1, the others
                    // from c0. A missing key makes get return null, the next call throws, and data
                    // stays null.
                    case 4: {
                        for (int i = 0; i < jsonNode.get("MB").get("Product_Categories").get("List").size(); i++) {
                            // Lists longer than five are cut after the fifth item.
                            if (i == 5)
                                break;

                            categories.set(4 - i, jsonNode.get("MB").get("Product_Categories").get("List").get(i).get("c2").asText().toUpperCase());
                            values.set(4 - i, new BarEntry(4 - i, (float) jsonNode.get("MB").get("Product_Categories").get("List").get(i).get("c1").asDouble()));
                        }

                        break;
                    }
                    case 5: {
                        for (int i = 0; i < jsonNode.get("MB").get("Clients").get("List").size(); i++) {
                            if (i == 5)
                                break;

                            categories.set(4 - i, jsonNode.get("MB").get("Clients").get("List").get(i).get("c2").asText().toUpperCase());
                            values.set(4 - i, new BarEntry(4 - i, (float) jsonNode.get("MB").get("Clients").get("List").get(i).get("c0").asDouble()));
                        }

                        break;
                    }
                    case 6: {
                        for (int i = 0; i < jsonNode.get("MB").get("Users").get("List").size(); i++) {
                            if (i == 5)
                                break;

                            categories.set(4 - i, jsonNode.get("MB").get("Users").get("List").get(i).get("c2").asText().toUpperCase());
                            values.set(4 - i, new BarEntry(4 - i, (float) jsonNode.get("MB").get("Users").get("List").get(i).get("c0").asDouble()));
                        }

                        break;
                    }
                    case 7: {
                        for (int i = 0; i < jsonNode.get("MB").get("Principals").get("List").size(); i++) {
                            if (i == 5)
                                break;

                            categories.set(4 - i, jsonNode.get("MB").get("Principals").get("List").get(i).get("c2").asText().toUpperCase());
                            values.set(4 - i, new BarEntry(4 - i, (float) jsonNode.get("MB").get("Principals").get("List").get(i).get("c0").asDouble()));
                        }

                        break;
                    }
                }

                if (values.size() == 0) {
                    cancel(true);
                    return null;
                }

                // The data set label is empty because the legend is disabled in onPostExecute.
                set1 = new BarDataSet(values, "");
                set1.setColors(colors);
                dataSets.add(set1);
                // This local list hides the field of the same name; BarData is built only from
                // set1, which is also added to the field.
                ArrayList<IBarDataSet> dataSets = new ArrayList<>();
                dataSets.add(set1);
                data = new BarData(dataSets);
            } catch (Exception e) {
                optimus.AddError("ChartSectionListFragment doInBackground", e.getMessage(), e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // Also guards against the fragment being detached while the background work ran.
                if (jsonNode == null || !isAdded())
                    return;

                // data is null when doInBackground threw, so the chart is left as styled in
                // onViewCreated.
                if (data != null) {
                    data.setValueTextSize(12f);
                    data.setValueTypeface(Typefaces.get(getActivity(), "fonts/LatoLatin-Light.ttf"));
                    data.setValueTextColor(Color.WHITE);
                    data.setDrawValues(true);
                    mChart.setData(data);
                    mChart.getLegend().setEnabled(false);
                    // invalidate makes the chart redraw with the newly set data.
                    mChart.invalidate();
                }
            } catch (Exception e) {
                optimus.AddError("ChartSectionListFragment onPostExecute", e.getMessage(), e);
            }
        }
    }
}
