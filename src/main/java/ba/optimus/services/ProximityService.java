package ba.optimus.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import ba.optimus.data.DL_Clients;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Client;
import ba.optimus.models.DeliveryPlace;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Started and bound service that, on a timer, finds the closest delivery place to the current
 * location and publishes it through static fields. It broadcasts CLIENT_IN_RANGE or
 * CLIENT_NOT_IN_RANGE so listeners can read client, deliveryPlace and mDebt.
 */
public class ProximityService extends Service {

    public static Client client;
    /**
     * deliveryPlace is the place last accepted as within PROXIMITY_DISTANCE. mDeliveryPlace is the
     * closest place found on the latest tick, whether or not it was near enough.
     */
    public static DeliveryPlace deliveryPlace, mDeliveryPlace;

    private static final long DELAY = optimus.PROXIMITY_INTERVAL;

    /**
     * distance uses the unit of Common.distFrom and is compared against PROXIMITY_DISTANCE in that
     * same unit. mDebt is reset to 0 whenever no place is known or near enough, or a new place is
     * accepted, and is otherwise set only from a server reply for the current client.
     */
    public static Double distance = 0d, mDebt;

    /**
     * Set while the accepted place's CLIENT_IN_RANGE waits for the network, so a later tick
     * accepts the same place again.
     */
    private static boolean inRangePending;

    private final IBinder mBinder = new LocalBinder();

    Disposable timer_1;

    public ProximityService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Binder that gives bound clients access to this service.
     */
    public class LocalBinder extends Binder {
        LocalBinder() {}

