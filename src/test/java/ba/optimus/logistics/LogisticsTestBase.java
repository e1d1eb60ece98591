package ba.optimus.logistics;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import ba.optimus.AppTestBase;
import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.fragments.ActionFragment;
import ba.optimus.data.DL_Forms;
import ba.optimus.helpers.optimus;
import ba.optimus.interfaces.NavDrawerItem;
import ba.optimus.models.Sync;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * What the logistics tests share: data/logistics.json (the demo user as stockman, access level 12, and a
 * "pickup" user, level 13; a locked dispatch route for today), logging in with a full synchronization,
 * and opening a quick action of the start button.
 */
public abstract class LogisticsTestBase extends AppTestBase {

    @BeforeClass
    public static void useLogisticsData() throws Exception {
        String text = new String(Files.readAllBytes(Paths.get("src/test/resources/data/logistics.json")), StandardCharsets.UTF_8);
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        text = text.replace("\"{TODAY}\"", Long.toString(midnight.getTimeInMillis()));
        File data = File.createTempFile("logistics", ".json");
        data.deleteOnExit();
        Files.write(data.toPath(), text.getBytes(StandardCharsets.UTF_8));
        useData(data.getPath());
    }

    /** Logs in and runs the full synchronization the app runs from its synchronization screen. */
    protected static HomeActivity loginAndSync(String code) {
        HomeActivity home = login(code, PASSWORD);
        Sync.sync(0, true);
        waitFor(() -> true, 0);
        return home;
    }

    /** Taps the start button and the quick action with the given tag. */
    protected static void quickAction(HomeActivity home, int tag) {
        home.findViewById(R.id.btn_start).performClick();
        waitFor(() -> fragment(home, "actionFragment") != null, 5000);
        ViewGroup rows = fragment(home, "actionFragment").getView().findViewById(R.id.ll_context);
        View row = null;
        for (int i = 0; i < rows.getChildCount(); i++)
            if (Integer.valueOf(tag).equals(rows.getChildAt(i).getTag())) row = rows.getChildAt(i);
        assertNotNull("no quick action " + tag, row);
        row.performClick();
    }

    /** Opens the drawer entry with the given id and waits for its screen (tagged with the id). */
    protected static Fragment drawer(HomeActivity home, int id) {
        ListView drawer = home.findViewById(R.id.home_drawer_list);
        int position = -1;
        for (int i = 0; i < drawer.getAdapter().getCount(); i++)
            if (((NavDrawerItem) drawer.getAdapter().getItem(i)).getId() == id) position = i;
        assertTrue("no drawer entry " + id, position >= 0);
        drawer.performItemClick(null, position, 0);
        waitFor(() -> fragment(home, String.valueOf(id)) != null && fragment(home, String.valueOf(id)).getView() != null, 5000);
        return fragment(home, String.valueOf(id));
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

    /** Types into an autocomplete field and picks its first suggestion, as a user taps it. */
    protected static void pick(AutoCompleteTextView field, String text) {
        field.setText(text);
        waitFor(() -> field.getAdapter() != null && field.getAdapter().getCount() > 0, 5000);
        Cursor c = (Cursor) field.getAdapter().getItem(0);
        c.moveToPosition(0);
        int id = c.getColumnIndex("_id");
        field.getOnItemClickListener().onItemClick(null, null, 0, id < 0 ? 0 : c.getLong(id));
    }

    /** Runs the forms upload of the sync service and returns the last uploaded form of that option. */
    protected static JsonNode uploadedForm(int option) throws Exception {
        DL_Forms.Sync_Objects();
        DL_Forms.Sync();
        List<JsonNode> posts = server.received("forms/POST_Form");
        for (int i = posts.size() - 1; i >= 0; i--) {
            JsonNode item = new ObjectMapper().readTree(posts.get(i).path("item").asText());
            if (item.path("option_id").asInt() == option)
                return item;
        }
        throw new AssertionError("no form of option " + option + " uploaded");
    }

    /** A switched-on Bluetooth adapter paired with one printer. */
    protected static void pairPrinter() {
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(printer).setName("Printer 1");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
    }

    static Fragment fragment(HomeActivity home, String tag) {
        return home.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
