/*
 * Shows a pull-to-refresh list of the forms that DL_Forms.GET returns for the fixed value 32 and
 * the OptionID and ObjectID passed in the arguments. onViewCreated reads those arguments, wires
 * the add button, swipe refresh and an RxBus subscription, and then starts loader 0. The loader
 * builds the cursor on a background thread, and onLoadFinished hands it to the EventsAdapter and
 * toggles the empty view. The add button opens an EventEditFragment that holds a reference back to
 * this list. An EVENT_SAVED message on the bus marks the list as updated and reloads it, and
 * onDestroy then reports EVENT_COMPLETED to Common.
 */
package ba.optimus.fragments.events;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.adapters.EventsAdapter;
import ba.optimus.data.DL_Forms;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;

import io.reactivex.functions.Consumer;

public class EventsFragment extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Both ids default to 0 and keep that value when the matching argument is absent. The loader
     * query and the add-button location check read them, and an ObjectID of 0 turns the location
     * check off.
     */
    Long ObjectID = 0L, OptionID = 0L;
    /**
     * Set only by an EVENT_SAVED bus message, and read by onDestroy.
     */
    Boolean is_updated = false;

    public static EventsFragment newInstance() {
        return new EventsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.Theme_AppCompat_Light);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_events, container, false);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        try
        {
            // Closing the list moves the process on only if at least one event was saved while it
            // was open. Closing it without a save leaves the step as it was.
            if(is_updated)
            {
                Common.check_to_continue_process_step(getActivity(),"EVENT_COMPLETED",this);
            }

        }catch(Exception ex){
            optimus.AddError("EventsFragment onDestroy", ex.getMessage(), ex);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // Each key is checked with get first, so a missing key keeps the field's 0 default.
        try {

            //get_data
            if(getArguments()!=null && getArguments().get("OptionID")!=null)
                OptionID = getArguments().getLong("OptionID");

            if(getArguments()!=null && getArguments().get("ObjectID")!=null)
                ObjectID = getArguments().getLong("ObjectID");

            swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefreshLayout);
            swipeRefreshLayout.setColorSchemeResources(R.color.SwipeRefreshLayout_1, R.color.SwipeRefreshLayout_2, R.color.SwipeRefreshLayout_3, R.color.SwipeRefreshLayout_4);
            list = (ListView) getView().findViewById(R.id.list);

            // Uses the same 32 that the loader passes to DL_Forms.GET, and Common decides from it
            // whether adding is offered.
            getView().findViewById(R.id.btn_add).setVisibility(Common.setAddButtonVisibility(32L));

            getView().findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        // Refuses to add when a visit is active and this list belongs to another
                        // place. With OptionID 18 the object is compared with the visit's delivery
                        // place, and with 31 with its location. Example: OptionID 18, ObjectID 5
                        // and a visit delivery place of 7 show OUTSIDE_LOCATION and return.
                        // ObjectID 0, or no current visit, skips the check.
                        if(optimus.getVisit() != null && ((OptionID==18L && ObjectID!=0L && optimus.getVisit().delivery_place != null && optimus.getVisit().delivery_place.DeliveryPlaceID != ObjectID.longValue()) || (OptionID==31L && ObjectID!=0L && optimus.getVisit().location != null && optimus.getVisit().location.LocationID != ObjectID.longValue())))
                        {
                            Notifications.showNotification(getActivity(),"",getString(R.string.OUTSIDE_LOCATION), 2);
                            return;
                        }

                        EventEditFragment eventEditFragment = EventEditFragment.newInstance();
                        // The editor gets this fragment so it can reach back to the list. It goes
                        // on the back stack so that back closes it and returns here.
                        eventEditFragment.fragment = EventsFragment.this;
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.dialogContainer, eventEditFragment, "eventEditFragment").addToBackStack(null).commit();

                    }catch(Exception ex){
                        optimus.AddError("EventsFragment", ex.getMessage(), ex);
                    }
                }
            });

            // Starts with no cursor, and onLoadFinished supplies the first one.
            mAdapter = new EventsAdapter(getActivity(), null, this);
            list.setAdapter(mAdapter);

            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    restartLoader();
                }
            });

            // Loader id 0 is the only loader, and restartLoader reuses that id so a refresh
            // replaces the result instead of adding a second loader.
            loaderManager = getLoaderManager();
            loaderManager.initLoader(0, null, this);

            // Any message other than EVENT_SAVED is ignored. The isAdded check stops a detached
            // fragment from touching its loader.
            RxBus.subscribe(0,this,new Consumer<Object>() {
                @Override
                public void accept(Object emp) throws Exception {
                    try
                    {
                        if(!isAdded()) return;

                        EventData eventData = (EventData) emp;
                        if (eventData.message == "EVENT_SAVED") {
                            is_updated=true;
                            if (isAdded())
                                restartLoader();
                        }
                    }
                    catch (Exception ex){
                        optimus.AddError("EventsFragment onReceive", ex.getMessage(), ex);
                    }
                }
            });

        }
        catch (Exception ex) {
            optimus.AddError("EventsFragment onViewCreated", ex.getMessage(), ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }

    ListView list;
    EventsAdapter mAdapter;
    LoaderManager loaderManager;
    SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The CursorLoader gets no URI or query. loadInBackground is overridden so the cursor
        // comes straight from DL_Forms, using the OptionID and ObjectID current at each load.
        return  new CursorLoader(getActivity(),null,null,null,null,null) {
            @Override
            public Cursor loadInBackground() {
                return DL_Forms.GET("",32L, OptionID,ObjectID);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor newCursor) {
        try
        {
            mAdapter.swapCursor(newCursor);
            // Stopping the spinner is posted to the layout's message queue rather than done
            // inline.
            swipeRefreshLayout.post(new Runnable() {
                @Override public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });

            // The empty view appears only for a real cursor with zero rows. A null cursor hides
            // it, just as a non-empty one does.
            if (newCursor != null && newCursor.getCount() == 0) {
                getView().findViewById(R.id.zeroView).setVisibility(View.VISIBLE);
            }
            else{
                getView().findViewById(R.id.zeroView).setVisibility(View.GONE);
            }


        }catch (Exception ex) {
            optimus.AddError("EventsFragment onLoadFinished", ex.getMessage(), ex);
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // On reset the adapter drops its cursor and the refresh spinner shows until the next
        // result.
        swipeRefreshLayout.setRefreshing(true);
        mAdapter.swapCursor(null);
    }

    /**
     * Called by pull-to-refresh and after a save, so loadInBackground runs again with the current
     * ids.
     */
    public void restartLoader(){
        loaderManager.restartLoader(0, null, this);
    }
}
