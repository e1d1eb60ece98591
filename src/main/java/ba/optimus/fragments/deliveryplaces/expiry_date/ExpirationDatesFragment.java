/*
 * Shows a full-screen dialog listing expiration-date form records for one delivery place. Client
 * and delivery place come from the arguments, or else from the current visit. Records are loaded
 * through a CursorLoader whose background load calls DL_Forms.GET with the current search filter.
 * Search typing, pull-to-refresh and RxBus events all lead to restartLoader, which shows the
 * refresh spinner until onLoadFinished hides it. The add button opens ExpirationDatesEditFragment;
 * after a save, that flow publishes an event that reloads this list.
 */
package ba.optimus.fragments.deliveryplaces.expiry_date;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.adapters.ExpirationDatesAdapter;
import ba.optimus.data.DL_Forms;
import ba.optimus.fragments.start.StartFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;

import io.reactivex.functions.Consumer;

public class ExpirationDatesFragment extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    ListView list;
    ExpirationDatesAdapter mAdapter;
    LoaderManager loaderManager;
    Boolean is_updated;
    SearchView mSearchView;
    String mCurFilter;
    /**
     * Option used both for the add-button visibility and for the form query.
     */
    private Long OptionID = 84L;
    SwipeRefreshLayout swipeRefreshLayout;
    Long ClientID = 0l;
    Long DeliveryPlaceID = 0l;


    public static ExpirationDatesFragment newInstance() {
        return new ExpirationDatesFragment();
    }

    public ExpirationDatesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogeStyleFullScreen);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        return inflater.inflate(R.layout.expiry_date_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try
        {


            if(getArguments() != null && getArguments().get("ClientID")!=null)
            {
                ClientID = getArguments().getLong("ClientID");
            }
            if(getArguments() != null && getArguments().get("DeliveryPlaceID")!=null)
            {
                DeliveryPlaceID = getArguments().getLong("DeliveryPlaceID");
            }

            if(getArguments() != null && getArguments().get("LocationID")!=null)
            {
                getArguments().getLong("LocationID");
            }

            // The visit is used only when no non-zero ClientID came in the arguments. In that case
            // the visit's delivery place replaces any DeliveryPlaceID argument.
            if(optimus.getProcess()!= null && optimus.getVisit() != null && ClientID ==0){

                if(optimus.getVisit().client!=null){
                    ClientID = optimus.getVisit().client.ClientID;
                }
                if(optimus.getVisit().delivery_place!=null){
                    DeliveryPlaceID = optimus.getVisit().delivery_place.DeliveryPlaceID;
                }
                if(optimus.getVisit().location!=null){
                    long LocationID =  optimus.getVisit().location.LocationID;
                }
            }


            list = getView().findViewById(R.id.list);
            swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
            swipeRefreshLayout.setColorSchemeResources(R.color.bluelight, R.color.green, R.color.orange, R.color.red);


            // Visibility is decided by Common.setAddButtonVisibility for the same option 84.
            getView().findViewById(R.id.btn_add).setVisibility(Common.setAddButtonVisibility(84L));
            getView().findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    FragmentActivity activity = getActivity();

                    for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                        if (!(fragment instanceof StartFragment)) {
                            activity.getSupportFragmentManager().beginTransaction().remove(fragment);
                        }
                    }

                    // The edit screen is added into the full_screen_dialog_dont_touch container
                    // and put on the back stack, so Back returns to this list.
                    activity.getSupportFragmentManager().beginTransaction()
                            .add(R.id.full_screen_dialog_dont_touch, new ExpirationDatesEditFragment(), "ExpirationDatesEditFragment")
                            .addToBackStack(null)
                            .commit();
                }
            });


            // The adapter starts without a cursor; the loader supplies one in onLoadFinished.
            mAdapter = new ExpirationDatesAdapter(getActivity(), null, this, OptionID, false);
            list.setAdapter(mAdapter);

            //Initialize loader
            loaderManager = getLoaderManager();
            // Loader id 0 is the same id restartLoader uses, so reloads replace this loader's
            // data.
            loaderManager.initLoader(0, null, this);

            //Handle search
            mSearchView = (SearchView) getView().findViewById(R.id.mSearchView);
            mSearchView.setVisibility(View.VISIBLE);
            // Expands the search field; the clearFocus call below keeps it from starting focused.
            mSearchView.setIconified(false);


            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    mSearchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {

                    // Empty text becomes null, so clearing the search counts as having no filter.
                    String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                    // Don't do anything if both the current and the new filter are empty
                    if (mCurFilter == null && newFilter == null) {
                        return true;
                    }
                    // Don't do anything if the new filter is the same as the current filter
                    if (mCurFilter != null && mCurFilter.equals(newFilter)) {
                        return true;
                    }
                    // Update the current filter to the new filter
                    mCurFilter = newFilter;


                    // Reload the list after a short delay, filtered by the query
                    handler.removeMessages(1);
                    // Every change cancels the pending reload and schedules a new one 500 ms
                    // later. Typing "abc" quickly therefore causes one reload with "abc", not
                    // three.
                    handler.sendEmptyMessageDelayed(1, 500);
                    return true;
                }


            });

            mSearchView.clearFocus();
            // Below Lollipop the search text color is set to black explicitly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                EditText searchEditText = (EditText) mSearchView.findViewById(R.id.search_src_text);
                searchEditText.setTextColor(Color.BLACK);
            }
            swipeRefreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            restartLoader();
                        }
                    }
            );

            RxBus.subscribe(0, this, new Consumer<Object>() {

                @Override
                public void accept(Object item) throws Exception {

                    try
                    {
                        // Events can arrive after the fragment is detached, and restartLoader
                        // needs a live loader and views.
                        if (!isAdded()) {
                            return;
                        }
                        EventData data = (EventData) item;

                        // A save sets is_updated and reloads; FORM_SYNCED below only reloads.
                        if (data.message == "EXPIRATION_DATES_SAVED") {

                            is_updated = true;

                            if (isAdded()) {
                                restartLoader();
                            }

                        }

                        if (data.message == "FORM_SYNCED") {

                            if (isAdded()) {
                                restartLoader();
                            }

                        }
                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("ExpirationDatesFragment onReceive", ex.getMessage(), ex);
                    }



                }

            });
        }
        catch (Exception ex)
        {
            optimus.AddError("ExpirationDatesFragment onViewCreated", ex.getMessage(), ex);
        }
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {


        // The URI is null because loadInBackground is overridden and never queries a content
        // provider. It reads mCurFilter when the load runs, so a restart picks up the latest
        // search text; no filter is passed as "".
        return new CursorLoader(getActivity(), null, null, null, null, null) {
            @Override
            public Cursor loadInBackground() {
                String filter = mCurFilter == null ? "" : mCurFilter;
                // 18L and DeliveryPlaceID are passed unchanged, so records are limited to the
                // delivery place found in onViewCreated.
                return DL_Forms.GET(filter, OptionID, 18L, DeliveryPlaceID);
            }
        };

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {
        mAdapter.swapCursor(data);

        // Posting the change to the view's queue stops the spinner that restartLoader started.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // The empty view is shown only for a cursor with zero rows; a null cursor hides it.
        if (data != null && data.getCount() == 0) {
            getView().findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.empty_view).setVisibility(View.GONE);
        }
    }

    /**
     * Drops the cursor so the adapter no longer reads from data the loader is releasing.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clear the adapter's cursor.
        mAdapter.swapCursor(null);
    }

    /**
     * Created with the fragment on the main thread, so messages are handled there. Only message 1
     * from the search listener triggers a reload, and only while the fragment is added.
     */
    private Handler handler = new Handler() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1 && isAdded()) {
                restartLoader();
            }
        }
    };

    /**
     * Needs swipeRefreshLayout and loaderManager, which are set in onViewCreated. The spinner it
     * turns on stays visible until onLoadFinished clears it.
     */
    public void restartLoader(){
        swipeRefreshLayout.setRefreshing(true);
        loaderManager.restartLoader(0, null, ExpirationDatesFragment.this);
    }
}
