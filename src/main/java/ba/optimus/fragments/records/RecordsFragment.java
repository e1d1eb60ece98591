/*
 * Shows a searchable, pull-to-refresh list of saved forms, loaded through a CursorLoader into a
 * RecordsAdapter. onViewCreated takes ClientID and DeliveryPlaceID from the arguments or else from
 * the current visit, then wires up the list, add button, search box, refresh gesture and an RxBus
 * subscription. Every reload goes through restartLoader, which turns the refresh spinner on.
 * onLoadFinished swaps in the new cursor, turns the spinner off and shows or hides the no-data
 * text. Search edits are debounced through handler message 1, while RECORD_SAVED and FORM_SYNCED
 * events reload at once.
 */
package ba.optimus.fragments.records;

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

import androidx.appcompat.widget.SearchView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.adapters.RecordsAdapter;
import ba.optimus.data.DL_Forms;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;

import io.reactivex.functions.Consumer;

public class RecordsFragment extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    ListView list;

    RecordsAdapter mAdapter;

    LoaderManager loaderManager;

    SearchView mSearchView;

    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * 0 means no client is known; the visit fallback in onViewCreated runs only while it is still
     * 0.
     */
    Long ClientID = 0L;

    Long DeliveryPlaceID = 0L;

    /**
     * The same option ID decides the add button's visibility, is passed to the adapter and filters
     * the query.
     */
    private Long OptionID = 82L;

    /**
     * null means no filter. An empty search text is stored as null, never as "".
     */
    String mCurFilter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.AppTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.records_fragment, container, false);
    }

    Boolean is_updated;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        try
        {
            // Each key is read only when present, so missing keys keep the defaults of 0.
            if (getArguments() != null)
            {
                if (getArguments().get("ClientID") != null)
                {
                    ClientID = (getArguments().getLong("ClientID"));
                }
                if (getArguments().get("DeliveryPlaceID") != null)
                {
                    DeliveryPlaceID = (getArguments().getLong("DeliveryPlaceID"));
                }
                if (getArguments().get("LocationID") != null)
                {
                    long LocationID = (getArguments().getLong("LocationID"));
                }
            }

            // Without a client from the arguments, take it from the current visit
            if ((optimus.getProcess() != null) && (optimus.getVisit() != null) && (ClientID == 0))
            {
                if (optimus.getVisit().client != null)
                {
                    // The visit overrides only when ClientID is still 0. Example: arguments
                    // carrying only DeliveryPlaceID 5, with a visit whose delivery place is 7, end
                    // with DeliveryPlaceID 7.
                    ClientID = optimus.getVisit().client.ClientID;
                }
                if (optimus.getVisit().delivery_place != null)
                {
                    DeliveryPlaceID = optimus.getVisit().delivery_place.DeliveryPlaceID;
                }
                if (optimus.getVisit().location != null)
                {
                    long LocationID = optimus.getVisit().location.LocationID;
                }
            }

            list = ((ListView) getView().findViewById(R.id.list));

            swipeRefreshLayout = ((SwipeRefreshLayout) getView().findViewById(R.id.swipe_container));
            swipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh_1, R.color.swipe_refresh_2, R.color.swipe_refresh_3, R.color.swipe_refresh_4);

            // Common.setAddButtonVisibility decides the visibility from OptionID.
            getView().findViewById(R.id.btn_plus).setVisibility(Common.setAddButtonVisibility(OptionID));
            getView().findViewById(R.id.btn_plus).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Opens the record-type chooser as a dialog on the activity's fragment
                    // manager.
                    RecordTypeFragment.newInstance().show(getActivity().getSupportFragmentManager(), "recordTypeFragment");
                }
            });

            // Starts with no cursor; onLoadFinished supplies the data.
            mAdapter = new RecordsAdapter(getActivity(), null, this, OptionID);
            list.setAdapter(mAdapter);

            loaderManager = getLoaderManager();
            // Loader id 0 is the same id restartLoader reuses, so every reload replaces this
            // loader.
            loaderManager.initLoader(0, null, this);

            mSearchView = (SearchView)getView().findViewById(R.id.sv_list_top);
            mSearchView.setVisibility(View.VISIBLE);
            // Keeps the search box expanded instead of collapsed to an icon.
            mSearchView.setIconified(false);
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
            {
                @Override
                public boolean onQueryTextSubmit(String query)
                {
                    mSearchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText)
                {
                    // Treating empty text as null makes clearing the box equal to the initial
                    // state.
                    String newFilter = !TextUtils.isEmpty(newText) ? newText : null;

                    // Leaves the filter alone when it is unchanged, for example both null or both
                    // "ab".
                    if (((mCurFilter == null) && (newFilter == null)) || ((mCurFilter != null) && mCurFilter.equals(newFilter)))
                    {
                        return true;
                    }

                    mCurFilter = newFilter;

                    // Debounce: each change cancels the pending message and schedules a new one.
                    // Typing "abc" quickly gives a single reload, 500 ms after "c".
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 500);
                    return true;
                }
            });
            mSearchView.clearFocus();

            // Before Lollipop, the search text colour is set to black explicitly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                ((EditText) mSearchView.findViewById(R.id.search_src_text)).setTextColor(Color.BLACK);
            }

            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
            {
                @Override
                public void onRefresh()
                {
                    restartLoader();
                }
            });

            // Reloads the list when another screen reports a saved record or a synced form.
            RxBus.subscribe(0, this, new Consumer<Object>()
            {
                @Override
                public void accept(Object event)
                {
                    try
                    {
                        //linija 'if (!isAdded())' mora biti prva.
                        if (!isAdded())
                        {
                            return;
                        }

                        // The cast assumes every event is an EventData; any other type throws, and
                        // the error is logged below.
                        EventData ed = (EventData) event;
                        if (ed.message == "RECORD_SAVED")
                        {
                            // RECORD_SAVED also sets is_updated before reloading; FORM_SYNCED only
                            // reloads.
                            is_updated = true;
                            if(isAdded()){
                                restartLoader();
                            }
                        }
                        if (ed.message == "FORM_SYNCED")
                        {
                            if(isAdded()){
                                restartLoader();
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("RecordsFragment onReceive", ex.getMessage(), ex);
                    }
                }
            });
        }
        catch (Exception ex)
        {
            optimus.AddError("RecordsFragment onViewCreated", ex.getMessage(), ex);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // The URI and query arguments are null because loadInBackground is overridden. The query
        // runs on a background thread through DL_Forms.GET, passing "" when there is no filter.
        return new CursorLoader(getActivity(), null, null, null, null, null)
        {
            @Override
            public Cursor loadInBackground()
            {
                return DL_Forms.GET((mCurFilter == null ? "" : mCurFilter), OptionID, 18L, DeliveryPlaceID);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // The adapter now shows the new cursor, which may be null.
        mAdapter.swapCursor(data);

        // Posted so the spinner is turned off on the layout's own message queue.
        swipeRefreshLayout.post(new Runnable()
        {
            @Override
            public void run()
            {
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // The no-data text appears only for a non-null cursor with zero rows; a null cursor hides
        // it.
        if ((data != null) && (data.getCount() == 0))
        {
            getView().findViewById(R.id.tv_no_data).setVisibility(View.VISIBLE);
        }
        else
        {
            getView().findViewById(R.id.tv_no_data).setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Drops the adapter's cursor when the loader resets its data.
        mAdapter.swapCursor(null);
    }

    /**
     * Shared by pull-to-refresh, bus events and the search debounce. It shows the spinner first,
     * and onLoadFinished turns it off.
     */
    public void restartLoader()
    {
        swipeRefreshLayout.setRefreshing(true);
        loaderManager.restartLoader(0, null, this);
    }

    /**
     * Handles only message 1, the delayed search reload. The isAdded check skips the reload once
     * the fragment is detached.
     */
    private Handler handler = new Handler()
    {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 1 && isAdded())
            {
                restartLoader();
            }
        }
    };
}
