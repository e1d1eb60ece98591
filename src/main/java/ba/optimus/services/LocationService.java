/*
 * Runs high-accuracy location updates through the Mapbox location engine and publishes each usable
 * fix as the app-wide current location. onStartCommand registers the nested callback for updates
 * every 10 seconds plus the last known fix, but only if both location permissions are granted;
 * onDestroy unregisters it. The callback sets fixes under 250 m accuracy as current and stores
 * throttled points in the local database. Any other fix clears the current location.
 */
package ba.optimus.services;

import android.Manifest;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import ba.optimus.helpers.optimus;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineProvider;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.android.core.location.LocationEngineResult;

public class LocationService extends Service {

    long DEFAULT_INTERVAL_IN_MILLISECONDS = 1000 * 10;
    /**
     * Updates are requested every 10,000 ms. The max wait of 5 × 10,000 = 50,000 ms lets the
     * engine hold fixes back and deliver them together for up to 50 seconds.
     */
    long DEFAULT_MAX_WAIT_TIME = DEFAULT_INTERVAL_IN_MILLISECONDS * 5;

    /**
     * Obtained when the service object is constructed, before onCreate runs.
     */
    LocationEngine locationEngine = LocationEngineProvider.getBestLocationEngine(optimus.getInstance());
    private LocationListeningCallback callback = new LocationListeningCallback();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        try {

            LocationEngineRequest request = new LocationEngineRequest.Builder(DEFAULT_INTERVAL_IN_MILLISECONDS)
                    .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                    .setMaxWaitTime(DEFAULT_MAX_WAIT_TIME).build();

            // Fine and coarse permission must both be granted; otherwise no updates are requested,
            // and the service sits idle while still being sticky.
            if (ContextCompat.checkSelfPermission(optimus.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(optimus.getInstance(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Callbacks run on the main looper. getLastLocation passes a cached fix through
                // the same callback, so a current location can be set before the first periodic
                // update arrives.
                locationEngine.requestLocationUpdates(request, callback, getMainLooper());
                locationEngine.getLastLocation(callback);
            }

        } catch (Exception ex) {
            optimus.AddError("LocationService onStart", ex.getMessage(), ex);
        }

        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {

            if (locationEngine != null) {
                locationEngine.removeLocationUpdates(callback);
            }

        } catch (Exception ex) {
            optimus.AddError("LocationService onDestroy", ex.getMessage(), ex);
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static class LocationListeningCallback implements LocationEngineCallback<LocationEngineResult> {

        /**
         * Time of the last stored point; starting at 0 means the first qualifying fix is stored.
         * The value lasts only as long as this service instance.
         */
        long last_point_time = 0;

        @Override
        public void onSuccess(LocationEngineResult result) {

            try {

                Location location = result.getLastLocation();

                // A fix without accuracy, or with an accuracy of 250 m or more, clears the current
                // location instead of setting it.
                if (location != null && location.hasAccuracy() && location.getAccuracy() < 250) {
                    optimus.set_current_location(location);
                    store_point(location);
                } else {
                    optimus.set_current_location(null);
                }

            } catch (Exception ignored) {
            }
        }

        /**
         * Keeps one point per LOCATION_SERVICE_INTERVAL in the gps table (coordinates scaled by
         * 1e7 like everywhere else), where SyncService's GPS timer uploads them through
         * DL_GPS.Sync. Points are kept only while the account syncs locations.
         */
        private void store_point(Location location) {
            // The gap is measured with fix timestamps, not wall time; a fix that comes sooner than
            // the interval after the last stored one is skipped.
            if (!optimus.SYNC_LOCATION || optimus.getUser_2() == null || location.getTime() - last_point_time < optimus.LOCATION_SERVICE_INTERVAL)
                return;

            ContentValues values = new ContentValues();
            values.put("account_id", optimus.getUser_2().account_id);
            values.put("user_id", optimus.getUser_2().id);
            values.put("time", location.getTime());
            // Latitude 43.8563 is stored as 438,563,000; the cast truncates toward zero.
            values.put("latitude", (long) (location.getLatitude() * 1e7));
            values.put("longitude", (long) (location.getLongitude() * 1e7));
            values.put("accuracy", location.getAccuracy());
            values.put("sync", 0);

            // insert returns -1 on failure, so last_point_time moves forward only after a row is
            // written; after a failed insert the next fix is tried again.
            if (optimus.dbHelper.getDB().insert("gps", null, values) > 0)
                last_point_time = location.getTime();
        }

        @Override
        public void onFailure(Exception exception) {
            optimus.AddError("LocationService onFailure", exception.getMessage(), exception);
        }
    }
}
