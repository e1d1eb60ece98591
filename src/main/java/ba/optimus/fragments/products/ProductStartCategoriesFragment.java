/*
 * Shows a full-screen dialog that lists parent categories and lets the user narrow them with a
 * search box. Typing is debounced through a Handler that restarts a single CursorLoader, and the
 * loader fetches rows from DL_Products.GET_Parent_Categories using the current filter. Once any
 * rows arrive, the dialog can no longer be cancelled. On dismissal with a positive CategoryID, the
 * order's selected category list is replaced with that category's children. The first child is
 * also written into the order's Relations JSON as "SelectedCategory".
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

import java.util.ArrayList;
import java.util.List;

import androidx.appcompat.widget.SearchView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.adapters.ProductCategoriesAdapter;
import ba.optimus.data.DL_Products;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class ProductStartCategoriesFragment
        extends BaseDialogFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {
  ListView list;
  SwipeRefreshLayout swipeRefreshLayout;
  SearchView mSearchView;
  ProductCategoriesAdapter mAdapter;
  LoaderManager loaderManager;
  public Long CategoryID = 0L;
  String mCurFilter;
  /**
   * Message 1 is the debounced "reload" signal. The isAdded check stops a delayed message from
   * touching the loader or views after the fragment has been detached.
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

  public ProductStartCategoriesFragment() {
  }

  public static ProductStartCategoriesFragment newInstance() {
    return new ProductStartCategoriesFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // setStyle only takes effect when called before the dialog is created, which is why it runs in
    // onCreate with the full-screen dialog theme.
    int style = BaseDialogFragment.STYLE_NORMAL, theme = R.style.Theme_Optimus_DialogFragment_FullScreen;
    setStyle(style, theme);
  }

  @Override
  public View onCreateView(
          LayoutInflater inflater, ViewGroup container,
          Bundle savedInstanceState
  ) {
    return inflater.inflate(R.layout.fragment_product_start_categories, container, false);
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    try {
      // CategoryID starts at 0, and 0 means nothing was picked, so nothing changes. A null
      // CategoryID would throw on unboxing and end in the catch below.
      if (CategoryID > 0) {
        // Child ids are collected before anything is touched, so the order's existing selection is
        // only cleared when there are ids to replace it with.
        List<Long> childIds = new ArrayList<>();
        for (JsonNode category_node : DL_Products.GET_Child_Categories(CategoryID)) {
          childIds.add(category_node.get("category_id")
                                    .asLong());
        }
        // No rows (the category is not an active root, parent_id 0) leave the order's selection
        // as it was.
        if (!childIds.isEmpty()) {
          // The list is cleared and then refilled, so the children replace the previous selection
          // rather than being appended to it.
          optimus.getOrder().selected_category_list.clear();
          for (Long childId : childIds) {
            optimus.getOrder()
                   .selected_category_list
                   .add(childId);
          }
          // Relations is parsed as a JSON object and the first child id is stored as a string. For
          // example, children 12 and 15 give selected_category_list [12, 15] and
          // "SelectedCategory": "12". If Relations is not a JSON object, the cast throws and the
          // error is logged by the catch.
          ObjectNode node = (ObjectNode) optimus.mapperTemp.readTree(optimus.getOrder().Relations);
          node.put(
                  "SelectedCategory",
                  optimus.getOrder()
                         .selected_category_list.get(0)
                         .toString()
          );
          optimus.getOrder().Relations = node.toString();
          // The mutated order is handed back through optimus.setOrder once both the list and
          // Relations have been rewritten.
          optimus.setOrder(optimus.getOrder());
        }
      }
    } catch (Exception ex) {
      optimus.AddError(
              "ProductStartCategoriesFragment onDismiss",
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
      mSearchView = getView().findViewById(R.id.searchView);
      mSearchView.setVisibility(View.VISIBLE);
      // Expanding the search view means the query field is shown straight away instead of only a
      // search icon.
      mSearchView.setIconified(false);
      mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                                           @Override
                                           public boolean onQueryTextSubmit(String query) {
                                             // Submitting only hides the keyboard focus, because
                                             // filtering already happens on every text change.
                                             mSearchView.clearFocus();
                                             return (true);
                                           }

                                           @Override
                                           public boolean onQueryTextChange(String newText) {
                                             // Empty text is normalised to null, so clearing the
                                             // box and never typing compare as the same filter and
                                             // do not trigger a reload.
                                             String newFilter = !TextUtils.isEmpty(newText) ?
                                                                    newText :
                                                                    null;
                                             if (mCurFilter == null && newFilter == null) {
                                               return (true);
                                             }
                                             if (mCurFilter != null && mCurFilter.equals(newFilter)) {
                                               return (true);
                                             }
                                             // This is the debounce. Each change drops the pending
                                             // message 1 and posts a new one 500 ms later. Typing
                                             // "a", "ab", "abc" within half a second therefore
                                             // causes a single reload, 500 ms after the last
                                             // keystroke.
                                             mCurFilter = newFilter;
                                             handler.removeMessages(1);
                                             handler.sendEmptyMessageDelayed(1, 500);
                                             return (true);
                                           }
                                         }
      );
      mSearchView.clearFocus();
      // Before Lollipop, the query text colour is forced to black through the internal
      // search_src_text view.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        EditText searchTextView = (EditText) mSearchView
                .findViewById(R.id.search_src_text);
        searchTextView.setTextColor(Color.BLACK);
      }
      swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefreshLayout);
      swipeRefreshLayout.setColorSchemeResources(
              R.color.status_red,
              R.color.status_green,
              R.color.status_yellow,
              R.color.status_blue
      );
      // The adapter starts with no cursor and is given this fragment. Rows appear once
      // onLoadFinished swaps a cursor in.
      mAdapter = new ProductCategoriesAdapter(
              getActivity(),
              null,
              this
      );
      list = (ListView) getView().findViewById(R.id.list);
      list.setAdapter(mAdapter);
      loaderManager = getLoaderManager();
      // initLoader reuses an existing loader 0 if one is already running. Otherwise it calls
      // onCreateLoader and starts a load.
      loaderManager.initLoader(0, null, this);
      swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
          restartLoader();
        }
      });
    } catch (Exception ex) {
      optimus.AddError(
              "ProductStartCategoriesFragment onViewCreated",
              ex.getMessage(),
              ex
      );
    }
  }

  @Override
  public Loader<Cursor> onCreateLoader(
          int id, Bundle args
  ) {
    // The single loader queries the parent categories matching the current filter.
    return (new CursorLoader(
            getActivity(), null, null, null, null, null
    ) {
      @Override
      public Cursor loadInBackground() {
        if (isAdded()) {
          return DL_Products.GET_Parent_Categories(mCurFilter == null ? "" : mCurFilter);
        } else {
          return null;
        }
      }
    });
  }

  @Override
  public void onLoadFinished(
          Loader<Cursor> loader,
          final Cursor data
  ) {
    try {
      if (isAdded()) {
        mAdapter.swapCursor(data);
        // When at least one category is listed, back and outside taps no longer close the dialog,
        // so it can only be closed by an explicit dismiss.
        if (data.getCount() > 0) {
          setCancelable(false);
        }
        // Stopping the spinner is posted to the layout's queue rather than done inline.
        swipeRefreshLayout.post(new Runnable() {
          @Override
          public void run() {
            swipeRefreshLayout.setRefreshing(false);
          }
        });
      }
    } catch (Exception ex) {
      optimus.AddError(
              "ProductStartCategoriesFragment onLoadFinished",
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
   * Both swipeRefreshLayout and loaderManager are set in onViewCreated, so this must not run
   * before then. restartLoader discards the previous load, so a new filter takes effect.
   */
  public void restartLoader() {
    swipeRefreshLayout.setRefreshing(true);
    loaderManager.restartLoader(0, null, this);
  }
}