        public ProximityService getService() {
            return ProximityService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            if (timer_1 != null && !timer_1.isDisposed()) {
                timer_1.dispose();
                timer_1 = null;
            }
        } catch (Exception e) {
            optimus.AddError("ProximityService onDestroy", e.getMessage(), e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        io.reactivex.Observable<Object> timer_obser_1;
        // delaySubscription wraps startWith, so the first tick (-1) fires 5 seconds after
        // subscribing and the interval ticks follow every DELAY ms. All of them run on the io
        // scheduler.
        timer_obser_1 = io.reactivex.Observable.interval(DELAY, TimeUnit.MILLISECONDS, Schedulers.io()).startWith(-1l).delaySubscription(5, TimeUnit.SECONDS).map(new Function<Object, Object>() {
            @Override
            public Object apply(Object o) {
                try {
                    // only use a location fix that is valid and not older than 5 minutes
                    if (optimus.get_current_location().getAccuracy() > 0 && (System.currentTimeMillis() - optimus.get_current_location().getTime()) < (5 * 60 * 1000)) {
                        mDeliveryPlace = DL_Clients.GetClosestDeliveryPlace();

                        if (mDeliveryPlace == null) {
                            mDeliveryPlace = null;
                            deliveryPlace = null;
                            client = null;
                            mDebt = 0d;

                            Common.send_broadcast("CLIENT_NOT_IN_RANGE", null, null);
                        } else {
                            // Coordinates are stored as integers scaled by 1e7, e.g. 438563000
                            // / 1E7 = 43.8563 degrees.
                            distance = Common.distFrom(mDeliveryPlace.Latitude.longValue() / 1E7, mDeliveryPlace.Longitude.longValue() / 1E7, optimus.get_current_location().getLatitude(), optimus.get_current_location().getLongitude());

                            // Lookup, broadcast and the debt request run only when the closest
                            // place differs from the accepted one, its CLIENT_IN_RANGE is still
                            // pending or it is out of range. While the same place stays closest
                            // and near enough, nothing is rebroadcast.
                            if (deliveryPlace == null || mDeliveryPlace == null || deliveryPlace.DeliveryPlaceID != mDeliveryPlace.DeliveryPlaceID || inRangePending || distance >= optimus.PROXIMITY_DISTANCE) {
                                // When the closest place is too far, deliveryPlace, client and
                                // mDebt are cleared and CLIENT_NOT_IN_RANGE is broadcast.
                                if (distance < optimus.PROXIMITY_DISTANCE) {
                                    deliveryPlace = mDeliveryPlace;
                                    client = DL_Clients.GetByClientID(mDeliveryPlace.ClientID);
                                    mDebt = 0d;

                                    // If the network is down here, client and deliveryPlace are
                                    // still set, and the next tick accepts the same place again
                                    // until CLIENT_IN_RANGE can be sent for it.
                                    inRangePending = !Common.isNetworkAvailable();
                                    if (client != null && client.ClientID > 0 && !inRangePending) {
                                        Common.send_broadcast("CLIENT_IN_RANGE", null, null);

                                        if (Common.isNetworkAvailable()) {
                                            // The debt request runs separately from this tick, so
                                            // mDebt changes after CLIENT_IN_RANGE is sent. Until
                                            // the reply arrives, mDebt is 0.
                                            final Client requestClient = client;
                                            Observable<JsonNode> observable_1 = Observable.fromCallable(new Callable<JsonNode>() {
                                                @Override
                                                public JsonNode call() {
                                                    try {
                                                        // The client captured when the request was
                                                        // created is used, even if a later tick changes it.
                                                        if (requestClient != null) {
                                                            JSONObject obj = new JSONObject();
                                                            obj.put("doe", 0);
                                                            obj.put("client_id", requestClient.ClientID);

                                                            CustomHttpClient httpClient = new CustomHttpClient();
                                                            JsonParser parser = httpClient.postParser(optimus.URL + "reports/GET_Client_Accounts", obj.toString());

                                                            ObjectMapper mapper = new ObjectMapper();
                                                            return mapper.readTree(parser);
                                                        }
                                                    } catch (Exception e) {
                                                        optimus.AddError("ProximityService call", e.getMessage(), e);
                                                    }

                                                    // Any failure yields an empty object. The subscriber
                                                    // finds no "obj" in it and leaves mDebt unchanged.
                                                    return JsonNodeFactory.instance.objectNode();
                                                }
                                            });

                                            observable_1.subscribeOn(Schedulers.io()).subscribe(new Consumer<JsonNode>() {
                                                @Override
                                                public void accept(JsonNode node) {
                                                    try {
                                                        if (node != null && node.get("obj") != null && requestClient == client) {
                                                            // A reply with "obj" but no "status_code" makes get
                                                            // return null and asInt throw. The catch below logs
                                                            // this and mDebt stays as it was.
                                                            if (node.get("status_code").asInt() == 200 && node.get("obj").get("Total") != null) {
                                                                mDebt = node.get("obj").get("Total").asDouble();
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                        optimus.AddError("ProximityService onNext", e.getMessage(), e);
                                                    }
                                                }
                                            }, new Consumer<Throwable>() {
                                                @Override
                                                public void accept(Throwable t) throws Exception {
                                                    Exception e = new Exception(t.getMessage());
                                                    optimus.AddError("ProximityService Throwable", e.getMessage(), e);
                                                }
                                            });
                                        }
                                    }
                                } else {
                                    deliveryPlace = null;
                                    client = null;
                                    mDebt = 0d;

                                    Common.send_broadcast("CLIENT_NOT_IN_RANGE", null, null);
                                }
                            }
                        }
                    } else {
                        // The broadcast is sent only when a place was known before, so repeated
                        // ticks with a stale or invalid fix send CLIENT_NOT_IN_RANGE once.
                        boolean resend_broadcast = mDeliveryPlace != null;

                        mDeliveryPlace = null;
                        deliveryPlace = null;
                        client = null;
                        mDebt = 0d;

                        if(resend_broadcast) {
                            Common.send_broadcast("CLIENT_NOT_IN_RANGE", null, null);
                        }
                    }
                } catch (Exception e) {
                    optimus.AddError("ProximityService", e.getMessage(), e);
                }

                // The mapped value is ignored by the subscriber.
                return 1;
            }
        });

        // retry() resubscribes on an upstream error, which restarts the 5-second delay. Errors
        // from the proximity check itself are caught inside map and never reach here.
        if (timer_1 != null && !timer_1.isDisposed()) {
            timer_1.dispose();
        }
        timer_1 = timer_obser_1.retry().doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable t) throws Exception {
                Exception e = new Exception(t.getMessage());
                optimus.AddError("ProximityService doOnError", e.getMessage(), e);
            }
        })
        .subscribe(
                new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {

                    }
                },
                new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable t) throws Exception {
                        Exception e = new Exception(t.getMessage());
                        optimus.AddError("ProximityService doOnError", e.getMessage(), e);
                    }
                });

        // Each call disposes any running timer and keeps the new one in timer_1, which
        // onDestroy disposes. START_STICKY lets the system restart the service after it is killed.
        return START_STICKY;
    }
}
