/*
 * Shows a full-screen list of form records of type 34 for the OptionID and ObjectID given in the
 * arguments, and lets the user add new records. The add button opens ProposalEditFragment, unless
 * the current visit is at a different delivery place than the one passed as SecondID. A
 * PROPOSAL_SAVED event on RxBus marks the list as updated and reloads it. On destroy, an updated
 * list triggers Common.check_to_continue_process_step with PROPOSAL_COMPLETED.
 */
package ba.optimus.fragments.proposals;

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
import ba.optimus.adapters.ProposalsAdapter;
import ba.optimus.data.DL_Forms;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;

import io.reactivex.functions.Consumer;

public class ProposalsFragment extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<Cursor>{
ProposalsAdapter mAdapter;
LoaderManager loaderManager;
SwipeRefreshLayout swipeRefreshLayout;
ListView list;
Long DeliveryPlaceID = 0L;
Long ObjectID =0L;
Long OptionID = 0L;

/**
 * Set only by a PROPOSAL_SAVED event and read in onDestroy; without any save, no process-step
 * check runs.
 */
Boolean is_updated = false;

public static ProposalsFragment newInstance() {
        return new ProposalsFragment();
        }

@Override
public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    setStyle(STYLE_NORMAL, R.style.FullScreenDialogFragmentStyle);
        }

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        return inflater.inflate(R.layout.proposals, container, false);
        }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // Failures in the process-step check are logged so they cannot escape from onDestroy.
        try {
            if(is_updated)
                Common.check_to_continue_process_step(getActivity(), "PROPOSAL_COMPLETED", this);
        }
        catch (Exception e)
        {
            optimus.AddError("ProposalsFragment onDestroy",e.getMessage(),e);
        }
    }
@Override
public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // All setup shares one try block; an exception stops the remaining steps. If it happens
        // before initLoader, for example, the list never loads.
        try {

    if(getArguments() != null && getArguments().get("ID") != null)
    {
        getArguments().getLong("ID");
    }

    if(getArguments() != null && getArguments().get("SecondID") != null)
    {
        // With SecondID absent, DeliveryPlaceID stays 0 and the add button skips the
        // delivery-place check.
        DeliveryPlaceID = getArguments().getLong("SecondID");
    }

    if(getArguments() != null && getArguments().get("OptionID") != null)
    {
        OptionID = getArguments().getLong("OptionID");
    }

    if(getArguments() != null && getArguments().get("ObjectID") != null)
    {
        ObjectID = getArguments().getLong("ObjectID");
    }

    list = (ListView)getView().findViewById(R.id.items_list);

            // Uses the same form type 34 that onCreateLoader queries.
            getView().findViewById(R.id.btn_add).setVisibility(Common.setAddButtonVisibility(34L));

        getView().findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {

            try {

                // A visit at another delivery place blocks adding proposals here
                if(optimus.getVisit()!=null&&DeliveryPlaceID!=0L&&optimus.getVisit().delivery_place!=null&&optimus.getVisit().delivery_place.DeliveryPlaceID != DeliveryPlaceID){

                    // Reached, for example, when the visit's place is 5 and SecondID was 7; with
                    // SecondID 0 or no visit, the edit fragment opens instead.
                    Notifications.showNotification(getActivity(), "", getString(R.string.Cannot_work_with_another),2);

                }else {

                    ProposalEditFragment f = ProposalEditFragment.newInstance();
                    // The edit fragment keeps a reference back to this list fragment.
                    f.fragment = ProposalsFragment.this;
                    // Added on top with a back-stack entry, so going back returns to this list.
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.progressbarLayout, f, "proposalEditFragment").addToBackStack(null)
                            .commit();
                }
            }
            catch (Exception e)
            {
                optimus.AddError("ProposalsFragment btn_add",e.getMessage(),e);
            }

            }
    });


    swipeRefreshLayout = (SwipeRefreshLayout)getView().findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.red,
        R.color.blue,
        R.color.green,
        R.color.yellow);

    mAdapter = new ProposalsAdapter(getActivity(), null, this);

    list.setAdapter(mAdapter);

    loaderManager = getLoaderManager();
    loaderManager.initLoader(0, null, this);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
    @Override
    public void onRefresh() {
        //Code to refresh the listview here.
            restartLoader();
    }
});

            // Subscribed with this fragment as owner; the callback checks isAdded() because an
            // event may arrive after detach.
            RxBus.subscribe(0,this, new Consumer<Object>() {
                @Override
                public void accept(Object o) throws Exception {

                    try {

                        if(!isAdded()) return;

                        // An event object that is not EventData throws here and is caught and
                        // logged below.
                        String Str = ((EventData)o).message;

                        if ("PROPOSAL_SAVED".equals(Str)) {

                            is_updated = true;
                            if (isAdded())
                                restartLoader();
                        }

                    }
                    catch (Exception e)
                    {
                        optimus.AddError("ProposalsFragment onReceive",e.getMessage(),e);
                    }

                }
            });

        }
        catch (Exception e)
        {
            optimus.AddError("ProposalsFragment onViewCreated",e.getMessage(),e);
        }

        }

        @Override
        public void onResume() {
        super.onResume();

        }

@Override
public void onPause() {
        super.onPause();

        }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // This is called when a new Loader needs to be created.  This
        // fragment only has one Loader, so we don't care about the ID.

        CursorLoader cursorLoader = new CursorLoader(getActivity(), null, null, null, null, null) {
            @Override
            public Cursor loadInBackground() {
                // Always queries with an empty filter and form type 34, using the IDs read from
                // the arguments in onViewCreated.
                return DL_Forms.GET("", 34L, OptionID, ObjectID);
            };
        };
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Swap the new cursor in.  (The framework will take care of closing the
        // old cursor once we return.)
        mAdapter.swapCursor(cursor);
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // A null cursor hides the empty text; only a non-null cursor with zero rows shows it.
        if (cursor != null && cursor.getCount() == 0)
        {
            getView().findViewById(R.id.empty_text).setVisibility(View.VISIBLE);
        }
        else
        {
            getView().findViewById(R.id.empty_text).setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        mAdapter.swapCursor(null);
    }

    /**
     * Called by swipe-to-refresh and after PROPOSAL_SAVED. It shows the spinner, and
     * onLoadFinished hides it once loader 0 is rebuilt through onCreateLoader.
     */
    public void restartLoader(){
        swipeRefreshLayout.setRefreshing(true);
        loaderManager.restartLoader(0, null, this);
    }
}
