/*
 * Lists promotion sale form records for a delivery place in a full-screen dialog with search and
 * pull-to-refresh. onViewCreated resolves ClientID and DeliveryPlaceID from the arguments, falling
 * back to the current visit, then sets up the adapter, a cursor loader and the search box. Every
 * reload goes through restartLoader, whose background query asks DL_Forms for rows using the
 * current filter and DeliveryPlaceID. Typing is debounced by a handler, and bus events and resume
 * also trigger reloads. If a sale was saved meanwhile, closing the list asks Common to continue
 * the process step.
 */
package ba.optimus.fragments.promotions;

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

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.adapters.PromotionSalesAdapter;
import ba.optimus.data.DL_Forms;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;

import io.reactivex.functions.Consumer;

public class PromotionSalesFragment extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    ListView list;
    PromotionSalesAdapter mAdapter;
    /**
     * Current search text, null when the box is empty; the loader's background query reads it.
     */
    String mCurFilter = null;
    SearchView mSearchView;
    SwipeRefreshLayout swipeRefreshLayout;
    LoaderManager loaderManager;
    /**
     * 0 means no client was passed, and the visit fallback in onViewCreated runs only in that
     * case.
     */
    Long ClientID = 0l;
    Long DeliveryPlaceID = 0l;
    /**
     * Set when a PROMOTION_SALE_SAVED event arrives while the list is open; onDestroy uses it to
     * decide whether to advance the process step.
     */
    Boolean is_updated = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.Theme_Optimus_DialogFragment_FullScreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_list, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (is_updated)
                Common.check_to_continue_process_step(getActivity(), "PROMOTION_SALE_COMPLETED", this);
        } catch (Exception ex) {
            optimus.AddError("PromotionSalesFragment onDestroy", ex.getMessage(), ex);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {

            // Each id is read only when its key is present; otherwise the field keeps its 0
            // default.
            if (getArguments() != null && getArguments().get("ClientID") != null) {
                ClientID = getArguments().getLong("ClientID");
            }
            if (getArguments() != null && getArguments().get("DeliveryPlaceID") != null) {
                DeliveryPlaceID = getArguments().getLong("DeliveryPlaceID");
            }
            long locationID;
            if (getArguments() != null && getArguments().get("LocationID") != null) {
                locationID = getArguments().getLong("LocationID");
            }
            // The visit fallback replaces the ids together, so when ClientID was not passed, a
            // DeliveryPlaceID argument is overwritten too; e.g. argument 5 with visit delivery
            // place 9 gives 9, and a missing visit part gives 0.
            if (optimus.getProcess() != null
                    && optimus.getVisit() != null) {
                if (ClientID == 0) {
                    ClientID = optimus.getVisit().client != null ? optimus.getVisit().client.ClientID : 0;
                    DeliveryPlaceID = optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.DeliveryPlaceID : 0;
                    locationID = optimus.getVisit().location != null ? optimus.getVisit().location.LocationID : 0;
                }
            }

            list = (ListView) getView().findViewById(R.id.listview);
            swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
            swipeRefreshLayout.setColorSchemeResources(R.color.status_red, R.color.status_green, R.color.status_yellow, R.color.status_blue);
            // Visibility of the add button comes from Common for the value 67, passed as given.
            getView().findViewById(R.id.btn_management).setVisibility(Common.setAddButtonVisibility(67l));
            getView().findViewById(R.id.btn_management).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PromotionSaleEditFragment promotionSaleEditFragment = new PromotionSaleEditFragment();
                    promotionSaleEditFragment = PromotionSaleEditFragment.newInstance();
                    // The edit form is added on top of this list in the right-hand container and
                    // put on the back stack, so Back returns to the list.
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.cntFrameRight, promotionSaleEditFragment, "promotionSaleEditFragment")
                            .addToBackStack(null).commit();
                }
            });

            // The adapter starts without a cursor; rows arrive through onLoadFinished.
            mAdapter = new PromotionSalesAdapter(getActivity(), null, this, 80l);
            list.setAdapter(mAdapter);
            loaderManager = getLoaderManager();
            // Loader id 0 is the same id restartLoader uses, so each restart replaces this
            // loader's query.
            loaderManager.initLoader(0, null, this);

            mSearchView = (SearchView) getView().findViewById(R.id.search_view);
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
                    // Empty text is normalized to null so that clearing the box and an unset
                    // filter compare as equal below.
                    String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                    // Don't do anything if the filter hasn't actually changed.
                    if (mCurFilter == null && newFilter == null) {
                        return true;
                    }
                    if (mCurFilter != null && mCurFilter.equals(newFilter)) {
                        return true;
                    }
                    mCurFilter = newFilter;
                    // Removing pending message 1 before posting another debounces typing:
                    // keystrokes 200 ms apart keep postponing the reload, which runs 500 ms after
                    // the last change.
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 500);
                    return true;
                }
            });
            mSearchView.clearFocus();
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                // On versions before Lollipop the search text is forced to black.
                EditText searchPlate = (EditText) mSearchView.findViewById(R.id.search_src_text);
                searchPlate.setTextColor(Color.BLACK);
            }

            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    restartLoader();
                }
            });

            // Bus events on channel 0 are cast to EventData; a saved sale marks the list as
            // updated and reloads it, while a form sync only reloads.
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object o) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        EventData eventData = (EventData) o;
                        if (eventData.message == "PROMOTION_SALE_SAVED") {
                            is_updated = true;
                            if (isAdded())
                                restartLoader();
                        }
                        if (eventData.message == "FORM_SYNCED") {
                            if (isAdded())
                                restartLoader();
                        }
                    } catch (Exception ex) {
                        optimus.AddError("PromotionSalesFragment onReceive", ex.getMessage(), ex);
                    }
                }
            });

        } catch (Exception ex) {
            optimus.AddError("PromotionSalesFragment onViewCreated", ex.getMessage(), ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Reloads on every resume, so the list is queried again whenever the fragment returns
            // to the foreground.
            restartLoader();
        } catch (Exception ex) {
            optimus.AddError("PromotionSalesFragment onResume", ex.getMessage(), ex);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The CursorLoader gets no URI. loadInBackground is overridden to query DL_Forms directly
        // on the loader's worker thread, passing a null filter as an empty string and the values
        // 80 and 18 as given.
        return new CursorLoader(getActivity(), null, null, null, null, null) {
            @Override
            public Cursor loadInBackground() {
                return DL_Forms.GET(mCurFilter == null ? "" : mCurFilter, 80l, 18l, DeliveryPlaceID);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
        // Refreshing is switched off through post, so it runs on the layout's UI queue;
        // restartLoader is what switched it on.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // The empty-state view shows only for a cursor with zero rows; a null cursor hides it.
        if (data != null && data.getCount() == 0) {
            getView().findViewById(R.id.lilEmptyText2).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.lilEmptyText2).setVisibility(View.GONE);
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Dropping the cursor keeps the adapter from reading a cursor the loader is about to
        // close.
        mAdapter.swapCursor(null);
    }

    public void restartLoader() {
        // Shows the spinner before the query starts; onLoadFinished hides it again.
        swipeRefreshLayout.setRefreshing(true);
        loaderManager.restartLoader(0, null, this);
    }

    /**
     * Handler bound to the looper of the thread that creates the fragment, used only for
     * debouncing; message 1 reloads the list while the fragment is still added.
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
}
