/*
 * Shows a full-screen dialog listing expense records for the OptionID and ObjectID given in its
 * arguments, and opens an editor for a new record. A loader with id 0 runs DL_Forms.GET on a
 * background thread and hands the cursor to ExpenseAdapter. Swipe-to-refresh and the RxBus
 * EXPENSE_COMPLETED event both rerun that loader through restartLoader. The same event sets
 * is_updated, which onDestroy reads to decide whether to call
 * Common.check_to_continue_process_step.
 */
package ba.optimus.fragments.expenses;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.adapters.ExpenseAdapter;
import ba.optimus.data.DL_Forms;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;

import io.reactivex.functions.Consumer;

public class ExpensesFragment extends BaseDialogFragment  implements
        LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Only the EXPENSE_COMPLETED event sets this, so it stays false when nothing was completed
     * while this dialog was open.
     */
    Boolean is_updated = false;


    /**
     * These filters are passed to DL_Forms.GET and stay 0 when their argument is absent.
     */
    Long OptionID = 0L;
    Long ObjectID = 0L;


    ListView list;
    ExpenseAdapter mAdapter;

    LoaderManager loaderManager;

    SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);

        // Set in onCreate, before the dialog is built, so the full-screen theme is applied to it.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogFragmentTheme);


    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.expenses_layout, container, false);

        }


    @Override
    public void onDestroy() {
        super.onDestroy();
        try{
            // expenses were changed while open, continue the process step
            if(is_updated){
                Common.check_to_continue_process_step(getActivity(),"EXPENSE_COMPLETED", this);
            }



        }catch(Exception e){
            optimus.AddError("ExpensesFragment onDestroy" ,e.getMessage(), e);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try{
            // Each id is read only when its key is present in the arguments, so a missing key
            // leaves the 0 default.
            if(getArguments()!=null && getArguments().get("OptionID")!=null) {
                this.OptionID = getArguments().getLong("OptionID");
            }


            if(getArguments()!=null && getArguments().get("ObjectID")!=null) {
                this.ObjectID = getArguments().getLong("ObjectID");
            }

            swipeRefreshLayout = (SwipeRefreshLayout)getView().findViewById(R.id.swipe_container);
            swipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress_1,
                    R.color.refresh_progress_2,
                    R.color.refresh_progress_3,
                    R.color.refresh_progress_4);

            list = getView().findViewById(R.id.form_list);


            // Visibility comes from Common.setAddButtonVisibility with the same 72L that the
            // loader passes to DL_Forms.GET.
            getView().findViewById(R.id.new_form_button).setVisibility(Common.setAddButtonVisibility(72L));

            getView().findViewById(R.id.new_form_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        ExpenseEditFragment fragment = ExpenseEditFragment.newInstance();
                        // This assumes the host is an AppCompatActivity; any other host throws
                        // here, and the click is only logged.
                        AppCompatActivity activity = (AppCompatActivity) getContext();
                        // The editor is added over R.id.form_container and put on the back stack,
                        // so Back removes it and shows this list again.
                        activity.getSupportFragmentManager()
                                .beginTransaction()
                                .add(R.id.form_container,fragment,"expenseEditFragment")
                                .addToBackStack(null)
                                .commit();

                    }catch(Exception e){
                        optimus.AddError("ExpensesFragment" ,e.getMessage(), e);

                    }
                }
            });



            // The adapter starts with no cursor, and rows appear once onLoadFinished swaps one in.
            mAdapter = new ExpenseAdapter(getActivity(),null, this);
            list.setAdapter(mAdapter);

            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    restartLoader();
                }
            });

            loaderManager = getLoaderManager();
            // initLoader reuses an existing loader with id 0, so recreating the view does not
            // force a new query; restartLoader does.
            loaderManager.initLoader(0, null, this);


            RxBus.subscribe(0,this, new Consumer<Object>() {
                @Override
                public void accept(Object o) {

                    try{
                        // Events that arrive while the fragment is not added are dropped before
                        // the message is even checked.
                        if(!isAdded())return;
                        if("EXPENSE_COMPLETED".equals(((EventData)o).message)){
                            is_updated = true;
                            if(isAdded()){
                                restartLoader();
                            }
                        }


                    }catch(Exception e){
                        optimus.AddError("ExpensesFragment onReceive" ,e.getMessage(), e);

                    }
                }
            });

        }catch(Exception e){
            optimus.AddError("ExpensesFragment onViewCreated" ,e.getMessage(), e);
        }
    }

    @Override
    public void onResume(){
        super.onResume();

    }

    @Override
    public void onPause(){
        super.onPause();

    }



    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The content-provider arguments are all null because loadInBackground is overridden to
        // query DL_Forms.GET directly with the current OptionID and ObjectID.
        return new CursorLoader(getActivity(), null, null, null,
                null, null) {
            @Override
            public Cursor loadInBackground() {


                return DL_Forms.GET("",72L,OptionID,ObjectID);
            }
        };
    }
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try{
            mAdapter.swapCursor(data);

            // This is posted to the view's queue, and it turns the spinner off after every load,
            // whatever started that load.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);

                }
            });

            // The empty-state view shows only for a non-null cursor with zero rows; a null cursor
            // hides it, the same as a non-empty one.
            if(data!=null && data.getCount() == 0)
                getView().findViewById(R.id.no_records).setVisibility(View.VISIBLE);
            else
                getView().findViewById(R.id.no_records).setVisibility(View.GONE);



        }catch (Exception e){
            optimus.AddError("ExpensesFragment onLoadFinished" , e.getMessage(), e);
        }


    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // On reset the spinner is turned on and the adapter lets go of the cursor, because the old
        // result is no longer valid.
        swipeRefreshLayout.setRefreshing(true);
        mAdapter.swapCursor(null);

    }
    public void restartLoader()
    {

        // This reuses id 0, so the new result replaces the old one. It needs loaderManager, which
        // is set only in onViewCreated.
        loaderManager.restartLoader(0, null, this);
    }


}
