/*
 * Shows a full-screen dialog that lists the assortments the server returns for the current order's
 * client and delivery place, filtered by the search box. process() sends the request on an IO
 * thread and parses the reply into the shared field raw. Back on the main thread, bindData()
 * rebuilds array from raw's "obj" elements and sets a fresh adapter. Typing in the search box only
 * reschedules bindData() through handler after a 500 ms pause, so no new request is made.
 * Dismissing the dialog restarts the loader of the caller held in fragment when that caller is a
 * products list or catalog.
 */
package ba.optimus.fragments.products;

import android.annotation.TargetApi;
import android.content.DialogInterface;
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
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.adapters.AssortmentsAdapter;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Iterator;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class ProductAssortmentsFragment extends BaseDialogFragment {
    ListView list;
    /**
     * Parsed server reply. It is written on the IO thread in process(), read by bindData() on the
     * main thread, and stays null until a request succeeds.
     */
    JsonNode raw;
    /**
     * Rows of raw's "obj" that match the current query; bindData() replaces it wholesale on every
     * call.
     */
    ArrayNode array;
    /**
     * Caller to refresh on dismissal, set by whoever opens this dialog; if it is left null,
     * dismissal refreshes nothing.
     */
    public Fragment fragment = null;
    SearchView mSearchView;
    /**
     * Last non-empty query text, or null. It is used only to skip unchanged queries, because
     * bindData() reads the query from the search view itself.
     */
    String mCurFilter;
    static ProductAssortmentsFragment newInstance() {
        return new ProductAssortmentsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.AppTheme_FullScreenDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_base_list, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        try {

            // Only these two caller types are refreshed; any other or null fragment falls through
            // both checks.
            if (fragment instanceof ProductsFragment) {
                ((ProductsFragment) fragment).restartLoader();

            }
            if (fragment instanceof ProductsCatalogFragment) {
                ((ProductsCatalogFragment) fragment).restartLoader();

            }
        } catch (Exception ex) {
            optimus.AddError(ProductAssortmentsFragment.class.getSimpleName(), ex.getMessage(), ex);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {

            // getView() is non-null here because onCreateView returned the inflated layout, and
            // the search view belongs to that shared list layout.
            mSearchView = (SearchView) getView().findViewById(R.id.action_search);
            mSearchView.setVisibility(View.VISIBLE);
            // Expanded so the query field shows at once instead of as an icon.
            mSearchView.setIconified(false);

            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                public boolean onQueryTextSubmit(String query) {
                    mSearchView.clearFocus();
                    return true;
                }

                public boolean onQueryTextChange(String newText) {
                    // Update the search filter and rebind the list after a short delay.
                    String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                    // Don't do anything if the filter hasn't actually changed.
                    if (mCurFilter == null && newFilter == null) {
                        return true;
                    }
                    if (mCurFilter != null && mCurFilter.equals(newFilter)) {
                        return true;
                    }
                    mCurFilter = newFilter;

                    // Dropping the pending message before posting a new one restarts the 500 ms
                    // wait, so typing "abc" quickly binds once, 500 ms after the last key.
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 500);

                    return true;
                }

            });
            // Focus is cleared after setup, so the field starts expanded but unfocused.
            mSearchView.clearFocus();

            // Before Lollipop the query text is forced to black, using the search_src_text view
            // inside the SearchView.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                EditText searchEditText = (EditText) mSearchView.findViewById(R.id.search_src_text);
                searchEditText.setTextColor(Color.BLACK);
            }

            // Pull-to-refresh is disabled because process() fetches the data once per view
            // creation.
            getView().findViewById(R.id.swipe_refresh_layout).setEnabled(false);
            list = (ListView) getView().findViewById(R.id.list);

            process();
        } catch (Exception ex) {
            optimus.AddError(ProductAssortmentsFragment.class.getSimpleName(), ex.getMessage(), ex);
        }
    }


    /**
     * Created with the looper of the thread that constructs the fragment. It handles only message
     * 1, which re-filters the data already loaded.
     */
    private Handler handler = new Handler() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    bindData();
                    break;
            }
        }
    };

    private void bindData() {
        try {
            if (raw != null) {
                array = new ObjectMapper().createArrayNode();

                // Assumes raw has an "obj" array. A reply without it throws here and the exception
                // is logged; the adapter is not replaced, so the old list stays visible.
                Iterator<JsonNode> foovalues = raw.get("obj").elements();
                while (foovalues.hasNext()) {
                    JsonNode nextNode = foovalues.next();

                    // Case-insensitive substring match of each row's "c1" text against the live
                    // query. An empty query matches every row (for example, "MILK" contains ""),
                    // so all rows show.
                    if (nextNode.get("c1").asText().toUpperCase().contains(mSearchView.getQuery().toString().toUpperCase())) {
                        array.add(nextNode);
                    }
                }

                AssortmentsAdapter adapter = new AssortmentsAdapter(getActivity(), array);
                list.setAdapter(adapter);
            }
        } catch (Exception ex) {
            optimus.AddError(ProductAssortmentsFragment.class.getSimpleName(), ex.getMessage(), ex);
        }
    }

    private void process() {
        try {
            // Without a connection only a notice is shown, and the loading indicator is never
            // started.
            boolean network_available = Common.isNetworkAvailable();
            if (!network_available) {
                Notifications.showNotification(getActivity(), "", getString(R.string.noConnectionMessage), 1);
                return;
            }

            Notifications.showLoading(getActivity());

            // The request runs on Schedulers.io() and the callbacks run on the main thread, so
            // bindData() touches views only from the UI thread.
            Observable.fromCallable(new Callable<Object>() {
                @Override
                public Object call() {
                    try {
                        // prepare params
                        JSONObject object = new JSONObject();
                        // The date fields are sent as 0. ClientID and DeliveryPlaceID fall back to
                        // 0 when the current order has no client or delivery place.
                        object.put("DOE", 0L);
                        object.put("startDate", 0L);
                        object.put("endDate", 0L);
                        object.put("ClientID", optimus.getOrder().client != null ? optimus.getOrder().client.ClientID : 0L);
                        object.put("DeliveryPlaceID", optimus.getOrder().delivery_place != null ? optimus.getOrder().delivery_place.DeliveryPlaceID : 0L);

                        JsonParser response = new CustomHttpClient().postParser(optimus.URL + "products/GET_Client_Assortments", object.toString());
                        ObjectMapper mapper = new ObjectMapper();
                        raw = mapper.readTree(response);
                    } catch (Exception ex) {
                        optimus.AddError(ProductAssortmentsFragment.class.getSimpleName() + " call", ex.getMessage(), ex);
                    }

                    // The value is ignored; it only triggers the onNext callback.
                    return 1;
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(Object aBoolean) {
                            try {
                                bindData();
                            } catch (Exception ex) {
                                optimus.AddError(ProductAssortmentsFragment.class.getSimpleName() + " onNext", ex.getMessage(), ex);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            // Reached only if the chain itself fails, since the callable catches
                            // its own errors. The loading indicator is hidden here because
                            // onComplete will not run.
                            Exception ex = new Exception(throwable.getMessage());
                            optimus.AddError(ProductAssortmentsFragment.class.getSimpleName(), ex.getMessage(), ex);
                            Notifications.hideLoading(getActivity());
                        }
                    }, new Action() {
                        @Override
                        public void run() throws Exception {
                            try {
                                // Normal completion hides the loading indicator shown before the
                                // request; any error while hiding is ignored.
                                Notifications.hideLoading(getActivity());
                            } catch (Exception ex) {

                            }
                        }
                    });
        } catch (Exception ex) {
            optimus.AddError(ProductAssortmentsFragment.class.getSimpleName() + " process", ex.getMessage(), ex);
        }
    }
}
