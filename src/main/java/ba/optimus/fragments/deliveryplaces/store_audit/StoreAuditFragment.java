/*
 * Lists the store audit forms of the current visit's delivery place through a CursorLoader. Its
 * background query goes to DL_Forms with the search text, option 92, a fixed 18 and the delivery
 * place id. Every reload goes through restartLoader, which shows the refresh spinner that
 * onLoadFinished hides again. Reloads come from search typing after a 500 ms pause, from a swipe,
 * or from STORE_AUDIT_SAVED and FORM_SYNCED events on RxBus. The floating button opens
 * StoreAuditAddFragment on the back stack.
 */
package ba.optimus.fragments.deliveryplaces.store_audit;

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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.adapters.StoreAuditAdapter;
import ba.optimus.data.DL_Forms;
import ba.optimus.fragments.start.StartFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;

import io.reactivex.functions.Consumer;

import java.util.List;

public class StoreAuditFragment extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Option id passed to the adapter and to the query; the add-button check uses the same 92 as a
     * literal.
     */
    private Long OptionID = 92L;
    /**
     * Stays 0 when there is no visit or delivery place, and the query then runs with 0.
     */
    Long DeliveryPlaceID = 0L;
    ListView list;
    StoreAuditAdapter mAdapter;
    LoaderManager loaderManager;
    SwipeRefreshLayout swipeRefreshLayout;
    Boolean is_updated;
    SearchView mSearchView;
    /**
     * Current search text, null when empty; the loader's background query reads it.
     */
    String mCurFilter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL,R.style.big_dialog);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_store_audit, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        try
        {
            if (optimus.getVisit() != null && optimus.getVisit().client != null)
            {
                long ClientID = optimus.getVisit().client.ClientID;
            }

            if (optimus.getVisit() != null && optimus.getVisit().delivery_place != null)
            {
                DeliveryPlaceID = optimus.getVisit().delivery_place.DeliveryPlaceID;
            }

            if (optimus.getVisit() != null && optimus.getVisit().location != null)
            {
                long LocationID = optimus.getVisit().location.LocationID;
            }

            list = getView().findViewById(R.id.table_list);
            swipeRefreshLayout = getView().findViewById(R.id.swipeLAY);
            swipeRefreshLayout.setColorSchemeResources(R.color.purple_500, R.color.colorPrimary,R.color.orange, R.color.red);

            getView().findViewById(R.id.fab_image_button).setVisibility(Common.setAddButtonVisibility(92L));
            getView().findViewById(R.id.fab_image_button).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    FragmentActivity activity = getActivity();
                    List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
                    for (Fragment fragment : fragments)
                    {
                        if (fragment instanceof StartFragment == false)
                        {
                            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                            ft.remove(fragment);
                        }
                    }

                    // The add screen goes into frame_layout and onto the back stack, so Back
                    // returns to this list.
                    FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                    ft.add(R.id.frame_layout, new StoreAuditAddFragment(), "StoreAuditAddFragment").addToBackStack(null).commit();
                }
            });

            // Starts with no cursor; onLoadFinished swaps in the query result.
            mAdapter = new StoreAuditAdapter(getActivity(), null, this, OptionID);
            list.setAdapter(mAdapter);

            loaderManager = getLoaderManager();
            // Loader id 0 is the same id that restartLoader restarts.
            loaderManager.initLoader(0, null, this);

            mSearchView = getView().findViewById(R.id.searchView1);
            mSearchView.setVisibility(View.VISIBLE);
            // Expanding the search field gives it focus; the clearFocus call below removes it
            // again.
            mSearchView.setIconified(false);
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
            {
                public boolean onQueryTextSubmit(String query)
                {
                    mSearchView.clearFocus();
                    return true;
                }

                public boolean onQueryTextChange(String newText)
                {
                    // Update the search filter and restart the loader after a short delay.

                    // Don't do anything if the filter hasn't actually changed.
                    if (TextUtils.isEmpty(newText))
                    {
                        // Empty text becomes null so that cleared text and no filter compare
                        // equal; for example, with no filter set, an empty change event returns
                        // without reloading.
                        newText = null;
                    }
                    if (mCurFilter == null && newText == null)
                    {
                        return true;
                    }
                    if (mCurFilter != null && mCurFilter.equals(newText))
                    {
                        return true;
                    }
                    mCurFilter = newText;

                    // Dropping the pending message first debounces typing: three letters typed
                    // quickly cause one reload, 500 ms after the last one.
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 500);

                    return true;
                }
            });
            mSearchView.clearFocus();

            // Before Lollipop, the search text color is forced to black.
            if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP)
            {
                EditText searchEditText = mSearchView.findViewById(R.id.search_src_text);
                searchEditText.setTextColor(Color.BLACK);
            }

            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
            {
                @Override
                public void onRefresh()
                {
                    restartLoader();
                }
            });

            RxBus.subscribe(0, this,new Consumer<Object>()
            {
                @Override
                public void accept(Object object) {
                    try
                    {
                        // Events can arrive after the fragment is detached, when getView and the
                        // loader can no longer be used, so they are ignored then.
                        if (!isAdded())
                            return;

                        EventData result = (EventData) object;

                        // A saved audit sets is_updated and reloads; a synced form only reloads.
                        if (result.message == "STORE_AUDIT_SAVED")
                        {
                            is_updated=true;
                            if (isAdded())
                                restartLoader();
                        }

                        if (result.message == "FORM_SYNCED")
                            if (isAdded())
                                restartLoader();
                    }
                    catch (Exception e)
                    {
                        optimus.AddError("StoreAuditFragment onReceive", e.getMessage(), e);
                    }
                }
            });
        }
        catch (Exception e)
        {
            optimus.AddError("StoreAuditFragment onViewCreated", e.getMessage(), e);
        }
    }

    /**
     * Created on the thread that constructs the fragment; it handles only message 1 from the
     * search listener, and only while the fragment is attached.
     */
    private Handler handler = new Handler()
    {
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void handleMessage(Message msg)
        {
            if (msg.what == 1 && isAdded())
            {
                restartLoader();
            }
        }
    };

    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // The loader is built with no content URI; loadInBackground is overridden to query
        // DL_Forms directly, with a null filter passed as an empty string.
        return new CursorLoader(getActivity(), null, null, null, null, null)
        {
            @Override
            public Cursor loadInBackground()
            {
                return DL_Forms.GET(mCurFilter==null?"":mCurFilter, OptionID, 18L, DeliveryPlaceID);
            }
        };
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor c)
    {
        mAdapter.swapCursor(c);

        swipeRefreshLayout.post(new Runnable()
        {
            @Override
            public void run()
            {
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // Only an empty cursor shows the no-data text; a null cursor hides it, as a non-empty one
        // does.
        if (c != null && c.getCount() == 0)
        {
            getView().findViewById(R.id.txt_nodata).setVisibility(View.VISIBLE);
        }
        else
        {
            getView().findViewById(R.id.txt_nodata).setVisibility(View.GONE);
        }
    }

    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Drops the adapter's reference to the cursor the loader is releasing.
        mAdapter.swapCursor(null);
    }

    /**
     * Shared reload path: it shows the spinner, then restarts loader 0, which discards any load
     * still running and queries again with the current filter.
     */
    public void restartLoader()
    {
        swipeRefreshLayout.setRefreshing(true);
        loaderManager.restartLoader(0, null, this);
    }
}
