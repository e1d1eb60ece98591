/*
 * The start command's host part (not a stand-in for app code): runs the launcher under Robolectric, with the
 * backend stand-in up on 127.0.0.1, grants what a user grants, logs in with -Dcode / -Dpassword, prints the
 * text the screen then shows and saves a PNG of it (target/start/home.png). Everything after the tap on the
 * login button is the app's own code.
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
        waitFor(() -> true, 0);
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
