/*
 * Shows a searchable product list in a full-screen dialog and lets the user put quantities and
 * discounts into the current order. A cursor loader runs the product query in the background. Once
 * scrolling stops, each visible row's prices, stock, packages and existing order line are fetched
 * on an io thread and bound on the main thread. An on-screen keypad edits the selected row's
 * quantity or discount, and a delayed handler message then checks the value and writes it to the
 * shared order. Bus events keep the selected row in step with package changes and order totals,
 * and the selection list is saved on destroy.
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

import static ba.optimus.helpers.Common.GenerateFormat;
import static ba.optimus.helpers.Common.fmt;
import static ba.optimus.helpers.Common.isNumeric;
import static ba.optimus.helpers.optimus.mapperTemp;


/**
 * Implements the loader callbacks itself, so loader 0 calls back into onCreateLoader,
 * onLoadFinished and onLoaderReset. The adapter gets this fragment and holds the selection state
 * (selectedView, ProductID, selected_column) that the keypad listener and handler message 2 read.
 */
public class AlreadyOrderedFragment extends BaseDialogFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    // This is the Adapter being used to display the list's data.
    ProductsAdapter mAdapter;
    // The SearchView for doing filtering.
    SearchView mSearchView;
    // If non-null, this is the current filter the user has provided.
    String mCurFilter;
    SwipeRefreshLayout swipeRefreshLayout;
    public LinearLayout ll_numbers;
    boolean scrolling;
    int currentFirstVisibleItem;
    /**
     * Written by the list's scroll listener; isScrollCompleted loads row details only when
     * currentVisibleItemCount is above zero and currentScrollState is idle.
     */
    int currentVisibleItemCount;
    int currentScrollState;
    ListView list;
    LayoutInflater mInflater;
    TextView lit_title;
    /**
     * Client and delivery place used to fetch each row's prices. They are taken from the current
     * order in onViewCreated and then overridden by the ID and SecondID arguments when those are
     * present; they stay 0 when neither source gives a value.
     */
    Long ClientID = 0L;
    Long DeliveryPlaceID = 0L;
    /**
     * These filter values go unchanged into the background product query; none of them is
     * reassigned inside this class.
     */
    Long CategoryID = 0L;
    Long BrandID = 0L;
    Boolean hasOrdered = true;
    Boolean hasAction = false;
    Boolean hasArranged = false;
    Boolean hasApproved = false;
    Boolean store_check_unlisted = false;
    Boolean currently_in_basket = false;
    Long assortment_id = 0L;
    /**
     * Passed to DL_Products.GET_Color together with the day count to pick the colour of each row's
     * last-order badge; it starts as an empty object and is not replaced here.
     */
    JsonNode assortment_data = JsonNodeFactory.instance.objectNode();
    /**
     * Read from the shared preferences in onViewCreated and passed to the query; the letter index
     * beside the list is shown only for values 0 and 2.
     */
    int sort_direction = 0;

    // 1 = restart the loader after a search change, 2 = apply the edited quantity/discount of the selected product
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Posted 500 ms after the last search-text change, with earlier copies removed
                // first, so typing "abc" quickly restarts the loader only once.
                if (msg.what == 1) {
                    restartLoader();
                }
                // Posted 300 ms after the last keypad press, so a burst of presses produces one
                // order update. The quantity and discount are read back from the row's text, and
                // the regex keeps only digits and dots, so "-5%" becomes 5.
                if (msg.what == 2) {
                    View selectedView = mAdapter.selectedView;
                    if (selectedView == null || selectedView.getTag() == null) return;
                    ViewProductHolder holder = (ViewProductHolder) selectedView.getTag();

                    Double quantity = Double.parseDouble(holder.lit_quantity.getText().toString().replaceAll("[^0-9.]", ""));
                    // Stock comes from the tag that load_product_details stores on lit_stock, so
                    // that row's details must be bound before its quantity is edited.
                    Double stock = (Double) holder.lit_stock.getTag();
                    Double user_discount = Double.parseDouble(holder.lit_user_discount.getText().toString().replaceAll("[^0-9.]", ""));

                    // selected package
                    Long package_id = 0L;
                    Double package_quantity = 1.0;
                    String package_code = "";
                    // Looks for the package flagged as selected in the list that
                    // load_product_details tagged onto lit_package. Without a tag or a flagged
                    // entry, the quantity counts single units (package_quantity 1, id 0).
                    if (holder.lit_package.getTag() != null && holder.lit_package.getTag() instanceof ArrayNode) {
                        for (JsonNode package_item : (ArrayNode) holder.lit_package.getTag()) {
                            if (package_item.get("selected").asBoolean()) {
                                package_id = package_item.get("package_id").asLong();
                                package_quantity = package_item.get("package_quantity").asDouble();
                                package_code = package_item.get("package_code").asText();
                                break;
                            }
                        }
                    }

                    // stock validation
                    if (optimus.getUser_2().OUT_OF_STOCK_ARTICLES_IN_ORDER == 1 && quantity > 0 && quantity * package_quantity > stock) {
                        Notifications.showNotification(getActivity(), "", getString(R.string.out_of_stock_warning), 2);
                    }
                    if (optimus.getUser_2().OUT_OF_STOCK_ARTICLES_IN_ORDER == 2 && quantity > 0 && quantity * package_quantity > stock) {
                        Notifications.showNotification(getActivity(), "", getString(R.string.out_of_stock_quantity_refused), 2);
                        holder.lit_quantity.setText("0");
                        return;
                    }

                    // price validation
                    JsonNode data = holder.data;
                    // The same two-level rule applies to a zero Price_WS: 1 warns and 2 refuses.
                    // When holder.data is null, the price counts as 0.
                    if (optimus.getUser_2().ARTICLES_WITHOUT_PRICE_IN_ORDER == 1 && quantity > 0
                            && (data != null ? data.get("Price_WS").asDouble() : 0.0) == 0.0) {
                        Notifications.showNotification(getActivity(), "", getActivity().getString(R.string.product_without_price_warning), 2);
                    }
                    if (optimus.getUser_2().ARTICLES_WITHOUT_PRICE_IN_ORDER == 2 && quantity > 0
                            && (data != null ? data.get("Price_WS").asDouble() : 0.0) == 0.0) {
                        Notifications.showNotification(getActivity(), "", getActivity().getString(R.string.product_without_price_refused), 2);
                        holder.lit_quantity.setText("0");
                        return;
                    }

                    // product message for matching clients
                    if (optimus.getUser_2().SHOW_PRODUCT_MESSAGE && holder.ID > 0 && optimus.getOrder() != null) {
                        // Reads the full product record to get its note, which holds the message
                        // and its client filters.
                        Product product = DL_Products.GET(holder.ID);
                        if (product.note.get("message") != null
                                && !TextUtils.isEmpty(product.note.get("message").asText())
                                && product.note.get("client_categories") != null) {
                            // The JSON arrays are turned into Long lists so that contains can be
                            // checked against the client's CategoryID and GroupID.
                            List<Long> client_categories = mapperTemp.readValue(product.note.get("client_categories").toString(),
                                    TypeFactory.defaultInstance().constructCollectionType(List.class, Long.class));
                            List<Long> client_groups = mapperTemp.readValue(product.note.get("client_group").toString(),
                                    TypeFactory.defaultInstance().constructCollectionType(List.class, Long.class));
                            if ((product.note.get("attribute_value_id").asLong() == 0
                                    || optimus.getOrder().client != null
                                    && DL_Clients.Check_ClientAttributeValue(optimus.getOrder().client.ClientID,
                                    product.note.get("attribute_id").asLong(),
                                    product.note.get("attribute_value_id").asLong()) > 0)
                                    && (product.note.get("client_categories").size() == 0
                                    || optimus.getOrder().client != null
                                    && client_categories.contains(optimus.getOrder().client.CategoryID))
                                    && (product.note.get("client_group").size() == 0
                                    || optimus.getOrder().client != null
                                    && client_groups.contains(optimus.getOrder().client.GroupID))) {
                                Notifications.showNotification(getActivity(), "", product.note.get("message").asText(), 2);
                            }
                        }
                    }

                    // When a quantity is first keyed with no order in progress, a new order is
                    // created before the line is built.
                    if (optimus.getOrder() == null) {
                        optimus.setOrder(Order.create_new_order());
                    }

                    // Builds the order line. An existing line keeps its own price, note and custom
                    // flag and takes only the new quantity, discount and package. A new line
                    // copies price and custom from the row data and is recorded in
                    // product_selected_array.
                    ObjectNode item_data = JsonNodeFactory.instance.objectNode();
                    OrderItem orderItem = optimus.getOrder().getItem(mAdapter.ProductID);
                    if (orderItem != null) {
                        item_data.put("ProductID", orderItem.ProductID);
                        // Quantity is stored in units, not packages: 3 keyed with a package of 6
                        // stores 18.
                        item_data.put("Quantity", quantity * package_quantity);
                        item_data.put("UserDiscountPercentage", user_discount);
                        item_data.put("Price_WS", orderItem.Price_WS);
                        item_data.put("Note", orderItem.Note);
                        item_data.put("custom", orderItem.custom);
                        item_data.put("package_id", package_id);
                        item_data.put("package_quantity", package_quantity);
                        item_data.put("package_code", package_code);
                    } else {
                        item_data.put("ProductID", mAdapter.ProductID);
                        item_data.put("Quantity", quantity * package_quantity);
                        item_data.put("UserDiscountPercentage", user_discount);
                        item_data.put("Price_WS", data != null ? data.get("Price_WS").asDouble() : 0.0);
                        item_data.put("Note", "");
                        item_data.put("custom", data != null ? data.get("custom").asBoolean() : false);
                        item_data.put("package_id", package_id);
                        item_data.put("package_quantity", package_quantity);
                        item_data.put("package_code", package_code);
                        product_selected_array.add(mAdapter.ProductID);
                    }
                    // The row data is replaced with the line just built. That line also carries
                    // Price_WS, so the price check above still has a value on the next edit of
                    // this row.
                    holder.data = item_data;

                    // A quantity of 0 removes the line from the order and drops its id from
                    // product_selected_array, stopping at the first match; any positive quantity
                    // goes to addItem instead.
                    if (!(quantity > 0)) {
                        optimus.getOrder().removeItem(mAdapter.ProductID);
                        for (int i = 0; i < product_selected_array.size(); i++) {
                            if (item_data.get("ProductID").asLong() == product_selected_array.get(i).asLong()) {
                                product_selected_array.remove(i);
                                return;
                            }
                        }
                        return;
                    }
                    // addItem receives the line as JSON with unit quantity, discount, price, note,
                    // custom flag and package fields.
                    optimus.getOrder().addItem(item_data);
                }
            } catch (Exception ex) {
                // Any failure, including parsing text that held no digits, is logged instead of
                // being thrown on the UI thread.
                optimus.AddError("AlreadyOrderedFragment handler", ex.getMessage(), ex);
            }
        }
    };

    LoaderManager loaderManager;

    private int indexListSize;
    /**
     * Pairs of first letter and cursor position built by set_alphabet_list, one pair per run of
     * equal first characters.
     */
    private List<Object[]> alphabet = new ArrayList<>();

    DecimalFormat df = new DecimalFormat(".");


    ArrayNode product_list_array = JsonNodeFactory.instance.arrayNode();
    /**
     * Ids of products newly added through this dialog. An id is removed again when its quantity
     * drops to 0, and the array is saved with the assisted data on destroy.
     */
    ArrayNode product_selected_array = JsonNodeFactory.instance.arrayNode();
    /**
     * type_id and title are public so the caller can set them before the view is created. The
     * title is applied in onViewCreated, and type_id goes into the saved assisted data.
     */
    public int type_id = 2;
    public String title = "";

    /**
     * Stays true until the first load finishes: an empty first result closes the dialog, while
     * later empty results only show the empty notice.
     */
    Boolean init = true;

    public static AlreadyOrderedFragment newInstance() {
        return new AlreadyOrderedFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.NullDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout supplies the title, search view, keypad, letter index, list, empty notice and
        // close button that onViewCreated looks up.
        return inflater.inflate(R.layout.layout_assisted_products, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            ////// graphic elements
            lit_title = (TextView) getView().findViewById(R.id.lit_title);
            ll_numbers = (LinearLayout) getView().findViewById(R.id.ll_numbers);

            // The sort choice is kept in the optimusprefs preferences and defaults to 0.
            sort_direction = getActivity().getSharedPreferences("optimusprefs", Context.MODE_PRIVATE).getInt("sort_direction", 0);

            if (optimus.getOrder() != null) {
                ClientID = (optimus.getOrder().client != null) ? optimus.getOrder().client.ClientID : 0L;
                DeliveryPlaceID = (optimus.getOrder().delivery_place != null) ? optimus.getOrder().delivery_place.DeliveryPlaceID : 0L;
            }


            // The arguments take precedence over the order's client and delivery place because
            // they are read afterwards.
            if (getArguments() != null && getArguments().get("ID") != null) {
                ClientID = getArguments().getLong("ID");
            }
            if (getArguments() != null && getArguments().get("SecondID") != null) {
                DeliveryPlaceID = getArguments().getLong("SecondID");
            }


            mSearchView = (SearchView) getView().findViewById(R.id.txtProducts);
            mSearchView.setVisibility(View.VISIBLE);
            mSearchView.setIconified(false);
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Don't care about this.
                    mSearchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Called when the action bar search text has changed.
                    String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                    // Don't do anything if the filter hasn't actually changed.
                    // Prevents restarting the loader when restoring state.
                    if (mCurFilter == null && newFilter == null) {
                        return true;
                    }
                    if (mCurFilter != null && mCurFilter.equals(newFilter)) {
                        return true;
                    }
                    // The new filter is stored before scheduling, so the background query reads it
                    // when the loader restarts.
                    mCurFilter = newFilter;

                    // Debounce: each change cancels the pending restart and schedules a new one
                    // 500 ms later.
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 500);

                    return true;
                }
            });
            mSearchView.clearFocus();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                EditText et = ((EditText) mSearchView.findViewById(R.id.search_src_text));
                et.setTextColor(Color.BLACK);
            }


            int[] colorArray = {R.color.colorPrimary, R.color.colorAccent, R.color.colorPrimaryDark, R.color.colorDivider};
            swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_refresh);
            swipeRefreshLayout.setColorSchemeResources(colorArray);

            list = (ListView) getView().findViewById(R.id.list);

            // the adapter starts without a cursor; data is added when loaded in background
            mAdapter = new ProductsAdapter(getActivity(), null, this);
            list.setAdapter(mAdapter);
            // The scroll listener only records state. Row details are loaded when the scroll state
            // becomes idle, not on each onScroll call.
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

            // Prepare the loader.  Either re-connect with an existing one,
            // or start a new one.
            loaderManager = getLoaderManager();
            loaderManager.initLoader(0, null, this);


            swipeRefreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            restartLoader();
                        }
                    }
            );

            // Posted to the view's queue so the spinner starts after the current pass;
            // onLoadFinished posts the matching stop.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                }
            });

            mInflater = LayoutInflater.from(getActivity());
            // Needs ll_numbers and mAdapter, both assigned above, because the keypad listeners
            // dereference them.
            set_keyboard_actions();

            getView().findViewById(R.id.close).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();

                }
            });

            // Applies a title set before the view existed; an empty title hides the title view.
            set_title(title);

            // event message listener - subscribe
            RxBus.subscribe(0, this, new io.reactivex.functions.Consumer<Object>() {
                @Override
                public void accept(Object o) {

                    try {
                        if (!isAdded()) return;

                        EventData event = (EventData) o;

                        // A package was chosen for the selected row. The row shows it as "x CODE |
                        // quantity". If the row already has an order line, that line's unit
                        // quantity is rescaled to keep the same number of packages, and the order
                        // total is recalculated.
                        if (event.message == "PRODUCT_PACKAGE_SELECTED") {
                            JsonNode args = event.node;
                            Long package_id = args.get("package_id").asLong();
                            Double package_quantity = (args.get("package_quantity").asDouble());
                            String package_code = (args.get("package_code").asText());

                            // find view for item
                            View view = mAdapter.selectedView;
                            // Without a selected row the event is ignored, because the package
                            // choice belongs to that row.
                            if(view!=null){
                                TextView lit_selected_package =  view.findViewById(R.id.lit_selected_package);
                                lit_selected_package.setText("x " + package_code + " | " + GenerateFormat(package_quantity));

                                // update data
                                if(optimus.getOrder()!=null){
                                    OrderItem orderItem = optimus.getOrder().getItem(((ViewProductHolder)(mAdapter.selectedView.getTag())).ID);
                                    if (orderItem != null){
                                        ObjectNode orderItemData =  (ObjectNode) mapperTemp.readTree(orderItem.data);
                                        Double old_package_quantity = orderItemData.path("package_quantity").asDouble(1);

                                        // update order item
                                        orderItemData.put("package_id", package_id);
                                        orderItemData.put("package_quantity", package_quantity);
                                        orderItemData.put("package_code", package_code);
                                        orderItem.data = orderItemData.toString();
                                        // Example: 12 units under a package of 6 are 2 packages,
                                        // and switching to a package of 4 gives 12 / 6 * 4 = 8
                                        // units. A line with no stored package quantity counts as
                                        // 1.
                                        orderItem.Quantity = orderItem.Quantity/old_package_quantity*package_quantity;

                                        optimus.getOrder().CalculateTotal(true,true);
                                    }
                                }
                            }

                        }


                        // After an order change, only the selected row is redrawn. It shows totals
                        // while its line exists, or a zeroed quantity, discount and total once the
                        // line has been removed.
                        if (event.message == "ORDER_UPDATED") {
                            // update order item
                            if(!isAdded()) return;
                            if(mAdapter==null) return;
                            View view = mAdapter.selectedView;
                            if(view==null) return;
                            if(view.getTag()==null) return;

                            OrderItem orderItem = optimus.getOrder().getItem(((ViewProductHolder)(mAdapter.selectedView.getTag())).ID);
                            if (orderItem != null)
                                (((ViewProductHolder)mAdapter.selectedView.getTag()).lit_total).setText(Html.fromHtml (getString(R.string.lit_total) + ": " + GenerateFormat(orderItem.Total) + " | " + GenerateFormat(orderItem.GrandTotal)));
                            else {
                                (((ViewProductHolder)mAdapter.selectedView.getTag()).lit_quantity).setText("0");
                                (((ViewProductHolder)mAdapter.selectedView.getTag()).lit_user_discount).setText("-0%");
                                (((ViewProductHolder)mAdapter.selectedView.getTag()).lit_total).setText("");
                            }

                        }


                    } catch (Exception ex) {
                        optimus.AddError("AlreadyOrderedFragment onReceive", ex.getMessage(), ex);
                    }
                }
            });


        } catch (Exception ex) {
            optimus.AddError("AlreadyOrderedFragment", ex.getMessage(), ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            isScrollCompleted();
            // Takes focus so key events reach the fragment's view; the listener returns false, so
            // every key falls through to default handling.
            getView().setFocusable(true);
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return false;
                }
            });
        } catch (Exception ex) {
            optimus.AddError("AlreadyOrderedFragment", ex.getMessage(), ex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Writes the collected selection into the order's assisted data when the fragment is
            // torn down.
            save_assisted_data();
        } catch (Exception ex) {
            optimus.AddError("AlreadyOrderedFragment save_assisted_data", ex.getMessage(), ex);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The CursorLoader gets no content URI. Only loadInBackground is overridden, so the cursor
        // comes straight from the product query rather than from a content provider.
        return new CursorLoader(getActivity(), null, null, null, null, null) {
            @Override
            public Cursor loadInBackground() {

                try {

                    // A null filter becomes an empty string, which the query receives along with
                    // all the filter flags and the sort order.
                    String filter = (mCurFilter == null ? "" : mCurFilter);
                    Cursor cursor = DL_Products.GET(filter, hasArranged, hasAction, CategoryID, BrandID, 0L, hasOrdered, hasApproved, sort_direction, assortment_id, store_check_unlisted, currently_in_basket, true);

                    return cursor;
                } catch (Exception ex) {
                    optimus.AddError("AlreadyOrderedFragment", ex.getMessage(), ex);
                    // A failed query yields a null cursor. onLoadFinished then clears the adapter
                    // and hides the empty notice instead of closing the dialog.
                    return null;
                }
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {
            // Swap the new cursor in.  (The framework will take care of closing the
            // old cursor once we return.)
            mAdapter.swapCursor(data);
            // update alphabet list
            set_alphabet_list(data);
            // update state
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
            // Waits 300 ms so the list can create rows for the new cursor before their details
            // load; getActivity is checked because the dialog may be gone by then.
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
                                    optimus.AddError("AlreadyOrderedFragment", ex.getMessage(), ex);
                                }
                            }
                        });
                }
            }, 300);

            // no data? automatic close?
            if (data != null && data.getCount() == 0) {
                getView().findViewById(R.id.empty_list_notification).setVisibility(View.VISIBLE);

                // Only the first load closes the dialog automatically, so a client with nothing
                // matching never sees an empty list.
                if (init)
                    dismiss();

            } else {
                getView().findViewById(R.id.empty_list_notification).setVisibility(View.GONE);
            }


            // Cleared after the empty check, so only the first result can close the dialog.
            init = false;

        } catch (Exception ex) {
            optimus.AddError("AlreadyOrderedFragment", ex.getMessage(), ex);
        }
    }

    /**
     * Called when the loader is reset; dropping the cursor stops the adapter from reading from it
     * afterwards.
     */
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clear the data in the adapter.
        mAdapter.swapCursor(null);
    }

    // loading CURRENT items from lists, only visible are loaded from list
    public void isScrollCompleted() {
        ViewProductHolder viewProductHolder;
        View view;
        try {

            // Hides the keypad on every call, including each time scrolling settles.
            ll_numbers.setVisibility(View.GONE);

            // validation
            if (currentVisibleItemCount > 0 && currentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                if (!isAdded()) return;

                int visible_rows_count = list.getChildCount();
                for (int i = 0; i < visible_rows_count; i++) {
                    view = list.getChildAt(i);
                    // Each row's holder comes from its tag. Details are requested for every
                    // attached child, so rows scrolled back into view are fetched again.
                    viewProductHolder = (ViewProductHolder) view.getTag();
                    // load data
                    load_product_details(viewProductHolder);
                }
            }
        } catch (Exception ex) {
            optimus.AddError("AlreadyOrderedFragment isScrollCompleted", ex.getMessage(), ex);
        }
    }

    public void restartLoader() {
        // Shows the spinner first; onLoadFinished hides it when the new cursor arrives.
        swipeRefreshLayout.setRefreshing(true);
        loaderManager.restartLoader(0, null, this);
    }

    private void set_keyboard_actions() {
        try {
            // With order model 3 the keypad gets no listeners, so its buttons do nothing here.
            if (optimus.getUser_2().ORDER_MODEL == 3) return;

            // Every touchable view in the keypad gets the same listener, and the key pressed is
            // read from the button's own text.
            ArrayList<View> view = ll_numbers.getTouchables();
            for (View v : view) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            if (mAdapter == null) return;
                            // Needs a selected product and row. Column 0 edits the quantity,
                            // column 2 edits the discount, and any other column is ignored.
                            if (mAdapter.ProductID == 0) return;
                            if (mAdapter.selectedView == null) return;

                            String search_text = "";
                            if (v instanceof Button) {
                                search_text = ((Button) v).getText().toString();
                            }

                            TextView holder = null;
                            if (mAdapter.selected_column == 0) {
                                holder = ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_quantity;
                            }
                            if (mAdapter.selected_column == 2) {
                                holder = ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_user_discount;
                            }
                            if (holder == null) return;
                            // The current value with sign and percent removed, for example "-12%"
                            // gives "12".
                            String text = holder.getText().toString().replaceAll("[^0-9.]", "");

                            switch (search_text) {
                                // "+" adds one, so "3" gives "4.0"; non-numeric text becomes 0.
                                case "+":
                                    if (isNumeric(text)) {
                                        search_text = Double.toString(Double.parseDouble(text) + 1d);
                                    } else {
                                        search_text = "0";
                                    }
                                    break;
                                // "-" subtracts one but never goes below zero, so "0.5" gives "0".
                                case "-":
                                    if (isNumeric(text) && Double.parseDouble(text) >= 1d) {
                                        search_text = Double.toString(Double.parseDouble(text) - 1d);
                                    } else {
                                        search_text = "0";
                                    }
                                    break;
                                // "C" deletes the last character and any dot left dangling: "12.5"
                                // becomes "12." and then "12", and deleting the only digit gives
                                // "0".
                                case "C":
                                case "c":
                                    search_text = text.substring(0, text.length() - 1);
                                    if (search_text.length() > 0 && search_text.charAt(search_text.length() - 1) == '.') {
                                        search_text = search_text.substring(0, search_text.length() - 1);
                                    }
                                    if (search_text.equals("")) {
                                        search_text = "0";
                                    }
                                    break;
                                // Digits and the dot are appended, except that a shown 0 is
                                // replaced: "0" then 5 gives "5", "0" then "." gives "0.", and
                                // "12" then 3 gives "123".
                                default:
                                    if (text.equals("0") || text.equals("0.00")) {
                                        if (search_text.equals(".")) {
                                            search_text = "0" + search_text;
                                        }
                                    } else {
                                        search_text = text + search_text;
                                    }
                                    break;
                            }

                            // Results that isNumeric rejects are dropped, leaving the field
                            // unchanged.
                            if (!isNumeric(search_text)) return;

                            if (mAdapter.selected_column == 0) {
                                holder.setText(search_text);
                            }
                            if (mAdapter.selected_column == 2) {
                                // The discount is capped at the user's MAX_DISCOUNT: with a cap of
                                // 20, keying 25 shows "-20.0%".
                                if (Double.parseDouble(search_text) > optimus.getUser_2().MAX_DISCOUNT) {
                                    search_text = Double.toString(optimus.getUser_2().MAX_DISCOUNT);
                                }
                                holder.setText("-" + search_text + "%");
                            }
                            holder.setTag(Double.parseDouble(search_text));

                            // The change reaches the order through handler message 2, posted 300
                            // ms after the last key, so typing 1, 2, 3 quickly sends one update
                            // for 123.
                            handler.removeMessages(2);
                            handler.sendEmptyMessageDelayed(2, 300);


                        } catch (Exception ex) {
                            optimus.AddError("AlreadyOrderedFragment keyboardHandler", ex.getMessage(), ex);
                        }

                    }
                });
            }
        } catch (Exception ex) {
            optimus.AddError("AlreadyOrderedFragment set_keyboard_actions", ex.getMessage(), ex);
        }
    }

    public void set_title(String title) {
        try {
            // An empty title hides the view, so no blank line is left above the list.
            if (title.length() > 0) {
                lit_title.setVisibility(View.VISIBLE);
                lit_title.setText(title);
            } else {
                lit_title.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            optimus.AddError("AlreadyOrderedFragment set_title", ex.getMessage(), ex);
        }
    }

    /**
     * Fetches one product's details, with prices for ClientID and DeliveryPlaceID, on an io thread
     * and binds them to the row holder on the main thread. A failed fetch returns a fresh Product,
     * which the binder skips unless its ProductID is above 0.
     */
    private void load_product_details(final ViewProductHolder mViewProductHolder) {


        try {
            Observable.fromCallable(new Callable<Product>() {
                @Override
                public Product call() {
                    try {
                        return DL_Products.GET(mViewProductHolder.ID, ClientID, DeliveryPlaceID);
                    } catch (Exception ex) {
                        optimus.AddError("AlreadyOrderedFragment call", ex.getMessage(), ex);
                        return new Product();
                    }
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            new Consumer<Product>() {
                                @Override
                                public void accept(Product product) {
                                    try {
                                        // The fragment can be detached while the query runs, so
                                        // the binding checks isAdded before touching any view.
                                        if (!isAdded()) return;
                                        if (product == null) return;

                                        if (product.ProductID > 0 && mViewProductHolder != null) {

                                            if (product.PriceList == null) return;

                                            if (!isAdded()) return;
                                            // Clears what a previous binding left on this row
                                            // before filling it: image, text colours, total,
                                            // quantity 0 and discount -0%.
                                            mViewProductHolder.img.setTag(null);
                                            mViewProductHolder.img.setImageBitmap(null);
                                            mViewProductHolder.lit_quantity.setTextColor(getResources().getColor(R.color.colorTextSecondary));
                                            mViewProductHolder.lit_package.setTextColor(getResources().getColor(R.color.colorTextSecondary));
                                            mViewProductHolder.lit_user_discount.setTextColor(getResources().getColor(R.color.colorTextSecondary));
                                            mViewProductHolder.lit_total.setText("");
                                            mViewProductHolder.lit_quantity.setText("0");
                                            mViewProductHolder.lit_user_discount.setText("-0%");

                                            mViewProductHolder.lit_stock.setText(getString(R.string.lit_stock) + ": " + GenerateFormat(product.UnitsInStock) + " " + product.UOMName);
                                            // The tag keeps the raw stock number for the stock
                                            // check in handler message 2.
                                            mViewProductHolder.lit_stock.setTag(product.UnitsInStock);


                                            //set last order date


                                            int days = (int) Math.ceil((System.currentTimeMillis() - product.OrderLastDate) / (24 * 60 * 60 * 1000));
                                            // A failure while parsing or applying a colour is
                                            // swallowed, which leaves the badge and the row
                                            // background unchanged.
                                            try {
                                                String sColor = DL_Products.GET_Color(product, assortment_data, days);
                                                mViewProductHolder.lit_last_order_date_count.setBackgroundColor(Color.parseColor(sColor));

                                                if (product.unlisted_by_store_check) {
                                                    mViewProductHolder.ll_click_area.setBackgroundColor(Color.parseColor(product.store_check_color));
                                                }

                                            } catch (Exception ex) {
                                            }

                                            // The first document id, if there is one, is appended
                                            // as the v parameter, so the image URL changes when
                                            // that document changes; with no documents the
                                            // parameter is empty.
                                            String file_name = product.documents.size() > 0 ? Long.toString(product.documents.get(0).DocumentID) : "";
                                            data_fetcher.load_from_response(getActivity(), mViewProductHolder.img, optimus.URL_Image + "GET?param={\"id\":0,\"item_id\":" + product.ProductID + ",\"option_id\":4,\"h\":0,\"w\":0,\"transparent\":true}&v=" + file_name);

                                            // load packages
                                            if (optimus.getOrder() != null && optimus.getOrder().client!=null) {
                                                mViewProductHolder.lit_package.setTag(product.packages);
                                                // if there are packages then display items
                                                mViewProductHolder.ll_available_packages.removeAllViews();
                                                // add master asortment ROW
                                                View itemPackages = mInflater.inflate(R.layout.layout_packages, mViewProductHolder.ll_available_packages, false);
                                                ((TextView) itemPackages.findViewById(R.id.lit_package_name)).setText(getString(R.string.lit_master_assortment));
                                                mViewProductHolder.ll_available_packages.addView(itemPackages);

                                                for (JsonNode jsonNode : product.packages) {
                                                    View itemPackages2 = mInflater.inflate(R.layout.layout_packages, mViewProductHolder.ll_available_packages, false);
                                                    ((TextView) itemPackages2.findViewById(R.id.lit_package_name)).setText((jsonNode.get("package_code").asText() == "" ? "-" : jsonNode.get("package_code").asText()));
                                                    ((TextView) itemPackages2.findViewById(R.id.lit_package_quantity)).setText("x" + jsonNode.get("package_quantity").asText());
                                                    mViewProductHolder.ll_available_packages.addView(itemPackages2);
                                                }
                                            }

                                            if (product.OrderLastDate > 0) {
                                                // Relative, abbreviated time since the last order.
                                                mViewProductHolder.lit_last_order_date.setText(DateUtils.getRelativeTimeSpanString(product.OrderLastDate, System.currentTimeMillis(), 3L, DateUtils.FORMAT_ABBREV_ALL).toString());

                                                mViewProductHolder.lit_last_order_date_count.setVisibility(View.VISIBLE);
                                                // The badge counts whole days since the last order:
                                                // 45 days shows "-1m", 400 shows "-1y", and 10 shows
                                                // "-11d" because the day branch adds one; 31 days
                                                // still falls in the day branch as "-32d".
                                                if (days > 31 && days < 365) {
                                                    mViewProductHolder.lit_last_order_date_count.setText("-" + Integer.toString((int) Math.floor(days / 30d)) + "m");
                                                } else if (days >= 365) {
                                                    mViewProductHolder.lit_last_order_date_count.setText("-" + Integer.toString((int) Math.floor(days / 365d)) + "y");
                                                } else {
                                                    mViewProductHolder.lit_last_order_date_count.setText("-" + Integer.toString(days + 1) + "d");
                                                }
                                            } else {
                                                // hide order date
                                                mViewProductHolder.lit_last_order_date_count.setVisibility(View.GONE);
                                            }

                                            // The last ordered quantity and the number of orders
                                            // are shown only when the product has been ordered at
                                            // least once.
                                            if (product.OrderCount > 0) {

                                                mViewProductHolder.lit_last_order_quantity.setText("x " + GenerateFormat(product.LastQuantity)
                                                        + " (" + GenerateFormat((double) product.OrderCount) + ")");
                                            }


                                            // price for 1
                                            JsonNode price_data = Product.get_price(product.ProductID, 1.0, product, new int[]{0});

                                            if (optimus.getUser_2().SHOW_WS_PRICE) {
                                                mViewProductHolder.lit_price_ws.setText(GenerateFormat(product.PriceList.Price_WS));
                                                if (price_data != null && price_data.get("Price_WS") != null) {
                                                    mViewProductHolder.lit_price_ws.setText(GenerateFormat(product.PriceList.Price_WS_BASE));
                                                    // display discount
                                                    if (optimus.getUser_2().SHOW_DISCOUNT) {
                                                        mViewProductHolder.lit_price_ws_with_discount.setText(GenerateFormat(product.PriceList.Price_WS_BASE - price_data.get("DiscountTotal").asDouble()) + " (" + GenerateFormat(price_data.get("DiscountPercentage").asDouble()) + "%)");
                                                    }
                                                }
                                            }
                                            if (optimus.getUser_2().SHOW_RT_PRICE) {
                                                mViewProductHolder.lit_price_rt.setText(GenerateFormat(product.PriceList.Price_RT));
                                                if (price_data != null && price_data.get("Price_WS") != null) {
                                                    mViewProductHolder.lit_price_rt.setText(GenerateFormat(product.PriceList.Price_RT_BASE));
                                                    // display discount
                                                    if (optimus.getUser_2().SHOW_DISCOUNT) {
                                                        mViewProductHolder.lit_price_rt_with_discount.setText(GenerateFormat(product.PriceList.Price_RT_BASE - price_data.get("DiscountTotal").asDouble()) + " (" + GenerateFormat(price_data.get("DiscountPercentage").asDouble()) + "%)");
                                                    }
                                                }
                                            }

                                            // A price list with a FromDate marks an action price;
                                            // otherwise a client-specific price list shows the
                                            // client price label.
                                            if (product.PriceList.FromDate > 0) {
                                                mViewProductHolder.lit_action.setVisibility(View.VISIBLE);
                                            } else if (product.PriceList.ClientID > 0) {
                                                mViewProductHolder.lit_client_price.setVisibility(View.VISIBLE);
                                            }

                                            // One row per quantity range, priced at its lower
                                            // bound. Ranges with both bounds 0, and ranges for
                                            // which get_price returns null, are skipped. The right
                                            // column shows Price_WS minus DiscountTotal.
                                            if (optimus.getUser_2().SHOW_PRICE_QUANTITY_RANGE) {
                                                mViewProductHolder.ll_discounts.removeAllViews();


                                                for (Discount discount : product.discount) {

                                                    // skip if empty
                                                    if (discount.quantity_from == 0 && discount.quantity_to == 0) continue;

                                                    // skip if no price
                                                    price_data = Product.get_price(product.ProductID, discount.quantity_from, null, new int[]{1});
                                                    if (price_data == null) continue;


                                                    // add row
                                                    View summary_discount = mInflater.inflate(R.layout.layout_packages, mViewProductHolder.ll_discounts, false);

                                                    ((TextView) summary_discount.findViewById(R.id.lit_package_name)).setText(getString(R.string.lit_discount));
                                                    ((TextView) summary_discount.findViewById(R.id.lit_package_quantity)).setText(GenerateFormat(discount.quantity_from) + " - " + GenerateFormat(discount.quantity_to));

                                                    ((TextView) summary_discount.findViewById(R.id.lit_package_name_right)).setText(getString(R.string.lit_total));
                                                    ((TextView) summary_discount.findViewById(R.id.lit_package_quantity_right)).setText(GenerateFormat(price_data.get("Price_WS").asDouble() - price_data.get("DiscountTotal").asDouble()));

                                                    // add view to layout
                                                    mViewProductHolder.ll_discounts.addView(summary_discount);
                                                }
                                            }

                                            // Quantity and discount controls appear only while an
                                            // order is in progress; the row then shows its
                                            // existing line, if there is one.
                                            if (optimus.getOrder() != null ) {

                                                // show buttons for selecting quantity and quantity
                                                mViewProductHolder.ll_click_area.setVisibility(View.VISIBLE);
                                                // product details
                                                OrderItem orderItem = optimus.getOrder().getItem(mViewProductHolder.ID);
                                                if (orderItem != null) {

                                                    // The line stores units and keeps its package in its
                                                    // data JSON, while the row shows packages: 18 units
                                                    // under a package of 6 shows 3, and the tag keeps
                                                    // 18.
                                                    Double package_quantity = 1D;
                                                    JsonNode package_data = mapperTemp.readTree(orderItem.data);
                                                    String package_text = "x";
                                                    if (package_data.has("package_code")) {
                                                        package_text += " " + package_data.get("package_code").asText();
                                                    }
                                                    if (package_data.has("package_quantity")) {
                                                        package_text += " | " + fmt(package_data.get("package_quantity").asDouble());
                                                        package_quantity = package_data.get("package_quantity").asDouble();
                                                    }

                                                    // Marks each package as selected when its id matches
                                                    // the line's package_id, so handler message 2 picks
                                                    // the same package on the next edit.
                                                    if (package_data.has("package_id") && (mViewProductHolder.lit_package.getTag() != null) && mViewProductHolder.lit_package.getTag() instanceof ArrayNode) {
                                                        ArrayNode package_items = (ArrayNode) mViewProductHolder.lit_package.getTag();
                                                        for (JsonNode item : package_items) {
                                                            ((ObjectNode) item).put("selected", (item.get("package_id").asLong() == package_data.get("package_id").asLong()));
                                                        }
                                                        // update TAG
                                                        mViewProductHolder.lit_package.setTag(package_items);
                                                    }
                                                    mViewProductHolder.lit_package.setText(package_text);
                                                    mViewProductHolder.lit_quantity.setText(fmt(orderItem.Quantity / package_quantity));
                                                    mViewProductHolder.lit_quantity.setTag(orderItem.Quantity);// store original value in quantity keep separated from package quantities

                                                    mViewProductHolder.lit_user_discount.setText("-" + fmt(orderItem.UserDiscountPercentage) + "%");
                                                    mViewProductHolder.lit_user_discount.setTag(orderItem.UserDiscountPercentage);
                                                    mViewProductHolder.lit_total.setText(Html.fromHtml(getString(R.string.lit_total) + ": " + GenerateFormat(orderItem.Total) + " | " + GenerateFormat(orderItem.GrandTotal)));

                                                } else {
                                                    // set default package
                                                    mViewProductHolder.lit_package.setText("x | 1");
                                                }

                                            } else {
                                                // set default package
                                                mViewProductHolder.lit_package.setText("x | 1");
                                                // do not show buttons for selecting quantity and discount
                                                mViewProductHolder.ll_click_area.setVisibility(View.GONE);
                                            }


                                        }

                                    } catch (Exception ex) {
                                        optimus.AddError("AlreadyOrderedFragment onNext", ex.getMessage(), ex);
                                    }

                                }
                            },
                            new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    // Errors raised inside the Rx chain are wrapped and logged the
                                    // same way as the others.
                                    Exception ex = new Exception(throwable.getMessage());
                                    optimus.AddError("AlreadyOrderedFragment Throwable", ex.getMessage(), ex);
                                }
                            });
        } catch (Exception ex) {
            optimus.AddError("AlreadyOrderedFragment load_product_details", ex.getMessage(), ex);
        }
    }


    /**
     * Builds the letter index beside the list from the cursor's name column, with one entry per
     * run of equal first characters and digits grouped as #. It then shows as many entries as fit
     * the list height.
     */
    private void set_alphabet_list(final Cursor data) {
        try {
            final LinearLayout alphabet_list = (LinearLayout) getView().findViewById(R.id.indexList);
            alphabet_list.removeAllViews();

            // The index is visible only for sort_direction 0 and 2, but its entries are still
            // built for other values.
            if(sort_direction==0||sort_direction==2){
                alphabet_list.setVisibility(View.VISIBLE);
            }else{
                alphabet_list.setVisibility(View.GONE);
            }

            String lastHeader = null;

            Pattern pattern = Pattern.compile("[0-9]");

            alphabet.clear();
            if (data != null) {
                // Moving to position -1 puts the cursor before the first row, so moveToNext visits
                // every row from the start.
                data.moveToPosition(-1);
                while (data.moveToNext()) {

                    String ch = data.getString(data.getColumnIndex("name")).substring(0, 1);

                    if (pattern.matcher(ch).matches()) {
                        ch = "#";
                    }

                    // get the first letter of the store
                    if (lastHeader == null || !lastHeader.equals(ch)) {
                        // change the header of iteration
                        lastHeader = ch;
                        // add to list
                        Object[] item = new Object[2];
                        item[0] = lastHeader.toUpperCase(optimus.getLocale());
                        item[1] = data.getPosition();
                        alphabet.add(item);
                    }

                }
            }

            // const used for alphabet
            indexListSize = alphabet.size();
            // With no rows the index stays empty, since its views were removed at the start.
            if (indexListSize < 1)
                return;

            // About 24 pixels per entry, so a 480-pixel list allows 20 entries.
            int MAX_CHAR_DISPLAY_TEXT_ON_LIST = (int) Math.floor(list.getHeight() / 24); // size of text

            int indexMaxSize = indexListSize;

            // Halves the entry count until it fits, then steps through the list: 26 entries with
            // room for 20 halve to 13, and the step 26 / 13 = 2 shows entries 1, 3, ... 25. The
            // step uses integer division. Before layout the height is 0, the count halves to 0 and
            // the step falls back to 1, so every entry shows.
            while (indexMaxSize > MAX_CHAR_DISPLAY_TEXT_ON_LIST) {
                indexMaxSize = indexMaxSize / 2;
            }

            double tmpIndexListSize = indexMaxSize > 0 ? (indexListSize / indexMaxSize) : 1d;
            for (double i = 1d; i <= indexListSize; i += tmpIndexListSize) {
                TextView tmpTag = (TextView) mInflater.inflate(R.layout.layout_alphabet_list, alphabet_list, false);
                Object[] tmpIndexItem = alphabet.get((int) i - 1);
                tmpTag.setText(tmpIndexItem[0].toString());
                tmpTag.setTag(tmpIndexItem[1]);
                tmpTag.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Jumps to the first row of that letter, loads the visible rows'
                            // details after 300 ms once the list has moved, and shows the letter
                            // in a centred toast.
                            list.setSelection((int) v.getTag());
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
                                                    optimus.AddError("AlreadyOrderedFragment", ex.getMessage(), ex);
                                                }
                                            }
                                        });
                                }
                            }, 300);

                            Toast toast = Toast.makeText(getActivity(), ((TextView) v).getText().toString().toUpperCase(), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } catch (Exception ex) {
                            optimus.AddError("AlreadyOrderedFragment set_alphabet_list onClick", ex.getMessage(), ex);
                        }
                    }
                });
                alphabet_list.addView(tmpTag);
            }
        } catch (Exception ex) {
            optimus.AddError("AlreadyOrderedFragment set_alphabet_list", ex.getMessage(), ex);
        }

    }

    /**
     * Packs type_id, both product arrays and a status code into one object and hands it to
     * Order.add_assisted_data; errors are logged here and again by the caller in onDestroy.
     */
    private void save_assisted_data()  {
        try {
            ObjectNode assisted_data = JsonNodeFactory.instance.objectNode();
            assisted_data.put("type_id", type_id);
            assisted_data.put("product_list", product_list_array);
            assisted_data.put("product_selected", product_selected_array);
            assisted_data.put("status_code", 200);
            Order.add_assisted_data(4, assisted_data);
        } catch (Exception ex) {
            optimus.AddError("AlreadyOrderedFragment save_assisted_data", ex.getMessage(), ex);
        }
    }

}
