/*
 * Shows the product catalogue as a grid backed by a CursorLoader that queries DL_Products with the
 * current search text, category, brand, type, flag filters, sort direction and assortment held in
 * this fragment's fields. Search edits are debounced through a Handler message (what == 1) that
 * restarts the loader 500 ms after the last change. Filter, sort, category, brand, type and
 * assortment dialogs get a reference to this fragment, and assortment picks also arrive over
 * RxBus. After a load, or whenever scrolling stops, each on-screen cell's ViewHolder is passed to
 * load_product_details. That method fetches the product for the current client and delivery place
 * on an IO thread, then fills in colour, image, prices and ordered quantity on the main thread.
 */
package ba.optimus.fragments.products;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;

import androidx.appcompat.widget.SearchView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.adapters.ProductsCatalogAdapter;
import ba.optimus.data.DL_Additional;
import ba.optimus.data.DL_Products;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.glide.data_fetcher;
import ba.optimus.helpers.optimus;
import ba.optimus.models.OrderItem;
import ba.optimus.models.Product;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;

public class ProductsCatalogFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    GridView grid;
    private Handler handler;
    /**
     * Updated by onScroll; isScrollCompleted needs the count to be above zero before it loads
     * details.
     */
    int currentFirstVisibleItem ;
    int currentVisibleItemCount ;
    boolean scrolling;
    int currentScrollState;
    ProductsCatalogAdapter mAdapter;
    /**
     * Null when the search box is empty, never an empty string; loadInBackground turns null into
     * "" for the query.
     */
    String mCurFilter;
    SwipeRefreshLayout swipeRefreshLayout;
    SearchView mSearchView;
    /**
     * ClientID and DeliveryPlaceID stay 0 until taken from the arguments or the current order. A
     * CategoryID of 0 is the state the back key restores.
     */
    Long CategoryID = 0L, BrandID = 0L, TypeID = 0L, ClientID = 0L, DeliveryPlaceID = 0L;
    Boolean hasOrdered = false, hasAction = false, hasArranged = false, hasApproved = false, store_check_unlisted = false,currently_in_basket=false;
    /**
     * Passed straight to DL_Products.GET. It is set from the data layer when assortments are
     * forced, or from an ASSORTMENT_SELECTED event.
     */
    Long assortment_id=0L;
    LoaderManager loaderManager;
    JsonNode assortment_data;

    /**
     * Read from the "sort_direction" preference each time the view is created, defaulting to 0.
     */
    int sort_direction = 0;


    public ProductsCatalogFragment() {
        JsonNodeFactory.instance.objectNode();

        // Messages with what == 1 act as a debounce token: a search edit removes any pending one
        // and posts a new one, so only the last edit restarts the loader.
        this.handler = new Handler() {
            @Override
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    restartLoader();
                }
            }
        };

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.products_catalog_fragment, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {

            // The preference is re-read on every view creation, so a sort change saved elsewhere
            // takes effect the next time the view is built.
            SharedPreferences optimusprefs = getActivity().getSharedPreferences("optimusprefs", Context.MODE_PRIVATE);
            sort_direction = optimusprefs.getInt("sort_direction", 0);

            // Checking get(...) for null tells a missing argument apart from a real value, because
            // getLong returns 0 for a missing key.
            if (getArguments() != null && getArguments().get("ID") != null) {
                ClientID = getArguments().getLong("ID");
            }

            if (getArguments() != null && getArguments().get("SecondID") != null) {
                DeliveryPlaceID = getArguments().getLong("SecondID");
            }


            // Falls back to the open order only when no ID was passed in. An explicit argument
            // wins over the order.
            if (ClientID == 0L && optimus.getOrder()!=null && optimus.getOrder().client!=null) {
                ClientID = optimus.getOrder().client.ClientID;
            }

            if (DeliveryPlaceID == 0L && optimus.getOrder()!=null && optimus.getOrder().delivery_place!=null) {
                DeliveryPlaceID = optimus.getOrder().delivery_place.DeliveryPlaceID;
            }

            // With FORCE_ASSORTMENTS, hasAssortments gives an initial id, which is then replaced
            // by the first listed assortment. For example, a list starting with
            // {"assortment_id":7} leaves assortment_id at 7; an empty list keeps the
            // hasAssortments value.
            if(optimus.currentUser.FORCE_ASSORTMENTS && optimus.getOrder()!=null && optimus.getOrder().delivery_place!=null){
                assortment_id=DL_Products.hasAssortments(optimus.getOrder().delivery_place.DeliveryPlaceID);

                if(optimus.getOrder()!=null && optimus.getOrder().delivery_place!=null){
                    JsonNode assortments= DL_Products.GET_Assortments(optimus.getOrder().delivery_place.DeliveryPlaceID);
                    if(assortments.size()>0){
                        assortment_id =assortments.get(0).get("assortment_id").asLong();
                    }
                }
            }

            // Each dialog below gets this fragment through its fragment field so it can act on the
            // catalogue.
            View card_filter = getView().findViewById(R.id.card_filter);
            card_filter.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.ly_filter).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductFiltersFragment filter_fragment = ProductFiltersFragment.newInstance();
                    filter_fragment.fragment = ProductsCatalogFragment.this;
                    filter_fragment.show(getFragmentManager(), "productFiltersFragment");
                }
            });

            getView().findViewById(R.id.ly_setings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductSortFragment sort_fragment = ProductSortFragment.newInstance();
                    sort_fragment.fragment = ProductsCatalogFragment.this;
                    sort_fragment.show(getFragmentManager(), "productSortFragment");
                }
            });

            getView().findViewById(R.id.ly_assortment_list).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductAssortmentsListFragment sort_fragment = ProductAssortmentsListFragment.newInstance();
                    sort_fragment.fragment = ProductsCatalogFragment.this;
                    sort_fragment.show(getFragmentManager(), "productAssortmentsListFragment");
                }
            });

            getView().findViewById(R.id.tab_header).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.imgbtn_Categories).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.imgbtn_Categories).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductCategoriesFragment categories_fragment = ProductCategoriesFragment.newInstance();
                    categories_fragment.fragment = ProductsCatalogFragment.this;
                    categories_fragment.show(getFragmentManager(), "productCategoriesFragment");
                }
            });

            getView().findViewById(R.id.imgbtn_Brands).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.imgbtn_Brands).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductBrandsFragment brands_fragment = ProductBrandsFragment.newInstance();
                    brands_fragment.fragment = ProductsCatalogFragment.this;
                    brands_fragment.show(getFragmentManager(), "productBrandsFragment");
                }
            });

            View imgbtn_Types  = getView().findViewById(R.id.imgbtn_Types);
            // The types button is made visible only when at least one product type exists. The
            // cursor is closed right after counting because nothing else uses it.
            Cursor product_types = DL_Additional.Get_ProductTypes();
            if(product_types.getCount()>0){
                imgbtn_Types.setVisibility(View.VISIBLE);
            }
            product_types.close();
            imgbtn_Types.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductTypeFragment type_fragment = ProductTypeFragment.newInstance();
                    type_fragment.fragment = ProductsCatalogFragment.this;
                    type_fragment.show(getFragmentManager(), "productTypeFragment");
                }
            });




            // Set up search view
            mSearchView = (SearchView) getView().findViewById(R.id.searchView);
            mSearchView.setVisibility(View.VISIBLE);
            // Expands the search view to show the text field; the clearFocus call after the
            // listener is set keeps it from taking focus on open.
            mSearchView.setIconified(false);
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting only drops focus; the text is already applied through
                    // onQueryTextChange.
                    mSearchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Called when the action bar search text has changed.  Update
                    // the search filter, and restart the loader to do a new query
                    // with this filter.

                    String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                    // Don't do anything if the filter hasn't actually changed.
                    // Prevents restarting the loader when restoring state.
                    if (mCurFilter == null && newFilter == null) {
                        return true;
                    }
                    if (mCurFilter != null && mCurFilter.equals(newFilter)) {
                        return true;
                    }
                    mCurFilter = newFilter;

                    ProductsCatalogFragment.this.handler.removeMessages(1);
                    ProductsCatalogFragment.this.handler.sendEmptyMessageDelayed(1, 500L);

                    return true;
                }
            });
            mSearchView.clearFocus();

            // Before Lollipop the search text colour is set to black explicitly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                EditText searchEditText = (EditText) mSearchView.findViewById(R.id.search_src_text);
                searchEditText.setTextColor(Color.BLACK);
            }


            swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipeProducts);
            swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimaryDark, R.color.colorHighlight, R.color.colorRed, R.color.colorAccent);

            grid = (GridView) getView().findViewById(R.id.product_list_grid);

            // The adapter starts with no cursor; onLoadFinished supplies one. It also receives
            // this fragment.
            mAdapter = new ProductsCatalogAdapter(getActivity(), null, this);
            grid.setAdapter(mAdapter);

            grid.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Every state change calls isScrollCompleted, but only the idle state passes
                    // its check, so details load once scrolling ends.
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
            // initLoader reuses an existing loader with id 0 if there is one, for example after a
            // configuration change, instead of querying again.
            loaderManager.initLoader(0, null, this);

            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    restartLoader();
                }
            });

            // Subscribes this fragment on RxBus channel 0.
            RxBus.subscribe(0, this, new Consumer<Object>() {
                        @Override
                        public void accept(Object o) {
                            try {
                                // Events can arrive while the fragment is detached; without this
                                // guard, restartLoader and later view lookups would run with no
                                // host.
                                if (!isAdded()) {
                                    return;
                                }

                                EventData event_data=(EventData)o;

                                if(event_data.message=="ASSORTMENT_SELECTED"){
                                    JsonNode data=event_data.node;

                                    // A positive assortment_id keeps the event's "data" node; 0 or
                                    // less stores an empty object instead. Either way the grid
                                    // reloads with the new id.
                                    assortment_id=  data.get("assortment_id").asLong();
                                    if(assortment_id >0){
                                        assortment_data=data.get("data");
                                    }else{
                                        assortment_data=JsonNodeFactory.instance.objectNode();
                                    }

                                    restartLoader();
                                }


                            } catch (Exception e) {
                                optimus.AddError("ProductCatalog onReceive",e.getMessage(),e);
                            }
                        }
                    }


            );

        } catch (Exception e) {
            optimus.AddError("ProductCatalog",e.getMessage(),e);
        }

    }

    /**
     * Loads details for all grid children currently attached, which are the recycled cell views on
     * screen. It does this when at least one item was reported visible and the scroll state is
     * idle. Each child's tag must be a ViewHolder set by the adapter.
     */
    public void isScrollCompleted() {
        try {
            if (currentVisibleItemCount > 0 && currentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                if (isAdded()) {
                // Scrolling has stopped: load details for every visible item

                final int childCount = this.grid.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View v = this.grid.getChildAt(i);
                    ViewHolder mViewHolder = (ViewHolder) v.getTag();
                    load_product_details(mViewHolder);
                }
            }

        } catch (Exception e) {
            optimus.AddError("ProductCatalog isScrollCompleted",e.getMessage(),e);
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        try {
            // Fills in details for cells already laid out when the fragment comes back to the
            // foreground.
            isScrollCompleted();


            // The root view must be focusable and focused to receive the back key through the
            // listener below.
            getView().setFocusable(true);
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    try {
                        // Only key-up events are handled; key-down and other keys fall through and
                        // return false.
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                // Back clears the category filter and consumes the key unless that
                                // category is the one pinned as the order's first selected
                                // category while SHOW_FILTER_CATEGORIES is on. Example: CategoryID
                                // 5 with selected list [5] and the flag on returns false, so
                                // normal back navigation happens. With the list [3], the filter
                                // resets to 0 and the grid reloads.
                                if ((CategoryID > 0)&& (!optimus.getUser_2().SHOW_FILTER_CATEGORIES || optimus.getOrder() == null || optimus.getOrder().selected_category_list.size() ==0 || !CategoryID.equals(optimus.getOrder().selected_category_list.get(0)))) {
                                    CategoryID=0L;
                                    restartLoader();
                                    return true;
                                } else {
                                    return false;
                                }
                            }
                        }
                    } catch (Exception e) {
                        optimus.AddError("ProductCatalog", e.getMessage(),e );
                    }

                    return false;
                }
            });

        } catch (Exception e) {
            optimus.AddError("ProductCatalog", e.getMessage(), e);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * A CursorLoader with no URI is used only for its background threading. loadInBackground is
     * overridden to call the data layer, and it reads the filter fields at load time, so callers
     * change fields first and then restart.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // This is called when a new Loader needs to be created.  This
        // fragment only has one Loader, so we don't care about the ID.

        return new CursorLoader(getActivity(), null, null, null, null, null) {
            @Override
            public Cursor loadInBackground() {
                Cursor cursor = null;
                try {
                    String args = (mCurFilter == null) ? "" : mCurFilter;
                    // The final true argument and the field order must match DL_Products.GET's
                    // parameter list. If the call throws, the error is logged and a null cursor is
                    // delivered.
                    cursor = DL_Products.GET(args, hasArranged, hasAction, CategoryID, BrandID,TypeID, hasOrdered, hasApproved, sort_direction, assortment_id, store_check_unlisted,  currently_in_basket,  true);
                } catch (Exception e) {
                    optimus.AddError("ProductCatalog", e.getMessage(), e);
                }
                return cursor;
            }
        };

    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        try {
            // The adapter now shows the new rows; a null cursor empties the grid.
            mAdapter.swapCursor(cursor);

            // Posting to the layout's queue stops the refresh spinner after any pending layout
            // pass, including one started by restartLoader.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });

            // The 500 ms delay gives the grid time to lay out cells for the new cursor before
            // isScrollCompleted reads its children. The getActivity check skips the pass if the
            // fragment was detached in the meantime.
            final Handler handler_delay = new Handler();
            handler_delay.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    isScrollCompleted();
                                } catch (Exception e) {
                                    optimus.AddError("ProductCatalog",e.getMessage(),e);
                                }

                            }
                        });
                    }
                }
            }, 500);

            // The empty-result message appears only for a real cursor with zero rows; a null
            // cursor from a failed query hides it.
            if (cursor != null && cursor.getCount() == 0) {
                getView().findViewById(R.id.bottom_message).setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(R.id.bottom_message).setVisibility(View.GONE);
            }


        } catch (Exception e) {
            optimus.AddError("ProductCatalog",e.getMessage(),e);
        }


    }

    /**
     * Removing the cursor here keeps the adapter from reading a cursor the LoaderManager is about
     * to close.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        mAdapter.swapCursor(null);
    }


    /**
     * Shared entry point for search debounce, swipe refresh, the back key and assortment events.
     * It shows the spinner, then discards the current loader and starts a fresh query with the
     * current fields. Nothing happens while the fragment is not added, and exceptions here are not
     * logged.
     */
    public void restartLoader() {
        try {
            if (isAdded()) {
                swipeRefreshLayout.setRefreshing(true);

                loaderManager.restartLoader(0, null, this);

            }
        } catch (Exception e) {

        }

    }



    /**
     * Runs the per-product lookup on an IO scheduler and applies the result on the main thread.
     * One call is made per visible cell each time scrolling settles or a load finishes.
     */
    private void load_product_details(final ViewHolder mViewHolder) {

        try {
            Observable.fromCallable(new Callable<Product>() {
                @Override
                public Product call() {
                    try {
                        // The client and delivery place are passed as a two-element Long array in
                        // that order. A failure is logged and replaced by an empty Product, so the
                        // chain emits a value rather than an error.
                        return DL_Products.GET(mViewHolder.ID, new Long[] {ClientID, DeliveryPlaceID});
                    } catch (Exception e) {
                        optimus.AddError("ProductCatalog call",e.getMessage(),e);
                        return new Product();
                    }

                }
            })    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Product>() {
                        @Override
                            public void accept(Product mItem) {
                                try {
                                    // The result may land after the fragment is detached; stopping
                                    // here avoids calling getActivity on a missing host below.
                                    if (!isAdded()) {
                                        return;
                                    }


                                    // Items without a PriceList are skipped entirely, which
                                    // includes any fallback Product that lacks one.
                                    if (mViewHolder != null && mItem != null && mItem.PriceList != null) {


                                        // type_color must be a string Color.parseColor accepts,
                                        // such as "#FF0000". An empty value falls back to the gray
                                        // resource.
                                        if (!TextUtils.isEmpty(mItem.type_color)) {
                                            mViewHolder.lit_text.setTextColor(Color.parseColor(mItem.type_color));
                                        } else {
                                            mViewHolder.lit_text.setTextColor(getActivity().getResources().getColor(R.color.colorGray));
                                        }

                                        // The first document's id is appended as the v parameter,
                                        // so the image URL changes when that document changes;
                                        // with no documents it is empty.
                                        String version=(mItem.documents.size()>0) ? Long.toString(mItem.documents.get(0).DocumentID):"";
                                        data_fetcher.load_from_response(getActivity(), mViewHolder.img, optimus.URL_Image+"GET?param={\"id\":0,\"item_id\":" + mItem.ProductID + ",\"option_id\":4,\"h\":256,\"w\":0,\"transparent\":true}&v="+version);


                                        // When SHOW_DISCOUNT is off, the discount and base-price
                                        // fields are hidden before any text is set.
                                        if (!optimus.getUser_2().SHOW_DISCOUNT) {
                                            mViewHolder.lit_sub_total.setVisibility(View.GONE);
                                        }
                                        if (!optimus.getUser_2().SHOW_DISCOUNT) {
                                            mViewHolder.lit_sup_total.setVisibility(View.GONE);
                                        }


                                        // ORDER_MODEL 3 hides all three price fields. Otherwise it
                                        // shows the wholesale price, the discount only when above
                                        // zero (for example 10 shows "-10%" as formatted by
                                        // Common), and the base price.
                                        if (optimus.getUser_2().ORDER_MODEL != 3) {
                                            mViewHolder.lit_total.setText(Common.GenerateFormat(mItem.PriceList.Price_WS));
                                            if (mItem.PriceList.DiscountPerecentage > 0)
                                                mViewHolder.lit_sub_total.setText("-" + Common.GenerateFormat(mItem.PriceList.DiscountPerecentage) + "%");
                                            mViewHolder.lit_sup_total.setText(Common.GenerateFormat(mItem.PriceList.Price_WS_BASE));
                                        } else {
                                            mViewHolder.lit_total.setVisibility(View.GONE);
                                            mViewHolder.lit_sub_total.setVisibility(View.GONE);
                                            mViewHolder.lit_sup_total.setVisibility(View.GONE);
                                        }

                                        // The first order line with this product's id sets the "x
                                        // quantity" label; products not in the order keep whatever
                                        // text the cell already had.
                                        if(optimus.getOrder()!=null) {
                                            for (OrderItem lInOrder : optimus.getOrder().items) {
                                                if (lInOrder.ProductID == mViewHolder.ID.longValue()) {
                                                    mViewHolder.lit_avatar.setText(Html.fromHtml("x " + Common.GenerateFormat(lInOrder.Quantity)));
                                                    break;
                                                }
                                            }
                                        }

                                    }

                                } catch (Exception e) {
                                    optimus.AddError("ProductCatalog onNext",e.getMessage(),e);
                                }

                            }



                    }, new Consumer<Throwable>() {
                        // Errors that reach the subscriber are logged as a new Exception carrying
                        // only the message.
                        @Override
                        public void accept(Throwable e) throws Exception {
                            Exception ee = new Exception(e.getMessage());
                            optimus.AddError("ProductCatalog Throwable",ee.getMessage(),ee);
                        }
                    })
            ;
        } catch (Exception e) {
            optimus.AddError("ProductCatalog load_product_details",e.getMessage(),e);
        }
    }


}
