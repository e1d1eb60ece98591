/*
 * Lists marketing material forms from DL_Forms.GET for the fixed value 37L and the OptionID and
 * ObjectID taken from the arguments, with a search box, pull-to-refresh and an add button. Rows
 * come through a CursorLoader whose background load reads the current filter. Search changes,
 * swipe refresh and the MATERIALS_SAVED bus event all end in restartLoader. The add button opens
 * MaterialsAddFragment with this fragment as its parent, after checking that an open visit matches
 * the object. A received save sets is_updated, and on destroy that flag makes
 * Common.check_to_continue_process_step run for the MATERIALS_COMPLETED step.
 */
package ba.optimus.fragments.marketing.materials;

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
import ba.optimus.adapters.Marketing.MarketingMaterialsAdapter;
import ba.optimus.data.DL_Forms;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;

import io.reactivex.functions.Consumer;

@SuppressWarnings("deprecation")
public class MaterialsFragment extends BaseDialogFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {
    SearchView mSearchView;
    ListView list;
    MarketingMaterialsAdapter mAdapter;
    /**
     * Current search text, null when the box is empty; read by loadInBackground each time a load
     * runs.
     */
    String mCurFilter;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set in onViewCreated and used by restartLoader, so reloads work only after the view is set
     * up.
     */
    LoaderManager loaderManager;

    /**
     * Scope of the list; each one keeps 0L unless its argument is present, and they also drive the
     * visit mismatch check on add.
     */
    Long OptionID = 0L, ObjectID = 0L;

    /**
     * Set when a MATERIALS_SAVED event arrives; onDestroy checks process progress only when it is
     * true.
     */
    Boolean is_updated = false;

    public static MaterialsFragment newInstance() {
        return new MaterialsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.DialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_marketing_materials, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // If nothing was saved while this screen was open, the process step check is skipped.
            if (is_updated) {
                Common.check_to_continue_process_step(getActivity(), "MATERIALS_COMPLETED", this);
            }
        } catch (Exception ex) {
            optimus.AddError("MaterialsFragment onDestroy", ex.getMessage(), ex);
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            if (this.getArguments() != null && this.getArguments().get("OptionID") != null)
                OptionID = this.getArguments().getLong("OptionID");

            if (this.getArguments() != null && this.getArguments().get("ObjectID") != null)
                ObjectID = this.getArguments().getLong("ObjectID");

            mSearchView = (SearchView) getView().findViewById(R.id.searchView);
            mSearchView.setVisibility(View.VISIBLE);
            mSearchView.setIconified(false);
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                public boolean onQueryTextChange(String newText) {
                    // Called when the search text has changed.  Update
                    // the search filter, and restart the loader after a short delay
                    // to do a new query with this filter.
                    String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                    // Don't do anything if the filter hasn't actually changed.
                    if (mCurFilter == null && newFilter == null) {
                        // Empty text counts as null, so clearing an already empty box does not
                        // reload.
                        return true;
                    }
                    if (mCurFilter != null && mCurFilter.equals(newFilter)) {
                        return true;
                    }
                    mCurFilter = newFilter;
                    // Debounce: any pending reload is cancelled and a new one queued 500 ms later,
                    // so typing "abc" quickly gives one query for "abc" half a second after the
                    // last key.
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 500);
                    return true;
                }

