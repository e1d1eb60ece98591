/*
 * Shows a searchable, pull-to-refresh list of orders, optionally narrowed to one client, delivery
 * place or order status taken from the fragment arguments, and lets the user start a new order,
 * approve selected orders or copy them. onViewCreated wires the buttons, the search box and an
 * event-bus subscription, then starts loader 0, whose background query reads the filter fields
 * ClientID, DeliveryPlaceID, OrderStatusID, OrderDate, mCurFilter and false_order at load time.
 * Typing, swiping, resuming, bus events, approval and copying all refresh the list through
 * restartLoader. Five seconds after the view is created, a background download of orders runs when
 * no other sync is active.
 */
package ba.optimus.fragments.orders.normal;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.activities.orders.OrderActivity;
import ba.optimus.adapters.orders.normal.OrdersAdapter;
import ba.optimus.data.DL_Clients;
import ba.optimus.data.DL_Orders;
import ba.optimus.data.DL_Sync;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Order;
import ba.optimus.services.SyncService;

import ba.optimus.R;

import io.reactivex.Observable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class OrdersFragment extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Static, so it is shared by every instance: onViewCreated sets it false, the first onResume
     * turns it true without reloading, and only later resumes restart the loader.
     */
    static Boolean shouldExecuteOnResume;
    OrdersAdapter mAdapter;
    TextView lit_sub_title;
    ListView list;
    SwipeRefreshLayout swipeRefreshLayout;
    SearchView mSearchView;
    LoaderManager loaderManager;
    /**
     * Zero means no client filter; it is also the guard that decides whether the add button can
     * open a new order for a client.
     */
    Long ClientID = 0L;
    /**
     * Zero means no delivery-place filter; when positive it replaces the client as the order's
     * target on the add button.
     */
    Long DeliveryPlaceID = 0L;
    Long OrderDate = 0L;
    /**
     * A value of 1 puts the list in selection mode and swaps the add button for the approve
     * button.
     */
    int OrderStatusID = 0;
    /**
     * Null rather than empty when the search box is blank, so the no-change checks in
     * onQueryTextChange can compare it; queries receive "" in its place.
     */
    String mCurFilter;
    /**
     * Set by ORDER_SAVED or ORDER_SYNCED bus events and read in onDestroy to decide whether to
     * report "ORDER_COMPLETED".
     */
    Boolean is_updated = false;
    /**
     * Toggled by tapping the subtitle and passed as the last argument of the list query;
     * check_false_order does not use it.
     */
    Boolean false_order = false;

    //----------- delayed reload of the list while typing in search
    private Handler handler = new Handler() {
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void handleMessage(Message msg) {
    // Message 1 is the only one sent, and the isAdded check keeps a reload that arrives after the
    // fragment is detached from touching the loader.
    if(msg.what == 1 && isAdded()) {
    restartLoader();
    }
    }
    };

    public OrdersFragment(){
        new SimpleDateFormat("dd.MM.yyyy");
        Calendar.getInstance();
    }

    public static OrdersFragment newInstance(){
        return new OrdersFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the custom dialog theme before the dialog is built, which is why it sits in
        // onCreate rather than onViewCreated.
        setStyle(STYLE_NORMAL, R.style.DialogCustomTheme);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list    , container, false);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The catch keeps a failure while reporting the finished step from escaping the destroy
        // callback; it is only logged.
        try {
            if (is_updated) {
                // Runs only when an order was saved or synced while this fragment was alive, so
                // merely browsing the list reports nothing.
                Common.check_to_continue_process_step(getActivity(), "ORDER_COMPLETED", this);
            }
        }
        catch (Exception ex)
        {
            optimus.AddError("OrdersFragment onDestroy", ex.getMessage(), ex);
        }
    }

    @Override
    public void onViewCreated( View view,  Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        try
        {
            // Reset here so the onResume that follows view creation skips the reload; initLoader
            // below already performs the first load.
            shouldExecuteOnResume=false;

            if (getArguments() != null) {
                // The get() null checks keep ClientID and DeliveryPlaceID at 0 when a key is
                // absent, instead of relying on getLong's default.
                if (getArguments().get("ID") != null)
                    ClientID = getArguments().getLong("ID");
                if (getArguments().get("SecondID") != null)
                    DeliveryPlaceID = getArguments().getLong("SecondID");
            }

            lit_sub_title=(TextView)getView().findViewById(R.id.subTitle);

            //----------button add order
            View view_add_button = getView().findViewById(R.id.btn_add);
            // The visibility comes from Common.setAddButtonVisibility for the value 6L; the
            // restriction checks below can only hide the button further, never show it.
            view_add_button.setVisibility(Common.setAddButtonVisibility(6L));

            //----------set restrictions from APPLY_ORDERING_RESTRICTIONS
            if (optimus.getUser_2().data.has("APPLY_ORDERING_RESTRICTIONS") && optimus.getUser_2().data.get("APPLY_ORDERING_RESTRICTIONS").asBoolean())
            {
                //--------- set restiction
                if (ClientID > 0 && !DL_Clients.get_clients_by_ordering_restrictions().contains(ClientID))
                    getView().findViewById(R.id.btn_add).setVisibility(View.GONE);

                // Each check applies only when its ID is positive, so a list opened without a
                // client or place ignores the restriction sets entirely.
                if (DeliveryPlaceID > 0 && !DL_Clients.get_delivery_places_by_ordering_restrictions().contains(DeliveryPlaceID))
                    getView().findViewById(R.id.btn_add).setVisibility(View.GONE);
            }

            //----------button add order
            getView().findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try
                    {
                        //----------- ako je uklopljeno da uzimaj setup sa zadnje narudzbe
                        if (optimus.getUser_2().LATEST_ORDER_SETUP && mAdapter.getCount() > 0){
                            // Takes the first row of the adapter's current cursor as the "latest"
                            // order, so its meaning depends on the sort order of the list query
                            // and on any active search or false-order filter.
                            Cursor cursor_order = (Cursor) mAdapter.getItem(0);
                            long last_order_ID = cursor_order.getLong(cursor_order.getColumnIndex("_id"));

                            //----- za slucaj da moram uzeti setup sa zadnje narudzbe
                            SharedPreferences settings=getActivity().getSharedPreferences("optimuspref", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor=settings.edit();
                            editor.putLong("latest_order_id", last_order_ID);
                            editor.apply();
                        }

                        //------------------ open order
                        if (ClientID != 0 && optimus.getOrder() == null) {
                            //----- sacuvaj ID klijenta u order
                            optimus.setOrder(Order.create_new_order());

                            optimus.getOrder().client = DL_Clients.GetByClientID(ClientID);

                            // The client is the default target: ItemID holds the client ID with
                            // OptionID 38, and both are overwritten below when a delivery place is
                            // known.
                            optimus.getOrder().ItemID = ClientID;
                            optimus.getOrder().OptionID = 38;

                            //----- ako postoji PlaceID dodaj ga u order
                            if (DeliveryPlaceID > 0) {
                                optimus.getOrder().delivery_place = DL_Clients.GetByDeliveryPlaceID(DeliveryPlaceID);
                                optimus.getOrder().ItemID = DeliveryPlaceID;
                                // For example, with ClientID 12 and DeliveryPlaceID 40 the order
                                // ends with ItemID 40 and OptionID 18 while still holding the
                                // client record.
                                optimus.getOrder().OptionID = 18;
                            }

                            //------------------ open order
                            Intent intent = new Intent(getActivity(), OrderActivity.class);
                            startActivity(intent);
                        }
                        else {
                            Common.CheckOrder(getActivity());
                        }
                    }
                    catch(Exception ex)
                    {
                        optimus.AddError("OrdersFragment", ex.getMessage(), ex);
                    }
                }
            });

            //----------button approve order
            if (getArguments() != null && getArguments().get("OrderStatusID") != null) {
                // Read after the add button is wired, so for status 1 the button is hidden here
                // even though its listener is already set.
                OrderStatusID = getArguments().getInt("OrderStatusID");
                if (OrderStatusID == 1) {
                    getView().findViewById(R.id.btn_add).setVisibility(View.GONE);
                    getView().findViewById(R.id.btn_approve).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.btn_approve).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // Each selected ID gets status 4 in the database, then the reload
                                // shows the list with the new statuses.
                                for (Long lOrderID : mAdapter.selectedPositions) {
                                    //----------update status
                                    DL_Orders.UpdateOrderStatus(lOrderID, 4);
                                }

                                //---------- refresh list
                                restartLoader();
                            }
                            catch(Exception ex)
                            {
                                optimus.AddError("OrdersFragment", ex.getMessage(), ex);
                            }
                        }
                    });
                }
            }

            //----------button copy order
            getView().findViewById(R.id.btn_copy).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // A full-screen dialog with a transparent background and no dimming, so
                        // only the dialog_yes_no layout's own content is drawn over the list.
                        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        dialog.setContentView(R.layout.dialog_yes_no);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        ((TextView) dialog.findViewById(R.id.title)).setText(R.string.question);
                        ((TextView) dialog.findViewById(R.id.text)).setText(R.string.copy_title);

                         //-------------- Yes
                        dialog.findViewById(R.id.btnYes).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    for (Long lOrderID : mAdapter.selectedPositions) {
                                        Order order = DL_Orders.GET(lOrderID.longValue());
                                        // Skips IDs that no longer load or have no local row ID,
                                        // so a stale selection does not abort the remaining
                                        // copies.
                                        if (order != null && order._id > 0) {
                                            //----------- create new order based on old order
                                            long ref_order_id = order.OrderID;
                                            // Clears the identifiers taken from the source row and
                                            // gives the copy a fresh uid, status 1 and Sync 0; the
                                            // source's OrderID is kept in ref_order_id first for
                                            // the Relations entry.
                                            order._id=0L;
                                            order.OrderID = 0L;
                                            order.OrderStatusID = 1;
                                            order.uid = UUID.randomUUID().toString();
                                            order.Sync = 0;
                                            // Keeps the gap between order and delivery date: an
                                            // order dated T with delivery at T + 172800000 ms gets
                                            // delivery at now + 172800000 ms, two days after the
                                            // copy's date. The payment date below is shifted the
                                            // same way.
                                            order.DeliveryDate = System.currentTimeMillis() + (order.DeliveryDate - order.OrderDate); //---- compensate to current date
                                            order.PaymentDate = System.currentTimeMillis() + (order.PaymentDate - order.OrderDate); //---- compensate to current date
                                            // Must come after the two lines above, which still
                                            // need the source order date to compute their offsets.
                                            order.OrderDate = System.currentTimeMillis();

                                            //-------------- add Action to ease process
                                            try {
                                                // If Relations cannot be parsed as JSON the error is
                                                // logged and the copy is still saved with the
                                                // source's Relations unchanged.
                                                JSONObject joOrder = new JSONObject(order.Relations);
                                                joOrder.put("Action", "Copy");
                                                joOrder.put("RefOrderID", Long.toString(ref_order_id));
                                                joOrder.put("OrderStatusID", 1);
                                                joOrder.put("attempts", 0);
                                                order.Relations = joOrder.toString();
                                            }
                                            catch(Exception ex)
                                            {optimus.AddError("OrdersFragment", ex.getMessage(), ex);}

                                            //------------ set current location or order
                                            order.Latitude = (long) (optimus.get_current_location().getLatitude() * 10000000);
                                            // Coordinates are stored as longs scaled by 10^7, so a
                                            // latitude of 43.8563 becomes 438563000; digits past
                                            // the seventh decimal are dropped by the cast.
                                            order.Longitude = (long) (optimus.get_current_location().getLongitude() * 10000000);

                                            DL_Orders.AddOrUpdate(order, false);
                                        }
                                    }

                                    //---------- hide copy button
                                    mAdapter.selectedPositions.clear();
                                    // The selection is cleared together with hiding the copy
                                    // button, since the button is otherwise only updated by
                                    // LIST_ITEM_SELECTED events.
                                    getView().findViewById(R.id.btn_copy).setVisibility(View.GONE);

                                    //---------- refresh list
                                    restartLoader();

                                    //--------------- inform user
                                    Notifications.showNotification(getActivity(), getActivity().getString(R.string.copy_ok), getActivity().getString(R.string.save_ok), 0);
                                }
                                catch(Exception ex)
                                {
                                    // On any failure the loop stops where it is; copies already
                                    // saved stay saved, and the dialog is still dismissed on the
                                    // next line.
                                    optimus.AddError("OrderAdapter action_order_copy", ex.getMessage(), ex);
                                }
                                dialog.dismiss();
                            }
                        });

                        //-------------- No
                        dialog.findViewById(R.id.btnNo).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                    catch(Exception ex)
                    {
                        optimus.AddError("OrdersFragment", ex.getMessage(), ex);
                    }
                }
            });

            //----------search
            mSearchView = (SearchView) getView().findViewById(R.id.search_view);
            mSearchView.setVisibility(View.VISIBLE);
            // Expanded so the search field shows at once; the clearFocus after the listener keeps
            // the keyboard from opening on entry.
            mSearchView.setIconified(false);
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    mSearchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Empty text is treated as null so that clearing an already-empty box does not
                    // trigger a reload.
                    String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                    // Don't do anything if the filter hasn't actually changed.
                    if (mCurFilter == null && newFilter == null) {
                        return true;
                    }
                    if (mCurFilter != null && mCurFilter.equals(newFilter)) {
                        return true;
                    }
                    mCurFilter = newFilter;

                    //----------- reload the list after a short pause in typing
                    handler.removeMessages(1);
                    // Cancelling the pending message before queueing a new one means typing "abc"
                    // quickly gives a single reload 500 ms after the last key.
                    handler.sendEmptyMessageDelayed(1, 500);
                    return true;
                }
            });
            mSearchView.clearFocus();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                EditText textView = (EditText) mSearchView.findViewById(R.id.search_src_text);
                // Only older platforms get a forced black text colour for the search field.
                textView.setTextColor(Color.BLACK);
            }

            // Make the progress bar visible when is refreshing
            swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
            // Set the color scheme of the SwipeRefreshLayout by supplying it with 4 different colors
            swipeRefreshLayout.setColorSchemeResources(
                    R.color.title,
                    R.color.colorPrimaryDark,
                    R.color.white,
                    R.color.colorAccent);

            list = (ListView) getView().findViewById(R.id.list);
            // The last argument turns on row selection only for the status-1 list, which is where
            // the approve button is shown.
            mAdapter = new OrdersAdapter(getActivity(), null, this, (OrderStatusID==1 ? true : false));
            list.setAdapter(mAdapter);
            loaderManager = getLoaderManager();
            // Loader ID 0 is the only loader; restartLoader reuses the same ID, so each restart
            // discards the previous query.
            loaderManager.initLoader(0, null, this);

            // Setup refresh listener which triggers new data loading
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    restartLoader();
                }
            });
            //----------------------------------Subskribovanje na evente
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object obj) {
                    try {
                        if (!isAdded()) return; //----------- if fragment is not added return
                        EventData evData = (EventData) obj;

                        // Either event marks the fragment as updated for onDestroy and reloads the
                        // list.
                        if (evData.message == "ORDER_SAVED" || evData.message == "ORDER_SYNCED") {
                            is_updated = true;
                            //----------automatically refresh
                            if (isAdded())  restartLoader();
                        }

                        if (evData.message == "LIST_ITEM_SELECTED") {
                            if (isAdded())  {
                                // Shows the copy button while at least one row is selected and
                                // hides it once the selection becomes empty.
                                if (mAdapter.selectedPositions.size() > 0) {
                                    //---------- show copy button
                                    getView().findViewById(R.id.btn_copy).setVisibility(View.VISIBLE);
                                }
                                else {
                                    //---------- hide copy button
                                    getView().findViewById(R.id.btn_copy).setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("OrdersFragment onReceive", ex.getMessage(), ex);
                    }
                }
                });
            //---------- check false orders
            lit_sub_title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Each tap flips the flag; turning it on shows the order_false text with
                        // the accent background, and turning it off recounts to restore the normal
                        // subtitle.
                        false_order=!false_order;
                        if (false_order){
                            lit_sub_title.setText(getString(R.string.order_false));
                            lit_sub_title.setBackgroundColor(optimus.getInstance().getResources().getColor(R.color.colorAccentLight));
                        }
                        else {
                            //---------- check false order and inform user
                            check_false_order();
                        }
                        // Reloads in both branches because the flag is part of the list query.
                        restartLoader();
                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("OrdersFragment lit_sub_title", ex.getMessage(), ex);
                    }
                }
            });

            //---------- check false order and inform user
            check_false_order();

            //----------------------------- sync orders
            sync_orders();
        }
        catch(Exception ex)
        {
            optimus.AddError("OrdersFragment", ex.getMessage(), ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try
        {
            //--------------- sprava reload ako nije prvi put
            if (shouldExecuteOnResume)
                restartLoader();
            // From here on every resume reloads, picking up orders changed on other screens, such
            // as the order screen opened by the add button.
            shouldExecuteOnResume=true;
        }
        catch(Exception ex)
        {
            optimus.AddError("OrdersFragment onResume", ex.getMessage(), ex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // This is called when a new Loader needs to be created.  For
        // this example we only ever have one loader, so we don't care
        // about the ID.
        return new CursorLoader(getActivity(), null, null, null, null, null) {
            @Override
            public Cursor loadInBackground() {
                // Construct the new query in the form of a Cursor.
                return DL_Orders.GET(mCurFilter == null ? "" : mCurFilter, ClientID, DeliveryPlaceID, OrderStatusID, OrderDate, false_order);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Called when loader has finished
        mAdapter.swapCursor(data);
        // Stop refresh animation
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        //----------------- handle no items
        if (data != null && data.getCount()==0)
            getView().findViewById(R.id.noItems).setVisibility(View.VISIBLE);
        else
            getView().findViewById(R.id.noItems).setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader releases its cursor, so the list no
        // longer reads from it.
        mAdapter.swapCursor(null);
    }

    public void restartLoader(){
        // Starts the spinner that onLoadFinished turns off, so any caller of this method gets the
        // refresh indicator as well.
        swipeRefreshLayout.setRefreshing(true);
        loaderManager.restartLoader(0, null, this);
    }

    private void sync_orders(){
        try {
            //----------------------------- check da li sync sluzba radi i da li je mreza dostupna
            //----------------------------- if there is task with same method running don't call new
            Observable.fromCallable(new Callable<Integer>() {
                @Override
                public Integer call() {
                    try {
                        // Downloads only when no server sync is marked as running, the network is
                        // up, the database is not inside a transaction, no SYNCING is in progress
                        // and a user is loaded; otherwise the callable just returns 1.
                        if (!SyncService.workingServer && Common.isNetworkAvailable() && !optimus.dbHelper.getDB().inTransaction() && !optimus.SYNCING && optimus.getUser_2() != null) {
                            //----------------------- dont sync if fragment is not loaded
                            if (!isAdded()) return 1;

                            //----------------------- in order not to initiate re-sync
                            SyncService.workingServer = true;
                            //-------------------- download orders
                            DL_Sync.Load_Orders(false, false);

                            //------------- release resource
                            SyncService.workingServer = false;
                        }
                    }catch (Exception ex) {optimus.AddError("OrdersFragment sync_orders", ex.getMessage(), ex);}
                    // The returned value is only a signal to the subscriber and is never read.
                    return 1;
                }
            })
                    .delaySubscription(5, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer value) throws Exception {
                            // The success, error and completion callbacks all reset the flag, so
                            // it ends up false on every way the stream can finish.
                            SyncService.workingServer = false;
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable t) {
                            SyncService.workingServer = false;
                        }
                    }, new Action() {
                        @Override
                        public void run() throws Exception {
                            try {
                                SyncService.workingServer = false;
                            }
                            catch (Exception ex) {
                            }
                        }
                    });
        }
        catch (Exception ex)
        {
            optimus.AddError("OrdersFragment sync_orders", ex.getMessage(), ex);
        }
    }
    private void check_false_order(){
        try {
            //---------- check false order and inform user
            int count_false_order = DL_Orders.GET_false_order_count(mCurFilter == null ? "" : mCurFilter, ClientID, DeliveryPlaceID, OrderStatusID, OrderDate);
            if (count_false_order > 0) {
                lit_sub_title.setVisibility(View.VISIBLE);
                // Shows the send_order_false_title text followed by the count, for example ": 3",
                // on the title-coloured background; with no such orders the subtitle is hidden and
                // cannot be tapped.
                lit_sub_title.setText(getString(R.string.send_order_false_title)+": "+String.valueOf(count_false_order));
                lit_sub_title.setBackgroundColor(optimus.getInstance().getResources().getColor(R.color.title));
            } else {
                lit_sub_title.setVisibility(View.GONE);
            }
        }
        catch (Exception ex)
        {
            optimus.AddError("OrdersFragment check_false_order", ex.getMessage(), ex);
        }
    }
}
