/*
 * Shows a full-screen dialog for picking a brand, backed by a CursorLoader whose query comes from
 * DL_Products. onViewCreated reads the filter flags, assortment_id and category_id once from the
 * arguments. The search text in mCurFilter is reapplied by restarting the loader 500 ms after
 * typing stops, or on pull-to-refresh. Picking a brand row or the "all products" header sets
 * BrandID and dismisses; onDismiss then pushes BrandID to the caller in fragment and reloads it.
 * restartLoader() depends on swipeRefreshLayout and loaderManager, so it works only after
 * onViewCreated has run.
 */
package ba.optimus.fragments.products;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.adapters.ProductBrandsAdapter;
import ba.optimus.data.DL_Products;
import ba.optimus.fragments.products.assortment.ProductMandatoryAssortmentFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

public class ProductBrandsFragment extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Chosen brand, with 0 meaning all. It is public so a caller may preset it, and whatever it
     * holds at dismissal, chosen or not, is written back to the caller.
     */
    public Long BrandID = 0L;
    ListView list;
    ProductBrandsAdapter mAdapter;
    SearchView mSearchView;
    LoaderManager loaderManager;
    /**
     * Caller that receives BrandID on dismissal, set by whoever opens this dialog.
     */
    public Fragment fragment = null;
    String mCurFilter;
    /**
     * Filters passed to GET_Brands; each stays false unless the arguments hold its key.
     */
    Boolean hasOrdered = false, hasAction = false, hasArranged = false, hasApproved = false;
    Long assortment_id = 0L, category_id = 0L;
    static ProductBrandsFragment newInstance() {
        return new ProductBrandsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.AppTheme_FullScreenDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_base_list, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        try {

            // The products list and catalog also get CategoryID reset to 0, so picking a brand
            // clears any category filter before the reload.
            if (fragment instanceof ProductsFragment) {
                ((ProductsFragment) fragment).BrandID = BrandID;
                ((ProductsFragment) fragment).CategoryID = 0L;
                ((ProductsFragment) fragment).restartLoader();

            }

            if (fragment instanceof ProductsCatalogFragment) {
                ((ProductsCatalogFragment) fragment).BrandID = BrandID;
                ((ProductsCatalogFragment) fragment).CategoryID = 0L;
                ((ProductsCatalogFragment) fragment).restartLoader();

            }
            // The mandatory assortment screen gets only BrandID and is reloaded through its
            // process().
            if (fragment instanceof ProductMandatoryAssortmentFragment) {
                ((ProductMandatoryAssortmentFragment) fragment).BrandID = BrandID;
                ((ProductMandatoryAssortmentFragment) fragment).process();
            }
        } catch (Exception ex) {
            optimus.AddError(ProductBrandsFragment.class.getSimpleName(), ex.getMessage(), ex);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // Each key is read only if present, so a missing argument keeps the default set in the
            // field declarations.
            if (getArguments() != null) {
                if (getArguments().get("hasOrdered") != null) {
                    hasOrdered = getArguments().getBoolean("hasOrdered");
                }

                if (getArguments().get("hasAction") != null) {
                    hasAction = getArguments().getBoolean("hasAction");
                }

                if (getArguments().get("hasArranged") != null) {
                    hasArranged = getArguments().getBoolean("hasArranged");
                }

                if (getArguments().get("hasApproved") != null) {
                    hasApproved = getArguments().getBoolean("hasApproved");
                }

                if (getArguments().get("assortment_id") != null) {
                    assortment_id = getArguments().getLong("assortment_id");
                }

                if (getArguments().get("category_id") != null) {
                    category_id = getArguments().getLong("category_id");
                }
            }

            mSearchView = (SearchView) getView().findViewById(R.id.action_search);
            mSearchView.setVisibility(View.VISIBLE);
            mSearchView.setIconified(false);

            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                public boolean onQueryTextSubmit(String query) {
                    mSearchView.clearFocus();
                    return true;
                }

                public boolean onQueryTextChange(String newText) {
                    // Called when the search text has changed.  Update
                    // the search filter, and restart the loader to do a new query
                    // with this filter.
                    String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                    // Don't do anything if the filter hasn't actually changed.
                    if (mCurFilter == null && newFilter == null) {
                        return true;
                    }
                    if (mCurFilter != null && mCurFilter.equals(newFilter)) {
                        return true;
                    }
                    mCurFilter = newFilter;

                    // Removing the pending message restarts the 500 ms wait, so a burst of
                    // keystrokes restarts the loader only once.
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 500);

                    return true;
                }

            });

            mSearchView.clearFocus();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                EditText searchEditText = (EditText) mSearchView.findViewById(R.id.search_src_text);
                searchEditText.setTextColor(Color.BLACK);
            }

            swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_refresh_layout);
            // Four colours are used for the pull-to-refresh spinner.
            swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.down, R.color.available, R.color.up);

            mAdapter = new ProductBrandsAdapter(getActivity(), null);
            list = (ListView) getView().findViewById(R.id.list);

            /*ALL BRANDS*/
            ViewGroup it_ = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.item_2_line_icon, list, false);
            // The header row uses the same layout as brand rows, with "-" as its avatar. It needs
            // its own click listener because it is added as not selectable.
            TextView item_avatar_ = ((TextView) it_.findViewById(R.id.lit_avatar));
            item_avatar_.setText("-");
            ((TextView) it_.findViewById(R.id.lit_text)).setText(getString(R.string.allProducts).toUpperCase());
            it_.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // 0 means no brand filter for the caller.
                        BrandID = 0L;
                        dismiss();
                    } catch (Exception ex) {
                        optimus.AddError(ProductBrandsFragment.class.getSimpleName(), ex.getMessage(), ex);
                    }
                }
            });
            // Added as not selectable, so onItemClick below fires only for brand rows. The header
            // still shifts adapter positions by one, which is why brand clicks read the id from
            // the row's ViewHolder tag rather than from the position.
            list.addHeaderView(it_, null, false);

            list.setAdapter(mAdapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        // Rows without a ViewHolder tag are ignored.
                        if (view.getTag() != null) {
                            ViewHolder holder;
                            holder = (ViewHolder) view.getTag();
                            BrandID = holder.ID;

                            dismiss();
                        }
                    } catch (Exception ex) {
                        optimus.AddError(ProductBrandsFragment.class.getSimpleName(), ex.getMessage(), ex);
                    }
                }
            });

            // Loader 0 is started once here; later searches and refreshes restart it with the same
            // id and this fragment as callbacks.
            loaderManager = getLoaderManager();
            loaderManager.initLoader(0, null, this);

            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    restartLoader();
                }

            });
        } catch (Exception ex) {
            optimus.AddError(ProductBrandsFragment.class.getSimpleName(), ex.getMessage(), ex);
        }
    }

    private Handler handler = new Handler() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void handleMessage(android.os.Message msg) {

            switch (msg.what) {
                case 1:
                    // A delayed search message can arrive after the fragment is detached;
                    // isAdded() skips the reload in that case.
                    if (isAdded()) restartLoader();
                    break;
            }
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The URI and query arguments are null because loadInBackground is overridden and never
        // queries a content provider. It runs off the main thread and reads mCurFilter, treating
        // null as an empty filter.
        return new CursorLoader(getActivity(), null /*URI*/, null, null, null, null) {
            @Override
            public Cursor loadInBackground() {
                // When the dialog is opened from the mandatory assortment screen, the argument
                // flags and ids are not used; only the search text reaches GET_Brands_v2.
                if (fragment instanceof ProductMandatoryAssortmentFragment) {
                    return DL_Products.GET_Brands_v2(mCurFilter != null ? mCurFilter : "", 0L, true);
                } else
                    return DL_Products.GET_Brands(
                            mCurFilter == null ? "" : mCurFilter,
                            hasOrdered,
                            hasAction,
                            hasApproved,
                            hasArranged,
                            category_id,
                            assortment_id);
            }

        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {
            // swapCursor leaves the old cursor open, because the loader owns and closes the
            // cursors it delivers.
            mAdapter.swapCursor(data);
            // Stopping the refresh spinner is posted to the view's queue, so it runs after the
            // current UI work.
            swipeRefreshLayout.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
            );
        } catch (Exception ex) {
            optimus.AddError(ProductBrandsFragment.class.getSimpleName(), ex.getMessage(), ex);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference when the loader's cursor is about to be released.
        mAdapter.swapCursor(null);
    }

    public void restartLoader() {
        // The spinner shows until onLoadFinished posts its stop, whether the restart came from a
        // swipe or a search.
        swipeRefreshLayout.setRefreshing(true);
        loaderManager.restartLoader(0, null, this);
    }
}
