/*
 * The start command's host part (not a stand-in for app code): runs the launcher under Robolectric, with the
 * backend stand-in up on 127.0.0.1, grants what a user grants, logs in with -Dcode / -Dpassword, does what the
 * system does for the app (runs the services it started and the synchronization screen its home screen
 * opened, until that finished), then prints the text the home screen shows and saves a PNG of it
 * (target/start/home.png). Everything after the tap on the login button is the app's own code.
 *   mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dcode=demo -Dpassword=demo123
 */
package ba.optimus.host;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import ba.optimus.AppTestBase;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {

    @Test
    public void start() throws Exception {
        Activity home = login(System.getProperty("code", CODE), System.getProperty("password", PASSWORD));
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
            shown.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), shown);
    }
}
