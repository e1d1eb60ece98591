/*
 * Keeps an ongoing status notification that shows whether the network is reachable, and posts
 * separate alert notifications for items passed to it. onCreate sets up the notification channels
 * and the shared status builder, posts the status at once, starts a once-a-minute network check
 * and may schedule a startup sync. Bound clients get the service through LocalBinder and call
 * setTicker and setNotification on it. The static setStatusNotification reuses the static builder,
 * so it only works once onCreate has created that builder.
 */
package ba.optimus.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import ba.optimus.R;
import ba.optimus.activities.IntroActivity;
import ba.optimus.activities.notifications.NotificationActivity;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Sync;

import com.fasterxml.jackson.databind.JsonNode;

public class NotificationService extends Service {
    NotificationManager mNotificationManager;
    /**
     * Static so setStatusNotification can rebuild the status without an instance; null until the
     * first onCreate.
     */
    static NotificationCompat.Builder mBuilder;
    /**
     * Guards updateRunnable against re-entry; a single run sets it and clears it again.
     */
    boolean working = false;
    /**
     * Id of the status notification; setStatusNotification posts with the literal 1, so both
     * update the same entry.
     */
    int mNotificationId = 1;
    final IBinder mBinder = new LocalBinder();
    /**
     * Last network state shown by updateRunnable, which reposts only when the state changes;
     * because it starts false, the first run with network posts internet_on.
     */
    boolean applicationActive = false;
    /**
     * Created on the main thread that constructs the service, so updateRunnable and the delayed
     * sync run there.
     */
    Handler handler = new Handler();
    String channelId = "optimus_channel_01";
    CharSequence channelName = "OPTIMUS Channel";
    String alertChannelId = "optimus_alerts_01";
    CharSequence alertChannelName = "OPTIMUS Alerts";

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {

            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mBuilder = new NotificationCompat.Builder(NotificationService.this);

            //*******************************
            //Android 8 Notification Channel
            //*******************************

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android 8 and later, notifications need this channel to exist before they are
                // posted. The status builder uses channelId; per-item notifications use alertChannelId.
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                mNotificationManager.createNotificationChannel(notificationChannel);
                // The alert channel uses default importance so per-item notifications can make
                // sound, while the status channel above is low importance.
                NotificationChannel alertChannel = new NotificationChannel(alertChannelId, alertChannelName, NotificationManager.IMPORTANCE_DEFAULT);
                alertChannel.enableLights(true);
                alertChannel.setLightColor(Color.RED);
                alertChannel.enableVibration(true);
                alertChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                mNotificationManager.createNotificationChannel(alertChannel);
            }

            // Tapping the status notification opens IntroActivity; request code 0 with
            // FLAG_UPDATE_CURRENT keeps a single PendingIntent for it.
            Intent resultIntent = new Intent(NotificationService.this, IntroActivity.class);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(NotificationService.this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // setOngoing keeps the status from being swiped away, and setOnlyAlertOnce stops later
            // reposts from alerting again.
            mBuilder.setSmallIcon(R.drawable.ic_optimus)
                    .setContentTitle("OPTIMUS")
                    .setOnlyAlertOnce(true)
                    .setContentText(getString(R.string.tap_here_to_activate))
                    .setOngoing(true)
                    .setContentIntent(resultPendingIntent)
                    .setWhen(System.currentTimeMillis());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mBuilder.setChannelId(channelId);
            }

            setStatusNotification();

            // Runs the network check at once; the runnable then reposts itself every minute.
            handler.post(updateRunnable);

            //*******************
            //Optimus Sync
            //*******************

