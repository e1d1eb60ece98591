/*
 * Shows a searchable, pull-to-refresh list of activity logs for one client or delivery place, in a
 * full-screen dialog fragment. The fragment arguments set the IDs. Search typing, swipe gestures
 * and bus events all lead to restartLoader, which reruns a cursor loader whose background query
 * reads the current filter and IDs. Results are swapped into the adapter, and an empty-state box
 * is toggled by the row count. The floating button starts a new record in the shared optimus state
 * and opens an edit fragment on top, holding a reference back to this one.
 */
package ba.optimus.fragments.activities;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.adapters.ActivityLogsAdapter;
import ba.optimus.data.DL_Activity;
import ba.optimus.data.DL_Clients;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Record;

import io.reactivex.functions.Consumer;

public class ActivityLogsFragment extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    SwipeRefreshLayout swipeRefreshLayout;
    ListView list;
    ActivityLogsAdapter mAdapter;

    /**
     * Stays 0 unless the "ID" argument is present; it is passed to every query and copied into new
     * records.
     */
    Long ClientID = 0l;

    /**
     * Stays 0 unless "SecondID" is given; only a value above 0 makes a new record target the
     * delivery place instead of the client.
     */
    Long DeliveryPlaceID = 0l;

    LoaderManager loaderManager;

    SearchView mSearchView;
    /**
     * Null when the search box is empty; the loader turns null into an empty string before
     * querying.
     */
    String mCurFilter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applies the full-screen dialog theme so the list covers the screen rather than floating
        // as a small dialog.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Optimus_DialogFragment_FullScreen);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_search_list, container, false);
    }



    /**
     * Debounces search reloads: only message 1 triggers a reload, and only while the fragment is
     * still attached, so a delayed message that arrives after the fragment is removed does
     * nothing.
     */
    private Handler handler = new Handler(){

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void handleMessage(Message msg) {

                if (msg.what == 1 && isAdded()) {
                    restartLoader();
                }
        }
    };

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            if(getArguments()!=null && getArguments().get("ID")!=null) {
                ClientID = getArguments().getLong("ID");
            }

            if(getArguments()!=null && getArguments().get("SecondID")!=null) {
                DeliveryPlaceID = getArguments().getLong("SecondID");
            }


            mSearchView = getView().findViewById(R.id.searchView);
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
                    String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                    // Don't do anything if the filter hasn't actually changed.
                    // Prevents a lookup loop.
                    if (mCurFilter == null && newFilter == null) {
                        return true;
                    }
                    if (mCurFilter != null && mCurFilter.equals(newFilter)) {
                        return true;
                    }
                    mCurFilter = newFilter;

                    // Cancelling the pending message before posting a new one means fast typing,
                    // such as "a", "ab", "abc" within 500 ms, produces a single reload 500 ms
                    // after the last keystroke, using "abc".
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 500);

                    return true;
                }
            });
            mSearchView.clearFocus();

            // Before Lollipop the search text is forced to black, presumably so it stays readable
            // against the theme background.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                EditText searchTextView = mSearchView.findViewById(R.id.search_src_text);
                searchTextView.setTextColor(Color.BLACK);
            }


            getView().findViewById(R.id.fab).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // A new activity is started only when no record is in progress; otherwise
                        // the user is told one already exists.
                        if (optimus.getRecord() == null) {
                            optimus.setRecord(new Record());
                            // Defaults the record to the client. For example, with ClientID 5 and
                            // DeliveryPlaceID 0 the record has ItemID 5 and OptionID 38. With
                            // DeliveryPlaceID 12 it gets ItemID 12 and OptionID 18, and the client
                            // stays set.
                            optimus.getRecord().ItemID = ClientID;
                            optimus.getRecord().OptionID = 38;
                            optimus.getRecord().client = DL_Clients.GetByClientID(ClientID);

                            if(DeliveryPlaceID>0){
                                optimus.getRecord().ItemID = DeliveryPlaceID;
                                optimus.getRecord().OptionID = 18;
                                optimus.getRecord().delivery_place = DL_Clients.GetByDeliveryPlaceID(DeliveryPlaceID);
                            }

                            ActivityEditFragment activityEditFragment=  ActivityEditFragment.newInstance();
                            // The edit fragment is given this fragment, so it can refer back to
                            // this list.
                            activityEditFragment.mFragment = ActivityLogsFragment.this;
                            AppCompatActivity activity = (AppCompatActivity) getActivity();
                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            FragmentTransaction fragmentTransaction = fm.beginTransaction();
                            // Added to the back stack so that pressing back closes the editor and
                            // returns to this list.
                            fragmentTransaction.add(R.id.layout_menu, activityEditFragment, "activityEditFragment").addToBackStack(null).commit();
                        } else {
                            Notifications.showNotification(getActivity(), "", getString(R.string.activity_already_in_progress), 0);
                        }



                    } catch (Exception ex) {
                        optimus.AddError("activityEditFragment", ex.getMessage(), ex);
                    }
                }
            });


            swipeRefreshLayout = getView().findViewById(R.id.swipeView);

                swipeRefreshLayout.setColorSchemeResources(R.color.status_red,
                        R.color.status_green,
                        R.color.status_yellow,
                        R.color.status_blue);


            list = getView().findViewById(R.id.chat_list);
            // Starts with no cursor; rows appear once onLoadFinished swaps in the first query
            // result.
            mAdapter = new ActivityLogsAdapter(getActivity(), null, this);
            list.setAdapter(mAdapter);

            loaderManager = getLoaderManager();
            // Loader id 0 must match the id used in restartLoader, or a restart would create a
            // separate loader instead of rerunning this one.
            loaderManager.initLoader(0, null, ActivityLogsFragment.this);

            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    restartLoader();

                }
            });

            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object event) {
                    try {
                        // Bus events can arrive after the fragment is detached, so they are
                        // ignored then to avoid touching views or the loader.
                        if (!isAdded()) {
                            return;
                        }

                        String message = ((EventData) event).message;
                        if ((message == "ACTIVITY_COMPLETED" || message == "ACTIVITY_SYNCED") && isAdded()) {
                            restartLoader();
                        }
                    } catch (Exception ex) {
                        optimus.AddError("ActivityLogsFragment RxBus", ex.getMessage(), ex);
                    }
                }
            });

        } catch (Exception ex) {
            optimus.AddError("ActivityLogsFragment", ex.getMessage(), ex);
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // The content URI and query arguments are null because loadInBackground is overridden to
        // query the local data layer directly.
        return new CursorLoader(getActivity(), null, null, null, null, null) {
            @Override
            public Cursor loadInBackground() {
                // mCurFilter is read at load time, not when the loader is created, so each restart
                // uses the latest search text.
                String filter = mCurFilter == null ? "" : mCurFilter;

                return DL_Activity.GET(filter, ClientID, DeliveryPlaceID);
            }
        };
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, @Nullable Cursor data) {
        mAdapter.swapCursor(data);

        // Posted to the layout's queue so the spinner stops after any pending layout work,
        // including a setRefreshing(true) issued in the same pass.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // The empty box is shown only for a real cursor with zero rows; a null cursor hides it.
        if (data != null && data.getCount() == 0) {
            getView().findViewById(R.id.box_empty).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.box_empty).setVisibility(View.GONE);
        }
    }


    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Releases the adapter's cursor when the loader is reset, so the list no longer reads from
        // it.
        mAdapter.swapCursor(null);
    }

    /**
     * Shows the refresh spinner and reruns loader 0. It relies on onViewCreated having set
     * swipeRefreshLayout and loaderManager first.
     */
    public void restartLoader() {
        swipeRefreshLayout.setRefreshing(true);
        loaderManager.restartLoader(0, null, ActivityLogsFragment.this);
    }
}
