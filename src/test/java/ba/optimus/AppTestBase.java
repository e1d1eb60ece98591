package ba.optimus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.util.function.BooleanSupplier;

import ba.optimus.activities.HomeActivity;
import ba.optimus.activities.IntroActivity;
import ba.optimus.fragments.LoginFragment;
import ba.optimus.helpers.optimus;
import ba.optimus.stubs.server.Backend;

/**
 * What the job tests share: the backend stand-in with a data file, the app pointed at it through the
 * SERVER_URL setting, and a user signed in through the launcher as a person does it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    public static final String CODE = "demo";
    public static final String PASSWORD = "demo123";

    protected static Backend server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new Backend(0).start(new File(System.getProperty("data", "stubs/server/sample-data.json")));
    }

    /** Serves another data file from now on (call it from the test class' own @BeforeClass). */
    protected static void useData(String path) throws Exception {
        server.shutdown();
        server = new Backend(0).start(new File(path));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (server != null)
            server.shutdown();
    }

    @Before
    public void pointAppAtServer() {
        Application app = app();
        app.getSharedPreferences("optimusprefs", 0).edit().putString("SERVER_URL", server.url()).commit();
        optimus.applyServerSetting(app);
    }

    protected static Application app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    /** Lets the main looper and background work run for a moment. */
    protected static void idle() {
        waitFor(() -> true, 1000);
    }

    /** The first column of the first row of a query on the app's database. */
    protected static long number(String sql, String... args) {
        try (android.database.Cursor c = optimus.dbHelper.get_db_readonly().rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    /** The error reports the app sent (what it logged through optimus.AddError), for failure messages. */
    protected static String errors() {
        StringBuilder b = new StringBuilder();
        for (com.fasterxml.jackson.databind.JsonNode e : server.received("system/SendError"))
            b.append("\n  ").append(e.path("Message").asText().replaceAll(" <br /><br /> \\[L.*$", ""));
        return b.toString();
    }

    /** Grants what a user grants at the launcher: the runtime permissions and drawing over other apps. */
    public static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Runs the main looper until the condition holds, letting background threads work meanwhile. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the launcher and waits until it shows the login form, or opens the next screen. */
    protected static IntroActivity startLauncher() {
        grantPermissions();
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        waitFor(() -> {
            View form = loginForm(activity);
            return (form != null && form.findViewById(R.id.ll_credentials).getVisibility() == View.VISIBLE)
                    || shadowOf(activity).peekNextStartedActivity() != null;
        }, 15000);
        return activity;
    }

    /** The login dialog's view, or null while it is not there. */
    protected static View loginForm(FragmentActivity activity) {
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof LoginFragment && f.getView() != null)
                return f.getView();
        return null;
    }

    /** Types the code and password into the login form and taps the login button. */
    protected static void submitLogin(FragmentActivity activity, String code, String password) {
        View form = loginForm(activity);
        ((EditText) form.findViewById(R.id.et_code)).setText(code);
        ((EditText) form.findViewById(R.id.et_password)).setText(password);
        // a person taps some seconds after the device started (the form ignores taps within 2 s of the last)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        form.findViewById(R.id.btn_login).performClick();
    }

    /** Logs in through the launcher and returns the home screen the app opened. */
    protected static HomeActivity login() {
        return login(CODE, PASSWORD);
    }

    protected static HomeActivity login(String code, String password) {
        IntroActivity intro = startLauncher();
        submitLogin(intro, code, password);
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(intro).getNextStartedActivity()) != null, 20000);
        return Robolectric.buildActivity(HomeActivity.class, started[0]).setup().get();
    }

    /** The activity an action started, built and shown. */
    protected static <T extends Activity> T startedActivity(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
