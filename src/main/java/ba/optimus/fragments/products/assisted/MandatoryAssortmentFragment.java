/*
 * Shows the products of a delivery place's mandatory assortment in a searchable dialog list and
 * lets the user enter quantities and discounts that are written into the shared current order. On
 * view creation it takes the first assortment flagged mandatory for the order's delivery place and
 * records its id and product ids. It then starts a cursor loader that queries products limited to
 * that assortment, and search text restarts the loader through a debounced handler message 1. When
 * the list is idle, each visible row is filled off the main thread with stock, price, package and
 * last-order details. Keypad presses edit the selected row and post a debounced message 2, which
 * checks the input and adds or removes the order item. On destroy, the assortment's product ids
 * and the ids selected during the session are saved as assisted data.
 */
package ba.optimus.fragments.products.assisted;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.adapters.Products.assisted.ProductsAdapter;
import ba.optimus.data.DL_Clients;
import ba.optimus.data.DL_Products;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.ViewProductHolder;
import ba.optimus.helpers.glide.data_fetcher;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Discount;
import ba.optimus.models.Order;
import ba.optimus.models.OrderItem;
import ba.optimus.models.Product;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.type.TypeFactory;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

/**
 * Dialog that lists mandatory-assortment products; it also receives the loader callbacks for its
 * own product cursor under loader id 0.
 */
