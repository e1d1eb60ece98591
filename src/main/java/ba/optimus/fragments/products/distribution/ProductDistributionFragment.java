/*
 * Lists saved product-distribution forms (formTypeId 41) for one object, filtered by a search box,
 * and opens ProductDistributionAddFragment to create new ones. OptionID and ObjectID come from the
 * arguments or, if ObjectID is still 0, from the current visit. The CursorLoader reads these ids
 * and the current filter at load time and queries DL_Forms.GET in the background; onLoadFinished
 * then hands the cursor to the adapter. Reloads come from debounced typing, pull-to-refresh,
 * onResume and RxBus events. A PRODUCT_DISTRIBUTION_SAVED event also sets is_updated, so onDestroy
 * asks Common to continue the process step.
 */
package ba.optimus.fragments.products.distribution;

import android.annotation.TargetApi;
import android.content.DialogInterface;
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

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.adapters.Products.ProductDistributionAdapter;
import ba.optimus.data.DL_Forms;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;

import io.reactivex.functions.Consumer;

public class ProductDistributionFragment extends BaseDialogFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    ListView list;
    ProductDistributionAdapter mAdapter;
    LoaderManager loaderManager;
    SearchView mSearchView;
    /**
     * Current search text, or null when the box is empty; onQueryTextChange compares against it so
     * an unchanged filter causes no reload, and the loader reads it on each query.
     */
    String mCurFilter;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * OptionID and ObjectID select whose forms are listed; 0 means unset, and an ObjectID of 0
     * lets onViewCreated fill both from the visit.
     */
    Long OptionID = 0L;
    Long ObjectID = 0L;
    /**
     * Set when a save event arrives; onDestroy checks it to decide whether to report
     * PRODUCT_DISTRIBUTION_COMPLETED.
     */
    public Boolean is_updated = false;

    public static ProductDistributionFragment newInstance()
    {
        return new ProductDistributionFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.simple_list_fragment, container, false);
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

    @Override
    public void onDestroy() {
        super.onDestroy();

        try
        {
            // Only a session in which a distribution was saved moves the process on; opening and
            // closing the list alone does not.
            if (is_updated)
            {
                Common.check_to_continue_process_step(getActivity(), "PRODUCT_DISTRIBUTION_COMPLETED", this);
            }
        }
        catch (Exception ex){
            optimus.AddError("ProductDistributionFragment onDestroy", ex.getMessage(), ex);
        }
    }

    /**
     * Message 1 is the debounced search reload; the isAdded check drops it if the fragment was
     * detached during the 500 ms wait.
     */
    private Handler handler = new Handler() {
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void handleMessage(Message msg) {
            if (msg.what == 1 && isAdded())
            {
                restartLoader();
            }
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // Each key is read only when present in the arguments, so absent keys keep the 0
            // defaults.
            if (getArguments() != null && getArguments().get("ObjectID") != null)
                ObjectID = getArguments().getLong("ObjectID");

            if (getArguments() != null && getArguments().get("OptionID") != null)
                OptionID = getArguments().getLong("OptionID");

            // When no ObjectID was passed and a process and visit are active, the target comes
            // from the visit in priority order location, delivery place, client, each paired with
            // its own OptionID (31, 18, 38); if none of the three is set, both stay 0.
            if (optimus.getProcess() != null && optimus.getVisit() != null && ObjectID==0)
            {
                if (optimus.getVisit().location!=null)
                {
                    OptionID = 31L;
                    ObjectID = optimus.getVisit().location.LocationID;
                }
                else if (optimus.getVisit().delivery_place!=null)
                {
                    OptionID = 18L;
                    ObjectID = optimus.getVisit().delivery_place.DeliveryPlaceID;
                }
                else if (optimus.getVisit().client!=null)
                {
                    OptionID = 38L;
                    ObjectID = optimus.getVisit().client.ClientID;
                }
            }

            mSearchView = getView().findViewById(R.id.searchView);
            mSearchView.setVisibility(View.VISIBLE);
            mSearchView.setIconified(false);
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                public boolean onQueryTextSubmit(String query) {
                    // Don't care about this.
                    mSearchView.clearFocus();

                    return true;
                }

                // Debounce: each change cancels any pending message 1 and schedules a new one 500
                // ms later, so typing "abc" quickly gives a single reload, 500 ms after the "c".
                public boolean onQueryTextChange(String newText) {
                    // Called when the search text has changed.  Update
                    // the search filter, and restart the loader after a short
                    // delay to do a new query with this filter.
                    String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                    // Don't do anything if the filter has not changed.
                    if (mCurFilter == null && newFilter == null) {
                        return true;
                    }
                    if (mCurFilter != null && mCurFilter.equals(newFilter)) {
                        return true;
                    }
                    mCurFilter = newFilter;
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 500);

                    return true;
                }
            });

            mSearchView.clearFocus();

            // Before Lollipop the search text colour is forced to black through the AppCompat
            // search text view id.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                ((EditText) mSearchView.findViewById(androidx.appcompat.R.id.search_src_text)).setTextColor(Color.BLACK);

            swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefreshLayout);
            swipeRefreshLayout.setColorSchemeResources(R.color.google_blue, R.color.material_color_green_light_2, R.color.material_orange_primary, R.color.material_color_amber);

            list = (ListView) getView().findViewById(R.id.list);

            // Common decides the add button's visibility for form type 41.
            getView().findViewById(R.id.btn_add).setVisibility(Common.setAddButtonVisibility(41L));
            getView().findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try
                    {
                        // Adding is refused with a notification while a visit is active and this
                        // list's ObjectID, under option 18 or 31, differs from the visit's
                        // delivery place or location; otherwise the add fragment is pushed onto
                        // the back stack with this fragment as its parent.
                        if (optimus.getVisit()!=null && (((OptionID==18L && ObjectID!=0) && optimus.getVisit().delivery_place!=null && optimus.getVisit().delivery_place.DeliveryPlaceID!=ObjectID) || (OptionID==31L && ObjectID!=0 && optimus.getVisit().location!=null && optimus.getVisit().location.LocationID!=ObjectID)))
                            Notifications.showNotification(getActivity(), "", getString(R.string.no_client_selected), 2);
                        else
                        {
                            ProductDistributionAddFragment addFragment = ProductDistributionAddFragment.newInstance();
                            addFragment.fragment = ProductDistributionFragment.this;
                            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.dashboardFull, addFragment,"productDistributionAddFragment").addToBackStack(null).commit();
                        }
                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("ProductDistributionFragment", ex.getMessage(), ex);
                    }
                }
            });

            // The adapter starts with no cursor; onLoadFinished swaps the data in.
            mAdapter = new ProductDistributionAdapter(getActivity(), null, this);
            list.setAdapter(mAdapter);

            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    restartLoader();
                }
            });

            // Loader id 0 is the only loader here; restartLoader reuses that id, so each new query
            // replaces the previous one.
            loaderManager = getLoaderManager();
            // Prepare the loader.  Either re-connect with an existing one,
            // or start a new one.
            loaderManager.initLoader(0, null, this);

            // Bus events can arrive after the fragment has been detached, so each one is ignored
            // unless isAdded holds before the loader is touched.
            RxBus.subscribe(0, this, new Consumer<Object>() {
                  @Override
                  public void accept(Object data) {
                      try {
                          if (isAdded() == false)
                              return;

                          EventData eventData = (EventData) data;
                          // A saved distribution both marks is_updated and reloads the list; a
                          // synced form only reloads it.
                          if (eventData.message == "PRODUCT_DISTRIBUTION_SAVED")
                          {
                              is_updated = true;

                              if (isAdded())
                                  restartLoader();
                          }

                          if (eventData.message == "FORM_SYNCED")
                          {
                              if (isAdded())
                                  restartLoader();
                          }
                      }
                      catch (Exception ex) {
                          optimus.AddError("ProductDistributionFragment onReceive", ex.getMessage(), ex);
                      }
                  }
            });
        }
        catch (Exception ex) {
            optimus.AddError("ProductDistributionFragment onViewCreated", ex.getMessage(), ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try
        {
            // Reloading on every resume picks up forms added or changed while another screen, such
            // as the add fragment, was on top.
            restartLoader();
        }
        catch (Exception ex)
        {
            optimus.AddError("ProductDistributionFragment onResume", ex.getMessage(), ex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Now create and return a CursorLoader that will take care of
        // creating a Cursor for the data being displayed.
        return new CursorLoader(getActivity(), null, null, null, null, null) {
            @Override
            public Cursor loadInBackground() {

                // A null filter becomes an empty string for the query. The fields are read inside
                // loadInBackground, so each restart uses the latest filter and ids.
                String strFilter = mCurFilter==null ? "" : mCurFilter;
                Long formTypeId = 41L;

                return DL_Forms.GET(strFilter, formTypeId, OptionID, ObjectID);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try
        {
            mAdapter.swapCursor(data);

            // Once the new cursor is in place, the refresh spinner is turned off through a post on
            // the layout.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });

            // The not-found message shows only for a non-null cursor with zero rows; a null cursor
            // or any rows hide it.
            if (data!=null && data.getCount()==0)
                getView().findViewById(R.id.notFoundMessage).setVisibility(View.VISIBLE);
            else
                getView().findViewById(R.id.notFoundMessage).setVisibility(View.GONE);
        }
        catch (Exception ex)
        {
            optimus.AddError("ProductDistributionFragment onLoadFinished", ex.getMessage(), ex);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        swipeRefreshLayout.setRefreshing(true);
        mAdapter.swapCursor(null);
    }

    /**
     * Shared reload entry used by the search handler, pull-to-refresh, onResume and bus events; it
     * requires loaderManager, which is set in onViewCreated.
     */
    public void restartLoader() {
        loaderManager.restartLoader(0, null, this);
    }
}
