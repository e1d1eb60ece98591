/*
 * Shows the lines of the current order from optimus.getOrder() and lets the user add products by
 * searching, by scanning, or through the catalog and product screens, then move on to the order
 * preview. Search text is debounced through a Handler: each real change stores the filter and
 * reschedules message 1 by 500 ms, and the handler then swaps a new product cursor into the
 * suggestion adapter. Tapping a suggestion, or a PRODUCT_SCANNED event on RxBus, opens
 * DialogProduct for that product. bindTotals redraws the list, the submit button's total and the
 * empty-state views; it runs at start, on pull-to-refresh and on ORDER_UPDATED or ORDER_SAVED
 * events. Every view field is looked up in onViewCreated, so the later methods depend on it having
 * run.
 */
package ba.optimus.fragments.orders.normal;

import android.annotation.TargetApi;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.activities.orders.OrderActivity;
import ba.optimus.activities.orders.approvement.BarcodeActivity;
import ba.optimus.adapters.orders.normal.OrderItemsAdapter;
import ba.optimus.data.DL_Products;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;
import ba.optimus.helpers.products.normal.DialogProduct;
import ba.optimus.interfaces.callBackFunction;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.reactivex.functions.Consumer;

public class OrderItemsFragment extends BaseFragment {
    SearchView mSearchView;
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Suggestion adapter behind the SearchView; it starts with no cursor and is filled only by the
     * handler's swapCursor.
     */
    SimpleCursorAdapter mAdapterProducts;
    /**
     * Last non-empty query text, or null when the box is empty; it lets onQueryTextChange skip
     * repeated text and is the filter the handler passes to DL_Products.GET.
     */
    String mCurFilter;

    ListView list;
    Button btn_submit;

    /**
     * Scroll fields are written by the list's scroll listener and read by isScrollCompleted.
     */
    int currentFirstVisibleItem;
    int currentVisibleItemCount;
    int currentScrollState;
    boolean scrolling;

