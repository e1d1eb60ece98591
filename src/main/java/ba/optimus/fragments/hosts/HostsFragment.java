/*
 * Lists locked dispatch records for one chosen day as host items. dt holds that day's local
 * midnight in milliseconds; it starts at today and is changed through a date picker opened from
 * lit_date. getData runs DL_Routes.GET_Dispatch for dt on an io thread. It keeps only records
 * whose JSON data has locked set to true, turns each into a small ObjectNode, and swaps the
 * resulting ArrayNode into HostsAdapter on the main thread. It reruns on resume, on
 * swipe-to-refresh, after a new date is picked and on the RxBus DISPATCH_UPDATED event.
 */
package ba.optimus.fragments.hosts;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.adapters.HostsAdapter;
import ba.optimus.data.DL_Routes;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class HostsFragment extends BaseFragment  {


    SwipeRefreshLayout swipeRefreshLayout;
    ListView list;
    HostsAdapter mAdapter;
    /**
     * This empty array is what the adapter starts with; getData passes a freshly built array to
     * swapItems and never adds to this one.
     */
    ArrayNode nodes;
    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
    Calendar calendar;
    /**
     * This is public, and getData reads it from the io thread when the query runs.
     */
    public Long dt = 0L;
    TextView lit_date;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hosts_layout, container, false);

            }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try{

            swipeRefreshLayout = (SwipeRefreshLayout)getView().findViewById(R.id.swipe_container);
            swipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress_1,
                    R.color.refresh_progress_2,
                    R.color.refresh_progress_3,
                    R.color.refresh_progress_4);


            nodes = JsonNodeFactory.instance.arrayNode();

            mAdapter = new HostsAdapter(getActivity(),nodes, this);
            list = getView().findViewById(R.id.form_list);

            list.setAdapter(mAdapter);
            list.setDivider(new ColorDrawable(Color.TRANSPARENT));
            list.setClipToPadding(false);
            list.setDividerHeight(5);



            // Setting the time to 00:00:00.000 makes dt the start of today, so the query uses a
            // day boundary rather than the moment the view was created.
            calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY,0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            dt =  calendar.getTimeInMillis();



            lit_date = getView().findViewById(R.id.lit_date);
            // The current time falls on the same day as dt, so the label matches the day being
            // queried.
            lit_date.setText(df.format(System.currentTimeMillis()));
            // The tag carries the chosen day's millis, and the click handler reads it back to open
            // the picker on that day.
            lit_date.setTag(dt);
            lit_date.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {

                    // The shared calendar is reset to the label's day before the picker reads the
                    // year, month and day from it.
                    calendar.setTimeInMillis((Long)v.getTag());
                    com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(
                            new com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(com.wdullaer.materialdatetimepicker.date.DatePickerDialog view, int year, int month, int dayOfMonth) {
                                    // Calendar months and the picker's month are both zero based,
                                    // so they pass straight through. Hours, minutes, seconds and
                                    // milliseconds are zeroed so dt stays a midnight value.
                                    calendar.set(year,month,dayOfMonth, 0,0,0);
                                    calendar.set(Calendar.MILLISECOND,0);
                                    lit_date.setText(df.format(calendar.getTimeInMillis()));
                                    lit_date.setTag(calendar.getTimeInMillis());
                                    dt = calendar.getTimeInMillis();
                                    // Label, tag and dt are all updated before reloading, so the
                                    // next picker opening and the query agree on the day.
                                    getData();



                                }
                            },
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH)
                    ).show(getFragmentManager(), "");
                }
            });

            // Only a DISPATCH_UPDATED message reloads, and only while the fragment is added; other
            // messages are ignored.
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object o) {
                    try{
                        if(!isAdded())return;
                        if("DISPATCH_UPDATED".equals(((EventData)o).message)){
                            getData();
                        }


                    } catch (Exception e) {
                        optimus.AddError("HostFragment onReceive", e.getMessage(), e);

                    }
                }
            });
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    getData();
                }
            });


        }catch(Exception e){
            optimus.AddError("HostFragment", e.getMessage(), e);
        }
    }


    /**
     * It reloads when an intent carries an ACTION extra equal to DISPATCH_UPDATED, and it ignores
     * intents without extras or with another action.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                if((intent!=null && intent.getExtras()!=null) && intent.hasExtra("ACTION") && "DISPATCH_UPDATED".equals(intent.getExtras().get("ACTION"))){
                    getData();
                }
            } catch (Exception e) {
                optimus.AddError("HostFragment onReceive", e.getMessage(), e);

            }
        }
    };

    @SuppressLint("CheckResult")
    public void getData(){


        try{

            // The indicator is shown before the query and hidden in the success callback once the
            // result reaches the main thread.
            Notifications.showLoading(null);


            Observable.fromCallable(new Callable<ArrayNode>() {
                @Override
                public ArrayNode call() {

                    ArrayNode list =  JsonNodeFactory.instance.arrayNode();

                    Cursor cursor = null;
                    try{
                        // Each row supplies a JSON data column plus the route_id, doe and sync
                        // columns read below.
                        cursor = DL_Routes.GET_Dispatch("",0L,dt);
                        while (cursor.moveToNext()){
                            JsonNode data = optimus.mapperTemp.readTree(cursor.getString(cursor.getColumnIndex("data")));
                            // Records with no locked field, or with locked false, are skipped, so
                            // only locked dispatches become items.
                            if(data.get("locked")==null || data.get("locked").asBoolean()==false)continue;
                            JsonNode log = data.get("log");

                            ObjectNode item = JsonNodeFactory.instance.objectNode();
                            // put with a JsonNode stores the node itself, so host_id and name keep
                            // their JSON types.
                            item.put("host_id",data.get("host").get("id"));
                            item.put("name",data.get("name"));
                            item.put("route_id",cursor.getLong(cursor.getColumnIndex("route_id")));
                            item.put("doe",cursor.getLong(cursor.getColumnIndex("doe")));
                            // data_count is the number of entries in the log array. A record
                            // without log throws here, and the catch keeps only the items built so
                            // far.
                            item.put("data_count",log.size());
                            // A status_code in data is used as is. Otherwise it is derived: sync 1
                            // with a log of 3 entries gives "200", while sync 0, or sync 1 with a
                            // single entry, gives "0".
                            item.put("status_code",(data.get("status_code")!=null? data.get("status_code").asText() :
                                    cursor.getInt(cursor.getColumnIndex("sync"))==1 && log.size() > 1? "200" : "0") );

                            item.put("sync", cursor.getInt(cursor.getColumnIndex("sync")));
                            list.add(item);
                        }
                        // The cursor is closed here on success; the finally block closes it if an
                        // exception left it open mid-loop.
                        cursor.close();
                    }catch (Exception e){
                        optimus.AddError("HostFragment Callable",e.getMessage(), e);
                    }finally {
                        if(cursor!=null && !cursor.isClosed())cursor.close();
                    }
                    // After an error the list holds whatever items were built before it, possibly
                    // none, instead of the Observable failing.
                    return list;
                }
            })
                    .delaySubscription(0, TimeUnit.SECONDS) // how long to delay subscription
                    .subscribeOn(Schedulers.io()) //what thread to subscribe on
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<ArrayNode>() {
                                   @Override
                                   public void accept(ArrayNode list) throws Exception {

                                       try {

                                           // The adapter is skipped when the fragment was detached
                                           // while the query ran; the loading indicator and
                                           // spinner are still reset below.
                                           if (isAdded() && list != null) {
                                               mAdapter.swapItems(list);
                                           }
                                           Notifications.hideLoading(null);
                                           // The swipe spinner is stopped after every successful
                                           // reload, whatever started it.
                                           swipeRefreshLayout.post(new Runnable() {
                                               @Override
                                               public void run() {
                                                   swipeRefreshLayout.setRefreshing(false);

                                               }
                                           });


                                       } catch (Exception e) {
                                           optimus.AddError("HostFragment accept" ,e.getMessage(), e);
                                       }
                                   }
                               }, new Consumer<Throwable>() {
                                   @Override
                                   public void accept(Throwable throwable) {
                                       // Only the throwable's message is kept, wrapped in an
                                       // Exception so that AddError receives one.
                                       Exception e = new Exception(throwable.getMessage());
                                       optimus.AddError("HostsFragment doOnError working", e.getMessage(), e);

                                   }
                               },
                            new Action() {
                                @Override
                                public void run() throws Exception {

                                }
                            });
        }catch(Exception e){
            optimus.AddError("HostFragment getData" ,e.getMessage(), e);
        }

    }

    @Override
    public void onResume(){
        super.onResume();
        try{
            // Reloading on each resume refreshes the list after returning from another screen,
            // using whatever day dt holds.
            getData();
        }catch(Exception e){
            optimus.AddError("HostFragment onResume" ,e.getMessage(), e);
        }
    }
    @Override
    public void onPause(){
        super.onPause();

    }

}
