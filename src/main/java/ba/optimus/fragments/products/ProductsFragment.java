/*
 * Shows a searchable, filterable product list for the current order and lets the user set a
 * quantity and discount on each row with an on-screen keypad. Search text and the filter fields
 * feed a CursorLoader that queries DL_Products.GET. Each finished load swaps the adapter's cursor,
 * rebuilds the alphabet side index and refreshes the store-check subtitle. Rows get their prices,
 * stock, packages and order state from a background lookup whenever scrolling stops. Keypad edits
 * are debounced through keyboardHandler, which writes the selected row into the shared order from
 * optimus.getOrder(). RxBus events for assortment, package and order changes update the same
 * state; the adapter's selectedView, ProductID and selected_column decide which row every edit
 * targets.
 */
package ba.optimus.fragments.products;

import android.content.Context;
import android.content.SharedPreferences;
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

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.adapters.Products.ProductsAdapter;
import ba.optimus.data.DL_Additional;
import ba.optimus.data.DL_Clients;
import ba.optimus.data.DL_Finance;
import ba.optimus.data.DL_Products;
import ba.optimus.helpers.BaseFragment;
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
 * Serves as its own LoaderManager callback, so a single loader with id 0 is created in
 * onViewCreated and replaced by every restartLoader call. Filter fields live on the fragment and
 * are read inside loadInBackground, so a change takes effect only on the next restart.
 */
