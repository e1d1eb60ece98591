/*
 * Shows, as a dialog sheet, a swipe-refreshable list of free-action product records for one
 * object, loaded through a CursorLoader that queries DL_Products.GET_Product_Free_Action with
 * OptionID and ObjectID. The two ids come from the fragment arguments. When ObjectID is still 0
 * during an active process and visit, they come from the visit's location, delivery place or
 * client, in that order of preference. The add button opens Product_Free_Action_Add_Fragment and
 * the info button opens Product_Free_Action_Rules_Info_Fragment, and each gets this fragment
 * through its public fragment field. RxBus saved and updated events set is_updated and reload the
 * list, and on destroy a set is_updated lets Common continue the process step.
 */
package ba.optimus.fragments.products;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.adapters.Products.ProductFreeActionAdapter;
import ba.optimus.data.DL_Products;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;

import io.reactivex.functions.Consumer;

public class Product_Free_Action_Fragment extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static Product_Free_Action_Fragment newInstance(){
        return new Product_Free_Action_Fragment();
    }

    SwipeRefreshLayout swipeRefreshLayout;
    ListView list;
    LoaderManager loaderManager;
    ProductFreeActionAdapter mAdapter;

    /**
     * OptionID and ObjectID pick the rows the loader query returns. They are read on the loader's
     * background thread, so a change made after initLoader only takes effect on the next
     * restartLoader.
     */
    Long OptionID = 0L;
    Long ObjectID = 0L;
    /**
     * Set only by the RxBus handler. Once true it stays true for the life of the fragment and
     * makes onDestroy report completion.
     */
    Boolean is_updated = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Optimus_MaterialDialogSheet);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_salesman_distribution, container, false);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        try{
            if(is_updated){
                // The completion step is sent only when a save or update event arrived while this
                // list was open. Closing without changes leaves the process step untouched, and
                // any exception is logged rather than thrown.
                Common.check_to_continue_process_step(getActivity(), "PRODUCT_FREE_ACTION_COMPLETED", this);
            }
        } catch (Exception ex) {
            optimus.AddError("Product_Free_Action_Fragment onDestroy", ex.getMessage(), ex);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            // An argument overrides the 0 default only when its key is present in the bundle.
            if(getArguments()!=null && getArguments().get("OptionID")!=null){
                OptionID = getArguments().getLong("OptionID");
            }

            if(getArguments()!=null && getArguments().get("ObjectID")!=null){
                ObjectID = getArguments().getLong("ObjectID");
            }

            // This fallback runs only when ObjectID is still 0 and both a process and a visit
            // exist. Location wins over delivery place, and delivery place wins over client. For
            // example, a visit with both a delivery place and a client gets OptionID 18 and the
            // delivery place id. If none of the three is set, both ids keep their previous values.
            if (optimus.getProcess() != null && optimus.getVisit()!=null){
                if(ObjectID==0){
                    if(optimus.getVisit().location!=null){
                        OptionID = 31L;
                        ObjectID =  optimus.getVisit().location.LocationID;
                    }
                    else if(optimus.getVisit().delivery_place!=null){
                        OptionID = 18L;
                        ObjectID = optimus.getVisit().delivery_place.DeliveryPlaceID;
                    }
                    else if(optimus.getVisit().client!=null){
                        OptionID = 38L;
                        ObjectID = optimus.getVisit().client.ClientID;
                    }
                }
            }

            swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefreshLayout);
            swipeRefreshLayout.setColorSchemeResources(
                    R.color.colorPrimary,
                    R.color.green_alt,
                    R.color.toggleOn,
                    R.color.red);

            list = getView().findViewById(R.id.listView);

            // Whether the add button is offered at all is decided by
            // Common.setAddButtonVisibility. The click handler below applies a further per-object
            // check.
            getView().findViewById(R.id.imb_add).setVisibility(Common.setAddButtonVisibility(40L));

            getView().findViewById(R.id.imb_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Adding is only allowed for the object of the current visit
                        if(optimus.getVisit()!=null && ((OptionID == 18 && ObjectID!=0 && optimus.getVisit().delivery_place!=null && optimus.getVisit().delivery_place.DeliveryPlaceID!=ObjectID)||
                                (OptionID == 31 && ObjectID!=0 && optimus.getVisit().location!=null && optimus.getVisit().location.LocationID!=ObjectID))
                        ){
                            // Example: OptionID 18 with ObjectID 5 while the visit's delivery
                            // place is 7 shows this warning. An ObjectID of 0, OptionID 38, or no
                            // visit skips the check and opens the add form.
                            Notifications.showNotification(getActivity(),"", getString(R.string.messages_add_option), 2);
                            return;
                        }
                        else{
                            Product_Free_Action_Add_Fragment product_free_action_add_fragment = Product_Free_Action_Add_Fragment.newInstance();
                            product_free_action_add_fragment.fragment = Product_Free_Action_Fragment.this;
                            // The add form goes into R.id.content as a regular fragment on the
                            // back stack, not as a dialog, so Back returns to this list.
                            Product_Free_Action_Fragment.this.getActivity().getSupportFragmentManager()
                                    .beginTransaction()
                                    .add(R.id.content, product_free_action_add_fragment, "product_free_action_add_fragment")
                                    .addToBackStack(null)
                                    .commit();
                        }

                    }catch (Exception ex) {
                        optimus.AddError("Product_Free_Action_Fragment", ex.getMessage(), ex);
                    }
                }

            });

            getView().findViewById(R.id.imb_info).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Product_Free_Action_Rules_Info_Fragment product_free_action_rules_info_fragment = Product_Free_Action_Rules_Info_Fragment.newInstance();
                        product_free_action_rules_info_fragment.fragment = Product_Free_Action_Fragment.this;
                        // The rules info is shown as a dialog through getFragmentManager, unlike
                        // the add form.
                        product_free_action_rules_info_fragment.show(Product_Free_Action_Fragment.this.getFragmentManager(), "product_free_action_rules_info_fragment");
                    } catch (Exception ex) {
                        optimus.AddError("Product_Free_Action_Fragment", ex.getMessage(), ex);
                    }
                }
            });

            // The adapter starts without a cursor, and onLoadFinished swaps the query result in.
            mAdapter = new ProductFreeActionAdapter(getActivity(), null, this);
            list.setAdapter(mAdapter);

            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    restartLoader();
                }
            });

            loaderManager = getLoaderManager();
            // Loader id 0 is shared with restartLoader, so a restart replaces this same loader and
            // onCreateLoader re-reads the current OptionID and ObjectID.
            loaderManager.initLoader(0, null, this);

            // The handler on RxBus channel 0 returns early once the fragment is no longer added,
            // because restartLoader and the views need an attached fragment. Both handled messages
            // have the same effect.
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(@NonNull Object object) throws Exception {
                    try {
                        if(!isAdded()){
                            return;
                        }

                        // Every object on this channel is cast to EventData. Any other type throws
                        // here, and the catch below logs it.
                        EventData data=(EventData)object;

                        if (data.message == "PRODUCT_FREE_ACTION_SAVED") {
                            is_updated = true;
                            restartLoader();
                        }

                        if (data.message == "PRODUCT_FREE_ACTION_UPDATED") {
                            is_updated = true;
                            restartLoader();
                        }
                } catch (Exception ex) {
                    optimus.AddError("Product_Free_Action_Fragment onReceive", ex.getMessage(), ex);

                }
                }
            });

        } catch (Exception ex) {
            optimus.AddError("Product_Free_Action_Fragment onViewCreated", ex.getMessage(), ex);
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

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // The CursorLoader gets no content URI. loadInBackground is overridden so the query runs
        // through DL_Products on the loader's worker thread instead.
        return new CursorLoader(getActivity(), null, null, null, null, null) {
            @Override
            public Cursor loadInBackground() {
                return DL_Products.GET_Product_Free_Action(OptionID, ObjectID);
            }
        };
    }


    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        try{
            mAdapter.swapCursor(data);
            // Posting the call queues it on the view's message queue, so it also clears the
            // spinner that onLoaderReset turned on.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });

            // Only a cursor with zero rows shows the no-data layout. A null cursor hides it, the
            // same as a non-empty one.
            if(data != null && data.getCount()==0){
                getView().findViewById(R.id.lyt_no_data).setVisibility(View.VISIBLE);
            }
            else{
                getView().findViewById(R.id.lyt_no_data).setVisibility(View.GONE);
            }
        }
        catch (Exception ex){
            optimus.AddError("Product_Free_Action_Fragment onLoadFinished", ex.getMessage(), ex);
        }

    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Detaching the cursor here keeps the adapter from reading a cursor the loader is
        // releasing.
        swipeRefreshLayout.setRefreshing(true);
        mAdapter.swapCursor(null);
    }

    /**
     * This needs onViewCreated to have run first, because loaderManager is assigned there.
     * Product_Free_Action_View_Fragment calls it on dismiss.
     */
    public void restartLoader() {
        loaderManager.restartLoader(0, null, this);
    }
}
