/*
 * Shows a full-screen dialog that lists the products a workflow step marks as mandatory. The user
 * enters quantities and discounts with an on-screen keypad, and these are written into the current
 * order. When the view is created it makes sure an order exists for the visit, wires the list,
 * search, refresh, keypad and event-bus handlers, and fetches the mandatory list from the server
 * into array_list once. The loader filters that list through DL_Products into a cursor, and each
 * time loading ends or scrolling stops, the visible rows are filled off the main thread with
 * product, price, package and order data. The finish button closes the step only when every listed
 * product is in the order.
 */
package ba.optimus.fragments.products.assortment;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import ba.optimus.adapters.Products.assortment.MandatoryAssortmentAdapter;
import ba.optimus.data.DL_Products;
import ba.optimus.fragments.products.ProductBrandsFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.ViewProductHolder;
import ba.optimus.helpers.glide.data_fetcher;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Order;
import ba.optimus.models.OrderItem;
import ba.optimus.models.Product;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public class ProductMandatoryAssortmentFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Besides being the list adapter, it tracks the tapped row (selectedView), its ProductID and
     * which column the keypad edits; the keypad, event bus and Handler all read these.
     */
    MandatoryAssortmentAdapter mAdapter;
    LoaderManager loaderManager;
    ListView list;
    SwipeRefreshLayout swipeRefreshLayout;
    SearchView mSearchView;
    /**
     * Current search text, or null when the box is empty; read on the loader's background thread.
     */
    String mCurFilter;
    TextView lit_title;
    /**
     * Updated by the scroll listener. currentVisibleItemCount and currentScrollState decide
     * whether isScrollCompleted fills rows.
     */
    int currentFirstVisibleItem;
    int currentVisibleItemCount;
    int currentScrollState;
    /**
     * The on-screen number pad; hidden on every scroll state change and on any hardware key press.
     */
    public LinearLayout ll_numbers;
    /**
     * Static, so it is shared by every instance. onCreate resets it, and process sets it true once
     * server data arrives, which lets restartLoader show the finish button.
     */
    static boolean has_results;
    /**
     * Mandatory product rows from the server, each with a pID. It starts as an empty array so the
     * loader and the finish check work before the fetch returns.
     */
    private JsonNode array_list = JsonNodeFactory.instance.arrayNode();
    LayoutInflater mInflater;
    /**
     * Step definition JSON; it must be set before the view is created, since onViewCreated reads
     * its name, url, option_id and allow_brand_filter.
     */
    public JsonNode node;
    boolean scrolling;
    /**
     * Set true on finish or on a failed fetch so onDestroy skips the section-close check.
     */
    boolean should_close = false;
    /**
     * Sent with the fetch request; 0 when no brand filter is applied.
     */
    public Long BrandID = 0L;

    public static ProductMandatoryAssortmentFragment newInstance() {
        return new ProductMandatoryAssortmentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resets the static flag so a result left by an earlier instance does not show the finish
        // button.
        has_results = false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        // The title feature has to be requested before the dialog content is set, which is why it
        // happens here rather than in onStart.
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return d;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        if (d != null) {
            // Sized in onStart because the dialog window has its layout by then; the transparent
            // background lets the fragment layout draw its own frame.
            d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(false);
        return inflater.inflate(R.layout.fragment_product_mandatory_assortment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            ll_numbers = (LinearLayout) getView().findViewById(R.id.ll_numbers);
            lit_title = (TextView) getView().findViewById(R.id.lit_title);

            // An order is created only when a visit is open and no order exists yet. If the visit
            // has both a client and a delivery place, the delivery place ID and option win because
            // they are assigned second.
            if (optimus.getVisit() != null && optimus.getOrder() == null)
            {
                Order order = Order.create_new_order();
                order.client = optimus.getVisit().client;
                order.delivery_place = optimus.getVisit().delivery_place;
                if (optimus.getVisit().client != null) {
                    order.ItemID = optimus.getVisit().client.ClientID;
                    order.OptionID = 38;
                }
                if (optimus.getVisit().delivery_place != null) {
                    order.ItemID = optimus.getVisit().delivery_place.DeliveryPlaceID;
                    order.OptionID = 18;
                }
                optimus.setOrder(order);
            }

            swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe);
            swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,R.color.B69E9E9E,R.color.B4CAF50,R.color.B2196F3);

            list = (ListView) getView().findViewById(R.id.list);
            lit_title.setVisibility(View.VISIBLE);
            // Throws if node is null; the outer catch then logs the error and skips the rest of
            // the setup.
            lit_title.setText(node.get("name").asText());
            // Created with no cursor; the loader supplies one in onLoadFinished.
            mAdapter = new MandatoryAssortmentAdapter(getActivity(), null, this);
            list.setAdapter(mAdapter);
            // Rows are filled only after scrolling settles, not on every onScroll call, so fast
            // flings do not start a detail query per passing row.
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

            // initLoader starts or reattaches loader 0; restartLoader is what later forces a
            // reload with the current filter and list.
            loaderManager = getLoaderManager();
            loaderManager.initLoader(0, null, this);

            // With the brand filter enabled, the brand row and its divider stay INVISIBLE rather
            // than GONE, so they keep their space in the layout.
            if (this.node.has("allow_brand_filter") && this.node.get("allow_brand_filter").asBoolean()) {
                getView().findViewById(R.id.ll_filter_brand).setVisibility(View.VISIBLE);

                getView().findViewById(R.id.ll_brand).setVisibility(View.INVISIBLE);
                getView().findViewById(R.id.div_brand).setVisibility(View.INVISIBLE);

                getView().findViewById(R.id.ll_select_brand).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle bundle = new Bundle();
                        ProductBrandsFragment fragment = new ProductBrandsFragment();
                        // Hands the picker a reference back to this fragment.
                        fragment.fragment = ProductMandatoryAssortmentFragment.this;
                        fragment.setArguments(bundle);
                        fragment.show(getFragmentManager(), "productBrandsFragment");
                    }
                });
            }

            mSearchView = (SearchView) getView().findViewById(R.id.mSearchView);
            mSearchView.setVisibility(View.VISIBLE);
            mSearchView.setIconified(false);
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query)
                {
                    mSearchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText)
                {
                    // An empty query is treated as null so clearing the box matches the initial
                    // state. Changes that leave the filter the same return early without
                    // reloading.
                    String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                    if (mCurFilter == null && newFilter == null) {
                        return true;
                    }
                    if (mCurFilter != null && mCurFilter.equals(newFilter)) {
                        return true;
                    }
                    mCurFilter = newFilter;
                    // Debounce: any pending reload is dropped and a new one is queued 500 ms out.
                    // Typing "abc" quickly causes one reload, for "abc".
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 500L);
                    return true;
                }
            });
            mSearchView.clearFocus();
            // Before Lollipop the search field text is forced to black.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                EditText searchPlate = (EditText) mSearchView.findViewById(R.id.search_src_text);
                searchPlate.setTextColor(Color.BLACK);
            }

            swipeRefreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            restartLoader();
                        }
                    }
            );

            mInflater = LayoutInflater.from(getActivity());

            // Listens on bus channel 0 for package selection and order updates that concern the
            // row currently selected in the adapter.
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object event) {
                    try {
                        // Events can arrive after the fragment is detached; touching views or
                        // resources then would fail.
                        if (isAdded() == false) return;

                        EventData data = (EventData) event;
                        if (data.message == "PRODUCT_PACKAGE_SELECTED") {
                            JsonNode package_data = data.node;

                            // The picked package replaces the one stored in the order item's JSON,
                            // and the quantity is rescaled so the number of packages stays the
                            // same. For example, 24 units held as packages of 6 become (24 / 6) *
                            // 12 = 48 units with packages of 12.
                            Long package_id = package_data.get("package_id").asLong();
                            Double package_quantity = package_data.get("package_quantity").asDouble();
                            String package_name = package_data.get("package_code").asText();

                            View selectedView = mAdapter.selectedView;
                            if (selectedView != null) {
                                ((TextView) selectedView.findViewById(R.id.lit_package)).setText("x " + package_name + " | " + Common.GenerateFormat(package_quantity));

                                if (optimus.getOrder() != null) {
                                    OrderItem item = optimus.getOrder().getItem(((ViewProductHolder) mAdapter.selectedView.getTag()).ID);
                                    if (item != null) {
                                        ObjectNode nodeTemp = (ObjectNode) optimus.mapperTemp.readTree(item.data);
                                        // Falls back to 1 when the item JSON has no
                                        // package_quantity, so the division never uses a missing
                                        // value.
                                        Double package_quantity_OLD = nodeTemp.path("package_quantity").asDouble(1);

                                        nodeTemp.put("package_id", package_id);
                                        nodeTemp.put("package_quantity", package_quantity);
                                        nodeTemp.put("package_code", package_name);
                                        item.data = nodeTemp.toString();

                                        item.Quantity = (item.Quantity / package_quantity_OLD) * package_quantity;
                                        // Recomputes the order totals after the item's quantity
                                        // has changed.
                                        optimus.getOrder().CalculateTotal(true, true);
                                    }
                                }
                            }
                        }

                        // Refreshes the selected row's total text from the order item. If the item
                        // is gone, quantity, discount and total are reset to their empty display.
                        if (data.message == "ORDER_UPDATED") {
                            if (isAdded() == false) return;
                            if (mAdapter == null) return;

                            View selectedView = mAdapter.selectedView;
                            if (selectedView == null) return;
                            if (selectedView.getTag() == null) return;

                            OrderItem item = optimus.getOrder().getItem(((ViewProductHolder) mAdapter.selectedView.getTag()).ID);
                            if (item != null) {
                                ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_total.setText(Html.fromHtml(getString(R.string.total) + ": " + Common.GenerateFormat(item.Total) + " | " + Common.GenerateFormat(item.GrandTotal)));
                            } else {
                                ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_quantity.setText("0");
                                ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_user_discount.setText("-0%");
                                ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_total.setText("");
                            }
                        }
                    } catch (Exception ex) {
                        optimus.AddError("ProductMandatoryAssortment", ex.getMessage(), ex);
                    }
                }
            });

            // Starts hidden; restartLoader shows it once server results exist.
            getView().findViewById(R.id.ll_refresh_all).setVisibility(View.GONE);
            getView().findViewById(R.id.ll_refresh_all).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Finishing requires every pID in array_list to be in the order. The first
                    // missing one stops the loop and shows a notification. An empty list counts as
                    // complete.
                    boolean added_all = true;
                    for (JsonNode item : array_list) {
                        Long product_id = item.get("pID").asLong();

                        OrderItem order_item = optimus.getOrder() != null ? optimus.getOrder().getItem(product_id) : null;
                        if (order_item == null) {
                            added_all = false;
                            break;
                        }
                    }

                    if (added_all == false) {
                        Notifications.showNotification(getContext(), getString(R.string.required_mandatory_assortments), getString(R.string.order_cannot_be_exported_without_correct_assortment), 2);
                        return;
                    }

                    // Marked before popping the back stack so that onDestroy, which runs as a
                    // result, skips the section-close check.
                    should_close = true;

                    Common.send_broadcast("MANDATORY_ASSORTMENT_FINISHED", null,null);
                    getActivity().getSupportFragmentManager().popBackStackImmediate();
                }
            });

            // Wires the keypad buttons; this needs ll_numbers, which is found above.
            set_keyboard_actions();

            // Fetches only when the step has a url and nothing is loaded yet, so recreating the
            // view on the same instance keeps the list already fetched.
            if (node != null && node.has("url") && array_list.size() == 0) {
                process();
            }

            // handling keyboard events: any key press hides the number pad
            getView().setFocusableInTouchMode(true);
            // The root view needs focus in touch mode to receive key events at all.
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && ll_numbers.getVisibility() == View.VISIBLE) {
                        ll_numbers.setVisibility(View.GONE);
                        return true;
                    }
                    return false;
                }
            });
        } catch (Exception ex) {
            optimus.AddError("ProductMandatoryAssortment", ex.getMessage(),ex);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, final Bundle args) {
        // A CursorLoader with no content URI: the query is replaced by loadInBackground, so the
        // usual content-resolver arguments are all null.
        return new CursorLoader(getActivity(), null, null, null,null,null) {
            @Override
            public Cursor loadInBackground()
            {
                try {
                    // Runs on the loader thread and reads the current filter and list at that
                    // moment; a null filter is passed as an empty string.
                    String search = (mCurFilter == null) ? "" : mCurFilter;
                    return DL_Products.GET(search, array_list);
                }
                catch (Exception ex) {
                    optimus.AddError("ProductMandatoryAssortment",ex.getMessage(),ex);
                }
                // Returns null on any failure, which onLoadFinished then handles with a null
                // cursor.
                return null;
            }
        };
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        try {
            // swapCursor hands the new cursor to the adapter; the old one is not closed here.
            mAdapter.swapCursor(cursor);
            // Posted to the view queue so the spinner stops after any pending layout pass.
            swipeRefreshLayout.post(new Runnable() { @Override public void run() { swipeRefreshLayout.setRefreshing(false); } });

            // Waits 300 ms so the list has laid out its new rows before isScrollCompleted walks
            // its children to fill them.
            new Handler().postDelayed(new Runnable() {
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
            }, 300L);


            // Shows the row count of the loaded cursor as a centered toast.
            Toast toast = Toast.makeText(getActivity(), String.valueOf(mAdapter.getCursor().getCount()), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            // The no-results view is shown only for a non-null cursor with zero rows; a null
            // cursor hides it.
            if (cursor != null && cursor.getCount() == 0) {
                getView().findViewById(R.id.no_results).setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(R.id.no_results).setVisibility(View.GONE);
            }

        } catch (Exception ex) {
            optimus.AddError("ProductsFragment", ex.getMessage(), ex);
        }
    }

    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reloads on every resume so rows pick up order changes made elsewhere.
        restartLoader();
    }

    /**
     * Hides the keypad, and once the list is idle (scroll state 0) with rows on screen, starts a
     * detail load for each attached row view. Only visible children are visited, never the whole
     * cursor.
     */
    public void isScrollCompleted() {
        try {
            ll_numbers.setVisibility(View.GONE);

            if (currentVisibleItemCount > 0 && currentScrollState == 0 && isAdded()) {
                int row_count = list.getChildCount();
                for (int i = 0; i < row_count; i++) {
                    View view = list.getChildAt(i);
                    // Each row view carries its ViewProductHolder as the tag, which
                    // load_product_details fills in place.
                    ViewProductHolder holder = (ViewProductHolder) view.getTag();
                    load_product_details(holder);
                }
            }
        } catch (Exception ex) {
            optimus.AddError("ProductMandatoryAssortment isScrollCompleted", ex.getMessage(), ex);
        }
    }

    public void restartLoader() {
        // Shows the spinner until onLoadFinished turns it off.
        swipeRefreshLayout.setRefreshing(true);
        loaderManager.restartLoader(0, null, this);

        // The finish button appears only after the server list has arrived.
        if (has_results == true) {
            getView().findViewById(R.id.ll_refresh_all).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.ll_refresh_all).setVisibility(View.GONE);
        }
    }

    // what 1: search filter changed, what 2: keypad edit to be synced into the order
    private Handler handler = new Handler()
    {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void handleMessage(Message msg) {

            // isAdded guards against a delayed search reload firing after the fragment has left.
            if (msg.what == 1 && isAdded())  {
                restartLoader();
            }
            if (msg.what == 2)
            {
                // sinhronizovat item i orderItem !!!
                View selectedView = mAdapter.selectedView;
                if (selectedView == null) return;
                if (selectedView.getTag() == null) return;

                // Reads the typed quantity back from the row text, keeping only digits and dots;
                // "12.5" stays "12.5", and any other text is removed before parsing.
                String s_quantity = ((ViewProductHolder) selectedView.getTag()).lit_quantity.getText().toString().replaceAll("[^0-9.]", "");
                Double total_qtn = Double.parseDouble(s_quantity);
                // The stock amount stored as the tag by load_product_details.
                Double total_stock_qtn = (Double) ((ViewProductHolder)mAdapter.selectedView.getTag()).lit_stock.getTag();
                Double user_discount = Double.parseDouble(((ViewProductHolder)mAdapter.selectedView.getTag()).lit_user_discount.getText().toString().replaceAll("[^0-9.]", ""));

                // Defaults to a single unit with no package. The first package flagged selected in
                // the row's package array overrides these.
                Double package_quantity = 1.0;
                Long package_id = 0L;
                String package_name = "";
                if (((ViewProductHolder)mAdapter.selectedView.getTag()).lit_package.getTag() != null && ((ViewProductHolder)mAdapter.selectedView.getTag()).lit_package.getTag() instanceof ArrayNode) {
                    ArrayNode products_packages = (ArrayNode) ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_package.getTag();
                    for (JsonNode package_item : products_packages) {
                        if (package_item.get("selected").asBoolean() == true) {
                            package_name = package_item.get("package_code").asText();
                            package_quantity = package_item.get("package_quantity").asDouble();
                            package_id = package_item.get("package_id").asLong();
                            break;
                        }
                    }
                }

                // Setting 1 only warns when packages times package size exceed stock. With 3
                // packages of 6 = 18 against a stock of 10, it warns and still saves.
                if (optimus.getUser_2().OUT_OF_STOCK_ARTICLES_IN_ORDER == 1) {
                    if (total_qtn > 0 && (total_qtn * package_quantity) > total_stock_qtn) {
                        Notifications.showNotification(getActivity(), "",getString(R.string.out_of_stock_products_alert), 2);
                    }
                }

                // Setting 2 blocks the same case: it warns, resets the row to 0 and returns
                // without touching the order.
                if (optimus.getUser_2().OUT_OF_STOCK_ARTICLES_IN_ORDER == 2) {
                    if (total_qtn > 0 && (total_qtn * package_quantity) > total_stock_qtn) {
                        Notifications.showNotification(getActivity(), "",getString(R.string.out_of_stock_products_not_allowed_alert), 2);
                        ((ViewProductHolder)mAdapter.selectedView.getTag()).lit_quantity.setText("0");
                        return;
                    }
                }

                // Makes sure there is an order to write into, since the row can be edited without
                // a visit.
                if (optimus.getOrder() == null) {
                    optimus.setOrder(Order.create_new_order());
                }

                ObjectNode nodeTemp = JsonNodeFactory.instance.objectNode();

                // An existing item keeps its price, note and custom flag; a new one starts with
                // zero price, an empty note and custom false. In both cases Quantity is stored in
                // units, so 3 packages of 6 store 18.
                OrderItem item = optimus.getOrder().getItem(mAdapter.ProductID);
                if (item != null) {
                    nodeTemp.put("ProductID", item.ProductID);
                    nodeTemp.put("Quantity", total_qtn * package_quantity);
                    nodeTemp.put("UserDiscountPercentage", user_discount);
                    nodeTemp.put("Price_WS", item.Price_WS);
                    nodeTemp.put("Note", item.Note);
                    nodeTemp.put("custom", item.custom);
                    nodeTemp.put("package_id", package_id);
                    nodeTemp.put("package_quantity", package_quantity);
                    nodeTemp.put("package_code", package_name);
                }
                else {
                    nodeTemp.put("ProductID", mAdapter.ProductID);
                    nodeTemp.put("Quantity", total_qtn * package_quantity);
                    nodeTemp.put("UserDiscountPercentage", user_discount);
                    nodeTemp.put("Price_WS", 0.0);
                    nodeTemp.put("Note", "");
                    nodeTemp.put("custom", false);
                    nodeTemp.put("package_id", package_id);
                    nodeTemp.put("package_quantity", package_quantity);
                    nodeTemp.put("package_code",package_name);
                }

                // A quantity of zero or less removes the product from the order instead of adding
                // a zero line.
                if (total_qtn > 0) {
                    optimus.getOrder().addItem(nodeTemp);
                } else {
                    optimus.getOrder().removeItem(mAdapter.ProductID);
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Skipped when the step finished or failed on purpose; otherwise the section is checked
        // for closing when the fragment is torn down without finishing.
        if (should_close == false) {
            Common.check_section_is_for_close(getActivity(), this);
        }
    }

    public void process() {
        try {
            // Without a network the step is cancelled at once: it broadcasts STEP_CANCELED, clears
            // the results flag and marks the fragment to close.
            if (Common.isNetworkAvailable() == false) {
                Notifications.showNotification(getActivity(), "", getString(R.string.no_network), 2);
                Common.send_broadcast("STEP_CANCELED", node, null);
                has_results = false;
                should_close = true;
                return;
            }

            Notifications.showLoading(getActivity());
            // The request runs on the io scheduler and the reply is handled on the main thread.
            // The loading overlay is hidden in the completion action.
            Observable.fromCallable(new Callable<JsonNode>() {
                @Override
                public JsonNode call() {
                    try {
                        JSONObject params = new JSONObject();

                        params.put("DOE", 0);
                        params.put("URL", node.get("url").asText());
                        params.put("OptionID", node.get("option_id").asText());
                        params.put("BrandID", BrandID);

                        // The delivery place is 0 when there is no visit or the visit has no delivery place.
                        params.put("DeliveryPlaceID", optimus.getVisit() != null && optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.DeliveryPlaceID : 0L);

                        JsonParser response = new CustomHttpClient().postParser(optimus.URL + "products/GET_Custom_Assortments", params.toString());

                        ObjectMapper mapper = new ObjectMapper();
                        return (JsonNode) mapper.readTree(response);
                    } catch (Exception ex) {
                        optimus.AddError("ProductMandatoryAssortment call", ex.getMessage(), ex);

                        // Any failure becomes an empty object, which has no "result" and so takes
                        // the cancel path below.
                        return JsonNodeFactory.instance.objectNode();
                    }
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<JsonNode>() {
                        @Override
                        public void accept(JsonNode data) {
                            try {
                                // A missing body, a missing "result" or a status other than 200
                                // cancels the step with a notification, the same way as a missing
                                // network.
                                if (data == null || data.get("result") == null || data.get("status_code").asInt() != 200) {
                                    Notifications.showNotification(getActivity(), "", getString(R.string.step_no_server_results), 2);
                                    Common.send_broadcast("STEP_CANCELED", node, null);
                                    has_results = false;
                                    should_close = true;
                                    return;
                                }

                                // Only the first result entry's "data" is used. Without it the
                                // list stays as it was and no reload runs.
                                if (data.get("result").get(0).has("data")) {
                                    array_list = data.get("result").get(0).get("data");
                                    has_results = true;
                                    restartLoader();
                                }
                            } catch (Exception ex) {
                                optimus.AddError("ProductMandatoryAssortment onNext", ex.getMessage(), ex);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            Exception ex = new Exception(throwable.getMessage());
                            optimus.AddError("ProductMandatoryAssortment", ex.getMessage(), ex);
                        }
                    }, new Action() {
                        @Override
                        public void run() throws Exception {
                            try {
                                Notifications.hideLoading(getActivity());
                            } catch (Exception es) { }
                        }
                    });
        } catch (Exception ex) {
            optimus.AddError("ProductMandatoryAssortment process",ex.getMessage(),ex);
        }
    }

    private void load_product_details(ViewProductHolder mViewProductHolder) {
        try {
            Observable.fromCallable(new Callable<Product>() {
                @Override
                public Product call() {
                    try {
                        // Looks up the product with the order's client and delivery place IDs,
                        // each 0 when absent. Any failure yields a blank Product so the subscriber
                        // still runs.
                        return DL_Products.GET(mViewProductHolder.ID.longValue(), Long.valueOf(optimus.getOrder().client != null ? optimus.getOrder().client.ClientID : 0L), Long.valueOf(optimus.getOrder().delivery_place != null ? optimus.getOrder().delivery_place.DeliveryPlaceID : 0L));
                    } catch (Exception ex) {
                        optimus.AddError("ProductsFragment call", ex.getMessage(), ex);
                    }
                    return new Product();
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Product>() {
                @Override
                public void accept(Product product) {
                    try {
                        if (isAdded() == false) return;
                        // A product with no ID or no price list is dropped, leaving the row as it
                        // was.
                        if (product == null || product.ProductID <= 0 || mViewProductHolder == null || product.PriceList == null || isAdded() == false)
                            return;

                        //brisem sve parametre kako bi se ispravno iscitali
                        //u nekim slucajevima boje i tekst koji se ne ucitava se zadrze na prethodno ucitanim podacima
                        mViewProductHolder.img.setTag(null);
                        // The image tag is cleared along with the bitmap before the image loader
                        // sets a new one.
                        mViewProductHolder.img.setImageBitmap(null);

                        // Grey text colours are reset here because each row is filled again from
                        // scratch.
                        mViewProductHolder.lit_quantity.setTextColor(getContext().getResources().getColor(R.color.BE0E0E0));
                        mViewProductHolder.lit_package.setTextColor(getContext().getResources().getColor(R.color.BE0E0E0));
                        mViewProductHolder.lit_user_discount.setTextColor(getContext().getResources().getColor(R.color.BE0E0E0));
                        mViewProductHolder.lit_user_discount.setTextColor(getContext().getResources().getColor(R.color.BE0E0E0));
                        mViewProductHolder.lit_total.setText("");
                        mViewProductHolder.lit_quantity.setText("0");
                        mViewProductHolder.lit_user_discount.setText("-0%");

                        mViewProductHolder.lit_stock.setText(getString(R.string.stock) + ": " + Common.GenerateFormat(Double.valueOf(product.UnitsInStock)) + " " + product.UOMName);
                        // The tag holds the numeric stock that the Handler's stock check compares
                        // against.
                        mViewProductHolder.lit_stock.setTag(Double.valueOf(product.UnitsInStock));

                        data_fetcher.load_from_response(getActivity(), mViewProductHolder.img, optimus.URL_Image + "GET?param={\"id\":0,\"item_id\":" + product.ProductID + ",\"option_id\":4,\"h\":0,\"w\":0,\"transparent\":true}");

                        // Packages are shown only when the order has a client. The array is stored
                        // as the lit_package tag so the Handler can find the selected package.
                        if (optimus.getOrder() != null && optimus.getOrder().client != null) {
                            mViewProductHolder.lit_package.setTag(product.packages);
                            mViewProductHolder.ll_available_packages.removeAllViews();

                            // A header row comes first, then one row per package; an empty package
                            // code is shown as "-".
                            View mView = mInflater.inflate(R.layout.list_add_product_package_item, mViewProductHolder.ll_available_packages, false);
                            ((TextView) mView.findViewById(R.id.lit_name)).setText(getString(R.string.available_packages));
                            mViewProductHolder.ll_available_packages.addView(mView);

                            for (JsonNode package_item : product.packages) {
                                mView = mInflater.inflate(R.layout.list_add_product_package_item, mViewProductHolder.ll_available_packages, false);
                                ((TextView) mView.findViewById(R.id.lit_name)).setText(package_item.get("package_code").asText().isEmpty() ? "-" : package_item.get("package_code").asText());
                                ((TextView) mView.findViewById(R.id.lit_value)).setText("x" + package_item.get("package_quantity").asText());
                                mViewProductHolder.ll_available_packages.addView(mView);
                            }
                        }

                        // The last ordered quantity and order count are shown only if the product
                        // was ordered before.
                        if (product.OrderCount > 0) {
                            mViewProductHolder.lit_last_order_quantity.setText("x " + Common.GenerateFormat(product.LastQuantity) + " (" + Common.GenerateFormat(Double.valueOf(product.OrderCount)) + ")");
                        }

                        // Prices for a quantity of 1. When a discount result with Price_WS comes
                        // back, the base price is shown along with the discounted one: a base of
                        // 10.00 with DiscountTotal 1.50 and DiscountPercentage 15 shows 10.00 and
                        // "8.50 (15%)", formatted by GenerateFormat.
                        ObjectNode product_price_data = Product.get_price(product.ProductID, 1.0, product, new int[]{0});
                        if (optimus.getUser_2().SHOW_WS_PRICE == true) {
                            mViewProductHolder.lit_price_ws.setText(Common.GenerateFormat(product.PriceList.Price_WS));

                            if (product_price_data != null && product_price_data.get("Price_WS") != null) {
                                mViewProductHolder.lit_price_ws.setText(Common.GenerateFormat(product.PriceList.Price_WS_BASE));

                                if (optimus.getUser_2().SHOW_DISCOUNT == true) {
                                    mViewProductHolder.lit_price_ws_with_discount.setText(Common.GenerateFormat(product.PriceList.Price_WS_BASE - product_price_data.get("DiscountTotal").asDouble()) + " (" + Common.GenerateFormat(product_price_data.get("DiscountPercentage").asDouble())  + "%)");
                                }
                            }
                        }

                        // Same as the wholesale block, but for the retail price; the check still
                        // tests Price_WS in the discount result.
                        if (optimus.getUser_2().SHOW_RT_PRICE == true) {
                            mViewProductHolder.lit_price_rt.setText(Common.GenerateFormat(product.PriceList.Price_RT));

                            if (product_price_data != null && product_price_data.get("Price_WS") != null) {
                                mViewProductHolder.lit_price_rt.setText(Common.GenerateFormat(product.PriceList.Price_RT_BASE));

                                if (optimus.getUser_2().SHOW_DISCOUNT == true) {
                                    mViewProductHolder.lit_price_rt_with_discount.setText(Common.GenerateFormat(product.PriceList.Price_RT_BASE - product_price_data.get("DiscountTotal").asDouble()) + " (" + Common.GenerateFormat(product_price_data.get("DiscountPercentage").asDouble()) + "%)");
                                }
                            }
                        }

                        // A dated price marks a promotion; only when there is none does a
                        // client-specific price show its marker, so at most one of the two is
                        // shown.
                        if (product.PriceList.FromDate > 0) {
                            mViewProductHolder.lit_action.setVisibility(View.VISIBLE);
                        } else if (product.PriceList.ClientID > 0) {
                            mViewProductHolder.lit_client_price.setVisibility(View.VISIBLE);
                        }

                        if (optimus.getOrder() != null) {

                            mViewProductHolder.ll_click_area.setVisibility(View.VISIBLE);

                            // For a product already in the order, the stored units are shown as
                            // packages. 18 units with package_quantity 6 display as 3, and the
                            // label reads "x CODE | 6".
                            OrderItem item = optimus.getOrder().getItem(mViewProductHolder.ID);
                            if (item != null) {
                                JsonNode product_item_json = optimus.mapperTemp.readTree(item.data);

                                String title = "x";
                                Double package_quantity = 1.0;

                                if (product_item_json.has("package_code")) {
                                    title = "x " + product_item_json.get("package_code").asText();
                                }

                                if (product_item_json.has("package_quantity")) {
                                    title += " | " + Common.fmt(product_item_json.get("package_quantity").asDouble());
                                    package_quantity = product_item_json.get("package_quantity").asDouble();
                                }

                                // Marks as selected the package whose id matches the item's stored
                                // package_id and clears the flag on the others. This changes the
                                // product's package nodes in place.
                                if (product_item_json.has("package_id") && mViewProductHolder.lit_package.getTag() != null && mViewProductHolder.lit_package.getTag() instanceof ArrayNode) {
                                    ArrayNode products_packages = (ArrayNode) mViewProductHolder.lit_package.getTag();

                                    for (JsonNode package_item : products_packages) {
                                        ((ObjectNode) package_item).put("selected", package_item.get("package_id").asLong() == product_item_json.get("package_id").asLong());
                                    }

                                    mViewProductHolder.lit_package.setTag(products_packages);
                                }

                                mViewProductHolder.lit_package.setText(title);
                                mViewProductHolder.lit_quantity.setText(Common.fmt(item.Quantity / package_quantity));
                                mViewProductHolder.lit_quantity.setTag(Double.valueOf(item.Quantity));
                                mViewProductHolder.lit_user_discount.setText("-" + Common.fmt(item.UserDiscountPercentage) + "%");
                                mViewProductHolder.lit_user_discount.setTag(Double.valueOf(item.UserDiscountPercentage));
                                mViewProductHolder.lit_total.setText(Html.fromHtml(getString(R.string.total) + ": " + Common.GenerateFormat(item.Total) + " | " + Common.GenerateFormat(item.GrandTotal)));
                            } else {
                                // A product not in the order shows one unit with no package.
                                mViewProductHolder.lit_package.setText("x | 1");
                            }
                        } else {
                            mViewProductHolder.lit_package.setText("x | 1");
                            // With no order the row cannot be edited, so its tap area is hidden.
                            mViewProductHolder.ll_click_area.setVisibility(View.GONE);
                        }
                    } catch (Exception ex) {
                        optimus.AddError("ProductsFragment onNext", ex.getMessage(), ex);
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    Exception ex = new Exception(throwable.getMessage());
                    optimus.AddError("ProductsFragment Throwable", ex.getMessage(), ex);
                }
            });
        } catch (Exception ex) {
            optimus.AddError("ProductsFragment load_product_details", ex.getMessage(), ex);
        }
    }

    private void set_keyboard_actions() {
        try {
            // Keypad handlers are attached only when ORDER_MODEL is not 3; otherwise the buttons
            // get no listeners here.
            if (optimus.getUser_2().ORDER_MODEL != 3) {
                View ll_numbers_child;
                for (int i = 0; i < ll_numbers.getTouchables().size(); i++) {
                    ll_numbers_child = ll_numbers.getTouchables().get(i);

                    ll_numbers_child.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v1) {
                            try {
                                // Keys do nothing until a product row is selected.
                                if (mAdapter == null) return;
                                if (mAdapter.ProductID == 0) return;
                                if (mAdapter.selectedView == null) return;

                                String key = "";
                                if (v1 instanceof Button) {
                                    Button button = (Button) v1;
                                    key = button.getText().toString();
                                }

                                TextView mView = null;
                                // Column 0 edits the quantity and column 2 edits the discount. Any
                                // other column leaves mView null, so the key is ignored.
                                if (mAdapter.selected_column == 0) {
                                    mView = ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_quantity;
                                }
                                if (mAdapter.selected_column == 2) {
                                    mView = ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_user_discount;
                                }

                                if (mView != null) {
                                    String str_quantity = mView.getText().toString().replaceAll("[^0-9.]", ""); //uklanja sve sto nije brojka ili znak .

                                    switch (key) {
                                        // "+" adds one ("3" becomes "4.0"); any text that is not a
                                        // number resets to "0".
                                        case "+": {
                                            if (Common.isNumeric(str_quantity)) {
                                                str_quantity = Double.toString(Double.parseDouble(str_quantity) + 1);
                                            } else {
                                                str_quantity = "0";
                                            }
                                            break;
                                        }
                                        case "-": {
                                            // "-" never goes below zero: "0.5" becomes "0", and
                                            // "2" becomes "1.0".
                                            if (Common.isNumeric(str_quantity) && Double.parseDouble(str_quantity) >= 1) {
                                                str_quantity = Double.toString(Double.parseDouble(str_quantity) - 1);
                                            } else {
                                                str_quantity = "0";
                                            }
                                            break;
                                        }
                                        // "c" and "C" both delete the last character, also drop a
                                        // trailing dot ("12.5" becomes "12." and then "12"), and
                                        // fall back to "0" when nothing is left.
                                        case "c": {
                                            String str_typed = str_quantity;
                                            str_quantity = str_typed.substring(0, str_typed.length() - 1);
                                            if (str_quantity.length() > 0 && str_quantity.charAt(str_quantity.length() - 1) == '.') {
                                                str_quantity = str_quantity.substring(0, str_quantity.length() - 1);
                                            }
                                            if (str_quantity.equals("")) {
                                                str_quantity = "0";
                                            }
                                            break;
                                        }
                                        case "C": {
                                            String str_typed = str_quantity;
                                            str_quantity = str_typed.substring(0, str_typed.length() - 1);
                                            if (str_quantity.length() > 0 && str_quantity.charAt(str_quantity.length() - 1) == '.') {
                                                str_quantity = str_quantity.substring(0, str_quantity.length() - 1);
                                            }
                                            if (str_quantity.equals("")) {
                                                str_quantity = "0";
                                            }
                                            break;
                                        }
                                        default: {
                                            // A digit typed over "0" or "0.00" replaces it rather
                                            // than appending ("0" then "7" gives "7"); a dot
                                            // becomes "0.". Otherwise the key is appended ("12"
                                            // then "3" gives "123").
                                            if (str_quantity.equals("0") || str_quantity.equals("0.00")) {
                                                if (key.equals(".")) {
                                                    key = "0" + key;
                                                }
                                                str_quantity = key;
                                            } else {
                                                str_quantity += key;
                                            }
                                        }
                                    }

                                    if (!Common.isNumeric(str_quantity)) return;

                                    if (mAdapter.selected_column == 0) {
                                        mView.setText(str_quantity);
                                    }
                                    if (mAdapter.selected_column == 2) {
                                        // The discount is capped at the user's MAX_DISCOUNT. With
                                        // a maximum of 20, typing 25 shows "-20.0%".
                                        if (Double.parseDouble(str_quantity) > optimus.getUser_2().MAX_DISCOUNT) {
                                            str_quantity = Double.toString(optimus.getUser_2().MAX_DISCOUNT);
                                        }
                                        mView.setText("-" + str_quantity + "%");
                                    }

                                    // The parsed value is stored as the view's tag next to the
                                    // display text.
                                    mView.setTag(Double.parseDouble(str_quantity));

                                    // Debounced like the search: only the last key within 300 ms
                                    // triggers the order sync in the Handler.
                                    handler.removeMessages(2);
                                    handler.sendEmptyMessageDelayed(2, 300L);
                                }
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

    public void removeItem(long ID) {
        try {
            int index = -1;
            // Finds the first row whose pID matches the given ID; only that row is removed.
            for (int i = 0; i < array_list.size(); i++) {
                Long remove_item_count = array_list.get(i).get("pID").asLong();
                if (ID == remove_item_count) {
                    index = i;
                    break;
                }
            }
            if (index >= 0) {
                ((ArrayNode) array_list).remove(index);
            }

            // Reloads even when nothing matched, so the list always reflects array_list.
            restartLoader();
        } catch (Exception ex) {
            optimus.AddError("ProductMandatoryAssortment removeItem", ex.getMessage(),ex);
        }
    }
}