    /**
     * List adapter built on the current order's items; bindTotals calls notifyDataSetChanged on it
     * after the order changes.
     */
    OrderItemsAdapter mOrderItemsAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_items, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            swipeRefreshLayout = (SwipeRefreshLayout) this.getView().findViewById(R.id.swipe_refresh_layout_report_shift);
            swipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress_1,
                    R.color.refresh_progress_2,
                    R.color.refresh_progress_3,
                    R.color.refresh_progress_4);

            // Pull-to-refresh only re-runs bindTotals, which also turns the spinner off.
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {

                    bindTotals();
                }
            });


            btn_submit = (Button) getView().findViewById(R.id.btn_submit);


            list = (ListView) getView().findViewById(R.id.list);


            // Rows map the name, code and barcode columns to the three text views; the cursor must
            // also have the product_id column read on a suggestion tap, and the _id column that
            // CursorAdapter requires.
            mAdapterProducts = new SimpleCursorAdapter(getActivity(),
                    R.layout.item_suggest, null,
                    new String[]{"name", "code", "barcode"},
                    new int[]{R.id.txt_name, R.id.txt_code, R.id.txt_barcode}, 0) {
                // changeCursor normally closes the previous cursor; sending it to swapCursor
                // leaves closing to the handler, which closes the old cursor it gets back.
                @Override
                public void changeCursor(Cursor cursor) {
                    super.swapCursor(cursor);
                }
            };

            mSearchView = (SearchView) getView().findViewById(R.id.searchView);
            // Shows the search box expanded instead of as an icon.
            mSearchView.setIconified(false);

            mSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                // Moves the adapter's cursor to the tapped row, reads product_id, and opens
                // DialogProduct with an item whose price, discount and quantity are 0 and whose
                // note is empty. Returning true marks the tap as handled, so SearchView does not
                // write the suggestion into the query box; an error is logged and still returns
                // true.
                public boolean onSuggestionClick(int position) {
                    try {
                        if (mSearchView.getSuggestionsAdapter() != null && mSearchView.getSuggestionsAdapter().getCursor() != null) {

                            ObjectNode product_item = JsonNodeFactory.instance.objectNode();
                            mSearchView.getSuggestionsAdapter().getCursor().moveToPosition(position);
                            product_item.put("ProductID", mSearchView.getSuggestionsAdapter().getCursor().getLong(mSearchView.getSuggestionsAdapter().getCursor().getColumnIndex("product_id")));
                            product_item.put("Price_WS", 0.0);
                            product_item.put("UserDiscountPercentage", 0.0);
                            product_item.put("Quantity", 0.0);
                            product_item.put("Note", "");
                            product_item.put("custom", false);
                            new DialogProduct().showDialog(getActivity(), product_item, new callBackFunction() {
                                @Override
                                public void reload() {

                                }
                            });

                            mSearchView.clearFocus();
                        }
                    } catch (Exception ex) {
                        optimus.AddError("OrderItems", ex.getMessage(), ex);
                    }
                    return true;
                }

                @Override
                public boolean onSuggestionSelect(int position) {
                    // Returning true marks the selection as handled, so moving through suggestions
                    // leaves the query text unchanged.
                    return true;
                }
            });
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {

                    // Submitting runs no search of its own; suggestions come only from text
                    // changes.
                    mSearchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    try {
                        // Empty text becomes null, so an empty box and a cleared box compare
                        // equal. Example: mCurFilter "ab" and new text "" give null, which
                        // differs, so the filter becomes null and a query is still scheduled.
                        String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                        if (mCurFilter == null && newFilter == null) {
                            return true;
                        }
                        if (mCurFilter != null && mCurFilter.equals(newFilter)) {
                            return true;
                        }
                        mCurFilter = newFilter;


                        // Removing the pending message before posting again means only the last
                        // change in any 500 ms window runs a query; typing "a", "ab", "abc" 100 ms
                        // apart gives one query, for "abc".
                        handler.removeMessages(1);
                        handler.sendEmptyMessageDelayed(1, 500);

                    } catch (Exception ex) {
                        optimus.AddError("OrderItems", ex.getMessage(), ex);
                    }
                    return true;
                }
            });


            mSearchView.setSuggestionsAdapter(mAdapterProducts);
            mSearchView.clearFocus();

            mOrderItemsAdapter = new OrderItemsAdapter(getActivity(), R.layout.item_suggest, optimus.getOrder().items, this, false);
            list.setAdapter(mOrderItemsAdapter);


            // Both calls read btn_submit, list, swipeRefreshLayout and mOrderItemsAdapter, so they
            // must stay after the lookups above.
            bindListeners();

            bindTotals();

            // Below Lollipop the search text is set to black.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                EditText txtSearch = ((EditText) mSearchView.findViewById(androidx.appcompat.R.id.search_src_text));
                txtSearch.setTextColor(Color.BLACK);
            }

            // The suggestion dropdown gets the list_white background; the null check covers a
            // layout without that view.
            SearchView.SearchAutoComplete theTextArea = mSearchView.findViewById(androidx.appcompat.R.id.search_src_text);
            if (theTextArea != null) {
                theTextArea.setDropDownBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.list_white));
            }


            // Listens on channel 0 with this fragment as subscriber; the isAdded check drops
            // events that arrive while the fragment is detached, since the handlers below need
            // getActivity and getString.
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object o) {
                    try {

                        if (!OrderItemsFragment.this.isAdded()) {
                            return;
                        }
                        EventData eventData = (EventData) o;

                        // Order changes only redraw the list and totals.
                        if (eventData.message == "ORDER_UPDATED" || eventData.message == "ORDER_SAVED") {
                            bindTotals();
                        }

                        if (eventData.message == "PRODUCT_SCANNED") {
                            // A null node means the scan matched no product, so the user sees a
                            // not-found notification.
                            if (eventData.node == null) {
                                Notifications.showNotification(getContext(), "", getString(R.string.product_not_found), 2);
                            } else {
                                // Builds the same zero-valued item as a suggestion tap, taking
                                // ProductID from the event node.
                                ObjectNode product_item = JsonNodeFactory.instance.objectNode();
                                product_item.put("ProductID", eventData.node.get("ProductID").asLong());
                                product_item.put("Price_WS", 0.0);
                                product_item.put("UserDiscountPercentage", 0.0);
                                product_item.put("Quantity", 0.0);
                                product_item.put("Note", "");
                                product_item.put("custom", false);
                                new DialogProduct().showDialog(getActivity(), product_item, new callBackFunction() {
                                    @Override
                                    public void reload() {

                                    }
                                });
                            }

                        }
                    } catch (Exception ex) {
                        optimus.AddError("OrderItems onReceive", ex.getMessage(), ex);
                    }
                }
            });


            // Stores the latest scroll position and state; a change of scroll state triggers
            // isScrollCompleted.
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

        } catch (Exception ex) {
            optimus.AddError("OrderItems", ex.getMessage(), ex);
        }

    }

    /**
     * Handler on the looper of the thread that builds the fragment; message 1 is the debounced
     * product search.
     */
    private Handler handler = new Handler() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Queries products for mCurFilter, which may be null when the box is empty, puts
                // the new cursor in the adapter, and closes the cursor it replaced.
                Cursor oldCursor = mAdapterProducts.swapCursor(DL_Products.GET(mCurFilter, false, false, 0l, 0l, 0l, false, false, 0, 0l, false, false, true));
                if (oldCursor != null) {
                    oldCursor.close();
                }
            }
        }
    };

    /**
     * Returns early when the fragment is detached or there is no order. When the user's JOINED
     * flag is set the items are sorted first. The list and spinner are then refreshed and the
     * submit label and empty-state views are set from the order.
     */
    public void bindTotals() {
        try {
            if (!OrderItemsFragment.this.isAdded()) {
                return;
            }

            if (optimus.getOrder() != null) {

                if (optimus.getUser_2().JOINED) {
                    optimus.getOrder().sort_items();
                }


                mOrderItemsAdapter.notifyDataSetChanged();

                swipeRefreshLayout.setRefreshing(false);

                // The label is the submit string, ": " and the formatted GrandTotal when
                // TOTALS_WITH_TAX is set, or Total otherwise; it passes through Html.fromHtml, so
                // markup in the submit string is rendered.
                btn_submit.setText(Html.fromHtml(getString(R.string.submit) + ": " + Common.GenerateFormat(optimus.getUser_2().TOTALS_WITH_TAX ? optimus.getOrder().GrandTotal : optimus.getOrder().Total)));

                // An empty order shows incl_nocontent and hides lit_items; any item reverses this.
                if (optimus.getOrder().items.size() > 0) {
                    getView().findViewById(R.id.incl_nocontent).setVisibility(View.GONE);
                    getView().findViewById(R.id.lit_items).setVisibility(View.VISIBLE);
                } else {
                    getView().findViewById(R.id.incl_nocontent).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.lit_items).setVisibility(View.GONE);
                }
            }

        } catch (Exception ex) {
            optimus.AddError("OrderItems", ex.getMessage(), ex);
        }
    }

    /**
     * Wires the submit, catalog, product and camera buttons; it relies on getView being set, and
     * one failure is logged and stops the later wiring.
     */
    private void bindListeners() {
        try {

            btn_submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Adds the preview on top of this fragment in content_frame with tag
                    // ORDERVIEW, and adds the step to the back stack so Back returns here.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right)
                            .add(R.id.content_frame, new OrderPreviewFragment(), "ORDERVIEW")
                            .addToBackStack(null)
                            .commit();
                }
            });

            getView().findViewById(R.id.btn_catalog).setVisibility(View.VISIBLE);
            // The catalog and product buttons cast the host to OrderActivity, so they work only
            // inside that activity.
            getView().findViewById(R.id.btn_catalog).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((OrderActivity) getActivity()).showCatalog();
                }
            });

            getView().findViewById(R.id.btn_product).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_product).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((OrderActivity) getActivity()).showProducts();
                }
            });

            getView().findViewById(R.id.btn_camera).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {

                        // Opens BarcodeActivity for scanning; errors are logged.
                        Intent i = new Intent(getActivity(), BarcodeActivity.class);
                        startActivity(i);

                    } catch (Exception ex) {
                        optimus.AddError("OrderItems btn_camera", ex.getMessage(), ex);
                    }
                }
            });


        } catch (Exception ex) {
            optimus.AddError("OrderItems bindListeners", ex.getMessage(), ex);
        }
    }


    /**
     * Acts only when the list is idle and shows at least one row, and the fragment is still
     * attached, then walks the visible child views.
     */
    public void isScrollCompleted() {
        try {
            if (currentVisibleItemCount > 0 && currentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                if (!OrderItemsFragment.this.isAdded()) {
                    return;
                }

                int sdf = list.getChildCount();
                for (int i = 0; i < sdf; i++) {
                    View v = list.getChildAt(i);
                }

            }
        } catch (Exception ex) {
            optimus.AddError("OrderItemsFragment isScrollCompleted", ex.getMessage(), ex);
        }
    }


}
