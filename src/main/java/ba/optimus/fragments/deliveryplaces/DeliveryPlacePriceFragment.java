/*
 * Lists the product prices saved for one delivery place and client, loaded in the background by a
 * CursorLoader that calls DL_Additional.GET_DeliveryPlace_Product_Prices. The IDs come from the ID
 * and SecondID arguments, or from the current visit when no client ID was given. Swipe-to-refresh
 * and RxBus events for saved prices or synced forms each restart the loader. The add button opens
 * DeliveryPlacePriceAddFragment. After a DELIVERY_PLACE_PRICE_SAVED event has been received,
 * destroying this screen asks Common to continue the process step.
 */
package ba.optimus.fragments.deliveryplaces;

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
import ba.optimus.adapters.DeliveryPlaceProductPriceAdapter;
import ba.optimus.data.DL_Additional;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;

import io.reactivex.functions.Consumer;

public class DeliveryPlacePriceFragment extends BaseDialogFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    SwipeRefreshLayout swipeRefreshLayout;
    ListView list;
    DeliveryPlaceProductPriceAdapter mAdapter;
    LoaderManager loaderManager;
    /**
     * A value of 0 means not set. Both IDs are read by the loader's background query.
     */
    Long ClientID = 0l, DeliveryPlaceID = 0l;
    /**
     * Set only by a DELIVERY_PLACE_PRICE_SAVED event, and checked in onDestroy.
     */
    Boolean is_updated = false;

    public DeliveryPlacePriceFragment() {

    }

    public static DeliveryPlacePriceFragment newInstance() {
        return new DeliveryPlacePriceFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(BaseDialogFragment.STYLE_NORMAL, R.style.Theme_Optimus_DialogFragment_FullScreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_base_list, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if(is_updated){
                Common.check_to_continue_process_step(getActivity(), "DELIVERY_PLACE_PRICE_COMPLETED", this);
            }
        } catch (Exception ex) {
            optimus.AddError("DeliveryPlacePriceFragment onDestroy", ex.getMessage(), ex);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // Checks that the key exists before calling getLong, because getLong returns 0 for a
            // missing key.
            if (getArguments() != null && getArguments().get("ID") != null)
                ClientID = getArguments().getLong("ID");

            if (getArguments() != null && getArguments().get("SecondID") != null)
                DeliveryPlaceID = getArguments().getLong("SecondID");

            // Without explicit arguments, fall back to the active visit's client and delivery place
            if(optimus.getProcess() != null && optimus.getVisit() != null) {
                // Only the client ID decides the fallback. If it is still 0, both IDs are taken
                // from the visit, which replaces any SecondID argument. A visit without a client
                // or delivery place gives 0.
                if (ClientID == 0l) {
                    ClientID = optimus.getVisit().client != null ? optimus.getVisit().client.ClientID : 0l;
                    DeliveryPlaceID = optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.DeliveryPlaceID : 0l;

                    if (optimus.getVisit().location != null) {
                        long locID = optimus.getVisit().location.LocationID;
                    }
                }
            }

            list = (ListView) getView().findViewById(R.id.list);

            getView().findViewById(R.id.btnAdd).setVisibility(Common.setAddButtonVisibility(50l));
            getView().findViewById(R.id.btnAdd).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{

                        // Blocks adding when the active visit belongs to a different delivery
                        // place than the one listed here. A DeliveryPlaceID of 0 skips this check.
                        if (optimus.getVisit() != null && DeliveryPlaceID != 0l && optimus.getVisit().delivery_place != null && optimus.getVisit().delivery_place.DeliveryPlaceID != DeliveryPlaceID) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.you_are_creating_new_visit_details_please_save_this_visit_before_creating_new), 2);
                            return;
                        }

                        DeliveryPlacePriceAddFragment mf = DeliveryPlacePriceAddFragment.newInstance();
                        mf.fragment = DeliveryPlacePriceFragment.this;
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.disposableBagLayout, mf, "deliveryPlacePlacementAddFragment").addToBackStack(null).commit();
                    }catch (Exception ex){
                        optimus.AddError("DeliveryPlaceProductPriceFragment", ex.getMessage(), ex);
                    }
                }
            });

            swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
            swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark, R.color.colorAccent, R.color.colorGray);

            // Starts with no cursor; onLoadFinished supplies one.
            mAdapter = new DeliveryPlaceProductPriceAdapter(getActivity(), null, this);
            list.setAdapter(mAdapter);
            loaderManager = getLoaderManager();
            // initLoader reuses an existing loader with id 0 if there is one. restartLoader
            // discards it and queries again.
            loaderManager.initLoader(0, null, this);

            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    restartLoader();
                }
            });

            RxBus.subscribe(0, DeliveryPlacePriceFragment.this, new Consumer<Object>() {
                @Override
                public void accept(Object event) {
                    try {
                        // Events can arrive after the fragment has been detached. In that case
                        // they are ignored, so getView and the loader are not touched.
                        if(!isAdded())
                        {
                            return;
                        }

                        EventData eventData = (EventData) event;
                        // A saved-prices event sets is_updated and reloads the list. FORM_SYNCED
                        // only reloads it.
                        if("DELIVERY_PLACE_PRICE_SAVED".equals(eventData.message)) {
                            is_updated = true;
                            if (isAdded()) {
                                restartLoader();
                            }
                        }
                        if("FORM_SYNCED".equals(eventData.message)){
                            if (isAdded()) {
                                restartLoader();
                            }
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

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The URI and query arguments are null, but loadInBackground is overridden, so the base
        // content query never runs. New data appears only through restartLoader.
        return new CursorLoader(getActivity(), null, null, null, null, null) {
            @Override
            public Cursor loadInBackground() {
                return DL_Additional.GET_DeliveryPlace_Product_Prices(DeliveryPlaceID, ClientID);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        mAdapter.swapCursor(c);

        // Stops the refresh indicator through a posted Runnable on the layout's message queue.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // A null cursor hides the no-result view, just as a non-empty cursor does.
        if (c != null && c.getCount() == 0) getView().findViewById(R.id.layoutNoResult).setVisibility(View.VISIBLE);
        else getView().findViewById(R.id.layoutNoResult).setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    /**
     * Turns on the refresh indicator before reloading; onLoadFinished turns it off again.
     */
    public void restartLoader() {
        swipeRefreshLayout.setRefreshing(true);
        loaderManager.restartLoader(0, null, this);
    }
}
