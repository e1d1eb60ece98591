/*
 * Runs the launch screen. It shows the login dialog at once, then holds startup behind the runtime
 * permissions and, on Android M and later, the draw-over-other-apps permission. check_permissions
 * requests the five listed permissions with code 1, and onRequestPermissionsResult resumes
 * start_application once four of them are granted; the overlay request resumes through
 * onActivityResult. start_application waits three seconds on a background thread, then either
 * clears the proximity context or restores the locale and drops unstarted work, and on the main
 * thread either shows the login credentials or authenticates. Each step catches its exceptions and
 * reports them through optimus.AddError.
 */
package ba.optimus.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ba.optimus.R;
import ba.optimus.data.DL_Temp;
import ba.optimus.fragments.LoginFragment;
import ba.optimus.helpers.BaseActivity;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Record;
import ba.optimus.models.Temp;
import ba.optimus.models.Visit;
import ba.optimus.services.ProximityService;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class IntroActivity extends BaseActivity {
    /**
     * Request code for the overlay settings screen; onActivityResult matches on it to know the
     * user is returning from that screen.
     */
    static int OVERLAY_PERMISSION_REQ_CODE = 1234;

    /**
     * Requested as one group: check_permissions asks for the whole array as soon as any single
     * entry is missing, and the result handler uses these same names as map keys.
     */
    String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_PHONE_STATE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_intro);

        try {
            // The login dialog is shown before permissions are checked, so it is already on screen
            // while the permission prompts are pending; it keeps a reference back to this
            // activity.
            loginFragment = LoginFragment.newInstance();
            loginFragment.setCancelable(true);
            loginFragment.activity = IntroActivity.this;
            loginFragment.show(getSupportFragmentManager(), "");

            // When a permission is missing, startup is deferred to onRequestPermissionsResult
            // instead of running here.
            if (check_permissions())
                start_application();
        } catch (Exception ex) {
            optimus.AddError("Intro", ex.getMessage(), ex);
        }
    }

    /**
     * Used by the background task's onPostExecute, which calls showCredentials on it when no user
     * is stored.
     */
    LoginFragment loginFragment;

    /**
     * Can be entered from onCreate, after permissions are granted, and after returning from
     * overlay settings; each entry that passes the overlay check starts a new background task.
     */
    private void start_application() {
        try {
            // The app needs to draw over other apps; ask for it first and continue in onActivityResult
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                if (!Settings.canDrawOverlays(this)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
                    // Returning here pauses startup; onActivityResult calls this method again if
                    // the permission was granted.
                    return;
                }

            @SuppressLint("StaticFieldLeak")
            AsyncTask<Void, Void, Void> async = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        // Keep the intro screen visible for a moment
                        Thread.sleep(3000);

                        // With no stored user, the static delivery context on ProximityService is
                        // cleared. Otherwise the stored locale becomes the default Locale and is
                        // applied to the base context's resources before onPostExecute
                        // authenticates.
                        if (optimus.getUser_2() == null) {
                            ProximityService.client = null;
                            ProximityService.deliveryPlace = null;
                            ProximityService.mDeliveryPlace = null;
                        } else {
                            Configuration config = new Configuration();
                            config.locale = optimus.getLocale();

                            Locale.setDefault(optimus.getLocale());

                            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

                            // Drop a visit or record that was never started
                            Temp data = DL_Temp.Get();
                            if (data != null) {
                                // A start value of zero is treated as not started; any nonzero
                                // startDT or startTime keeps the entry.
                                if (data.visit != null && data.visit.startDT == 0)
                                    optimus.setVisit(null);

                                if (data.record != null && data.record.startTime == 0)
                                    optimus.setRecord(null);
                            }
                        }
                    } catch (Exception ex) {
                        optimus.AddError("start_application doInBackground", ex.getMessage(), ex);
                    }
                    return null;
                }

                @Override
                protected void onPreExecute() {
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    try {
                        // Runs on the main thread after the delay, so the UI calls here are
                        // allowed; the user check is made again rather than carried over from
                        // doInBackground.
                        if (optimus.getUser_2() == null) {
                            loginFragment.showCredentials();
                        } else
                            Common.Authenticate(IntroActivity.this);
                    } catch (Exception ex) {
                        optimus.AddError("start_application onPostExecute", ex.getMessage(), ex);
                    }
                }
            };

            // The thread pool executor lets this task run beside other AsyncTasks instead of
            // queuing behind them on the default serial executor.
            async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch (Exception ex) {
            optimus.AddError("start_application", ex.getMessage(), ex);
        }
    }

    /**
     * Returns true when nothing needs asking, including below Android M and when an exception is
     * caught. Returns false after launching the request dialog, whose answer arrives in
     * onRequestPermissionsResult with code 1.
     */
    private boolean check_permissions() {
        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Stops at the first permission that is not granted but requests the entire array.
                for (String permission : PERMISSIONS)
                    if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
                        return false;
                    }
            }
        } catch (Exception ex) {
            optimus.AddError("Intro check_permissions", ex.getMessage(), ex);
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1) {
            try {
                // Each expected permission starts at 0, the value of PERMISSION_GRANTED, and is
                // then overwritten by the reported results, so a name absent from the results
                // counts as granted.
                Map<String, Integer> perms = new HashMap<>();
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, 0);
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, 0);
                perms.put(Manifest.permission.ACCESS_COARSE_LOCATION, 0);
                perms.put(Manifest.permission.CAMERA, 0);
                perms.put(Manifest.permission.READ_PHONE_STATE, 0);

                // An empty result array, which the system gives when the request is interrupted,
                // leaves startup waiting with no dialog or toast.
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);

                    // Only storage, fine location, camera and phone state decide success; the
                    // coarse location result is stored in the map but not tested.
                    if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                            perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                            perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                            perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                    ) {
                        start_application();
                    } else {
                        // If the system would still show a rationale for any of the five, a dialog
                        // offers to ask again, and its OK button calls check_permissions.
                        // Otherwise only a toast is shown and startup does not continue.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION) ||
                                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) ||
                                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE))
                            show_dialog(getString(R.string.alert_permissions_needed_detail), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE)
                                        check_permissions();
                                }
                            });
                        else
                            Toast.makeText(this, getString(R.string.alert_permissions_needed), Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception ex) {
                optimus.AddError("Intro onRequestPermissionsResult", ex.getMessage(), ex);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // Reacts only to the overlay request. On M and later a refusal finishes the activity,
            // while a grant reruns start_application, which now passes the overlay check.
            if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(this)) {
                        Toast.makeText(this, getString(R.string.alert_permissions_needed), Toast.LENGTH_LONG).show();
                        this.finish();
                    } else {
                        start_application();
                    }
                }
            }
        } catch (Exception ex) {
            optimus.AddError("Intro onActivityResult", ex.getMessage(), ex);
        }
    }

    /**
     * Both buttons share one listener, so the listener must tell them apart by its which argument.
     */
    private void show_dialog(String msg, DialogInterface.OnClickListener listener) {
        try {
            new AlertDialog.Builder(IntroActivity.this)
                    .setMessage(msg)
                    .setPositiveButton("OK", listener)
                    .setNegativeButton("Cancel", listener)
                    .create()
                    .show();
        } catch (Exception ex) {
            optimus.AddError("Intro show_dialog", ex.getMessage(), ex);
        }
    }
}
