/*
 * Shows a full-screen dialog where the user walks a product category tree and picks a category for
 * a host products list. On view creation it works out a starting CategoryID from the host fragment
 * or the current order. A CursorLoader then fetches categories for that ID and the current search
 * text into a ProductCategoriesAdapter. The "all" header either climbs one level or closes the
 * dialog, typing reloads after a 500 ms pause, and swipe-to-refresh reloads at once. On dismiss,
 * CategoryID is written back to the host, the host's BrandID is reset to 0 and its loader is
 * restarted; a cancel first copies the host's own category back, so the host's category stays the
 * same.
 */
package ba.optimus.fragments.products;

import android.annotation.TargetApi;
import android.content.DialogInterface;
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.adapters.ProductCategoriesAdapter;
import ba.optimus.data.DL_Products;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.optimus;

public class ProductCategoriesFragment extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public AppCompatActivity activity;
    /**
     * Host list that receives the chosen category. Only ProductsFragment and
     * ProductsCatalogFragment are acted on; any other value, null included, is ignored. Set it
     * before the view is created, because the starting category is read from it in onViewCreated.
     */
    public Fragment fragment;
/**
 * Category passed with the search text to DL_Products.GET_Categories and written back to the host
 * on dismiss. The header treats 0 as the top and closes the dialog there instead of climbing
 * further.
 */
