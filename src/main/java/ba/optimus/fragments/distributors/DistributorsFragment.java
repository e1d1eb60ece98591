/*
 * Shows a searchable, pull-to-refresh list of distributors, filled by cursor loader 0. Search text
 * goes into mCurFilter, and after a 500 ms pause the handler restarts the loader. The loader's
 * background query reads mCurFilter and ClientID at that moment, so both must be set before each
 * restart. Swipe refresh and a "DISTRIBUTOR_SAVED" event on RxBus also restart it; that event sets
 * is_updated, which makes onDestroy report "DISTRIBUTOR_COMPLETED" to Common's process-step check.
 * restartLoader turns the refresh spinner on, and onLoadFinished turns it off, swaps the cursor
 * into the adapter and toggles the empty-list message.
 */
package ba.optimus.fragments.distributors;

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
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.adapters.Distributors.DistributorsAdapter;
import ba.optimus.data.DL_Distributors;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;

import io.reactivex.functions.Consumer;

public class DistributorsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    DistributorsAdapter mAdapter;
    LoaderManager loaderManager;
    /**
     * Current search text; null means no filter, because empty text is turned into null before it
     * is stored here.
     */
    String mCurFilter;
    /**
     * Stays 0 unless the fragment arguments carry an "ID" entry; every list query passes it to
     * DL_Distributors.GET.
     */
    Long ClientID = 0L;
    /**
     * Set only by a "DISTRIBUTOR_SAVED" event; when true, onDestroy tells the process-step check
     * that distributors were completed.
     */
    Boolean is_updated = false;
    SearchView mSearchView;
    SwipeRefreshLayout swipeRefreshLayout;
    ListView list;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.fragment_distributors, container, false);
    }

    // Debounces search input: restarts the loader once typing pauses
    private Handler handler = new Handler() {
        @TargetApi(11)
        @Override
        public void handleMessage(Message msg) {
            // Only message 1 is ever sent; the isAdded check stops a reload when the fragment was
            // detached during the delay.
            if (msg.what == 1 && isAdded()) {
                restartLoader();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (is_updated) Common.check_to_continue_process_step(getActivity(), "DISTRIBUTOR_COMPLETED", this);
        } catch (Exception ex) {
            optimus.AddError("DistributorsFragment onDestroy", ex.getMessage(), ex);
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {


            // The null check on get tells a missing key apart from a real value, since getLong
            // alone would return 0 for both.
            if (getArguments() != null && getArguments().get("ID") != null)
                ClientID = getArguments().getLong("ID");


            mSearchView = (SearchView) getView().findViewById(R.id.searchBox);
            mSearchView.setVisibility(View.VISIBLE);
            mSearchView.setIconified(false);
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    mSearchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Empty and null text count as the same "no filter" state, so clearing an
                    // empty box, or setting "ab" again when the filter is already "ab", triggers
                    // no reload.
                    String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                    if (mCurFilter == null && newFilter == null) {
                        return true;
                    }
                    if (mCurFilter != null && mCurFilter.equals(newFilter)) {
                        return true;
                    }
                    mCurFilter = newFilter;
                    // A pending reload is dropped before a new one is queued, so keystrokes at 0,
                    // 200 and 400 ms lead to a single reload at about 900 ms.
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 500);
                    return true;
                }
            });
            mSearchView.clearFocus();


            // Below Lollipop the search text colour is forced to black by reaching the inner
            // EditText directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                EditText searchPlate = (EditText) mSearchView.findViewById(R.id.search_src_text);
                searchPlate.setTextColor(Color.BLACK);
            }

            swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swiperefresh);
            swipeRefreshLayout.setColorSchemeResources(R.color.blue,
                    R.color.blue_500,
                    R.color.resendMailColor,
                    R.color.deleteColor);


            list = (ListView) getView().findViewById(R.id.list);

            getView().findViewById(R.id.addButton).setVisibility(Common.setAddButtonVisibility(39L));
            getView().findViewById(R.id.addButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The edit screen is added over this list, not put in its place, and goes
                        // on the back stack, so Back returns to the list still loaded.
                        DistributorEditFragment fragment = DistributorEditFragment.newInstance();
                        getActivity().getSupportFragmentManager()
                                .beginTransaction()
                                .add(R.id.distributorsFragmentLayout, fragment, "distributorEditFragment")
                                .addToBackStack(null)
                                .commit();

                    } catch (Exception ex) {
                        optimus.AddError("DistributorsFragment btn_add", ex.getMessage(), ex);

                    }
                }
            });


            mAdapter = new DistributorsAdapter(getActivity(), null);
            list.setAdapter(mAdapter);

            // initLoader reuses a loader 0 that already exists, for example after a configuration
            // change, instead of querying again.
            loaderManager = getLoaderManager();
            loaderManager.initLoader(0, null, this);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    restartLoader();

                }
            });


        // On "DISTRIBUTOR_SAVED" the list reloads so that a distributor saved in the edit screen
        // shows up; each event is cast to EventData, and any failure is logged.
        RxBus.subscribe(0,this,(Consumer<Object>) event->{
        try {
            if (!isAdded()) return;
            if ("DISTRIBUTOR_SAVED".equals(((EventData)event).message)) {
                is_updated = true;
                if (isAdded()) restartLoader();
            }
        } catch (Exception ex) {
            optimus.AddError("DistributorsFragment onReceive", ex.getMessage(), ex);
        }
    });



    } catch(Exception ex) {
        optimus.AddError("DistributorsFragment", ex.getMessage(), ex);
    }
}

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // The URI and query arguments are null because loadInBackground is overridden; the rows
        // come from DL_Distributors.GET on the loader's worker thread, with "" passed when there
        // is no filter.
        return new CursorLoader(getActivity(), null, null, null, null, null) {
            @Override
            public Cursor loadInBackground() {
                String filter = "";
                if (mCurFilter != null) filter = mCurFilter;
                return DL_Distributors.GET(filter,ClientID);
            }
        };

    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {
        mAdapter.swapCursor(cursor);
        // Stopping the spinner is posted to the view's queue instead of being called directly.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // The "no data" text shows only for a real cursor with zero rows; a null cursor hides it.
        if (cursor != null && cursor.getCount() == 0) {
            getView().findViewById(R.id.txt_message_text).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.txt_message_text).setVisibility(View.GONE);
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so that the reset loader's data is no longer used.
        mAdapter.swapCursor(null);

    }


    /**
     * Needs onViewCreated to have set swipeRefreshLayout and loaderManager. restartLoader drops
     * the old loader and runs onCreateLoader again, so the new query picks up the current
     * mCurFilter and ClientID.
     */
    public void restartLoader() {
        swipeRefreshLayout.setRefreshing(true);
        loaderManager.restartLoader(0, null, this);

    }

}
