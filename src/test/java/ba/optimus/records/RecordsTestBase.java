package ba.optimus.records;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.BeforeClass;

import ba.optimus.AppTestBase;
import ba.optimus.R;

/**
 * The records and back-office screens: the stand-in serves src/test/resources/data/records.json (a user
 * with the records, expenses, locations, distributors and announcement modules and their permissions,
 * clients, products, record types and causes, expense types, distributors, locations, announcements and
 * messages). A test signs in, loads what the sync service would, opens its screen from the drawer or
 * the quick actions and checks what is saved and uploaded.
 */
public abstract class RecordsTestBase extends AppTestBase {
    protected static final ObjectMapper JSON = new ObjectMapper();

    @BeforeClass
    public static void recordsData() throws Exception {
        useData("src/test/resources/data/records.json");
    }

    protected static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    /** Waits until the list shows at least that many rows and returns the row at that position, laid out. */
    protected static View row(ListView list, int position) {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > position, 10000);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        return list.getChildAt(position);
    }

    /**
     * Asserts that a type picker's close sign reads as one (a "+" the picker turns 45 degrees into an "x"), shows
     * whole in the window once drawn turned, and closes the picker when tapped.
     */
    protected static void assertCloses(DialogFragment picker, int closeId) {
        TextView close = picker.getView().findViewById(closeId);
        drawFrames(close);
        Transformation turned = new Transformation();
        close.getAnimation().getTransformation(AnimationUtils.currentAnimationTimeMillis(), turned);
        float[] m = new float[9];
        turned.getMatrix().getValues(m);
        assertEquals("+", close.getText().toString());
        assertEquals(string(R.string.order_leave_close), close.getContentDescription().toString());
        assertEquals("the + turned into an x", 45, Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X])), 0.5);
        RectF drawn = new RectF(0, 0, close.getWidth(), close.getHeight());
        turned.getMatrix().mapRect(drawn);
        int[] at = new int[2];
        close.getLocationInWindow(at);
        drawn.offset(at[0], at[1]);
        View window = close.getRootView();
        assertTrue("close sign " + drawn + " whole in the window", new RectF(0, 0, window.getWidth(), window.getHeight()).contains(drawn));
        tap(close);
        assertNull("picker closed", picker.getDialog());
    }
}
