/*
 * Lets the user build the current order: a search view suggests products, and the list shows the
 * items already in the shared order from optimus.getOrder(). Typing stores mCurFilter and, 500 ms
 * after the last change, handler message 1 swaps a DL_Products.GET cursor into the suggestions
 * adapter. Tapping a suggestion builds a zeroed item for that product and opens DialogProduct,
 * whose reload callback runs bindData and bindTotals. bindTotals rebuilds the list adapter and
 * toggles the empty and header views, while the buttons open the order preview or ask
 * OrderActivity for the catalog or product screens.
 */
package ba.optimus.fragments.orders.template;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.activities.orders.template.OrderActivity;
import ba.optimus.adapters.orders.quantity_and_distributor.OrderItemsAdapter;
import ba.optimus.data.DL_Products;
import ba.optimus.fragments.orders.normal.OrderPreviewFragment;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.optimus;
import ba.optimus.helpers.products.quantity_and_distributors.DialogProduct;
import ba.optimus.interfaces.callBackFunction;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class OrderItemsFragment extends BaseFragment {

    ListView list;

    /**
     * Feeds the search suggestions, mapping the cursor's name, code and barcode columns to the row
     * views; its cursor is set only by the handler.
     */
    SimpleCursorAdapter mAdapterProducts;

    SearchView mSearchView;
    // If non-null, this is the current filter the user has provided.
    String mCurFilter;

    OrderItemsAdapter mOrderItemsAdapter;

    SwipeRefreshLayout swipeRefreshLayout;

    Button btn_submit;

    public OrderItemsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_items, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.pull_to_refresh);
            swipeRefreshLayout.setColorSchemeResources(R.color.gplus_color_1, R.color.gplus_color_2, R.color.gplus_color_3, R.color.gplus_color_4);

            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    // Pull-to-refresh rebuilds the list from the order already in memory; it does
                    // not query the database.
                    bindTotals();
                }
            });

            btn_submit = (Button) getView().findViewById(R.id.btn_submit);
            list = (ListView) getView().findViewById(R.id.list);

            // Create an empty adapter we will use to display the loaded data.
            mAdapterProducts = new SimpleCursorAdapter(getActivity(),
                    R.layout.item_order_items_list,
                    null,
                    new String[]{"name", "code", "barcode"},
                    new int[]{R.id.name, R.id.code, R.id.barcode},
                    0) {
                @Override
                public void changeCursor(Cursor cursor) {
                    // changeCursor normally closes the cursor it replaces; routing it to
                    // swapCursor leaves closing to the handler, which closes each cursor it swaps
                    // out.
                    super.swapCursor(cursor);
                }
            };

            mSearchView = (SearchView) getView().findViewById(R.id.searchView);
            mSearchView.setIconified(false);

            mSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {

                @Override
                public boolean onSuggestionSelect(int position) {
                    // Returning true tells SearchView the event is handled, so it does not rewrite
                    // the query text with the highlighted suggestion.
                    return true;
                }

                @Override
                public boolean onSuggestionClick(int position) {

                    try {
                        // No suggestions exist until the first debounced search has run.
                        if (mSearchView.getSuggestionsAdapter() == null || mSearchView.getSuggestionsAdapter().getCursor() == null) {
                            return true;
                        }

                        ObjectNode processObject = JsonNodeFactory.instance.objectNode();

                        // Moves to the tapped row so the product_id read next belongs to it.
                        mSearchView.getSuggestionsAdapter().getCursor().moveToPosition(position);
                        processObject.put("ProductID", mSearchView.getSuggestionsAdapter().getCursor().getLong(mSearchView.getSuggestionsAdapter().getCursor().getColumnIndex("product_id")));
                        // The new item starts with zero price, discount and quantity, an empty
                        // note and custom false, for DialogProduct to fill in.
                        processObject.put("Price_WS", 0.0);
                        processObject.put("UserDiscountPercentage", 0.0);
                        processObject.put("Quantity", 0.0);
                        processObject.put("Note", "");
                        processObject.put("custom", false);

                        new DialogProduct().showDialog(getActivity(), processObject, new callBackFunction() {
                            @Override
                            public void reload() {
                                // After the dialog reports a change, the title and the item list
                                // are rebuilt so the new item shows.
                                bindData();
                                bindTotals();
                            }
                        });

                        // Clearing the query fires onQueryTextChange with "", which sets
                        // mCurFilter to null and schedules a suggestion query with a null filter
                        // 500 ms later.
                        mSearchView.setQuery("", false);
                        mSearchView.clearFocus();
                    } catch (Exception ex) {
                        optimus.AddError("OrderItems", ex.getMessage(), ex);
                    }

                    return true;
                }
            });

            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    mSearchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    try {
                        // Called when the search text has changed.
                        String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                        // Don't do anything if the filter hasn't actually changed.
                        if (mCurFilter == null && newFilter == null) {
                            return true;
                        }
                        if (mCurFilter != null && mCurFilter.equals(newFilter)) {
                            return true;
                        }
                        mCurFilter = newFilter;
                        handler.removeMessages(1);
                        // Quick typing of "abc" cancels the earlier messages and gives one product
                        // query 500 ms after the "c".
                        handler.sendEmptyMessageDelayed(1, 500);
                    } catch (Exception ex) {
                        optimus.AddError("OrderItems", ex.getMessage(), ex);
                    }
                    return true;
                }
            });

            // Registering the adapter links SearchView's suggestion dropdown to the cursor the
            // handler supplies.
            mSearchView.setSuggestionsAdapter(mAdapterProducts);
            mSearchView.clearFocus();

            // Order matters: bindListeners and bindTotals use list, btn_submit and the refresh
            // layout assigned above.
            bindData();

            bindListeners();

            bindTotals();


            // Below Lollipop the search text colour is forced to black.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                EditText searchEditText = (EditText) mSearchView.findViewById(R.id.search_src_text);
                searchEditText.setTextColor(Color.BLACK);
            }

            AutoCompleteTextView autoComplete = (SearchView.SearchAutoComplete) mSearchView.findViewById(R.id.search_src_text);

            // The lookup may find no view, so the dropdown background is set only when the view
            // exists.
            if (autoComplete != null) {
                autoComplete.setDropDownBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_border_solid_white_background));
            }

        } catch (Exception ex) {
            optimus.AddError("OrderItems", ex.getMessage(), ex);
        }
    }

    /**
     * Only refreshes the host's title, and only when the host is an OrderActivity; with any other
     * host nothing happens.
     */
    public void bindData() {
        try {
            if (getActivity() instanceof OrderActivity) {
                ((OrderActivity) getActivity()).setTitle();
            }

        } catch (Exception ex) {
            optimus.AddError("OrderItems bindData", ex.getMessage(), ex);
        }
    }

    public void bindTotals() {
        try {

            // A new adapter is built over the order's items list on every call, so changes made to
            // that list elsewhere appear after the next bindTotals.
            mOrderItemsAdapter = new OrderItemsAdapter(getActivity(), R.layout.item_order_items_list, optimus.getOrder().items, this, false);

            list.setAdapter(mOrderItemsAdapter);
            swipeRefreshLayout.setRefreshing(false);

            // With at least one item the button reads as preview and the header replaces the
            // empty-state container; with none the container shows and the header hides.
            if (optimus.getOrder() != null && optimus.getOrder().items.size() > 0) {
                btn_submit.setText(getString(R.string.txt_preview));
                getView().findViewById(R.id.ll_container).setVisibility(View.GONE);
                getView().findViewById(R.id.header).setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(R.id.ll_container).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.header).setVisibility(View.GONE);
            }

        } catch (Exception ex) {
            optimus.AddError("OrderItems", ex.getMessage(), ex);
        }
    }

    private void bindListeners() {

        try {

            btn_submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The preview is added over mainContent with slide animations and a back-stack
                    // entry, so Back returns to this list.
                    OrderPreviewFragment orderPreviewFragment = new OrderPreviewFragment();
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.slide_left_in, R.anim.slide_right_out)
                            .add(R.id.mainContent, orderPreviewFragment, "ORDERVIEW")
                            .addToBackStack(null)
                            .commit();
                }
            });

            getView().findViewById(R.id.ib_group).setVisibility(View.VISIBLE);

            getView().findViewById(R.id.ib_group).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((OrderActivity) getActivity()).showCatalog();
                }
            });


            getView().findViewById(R.id.ib_barcode).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.ib_barcode).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((OrderActivity) getActivity()).showProducts();
                }
            });

        } catch (Exception ex) {
            optimus.AddError("OrderItems bindListeners", ex.getMessage(), ex);
        }
    }

    private Handler handler = new Handler() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Runs the product query with the current filter, which may be null, and puts
                    // the result in the suggestions adapter; swapCursor does not close the
                    // replaced cursor, so it is closed here.
                    Cursor oldCursor = mAdapterProducts.swapCursor(DL_Products.GET(mCurFilter, false, false, 0L, 0L, 0L, false, false, 0, 0L, false, false, true));
                    if (oldCursor != null) {
                        oldCursor.close();
                    }
                    break;
            }

        }
    };

}
