/*
 * Lists the POS orders for one client or delivery place, and opens PosEditFragment to add a new
 * one. A CursorLoader runs DL_Orders.GET_POS in the background and hands the cursor to
 * OrdersAdapter. A swipe on the refresh layout and every onResume restart that loader, and
 * onLoadFinished stops the spinner and toggles the empty-list text. The add button passes the same
 * ClientID and DeliveryPlaceID to the editor dialog.
 */
package ba.optimus.fragments.orders;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.adapters.orders.normal.OrdersAdapter;
import ba.optimus.data.DL_Orders;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.optimus;

public class PosFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    OrdersAdapter mAdapter;
    LoaderManager loaderManager;
    String mCurFilter;
    ListView list;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Both ids default to 0 when the arguments lack them, and are passed unchanged to the query
     * and to the editor.
     */
    Long ClientID = 0L;
    Long DeliveryPlaceID = 0L;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pos, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            if (getArguments() != null && getArguments().get("ID") != null)
                ClientID = getArguments().getLong("ID");
            if (getArguments() != null && getArguments().get("SecondID") != null)
                DeliveryPlaceID = getArguments().getLong("SecondID");
            getView().findViewById(R.id.btn_add).setVisibility(Common.setAddButtonVisibility(56L));
            getView().findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PosEditFragment fragment = PosEditFragment.newInstance();
                    // The ids travel through public fields rather than arguments. PosEditFragment
                    // reads arguments only when they exist, so these values are kept.
                    fragment.ClientID = ClientID;
                    fragment.DeliveryPlaceID = DeliveryPlaceID;
                    fragment.show(getFragmentManager(), "posEditFragment");
                }
            });
            swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefreshLayout);
            swipeRefreshLayout.setColorSchemeResources(R.color.emerald, R.color.azure, R.color.dark_emerald, R.color.amber);
            list = (ListView) getView().findViewById(R.id.list);
            mAdapter = new OrdersAdapter(getActivity(), null, PosFragment.this, false);
            list.setAdapter(mAdapter);
            // Cached for restartLoader, which onResume calls. This and swipeRefreshLayout must be
            // set in onViewCreated before the first resume.
            loaderManager = getLoaderManager();
            loaderManager.initLoader(0, null, this);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    restartLoader();
                }
            });
        } catch (Exception e) {
            optimus.AddError("OrdersFragment", e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded each time the fragment resumes, not only on the first load.
        restartLoader();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), null, null, null, null, null) {
            @Override
            public Cursor loadInBackground() {
                // A null filter is sent as an empty string. The last two arguments are always 0
                // and 0L here.
                return DL_Orders.GET_POS(mCurFilter == null ? "" : mCurFilter, ClientID, DeliveryPlaceID, 0, 0L);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
        // Stopping the spinner is posted to the layout's queue, so it runs on the UI thread after
        // the current pass.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        // Only a non-null empty cursor shows the no-items text. A null cursor hides it, as a
        // cursor with rows does.
        if (data != null && data.getCount() == 0) {
            getView().findViewById(R.id.txt_no_items).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.txt_no_items).setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    public void restartLoader() {
        // The spinner is shown before the restart and stopped again in onLoadFinished.
        swipeRefreshLayout.setRefreshing(true);
        loaderManager.restartLoader(0, null, this);
    }
}
