/*
 * Lists retail product activity records from DL_RetailProductActivity through loader 0, with a
 * search filter whose reloads are debounced, plus swipe-to-refresh. During view setup, bindTimers
 * checks for an active visit. If there is none, it shows a notification, stores an empty Visit and
 * stacks a VisitEditFragment on top, linked back to this fragment. bindData then restarts the
 * loader, and a VISIT_STARTED event on the bus reloads the list again and sets the visit
 * notification. onDestroyView cancels any pending search message so a delayed reload cannot hit a
 * torn-down view.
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
import ba.optimus.adapters.RetailProductActivityAdapter;
import ba.optimus.data.DL_RetailProductActivity;
import ba.optimus.fragments.visits.VisitEditFragment;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Visit;

import io.reactivex.functions.Consumer;

public class RetailProductActivityFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	ListView list;

	SwipeRefreshLayout swipeRefreshLayout;

	RetailProductActivityAdapter mAdapter;

	SearchView mSearchView;
	String mCurFilter;

	/**
	 * Debounced reload trigger: message 1 restarts the loader only while the fragment is attached.
	 */
	private Handler handler = new Handler() {
		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void handleMessage(Message msg) {
			if (msg.what == 1 && isAdded())
				restartLoader();
		}
	};

	LoaderManager loaderManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_list, container, false);
	}

	@Override
	public void onDestroyView() {
		// Removes the pending debounced reload before the views go away; otherwise it could fire
		// 500 ms later against a destroyed layout.
		handler.removeMessages(1);
		super.onDestroyView();
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);

		try {

			mSearchView = (SearchView) getView().findViewById(ba.optimus.R.id.action_search_field);
			mSearchView.setVisibility(View.VISIBLE);
			// Expands the search field instead of showing only its icon.
			mSearchView.setIconified(false);
			mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					mSearchView.clearFocus();
					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					// Empty text counts as null, so an empty box and a null filter are the same
					// state.
					String newFilter = TextUtils.isEmpty(newText) ? null : newText;

					// No reload when the filter is unchanged, whether both values are null or the
					// text is equal.
					if (mCurFilter == null && newFilter == null) {
						return true;
					}
					if (mCurFilter != null && mCurFilter.equals(newFilter)) {
						return true;
					}
					mCurFilter = newFilter;

					// Replacing the pending message means only the last keystroke within 500 ms
					// triggers a query.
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
			mAdapter = new RetailProductActivityAdapter(getActivity(), null, this);
			list.setAdapter(mAdapter);

			loaderManager=getLoaderManager();
			// The loader is created here, and bindData at the end of setup restarts it.
			loaderManager.initLoader(0, null, this);

			swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh(){
					restartLoader();
				}
			});


			RxBus.subscribe(0, this, new Consumer<Object>() {
				@Override
				public void accept(Object event) {
					try {

						if (!isAdded()) {
							return;
						}

						EventData EventData = (EventData) event;

						//VISIT STARTED
						if ("VISIT_STARTED".equals(EventData.message)) {
							bindData();
							// Common.set_visit_notification is called only after the reload has
							// been requested.
							Common.set_visit_notification(getActivity());
						}

					} catch (Exception ex) {
						optimus.AddError("RetailProductActivityAddFragment onReceive", ex.getMessage(), ex);
					}
				}
			});

			// The visit check runs before the first load; bindData still runs even when a visit
			// editor was just opened.
			bindTimers();
			bindData();
		} catch (Exception e) {
			optimus.AddError("RetailProductActivity", e.getMessage(), e);
		}
	}

	/**
	 * Also called when a visit starts; exceptions from restartLoader are logged, not thrown.
	 */
	public void bindData(){
	try {

		restartLoader();

	} catch (Exception e) {
			optimus.AddError("RetailProductActivity bindData", e.getMessage(), e);
		}
	}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			return new CursorLoader(getActivity(), null, null, null, null, null) {
				@Override
				public Cursor loadInBackground() {
					// A null filter is sent as an empty string.
					return DL_RetailProductActivity.GET(mCurFilter == null ? "" : mCurFilter);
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

			// The empty-data view appears only for a real cursor with zero rows.
			if (data!=null&&data.getCount() == 0) {
				getView().findViewById(ba.optimus.R.id.no_data).setVisibility(View.VISIBLE);
			}else{
				getView().findViewById(ba.optimus.R.id.no_data).setVisibility(View.GONE);
			}

		}

		@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Releases the adapter's reference to a cursor the loader is about to close.
		mAdapter.swapCursor(null);
	}

	/**
	 * Shows the spinner before requesting a fresh load; onLoadFinished hides it.
	 */
	public void restartLoader(){
		swipeRefreshLayout.setRefreshing(true);
		loaderManager.restartLoader(0, null, this);
	}

	public void bindTimers() {
		try {

			// With no active visit, the user is asked to pick a client first.
			if (optimus.getVisit()==null){
				Notifications.showNotification(getActivity(), "", getString(R.string.select_client), 2);
				// Stores a blank Visit before opening the editor, so getVisit is no longer null
				// and a later call does not open a second editor.
				optimus.setVisit(new Visit());
				VisitEditFragment visitEditFragment = VisitEditFragment.newInstance();
				// Gives the editor a reference back to this list fragment.
				visitEditFragment.mFragment=this;
				// Adds on top of main_content with a back-stack entry, so Back removes the editor
				// and shows this list again.
				getActivity().getSupportFragmentManager()
						.beginTransaction().add(ba.optimus.R.id.main_content, visitEditFragment, "visitEditFragment").addToBackStack(null).commit();
			}

		} catch (Exception ex) {
			optimus.AddError("RetailProductActivityAddFragment bindTimers", ex.getMessage(), ex);
		}
	}

}
