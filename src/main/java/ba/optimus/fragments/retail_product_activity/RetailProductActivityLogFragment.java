/*
 * Shows a searchable log of retail product activity records for the static ID, loaded through
 * loader 0 with DL_RetailProductActivity.GET(filter, ID). Search text is debounced through the
 * handler, and swipe-to-refresh and bus events also restart the loader. The add button opens
 * RetailProductActivityAddFragment for the current ID when ID is positive, and
 * RetailProductActivityFragment otherwise. No loader is started during setup until bindData at its
 * end calls restartLoader, which creates loader 0 if it does not yet exist.
 */
package ba.optimus.fragments.retail_product_activity;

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
import ba.optimus.adapters.RetailProductActivityLogAdapter;
import ba.optimus.data.DL_RetailProductActivity;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;

import io.reactivex.functions.Consumer;

public class RetailProductActivityLogFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	RetailProductActivityLogAdapter mAdapter;
	SearchView mSearchView;
	String mCurFilter;
	Boolean is_updated;

	/**
	 * Debounced reload trigger: message 1 restarts the loader.
	 */
	private Handler handler = new Handler() {
		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void handleMessage(Message msg) {
			if (msg.what == 1)
				restartLoader();
		}
	};

	ListView list;
	SwipeRefreshLayout swipeRefreshLayout;
	LoaderManager loaderManager;
	/**
	 * Static, so every instance of this class shares one value; 0 means no record is chosen, and
	 * this changes both the query and the add button's target.
	 */
	public static Long ID=0L;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_list, container, false);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);

		try {

			mSearchView = (SearchView) getView().findViewById(ba.optimus.R.id.action_search_field);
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
					// Empty text counts as null, so clearing the box removes the filter.
					String newFilter = TextUtils.isEmpty(newText) ? null : newText;

					// Skips the reload when the filter is unchanged.
					if (mCurFilter == null && newFilter == null) {
						return true;
					}
					if (mCurFilter != null && mCurFilter.equals(newFilter)) {
						return true;
					}
					mCurFilter = newFilter;

					// Replacing the pending message means only the last change within 500 ms
					// triggers a query; quickly typing "ab" runs one query with "ab".
					handler.removeMessages(1);
					handler.sendEmptyMessageDelayed(1, 500);

					return true;
				}
			});
			mSearchView.clearFocus();

			// On releases before Lollipop, the search text colour is forced to black.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				EditText searchEditText = (EditText) mSearchView.findViewById(ba.optimus.R.id.search_src_text);
				searchEditText.setTextColor(Color.BLACK);
			}

			swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe);
			swipeRefreshLayout.setColorSchemeResources(R.color.red, R.color.blue, R.color.purple, R.color.green);

			list = (ListView) getView().findViewById(R.id.list);
			mAdapter = new RetailProductActivityLogAdapter(getActivity(), null, this);
			list.setAdapter(mAdapter);

			// Only stores the manager; the first load comes from bindData below.
			loaderManager = getLoaderManager();

			swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh(){
					restartLoader();
				}
			});

			// Common.setAddButtonVisibility returns the visibility value applied to the add
			// button.
			getView().findViewById(R.id.fab_add).setVisibility(Common.setAddButtonVisibility(91L));
			getView().findViewById(R.id.fab_add).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An ID of 5 opens the add form for record 5; an ID of 0 opens
					// RetailProductActivityFragment instead.
					if (ID > 0) {
						RetailProductActivityAddFragment retailProductActivityAddFragment = new RetailProductActivityAddFragment();
						// Hands the current static ID to the add form before it is shown.
						retailProductActivityAddFragment.ID=ID;
						// Added over main_content with a back-stack entry, so Back returns to this
						// log.
						getActivity().getSupportFragmentManager()
								.beginTransaction().add(ba.optimus.R.id.main_content, retailProductActivityAddFragment, "retailProductActivityAddFragment").addToBackStack(null).commit();
					}else{
						getActivity().getSupportFragmentManager()
								.beginTransaction().add(ba.optimus.R.id.main_content, new RetailProductActivityFragment(), "retailProductActivityFragment").addToBackStack(null).commit();
					}
				}
			});

			RxBus.subscribe(0, this, new Consumer<Object>() {
				@Override
				public void accept(Object event) {
					try {

						// Ignores events that arrive after the fragment has left its activity.
						if (!isAdded()) {
							return;
						}

						// Assumes every bus event is an EventData; any other type throws and is
						// logged below.
						EventData EventData = (EventData) event;

						///SAVED RETAIL PRODUCT ACTIVITY
						if ("RETAIL_PRODUCT_ACTIVITY_SAVED".equals(EventData.message)) {

							is_updated = true;

							//re-read data from database
							if (isAdded()) {
								restartLoader();
							}
						}

						//FORM SYNCED
						if ("FORM_SYNCED".equals(EventData.message)) {
							if (isAdded()) {
								restartLoader();
							}
						}

					} catch (Exception ex) {
						// Failures are logged through optimus.AddError and not rethrown.
						optimus.AddError("RecordsFragment onReceive", ex.getMessage(), ex);
					}
				}
			});

			// Performs the first load; restartLoader creates loader 0 here because it was never
			// initialised.
			bindData();
		} catch (Exception e) {
			// Any setup failure is only logged, so the screen can be left partly wired.
			optimus.AddError("RetailProductActivityLogFragment", e.getMessage(), e);
		}
	}

	public void bindData(){
		try {

			restartLoader();

		} catch (Exception e) {
			optimus.AddError("RetailProductActivityLogFragment bindData", e.getMessage(), e);
		}
	}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			return new CursorLoader(getActivity(), null, null, null, null, null) {
				@Override
				public Cursor loadInBackground() {
					// Reads the filter and the static ID at load time; a null filter is sent as an
					// empty string.
					return DL_RetailProductActivity.GET(mCurFilter == null ? "" : mCurFilter,ID);
				}
			};
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			mAdapter.swapCursor(data);

			// Posted so the spinner is stopped after any pending layout pass.
			swipeRefreshLayout.post(new Runnable() {
				public void run() {
					swipeRefreshLayout.setRefreshing(false);
				}
			});

			// The empty-data view appears only for a real cursor with zero rows; a null cursor
			// hides it.
			if (data!=null&&data.getCount() == 0) {
				getView().findViewById(ba.optimus.R.id.no_data).setVisibility(View.VISIBLE);
			}else{
				getView().findViewById(ba.optimus.R.id.no_data).setVisibility(View.GONE);
			}

		}

		@Override
		public void onLoaderReset (Loader < Cursor > loader) {
			// Releases the adapter's reference to a cursor the loader is about to close.
			mAdapter.swapCursor(null);
		}

		/**
		 * Shows the spinner and discards any running load in favour of a new one with id 0.
		 */
		public void restartLoader () {
			swipeRefreshLayout.setRefreshing(true);
			loaderManager.restartLoader(0, null, this);
		}

}
