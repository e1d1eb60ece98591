/*
 * Loads the current user's inventory resources and shows them in a list. Once the view exists it
 * checks connectivity, shows a loading indicator, posts the user's account and user IDs to the
 * inventory endpoint on an IO thread, and parses the reply into a JSON tree. On the main thread it
 * binds the reply's "obj" node to an adapter, and it hides the indicator on error or completion.
 * Data is fetched once per view creation, because pull-to-refresh is disabled.
 */
package ba.optimus.fragments.inventory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ba.optimus.R;
import ba.optimus.adapters.InventoryAdapter;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public class InventoryFragment extends BaseFragment {

    /**
     * Assigned in onViewCreated before bindData runs, so the subscriber can use it.
     */
    ListView list;

    /**
     * Replaced by a new adapter on each successful, non-empty response.
     */
    InventoryAdapter mAdapter;

    SwipeRefreshLayout swipeRefreshLayout;

    public InventoryFragment() {
        JsonNodeFactory.instance.arrayNode();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_list,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefreshLayout = getView().findViewById(R.id.swipe_refresh_layout);
        // Disabled so the swipe gesture cannot start a refresh.
        swipeRefreshLayout.setEnabled(false);

        list = getView().findViewById(R.id.lvDocuments);
        bindData();
    }

    private void bindData() {
        try {
            // Without a network no request is made, and the user gets the notification in the else
            // branch instead.
            if (Common.isNetworkAvailable()){
                Notifications.showLoading(getActivity());

                // The callable runs on the io scheduler, and results are observed on the main
                // thread so the subscriber may touch views.
                Observable.fromCallable(new Callable<JsonNode>() {
                            @Override
                            public JsonNode call() throws Exception {
                                try {
                                    JSONObject jParams = new JSONObject();
                                    jParams.put("AccountID", optimus.getUser_2().account_id );
                                    jParams.put("UserID", optimus.getUser_2().id );

                                    String sJSON= new CustomHttpClient().post(optimus.URL + "inventory/GET_Resources", jParams.toString());
                                    return optimus.mapperTemp.readTree(sJSON);
                                }catch (Exception ex){
                                    optimus.AddError("InventoryFragment call", ex.getMessage(),ex);
                                }
                                // RxJava 2 does not emit null, so this return reaches the error
                                // consumer as a NullPointerException, which logs it and hides the
                                // loading indicator.
                                return null;
                            }
                        }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<JsonNode>() {
                                       @Override
                                       public void accept(JsonNode sType) {
                                           try {
                                               // The reply can arrive after the fragment is
                                               // detached; getActivity would then be null, so the
                                               // list is left alone.
                                               if (!InventoryFragment.this.isAdded())
                                                   return;
                                               if (sType==null)
                                                   return;
                                               // Only status_code 200 updates the list, and any
                                               // other code leaves it as it was. If the field is
                                               // absent, get returns null and asInt throws, which
                                               // the catch below logs.
                                               switch (sType.get("status_code").asInt()){
                                                   case 200:
                                                       JsonNode obj = sType.get("obj");
                                                       // An empty "obj" keeps whatever adapter was set
                                                       // before.
                                                       if (obj.size()>0) {
                                                           mAdapter = new InventoryAdapter(getActivity(), obj, InventoryFragment.this);
                                                           list.setAdapter(mAdapter);
                                                           mAdapter.notifyDataSetChanged();
                                                       }
                                                       break;
                                               }
                                           }catch (Exception ex){
                                               optimus.AddError("InventoryFragment onNext", ex.getMessage(),ex);
                                           }
                                       }
                                   },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) {
                                        // The throwable is wrapped in an Exception so it can be
                                        // passed to the error logger.
                                        Exception ex = new Exception(throwable.getMessage());
                                        optimus.AddError("InventoryFragment", ex.getMessage(),ex);
                                        // Hiding can fail if the activity is gone, and that
                                        // failure is swallowed.
                                        try{
                                            Notifications.hideLoading(getActivity());
                                        } catch (Exception e){
                                        }
                                    }
                                },
                                new Action() {
                                    @Override
                                    public void run() {
                                        try{
                                            // Runs after the single emission completes, so the
                                            // indicator also closes on non-200 or empty replies.
                                            Notifications.hideLoading(getActivity());
                                        } catch (Exception ex){
                                        }
                                    }
                                }
                        );
            } else {
                Notifications.showNotification(getActivity(), "", getString(R.string.err_no_network), 1);
            }

        } catch (Exception ex) {
            // Catches failures while setting up the request, such as getString throwing when the
            // fragment is not attached.
            optimus.AddError("InventoryFragment bindData", ex.getMessage(),ex);
        }
    }


}
