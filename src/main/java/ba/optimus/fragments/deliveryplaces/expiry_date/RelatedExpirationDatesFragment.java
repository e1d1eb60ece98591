/*
 * Shows a full-screen dialog listing expiration-date forms for the current visit's delivery place
 * and the brand whose id the caller puts in the public node, and lets the user pick some of them.
 * onViewCreated reads DeliveryPlaceID from the visit, builds the adapter and starts loader 0,
 * whose background query needs both DeliveryPlaceID and node's "brand_id", so node must hold
 * "brand_id" before the view is created. RxBus events for saved dates or synced forms restart the
 * loader so the list refreshes. On select, the chosen ids are turned into form ids, added to node
 * under "expiration_dates" and broadcast, and then the back stack is popped.
 */
package ba.optimus.fragments.deliveryplaces.expiry_date;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ba.optimus.R;
import ba.optimus.adapters.ExpirationDatesAdapter;
import ba.optimus.data.DL_Forms;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.reactivex.functions.Consumer;

public class RelatedExpirationDatesFragment extends BaseDialogFragment implements
        LoaderManager.LoaderCallbacks<Cursor>
{
    ListView list;
    ExpirationDatesAdapter mAdapter;
    LoaderManager loaderManager;
    /**
     * Passed unchanged to the adapter.
     */
    private Long OptionID = 84L;
    Boolean is_updated;
    /**
     * Stays 0 when there is no visit or the visit has no delivery place, and the query then runs
     * with 0.
     */
    Long DeliveryPlaceID=0L;
    /**
     * Serves as the input, holding "brand_id", and as the broadcast payload, so listeners receive
     * any caller fields together with "expiration_dates".
     */
    public ObjectNode node = JsonNodeFactory.instance.objectNode();

    /**
     * A message with what set to 1 re-runs the query on the handler's thread; other codes are
     * ignored.
     */
    Handler restartLoaderHandler = new Handler() {
        @TargetApi(11)
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                case 1:restartLoader();
                    break;
            }
        }
    };

    public RelatedExpirationDatesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogFullscreenTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_related_expirationdate, container, false);
    }


    @Override
    public void onViewCreated(View view, @io.reactivex.annotations.Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
        ((TextView) view.findViewById(R.id.lit_title)).setText(R.string.title_expiration_dates);

        // The visit can be absent, in which case DeliveryPlaceID keeps its earlier value.
        if(optimus.getVisit()!=null) {
            if (optimus.getVisit().client != null) {
                long ClientID = optimus.getVisit().client.ClientID;
            }
            if (optimus.getVisit().delivery_place != null) {
                DeliveryPlaceID = optimus.getVisit().delivery_place.DeliveryPlaceID;
            }
            if (optimus.getVisit().location != null) {
                long LocationID = optimus.getVisit().location.LocationID;
            }
        }

        list = ((ListView) getView().findViewById(R.id.list));

        // Save is disabled here, so the only action on this screen is selecting.
        getView().findViewById(R.id.btn_save).setEnabled(false);
        getView().findViewById(R.id.btn_select).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.btn_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ArrayNode products = JsonNodeFactory.instance.arrayNode();
                    // Each selected id is looked up with DL_Forms.GET and only its form_id goes
                    // into the array.
                    for (Long id:mAdapter.selectedPositions)
                    {
                        products.add(DL_Forms.GET(id).form_id);
                    }
                    // put replaces any earlier "expiration_dates", so pressing select again sends
                    // only the current selection.
                    node.put("expiration_dates",products);
                    Common.send_broadcast(
                            "RELATED_EXPIRATION_DATES_ADDED",
                            node,
                            null);
                    getActivity().getSupportFragmentManager().popBackStackImmediate();
                } catch (Exception ex) {
                    optimus.AddError("RelatedExpirationDatesFragment onSelect",ex.getMessage(),ex);

                }
            }
        });
        // The adapter starts with no cursor; rows appear once onLoadFinished swaps in the query
        // result.
        mAdapter = new ExpirationDatesAdapter(getActivity(), null, this, OptionID,true);
        list.setAdapter(mAdapter);
        loaderManager = getLoaderManager();
        // initLoader reuses loader 0 if it already exists, while restartLoader below always runs a
        // new query.
        loaderManager.initLoader(0, null, this);
        RxBus.subscribe(0, this, new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                try {
                    // Events can arrive after the fragment is detached, and a restart then would
                    // touch a loader and view that are no longer in use.
                    if(!isAdded())
                        return;
                    EventData eventData=((EventData)o);
                    if (eventData.message == "EXPIRATION_DATES_SAVED") {
                        is_updated = true;
                        if (isAdded()) {
                            restartLoader();
                        }
                    }

                    if (eventData.message == "FORM_SYNCED") {
                        if (isAdded()) {
                            restartLoader();
                        }
                    }
                } catch (Exception ex) {
                    optimus.AddError("RelatedExpirationDatesFragment onReceive",ex.getMessage(),ex);
                }
            }
        });
        }catch (Exception ex){
            optimus.AddError("RelatedExpirationDatesFragment onViewCreated",ex.getMessage(),ex);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
        // No URI or projection is given because loadInBackground is overridden and queries
        // DL_Forms directly instead of a content provider.
        return new CursorLoader(getActivity(), null, null, null, null, null) {
            @Override
            public Cursor loadInBackground() {
                // Reads DeliveryPlaceID and brand_id on every load, so changes to either take
                // effect on the next restart.
                return DL_Forms.GET_ExpirationDates(18,DeliveryPlaceID,node.get("brand_id").asLong());
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
        // The empty layout is shown only for a cursor with zero rows; a null cursor hides it like
        // a non-empty one.
        if (data!= null && data.getCount()==0) {
            getView().findViewById(R.id.root_layout_empty).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.root_layout_empty).setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        // Drops the adapter's cursor so the loader can close the old one.
        mAdapter.swapCursor(null);
    }
    public void restartLoader(){
        loaderManager.restartLoader(0, null,  this);
    }
}
