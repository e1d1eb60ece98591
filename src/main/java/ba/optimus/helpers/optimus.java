/*
 * Holds the process-wide state of the Android app: database helper, backend URLs, device
 * identifier, app version, sync and proximity intervals, the signed-in user and the work in
 * progress (order, form, visit, process, record). onCreate opens the database helper, picks
 * backend URLs from preferences, reads a device identifier when permitted and builds the ObjectBox
 * store. getUser_2 loads the signed-in user from the login table once, caches it, parses its JSON
 * settings into User fields and, as a side effect, overwrites the static sync settings. Each
 * get/set pair for the work-in-progress objects keeps a static copy and mirrors it into one Temp
 * record through DL_Temp. AddError posts exception reports to the backend on an RxJava io thread
 * and swallows every failure.
 */
package ba.optimus.helpers;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import ba.optimus.BuildConfig;
import ba.optimus.data.DBHelper;
import ba.optimus.data.DL_Temp;
import ba.optimus.models.Client;
import ba.optimus.models.Form;
import ba.optimus.models.Order;
import ba.optimus.models.Process;
import ba.optimus.models.Record;
import ba.optimus.models.Temp;
import ba.optimus.models.User;
import ba.optimus.models.Visit;
import ba.optimus.models.objectbox.MyObjectBox;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.zeugmasolutions.localehelper.LocaleAwareApplication;

import io.objectbox.BoxStore;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.internal.Util;

import org.acra.ACRA;
import org.acra.annotation.AcraCore;
import org.json.JSONObject;

/**
 * ACRA reads the build settings from BuildConfig. Almost every member is static, so the whole
 * process sees one shared copy of this state. Static fields are reset only when the process
 * restarts.
 */
@AcraCore(buildConfigClass = BuildConfig.class)
public class optimus extends LocaleAwareApplication {

    public static boolean EXP = true;

    /**
     * Built in onCreate, but it stays null when ObjectBox cannot load its native library there.
     * getBoxStore then tries again on demand, and deleteBoxStore swaps it for a fresh store.
     */
    private BoxStore boxStore;

    /**
     * Written by both user loaders from the login row's language column, falling back to "bs" when
     * that column is empty. getLocale fills it lazily if no loader has run yet.
     */
    public static Locale currentLocale;

    /**
     * Shared OkHttpClient that defaultClient creates on its first call and returns on every later
     * call.
     */
    private static OkHttpClient client;

    /**
     * Assigned first in the constructor, so getInstance already works when the platform calls
     * attachBaseContext and onCreate.
     */
    private static optimus instance;

    /**
     * Assigned in onCreate. Both user loaders query through it, so they throw (and log) if they
     * are called before onCreate has run.
     */
    public static DBHelper dbHelper;

    /**
     * Stays "0" until onCreate reads the package versionName. It is sent with every error report.
     */
    public static String App_Version = "0";
    /**
     * Stays "0" unless READ_PHONE_STATE is granted at startup. It is sent with every error report.
     */
    public static String IMEI = "0";

    /**
     * A user kept apart from currentUser, set only through setTempUser and never written to
     * DL_Temp.
     */
    public static User tempUser;
    public static BluetoothDevice device;
    /**
     * Cached copy of the order in progress. getOrder restores it from DL_Temp when null, and
     * setOrder writes it back.
     */
    private static Order currentOrder;
    private static Form currentForm;
    private static Visit currentVisit;
    private static Client currentClient;
    private static Process currentProcess;
    /**
     * Set only through set_current_location. While it is null, get_current_location returns a new
     * placeholder at 0,0 instead.
     */
    private static Location currentBestLocation;
    private static Record currentRecord;

    /**
     * Cache for getUser_2. A null value or an id of 0 makes the next getUser_2 call reload the
     * user from the login table.
     */
    public static User currentUser;

    /**
     * Shared Jackson mapper set up in the constructor. It backs readerTemp and writterTemp and
     * parses the shared id lists in the user loaders.
     */
    public static ObjectMapper mapperTemp;
    public static ObjectReader readerTemp;
    public static ObjectWriter writterTemp;

    /**
     * Empty until onCreate sets it. AddError posts to this value plus "system/SendError", so
     * reports made before onCreate go to a relative path.
     */
    public static String URL = "";
    public static String URL_Image = "";
    public static boolean SYNCING = false;
    public static boolean MOBILE_DATA = false;
    /**
     * The intervals are in milliseconds: 30000 is 30 s, 10800000 is 3 h, 21600000 is 6 h, 3600000
     * is 1 h, 600000 is 10 min and 60000 is 1 min. A user loader replaces each one with the
     * account setting in seconds times 1000.
     */
    public static int SYNC_INTERVAL = 30000;
    public static int SYNC_INTERVAL_SERVER = 10800000;
    public static int SYNC_INTERVAL_PRICELIST = 21600000;
    public static int SYNC_INTERVAL_STOCKS = 3600000;
    public static int LOCATION_SERVICE_INTERVAL = 600000;
    public static int PROXIMITY_INTERVAL = 60000;
    /**
     * Taken from the account settings as is, with no scaling, unlike the intervals above.
     */
    public static int PROXIMITY_DISTANCE = 50;
    public static boolean USE_3G_DOCUMENTS = true;

    /**
     * The user loaders overwrite these only when their key is present. A key missing from a later
     * user's settings therefore keeps the value the previous load set in this process.
     */
    public static boolean SYNC_ENABLED = true;
    public static boolean SYNC_SERVER_ENABLED = true;
    public static boolean SYNC_LOCATION = true;

