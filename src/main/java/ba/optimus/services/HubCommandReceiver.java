package ba.optimus.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import ba.optimus.activities.BlankActivity;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.EventData;
import ba.optimus.helpers.RxBus;
import ba.optimus.helpers.optimus;

import io.reactivex.functions.Consumer;

/**
 * Carries out the server commands HubService rebroadcasts on RxBus channel 0: LOGOUT, QUIT,
 * CLEAR_DATABASE and UPDATE_PROFILE. It is registered by HubService for as long as the service
 * runs, so the commands work whatever screen is open; the subscription ends with the service
 * (RxBus.unregister in HubService.onDestroy).
 */
public class HubCommandReceiver {

    public static void register(final Service service) {
        RxBus.subscribe(0, service, new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                try {
                    EventData data = (EventData) o;
                    Context context = optimus.getInstance();

                    // Signs the user out: services stopped, sign_out_date set, and the login
                    // screen started in a new task that replaces every open screen.
                    if ("LOGOUT".equals(data.message)) {
                        Common.LogOut(context, true);
                    }

                    // Closes the app without signing out: the services stop and the task is
                    // cleared by BlankActivity, which finishes at once when it gets no "data".
                    // The next start resumes the stored session.
                    if ("QUIT".equals(data.message)) {
                        context.stopService(new Intent(context, HubService.class));
                        context.stopService(new Intent(context, ProximityService.class));
                        context.stopService(new Intent(context, LocationService.class));
                        context.stopService(new Intent(context, SyncService.class));
                        context.stopService(new Intent(context, NotificationService.class));

                        Intent intent = new Intent(context, BlankActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(intent);
                    }

                    // Wipes the device's data the way DBHelper does for an outdated database:
                    // preferences, cache and the database file go, then the user is signed out.
                    if ("CLEAR_DATABASE".equals(data.message)) {
                        context.getSharedPreferences("optimusprefs", Context.MODE_PRIVATE).edit().clear().commit();
                        Common.deleteCache(context);
                        context.deleteDatabase("optimus.db");
                        Common.LogOut(context, true);
                    }

                    // The profile (user and account settings) is read again from the stored
                    // login row, so every setting the app derives from it is applied anew.
                    if ("UPDATE_PROFILE".equals(data.message)) {
                        optimus.setUser(null);
                        optimus.getUser_2();
                    }
                } catch (Exception ex) {
                    optimus.AddError("HubCommandReceiver", ex.getMessage(), ex);
                }
            }
        });
    }
}
