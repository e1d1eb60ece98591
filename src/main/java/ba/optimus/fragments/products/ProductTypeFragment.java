/*
 * Shows a full-screen dialog listing product types, filtered by a debounced search box and by
 * flags and ids passed in the fragment arguments. A single CursorLoader fetches the rows through
 * DL_Products.GET_Product_Types. A non-selectable header row sets TypeID to 0 and dismisses, while
 * a normal row sets TypeID from its ViewHolder tag. On every dismissal, including back-button
 * cancels, the chosen TypeID and the argument brand and category ids are copied into the host
 * fragment if it is a ProductsFragment or ProductsCatalogFragment. That host list is then
 * reloaded.
 */
package ba.optimus.fragments.products;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.adapters.ProductTypeAdapter;
import ba.optimus.data.DL_Products;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

public class ProductTypeFragment
        extends BaseDialogFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {
  ListView list;
  SwipeRefreshLayout swipeRefreshLayout;
  SearchView mSearchView;
  ProductTypeAdapter mAdapter;
  LoaderManager loaderManager;
  /**
   * TypeID is 0 until a row is picked, and 0 is also the value the "show all" header sets.
   */
  public Long TypeID = 0L;
  String mCurFilter;
  /**
   * The host to notify on dismissal is a public field set by the caller. If it is null or of
   * another type, no one is notified.
   */
  public Fragment fragment = null;
  /**
   * These flags and ids default to false and 0. They are overwritten from the arguments in
   * onViewCreated and passed unchanged to every type query.
   */
  Boolean hasOrdered = false, hasAction = false, hasArranged = false, hasApproved = false;
  Long assortment_id = 0L, category_id = 0L, brand_id = 0L;
  /**
   * Message 1 is the debounced reload. It is ignored once the fragment is no longer added.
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

  public ProductTypeFragment() {
  }

  static ProductTypeFragment newInstance() {
    return new ProductTypeFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    int style = BaseDialogFragment.STYLE_NORMAL, theme = R.style.Theme_Optimus_DialogFragment_FullScreen;
    // The style must be set before the dialog is built, hence onCreate.
    setStyle(style, theme);
  }

  @Override
  public View onCreateView(
          LayoutInflater inflater, ViewGroup container,
          Bundle savedInstanceState
  ) {
    return inflater.inflate(R.layout.fragment_search_list, container, false);
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    try {
      // onDismiss also runs after a cancel, so backing out still pushes the unchanged TypeID,
      // brand_id and category_id into the host. The host's BrandID and CategoryID are overwritten
      // with this dialog's argument values, which are 0 when an argument is absent.
      if (fragment instanceof ProductsFragment) {
        ((ProductsFragment) fragment).BrandID = brand_id;
        ((ProductsFragment) fragment).CategoryID = category_id;
        ((ProductsFragment) fragment).TypeID = TypeID;
        ((ProductsFragment) fragment).restartLoader();
      }
      if (fragment instanceof ProductsCatalogFragment) {
        ((ProductsCatalogFragment) fragment).BrandID = brand_id;
        ((ProductsCatalogFragment) fragment).CategoryID = category_id;
        ((ProductsCatalogFragment) fragment).TypeID = TypeID;
        ((ProductsCatalogFragment) fragment).restartLoader();
      }
    } catch (Exception ex) {
      optimus.AddError(
              "ProductTypeFragment",
              ex.getMessage(),
              ex
      );
    }
  }

  @Override
  public void onViewCreated(
          View view,
          Bundle savedInstanceState
  ) {
    super.onViewCreated(view, savedInstanceState);
    try {
      // Each key is read only when it is present, so missing arguments keep the false and 0
      // defaults.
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
        if (getArguments().get("brand_id") != null) {
          brand_id = getArguments().getLong("brand_id");
        }
      }
      mSearchView = getView().findViewById(R.id.searchView);
      mSearchView.setVisibility(View.VISIBLE);
      mSearchView.setIconified(false);
      // Submitting only clears focus; filtering is driven by text changes.
      mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                                           @Override
                                           public boolean onQueryTextSubmit(String query) {
                                             mSearchView.clearFocus();
                                             return (true);
                                           }

                                           @Override
                                           public boolean onQueryTextChange(String newText) {
                                             // Empty text becomes null so that "" and no filter
                                             // are treated as equal. The two early returns skip
                                             // reloads when the filter has not changed.
                                             String newFilter = !TextUtils.isEmpty(newText) ?
                                                                    newText :
                                                                    null;
                                             if (mCurFilter == null && newFilter == null) {
                                               return (true);
                                             }
                                             if (mCurFilter != null && mCurFilter.equals(newFilter)) {
                                               return (true);
                                             }
                                             // Each real change cancels the pending reload and
                                             // schedules one 500 ms later, so a burst of
                                             // keystrokes produces one query.
                                             mCurFilter = newFilter;
                                             handler.removeMessages(1);
                                             handler.sendEmptyMessageDelayed(1, 500);
                                             return (true);
                                           }
                                         }
      );
      mSearchView.clearFocus();
      swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefreshLayout);
      swipeRefreshLayout.setColorSchemeResources(
              R.color.status_red,
              R.color.status_green,
              R.color.status_yellow,
              R.color.status_blue
      );
      mAdapter = new ProductTypeAdapter(getActivity(), null);
      // Header row that clears the type selection
      list = (ListView) getView().findViewById(R.id.list);
      LayoutInflater listInflater = getActivity()
              .getLayoutInflater();
      // The row is inflated against the list for its layout parameters but not attached, because
      // addHeaderView attaches it.
      ViewGroup item_layout = (ViewGroup) listInflater.inflate(R.layout.item_list_row, list, false);
      ((TextView) item_layout.findViewById(R.id.txtNumber)).setText("-");
      ((TextView) item_layout.findViewById(R.id.txtName)).setText(getString(R.string.product_types_show_all)
                                                                             .toUpperCase());
      // The header is added as non-selectable below, so the list's item click listener does not
      // fire for it. It needs its own click listener to reset TypeID to 0 and close the dialog.
      item_layout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          try {
            TypeID = 0L;
            dismiss();
          } catch (Exception ex) {
            optimus.AddError(
                    "ProductTypeFragment",
                    ex.getMessage(),
                    ex
            );
          }
        }
      });
      // The header is added before setAdapter, which older ListView versions require.
      list.addHeaderView(item_layout, null, false);
      list.setAdapter(mAdapter);
      list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(
                AdapterView<?> parent,
                View view,
                int position,
                long id
        ) {
          try {
            // The id is taken from the row's ViewHolder tag rather than from position, so the
            // header's position offset does not matter. Rows without a tag are ignored.
            if (view.getTag() != null) {
              TypeID = ((ViewHolder) view.getTag()).ID;
              dismiss();
            }
          } catch (Exception ex) {
            optimus.AddError(
                    "ProductTypeFragment",
                    ex.getMessage(),
                    ex
            );
          }
        }
      });
      // initLoader reuses loader 0 if it already exists, or creates it through onCreateLoader.
      loaderManager = getLoaderManager();
      loaderManager.initLoader(0, null, this);
      swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
          restartLoader();
        }
      });
    } catch (Exception ex) {
      optimus.AddError(
              "ProductTypeFragment",
              ex.getMessage(),
              ex
      );
    }
  }

  @Override
  public Loader<Cursor> onCreateLoader(
          int id, Bundle args
  ) {
    // The single loader queries the product types matching the current filter and arguments.
    return (new CursorLoader(getActivity(), null, null, null, null, null) {
      @Override
      public Cursor loadInBackground() {
        return DL_Products.GET_Product_Types(
                mCurFilter == null ? "" : mCurFilter,
                hasOrdered,
                hasAction,
                hasApproved,
                hasArranged,
                category_id,
                assortment_id,
                brand_id
        );
      }
    });
  }

  @Override
  public void onLoadFinished(
          Loader<Cursor> loader,
          final Cursor data
  ) {
    try {
      // The previous cursor is replaced. The loader, not the adapter, owns the cursors it
      // delivers.
      mAdapter.swapCursor(data);
      // Stopping the spinner is posted to the layout's queue.
      swipeRefreshLayout.post(new Runnable() {
        @Override
        public void run() {
          swipeRefreshLayout.setRefreshing(false);
        }
      });
    } catch (Exception ex) {
      optimus.AddError(
              "ProductTypeFragment",
              ex.getMessage(),
              ex
      );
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
   * This depends on onViewCreated having set swipeRefreshLayout and loaderManager. It shows the
   * spinner, which onLoadFinished clears.
   */
  public void restartLoader() {
    swipeRefreshLayout.setRefreshing(true);
    loaderManager.restartLoader(0, null, this);
  }
}
