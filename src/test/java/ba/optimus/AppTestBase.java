package ba.optimus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TestWatcher;
import org.junit.runner.Description;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import ba.optimus.activities.HomeActivity;
import ba.optimus.activities.IntroActivity;
import ba.optimus.activities.SynchronizationActivity;
import ba.optimus.data.DL_Forms;
import ba.optimus.fragments.LoginFragment;
import ba.optimus.helpers.NavMenuItem;
import ba.optimus.helpers.optimus;
import ba.optimus.interfaces.NavDrawerItem;
import ba.optimus.models.Sync;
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

    /** On a failure, prints the errors the app reported to the stand-in (optimus.AddError). */
    @Rule
    public TestWatcher errors = new TestWatcher() {
        @Override
        protected void failed(Throwable e, Description description) {
            for (JsonNode error : server.received("system/SendError"))
                System.out.println("app error: " + error.path("Message").asText());
        }
    };

    @BeforeClass
    public static void startServer() throws Exception {
        // the test data's "today" is the day the class starts on: a class that would run across midnight starts after it
        LocalDateTime now = LocalDateTime.now();
        long toMidnight = Duration.between(now, now.toLocalDate().plusDays(1).atStartOfDay()).toMillis();
        if (toMidnight < 180000)
            Thread.sleep(toMidnight + 1000);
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

    /**
     * Pauses as a person does after typing: the app's typing timers (a java.util.Timer 1500 ms of wall-clock time
     * after the last change of a watched field) fire and what they post to the main looper runs. Call it before
     * leaving a screen whose watched fields were typed into or set by the app.
     */
    protected static void pauseAfterTyping() {
        long end = System.currentTimeMillis() + 2500;
        waitFor(() -> System.currentTimeMillis() >= end, 5000);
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

    /** Signs in (or resumes the stored session) and lets the home screen's first synchronization finish. */
    protected static HomeActivity signIn(String code) {
        HomeActivity home = launch(code);
        runSynchronization(home);
        return home;
    }

    /** Logs in through the launcher, or lets it resume the stored session, and shows the home screen it opens. */
    protected static HomeActivity launch(String code) {
        if (optimus.getUser_2() == null)
            return login(code, PASSWORD);
        Intent[] started = new Intent[1];
        IntroActivity intro = startLauncher();
        waitFor(() -> (started[0] = shadowOf(intro).getNextStartedActivity()) != null, 20000);
        return Robolectric.buildActivity(HomeActivity.class, started[0]).setup().get();
    }

    /** Runs the synchronization screen the home screen opened, if it opened one, until it finishes. */
    protected static void runSynchronization(Activity home) {
        Intent sync = shadowOf(home).getNextStartedActivity();
        if (sync != null && sync.getComponent().getClassName().equals(SynchronizationActivity.class.getName())) {
            SynchronizationActivity s = Robolectric.buildActivity(SynchronizationActivity.class, sync).setup().get();
            waitFor(s::isFinishing, 60000);
        }
    }

    /** The services runStarted started; each test stops them at its end. */
    private static final List<ServiceController<?>> services = new ArrayList<>();

    /**
     * Does the system's part after the launcher opened the home screen, as a device does: starts the
     * services the app asked for (Common.start_services) and runs the synchronization screen the home
     * screen opened until it finishes.
     */
    protected static void runStarted(Activity home) throws ClassNotFoundException {
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; )
            services.add(Robolectric.buildService(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i).create().startCommand(0, 1));
        runSynchronization(home);
    }

    @After
    public void stopServices() {
        for (ServiceController<?> s : services)
            s.destroy();
        services.clear();
    }

    /** Logs in and runs the full synchronization the app runs from its synchronization screen. */
    protected static HomeActivity loginAndSync() {
        return loginAndSync(CODE);
    }

    protected static HomeActivity loginAndSync(String code) {
        HomeActivity home = login(code, PASSWORD);
        Sync.sync(0, true);
        idle();
        return home;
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

    /** Taps the drawer entry with that menu id. */
    protected static void openDrawerItem(HomeActivity home, int menuId) {
        ListView drawer = home.findViewById(R.id.home_drawer_list);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            NavDrawerItem item = (NavDrawerItem) drawer.getAdapter().getItem(i);
            if (item.getType() == NavMenuItem.ITEM_TYPE && item.getId() == menuId) {
                drawer.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no drawer entry " + menuId);
    }

    /** Opens the drawer screen with that menu id (HomeActivity.open_screen tags it with the id). */
    protected static <T extends Fragment> T openScreen(HomeActivity home, int id) {
        openDrawerItem(home, id);
        return shown(home, String.valueOf(id));
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T shown(FragmentActivity activity, String tag) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag + " shown" + errors(), f);
        assertNotNull(tag + " has a view", f.getView());
        return (T) f;
    }

    /** Taps the workspace tab with that label and shows its page. */
    protected static Fragment selectTab(AppCompatActivity workspace, String label) {
        ActionBar bar = workspace.getSupportActionBar();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < bar.getTabCount(); i++) {
            labels.add(bar.getTabAt(i).getText().toString());
            if (label.equals(bar.getTabAt(i).getText().toString())) {
                bar.getTabAt(i).select();
                idle();
                ViewPager pager = workspace.findViewById(R.id.pager);
                assertEquals(i, pager.getCurrentItem());
                Fragment page = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(i);
                waitFor(() -> page.getView() != null, 5000);
                return page;
            }
        }
        throw new AssertionError("no tab " + label + " in " + labels);
    }

    protected static void click(View v) {
        assertNotNull("view to tap", v);
        v.performClick();
        idle();
    }

    /** Taps the view as a person does: a down and an up touch at its centre, sent through its window. */
    protected static void tap(View v) {
        assertNotNull("view to tap", v);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
            v.getRootView().dispatchTouchEvent(e);
            e.recycle();
        }
        idle();
    }

    /** Scrolls the screen as a user does until it shows the view: the ScrollView around it, if any, scrolls it to the top. */
    protected static void scrollTo(View v) {
        for (View child = v; child.getParent() instanceof View; child = (View) child.getParent())
            if (child.getParent() instanceof ScrollView) {
                ScrollView scroll = (ScrollView) child.getParent();
                Rect at = new Rect();
                v.getDrawingRect(at);
                scroll.offsetDescendantRectToMyCoords(v, at);
                scroll.scrollTo(0, at.top);
            }
        idle();
    }

    /**
     * Pulls the view down as a person does to refresh a list: a touch near its top dragged 250 px down, through its
     * window; then the window draws its frames for a while. A refresh layout calls its listener when its spinner's
     * view animation ends (View.onAnimationEnd), which only real view animations drawn in frames reach.
     */
    protected static void pull(View v) {
        assertNotNull("view to pull", v);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View root = v.getRootView();
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + 10;
        long down = android.os.SystemClock.uptimeMillis();
        ShadowView.setUseRealViewAnimations(true);
        try {
            for (int i = 0; i <= 11; i++) {
                int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                MotionEvent e = MotionEvent.obtain(down, down + i * 16, action, x, y + Math.min(i, 10) * 25, 0);
                root.dispatchTouchEvent(e);
                e.recycle();
            }
            drawFrames(root);
        } finally {
            ShadowView.setUseRealViewAnimations(false);
        }
    }

    /**
     * Pulls the list down (pull) and waits until its screen has loaded it again: the list's adapter holds a new cursor,
     * and no spinner stays over it.
     */
    protected static void assertPullReloads(AdapterView<?> list) {
        long settled = System.currentTimeMillis() + 500;
        // a list with header rows wraps its screen's adapter
        CursorAdapter adapter = (CursorAdapter) (list.getAdapter() instanceof WrapperListAdapter
                ? ((WrapperListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter());
        waitFor(() -> adapter.getCursor() != null && System.currentTimeMillis() > settled, 5000);
        android.database.Cursor shown = adapter.getCursor();
        pull(list);
        try {
            waitFor(() -> adapter.getCursor() != shown, 5000);
        } catch (AssertionError e) {
            throw new AssertionError("a pull on list " + list.getId() + " did not reload it");
        }
        assertNoSpinner(list);
    }

    /**
     * Pulls a list whose screen builds its rows itself (no cursor) and asserts that its refresh ran: the list got a
     * new adapter, or its adapter told of a change; and that no spinner stays over it.
     */
    protected static void assertPullRedraws(ListView list) {
        ListAdapter shown = list.getAdapter();
        boolean[] changed = new boolean[1];
        shown.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changed[0] = true;
            }
        });
        pull(list);
        assertTrue("a pull on list " + list.getId() + " reloads it", changed[0] || list.getAdapter() != shown);
        assertNoSpinner(list);
    }

    /** Asserts that no refresh layout around the list shows its spinner: its refresh has ended, or its screen has none. */
    protected static void assertNoSpinner(View list) {
        for (View v = list; v.getParent() instanceof View; v = (View) v.getParent())
            if (v.getParent() instanceof SwipeRefreshLayout)
                assertFalse("spinner of " + v.getParent() + " over list " + list.getId(), ((SwipeRefreshLayout) v.getParent()).isRefreshing());
    }

    protected static void click(Fragment f, int id) {
        click(f.getView().findViewById(id));
    }

    protected static void type(Fragment f, int id, String text) {
        ((TextView) f.getView().findViewById(id)).setText(text);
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

    protected static boolean hasText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    protected static String text(View root, int id) {
        View v = root.findViewById(id);
        assertNotNull("view " + id, v);
        return ((TextView) v).getText().toString();
    }

    /** The first column of the first row of a query on the app's database, as text. */
    protected static String text(String sql, String... args) {
        try (android.database.Cursor c = optimus.dbHelper.get_db_readonly().rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Asserts that a view a person taps or reads is shown: visible, with a size, and inside the opened screen. */
    protected static void assertShown(View screen, View v) {
        assertNotNull("view to show", v);
        String name = v.getId() == View.NO_ID ? v.toString() : v.getResources().getResourceEntryName(v.getId());
        assertTrue(name + " visible", v.isShown());
        assertTrue(name + " has a size", v.getWidth() > 0 && v.getHeight() > 0);
        Rect seen = new Rect(), area = new Rect();
        assertTrue(name + " not clipped away", v.getGlobalVisibleRect(seen) && !seen.isEmpty());
        assertTrue("screen shown", screen.getGlobalVisibleRect(area));
        assertTrue(name + " " + seen + " inside the screen " + area, area.contains(seen.centerX(), seen.centerY()));
    }

    /** A row with comments reads "Comments" and their count (both shown on the screen); a row without shows no caption. */
    protected static void assertCommentsCounted(View screen, View commented, int countId, String count, View uncommented) {
        TextView caption = commented.findViewById(R.id.lit_comments_label);
        assertShown(screen, caption);
        assertShown(screen, commented.findViewById(countId));
        assertEquals(string(R.string.Comments) + " " + count, caption.getText() + " " + text(commented, countId));
        assertFalse("no caption without comments", uncommented.findViewById(R.id.lit_comments_label).isShown());
    }

    /** The contrast ratio (WCAG) of a text to the colour of the nearest background around it (a view's own colour). */
    protected static double contrastOnBackground(TextView text) {
        View behind = text;
        while (!(behind.getBackground() instanceof ColorDrawable)) behind = (View) behind.getParent();
        return ColorUtils.calculateContrast(text.getCurrentTextColor(), ((ColorDrawable) behind.getBackground()).getColor());
    }

    /** The contrast ratio (WCAG) of a button's text to the colour its background is drawn in (its tint, where it has one). */
    protected static double contrast(TextView button) {
        ColorStateList tint = button.getBackgroundTintList();
        int background = tint != null ? tint.getColorForState(button.getDrawableState(), tint.getDefaultColor())
                : ((ColorDrawable) button.getBackground()).getColor();
        return ColorUtils.calculateContrast(button.getCurrentTextColor(), background);
    }

    /**
     * Asserts, as the window draws them, that a tapped tab stands apart from another tab by its lower edge (3:1)
     * and that its title reads over it (4.5:1).
     */
    protected static void assertSelectedTab(View selected, TextView title, View other) {
        assertTrue("title over the selected tab", ColorUtils.calculateContrast(title.getCurrentTextColor(), drawnAt(selected, 1, selected.getHeight() / 2)) >= 4.5);
        assertTrue("selected tab apart", ColorUtils.calculateContrast(drawnAt(selected, 1, selected.getHeight() - 1), drawnAt(other, 1, other.getHeight() - 1)) >= 3);
    }

    /** The colour the window draws at (x, y) of the view (the test class needs GraphicsMode NATIVE). */
    protected static int drawnAt(View v, int x, int y) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return drawnWindow(v).getPixel(at[0] + x, at[1] + y);
    }

    /** The view's window as it draws now. */
    private static Bitmap drawnWindow(View v) {
        View root = v.getRootView();
        Bitmap window = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(window));
        return window;
    }

    /** The contrast ratio (WCAG) of a text to the colour the window draws at (x, y) of it. */
    protected static double drawnContrast(TextView text, int x, int y) {
        return ColorUtils.calculateContrast(text.getCurrentTextColor(), drawnAt(text, x, y));
    }

    /**
     * The contrast ratio (WCAG) of a text's letters, as the window draws their pixels (the one that stands farthest
     * from the background), to the colour the window draws at (x, y) of it.
     */
    protected static double drawnLetterContrast(TextView text, int x, int y) {
        Bitmap window = drawnWindow(text);
        int[] at = new int[2];
        text.getLocationInWindow(at);
        int background = window.getPixel(at[0] + x, at[1] + y);
        double farthest = 1;
        for (int i = 0; i < text.getWidth(); i++)
            for (int j = 0; j < text.getHeight(); j++)
                farthest = Math.max(farthest, ColorUtils.calculateContrast(window.getPixel(at[0] + i, at[1] + j), background));
        return farthest;
    }

    /** The list's row, as the window lays it out (at least two rows), that shows that text. */
    protected static View shownRow(ListView list, String text) {
        waitFor(() -> list.getChildCount() >= 2, 10000);
        drawFrames(list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (hasText(list.getChildAt(i), text)) return list.getChildAt(i);
        throw new AssertionError("no row " + text);
    }

    /**
     * Draws the view's window frame by frame for a second, as the display does, each frame at the clock's time (as
     * Robolectric's own screenshots do), so a page sliding in (ViewPager) settles and real view animations run.
     */
    protected static void drawFrames(View v) {
        View root = v.getRootView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            ReflectionHelpers.callInstanceMethod(Shadow.extract(root), "setDrawingTime",
                    ReflectionHelpers.ClassParameter.from(long.class, android.os.SystemClock.uptimeMillis()));
            root.draw(canvas);
        }
    }

    /** Draws the activity's window into a PNG file (the test class needs GraphicsMode NATIVE). */
    public static void saveScreen(Activity activity, File out) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }

    /** The dialog shown last, if it is still showing. */
    protected static Dialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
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

    /**
     * Asserts that a value is shown with its caption (a text of the value's row or column), once both are scrolled
     * into the window as a person would.
     */
    protected static void assertCaptioned(View screen, View value, int caption) {
        ViewGroup row = (ViewGroup) value.getParent();
        View label = null;
        for (int i = 0; i < row.getChildCount(); i++)
            if (row.getChildAt(i) != value && hasText(row.getChildAt(i), string(caption))) label = row.getChildAt(i);
        String name = value.getResources().getResourceEntryName(value.getId());
        assertNotNull("\"" + string(caption) + "\" beside " + name, label);
        value.requestRectangleOnScreen(new Rect(0, Math.min(0, label.getTop() - value.getTop()), value.getWidth(), value.getHeight()), true);
        idle();
        assertShown(screen, value);
        assertShown(screen, label);
    }

    /** The same for pairs of (caption string, value view id) of one screen, once its page has settled (drawFrames). */
    protected static void assertCaptioned(View screen, int... captionAndValue) {
        drawFrames(screen);
        for (int i = 0; i < captionAndValue.length; i += 2)
            assertCaptioned(screen, screen.findViewById(captionAndValue[i + 1]), captionAndValue[i]);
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
        throw new AssertionError("no form of option " + option + " uploaded" + errors());
    }

    protected static void assertSynced(JsonNode uploaded) {
        assertTrue("form row synced with a server id" + errors(),
                number("SELECT form_id FROM form WHERE uid = ? AND sync = 1", uploaded.path("uid").asText()) > 0);
    }

    /** A switched-on Bluetooth adapter paired with one printer. */
    protected static void pairPrinter() {
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(printer).setName("Printer 1");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
    }
}
