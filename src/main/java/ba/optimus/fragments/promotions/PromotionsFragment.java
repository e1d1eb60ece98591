/*
 * Shows a full-screen, searchable list of promotions for the current visit's delivery place and
 * can confirm the step as completed. Each change to the search text is debounced through a Handler
 * and then restarts the single loader (id 0). The loader calls DL_Promotions.GET on a background
 * thread with the current filter and DeliveryPlaceID. onLoadFinished swaps the cursor into the
 * adapter, stops the refresh spinner and toggles the empty-list text. When initiated_by_process is
 * true, a complete button asks for confirmation, then broadcasts PROMOTION_COMPLETED and pops this
 * fragment off the back stack.
 */
package ba.optimus.fragments.promotions;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.adapters.PromotionAdapter;
import ba.optimus.data.DL_Promotions;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.optimus;

public class PromotionsFragment extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Current search text, or null when the box is empty; loadInBackground reads it each time the
     * loader runs.
     */
    String mCurFilter;
    PromotionAdapter mAdapter;
    LoaderManager loaderManager;
    SearchView mSearchView;
    SwipeRefreshLayout swipeRefreshLayout;
    ListView list;
    /**
     * Stays 0 unless the current visit has a delivery place with a positive ID.
     */
    Long DeliveryPlaceID=0L;

    /**
     * Read only in onViewCreated, so the caller must set it before the view is created for the
     * complete button to appear.
     */
    public Boolean initiated_by_process = false;

    public static PromotionsFragment newInstance() {
        return new PromotionsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogFragmentStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.promotions, container, false); // инфлэйтим нашу разметку
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Add a query text listener; changes restart the loader after a short delay.
        mSearchView = (SearchView) getView().findViewById(R.id.serach_view);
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
                // Empty text becomes null, so an empty box and a cleared box count as the same
                // filter.
                String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                // These two checks skip reloading when the filter did not change, e.g. retyping
                // the same text or clearing an already empty box.
                if (mCurFilter == null && newFilter == null) {
                    return true;
                }
                if (mCurFilter != null && mCurFilter.equals(newFilter)) {
                    return true;
                }
                mCurFilter = newFilter;
                // Debounce: each keystroke cancels the pending message 1 and schedules a new one
                // 500 ms later. Typing "a", "b", "c" 200 ms apart therefore gives one reload,
                // about 500 ms after "c".
                handler.removeMessages(1);
                handler.sendEmptyMessageDelayed(1, 500);
                return true;
            }

        });

        mSearchView.clearFocus();

        // Applies only below API 21 (Lollipop).
        if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            EditText searchEditText = (EditText) mSearchView.findViewById(R.id.search_src_text);
            searchEditText.setTextColor(Color.BLACK);
        }

        list = (ListView) getView().findViewById(R.id.items_list);

        swipeRefreshLayout = (SwipeRefreshLayout)getView().findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.red,
                R.color.blue,
                R.color.green,
                R.color.yellow);

        // The adapter starts with no cursor; onLoadFinished supplies one.
        mAdapter = new PromotionAdapter(getActivity(), null, this);
        list.setAdapter(mAdapter);

        loaderManager = getLoaderManager();
        // initLoader reuses an existing loader with id 0 if there is one; otherwise it calls
        // onCreateLoader.
        loaderManager.initLoader(0, null, this);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //Code to refresh the listview here.
                restartLoader();
            }
        });

        // Each link of the chain is null-checked; a delivery place ID of 0 or less keeps the
        // default 0.
        if(optimus.getVisit()!=null&&optimus.getVisit().delivery_place!=null&&optimus.getVisit().delivery_place.DeliveryPlaceID>0)
        {
            DeliveryPlaceID = optimus.getVisit().delivery_place.DeliveryPlaceID;
        }


        if(initiated_by_process)
        {
            getView().findViewById(R.id.btn_complete).setVisibility(View.VISIBLE);


            getView().findViewById(R.id.btn_complete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        dialog.setContentView(R.layout.dialog_info);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        // Not cancelable, so the dialog closes only through its yes or cancel
                        // button.
                        dialog.setCancelable(false);
                        ((TextView)dialog.findViewById(R.id.title)).setText(R.string.dialog_title_alert_error);
                        ((TextView)dialog.findViewById(R.id.text)).setText(R.string.ANSWER_STILL_UNANSWERED_QUESTIONS);
                        ((TextView)dialog.findViewById(R.id.btn_yes)).setText(R.string.YES);
                        ((TextView)dialog.findViewById(R.id.btn_close)).setText(R.string.dialog_cancel);
                        dialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // The broadcast is sent before this fragment is popped, while
                                // getActivity() is still available.
                                Common.send_broadcast("PROMOTION_COMPLETED",null,null);

                                dialog.dismiss();
                                getActivity().getSupportFragmentManager().popBackStackImmediate();
                            }
                        });
                        dialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    } catch (Exception e) {
                        // Any failure while building the dialog is logged rather than rethrown.
                        optimus.AddError("PromotionsFragment btn_complete",e.getMessage(),e);
                    }
                }
            });

        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // This is called when a new Loader needs to be created.  This
        // fragment only has one Loader, so we don't care about the ID.

        CursorLoader cursorLoader = new CursorLoader(getActivity(), null, null, null, null, null) {
            @Override
            public Cursor loadInBackground() {
                // A null filter is passed as "", so GET always gets a non-null string.
                return DL_Promotions.GET((mCurFilter == null ? "" : mCurFilter), DeliveryPlaceID);
            };
        };
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Swap the new cursor in.  (The framework will take care of closing the
        // old cursor once we return.)
        mAdapter.swapCursor(cursor);
        // The spinner is stopped through a posted Runnable, so the call runs later on the view's
        // message queue.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // A null cursor hides the empty text just as a non-empty one does; only a non-null cursor
        // with zero rows shows it.
        if (cursor != null && cursor.getCount() == 0)
        {
            getView().findViewById(R.id.empty_text).setVisibility(View.VISIBLE);
        }
        else
        {
            getView().findViewById(R.id.empty_text).setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        mAdapter.swapCursor(null);
    }

    /**
     * Shows the spinner, then discards loader 0 and creates a new one through onCreateLoader, so
     * the next query uses the current mCurFilter and DeliveryPlaceID. Both swipe-to-refresh and
     * the search debounce call this method.
     */
    public void restartLoader(){
        swipeRefreshLayout.setRefreshing(true);
        loaderManager.restartLoader(0, null, this);
    }


    /**
     * Only message 1 is handled; isAdded() stops a delayed reload from running after the fragment
     * has been detached during the 500 ms wait.
     */
    private Handler handler = new Handler() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void handleMessage(Message msg) {
            if (msg.what == 1 && isAdded()) {
                restartLoader();
            }
        }
    };
}
