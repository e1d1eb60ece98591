/*
 * Lists saved pickup forms in a full-screen dialog and lets the user add a new one. A loader runs
 * DL_Forms.GET in the background and passes the cursor to onLoadFinished, which swaps it into
 * PickupsAdapter, stops the refresh spinner and shows or hides the no-data view. Swipe-to-refresh
 * and restartLoader rerun the same query, and the add button opens PickupAddFragment with this
 * fragment set as its fragment field.
 */
package ba.optimus.fragments.products.pickup;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.adapters.Products.pickup.PickupsAdapter;
import ba.optimus.data.DL_Forms;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.optimus;

public class PickupsFragment extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    ListView list;
    SwipeRefreshLayout swipeRefreshLayout;


    PickupsAdapter mAdapter;
    LoaderManager loaderManager;

    public static PickupsFragment newInstance() {
        return new PickupsFragment();
    }

    public PickupsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.products_pickups, container, false);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefreshLayout = getView().findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setColorSchemeResources(
                R.color.colorVivid,
                R.color.colorForest,
                R.color.colorCobalt,
                R.color.colorLimeade
        );

        list = getView().findViewById(R.id.List);
        getView().findViewById(R.id.btnAdd).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.btnAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    PickupAddFragment dialog = PickupAddFragment.newInstance();
                    dialog.fragment = PickupsFragment.this;
                    dialog.show(getFragmentManager(), "pickupAddFragment");
                } catch (Exception ex) {
                    optimus.AddError("PickupsFragment", ex.getMessage(), ex);
                }
            }
        });

        // The adapter starts without a cursor and receives this fragment; rows appear once the
        // first load finishes.
        mAdapter = new PickupsAdapter(getActivity(), null, PickupsFragment.this);
        list.setAdapter(mAdapter);

        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // initiate data refresh here
                        restartLoader();
                    }
                });

        // Loader id 0 is used by both initLoader and restartLoader, so a restart replaces the
        // running query instead of starting a second one.
        loaderManager = getLoaderManager();
        loaderManager.initLoader(0, null, this);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id ,Bundle args) {
        // loadInBackground is overridden to query DL_Forms directly, so the null URI and selection
        // passed to CursorLoader are never used; the query arguments are fixed, so every load runs
        // the same query.
        return new CursorLoader(getActivity(), null, null, null, null, null) {
            @Override
            public Cursor loadInBackground() {
                return DL_Forms.GET("",53L, 0L, 0L);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {
            mAdapter.swapCursor(data);
            // Posted to the view's message queue, so the spinner is stopped on the UI thread after
            // this callback returns.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });

            // A null cursor is not treated as empty, so the no-data view is hidden in that case.
            if (data != null && data.getCount() == 0) {
                getView().findViewById(R.id.no_data).setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(R.id.no_data).setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            optimus.AddError("PickupsFragment onLoadFinished", ex.getMessage(), ex);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // On reset the old cursor is removed from the adapter, and the spinner stays on until the
        // next load delivers data.
        swipeRefreshLayout.setRefreshing(true);
        mAdapter.swapCursor(null);
    }

    /**
     * Reruns the query under loader id 0; onLoadFinished then swaps in the new cursor and stops
     * the spinner.
     */
    public void restartLoader() {
        loaderManager.restartLoader(0, null, PickupsFragment.this);
    }
}
