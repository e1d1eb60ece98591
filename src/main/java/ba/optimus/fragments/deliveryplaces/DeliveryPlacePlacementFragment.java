/*
 * Shows a full-screen, swipe-refreshable list of product placements for one client and delivery
 * place, loaded in the background by a cursor loader. The IDs come from the "ID" and "SecondID"
 * arguments, or otherwise from the current visit. The add button opens
 * DeliveryPlacePlacementAddFragment with this fragment as its parent, unless the visit belongs to
 * another delivery place. Reloads happen on swipe and on RxBus messages. A save message also sets
 * is_updated, which makes onDestroy ask Common whether the process step can continue.
 */
package ba.optimus.fragments.deliveryplaces;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.adapters.DeliveryPlaceProductPlacementAdapter;
import ba.optimus.data.DL_Additional;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;

import io.reactivex.functions.Consumer;

public class DeliveryPlacePlacementFragment extends BaseDialogFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * 0 means no delivery place was given; the add-button check treats 0 as "any place".
     */
    Long DeliveryPlaceID = 0L;
    Long ClientID = 0L;
    DeliveryPlaceProductPlacementAdapter mAdapter;
    ListView list;
    LoaderManager loaderManager;
    /**
     * Set only by a DELIVERY_PLACE_PLACEMENT_SAVED message and read once in onDestroy.
     */
    Boolean is_updated = false;
    public static DeliveryPlacePlacementFragment newInstance() {
        return new DeliveryPlacePlacementFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Optimus_DialogFragment_FullScreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.deliveryplace_placement, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {

            if (is_updated) {
                // The completion key is reported only if at least one save arrived while this
                // fragment existed; closing without saving skips it.
                Common.check_to_continue_process_step(getActivity(), "DELIVERY_PLACE_PLACEMENT_COMPLETED", this);
            }
        } catch (Exception ex) {
            optimus.AddError("DeliveryPlacePlacementFragment onDestroy",  ex.getMessage(), ex);
        }
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // Checking get(...) first keeps a missing key apart from getLong's default of 0.
            if (getArguments() != null && getArguments().get("ID") != null)
                ClientID = getArguments().getLong("ID");
            if (getArguments() != null && getArguments().get("SecondID") != null)
                DeliveryPlaceID = getArguments().getLong("SecondID");
            // Without an explicit client, fall back to the current visit
            if (optimus.getProcess() != null && optimus.getVisit() != null) {
                // The fallback replaces both IDs together, so with no "ID" argument any "SecondID"
                // is overwritten by the visit's delivery place, or by 0 if the visit has none.
                if (ClientID == 0) {
                    ClientID = optimus.getVisit().client != null ? optimus.getVisit().client.ClientID : 0L;
                    DeliveryPlaceID = optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.DeliveryPlaceID : 0L;
                }
            }
            list = (ListView) getView().findViewById(R.id.lst_data);
            swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefreshLayout);
            swipeRefreshLayout.setColorSchemeResources(R.color.lightpetrol, R.color.Mali, R.color.petrol, R.color.darkpetrol);
            getView().findViewById(R.id.btnAdd).setVisibility(Common.setAddButtonVisibility(49L));
            getView().findViewById(R.id.btnAdd).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // For example, a visit at place 5 viewing a list for place 7 gets the
                        // notice, while a list with DeliveryPlaceID 0 skips the comparison.
                        if (optimus.getVisit()!=null && DeliveryPlaceID != 0 && optimus.getVisit().delivery_place!=null && optimus.getVisit().delivery_place.DeliveryPlaceID!=DeliveryPlaceID) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.CannotAddPlacementToAnotherDP), 2);
                        } else {
                            DeliveryPlacePlacementAddFragment fda = DeliveryPlacePlacementAddFragment.newInstance();
                            // Gives the add dialog a reference back to this list.
                            fda.fragment = DeliveryPlacePlacementFragment.this;
                            // Adding to containerDialog with a back-stack entry lets popping the
                            // back stack close the dialog and return here.
                            getActivity().getSupportFragmentManager()
                                    .beginTransaction()
                                    .add(R.id.containerDialog, fda, "deliveryPlacePlacementAddFragment")
                                    .addToBackStack(null)
                                    .commit();
                        }
                    } catch (Exception ex) {
                        optimus.AddError("DeliveryPlacePlacementFragment", ex.getMessage(), ex);
                    }
                }
            });
            mAdapter = new DeliveryPlaceProductPlacementAdapter(getActivity(), null, this);
            list.setAdapter(mAdapter);
            loaderManager = getLoaderManager();
            // Loader id 0 is the same id that restartLoader reuses, so a restart replaces this
            // query rather than adding a second one.
            loaderManager.initLoader(0, null, this);

            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    restartLoader();
                }
            });
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object event) {
                    try {
                        // Events arriving after the fragment is detached are ignored, because
                        // restartLoader touches views and the loader manager.
                        if (!isAdded()) return;
                        // Messages are matched by comparing the message field with each literal;
                        // FORM_SYNCED only reloads and leaves is_updated unchanged.
                        if (((EventData) event).message == "DELIVERY_PLACE_PLACEMENT_SAVED") {
                            is_updated = true;
                            if (isAdded())
                                restartLoader();
                        }
                        if (((EventData) event).message == "FORM_SYNCED") {
                            if (isAdded())
                                restartLoader();
                        }
                    } catch (Exception ex) {
                        optimus.AddError("DeliveryPlacePlacementFragment onReceive", ex.getMessage(), ex);
                    }
                }
            });
        } catch (Exception ex) {
            optimus.AddError("DeliveryPlacePlacementFragment onViewCreated", ex.getMessage(), ex);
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

    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // The content URI is null because loadInBackground is overridden to run
        // DL_Additional.Get_Product_Placement off the main thread. It reads the current
        // DeliveryPlaceID and ClientID each time it runs.
        return new CursorLoader(getActivity(), null, null, null, null, null) {
            @Override
            public Cursor loadInBackground() {
                return DL_Additional.Get_Product_Placement(DeliveryPlaceID, ClientID);
            }
        };
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor hands back the old cursor without closing it, leaving cursor lifetime to the
        // loader.
        mAdapter.swapCursor(cursor);
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        // The no-data panel shows only for an empty non-null cursor; a null cursor hides it.
        if (cursor!=null && cursor.getCount() == 0) getView().findViewById(R.id.layout_noData).setVisibility(View.VISIBLE);
        else getView().findViewById(R.id.layout_noData).setVisibility(View.GONE);
    }

    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so the loader can release it.
        mAdapter.swapCursor(null);
    }

    public void restartLoader() {
        // Shows the refresh indicator for programmatic reloads too; onLoadFinished turns it off.
        swipeRefreshLayout.setRefreshing(true);
        loaderManager.restartLoader(0, null, this);
    }
}
