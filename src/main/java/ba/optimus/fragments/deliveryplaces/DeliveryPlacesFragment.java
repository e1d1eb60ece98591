/*
 * Shows a searchable, pull-to-refresh list of delivery places for one client, loaded through a
 * LoaderManager cursor loader. onViewCreated reads the client id from the arguments, wires up the
 * search box, swipe layout and adapter, then starts loader 0. Search text changes and swipe
 * gestures both end in restartLoader, which shows the spinner and reruns the query with the
 * current ClientID and mCurFilter. onLoadFinished hands the cursor to the adapter, hides the
 * spinner and toggles the empty-state text.
 */
package ba.optimus.fragments.deliveryplaces;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.adapters.DeliveryPlaceAdapter;
import ba.optimus.data.DL_Clients;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.optimus;

public class DeliveryPlacesFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	DeliveryPlaceAdapter mAdapter;
	ListView list;
	SearchView mSearchView;
	SwipeRefreshLayout swipeRefreshLayout;
	String mCurFilter;
	/**
	 * Stays 0 when no "ID" argument is given, and the query then runs with client id 0.
	 */
	Long ClientID = (long) 0;
	LoaderManager lm;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_two, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		try {
			if (getArguments() != null && getArguments().get("ID") != null)
				ClientID = getArguments().getLong("ID");

			mSearchView = (SearchView) getView().findViewById(R.id.search);
			mSearchView.setVisibility(View.VISIBLE);

			mSearchView.setIconified(false);

			mSearchView
					.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
						public boolean onQueryTextSubmit(String query) {
							mSearchView.clearFocus();
							return true;
						}

						public boolean onQueryTextChange(String newText) {
							// Empty text maps to null, so an empty box and a cleared box compare
							// as equal and trigger no reload.
							String newFilter = !TextUtils.isEmpty(newText) ? newText
									: null;
							if (mCurFilter == null && newFilter == null) {
								return true;
							}
							if (mCurFilter != null && mCurFilter.equals(newFilter)) {
								return true;
							}
							mCurFilter = newFilter;
							// Debounce typing: reload only after 500 ms without changes
							handler.removeMessages(1);
							handler.sendEmptyMessageDelayed(1, 500);
							return true;
						}
					});

			mSearchView.clearFocus();
			swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(
					R.id.swipe_refresh_layout_c);
			swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
					R.color.colorAccent, R.color.material_deep_teal_500,
					R.color.accent);
			list = (ListView) getView().findViewById(R.id.listview_m);
			mAdapter = new DeliveryPlaceAdapter(getActivity(), null);
			list.setAdapter(mAdapter);
			// Kept in a field so restartLoader can reuse the same manager.
			lm = getLoaderManager();
			lm.initLoader(0, null, this);
			swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				public void onRefresh() {
					restartLoader();
				}
			});
		} catch (Exception ex) {
			// Any exception during setup is reported through optimus.AddError instead of
			// propagating.
			optimus.AddError("DeliveryPlaceFragment", ex.getMessage(), ex);
		}
	}

	private Handler handler = new Handler() {
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void handleMessage(Message msg) {
			// A delayed message can arrive after the fragment is detached, so the reload is
			// skipped once it is no longer added.
			if (msg.what == 1 && isAdded()) {
				restartLoader();
			}
		}

	};

	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The URI and query arguments are null because loadInBackground is overridden to run the
		// query directly on a background thread.
		CursorLoader cursorLoader = new CursorLoader(getActivity(), null,
				null, null, null, null) {

			@Override
			public Cursor loadInBackground() {

				// A null filter is sent as an empty string.
				return DL_Clients.VIEW_DeliveryPlacesByClientID(ClientID,
						(mCurFilter == null ? "" : mCurFilter));

			}

		};

		return cursorLoader;


	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mAdapter.swapCursor(data);
		// Posting defers the spinner change to the layout's own message queue.
		swipeRefreshLayout.post(new Runnable() {
			@Override
			public void run() {
				swipeRefreshLayout.setRefreshing(false);
			}
		});
		// A null cursor hides the empty text, the same as a non-empty result.
		if (data != null && data.getCount() == 0) {
			this.getView().findViewById(R.id.txtEmpty).setVisibility(View.VISIBLE);
		} else {
			this.getView().findViewById(R.id.txtEmpty).setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Detaches the old cursor from the adapter when the loader is reset.
		mAdapter.swapCursor(null);
	}

	public void restartLoader(){
		// The spinner is turned on for search reloads too, and onLoadFinished turns it off again.
		swipeRefreshLayout.setRefreshing(true);
		// Restarting loader 0 calls onCreateLoader again, so the new query reads the current
		// mCurFilter and ClientID.
		lm.restartLoader(0, null, DeliveryPlacesFragment.this);
	}
}