                public boolean onQueryTextSubmit(String query) {
                    mSearchView.clearFocus();
                    return true;
                }
            });

            mSearchView.clearFocus();

            // On older platforms the search text colour is set to black directly on the
            // SearchView's inner text field.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                EditText searchEditText = (EditText) mSearchView.findViewById(R.id.search_src_text);
                searchEditText.setTextColor(Color.BLACK);
            }

            swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
            swipeRefreshLayout.setColorSchemeResources(R.color.green_500, R.color.amber_500, R.color.red_500, R.color.blue_500);

            list = (ListView) getView().findViewById(R.id.list);

            getView().findViewById(R.id.add).setVisibility(Common.setAddButtonVisibility(37L));
            getView().findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
                                                                    public void onClick(View v) {
                                                                        try {
                                                                            // Blocks adding when a visit is open and its target
                                                                            // differs from ObjectID: for OptionID 18 the visit's
                                                                            // delivery place is compared, for 31 its location;
                                                                            // ObjectID 0, no visit or a missing place or
                                                                            // location skips the check.
                                                                            if (optimus.getVisit() != null
                                                                                    && (
                                                                                    (OptionID == 18L && ObjectID != 0L && optimus.getVisit().delivery_place != null && optimus.getVisit().delivery_place.DeliveryPlaceID != ObjectID)
                                                                                            ||
                                                                                            (OptionID == 31L && ObjectID != 0L && optimus.getVisit().location != null && optimus.getVisit().location.LocationID != ObjectID)
                                                                            )) {
                                                                                Notifications.showNotification(getActivity(), "", getString(R.string.text_mismatch_data), 2);
                                                                                return;
                                                                            }
                                                                            MaterialsAddFragment sd = MaterialsAddFragment.newInstance();
                                                                            // The new screen gets this fragment as its parent;
                                                                            // it is added over content_frame and put on the back
                                                                            // stack, so going back returns here.
                                                                            sd.fragment = MaterialsFragment.this;
                                                                            MaterialsFragment.this.getActivity().getSupportFragmentManager()
                                                                                    .beginTransaction()
                                                                                    .add(R.id.content_frame, sd, "materialsAddFragment")
                                                                                    .addToBackStack(null)
                                                                                    .commit();
                                                                        } catch (Exception ex) {
                                                                            optimus.AddError("MaterialsFragment", ex.getMessage(), ex);
                                                                        }
                                                                    }
                                                                }
            );
            // The adapter starts without a cursor; onLoadFinished supplies one.
            mAdapter = new MarketingMaterialsAdapter(getActivity(), null, MaterialsFragment.this);
            list.setAdapter(mAdapter);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    restartLoader();
                }
            });

            // Prepare the loader.
            loaderManager = getLoaderManager();
            // Loader id 0 is the only loader; restartLoader reuses the same id.
            loaderManager.initLoader(0, null, MaterialsFragment.this);

            RxBus.subscribe(0, MaterialsFragment.this, new Consumer<Object>() {
                @Override
                public void accept(Object o1) {
                    try {
                        // Events can arrive after the fragment is detached, and those are ignored.
                        if (!isAdded())
                            return;

                        // Only MATERIALS_SAVED is handled: it flags the change for onDestroy and
                        // reloads the list.
                        if (((EventData) o1).message == "MATERIALS_SAVED") {
                            is_updated = true;
                            if (isAdded())
                                restartLoader();
                        }
                    } catch (Exception ex) {
                        optimus.AddError("MaterialsFragment onReceive", ex.getMessage(), ex);
                    }
                }
            });
        } catch (Exception ex) {
            optimus.AddError("MaterialsFragment onViewCreated", ex.getMessage(), ex);
        }
    }

    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // This is called when a new Loader needs to be created.  This
        // fragment only has one Loader, so we don't care about the ID.
        return new CursorLoader(getActivity(), null, null, null, null, null) {
            @Override
            public Cursor loadInBackground() {
                // Reads mCurFilter when the load runs, not when the loader is created, so a
                // restart after a search picks up the new text; a null filter becomes an empty
                // string.
                final String filter = mCurFilter == null ? "" : mCurFilter;
                // The CursorLoader's null URI goes unused because this override queries DL_Forms
                // directly with 37L and the two scope ids.
                return DL_Forms.GET(filter, 37L, OptionID, ObjectID);
            }
        };
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {
            mAdapter.swapCursor(data);
            // Stops the refresh spinner through post, so the change runs on the layout's UI queue.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
            // The empty view shows only for a real zero-row result; a null cursor hides it.
            if (data != null && data.getCount() == 0)
                getView().findViewById(R.id.empty).setVisibility(View.VISIBLE);
            else
                getView().findViewById(R.id.empty).setVisibility(View.GONE);
        } catch (Exception ex) {
            optimus.AddError("MaterialsFragment onLoadFinished", ex.getMessage(), ex);
        }
    }

    /**
     * Shows the spinner while no cursor is attached; the next onLoadFinished hides it again.
     */
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        swipeRefreshLayout.setRefreshing(true);
        mAdapter.swapCursor(null);
    }

    /**
     * Receives the delayed message 1 from the search listener on the thread that created this
     * fragment, and reloads only while the fragment is still added.
     */
    private Handler handler = new Handler() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (isAdded()) restartLoader();
                    break;
            }
        }
    };

    /**
     * Discards the current load and starts a new one under the same id, which runs
     * loadInBackground again with the latest filter and ids.
     */
    public void restartLoader() {
        loaderManager.restartLoader(0, null, MaterialsFragment.this);
    }
}
