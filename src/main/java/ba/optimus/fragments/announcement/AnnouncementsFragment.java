/*
 * Lists announcement forms in a searchable, pull-to-refresh list backed by a CursorLoader whose
 * query calls DL_Forms.GET with the current filter. Every reload goes through restartLoader, which
 * turns the refresh spinner on. onLoadFinished then swaps the new cursor into the adapter, turns
 * the spinner off and shows or hides the not-found panel. Reloads come on resume, on
 * pull-to-refresh, on two RxBus events, and from search text changes after a 500 ms delay through
 * the handler.
 */
package ba.optimus.fragments.announcement;

import android.annotation.TargetApi;
import android.content.DialogInterface;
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
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.adapters.AnnouncementAdapter;
import ba.optimus.data.DL_Forms;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;

import io.reactivex.functions.Consumer;

public class AnnouncementsFragment extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    ListView list;
    SwipeRefreshLayout swipeRefreshLayout;
    AnnouncementAdapter mAdapter;
    SearchView mSearchView;
    LoaderManager loaderManager;
    /**
     * Current search text, null when the box is empty; the loader reads it on its background
     * thread each time it runs.
     */
    String mCurFilter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(0, R.style.Theme_Optimus_DialogFragment_FullScreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_list,container,false);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            list = (ListView) getView().findViewById(R.id.list);
            swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.activity_main_swipe_refresh_layout);


            swipeRefreshLayout.setColorSchemeResources(R.color.status_red,
                    R.color.status_green,
                    R.color.status_yellow,
                    R.color.status_blue);

            // The adapter starts without a cursor; rows appear once the first load finishes and
            // swaps one in.
            mAdapter = new AnnouncementAdapter(getActivity(), null, this, 113L);
            list.setAdapter(mAdapter);
            loaderManager = getLoaderManager();
            // Loader id 0 is the only loader used here, and restartLoader reuses the same id.
            loaderManager.initLoader(0, null, this);

            mSearchView = (SearchView) getView().findViewById(R.id.searchView);
            mSearchView.setVisibility(View.VISIBLE);
            // Opening the search box right away shows the field without a tap, and the clearFocus
            // call below keeps the keyboard from popping up with it.
            mSearchView.setIconified(false);
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    mSearchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Update the search filter and restart the loader
                    // with this filter after a short delay.
                    String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                    // Don't do anything if the filter hasn't actually changed.
                    if (mCurFilter == null && newFilter == null) {
                        return true;
                    }
                    if (mCurFilter != null && mCurFilter.equals(newFilter)) {
                        return true;
                    }
                    mCurFilter = newFilter;
                    // Any pending reload is dropped and a new one posted for 500 ms later, so
                    // typing "abc" quickly causes one reload 500 ms after the last letter rather
                    // than three.
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 500);

                    return true;
                }
            });

            mSearchView.clearFocus();
            // On versions before Lollipop the search text is set to black so it stays readable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                EditText searchEditText = (EditText) mSearchView.findViewById(R.id.search_src_text);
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



            RxBus.subscribe(0,this, new Consumer<Object>() {
                @Override
                public void accept(Object object) throws Exception {
                    try {
                        if(!isAdded()) return;
                        // The fragment must still be added before a reload runs; only the two
                        // event messages checked below trigger one, and others are ignored.
                        EventData event = (EventData)object;

                        if(event.message == "APPROVEMENT_SAVED" && isAdded() ){
                            restartLoader();
                        }

                        if(event.message == "FORM_SYNCED" && isAdded() ){
                            restartLoader();
                        }
                    }catch(Exception e){
                        optimus.AddError("AnnouncementsFragment onReceive",e.getMessage(),e);
                    }
                }
            });


            if (getDialog() !=null )
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);



        }catch(Exception e){
            optimus.AddError("AnnouncementsFragment onViewCreated",e.getMessage(),e);
        }
    }

    /**
     * Created with the fragment on the main thread, so delayed messages run restartLoader there;
     * what 1 is the search delay, and isAdded stops it from firing after the fragment is detached.
     */
    private Handler handler = new Handler() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1 && isAdded()) {
                restartLoader();
            }
        }
    };

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Reloading on every resume picks up changes made while another screen was in front.
            restartLoader();
        }catch(Exception e){
            optimus.AddError("AnnouncementsFragment onResume",e.getMessage(),e);
        }



    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // The overridden loadInBackground queries DL_Forms directly, so the content URI,
        // projection and selection arguments are never used; an empty string is passed when there
        // is no filter.
        CursorLoader cl = new CursorLoader(getActivity(), null, null, null, null, null)
        {
            @Override
            public Cursor loadInBackground()
            {
                return  DL_Forms.GET(mCurFilter==null?"":mCurFilter, 113L,0L,0L);
            }
        };

        return cl;
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor newCursor) {
        // It will trigger all visible row views, which are bound to cursor, to rebind to the new data.
        mAdapter.swapCursor(newCursor);
        // The spinner is turned off through a post on its own view, balancing the
        // setRefreshing(true) in restartLoader.
        swipeRefreshLayout.post(new Runnable()
        {
            @Override
            public void run()
            {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        // The not-found panel shows only for a non-null, empty cursor; a null cursor hides it just
        // like a non-empty one.
        if(newCursor!=null && newCursor.getCount()==0)
            getView().findViewById(R.id.ll_not_found).setVisibility(View.VISIBLE);
        else
            getView().findViewById(R.id.ll_not_found).setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Dropping the cursor on reset keeps the adapter from reading one the loader is about to
        // close.
        mAdapter.swapCursor(null);
    }

    /**
     * Requires onViewCreated to have set swipeRefreshLayout and loaderManager; the spinner
     * switched on here is switched off in onLoadFinished.
     */
    public void restartLoader() {
        swipeRefreshLayout.setRefreshing(true);
        loaderManager.restartLoader(0, null, this);
    }


}
