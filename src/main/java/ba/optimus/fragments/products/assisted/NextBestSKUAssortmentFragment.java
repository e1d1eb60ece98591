/*
 * Shows a dialog list of suggested products fetched from the server and lets the user put them
 * into the current order with an on-screen number pad. onResume calls process(), which posts the
 * delivery place to products/GET_Trend_Setter. A 200 reply fills product_list_array and restarts
 * the cursor loader, which queries DL_Products with that list and the search filter. Each finished
 * load swaps the cursor, rebuilds the alphabet index and, after a short delay, loads per-row
 * details in the background. Number pad taps edit the selected row and post a delayed handler
 * message that validates the edit and writes it to the shared order held by optimus. onDestroy
 * saves the fetched list and the ids added here.
 */
package ba.optimus.fragments.products.assisted;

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
import ba.optimus.helpers.CustomHttpClient;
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

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.type.TypeFactory;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Dialog fragment that is also the callback for its own cursor loader (id 0). The adapter's
 * selectedView, ProductID and selected_column fields identify the row being edited; the keyboard
 * listener and handler message 2 both read them.
 */
public class NextBestSKUAssortmentFragment extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Container of the number pad buttons; set_keyboard_actions wires every touchable inside it,
     * and isScrollCompleted hides it on each call.
     */
    public LinearLayout ll_numbers;

    TextView lit_title;
    /**
     * Kept up to date by the list's scroll listener; isScrollCompleted loads row details only
     * while currentVisibleItemCount is above zero and currentScrollState is idle.
     */
    int currentFirstVisibleItem;
    int currentVisibleItemCount;
    int currentScrollState;
    boolean scrolling;
    ListView list;
    LoaderManager loaderManager;
    /**
     * Current search text, or null when the box is empty; the loader turns null into an empty
     * filter.
     */
    String mCurFilter;
    ProductsAdapter mAdapter;
    /**
     * Taken from the current order's client and delivery place, then replaced by the "ID" and
     * "SecondID" arguments when present. They are passed to every per-row product query, and
     * DeliveryPlaceID is also the item_id of the server request.
     */
    Long ClientID = 0l, DeliveryPlaceID = 0l;
    /**
     * Passed as it stands to DL_Products.GET_Color when each row's last-order badge is coloured.
     */
    JsonNode assortment_data = JsonNodeFactory.instance.objectNode();
    /**
     * Sort mode read from the "sort_direction" preference; the alphabet index is shown only for 0
     * and 2.
     */
    int sort_direction = 0;
    /**
     * Stays true until a load finishes with a non-empty server list, so only that first real load
     * may close the dialog when it finds nothing.
     */
    boolean init = true;
    private int indexListSize;
    /**
     * One entry per letter group of the loaded cursor: the upper-cased letter (or "#") and the
     * cursor position where that group starts.
     */
    private List<Object[]> alphabet = new ArrayList<Object[]>();
    /**
     * Assigned before the dialog is shown; onViewCreated passes it to set_title, and an empty
     * title hides the title view.
     */
    public String title = "";


    /**
     * Product list returned by the server in the "obj" field. It is the source of every loader
     * query and is saved in onDestroy; while it is empty the first-load dismissal is held back.
     */
    ArrayNode product_list_array = JsonNodeFactory.instance.arrayNode();
    /**
     * Product ids of order items first created from this dialog. A product is removed again when
     * its quantity is set to zero; the array is saved with the list in onDestroy.
     */
    ArrayNode product_selected_array = JsonNodeFactory.instance.arrayNode();
    /**
     * Written as "type_id" into the data saved by save_assisted_data.
     */
    public int type_id = 4;

    /**
     * Set in onViewCreated and used to inflate package, discount and alphabet rows, so those
     * builders must not run before it.
     */
    LayoutInflater mInflater;

    SearchView mSearchView;
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * The public no-argument constructor lets the system recreate the fragment; the formatter
     * built here is a local that goes out of scope at once.
     */
    public NextBestSKUAssortmentFragment() {
        DecimalFormat formatter;
        formatter = new DecimalFormat(".");
    }

    /**
     * Factory without arguments; callers that need a client or delivery place supply them as "ID"
     * and "SecondID" arguments.
     */
    public static NextBestSKUAssortmentFragment newInstance() {
        return new NextBestSKUAssortmentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shows the dialog full style with DialogTheme instead of the default dialog frame.
        setStyle(STYLE_NORMAL, R.style.DialogTheme);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, as fragments must, because the fragment
        // manager adds the view itself.
        return inflater.inflate(R.layout.fragment_top_selling, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // All setup runs in one try block, so a failure logs an error and leaves the remaining
        // steps undone.
        try {
            lit_title = (TextView) getView().findViewById(R.id.lit_title);
            TextView lit_total = (TextView) getView().findViewById(R.id.lit_total);
            ll_numbers = (LinearLayout) getView().findViewById(R.id.ll_numbers);

            // Only the sort direction is read here; it decides whether set_alphabet_list shows the
            // index.
            SharedPreferences preferences = getActivity().getSharedPreferences("optimusprefs", Context.MODE_PRIVATE);
            sort_direction = preferences.getInt("sort_direction", 0);

            // Client and delivery place fall back to 0 when there is no order or it has no client
            // or delivery place.
            if (optimus.getOrder() != null) {
                ClientID = optimus.getOrder().client != null ? optimus.getOrder().client.ClientID : 0;
                DeliveryPlaceID = optimus.getOrder().delivery_place != null ? optimus.getOrder().delivery_place.DeliveryPlaceID : 0;
            }

            // The argument is checked with get() first because getLong returns 0 for a missing
            // key, which would wipe the id taken from the order.
            if (getArguments() != null && getArguments().get("ID") != null) {
                ClientID = getArguments().getLong("ID");
            }

            if (getArguments() != null && getArguments().get("SecondID") != null) {
                DeliveryPlaceID = getArguments().getLong("SecondID");
            }

            // region Search
            mSearchView = (SearchView) getView().findViewById(R.id.search);
            mSearchView.setVisibility(View.VISIBLE);
            mSearchView.setIconified(false);
            // Loading follows text changes; submit only clears focus so the soft keyboard closes.
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    mSearchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Update the search filter and restart the loader after a short delay.
                    String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                    // Don't do anything if the filter hasn't actually changed.
                    if (mCurFilter == null && newFilter == null) {
                        return true;
                    }
                    if (mCurFilter != null && mCurFilter.equals(newFilter)) {
                        return true;
                    }
                    // Debounces typing: each change cancels the pending reload and schedules a new
                    // one 500 ms later, so typing "abc" quickly gives a single reload for "abc".
                    mCurFilter = newFilter;
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 500);
                    return true;
                }
            });
            // Called after setIconified(false) so the expanded search box does not keep input
            // focus when the dialog opens.
            mSearchView.clearFocus();

            // On versions before Lollipop the search text colour is forced to black.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                EditText searchEditText = (EditText) mSearchView.findViewById(R.id.search_src_text);
                searchEditText.setTextColor(Color.BLACK);
            }
            // endregion

            swipeRefreshLayout = (SwipeRefreshLayout) getView()
                    .findViewById(R.id.activity_main_swipe_refresh_layout);
            swipeRefreshLayout.setColorSchemeResources(R.color.androidify_blue,
                    R.color.androidify_green, R.color.common_google_signin_btn_text_dark_default,
                    R.color.androidify_orange);


            list = (ListView) getView().findViewById(R.id.list);

            // Created without a cursor; the loader supplies one in onLoadFinished. The adapter
            // receives this fragment as its third argument.
            mAdapter = new ProductsAdapter(getActivity(), null, NextBestSKUAssortmentFragment.this);
            list.setAdapter(mAdapter);
            // Scroll events only record the scroll state; when the state changes, for example to
            // idle after a fling, the rows now on screen get their details loaded.
            list.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    currentScrollState = scrollState;
                    isScrollCompleted();
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {
                    scrolling = true;
                    currentFirstVisibleItem = firstVisibleItem;
                    currentVisibleItemCount = visibleItemCount;
                }
            });

            // Starts loader 0. This first run usually happens before process() has filled
            // product_list_array, which is why onLoadFinished does not treat it as the first real
            // result.
            loaderManager = getLoaderManager();
            loaderManager.initLoader(0, null, this);

            // Pull to refresh reruns the local query only; it does not call the server again.
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    restartLoader();
                }
            });

            // Posted so the spinner is turned on after the layout pass, because it may not appear
            // when set before the view is laid out; onLoadFinished turns it off.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                }
            });

            // Must be assigned before any load finishes, since load_product_details and
            // set_alphabet_list inflate rows with it.
            mInflater = LayoutInflater.from(getActivity());

            // Runs after ll_numbers is found, because it walks that container's buttons.
            set_keyboard_actions();

            getView().findViewById(R.id.back).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            set_title(title);

            // Listens on bus channel 0 with this fragment as subscriber and reacts to the package
            // selection and order update events.
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object o) {
                    try {

                        // Events can arrive after the fragment is detached; touching views or
                        // resources then would fail.
                        if (!isAdded())
                            return;

                        EventData ev = (EventData) o;
                        // The event node carries package_id, package_quantity and package_code;
                        // the selected row's package label shows as "x CODE | quantity".
                        if (ev.message == "PRODUCT_PACKAGE_SELECTED") {

                            JsonNode node = ev.node;
                            Long package_id = node.get("package_id").asLong();
                            Double package_quantity = node.get("package_quantity").asDouble();
                            String package_code = node.get("package_code").asText();

                            if (mAdapter.selectedView != null) {
                                ((TextView) mAdapter.selectedView.findViewById(R.id.lit_package)).setText("x " + package_code + " | " + Common.GenerateFormat(package_quantity));

                                if (optimus.getOrder() != null) {
                                    // The order item is looked up by the selected row holder's ID,
                                    // and its JSON data keeps the chosen package.
                                    OrderItem item = optimus.getOrder().getItem(((ViewProductHolder) mAdapter.selectedView.getTag()).ID);

                                    if (item != null) {
                                        ObjectNode item_data = (ObjectNode) optimus.mapperTemp.readTree(item.data);
                                        // A missing package_quantity counts as 1, so an item
                                        // without a package keeps its quantity as a single-unit
                                        // package.
                                        Double current_package = item_data.path("package_quantity").asDouble(1);

                                        item_data.put("package_id", package_id);
                                        item_data.put("package_quantity", package_quantity);
                                        item_data.put("package_code", package_code);
                                        item.data = item_data.toString();

                                        // Quantity is stored in base units, so it is rescaled to
                                        // keep the same number of packages: 24 units in a 12-pack
                                        // (2 packs) switched to a 6-pack becomes 24 / 12 * 6 = 12
                                        // units, still 2 packs.
                                        item.Quantity = (item.Quantity / current_package) * package_quantity;

                                        // Totals are recalculated at once so the order reflects
                                        // the new quantity.
                                        optimus.getOrder().CalculateTotal(true, true);
                                    }
                                }
                            }
                        }

                        // Refreshes only the selected row's totals; the other rows get their
                        // values when their details are next loaded.
                        if (ev.message == "ORDER_UPDATED") {

                            // Returns when there is no selected row or the row has no holder tag,
                            // because the lines below read the holder.
                            if (!isAdded() || mAdapter == null || mAdapter.selectedView == null || mAdapter.selectedView != null && ((ViewProductHolder) mAdapter.selectedView.getTag()) == null) {
                                return;
                            }

                            OrderItem item = optimus.getOrder().getItem(((ViewProductHolder) mAdapter.selectedView.getTag()).ID);
                            // An existing item shows its total and grand total; if the item has
                            // left the order, the row is reset to zero quantity, a "-0%" discount
                            // and no total.
                            if (item != null) {
                                ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_total.setText(Html.fromHtml(getString(R.string.total) + ": " + Common.GenerateFormat(item.Total) + " | " + Common.GenerateFormat(item.GrandTotal)));
                            } else {
                                ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_quantity.setText("0");
                                ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_user_discount.setText("-0%");
                                ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_total.setText("");
                            }
                        }
                    } catch (Exception ex) {
                        optimus.AddError("NextBestSKUAssortmentFragment onReceive", ex.getMessage(), ex);
                    }
                }
            });
        } catch (Exception ex) {
            optimus.AddError("NextBestSKUAssortmentFragment", ex.getMessage(), ex);
        }
    }

    /**
     * Runs every time the dialog resumes, so the server list is requested again on each resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {

            // Reloads details for rows already on screen, for example after coming back from
            // another screen.
            isScrollCompleted();
            getView().setFocusable(true);
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            // The key listener returns false so every key, back included, keeps its default
            // handling.
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return false;
                }
            });

            process();

        } catch (Exception ex) {
            optimus.AddError("NextBestSKUAssortmentFragment", ex.getMessage(), ex);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Saving in onDestroy means the list and the added ids are stored however the dialog is
     * closed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            save_assisted_data();
        } catch (Exception ex) {
            optimus.AddError("NextBestSKUAssortmentFragment save_assisted_data", ex.getMessage(), ex);
        }
    }

    /**
     * Builds a CursorLoader with no content URI and overrides loadInBackground, so the query comes
     * from DL_Products and not from a content provider.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle arg) {

        return new CursorLoader(getActivity(), null, null, null, null, null) {

            @Override
            public Cursor loadInBackground() {
                Cursor cursor = null;
                try {
                    // The filter and product_list_array are read when the loader runs, so
                    // restartLoader picks up the latest search text and server list.
                    String filter = mCurFilter != null ? mCurFilter : "";
                    cursor = DL_Products.GET(filter, product_list_array);
                } catch (Exception ex) {
                    // A failed query is logged and a null cursor is returned; onLoadFinished then
                    // hides the empty view and the adapter shows no rows.
                    optimus.AddError("NextBestSKUAssortmentFragment", ex.getMessage(), ex);
                }
                return cursor;
            }

        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        try {
            // swapCursor is used because the loader owns the old cursor and closes it itself.
            mAdapter.swapCursor(cursor);
            set_alphabet_list(cursor);
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
            // Row details load 300 ms later, once the list has laid out its child views for the
            // new cursor.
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
                                    optimus.AddError("NextBestSKUAssortmentFragment", ex.getMessage(), ex);
                                }
                            }
                        });
                }
            }, 300);

            // A null cursor goes to the else branch, so the empty view shows only for a real
            // zero-row result.
            if (cursor != null && cursor.getCount() == 0) {
                getView().findViewById(R.id.list_empty).setVisibility(View.VISIBLE);

                // An empty result on the very first load closes the dialog. Later empty results,
                // such as a search with no matches, only show the empty view, because init is
                // cleared below.
                // Only the first load of the server's list counts; the loader's first run with
                // the list still empty does not close the dialog.
                if (init && product_list_array.size() > 0) {
                    dismiss();
                }
            } else {
                getView().findViewById(R.id.list_empty).setVisibility(View.GONE);
            }
            // With a non-empty server list, init turns false after this load. Trace: the first run
            // with an empty list keeps init true; once process() stores 5 products, the restarted
            // load either dismisses on zero rows or clears init.
            init = product_list_array.size() == 0;
        } catch (Exception ex) {
            optimus.AddError("NextBestSKUAssortmentFragment", ex.getMessage(), ex);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so the list no longer reads one the loader is about to close.
        mAdapter.swapCursor(null);
    }


    /**
     * Hides the number pad, then starts one background detail load for each child view currently
     * in the list. This happens only when the list is idle and showing at least one row, and each
     * child's tag must be a ViewProductHolder.
     */
    public void isScrollCompleted() {
        try {
            ll_numbers.setVisibility(View.GONE);
            if (currentVisibleItemCount > 0 && currentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                if (isAdded()) {
                    for (int i = 0; i < list.getChildCount(); i++) {
                        load_product_details((ViewProductHolder) list.getChildAt(i).getTag());
                    }
                }
            }
        } catch (Exception ex) {
            optimus.AddError("NextBestSKUAssortmentFragment isScrollCompleted", ex.getMessage(), ex);
        }
    }

    /**
     * Turns the spinner on and restarts loader 0, which queries again with the current filter and
     * server list; onLoadFinished turns the spinner off.
     */
    public void restartLoader() {
        swipeRefreshLayout.setRefreshing(true);
        loaderManager.restartLoader(0, null, this);
    }

    /**
     * Created with the fragment, so it is bound to the looper of the thread that constructs it.
     * Message 1 is the delayed search reload; message 2 applies the selected row's edits to the
     * order 300 ms after the last number pad tap.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {

                if (msg.what == 1) {
                    restartLoader();
                }

                if (msg.what == 2) {
                    // Returns when no row is selected or the row has no holder tag.
                    if (mAdapter.selectedView == null || mAdapter.selectedView != null && ((ViewProductHolder) mAdapter.selectedView.getTag()) == null) {
                        return;
                    }

                    // The quantity field holds a number of packages; everything but digits and
                    // dots is stripped, so "-12.5%" in the discount field reads as 12.5.
                    Double quantity = Double.parseDouble(((ViewProductHolder) mAdapter.selectedView.getTag()).lit_quantity.getText().toString().replaceAll("[^0-9.]", ""));
                    // Stock comes from the tag that load_product_details stores on the stock
                    // label, in base units.
                    Double stock = (Double) ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_stock.getTag();
                    Double discount = Double.parseDouble(((ViewProductHolder) mAdapter.selectedView.getTag()).lit_user_discount.getText().toString().replaceAll("[^0-9.]", ""));

                    // Without a selected package the quantity counts as single units, package 0,
                    // code "".
                    Long package_id = 0l;
                    Double package_quantity = 1.0;
                    String package_code = "";

                    // The package tag is the product's package array; the first entry flagged
                    // "selected" gives the package id, size and code.
                    if (((ViewProductHolder) mAdapter.selectedView.getTag()).lit_package.getTag() != null && ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_package.getTag() instanceof ArrayNode) {
                        for (final JsonNode n : (ArrayNode) ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_package.getTag()) {
                            if (n.get("selected").asBoolean()) {
                                package_id = n.get("package_id").asLong();
                                package_quantity = n.get("package_quantity").asDouble();
                                package_code = n.get("package_code").asText();
                                break;
                            }
                        }
                    }

                    // Mode 1 only warns. Example: 3 packs of 12 is 36 units; with 30 in stock the
                    // warning appears but the item is still written.
                    if (optimus.getUser_2().OUT_OF_STOCK_ARTICLES_IN_ORDER == 1) {
                        if (quantity > 0 && quantity * package_quantity > stock) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.PRODUCT_OUT_OF_STOCK), 2);
                        }
                    }

                    // Mode 2 refuses: the field is reset to "0" and the method returns before
                    // touching the order, so any earlier quantity of this item stays in the order.
                    if (optimus.getUser_2().OUT_OF_STOCK_ARTICLES_IN_ORDER == 2) {
                        if (quantity > 0 && quantity * package_quantity > stock) {
                            Notifications.showNotification(getActivity(), "", getString(R.string.PRODUCT_OUT_OF_STOCK_DENY), 2);
                            ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_quantity.setText("0");
                            return;
                        }
                    }

                    // Price checks use the row's data node; with no data the price counts as 0.
                    JsonNode data = ((ViewProductHolder) mAdapter.selectedView.getTag()).data;
                    // Price rule with the same two modes: 1 warns about a zero wholesale price and
                    // 2 resets the field and stops.
                    if (optimus.getUser_2().ARTICLES_WITHOUT_PRICE_IN_ORDER == 1) {
                        if (quantity > 0 && (data != null ? data.get("Price_WS").asDouble() : 0) == 0) {
                            Notifications.showNotification(getActivity(), "", getActivity().getString(R.string.PRODUCT_WITHOUT_PRICE), 2);
                        }
                    }

                    if (optimus.getUser_2().ARTICLES_WITHOUT_PRICE_IN_ORDER == 2) {
                        if (quantity > 0 && (data != null ? data.get("Price_WS").asDouble() : 0) == 0) {
                            Notifications.showNotification(getActivity(), "", getActivity().getString(R.string.PRODUCT_WITHOUT_PRICE_DENY), 2);
                            ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_quantity.setText("0");
                            return;
                        }
                    }

                    // A product message is shown only when the product note has a non-empty
                    // "message" and a "client_categories" entry.
                    if (optimus.getUser_2().SHOW_PRODUCT_MESSAGE) {
                        if (mAdapter.selectedView != null && ((ViewProductHolder) mAdapter.selectedView.getTag()) != null && (((ViewProductHolder) mAdapter.selectedView.getTag()).ID) > 0) {
                            if (optimus.getOrder() != null) {
                                Product product = DL_Products.GET(((ViewProductHolder) mAdapter.selectedView.getTag()).ID);
                                if (product.note.get("message") != null && !TextUtils.isEmpty(product.note.get("message").asText()) && product.note.get("client_categories") != null) {
                                    List<Long> client_categories = optimus.mapperTemp.readValue(product.note.get("client_categories").toString(), TypeFactory.defaultInstance().constructCollectionType(List.class, Long.class));
                                    List<Long> client_group = optimus.mapperTemp.readValue(product.note.get("client_group").toString(), TypeFactory.defaultInstance().constructCollectionType(List.class, Long.class));

                                    // Each restriction that is set must pass. A non-zero
                                    // attribute_value_id requires a client that has that attribute
                                    // value, and a non-empty category or group list must contain
                                    // the client's CategoryID or GroupID. Empty lists mean no
                                    // restriction.
                                    boolean show = true;
                                    if (product.note.get("attribute_value_id").asLong() != 0) {
                                        if (optimus.getOrder().client == null || DL_Clients.Check_ClientAttributeValue(optimus.getOrder().client.ClientID, product.note.get("attribute_id").asLong(), product.note.get("attribute_value_id").asLong()) <= 0) {
                                            show = false;
                                        }
                                    }

                                    if (product.note.get("client_categories").size() > 0 && (optimus.getOrder().client == null || !client_categories.contains(optimus.getOrder().client.CategoryID))) {
                                        show = false;
                                    }

                                    if (product.note.get("client_group").size() > 0 && (optimus.getOrder().client == null || !client_group.contains(optimus.getOrder().client.GroupID))) {
                                        show = false;
                                    }

                                    if (show)
                                        Notifications.showNotification(getActivity(), "", product.note.get("message").asText(), 2);
                                }
                            }
                        }
                    }

                    // A first quantity entered without an order creates a new one, so the writes
                    // below always have an order.
                    if (optimus.getOrder() == null) {
                        optimus.setOrder(Order.create_new_order());
                    }

                    ObjectNode item_data = JsonNodeFactory.instance.objectNode();

                    // The item is found by the adapter's ProductID. An existing item keeps its
                    // price, note and custom flag; a new one takes price and custom from the row's
                    // data.
                    OrderItem item = optimus.getOrder().getItem(mAdapter.ProductID);
                    if (item != null) {
                        item_data.put("ProductID", item.ProductID);
                        // Quantity is stored in base units: 2 packs of 6 are stored as 12.
                        item_data.put("Quantity", quantity * package_quantity);
                        item_data.put("UserDiscountPercentage", discount);
                        item_data.put("Price_WS", item.Price_WS);
                        item_data.put("Note", item.Note);
                        item_data.put("custom", item.custom);
                        item_data.put("package_id", package_id);
                        item_data.put("package_quantity", package_quantity);
                        item_data.put("package_code", package_code);
                    } else {
                        item_data.put("ProductID", mAdapter.ProductID);
                        item_data.put("Quantity", quantity * package_quantity);
                        item_data.put("UserDiscountPercentage", discount);
                        item_data.put("Price_WS", data != null ? data.get("Price_WS").asDouble() : 0);
                        item_data.put("Note", "");
                        item_data.put("custom", data != null ? data.get("custom").asBoolean() : false);
                        item_data.put("package_id", package_id);
                        item_data.put("package_quantity", package_quantity);
                        item_data.put("package_code", package_code);

                        // Only newly created items are recorded as selected from this dialog.
                        product_selected_array.add(mAdapter.ProductID);
                    }

                    ((ViewProductHolder) mAdapter.selectedView.getTag()).data = item_data;

                    // A positive quantity writes the item; zero removes it from the order and
                    // drops the first matching id from product_selected_array.
                    if (quantity > 0) {
                        optimus.getOrder().addItem(item_data);
                    } else {
                        optimus.getOrder().removeItem(mAdapter.ProductID);

                        for (int i = 0; i < product_selected_array.size(); i++) {
                            if (item_data.get("ProductID").asLong() == product_selected_array.get(i).asLong()) {
                                product_selected_array.remove(i);
                                break;
                            }
                        }
                    }
                }

            } catch (Exception ex) {
                optimus.AddError("NextBestSKUAssortmentFragment handler", ex.getMessage(), ex);
            }
        }
    };

    /**
     * The number pad is not wired when ORDER_MODEL is 3. Otherwise every touchable view in
     * ll_numbers gets the same listener, and a Button's text is taken as the key pressed.
     */
    private void set_keyboard_actions() {
        try {

            if (optimus.getUser_2().ORDER_MODEL == 3) {
                return;
            }

            for (View view : ll_numbers.getTouchables()) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {

                            // Taps do nothing until a product row is selected, because there is no
                            // field to edit.
                            if (mAdapter == null)
                                return;

                            if (mAdapter.ProductID == 0)
                                return;

                            if (mAdapter.selectedView == null)
                                return;

                            String number = "";

                            if (v instanceof Button) {
                                number = ((Button) v).getText().toString();
                            }

                            TextView text_box = null;

                            // Column 0 edits the quantity field and column 2 the discount field;
                            // any other column ignores the tap.
                            if (mAdapter.selected_column == 0)
                                text_box = ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_quantity;

                            if (mAdapter.selected_column == 2)
                                text_box = ((ViewProductHolder) mAdapter.selectedView.getTag()).lit_user_discount;

                            if (text_box == null)
                                return;

                            // The field text without its "-" and "%" decoration, for example "-5%"
                            // becomes "5".
                            String v_text = text_box.getText().toString().replaceAll("[^0-9.]", "");

                            switch (number) {
                                // Plus adds 1, so "2" becomes "3.0"; a non-numeric field becomes
                                // "0".
                                case "+":
                                    if (Common.isNumeric(v_text))
                                        number = Double.toString(Double.parseDouble(v_text) + 1);
                                    else
                                        number = "0";

                                    break;
                                // Minus subtracts 1 only from values of at least 1, so the result
                                // is never negative: "0.5" becomes "0".
                                case "-":
                                    if (Common.isNumeric(v_text) && Double.parseDouble(v_text) >= 1)
                                        number = Double.toString(Double.parseDouble(v_text) - 1);
                                    else
                                        number = "0";
                                    break;

                                // Backspace drops the last character and then a trailing dot, so
                                // "12.5" becomes "12." and then "12". Removing the last digit
                                // leaves "0".
                                case "c":
                                case "C":
                                    number = v_text.substring(0, v_text.length() - 1);
                                    if (number.length() > 0 && number.charAt(number.length() - 1) == '.') {
                                        number = number.substring(0, number.length() - 1);
                                    }
                                    if (number.equals(""))
                                        number = "0";
                                    break;

                                // A digit or dot is appended. A field of "0" or "0.00" is replaced
                                // instead, so "0" then "7" gives "7", and a dot typed there gives
                                // "0.".
                                default:
                                    if (v_text.equals("0") || v_text.equals("0.00")) {
                                        if (number.equals(".")) {
                                            number = "0" + number;
                                        }
                                    } else {
                                        number = v_text + number;
                                    }

                            }

                            // The keystroke is dropped when Common.isNumeric rejects the result,
                            // and the field keeps its old value.
                            if (!Common.isNumeric(number))
                                return;

                            if (mAdapter.selected_column == 0)
                                text_box.setText(number);

                            // Discounts are capped at the user's MAX_DISCOUNT: with a maximum of
                            // 10, typing "15" shows "-10.0%".
                            if (mAdapter.selected_column == 2) {
                                if (Double.parseDouble(number) > optimus.getUser_2().MAX_DISCOUNT)
                                    number = Double.toString(optimus.getUser_2().MAX_DISCOUNT);

                                text_box.setText("-" + number + "%");
                            }

                            text_box.setTag(Double.parseDouble(number));

                            // Restarting message 2 on each tap means the order is updated once,
                            // 300 ms after the last tap.
                            handler.removeMessages(2);
                            handler.sendEmptyMessageDelayed(2, 300);

                        } catch (Exception ex) {
                            optimus.AddError("NextBestSKUAssortmentFragment keyboardHandler", ex.getMessage(), ex);
                        }
                    }
                });
            }
        } catch (Exception ex) {
            optimus.AddError("NextBestSKUAssortmentFragment set_keyboard_actions", ex.getMessage(), ex);
        }
    }

    /**
     * A non-empty title is shown; an empty one hides the title view.
     */
    public void set_title(String title) {
        try {

            if (title.length() > 0) {
                lit_title.setVisibility(View.VISIBLE);

                lit_title.setText(title);
            } else {
                lit_title.setVisibility(View.GONE);
            }

        } catch (Exception ex) {
            optimus.AddError("NextBestSKUAssortmentFragment set_title", ex.getMessage(), ex);
        }
    }

    /**
     * Queries the product for the holder's ID with the client and delivery place on an IO thread,
     * then fills the row on the main thread. A failed query is logged and an empty Product is
     * returned, which the guard below rejects unless it has a positive ProductID and a price list.
     */
    private void load_product_details(final ViewProductHolder mViewProductHolder) {
        try {
            io.reactivex.Observable<Product> observable = Observable.fromCallable(new Callable<Product>() {
                @Override
                public Product call() {
                    try {
                        return DL_Products.GET(mViewProductHolder.ID, new Long[]{ClientID, DeliveryPlaceID});
                    } catch (Exception ex) {
                        optimus.AddError("NextBestSKUAssortmentFragment call", ex.getMessage(), ex);
                        return new Product();
                    }
                }
            });

            observable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Product>() {
                        @Override
                        public void accept(Product product) {
                            try {
                                // The result can arrive after the dialog is closed; resources and
                                // views must not be touched then.
                                if (!isAdded())
                                    return;

                                if (product != null && product.ProductID > 0 && mViewProductHolder != null && product.PriceList != null && isAdded()) {
                                    // Rows are recycled, so the image tag and bitmap are cleared
                                    // before loading the image for this product.
                                    mViewProductHolder.img.setTag(null);
                                    mViewProductHolder.img.setImageBitmap(null);

                                    // Colours, quantity, discount and total are reset first,
                                    // because the row may show a different product's values; order
                                    // values are applied at the end.
                                    mViewProductHolder.lit_quantity.setTextColor(getResources().getColor(R.color.text_color));
                                    mViewProductHolder.lit_package.setTextColor(getResources().getColor(R.color.text_color));
                                    mViewProductHolder.lit_user_discount.setTextColor(getResources().getColor(R.color.text_color));

                                    mViewProductHolder.lit_total.setText("");

                                    mViewProductHolder.lit_quantity.setText("0");
                                    mViewProductHolder.lit_user_discount.setText("-0%");

                                    mViewProductHolder.lit_stock.setText(getString(R.string.STOCK) + ": " + Common.GenerateFormat(product.UnitsInStock) + " " + product.UOMName);
                                    // The raw stock number is kept on the label's tag for the
                                    // out-of-stock check in handler message 2.
                                    mViewProductHolder.lit_stock.setTag(product.UnitsInStock);

                                    // Days since the last order. The division is integer, so it
                                    // counts whole days: 36 hours gives 1.
                                    long diff = System.currentTimeMillis() - product.OrderLastDate;
                                    int diffDays = (int) Math.ceil(diff / (24 * 60 * 60 * 1000));

                                    try {
                                        // Any failure while colouring the badge, such as a colour
                                        // string Color.parseColor cannot read, is ignored and the
                                        // row keeps its previous background.
                                        String color = DL_Products.GET_Color(product, assortment_data, diffDays);
                                        mViewProductHolder.lit_last_order_date_count.setBackgroundColor(Color.parseColor(color));

                                        if (product.unlisted_by_store_check) {
                                            mViewProductHolder.ll_click_area.setBackgroundColor(Color.parseColor(product.store_check_color));
                                        }
                                    } catch (Exception ex) {
                                    }

                                    // The first document id becomes the image URL's "v" parameter,
                                    // so a new document gives a different URL.
                                    String doc_id = "";

                                    if (product.documents.size() > 0) {
                                        doc_id = Long.toString(product.documents.get(0).DocumentID);
                                    }

                                    // The image request embeds the product id as item_id with
                                    // option_id 4 and zero height and width.
                                    data_fetcher.load_from_response(getActivity(), mViewProductHolder.img, optimus.URL_Image + "GET?param={\"id\":" + 0 + ",\"item_id\":" + product.ProductID + ",\"option_id\":4,\"h\":" + 0 + ",\"w\":" + 0 + ",\"transparent\":true}&v=" + doc_id);

                                    // Packages are listed only when the order has a client. Their
                                    // array is stored on the package label's tag, where the
                                    // handler reads the selected entry. The list starts with a
                                    // header row, then one row per package showing its code and
                                    // "x" with its size.
                                    if (optimus.getOrder() != null && optimus.getOrder().client != null) {
                                        mViewProductHolder.lit_package.setTag(product.packages);
                                        mViewProductHolder.ll_available_packages.removeAllViews();

                                        final View rowView = mInflater.inflate(R.layout.package_row, mViewProductHolder.ll_available_packages, false);
                                        ((TextView) rowView.findViewById(R.id.lit_product_name)).setText(getString(R.string.AVAILABLE_PACKAGES));
                                        mViewProductHolder.ll_available_packages.addView(rowView);

                                        for (JsonNode n : product.packages) {
                                            final View rowView2 = mInflater.inflate(R.layout.package_row, mViewProductHolder.ll_available_packages, false);
                                            ((TextView) rowView2.findViewById(R.id.lit_product_name)).setText(n.get("package_code").asText() == "" ? "-" : n.get("package_code").asText());
                                            ((TextView) rowView2.findViewById(R.id.lit_product_code)).setText("x" + n.get("package_quantity").asText());

                                            mViewProductHolder.ll_available_packages.addView(rowView2);
                                        }
                                    }

                                    // The badge turns the day count into a short label: 10 days
                                    // shows "-11d", 31 shows "-32d", 45 shows "-1m" (45 / 30
                                    // floored), 400 shows "-1y".
                                    if (product.OrderLastDate > 0) {
                                        mViewProductHolder.lit_last_order_date.setText(DateUtils.getRelativeTimeSpanString(product.OrderLastDate, System.currentTimeMillis(), 3L, DateUtils.FORMAT_ABBREV_ALL).toString());
                                        mViewProductHolder.lit_last_order_date_count.setVisibility(View.VISIBLE);
                                        if (diffDays > 31 && diffDays < 365) {
                                            mViewProductHolder.lit_last_order_date_count.setText("-" + Integer.toString((int) Math.floor(diffDays / (double) 30)) + "m");
                                        } else if (diffDays >= 365) {
                                            mViewProductHolder.lit_last_order_date_count.setText("-" + Integer.toString((int) Math.floor(diffDays / (double) 365)) + "y");
                                        } else
                                            mViewProductHolder.lit_last_order_date_count.setText("-" + Integer.toString(diffDays + 1) + "d");
                                    } else
                                        mViewProductHolder.lit_last_order_date_count.setVisibility(View.GONE);

                                    // Shows the last ordered quantity and the order count in
                                    // brackets.
                                    if (product.OrderCount > 0) {
                                        mViewProductHolder.lit_last_order_quantity.setText("x " + Common.GenerateFormat(product.LastQuantity) + " (" + Common.GenerateFormat((double) product.OrderCount) + ")");
                                    }

                                    // Price for one unit of this product, used to show base and
                                    // discounted prices.
                                    ObjectNode p = Product.get_price(product.ProductID, 1.0, product, new int[]{0});

                                    // When a price result exists, the base wholesale price
                                    // replaces the list price. With SHOW_DISCOUNT, base 10 and
                                    // DiscountTotal 1.5 show 8.5 followed by the discount
                                    // percentage in brackets.
                                    if (optimus.getUser_2().SHOW_WS_PRICE) {
                                        mViewProductHolder.lit_price_ws.setText(Common.GenerateFormat(product.PriceList.Price_WS));

                                        if (p != null && p.get("Price_WS") != null) {
                                            mViewProductHolder.lit_price_ws.setText(Common.GenerateFormat(product.PriceList.Price_WS_BASE));

                                            if (optimus.getUser_2().SHOW_DISCOUNT) {
                                                mViewProductHolder.lit_price_ws_with_discount.setText(
                                                        Common.GenerateFormat(product.PriceList.Price_WS_BASE - p.get("DiscountTotal").asDouble()) + " ("
                                                                + Common.GenerateFormat(p.get("DiscountPercentage").asDouble()) + "%" + ")");
                                            }
                                        }
                                    }

                                    // Retail price follows the same rule, also gated on the unit
                                    // price result having a Price_WS value.
                                    if (optimus.getUser_2().SHOW_RT_PRICE) {
                                        mViewProductHolder.lit_price_rt.setText(Common.GenerateFormat(product.PriceList.Price_RT));

                                        if (p != null && p.get("Price_WS") != null) {
                                            mViewProductHolder.lit_price_rt.setText(Common.GenerateFormat(product.PriceList.Price_RT_BASE));

                                            if (optimus.getUser_2().SHOW_DISCOUNT) {
                                                mViewProductHolder.lit_price_rt_with_discount.setText(
                                                        Common.GenerateFormat(product.PriceList.Price_RT_BASE - p.get("DiscountTotal").asDouble()) + " ("
                                                                + Common.GenerateFormat(p.get("DiscountPercentage").asDouble()) + "%" + ")");
                                            }
                                        }
                                    }

                                    // Only one badge is made visible: the action badge when the
                                    // price list has a FromDate, otherwise the client price badge
                                    // when it has a ClientID.
                                    if (product.PriceList.FromDate > 0)
                                        mViewProductHolder.lit_action.setVisibility(View.VISIBLE);
                                    else if (product.PriceList.ClientID > 0)
                                        mViewProductHolder.lit_client_price.setVisibility(View.VISIBLE);

                                    // One row per discount range. A range of 0 to 0 is skipped,
                                    // and each row shows the range with Price_WS minus
                                    // DiscountTotal priced at the range's starting quantity.
                                    if (optimus.getUser_2().SHOW_PRICE_QUANTITY_RANGE) {
                                        mViewProductHolder.ll_discounts.removeAllViews();
                                        for (Discount item : product.discount) {
                                            if (item.quantity_from == 0 && item.quantity_to == 0)
                                                continue;

                                            ObjectNode p2 = Product.get_price(product.ProductID, item.quantity_from, null, new int[]{1});

                                            if (p2 != null) {
                                                final View rowView3 = mInflater.inflate(R.layout.package_row, mViewProductHolder.ll_discounts, false);
                                                ((TextView) rowView3.findViewById(R.id.lit_product_name)).setText(getString(R.string.QUANTITY));
                                                ((TextView) rowView3.findViewById(R.id.lit_product_code)).setText(Common.GenerateFormat(item.quantity_from) + " - " + Common.GenerateFormat(item.quantity_to));
                                                ((TextView) rowView3.findViewById(R.id.lit_product_price)).setText(getString(R.string.total));
                                                ((TextView) rowView3.findViewById(R.id.lit_product_total)).setText(Common.GenerateFormat(p2.get("Price_WS").asDouble() - p2.get("DiscountTotal").asDouble()));
                                                mViewProductHolder.ll_discounts.addView(rowView3);
                                            }
                                        }
                                    }

                                    // The click area is shown only when an order exists; without
                                    // one the row shows the default "x | 1" package and cannot be
                                    // edited.
                                    if (optimus.getOrder() != null) {
                                        mViewProductHolder.ll_click_area.setVisibility(View.VISIBLE);

                                        OrderItem orderItem = optimus.getOrder().getItem(mViewProductHolder.ID);
                                        if (orderItem != null) {
                                            // Order quantities are in base units, so they are
                                            // shown divided by the package size: 24 units with
                                            // package_quantity 12 show as 2. The tag keeps 24.
                                            Double package_quantity = 1.0;
                                            JsonNode jsonArray = optimus.mapperTemp.readTree(orderItem.data);
                                            String package_name = "x";
                                            if (jsonArray.has("package_code"))
                                                package_name += " " + jsonArray.get("package_code").asText();
                                            if (jsonArray.has("package_quantity")) {
                                                package_name += " | " + Common.fmt(jsonArray.get("package_quantity").asDouble());
                                                package_quantity = jsonArray.get("package_quantity").asDouble();
                                            }
                                            // The package from the order is flagged "selected" in
                                            // the tag array, so handler message 2 writes the same
                                            // package again.
                                            if (jsonArray.has("package_id") && mViewProductHolder.lit_package.getTag() != null && mViewProductHolder.lit_package.getTag() instanceof ArrayNode) {
                                                ArrayNode packages = (ArrayNode) mViewProductHolder.lit_package.getTag();
                                                for (final JsonNode n : packages) {
                                                    ((ObjectNode) n).put("selected", n.get("package_id").asLong() == jsonArray.get("package_id").asLong());
                                                }
                                                mViewProductHolder.lit_package.setTag(packages);
                                            }
                                            mViewProductHolder.lit_package.setText(package_name);

                                            mViewProductHolder.lit_quantity.setText(Common.fmt(orderItem.Quantity / package_quantity));
                                            mViewProductHolder.lit_quantity.setTag(orderItem.Quantity);
                                            mViewProductHolder.lit_user_discount.setText("-" + Common.fmt(orderItem.UserDiscountPercentage) + "%");
                                            mViewProductHolder.lit_user_discount.setTag(orderItem.UserDiscountPercentage);
                                            mViewProductHolder.lit_total.setText(Html.fromHtml(getString(R.string.total) + ": " + Common.GenerateFormat(orderItem.Total) + " | " + Common.GenerateFormat(orderItem.GrandTotal)));

                                        } else {
                                            mViewProductHolder.lit_package.setText("x | 1");
                                        }
                                    } else {
                                        mViewProductHolder.lit_package.setText("x | 1");
                                        mViewProductHolder.ll_click_area.setVisibility(View.GONE);
                                    }
                                }
                            } catch (Exception ex) {
                                optimus.AddError("NextBestSKUAssortmentFragment onNext", ex.getMessage(), ex);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            Exception t = new Exception(throwable.getMessage());
                            optimus.AddError("NextBestSKUAssortmentFragment Throwable", t.getMessage(), t);
                        }
                    });
        } catch (Exception ex) {
            optimus.AddError("NextBestSKUAssortmentFragment load_product_details", ex.getMessage(), ex);
        }
    }

    /**
     * Rebuilds the side index from the cursor's "name" column. A leading digit groups under "#",
     * and a new entry starts wherever the first letter changes from the previous row, so the index
     * assumes rows sorted by name.
     */
    private void set_alphabet_list(Cursor cursor) {

        try {

            LinearLayout ll = (LinearLayout) getView().findViewById(R.id.alphabet_container);
            ll.removeAllViews();

            if (sort_direction == 0 || sort_direction == 2) {
                ll.setVisibility(View.VISIBLE);
            } else {
                ll.setVisibility(View.GONE);
            }

            String prevLetter = null;
            Pattern pattern = Pattern.compile("[0-9]");

            // Cleared before the rows are read, so the index never keeps letters from an earlier
            // load.
            alphabet.clear();

            if (cursor != null) {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    String letter = cursor.getString(cursor.getColumnIndex("name")).substring(0, 1);
                    if (pattern.matcher(letter).matches()) {
                        letter = "#";
                    }

                    if (prevLetter == null || !prevLetter.equals(letter)) {
                        alphabet.add(new Object[]{letter.toUpperCase(optimus.getLocale()), cursor.getPosition()});
                    }
                    prevLetter = letter;
                }
            }

            indexListSize = alphabet.size();

            // An empty cursor leaves the index empty and hidden content-wise.
            if (indexListSize < 1)
                return;

            // Each index letter is counted as 24 pixels when estimating how many fit the list
            // height.
            int itemHeight = 24;

            // With a list 480 pixels high, 20 letters fit. The count is halved until it fits, so
            // 26 groups become 13.
            int estimatedItemsCount = (int) Math.floor(list.getHeight() / itemHeight);
            int divideSplitCount = indexListSize;

            while (divideSplitCount > estimatedItemsCount) {
                divideSplitCount = divideSplitCount / 2;
            }

            // step between shown index letters (integer division)
            double divideIndex = 1;
            if (divideSplitCount > 0) {
                divideIndex = indexListSize / divideSplitCount;
            }

            double i = 1;
            while (i <= indexListSize) {
                TextView indexItem = (TextView) mInflater.inflate(R.layout.alphabet_item, ll, false);
                Object[] element = alphabet.get((int) i - 1);
                indexItem.setText(element[0].toString());
                indexItem.setTag(element[1]);
                // Tapping a letter jumps the list to the stored cursor position, loads details for
                // the rows now visible after 300 ms, and shows the letter in a centred toast.
                indexItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        try {

                            list.setSelection((int) view.getTag());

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
                                                    optimus.AddError("NextBestSKUAssortmentFragment", ex.getMessage(), ex);
                                                }
                                            }
                                        });
                                }
                            }, 300);


                            Toast toast = Toast.makeText(getActivity(), ((TextView) view).getText().toString().toUpperCase(), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                        } catch (Exception ex) {
                            optimus.AddError("NextBestSKUAssortmentFragment set_alphabet_list onClick", ex.getMessage(), ex);
                        }

                    }
                });

                ll.addView(indexItem);

                i += divideIndex;
            }
        } catch (Resources.NotFoundException ex) {
            optimus.AddError("NextBestSKUAssortmentFragment set_alphabet_list", ex.getMessage(), ex);
        }

    }

    /**
     * Does nothing without a network, leaving the list empty and the dialog open. Otherwise it
     * shows the loading indicator and requests the suggested products on an IO thread.
     */
    public void process() {
        try {

            if (!Common.isNetworkAvailable())
                return;

            Notifications.showLoading(getActivity());
            io.reactivex.Observable<JsonNode> observable = Observable.fromCallable(new Callable<JsonNode>() {
                @Override
                public JsonNode call() {
                    try {
                        // The request body is {"item_id": DeliveryPlaceID, "option_id": 18}.
                        JSONObject params = new JSONObject();
                        params.put("item_id", DeliveryPlaceID);
                        params.put("option_id", 18);

                        CustomHttpClient cClient = new CustomHttpClient();
                        JsonParser response = cClient.postParser(optimus.URL + "products/GET_Trend_Setter", params.toString());
                        return new ObjectMapper().readTree(response);
                    } catch (Exception ex) {
                        optimus.AddError("NextBestSKUAssortmentFragment call", ex.getMessage(), ex);
                        // A failed request is logged and turned into an empty object, which the
                        // handler below treats as a missing network and closes the dialog.
                        return JsonNodeFactory.instance.objectNode();
                    }
                }
            });

            observable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<JsonNode>() {
                                   @Override
                                   public void accept(JsonNode jsonNode) {
                                       try {
                                           if (!isAdded()) {
                                               return;
                                           }

                                           // A reply with no status_code, or status 204 or 400,
                                           // sets a message and closes the dialog.
                                           if (jsonNode == null || !jsonNode.has("status_code")) {
                                               ((TextView) getView().findViewById(R.id.lit_message)).setText(getString(R.string.NETWORK_NOT_AVAILABLE));
                                               dismiss();
                                               return;
                                           }

                                           if (jsonNode.get("status_code").asInt() == 204) {
                                               ((TextView) getView().findViewById(R.id.lit_message)).setText(getString(R.string.USER_NOT_FOUND));
                                               dismiss();
                                               return;
                                           }

                                           if (jsonNode.get("status_code").asInt() == 400) {
                                               ((TextView) getView().findViewById(R.id.lit_message)).setText(getString(R.string.BAD_REQUEST));
                                               dismiss();
                                               return;
                                           }

                                           // Status 200 replaces product_list_array with "obj". A
                                           // non-empty list reloads the local query; an empty one
                                           // closes the dialog. Other status codes change nothing.
                                           if (jsonNode.get("status_code").asInt() == 200) {
                                               product_list_array = (ArrayNode) jsonNode.get("obj");

                                               if (product_list_array.size() > 0) {
                                                   restartLoader();
                                               } else {
                                                   dismiss();
                                               }
                                           }

                                       } catch (Exception ex) {
                                           optimus.AddError("NextBestSKUAssortmentFragment accept", ex.getMessage(), ex);
                                       }
                                   }
                               }, new Consumer<Throwable>() {
                                   @Override
                                   public void accept(Throwable throwable) throws Exception {
                                       Exception t = new Exception(throwable.getMessage());
                                       optimus.AddError("NextBestSKUAssortmentFragment", t.getMessage(), t);
                                   }
                               }, new Action() {
                                   // The completion action hides the loading indicator after a
                                   // reply has been handled.
                                   @Override
                                   public void run() throws Exception {
                                       try {
                                           Notifications.hideLoading(getActivity());
                                       } catch (Exception ignored) {
                                       }
                                   }
                               }

                    );

        } catch (Exception ex) {
            optimus.AddError("NextBestSKUAssortmentFragment process", ex.getMessage(), ex);
        }
    }

    /**
     * Stores the server list and the added product ids under key 4 through
     * Order.add_assisted_data, along with type_id and a status_code of 200.
     */
    private void save_assisted_data() {
        try {
            ObjectNode store = JsonNodeFactory.instance.objectNode();
            store.put("type_id", type_id);
            store.put("product_list", product_list_array);
            store.put("product_selected", product_selected_array);
            store.put("status_code", 200);

            Order.add_assisted_data(4, store);
        } catch (Exception ex) {
            optimus.AddError("NextBestSKUAssortmentFragment save_assisted_data", ex.getMessage(), ex);
        }
    }

}
