/*
 * The start command's host part (not a stand-in for app code): runs the launcher under Robolectric, with the
 * backend stand-in up on 127.0.0.1, grants what a user grants, logs in with -Dcode / -Dpassword, does what the
 * system does for the app (runs the services it started and the synchronization screen its home screen
 * opened, until that finished), then prints the text the home screen shows and saves a PNG of it
 * (target/start/home.png); a login that does not reach the home screen prints what the login screen shows and
 * fails. Everything after the tap on the login button is the app's own code.
 *   mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dcode=demo -Dpassword=demo123
 */
package ba.optimus.host;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import ba.optimus.AppTestBase;
import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.activities.IntroActivity;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {

    @Test
    public void start() throws Exception {
        IntroActivity intro = startLauncher();
        submitLogin(intro, System.getProperty("code", CODE), System.getProperty("password", PASSWORD));
        // the login ends when the app opens the home screen, or gives the form its login button back (refused)
        try {
            waitFor(() -> shadowOf(intro).peekNextStartedActivity() != null
                    || loginForm(intro).findViewById(R.id.btn_login).getVisibility() == View.VISIBLE, 20000);
        } catch (AssertionError timedOut) {
            // told below, with what the login screen shows
        }
        Intent next = shadowOf(intro).getNextStartedActivity();
        if (next == null) {
            StringBuilder shown = new StringBuilder();
            collect(intro.getWindow().getDecorView(), shown);
            for (Dialog dialog : ShadowDialog.getShownDialogs())
                if (dialog.isShowing())
                    collect(dialog.getWindow().getDecorView(), shown);
            System.out.println("=== the login did not reach the home screen; " + intro.getClass().getSimpleName() + " shows:\n" + shown);
            fail("the login did not reach the home screen");
        }
        Activity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        runStarted(home);
        // the home screen refreshes itself when the synchronization completes: a moment for that
        long settled = System.currentTimeMillis() + 3000;
        waitFor(() -> System.currentTimeMillis() > settled, 10000);
        View root = home.getWindow().getDecorView().getRootView();
        StringBuilder shown = new StringBuilder();
        collect(root, shown);
        System.out.println("=== " + home.getClass().getSimpleName() + " shows:\n" + shown);
        File out = new File("target/start/home.png");
        saveScreen(home, out);
        System.out.println("=== screenshot: " + out.getAbsolutePath());
    }

    private static void collect(View view, StringBuilder shown) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            // a password field shows dots
            shown.append(((TextView) view).getTransformationMethod() instanceof PasswordTransformationMethod
                    ? "\u2022".repeat(((TextView) view).getText().length()) : ((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), shown);
    }
}