            if (optimus.getUser_2().ENABLE_STARTUP_SYNC) {
                final Handler handle = new Handler();
                handle.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Sync.startup_sync();
                    }
                }, 3000);
            }

        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancelAll also removes any alert notifications this app posted, not just the status.
        handler.removeCallbacks(updateRunnable);
        mNotificationManager.cancelAll();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    public class LocalBinder extends Binder {
        public NotificationService getService() {
            return NotificationService.this;
        }
    }

    private final Runnable updateRunnable = new Runnable() {
        public void run() {

            try {

                if (!working) {

                    working = true;

                    if (Common.isNetworkAvailable()) {

                        // Only a change is posted: network back while marked inactive, or network
                        // lost while marked active; an unchanged state posts nothing.
                        if (applicationActive == false) {
                            mBuilder.setSmallIcon(R.drawable.ic_optimus);
                            mBuilder.setContentText(getString(R.string.internet_on));
                            mBuilder.setWhen(System.currentTimeMillis());
                            mNotificationManager.notify(mNotificationId, mBuilder.build());
                            applicationActive = true;
                        }

                    } else {

                        if (applicationActive == true) {
                            mBuilder.setSmallIcon(R.drawable.ic_optimus_red);
                            mBuilder.setContentText(getString(R.string.internet_off));
                            mBuilder.setWhen(System.currentTimeMillis());
                            mNotificationManager.notify(mNotificationId, mBuilder.build());
                            applicationActive = false;
                        }
                    }

                    working = false;
                }

            } catch (Exception ignored) {
            }

            // The repost sits outside the try, so the 60,000 ms cycle continues even if a check
            // throws.
            handler.postDelayed(this, 1 * 60 * 1000);
        }
    };

    public void setTicker(String message) {

        try {

            // Does nothing if the builder was never created; otherwise the ticker is set on the
            // shared status builder and the status entry is reposted under the same id.
            if (mBuilder != null) {

                mBuilder.setTicker(message);
                mNotificationManager.notify(mNotificationId, mBuilder.build());
            }
        } catch (Exception ignored) {
        }
    }

    public void setNotification(JsonNode data) {

        try {

            // Skipped while any app activity is visible.
            if (optimus.isActivityVisible())
                return;

            // Each notification gets its own id, so several can be shown.
            int id = Common.NotificationID.getID();

            Intent appIntent = new Intent(this, NotificationActivity.class);
            appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The fields type, _id, id, title and content must all be present; a missing one
            // throws, the exception is swallowed and no notification appears.
            appIntent.putExtra("type", data.get("type").asInt());
            appIntent.putExtra("_id", data.get("_id").asLong());
            appIntent.putExtra("id", data.get("id").asLong());

            // The per-notification id doubles as the request code, so each alert keeps its own
            // PendingIntent instead of overwriting the extras of the others.
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(
                            this,
                            id,
                            appIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );

            // Uses the default notification sound; on Android 8 and later the alert channel's
            // settings decide sound and importance instead.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_optimus)
                    .setContentTitle(data.get("title").asText())
                    .setContentText(data.get("content").asText())
                    .setContentIntent(resultPendingIntent)
                    .setAutoCancel(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(alertChannelId);
            }

            if (builder != null)
                mNotificationManager.notify(id, builder.build());

        } catch (Exception ignored) {
        }
    }

    public static void setStatusNotification() {

        try {

            // Picks icon and text from the current network state as updateRunnable does, but posts
            // every time and leaves applicationActive unchanged.
            if (Common.isNetworkAvailable()) {
                mBuilder.setSmallIcon(R.drawable.ic_optimus);
                mBuilder.setContentText(optimus.getInstance().getString(R.string.internet_on));
            } else {
                mBuilder.setSmallIcon(R.drawable.ic_optimus_red);
                mBuilder.setContentText(optimus.getInstance().getString(R.string.internet_off));
            }

            NotificationManager notificationManager = (NotificationManager) optimus.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // cancelAll clears every notification of the app, alerts included, before the status
            // is posted again as id 1.
            notificationManager.cancelAll();
            notificationManager.notify(1, mBuilder.build());

        } catch (Exception ignored) {
        }
    }
}
