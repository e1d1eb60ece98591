/*
 * Keeps a WebSocket open to the hub address stored in the signed-in user's data and reacts to the
 * commands the hub pushes. onStartCommand builds the URL and starts a timer that calls connect at
 * once and then every 60 seconds. Each connect call either opens the socket or, when one already
 * exists, sends a KEEP_ALIVE or a notification request over it. Incoming text is parsed as JSON
 * and routed by process_message to broadcasts, message reloads, sync runs or
 * process_notifications, which may post a system notification. The socket is held in a static
 * field so the static send_message can reach it from anywhere while a connection is open.
 */
package ba.optimus.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import ba.optimus.R;
import ba.optimus.activities.BlankActivity;
import ba.optimus.data.DL_Messages;
import ba.optimus.data.DL_Notifications;
import ba.optimus.data.DL_Sync;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Sync;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class HubService extends Service {

    /**
     * Static so send_message can reach it without an instance. It is set only in onOpen and
     * cleared on failure, on closing and in onDestroy, so null means there is no usable
     * connection.
     */
    private static WebSocket socket;
    private OkHttpClient client;
    /**
     * Both are built lazily on the first connect and reused afterwards, so the request keeps
     * whatever URL was in url at that moment.
     */
    private Request request;

    private String url = "";
    /**
     * True from the moment a connection attempt starts until onOpen or onFailure, so timer ticks
     * in that window skip connect.
     */
    private Boolean connecting = false;
    /**
     * Handle of the recurring connect timer; unsubscribe disposes it.
     */
    Disposable timer_1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        try {

            // Nothing is started unless the user data carries a non-empty hub_url; otherwise the
            // service stays idle and only returns START_STICKY.
            if (optimus.getUser_2() != null && optimus.getUser_2().data != null && optimus.getUser_2().data.get("hub_url") != null && !optimus.getUser_2().data.get("hub_url").asText().equals("")) {

                // Applies the app's locale both to the JVM default and to this service's resources
                // configuration.
                Configuration configuration = new Configuration();
                configuration.locale = optimus.getLocale();
                Locale.setDefault(optimus.getLocale());
                getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());

                if (optimus.isDebug()) {
                    // The appended part begins with '&', so the stored hub URL is joined as if it
                    // already has a query string. In debug mode hub_url_debug is read instead,
                    // although only hub_url is checked above.
                    url = optimus.getUser_2().data.get("hub_url_debug").asText() + "&media=3&imei=" + optimus.IMEI;
                } else {
                    url = optimus.getUser_2().data.get("hub_url").asText() + "&media=3&imei=" + optimus.IMEI;
                }

                //*******************
                //Recurring Timer */
                //*******************

                unsubscribe();
                // Any earlier timer is disposed just before this, so repeated start commands do
                // not stack timers. startWith(-1L) fires the first tick at once, then interval
                // ticks every 60 seconds on the io scheduler; a start at 0 s calls connect at 0,
                // 60 and 120 s and so on.
                timer_1 = Observable
                        .interval(60, TimeUnit.SECONDS, Schedulers.io())
                        .startWith(-1L)
                        .map(new Function<Object, Object>() {
                            @Override
                            public Object apply(Object value) {

                                // Errors from connect are logged here instead of thrown, so the
                                // stream keeps ticking; retry below resubscribes if an error still
                                // reaches the stream.
                                try {
                                    connect();
                                } catch (Exception e) {
                                    optimus.AddError("HubService", e.getMessage(), e);
                                }

                                return 1;
                            }
                        })
                        .retry()
                        .doOnError(new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                {
                                    Exception exception = new Exception(throwable.getMessage());
                                    optimus.AddError("HubService doOnError", exception.getMessage(), exception);
                                }
                            }
                        })
                        .subscribe(
                                new Consumer<Object>() {
                                    @Override
                                    public void accept(Object obj) {
                                    }
                                },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable error) {

                                    }
                                }
                        );
            }
        } catch (Exception ex) {
            optimus.AddError("HubService onStartCommand", ex.getMessage(), ex);
        }

        // START_STICKY asks the system to recreate the service after it is killed; onStartCommand
        // then runs again and rebuilds url and the timer.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LOGOUT, QUIT, CLEAR_DATABASE and UPDATE_PROFILE are carried out by this receiver.
        HubCommandReceiver.register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {

            // The timer is stopped before the socket is closed so no tick reopens it; close code
            // 1000 is a normal WebSocket closure.
            unsubscribe();
            RxBus.unregister(this);

            if (socket != null)
                socket.close(1000, "");

            socket = null;

        } catch (Exception ex) {
            optimus.AddError("HubService onDestroy", ex.getMessage(), ex);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not a bound service; it runs only through start commands.
        return null;
    }

    //*******************
    //Sever Connection */
    //*******************

    public void connect() {

        try {

            // Each early return leaves the state untouched: with no user, an attempt already in
            // flight or no network, this tick does nothing.
            if (optimus.getUser_2() == null)
                return;

            if (connecting)
                return;

            if (Common.isNetworkAvailable()) {

                if (client == null)
                    client = new OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS).retryOnConnectionFailure(true).readTimeout(0, TimeUnit.MINUTES).build();

                if (request == null)
                    request = new Request.Builder().url(url).build();

                // With no socket a new one is opened asynchronously; the outcome arrives later in
                // the listener callbacks on OkHttp's threads, not in this tick.
                if (socket == null) {

                    connecting = true;

                    client.newWebSocket(request, new WebSocketListener() {

                        @Override
                        public void onOpen(WebSocket webSocket, okhttp3.Response response) {

                            try {

                                // Publishing the socket here is what lets send_message work, and
                                // the initial loads run after it so get_notifications can actually
                                // send.
                                socket = webSocket;
                                connecting = false;

                                //**************
                                //Load Content */
                                //**************

                                DL_Messages.LOAD_Messages(false);
                                get_notifications();

                            } catch (Exception ex) {
                                optimus.AddError("HubService WebSocketCall onOpen", ex.getMessage(), ex);
                            }
                        }

                        @Override
                        public void onFailure(WebSocket webSocket, Throwable e, okhttp3.Response response) {
                            // Clearing both fields lets the next timer tick start a fresh attempt.
                            socket = null;
                            connecting = false;
                        }

                        @Override
                        public void onMessage(WebSocket webSocket, String text) {

                            try {

                                // Each text frame is expected to be one JSON object; a parse error
                                // is logged and the frame is dropped.
                                JsonNode input = optimus.mapperTemp.readTree(text);
                                process_message(input);

                            } catch (Exception ex) {
                                optimus.AddError("HubService onMessage", ex.getMessage(), ex);
                            }
                        }

                        @Override
                        public void onClosing(WebSocket webSocket, int code, String reason) {
                            // Answers the server's close with a normal closure and drops the
                            // reference, so the next tick reconnects.
                            webSocket.close(1000, null);
                            socket = null;
                        }
                    });

                } else {

                    // When the user has turned off receiving notifications, only a KEEP_ALIVE
                    // frame goes out each tick; otherwise a notification request is sent each
                    // tick.
                    if (optimus.getUser_2().settings != null && optimus.getUser_2().settings.get("notifications_notification_receive") != null && optimus.getUser_2().settings.get("notifications_notification_receive").asBoolean() == false) {

                        ObjectNode node = JsonNodeFactory.instance.objectNode();
                        node.put("command_id", "KEEP_ALIVE");

                        HubService.send_message(node);

                    } else {
                        get_notifications();
                    }
                }
            }
        } catch (Exception ex) {
            optimus.AddError("HubService connect", ex.getMessage(), ex);
        }
    }

    //******************
    //Process Message */
    //******************

    private void process_message(JsonNode input) {

        try {

            // Each check below compares command_id on its own, so only the branch matching the
            // value runs; an unknown command has no effect.
            if (input != null && input.get("command_id") != null) {

                // For QUIT, LOGOUT and CLEAR_DATABASE the connect timer is stopped before the
                // broadcast, so no further reconnects or keep-alives follow; the socket itself is
                // left as it is.
                if (input.get("command_id").asText().equals("QUIT")) {
                    unsubscribe();
                    Common.send_broadcast("QUIT", null, null);
                }

                if (input.get("command_id").asText().equals("LOGOUT")) {
                    unsubscribe();
                    Common.send_broadcast("LOGOUT", null, null);
                }

                if (input.get("command_id").asText().equals("CLEAR_DATABASE")) {
                    unsubscribe();
                    Common.send_broadcast("CLEAR_DATABASE", null, null);
                }

                if (input.get("command_id").asText().equals("MESSAGE")) {
                    DL_Messages.LOAD_Messages(false);
                }

                if (input.get("command_id").asText().equals("READ_NOTIFICATIONS")) {
                    process_notifications(input.get("data"));
                }

                if (input.get("command_id").asText().equals("UPDATE_PROFILE")) {
                    Common.send_broadcast("UPDATE_PROFILE", null, null);
                }

                if (input.get("command_id").asText().equals("SYNC")) {

                    // An option_id of -1 requests the full startup sync; any other value syncs
                    // that one option with the given is_complete flag. If the data or option_id
                    // node is missing, the call throws and the catch below logs it.
                    if (input.get("data").get("option_id").asInt() != -1) {
                        Sync.sync(input.get("data").get("option_id").asInt(), input.get("data").get("is_complete").asBoolean());
                    } else {
                        Sync.startup_sync();
                    }
                }
            }

        } catch (Exception ex) {
            optimus.AddError("HubService process_message", ex.getMessage(), ex);
        }
    }

    //***************
    //Send Message */
    //***************

    public static void send_message(JsonNode message) {

        try {

            // Without an open socket the message is dropped silently; nothing is queued for later.
            if (socket == null)
                return;

            socket.send(message.toString());

        } catch (Exception ex) {

            // Exceptions whose message is null or contains "timeout" are discarded without
            // logging; every other one is recorded.
            if (ex.getMessage() == null || ex.getMessage().contains("timeout"))
                return;

            optimus.AddError("HubService send_message", ex.getMessage(), ex);
        }
    }

    //*************
    //Unsubscribe */
    //*************

    private void unsubscribe() {

        try {

            if (timer_1 != null) {
                if (!timer_1.isDisposed()) {
                    timer_1.dispose();
                    timer_1 = null;
                }
            }

        } catch (Exception ex) {
            optimus.AddError("HubService unsubscribe", ex.getMessage(), ex);
        }
    }

    //*************************
    //Request Notifications */
    //*************************

    private void get_notifications() {

        try {

            ObjectNode messageOutput = JsonNodeFactory.instance.objectNode();
            messageOutput.put("command_id", "GET_NOTIFICATIONS");
            // The window starts three hours (10,800,000 ms) before the last sync time stored for
            // option 60 and ends now; a stored sync time of 50,000,000 gives a start_date of
            // 39,200,000.
            messageOutput.put("start_date", DL_Sync.get_sync_datetime(60, optimus.getUser_2().id) - 10800000);
            messageOutput.put("end_date", System.currentTimeMillis());

            HubService.send_message(messageOutput);

        } catch (Exception ex) {
            optimus.AddError("HubService process_message", ex.getMessage(), ex);
        }
    }

    //****************************
    //Process Notifications
    //****************************

    private void process_notifications(JsonNode data) {

        try {

            // A system notification is considered only when AddOrUpdate returns at least one
            // entry, no app activity is visible, and the user's notification settings allow it.
            if (DL_Notifications.AddOrUpdate(data).size() > 0) {

                //*****************************
                //Trigger Android Notification
                //*****************************

                if (optimus.isActivityVisible() == false) {

                    if (Common.check_user_notification_settings() == false)
                        return;

                    //***********************
                    //Show Android Messaage
                    //***********************

                    NotificationManager notificationManager = (NotificationManager) optimus.getInstance().getApplicationContext().getSystemService(optimus.getInstance().getApplicationContext().NOTIFICATION_SERVICE);

                    // BlankActivity receives caller_option_id 60 and the start date as a JSON
                    // string extra named data; with CLEAR_TOP, an instance already in the task is
                    // brought forward and the activities above it are closed.
                    Intent MessageIntent = new Intent(optimus.getInstance().getApplicationContext(), BlankActivity.class);

                    ObjectNode data_2 = JsonNodeFactory.instance.objectNode();
                    data_2.put("caller_option_id", 60);
                    // data is the one notification AddOrUpdate stored; its "dt" becomes the
                    // start date handed to BlankActivity.
                    data_2.put("start_date", data.get("dt").asLong());
                    MessageIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    MessageIntent.putExtra("data", data_2.toString());

                    // Request code 60 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot, and
                    // each new notification replaces its extras.
                    PendingIntent resultPendingIntent =
                            PendingIntent.getActivity(
                                    optimus.getInstance().getApplicationContext(),
                                    60,
                                    MessageIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT
                            );

                    NotificationCompat.Builder notificationBuilder =
                            new NotificationCompat.Builder(optimus.getInstance().getApplicationContext())
                                    .setSmallIcon(R.drawable.ic_optimus)
                                    .setContentTitle("OPTIMUS")
                                    .setContentText(optimus.getInstance().getString(R.string.new_notification))
                                    .setContentIntent(resultPendingIntent)
                                    .setAutoCancel(true)
                                    .setPriority(NotificationCompat.PRIORITY_MAX)
                                    .setCategory(NotificationCompat.CATEGORY_SOCIAL)
                                    .setSound(Uri.parse("android.resource://ba.optimus/" + R.raw.optimus));

                    // Tag NOTIFICATIONS with id 60 is fixed, so each new post replaces the
                    // previous one instead of stacking.
                    if (notificationBuilder != null && notificationManager != null)
                        notificationManager.notify("NOTIFICATIONS", 60, notificationBuilder.build());
                }
            }

        } catch (Exception ex) {
            optimus.AddError("HubService process_notifications", ex.getMessage(), ex);
        }
    }
}