public class ProductsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public ProductsFragment() {

    }

    ListView list;
    SwipeRefreshLayout swipeRefreshLayout;
    ProductsAdapter mAdapter;
    SearchView mSearchView;
    LoaderManager loaderManager;
    /**
     * The keypad container. Its touchable children are wired in set_keyboard_actions, and
     * isScrollCompleted hides it every time it runs.
     */
    public LinearLayout ll_numbers;

    TextView lit_sub_title, lit_title, lit_info;

    /**
     * Set first from the current order's client and delivery place, then overridden by the "ID"
     * and "SecondID" arguments. Zero means none. Both are passed to DL_Products.GET when each
     * row's details load.
     */
    Long ClientID = 0L;
    Long DeliveryPlaceID = 0L;

    /**
     * Filter state passed unchanged to DL_Products.GET on every load; zero ids and false flags go
     * in as they are. The dialogs opened by the filter buttons get a reference to this fragment
     * through their fragment field.
     */
    Long CategoryID = 0L;
    Long BrandID = 0L;
    Long TypeID = 0L;
    Boolean hasOrdered = false;
    Boolean hasAction = false;
    Boolean hasArranged = false;
    Boolean hasApproved = false;
    Boolean store_check_unlisted = false;
    Boolean currently_in_basket = false;
    /**
     * Zero means no assortment is applied. assortment_data starts as an empty object and goes to
     * DL_Products.GET_Color for row colouring, so it is replaced together with assortment_id
     * whenever an assortment is picked or cleared.
     */
    Long assortment_id = 0L;
    JsonNode assortment_data = JsonNodeFactory.instance.objectNode();
    /**
     * Read from the "optimusprefs" preferences in onViewCreated and passed to the loader query.
     * Values 0 and 2 show the alphabet side index; any other value hides it.
     */
    int sort_direction = 0;

    @Override
    public View onCreateView(LayoutInflater mInflater, ViewGroup mContainer, Bundle mBundle) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return mInflater.inflate(R.layout.fragment_list, mContainer, false);
    }

    @Override
    public void onViewCreated(View mainView, Bundle savedInstanceState) {
        super.onViewCreated(mainView, savedInstanceState);

        // All setup runs inside one try block, so an exception at any step is logged and every
        // later step (listeners, adapter, loader, event subscription) is skipped.
        try {
            lit_title = (TextView) getView().findViewById(R.id.lit_title);
            lit_sub_title = (TextView) getView().findViewById(R.id.lit_sub_title);
            lit_info = (TextView) getView().findViewById(R.id.lit_info);

            ll_numbers = (LinearLayout) getView().findViewById(R.id.ll_numbers);

            SharedPreferences prefs = getActivity().getSharedPreferences("optimusprefs", Context.MODE_PRIVATE);
            // A missing preference falls back to 0, which is one of the values that shows the side
            // index.
            sort_direction = prefs.getInt("sort_direction", 0);

            // Ids come from the shared order first, so a fragment opened without arguments still
            // filters row details by the order's client and delivery place.
            if (optimus.getOrder() != null) {
                ClientID = optimus.getOrder().client != null ? optimus.getOrder().client.ClientID : 0L;
                DeliveryPlaceID = optimus.getOrder().delivery_place != null ? optimus.getOrder().delivery_place.DeliveryPlaceID : 0L;
            }

            // Checking get(...) for null first means a missing key keeps the order's value instead
            // of being replaced by getLong's default of 0.
            if (getArguments() != null && getArguments().get("ID") != null)
                ClientID = getArguments().getLong("ID");

            if (getArguments() != null && getArguments().get("SecondID") != null)
                DeliveryPlaceID = getArguments().getLong("SecondID");

            // Only the first assortment returned for the order's delivery place is applied, and
            // only when the user is not JOINED. An empty result leaves assortment_id at 0 and the
            // title unchanged.
            if (optimus.currentUser.FORCE_ASSORTMENTS && optimus.getOrder() != null && optimus.getOrder().delivery_place != null && !optimus.getUser_2().JOINED) {
                JsonNode assortments = DL_Products.GET_Assortments(optimus.getOrder().delivery_place.DeliveryPlaceID);
                if (assortments.size() > 0) {
                    assortment_id = assortments.get(0).get("assortment_id").asLong();
                    assortment_data = assortments.get(0).get("data");
                    set_title(assortments.get(0).get("name").asText());
                }
            }



            getView().findViewById(R.id.btn_mode_change).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_detail_list).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Each filter and option dialog gets a reference to this fragment before
                        // it is shown, so it can reach the fragment's state and methods such as
                        // restartLoader.
                        ProductListModeFragment mFragment = ProductListModeFragment.newInstance();
                        mFragment.fragment = ProductsFragment.this;
                        mFragment.show(getFragmentManager(), "productListModeFragment");
                    } catch (Exception ex) {
                        optimus.AddError("ProductsFragment btn_detail_list", ex.getMessage(), ex);
                    }
                }
            });

            getView().findViewById(R.id.btn_filters).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductFiltersFragment mFragment = ProductFiltersFragment.newInstance();
                    mFragment.fragment = ProductsFragment.this;
                    mFragment.show(getFragmentManager(), "productFiltersFragment");
                }
            });

            getView().findViewById(R.id.btn_sort_list).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductSortFragment mFragment = ProductSortFragment.newInstance();
                    mFragment.fragment = ProductsFragment.this;
                    mFragment.show(getFragmentManager(), "productSortFragment");
                }
            });

            getView().findViewById(R.id.btn_assortment).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductAssortmentsListFragment mFragment = ProductAssortmentsListFragment.newInstance();
                    mFragment.fragment = ProductsFragment.this;
                    mFragment.show(getFragmentManager(), "productAssortmentsListFragment");
                }
            });
            // The category button and the category filter are always shown. The brand filter
            // follows the same pattern, while the type filter depends on whether any product types
            // exist.
            getView().findViewById(R.id.btn_category).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_filter_category).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_filter_category).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductCategoriesFragment mFragment = ProductCategoriesFragment.newInstance();
                    mFragment.fragment = ProductsFragment.this;
                    mFragment.show(getFragmentManager(), "productCategoriesFragment");
                }
            });

            getView().findViewById(R.id.btn_filter_brand).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_filter_brand).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductBrandsFragment mFragment = ProductBrandsFragment.newInstance();
                    mFragment.fragment = ProductsFragment.this;
                    // The brand dialog gets the current filter state as arguments; zero category
                    // and assortment ids mean no category or assortment is selected.
                    Bundle _args = new Bundle();
                    _args.putBoolean("hasArranged", hasArranged);
                    _args.putBoolean("hasAction", hasAction);
                    _args.putBoolean("hasAction", hasAction);
                    _args.putBoolean("hasOrdered", hasOrdered);
                    _args.putBoolean("hasApproved", hasApproved);
                    _args.putLong("category_id", CategoryID);
                    _args.putLong("assortment_id", assortment_id);
                    _args.putBoolean("store_check_unlisted", store_check_unlisted);
                    mFragment.setArguments(_args);
                    mFragment.show(getFragmentManager(), "productBrandsFragment");
                }
            });

            // The assortment picker is offered only when the current order has a client; otherwise
            // it is removed from the layout.
            if (optimus.getOrder() != null && optimus.getOrder().client != null)
                getView().findViewById(R.id.btn_assortment).setVisibility(View.VISIBLE);
            else
                getView().findViewById(R.id.btn_assortment).setVisibility(View.GONE);

            // The cursor is used only to count product types and is closed right away. With no
            // types the button keeps the visibility set in the layout.
            Cursor mProductTypes = DL_Additional.Get_ProductTypes();
            if (mProductTypes.getCount() > 0) {
                getView().findViewById(R.id.btn_filter_type).setVisibility(View.VISIBLE);
            }
            mProductTypes.close();

            getView().findViewById(R.id.btn_filter_type).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductTypeFragment mFragment = ProductTypeFragment.newInstance();
                    mFragment.fragment = ProductsFragment.this;
                    mFragment.show(getFragmentManager(), "productTypeFragment");
                }
            });

            // The add button is set up only while a process is active; its visibility comes from
            // Common.setAddButtonVisibility.
            if (optimus.getProcess() != null) {
                getView().findViewById(R.id.btn_add).setVisibility(Common.setAddButtonVisibility(4L));

                getView().findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Sends the "PRODUCT_ADDED" broadcast and then leaves the screen by
                            // popping the back stack. Any exception here is swallowed without
                            // logging.
                            Common.send_broadcast("PRODUCT_ADDED", null, null);
                            getActivity().getSupportFragmentManager().popBackStackImmediate();
                        } catch (Exception ex) {
                        }
                    }
                });
            }

            mSearchView = (SearchView) getView().findViewById(R.id.searchView1);
            mSearchView.setVisibility(View.VISIBLE);
            mSearchView.setIconified(false);
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting only hides the keyboard focus; the reload is already driven by
                    // the text changes.
                    mSearchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Empty text is normalised to null so that clearing the box and never typing
                    // compare equal and do not trigger a reload.
                    String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                    // Don't do anything if the filter hasn't actually changed.
                    if (mCurFilter == null && newFilter == null) {
                        return true;
                    }
                    if (mCurFilter != null && mCurFilter.equals(newFilter)) {
                        return true;
                    }
                    // Each change cancels any pending message 1 and schedules a new one 500 ms
                    // later. Typing "abc" quickly therefore gives one reload with "abc" instead of
                    // three.
                    mCurFilter = newFilter;
                    keyboardHandler.removeMessages(1);
                    keyboardHandler.sendEmptyMessageDelayed(1, 500);
                    return true;
                }
            });
            // Leaves the search view expanded but drops the focus that setIconified(false) takes.
            mSearchView.clearFocus();

            // On pre-Lollipop devices the inner search EditText gets black text explicitly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                //get the EditText widget inside the SearchView
                int searchEditId = R.id.search_src_text;

                EditText searchEdit = (EditText) mSearchView.findViewById(searchEditId);
                searchEdit.setTextColor(Color.BLACK);
            }

            swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
            swipeRefreshLayout.setColorSchemeResources(R.color.LightGreen, R.color.materialize_green, R.color.LightOrange, R.color.materialize_yellow);

            list = (ListView) getView().findViewById(R.id.list);

            // Starts with a null cursor; rows appear once the loader delivers data to
            // onLoadFinished.
            mAdapter = new ProductsAdapter(getActivity(), null, this);
            list.setAdapter(mAdapter);
            // onScroll only records the position and count. The detail loading in
            // isScrollCompleted runs from onScrollStateChanged, so rows are filled when the list
            // settles rather than on every scroll frame.
            list.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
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

            // Id 0 must match the id used in restartLoader so that a restart replaces this loader
            // instead of creating a second one.
            loaderManager = getLoaderManager();
            loaderManager.initLoader(0, null, this);

            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Pull-to-refresh reruns the query with the current filters; the spinner is
                    // turned off again in onLoadFinished.
                    restartLoader();
                }
            });

            // Shared inflater for the side index entries and for the package and discount rows
            // added in load_product_details.
            mInflater = LayoutInflater.from(getActivity());

            set_keyboard_actions();

            // Subscribe to the emitter
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(@NonNull Object o) {
                    try {
                        // Events can arrive after the fragment is detached; isAdded stops them
                        // from touching views that no longer exist.
                        if (!isAdded())
                            return;

                        EventData mEventData = ((EventData) o);

                        // A positive assortment_id takes the event's data and name as the new
                        // assortment and title; zero or below resets to an empty object and hides
                        // the title. Either way the list reloads.
                        if (mEventData.message == "ASSORTMENT_SELECTED") {

                            JsonNode data = mEventData.node;

                            assortment_id = data.get("assortment_id").asLong();

                            if (assortment_id > 0L) {
                                assortment_data = data.get("data");
                                set_title(data.get("name").asText());
                            } else {
                                assortment_data = JsonNodeFactory.instance.objectNode();
                                set_title("");
                            }

                            restartLoader();
                        }

                        // Changes the package of the selected row's order item and rescales its
                        // stored quantity so the number of packages stays the same.
                        if (mEventData.message == "PRODUCT_PACKAGE_SELECTED") {
                            JsonNode data = mEventData.node;

                            Long package_id = data.get("package_id").asLong();
                            Double package_qty = data.get("package_quantity").asDouble();
                            String package_code = data.get("package_code").asText();

                            // Does nothing when no row is selected. The package label is updated
                            // even when there is no order.
                            if (mAdapter.selectedView != null) {
                                TextView quantity = (TextView) mAdapter.selectedView.findViewById(R.id.lit_package);
                                quantity.setText("x " + package_code + " | " + Common.GenerateFormat(package_qty));

                                if (optimus.getOrder() != null) {

                                    // The row's holder ID is the product id used to find its order
                                    // item.
                                    OrderItem mOrderItem = optimus.getOrder().getItem(((ViewProductHolder) mAdapter.selectedView.getTag()).ID);
                                    if (mOrderItem == null)    // skip products that are not in the order
                                        return;

                                    // The item's data string is parsed into a mutable tree so the
                                    // package fields can be overwritten and written back.
                                    ObjectNode args = (ObjectNode) optimus.mapperTemp.readTree(mOrderItem.data);

                                    // A missing or non-numeric stored value is treated as 1 unit
                                    // per package.
                                    Double old_package_qty = args.path("package_quantity").asDouble(1.0);

                                    args.put("package_id", package_id);
                                    args.put("package_quantity", package_qty);
                                    args.put("package_code", package_code);

                                    mOrderItem.data = args.toString();
                                    // Quantity is kept in base units. Example: 24 units in
                                    // packages of 12 (two packages) switched to packages of 6
                                    // gives 24 / 12 * 6 = 12, still two packages.
                                    mOrderItem.Quantity = (mOrderItem.Quantity / old_package_qty) * package_qty;
                                    // Order totals are recalculated right after the quantity
                                    // change, so every reader of the order sees the new amounts.
                                    optimus.getOrder().CalculateTotal(true, true);
                                }
                            }
                        }

                        // Refreshes the selected row's totals after the order changes. A row whose
                        // product has been removed from the order is reset to zero quantity, zero
                        // discount and no total.
                        if (mEventData.message == "ORDER_UPDATED") {

                            if (!isAdded())
                                return;

                            if (mAdapter != null && mAdapter.selectedView != null && mAdapter.selectedView.getTag() != null) {
                                OrderItem mOrderItem = optimus.getOrder().getItem(((ViewProductHolder) mAdapter.selectedView.getTag()).ID);
                                if (mOrderItem != null) {
                                    // Weight shows as product weight times the base quantity,
                                    // formatted with two decimals in the default locale. Example:
                                    // 0.5 per unit times 24 gives "12.00KG"; a missing weight or
                                    // the text "null" shows "0 KG".
                                    JsonNode product = DL_Products.Get(mOrderItem.ProductID).data;

                                    ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_total.setText(Html.fromHtml(getString(R.string.total_uppercase) + ": " + Common.GenerateFormat(mOrderItem.Total) + " | " + Common.GenerateFormat(mOrderItem.GrandTotal)));
                                    ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_weigth.setText(Html.fromHtml(getString(R.string.total_uppercase) + ": " + (product.has("ProductWeight") && !product.get("ProductWeight").asText().equals("null") ? String.format("%.2f", product.get("ProductWeight").asDouble() * mOrderItem.Quantity) + "KG" : "0 KG")));

                                } else {
                                    ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_quantity.setText("0");
                                    ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_user_discount.setText("-0%");
                                    ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_total.setText("");
                                }
                            }
                        }

                    } catch (Exception ex) {
                        // Every failure in event handling is logged and then dropped, so one bad
                        // event does not end the subscription.
                        optimus.AddError("OrdersFragment onReceive", ex.getMessage(), ex);
                    }
                }
            });

        } catch (Exception ex) {
            // Logs any setup failure; the fragment stays on screen with whatever was set up before
            // the error.
            optimus.AddError("ProductsFragment", ex.getMessage(), ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {

            // Reloads the details of visible rows on return, so they show order changes made while
            // the fragment was paused.
            isScrollCompleted();

            // Keyboard handler
            getView().setFocusable(true);
            getView().setFocusableInTouchMode(true);
            // The root view must be focusable and focused for its key listener to receive the back
            // key.
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int i, KeyEvent keyEvent) {
                    try {
                        // On release of back with a category filter set, clears the filter and
                        // reloads instead of leaving. The filter is kept, and back goes on
                        // normally, only when SHOW_FILTER_CATEGORIES is on and CategoryID equals
                        // the order's first selected category. Example: CategoryID 7, setting on,
                        // selected list [7] returns false.
                        if (keyEvent.getAction() == KeyEvent.ACTION_UP && i == KeyEvent.KEYCODE_BACK) {

                            if (CategoryID > 0L && (!optimus.getUser_2().SHOW_FILTER_CATEGORIES || (optimus.getOrder() == null || optimus.getOrder().selected_category_list.size() <= 0 || !CategoryID.equals(optimus.getOrder().selected_category_list.get(0))))) {
                                CategoryID = 0L;
                                restartLoader();
                                return true;
                            }
                        }
                        // Any other key, or a back press with no removable category, is left to
                        // the default handling.
                        return false;
                    } catch (Exception ex) {
                        optimus.AddError("ProductsFragment", ex.getMessage(), ex);
                    }
                    return false;
                }
            });
        } catch (Exception ex) {
            optimus.AddError("ProductsFragment", ex.getMessage(), ex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Scroll state from the list listener. isScrollCompleted reads currentVisibleItemCount and
     * currentScrollState to decide whether to load row details.
     */
    int currentVisibleItemCount;
    int currentScrollState;
    int currentFirstVisibleItem;
    boolean scrolling;

    /**
     * The active search text, or null when empty. It is compared in the query listener and read by
     * loadInBackground.
     */
    String mCurFilter;

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // The CursorLoader has no content URI; the query is done entirely by the overridden
        // loadInBackground, which runs off the main thread and reads the filter fields at that
        // moment.
        return new CursorLoader(getActivity(), null, null, null, null, null) {

            @Override
            public Cursor loadInBackground() {
                Cursor mCursor = null;

                try {
                    // No search text is sent as an empty string rather than null.
                    String filter = mCurFilter == null ? "" : mCurFilter;

                    mCursor = DL_Products.GET(filter, hasArranged, hasAction, CategoryID, BrandID, TypeID, hasOrdered, hasApproved, sort_direction, assortment_id, store_check_unlisted, currently_in_basket, true);
                } catch (Exception ex) {
                    // On failure the cursor stays null and is passed to onLoadFinished, which
                    // hides the empty layout for a null cursor.
                    optimus.AddError("ProductsFragment", ex.getMessage(), ex);
                }

                return mCursor;
            }
        };
    }


    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {

        try {

            // The adapter gets the new cursor first; set_alphabet_list then walks the same cursor
            // and resets its position itself before reading it.
            mAdapter.swapCursor(data);
            set_alphabet_list(data);
            // Posting to the layout delays stopping the spinner until pending work on the UI
            // thread has run.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });

            // After 300 ms the list has laid out the rows from the new cursor, so
            // isScrollCompleted then finds them as children and loads their details.
            android.os.Handler mHandler = new android.os.Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    isScrollCompleted();
                                } catch (Exception ex) {
                                    optimus.AddError("ProductsFragment", ex.getMessage(), ex);
                                }
                            }
                        });
                    }
                }
            }, 300);

            set_sub_title();

            // The empty layout shows only for a cursor with zero rows; a null cursor goes to the
            // else branch and hides it.
            if (data != null && data.getCount() == 0)
                getView().findViewById(R.id.tv_emptyLayout).setVisibility(View.VISIBLE);
            else
                getView().findViewById(R.id.tv_emptyLayout).setVisibility(View.GONE);

            // Shows a centred toast with the row count unless the user's data has a non-empty
            // "assisted" "product_lists" array.
            if (optimus.getUser_2().data.get("assisted") == null || optimus.getUser_2().data.get("assisted").get("product_lists") == null || optimus.getUser_2().data.get("assisted").get("product_lists").size() <= 0) {
                Toast mToast = Toast.makeText(getActivity(), String.valueOf(mAdapter.getCursor().getCount()), Toast.LENGTH_SHORT);
                mToast.setGravity(Gravity.CENTER, 0, 0);
                mToast.show();
            }

        } catch (Exception ex) {
            optimus.AddError("ProductsFragment", ex.getMessage(), ex);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor when the loader is reset, so the old cursor
        // is no longer read.
        mAdapter.swapCursor(null);
    }

    /**
     * Hides the keypad, then loads details for each row currently attached to the list, but only
     * when the list is idle and shows at least one item. Rows scrolled in later are handled on the
     * next idle state. It is called on scroll idle, in onResume, after each load and after an
     * index jump.
     */
    public void isScrollCompleted() {
        try {
            ll_numbers.setVisibility(View.GONE);

            if (currentVisibleItemCount > 0 && currentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && isAdded()) {


                // Only attached child views are covered, and each one's tag must be a
                // ViewProductHolder set by the adapter.
                for (int i = 0; i < list.getChildCount(); i++) {
                    ViewProductHolder mItemHolder = (ViewProductHolder) list.getChildAt(i).getTag();
                    load_product_details(mItemHolder);
                }
            }
        } catch (Exception ex) {
            optimus.AddError("ProductsFragment isScrollCompleted", ex.getMessage(), ex);
        }
    }

    /**
     * Does nothing when the fragment is detached. Otherwise it shows the refresh spinner, replaces
     * loader 0 so the query rereads every filter field, and refreshes the subtitle. Exceptions are
     * swallowed without logging.
     */
    public void restartLoader() {
        try {
            if (!isAdded())
                return;

            swipeRefreshLayout.setRefreshing(true);

            loaderManager.restartLoader(0, null, this);
            set_sub_title();

        } catch (Exception e) {

        }
    }

    /**
     * A new adapter starts without the old one's selectedView, ProductID and selected_column, so
     * any row selection is dropped before the reload.
     */
    public void restart_adapter() {
        try {

            mAdapter = new ProductsAdapter(getActivity(), null, this);
            list.setAdapter(mAdapter);
            restartLoader();
        } catch (Exception ex) {

        }
    }

    private int indexListSize;
    /**
     * Each entry is [upper-case letter, cursor position of the first row starting with it], built
     * in set_alphabet_list and read by the index buttons.
     */
    private List<Object[]> alphabet = new ArrayList<>();
    LayoutInflater mInflater;
    DecimalFormat df = new DecimalFormat(".");

    /**
     * Rebuilds the side index from the loaded cursor. It collects one entry each time the leading
     * character changes, then adds at most as many buttons as fit the list's height, spaced evenly
     * through the entries. Each button jumps to its entry's cursor position.
     */
    private void set_alphabet_list(Cursor data) {

        try {
            LinearLayout layoutSideList = (LinearLayout) getView().findViewById(R.id.side_index);
            // Old entries are removed on every load so the index always matches the current
            // cursor.
            layoutSideList.removeAllViews();

            if (sort_direction == 0 || sort_direction == 2) {
                layoutSideList.setVisibility(View.VISIBLE);
            } else {
                layoutSideList.setVisibility(View.GONE);
            }

            Pattern mPattern = Pattern.compile("[0-9]");

            String keyPrev = null;
            alphabet.clear();
            if (data != null) {
                // Rewinds to before the first row so the loop reads every row wherever the adapter
                // left the cursor.
                data.moveToPosition(-1);
                while (data.moveToNext()) {
                    // The key is the first character of the "name" column, and every digit folds
                    // into "#". Example: "Apple", "Avocado", "Banana", "7Up" give A at 0, B at 2
                    // and # at 3.
                    String key = data.getString(data.getColumnIndex("name")).substring(0, 1);
                    if (mPattern.matcher(key).matches())
                        key = "#";

                    if (keyPrev == null || !keyPrev.equals(key)) {
                        Object[] temp = {key.toUpperCase(optimus.getLocale()), data.getPosition()};
                        alphabet.add(temp);
                    }
                    keyPrev = key;
                }
            }

            // With no rows there is nothing to index and the side list stays empty.
            indexListSize = alphabet.size();
            if (indexListSize < 1)
                // return if not find any alphabet
                return;

            // halve the index until it fits the height of the list
            int amountOfElementsVisibleAtOnce = (int) Math.floor(list.getHeight() / 24);
            int indexsize = indexListSize;
            // Halves the entry count until it fits. Example: 40 entries and a 480 px list allow 20
            // buttons, so 40 becomes 20. Before layout the height is 0 and the halving goes down
            // to 0.
            while (indexsize > amountOfElementsVisibleAtOnce) {
                indexsize /= 2;
            }

            // The step between shown entries; a size of 0 falls back to 1, which shows every
            // entry. Example: 40 entries at size 20 give a step of 2, so entries 1, 3, …, 39 are
            // shown, 20 buttons in all.
            double delta = indexsize > 0 ? (indexListSize / indexsize) : 1;
            for (double i = 1; i <= indexListSize; i = (i + delta)) {

                TextView tmpTV = (TextView) mInflater.inflate(R.layout.row_index, layoutSideList, false);

                // i counts from 1, so (int) i - 1 turns it into a list index.
                Object[] item = alphabet.get((int) i - 1);
                tmpTV.setText(item[0].toString());
                // The tag holds the cursor position that the click handler passes to setSelection.
                tmpTV.setTag(item[1]);
                tmpTV.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            // Jumps to the first row for this letter. Details for the rows now
                            // visible load 300 ms later, once the list has moved.
                            list.setSelection((Integer) v.getTag());

                            android.os.Handler mHandler = new android.os.Handler();
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    isScrollCompleted();
                                                } catch (Exception ex) {
                                                    optimus.AddError("ProductsFragment", ex.getMessage(), ex);
                                                }
                                            }
                                        });
                                    }
                                }
                            }, 300);

                            // A centred toast shows the letter that was chosen.
                            Toast mToast = Toast.makeText(getActivity(), ((TextView) v).getText().toString().toUpperCase(), Toast.LENGTH_SHORT);
                            mToast.setGravity(Gravity.CENTER, 0, 0);
                            mToast.show();

                        } catch (Exception ex) {
                            optimus.AddError("ProductsFragment set_alphabet_list onClick", ex.getMessage(), ex);
                        }

                    }
                });
                layoutSideList.addView(tmpTV);
            }

        } catch (Resources.NotFoundException ex) {
            // Only Resources.NotFoundException is caught here; other exceptions propagate to the
            // catch in onLoadFinished.
            optimus.AddError("ProductsFragment set_alphabet_list", ex.getMessage(), ex);
        }
    }

    /**
     * Wires every touchable in the keypad to edit the selected row's quantity or discount text and
     * then schedule a debounced commit. ORDER_MODEL 3 leaves the keypad unwired.
     */
    private void set_keyboard_actions() {
        try {

            if (optimus.getUser_2().ORDER_MODEL != 3) {
                for (View v : ll_numbers.getTouchables()) {
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View ve) {
                            try {
                                // Nothing happens until the adapter has a selected product and a
                                // selected row view.
                                if (mAdapter == null)
                                    return;

                                if (mAdapter.ProductID == 0)
                                    return;

                                if (mAdapter.selectedView == null)
                                    return;

                                // The key is the button's text; a touchable that is not a Button
                                // gives "", which falls to the default case.
                                String number = ve instanceof Button ? ((Button) ve).getText().toString() : "";
                                TextView text_to_modify = null;

                                // Column 0 edits quantity and column 2 edits discount; any other
                                // column leaves text_to_modify null and the press is ignored.
                                if (mAdapter.selected_column == 0)
                                    text_to_modify = ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_quantity;

                                if (mAdapter.selected_column == 2)
                                    text_to_modify = ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_user_discount;

                                if (text_to_modify == null)
                                    return;

                                // Only digits and dots are kept, so "-5%" becomes "5" before the
                                // edit is applied.
                                String text_old = text_to_modify.getText().toString().replaceAll("[^0-9.]", "");
                                String text_new;

                                // "+" adds 1 ("2" becomes "3.0"); "-" subtracts 1 but never goes
                                // below 0, so "0.5" becomes "0"; anything that is not numeric
                                // becomes "0".
                                switch (number) {
                                    case "+":
                                        text_new = Common.isNumeric(text_old) ? Double.toString(Double.parseDouble(text_old) + 1) : "0";
                                        break;
                                    case "-":
                                        text_new = Common.isNumeric(text_old) && Double.parseDouble(text_old) >= 1 ? Double.toString(Double.parseDouble(text_old) - 1) : "0";
                                        break;
                                    case "c":
                                    case "C":
                                        // Backspace. Example: "1.5" becomes "1." and the trailing
                                        // dot is dropped, giving "1"; "5" becomes "" and then "0".
                                        text_new = text_old.substring(0, text_old.length() - 1);

                                        // remove last . char
                                        text_new = text_new.length() > 0 && text_new.charAt(text_new.length() - 1) == '.' ? text_new.substring(0, text_new.length() - 1) : text_new;
                                        text_new = text_new.equals("") ? "0" : text_new;
                                        break;
                                    default:
                                        // A zero value is replaced rather than extended: "0" plus
                                        // "5" gives "5" and "0" plus "." gives "0."; otherwise the
                                        // key is appended, so "12" plus "3" gives "123".
                                        text_new = text_old.equals("0") || text_old.equals("0.00") ? (number.equals(".") ? "0" + number : number) : text_old + number;
                                }

                                // A result that is not numeric is dropped and the displayed value
                                // stays as it was.
                                if (!Common.isNumeric(text_new))
                                    return;

                                if (mAdapter.selected_column == 0)
                                    text_to_modify.setText(text_new);

                                // Discounts are capped at the user's MAX_DISCOUNT. Example: with a
                                // maximum of 10, typing 15 shows "-10.0%".
                                if (mAdapter.selected_column == 2) {
                                    if (Double.parseDouble(text_new) > optimus.getUser_2().MAX_DISCOUNT)
                                        text_new = Double.toString(optimus.getUser_2().MAX_DISCOUNT);

                                    text_to_modify.setText("-" + text_new + "%");
                                }

                                // The parsed number is kept in the view's tag next to the
                                // displayed text.
                                text_to_modify.setTag(Double.parseDouble(text_new));


                                // Each press restarts a 300 ms timer for message 2, so typing "1"
                                // then "2" quickly commits 12 once.
                                keyboardHandler.removeMessages(2);
                                keyboardHandler.sendEmptyMessageDelayed(2, 300);

                            } catch (Exception ex) {
                                optimus.AddError("ProductsFragment keyboardHandler", ex.getMessage(), ex);
                            }
                        }
                    });
                }
            }

        } catch (Exception ex) {
            optimus.AddError("ProductsFragment set_keyboard_actions", ex.getMessage(), ex);
        }
    }

    /**
     * An empty string hides the title instead of showing a blank line.
     */
    private void set_title(String data) {
        try {
            if (data.length() > 0) {
                lit_title.setVisibility(View.VISIBLE);
                lit_title.setText(data);
            } else {
                lit_title.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            optimus.AddError("ProductsFragment set_title", ex.getMessage(), ex);
        }
    }

    /**
     * Runs on the looper of the thread that creates the fragment. Message 1 reloads the list after
     * search typing; message 2 commits the selected row's quantity, discount and package to the
     * order after checking the stock, price and product-message rules.
     */
    private Handler keyboardHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Collects the steps reached so far; it is added to the error log tag to show where a
            // failure happened.
            String stages = "";
            try {

                if (msg.what == 1) {
                    restartLoader();
                }

                if (msg.what != 2)
                    return;

                if (mAdapter.selectedView == null || mAdapter.selectedView.getTag() == null)
                    return;

                stages += "GET TAG VALUES ";
                // The parsed quantity is in packages; it is multiplied by the package size before
                // it reaches the order.
                double quantity = Double.parseDouble(((ViewProductHolder) mAdapter.selectedView.getTag()).lit_quantity.getText().toString().replaceAll("[^0-9.]", ""));
                // The stock tag is set by load_product_details. Until then it is null, and
                // unboxing it throws into the catch below.
                double stock = (Double) ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_stock.getTag();
                double discount = Double.parseDouble(((ViewProductHolder) mAdapter.selectedView.getTag()).lit_user_discount.getText().toString().replaceAll("[^0-9.]", ""));

                // Without a selected package the row counts single units: id 0, size 1 and an
                // empty code.
                Long package_id = 0L;
                double package_quantity = 1D;
                String package_code = "";

                stages += "GET PACKAGES ";
                // The first package marked selected wins; the markers are set in
                // load_product_details from the order item or by FORCE_PACKAGE.
                if (((ViewProductHolder) mAdapter.selectedView.getTag()).lit_package.getTag() != null && ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_package.getTag() instanceof ArrayNode) {
                    for (JsonNode mPackage : (ArrayNode) ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_package.getTag()) {
                        if (mPackage.get("selected").asBoolean()) {
                            package_id = mPackage.get("package_id").asLong();
                            package_quantity = mPackage.get("package_quantity").asDouble();
                            package_code = mPackage.get("package_code").asText();
                            break;
                        }
                    }
                }

                // Compared in base units. Example: 3 packages of 12 are 36 units; with 30 in
                // stock, setting 1 only warns while setting 2 also blocks the change.
                if (optimus.getUser_2().OUT_OF_STOCK_ARTICLES_IN_ORDER == 1 && quantity > 0 && (quantity * package_quantity) > stock)
                    Notifications.showNotification(getActivity(), "", getString(R.string.out_of_stock_articles_in_order_warning), 2);

                // The row is reset to "0" and the method returns before the order is touched, so
                // the order keeps its previous item.
                if (optimus.getUser_2().OUT_OF_STOCK_ARTICLES_IN_ORDER == 2 && quantity > 0 && (quantity * package_quantity) > stock) {
                    // More than in stock is not allowed
                    Notifications.showNotification(getActivity(), "", getString(R.string.out_of_stock_articles_in_order_not_allowed), 2);
                    ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_quantity.setText("0");
                    return;
                }

                // The holder's data is the JSON built by load_product_details or by the last
                // commit. It supplies Price_WS and the fixed-price fields used below.
                JsonNode mProduct = ((ViewProductHolder) mAdapter.selectedView.getTag()).data;

                // Same pattern as the stock rules: setting 1 warns about a zero Price_WS, setting
                // 2 also resets the row and stops the commit.
                if (optimus.getUser_2().ARTICLES_WITHOUT_PRICE_IN_ORDER == 1 && quantity > 0 && (mProduct != null ? mProduct.get("Price_WS").asDouble() : 0) == 0)
                    Notifications.showNotification(getActivity(), "", getActivity().getString(R.string.articles_without_price_in_order_warning), 2);

                if (optimus.getUser_2().ARTICLES_WITHOUT_PRICE_IN_ORDER == 2 && quantity > 0 && (mProduct != null ? mProduct.get("Price_WS").asDouble() : 0) == 0) {
                    // Is not allowed
                    Notifications.showNotification(getActivity(), "", getActivity().getString(R.string.articles_without_price_in_order_not_allowed), 2);
                    ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_quantity.setText("0");
                    return;
                }

                // Shows the product's note message when the quantity is positive and the note's
                // targeting matches the order's client.
                if (optimus.getUser_2().SHOW_PRODUCT_MESSAGE && quantity > 0 && mAdapter.selectedView.getTag() != null && ((ViewProductHolder) mAdapter.selectedView.getTag()).ID > 0 && optimus.getOrder() != null) {
                    Product mProduct2 = DL_Products.GET(((ViewProductHolder) mAdapter.selectedView.getTag()).ID.longValue());

                    if (mProduct2.note.get("message") != null && !TextUtils.isEmpty(mProduct2.note.get("message").asText()) && mProduct2.note.get("client_categories") != null) {

                        // Both id lists are converted to List<Long> so the contains checks below
                        // compare against the client's Long ids.
                        List<Long> client_categories = optimus.mapperTemp.readValue(mProduct2.note.get("client_categories").toString(), TypeFactory.defaultInstance().constructCollectionType(List.class, Long.class));
                        List<Long> client_group = optimus.mapperTemp.readValue(mProduct2.note.get("client_group").toString(), TypeFactory.defaultInstance().constructCollectionType(List.class, Long.class));

                        // An attribute_value_id of 0 matches every client; otherwise the client
                        // must have that attribute value. Empty category and group lists also
                        // match everyone. All three conditions must hold for the message to show.
                        if (mProduct2.note.get("attribute_value_id").asLong() == 0 || (optimus.getOrder().client != null && DL_Clients.Check_ClientAttributeValue(optimus.getOrder().client.ClientID, mProduct2.note.get("attribute_id").asLong(), mProduct2.note.get("attribute_value_id").asLong()) > 0)) {
                            if (mProduct2.note.get("client_categories").size() == 0 || (optimus.getOrder().client != null && client_categories.contains(optimus.getOrder().client.CategoryID))) {
                                // note enabled for all clients
                                // note enabled for matched category id

                                if (mProduct2.note.get("client_group").size() == 0 || (optimus.getOrder().client != null && client_group.contains(optimus.getOrder().client.GroupID))) {
                                    // note enabled for all clients
                                    // note enabled for matched group id
                                    Notifications.showNotification(getActivity(), "", mProduct2.note.get("message").asText(), 2);

                                }
                            }
                        }
                    }
                }

                /***
                 * ORDER STORE GENERATE
                 */
                if (optimus.getOrder() == null) {
                    // The first commit with no current order creates one, so editing a row can
                    // start a new order.
                    optimus.setOrder(Order.create_new_order());
                }

                ObjectNode item = JsonNodeFactory.instance.objectNode();

                stages += "GET ITEM ";
                // Looked up by the adapter's selected ProductID; the result decides between
                // updating an existing line and creating a new one.
                OrderItem mOrderItem = optimus.getOrder().getItem(mAdapter.ProductID);
                if (mOrderItem != null) {

                    stages += "ITEM IN ORDER";
                    // An existing line keeps its stored price, note, custom flag, fixed prices and
                    // discounts; only quantity, discount and package come from the row.
                    item.put("ProductID", mOrderItem.ProductID);
                    // The base-unit quantity. Example: 3 packages of 12 give 36.
                    item.put("Quantity", (quantity * package_quantity));

                    item.put("UserDiscountPercentage", discount);

                    item.put("Price_WS", mOrderItem.Price_WS);
                    item.put("Note", mOrderItem.Note);
                    item.put("custom", mOrderItem.custom);

                    item.put("package_id", package_id);
                    item.put("package_quantity", package_quantity);
                    item.put("package_code", package_code);

                    // The stored data is parsed again for each field; a missing fixed_price_ws or
                    // fixed_price_rt becomes 0.
                    double fixed_price_ws = optimus.mapperTemp.readTree(mOrderItem.data) != null && optimus.mapperTemp.readTree(mOrderItem.data).has("fixed_price_ws") ? optimus.mapperTemp.readTree(mOrderItem.data).get("fixed_price_ws").asDouble() : 0D;
                    item.put("fixed_price_ws", fixed_price_ws);

                    double fixed_price_rt = optimus.mapperTemp.readTree(mOrderItem.data) != null && optimus.mapperTemp.readTree(mOrderItem.data).has("fixed_price_rt") ? optimus.mapperTemp.readTree(mOrderItem.data).get("fixed_price_rt").asDouble() : 0D;
                    item.put("fixed_price_rt", fixed_price_rt);

                    item.put("fixed_discount_percentage", optimus.mapperTemp.readTree(mOrderItem.data).get("fixed_discount_percentage").asDouble());

                    item.put("discounts", optimus.mapperTemp.readTree(mOrderItem.data).get("discounts"));

                } else {

                    stages += "ITEM NEW";
                    // A new line takes price, custom flag, fixed prices and discounts from the
                    // row's data, with zeros, false or an empty array when a field is missing.
                    item.put("ProductID", mAdapter.ProductID);
                    item.put("Quantity", (quantity * package_quantity));
                    item.put("UserDiscountPercentage", discount);
                    item.put("Price_WS", mProduct != null ? mProduct.get("Price_WS").asDouble() : 0D);
                    item.put("Note", "");
                    item.put("custom", mProduct != null ? mProduct.get("custom").asBoolean() : false);

                    item.put("package_id", package_id);
                    item.put("package_quantity", package_quantity);
                    item.put("package_code", package_code);

                    double fixed_price_ws = mProduct != null && mProduct.has("fixed_price_ws") ? mProduct.get("fixed_price_ws").asDouble() : 0D;
                    item.put("fixed_price_ws", fixed_price_ws);

                    double fixed_price_rt = mProduct != null && mProduct.has("fixed_price_rt") ? mProduct.get("fixed_price_rt").asDouble() : 0D;
                    item.put("fixed_price_rt", fixed_price_rt);

                    double fixed_discount_percentage = mProduct != null && mProduct.has("fixed_discount_percentage") ? mProduct.get("fixed_discount_percentage").asDouble() : 0D;
                    item.put("fixed_discount_percentage", fixed_discount_percentage);

                    item.put("discounts", mProduct != null && mProduct.has("discounts") ? mProduct.get("discounts") : optimus.mapperTemp.createArrayNode());
                }

                /***
                 * AFTER GENERATE ITEM
                 */

                ((ViewProductHolder) mAdapter.selectedView.getTag()).data = item;

                // The holder's data was replaced with the built item, so the next commit for this
                // row starts from it. A positive quantity adds or updates the line; zero removes
                // the product from the order.
                stages += "ADD OR REMOVE ITEM";
                if (quantity > 0)
                    optimus.getOrder().addItem(item);
                else
                    optimus.getOrder().removeItem(mAdapter.ProductID);


                // SET SUB TITLE IN ARTICLES COUNT
                set_sub_title();

            } catch (Exception ex) {
                optimus.AddError("ProductsFragment handler " + stages, ex.getMessage(), ex);
            }
        }
    };

    /**
     * Fetches one product on an io thread and fills its row on the main thread with stock, image,
     * packages, prices, quantity ranges and the current order line. Rows are recycled, so every
     * field is reset first and then set from this product.
     */
    private void load_product_details(final ViewProductHolder mViewProductHolder) {
        try {

            Observable.fromCallable(new Callable<Product>() {
                @Override
                public Product call() {
                    try {
                        // Prices and order history are looked up for the fragment's ClientID and
                        // DeliveryPlaceID.
                        return DL_Products.GET(mViewProductHolder.ID, ClientID, DeliveryPlaceID);

                    } catch (Exception ex) {
                        optimus.AddError("ProductsFragment call", ex.getMessage(), ex);
                    }
                    // On failure an empty Product is returned; the guard below drops any result
                    // without a positive ProductID or a price list.
                    return new Product();
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Product>() {
                        @Override
                        public void accept(Product mProduct) {
                            try {

                                // The fragment may be detached by the time the io call finishes;
                                // nothing is drawn then.
                                if (!isAdded())
                                    return;

                                if (mProduct == null || mProduct.ProductID <= 0 || mViewProductHolder == null || mProduct.PriceList == null)
                                    return;

                                if (isAdded()) {

                                    // Clears the old image first so a recycled row does not show
                                    // another product's picture while the new one loads.
                                    mViewProductHolder.img.setTag(null);
                                    mViewProductHolder.img.setImageBitmap(null);

                                    // set color
                                    mViewProductHolder.lit_quantity.setTextColor(getResources().getColor(R.color.black));
                                    mViewProductHolder.lit_package.setTextColor(getResources().getColor(R.color.black));
                                    mViewProductHolder.lit_user_discount.setTextColor(getResources().getColor(R.color.black));
                                    // Resets quantity, discount and total to zero values; they are
                                    // set again below when the product is in the order.
                                    mViewProductHolder.lit_total.setText("");
                                    mViewProductHolder.lit_quantity.setText("0");
                                    mViewProductHolder.lit_user_discount.setText("-0%");

                                    // Default commit data with zero quantity and the list
                                    // wholesale price. The handler uses it as the row's data when
                                    // the product is not in the order yet.
                                    ObjectNode item = JsonNodeFactory.instance.objectNode();
                                    item.put("ProductID", mAdapter.ProductID);
                                    item.put("Quantity", 0);
                                    item.put("UserDiscountPercentage", 0);
                                    item.put("Price_WS", mProduct.PriceList.Price_WS);
                                    item.put("Note", "");
                                    item.put("custom", false);

                                    item.put("package_id", 0);
                                    item.put("package_quantity", 0);
                                    item.put("package_code", "");

                                    mViewProductHolder.data = item;

                                    // The text shows stock with its unit; the tag keeps the raw
                                    // number that keyboardHandler compares against.
                                    mViewProductHolder.lit_stock.setText(getString(R.string.stock) + ": " + Common.GenerateFormat(mProduct.UnitsInStock) + " " + mProduct.UOMName);
                                    mViewProductHolder.lit_stock.setTag(mProduct.UnitsInStock);


                                    // Whole days since the last order, with 86400000 being the
                                    // milliseconds in a day. It is used for the colour and for the
                                    // age label below.
                                    int days = (int) Math.ceil((System.currentTimeMillis() - (mProduct.OrderLastDate)) / 86400000);
                                    try {

                                        // Color.parseColor throws on a malformed string; that
                                        // exception is swallowed here and the views keep their
                                        // previous background.
                                        String color = DL_Products.GET_Color(mProduct, assortment_data, days);

                                        mViewProductHolder.lit_last_order_date_count.setBackgroundColor(Color.parseColor(color));
                                        if (mProduct.unlisted_by_store_check)
                                            mViewProductHolder.ll_click_area.setBackgroundColor(Color.parseColor(mProduct.store_check_color));
                                    } catch (Exception ex) {

                                    }

                                    // A type colour overrides the title colour; otherwise it is
                                    // reset to black for recycled rows.
                                    if (!TextUtils.isEmpty(mProduct.type_color))
                                        mViewProductHolder.lit_title.setTextColor(Color.parseColor(mProduct.type_color));
                                    else
                                        mViewProductHolder.lit_title.setTextColor(getActivity().getResources().getColor(R.color.black));

                                    // The first document's id, or "" when there are none, is
                                    // appended as the image request's v parameter.
                                    String argument = mProduct.documents.size() > 0 ? Long.toString(mProduct.documents.get(0).DocumentID) : "";
                                    data_fetcher.load_from_response(getActivity(), mViewProductHolder.img, optimus.URL_Image + "GET?param={\"id\":0,\"item_id\":" + mProduct.ProductID + ",\"option_id\":4,\"h\":128,\"w\":0,\"transparent\":true}&v=" + argument);

                                    // Packages show only when the order has a client. The list
                                    // also goes into the package tag that keyboardHandler and the
                                    // selection code below read.
                                    if (optimus.getOrder() != null && optimus.getOrder().client != null) {
                                        mViewProductHolder.lit_package.setTag(mProduct.packages);
                                        mViewProductHolder.ll_available_packages.removeAllViews();

                                        // A header row comes first, then one row per package with
                                        // its code ("-" when compared equal to "") and "x" plus
                                        // its size.
                                        View view0 = mInflater.inflate(R.layout.linear_layout_item_double_row, mViewProductHolder.ll_available_packages, false);
                                        ((TextView) view0.findViewById(R.id.lit_value)).setText(getString(R.string.package_name));
                                        mViewProductHolder.ll_available_packages.addView(view0);

                                        for (JsonNode mPackage : mProduct.packages) {
                                            View view = mInflater.inflate(R.layout.linear_layout_item_double_row, mViewProductHolder.ll_available_packages, false);

                                            ((TextView) view.findViewById(R.id.lit_value)).setText(mPackage.get("package_code").asText() == "" ? "-" : mPackage.get("package_code").asText());
                                            ((TextView) view.findViewById(R.id.lit_quantity)).setText("x" + mPackage.get("package_quantity").asText());
                                            mViewProductHolder.ll_available_packages.addView(view);
                                        }

                                    }


                                    // Only the first retail action is shown, as its upper-cased
                                    // type plus its sales price.
                                    if (mProduct.retail_actions.size() > 0) {
                                        mViewProductHolder.lit_retail_action_title.setVisibility(View.VISIBLE);
                                        mViewProductHolder.lit_retail_action_title.setText(mProduct.retail_actions.get(0).get("action_type").asText().toUpperCase() + " " + Common.GenerateFormatCurrency(mProduct.retail_actions.get(0).get("sales_price").asDouble()));
                                    } else {
                                        mViewProductHolder.lit_retail_action_title.setVisibility(View.GONE);
                                    }

                                    if (mProduct.OrderLastDate > 0) {
                                        mViewProductHolder.lit_last_order_date.setText(DateUtils.getRelativeTimeSpanString(mProduct.OrderLastDate, System.currentTimeMillis(), 3L, DateUtils.FORMAT_ABBREV_ALL).toString());
                                        mViewProductHolder.lit_last_order_date_count.setVisibility(View.VISIBLE);
                                        // Example labels: 10 days gives "-11d", 45 days gives
                                        // "-1m", 400 days gives "-1y". Days up to 31 are shown
                                        // plus one, so a same-day order reads "-1d".
                                        if (days > 31 && days < 365)
                                            mViewProductHolder.lit_last_order_date_count.setText("-" + Integer.toString((int) Math.floor(days / 30)) + "m");
                                        else if (days >= 365)
                                            mViewProductHolder.lit_last_order_date_count.setText("-" + Integer.toString((int) Math.floor(days / 365)) + "y");
                                        else
                                            mViewProductHolder.lit_last_order_date_count.setText("-" + Integer.toString(days + 1) + "d");
                                    } else {
                                        mViewProductHolder.lit_last_order_date_count.setVisibility(View.GONE);
                                    }

                                    if (mProduct.OrderCount > 0)
                                        mViewProductHolder.lit_last_order_quantity.setText("x " + Common.GenerateFormat(mProduct.LastQuantity) + " (" + Common.GenerateFormat((double) mProduct.OrderCount) + ")");

                                    // The price for a quantity of 1, used for the discounted price
                                    // text and to detect a fixed price.
                                    ObjectNode mPriceResults = Product.get_price(mProduct.ProductID, 1D, mProduct, new int[]{0});

                                    if (optimus.getUser_2().SHOW_WS_PRICE) {
                                        mViewProductHolder.lit_price_ws.setText(Common.GenerateFormat(mProduct.PriceList.Price_WS));

                                        if (mPriceResults != null && mPriceResults.get("Price_WS") != null && optimus.getUser_2().SHOW_DISCOUNT) {

                                            // With discounts shown, the base price appears next to
                                            // the base minus the discount total. Example: base 100
                                            // and discount total 15 show 85 with the discount
                                            // percentage.
                                            mViewProductHolder.lit_price_ws.setText(Common.GenerateFormat(mProduct.PriceList.Price_WS_BASE));
                                            mViewProductHolder.lit_price_ws_with_discount.setText(Common.GenerateFormat(mProduct.PriceList.Price_WS_BASE - mPriceResults.get("DiscountTotal").asDouble()) + " (" + Common.GenerateFormat(mPriceResults.get("DiscountPercentage").asDouble()) + "%)");
                                        }
                                    }

                                    if (optimus.getUser_2().SHOW_RT_PRICE) {
                                        mViewProductHolder.lit_price_rt.setText(Common.GenerateFormat(mProduct.PriceList.Price_RT));

                                        if (mPriceResults != null && mPriceResults.get("Price_WS") != null && optimus.getUser_2().SHOW_DISCOUNT) {

                                            mViewProductHolder.lit_price_rt.setText(Common.GenerateFormat(mProduct.PriceList.Price_RT_BASE));
                                            mViewProductHolder.lit_price_rt_with_discount.setText(Common.GenerateFormat(mProduct.PriceList.Price_RT_BASE - mPriceResults.get("DiscountTotal").asDouble()) + " (" + Common.GenerateFormat(mPriceResults.get("DiscountPercentage").asDouble()) + "%)");
                                        }
                                    }

                                    // A fixed price overrides both prices shown above. Example:
                                    // fixed wholesale 100 with 10% shows 90 "(10%)".
                                    if (mPriceResults != null && mPriceResults.has("fixed_price") && mPriceResults.get("fixed_price").asBoolean()) {
                                        mViewProductHolder.lit_price_ws.setText(Common.GenerateFormat(mPriceResults.get("fixed_price_ws").asDouble()));
                                        mViewProductHolder.lit_price_rt.setText(Common.GenerateFormat(mPriceResults.get("fixed_price_rt").asDouble()));

                                        mViewProductHolder.lit_price_ws_with_discount.setText(
                                                Common.GenerateFormat(mPriceResults.get("fixed_price_ws").asDouble() - (mPriceResults.get("fixed_price_ws").asDouble() * mPriceResults.get("fixed_discount_percentage").asDouble() / 100))
                                                        + " (" + Common.GenerateFormat(mPriceResults.get("fixed_discount_percentage").asDouble()) + "%)");

                                        mViewProductHolder.lit_price_rt_with_discount.setText(
                                                Common.GenerateFormat(mPriceResults.get("fixed_price_rt").asDouble() - (mPriceResults.get("fixed_price_rt").asDouble() * mPriceResults.get("fixed_discount_percentage").asDouble() / 100))
                                                        + " (" + Common.GenerateFormat(mPriceResults.get("fixed_discount_percentage").asDouble()) + "%)");


                                        /// KEEP PRICES TO SET ORDER PRICE
                                        item.put("fixed_price_ws", mPriceResults.get("fixed_price_ws").asDouble());
                                        // The fixed values are stored in the row's data so a new
                                        // order line built by keyboardHandler carries them.
                                        item.put("fixed_price_rt", mPriceResults.get("fixed_price_rt").asDouble());
                                        item.put("fixed_discount_percentage", mPriceResults.get("fixed_discount_percentage").asDouble());
                                        mViewProductHolder.data = item;
                                    }


                                    // A dated price list or a group action percentage shows the
                                    // action badge; otherwise a client-specific price list shows
                                    // the client price badge.
                                    if (mProduct.PriceList.FromDate > 0 || mProduct.PriceList.DiscountGroupActionPercentage > 0) {
                                        mViewProductHolder.lit_action.setVisibility(View.VISIBLE);
                                    } else if (mProduct.PriceList.ClientID > 0) {
                                        mViewProductHolder.lit_client_price.setVisibility(View.VISIBLE);
                                    } else if (mProduct.PriceList.Price_RT == 0) {
                                        double ProductPriceValue = mProduct.PriceList.Price_WS;
                                    }


                                    /**
                                     * RANGES OR QUANTITY PRICES
                                     */
                                    if (optimus.getUser_2().SHOW_PRICE_QUANTITY_RANGE) {
                                        // One row per quantity range: ranges of 0 to 0 are skipped
                                        // and each range is priced at its lower bound. Example:
                                        // range 10 to 20 shows the price at quantity 10 minus its
                                        // discount total.
                                        mViewProductHolder.ll_discounts.removeAllViews();
                                        ObjectNode mPriceResults2 = null;
                                        for (Discount iDiscount : mProduct.discount) {

                                            if (iDiscount.quantity_from == 0 && iDiscount.quantity_to == 0)
                                                continue;

                                            mPriceResults2 = Product.get_price(mProduct.ProductID, iDiscount.quantity_from, null, new int[]{1});
                                            if (mPriceResults2 == null) {
                                                continue;
                                            }

                                            View view = mInflater.inflate(R.layout.linear_layout_item_double_row, mViewProductHolder.ll_discounts, false);
                                            ((TextView) view.findViewById(R.id.lit_value)).setText(getString(R.string.quantity_prices));
                                            ((TextView) view.findViewById(R.id.lit_quantity)).setText(Common.GenerateFormat(iDiscount.quantity_from) + " - " + Common.GenerateFormat(iDiscount.quantity_to));

                                            ((TextView) view.findViewById(R.id.lit_value2)).setText(getString(R.string.total_uppercase));
                                            ((TextView) view.findViewById(R.id.lit_value3)).setText(Common.GenerateFormat(mPriceResults2.get("Price_WS").asDouble() - mPriceResults2.get("DiscountTotal").asDouble()));
                                            mViewProductHolder.ll_discounts.addView(view);
                                        }
                                    }


                                    // Without an order the click area is hidden, so a row can only
                                    // be edited while an order exists.
                                    if (optimus.getOrder() != null) {
                                        mViewProductHolder.ll_click_area.setVisibility(View.VISIBLE);

                                        OrderItem mOrderItem = optimus.getOrder().getItem(mViewProductHolder.ID);

                                        if (mOrderItem != null) {
                                            // A stored line without package data is shown as
                                            // single units.
                                            double package_quantity_default = 1;
                                            JsonNode args = optimus.mapperTemp.readTree(mOrderItem.data);

                                            String package_code = "x";
                                            if (args.has("package_code"))
                                                package_code += " " + args.get("package_code").asText();

                                            if (args.has("package_quantity")) {
                                                package_code += " | " + Common.fmt(args.get("package_quantity").asDouble());
                                                package_quantity_default = args.get("package_quantity").asDouble();
                                            }

                                            // Marks the package whose id matches the stored line
                                            // as selected and clears the others, so
                                            // keyboardHandler keeps that package on the next
                                            // commit.
                                            if (args.has("package_id") && mViewProductHolder.lit_package.getTag() != null && mViewProductHolder.lit_package.getTag() instanceof ArrayNode) {
                                                JsonNode mPackageArray = (ArrayNode) mViewProductHolder.lit_package.getTag();

                                                for (JsonNode iPackage : mPackageArray)
                                                    ((ObjectNode) iPackage).put("selected", iPackage.get("package_id").asLong() == args.get("package_id").asLong());

                                                mViewProductHolder.lit_package.setTag(mPackageArray);
                                            }

                                            mViewProductHolder.lit_package.setText(package_code);
                                            // The order holds base units; the row shows packages.
                                            // Example: 36 units in packages of 12 show 3, while
                                            // the tag keeps 36.
                                            mViewProductHolder.lit_quantity.setText(Common.fmt(mOrderItem.Quantity / package_quantity_default));
                                            mViewProductHolder.lit_quantity.setTag(mOrderItem.Quantity);

                                            mViewProductHolder.lit_user_discount.setText("-" + Common.fmt(mOrderItem.UserDiscountPercentage) + "%");
                                            mViewProductHolder.lit_user_discount.setTag(mOrderItem.UserDiscountPercentage);

                                            mViewProductHolder.lit_total.setText(Html.fromHtml(getString(R.string.total_uppercase) + ": " + Common.GenerateFormat(mOrderItem.Total) + " | " + Common.GenerateFormat(mOrderItem.GrandTotal)));
                                            mViewProductHolder.lit_weigth.setText(Html.fromHtml(getString(R.string.total_uppercase) + ": " + (mProduct.data.has("ProductWeight") && !mProduct.data.get("ProductWeight").asText().equals("null") ? String.format("%.2f", mProduct.data.get("ProductWeight").asDouble() * mOrderItem.Quantity) + "KG" : "0 KG")));
                                        } else if (optimus.getUser_2().FORCE_PACKAGE && mProduct.packages.size() > 1) {
                                            // select the last package
                                            mViewProductHolder.lit_package.setText("x " + mProduct.packages.get(mProduct.packages.size() - 1).get("package_code").asText() + " | " + Common.GenerateFormat(mProduct.packages.get(mProduct.packages.size() - 1).get("package_quantity").asDouble()));
                                            ((ObjectNode) mProduct.packages.get(mProduct.packages.size() - 1)).put("selected", true);
                                            // The tag keeps the marked list, so keyboardHandler,
                                            // which takes the first selected package, multiplies
                                            // by this package's size.
                                            mViewProductHolder.lit_package.setTag(mProduct.packages);
                                        } else {
                                            // With one package or none, and no order line, the row
                                            // shows single units.
                                            mViewProductHolder.lit_package.setText("x | 1");
                                        }
                                    } else {
                                        mViewProductHolder.lit_package.setText("x | 1");
                                        mViewProductHolder.ll_click_area.setVisibility(View.GONE);
                                    }
                                }

                            } catch (Exception ex) {
                                optimus.AddError("ProductsFragment onNext", ex.getMessage(), ex);
                            }

                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // Only the message of the Throwable is logged; a new Exception wraps
                            // it for AddError.
                            Exception ex = new Exception(throwable.getMessage());
                            optimus.AddError("ProductsFragment Throwable", ex.getMessage(), ex);
                        }
                    });

        } catch (Exception ex) {
            optimus.AddError("ProductsFragment load_product_details", ex.getMessage(), ex);
        }
    }

    /**
     * Shows the client's credit limit for the first selected category, then, when STORE_CHECK is
     * on, computes listing coverage on an io thread and shows it with a coloured background on the
     * main thread.
     */
    private void set_sub_title() {

        try {

            if (optimus.getOrder() != null && optimus.getOrder().client != null && optimus.getOrder().selected_category_list.size() > 0) {
                // Only the first selected category is checked, and only the first limit row is
                // shown; with no rows lit_info keeps its previous state.
                ArrayNode mArticleLimit = (ArrayNode) DL_Finance.GET_Client_Credit_Limit_For_Product_Category(optimus.getOrder().client.ClientID, optimus.getOrder().selected_category_list.get(0));

                if (mArticleLimit.size() > 0) {
                    lit_info.setText(getString(R.string.limited_credit_total) + ": " + Common.GenerateFormatCurrency(mArticleLimit.get(0).get("total").asDouble()));
                    lit_info.setVisibility(View.VISIBLE);
                }
            }

            // Without STORE_CHECK the subtitle is never computed and keeps its previous state.
            if (!optimus.getUser_2().STORE_CHECK)
                return;

            Observable.fromCallable(new Callable<JsonNode>() {
                @Override
                public JsonNode call() {
                    try {

                        ObjectNode result = JsonNodeFactory.instance.objectNode();

                        if (optimus.getOrder() != null && optimus.getOrder().delivery_place != null) {

                            // Store-check data for the delivery place, filtered by the first
                            // selected category or 0 when none is selected.
                            JsonNode mArticles = DL_Products.GET_StoreCheck_By_Object(18, optimus.getOrder().delivery_place.DeliveryPlaceID, optimus.getOrder().selected_category_list.size() > 0 ? optimus.getOrder().selected_category_list.get(0) : 0);

                            Integer unlisted_articles_count = 0;
                            Integer articles_count = 0;
                            Integer current_items = 0;

                            for (JsonNode iItem : mArticles) {
                                // With no category selected, entries whose grp is 1 are left out
                                // of all counts.
                                if (optimus.getOrder().selected_category_list.size() == 0 && iItem.get("grp").asInt() == 1)
                                    continue;

                                articles_count += iItem.get("count").asInt();
                                unlisted_articles_count += iItem.get("unlisted_articles_count").asInt();

                                // Counts the unlisted articles that are already in the order; they
                                // reduce the unlisted count shown in brackets.
                                if (optimus.getOrder().items.size() > 0) {
                                    for (JsonNode item : iItem.get("unlisted_articles")) {

                                        if (optimus.getOrder().getItem(item.get("id").asLong()) != null)
                                            current_items++;
                                    }
                                }
                            }

                            result.put("current_articles", current_items);
                            result.put("count", articles_count);
                            result.put("unlisted_articles", unlisted_articles_count);

                        }

                        return result;

                    } catch (Exception ex) {
                        optimus.AddError("ProductsFragment call", ex.getMessage(), ex);
                    }
                    // On failure an empty object is returned; without a "count" field the consumer
                    // leaves the subtitle as it is.
                    return JsonNodeFactory.instance.objectNode();
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<JsonNode>() {
                        @Override
                        public void accept(JsonNode data) {
                            try {

                                // Without an order delivery place, or once detached, the subtitle
                                // is hidden.
                                if (optimus.getOrder() != null && optimus.getOrder().delivery_place != null && isAdded()) {
                                    if (data != null && data.get("count") != null) {

                                        Integer current_articles = data.get("current_articles").asInt();
                                        Integer articles_count = data.get("count").asInt();
                                        Integer unlisted_articles = data.get("unlisted_articles").asInt();

                                        // With no articles there is no percentage to show, and
                                        // this also avoids dividing by zero.
                                        if(articles_count == 0)
                                            return;

                                        // Example: 50 articles with 20 unlisted give (30 * 100) /
                                        // 50 = 60%; with 5 of those in the order the current value
                                        // is (50 - 15) * 100 / 50 = 70%.
                                        Integer listed_articles_perc = (int) ((((articles_count - unlisted_articles) * 100) / (double) (articles_count)));
                                        Integer listed_articles_perc_current = (int) ((((articles_count - (unlisted_articles - current_articles)) * 100) / (double) (articles_count)));

                                        if (current_articles > 0) {
                                            // The bracketed values show the unlisted count and the
                                            // percentage after counting order items as listed.
                                            lit_sub_title.setText(getString(R.string.articles) + ": " + articles_count + " | " + getString(R.string.unlisted_articles) + ": " + unlisted_articles + " (" + (unlisted_articles - current_articles) + ") | " + getString(R.string.total) + ": " + listed_articles_perc + "% (" + listed_articles_perc_current + "%)");
                                        } else {
                                            lit_sub_title.setText(getString(R.string.articles) + ": " + articles_count + " | " + getString(R.string.unlisted_articles) + ": " + unlisted_articles + " | " + getString(R.string.total) + ": " + listed_articles_perc + "%");
                                        }

                                        // Below 30% uses LightGreen, 30% up to below 60% uses
                                        // LightOrange, and 60% or more uses materialize_green.
                                        if (listed_articles_perc < 30) {
                                            lit_sub_title.setBackgroundColor(optimus.getInstance().getResources().getColor(R.color.LightGreen));
                                        } else if (listed_articles_perc >= 30 && listed_articles_perc < 60) {
                                            lit_sub_title.setBackgroundColor(optimus.getInstance().getResources().getColor(R.color.LightOrange));
                                        } else if (listed_articles_perc >= 60) {
                                            lit_sub_title.setBackgroundColor(optimus.getInstance().getResources().getColor(R.color.materialize_green));
                                        }
                                        lit_sub_title.setVisibility(View.VISIBLE);
                                    }

                                } else {
                                    lit_sub_title.setVisibility(View.GONE);
                                }
                            } catch (Exception ex) {
                                optimus.AddError("ProductsFragment onNext", ex.getMessage(), ex);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            Exception ex = new Exception(throwable.getMessage());
                            optimus.AddError("ProductsFragment", ex.getMessage(), ex);
                        }
                    }, () -> {
                    });

        } catch (Exception ex) {
            // Synchronous failures here, such as in the credit-limit lookup, are logged and leave
            // the subtitle unchanged.
            optimus.AddError("ProductsFragment set_sub_title", ex.getMessage(), ex);
        }
    }


}
