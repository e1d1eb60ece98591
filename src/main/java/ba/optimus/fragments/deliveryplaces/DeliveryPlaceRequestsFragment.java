/*
 * Lists the approval request forms stored for one delivery place, loaded through a CursorLoader
 * into DeliveryPlaceRequestsAdapter. The place id comes from the "SecondID" argument. The query
 * passes 115 and 18, the same option values the properties fragment writes into its approval
 * forms, together with that id.
 */
package ba.optimus.fragments.deliveryplaces;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ba.optimus.adapters.DeliveryPlaceRequestsAdapter;
import ba.optimus.data.DL_Forms;
import ba.optimus.helpers.BaseFragment;

import ba.optimus.R;

public class DeliveryPlaceRequestsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Stays 0 when "SecondID" is not supplied.
     */
    Long DeliveryPlaceID = 0L;
    ListView list;
    DeliveryPlaceRequestsAdapter mAdapter;
    LoaderManager loaderManager;

    public DeliveryPlaceRequestsFragment() {
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.fragment_list, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {

            if (getArguments() != null && getArguments().get("ID") != null)
                getArguments().getLong("ID");

            if (getArguments() != null && getArguments().get("SecondID") != null)
                DeliveryPlaceID = getArguments().getLong("SecondID");

            list = (ListView) getView().findViewById(R.id.list);

            mAdapter = new DeliveryPlaceRequestsAdapter(getActivity(), null, this);
            list.setAdapter(mAdapter);

            // Prepare the loader.  Either re-connect with an existing one, or start a new one.
            loaderManager = getLoaderManager();
            // Reuses an existing loader with id 0 when one survives, otherwise starts the query.
            loaderManager.initLoader(0, null, this);

        } catch (Exception ex) {
        }
    }

    public Loader<Cursor> onCreateLoader(int id, android.os.Bundle args) {
        return new CursorLoader(getActivity(), null, null, null, null, null) {
            @Override
            public Cursor loadInBackground() {
                // Runs off the main thread when each load starts, with the place id read at that
                // moment.
                return DL_Forms.GET("", 115L, 18L, DeliveryPlaceID);
            }
        };
    }

    /**
     * The empty label is shown only for a non-null cursor with no rows; a null cursor hides it.
     */
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
        if (data != null && data.getCount() == 0) {
            getView().findViewById(R.id.lit_empty_result).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.lit_empty_result).setVisibility(View.GONE);
        }

    }

    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the adapter's cursor reference when the loader resets.
        mAdapter.swapCursor(null);
    }

}
