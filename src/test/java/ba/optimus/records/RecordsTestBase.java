package ba.optimus.records;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.List;

import javax.imageio.ImageIO;

import ba.optimus.AppTestBase;
import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.data.DL_Forms;
import ba.optimus.helpers.optimus;
import ba.optimus.interfaces.NavDrawerItem;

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

    /** Signs in; photos the screens take go to the external storage the app's FileProvider shares. */
    protected static HomeActivity signIn() {
        ShadowEnvironment.setExternalStorageDirectory(app().getExternalFilesDir(null).getParentFile().getParentFile().getParentFile().toPath());
        return login();
    }

    /** Taps the drawer entry with that menu id; the screen opens under the id as its tag. */
    protected static <T extends Fragment> T drawer(HomeActivity home, int id) {
        ListView drawer = home.findViewById(R.id.home_drawer_list);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (((NavDrawerItem) drawer.getAdapter().getItem(i)).getId() == id) {
                drawer.performItemClick(null, i, 0);
                idle();
                return shown(home, String.valueOf(id));
            }
        }
        throw new AssertionError("no drawer entry " + id);
    }

    /** Opens the quick-action menu from the home screen's start button and taps the entry with that tag. */
    protected static void quickAction(FragmentActivity home, int tag) {
        home.findViewById(R.id.btn_start).performClick();
        idle();
        Fragment menu = home.getSupportFragmentManager().findFragmentByTag("actionFragment");
        assertNotNull("quick actions shown", menu);
        ViewGroup rows = menu.getView().findViewById(R.id.ll_context);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (Integer.valueOf(tag).equals(row.getTag())) {
                row.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no quick action " + tag);
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T shown(FragmentActivity activity, String tag) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag + " shown" + errors(), f);
        assertNotNull(tag + " has a view", f.getView());
        return (T) f;
    }

    protected static void click(Fragment f, int id) {
        View v = f.getView().findViewById(id);
        assertNotNull("view " + id, v);
        v.performClick();
        idle();
    }

    protected static void type(Fragment f, int id, String text) {
        ((TextView) f.getView().findViewById(id)).setText(text);
    }

    protected static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    /** Selects the spinner entry whose text starts with the given name. */
    protected static void choose(Fragment f, int id, String name) {
        AdapterView<?> spinner = f.getView().findViewById(id);
        for (int i = 0; i < spinner.getCount(); i++) {
            Object item = spinner.getItemAtPosition(i);
            if (item != null && item.toString().startsWith(name)) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + name + " in spinner " + id);
    }

    /** Waits until the list shows at least that many rows and returns the row at that position, laid out. */
    protected static View row(ListView list, int position) {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > position, 10000);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        return list.getChildAt(position);
    }

    /** Taps a button of the dialog the screen shows last (e.g. the camera button of its photo-source dialog). */
    protected static void dialogClick(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("dialog shown", dialog);
        dialog.findViewById(id).performClick();
        idle();
    }

    /** Plays the camera app the screen started: writes a JPEG to the file the app named and returns RESULT_OK. */
    protected static void cameraShot(FragmentActivity activity) throws Exception {
        ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("camera started", shot);
        Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull("camera output file", out);
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        try (OutputStream os = activity.getContentResolver().openOutputStream(out)) {
            ImageIO.write(image, "jpg", os);
        }
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, new Intent());
        idle();
    }

    /** The text of the app's notification (Notifications.showNotification) shown last. */
    protected static String notification() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View message = dialogs.get(i).findViewById(R.id.txt_notification_message);
            if (message != null) return ((TextView) message).getText().toString();
        }
        return null;
    }

    protected static String string(int id) {
        return optimus.getInstance().getString(id);
    }

    /** Runs the forms upload of the sync service and returns the last uploaded form of that option. */
    protected static JsonNode uploadedForm(int option) throws Exception {
        DL_Forms.Sync_Objects();
        DL_Forms.Sync();
        List<JsonNode> posts = server.received("forms/POST_Form");
        for (int i = posts.size() - 1; i >= 0; i--) {
            JsonNode item = JSON.readTree(posts.get(i).path("item").asText());
            if (item.path("option_id").asInt() == option)
                return item;
        }
        throw new AssertionError("no form of option " + option + " uploaded" + errors());
    }

    protected static void assertSynced(JsonNode uploaded) {
        assertTrue("form row synced with a server id" + errors(),
                number("SELECT form_id FROM form WHERE uid = ? AND sync = 1", uploaded.path("uid").asText()) > 0);
    }
}
