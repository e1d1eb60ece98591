/*
 * Shows a full-screen dialog listing products from a cursor loader, filtered by a debounced search
 * box, and lets the user enter a quantity and discount for a row on an on-screen keypad. Each time
 * the list comes to rest, every visible row is filled with product details fetched off the main
 * thread: stock, prices, packages, last order and the row's current order line. Keypad edits pass
 * through a delayed handler message, which checks stock and price rules and then adds, updates or
 * removes the line in the current order shared through the optimus helper. Bus events keep the
 * selected row in step with package changes and order totals. On destroy, the product ids from the
 * first load and the ids newly added here are handed to Order.add_assisted_data.
 */
package ba.optimus.fragments.products.assisted;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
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
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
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
 * Serves as its own loader callback for loader id 0 and passes itself to the adapter, which
 * exposes the selected row state (selectedView, ProductID, selected_column) that the keypad and
 * handler read.
 */
public class StoreCheckAssortmentFragment extends BaseDialogFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {


    /**
     * Returns an instance with default field values; title must be set before the view is created,
     * because onViewCreated reads it once.
     */
    public static StoreCheckAssortmentFragment newInstance() {
        return new StoreCheckAssortmentFragment();
    }

    /**
     * Scroll tracking written by the list's scroll listener. isScrollCompleted loads row details
     * only when the stored state is idle and the visible count is above zero, so nothing loads
     * while the count is still 0.
     */
    boolean scrolling = false;
    int currentScrollState;
    int currentFirstVisibleItem;
    int currentVisibleItemCount;

    ListView list;
    SwipeRefreshLayout swipeRefreshLayout;
    SearchView mSearchView;
    /**
     * A null filter means no search text, because empty input is turned into null; the loader
     * sends an empty string for null.
     */
    String mCurFilter;

    /**
     * Client and delivery place ids come from the current order or the arguments; both are passed
     * to the product detail lookup so prices fit that client.
     */
    Long ClientID = 0l;
    Long DeliveryPlaceID = 0l;
    /**
     * Query filters passed unchanged into DL_Products.GET on every load; this class never
     * reassigns them after initialization.
     */
    Long CategoryID = 0l;
    Long BrandID = 0l;
    Boolean hasOrdered = false;
    Boolean hasAction = false;
    Boolean hasArranged = false;
    Boolean hasApproved = false;
    Boolean store_check_unlisted = true;
    Boolean currently_in_basket = false;
    Long assortment_id = 0l;
    /**
     * Starts as an empty JSON object and is handed to DL_Products.GET_Color when a row's
     * last-order colour is computed.
     */
    JsonNode assortment_data = JsonNodeFactory.instance.objectNode();
    TextView lit_title;
    /**
     * Keypad container; each touchable child gets a click listener, and isScrollCompleted hides it
     * every time it runs.
     */
    public LinearLayout ll_numbers;
    /**
     * Read from preferences; passed to the query as the sort order and used to decide whether the
     * alphabet index is shown (only for 0 or 2).
     */
    int sort_direction = 0;

    LayoutInflater mInflater;
    ProductsAdapter mAdapter;

    LoaderManager loaderManager;

    private DecimalFormat formatter = new DecimalFormat(".");
    /**
     * Each entry is {uppercased first character or "#", cursor position of the first row in that
     * run}, rebuilt on every finished load.
     */
    private List<Object[]> alphabet = new ArrayList<Object[]>();
    private int indexListSize;

    /**
     * Product ids from the first non-empty load only; saved in onDestroy as product_list.
     */
    ArrayNode product_list_array = JsonNodeFactory.instance.arrayNode();
    /**
     * Ids added by this dialog as new order lines, and removed again when their quantity drops to
     * zero; saved as product_selected.
     */
    ArrayNode product_selected_array = JsonNodeFactory.instance.arrayNode();

    /**
     * Written as type_id into the saved assisted data; callers can override the default 5 before
     * the dialog is destroyed.
     */
    public int type_id=5;
    public String title = "";