public class MandatoryAssortmentFragment extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static MandatoryAssortmentFragment newInstance()
    {
        return new MandatoryAssortmentFragment();
    }
    /**
     * Cursor adapter for the list; its selectedView, ProductID and selected_column fields tell the
     * keypad and handler which row and which column are being edited.
     */
    ProductsAdapter mAdapter;
    ListView list;
    SearchView mSearchView;
    LoaderManager loaderManager;
    SwipeRefreshLayout swipeRefreshLayout;  //Our Swipe Refresh Layout
    /**
     * Current search text, or null when the box is empty; it is compared against each new query so
     * an unchanged filter does not reload the list.
     */
    String mCurFilter;
    /**
     * Client and delivery place used when loading row details; they come from the current order
     * and are then overridden by the "ID" and "SecondID" arguments when those are present.
     */
    Long ClientID = 0L;
    Long DeliveryPlaceID = 0L;
    /**
     * Fixed filter values passed to the product query; this class's code never changes them from
     * these defaults.
     */
    Long CategoryID = 0L;
    Long BrandID = 0L;
    Boolean hasOrdered = false;
    Boolean hasAction = false;
    Boolean hasArranged = false;
    Boolean hasApproved = false;
    Boolean store_check_unlisted = false;
    Boolean currently_in_basket = false;
    LayoutInflater mInflater;
    /**
     * Number-pad container whose touchable children are wired in set_keyboard_actions;
     * isScrollCompleted hides it.
     */
    public LinearLayout ll_numbers;
    /**
     * Written by the scroll listener; isScrollCompleted loads row details only when the visible
     * count is positive and the state is idle.
     */
    int currentFirstVisibleItem;
    int currentVisibleItemCount;
    int currentScrollState;
    boolean scrolling;
    /**
     * Stays -1 unless a mandatory assortment is found; passed to the product query to limit the
     * rows.
     */
    Long assortment_id = -1L;
    /**
     * Always an empty object here; it is passed to DL_Products.GET_Color when colouring the
     * last-order badge.
     */
    JsonNode assortment_data = JsonNodeFactory.instance.objectNode();
    /**
     * Read from preferences in onViewCreated; it is passed to the query, and only values 0 and 2
     * show the alphabet side index.
     */
    int sort_direction = 0;
    TextView lit_title;
    private DecimalFormat df = new DecimalFormat(".");
    /**
     * Side-index entries, each a two-element array of an upper-cased section label and the cursor
     * position where that section starts.
     */
    private List<Object[]> alphabet = new ArrayList<>();
    private int indexListSize;
    /**
     * Product ids of the mandatory assortment, filled once in onViewCreated and saved by
     * save_assisted_data.
     */
    ArrayNode product_list_array = JsonNodeFactory.instance.arrayNode();
    /**
     * Ids of products added to the order in this dialog; new items are appended in handler message
     * 2 and removed again when their quantity drops to 0.
     */
    ArrayNode product_selected_array = JsonNodeFactory.instance.arrayNode();
    /**
     * Written as "type_id" into the saved assisted-data node.
     */
    public int type_id = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 0 keeps the normal dialog frame; the theme supplies the action-sheet look.
        setStyle(0, R.style.ActionSheetDialogTheme);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_mandatory_assortment, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        try
        {
            lit_title=getView().findViewById(R.id.lit_title);
            final TextView lit_close=getView().findViewById(R.id.lit_close);
            ll_numbers = (LinearLayout) getView().findViewById(R.id.ll_numbers);
            // Defaults to 0 when the preference was never stored, which also shows the alphabet
            // index.
            sort_direction = getActivity().getSharedPreferences("optimusprefs", Context.MODE_PRIVATE).getInt("sort_direction",0);

            // Missing client or delivery place on the order leaves the matching id at 0.
            if(optimus.getOrder() != null)
            {
                ClientID = optimus.getOrder().client != null ? optimus.getOrder().client.ClientID : 0;
                DeliveryPlaceID = optimus.getOrder().delivery_place != null ? optimus.getOrder().delivery_place.DeliveryPlaceID : 0;
            }
            // The presence check matters because getLong returns 0 for a missing key, which would
            // wipe the id taken from the order.
            if(getArguments() != null && getArguments().get("ID") != null)
                ClientID = getArguments().getLong("ID");
            if(getArguments() != null && getArguments().get("SecondID") != null)
                DeliveryPlaceID = getArguments().getLong("SecondID");

            // Find mandatory assortment
            if(optimus.getOrder() != null && optimus.getOrder().delivery_place != null)
            {
                // Uses the order's delivery place, not the DeliveryPlaceID field, so an
                // argument-supplied "SecondID" does not change which assortments are searched.
                JsonNode assortments = DL_Products.GET_Assortments(optimus.getOrder().delivery_place.DeliveryPlaceID);
                // Only the first assortment whose "mandatory" flag is true is used, for example
                // with flags [false, true, true] the second one wins; if none match, assortment_id
                // stays -1 and the product list stays empty.
                for(int i=0; i<assortments.size(); i++)
                    if(assortments.get(i).get("mandatory") != null && assortments.get(i).get("mandatory").asBoolean())
                    {
                        assortment_id = assortments.get(i).get("assortment_id").asLong();
                        // Collects each product's "pID" as a long; these ids are only saved on
                        // destroy, while the list itself is filtered by assortment_id in the
                        // query.
                        for(JsonNode product : assortments.get(i).get("data").get("Products"))
                            product_list_array.add(product.get("pID").asLong());
                        break;
                    }
            }


            mSearchView = (SearchView) getView().findViewById(R.id.searchView);
            mSearchView.setVisibility(View.VISIBLE);
            mSearchView.setIconified(false);
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener () {
                public boolean onQueryTextChange (String newText) {
                    // Called when the action bar search text has changed.  Update
                    // the search filter, and restart the loader to do a new query
                    // with this filter.
                    String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                    // Don't do anything if the filter hasn't actually changed.
                    // Prevents restarting the loader when restoring state.
                    if (mCurFilter == null && newFilter == null)
                        return true;
                    if (mCurFilter != null && mCurFilter.equals(newFilter))
                        return true;
                    mCurFilter = newFilter;

                    //Reloads the listview with the new data
                    handler.removeMessages(1);
                    // Removing pending message 1 before re-posting debounces typing: entering
                    // "abc" quickly runs only one query, 500 ms after the last keystroke.
                    handler.sendEmptyMessageDelayed(1, 500);
                    return true;
                }
                // Submit only hides the keyboard, because the filter was already applied by the
                // change events.
                public boolean onQueryTextSubmit (String query) {
                    mSearchView.clearFocus();
                    return true;
                }
            });
            mSearchView.clearFocus();
            //After activating the searchview, the text color changes, we need to adjust them to be displayed corectly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                // On older platforms the search text would otherwise not be drawn in a readable
                // colour, as the comment above notes.
                EditText searchT = ((EditText)mSearchView.findViewById(R.id.search_src_text));
                searchT.setTextColor(Color.BLACK);
            }

            //Initialize the refresh layout.
            swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container_assisted_mandatory_list);
            //Color Options for the refresh 'animation'
            swipeRefreshLayout.setColorSchemeResources(
                    R.color.status_red,
                    R.color.status_green,
                    R.color.status_yellow,
                    R.color.status_blue);


            //Gets the listview.
            list = (ListView) getView().findViewById(R.id.lv_products_list);

            //The cursor adapter has activated.
            mAdapter = new ProductsAdapter(getActivity(), null, MandatoryAssortmentFragment.this);
            // The scroll listener only records state; the detail loading happens in
            // isScrollCompleted once scrolling settles.
            list.setAdapter(mAdapter);
            list.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Calling isScrollCompleted on every state change means details load as soon
                    // as the state returns to idle.
                    currentScrollState = scrollState;
                    isScrollCompleted();
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    scrolling = true;
                    currentFirstVisibleItem = firstVisibleItem;
                    currentVisibleItemCount = visibleItemCount;
                }
            });
            //New loader manager.
            loaderManager = getLoaderManager();
            //Initialize the loader with the codes: 0= loader ID, ArgumentBundle, the callbacks.
            loaderManager.initLoader(0, null, this);

            //Swipe behavior.
            swipeRefreshLayout.setOnRefreshListener (
                    new SwipeRefreshLayout.OnRefreshListener() {
                        // A pull-to-refresh re-runs the same query with the current search filter.
                        @Override
                        public void onRefresh() {
                            //Reload the listview.
                            restartLoader();
                        }
                    }

            );
            //Set the animation to running for the swipe 'load' when this is first started. A must for this kind of refresh.
            swipeRefreshLayout.post(new Runnable() {
                                        // Posting defers setRefreshing until the layout is
                                        // attached, so the spinner appears while the first load
                                        // runs; onLoadFinished turns it off.
                                        @Override
                                        public void run() {
                                            swipeRefreshLayout.setRefreshing(true);
                                        }
                                    }
            );

            // Kept for inflating package, discount and side-index rows later.
            mInflater = LayoutInflater.from(getActivity());

            // Must run after ll_numbers is found above, because it iterates that layout's
            // touchables.
            set_keyboard_actions();

            // OK only dismisses; order changes were already applied as each key was pressed, and
            // saving happens in onDestroy.
            getView().findViewById(R.id.btn_ok).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_ok).setOnClickListener (
                    new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            //close
                            dismiss();
                        }
                    }
            );
            // Uses the public title field as it is when the view is created, so it must be set
            // before the dialog is shown; an empty title hides the label.
            set_title(title);


            // Reacts to bus events for the row currently selected in the adapter; events arriving
            // after the fragment is detached are ignored.
            RxBus.subscribe(0, this, new Consumer<Object>()
            {
                @Override
                public void accept(Object object) {
                    try {
                        if(!isAdded())
                            return;

                        EventData eventData = (EventData) object;
                        // A package was chosen for the selected row: the label shows "x CODE |
                        // quantity", and any existing order item is updated to the new package.
                        if (eventData.message == "PRODUCT_PACKAGE_SELECTED")
                        {
                            JsonNode node = eventData.node;
                            Long package_id = node.get("package_id").asLong();
                            Double package_quantity = node.get("package_quantity").asDouble();
                            String package_code = node.get("package_code").asText();
                            if(mAdapter.selectedView != null)
                            {
                                ((TextView) mAdapter.selectedView.findViewById(R.id.lit_package)) .setText("x " + package_code + " | " + Common.GenerateFormat(package_quantity));

                                if(optimus.getOrder() != null)
                                {
                                    OrderItem current_item = optimus.getOrder().getItem(((ViewProductHolder)mAdapter.selectedView.getTag()).ID);
                                    if(current_item != null)
                                    {
                                        ObjectNode order_item = (ObjectNode) optimus.mapperTemp.readTree(current_item.data);
                                        // An item saved without package data is treated as package
                                        // quantity 1.
                                        Double current_package_quantity = order_item.path("package_quantity").asDouble(1);
                                        order_item.put("package_id", package_id);
                                        order_item.put("package_quantity", package_quantity);
                                        order_item.put("package_code", package_code);
                                        current_item.data = order_item.toString();

                                        // Keeps the number of packages and changes the unit
                                        // quantity, for example 24 units in packages of 12 (2
                                        // packages) switched to packages of 6 gives 24 / 12 × 6 =
                                        // 12 units, still 2 packages.
                                        current_item.Quantity = current_item.Quantity / current_package_quantity * package_quantity;
                                         // Recalculates order totals after the item's quantity and
                                         // package data change.
                                         optimus.getOrder().CalculateTotal(true,true);
                                    }
                                }
                            }
                        }
                        // After any order change, refreshes the selected row's totals, or resets
                        // the row to zero if its item is no longer in the order.
                        if (eventData.message == "ORDER_UPDATED")
                        {
                            if(!isAdded() || mAdapter == null || mAdapter.selectedView == null || mAdapter.selectedView.getTag() == null)
                                return;
                            OrderItem orderItem = optimus.getOrder().getItem(((ViewProductHolder)mAdapter.selectedView.getTag()).ID);
                            if(orderItem != null)
                            {
                                ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_total.setText(Html.fromHtml(getString(R.string.lit_total) + ": " + Common.GenerateFormat(orderItem.Total) + " | " + Common.GenerateFormat(orderItem.GrandTotal)));
                            }
                            else
                            {
                                ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_quantity.setText("0");
                                ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_user_discount.setText("-0%");
                                ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_total.setText("");
                            }
                        }

                    }
                    catch (Exception ex){ optimus.AddError("OrdersFragment onReceive", ex.getMessage(), ex);}
                }
            });
        }
        catch (Exception ex){optimus.AddError("MandatoryAssortmentFragment", ex.getMessage(), ex); }
    }
    @Override
    public void onResume()
    {
        super.onResume();
        try
        {

            // Returning to the dialog reloads the details of the rows currently visible.
            isScrollCompleted();
            // The view takes focus with a key listener that returns false, so key events still
            // reach their normal handlers.
            getView().setFocusable(true);
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return false;
                }
            } );
        }
        catch (Exception ex){optimus.AddError("MandatoryAssortmentFragment", ex.getMessage(), ex);}
    }


    @Override
    public void onPause()
    {
        super.onPause();
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Saving happens when the fragment is destroyed, so the assisted data reflects every
        // change made while the dialog was open.
        try
        { save_assisted_data(); }
        catch (Exception ex){optimus.AddError("MandatoryAssortmentFragment save_assisted_data", ex.getMessage(), ex);}
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // The URI and projection are null because loadInBackground is overridden to query the data
        // layer directly, on the loader's background thread.
        Loader<Cursor> items = new CursorLoader(getActivity(), null, null, null, null, null)
        {
            @Override
            public Cursor loadInBackground()
            {
                try
                {
                    // A null filter becomes an empty string, so an empty search box queries every
                    // product of the assortment.
                    final String filter =  mCurFilter == null ? "" : mCurFilter;

                    // On an exception the method returns null, which onLoadFinished treats as
                    // non-empty and so hides the no-results panel.
                    return DL_Products.GET(filter, hasArranged, hasAction, CategoryID, BrandID, 0L, hasOrdered, hasApproved, sort_direction, assortment_id, store_check_unlisted, currently_in_basket, true);
                }
                catch (Exception ex){optimus.AddError("MandatoryAssortmentFragment", ex.getMessage(), ex); return null;}
            }
        };
        return items;
    }

    // Reloads the listview data when the cursor loads a different set of rows.
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        try
        {
            /*
             * After the loader finished querying the data, the adapter will swap with the cursor, which is the data that we got
             * from the query.
             */
            mAdapter.swapCursor(data);
            // Rebuilds the side index from the new cursor, which it walks from the start.
            set_alphabet_list(data);

        /*
         * After the loader finished querying the data, the swipeRefreshLayout animation will stop.
         */
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
            // Rows are not laid out right after swapCursor, so visible-row details load 300 ms
            // later, on the UI thread, and only if the fragment still has an activity.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    isScrollCompleted();
                                } catch (Exception ex) { optimus.AddError("MandatoryAssortmentFragment", ex.getMessage(), ex); }
                            }
                        });
                }
            }, 300);
            // A null cursor skips this branch, so only a real zero-row result shows the no-results
            // panel.
            if (data != null && data.getCount() == 0)
            {
                //No data

                getView().findViewById(R.id.ll_sync_report_no_results).setVisibility(View.VISIBLE);
                // On the first load an empty result closes the dialog at once, so a delivery place
                // with no mandatory products never shows an empty sheet.
                if(init)
                    this.dismiss();
            }
            else
                getView().findViewById(R.id.ll_sync_report_no_results).setVisibility(View.GONE);

            // Cleared after the first load so a later search that finds nothing keeps the dialog
            // open.
            init = false;
        }
        catch (Exception ex){optimus.AddError("MandatoryAssortmentFragment", ex.getMessage(), ex); }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Drops the adapter's reference to the cursor the loader is about to close.
        mAdapter.swapCursor(null);
    }
    /*
     * Loads the product details for the visible rows once scrolling has stopped.
     */
    public void isScrollCompleted()
    {
        try
        {
            // The number pad is hidden on every scroll-state change and every refresh of the
            // visible rows.
            ll_numbers.setVisibility(View.GONE);
            // Before the first onScroll call the visible count is 0, so nothing loads until the
            // list has reported its layout.
            if (currentVisibleItemCount > 0 && currentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && isAdded())
            {
                // Only attached child views carry a ViewProductHolder tag, so details are
                // requested for on-screen rows alone, one asynchronous load per row.
                int count = list.getChildCount();
                for (int i = 0; i < count; i++)
                    load_product_details((ViewProductHolder) list.getChildAt(i).getTag());
            }
        }
        catch (Exception ex){optimus.AddError("MandatoryAssortmentFragment isScrollCompleted", ex.getMessage(), ex); }
    }

    /**
     * Shows the spinner, then re-runs loader 0 with the current filter; onLoadFinished hides the
     * spinner again.
     */
    public void restartLoader()
    {
        swipeRefreshLayout.setRefreshing(true);
        loaderManager.restartLoader(0, null, this);
    }

    /**
     * True until the first onLoadFinished, where an empty first result dismisses the dialog.
     */
    Boolean init = true;

    // Message 1 reloads the list, message 2 applies the edited quantity or discount of the selected row to the order.
    private Handler handler = new Handler()
    {
        // Runs on the thread that created the fragment; messages 1 and 2 are posted with delays so
        // that bursts of typing or key presses collapse into one action.
        public void handleMessage(Message message)
        {
            try
            {
                if (message.what == 1)
                {
                    restartLoader();
                }

                if (message.what == 2)
                {
                    // Nothing to apply until a row has been selected in the adapter.
                    if(mAdapter.selectedView == null || mAdapter.selectedView.getTag() == null)
                        return;

                    // Keeps only digits and dots, so a label such as "-15%" parses as 15.
                    Double quantity = Double.parseDouble(((ViewProductHolder)mAdapter.selectedView.getTag()).lit_quantity.getText().toString().replaceAll("[^0-9.]", ""));
                    // The stock figure was stored as this tag by load_product_details.
                    Double units_in_stock = (Double) ((ViewProductHolder)mAdapter.selectedView.getTag()).lit_stock.getTag();
                    Double user_discount = Double.parseDouble(((ViewProductHolder)mAdapter.selectedView.getTag()).lit_user_discount.getText().toString().replaceAll("[^0-9.]", ""));

                    // Defaults stand for a single unit with no package; the first package flagged
                    // "selected" in the row's package list replaces them.
                    Long package_id = 0L;
                    Double package_quantity = 1.0;
                    String package_code = "";
                    if(((ViewProductHolder)mAdapter.selectedView.getTag()).lit_package.getTag() != null && ((ViewProductHolder)mAdapter.selectedView.getTag()).lit_package.getTag() instanceof ArrayNode)
                        for(JsonNode item : (ArrayNode) ((ViewProductHolder)mAdapter.selectedView.getTag()).lit_package.getTag())
                            if(item.get("selected").asBoolean())
                            {
                                package_id = item.get("package_id").asLong();
                                package_quantity = item.get("package_quantity").asDouble();
                                package_code = item.get("package_code").asText();
                                break;
                            }

                    // Compares units, not packages: 3 packages of 12 is 36 units, so with 30 in
                    // stock mode 1 shows a warning and continues.
                    if(optimus.getUser_2().OUT_OF_STOCK_ARTICLES_IN_ORDER==1 && (quantity > 0 && quantity * package_quantity > units_in_stock))
                        Notifications.showNotification(getActivity(), "", getString(R.string.msg_out_of_stock_articles_warn), 2);
                    // Mode 2 rejects the same case, resets the row to 0 and returns before the
                    // order is changed.
                    if(optimus.getUser_2().OUT_OF_STOCK_ARTICLES_IN_ORDER==2 && (quantity > 0 && quantity * package_quantity > units_in_stock))
                    {
                        Notifications.showNotification(getActivity(), "", getString(R.string.msg_out_of_stock_articles_dissalow), 2);
                        ((ViewProductHolder)mAdapter.selectedView.getTag()).lit_quantity.setText("0");
                        return;
                    }
                    // Row data is the product JSON, or the last item node written below; a missing
                    // row counts as price 0.
                    JsonNode product = ((ViewProductHolder)mAdapter.selectedView.getTag()).data;
                    // The same warn-or-block pattern applies to products whose wholesale price is
                    // 0.
                    if(optimus.getUser_2().ARTICLES_WITHOUT_PRICE_IN_ORDER==1 && (quantity > 0 && (product != null ? product.get("Price_WS").asDouble() : 0) == 0))
                        Notifications.showNotification(getActivity(), "", getActivity().getString(R.string.msg_articles_without_price_warn), 2);
                    if(optimus.getUser_2().ARTICLES_WITHOUT_PRICE_IN_ORDER==2 && (quantity > 0 && (product != null ? product.get("Price_WS").asDouble() : 0) == 0))
                    {
                        Notifications.showNotification(getActivity(), "", getActivity().getString(R.string.msg_articles_without_price_dissalow), 2);
                        ((ViewProductHolder)mAdapter.selectedView.getTag()).lit_quantity.setText("0");
                        return;
                    }

                    // An optional per-product message is shown only when an order exists and the
                    // selected row has a positive id.
                    if (optimus.getUser_2().SHOW_PRODUCT_MESSAGE && mAdapter.selectedView.getTag() != null && ((ViewProductHolder)mAdapter.selectedView.getTag()).ID > 0 && optimus.getOrder() != null)
                    {
                        final Product item = DL_Products.GET(((ViewProductHolder)mAdapter.selectedView.getTag()).ID);
                        if(item.note.get("message") != null && !TextUtils.isEmpty(item.note.get("message").asText()) && item.note.get("client_categories") != null)
                        {
                            // Both lists are read from the product note; an empty list in the note
                            // means any client matches that condition.
                            List<Long> Client_Categories = optimus.mapperTemp.readValue(item.note.get("client_categories").toString(), TypeFactory.defaultInstance().constructCollectionType(List.class, Long.class));
                            List<Long> Client_Groups = optimus.mapperTemp.readValue(item.note.get("client_group").toString(), TypeFactory.defaultInstance().constructCollectionType(List.class, Long.class));

                            // All three conditions must hold, for example attribute_value_id 0,
                            // client_categories [] and client_group [5] with a client in group 5
                            // shows the message.
                            if((item.note.get("attribute_value_id").asLong() == 0 || ( optimus.getOrder().client != null && DL_Clients.Check_ClientAttributeValue(optimus.getOrder().client.ClientID, item.note.get("attribute_id").asLong(), item.note.get("attribute_value_id").asLong()) > 0 )) &&
                                    (item.note.get("client_categories").size() == 0 || optimus.getOrder().client != null && Client_Categories.contains(optimus.getOrder().client.CategoryID)) &&
                                    (item.note.get("client_group").size() == 0 || optimus.getOrder().client != null && Client_Groups.contains(optimus.getOrder().client.GroupID)) )
                                Notifications.showNotification(getActivity(),"", item.note.get("message").asText(), 2);
                        }
                    }

                    // The first quantity entered with no order in progress starts a new order.
                    if(optimus.getOrder() == null)
                        optimus.setOrder(Order.create_new_order());

                    // Item node passed to addItem; Quantity is always in base units, quantity
                    // times package quantity, for example 3 × 12 = 36.
                    ObjectNode data = JsonNodeFactory.instance.objectNode();
                    OrderItem current_orderItem = optimus.getOrder().getItem(mAdapter.ProductID);
                    // An existing item keeps its own price, note and custom flag; only quantity,
                    // discount and package come from the row.
                    if(current_orderItem  != null)
                    {
                        data.put("ProductID", current_orderItem.ProductID);
                        data.put("Quantity", quantity * package_quantity);
                        data.put("UserDiscountPercentage", user_discount);
                        data.put("Price_WS", current_orderItem.Price_WS);
                        data.put("Note", current_orderItem.Note);
                        data.put("custom", current_orderItem.custom);
                        data.put("package_id", package_id);
                        data.put("package_quantity", package_quantity);
                        data.put("package_code", package_code);
                    }
                    else
                    {
                        // A new item takes its price and custom flag from the row's product data,
                        // with an empty note.
                        data.put("ProductID", mAdapter.ProductID);
                        data.put("Quantity", quantity * package_quantity);
                        data.put("UserDiscountPercentage", user_discount);
                        data.put("Price_WS", product != null ? product.get("Price_WS").asDouble() : 0);
                        data.put("Note", "");
                        data.put("custom", product != null ? product.get("custom").asBoolean() : false);
                        data.put("package_id", package_id);
                        data.put("package_quantity", package_quantity);
                        data.put("package_code", package_code);

                        // Records the product as chosen in this dialog; if the quantity is 0 the
                        // id is removed again below.
                        product_selected_array.add(mAdapter.ProductID);
                    }
                    ((ViewProductHolder)mAdapter.selectedView.getTag()).data = data;
                    // A positive quantity adds the item to the order; zero removes the item and
                    // drops its id from product_selected_array.
                    if(quantity > 0)
                        optimus.getOrder().addItem(data);
                    else
                    {
                        optimus.getOrder().removeItem(mAdapter.ProductID);
                        // Only the first matching id is removed.
                        for(int i=0; i<product_selected_array.size(); i++)
                            if(data.get("ProductID").asLong() == product_selected_array.get(i).asLong())
                            {
                                product_selected_array.remove(i);
                                break;
                            }
                    }
                }
            }
            catch (Exception ex){optimus.AddError("MandatoryAssortmentFragment handler", ex.getMessage(), ex); }
        }
    };

    /**
     * Wires each pad key to edit the selected row's quantity or discount text and then schedule
     * handler message 2.
     */
    private void set_keyboard_actions()
    {
        try
        {
            // With order model 3 the pad keys are left without click handlers.
            if(optimus.getUser_2().ORDER_MODEL == 3)
                return;

            // Each touchable child of the pad is treated as a key, and a Button's text is its
            // caption.
            for (View v : ll_numbers.getTouchables()) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try
                        {
                            // Key presses do nothing until the adapter has a selected product and
                            // row.
                            if(mAdapter == null || mAdapter.ProductID == 0 || mAdapter.selectedView == null)
                                return;

                            String caption = "";
                            if(v instanceof Button)
                                caption = ((Button) v).getText().toString();
                            TextView lit_input = null;
                            // Column 0 edits quantity and column 2 edits discount; any other
                            // column leaves lit_input null and the key is ignored.
                            if(mAdapter.selected_column == 0)
                                lit_input = ((ViewProductHolder)mAdapter.selectedView.getTag()).lit_quantity;
                            if(mAdapter.selected_column == 2)
                                lit_input = ((ViewProductHolder)mAdapter.selectedView.getTag()).lit_user_discount;

                            if(lit_input == null) return;

                            // Works on the bare number, so "-15%" becomes "15" before editing.
                            String result = lit_input.getText().toString().replaceAll("[^0-9.]","");

                            switch (caption){
                                // Backspace drops the last character and any trailing dot: "12.5"
                                // becomes "12." then "12", and "5" becomes "" then "0".
                                case "c":
                                case "C":
                                    result = result.substring(0, result.length()-1);
                                    if(result.length() > 0 && result.charAt(result.length()-1) == '.')
                                        result = result.substring(0,result.length()-1);
                                    if(result.equals(""))
                                        result = "0";
                                    break;
                                // Adds one, for example "2" becomes "3.0"; a non-numeric value
                                // becomes "0".
                                case "+":
                                    result = Common.isNumeric(result) ? Double.toString(Double.parseDouble(result)+1) : "0";
                                    break;
                                // Subtracts one but never goes below zero: "0.5" becomes "0".
                                case "-":
                                    result = Common.isNumeric(result) && Double.parseDouble(result) >= 1 ? Double.toString(Double.parseDouble(result)-1) : "0";
                                    break;
                                // A dot after "0" or "0.00" gives "0."; otherwise it is appended,
                                // so "12" becomes "12.".
                                case ".":
                                    if(result.equals("0") || result.equals("0.00"))
                                        result = "0"+caption;
                                    else
                                        result += caption;
                                    break;
                                // A digit replaces a lone zero and is otherwise appended: "0" then
                                // "7" gives "7", then "5" gives "75".
                                default:
                                    if(result.equals("0") || result.equals("0.00"))
                                        result=(caption.equals(".") ? "0"+caption : caption);
                                    else
                                        result+=caption;
                                    break;
                            }
                            //If input is not number quit.
                            if(!Common.isNumeric(result))
                                return;

                            if(mAdapter.selected_column == 0)
                                lit_input.setText(result);
                            if(mAdapter.selected_column == 2)
                            {
                                // Discounts above the user's MAX_DISCOUNT are capped to it before
                                // display as "-value%".
                                if(Double.parseDouble(result) > optimus.getUser_2().MAX_DISCOUNT)
                                    result = Double.toString(optimus.getUser_2().MAX_DISCOUNT);
                                lit_input.setText("-"+result+"%");
                            }

                            // Stores the numeric value on the field; message 2 reads the text, not
                            // this tag.
                            lit_input.setTag(Double.parseDouble(result));
                            // Re-posting after removeMessages means a burst of presses within 300
                            // ms produces a single order update for the final value.
                            handler.removeMessages(2);
                            handler.sendEmptyMessageDelayed(2, 300);
                        }
                        catch (Exception ex){optimus.AddError("MandatoryAssortmentFragment keyboardHandler", ex.getMessage(), ex);}

                    }
                });
            }
        }
        catch (Exception ex){optimus.AddError("MandatoryAssortmentFragment set_keyboard_actions", ex.getMessage(), ex); }
    }

    public String title = "";
    /**
     * A non-empty value shows the title label; an empty value hides it.
     */
    public void set_title(String value)
    {
        try
        {
            if(value.length() > 0)
            {
                lit_title.setVisibility(View.VISIBLE);
                lit_title.setText(value);
            }
            else
                lit_title.setVisibility(View.GONE);
        }
        catch (Exception ex){optimus.AddError("MandatoryAssortmentFragment set_title", ex.getMessage(), ex); }
    }
    /**
     * Fetches the product for this row's id with the client and delivery place on the IO
     * scheduler, then fills the row on the main thread.
     */
    private void load_product_details(ViewProductHolder mViewProductHolder)
    {
        try
        {
            Observable.fromCallable(new Callable<Product>() {
                @Override
                public Product call() {
                    // On failure an empty Product is returned; the check below skips items without
                    // a positive ProductID or a price list.
                    try{ return DL_Products.GET(mViewProductHolder.ID, new Long[]{ ClientID, DeliveryPlaceID }); }
                    catch (Exception ex){optimus.AddError("MandatoryAssortmentFragment call", ex.getMessage(), ex); return new Product();}
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Product>() {
                @Override
                public void accept(Product item) {
                    try {
                        if(!isAdded())
                            return;
                        // Results that arrive after the fragment is detached are dropped.
                        if(item != null && item.ProductID > 0 && mViewProductHolder != null && item.PriceList != null && isAdded())
                        {
                            // Clears image, colours, totals and inputs from any earlier fill
                            // before the new values are written.
                            mViewProductHolder.img.setTag(null);
                            mViewProductHolder.img.setImageBitmap(null);
                            mViewProductHolder.lit_quantity.setTextColor(getResources().getColor(R.color.textboxText));
                            mViewProductHolder.lit_package.setTextColor(getResources().getColor(R.color.textboxText));
                            mViewProductHolder.lit_user_discount.setTextColor(getResources().getColor(R.color.textboxText));
                            mViewProductHolder.lit_total.setText("");
                            mViewProductHolder.lit_quantity.setText("0");
                            mViewProductHolder.lit_user_discount.setText("-0%");
                            mViewProductHolder.lit_stock.setText(getString(R.string.lit_stock) + ": " + Common.GenerateFormat(item.UnitsInStock) + " " + item.UOMName);
                            // Handler message 2 reads this tag to check stock.
                            mViewProductHolder.lit_stock.setTag(item.UnitsInStock);

                            //Assisted order color
                            int days = (int) Math.ceil((System.currentTimeMillis() - item.OrderLastDate) / (1000 * 60 * 60 * 24));
                            // The badge colour comes from DL_Products.GET_Color using the whole
                            // days since the last order, computed just above at 86,400,000 ms per
                            // day; a store-check colour overrides the row background, and any
                            // colour that fails to parse is ignored.
                            try {
                                String result = DL_Products.GET_Color(item, assortment_data, days);
                                mViewProductHolder.lit_last_order_date_count.setBackgroundColor(Color.parseColor(result));

                                if(item.unlisted_by_store_check)
                                    mViewProductHolder.ll_click_area.setBackgroundColor(Color.parseColor(item.store_check_color));
                            } catch (Exception ex) { }

                            // The first document's id is added to the image URL as "v", so the URL
                            // changes when that document changes.
                            String version = item.documents.size() > 0 ? Long.toString(item.documents.get(0).DocumentID) : "";
                            data_fetcher.load_from_response(getActivity(), mViewProductHolder.img, optimus.URL_Image + "GET?param={\"id\":0,\"item_id\":" + item.ProductID + ",\"option_id\":4,\"h\":0,\"w\":0,\"transparent\":true}&v=" + version);

                            //Load available packages.
                            if(optimus.getOrder() != null && optimus.getOrder().client != null)
                            {
                                // Packages are listed only when the order has a client; the list
                                // is kept as the label's tag so handler message 2 and the
                                // order-item code below can find the selected package.
                                mViewProductHolder.lit_package.setTag(item.packages);
                                mViewProductHolder.ll_available_packages.removeAllViews();

                                // A header row comes first, then one key/value row per package.
                                View view = mInflater.inflate(R.layout.content_order_entry_row_tr, mViewProductHolder.ll_available_packages, false);
                                ((TextView) view.findViewById(R.id.lit_key)).setText(getString(R.string.lit_packages));
                                mViewProductHolder.ll_available_packages.addView(view);

                                // Each package shows its code, or "-" for an empty code, and its
                                // quantity as "xN".
                                for(JsonNode package_item : item.packages)
                                {
                                    view = mInflater.inflate(R.layout.content_order_entry_row_tr, mViewProductHolder.ll_available_packages, false);
                                    ((TextView) view.findViewById(R.id.lit_key)).setText(package_item.get("package_code").asText() == "" ? "-" : package_item.get("package_code").asText());
                                    ((TextView) view.findViewById(R.id.lit_value)).setText("x"+ package_item.get("package_quantity").asText());
                                    mViewProductHolder.ll_available_packages.addView(view);
                                }
                            }

                            // With a last-order date the relative time is shown along with a short
                            // age badge; without one the badge is hidden.
                            if (item.OrderLastDate > 0)
                            { mViewProductHolder.lit_last_order_date.setText(DateUtils.getRelativeTimeSpanString(item.OrderLastDate, System.currentTimeMillis(), 3L, DateUtils.FORMAT_ABBREV_RELATIVE).toString());
                                mViewProductHolder.lit_last_order_date_count.setVisibility(View.VISIBLE);
                                // 45 days gives "-1m" (45 / 30), 400 days gives "-1y", and 10 days
                                // gives "-11d" because the day form adds one; exactly 31 days
                                // still uses days.
                                if (days > 31 && days < 365)
                                    mViewProductHolder.lit_last_order_date_count.setText("-" + Integer.toString((int) Math.floor(days / 30)) + "m");
                                else if (days >= 365)
                                    mViewProductHolder.lit_last_order_date_count.setText("-" + Integer.toString((int) Math.floor(days / 365)) + "y");
                                else mViewProductHolder.lit_last_order_date_count.setText("-" + Integer.toString(days + 1) + "" +
                                        "d");
                            }
                            else
                                mViewProductHolder.lit_last_order_date_count.setVisibility(View.GONE);
                            // Shows the last ordered quantity and the order count in brackets.
                            if (item.OrderCount > 0)
                                mViewProductHolder.lit_last_order_quantity.setText("x " + Common.GenerateFormat(item.LastQuantity) + " (" + Common.GenerateFormat((double) item.OrderCount) + ")");

                            // Price at quantity 1, used for the base price and discount shown on
                            // the row.
                            ObjectNode base_price = Product.get_price(item.ProductID, 1.00, item,  new int[]{ 0 });
                            // When base_price has a wholesale price, the base price replaces the
                            // list price, and with discounts enabled the net price is shown, for
                            // example 10 − 1.5 = 8.5 with "(15%)".
                            if (optimus.getUser_2().SHOW_WS_PRICE)
                            {
                                mViewProductHolder.lit_price_ws.setText(Common.GenerateFormat(item.PriceList.Price_WS));
                                if(base_price != null && base_price.get("Price_WS") != null)
                                {
                                    mViewProductHolder.lit_price_ws.setText(Common.GenerateFormat(item.PriceList.Price_WS_BASE));
                                    if(optimus.getUser_2().SHOW_DISCOUNT)
                                        mViewProductHolder.lit_price_ws_with_discount.setText(Common.GenerateFormat(item.PriceList.Price_WS_BASE - base_price.get("DiscountTotal").asDouble()) + " (" + Common.GenerateFormat(base_price.get("DiscountPercentage").asDouble()) +"%)");
                                }
                            }
                            // The retail price follows the same pattern, also checking "Price_WS"
                            // on the base price and subtracting the same discount total.
                            if (optimus.getUser_2().SHOW_RT_PRICE)
                            {
                                mViewProductHolder.lit_price_rt.setText(Common.GenerateFormat(item.PriceList.Price_RT));
                                if(base_price != null && base_price.get("Price_WS") != null)
                                {
                                    mViewProductHolder.lit_price_rt.setText(Common.GenerateFormat(item.PriceList.Price_RT_BASE));
                                    if(optimus.getUser_2().SHOW_DISCOUNT)
                                        mViewProductHolder.lit_price_rt_with_discount.setText(Common.GenerateFormat(item.PriceList.Price_RT_BASE - base_price.get("DiscountTotal").asDouble()) + " (" + Common.GenerateFormat(base_price.get("DiscountPercentage").asDouble()) +"%)");
                                }
                            }
                            // An action price (with a start date) takes priority over a
                            // client-specific price; at most one of the two labels is made
                            // visible.
                            if (item.PriceList.FromDate > 0)
                                mViewProductHolder.lit_action.setVisibility(View.VISIBLE);
                            else if(item.PriceList.ClientID > 0)
                                mViewProductHolder.lit_client_price.setVisibility(View.VISIBLE);

                            // Lists quantity price ranges when enabled; ranges from 0 to 0 and
                            // ranges with no computed price are skipped.
                            if(optimus.getUser_2().SHOW_PRICE_QUANTITY_RANGE)
                            {
                                mViewProductHolder.ll_discounts.removeAllViews();
                                for (Discount discount_item : item.discount)
                                {
                                    if(discount_item.quantity_from == 0 && discount_item.quantity_to == 0)
                                        continue;
                                    // The price is computed at the range's lower bound, and its
                                    // net value (Price_WS minus DiscountTotal) is shown as the
                                    // range total.
                                    ObjectNode price = Product.get_price(item.ProductID, discount_item.quantity_from,  null,  new int[]{ 1 });
                                    if(price == null)
                                        continue;

                                    View view = mInflater.inflate(R.layout.content_order_entry_row_tr, mViewProductHolder.ll_discounts, false);
                                    ((TextView) view.findViewById(R.id.lit_key)).setText(getString(R.string.lit_of));
                                    ((TextView) view.findViewById(R.id.lit_value)).setText(Common.GenerateFormat(discount_item.quantity_from) + " - " + Common.GenerateFormat(discount_item.quantity_to));
                                    ((TextView) view.findViewById(R.id.lit_key2)).setText(getString(R.string.lit_total));
                                    ((TextView) view.findViewById(R.id.lit_value2)).setText(Common.GenerateFormat(price.get("Price_WS").asDouble() - price.get("DiscountTotal").asDouble()));
                                    mViewProductHolder.ll_discounts.addView(view);
                                }
                            }
                            // Rows are editable only while an order exists; otherwise the click
                            // area is hidden and the package label shows the default "x | 1".
                            if(optimus.getOrder() != null)
                            {
                                mViewProductHolder.ll_click_area.setVisibility(View.VISIBLE);

                                // For a product already in the order, restores package, quantity,
                                // discount and totals from the stored item.
                                OrderItem orderItem = optimus.getOrder().getItem(mViewProductHolder.ID);
                                if (orderItem != null)
                                {
                                    // Without stored package data the quantity is shown in base
                                    // units.
                                    Double current_package_quantity = 1.0;
                                    JsonNode node = optimus.mapperTemp.readTree(orderItem.data);
                                    String lit_package = "x";
                                    if(node.has("package_code"))
                                        lit_package += " " + node.get("package_code").asText();
                                    if(node.has("package_quantity"))
                                    {
                                        lit_package += " | " + Common.fmt(node.get("package_quantity").asDouble());
                                        current_package_quantity = node.get("package_quantity").asDouble();
                                    }
                                    // Marks only the stored package as selected in the row's
                                    // package list, which handler message 2 reads to choose the
                                    // package.
                                    if(node.has("package_id") && mViewProductHolder.lit_package.getTag() != null && mViewProductHolder.lit_package.getTag() instanceof ArrayNode)
                                    {
                                        ArrayNode packages = (ArrayNode) mViewProductHolder.lit_package.getTag();
                                        for(JsonNode package_item : packages)
                                            ((ObjectNode) package_item).put("selected", package_item.get("package_id").asLong() == node.get("package_id").asLong());

                                        mViewProductHolder.lit_package.setTag(packages);
                                    }
                                    mViewProductHolder.lit_package.setText(lit_package);
                                    // Displays packages and keeps units in the tag: 36 units in
                                    // packages of 12 shows "3" with tag 36.
                                    mViewProductHolder.lit_quantity.setText(Common.fmt(orderItem.Quantity / current_package_quantity));
                                    mViewProductHolder.lit_quantity.setTag(orderItem.Quantity);

                                    mViewProductHolder.lit_user_discount.setText("-"+Common.fmt(orderItem.UserDiscountPercentage) + "%");
                                    mViewProductHolder.lit_user_discount.setTag(orderItem.UserDiscountPercentage);

                                    mViewProductHolder.lit_total.setText(Html.fromHtml(getString(R.string.lit_total) + ": " + Common.GenerateFormat(orderItem.Total) + " | " + Common.GenerateFormat(orderItem.GrandTotal)));
                                }
                                else
                                    mViewProductHolder.lit_package.setText("x | 1");
                            }
                            else
                            {
                                mViewProductHolder.lit_package.setText("x | 1");
                                mViewProductHolder.ll_click_area.setVisibility(View.GONE);
                            }
                        }
                    }
                    catch (Exception ex){optimus.AddError("MandatoryAssortmentFragment onNext", ex.getMessage(), ex); }
                }
            }, new Consumer<Throwable>() {
                // Errors from the RxJava chain are logged under their message only.
                @Override
                public void accept(Throwable throwable) throws Exception {
                    Exception exception = new Exception(throwable.getMessage());
                    optimus.AddError("MandatoryAssortmentFragment Throwable", exception.getMessage(), exception);
                }
            });
        }
        catch (Exception ex){ optimus.AddError("MandatoryAssortmentFragment load_product_details", ex.getMessage(), ex);}
    }
    private void set_alphabet_list(Cursor data)
    {
        try
        {
            // Rebuilds the side index each time from an empty layout.
            LinearLayout ll_alphabet_numbers = (LinearLayout) getView().findViewById(R.id.ll_alphabet_numbers);
            ll_alphabet_numbers.removeAllViews();

            //Hide/Show depending on sort_direction
            if(sort_direction == 0 || sort_direction == 2)
                ll_alphabet_numbers.setVisibility(View.VISIBLE);
            else
                ll_alphabet_numbers.setVisibility(View.GONE);

            // Names starting with a digit share the "#" section.
            Pattern pattern = Pattern.compile("[0-9]");
            // Earlier entries are cleared so the index matches only the new cursor.
            alphabet.clear();
            if(data != null)
            {
                String previewSection = null;
                // Rewinds before walking, since the cursor may already have been moved; a null
                // cursor leaves the index empty.
                data.moveToPosition(-1);
                while (data.moveToNext()) {
                    // A null or empty name throws here; only Resources.NotFoundException is caught
                    // in this method, so other exceptions reach the caller's handler.
                    String name = data.getString(data.getColumnIndex("name"));
                    String firstChar = name.substring(0, 1);
                    String section = pattern.matcher(firstChar).matches() ? "#" : firstChar;
                    // An entry is added whenever the first character differs from the previous
                    // row's: names "apple", "avocado", "banana", "7up" give a at 0, b at 2 and #
                    // at 3. Letters are compared before upper-casing, so "a" and "A" form separate
                    // sections.
                    if (previewSection == null || !previewSection.equals(section)) {
                        Object[] key = new Object[2];
                        key[0] = section.toUpperCase(optimus.getLocale());
                        key[1] = data.getPosition();
                        alphabet.add(key);
                    }
                    previewSection = section;
                }
            }

            // With no sections the layout stays empty.
            if((indexListSize = alphabet.size()) < 1)
                return;

            // About 24 pixels per entry, so the entry count is halved until it fits; a list height
            // of 0 halves it down to 0, which then means step 1 and every entry is shown.
            int maxNumIndexes = (int) Math.floor(list.getHeight()/24);
            int indexCount = indexListSize;
            while(indexCount > maxNumIndexes)
                indexCount /= 2;

            // Step between shown entries: 26 sections in a 300-pixel list gives at most 12,
            // halving 26 → 13 → 6 and a step of 26 / 6 = 4, so entries 1, 5, 9, … 25 are shown (7
            // in all).
            double delta;
            if(indexCount > 0)
                delta = indexListSize/indexCount;
            else
                delta = 1;

            for(double i = 1; i <= indexListSize; i+=delta)
            {
                TextView tmpTV = (TextView) mInflater.inflate(R.layout.side_index_item, ll_alphabet_numbers, false);;
                // The 1-based loop counter is turned into a 0-based index into the list of
                // sections.
                Object[] key = alphabet.get((int)i-1);
                tmpTV.setText(key[0].toString());
                tmpTV.setTag(key[1]);
                tmpTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try
                        {
                            // Jumps to the section's first row, reloads the visible rows' details
                            // after 300 ms, and shows the section letter in a centred toast.
                            list.setSelection((Integer) view.getTag());
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() != null)
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    isScrollCompleted();
                                                } catch (Exception ex) {
                                                    optimus.AddError("MandatoryAssortmentFragment", ex.getMessage(), ex);
                                                }
                                            }
                                        });
                                }
                            }, 300);

                            Toast toast= Toast.makeText(getActivity(),((TextView) view).getText().toString().toUpperCase(), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                        }
                        catch (Exception ex){optimus.AddError("MandatoryAssortmentFragment set_alphabet_list onClick", ex.getMessage(), ex); }
                    }
                });
                ll_alphabet_numbers.addView(tmpTV);
            }

        }
        catch (Resources.NotFoundException ex){optimus.AddError("MandatoryAssortmentFragment set_alphabet_list", ex.getMessage(), ex); }
    }

    /**
     * Saves the assortment's product ids and the ids selected in this dialog as assisted data.
     */
    private void save_assisted_data()
    {
        try
        {
            ObjectNode node = JsonNodeFactory.instance.objectNode();
            // The node carries type_id, both id arrays and status_code 200; it is passed to
            // Order.add_assisted_data with the value 4.
            node.put("type_id", type_id);
            node.put("product_list", product_list_array);
            node.put("product_selected", product_selected_array);
            node.put("status_code", 200);
            Order.add_assisted_data(4, node);
        }
        catch(Exception ex){ optimus.AddError("MandatoryAssortmentFragment save_assisted_data", ex.getMessage(), ex);}
    }
}
