package ba.optimus.visits;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import ba.optimus.AppTestBase;
import ba.optimus.R;
import ba.optimus.services.SyncService;

import java.util.function.BooleanSupplier;

/**
 * What the visit, activity, process, task and route tests share: their data file, and the two ways a
 * user reaches these screens from the home screen (a quick action of the start button, a drawer entry).
 */
public abstract class VisitsTestBase extends AppTestBase {

    /** Serves data/visits.json (the stand-in makes its "{TODAY}" values today's midnight). */
    @BeforeClass
    public static void useVisitsData() throws Exception {
        useData("src/test/resources/data/visits.json");
    }

    /** Lets the upload service run until the condition holds (its first pass starts at once). */
    protected static void upload(BooleanSupplier done) {
        ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        try {
            waitFor(done, 20000);
        } finally {
            service.destroy();
        }
    }

    /** The message of the last notification dialog the app showed. */
    protected static String lastNotice() {
        waitFor(() -> true, 0);
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no notification shown", d);
        TextView t = d.findViewById(R.id.txt_notification_message);
        assertNotNull("last dialog is no notification", t);
        return t.getText().toString();
    }

    /** Text of every visible TextView under the view, one per line. */
    protected static String texts(View v) {
        StringBuilder b = new StringBuilder();
        collect(v, b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), b);
    }

    /** Asserts that no text under root that reads that text is seen (shown with a size). */
    protected static void assertTextNotShown(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
            assertFalse(text + " shown", root.isShown() && root.getWidth() > 0 && root.getHeight() > 0);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) assertTextNotShown(((ViewGroup) root).getChildAt(i), text);
    }

    protected static FragmentActivity idle(FragmentActivity a) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return a;
    }
}