    /**
     * The platform instantiates the application class, so this runs once per process, before
     * attachBaseContext and onCreate.
     */
    public optimus() {
        try {
            // Set before any mapper work so that getInstance is already valid if the catch below
            // has to report.
            instance = this;
            new ArrayList<Long>();
            JsonFactory f = new JsonFactory();
            // With AUTO_CLOSE_TARGET, closing a generator also closes the stream or writer it
            // writes to.
            f.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, true);
            mapperTemp = new ObjectMapper(f);
            // Enums are read by matching the JSON text against each constant's toString() rather
            // than its name().
            mapperTemp.configure(DeserializationFeature.READ_ENUMS_USING_TO_STRING, true);
            mapperTemp.configure(SerializationFeature.FLUSH_AFTER_WRITE_VALUE, false);
            // An object with no properties to write is written as {} instead of making
            // serialization throw.
            mapperTemp.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
            // A reader bound to Temp, so readValue calls through readerTemp return Temp objects
            // without naming the type.
            readerTemp = mapperTemp.reader(Temp.class);
            writterTemp = mapperTemp.writer();
        } catch (Exception e) {
            // This runs before onCreate sets URL and dbHelper. The report therefore only goes out
            // if a user can still be loaded.
            optimus.AddError("optimus_Application", e.getMessage(), e);
        }
    }

    /**
     * Returns null only if it is called before the platform has constructed the application
     * object.
     */
    public static optimus getInstance() {
        return instance;
    }

    /**
     * vrsta and tabela are free-text labels that go at the front of the report. Callers pass a
     * method tag and usually the exception message. A null exception, or one with a null message,
     * sends nothing. The method always returns at once, because the upload runs asynchronously.
     */
    public static void AddError(String vrsta, String tabela, Exception ex) {
        try {
            if (ex != null && ex.getMessage() != null) {
                // Reports are dropped when the message contains any of these four fragments. Each
                // check is a plain substring test, so a longer message that includes a fragment is
                // dropped as well.
                if (!ex.getMessage().contains("End of input at character 0 of ")) {
                    if (!ex.getMessage().contains("ETIMEDOUT (Connection timed out)")) {
                        if (!ex.getMessage().contains("com.fasterxml.jackson.core.JsonToken com.fasterxml.jackson.core.JsonParser.nextToken()")) {
                            if (!ex.getMessage().contains("com.fasterxml.jackson.core.JsonToken com.fasterxml.jackson.core.JsonParser.getCurrentToken()")) {
                                // Captures the four parts before switching threads. The stack
                                // trace goes through Arrays.toString, so it becomes one bracketed,
                                // comma-separated list of frames.
                                final String[] params = {vrsta, tabela, ex.getMessage(), ex.getStackTrace() != null ? Arrays.toString(ex.getStackTrace()) : ""};
                                // fromCallable defers the work until subscribe.
                                // subscribeOn(Schedulers.io()) then runs both the user lookup and
                                // the HTTP post off the caller's thread.
                                Observable.fromCallable(new Callable<Object>() {
                                    @Override
                                    public Object call() {
                                        try {
                                            // Without a signed-in user, nothing is sent. When the
                                            // user cache is empty, this call queries the database
                                            // on the io thread.
                                            if (getUser_2() != null) {
                                                JSONObject postData = new JSONObject();
                                                postData.put("AccountID", getUser_2().account_id);
                                                postData.put("UserID", getUser_2().id);
                                                // DOE is always sent as 0 here.
                                                postData.put("DOE", 0);
                                                postData.put("UserName", getUser_2().first_name + " " + getUser_2().last_name);
                                                postData.put("AccountName", getUser_2().account_name);
                                                postData.put("Version", App_Version);
                                                postData.put("IMEI", IMEI);
                                                // Describes the device as the numeric SDK level plus
                                                // the release string, for example "SDK: 29 -
                                                // Release: 10".
                                                postData.put("CODE_NAME", "SDK: " + Build.VERSION.SDK_INT + " - Release: " + Build.VERSION.RELEASE);
                                                postData.put("MODEL", Build.MANUFACTURER + " - " + Build.MODEL);
                                                // Joins the four parts with "<br /><br />" so they
                                                // show as separate paragraphs when rendered as HTML.
                                                // For example, AddError("getOrder", m, e) yields
                                                // "getOrder <br /><br /> m <br /><br /> m <br /><br
                                                // /> [frames]", where m is the message.
                                                postData.put("Message", params[0] + " " + "<br /><br /> " + params[1] + " " + "<br /><br /> " + params[2] + " " + "<br /><br /> " + params[3]);
                                                CustomHttpClient httpClient = new CustomHttpClient();
                                                // The body is the JSON text of postData, sent to the
                                                // backend base URL chosen in onCreate.
                                                httpClient.post(optimus.URL + "system/SendError", postData.toString());
                                            }
                                        } catch (Exception e) {

                                        }
                                        // Returns a dummy non-null value, because RxJava 2 treats
                                        // a null from a Callable as an error.
                                        return 1;
                                    }
                                }).subscribeOn(Schedulers.io()).subscribe(new Consumer<Object>() {
                                    @Override
                                    public void accept(@io.reactivex.annotations.NonNull Object o) {

                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(@io.reactivex.annotations.NonNull Throwable throwable) throws Exception {

                                    }
                                });
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Lazily creates a single client, so every caller shares one connection pool and one set of
     * timeouts. No lock guards the null check.
     */
    public static OkHttpClient defaultClient() {
        if (client != null) {
            return client;
        } else {
            // Allows 30 s to connect and 300 s for each read and write, and speaks only HTTP/1.1.
            // The list comes from OkHttp's internal Util.immutableListOf.
            client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(300, TimeUnit.SECONDS)
                    .writeTimeout(300, TimeUnit.SECONDS)
                    .protocols(Util.immutableListOf(new Protocol[]{Protocol.HTTP_1_1}))
                    .build();

            return client;
        }
    }

    /**
     * Reads DEBUG from "optimusprefs" and returns false when it is unset. onCreate reads the same
     * flag once to choose the URLs, so changing it later does not move URL until the process
     * restarts.
     */
    public static Boolean isDebug() {
        SharedPreferences pref = optimus.getInstance().getSharedPreferences("optimusprefs", Context.MODE_PRIVATE);
        return pref.getBoolean("DEBUG", false);
    }

    /**
     * Returns the cached signed-in user, or builds it from the first login row whose sign_out_date
     * is 0. Two JSON columns are parsed onto the User: account_settings for account-wide options,
     * which also overwrite static sync fields, and user_settings for per-user permissions and
     * lists. Returns null when no row matches and nothing was cached before. Any exception is
     * reported under the tag "getUser".
     */
    public static User getUser_2() {
        Cursor c = null;
        Cursor cUsers = null;
        try {
            // Only a missing user or one with id 0 triggers a reload, so a signed-in user is
            // parsed once per process. Call setUser(null) to force a fresh read.
            if (currentUser == null || currentUser.id == 0) {
                // A row counts as signed in when its sign_out_date is 0. If several rows match,
                // only the first one the cursor returns is used.
                c = dbHelper.getDB().rawQuery("SELECT * FROM login WHERE sign_out_date = 0", null);

                if (c != null && c.getCount() > 0) {
                    if (c.moveToFirst()) {
                        // The cache is assigned before parsing starts. If a later step throws, a
                        // partly filled user stays cached, and because its id is already set,
                        // later calls return it without reloading.
                        currentUser = new User();
                        currentUser.id = c.getInt(c.getColumnIndex("user_id"));
                        currentUser.last_name = c.getString(c.getColumnIndex("lastname"));
                        currentUser.first_name = c.getString(c.getColumnIndex("firstname"));
                        currentUser.account_id = c.getLong(c.getColumnIndex("account_id"));
                        currentUser.account_name = c.getString(c.getColumnIndex("account_name"));
                        currentUser.access_level_id = c.getInt(c.getColumnIndex("access_level_id"));
                        currentUser.email_address = c.getString(c.getColumnIndex("email_address"));
                        currentUser.password = c.getString(c.getColumnIndex("password"));
                        currentUser.URL = c.getString(c.getColumnIndex("url"));

                        // An empty language column falls back to the locale "bs". Both the static
                        // currentLocale and the user's own locale get the same value.
                        if (!c.getString(c.getColumnIndex("language")).equals("")) {
                            currentLocale = new Locale(c.getString(c.getColumnIndex("language")));
                            currentUser.locale = new Locale(c.getString(c.getColumnIndex("language")));
                        } else {
                            currentLocale = new Locale("bs");
                            currentUser.locale = new Locale("bs");
                        }

                        // A null user_settings column leaves data null, which skips the whole
                        // permission block and the shared lists below.
                        if (c.isNull(c.getColumnIndex("user_settings")) == false) {
                            ObjectMapper ma = new ObjectMapper();
                            currentUser.data = ma.readTree(c.getString(c.getColumnIndex("user_settings")));
                        }

                        // A null account_settings column leaves account_data null, so the statics
                        // below keep their current values.
                        if (c.isNull(c.getColumnIndex("account_settings")) == false) {
                            ObjectMapper ma = new ObjectMapper();
                            currentUser.account_data = ma.readTree(c.getString(c.getColumnIndex("account_settings")));
                        }

                        // Each key is applied only when it is present. A missing key leaves the
                        // User field at the value a new User has, and leaves the static at
                        // whatever it held before.
                        if (currentUser.account_data != null) {
                            if(currentUser.account_data.get("HAS_DELIVERY_PLACE") != null)
                                currentUser.has_delivery_place = currentUser.account_data.get("HAS_DELIVERY_PLACE").asBoolean();

                            // This writes a static, so loading a user switches sync on or off for
                            // the whole process, not just for this User.
                            if (currentUser.account_data.get("SYNC_ENABLED") != null)
                                SYNC_ENABLED = currentUser.account_data.get("SYNC_ENABLED").asBoolean();

                            if (currentUser.account_data.get("SYNC_SERVER_ENABLED") != null)
                                SYNC_SERVER_ENABLED = currentUser.account_data.get("SYNC_SERVER_ENABLED").asBoolean();

                            if (currentUser.account_data.get("USE_3G") != null)
                                currentUser.account_data.get("USE_3G").asBoolean();

                            if (currentUser.account_data.get("SYNC_LOCATION") != null)
                                SYNC_LOCATION = currentUser.account_data.get("SYNC_LOCATION").asBoolean();

                            if (currentUser.account_data.get("USE_3G_DOCUMENTS")!= null)
                                USE_3G_DOCUMENTS = currentUser.account_data.get("USE_3G_DOCUMENTS").asBoolean();

                            if (currentUser.account_data.get("LOCATION_SERVICE_ENABLED") != null)
                                currentUser.account_data.get("LOCATION_SERVICE_ENABLED").asBoolean();

                            // intervals are stored in seconds
                            if (currentUser.account_data.get("LOCATION_SERVICE_INTERVAL") != null)
                                LOCATION_SERVICE_INTERVAL = currentUser.account_data.get("LOCATION_SERVICE_INTERVAL").asInt() * 1000;

                            // Converts seconds to milliseconds. For example, SYNC_INTERVAL 60
                            // becomes 60000. asInt gives 0 for non-numeric text, which yields 0
                            // ms. Values above 2147483 seconds overflow int once multiplied.
                            if (currentUser.account_data.get("SYNC_INTERVAL") != null)
                                SYNC_INTERVAL = currentUser.account_data.get("SYNC_INTERVAL").asInt() * 1000;

                            if (currentUser.account_data.get("SYNC_INTERVAL_SERVER") != null)
                                SYNC_INTERVAL_SERVER = currentUser.account_data.get("SYNC_INTERVAL_SERVER").asInt() * 1000;

                            if (currentUser.account_data.get("SYNC_INTERVAL_PRICELIST") != null)
                                SYNC_INTERVAL_PRICELIST = currentUser.account_data.get("SYNC_INTERVAL_PRICELIST").asInt() * 1000;

                            if (currentUser.account_data.get("SYNC_INTERVAL_STOCKS") != null)
                                SYNC_INTERVAL_STOCKS = currentUser.account_data.get("SYNC_INTERVAL_STOCKS").asInt() * 1000;

                            if (currentUser.account_data.get("PROXIMITY_INTERVAL") != null)
                                PROXIMITY_INTERVAL = currentUser.account_data.get("PROXIMITY_INTERVAL").asInt() * 1000;

                            // Copied as stored, with no times-1000 step.
                            if (currentUser.account_data.get("PROXIMITY_DISTANCE") != null)
                                PROXIMITY_DISTANCE = currentUser.account_data.get("PROXIMITY_DISTANCE").asInt();

                            // HAS_DELIVERY_PLACE was already copied into has_delivery_place above.
                            // This fills the second, upper-case field with the same value.
                            if(currentUser.account_data.get("HAS_DELIVERY_PLACE") != null)
                                currentUser.HAS_DELIVERY_PLACE = currentUser.account_data.get("HAS_DELIVERY_PLACE").asBoolean();

                            if(currentUser.account_data.get("SHOW_RT_PRICE") != null)
                                currentUser.SHOW_RT_PRICE = currentUser.account_data.get("SHOW_RT_PRICE").asBoolean();

                            if(currentUser.account_data.get("SHOW_WS_PRICE") != null)
                                currentUser.SHOW_WS_PRICE = currentUser.account_data.get("SHOW_WS_PRICE").asBoolean();

                            if(currentUser.account_data.get("SHOW_DISCOUNT") != null)
                                currentUser.SHOW_DISCOUNT = currentUser.account_data.get("SHOW_DISCOUNT").asBoolean();

                            if(currentUser.account_data.get("CUSTOM_PRICE") != null)
                                currentUser.CUSTOM_PRICE = currentUser.account_data.get("CUSTOM_PRICE").asBoolean();

                            if(currentUser.account_data.get("TOTALS_WITH_TAX") != null)
                                currentUser.TOTALS_WITH_TAX = currentUser.account_data.get("TOTALS_WITH_TAX").asBoolean();

                            if (currentUser.account_data.get("SHOW_DEBTS") != null)
                                currentUser.SHOW_DEBTS = currentUser.account_data.get("SHOW_DEBTS").asBoolean();

                            if(currentUser.account_data.get("MUST_HAVE_DIRECTION") != null)
                                currentUser.MUST_HAVE_DIRECTION = currentUser.account_data.get("MUST_HAVE_DIRECTION").asBoolean();

                            // ORDER_STATUS, DISCOUNT_TYPE and the other integer settings use
                            // asInt(), which turns non-numeric text into 0.
                            if(currentUser.account_data.get("ORDER_STATUS") != null)
                                currentUser.ORDER_STATUS = currentUser.account_data.get("ORDER_STATUS").asInt();

                            if(currentUser.account_data.get("DISCOUNT_TYPE") != null)
                                currentUser.DISCOUNT_TYPE = currentUser.account_data.get("DISCOUNT_TYPE").asInt();

                            if(currentUser.account_data.get("FORCE_ASSORTMENTS") != null)
                                currentUser.FORCE_ASSORTMENTS = currentUser.account_data.get("FORCE_ASSORTMENTS").asBoolean();

                            if(currentUser.account_data.get("SHOW_FILTER_CATEGORIES") != null)
                                currentUser.SHOW_FILTER_CATEGORIES = currentUser.account_data.get("SHOW_FILTER_CATEGORIES").asBoolean();

                            if(currentUser.account_data.get("SHOW_PRICE_QUANTITY_RANGE") != null)
                                currentUser.SHOW_PRICE_QUANTITY_RANGE = currentUser.account_data.get("SHOW_PRICE_QUANTITY_RANGE").asBoolean();

                            if(currentUser.account_data.get("SHOW_PRODUCT_MESSAGE") != null)
                                currentUser.SHOW_PRODUCT_MESSAGE = currentUser.account_data.get("SHOW_PRODUCT_MESSAGE").asBoolean();

                            if(currentUser.account_data.get("FORCE_PACKAGE") != null)
                                currentUser.FORCE_PACKAGE = currentUser.account_data.get("FORCE_PACKAGE").asBoolean();

                            if(currentUser.account_data.get("ONLY_SELLING_PRICE") != null)
                                currentUser.ONLY_SELLING_PRICE = currentUser.account_data.get("ONLY_SELLING_PRICE").asBoolean();;

                            if(currentUser.account_data.get("REFUND_ONLY_ACTIVE_PRODUCT") != null)
                                currentUser.REFUND_ONLY_ACTIVE_PRODUCT = currentUser.account_data.get("REFUND_ONLY_ACTIVE_PRODUCT").asBoolean();;

                            if(currentUser.account_data.get("CUSTOM_CLIENT_DISCOUNT") != null)
                                currentUser.CUSTOM_CLIENT_DISCOUNT = currentUser.account_data.get("CUSTOM_CLIENT_DISCOUNT").asBoolean();

                            if(currentUser.account_data.get("EXPIRATION_DATES_ONLY_ACTIVE_PRODUCT") != null)
                                currentUser.EXPIRATION_DATES_ONLY_ACTIVE_PRODUCT = currentUser.account_data.get("EXPIRATION_DATES_ONLY_ACTIVE_PRODUCT").asBoolean();;

                            if(currentUser.account_data.get("MAX_DISTANCE_FROM_LOCATION") != null)
                                currentUser.MAX_DISTANCE_FROM_LOCATION = currentUser.account_data.get("MAX_DISTANCE_FROM_LOCATION").asInt();

                            if(currentUser.account_data.get("ORDER_MODEL") != null)
                                currentUser.ORDER_MODEL = currentUser.account_data.get("ORDER_MODEL").asInt();

                            if(currentUser.account_data.get("ACCOUNT_TYPE") != null)
                                currentUser.ACCOUNT_TYPE = currentUser.account_data.get("ACCOUNT_TYPE").asInt();

                            if(currentUser.account_data.get("PAYMENT_VALUE") != null)
                                currentUser.PAYMENT_VALUE = currentUser.account_data.get("PAYMENT_VALUE").asInt();

                            // Reparses the node's JSON text, so DispatchSort holds its own tree,
                            // separate from account_data.
                            if(currentUser.account_data.get("DISPATCH_SORT") != null) {
                                ObjectMapper ma = new ObjectMapper();
                                currentUser.DispatchSort = ma.readTree(currentUser.account_data.get("DISPATCH_SORT").toString());
                            }

                            if(currentUser.account_data.get("NOTIFICATION_REFRESH_INTERVAL") != null)
                                currentUser.NOTIFICATION_REFRESH_INTERVAL = currentUser.account_data.get("NOTIFICATION_REFRESH_INTERVAL").asInt();

                            // asInt(0) states the default explicitly. It behaves the same as the
                            // plain asInt() used above.
                            if(currentUser.account_data.get("OUT_OF_STOCK_ARTICLES_IN_ORDER") != null)
                                currentUser.OUT_OF_STOCK_ARTICLES_IN_ORDER = currentUser.account_data.get("OUT_OF_STOCK_ARTICLES_IN_ORDER").asInt(0);

                            if(currentUser.account_data.get("ARTICLES_WITHOUT_PRICE_IN_ORDER") != null)
                                currentUser.ARTICLES_WITHOUT_PRICE_IN_ORDER = currentUser.account_data.get("ARTICLES_WITHOUT_PRICE_IN_ORDER").asInt(0);

                            if(currentUser.account_data.get("LOCATION_IMPORTANCE") != null)
                                currentUser.LOCATION_IMPORTANCE = currentUser.account_data.get("LOCATION_IMPORTANCE").asInt(0);

                            if(currentUser.account_data.get("STORE_CHECK") != null)
                                currentUser.STORE_CHECK = currentUser.account_data.get("STORE_CHECK").asBoolean();

                            if(currentUser.account_data.get("ENABLE_STARTUP_SYNC") != null)
                                currentUser.ENABLE_STARTUP_SYNC = currentUser.account_data.get("ENABLE_STARTUP_SYNC").asBoolean();

                            if(currentUser.account_data.get("SHOW_ONLY_ORDERED_PRODUCTS") != null)
                                currentUser.SHOW_ONLY_ORDERED_PRODUCTS = currentUser.account_data.get("SHOW_ONLY_ORDERED_PRODUCTS").asBoolean();

                            if(currentUser.account_data.get("REFUND_MUST_HAVE_PRODUCT_CATEGORY") != null)
                                currentUser.REFUND_MUST_HAVE_PRODUCT_CATEGORY = currentUser.account_data.get("REFUND_MUST_HAVE_PRODUCT_CATEGORY").asBoolean();

                            if(currentUser.account_data.get("LINE_OF_CREDIT_MUST_HAVE_PRODUCT_CATEGORY") != null)
                                currentUser.LINE_OF_CREDIT_MUST_HAVE_PRODUCT_CATEGORY = currentUser.account_data.get("LINE_OF_CREDIT_MUST_HAVE_PRODUCT_CATEGORY").asBoolean();

                            if(currentUser.account_data.get("LATEST_ORDER_SETUP") != null)
                                currentUser.LATEST_ORDER_SETUP = currentUser.account_data.get("LATEST_ORDER_SETUP").asBoolean();

                            if(currentUser.account_data.get("COPY_WITHOUT_VALUES") != null)
                                currentUser.COPY_WITHOUT_VALUES = currentUser.account_data.get("COPY_WITHOUT_VALUES").asBoolean();

                            if(currentUser.account_data.get("BLOCK_CLIENTS_ORDER") != null)
                                currentUser.BLOCK_CLIENTS_ORDER = currentUser.account_data.get("BLOCK_CLIENTS_ORDER").asInt();
                        }

                        // Per-user switches from user_settings. Each key is case-sensitive and
                        // copied only when present.
                        if (currentUser.data != null) {
                            if (currentUser.data.get("PaymentDelay") != null)
                                currentUser.payment_delay = currentUser.data.get("PaymentDelay").asInt(0);

                            if (currentUser.data.get("DeliveryDelay") != null)
                                currentUser.delivery_delay = currentUser.data.get("DeliveryDelay").asInt(0);

                            // Percentage is read as a double, and a non-numeric value becomes 0.0.
                            if (currentUser.data.get("Percentage") != null)
                                currentUser.discount_percentage = currentUser.data.get("Percentage").asDouble(0.0);

                            if (currentUser.data.get("ADD_DISCOUNT") != null) {
                                currentUser.ADD_DISCOUNT = currentUser.data.get("ADD_DISCOUNT").asBoolean();
                            }

                            if (currentUser.data.get("ORDERS") != null) {
                                currentUser.ORDERS = currentUser.data.get("ORDERS").asBoolean();
                            }

                            if (currentUser.data.get("VISITS") != null) {
                                currentUser.VISITS = currentUser.data.get("VISITS").asBoolean();
                            }

                            if (currentUser.data.get("TASKS") != null) {
                                currentUser.TASKS = currentUser.data.get("TASKS").asBoolean();
                            }

                            if (currentUser.data.get("REQUESTS") != null) {
                                currentUser.REQUESTS = currentUser.data.get("REQUESTS").asBoolean();
                            }

                            if (currentUser.data.get("POS") != null) {
                                currentUser.POS = currentUser.data.get("POS").asBoolean();
                            }

                            if (currentUser.data.get("ROUTES") != null) {
                                currentUser.ROUTES = currentUser.data.get("ROUTES").asBoolean();
                            }

                            if (currentUser.data.get("SURVEYS") != null) {
                                currentUser.SURVEYS = currentUser.data.get("SURVEYS").asBoolean();
                            }

                            if (currentUser.data.get("PRODUCTS") != null) {
                                currentUser.PRODUCTS = currentUser.data.get("PRODUCTS").asBoolean();
                            }

                            if (currentUser.data.get("DOCUMENTS") != null) {
                                currentUser.DOCUMENTS = currentUser.data.get("DOCUMENTS").asBoolean();
                            }

                            if (currentUser.data.get("REPORT_DEBTS") != null) {
                                currentUser.REPORT_DEBTS = currentUser.data.get("REPORT_DEBTS").asBoolean();
                            }

                            if (currentUser.data.get("REPORT_SALES") != null) {
                                currentUser.REPORT_SALES = currentUser.data.get("REPORT_SALES").asBoolean();
                            }

                            if (currentUser.data.get("REPORT_TEMPERATURE_SENSORS") != null) {
                                currentUser.REPORT_TEMPERATURE_SENSORS = currentUser.data.get("REPORT_TEMPERATURE_SENSORS").asBoolean();
                            }

                            // MAX_DISCOUNT uses asDouble(), so a non-numeric value becomes 0.0.
                            if (currentUser.data.get("MAX_DISCOUNT") != null) {
                                currentUser.MAX_DISCOUNT = currentUser.data.get("MAX_DISCOUNT").asDouble();
                            }

                            if (currentUser.data.get("CAN_CREATE_ROUTE") != null) {
                                currentUser.CAN_CREATE_ROUTE = currentUser.data.get("CAN_CREATE_ROUTE").asBoolean();
                            }

                            if (currentUser.data.get("CAN_MANAGE_CLIENT") != null) {
                                currentUser.CAN_MANAGE_CLIENT = currentUser.data.get("CAN_MANAGE_CLIENT").asBoolean();
                            }

                            if (currentUser.data.get("CAN_MANAGE_EVENT") != null) {
                                currentUser.CAN_MANAGE_EVENT = currentUser.data.get("CAN_MANAGE_EVENT").asBoolean();
                            }

                            if (currentUser.data.get("CAN_MANAGE_PROPOSAL") != null) {
                                currentUser.CAN_MANAGE_PROPOSAL = currentUser.data.get("CAN_MANAGE_PROPOSAL").asBoolean();
                            }

                            if (currentUser.data.get("CAN_MANAGE_MARKETING_MATERIAL") != null) {
                                currentUser.CAN_MANAGE_MARKETING_MATERIAL = currentUser.data.get("CAN_MANAGE_MARKETING_MATERIAL").asBoolean();
                            }

                            if (currentUser.data.get("SHOW_ANNOUNCEMENT") != null) {
                                currentUser.SHOW_ANNOUNCEMENT = currentUser.data.get("SHOW_ANNOUNCEMENT").asBoolean();
                            }

                            if (currentUser.data.get("STOCKS_DISABLED") != null) {
                                currentUser.STOCKS_DISABLED = currentUser.data.get("STOCKS_DISABLED").asBoolean();
                            }

                            if (currentUser.data.get("GALLERY_PHOTO_FORBIDDEN") != null) {
                                currentUser.GALLERY_PHOTO_FORBIDDEN = currentUser.data.get("GALLERY_PHOTO_FORBIDDEN").asBoolean();
                            }

                            if (currentUser.data.get("CAN_MANAGE_LOCATION") != null) {
                                currentUser.CAN_MANAGE_LOCATION = currentUser.data.get("CAN_MANAGE_LOCATION").asBoolean();
                            }

                            if (currentUser.data.get("LOCATIONS") != null) {
                                currentUser.LOCATIONS = currentUser.data.get("LOCATIONS").asBoolean();
                            }

                            if (currentUser.data.get("GRATIS") != null) {
                                currentUser.GRATIS = currentUser.data.get("GRATIS").asBoolean();
                            }

                            if (currentUser.data.get("PRODUCT_PLACEMENT") != null) {
                                currentUser.PRODUCT_PLACEMENT = currentUser.data.get("PRODUCT_PLACEMENT").asBoolean();
                            }

                            if (currentUser.data.get("PLACEMENT") != null) {
                                currentUser.PLACEMENT = currentUser.data.get("PLACEMENT").asBoolean();
                            }

                            if (currentUser.data.get("PRODUCT_PRICE") != null) {
                                currentUser.PRODUCT_PRICE = currentUser.data.get("PRODUCT_PRICE").asBoolean();
                            }

                            if (currentUser.data.get("REPORT_TEMPERATURE_COLD_CHAIN") != null) {
                                currentUser.REPORT_TEMPERATURE_COLD_CHAIN = currentUser.data.get("REPORT_TEMPERATURE_COLD_CHAIN").asBoolean();
                            }

                            if (currentUser.data.get("DISTRIBUTION_INDEX") != null) {
                                currentUser.DISTRIBUTION_INDEX = currentUser.data.get("DISTRIBUTION_INDEX").asBoolean();
                            }

                            if (currentUser.data.get("CLIENTS") != null) {
                                currentUser.CLIENTS = currentUser.data.get("CLIENTS").asBoolean();
                            }

                            if (currentUser.data.get("OUT_OF_STOCK") != null) {
                                currentUser.OUT_OF_STOCK = currentUser.data.get("OUT_OF_STOCK").asBoolean();
                            }

                            if (currentUser.data.get("PLACEMENT_STATE") != null) {
                                currentUser.PLACEMENT_STATE = currentUser.data.get("PLACEMENT_STATE").asBoolean();
                            }

                            if (currentUser.data.get("COMPETITION_ACTIVITY") != null) {
                                currentUser.COMPETITION_ACTIVITY = currentUser.data.get("COMPETITION_ACTIVITY").asBoolean();
                            }

                            // Some keys are lower case in the JSON while their fields are upper
                            // case. These keys must match exactly, and "records" fills RECORD.
                            if (currentUser.data.get("promotion") != null) {
                                currentUser.PROMOTION = currentUser.data.get("promotion").asBoolean();
                            }

                            if (currentUser.data.get("DISTRIBUTORS") != null) {
                                currentUser.DISTRIBUTORS = currentUser.data.get("DISTRIBUTORS").asBoolean();
                            }

                            if (currentUser.data.get("CAN_MANAGE_DISTRIBUTOR") != null) {
                                currentUser.CAN_MANAGE_DISTRIBUTOR = currentUser.data.get("CAN_MANAGE_DISTRIBUTOR").asBoolean();
                            }

                            if (currentUser.data.get("CAN_ADD_FREE_PRODUCTS") != null) {
                                currentUser.CAN_ADD_FREE_PRODUCTS = currentUser.data.get("CAN_ADD_FREE_PRODUCTS").asBoolean();
                            }

                            if (currentUser.data.get("PROCESSES") != null) {
                                currentUser.PROCESSES = currentUser.data.get("PROCESSES").asBoolean();
                            }

                            if (currentUser.data.get("USE_PROCESS") != null) {
                                currentUser.USE_PROCESS = currentUser.data.get("USE_PROCESS").asBoolean();
                            }

                            if (currentUser.data.get("MERCHANDISE_FROM_ASSORTMENT") != null) {
                                currentUser.MERCHANDISE_FROM_ASSORTMENT = currentUser.data.get("MERCHANDISE_FROM_ASSORTMENT").asBoolean();
                            }

                            if (currentUser.data.get("FORCE_MERCHANDISE_FROM_ASSORTMENT") != null) {
                                currentUser.FORCE_MERCHANDISE_FROM_ASSORTMENT = currentUser.data.get("FORCE_MERCHANDISE_FROM_ASSORTMENT").asBoolean();
                            }

                            if (currentUser.data.get("FORCE_REPORT_DEBTS_PREVIEW") != null) {
                                currentUser.FORCE_REPORT_DEBTS_PREVIEW = currentUser.data.get("FORCE_REPORT_DEBTS_PREVIEW").asBoolean();
                            }

                            if (currentUser.data.get("resource_allocation") != null) {
                                currentUser.RESOURCE_ALLOCATION = currentUser.data.get("resource_allocation").asBoolean();
                            }

                            if (currentUser.data.get("expenses") != null) {
                                currentUser.EXPENSES = currentUser.data.get("expenses").asBoolean();
                            }

                            if (currentUser.data.get("records") != null) {
                                currentUser.RECORD = currentUser.data.get("records").asBoolean();
                            }

                            if (currentUser.data.get("retail_product_activity") != null) {
                                currentUser.RETAIL_PRODUCT_ACTIVITY = currentUser.data.get("retail_product_activity").asBoolean();
                            }

                            if (currentUser.data.get("approvement") != null) {
                                currentUser.APPROVEMENT = currentUser.data.get("approvement").asBoolean();
                            }

                            if (currentUser.data.get("shipment") != null) {
                                currentUser.SHIPMENT = currentUser.data.get("shipment").asBoolean();
                            }

                            // Each entry maps application_id 1 to AccessLevelID_GPS and 2 to
                            // AccessLevelID_MB, and ignores all other ids. For example,
                            // [{"application_id":2,"access_level_id":5}] sets AccessLevelID_MB to
                            // 5. A later entry with the same id overwrites an earlier one.
                            if (currentUser.data.get("user_application_association") != null) {
                                for (int i = 0; i < currentUser.data.get("user_application_association").size(); i++) {
                                    JsonNode line = currentUser.data.get("user_application_association").get(i);

                                    switch (line.get("application_id").asInt(0)) {
                                        case 1:
                                            // A non-numeric access_level_id gives -1 here.
                                            currentUser.AccessLevelID_GPS = line.get("access_level_id").asInt(-1);
                                            break;
                                        case 2:
                                            currentUser.AccessLevelID_MB = line.get("access_level_id").asInt(-1);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }

                            // Appends each element's cID, as a long, to the user's list. Since the
                            // User was just created, the list holds only this load's ids.
                            if (currentUser.data.get("ProductCategories") != null) {
                                for (int i = 0; i < currentUser.data.get("ProductCategories").size(); i++) {
                                    JsonNode line = currentUser.data.get("ProductCategories").get(i);
                                    currentUser.product_categories.add(line.get("cID").asLong());
                                }
                            }

                            if (currentUser.data.get("PlacementCategories") != null) {
                                for (int i = 0; i < currentUser.data.get("PlacementCategories").size(); i++) {
                                    JsonNode line = currentUser.data.get("PlacementCategories").get(i);
                                    currentUser.placement_categories.add(line.get("cID").asLong());
                                }
                            }

                            if (currentUser.data.get("OutOfStockCompetition") != null) {
                                for (int i = 0; i < currentUser.data.get("OutOfStockCompetition").size(); i++) {
                                    JsonNode line = currentUser.data.get("OutOfStockCompetition").get(i);
                                    currentUser.out_of_stock_competition.add(line.get("cID").asLong());
                                }
                            }
                        }

                        // Each shared list is replaced as a whole by the JSON array read as
                        // ArrayList<Long>. For example, [3,7] becomes [3, 7]. A missing "shared"
                        // object or key leaves the field untouched.
                        if (currentUser.data != null && currentUser.data.get("shared") != null && currentUser.data.get("shared").get("group_list") != null) {
                            currentUser.group_list = mapperTemp.readValue(currentUser.data.get("shared").get("group_list").toString(), new TypeReference<ArrayList<Long>>() {
                            });
                        }
                        if (currentUser.data != null && currentUser.data.get("shared") != null && currentUser.data.get("shared").get("user_list") != null) {
                            currentUser.user_list = mapperTemp.readValue(currentUser.data.get("shared").get("user_list").toString(), new TypeReference<ArrayList<Long>>() {
                            });
                        }
                        if (currentUser.data != null && currentUser.data.get("shared") != null && currentUser.data.get("shared").get("client_list") != null) {
                            currentUser.client_list = mapperTemp.readValue(currentUser.data.get("shared").get("client_list").toString(), new TypeReference<ArrayList<Long>>() {
                            });
                        }
                        if (currentUser.data != null && currentUser.data.get("shared") != null  && currentUser.data.get("shared").get("delivery_place_list") != null) {
                            currentUser.delivery_place_list = mapperTemp.readValue(currentUser.data.get("shared").get("delivery_place_list").toString(), new TypeReference<ArrayList<Long>>() {
                            });
                        }
                        if (currentUser.data != null && currentUser.data.get("shared") != null  && currentUser.data.get("shared").get("location_list") != null) {
                            currentUser.location_list = mapperTemp.readValue(currentUser.data.get("shared").get("location_list").toString(), new TypeReference<ArrayList<Long>>() {
                            });
                        }

                    }

                    // This runs after the row has been read, whether or not moveToFirst succeeded.
                    // It needs data to exist and JOINED to be true.
                    if (currentUser.data != null && currentUser.data.has("JOINED") && currentUser.data.get("JOINED").asBoolean() == true) {
                        currentUser.JOINED = true;
                        // json_extract reads JOINED and JOINED_CODE out of each row's
                        // user_settings JSON. The code is passed as a bound argument. GROUP BY
                        // user_id keeps one row per user.
                        cUsers = dbHelper.getDB().rawQuery("SELECT user_id, account_id, _id, account_name FROM login WHERE json_extract(user_settings, '$.JOINED') = 1 AND json_extract(user_settings, '$.JOINED_CODE') = ?  GROUP BY user_id", new String[]{currentUser.data.get("JOINED_CODE").asText()});
                        if (cUsers != null && cUsers.moveToFirst()) {
                            // The cursor rows are turned into a JSON array with
                            // Common.cur2ArrayNode, then reparsed and cast, so joined_users must
                            // come out as an array.
                            JsonNode jn = optimus.mapperTemp.readTree(Common.cur2ArrayNode(cUsers).toString());
                            currentUser.joined_users = (ArrayNode) jn;
                        }
                        cUsers.close();
                    }

                    // Copies three notification switches from "optimusprefs", each defaulting to
                    // true. Its own try keeps a failure here from discarding the user that was
                    // just loaded.
                    try {
                        SharedPreferences pref = optimus.getInstance().getSharedPreferences("optimusprefs", Context.MODE_PRIVATE);
                        currentUser.settings.put("notifications_smart_notifications", pref.getBoolean("settings_notifications_smart_notifications", true));
                        currentUser.settings.put("notifications_notification_receive", pref.getBoolean("settings_notifications_notification_receive", true));
                        currentUser.settings.put("notifications_notification_convenient_time", pref.getBoolean("settings_notifications_notification_convenient_time", true));
                    }catch (Exception e){}
                }

                // Closes the main cursor on the normal path. The finally block closes whatever is
                // still open on the error path.
                if (c != null)
                    c.close();
            }
        } catch (Exception e) {
            optimus.AddError("getUser", e.getMessage(), e);
        } finally {
            if (cUsers != null && !cUsers.isClosed())
                cUsers.close();
            if (c != null && !c.isClosed())
                c.close();
        }
        // Returns the cached user even when the reload above failed. The result is null only if
        // nothing was ever loaded.
        return currentUser;
    }

    /**
     * Replaces the cache used by getUser_2. Passing null makes the next getUser_2 call rebuild the
     * user from the login table.
     */
    public static void setUser(User user) {
        currentUser = user;
    }

    /**
     * Builds a separate User for the login row with the given _id and leaves the currentUser cache
     * alone. It still writes currentLocale and the static sync settings from that row. When no row
     * matches, it returns a new empty User rather than null.
     */
    public static User getUserBy_id(long _id) {
        User user = new User();
        Cursor c = null;
        try {
            c = dbHelper.getDB().rawQuery("SELECT * FROM login WHERE _id = " + _id, null);
            if (c != null && c.getCount() > 0) {
                if (c.moveToFirst()) {
                    user.id = c.getInt(c.getColumnIndex("user_id"));
                    user.last_name = c.getString(c.getColumnIndex("lastname"));
                    user.first_name = c.getString(c.getColumnIndex("firstname"));
                    user.account_id = c.getLong(c.getColumnIndex("account_id"));
                    user.account_name = c.getString(c.getColumnIndex("account_name"));
                    user.access_level_id = c.getInt(c.getColumnIndex("access_level_id"));
                    user.email_address = c.getString(c.getColumnIndex("email_address"));
                    user.password = c.getString(c.getColumnIndex("password"));

                    user.URL = c.getString(c.getColumnIndex("url"));

                    // Like getUser_2, this sets the static currentLocale as well as the returned
                    // user's locale, so looking up another user changes the app-wide locale.
                    if (!c.getString(c.getColumnIndex("language")).equals("")) {
                        currentLocale = new Locale(c.getString(c.getColumnIndex("language")));
                        user.locale = new Locale(c.getString(c.getColumnIndex("language")));
                    } else {
                        currentLocale = new Locale("bs");
                        user.locale = new Locale("bs");
                    }

                    if (c.isNull(c.getColumnIndex("user_settings")) == false) {
                        ObjectMapper ma = new ObjectMapper();
                        user.data = ma.readTree(c.getString(c.getColumnIndex("user_settings")));
                    }

                    if (c.isNull(c.getColumnIndex("account_settings")) == false) {
                        ObjectMapper ma = new ObjectMapper();
                        user.account_data = ma.readTree(c.getString(c.getColumnIndex("account_settings")));
                    }


                    // Applies the same account keys as getUser_2, including the statics. Looking
                    // up any user therefore overwrites the process-wide intervals and sync
                    // switches.
                    if (user.account_data != null) {
                        if(user.account_data.get("HAS_DELIVERY_PLACE") != null)
                            user.has_delivery_place = user.account_data.get("HAS_DELIVERY_PLACE").asBoolean();

                        if (user.account_data.get("SYNC_ENABLED") != null)
                            SYNC_ENABLED = user.account_data.get("SYNC_ENABLED").asBoolean();

                        if (user.account_data.get("SYNC_SERVER_ENABLED") != null)
                            SYNC_SERVER_ENABLED = user.account_data.get("SYNC_SERVER_ENABLED").asBoolean();

                        if (user.account_data.get("USE_3G") != null)
                            user.account_data.get("USE_3G").asBoolean();

                        if (user.account_data.get("SYNC_LOCATION") != null)
                            SYNC_LOCATION = user.account_data.get("SYNC_LOCATION").asBoolean();

                        if (user.account_data.get("USE_3G_DOCUMENTS")!= null)
                            USE_3G_DOCUMENTS = user.account_data.get("USE_3G_DOCUMENTS").asBoolean();

                        if (user.account_data.get("LOCATION_SERVICE_ENABLED") != null)
                            user.account_data.get("LOCATION_SERVICE_ENABLED").asBoolean();

                        // intervals are stored in seconds
                        if (user.account_data.get("LOCATION_SERVICE_INTERVAL") != null)
                            LOCATION_SERVICE_INTERVAL = user.account_data.get("LOCATION_SERVICE_INTERVAL").asInt() * 1000;

                        // Seconds become milliseconds here as well. For example, 30 becomes 30000.
                        if (user.account_data.get("SYNC_INTERVAL") != null)
                            SYNC_INTERVAL = user.account_data.get("SYNC_INTERVAL").asInt() * 1000;

                        if (user.account_data.get("SYNC_INTERVAL_SERVER") != null)
                            SYNC_INTERVAL_SERVER = user.account_data.get("SYNC_INTERVAL_SERVER").asInt() * 1000;

                        if (user.account_data.get("SYNC_INTERVAL_PRICELIST") != null)
                            SYNC_INTERVAL_PRICELIST = user.account_data.get("SYNC_INTERVAL_PRICELIST").asInt() * 1000;

                        if (user.account_data.get("SYNC_INTERVAL_STOCKS") != null)
                            SYNC_INTERVAL_STOCKS = user.account_data.get("SYNC_INTERVAL_STOCKS").asInt() * 1000;

                        if (user.account_data.get("PROXIMITY_INTERVAL") != null)
                            PROXIMITY_INTERVAL = user.account_data.get("PROXIMITY_INTERVAL").asInt() * 1000;

                        if (user.account_data.get("PROXIMITY_DISTANCE") != null)
                            PROXIMITY_DISTANCE = user.account_data.get("PROXIMITY_DISTANCE").asInt();

                        if(user.account_data.get("HAS_DELIVERY_PLACE") != null)
                            user.HAS_DELIVERY_PLACE = user.account_data.get("HAS_DELIVERY_PLACE").asBoolean();

                        if(user.account_data.get("SHOW_RT_PRICE") != null)
                            user.SHOW_RT_PRICE = user.account_data.get("SHOW_RT_PRICE").asBoolean();

                        if(user.account_data.get("SHOW_WS_PRICE") != null)
                            user.SHOW_WS_PRICE = user.account_data.get("SHOW_WS_PRICE").asBoolean();

                        if(user.account_data.get("SHOW_DISCOUNT") != null)
                            user.SHOW_DISCOUNT = user.account_data.get("SHOW_DISCOUNT").asBoolean();

                        if(user.account_data.get("CUSTOM_PRICE") != null)
                            user.CUSTOM_PRICE = user.account_data.get("CUSTOM_PRICE").asBoolean();

                        if(user.account_data.get("TOTALS_WITH_TAX") != null)
                            user.TOTALS_WITH_TAX = user.account_data.get("TOTALS_WITH_TAX").asBoolean();

                        if (user.account_data.get("SHOW_DEBTS") != null)
                            user.SHOW_DEBTS = user.account_data.get("SHOW_DEBTS").asBoolean();

                        if(user.account_data.get("MUST_HAVE_DIRECTION") != null)
                            user.MUST_HAVE_DIRECTION = user.account_data.get("MUST_HAVE_DIRECTION").asBoolean();

                        if(user.account_data.get("ORDER_STATUS") != null)
                            user.ORDER_STATUS = user.account_data.get("ORDER_STATUS").asInt();

                        if(user.account_data.get("DISCOUNT_TYPE") != null)
                            user.DISCOUNT_TYPE = user.account_data.get("DISCOUNT_TYPE").asInt();

                        if(user.account_data.get("FORCE_ASSORTMENTS") != null)
                            user.FORCE_ASSORTMENTS = user.account_data.get("FORCE_ASSORTMENTS").asBoolean();

                        if(user.account_data.get("SHOW_FILTER_CATEGORIES") != null)
                            user.SHOW_FILTER_CATEGORIES = user.account_data.get("SHOW_FILTER_CATEGORIES").asBoolean();

                        if(user.account_data.get("SHOW_PRICE_QUANTITY_RANGE") != null)
                            user.SHOW_PRICE_QUANTITY_RANGE = user.account_data.get("SHOW_PRICE_QUANTITY_RANGE").asBoolean();

                        if(user.account_data.get("SHOW_PRODUCT_MESSAGE") != null)
                            user.SHOW_PRODUCT_MESSAGE = user.account_data.get("SHOW_PRODUCT_MESSAGE").asBoolean();

                        if(user.account_data.get("FORCE_PACKAGE") != null)
                            user.FORCE_PACKAGE = user.account_data.get("FORCE_PACKAGE").asBoolean();

                        if(user.account_data.get("ONLY_SELLING_PRICE") != null)
                            user.ONLY_SELLING_PRICE = user.account_data.get("ONLY_SELLING_PRICE").asBoolean();

                        if(user.account_data.get("REFUND_ONLY_ACTIVE_PRODUCT") != null)
                            user.REFUND_ONLY_ACTIVE_PRODUCT = user.account_data.get("REFUND_ONLY_ACTIVE_PRODUCT").asBoolean();;

                        if(user.account_data.get("CUSTOM_CLIENT_DISCOUNT") != null)
                            user.CUSTOM_CLIENT_DISCOUNT = user.account_data.get("CUSTOM_CLIENT_DISCOUNT").asBoolean();

                        if(user.account_data.get("EXPIRATION_DATES_ONLY_ACTIVE_PRODUCT") != null)
                            user.EXPIRATION_DATES_ONLY_ACTIVE_PRODUCT = user.account_data.get("EXPIRATION_DATES_ONLY_ACTIVE_PRODUCT").asBoolean();;

                        if(user.account_data.get("MAX_DISTANCE_FROM_LOCATION") != null)
                            user.MAX_DISTANCE_FROM_LOCATION = user.account_data.get("MAX_DISTANCE_FROM_LOCATION").asInt();

                        if(user.account_data.get("ORDER_MODEL") != null)
                            user.ORDER_MODEL = user.account_data.get("ORDER_MODEL").asInt();

                        if(user.account_data.get("ACCOUNT_TYPE") != null)
                            user.ACCOUNT_TYPE = user.account_data.get("ACCOUNT_TYPE").asInt();

                        if(user.account_data.get("PAYMENT_VALUE") != null)
                            user.PAYMENT_VALUE = user.account_data.get("PAYMENT_VALUE").asInt();

                        if(user.account_data.get("DISPATCH_SORT") != null) {
                            ObjectMapper ma = new ObjectMapper();
                            user.DispatchSort = ma.readTree(user.account_data.get("DISPATCH_SORT").toString());
                        }

                        if(user.account_data.get("NOTIFICATION_REFRESH_INTERVAL") != null)
                            user.NOTIFICATION_REFRESH_INTERVAL = user.account_data.get("NOTIFICATION_REFRESH_INTERVAL").asInt();

                        if(user.account_data.get("OUT_OF_STOCK_ARTICLES_IN_ORDER") != null)
                            user.OUT_OF_STOCK_ARTICLES_IN_ORDER = user.account_data.get("OUT_OF_STOCK_ARTICLES_IN_ORDER").asInt(0);

                        if(user.account_data.get("ARTICLES_WITHOUT_PRICE_IN_ORDER") != null)
                            user.ARTICLES_WITHOUT_PRICE_IN_ORDER = user.account_data.get("ARTICLES_WITHOUT_PRICE_IN_ORDER").asInt(0);

                        if(user.account_data.get("LOCATION_IMPORTANCE") != null)
                            user.LOCATION_IMPORTANCE = user.account_data.get("LOCATION_IMPORTANCE").asInt(0);

                        if(user.account_data.get("STORE_CHECK") != null)
                            user.STORE_CHECK = user.account_data.get("STORE_CHECK").asBoolean();

                        if(user.account_data.get("ENABLE_STARTUP_SYNC") != null)
                            user.ENABLE_STARTUP_SYNC = user.account_data.get("ENABLE_STARTUP_SYNC").asBoolean();

                        if(user.account_data.get("SHOW_ONLY_ORDERED_PRODUCTS") != null)
                            user.SHOW_ONLY_ORDERED_PRODUCTS = user.account_data.get("SHOW_ONLY_ORDERED_PRODUCTS").asBoolean();

                        if(user.account_data.get("REFUND_MUST_HAVE_PRODUCT_CATEGORY") != null)
                            user.REFUND_MUST_HAVE_PRODUCT_CATEGORY = user.account_data.get("REFUND_MUST_HAVE_PRODUCT_CATEGORY").asBoolean();

                        if(user.account_data.get("LINE_OF_CREDIT_MUST_HAVE_PRODUCT_CATEGORY") != null)
                            user.LINE_OF_CREDIT_MUST_HAVE_PRODUCT_CATEGORY = user.account_data.get("LINE_OF_CREDIT_MUST_HAVE_PRODUCT_CATEGORY").asBoolean();

                        if(user.account_data.get("LATEST_ORDER_SETUP") != null)
                            user.LATEST_ORDER_SETUP = user.account_data.get("LATEST_ORDER_SETUP").asBoolean();

                        if(user.account_data.get("COPY_WITHOUT_VALUES") != null)
                            user.COPY_WITHOUT_VALUES = user.account_data.get("COPY_WITHOUT_VALUES").asBoolean();

                        if(user.account_data.get("BLOCK_CLIENTS_ORDER") != null)
                            user.BLOCK_CLIENTS_ORDER = user.account_data.get("BLOCK_CLIENTS_ORDER").asInt();
                    }

                    // Reads the same per-user keys as getUser_2 except SHOW_ANNOUNCEMENT,
                    // STOCKS_DISABLED and GALLERY_PHOTO_FORBIDDEN. Those fields stay as a new User
                    // has them.
                    if (user.data != null) {
                        if (user.data.get("PaymentDelay") != null)
                            user.payment_delay = user.data.get("PaymentDelay").asInt(0);

                        if (user.data.get("DeliveryDelay") != null)
                            user.delivery_delay = user.data.get("DeliveryDelay").asInt(0);

                        if (user.data.get("Percentage") != null)
                            user.discount_percentage = user.data.get("Percentage").asDouble(0.0);

                        if (user.data.get("ADD_DISCOUNT") != null) {
                            user.ADD_DISCOUNT = user.data.get("ADD_DISCOUNT").asBoolean();
                        }

                        if (user.data.get("ORDERS") != null) {
                            user.ORDERS = user.data.get("ORDERS").asBoolean();
                        }

                        if (user.data.get("VISITS") != null) {
                            user.VISITS = user.data.get("VISITS").asBoolean();
                        }

                        if (user.data.get("TASKS") != null) {
                            user.TASKS = user.data.get("TASKS").asBoolean();
                        }

                        if (user.data.get("REQUESTS") != null) {
                            user.REQUESTS = user.data.get("REQUESTS").asBoolean();
                        }

                        if (user.data.get("POS") != null) {
                            user.POS = user.data.get("POS").asBoolean();
                        }

                        if (user.data.get("ROUTES") != null) {
                            user.ROUTES = user.data.get("ROUTES").asBoolean();
                        }

                        if (user.data.get("SURVEYS") != null) {
                            user.SURVEYS = user.data.get("SURVEYS").asBoolean();
                        }

                        if (user.data.get("PRODUCTS") != null) {
                            user.PRODUCTS = user.data.get("PRODUCTS").asBoolean();
                        }

                        if (user.data.get("DOCUMENTS") != null) {
                            user.DOCUMENTS = user.data.get("DOCUMENTS").asBoolean();
                        }

                        if (user.data.get("REPORT_DEBTS") != null) {
                            user.REPORT_DEBTS = user.data.get("REPORT_DEBTS").asBoolean();
                        }

                        if (user.data.get("REPORT_SALES") != null) {
                            user.REPORT_SALES = user.data.get("REPORT_SALES").asBoolean();
                        }

                        if (user.data.get("REPORT_TEMPERATURE_SENSORS") != null) {
                            user.REPORT_TEMPERATURE_SENSORS = user.data.get("REPORT_TEMPERATURE_SENSORS").asBoolean();
                        }

                        if (user.data.get("MAX_DISCOUNT") != null) {
                            user.MAX_DISCOUNT = user.data.get("MAX_DISCOUNT").asDouble();
                        }

                        if (user.data.get("CAN_CREATE_ROUTE") != null) {
                            user.CAN_CREATE_ROUTE = user.data.get("CAN_CREATE_ROUTE").asBoolean();
                        }

                        if (user.data.get("CAN_MANAGE_CLIENT") != null) {
                            user.CAN_MANAGE_CLIENT = user.data.get("CAN_MANAGE_CLIENT").asBoolean();
                        }

                        if (user.data.get("CAN_MANAGE_EVENT") != null) {
                            user.CAN_MANAGE_EVENT = user.data.get("CAN_MANAGE_EVENT").asBoolean();
                        }

                        if (user.data.get("CAN_MANAGE_PROPOSAL") != null) {
                            user.CAN_MANAGE_PROPOSAL = user.data.get("CAN_MANAGE_PROPOSAL").asBoolean();
                        }

                        if (user.data.get("CAN_MANAGE_MARKETING_MATERIAL") != null) {
                            user.CAN_MANAGE_MARKETING_MATERIAL = user.data.get("CAN_MANAGE_MARKETING_MATERIAL").asBoolean();
                        }

                        if (user.data.get("CAN_MANAGE_LOCATION") != null) {
                            user.CAN_MANAGE_LOCATION = user.data.get("CAN_MANAGE_LOCATION").asBoolean();
                        }

                        if (user.data.get("LOCATIONS") != null) {
                            user.LOCATIONS = user.data.get("LOCATIONS").asBoolean();
                        }

                        if (user.data.get("GRATIS") != null) {
                            user.GRATIS = user.data.get("GRATIS").asBoolean();
                        }

                        if (user.data.get("PRODUCT_PLACEMENT") != null) {
                            user.PRODUCT_PLACEMENT = user.data.get("PRODUCT_PLACEMENT").asBoolean();
                        }

                        if (user.data.get("PLACEMENT") != null) {
                            user.PLACEMENT = user.data.get("PLACEMENT").asBoolean();
                        }

                        if (user.data.get("PRODUCT_PRICE") != null) {
                            user.PRODUCT_PRICE = user.data.get("PRODUCT_PRICE").asBoolean();
                        }

                        if (user.data.get("REPORT_TEMPERATURE_COLD_CHAIN") != null) {
                            user.REPORT_TEMPERATURE_COLD_CHAIN = user.data.get("REPORT_TEMPERATURE_COLD_CHAIN").asBoolean();
                        }

                        if (user.data.get("DISTRIBUTION_INDEX") != null) {
                            user.DISTRIBUTION_INDEX = user.data.get("DISTRIBUTION_INDEX").asBoolean();
                        }

                        if (user.data.get("CLIENTS") != null) {
                            user.CLIENTS = user.data.get("CLIENTS").asBoolean();
                        }

                        if (user.data.get("OUT_OF_STOCK") != null) {
                            user.OUT_OF_STOCK = user.data.get("OUT_OF_STOCK").asBoolean();
                        }

                        if (user.data.get("PLACEMENT_STATE") != null) {
                            user.PLACEMENT_STATE = user.data.get("PLACEMENT_STATE").asBoolean();
                        }

                        if (user.data.get("COMPETITION_ACTIVITY") != null) {
                            user.COMPETITION_ACTIVITY = user.data.get("COMPETITION_ACTIVITY").asBoolean();
                        }

                        if (user.data.get("promotion") != null) {
                            user.PROMOTION = user.data.get("promotion").asBoolean();
                        }

                        if (user.data.get("DISTRIBUTORS") != null) {
                            user.DISTRIBUTORS = user.data.get("DISTRIBUTORS").asBoolean();
                        }

                        if (user.data.get("CAN_MANAGE_DISTRIBUTOR") != null) {
                            user.CAN_MANAGE_DISTRIBUTOR = user.data.get("CAN_MANAGE_DISTRIBUTOR").asBoolean();
                        }

                        if (user.data.get("CAN_ADD_FREE_PRODUCTS") != null) {
                            user.CAN_ADD_FREE_PRODUCTS = user.data.get("CAN_ADD_FREE_PRODUCTS").asBoolean();
                        }

                        if (user.data.get("PROCESSES") != null) {
                            user.PROCESSES = user.data.get("PROCESSES").asBoolean();
                        }

                        if (user.data.get("USE_PROCESS") != null) {
                            user.USE_PROCESS = user.data.get("USE_PROCESS").asBoolean();
                        }

                        if (user.data.get("MERCHANDISE_FROM_ASSORTMENT") != null) {
                            user.MERCHANDISE_FROM_ASSORTMENT = user.data.get("MERCHANDISE_FROM_ASSORTMENT").asBoolean();
                        }

                        if (user.data.get("FORCE_MERCHANDISE_FROM_ASSORTMENT") != null) {
                            user.FORCE_MERCHANDISE_FROM_ASSORTMENT = user.data.get("FORCE_MERCHANDISE_FROM_ASSORTMENT").asBoolean();
                        }

                        if (user.data.get("FORCE_REPORT_DEBTS_PREVIEW") != null) {
                            user.FORCE_REPORT_DEBTS_PREVIEW = user.data.get("FORCE_REPORT_DEBTS_PREVIEW").asBoolean();
                        }

                        if (user.data.get("resource_allocation") != null) {
                            user.RESOURCE_ALLOCATION = user.data.get("resource_allocation").asBoolean();
                        }

                        if (user.data.get("expenses") != null) {
                            user.EXPENSES = user.data.get("expenses").asBoolean();
                        }

                        if (user.data.get("records") != null) {
                            user.RECORD = user.data.get("records").asBoolean();
                        }

                        if (user.data.get("retail_product_activity") != null) {
                            user.RETAIL_PRODUCT_ACTIVITY = user.data.get("retail_product_activity").asBoolean();
                        }

                        if (user.data.get("approvement") != null) {
                            user.APPROVEMENT = user.data.get("approvement").asBoolean();
                        }

                        if (user.data.get("shipment") != null) {
                            user.SHIPMENT = user.data.get("shipment").asBoolean();
                        }

                        // Same mapping as in getUser_2: application 1 sets AccessLevelID_GPS, 2
                        // sets AccessLevelID_MB, and other ids are skipped.
                        if (user.data.get("user_application_association") != null) {
                            for (int i = 0; i < user.data.get("user_application_association").size(); i++) {
                                JsonNode line = user.data.get("user_application_association").get(i);

                                switch (line.get("application_id").asInt(0)) {
                                    case 1:
                                        user.AccessLevelID_GPS = line.get("access_level_id").asInt(-1);
                                        break;
                                    case 2:
                                        user.AccessLevelID_MB = line.get("access_level_id").asInt(-1);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }

                        if (user.data.get("ProductCategories") != null) {
                            for (int i = 0; i < user.data.get("ProductCategories").size(); i++) {
                                JsonNode line = user.data.get("ProductCategories").get(i);
                                user.product_categories.add(line.get("cID").asLong());
                            }
                        }

                        if (user.data.get("PlacementCategories") != null) {
                            for (int i = 0; i < user.data.get("PlacementCategories").size(); i++) {
                                JsonNode line = user.data.get("PlacementCategories").get(i);
                                user.placement_categories.add(line.get("cID").asLong());
                            }
                        }

                        if (user.data.get("OutOfStockCompetition") != null) {
                            for (int i = 0; i < user.data.get("OutOfStockCompetition").size(); i++) {
                                JsonNode line = user.data.get("OutOfStockCompetition").get(i);
                                user.out_of_stock_competition.add(line.get("cID").asLong());
                            }
                        }
                    }

                    // Shared id lists are read with the shared mapper into ArrayList<Long>,
                    // replacing the field only when the key exists.
                    if (user.data != null && user.data.get("shared") != null && user.data.get("shared").get("group_list") != null) {
                        user.group_list = mapperTemp.readValue(user.data.get("shared").get("group_list").toString(), new TypeReference<ArrayList<Long>>() {
                        });
                    }
                    if (user.data != null && user.data.get("shared") != null && user.data.get("shared").get("user_list") != null) {
                        user.user_list = mapperTemp.readValue(user.data.get("shared").get("user_list").toString(), new TypeReference<ArrayList<Long>>() {
                        });
                    }
                    if (user.data != null && user.data.get("shared") != null && user.data.get("shared").get("client_list") != null) {
                        user.client_list = mapperTemp.readValue(user.data.get("shared").get("client_list").toString(), new TypeReference<ArrayList<Long>>() {
                        });
                    }
                    if (user.data != null && user.data.get("shared") != null  && user.data.get("shared").get("delivery_place_list") != null) {
                        user.delivery_place_list = mapperTemp.readValue(user.data.get("shared").get("delivery_place_list").toString(), new TypeReference<ArrayList<Long>>() {
                        });
                    }
                    if (user.data != null && user.data.get("shared") != null  && user.data.get("shared").get("location_list") != null) {
                        user.location_list = mapperTemp.readValue(user.data.get("shared").get("location_list").toString(), new TypeReference<ArrayList<Long>>() {
                        });
                    }

                    // Fills the same three notification switches from preferences, each defaulting
                    // to true.
                    try {
                        SharedPreferences pref = optimus.getInstance().getSharedPreferences("optimusprefs", Context.MODE_PRIVATE);
                        user.settings.put("notifications_smart_notifications", pref.getBoolean("settings_notifications_smart_notifications", true));
                        user.settings.put("notifications_notification_receive", pref.getBoolean("settings_notifications_notification_receive", true));
                        user.settings.put("notifications_notification_convenient_time", pref.getBoolean("settings_notifications_notification_convenient_time", true));
                    }catch (Exception e){}
                }
            }

            // There is no JOINED lookup in this method, so joined_users and JOINED stay as a new
            // User has them.
            if (c != null)
                c.close();
        } catch (Exception e) {
            optimus.AddError("getUser", e.getMessage(), e);
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }
        // On an exception, the partly filled user is still returned. Callers cannot tell a failed
        // load from a successful one.
        return user;
    }

    /**
     * While no location has been stored, each call builds a new Location at latitude 0.0 and
     * longitude 0.0 with accuracy 0. It is not stored, so later calls build another one.
     */
    public static Location get_current_location() {
        if (currentBestLocation != null) {
            return currentBestLocation;
        } else {
            Location newLocation = new Location("");
            newLocation.setLatitude(0.0);
            newLocation.setLongitude(0.0);
            newLocation.setAccuracy(0.0f);
            newLocation.setProvider("");

            return newLocation;
        }
    }

    public static void set_current_location(Location location) {
        currentBestLocation = location;
    }

    /**
     * Restores the order from DL_Temp the first time it is needed. If DL_Temp yields null, the
     * next call asks again. Exceptions are reported and null is returned.
     */
    public static Order getOrder() {
        if (currentOrder == null) {
            try {
                currentOrder = DL_Temp.GET_Order();
            } catch (Exception e) {
                optimus.AddError("getOrder", e.getMessage(), e);
            }
        }
        return currentOrder;
    }

    /**
     * Keeps one Temp record holding all five work-in-progress slots. This method replaces only the
     * order slot and keeps the other four. When all five are null, the record is deleted;
     * otherwise it is saved. For example, setOrder(null) while a visit is stored keeps a record
     * holding only the visit.
     */
    public static void setOrder(Order order) {
        try {
            currentOrder = order;

            // Starts from the stored Temp so the other slots survive. A new Temp is used only when
            // none exists yet.
            Temp temp = DL_Temp.Get();
            if (temp == null)
                temp = new Temp();

            temp.order = order;

            if (temp.record == null && order == null && temp.form == null && temp.process == null && temp.visit == null) {
                DL_Temp.Delete();
            } else {
                DL_Temp.AddOrUpdate(temp);
            }
        } catch (Exception e) {
            optimus.AddError("setOrder", e.getMessage(), e);
        }
    }

    /**
     * Same lazy restore as getOrder, for the form slot of the stored Temp.
     */
    public static Form getForm() {
        if (currentForm == null) {
            try {
                currentForm = DL_Temp.GET_Form();
            } catch (Exception e) {
                optimus.AddError("getOrder", e.getMessage(), e);
            }
        }
        return currentForm;
    }

    /**
     * Replaces only the form slot. The record is deleted once all five slots are null.
     */
    public static void setForm(Form form) {
        try {
            currentForm = form;

            Temp temp = DL_Temp.Get();
            if (temp == null)
                temp = new Temp();

            temp.form = form;

            if (temp.record == null && temp.order == null && form == null && temp.process == null && temp.visit == null) {
                DL_Temp.Delete();
            } else {
                DL_Temp.AddOrUpdate(temp);
            }
        } catch (Exception e) {
            optimus.AddError("setForm", e.getMessage(), e);
        }
    }

    /**
     * Same lazy restore as getOrder, for the visit slot.
     */
    public static Visit getVisit() {
        if (currentVisit == null) {
            try {
                currentVisit = DL_Temp.GET_Visit();
            } catch (Exception e) {
                optimus.AddError("getOrder", e.getMessage(), e);
            }
        }
        return currentVisit;
    }

    /**
     * Replaces only the visit slot of the stored Temp, keeping the other four.
     */
    public static void setVisit(Visit visit) {
        try {
            currentVisit = visit;

            Temp temp = DL_Temp.Get();
            if (temp == null)
                temp = new Temp();

            temp.visit = visit;

            if (temp.record == null && temp.order == null && temp.form == null && temp.process == null && visit == null) {
                DL_Temp.Delete();
            } else {
                DL_Temp.AddOrUpdate(temp);
            }
        } catch (Exception e) {
            optimus.AddError("setForm", e.getMessage(), e);
        }
    }

    /**
     * Same lazy restore as getOrder, for the process slot.
     */
    public static Process getProcess() {
        if (currentProcess == null) {
            try {
                currentProcess = DL_Temp.GET_Process();
            } catch (Exception e) {
                optimus.AddError("getProcess", e.getMessage(), e);
            }
        }
        return currentProcess;
    }

    /**
     * Replaces only the process slot. The emptiness check uses the new value for this slot and the
     * stored values for the others.
     */
    public static void setProcess(Process process) {
        try {
            currentProcess = process;

            Temp temp = DL_Temp.Get();
            if (temp == null)
                temp = new Temp();

            temp.process = process;

            if (temp.record == null && temp.order == null && temp.form == null && process == null && temp.visit == null) {
                DL_Temp.Delete();
            } else {
                DL_Temp.AddOrUpdate(temp);
            }
        } catch (Exception e) {
            optimus.AddError("setProcess", e.getMessage(), e);
        }
    }

    /**
     * Returns the static client as is, with no fallback to DL_Temp, so it is null until something
     * assigns it in this process.
     */
    public static Client getClient() {
        return currentClient;
    }

    /**
     * Same lazy restore as getOrder, for the record slot.
     */
    public static Record getRecord() {
        if (currentRecord == null) {
            try {
                currentRecord = DL_Temp.GET_Record();
            } catch (Exception e) {
                optimus.AddError("getRecord", e.getMessage(), e);
            }
        }
        return currentRecord;
    }

    /**
     * Replaces only the record slot. When record and the other four slots are all null, the stored
     * Temp is deleted.
     */
    public static void setRecord(Record record) {
        try {
            currentRecord = record;

            Temp temp = DL_Temp.Get();
            if (temp == null)
                temp = new Temp();

            temp.record = record;
            if (record == null && temp.order == null && temp.form == null && temp.process == null && temp.visit == null) {
                DL_Temp.Delete();
            } else {
                DL_Temp.AddOrUpdate(temp);
            }
        } catch (Exception e) {
            optimus.AddError("setRecord", e.getMessage(), e);
        }
    }

    public static void setTempUser(User user) {
        tempUser = user;
    }

    /**
     * Falls back to the signed-in user's locale. With no user, getUser_2 returns null, the field
     * access throws inside the try, and null is returned.
     */
    public static Locale getLocale() {
        try {
            if (currentLocale == null) {
                currentLocale = getUser_2().locale;
            }
        } catch (Exception e) {

        }

        return currentLocale;
    }

    /**
     * Returns a delay in milliseconds that grows with the number of order lines. It is 500 with no
     * order or at most 10 lines, and 5000 above 1000 lines.
     */
    public static int getCalculateTotalsInterval() {

        double result = 0.5;

        if (getOrder() != null) {
            // The checks run in ascending order, and each one that matches overrides the previous
            // value. For example, 600 lines pass the tests for more than 10, 50, 100 and 500,
            // giving 4.0, which becomes 4000 ms.
            if (getOrder().items.size() > 10) {
                result = 1.0;
            }

            if (getOrder().items.size() > 50) {
                result = 2.0;
            }

            if (getOrder().items.size() > 100) {
                result = 3.0;
            }

            if (getOrder().items.size() > 500) {
                result = 4.0;
            }

            if (getOrder().items.size() > 1000) {
                result = 5.0;
            }
        }
        // Scales seconds to milliseconds, for example 0.5 to 500.
        return (int) (result * 1000);
    }

    /**
     * A flag flipped by activityResumed and activityPaused. Nothing else in the class writes it.
     */
    private static boolean activityVisible;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    /**
     * The SERVER_URL key of "optimusprefs" (a base URL ending in "/api/") points URL and URL_Image
     * at another backend, e.g. a local one; unset, the hosts chosen by the caller stand.
     */
    public static void applyServerSetting(Context context) {
        String server = context.getSharedPreferences("optimusprefs", Context.MODE_PRIVATE).getString("SERVER_URL", "");
        // A non-empty SERVER_URL replaces both bases. onCreate calls this after setting its
        // defaults, so the preference wins over them.
        if (!server.equals("")) {
            URL = server;
            URL_Image = server + "Images/";
        }
    }

    /**
     * The order matters. The database helper comes first, then the default URLs, then the
     * SERVER_URL override, then the device id and version. Any exception skips the remaining steps
     * and leaves their fields at their defaults.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Must come before anything that loads a user, because both user loaders query through
            // dbHelper.
            dbHelper = DBHelper.getHelper(instance);

            SharedPreferences pref = this.getSharedPreferences("optimusprefs", Context.MODE_PRIVATE);
            // The DEBUG preference chooses both base URLs at startup. The image base is the API
            // base followed by "Images/".
            URL_Image = pref.getBoolean("DEBUG", false) ? "http://staging.backend.example/api/Images/" : "https://live.backend.example/api/Images/";
            URL = pref.getBoolean("DEBUG", false) ? "http://staging.backend.example/api/" : "https://live.backend.example/api/";
            applyServerSetting(this);
            // Read before the device-id step, but versionName is only stored afterwards. A failure
            // in between leaves App_Version at "0".
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);

            // Without READ_PHONE_STATE, IMEI keeps its "0" default.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                // From Android 10 (Q), the device id comes from Settings.Secure.ANDROID_ID. Older
                // versions use TelephonyManager.getDeviceId and fall back to ANDROID_ID when that
                // returns null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    IMEI = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
                } else {
                    TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager.getDeviceId() != null) {
                        IMEI = telephonyManager.getDeviceId();
                    } else {
                        IMEI = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
                    }
                }
            }
            App_Version = pInfo.versionName;

            try {
                boxStore = MyObjectBox.builder().androidContext(this).build();
            } catch (LinkageError e) {
                // ObjectBox ships its native library for some machines only; elsewhere no store.
            }
        } catch (Exception e) {
            // Reported while URL may already be set, but a report is sent only if a signed-in user
            // can be loaded.
            optimus.AddError("optimus_Application_OnCreate", e.getMessage(), e);
        }
    }

    /**
     * ACRA is initialised here, before onCreate, so crashes during startup are also reported.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ACRA.init(this);
    }

    /**
     * Builds the store on demand when onCreate could not. There is no LinkageError catch here, so
     * a missing native library throws to the caller.
     */
    public BoxStore getBoxStore() {
        if (boxStore == null) {
            boxStore = MyObjectBox.builder().androidContext(this).build();
        }
        return boxStore;
    }

    /**
     * Closes the store before deleting its files, as ObjectBox requires, then builds a new empty
     * store. It does nothing when no store exists.
     */
    public void deleteBoxStore() {
        if (boxStore != null) {
            boxStore.close();
            boxStore.deleteAllFiles();

            boxStore = MyObjectBox.builder().androidContext(this).build();
        }
    }
}
