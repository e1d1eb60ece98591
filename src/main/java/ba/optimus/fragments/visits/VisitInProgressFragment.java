/*
 * Shows the visit currently in progress, read from optimus.getVisit(): the client, the delivery
 * place or location name, the address, the last note, the latest image, a per-second elapsed-time
 * counter and a finance summary. bind_data either fills these views or hides the fragment and its
 * parent when there is no visit with a client. It runs once when the view is created and again
 * whenever the bus delivers a start, complete or stop message. set_finance asks the server for
 * account totals when the network is up and falls back to locally stored finance data otherwise or
 * when the server gave nothing usable. The timer field holds the single running ticker, disposed
 * on each rebind and in onDestroy.
 */
package ba.optimus.fragments.visits;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ba.optimus.R;
import ba.optimus.activities.clients.ClientActivity;
import ba.optimus.activities.deliveryplaces.DeliveryPlaceActivity;
import ba.optimus.data.DL_Clients;
import ba.optimus.data.DL_Documents;
import ba.optimus.data.DL_Visits;
import ba.optimus.fragments.locations.LocationViewFragment;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.glide.data_fetcher;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class VisitInProgressFragment extends BaseFragment {
    /**
     * Subscription of the elapsed-time ticker; bind_data disposes any previous one before creating
     * a new one, so at most one ticks at a time.
     */
    Disposable timer;
    TextView lit_current_delivery_place, lit_current_address, lit_current_client, lit_last_note, lit_current_visit_time;
    /**
     * Reset to empty at the start of each set_finance run and filled only by a usable server
     * response; the completion action checks whether it is still empty to decide on the local
     * fallback.
     */
    String finance_text = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.visit_in_progress_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            lit_current_client = (TextView) getView().findViewById(R.id.lit_current_client);
            lit_current_delivery_place = (TextView) getView().findViewById(R.id.lit_current_delivery_place);
            lit_current_address = (TextView) getView().findViewById(R.id.lit_current_address);
            lit_current_visit_time = (TextView) getView().findViewById(R.id.lit_current_visit_time);
            lit_last_note = (TextView) getView().findViewById(R.id.lit_last_note);
            // Acts only once the visit has started (startDT > 0) and opens the most specific
            // target: location first, then delivery place, then client. Returns true even when
            // nothing opens, so the long press is always consumed.
            getView().findViewById(R.id.panel_current_visit).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (optimus.getVisit() != null && optimus.getVisit().startDT > 0) {
                        if (optimus.getVisit().location != null) {
                            Bundle b = new Bundle();
                            b.putLong("_id", optimus.getVisit().location._id);
                            b.putLong("ID", optimus.getVisit().location.LocationID);
                            b.putLong("OptionID", 31);
                            LocationViewFragment fragment = LocationViewFragment.newInstance();
                            fragment.setArguments(b);
                            fragment.show(getActivity().getSupportFragmentManager(), "locationViewFragment");
                        } else if (optimus.getVisit().delivery_place != null) {
                            Intent i = new Intent(getActivity(), DeliveryPlaceActivity.class);
                            i.putExtra("_id", optimus.getVisit().delivery_place._id);
                            i.putExtra("ID", optimus.getVisit().delivery_place.DeliveryPlaceID);
                            i.putExtra("SecondID", optimus.getVisit().delivery_place.ClientID);
                            i.putExtra("Name", optimus.getVisit().delivery_place.Name);
                            getActivity().startActivity(i);
                        } else if (optimus.getVisit().client != null) {
                            Intent i = new Intent(getActivity(), ClientActivity.class);
                            i.putExtra("_id", optimus.getVisit().client._id);
                            i.putExtra("ID", optimus.getVisit().client.ClientID);
                            i.putExtra("Name", optimus.getVisit().client.Name);
                            getActivity().startActivity(i);
                        }
                    }
                    return true;
                }
            });
            // Binds immediately so the panel reflects an already running visit without waiting for
            // a bus event.
            bind_data();

            // Rebinds only on the three visit lifecycle messages; the isAdded check drops events
            // that arrive after the fragment has been detached, since bind_data touches getView().
            RxBus.subscribe(0, this, new Consumer<Object>() {
                @Override
                public void accept(Object o) {
                    try {
                        if (!isAdded())
                            return;
                        EventData message = (EventData) o;
                        if (message.message == "VISIT_STARTED" || message.message == "VISIT_COMPLETED" || message.message == "VISIT_STOPPED")
                            bind_data();
                    } catch (Exception ex) {
                        optimus.AddError("VisitInProgressFragment onReceive", ex.getMessage(), ex);
                    }

                }
            });
        } catch (Exception ex) {
            optimus.AddError("VisitInProgressFragment", ex.getMessage(), ex);
        }
    }

    /**
     * Entry point for refreshing every view from the current visit; safe to call repeatedly
     * because it replaces the timer and rereads the cursors each time. Any exception is logged
     * through AddError and not rethrown.
     */
    public void bind_data() {

        try {
            if (!isAdded())
                return;
            // A visit without a client is treated the same as no visit, so the fragment is hidden.
            if (optimus.getVisit() != null && optimus.getVisit().client != null) {
                getView().setVisibility(View.VISIBLE);
                // The parent container is shown or hidden together with this view so the
                // surrounding panel collapses when there is no visit.
                if (getView().getParent() != null)
                    ((View) getView().getParent()).setVisibility(View.VISIBLE);

                // only one running visit timer at a time
                if (timer != null)
                    timer.dispose();
                // startWith(-1L) makes the first update immediate instead of one second later.
                // Each tick shows (now - startDT) / 1000 seconds, truncated by integer division: a
                // visit started 90,500 ms ago shows 90 seconds. Errors from the ticker are
                // swallowed by the empty consumer.
                timer = Observable.interval(1, TimeUnit.SECONDS)
                        .startWith(-1L)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Object>() {
                            @Override
                            public void accept(Object i) {
                                try {
                                    if (optimus.getVisit() != null && isAdded())
                                        lit_current_visit_time.setText(Common.convertDurationtoString((System.currentTimeMillis() - optimus.getVisit().startDT) / 1000));
                                } catch (Exception ex) {
                                    optimus.AddError("VisitInProgressFragment Observable.interval accept", ex.getMessage(), ex);
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable e) {

                            }
                        });
                lit_current_client.setText(optimus.getVisit().client.Name);

                // Name falls back from delivery place to location to an empty string; the address
                // below comes only from a delivery place.
                lit_current_delivery_place.setText(optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.Name : optimus.getVisit().location != null ? optimus.getVisit().location.Name : "");
                String address = optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.Address : "";
                if (!TextUtils.isEmpty(address)) {
                    lit_current_address.setVisibility(View.VISIBLE);
                    lit_current_address.setText(address);
                } else
                    lit_current_address.setVisibility(View.GONE);
                //location_image
                Cursor images_cursor = DL_Documents.GET_LAST_IMAGE(optimus.getVisit() != null ? (long) optimus.getVisit().OptionID : 0L, optimus.getVisit() != null ? optimus.getVisit().ItemID.longValue() : 0L);
                if (images_cursor.moveToFirst()) {
                    // Only the first row is used; its item_id is placed into the JSON query of the
                    // image URL handed to the loader.
                    data_fetcher.load_from_response(getContext(), getView().findViewById(R.id.location_image_inner), optimus.URL_Image + "GET?param={\"id\":" + images_cursor.getString(images_cursor.getColumnIndex("item_id")) + ",\"item_id\":0,\"option_id\":9,\"h\":0,\"w\":0,\"transparent\":true}");
                }
                // Closed whether or not a row was found.
                images_cursor.close();

                Cursor note_cursor = DL_Visits.GET_Last_Note(optimus.getVisit().OptionID, optimus.getVisit().ItemID);
                // The note view is shown only when a row exists and its note is not the empty
                // string; otherwise it is collapsed.
                if (note_cursor.moveToFirst() && !note_cursor.getString(note_cursor.getColumnIndex("note")).equals("")) {
                    lit_last_note.setVisibility(View.VISIBLE);
                    lit_last_note.setText(note_cursor.getString(note_cursor.getColumnIndex("note")));
                } else
                    lit_last_note.setVisibility(View.GONE);
                note_cursor.close();

                // Runs last, after all synchronous views are filled, because its server path
                // finishes asynchronously.
                set_finance();
            } else {
                // Also hides the parent; the previous timer, if any, keeps running here but its
                // tick checks optimus.getVisit() before writing.
                getView().setVisibility(View.GONE);
                if (getView().getParent() != null)
                    ((View) getView().getParent()).setVisibility(View.GONE);

            }
        } catch (
                Exception e) {
            optimus.AddError("VisitInProgressFragment bind_data", e.getMessage(), e);
        }
    }

    @Override
    public void onDestroy() {
        // Stops the ticker so it no longer fires after the fragment is destroyed.
        super.onDestroy();
        try {
            if (timer != null)
                timer.dispose();
            timer = null;

        } catch (Exception ex) {
            optimus.AddError("VisitInProgressFragment onDestroy", ex.getMessage(), ex);
        }
    }

    /**
     * Fills lit_current_financial_data either from the server (online) or from
     * DL_Clients.get_finance (offline), with the local data also used after an online attempt that
     * produced no text.
     */
    private void set_finance() {
        try {
            // Cleared so the completion action can tell whether this run's server response set the
            // text.
            finance_text = "";
            if (Common.isNetworkAvailable()) {
                // Runs on an io thread after a two-second delay. Returns an empty object node when
                // the fragment is detached, the visit has no client or the request fails, so the
                // stream still emits once and completes.
                Observable.fromCallable(new Callable<JsonNode>() {
                    @Override
                    public JsonNode call() {
                        try {
                            if(isAdded() && optimus.getVisit() != null && optimus.getVisit().client != null) {
                                JSONObject param = new JSONObject();
                                param.put("doe", 0);
                                param.put("client_id", optimus.getVisit().client.ClientID);
                                // The request body looks like {"doe":0,"client_id":42} for client
                                // 42.
                                JsonParser rez = new CustomHttpClient().postParser(optimus.URL + "reports/GET_Client_Accounts", param.toString());
                                ObjectMapper objectMapper = new ObjectMapper();
                                return objectMapper.readTree(rez);
                            }
                        } catch (Exception e) {
                            optimus.AddError("VisitInProgressFragment call", e.getMessage(), e);
                        }
                        return JsonNodeFactory.instance.objectNode();
                    }
                }).delaySubscription(2, TimeUnit.SECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<JsonNode>() {
                            @Override
                            public void accept(JsonNode root) {
                                try {
                                    // Requires an "obj" member and a status_code of 200; the empty
                                    // fallback node has no "obj" and is skipped, leaving
                                    // finance_text empty.
                                    if (root != null && root.get("obj") != null && root.get("status_code").asInt() == 200) {
                                        if (!isAdded())
                                            return;
                                        // Unpaid is Total minus Paid: Total 150 and Paid 100 give
                                        // an unpaid amount of 50, each formatted by
                                        // Common.GenerateFormat.
                                        finance_text = getString(R.string.total_amount) + ": " + Common.GenerateFormat(root.get("obj").get("Total").asDouble()) + " | " + getString(R.string.label_unpaid) + ": " + Common.GenerateFormat(root.get("obj").get("Total").asDouble() - root.get("obj").get("Paid").asDouble());
                                        if (getView() != null && getView().findViewById(R.id.lit_current_financial_data) != null)
                                            ((TextView) getView().findViewById(R.id.lit_current_financial_data)).setText(finance_text);
                                    }
                                } catch (Exception e) {
                                    optimus.AddError("VisitInProgressFragment onNext", e.getMessage(), e);
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable e) {
                                // By RxJava rules the completion action does not run after an
                                // error, so a failed stream logs here and shows no local fallback.
                                Exception ex = new Exception(e.getMessage());
                                optimus.AddError("VisitInProgressFragment set_finance", ex.getMessage(), ex);
                            }
                        }, new Action() {
                            @Override
                            public void run() throws Exception {
                                try {
                                    // Runs after onNext on the main thread; local data is used
                                    // only when the server response did not fill finance_text.
                                    // Local records use the keys "total" and "owed" and the
                                    // due-amount label instead of unpaid.
                                    if (finance_text == "" && optimus.getVisit() != null && optimus.getVisit().client != null) {
                                        if(!isAdded())
                                            return;
                                        JsonNode node = DL_Clients.get_finance(optimus.getVisit().client.ClientID);
                                        if (node != null) {
                                            String total_amount = getString(R.string.total_amount) + ": " + Common.GenerateFormat(node.get("total").asDouble());
                                            String due_amount = getString(R.string.due_amount) + ": " + Common.GenerateFormat(node.get("owed").asDouble());
                                            // This local variable shadows the field, so the field
                                            // stays empty after a local fallback.
                                            String finance_text = total_amount + " | " + due_amount;
                                            ((TextView) getView().findViewById(R.id.lit_current_financial_data)).setText(finance_text);
                                        }
                                    }
                                } catch (Exception e) {
                                    optimus.AddError("VisitInProgressFragment set_finance", e.getMessage(), e);
                                }
                            }
                        });
            } else {
                // Offline path runs synchronously on the calling thread with the same local lookup
                // and format as the completion fallback.
                if(!isAdded())
                    return;
                if (optimus.getVisit() != null && optimus.getVisit().client != null) {
                    JsonNode node = DL_Clients.get_finance(optimus.getVisit().client.ClientID);
                    if (node != null) {
                        String total_amount = getString(R.string.total_amount) + ": " + Common.GenerateFormat(node.get("total").asDouble());
                        String due_amount = getString(R.string.due_amount) + ": " + Common.GenerateFormat(node.get("owed").asDouble());
                        String finance_text_local = total_amount + " | " + due_amount;
                        ((TextView) getView().findViewById(R.id.lit_current_financial_data)).setText(finance_text_local);
                    }
                }
            }
        } catch (Exception e) {
            // Failures while setting up the request or reading local data are logged and leave the
            // finance text unchanged.
            optimus.AddError("VisitInProgressFragment set_finance", e.getMessage(), e);
        }

    }

}
