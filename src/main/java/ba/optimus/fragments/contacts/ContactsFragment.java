/*
 * Lists the contacts of one client, delivery place or location in a pull-to-refresh list and opens
 * the edit dialog to add one. onViewCreated picks the owner ids from the arguments by OptionID,
 * wires the adapter and starts loader 0. The loader runs the DL_Clients query with those ids on a
 * background thread, and onLoadFinished hands the cursor to the adapter, stops the refresh
 * indicator and shows or hides the empty message. A swipe and restartLoader rerun the same query,
 * so both depend on the views and loader manager set up in onViewCreated.
 */
package ba.optimus.fragments.contacts;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.adapters.ContactsAdapter;
import ba.optimus.data.DL_Clients;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.optimus;

public class ContactsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Owner ids that filter the list and are handed to the edit dialog; onViewCreated sets them
     * from arguments, and an unset id is passed to the query as 0.
     */
    public Long ClientID = 0L;
    public Long DeliveryPlaceID = 0L;
    public Long LocationID = 0L;

    Long OptionID = 0L;

    ContactsAdapter mAdapter;
    LoaderManager loaderManager;

    SwipeRefreshLayout swipeRefreshLayout;
    ListView list;


    public ContactsFragment() {
        new Handler() {
            @Override
            @TargetApi(value = Build.VERSION_CODES.HONEYCOMB)
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    restartLoader();
                }

            }
        };
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_contacts, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {


            // Arguments are used only when both ID and OptionID are present. OptionID 18 takes a
            // delivery place from SecondID plus the client from ID, 31 takes a location and 38 a
            // client; any other code leaves all three ids at 0.
            if (getArguments() != null && getArguments().get("ID") != null && getArguments().get("OptionID") != null) {

                OptionID = Long.valueOf(getArguments().getLong("OptionID"));

                switch (Integer.parseInt(OptionID.toString())) {
                    case 18: {
                        DeliveryPlaceID = getArguments().getLong("SecondID");
                        ClientID = getArguments().getLong("ID");

                    }
                    break;


                    case 31: {

                        LocationID = getArguments().getLong("ID");

                    }
                    break;
                    case 38: {
                        ClientID = getArguments().getLong("ID");

                    }
                    break;
                }
            }


            swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.layout_swipe_refresh);
            swipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh_1, R.color.swipe_refresh_2, R.color.swipe_refresh_3, R.color.swipe_refresh_4);

            list = (ListView) getView().findViewById(R.id.lvData);

            // Starts with no cursor; rows appear once the loader delivers one to onLoadFinished.
            mAdapter = new ContactsAdapter(getActivity(), this, null);
            list.setAdapter(mAdapter);

            loaderManager = getLoaderManager();
            // Loader id 0 is the only one used, and restartLoader reuses it.
            loaderManager.initLoader(0, null, this);


            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                                                        @Override
                                                        public void onRefresh() {
                                                            restartLoader();
                                                        }
                                                    }
            );


            // Visibility comes from Common with the fixed value 31.
            getView().findViewById(R.id.btn_add_item).setVisibility(Common.setAddButtonVisibility(31L));

            getView().findViewById(R.id.btn_add_item).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The dialog gets the owner ids as public fields, so a new contact is
                        // saved under the same owner this list shows.
                        ContactEditFragment customDialog = ContactEditFragment.newInstance();

                        customDialog.client_id = ClientID;
                        customDialog.delivery_place_id = DeliveryPlaceID;
                        customDialog.location_id = LocationID;

                        customDialog.show(getFragmentManager(),
                                "contactEditFragment");
                    } catch (Exception ex) {
                        optimus.AddError("LocationsFragment", ex.getMessage(), ex);
                    }

                }
            });

        } catch (Exception ex) {
            optimus.AddError("ContactsFragment", "onViewCreated", ex);
        }

    }

    @Override

    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // This is called when a new Loader needs to be created. There is
        // only one Loader, so the ID is not used.

        return new CursorLoader(getActivity(), null, null, null,
                null, null) {
            @Override
            public Cursor loadInBackground() {

                return DL_Clients.GET_Contacts(ClientID, DeliveryPlaceID, LocationID, "");
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {


        mAdapter.swapCursor(data);

        // Posting to the view's queue turns off the refresh indicator started by restartLoader or
        // a swipe.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // The empty message shows only for a non-null cursor with no rows; a null cursor hides it.
        if (data != null && data.getCount() == 0) {
            getView().findViewById(R.id.messageNoData).setVisibility(View.VISIBLE);

        } else {
            getView().findViewById(R.id.messageNoData).setVisibility(View.GONE);
        }




    }


    public void onLoaderReset(Loader<Cursor> loader) {

        // Drops the adapter's cursor when the loader is reset.
        mAdapter.swapCursor(null);


    }


    /**
     * Shows the refresh indicator and reruns the query with the current ids; it uses the view and
     * loader manager set in onViewCreated, so it must not run before that.
     */
    public void restartLoader() {

        swipeRefreshLayout.setRefreshing(true);
        loaderManager.restartLoader(0, null, this);
    }


}
