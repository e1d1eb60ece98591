/*
 * Shows the items of the current order held by optimus.getOrder() and lets the user add products
 * by searching. Typing in the SearchView sets mCurFilter and schedules a delayed handler message,
 * which loads a product cursor into the suggestions adapter and closes the cursor it replaces.
 * Clicking a suggestion builds a blank item record for that product and opens DialogProduct, whose
 * reload callback refreshes the title and rebuilds the list. onViewCreated must look up the views
 * first, because bindData, bindListeners and bindTotals all use those fields.
 */
package ba.optimus.fragments.orders.quantity_and_distributor;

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
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.activities.orders.quantity_and_distributors.OrderActivity;
import ba.optimus.adapters.orders.quantity_and_distributor.OrderItemsAdapter;
import ba.optimus.data.DL_Products;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.optimus;
import ba.optimus.helpers.products.quantity_and_distributors.DialogProduct;
import ba.optimus.interfaces.callBackFunction;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class OrderItemsFragment extends BaseFragment {
    OrderItemsAdapter mOrderItemsAdapter;
    SwipeRefreshLayout swipeRefreshLayout;
    ListView list;

    Button btn_submit;

    SearchView mSearchView;
    SimpleCursorAdapter mAdapterProducts;
    /**
     * Last non-empty search text, or null when the box is empty; the handler reads it when its
     * delayed message fires.
     */
    String mCurFilter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_items, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.refresher);
            swipeRefreshLayout.setColorSchemeResources(R.color.color_primary, R.color.accent, R.color.primary_dark, R.color.colorPrimary);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    bindTotals();
                }
            });

            btn_submit = (Button) getView().findViewById(R.id.btn_end);
            list = (ListView) getView().findViewById(R.id.list);



            // Starts with no cursor and maps the name, code and barcode columns to the dropdown
            // row; rows arrive later from the handler.
            mAdapterProducts = new SimpleCursorAdapter(getActivity(), R.layout.layout_dropdown_list_item, null,
                    new String[]{"name", "code", "barcode"},
                    new int[]{R.id.name, R.id.code, R.id.barcode}, 0){
                @Override
                public void changeCursor(Cursor cursor) {
                    super.swapCursor(cursor);
                }
            };

            mSearchView = (SearchView) getView().findViewById(R.id.search);
            mSearchView.setIconified(false);
            mSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                @Override
                public boolean onSuggestionSelect(int position) {
                    return true;
                }

                @Override
                public boolean onSuggestionClick(int position) {
                    try {
                        if (mSearchView.getSuggestionsAdapter() != null && mSearchView.getSuggestionsAdapter().getCursor() != null) {

                            // Move to the clicked row before reading its product id
                            mSearchView.getSuggestionsAdapter().getCursor().moveToPosition(position);
                            // Only ProductID comes from the clicked row's product_id column;
                            // price, discount and quantity start at 0.0, the note is empty and
                            // custom is false, for the dialog to fill in.
                            ObjectNode record = JsonNodeFactory.instance.objectNode();
                            record.put("ProductID", mSearchView.getSuggestionsAdapter().getCursor().getLong(mSearchView.getSuggestionsAdapter().getCursor().getColumnIndex("product_id")));
                            record.put("Price_WS", 0.0);
                            record.put("UserDiscountPercentage", 0.0);
                            record.put("Quantity", 0.0);
                            record.put("Note", "");
                            record.put("custom", false);

                            // Once the dialog reports a change, the title and the item list are
                            // rebuilt, so a newly added product shows up in the list.
                            new DialogProduct().showDialog(getActivity(), record, new callBackFunction() {
                                @Override
                                public void reload() {
                                    bindData();
                                    bindTotals();
                                }
                            });

                            // Clearing without submitting still fires onQueryTextChange with empty
                            // text; if a filter was set, that resets mCurFilter to null and
                            // schedules an unfiltered query.
                            mSearchView.setQuery("", false);
                            mSearchView.clearFocus();
                        }
                    } catch (Exception ex) {
                        optimus.AddError("OrderItems", ex.getMessage(), ex);
                    }
                    return true;
                }
            });
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {

                    // Submitting only hides the keyboard; the search already runs as the user
                    // types, and true stops the default submit handling.
                    mSearchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    try {
                        // Called when the search text has changed. Update
                        // the search filter and schedule a delayed query
                        // with this filter.
                        String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                        // Don't do anything if the filter has not changed.
                        if (mCurFilter == null && newFilter == null) {
                            return true;
                        }
                        if (mCurFilter != null && mCurFilter.equals(newFilter)) {
                            return true;
                        }
                        mCurFilter = newFilter;

                        // Debounce: a pending query is dropped before a new one is queued, so
                        // typing "a", "ab", "abc" 100 ms apart runs one query for "abc" 500 ms
                        // after the last key.
                        handler.removeMessages(1);
                        handler.sendEmptyMessageDelayed(1, 500);

                    } catch (Exception ex) {
                        optimus.AddError("OrderItems", ex.getMessage(), ex);
                    }
                    return true;
                }
            });
            // The adapter is attached after both listeners are set, so its cursor is empty until
            // the first filter change fires the handler.
            mSearchView.setSuggestionsAdapter(mAdapterProducts);
            mSearchView.clearFocus();

            // All three depend on the views found above; bindTotals also fills the list on first
            // display.
            bindData();
            bindListeners();
            bindTotals();

            //set searchview text color black
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                EditText searchPlate = (EditText) mSearchView.findViewById(R.id.search_src_text);
                searchPlate.setTextColor(Color.BLACK);
            }


            // The suggestion dropdown gets a custom background; the null check skips this if the
            // layout has no such view.
            AutoCompleteTextView searchAutoComplete = (SearchView.SearchAutoComplete)mSearchView.findViewById(R.id.search_src_text);
            if (searchAutoComplete != null) {
                searchAutoComplete.setDropDownBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.layout_dropdown_background));
            }



        } catch (Exception e) {
            optimus.AddError("OrderItems", e.getMessage(), e);
        }
    }

    /**
     * The no-argument Handler runs messages on the looper of the thread that builds this fragment,
     * so the query and cursor swap happen there; only message 1 is handled.
     */
    private Handler handler = new Handler() {

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // swapCursor returns the previous cursor, which is closed here because
                // changeCursor was made not to; on the first query it is null.
                Cursor oldCursor = mAdapterProducts.swapCursor(DL_Products.GET(mCurFilter, false, false, 0L,0L,0L, false,false,0,0L,false,false, true));
                if (oldCursor != null) {
                    oldCursor.close();
                }
            }
        }
    };

    /**
     * Refreshes the host's title only when the host is an OrderActivity; any other host is left
     * untouched.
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
    /**
     * Does nothing without a current order; otherwise it builds a new adapter from the order's
     * items on every call and stops the pull-to-refresh spinner.
     */
    public void bindTotals() {
        try {
            if (optimus.getOrder() != null) {
                btn_submit.setText(getString(R.string.finish));
                // The adapter gets the item list itself and this fragment, so each refresh or
                // dialog reload shows the order's current contents.
                mOrderItemsAdapter = new OrderItemsAdapter(getActivity(), R.layout.layout_dropdown_list_item, optimus.getOrder().items, this, false);
                list.setAdapter(mOrderItemsAdapter);

                swipeRefreshLayout.setRefreshing(false);

                // With no items the empty view shows and the list container hides; with one or
                // more it is the other way round.
                if (optimus.getOrder().items.size() > 0) {
                    getView().findViewById(R.id.empty).setVisibility(View.GONE);
                    getView().findViewById(R.id.layout_list).setVisibility(View.VISIBLE);
                } else {
                    getView().findViewById(R.id.empty).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.layout_list).setVisibility(View.GONE);
                }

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
                    // Adds the preview on top of the container rather than replacing it, and puts
                    // it on the back stack, so Back returns to this fragment as it was.
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.left_enter, R.anim.left_exit);
                    fragmentTransaction.add(R.id.activity_frame_container, new OrderPreviewFragment(), "ORDERVIEW").addToBackStack(null).commit();
                }
            });

            // These two buttons are shown here and cast the host to OrderActivity without
            // checking, so this fragment needs that host for them to work.
            getView().findViewById(R.id.btn_device).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_device).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((OrderActivity)getActivity()).showCatalog();
                }
            });

            getView().findViewById(R.id.btn_hamburger).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_hamburger).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((OrderActivity)getActivity()).showProducts();
                }
            });
        } catch (Exception ex) {
            optimus.AddError("OrderItems bindListeners", ex.getMessage(), ex);
        }
    }

}
