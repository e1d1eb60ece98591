/*
 * Shows a dialog that lists the products of a delivery place's first non-mandatory assortment and
 * lets the user put them into the current order held by optimus, with quantities and discounts
 * typed on an on-screen keypad. onViewCreated reads the client, the delivery place and the
 * assortment's product IDs, then wires the search box, the list, the keypad and an RxBus
 * subscription, and starts a cursor loader that queries DL_Products.GET with the fragment's filter
 * fields. After each load, the adapter gets the new cursor and the alphabet index is rebuilt. The
 * visible rows then get their details fetched on an IO thread and written into their
 * ViewProductHolders. A keypad press edits the selected row's text and posts a delayed handler
 * message 2, which writes that row into the order; message 1 re-runs the query after search
 * typing. On destroy, the assortment's product IDs and the IDs first added to the order here are
 * stored as assisted data.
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
import androidx.fragment.app.DialogFragment;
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
 * Acts as its own LoaderCallbacks, so loader 0 delivers its cursors to onLoadFinished, which feeds
 * the ProductsAdapter and the alphabet index.
 */
public class RecommendedAssortmentFragment extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    ListView list;
    SearchView mSearchView;
    ProductsAdapter mAdapter;
    LayoutInflater mInflater;
    /**
     * Null whenever the search box is empty. onQueryTextChange compares against it to skip
     * needless reloads, and loadInBackground reads it on the loader thread.
     */
    String mCurFilter;

    TextView lit_title;
    public LinearLayout ll_numbers;

    SwipeRefreshLayout swipeRefreshLayout;
    LoaderManager loaderManager;

    /**
     * These filter values go straight into DL_Products.GET. Only ClientID, DeliveryPlaceID and
     * assortment_id are changed in this class, so the other flags keep their defaults. ClientID
     * and DeliveryPlaceID also price the rows in load_product_details.
     */
    Long ClientID = 0l;
    Long DeliveryPlaceID = 0l;
    Long CategoryID = 0l;
    Long BrandID = 0l;
    Boolean hasOrdered = false;
    Boolean hasAction = false;
    Boolean hasArranged = false;
    Boolean hasApproved = false;
    Boolean store_check_unlisted = false;
    Boolean currently_in_basket = false;
    /**
     * Stays -1 when the delivery place has no non-mandatory assortment; the value is passed to the
     * query unchanged.
     */
    Long assortment_id = -1l;

    /**
     * Stays an empty object in this class; it is only handed to DL_Products.GET_Color when a row's
     * date badge is coloured.
     */
    JsonNode assortment_data = JsonNodeFactory.instance.objectNode();

    /**
     * Read from shared preferences in onViewCreated. The values 0 and 2 show the alphabet index
     * and any other value hides it.
     */
    int sort_direction = 0;
    boolean scrolling;
    int currentFirstVisibleItem;
    /**
     * Written by the list's scroll listener. isScrollCompleted acts only when the state is idle
     * and currentVisibleItemCount is above zero.
     */
    int currentScrollState;
    int currentVisibleItemCount;

    DecimalFormat fmt = new DecimalFormat(".");

    /**
     * Each entry is {letter, cursor position}. set_alphabet_list rebuilds the list on every load.
     */
    private List<Object[]> alphabet = new ArrayList<Object[]>();
    private int indexListSize;

    /**
     * Product IDs ("pID") of the chosen assortment, saved on destroy as product_list.
     */
    ArrayNode product_list_array = JsonNodeFactory.instance.arrayNode();
    /**
     * IDs of products that were not yet in the order and got a quantity here. Handler message 2
     * removes an ID again when its quantity goes back to zero.
     */
    ArrayNode product_selected_array = JsonNodeFactory.instance.arrayNode();
    /**
     * Both are public so the caller can set them before the view is created; onViewCreated passes
     * title to set_title, and type_id goes into the saved assisted data.
     */
    public int type_id = 3;
    public String title = "";
    /**
     * Stays true until the first load finishes. If that first result is empty, the dialog closes
     * itself.
     */
    Boolean init = true;

    public RecommendedAssortmentFragment(){

    }

    /**
     * Holds no arguments. A caller can add "ID" and "SecondID" through setArguments to override
     * the client and delivery place taken from the order.
     */
    static public RecommendedAssortmentFragment newInstance() {
        return new RecommendedAssortmentFragment();
    }

    /**
     * Uses STYLE_NORMAL with the app's no-action-bar theme, so the dialog takes that theme's look
     * instead of the default dialog frame.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_NoActionBar );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the shared ac_products layout, so every view this class looks up by ID must exist
        // in that layout.
        return inflater.inflate(R.layout.ac_products, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle possibleBundle) {
        super.onViewCreated(v, possibleBundle);
        // Any exception during setup is logged through optimus.AddError, and the setup steps after
        // the failing one are skipped.
        try {

            lit_title = getView().findViewById(R.id.lit_title);
            TextView lit_description = getView().findViewById(R.id.lit_description);

            ll_numbers = getView().findViewById(R.id.ll_numbers);

            // A missing preference gives 0, which is also the value that shows the alphabet index.
            sort_direction = getActivity().getSharedPreferences("optimusprefs", Context.MODE_PRIVATE).getInt("sort_direction", 0);

            // init default params
            if (optimus.getOrder() != null){
                // Each ID falls back to 0 when the order has no client or no delivery place.
                // Arguments given to the fragment override both IDs just below.
                ClientID = optimus.getOrder().client != null ? optimus.getOrder().client.ClientID : 0L;
                DeliveryPlaceID = optimus.getOrder().delivery_place != null ? optimus.getOrder().delivery_place.DeliveryPlaceID : 0L;
            }

            // Checking get(...) against null tells a missing key apart from a stored 0, so only
            // keys that are present override the order's values.
            if (getArguments() != null && getArguments().get("ID") != null)
                ClientID = getArguments().getLong("ID");

            if (getArguments() != null && getArguments().get("SecondID") != null)
                DeliveryPlaceID = getArguments().getLong("SecondID");

            // load the first non-mandatory assortment of the delivery place
            if (optimus.getOrder() != null && optimus.getOrder().delivery_place != null) {
                // The assortments are looked up for the order's own delivery place, even when a
                // "SecondID" argument has changed DeliveryPlaceID.
                JsonNode assortments = DL_Products.GET_Assortments(optimus.getOrder().delivery_place.DeliveryPlaceID);
                for(int i =0; i < assortments.size(); i++){
                    // An entry with no "mandatory" field is skipped. Only an entry whose field is
                    // present and false is picked.
                    if (assortments.get(i).get("mandatory") != null && !assortments.get(i).get("mandatory").asBoolean()){
                        assortment_id = assortments.get(i).get("assortment_id").asLong();
                        // Every pID of the chosen assortment is collected. The break right after
                        // means only the first matching assortment counts.
                        for(JsonNode product : assortments.get(i).get("data").get("Products"))
                            product_list_array.add(product.get("pID").asLong());
                        break;
                    }
                }
            }


            mSearchView = (SearchView) getView().findViewById(R.id.menu_search);
            mSearchView.setVisibility(View.VISIBLE);
            // Calling setIconified(false) opens the search field instead of showing only the
            // search icon.
            mSearchView.setIconified(false);
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                public boolean onQueryTextSubmit(String query) {
                    mSearchView.clearFocus();
                    return true;
                }
                public boolean onQueryTextChange(String newText) {
                    // An empty string is turned into null, so clearing the box and a box that was
                    // never used count as the same filter. Neither case restarts the loader.
                    String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                    if (mCurFilter == null && newFilter == null) {
                        return true;
                    }
                    if (mCurFilter != null && mCurFilter.equals(newFilter)) {
                        return true;
                    }
                    mCurFilter = newFilter;
                    // Removing the pending message 1 before posting a new one means the query
                    // re-runs only after 500 ms with no further typing. For example, typing "abc"
                    // quickly gives a single restart with the filter "abc".
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 500);
                    return true;
                }
            });
            mSearchView.clearFocus();
            // On versions before Lollipop, the search text colour is set to black by hand.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                ((EditText) mSearchView.findViewById(R.id.search_src_text)).setTextColor(Color.BLACK);
            }

            swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
            swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent, R.color.purple, R.color.blue);
            list = (ListView) getView().findViewById(R.id.list);

            // The adapter starts with no cursor; onLoadFinished hands it the cursor later. The
            // handler and the keypad read the adapter's selectedView, ProductID and
            // selected_column fields.
            mAdapter = new ProductsAdapter(getActivity(), null, RecommendedAssortmentFragment.this);
            list.setAdapter(mAdapter);

            // Every change of scroll state calls isScrollCompleted. That method loads row details
            // only once the list is idle, so rows passed during a fling are not fetched.
            list.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    currentScrollState = scrollState;
                    isScrollCompleted();
                }

                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    scrolling = true;
                    currentFirstVisibleItem = firstVisibleItem;
                    currentVisibleItemCount = visibleItemCount;
                }
            });

            // initLoader reuses loader 0 if it already exists. restartLoader throws away the old
            // query and runs a new one.
            loaderManager = getLoaderManager();
            loaderManager.initLoader(0, null, this);

            // Pull-to-refresh re-runs the same query with the current filter.
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                public void onRefresh() {
                    restartLoader();
                }
            });

            // setRefreshing is posted so it runs after the layout has been attached; the spinner
            // then shows until onLoadFinished posts setRefreshing(false).
            swipeRefreshLayout.post(new Runnable() {
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                }
            });

            mInflater = LayoutInflater.from(getActivity());

            // This has to run after ll_numbers is assigned, because it attaches listeners to that
            // layout's touchable children.
            set_keyboard_actions();

            // Show close button
            getView().findViewById(R.id.btn_close).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });

            // The title must be set before the view is created, because it is read only here.
            set_title(title);


            // Two events are handled here. PRODUCT_PACKAGE_SELECTED changes the package of the
            // selected row's order item, and ORDER_UPDATED refreshes that row's totals.
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object event) {
                    try {
                        // Events can arrive after the fragment has been detached; touching views
                        // or getString then would fail.
                        if (!isAdded()) return;

                        EventData eventData = (EventData)event;

                        if (eventData.message == "PRODUCT_PACKAGE_SELECTED"){
                            JsonNode bundle_data = ((EventData)event).node;
                            Long package_id = bundle_data.get("package_id").asLong();
                            Double package_quantity = bundle_data.get("package_quantity").asDouble();
                            String package_code = bundle_data.get("package_code").asText();

                            // The new package applies only to the row the adapter marks as
                            // selected. Without a selected row, nothing changes.
                            if (mAdapter.selectedView != null) {
                                TextView lit_package = mAdapter.selectedView.findViewById(R.id.lit_package_info);
                                lit_package.setText("x " + package_code + " | " + Common.GenerateFormat(package_quantity));

                                if (optimus.getOrder() != null) {
                                    // update order quantity
                                    OrderItem orderItem = optimus.getOrder().getItem(((ViewProductHolder) mAdapter.selectedView.getTag()).ID);
                                    if (orderItem != null) {
                                        ObjectNode data = (ObjectNode) optimus.mapperTemp.readTree(orderItem.data);
                                        // The fallback of 1.0 applies when the stored value is
                                        // missing or does not convert to a number.
                                        Double current_package_quantity = data.path("package_quantity").asDouble(1.0);

                                        data.put("package_id", package_id);
                                        data.put("package_quantity", package_quantity);
                                        data.put("package_code", package_code);
                                        orderItem.data = data.toString();
                                        // The order item stores quantity in base units, so
                                        // dividing by the old package size and multiplying by the
                                        // new one keeps the same number of packages. For example,
                                        // 24 units at package 12 is 2 packages; switching to
                                        // package 6 gives 24 / 12 × 6 = 12 units, still 2
                                        // packages.
                                        orderItem.Quantity = orderItem.Quantity / current_package_quantity * package_quantity;

                                        // The totals are recalculated after the quantity change so
                                        // that the ORDER_UPDATED handling and other views see the
                                        // new values.
                                        optimus.getOrder().CalculateTotal(true, true);
                                    }
                                }
                            }

                        }

                        if (eventData.message == "ORDER_UPDATED"){
                            if (!isAdded()) return;
                            // The selected row and its holder tag must both exist, because the
                            // totals are written into that holder's views.
                            if (mAdapter == null || mAdapter.selectedView == null || mAdapter.selectedView.getTag() == null) return;

                            // If the product is no longer in the order, the row is reset to zero
                            // quantity, zero discount and an empty total.
                            OrderItem orderItem = optimus.getOrder().getItem(((ViewProductHolder) mAdapter.selectedView.getTag()).ID);
                            if (orderItem != null){
                                TextView lit_total = ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_total;
                                lit_total.setText(Html.fromHtml(getString(R.string.lit_total) + ": " + Common.GenerateFormat(orderItem.Total) + " | " + Common.GenerateFormat(orderItem.GrandTotal)));
                            }else{
                                ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_quantity.setText("0");
                                ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_user_discount.setText("-0%");
                                ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_total.setText("");
                            }
                        }

                    } catch (Exception e){
                        // Errors inside one event are logged; the subscription keeps receiving
                        // later events.
                        optimus.AddError("RecommendedAssortmentFragment onReceive", e.getMessage(), e);
                    }
                }
            });

        }catch (Exception e) {
            optimus.AddError("RecommendedAssortmentFragment", e.getMessage(), e);
        }
    }


    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

        try {

            // When the fragment resumes, the details of the visible rows are filled in again, for
            // example after the order changed elsewhere.
            isScrollCompleted();

            getView().setFocusable(true);
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            // This listener returns false, so key events still go to the default handling.
            getView().setOnKeyListener( new View.OnKeyListener() {
                @Override
                public boolean onKey( View v, int keyCode, KeyEvent event ) {
                    return false;
                }
            } );

        }catch (Exception e){
            optimus.AddError("RecommendedAssortmentFragment", e.getMessage(), e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // The assisted data is saved on destroy, so it holds the product IDs that were added
            // while the dialog was open.
            save_assisted_data();

        }catch (Exception e){
            optimus.AddError("RecommendedAssortmentFragment save_assisted_data", e.getMessage(), e);
        }
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The CursorLoader has no URI; loadInBackground is overridden to call DL_Products.GET
        // directly on the loader's background thread.
        return new CursorLoader(getActivity(), null, null, null, null, null) {
            @Override
            public Cursor loadInBackground() {
                try {
                    String filter = mCurFilter == null ? "" : mCurFilter;
                    // The filter, the flags and the assortment ID come from the fields. On an
                    // exception, null is returned and onLoadFinished receives a null cursor.
                    return DL_Products.GET(filter, hasArranged, hasAction, CategoryID, BrandID, 0L, hasOrdered, hasApproved, sort_direction, assortment_id, store_check_unlisted, currently_in_basket, true);

                } catch (Exception e){
                    optimus.AddError("RecommendedAssortmentFragment", e.getMessage(), e);
                    return null;
                }
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        try {
            mAdapter.swapCursor(cursor);
            // The cursor is handed to the adapter first, then walked again to build the alphabet
            // index. set_alphabet_list puts the cursor before its first row before walking it.
            set_alphabet_list(cursor);

            swipeRefreshLayout.post(new Runnable() {
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });

            // load details of the visible products after a short delay
            new Handler().postDelayed(new Runnable() {
                public void run() {

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    isScrollCompleted();
                                } catch (Exception e) {
                                    optimus.AddError("RecommendedAssortmentFragment", e.getMessage(), e);
                                }
                            }
                        });
                    }
                }
            }, 300);

            // A null cursor takes the else branch, so the not-found message is shown only for a
            // result with zero rows.
            if (cursor != null && cursor.getCount() == 0){
                getView().findViewById(R.id.ll_not_found).setVisibility(View.VISIBLE);

                // An empty first load closes the dialog at once. An empty result on a later load,
                // such as a search, shows the not-found view instead.
                if (init)
                    dismiss();

            }else
                getView().findViewById(R.id.ll_not_found).setVisibility(View.GONE);

            // This is set even when the first cursor is null, so only the very first result can
            // close the dialog.
            init = false;

        } catch (Exception e) {
            optimus.AddError("RecommendedAssortmentFragment", e.getMessage(), e);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter must let go of the cursor when the loader resets it.
        mAdapter.swapCursor(null);
    }

    /**
     * Hides the keypad, then loads details for each row view the ListView currently holds,
     * provided scrolling has stopped. currentVisibleItemCount comes only from onScroll, so nothing
     * is loaded before the list has reported a scroll.
     */
    public void isScrollCompleted() {
        try {
            ll_numbers.setVisibility(View.GONE);

            if (currentVisibleItemCount > 0 && currentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && isAdded()) {
                int childcount = list.getChildCount();
                for (int i = 0; i < childcount; i++){
                    // Each child's tag is expected to be the ViewProductHolder that the adapter
                    // set on the row.
                    ViewProductHolder mViewProductHolder = (ViewProductHolder) (list.getChildAt(i)).getTag();
                    load_product_details(mViewProductHolder);
                }
            }

        }catch (Exception e){
            optimus.AddError("RecommendedAssortmentFragment isScrollCompleted", e.getMessage(), e);
        }
    }

    /**
     * The Handler is built without a looper argument, so it runs on the looper of the thread that
     * creates the fragment. Message 1 restarts the query, and message 2 commits the selected row's
     * keypad values into the order.
     */
    private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            try {
                if (msg.what == 1) {
                    restartLoader();
                }

                if (msg.what == 2 ){

                    // Message 2 is posted 300 ms after a keypad press. If the selection was
                    // cleared in the meantime, nothing is committed.
                    if (mAdapter.selectedView == null || mAdapter.selectedView.getTag() == null ) return;

                    // All characters except digits and dots are stripped before parsing, so a
                    // discount shown as "-5%" reads as 5 and a quantity "3" reads as 3.
                    Double last_quantity = Double.parseDouble(((ViewProductHolder)mAdapter.selectedView.getTag()).lit_quantity.getText().toString().replaceAll("[^0-9.]", ""));
                    // The stock value is the Double that load_product_details stored on
                    // lit_stock's tag.
                    Double UnitsInStock = (Double)((ViewProductHolder) mAdapter.selectedView.getTag()).lit_stock.getTag();
                    Double UserDiscountPercentage = Double.parseDouble(((ViewProductHolder)mAdapter.selectedView.getTag()).lit_user_discount.getText().toString().replaceAll("[^0-9.]", ""));
                    Long package_id = 0L;
                    Double package_quantity = 1.0;
                    String package_code = "";
                    JsonNode item_data = ((ViewProductHolder)mAdapter.selectedView.getTag()).data;

                    // The package marked "selected" in the row's package list sets the multiplier.
                    // With no package list or no selected entry, package 0 with size 1 and an
                    // empty code is used.
                    if (((ViewProductHolder)mAdapter.selectedView.getTag()).lit_package.getTag() != null && ((ViewProductHolder)mAdapter.selectedView.getTag()).lit_package.getTag() instanceof ArrayNode) {
                        for (JsonNode package_node : ((ArrayNode) ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_package.getTag())) {
                            if (package_node.get("selected").asBoolean()) {
                                package_id = package_node.get("package_id").asLong();
                                package_quantity = package_node.get("package_quantity").asDouble();
                                package_code = package_node.get("package_code").asText();
                                break;
                            }
                        }
                    }

                    // With OUT_OF_STOCK_ARTICLES_IN_ORDER set to 1, the user is only warned and
                    // the item is still added. The check uses base units: 3 packages of 6 against
                    // 10 in stock gives 18 > 10, so the warning appears.
                    if (optimus.getUser_2().OUT_OF_STOCK_ARTICLES_IN_ORDER == 1 && last_quantity > 0 && last_quantity * package_quantity > UnitsInStock) {
                        Notifications.showNotification(RecommendedAssortmentFragment.this.getActivity(), "", getString(R.string.order_cant_add_to_out_of_stock), 2);
                    }

                    // set quantity to 0 if no stock
                    if (optimus.getUser_2().OUT_OF_STOCK_ARTICLES_IN_ORDER == 2 && last_quantity > 0 && last_quantity * package_quantity > UnitsInStock) {
                        Notifications.showNotification(RecommendedAssortmentFragment.this.getActivity(), "", getString(R.string.order_cant_set_to_out_of_stock), 2);
                        ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_quantity.setText("0");
                        return;
                    }

                    // Missing holder data counts as a price of 0. With setting 1 the user is
                    // warned only; with setting 2 (next check) the quantity is reset and the
                    // handler returns.
                    if (optimus.getUser_2().ARTICLES_WITHOUT_PRICE_IN_ORDER == 1 && last_quantity > 0 && (item_data != null ? item_data.get("Price_WS").asDouble() : 0) == 0.0) {
                        Notifications.showNotification(RecommendedAssortmentFragment.this.getActivity(), "", getActivity().getString(R.string.order_cant_add_to_zero_price), 2);
                    }

                    // set quantity to 0 if price equals to 0
                    if (optimus.getUser_2().ARTICLES_WITHOUT_PRICE_IN_ORDER == 2 && last_quantity > 0 && (item_data != null ? item_data.get("Price_WS").asDouble() : 0) == 0.0) {
                        Notifications.showNotification(RecommendedAssortmentFragment.this.getActivity(), "", getActivity().getString(R.string.order_cant_add_to_zero_price_set_zero), 2);
                        ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_quantity.setText("0");
                        return;
                    }

                    // show article message on add to order
                    if (optimus.getUser_2().SHOW_PRODUCT_MESSAGE && mAdapter.selectedView.getTag() != null && ((ViewProductHolder) mAdapter.selectedView.getTag()).ID > 0 && optimus.getOrder() != null) {
                        final Product product = DL_Products.GET(((ViewProductHolder) mAdapter.selectedView.getTag()).ID);

                        if (product.note.get("message") != null && !TextUtils.isEmpty(product.note.get("message").asText()) && product.note.get("client_categories") != null){
                            List<Long> clients_category = optimus.mapperTemp.readValue(product.note.get("client_categories").toString(), TypeFactory.defaultInstance().constructCollectionType(List.class, Long.class));
                            List<Long> clients_group = optimus.mapperTemp.readValue(product.note.get("client_group").toString(), TypeFactory.defaultInstance().constructCollectionType(List.class, Long.class));

                            // check for mandatory client attribute
                            if ((product.note.get("attribute_value_id").asLong() == 0 || (optimus.getOrder().client != null && DL_Clients.Check_ClientAttributeValue(optimus.getOrder().client.ClientID, product.note.get("attribute_id").asLong(), product.note.get("attribute_value_id").asLong()) > 0)) &&
                                    (product.note.get("client_categories").size() == 0 || (optimus.getOrder().client != null && clients_category.contains(optimus.getOrder().client.CategoryID))) &&
                                    (product.note.get("client_group").size() == 0 || (optimus.getOrder().client != null && clients_group.contains(optimus.getOrder().client.GroupID)))
                            ) {
                                Notifications.showNotification(RecommendedAssortmentFragment.this.getActivity(), "", product.note.get("message").asText(), 2);
                            }
                        }
                    }

                    // An order is created on first use, so the first positive quantity can start a
                    // new order.
                    if (optimus.getOrder() == null)
                        optimus.setOrder(Order.create_new_order());


                    ObjectNode data = JsonNodeFactory.instance.objectNode();

                    // update item if exist
                    OrderItem orderItem = optimus.getOrder().getItem(mAdapter.ProductID);
                    if (orderItem != null){
                        data.put("ProductID", orderItem.ProductID);
                        // Quantity is stored in base units as packages × package size; for
                        // example, 3 packages of 6 are stored as 18.
                        data.put("Quantity", last_quantity * package_quantity);
                        data.put("UserDiscountPercentage", UserDiscountPercentage);
                        data.put("Price_WS", orderItem.Price_WS);
                        data.put("Note", orderItem.Note);
                        data.put("custom", orderItem.custom);
                        data.put("package_id", package_id);
                        data.put("package_quantity", package_quantity);
                        data.put("package_code", package_code);
                    }else{
                        data.put("ProductID", mAdapter.ProductID);
                        data.put("Quantity", last_quantity * package_quantity);
                        data.put("UserDiscountPercentage", UserDiscountPercentage);
                        data.put("Price_WS", item_data != null ? item_data.get("Price_WS").asDouble() : 0.0);
                        data.put("Note", "");
                        data.put("custom", item_data != null ? item_data.get("custom").asBoolean() : false);
                        data.put("package_id", package_id);
                        data.put("package_quantity", package_quantity);
                        data.put("package_code", package_code);

                        // save id of new article
                        product_selected_array.add(mAdapter.ProductID);
                    }

                    ((ViewProductHolder)mAdapter.selectedView.getTag()).data = data;

                    // A positive quantity adds the item to the order. Zero removes the product
                    // from the order and drops its first matching ID from product_selected_array;
                    // if the ID is not in the array, the loop removes nothing.
                    if (last_quantity > 0)
                        optimus.getOrder().addItem(data);
                    else{
                        // remove from order and id list
                        optimus.getOrder().removeItem(mAdapter.ProductID);
                        for(int i=0; i < product_selected_array.size(); i++){
                            if (data.get("ProductID").asLong() == product_selected_array.get(i).asLong()){
                                product_selected_array.remove(i);
                                break;
                            }
                        }
                    }


                    return;
                }

            }catch (Exception e){
                optimus.AddError("RecommendedAssortmentFragment handler", e.getMessage(), e);
            }
        }
    };

    /* Public */
    public void restartLoader(){
        // Turns the spinner on and re-runs the query; onLoadFinished turns the spinner off again.
        swipeRefreshLayout.setRefreshing(true);
        loaderManager.restartLoader(0, null, this);
    }

    /**
     * Every touchable view inside ll_numbers gets the same click handler, which reads the button's
     * label. The whole keypad is left without handlers when ORDER_MODEL is 3.
     */
    private void set_keyboard_actions() {
        try{

            // keypad actions are not used with order model 3
            if (optimus.getUser_2().ORDER_MODEL != 3) {
                for (View w : ll_numbers.getTouchables()) {
                    w.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // A press does nothing until the adapter has a selected row with a
                                // non-zero ProductID.
                                if (mAdapter == null) return;
                                if (mAdapter.ProductID == 0) return;
                                if (mAdapter.selectedView == null) return;

                                TextView lit = null;
                                String text = "";
                                String last_quantity_text = "0";

                                if (view instanceof Button)
                                    text = ((Button) view).getText().toString();

                                // Column 0 edits the quantity and column 2 edits the discount. For
                                // any other column, lit stays null and the press is ignored.
                                if (mAdapter.selected_column == 0)
                                    lit = ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_quantity;

                                if (mAdapter.selected_column == 2)
                                    lit = ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_user_discount;

                                if (lit == null) return;

                                // The text is stripped to digits and dots first, so the "-" and
                                // "%" around a discount do not affect the editing.
                                String old_text = lit.getText().toString().replaceAll("[^0-9.]", "");
                                switch (text) {
                                    case "C":
                                    case "c":
                                        // "C" deletes the last character and also a dot that is
                                        // left at the end, and an empty result becomes "0". For
                                        // example, "12.5" becomes "12." and then "12".
                                        last_quantity_text = old_text.substring(0, old_text.length() - 1);

                                        if (last_quantity_text.length() > 0 && last_quantity_text.charAt(last_quantity_text.length() - 1) == '.')
                                            last_quantity_text = last_quantity_text.substring(0, last_quantity_text.length() - 1);

                                        if (last_quantity_text.equals("")) last_quantity_text = "0";
                                        break;
                                    // "+" adds 1 and writes the result with Double.toString, so
                                    // "3" becomes "4.0". A value that is not numeric becomes "0".
                                    case "+":
                                        if (Common.isNumeric(old_text)) {
                                            last_quantity_text = Double.toString(Double.parseDouble(old_text) + 1);
                                        } else {
                                            last_quantity_text = "0";
                                        }
                                        break;
                                    case "-":
                                        // "-" subtracts 1 only when the value is at least 1;
                                        // anything lower becomes "0", so the result never goes
                                        // negative.
                                        if (Common.isNumeric(old_text) && Double.parseDouble(old_text) >= 1) {
                                            last_quantity_text = Double.toString(Double.parseDouble(old_text) - 1);
                                        } else {
                                            last_quantity_text = "0";
                                        }
                                        break;
                                    default:
                                        // A digit replaces a displayed zero instead of being
                                        // appended, but "." gives "0.". For example, "0" with "7"
                                        // gives "7", and "12" with "5" gives "125".
                                        if (old_text.equals("0") || old_text.equals("0.00")) {
                                            if (text.equals("."))
                                                last_quantity_text = "0" + text;
                                            else
                                                last_quantity_text = text;
                                        } else
                                            last_quantity_text = old_text + text;
                                }

                                // If Common.isNumeric rejects the new text, the press is dropped
                                // and the displayed value stays as it was.
                                if (!Common.isNumeric(last_quantity_text))
                                    return;

                                if (mAdapter.selected_column == 0) {
                                    lit.setText(last_quantity_text);
                                }

                                if (mAdapter.selected_column == 2) {
                                    // A discount above the user's MAX_DISCOUNT is capped at that
                                    // value before it is shown as "-x%".
                                    if (Double.parseDouble(last_quantity_text) > optimus.getUser_2().MAX_DISCOUNT)
                                        last_quantity_text = Double.toString(optimus.getUser_2().MAX_DISCOUNT);

                                    lit.setText("-" + last_quantity_text + "%");
                                }

                                // The parsed value is kept on the tag as a Double alongside the
                                // displayed text.
                                lit.setTag(Double.parseDouble(last_quantity_text));

                                // Each press cancels the pending commit and schedules a new one,
                                // so quick presses such as "1" then "2" give a single commit of
                                // 12.
                                handler.removeMessages(2);
                                handler.sendEmptyMessageDelayed(2, 300);

                            } catch (Exception e) {
                                optimus.AddError("RecommendedAssortmentFragment keyboardHandler", e.getMessage(), e);
                            }
                        }
                    });
                }
            }

        }catch (Exception e){
            optimus.AddError("RecommendedAssortmentFragment set_keyboard_actions", e.getMessage(), e);
        }

    }

    public void set_title(String title){
        try {
            // An empty title hides the title view instead of showing a blank line.
            if (title.length() > 0){
                lit_title.setVisibility(View.VISIBLE);
                lit_title.setText(title);
            }else{
                lit_title.setVisibility(View.GONE);
            }

        }catch (Exception e){
            optimus.AddError("RecommendedAssortmentFragment set_title", e.getMessage(), e);
        }
    }

    /**
     * Fetches the product with the client's and delivery place's prices on an IO thread, then
     * fills the given row holder on the main thread. Rows are filled one at a time as their
     * results arrive.
     */
    private void load_product_details(final ViewProductHolder mViewProductHolder){
        try {

            Observable.fromCallable(new Callable<Product>() {
                @Override
                public Product call() {
                    try {
                        return DL_Products.GET(mViewProductHolder.ID, ClientID, DeliveryPlaceID);
                    } catch (Exception e) {
                        optimus.AddError("RecommendedAssortmentFragment call", e.getMessage(), e);
                        // On failure the row gets a default Product. A product whose ProductID is
                        // not positive or whose PriceList is null is skipped, and the row keeps
                        // what it showed.
                        return new Product();
                    }
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Product>() {
                        @Override
                        public void accept(Product product) {
                            try {

                                if (!isAdded()) return;

                                if (product == null || product.ProductID <= 0 || mViewProductHolder == null || product.PriceList == null || !isAdded())
                                    return;

                                // The image, the colours, the quantity, the discount and the total
                                // are reset first, so values from an earlier fill of this holder
                                // are not left behind.
                                mViewProductHolder.img.setTag(null);
                                mViewProductHolder.img.setImageBitmap(null);
                                mViewProductHolder.lit_quantity.setTextColor(getResources().getColor(R.color.mdtp_line_background));
                                mViewProductHolder.lit_package.setTextColor(getResources().getColor(R.color.mdtp_line_background));
                                mViewProductHolder.lit_user_discount.setTextColor(getResources().getColor(R.color.mdtp_line_background));
                                mViewProductHolder.lit_total.setText("");
                                mViewProductHolder.lit_quantity.setText("0");
                                mViewProductHolder.lit_user_discount.setText("-0%");

                                // Stock
                                mViewProductHolder.lit_stock.setText(getString(R.string.lit_units_in_stock) + ": " + Common.GenerateFormat(product.UnitsInStock) + " " + product.UOMName);
                                // The stock number is kept on the tag so handler message 2 can
                                // compare it with the ordered quantity.
                                mViewProductHolder.lit_stock.setTag(product.UnitsInStock);

                                // The number of days since the last order drives both the badge
                                // colour and the "-d", "-m" and "-y" label below.
                                int days_count = (int) Math.ceil((System.currentTimeMillis() - product.OrderLastDate) / (1000 * 60 * 60 * 24));

                                // Colour errors, such as a string Color.parseColor cannot read,
                                // are swallowed so the rest of the row still fills.
                                try {
                                    String mustColor = DL_Products.GET_Color(product, assortment_data, days_count);
                                    mViewProductHolder.lit_last_order_date_count.setBackgroundColor(Color.parseColor(mustColor));

                                    if (product.unlisted_by_store_check)
                                        mViewProductHolder.ll_click_area.setBackgroundColor(Color.parseColor(product.store_check_color));
                                }catch (Exception e){}

                                // Image
                                String documet_id = product.documents.size() > 0 ? Long.toString(product.documents.get(0).DocumentID) : "";
                                data_fetcher.load_from_response(getActivity(), mViewProductHolder.img, optimus.URL_Image  + "GET?param={\"id\":0,\"item_id\":" + product.ProductID + ",\"option_id\":4,\"h\":0,\"w\":0,\"transparent\":true}" + "&v=" + documet_id);

                                // The package list is shown only when the order has a client. Its
                                // tag becomes the package array that handler message 2 and the
                                // selected-package marking read.
                                if (optimus.getOrder() != null && optimus.getOrder().client != null){
                                    ViewGroup container;

                                    // Packages
                                    mViewProductHolder.lit_package.setTag(product.packages);
                                    mViewProductHolder.ll_available_packages.removeAllViews();

                                    container = mViewProductHolder.ll_available_packages;
                                    // A header row comes first, then one row per package with its
                                    // code (or "-" if empty) and "x" plus its size.
                                    View item = mInflater.inflate( R.layout.item_popup_packages, container, false);
                                    ((TextView)item.findViewById(R.id.lit_package)).setText(getString(R.string.lit_available_package) );
                                    container.addView(item);

                                    for(JsonNode package_node : product.packages) {
                                        item = mInflater.inflate( R.layout.item_popup_packages, container, false);
                                        ((TextView)item.findViewById(R.id.lit_package)).setText((package_node.get("package_code").asText().isEmpty() ? "-" : package_node.get("package_code").asText()));
                                        ((TextView)item.findViewById(R.id.lit_package_quantity)).setText("x" + package_node.get("package_quantity").asText());

                                        container.addView(item);
                                    }
                                }

                                // Show last order details
                                if (product.OrderLastDate > 0) {

                                    mViewProductHolder.lit_last_order_date.setText(DateUtils.getRelativeTimeSpanString(product.OrderLastDate, System.currentTimeMillis(), 3L, DateUtils.FORMAT_ABBREV_ALL).toString());
                                    mViewProductHolder.lit_last_order_date_count.setVisibility(View.VISIBLE);

                                    // The label is in months from 32 days up to 364 days, in years
                                    // from 365, and otherwise in days plus one. For example, 45
                                    // days gives "-1m", 400 gives "-1y" and 10 gives "-11d".
                                    if (days_count > 31 && days_count < 365) {
                                        mViewProductHolder.lit_last_order_date_count.setText("-" + Integer.toString((int) Math.floor(days_count / 30.0)) + "m");
                                    } else if (days_count >= 365) {
                                        mViewProductHolder.lit_last_order_date_count.setText("-" + Integer.toString((int) Math.floor(days_count / 365.0)) + "y");
                                    } else {
                                        mViewProductHolder.lit_last_order_date_count.setText("-" + Integer.toString(days_count + 1) + "d");
                                    }
                                }else{
                                    mViewProductHolder.lit_last_order_date_count.setVisibility(View.GONE);
                                }


                                // The last ordered quantity and the order count appear only if the
                                // product has been ordered before.
                                if (product.OrderCount > 0) {
                                    mViewProductHolder.lit_last_order_quantity.setText("x " + Common.GenerateFormat(product.LastQuantity) + " (" +  Common.GenerateFormat(Double.valueOf(product.OrderCount)) + ")");
                                }

                                // The price is calculated for a quantity of 1, and both the
                                // wholesale and the retail blocks use it.
                                ObjectNode calculated_price = Product.get_price(product.ProductID, 1.0d, product, new int[]{0});

                                // Prices
                                if (optimus.getUser_2().SHOW_WS_PRICE){
                                    mViewProductHolder.lit_price_ws.setText(Common.GenerateFormat(product.PriceList.Price_WS));

                                    if (calculated_price != null && calculated_price.get("Price_WS") != null){
                                        mViewProductHolder.lit_price_ws.setText(Common.GenerateFormat(product.PriceList.Price_WS_BASE ));

                                        if (optimus.getUser_2().SHOW_DISCOUNT)
                                            mViewProductHolder.lit_price_ws_with_discount.setText(Common.GenerateFormat(product.PriceList.Price_WS_BASE - calculated_price.get("DiscountTotal").asDouble()) + " (" + Common.GenerateFormat(calculated_price.get("DiscountPercentage").asDouble()) + "%)");
                                    }
                                }

                                // Retail prices follow the same pattern, using the RT base price
                                // and the same calculated discount.
                                if (optimus.getUser_2().SHOW_RT_PRICE) {
                                    mViewProductHolder.lit_price_rt.setText(Common.GenerateFormat(product.PriceList.Price_RT));

                                    if (calculated_price != null && calculated_price.get("Price_WS") != null){
                                        mViewProductHolder.lit_price_rt.setText(Common.GenerateFormat(product.PriceList.Price_RT_BASE ));

                                        if (optimus.getUser_2().SHOW_DISCOUNT)
                                            mViewProductHolder.lit_price_rt_with_discount.setText(Common.GenerateFormat(product.PriceList.Price_RT_BASE - calculated_price.get("DiscountTotal").asDouble()) + " (" + Common.GenerateFormat(calculated_price.get("DiscountPercentage").asDouble()) + "%)");
                                    }
                                }

                                // A price list with a FromDate marks the action view. Only if it
                                // has none does a client-specific price list mark the client-price
                                // view.
                                if (product.PriceList.FromDate > 0){
                                    mViewProductHolder.lit_action.setVisibility(View.VISIBLE);
                                }else if (product.PriceList.ClientID > 0){
                                    mViewProductHolder.lit_client_price.setVisibility(View.VISIBLE);
                                }

                                if (optimus.getUser_2().SHOW_PRICE_QUANTITY_RANGE){
                                    mViewProductHolder.ll_discounts.removeAllViews();

                                    // Ranges with both bounds at 0 are skipped. Every other range
                                    // is priced at its lower bound and shows Price_WS minus
                                    // DiscountTotal as its total.
                                    for (Discount discount : product.discount){
                                        if (discount.quantity_from == 0 && discount.quantity_to == 0) continue;
                                        ObjectNode temp_calculated_price = Product.get_price(product.ProductID, discount.quantity_from, null, new int[]{1});

                                        if (temp_calculated_price != null){
                                            View item = mInflater.inflate( R.layout.item_popup_packages, mViewProductHolder.ll_discounts, false);

                                            ((TextView)item.findViewById(R.id.lit_package)).setText(getString(R.string.lit_price_ranges));
                                            ((TextView)item.findViewById(R.id.lit_package_quantity)).setText(Common.GenerateFormat(discount.quantity_from) + " - " + Common.GenerateFormat(discount.quantity_to));

                                            ((TextView)item.findViewById(R.id.lit_price_rt_tag)).setText(getString(R.string.lit_total));
                                                ((TextView)item.findViewById(R.id.lit_price_rt_value)).setText(Common.GenerateFormat(temp_calculated_price.get("Price_WS").asDouble() - temp_calculated_price.get("DiscountTotal").asDouble()));

                                            mViewProductHolder.ll_discounts.addView(item);
                                        }
                                    }

                                }

                                // Set current order values
                                if (optimus.getOrder() != null) {

                                    mViewProductHolder.ll_click_area.setVisibility(View.VISIBLE);
                                    OrderItem orderItem = optimus.getOrder().getItem(mViewProductHolder.ID);
                                    if (orderItem != null) {
                                        String text = "x";
                                        Double last_package_quantity = 1.0;

                                        JsonNode data = optimus.mapperTemp.readTree(orderItem.data);
                                        if (data.has("package_code"))
                                            text += " " + data.get("package_code").asText();

                                        // The stored package size also divides the base quantity
                                        // for display, so 18 units in packages of 6 show as 3.
                                        if (data.has("package_quantity")) {
                                            text += " | " + Common.fmt(data.get("package_quantity").asDouble());
                                            last_package_quantity = data.get("package_quantity").asDouble();
                                        }

                                        // mark the package stored in the order item as selected
                                        if (data.has("package_id") && mViewProductHolder.lit_package.getTag() != null && mViewProductHolder.lit_package.getTag() instanceof ArrayNode){
                                            ArrayNode packageArray = (ArrayNode)mViewProductHolder.lit_package.getTag();

                                            for (JsonNode package_node : packageArray) {
                                                ((ObjectNode)package_node).put("selected", package_node.get("package_id").asLong() == data.get("package_id").asLong() ? true : false );
                                            }

                                            mViewProductHolder.lit_package.setTag(packageArray);
                                        }

                                        mViewProductHolder.lit_package.setText(text);
                                        mViewProductHolder.lit_quantity.setText(Common.fmt(orderItem.Quantity / last_package_quantity));
                                        // The quantity tag holds the base-unit quantity from the
                                        // order, while the text shows the number of packages.
                                        mViewProductHolder.lit_quantity.setTag(orderItem.Quantity);
                                        mViewProductHolder.lit_user_discount.setText("-" + Common.fmt(orderItem.UserDiscountPercentage) + "%");
                                        mViewProductHolder.lit_user_discount.setTag(orderItem.UserDiscountPercentage);
                                        mViewProductHolder.lit_total.setText(Html.fromHtml(getString(R.string.lit_total) + ": " + Common.GenerateFormat(orderItem.Total) + " | " + Common.GenerateFormat(orderItem.GrandTotal)));
                                    }else{
                                        // A product that is not in the order shows the default
                                        // package label "x | 1".
                                        mViewProductHolder.lit_package.setText("x | 1");
                                    }

                                }else{
                                    mViewProductHolder.lit_package.setText("x | 1");
                                    mViewProductHolder.ll_click_area.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                optimus.AddError("RecommendedAssortmentFragment onNext", e.getMessage(), e);
                            }
                        }

                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // Errors outside the consumer's own try are wrapped and logged; no row
                            // is changed.
                            Exception ex = new Exception(throwable.getMessage());
                            optimus.AddError("RecommendedAssortmentFragment Throwable", ex.getMessage(), ex);
                        }
                    });

        } catch (Exception e){
            optimus.AddError("RecommendedAssortmentFragment load_product_details", e.getMessage(), e);
        }
    }

    /**
     * Builds a side index with one letter for each run of rows that share a first character, and
     * jumps the list to the start of a run when a letter is tapped.
     */
    private void set_alphabet_list(Cursor cursor){
        try {
            LinearLayout linearLayoutAlphabet = (LinearLayout) getView().findViewById(R.id.linearLayoutAlphabet);
            linearLayoutAlphabet.removeAllViews();

            if (sort_direction == 0 || sort_direction == 2)
                linearLayoutAlphabet.setVisibility(View.VISIBLE);
            else
                linearLayoutAlphabet.setVisibility(View.GONE);

            // Names that start with a digit are grouped under "#".
            Pattern patternAmp = Pattern.compile("[0-9]");
            alphabet.clear();

            if (cursor != null){
                String lastAlpha = null;
                // moveToNext starts from the cursor's current position, so the cursor is first
                // placed before its first row.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    // A new entry is added only when the first character differs from the previous
                    // row's, so a letter appears once per run of consecutive rows.
                    String ch = cursor.getString(cursor.getColumnIndex("name")).substring(0, 1);

                    // names starting with a digit are grouped under #
                    if (patternAmp.matcher(ch).matches())
                        ch = "#";

                    if (lastAlpha == null || !lastAlpha.equals(ch)) {
                        // The stored position is the cursor row, which is also the list position
                        // used by setSelection.
                        Object[] alphabetArr = new Object[]{ch.toUpperCase(optimus.getLocale()), cursor.getPosition()};
                        alphabet.add(alphabetArr);
                    }

                    lastAlpha = ch;
                }
            }

            // With no entries, the bar stays empty.
            if (( indexListSize = alphabet.size()) < 1 ) return;

            int currentLetterHeight = 24;

            // Each letter takes 24 px, so a 480 px list fits 20 letters. If the list has no height
            // yet, the halving below reaches 0, delta stays 1 and every entry is shown.
            int maxNumberOfViewsCanBeDisplayed = (int)Math.floor(list.getHeight() / currentLetterHeight);

            int count = indexListSize;
            // The count is halved until it fits. For example, 26 entries with room for 20 become
            // 13, delta = 26 / 13 = 2, and the loop shows entries 1, 3, …, 25, which is 13
            // letters.
            while(count > maxNumberOfViewsCanBeDisplayed){
                count = count / 2;
            }

            double delta = 1;
            if (count > 0) {
                delta = indexListSize / count;
            }

            for (double i = 1; i <= indexListSize; i += delta) {
                TextView tempTV = (TextView)mInflater.inflate(R.layout.item_alphabet_letter, linearLayoutAlphabet, false);
                Object[] alphabetArr = alphabet.get((int) i - 1);
                tempTV.setText(alphabetArr[0].toString());
                tempTV.setTag(alphabetArr[1]);
                tempTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Jumps to the first row of the letter's run. The rows brought into
                            // view get their details loaded after 300 ms.
                            list.setSelection((int) view.getTag());

                            // load details of the visible products after a short delay
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            public void run() {
                                                try {
                                                    isScrollCompleted();
                                                } catch (Exception e) {
                                                    optimus.AddError("RecommendedAssortmentFragment", e.getMessage(), e);
                                                }
                                            }
                                        });
                                    }
                                }
                            }, 300);

                            // show the selected letter
                            Toast letterToast = Toast.makeText(getActivity(), ((TextView) view).getText().toString().toUpperCase(), Toast.LENGTH_SHORT);
                            letterToast.setGravity(Gravity.CENTER, 0, 0);
                            letterToast.show();

                        }catch (Exception e){
                            optimus.AddError("RecommendedAssortmentFragment set_alphabet_list onClick", e.getMessage(), e);
                        }
                    }
                });

                linearLayoutAlphabet.addView(tempTV);
            }



        }catch (Resources.NotFoundException e){
            optimus.AddError("RecommendedAssortmentFragment set_alphabet_list", e.getMessage(), e);
        }
    }

    /**
     * Bundles type_id, the assortment's product IDs and the newly ordered IDs with status_code
     * 200, and hands the bundle to Order.add_assisted_data under key 4.
     */
    private void save_assisted_data() {
        try {

            ObjectNode temp = JsonNodeFactory.instance.objectNode();
            temp.put("type_id", type_id);
            temp.put("product_list", product_list_array);
            temp.put("product_selected", product_selected_array);
            temp.put("status_code", 200);

            Order.add_assisted_data(4, temp);

        } catch (Exception e) {
            optimus.AddError("RecommendedAssortmentFragment save_assisted_data", e.getMessage(), e);
        }
    }

}