    /**
     * True until the first onLoadFinished. It lets an empty first result close the dialog and
     * makes the first result fill product_list_array; later searches do neither.
     */
    Boolean init = true;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set here, before the dialog is created, so the dialog uses the
        // full-screen theme.
        setStyle(STYLE_NORMAL, R.style.BaseDialogFragmentTheme);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_products_assisted, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {

            lit_title = getView().findViewById(R.id.lit_title);
            TextView lit_empty = getView().findViewById(R.id.lit_empty);
            ll_numbers = getView().findViewById(R.id.ll_numbers);

            // Options
            SharedPreferences prefs = getActivity().getSharedPreferences("optimusprefs", Context.MODE_PRIVATE);
            // Missing preference falls back to 0, which also shows the alphabet index.
            sort_direction = prefs.getInt("sort_direction", 0);

            // IDs
            if (optimus.getOrder() != null) {
                // The current order, if any, supplies the defaults; a missing client or delivery
                // place leaves 0.
                ClientID = optimus.getOrder().client != null ? optimus.getOrder().client.ClientID : 0l;
                DeliveryPlaceID = optimus.getOrder().delivery_place != null ? optimus.getOrder().delivery_place.DeliveryPlaceID : 0l;
            }

            // Only keys that are actually present override the order's ids, so a missing "ID" does
            // not reset ClientID to getLong's default of 0.
            if (this.getArguments() != null && this.getArguments().get("ID") != null) {
                ClientID = this.getArguments().getLong("ID");
            }
            if (this.getArguments() != null && this.getArguments().get("SecondID") != null) {
                DeliveryPlaceID = this.getArguments().getLong("SecondID");
            }

            // Search
            mSearchView = getView().findViewById(R.id.mSearchView);
            // Shown expanded so the text field is ready for typing without tapping the search
            // icon.
            mSearchView.setVisibility(View.VISIBLE);
            mSearchView.setIconified(false);
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    mSearchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Empty text counts as no filter, so clearing the box and an unset filter
                    // compare equal.
                    String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                    // Don't do anything if the filter hasn't actually changed.
                    if (mCurFilter == null && newFilter == null) {
                        return true;
                    }
                    if (mCurFilter != null && mCurFilter.equals(newFilter)) {
                        return true;
                    }
                    mCurFilter = newFilter;
                    // Drops any pending restart and schedules a new one 500 ms later, so typing
                    // "abc" quickly triggers one reload rather than three.
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 500);
                    return true;
                }
            });
            // Keeps the expanded search field from holding focus when the dialog opens.
            mSearchView.clearFocus();
            // android < 5.0 text color
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                ((EditText) mSearchView.findViewById(androidx.appcompat.R.id.search_src_text)).setTextColor(Color.BLACK);
            }

            // Swipe to refresh
            swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefreshLayout);
            swipeRefreshLayout.setColorSchemeResources(
                    R.color.orange,
                    R.color.blue,
                    R.color.white,
                    R.color.green);
            // Posted so the spinner is switched on after the layout has been attached, while the
            // first load runs.
            swipeRefreshLayout.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            swipeRefreshLayout.setRefreshing(true);
                                        }
                                    }
            );

            // Rows are bound by ProductsAdapter; each row view's tag is used as a
            // ViewProductHolder throughout this class.
            list = (ListView) getView().findViewById(R.id.list);

            // Starts with no cursor; onLoadFinished swaps in the query result.
            mAdapter = new ProductsAdapter(getActivity(), null, this);
            list.setAdapter(mAdapter);

            // Row details are loaded lazily: onScroll records which rows are visible, and a change
            // to idle triggers loading for them.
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

            // Loader id 0 is the only loader; initLoader reuses an existing loader with that id
            // instead of starting a new query.
            loaderManager = getLoaderManager();
            loaderManager.initLoader(0, null, this);

            // Used later to inflate package, discount and alphabet rows.
            mInflater = LayoutInflater.from(getActivity());

            // Pull-to-refresh reruns the query with the current filter and flags.
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    restartLoader();
                }
            });

            swipeRefreshLayout.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            swipeRefreshLayout.setRefreshing(true);
                                        }
                                    }
            );

            // Keypad buttons are wired only when the user's ORDER_MODEL is not 3.
            set_keyboard_actions();

            // Closing dismisses the dialog; the assisted data is saved later, in onDestroy.
            getView().findViewById(R.id.btnClose).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener(){
                public void onClick(View view)
                {
                    dismiss();
                }

            });

            set_title(title);

            // Listens on bus channel 0 for package selection and order updates that affect the
            // selected row.
            RxBus.subscribe(0, this, new Consumer() {
                @Override
                public void accept(Object o) throws Exception {
                    try {
                        // Events can arrive after the fragment is detached; views and resources
                        // are not touched then.
                        if(!isAdded()) return;

                        EventData event = (EventData) o;
                        if (event.message == "PRODUCT_PACKAGE_SELECTED") {
                            JsonNode data = event.node;

                            // The event node carries the chosen package's id, quantity per package
                            // and code.
                            Long package_id = data.get("package_id").asLong();
                            Double package_quantity = data.get("package_quantity").asDouble();
                            String package_code = data.get("package_code").asText();

                            // Only the row the adapter currently marks as selected is updated.
                            View view = mAdapter.selectedView;
                            if (view != null) {

                                // View
                                TextView lit_package = view.findViewById(R.id.lit_package);
                                // Label format is "x CODE | quantity", the same as the label built
                                // in load_product_details.
                                lit_package.setText("x " + package_code + " | " + Common.GenerateFormat(package_quantity));

                                // Data
                                if (optimus.getOrder() != null) {
                                    // The order line is found by the row holder's product ID;
                                    // without an order or a matching line, only the label changes.
                                    OrderItem item = optimus.getOrder().getItem(((ViewProductHolder) mAdapter.selectedView.getTag()).ID);
                                    if (item != null) {

                                        // Data
                                        ObjectNode node = (ObjectNode) optimus.mapperTemp.readTree(item.data);
                                        // A line with no stored package quantity counts as single
                                        // units (1).
                                        Double old_pq = node.path("package_quantity").asDouble(1);

                                        node.put("package_id", package_id);
                                        node.put("package_quantity", package_quantity);
                                        node.put("package_code", package_code);

                                        // The edited JSON is written back as text, because
                                        // item.data is kept as a string.
                                        item.data = node.toString();

                                        // RE-CALCULATE
                                        item.Quantity = item.Quantity / old_pq * package_quantity;

                                        optimus.getOrder().CalculateTotal(true, true);
                                    }
                                }
                            }
                        }
                        // After any order change, the selected row's total is refreshed, or the
                        // row is reset when its line no longer exists.
                        if (event.message == "ORDER_UPDATED") {
                            if (!isAdded()) {
                                return;
                            }
                            // Needs a selected row with a holder tag; otherwise there is nothing
                            // to refresh.
                            if (mAdapter == null || mAdapter.selectedView == null || mAdapter.selectedView.getTag() == null) {
                                return;
                            }
                            OrderItem item = optimus.getOrder().getItem(((ViewProductHolder) mAdapter.selectedView.getTag()).ID);
                            if (item != null) {
                                ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_total.setText(Html.fromHtml(getString(R.string.ukupno) + ": " + Common.GenerateFormat(item.Total) + " | " + Common.GenerateFormat(item.GrandTotal)));
                            } else {
                                ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_quantity.setText("0");
                                ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_user_discount.setText("-0%");
                                ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_total.setText("");
                            }
                        }
                    } catch (Exception e) {
                        // Errors inside the bus callback are logged so the subscription keeps
                        // receiving events.
                        optimus.AddError("StoreCheckAssortmentFragment onReceive", e.getMessage(), e);
                    }
                }
            });
        }
        catch (Exception e) {
            // Any failure during setup is logged, and the setup steps after it are skipped.
            optimus.AddError("StoreCheckAssortmentFragment", e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Fills in details for rows already visible when the fragment returns to the
            // foreground.
            isScrollCompleted();

            // The root view takes focus so key events reach it; the listener returns false, so
            // every key still goes to default handling.
            getView().setFocusable(true);
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return false;
                }
            });
        } catch (Exception e) {
            optimus.AddError("StoreCheckAssortmentFragment", e.getMessage(), e);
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
            // The ids gathered while the dialog was open are stored when the fragment is
            // destroyed, including after dismiss.
            save_assisted_data();
        }catch (Exception e){
            optimus.AddError("StoreCheckAssortmentFragment save_assisted_data", e.getMessage(), e);
        }
    }

    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The content URI is null because loadInBackground is overridden and queries DL_Products
        // directly on the loader's background thread.
        return new CursorLoader(getActivity(), null, null, null, null, null) {
            @Override
            public Cursor loadInBackground() {
                try {
                    // Fields are read when the query runs, so a restart picks up the latest filter
                    // and flags.
                    String query = mCurFilter == null ? "" : mCurFilter;
                    return DL_Products.GET(
                            query,
                            hasArranged,
                            hasAction,
                            CategoryID,
                            BrandID,
                            0l,
                            hasOrdered,
                            hasApproved,
                            sort_direction,
                            assortment_id,
                            store_check_unlisted,
                            currently_in_basket,
                            true
                    );
                }catch(Exception e) {
                    optimus.AddError("StoreCheckAssortmentFragment", e.getMessage(), e);
                }
                // A failed query hands null to onLoadFinished, which clears the adapter and hides
                // the empty panel.
                return null;
            }
        };
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, final Cursor data) {
        try {
            // The new cursor replaces the adapter's data before the alphabet index walks the same
            // cursor.
            mAdapter.swapCursor(data);

            // The alphabet index is rebuilt from the new cursor on every load.
            set_alphabet_list(data);

            swipeRefreshLayout.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            swipeRefreshLayout.setRefreshing(false);
                                        }
                                    }
            );

            // Waits 300 ms so the list has laid out the new rows before their details are loaded.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                isScrollCompleted();
                            } catch (Exception e) {
                                optimus.AddError("StoreCheckAssortmentFragment", e.getMessage(), e);
                            }
                        }
                    });
                }
            }, 300);

            // Only a non-null cursor with zero rows counts as empty; a null cursor falls into the
            // non-empty branch.
            if (data != null && data.getCount() == 0) {
                getView().findViewById(R.id.ll_empty).setVisibility(View.VISIBLE);

                // On the first load, an empty result closes the dialog at once.
                if(init) dismiss();
            } else {
                getView().findViewById(R.id.ll_empty).setVisibility(View.GONE);

                // The first non-empty result is queried again with the same arguments, and every
                // product_id is recorded for the saved product_list.
                if(init) {
                    String query = mCurFilter == null ? "" : mCurFilter;
                    Cursor c = DL_Products.GET(
                            query,
                            hasArranged,
                            hasAction,
                            CategoryID,
                            BrandID,
                            0l,
                            hasOrdered,
                            hasApproved,
                            sort_direction,
                            assortment_id,
                            store_check_unlisted,
                            currently_in_basket,
                            true
                    );
                    try {
                        // Each row adds one id; the cursor is closed in finally even if reading a
                        // column fails.
                        while (c.moveToNext())
                            product_list_array.add(c.getLong(c.getColumnIndex("product_id")));
                    } finally {
                        c.close();
                    }
                }
            }
            // Cleared after the first result of any kind, so later loads neither dismiss nor
            // append ids.
            init = false;
        }catch(Exception e) {
            optimus.AddError("StoreCheckAssortmentFragment", e.getMessage(), e);
        }
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
        // Releases the adapter's cursor when the loader is reset.
        mAdapter.swapCursor(null);
    }

    public void isScrollCompleted() {
        try {
            // The keypad is hidden whenever the list settles or reloads.
            ll_numbers.setVisibility(View.GONE);

            // Details load only when rows are visible, the list is idle and the fragment is
            // attached, so fast flinging does not start lookups for rows that scroll past.
            if (currentVisibleItemCount > 0 && currentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && isAdded()) {
                // Child views are the rows currently laid out, so one detail lookup starts for
                // each visible row.
                int count = list.getChildCount();
                for (int i = 0; i < count; i++) {
                    View v = list.getChildAt( i );
                    load_product_details((ViewProductHolder) v.getTag());
                }
            }
        }catch(Exception e) {
            optimus.AddError("StoreCheckAssortmentFragment isScrollCompleted", e.getMessage(), e);
        }
    }

    public void restartLoader(){
        // Shows the spinner and reruns loader 0; onLoadFinished hides the spinner again.
        swipeRefreshLayout.setRefreshing(true);
        loaderManager.restartLoader(0, null, this);
    }

    // 1: restart the search loader, 2: apply the edited quantity/discount to the order
    private Handler handler = new Handler() {
        // Runs on the thread that created the handler. Message 2 reads the selected row's keypad
        // values, applies the user's stock and price rules, and then writes the result into the
        // current order.
        @Override
        public void handleMessage(Message msg) {
            try{
                // Message 1 is sent after the search text has been quiet for 500 ms.
                if (msg.what == 1) {
                    restartLoader();
                }
                // Message 2 is sent 300 ms after the last keypad press, so several presses cause
                // one order update.
                if (msg.what == 2) {
                    View view = mAdapter.selectedView;
                    if (view != null && view.getTag() != null) {
                        // Quantity
                        Double qty = Double.parseDouble(((ViewProductHolder) mAdapter.selectedView.getTag()).lit_quantity.getText().toString().replaceAll("[^0-9.]", ""));

                        // Stock
                        Double Stock = ((Double) ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_stock.getTag());

                        // Discount
                        Double discount = Double.parseDouble(((ViewProductHolder) mAdapter.selectedView.getTag()).lit_user_discount.getText().toString().replaceAll("[^0-9.]", ""));

                        // Package
                        Long package_id = 0l;
                        Double package_quantity = 1d;
                        String package_code = "";
                        // The package tag is the product's package array; the first entry marked
                        // selected wins, otherwise the line is in single units (id 0, quantity 1,
                        // empty code).
                        if(((ViewProductHolder) mAdapter.selectedView.getTag()).lit_package.getTag() != null && ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_package.getTag() instanceof ArrayNode) {
                            for (JsonNode a : (ArrayNode) ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_package.getTag()) {
                                if(a.get("selected").asBoolean()) {
                                    package_id = a.get("package_id").asLong();
                                    package_quantity = a.get("package_quantity").asDouble();
                                    package_code = a.get("package_code").asText();
                                    break;
                                }
                            }
                        }

                        // Check for stock quantity overage
                        if (optimus.getUser_2().OUT_OF_STOCK_ARTICLES_IN_ORDER == 1 && qty > 0) {
                            if (qty * package_quantity > Stock) {
                                Notifications.showNotification(getActivity(), "", getString(R.string.MSG_stanje_manje_od_kolicine), 2);
                            }
                        }
                        if (optimus.getUser_2().OUT_OF_STOCK_ARTICLES_IN_ORDER == 2 && qty > 0) {
                            if (qty * package_quantity > Stock) {
                                Notifications.showNotification(getActivity(), "", getString(R.string.MSG_stanje_manje_od_kolicine_nemoguce_naruciti), 2);
                                ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_quantity.setText("0");
                                return;
                            }
                        }

                        // Price
                        JsonNode price = ((ViewProductHolder) mAdapter.selectedView.getTag()).data;
                        // A zero wholesale price only warns in mode 1; in mode 2 it resets the
                        // quantity and stops without changing the order.
                        if (optimus.getUser_2().ARTICLES_WITHOUT_PRICE_IN_ORDER == 1 && qty > 0) {
                            double Price_WS = price != null ? price.get("Price_WS").asDouble() : 0.0d;
                            if (Price_WS == 0d) Notifications.showNotification(getActivity(), "", getActivity().getString(R.string.MSG_artikl_bez_cijene), 2);
                        }
                        if (optimus.getUser_2().ARTICLES_WITHOUT_PRICE_IN_ORDER == 2 && qty > 0) {
                            double Price_WS = price != null ? price.get("Price_WS").asDouble() : 0.0d;
                            if (Price_WS == 0d) {
                                Notifications.showNotification(getActivity(), "", getActivity().getString(R.string.MSG_artikl_bez_cijene_nije_moguce_naruciti), 2);
                                ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_quantity.setText("0");
                                return;
                            }
                        }

                        // Show the product message for matching clients
                        if (optimus.getUser_2().SHOW_PRODUCT_MESSAGE && mAdapter.selectedView.getTag() != null) {
                            Long ProductID = ((ViewProductHolder) mAdapter.selectedView.getTag()).ID;
                            if (ProductID > 0 && optimus.getOrder() != null) {
                                Product product = DL_Products.GET(ProductID.longValue());
                                if (product.note.get("message") != null && !TextUtils.isEmpty(product.note.get("message").asText())) {
                                    if (product.note.get("client_categories") != null) {
                                        // The note's JSON arrays are read into Long lists so
                                        // contains can test the client's ids.
                                        List<Long> client_categories = optimus.mapperTemp.readValue(product.note.get("client_categories").toString(), TypeFactory.defaultInstance().constructCollectionType(List.class, Long.class));
                                        List<Long> client_group = optimus.mapperTemp.readValue(product.note.get("client_group").toString(), TypeFactory.defaultInstance().constructCollectionType(List.class, Long.class));
                                        if ((product.note.get("attribute_value_id").asLong() == 0 || (optimus.getOrder().client != null && DL_Clients.Check_ClientAttributeValue(optimus.getOrder().client.ClientID, product.note.get("attribute_id").asLong(), product.note.get("attribute_value_id").asLong()) > 0))
                                                && (product.note.get("client_categories").size() == 0 || (optimus.getOrder().client != null && client_categories.contains(optimus.getOrder().client.CategoryID)))
                                                && (product.note.get("client_group").size() == 0 || (optimus.getOrder().client != null && client_group.contains(optimus.getOrder().client.GroupID)))) {
                                            Notifications.showNotification(getActivity(), "", product.note.get("message").asText(), 2);
                                        }
                                    }
                                }
                            }
                        }

                        // Order
                        if(optimus.getOrder() == null) {
                            optimus.setOrder(Order.create_new_order());
                        }

                        // Data
                        ObjectNode data = JsonNodeFactory.instance.objectNode();

                        // An existing line keeps its own price, note and custom flag; only
                        // quantity, discount and package come from the row.
                        OrderItem item = optimus.getOrder().getItem(mAdapter.ProductID);
                        if (item != null) {
                            data.put("ProductID", item.ProductID);
                            // Quantity is stored in base units: 2 packages of 12 become 24.
                            data.put("Quantity", qty * package_quantity);
                            data.put("UserDiscountPercentage", discount);

                            data.put("Price_WS", item.Price_WS);
                            data.put("Note", item.Note);
                            data.put("custom", item.custom);

                            data.put("package_id", package_id);
                            data.put("package_quantity", package_quantity);
                            data.put("package_code", package_code);
                        } else {
                            // A new line takes its price and custom flag from the row's data node,
                            // or 0 and false when there is none.
                            data.put("ProductID", mAdapter.ProductID);
                            data.put("Quantity", qty * package_quantity);
                            data.put("UserDiscountPercentage", discount);

                            data.put("Price_WS", (price != null) ? price.get("Price_WS").asDouble() : 0.0d);

                            data.put("Note", "");
                            data.put("custom", (price != null) ? price.get("custom").asBoolean() : false);

                            data.put("package_id", package_id);
                            data.put("package_quantity", package_quantity);
                            data.put("package_code", package_code);

                            // Track product as selected
                            product_selected_array.add(mAdapter.ProductID);
                        }

                        // Save data
                        ((ViewProductHolder) mAdapter.selectedView.getTag()).data = data;

                        // Add current quantity line to cart
                        if (qty > 0) {
                            // A positive quantity adds or updates the order line; zero removes the
                            // line.
                            optimus.getOrder().addItem(data);
                        } else {
                            optimus.getOrder().removeItem(mAdapter.ProductID);

                            // Remove
                            for(int i=0;i<product_selected_array.size();i++) {
                                if (data.get("ProductID").asLong() == product_selected_array.get(i).asLong()) {
                                    product_selected_array.remove(i);
                                    break;
                                }
                            }
                        }
                    }
                }
            }catch(Exception e) {
                optimus.AddError("StoreCheckAssortmentFragment handler", e.getMessage(),e);
            }
        }
    };

    /**
     * KEYBOARD FUNCTIONS
     */

    private void set_keyboard_actions() {
        try {
            if(optimus.getUser_2().ORDER_MODEL != 3) {
                // Every touchable in the keypad gets the same listener; a view's button text
                // decides the action.
                for (View v : ll_numbers.getTouchables()) {
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // Needs a selected product and row; presses before a row is chosen
                                // do nothing.
                                if (mAdapter == null || mAdapter.ProductID == 0) {
                                    return;
                                }

                                if (mAdapter.selectedView == null) {
                                    return;
                                }

                                String d = "";
                                if (view instanceof Button) {
                                    d = ((Button) view).getText().toString();
                                }
                                TextView label = null;
                                // Column 0 edits the quantity label and column 2 the discount
                                // label; any other column ignores the press.
                                if (mAdapter.selected_column == 0) label = ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_quantity;
                                if (mAdapter.selected_column == 2) label = ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_user_discount;

                                if (label == null) {
                                    return;
                                }

                                // Works on the label's digits and dots only, so "-15%" is edited
                                // as "15".
                                String value = label.getText().toString().replaceAll("[^0-9.]", "");
                                switch (d) {
                                    // "+" adds one: "2" becomes "3.0"; a value that is not numeric
                                    // becomes "0".
                                    case "+":
                                        if (Common.isNumeric(value)) {
                                            value = Double.toString(Double.parseDouble(value) + 1.0d);
                                        } else {
                                            value = "0";
                                        }
                                        break;
                                    // "-" subtracts one only from values of at least 1, so "0.5"
                                    // becomes "0" instead of going negative.
                                    case "-":
                                        if (Common.isNumeric(value) && Double.parseDouble(value) >= 1.0d) {
                                            value = Double.toString(Double.parseDouble(value) - 1.0d);
                                        } else {
                                            value = "0";
                                        }
                                        break;
                                    // Backspace drops the last character and then a trailing dot:
                                    // "12.5" becomes "12." and then "12". Removing the last digit
                                    // gives "0".
                                    case "c":
                                    case "C":
                                        value = value.substring(0, value.length() - 1);
                                        if (value.length() > 0) {
                                            if (value.charAt(value.length() - 1) == '.') {
                                                value = value.substring(0, value.length() - 1);
                                            }
                                        }
                                        if (value.equals("")) {
                                            value = "0";
                                        }
                                        break;

                                    // A digit replaces a zero value and is otherwise appended: "0"
                                    // then "5" gives "5", "5" then "0" gives "50". A dot on zero
                                    // becomes "0.".
                                    default:
                                        if (value.equals("0") || value.equals("0.00")) {
                                            if (d.equals(".")) {
                                                d = "0" + d;
                                            }
                                            value = d;
                                        } else {
                                            value = value + d;
                                        }
                                        break;
                                }

                                // Values that do not parse are neither shown nor sent to the
                                // order.
                                if (!Common.isNumeric(value)) {
                                    return;
                                }

                                // Quantity
                                if (mAdapter.selected_column == 0) {
                                    label.setText(value);
                                }

                                // Discount
                                if (mAdapter.selected_column == 2) {
                                    // A discount is capped at the user's MAX_DISCOUNT: typing 30
                                    // with a maximum of 20 shows "-20.0%".
                                    if (Double.parseDouble(value) > optimus.getUser_2().MAX_DISCOUNT) {
                                        value = Double.toString(optimus.getUser_2().MAX_DISCOUNT);
                                    }
                                    label.setText("-" + value + "%");
                                }

                                // The parsed number is kept as the label's tag next to the
                                // displayed text.
                                label.setTag(Double.parseDouble(value));

                                // Restarts the 300 ms delay, so only the last press in a burst
                                // reaches the order.
                                handler.removeMessages(2);
                                handler.sendEmptyMessageDelayed(2, 300);
                            } catch (Exception e) {
                                optimus.AddError("StoreCheckAssortmentFragment keyboardHandler", e.getMessage(), e);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            optimus.AddError("StoreCheckAssortmentFragment set_keyboard_actions", e.getMessage(), e);
        }
    }

    /**
     * TITLE
     */

    public void set_title(String text) {
        try {
            // An empty title hides the title view rather than showing a blank line.
            if (text.length() > 0) {
                lit_title.setVisibility(View.VISIBLE);
                lit_title.setText(text);
            } else {
                lit_title.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            optimus.AddError("StoreCheckAssortmentFragment set_title", e.getMessage(), e);
        }
    }

    /**
     * LOAD PRODUCT DETAILS
     */

    private void load_product_details(ViewProductHolder mViewProductHolder) {
        try{
            // Clears the row's background to white before the new details arrive.
            if(mViewProductHolder != null && isAdded()){
                mViewProductHolder.ll_click_area.setBackgroundColor(optimus.getInstance().getResources().getColor(R.color.white));
            }

            // The product with the client's prices is read on an IO thread; the result is handled
            // on the main thread.
            Observable.fromCallable(new Callable<Product>() {
                @Override
                public Product call() {
                    try {
                        return DL_Products.GET(
                                mViewProductHolder.ID,
                                new Long[]{ClientID, DeliveryPlaceID}
                        );
                    } catch (Exception e) {
                        optimus.AddError("StoreCheckAssortmentFragment call", e.getMessage(), e);
                    }
                    // On failure an empty Product is returned; the guard below leaves the row
                    // unchanged unless the product has an id above 0 and a price list.
                    return new Product();
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Product>() {

                        @Override
                        public void accept(Product product) {
                            try {
                                if (!isAdded()) {
                                    return;
                                }

                                // The row is filled only when the product has an id and price list
                                // and the fragment is still attached, since the result can arrive
                                // after detach.
                                if (product != null && product.ProductID > 0 && mViewProductHolder != null && product.PriceList != null && isAdded()) {
                                    mViewProductHolder.img.setTag(null);
                                    mViewProductHolder.img.setImageBitmap(null);

                                    // Quantity, package, discount and total are first reset to
                                    // their empty-line values; the order line section further down
                                    // fills them in again if the product is in the order.
                                    mViewProductHolder.lit_quantity.setTextColor(getResources().getColor(R.color.blue_dark));
                                    mViewProductHolder.lit_package.setTextColor(getResources().getColor(R.color.blue_dark));
                                    mViewProductHolder.lit_user_discount.setTextColor(getResources().getColor(R.color.blue_dark));
                                    mViewProductHolder.lit_total.setText("");
                                    mViewProductHolder.lit_quantity.setText("0");
                                    mViewProductHolder.lit_user_discount.setText("-0%");

                                    mViewProductHolder.lit_stock.setText(getString(R.string.stanje) + ": " + Common.GenerateFormat(product.UnitsInStock) + " " + product.UOMName);
                                    // Stock is kept as the tag that the keypad handler compares
                                    // quantities against.
                                    mViewProductHolder.lit_stock.setTag(product.UnitsInStock);

                                    // Whole days since the last order: a product last ordered 3
                                    // days ago gives 259,200,000 ms / 86,400,000 = 3.
                                    int orderLastDateCount = (int) Math.ceil((System.currentTimeMillis() - product.OrderLastDate) / (1000 * 60 * 60 * 24));
                                    try {
                                        // The badge colour comes from GET_Color; a value that
                                        // Color.parseColor rejects is ignored and the badge keeps
                                        // its current colour.
                                        String date_color = DL_Products.GET_Color(product, assortment_data, orderLastDateCount);
                                        mViewProductHolder.lit_last_order_date_count.setBackgroundColor(Color.parseColor(date_color));
                                    } catch (Exception e) {
                                    }

                                    // Image
                                    String DocumentID = "";
                                    // The first document's id is added to the image URL, so a new
                                    // document produces a new URL.
                                    if (product.documents.size() > 0) {
                                        DocumentID = Long.toString(product.documents.get(0).DocumentID);
                                    }
                                    data_fetcher.load_from_response(getActivity(), mViewProductHolder.img, optimus.URL_Image + "GET?param={\"id\":0,\"item_id\":" + product.ProductID + ",\"option_id\":4,\"h\":0,\"w\":0,\"transparent\":true}&v=" + DocumentID);

                                    // Packages
                                    if (optimus.getOrder() != null && optimus.getOrder().client != null) {
                                        mViewProductHolder.lit_package.setTag(product.packages);
                                        mViewProductHolder.ll_available_packages.removeAllViews();

                                        View view = mInflater.inflate(R.layout.item_section_property, mViewProductHolder.ll_available_packages, false);
                                        ((TextView) view.findViewById(R.id.lit_property_key)).setText(getString(R.string.pakovanje));

                                        mViewProductHolder.ll_available_packages.addView(view);

                                        // One row per package, below a header row, showing its
                                        // code and multiplier.
                                        for (JsonNode a : product.packages) {
                                            view = mInflater.inflate(R.layout.item_section_property, mViewProductHolder.ll_available_packages, false);
                                            ((TextView) view.findViewById(R.id.lit_property_key)).setText(a.get("package_code").asText() == "" ? "-" : a.get("package_code").asText());
                                            ((TextView) view.findViewById(R.id.lit_property_value)).setText("x" + a.get("package_quantity").asText());
                                            mViewProductHolder.ll_available_packages.addView(view);
                                        }
                                    }

                                    // Last order date
                                    if (product.OrderLastDate > 0) {
                                        mViewProductHolder.lit_last_order_date.setText(DateUtils.getRelativeTimeSpanString(product.OrderLastDate, System.currentTimeMillis(), 3L, DateUtils.FORMAT_ABBREV_ALL).toString());
                                        mViewProductHolder.lit_last_order_date_count.setVisibility(View.VISIBLE);
                                        // Badge units: 45 days shows "-1m" (45 / 30, floored), 400
                                        // days shows "-1y", 0 days shows "-1d" and 31 days "-32d",
                                        // since the day count is shown plus one.
                                        if (orderLastDateCount > 31 && orderLastDateCount < 365) {
                                            mViewProductHolder.lit_last_order_date_count.setText("-" + Integer.toString((int) Math.floor(orderLastDateCount / 30d)) + "m");
                                        } else if (orderLastDateCount >= 365) {
                                            mViewProductHolder.lit_last_order_date_count.setText("-" + Integer.toString((int) Math.floor(orderLastDateCount / 365d)) + "y");
                                        } else {
                                            mViewProductHolder.lit_last_order_date_count.setText("-" + Integer.toString(orderLastDateCount + 1) + "d");
                                        }
                                    } else {
                                        mViewProductHolder.lit_last_order_date_count.setVisibility(View.GONE);
                                    }

                                    // Order count and last quantity
                                    if (product.OrderCount > 0) {
                                        mViewProductHolder.lit_last_order_quantity.setText("x " + Common.GenerateFormat(product.LastQuantity) + " (" + Common.GenerateFormat(Double.valueOf(product.OrderCount)) + ")");
                                    }

                                    // Price
                                    int[] compute_type = new int[]{0};

                                    // Price for one unit, used to show the base price and the
                                    // discount.
                                    ObjectNode price_node = Product.get_price(product.ProductID, 1d, product, compute_type);

                                    // WS price
                                    if (optimus.getUser_2().SHOW_WS_PRICE) {
                                        mViewProductHolder.lit_price_ws.setText(Common.GenerateFormat(product.PriceList.Price_WS));
                                        // When the price computation succeeds, the base wholesale
                                        // price replaces the list price. With SHOW_DISCOUNT the
                                        // net price is added: a base of 10 with DiscountTotal 1.5
                                        // and 15% shows 8.5 with 15% in brackets.
                                        if (price_node != null && price_node.get("Price_WS") != null) {
                                            mViewProductHolder.lit_price_ws.setText(Common.GenerateFormat(product.PriceList.Price_WS_BASE));

                                            if (optimus.getUser_2().SHOW_DISCOUNT) {
                                                mViewProductHolder.lit_price_ws_with_discount.setText(Common.GenerateFormat(product.PriceList.Price_WS_BASE - price_node.get("DiscountTotal").asDouble()) + " (" + Common.GenerateFormat(price_node.get("DiscountPercentage").asDouble()) + "%)");
                                            }
                                        }
                                    }

                                    // RT price
                                    if (optimus.getUser_2().SHOW_RT_PRICE) {
                                        // The retail price follows the same steps, subtracting the
                                        // same DiscountTotal from the retail base price.
                                        mViewProductHolder.lit_price_rt.setText(Common.GenerateFormat(product.PriceList.Price_RT));
                                        if (price_node != null && price_node.get("Price_WS") != null) {
                                            mViewProductHolder.lit_price_rt.setText(Common.GenerateFormat(product.PriceList.Price_RT_BASE));

                                            if (optimus.getUser_2().SHOW_DISCOUNT) {
                                                mViewProductHolder.lit_price_rt_with_discount.setText(Common.GenerateFormat(product.PriceList.Price_RT_BASE - price_node.get("DiscountTotal").asDouble()) + " (" + Common.GenerateFormat(price_node.get("DiscountPercentage").asDouble()) + "%)");
                                            }
                                        }
                                    }

                                    // Pricelist info
                                    if (product.PriceList.FromDate > 0) {
                                        mViewProductHolder.lit_action.setVisibility(View.VISIBLE);
                                    } else {
                                        if (product.PriceList.ClientID > 0) {
                                            mViewProductHolder.lit_client_price.setVisibility(View.VISIBLE);
                                        }
                                    }

                                    // Price for quantity range
                                    if (optimus.getUser_2().SHOW_PRICE_QUANTITY_RANGE) {
                                        mViewProductHolder.ll_discounts.removeAllViews();

                                        for (Discount discount : product.discount) {
                                            // Discounts with both bounds 0 are skipped. Each range
                                            // shows its bounds and the net wholesale price
                                            // computed at the range's starting quantity.
                                            if (discount.quantity_from != 0 || discount.quantity_to != 0) {
                                                JsonNode price_quantity_node = Product.get_price(product.ProductID, discount.quantity_from, null, new int[]{1});
                                                if (price_quantity_node != null) {
                                                    View view = mInflater.inflate(R.layout.item_section_property, mViewProductHolder.ll_discounts, false);
                                                    ((TextView) view.findViewById(R.id.lit_property_key)).setText(getString(R.string.rabat));
                                                    ((TextView) view.findViewById(R.id.lit_property_value)).setText(Common.GenerateFormat(discount.quantity_from) + " - " + Common.GenerateFormat(discount.quantity_to));

                                                    ((TextView) view.findViewById(R.id.lit_property_key_2)).setText(getString(R.string.ukupno));
                                                    ((TextView) view.findViewById(R.id.lit_property_value_2)).setText(Common.GenerateFormat(price_quantity_node.get("Price_WS").asDouble() - price_quantity_node.get("DiscountTotal").asDouble()));

                                                    mViewProductHolder.ll_discounts.addView(view);
                                                }
                                            }
                                        }
                                    }

                                    // Without an order the row's input area is hidden, so
                                    // quantities can only be entered while an order exists.
                                    if (optimus.getOrder() != null) {
                                        mViewProductHolder.ll_click_area.setVisibility(View.VISIBLE);

                                        OrderItem item = optimus.getOrder().getItem(mViewProductHolder.ID);
                                        // An existing line's stored JSON gives the package label,
                                        // and the displayed quantity is converted back to
                                        // packages.
                                        if (item != null) {
                                            Double package_quantity = 1d;
                                            JsonNode data = optimus.mapperTemp.readTree(item.data);
                                            String package_label = data.has("package_code") ? ("x " + data.get("package_code").asText()) : "x";
                                            if (data.has("package_quantity")) {
                                                package_label += " | " + Common.fmt(data.get("package_quantity").asDouble());
                                                package_quantity = data.get("package_quantity").asDouble();
                                            }
                                            // The line's package is marked selected in the tag
                                            // array, so the handler picks the same package on the
                                            // next edit.
                                            if (data.has("package_id") && mViewProductHolder.lit_package.getTag() != null && mViewProductHolder.lit_package.getTag() instanceof ArrayNode) {
                                                ArrayNode packages = (ArrayNode) mViewProductHolder.lit_package.getTag();
                                                for (JsonNode a : packages) {
                                                    ((ObjectNode) a).put("selected", a.get("package_id").asLong() == data.get("package_id").asLong());
                                                }
                                                // Save back
                                                mViewProductHolder.lit_package.setTag(packages);
                                            }

                                            mViewProductHolder.lit_package.setText(package_label);
                                            // Base units are shown as packages: 24 units with a
                                            // package quantity of 12 shows 2, while the tag keeps
                                            // 24.
                                            mViewProductHolder.lit_quantity.setText(Common.fmt(item.Quantity / package_quantity));
                                            mViewProductHolder.lit_quantity.setTag(item.Quantity);
                                            mViewProductHolder.lit_user_discount.setText("-" + Common.fmt(item.UserDiscountPercentage) + "%");
                                            mViewProductHolder.lit_user_discount.setTag(item.UserDiscountPercentage);
                                            mViewProductHolder.lit_total.setText(Html.fromHtml(getString(R.string.ukupno) + ": " + Common.GenerateFormat(item.Total) + " | " + Common.GenerateFormat(item.GrandTotal)));
                                        } else {
                                            // Products not in the order show single units.
                                            mViewProductHolder.lit_package.setText("x | 1");
                                        }
                                    } else {
                                        mViewProductHolder.lit_package.setText("x | 1");

                                        mViewProductHolder.ll_click_area.setVisibility(View.GONE);
                                    }
                                }
                            } catch (Exception e) {
                                optimus.AddError("StoreCheckAssortmentFragment onNext", e.getMessage(), e);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            {
                                // Errors from the lookup stream are logged with the throwable's
                                // message.
                                Exception e = new Exception(throwable.getMessage());
                                optimus.AddError("StoreCheckAssortmentFragment Throwable", e.getMessage(), e);
                            }
                        }
                    });
        }catch (Exception e) {
            optimus.AddError("StoreCheckAssortmentFragment load_product_details", e.getMessage(), e);
        }
    }

    /**
     * ALPHABET LIST
     */

    private void set_alphabet_list(Cursor cursor) {
        try {
            LinearLayout ll_alphabet = (LinearLayout) getView().findViewById(R.id.ll_alphabet);
            ll_alphabet.removeAllViews();
            // The index is built in any case but shown only for sort directions 0 and 2.
            if (sort_direction == 0 || sort_direction == 2) {
                ll_alphabet.setVisibility(View.VISIBLE);
            } else {
                ll_alphabet.setVisibility(View.GONE);
            }

            Pattern p = Pattern.compile("[0-9]");

            alphabet.clear();
            if (cursor != null) {
                String prev = null;
                // Rewinds to before the first row, because the cursor may already have been moved.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    // Names starting with a digit are grouped under "#".
                    String ar = name.substring(0, 1);
                    if (p.matcher(ar).matches()) {
                        ar = "#";
                    }
                    // A new entry starts whenever the first character differs from the previous
                    // row's. Runs are consecutive and compared before uppercasing, so "Apple"
                    // followed by "apricot" gives two "A" entries.
                    if (prev == null || !prev.equals(ar)) {
                        Object[] item1 = new Object[]{ar.toUpperCase(optimus.getLocale()), cursor.getPosition()};
                        alphabet.add(item1);
                    }
                    prev = ar;
                }
            }

            // With no rows the index stays empty.
            this.indexListSize = alphabet.size();
            if (this.indexListSize < 1) {
                return;
            }

            // Halve the index count until it fits the list height
            int maxIndexListSize = (int) Math.floor(list.getHeight() / 24);
            int tmpIndexListSize = this.indexListSize;
            while (tmpIndexListSize > maxIndexListSize) {
                tmpIndexListSize = tmpIndexListSize / 2;
            }

            double delta;
            if (tmpIndexListSize > 0) {
                // The step is an integer quotient: 26 / 13 = 2 shows 13 labels, and 26 / 6 = 4
                // shows 7 labels (entries 1, 5, ... 25). A list under 24 px gives 0 and a step of
                // 1, which shows every label.
                delta = this.indexListSize / tmpIndexListSize;
            } else {
                delta = 1;
            }

            double i = 1;
            while (i <= this.indexListSize) {
                TextView pos = (TextView) mInflater.inflate(R.layout.item_property_alphabet, ll_alphabet, false);
                Object[] item1 = alphabet.get((int) i - 1);
                pos.setText(item1[0].toString());
                pos.setTag(item1[1]);
                pos.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Jumps to the first row of that run; 300 ms later the details of the
                            // rows now visible are loaded.
                            list.setSelection((int) v.getTag());

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            try {
                                                isScrollCompleted();
                                            } catch (Exception e) {
                                                optimus.AddError("StoreCheckAssortmentFragment", e.getMessage(),e);
                                            }
                                        }
                                    });
                                }
                            }, 300);

                            Context context = getActivity();
                            // Shows the tapped letter briefly in the centre as feedback for the
                            // jump.
                            CharSequence text = ((TextView) v).getText().toString().toUpperCase();
                            int duration = Toast.LENGTH_SHORT;

                            Toast toast = Toast.makeText(context, text, duration);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } catch (Exception e) {
                            optimus.AddError("StoreCheckAssortmentFragment set_alphabet_list onClick", e.getMessage(), e);
                        }
                    }
                });
                ll_alphabet.addView(pos);
                i = i + delta;
            }
        } catch (Resources.NotFoundException e) {
            optimus.AddError("StoreCheckAssortmentFragment set_alphabet_list", e.getMessage(), e);
        }
    }

    /**
     * Bundles type_id, the first-load product ids, the ids added here and a status code of 200
     * into one JSON object.
     */
    private void save_assisted_data()  {
        try {
            ObjectNode data = JsonNodeFactory.instance.objectNode();
            data.put("type_id", type_id);
            data.put("product_list", product_list_array);
            data.put("product_selected", product_selected_array);
            data.put("status_code", 200);

            // Hands the bundle to Order under key 4; failures are logged, and onDestroy still
            // completes.
            Order.add_assisted_data(4, data);
        }catch (Exception e){
            optimus.AddError("StoreCheckAssortmentFragment save_assisted_data", e.getMessage(), e);
        }
    }
}
