/*
 * Shows the orders dispatched on one chosen day, grouped by host, with a label that opens a date
 * picker. The day is kept as local midnight in dt, which filters the dispatch query. getData
 * resets the shared arrays, reads and flattens the rows on an io thread, then sorts by host_id on
 * the main thread and installs a new adapter. OrdersAddFragment reads and writes this fragment's
 * public added_nodes, and free_nodes keeps a row's free_data array.
 */
package ba.optimus.fragments.orders.dispatch;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.adapters.orders.dispatch.OrdersAdapter;
import ba.optimus.data.DL_Routes;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

public class OrdersFragment extends BaseDialogFragment {

    ListView list;
    OrdersAdapter mAdapter;
    public ArrayNode nodes = JsonNodeFactory.instance.arrayNode();
    /**
     * Filled by OrdersAddFragment when its Add button is pressed; getData resets it, so a date
     * change drops the picks.
     */
    public ArrayNode added_nodes = JsonNodeFactory.instance.arrayNode();
    /**
     * Holds the free_data array of the last dispatch row that has one; set to null at the start of
     * each load.
     */
    public ArrayNode free_nodes;
    SwipeRefreshLayout swipeRefreshLayout;
    Calendar calendar;
    /**
     * dt is midnight local time of the selected day in epoch millis; RouteID is passed to the
     * adapter as is.
     */
    public Long RouteID = 0l,dt = 0l;
    TextView lit_date;
    /**
     * Used only for the label; the chosen day is stored as millis in dt and in the label's tag.
     */
    SimpleDateFormat df =   new SimpleDateFormat("dd.MM.yyyy");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.FullScreenDialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_list_orders_dispatch, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try
        {
            calendar = Calendar.getInstance();
            // Zeroing the time fields makes dt the start of today, e.g. 14:35 becomes 00:00:00.000
            // of the same day.
            calendar.set(Calendar.HOUR_OF_DAY,0);
            calendar.set(Calendar.MINUTE,0);
            calendar.set(Calendar.SECOND,0);
            calendar.set(Calendar.MILLISECOND,0);
            dt = calendar.getTimeInMillis();
            getView().findViewById(R.id.add).setVisibility(View.GONE);
            swipeRefreshLayout=getView().findViewById(R.id.swipeLayout);
            swipeRefreshLayout.setEnabled(false);
            lit_date =(TextView)getView().findViewById(R.id.date);
            lit_date.setVisibility(View.VISIBLE);
            lit_date.setText(df.format(System.currentTimeMillis()));
            lit_date.setTag(dt);
            lit_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The picker opens on the day stored in the tag, so it shows the last chosen
                    // date.
                    calendar.setTimeInMillis((Long) view.getTag());
                    DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
                            // monthOfYear is zero based, as Calendar expects, so it is passed
                            // straight through; seconds and millis are zeroed so dt is again a
                            // midnight.
                            calendar.set(year,monthOfYear,dayOfMonth,0,0,0);
                            calendar.set(Calendar.MILLISECOND,0);
                            lit_date.setText(df.format(calendar.getTimeInMillis()));
                            lit_date.setTag(calendar.getTimeInMillis());
                            dt = calendar.getTimeInMillis();
                            // Each new date reloads the list from scratch.
                            getData();
                        }}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show(getFragmentManager(), "");
                }
            });

            list=(ListView)getView().findViewById(R.id.ListOrders);
            getData();
        }
        catch (Exception e)
        {
            optimus.AddError("Dispatch.OrdersFragment",e.getMessage(),e);
        }

    }

    private void getData() {
        try {
            // Both arrays are replaced before the query, so the adapter built later gets fresh
            // nodes and earlier picks are cleared.
            nodes = JsonNodeFactory.instance.arrayNode();
            added_nodes = JsonNodeFactory.instance.arrayNode();
            Notifications.showLoading(null);
            // The query and JSON parsing run in the callable on the io scheduler; the result is
            // handled on the main thread.
            Observable<ArrayNode> trainTicketTicketByLotNumber = Observable.fromCallable(
                    new Callable<ArrayNode>() {
                        @Override
                        public ArrayNode call() {
                            Cursor c = null;
                            try {
                                free_nodes = null;
                                c= DL_Routes.GET_Dispatch("",0L, dt);
                                // Each row's data holds a log array; only the Orders of its last
                                // entry are listed, each tagged with the row's host id and name.
                                while (c.moveToNext()) {
                                    JsonNode log=optimus.mapperTemp.readTree(c.getString(c.getColumnIndex("data")));
                                    // orders of the latest log entry
                                    for(JsonNode node:log.get("log").get(log.get("log").size()-1).get("Orders")){
                                        ((ObjectNode)node).put("host_id",log.get("host").get("id"));
                                        ((ObjectNode)node).put("host_name",log.get("host").get("name"));
                                        nodes.add(node);
                                    }
                                    // When several rows carry free_data, a later row overwrites
                                    // the array from an earlier one.
                                    if(log.get("free_data")!=null){
                                        free_nodes= (ArrayNode) log.get("free_data");
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                // A failure is logged, and the orders read before it are still
                                // returned.
                                optimus.AddError("Dispatch.OrdersFragment Callable",e.getMessage(),e);
                            }
                            finally
                            {
                                if (c != null) c.close();
                            }
                            // Returns the shared nodes field; the subscriber also works on that
                            // field rather than on its parameter.
                            return nodes;
                        }
                    }
            );
            trainTicketTicketByLotNumber.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<ArrayNode>() {
                        @Override
                        public void accept(ArrayNode ticketDtos) throws Exception {
                            try {

                                // The result can arrive after the dialog is dismissed; without
                                // this check getActivity and getView could be null.
                                if(isAdded())
                                {
                                    if (nodes != null) {
                                    List<JsonNode> objs = new ArrayList<>();
                                    for (JsonNode node : nodes) {
                                        objs.add(node);
                                    }
                                    // sort orders by host
                                    Collections.sort(objs, new Comparator<JsonNode>() {
                                        public int compare(JsonNode a, JsonNode b) {
                                            // Hosts compare as text, so "10" sorts before "9"; a
                                            // null host_id counts as an empty string and sorts
                                            // first, and if reading host_id throws, any id not yet
                                            // read stays empty.
                                            String Id1="",Id2="";
                                            try{
                                            if(!a.get("host_id").isNull()){
                                                Id1=a.get("host_id").asText();
                                            }
                                            if(!b.get("host_id").isNull()){
                                                Id2=b.get("host_id").asText();
                                            }}
                                            catch (Exception e){

                                            }


                                            return Id1.compareTo(Id2);
                                        }
                                    });
                                    // Sorted entries are written back into the same ArrayNode, so
                                    // the fragment and the new adapter share one instance.
                                    nodes.removeAll();

                                    for (JsonNode model : objs) {
                                        nodes.add(model);
                                    }

                                    // A new adapter replaces the old one on each load and receives
                                    // the sorted nodes and this fragment.
                                    mAdapter = new OrdersAdapter(getActivity(), nodes, OrdersFragment.this, RouteID);
                                    list.setAdapter(mAdapter);
                                    // The empty-list text shows when the chosen day has no orders
                                    // and hides otherwise.
                                    if(nodes.size()==0)
                                    {
                                        getView().findViewById(R.id.txtEmptyList).setVisibility(View.VISIBLE);
                                    }
                                    else
                                    {
                                        getView().findViewById(R.id.txtEmptyList).setVisibility(View.GONE);
                                    }
                                }}
                                // Reached whether or not the dialog is still added, so the loading
                                // indicator is cleared after a dismissal too.
                                Notifications.hideLoading(null);
                            }
                            catch (Exception e)
                            {
                                optimus.AddError("Dispatch.OrdersFragment onNext",e.getMessage(),e);
                            }
                        }
                    });

        } catch (Exception e) {
            // Errors while setting up the stream are only logged; the list keeps its previous
            // adapter.
            optimus.AddError("Dispatch.OrdersFragment getData",e.getMessage(),e);
        }
    }



}
