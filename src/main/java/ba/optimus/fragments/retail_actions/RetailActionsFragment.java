/*
 * Shows a full-screen dialog that lists retail actions, read from the database through loader 0
 * and narrowed by the search box text. Typing stores the text in mCurFilter and posts a delayed
 * message to the handler, which restarts the loader; the background load then queries DL_Forms
 * with whatever filter is current. Swipe-to-refresh and events on the bus also call restartLoader.
 * onLoadFinished hands the cursor to the adapter, stops the spinner and toggles the empty-data
 * view. restartLoader needs swipeRefreshLayout and loaderManager, which are set in onViewCreated,
 * so it must not run before that.
 */
package ba.optimus.fragments.retail_actions;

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
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.adapters.RetailActionAdapter;
import ba.optimus.data.DL_Forms;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;

import io.reactivex.functions.Consumer;

public class RetailActionsFragment extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	RetailActionAdapter mAdapter;
	SearchView mSearchView;
	String mCurFilter;
	Boolean is_updated;

	/**
	 * Debounced reload trigger: message 1 restarts the loader only while the fragment is still
	 * attached, so a delayed message cannot touch views after detachment.
	 */
	private Handler handler = new Handler() {
		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void handleMessage(Message msg) {
			if (msg.what == 1 && isAdded())
				restartLoader();
		}
	};

	ListView list;
	SwipeRefreshLayout swipeRefreshLayout;
	LoaderManager loaderManager;

	/**
	 * Starts at 0, meaning no client was given; the value is filled from the arguments or from the
	 * active visit.
	 */
	Long ClientID=0L;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Applies the full-screen dialog theme; this must happen in onCreate, before the dialog is
		// built.
		setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogTheme);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_list, container, false);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);

		try {

			//arguments
			if (getArguments()!=null&&getArguments().get("ClientID") != null){this.ClientID=getArguments().getLong("ClientID");}
			if (getArguments()!=null&&getArguments().get("DeliveryPlaceID") != null){long DeliveryPlaceID = getArguments().getLong("DeliveryPlaceID");}
			if (getArguments()!=null&&getArguments().get("LocationID") != null){long LocationID = getArguments().getLong("LocationID");}
			//active process
			if (optimus.getProcess()!=null) {
				if (optimus.getVisit()!=null){
					// The visit's client is used only when no ClientID argument arrived, so an
					// explicit argument wins: an argument of 12 stays 12 whatever client the visit
					// holds.
					if (this.ClientID == 0){
						if (optimus.getVisit().client!=null){this.ClientID=optimus.getVisit().client.ClientID;}
						if (optimus.getVisit().delivery_place!=null){long DeliveryPlaceID = optimus.getVisit().delivery_place.DeliveryPlaceID;}
						if (optimus.getVisit().location!=null){long LocationID = optimus.getVisit().location.LocationID;}
					}
				}

			}

			list = (ListView) getView().findViewById(R.id.list);
			swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe);
			swipeRefreshLayout.setColorSchemeResources(R.color.red, R.color.blue, R.color.purple, R.color.green);
			// The adapter starts with no cursor; the loader supplies one later through swapCursor.
			mAdapter = new RetailActionAdapter(getActivity(), null, this);
			list.setAdapter(mAdapter);
			loaderManager=getLoaderManager();
			// initLoader reuses an existing loader 0 on re-creation, and restartLoader always uses
			// the same id 0.
			loaderManager.initLoader(0, null, this);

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
					// Empty text counts as null, so clearing the box means "no filter" rather than
					// an empty-string filter.
					String newFilter = TextUtils.isEmpty(newText) ? null : newText;

					// Skips the reload when the filter has not really changed, for example when
					// the box goes from empty to empty.
					if (mCurFilter == null && newFilter == null) {
						return true;
					}
					if (mCurFilter != null && mCurFilter.equals(newFilter)) {
						return true;
					}
					mCurFilter = newFilter;

					// Dropping the pending message before posting a new one means only the last
					// change within 500 ms reloads; typing "abc" quickly gives one query with
					// "abc".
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

			swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh(){
					restartLoader();
				}
			});

			// Reloads the list when a record-saved or form-synced message arrives on the bus.
			RxBus.subscribe(0, this, new Consumer<Object>() {
				@Override
				public void accept(Object event) {
					try {

						// Ignores events that arrive after the fragment has left its activity.
						if (!isAdded()) {
							return;
						}

						// Assumes every bus event is an EventData; any other type throws here and
						// is logged by the catch below.
						EventData EventData = (EventData) event;

						//SAVED FORM RECORD
						if (EventData.message == "RECORD_SAVED") {

							is_updated = true;

							//re-read data from database
							if (isAdded()) {
								restartLoader();
							}
						}

						//FORM SYNCED
						if (EventData.message == "FORM_SYNCED") {
							if (isAdded()) {
								restartLoader();
							}
						}

					} catch (Exception ex) {
						// Failures are logged through optimus.AddError and not rethrown.
						optimus.AddError("RetailActionsFragment onReceive", ex.getMessage(), ex);
					}
				}
			});

		} catch (Exception ex) {
			// Any failure during setup is only logged, so the screen can be left partly wired.
			optimus.AddError("RetailActionsFragment onViewCreated", ex.getMessage(), ex);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The URI and query arguments are null because loadInBackground is overridden to query
		// DL_Forms directly on the loader's background thread.
		return new CursorLoader(getActivity(), null, null, null, null, null) {
			@Override
			public Cursor loadInBackground() {
				// Reads mCurFilter at load time, so the newest filter is used; it is null when the
				// box is empty.
				return DL_Forms.GET_RetailActions(mCurFilter);
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mAdapter.swapCursor(data);

		// Posted to the view's queue so the spinner is stopped after any pending layout pass.
		swipeRefreshLayout.post(new Runnable() {
			public void run() {
				swipeRefreshLayout.setRefreshing(false);
			}
		});

		// The empty-data view appears only for a real cursor with zero rows; a null cursor hides
		// it.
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
	 * Shows the spinner first; onLoadFinished hides it when the new cursor arrives.
	 */
	public void restartLoader(){
		swipeRefreshLayout.setRefreshing(true);
		loaderManager.restartLoader(0, null, this);
	}

}
