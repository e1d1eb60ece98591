/*
 * Lists saved receptions in a full-screen dialog. A loader with id 0 runs DL_Forms.GET on a
 * background thread. onLoadFinished swaps the cursor into ReceptionsAdapter, stops the refresh
 * spinner and shows the empty label when the cursor has no rows. Pulling to refresh and the public
 * restartLoader both rerun that query, and the add button opens ReceptionAddFragment with this
 * fragment as its parent.
 */
package ba.optimus.fragments.products.reception;

import android.content.DialogInterface;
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
import ba.optimus.adapters.Products.reception.ReceptionsAdapter;
import ba.optimus.data.DL_Forms;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.optimus;

public class ReceptionsFragment extends BaseDialogFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(BaseDialogFragment.STYLE_NORMAL, R.style.Theme_Optimus_DialogFragment_FullScreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_receptions, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    ReceptionsAdapter mAdapter;
    SwipeRefreshLayout swipeRefreshLayout;
    ListView list;
    LoaderManager loaderManager;

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.status_red, R.color.status_green, R.color.status_yellow, R.color.status_blue);
        list = (ListView) getView().findViewById(R.id.list);

        getView().findViewById(R.id.btn_add).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ReceptionAddFragment fragment = ReceptionAddFragment.newInstance();
                    // The parent link is set before show so the add dialog can reach this list.
                    fragment.fragment = ReceptionsFragment.this;
                    fragment.show(getFragmentManager(), "receptionAddFragment");
                } catch (Exception ex) {
                    optimus.AddError("ReceptionsFragment", ex.getMessage(), ex);
                }
            }
        });

        // The adapter starts without a cursor and receives this fragment; rows appear once the
        // loader delivers.
        mAdapter = new ReceptionsAdapter(getActivity(), null, ReceptionsFragment.this);
        list.setAdapter(mAdapter);

        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        restartLoader();
                    }
                }
        );

        loaderManager = getLoaderManager();
        // initLoader reuses an existing loader with id 0 instead of querying again.
        loaderManager.initLoader(0, null, this);
    }

    public void restartLoader() {
        // Discards the current loader's data and runs the query again.
        loaderManager.restartLoader(0, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A null URI is accepted because loadInBackground is overridden, so no content resolver
        // query is made and DL_Forms supplies the cursor.
        return new CursorLoader(getActivity(), null, null, null, null, null) {
            @Override
            public Cursor loadInBackground() {
                // The same fixed arguments are used on every load; the list changes only as the
                // stored forms change.
                return DL_Forms.GET("", 52L, 0l, 0l);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {
            // swapCursor hands over the new cursor without closing the old one, which the loader
            // owns and closes.
            mAdapter.swapCursor(data);
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
            // A null cursor also hides the empty label; only a cursor with 0 rows shows it.
            if (data != null && data.getCount() == 0) {
                getView().findViewById(R.id.txb_empty).setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(R.id.txb_empty).setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            optimus.AddError("ReceptionsFragment onLoadFinished", ex.getMessage(), ex);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Shows the spinner and drops the cursor so the adapter no longer touches data the loader
        // is releasing.
        swipeRefreshLayout.setRefreshing(true);
        mAdapter.swapCursor(null);
    }
}
