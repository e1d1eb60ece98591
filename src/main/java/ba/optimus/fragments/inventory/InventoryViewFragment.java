/*
 * Shows one inventory resource: summary fields come from a JSON string passed in the arguments,
 * and the resource's log rows are fetched from the server into a list. bindData posts the account,
 * user and resource ids to the inventory/GET_Resources_LOG endpoint on an io thread, then builds a
 * fresh InventoryLogAdapter on the main thread. The add button opens InventoryTransferFragment as
 * an overlay. A RESOURCE_TRANSFERRED event on RxBus sets is_updated and calls bindData again, so
 * the next load that returns rows also shows an "updated" notice. The loading indicator goes up
 * before each fetch and is hidden by either the error or the completion callback.
 */
package ba.optimus.fragments.inventory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.adapters.InventoryLogAdapter;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public class InventoryViewFragment extends BaseFragment
{
    /**
     * Receives a new adapter on every load that returns rows.
     */
    ListView list;
    /**
     * Replaced rather than refreshed: each load with rows builds a new adapter over the returned
     * array.
     */
    InventoryLogAdapter mAdapter;

    /**
     * Stays 0 unless arguments are present, because Bundle.getLong returns 0 for a missing key.
     * The same value goes to the server request and to the transfer fragment.
     */
    Long ResourceID=0L;
    /**
     * Parsed from the "node" argument and read only for the header text fields below.
     */
    JsonNode node;

    /**
     * Set by the transfer event and cleared only after a load that returns rows shows the notice.
     * A reload with an empty result leaves it set for a later load.
     */
    boolean is_updated=false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.inventory_view_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try
        {
            list = (ListView) getView().findViewById(R.id.mylist);

            if(getArguments() != null)
            {
                // With no arguments node stays null, so the first setText below throws and the
                // outer catch logs it. The add button, the event subscription and the first load
                // are then never set up.
                ResourceID = getArguments().getLong("resource_id");
                node=optimus.mapperTemp.readTree(getArguments().getString("node").toString());
            }

            //disable swipe refresh
            getView().findViewById(R.id.swipe_container).setEnabled(false);

            //name
            ((TextView) view.findViewById(R.id.TOP_NAME)).setText(node.get("resource_name").asText());

            //description
            ((TextView) view.findViewById(R.id.TOP_DESCRIPTION)).setText(node.get("resource_description").asText());

            ((TextView) view.findViewById(R.id.resource_total_purchased)).setText(node.get("resource_total_purchased").asText());
            ((TextView) view.findViewById(R.id.resource_total_purchased_value)).setText(node.get("resource_total_purchased_value").asText());

            ((TextView) view.findViewById(R.id.resource_total_write_off)).setText(node.get("resource_total_write_off").asText());
            ((TextView) view.findViewById(R.id.resource_total_write_off_value)).setText(node.get("resource_total_write_off_value").asText());

            // Made visible here because the shared layout carries the add button; its click opens
            // the transfer overlay.
            getView().findViewById(R.id.button_add).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    //open fragment
                    Fragment fragment = new InventoryTransferFragment();
                    Bundle args = new Bundle();
                    args.putLong("ResourceID", ResourceID);
                    fragment.setArguments(args);
                    // The overlay is added over this fragment rather than replacing it, so this
                    // fragment stays alive and subscribed while the transfer runs. The back stack
                    // entry lets Back close the overlay.
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container_overlay, fragment, "inventoryTransferFragment").addToBackStack(null).commit();
                }
            });

            // The handler reacts only to RESOURCE_TRANSFERRED; any other message is ignored.
            RxBus.subscribe(0, this, new Consumer<Object>()
            {
                @Override
                public void accept(Object event)
                {
                    try
                    {
                        // Events can arrive after the fragment is detached, and bindData needs
                        // getActivity and getString.
                        if (!isAdded())return;

                        if (((EventData) event).message == "RESOURCE_TRANSFERRED")
                        {
                            // Set before the reload so that its success callback knows to show the
                            // updated notice.
                            is_updated = true;
                            bindData();
                        }
                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("OrderPreviewFragment onReceive", ex.getMessage(), ex);
                    }
                }
            });

            // First load of the log when the view is created.
            bindData();
        }
        catch(Exception ex)
        {
            optimus.AddError("InventoryViewFragment call", ex.getMessage(), ex);
        }

    }

    private void bindData()
    {
        try
        {
            // When offline, the method returns before the loading indicator is shown, so nothing
            // is left to hide.
            if (!Common.isNetworkAvailable())
            {
                Notifications.showNotification(getActivity(), "",getString(R.string.error_no_internet_connection), 1);
                return;
            }
            // Hidden again only in the error or completion callback below.
            Notifications.showLoading(getActivity());

            //fetch resource log from server
            Observable.fromCallable(new Callable<JsonNode>()
            {
                @Override
                public JsonNode call()
                {
                    try
                    {
                        // Request body: account and user come from optimus.getUser_2(), and the
                        // resource comes from the arguments.
                        JSONObject transfer_req = new JSONObject();

                        //set params
                        transfer_req.put("AccountID", optimus.getUser_2().account_id);
                        transfer_req.put("UserID", optimus.getUser_2().id);
                        transfer_req.put("ResourceID", ResourceID);

                        //invoke web api
                        String _response = new CustomHttpClient().post(optimus.URL + "inventory/GET_Resources_LOG", transfer_req.toString());

                        // Any exception in the request or in parsing is logged, and null is
                        // returned.
                        return optimus.mapperTemp.readTree(_response);
                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("InventoryViewFragment call", ex.getMessage(), ex);
                    }
                    // In RxJava 2 a null from fromCallable is delivered to the error consumer as
                    // an error, not to the value consumer. A failed request therefore reaches the
                    // Throwable handler, which hides the loading indicator.
                    return null;
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<JsonNode>()
            {
                // Runs on the main thread because of observeOn, so it can touch the list directly.
                @Override
                public void accept(JsonNode _obj)
                {
                    try
                    {
                        if (!isAdded())return;
                        if (_obj == null)return;

                        // Any status other than 200 leaves the list showing what it had before.
                        if (_obj.get("status_code").asInt() != 200)return;

                        JsonNode results = _obj.get("obj");

                        // An empty "obj" keeps the previous adapter and rows and skips the notice.
                        if (results.size() > 0)
                        {
                            mAdapter = new InventoryLogAdapter(getActivity(), results,InventoryViewFragment.this);
                            list.setAdapter(mAdapter);
                            mAdapter.notifyDataSetChanged();

                            if (is_updated)
                            {
                                //show small notification
                                Notifications.showNotification(getActivity(), "",getString(R.string.order_updated), 0);
                                is_updated = false;
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("InventoryViewFragment onNext", ex.getMessage(), ex);
                    }
                }
            },new io.reactivex.functions.Consumer<Throwable>()
            {
                @Override
                public void accept(Throwable e) throws Exception
                {
                    // Wrapped so that AddError receives an Exception carrying the same message.
                    Exception ex = new Exception(e.getMessage());
                    optimus.AddError("InventoryViewFragment", ex.getMessage(), ex);
                    try
                    {
                        // Completion does not follow an error in RxJava, so the indicator must be
                        // hidden here as well.
                        Notifications.hideLoading(getActivity());
                    }
                    catch (Exception hideEx)
                    {
                        optimus.AddError("InventoryViewFragment", hideEx.getMessage(), hideEx);
                    }
                }
            }, new Action()
            {
                @Override
                public void run() throws Exception
                {
                    try
                    {
                        // Reached after a successful emission, whether or not rows were bound.
                        Notifications.hideLoading(getActivity());
                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("InventoryViewFragment", ex.getMessage(), ex);
                    }
                }
            });
        }
        catch (Exception ex)
        {
            optimus.AddError("InventoryViewFragment", ex.getMessage(), ex);
        }
    }
}
