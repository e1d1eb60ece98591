package ba.optimus.sync;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ba.optimus.AppTestBase;
import ba.optimus.activities.HomeActivity;
import ba.optimus.activities.IntroActivity;
import ba.optimus.helpers.optimus;

/**
 * The sync area's tests: the stand-in serves src/test/resources/data/sync.json (short sync
 * intervals, location sync on, the shell's own sync on start).
 */
public abstract class SyncTestBase extends AppTestBase {

    @BeforeClass
    public static void syncData() throws Exception {
        useData("src/test/resources/data/sync.json");
    }

    /**
     * Signs in through the launcher (code and password) and shows the home screen the app opens;
     * when an earlier test of the class already signed in, the launcher resumes the stored session,
     * as it does for a user.
     */
    protected static ActivityController<HomeActivity> signIn() {
        IntroActivity intro = startLauncher();
        if (optimus.getUser_2() == null)
            submitLogin(intro, CODE, PASSWORD);
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(intro).getNextStartedActivity()) != null, 20000);
        return Robolectric.buildActivity(HomeActivity.class, started[0]).setup();
    }

    /** The newest activity intent of that class the app asked to start (earlier ones are dropped). */
    protected static Intent started(Class<?> type) {
        Intent found = null;
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()))
                found = i;
        return found;
    }

    /** A service the app started, run as the system runs it. */
    protected static <T extends Service> T runService(Class<T> type) {
        return Robolectric.buildService(type).create().startCommand(0, 1).get();
    }
}
