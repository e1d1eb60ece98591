/*
 * Shows a searchable, pull-to-refresh list of form records and keeps it current. Rows come from
 * DL_Forms.GET, which runs on a background thread inside a CursorLoader with id 0, and the adapter
 * receives the resulting cursor in onLoadFinished. Every reload goes through restartLoader. It is
 * triggered by a debounced search-text change, a swipe, onResume, two RxBus messages, and the
 * dismiss of ApprovementViewFragment. The add button stacks ApprovementAddFragment over the
 * rootView container and hands it a reference to this list.
 */
package ba.optimus.fragments.approvement;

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
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.adapters.ApprovementAdapter;
import ba.optimus.data.DL_Forms;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;

import io.reactivex.functions.Consumer;

public class ApprovementFragment extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<Cursor>  {

    ListView list;
    ApprovementAdapter mAdapter;
    SearchView mSearchView;
    String mCurFilter;
    LoaderManager loaderManager;
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Message 1 means reload the list. The query listener queues it with a delay, and onPause
     * removes it so that a pending reload does not run while the fragment is paused.
     */
    private Handler handler = new Handler() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                restartLoader();
            }
        }
    };

    public ApprovementFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses a full-screen dialog theme so that the fragment fills the screen whether it is
        // shown as a dialog or added as a plain fragment.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Optimus_DialogFragment_FullScreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_approvement, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {

            // getView() is non-null here because onCreateView returned the inflated layout; any
            // failure in this setup is logged by the outer catch, and the remaining setup steps
            // are skipped.
            list = (ListView)getView().findViewById(R.id.list);
            swipeRefreshLayout = (SwipeRefreshLayout)getView().findViewById(R.id.swiperefresh);
            swipeRefreshLayout.setColorSchemeResources(
                    R.color.material_green_600,
                    R.color.material_blue_grey_700,
                    R.color.material_light_blue_900,
                    R.color.material_deep_orange_600
            );

            // The visibility value comes from Common.setAddButtonVisibility for the given
            // argument; the click listener is attached even when the button is hidden.
            getView().findViewById(R.id.buttonAdd).setVisibility(Common.setAddButtonVisibility(64L));
            getView().findViewById(R.id.buttonAdd).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ApprovementAddFragment approvementAddFragment = new ApprovementAddFragment();
                    approvementAddFragment = ApprovementAddFragment.newInstance();
                    // Stores this list in the add screen's public fragment field before the
                    // transaction, so the reference is already set when the new fragment starts.
                    approvementAddFragment.fragment = ApprovementFragment.this;
                    // The add screen is added on top inside R.id.rootView rather than replacing
                    // it; because it is on the back stack, Back removes it and returns to this
                    // list.
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.rootView, approvementAddFragment, "approvementAddFragment")
                            .addToBackStack(null)
                            .commit();
                }
            });

            // The adapter starts with no cursor and gets one only when the first load finishes.
            mAdapter = new ApprovementAdapter(getActivity(), null, this,  111L);
            list.setAdapter(mAdapter);

            loaderManager = getLoaderManager();
            // initLoader reuses an existing loader with id 0 if there is one; restartLoader later
            // uses the same id to throw that loader away and query again.
            loaderManager.initLoader(0, null, this);

            mSearchView = getView().findViewById(R.id.search);
            mSearchView.setVisibility(View.VISIBLE);
            mSearchView.setIconified(false);
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
                @Override public boolean onQueryTextSubmit(String query) {
                    mSearchView.clearFocus();
                    return true;
                }
                @Override public boolean onQueryTextChange(String newText) {
                    // Empty text is turned into null, so clearing the box and never typing both
                    // mean "no filter".
                    String newFilter = !TextUtils.isEmpty(newText) ? newText : null;

                    // Don't do anything if the filter hasn't actually changed.
                    if (mCurFilter == null && newFilter == null) {
                        return true;
                    }
                    // A filter equal to the current one, for example "ab" again after "ab", causes
                    // no reload.
                    if (mCurFilter != null && mCurFilter.equals(newFilter)) {
                        return true;
                    }
                    mCurFilter = newFilter;
                    // Debounce: each change cancels the pending reload and schedules a new one in
                    // 500 ms, so typing "a", "ab", "abc" quickly produces one reload 500 ms after
                    // the last key.
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 500);
                    return true;
                }});
            // setIconified(false) expands the search box; clearing focus afterwards avoids
            // starting with the box focused.
            mSearchView.clearFocus();
            // Before Lollipop, the search text is forced to black, looked up through the support
            // library's search_src_text id.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                EditText searchTextView = mSearchView.findViewById(R.id.search_src_text);
                searchTextView.setTextColor(Color.BLACK);
            }

            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    restartLoader();
                }
            });

            // Subscribes on channel 0 with this fragment as owner; either message below triggers a
            // reload.
            RxBus.subscribe(0, this, new Consumer<Object>() {
                public void accept(Object event) {
                    try {
                        // Events can arrive after the fragment is detached, and restartLoader
                        // would then touch a loader and views that are no longer valid.
                        if (!isAdded()) {
                            return;
                        }
                        EventData eventData = (EventData)event;
                        if (eventData.message == "APPROVEMENT_SAVED") {
                            if(isAdded()) restartLoader();
                        }
                        if (eventData.message == "FORM_SYNCED") {
                            if(isAdded()) restartLoader();
                        }
                    } catch (Exception ex) {
                        optimus.AddError("ApprovementFragment onReceive", ex.getMessage(), ex);
                    }
                }
            });

            // Keep the soft keyboard hidden
            if (getDialog() != null)
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        }
        catch(Exception ex) {
            optimus.AddError("ApprovementFragment onViewCreated", ex.getMessage(), ex);
        }
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
    }
    @Override
    public void onResume() {
        // Reloads on every resume, so changes made on screens opened from here show up when the
        // user returns.
        super.onResume();
        try {
            restartLoader();
        }
        catch(Exception ex) {
            optimus.AddError("ApprovementFragment onResume", ex.getMessage(), ex);
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // Drops a debounced reload that has not fired yet; the search text in mCurFilter is kept
        // and used by the next load.
        handler.removeMessages(1);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Both the URI and the query arguments are null because loadInBackground is overridden;
        // the rows come from DL_Forms.GET, not from a content provider.
        return new CursorLoader(getActivity(), null, null, null, null, null) {
            @Override
            public Cursor loadInBackground() {
                // The filter is read when the load runs, not when it was scheduled, so the latest
                // typed text is used; null becomes "" so that DL_Forms.GET always receives a
                // string.
                String search_text = mCurFilter;
                if (search_text==null) search_text = "";
                return DL_Forms.GET(search_text, 111L, 0L,0L);
            }
        };
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
        // The spinner is stopped through post, so the call runs on the refresh view's message
        // queue.
        swipeRefreshLayout.post(new Runnable() {
            @Override public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        // The "no data" view appears only for a non-null, empty cursor; a null cursor hides it
        // just like a non-empty one.
        if(data != null && data.getCount() == 0){
            getView().findViewById(R.id.no_data).setVisibility(View.VISIBLE);
        }else{
            getView().findViewById(R.id.no_data).setVisibility(View.GONE);
        }
    }
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Removes the adapter's reference to the loader's cursor, so the list stops using a cursor
        // that is being released.
        mAdapter.swapCursor(null);
    }
    /**
     * Called from the handler, the swipe listener, onResume, RxBus events and
     * ApprovementViewFragment.onDismiss. It relies on onViewCreated having set swipeRefreshLayout
     * and loaderManager.
     */
    public void restartLoader(){
        swipeRefreshLayout.setRefreshing(true);
        loaderManager.restartLoader(0, null, this);
    }
}