public Long CategoryID=0L;

    public static ProductCategoriesFragment newInstance() {
        return new ProductCategoriesFragment();
    }

    public ProductCategoriesFragment() {
        fragment=null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.AppThemeFullScreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // This layout is shared with ProductFiltersFragment and must provide the et_search,
        // swipeRefreshLayout and list ids used in onViewCreated.
        return inflater.inflate(R.layout.frgm_listview, container, false);
    }


    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        try{
            if (this.fragment instanceof ProductsFragment) {
             CategoryID=((ProductsFragment) this.fragment).CategoryID;
            }

            if (this.fragment instanceof ProductsCatalogFragment) {
                CategoryID=((ProductsCatalogFragment) this.fragment).CategoryID;
            }


        }catch (Exception e){
            optimus.AddError("ProductCategoriesFragment onCancel", e.getMessage(), e);
        }

    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        try{
            // Each host type gets the same three steps: its category is set, its BrandID is
            // cleared to 0, and then it reloads.
            if (this.fragment instanceof ProductsFragment) {
                ((ProductsFragment) this.fragment).CategoryID=CategoryID;
                ((ProductsFragment) this.fragment).BrandID=0L;
                ((ProductsFragment)this.fragment).restartLoader();
            }

            if (this.fragment instanceof ProductsCatalogFragment) {
                ((ProductsCatalogFragment) this.fragment).CategoryID=CategoryID;
                ((ProductsCatalogFragment) this.fragment).BrandID=0L;
                ((ProductsCatalogFragment)this.fragment).restartLoader();
            }


        }catch (Exception e){
           optimus.AddError("ProductCategoriesFragment onDismiss", e.getMessage(), e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            // Starting level: with SHOW_FILTER_CATEGORIES, the first entry of the order's
            // selected_category_list is used, or -1 when there is no order or the list is empty.
            // Otherwise the parent of the host's current category is used, so a host on category
            // 12 whose parent is 3 starts here at 3.
            if (this.fragment instanceof ProductsFragment) {
                if(optimus.getUser_2().SHOW_FILTER_CATEGORIES){
                    if(optimus.getOrder()!=null && optimus.getOrder().selected_category_list.size()>0){
                        CategoryID=optimus.getOrder().selected_category_list.get(0);
                    }else{
                        CategoryID=-1L;                    }
                }else {
                    CategoryID=DL_Products.GET_ParentCategoryID(((ProductsFragment) this.fragment).CategoryID);
                }


            }

            // Same starting-level rules as above, applied to the catalog host.
            if (this.fragment instanceof ProductsCatalogFragment) {

                if(optimus.getUser_2().SHOW_FILTER_CATEGORIES){
                    if(optimus.getOrder()!=null && optimus.getOrder().selected_category_list.size()>0){
                        CategoryID=optimus.getOrder().selected_category_list.get(0);
                    }else{
                        CategoryID=-1L;                    }
                }else {
                    CategoryID=DL_Products.GET_ParentCategoryID(((ProductsCatalogFragment) this.fragment).CategoryID);

                }
            }

            //region mSearchView

            mSearchView = getView().findViewById(R.id.et_search);
            mSearchView.setVisibility(View.VISIBLE);
            mSearchView.setIconified(false);
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String newText) {
                    // Submitting only drops focus, because loading is driven entirely by text
                    // changes.
                    mSearchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Called when the search text has changed.  Update
                    // the search filter, and restart the loader after a short delay.
                    String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                    // Don't do anything if the filter hasn't actually changed.
                    if (mCurFilter == null && newFilter == null) {
                        return true;
                    }
                    if (mCurFilter != null && mCurFilter.equals(newFilter)) {
                        return true;
                    }
                    mCurFilter = newFilter;
                    // Removing any pending message 1 before posting a new one means only the last
                    // change in a burst reloads. Typing "a" and then "b" 200 ms later gives one
                    // reload about 500 ms after "b".
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 500);
                    return true;
                }
            });
            // The search view is expanded but not focused once wiring is done.
            mSearchView.clearFocus();

            // Before Lollipop, the search text colour is forced to black.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                EditText searchPlate = (EditText) mSearchView.findViewById(R.id.search_src_text);
                searchPlate.setTextColor(Color.BLACK);
            }

            //endregion mSearchView

            //region listview

            swipeRefreshLayout = getView().findViewById(R.id.swipeRefreshLayout);
            swipeRefreshLayout.setColorSchemeResources(
                    R.color.cpb_green,
                    R.color.cpb_blue_dark,
                    R.color.cpb_red,
                    R.color.cpb_grey);

            // Give the list an empty adapter to start with.  The loader fills it
            // as the filter changes.
            mAdapter = new ProductCategoriesAdapter(getActivity(), null, this);

            list = (ListView) getView().findViewById(R.id.list);

            // The header reuses the category row layout, with "-" in the ID column and the
            // upper-cased "all" label.
            ViewGroup header = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.row_categories, list, false);
            ((TextView) header.findViewById(R.id.txtCategoryID)).setText("-");
            ((TextView) header.findViewById(R.id.txtCategoryName)).setText(getString(R.string.all).toUpperCase());

            header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // At CategoryID 0 the header closes the dialog and hands 0 to the host. In
                        // filter-categories mode, being at the order's first selected category
                        // also resets to 0 and closes, so that category acts as the top. Any other
                        // level moves to its parent and reloads: from 7 with parent 3, the list
                        // reloads at 3 and stays open.
                        if(CategoryID==0){
                            dismiss();
                        }else{
                            if(optimus.getUser_2().SHOW_FILTER_CATEGORIES && optimus.getOrder()!=null && (optimus.getOrder().selected_category_list.size()>0 && CategoryID.equals(optimus.getOrder().selected_category_list.get(0)))){
                                CategoryID=Long.valueOf(0);
                                dismiss();
                            }else{
                                CategoryID=DL_Products.GET_ParentCategoryID(CategoryID);
                                restartLoader();
                            }
                        }
                    } catch (Exception e) {
                        optimus.AddError("ProductCategoriesFragment header", e.getMessage(), e);
                    }

                }
            });

            // Passing false for isSelectable keeps the header out of item clicks, so only its own
            // listener responds. Adding it before setAdapter meets the ordering older platform
            // versions require.
            list.addHeaderView(header, null, false);
            list.setAdapter(mAdapter);

            loaderManager = getLoaderManager();
            // Loader id 0 is the same id that restartLoader reruns.
            loaderManager.initLoader(0, null, this);

            //endregion listview

            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {

                    // A pull-to-refresh reruns the same query with the current filter and level.
                    restartLoader();

                }
            });


        } catch (Exception e) {
            optimus.AddError("ProductCategoriesFragment onViewCreated", e.getMessage(), e);
        }
    }

    //region View

    String mCurFilter;
    SwipeRefreshLayout swipeRefreshLayout;
    ProductCategoriesAdapter mAdapter;
    ListView list;

    LoaderManager loaderManager;
    SearchView mSearchView;


    /**
     * Target for the debounced search. Message 1 restarts the loader only while the fragment is
     * still added, so a delayed message that arrives after the dialog closes does nothing.
     */
    private Handler handler = new Handler() {
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void handleMessage(Message msg) {
            if (msg.what == 1 && isAdded()) {
                restartLoader();
            }
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // No URI is given, and loadInBackground is overridden to query DL_Products directly, so
        // the CursorLoader's own content-resolver query is never used.
        return new CursorLoader(getActivity(), null, null, null, null, null) {
            @Override
            public Cursor loadInBackground() {

                // When detached it returns null; a null filter is sent as an empty string.
                if (!isAdded()) return null;
                final String filter = mCurFilter == null ? "" : mCurFilter;
                return DL_Products.GET_Categories(filter, CategoryID);

            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        try {
            if (!isAdded()) return;
            mAdapter.swapCursor(data);
            // The refresh indicator is switched off through post, so it is queued on the view
            // rather than changed inside the callback.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        } catch (Exception e) {
            optimus.AddError("ProductCategoriesFragment onLoadFinished", e.getMessage(), e);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        mAdapter.swapCursor(null);
    }


    /**
     * Shows the spinner, then reruns loader 0 so loadInBackground reads the current mCurFilter and
     * CategoryID; onLoadFinished hides the spinner again. It depends on onViewCreated having
     * assigned swipeRefreshLayout and loaderManager.
     */
    public void restartLoader() {
        swipeRefreshLayout.setRefreshing(true);
        loaderManager.restartLoader(0, null, this);
    }

}
