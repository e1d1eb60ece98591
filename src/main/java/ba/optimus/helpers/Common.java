package ba.optimus.helpers;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import ba.optimus.R;
import ba.optimus.activities.HomeActivity;
import ba.optimus.activities.IntroActivity;
import ba.optimus.activities.SynchronizationActivity;
import ba.optimus.activities.orders.OrderActivity;
import ba.optimus.activities.visits.VisitActivity;
import ba.optimus.data.DL_Clients;
import ba.optimus.fragments.LoginFragment;
import ba.optimus.models.Form;
import ba.optimus.models.User;
import ba.optimus.models.Visit;
import ba.optimus.services.HubService;
import ba.optimus.services.LocationService;
import ba.optimus.services.NotificationService;
import ba.optimus.services.ProximityService;
import ba.optimus.services.SyncService;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.views.MapView;

/**
 * Static helpers shared by the whole app: number and date formatting, cursor rows as JSON, the
 * RxBus broadcast, option permissions and process steps of the logged-in user, and the session
 * itself (login, resume, logout, synchronization).
 */
public class Common {

    /**
     * Weekday names indexed like the route "day" field: 0 is Sunday, 1 Monday ... 6 Saturday. They
     * are taken in the default locale when the class is loaded.
     */
    public static String[] days = Arrays.copyOfRange(new DateFormatSymbols().getWeekdays(), 1, 8);

    /**
     * Source of ids for notifications that must not replace each other.
     */
    public static class NotificationID {
        // Id 1 is the status notification and 42/60 are fixed ids, so generated ids start above.
        private static final AtomicInteger c = new AtomicInteger(1000);

        public static int getID() {
            return c.incrementAndGet();
        }
    }

    //region Formatting

    /**
     * Two decimals, '.' as separator and no grouping, so the text can be parsed back with
     * Double.parseDouble (several screens do). Example: 1234.5 gives "1234.50".
     */
    public static String GenerateFormat(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * Two decimals with the thousands grouped, for display only. Example: 1234.5 gives "1,234.50".
     */
    public static String GenerateFormatWithDigits(double value) {
        DecimalFormat df = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US));
        return df.format(value);
    }

    /**
     * Like GenerateFormatWithDigits, followed by the account currency (account setting CURRENCY)
     * when one is set.
     */
    public static String GenerateFormatCurrency(double value) {
        String currency = "";
        try {
            User user = optimus.getUser_2();
            if (user != null && user.account_data != null && user.account_data.get("CURRENCY") != null)
                currency = user.account_data.get("CURRENCY").asText();
        } catch (Exception e) {
            optimus.AddError("Common GenerateFormatCurrency", e.getMessage(), e);
        }
        return currency.equals("") ? GenerateFormatWithDigits(value) : GenerateFormatWithDigits(value) + " " + currency;
    }

    /**
     * A whole number without decimals ("2"), anything else as Double.toString ("2.5").
     */
    public static String fmt(double d) {
        if (d == (long) d)
            return String.format(Locale.US, "%d", (long) d);
        else
            return String.format(Locale.US, "%s", d);
    }

    /**
     * Duration in seconds as HH:mm:ss. Example: 3725 gives "01:02:05".
     */
    public static String convertDurationtoString(long seconds) {
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, secs);
    }

    /**
     * Epoch milliseconds as "dd.MM.yyyy HH:mm".
     */
    public static String converMillisecondstoDate(long milliseconds) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(milliseconds));
    }

    /**
     * Rounds half up to the given number of decimals.
     */
    public static double round(double value, int places) {
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * True when the value is a number, or its text parses as a finite double. Callers pass
     * Strings, Editables and view tags.
     */
    public static boolean isNumeric(Object value) {
        if (value == null)
            return false;
        if (value instanceof Number)
            return true;
        try {
            double d = Double.parseDouble(value.toString());
            return !Double.isNaN(d) && !Double.isInfinite(d);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isValidEmail(CharSequence email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    //endregion

    //region Cursor to JSON

    /**
     * Every row of the cursor, from the first one whatever its position, as an array of objects
     * keyed by column name. Integers stay numbers, text stays text (JSON columns too), NULL becomes
     * null.
     */
    public static ArrayNode cur2ArrayNode(Cursor cursor) {
        ArrayNode array = JsonNodeFactory.instance.arrayNode();
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    array.add(row2ObjectNode(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            optimus.AddError("Common cur2ArrayNode", e.getMessage(), e);
        }
        return array;
    }

    /**
     * The current row as an object. A cursor not yet moved is moved to its first row. With no row
     * the object is empty.
     */
    public static JsonNode cur2JsonNode(Cursor cursor) {
        ObjectNode node = JsonNodeFactory.instance.objectNode();
        try {
            if (move_to_row(cursor))
                node = row2ObjectNode(cursor);
        } catch (Exception e) {
            optimus.AddError("Common cur2JsonNode", e.getMessage(), e);
        }
        return node;
    }

    /**
     * Every row, from the first, as an org.json array of row objects (the form the uploads post).
     */
    public static JSONArray cur2JsonArray(Cursor cursor) {
        JSONArray array = new JSONArray();
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    array.put(row2JSONObject(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            optimus.AddError("Common cur2JsonArray", e.getMessage(), e);
        }
        return array;
    }

    /**
     * The current row as an org.json object {column: value}. A cursor not yet moved is moved to its
     * first row. With no row the object is empty.
     */
    public static JSONObject cur2JsonObject(Cursor cursor) {
        JSONObject object = new JSONObject();
        try {
            if (move_to_row(cursor))
                object = row2JSONObject(cursor);
        } catch (Exception e) {
            optimus.AddError("Common cur2JsonObject", e.getMessage(), e);
        }
        return object;
    }

    private static boolean move_to_row(Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0)
            return false;
        if (cursor.isBeforeFirst())
            return cursor.moveToFirst();
        return !cursor.isAfterLast();
    }

    private static ObjectNode row2ObjectNode(Cursor cursor) {
        ObjectNode node = JsonNodeFactory.instance.objectNode();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String name = cursor.getColumnName(i);
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    node.put(name, cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    node.put(name, cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    node.put(name, cursor.getString(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    node.put(name, cursor.getBlob(i));
                    break;
                default:
                    node.putNull(name);
                    break;
            }
        }
        return node;
    }

    private static JSONObject row2JSONObject(Cursor cursor) throws Exception {
        JSONObject object = new JSONObject();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String name = cursor.getColumnName(i);
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    object.put(name, cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    object.put(name, cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    object.put(name, cursor.getString(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    object.put(name, Base64.encodeToString(cursor.getBlob(i), Base64.NO_WRAP));
                    break;
                default:
                    object.put(name, JSONObject.NULL);
                    break;
            }
        }
        return object;
    }

    //endregion

    //region Sorting

    /**
     * A new array with the elements ordered by the text of key, ignoring case.
     */
    public static ArrayNode sort_array(ArrayNode array, final String key) {
        return sorted(array, new Comparator<JsonNode>() {
            @Override
            public int compare(JsonNode a, JsonNode b) {
                return a.path(key).asText().compareToIgnoreCase(b.path(key).asText());
            }
        });
    }

    /**
     * A new array with the elements ordered by the numeric value of key, smallest first.
     */
    public static ArrayNode sort_array_by_number(ArrayNode array, final String key) {
        return sorted(array, new Comparator<JsonNode>() {
            @Override
            public int compare(JsonNode a, JsonNode b) {
                return Double.compare(a.path(key).asDouble(), b.path(key).asDouble());
            }
        });
    }

    /**
     * A new array with the elements ordered by the numeric value of key, largest first.
     */
    public static ArrayNode sort_array_by_number_desc(ArrayNode array, final String key) {
        return sorted(array, new Comparator<JsonNode>() {
            @Override
            public int compare(JsonNode a, JsonNode b) {
                return Double.compare(b.path(key).asDouble(), a.path(key).asDouble());
            }
        });
    }

    private static ArrayNode sorted(ArrayNode array, Comparator<JsonNode> comparator) {
        ArrayNode result = JsonNodeFactory.instance.arrayNode();
        if (array == null)
            return result;
        List<JsonNode> list = new ArrayList<>();
        for (JsonNode item : array)
            list.add(item);
        Collections.sort(list, comparator);
        result.addAll(list);
        return result;
    }

    //endregion

    /**
     * Publishes on RxBus channel 0. Receivers compare the message by reference with their
     * literals, so it is passed on unchanged.
     */
    public static void send_broadcast(String message, JsonNode node, ArrayNode arrayNode) {
        try {
            RxBus.publish(0, new EventData(message, node, arrayNode));
        } catch (Exception e) {
            optimus.AddError("Common send_broadcast", e.getMessage(), e);
        }
    }

    //region Permissions

    /**
     * Looks the option up in the user settings array "permissions", whose entries look like
     * {"option_id": 6, "add": true, "view": true, "edit": true, "delete": true}. True only when the
     * entry for the option exists and its action reads as value. An option without an entry is not
     * granted.
     */
    public static boolean check_option_permission(long option_id, String action, String value) {
        try {
            User user = optimus.getUser_2();
            if (user == null || user.data == null || user.data.get("permissions") == null)
                return false;

            for (JsonNode permission : user.data.get("permissions")) {
                if (permission.path("option_id").asLong() == option_id) {
                    return permission.get(action) != null && permission.get(action).asText().equals(value);
                }
            }
        } catch (Exception e) {
            optimus.AddError("Common check_option_permission", e.getMessage(), e);
        }
        return false;
    }

    public static int setAddButtonVisibility(long option_id) {
        return check_option_permission(option_id, "add", "true") ? View.VISIBLE : View.GONE;
    }

    public static int setEditButtonVisibility(long option_id) {
        return check_option_permission(option_id, "edit", "true") ? View.VISIBLE : View.GONE;
    }

    //endregion

    //region Process steps

    /**
     * Without a running process every step counts as current, so screens work freely. With one,
     * only the step the process log has started (last entry at status -1 or -2) is current.
     */
    public static boolean check_is_current_step(int option_id) {
        try {
            ba.optimus.models.Process process = optimus.getProcess();
            if (process == null)
                return true;

            JsonNode steps = process.log.get("steps");
            if (steps == null || steps.size() == 0)
                return false;

            JsonNode last_step = steps.get(steps.size() - 1);
            int status = last_step.path("status").asInt();
            return (status == -1 || status == -2) && last_step.path("option_id").asInt() == option_id;
        } catch (Exception e) {
            optimus.AddError("Common check_is_current_step", e.getMessage(), e);
        }
        return false;
    }

    /**
     * occurance_count of the process step that the last log entry belongs to. Log entry i belongs
     * to the i-th leaf step of the definition, as on the process screen. 0 when there is none.
     */
    public static int check_step_occurrence() {
        try {
            ba.optimus.models.Process process = optimus.getProcess();
            if (process == null || process.data == null || process.log.get("steps") == null || process.log.get("steps").size() == 0)
                return 0;

            ArrayList<JsonNode> leaves = new ArrayList<>();
            collect_leaf_steps(process.data.get("steps"), leaves);

            int index = process.log.get("steps").size() - 1;
            if (index < leaves.size())
                return leaves.get(index).path("occurance_count").asInt(0);
        } catch (Exception e) {
            optimus.AddError("Common check_step_occurrence", e.getMessage(), e);
        }
        return 0;
    }

    /**
     * Depth first and in display order; a node without is_group counts as a leaf.
     */
    private static void collect_leaf_steps(JsonNode steps, ArrayList<JsonNode> leaves) {
        if (steps == null)
            return;
        for (JsonNode step : steps) {
            if (step.has("children"))
                collect_leaf_steps(step.get("children"), leaves);
            if (!step.path("is_group").asBoolean(false))
                leaves.add(step);
        }
    }

    /**
     * Called when a section is left with unsaved entries. Asks whether to leave it: yes drops the
     * unsaved form, no opens the section again as it was (the instance passed in).
     */
    public static void check_section_is_for_close(final FragmentActivity activity, final Fragment fragment) {
        try {
            if (activity == null || fragment == null || activity.isFinishing() || activity.isDestroyed() || activity.isChangingConfigurations())
                return;

            // Taken now: once the fragment is fully removed it forgets its container and tag.
            final int container_id = fragment.getId();
            final String tag = fragment.getTag();
            final boolean as_dialog = fragment instanceof DialogFragment && container_id == 0 && ((DialogFragment) fragment).getShowsDialog();

            final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.question_dialog);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.setCancelable(false);
            ((TextView) dialog.findViewById(R.id.title)).setText(R.string.warning);
            ((TextView) dialog.findViewById(R.id.text)).setText(R.string.warning_exit_text);

            dialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        optimus.setForm(null);
                        dialog.dismiss();
                    } catch (Exception e) {
                        optimus.AddError("Common check_section_is_for_close", e.getMessage(), e);
                    }
                }
            });
            dialog.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();
                        reopen_fragment(activity, fragment, container_id, tag, as_dialog);
                    } catch (Exception e) {
                        optimus.AddError("Common check_section_is_for_close", e.getMessage(), e);
                    }
                }
            });
            dialog.show();
        } catch (Exception e) {
            optimus.AddError("Common check_section_is_for_close", e.getMessage(), e);
        }
    }

    /**
     * Called when a list screen of a running process step closes after something was saved. With
     * a started step it asks whether the step is done: yes broadcasts message (the event that
     * completes the step), no opens the screen again to go on with it.
     */
    public static void check_to_continue_process_step(final FragmentActivity activity, final String message, final Fragment fragment) {
        try {
            ba.optimus.models.Process process = optimus.getProcess();
            if (process == null || process.log.get("steps") == null || process.log.get("steps").size() == 0)
                return;

            JsonNode last_step = process.log.get("steps").get(process.log.get("steps").size() - 1);
            if (last_step.path("status").asInt() != -1 && last_step.path("status").asInt() != -2)
                return;

            if (activity == null || activity.isFinishing() || activity.isDestroyed() || activity.isChangingConfigurations())
                return;

            final int container_id = fragment != null ? fragment.getId() : 0;
            final String tag = fragment != null ? fragment.getTag() : null;
            final boolean as_dialog = fragment instanceof DialogFragment && container_id == 0 && ((DialogFragment) fragment).getShowsDialog();

            final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.question_dialog);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.setCancelable(false);
            ((TextView) dialog.findViewById(R.id.title)).setText(R.string.question);
            ((TextView) dialog.findViewById(R.id.text)).setText(R.string.complete_step);

            dialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();
                        send_broadcast(message, null, null);
                    } catch (Exception e) {
                        optimus.AddError("Common check_to_continue_process_step", e.getMessage(), e);
                    }
                }
            });
            dialog.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();
                        if (fragment != null)
                            reopen_fragment(activity, fragment, container_id, tag, as_dialog);
                    } catch (Exception e) {
                        optimus.AddError("Common check_to_continue_process_step", e.getMessage(), e);
                    }
                }
            });
            dialog.show();
        } catch (Exception e) {
            optimus.AddError("Common check_to_continue_process_step", e.getMessage(), e);
        }
    }

    /**
     * Shows the fragment again where it was: as a dialog, or in its container on the back stack. A
     * fragment that never had a container goes over the whole content.
     */
    private static void reopen_fragment(FragmentActivity activity, Fragment fragment, int container_id, String tag, boolean as_dialog) {
        if (activity.isFinishing() || activity.isDestroyed())
            return;

        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm.isStateSaved())
            return;

        if (as_dialog) {
            ((DialogFragment) fragment).show(fm, tag);
        } else {
            fm.beginTransaction()
                    .add(container_id != 0 ? container_id : android.R.id.content, fragment, tag)
                    .addToBackStack(null)
                    .commit();
        }
    }

    //endregion

    //region Visits, orders and forms

    /**
     * Keeps an ongoing notification for the running visit (its client, delivery place or location);
     * a tap opens the visit. With no running visit the notification is removed.
     */
    public static void set_visit_notification(FragmentActivity activity) {
        try {
            Context context = optimus.getInstance();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Visit visit = optimus.getVisit();
            if (visit == null || visit.startDT == 0 || visit.endDT > 0) {
                notificationManager.cancel("VISIT", 42);
                return;
            }

            String name = "";
            if (visit.client != null)
                name = visit.client.Name;
            if (visit.delivery_place != null)
                name = visit.delivery_place.Name;
            if (visit.location != null)
                name = visit.location.Name;

            String channelId = "optimus_channel_01";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(channelId) == null) {
                notificationManager.createNotificationChannel(new NotificationChannel(channelId, "OPTIMUS Channel", NotificationManager.IMPORTANCE_LOW));
            }

            Intent intent = new Intent(context, VisitActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 42, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(R.drawable.ic_optimus)
                    .setContentTitle(name)
                    .setContentText(context.getString(R.string.visitStarted))
                    .setWhen(visit.startDT)
                    .setShowWhen(true)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(pendingIntent);

            notificationManager.notify("VISIT", 42, builder.build());
        } catch (Exception e) {
            optimus.AddError("Common set_visit_notification", e.getMessage(), e);
        }
    }

    /**
     * A delivery place without coordinates gets the current position, when a usable fix exists.
     */
    public static void check_if_delivery_place_has_location(long ClientID, long DeliveryPlaceID) {
        try {
            if (ClientID > 0 && DeliveryPlaceID > 0 && !DL_Clients.CheckGEO_DeliveryPlace(DeliveryPlaceID)) {
                Location location = optimus.get_current_location();
                if (location.getAccuracy() > 0) {
                    // Stored as degrees times 10^7.
                    long latitude = (long) (location.getLatitude() * 1e7);
                    long longitude = (long) (location.getLongitude() * 1e7);
                    if (latitude != 0 && longitude != 0)
                        DL_Clients.UpdateDeliveryPlaceLocation(DeliveryPlaceID, latitude, longitude);
                }
            }
        } catch (Exception e) {
            optimus.AddError("Common check_if_delivery_place_has_location", e.getMessage(), e);
        }
    }

    /**
     * Called when a new order is asked for. With no open order the order screen opens and starts
     * one. With an open order the user chooses to continue it or to discard it and start anew.
     */
    public static void CheckOrder(final FragmentActivity activity) {
        try {
            if (optimus.getOrder() == null) {
                open_order(activity);
                return;
            }

            final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.confirm_layout);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            ((TextView) dialog.findViewById(R.id.title)).setText(R.string.active_order);
            ((TextView) dialog.findViewById(R.id.text)).setText(R.string.question_about_active_order);
            ((TextView) dialog.findViewById(R.id.btn_yes)).setText(R.string.continue_);
            ((TextView) dialog.findViewById(R.id.btn_no)).setText(R.string.discard);

            dialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();
                        open_order(activity);
                    } catch (Exception e) {
                        optimus.AddError("Common CheckOrder", e.getMessage(), e);
                    }
                }
            });
            dialog.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();
                        optimus.setOrder(null);
                        open_order(activity);
                    } catch (Exception e) {
                        optimus.AddError("Common CheckOrder", e.getMessage(), e);
                    }
                }
            });
            dialog.show();
        } catch (Exception e) {
            optimus.AddError("Common CheckOrder", e.getMessage(), e);
        }
    }

    /**
     * ORDER_MODEL 3 uses the quantity-and-distributors order screen, every other value the
     * standard one.
     */
    private static void open_order(Activity activity) {
        if (optimus.getUser_2().ORDER_MODEL == 3)
            activity.startActivity(new Intent(activity, ba.optimus.activities.orders.quantity_and_distributors.OrderActivity.class));
        else
            activity.startActivity(new Intent(activity, OrderActivity.class));
    }

    /**
     * Called after the visit ended while a form was still open. The form cannot be finished
     * without its visit, so it is dropped and the user is told.
     */
    public static void CheckForm(FragmentActivity activity) {
        try {
            Form form = optimus.getForm();
            if (form == null)
                return;

            optimus.setForm(null);
            Context context = activity != null ? activity : optimus.getInstance();
            Notifications.showNotification(context, "", context.getString(R.string.data_successfully_not_saved), 2);
        } catch (Exception e) {
            optimus.AddError("Common CheckForm", e.getMessage(), e);
        }
    }

    /**
     * Offers to start a visit, for an order begun while none is running.
     */
    public static void ProposeVisit(final Activity activity) {
        try {
            if (optimus.getVisit() != null || !optimus.getUser_2().VISITS)
                return;

            final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.question_dialog);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            ((TextView) dialog.findViewById(R.id.title)).setText(R.string.visit_cust);
            ((TextView) dialog.findViewById(R.id.text)).setText(R.string.popup_text_visit_needs_to_be_started);

            dialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();
                        activity.startActivity(new Intent(activity, VisitActivity.class));
                    } catch (Exception e) {
                        optimus.AddError("Common ProposeVisit", e.getMessage(), e);
                    }
                }
            });
            dialog.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            optimus.AddError("Common ProposeVisit", e.getMessage(), e);
        }
    }

    //endregion

    //region Session

    /**
     * Posts the credentials to user/Login off the main thread. On success the user row is stored
     * as the signed-in one, the language applied, the services started and the home screen opened
     * in place of the login activity. On failure the server message is shown and the form stays.
     */
    public static void Login(final FragmentActivity activity, final String username, final String password, final String language, Boolean isDebug, View view) {
        try {
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            if (!isNetworkAvailable()) {
                Notifications.showNotification(activity, "", activity.getString(R.string.alert_no_network), 2);
                LoginFragment.resetButton();
                return;
            }

            Observable.fromCallable(new Callable<JsonNode>() {
                @Override
                public JsonNode call() throws Exception {
                    JSONObject postData = new JSONObject();
                    postData.put("username", username);
                    postData.put("password", password);
                    postData.put("language", language);

                    String response = new CustomHttpClient().post(optimus.URL + "user/Login", postData.toString());
                    JsonNode result = TextUtils.isEmpty(response) ? null : new ObjectMapper().readTree(response);
                    if (result == null)
                        result = JsonNodeFactory.instance.objectNode();

                    if (result.path("status_code").asInt() == 200 && result.get("obj") != null && result.get("obj").isObject()) {
                        save_login(result.get("obj"), password, language);
                    }
                    return result;
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<JsonNode>() {
                        @Override
                        public void accept(JsonNode result) {
                            try {
                                if (result.path("status_code").asInt() == 200 && result.get("obj") != null && result.get("obj").isObject() && optimus.getUser_2() != null) {
                                    apply_locale(activity, optimus.getUser_2().locale);
                                    start_session(activity);
                                } else {
                                    String message = result.path("message").asText("");
                                    if (message.equals(""))
                                        message = activity.getString(R.string.notification_error);
                                    Notifications.showNotification(activity, "", message, 1);
                                    LoginFragment.resetButton();
                                }
                            } catch (Exception e) {
                                optimus.AddError("Common Login", e.getMessage(), e);
                                LoginFragment.resetButton();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            Exception e = new Exception(throwable);
                            optimus.AddError("Common Login", e.getMessage(), e);
                            Notifications.showNotification(activity, "", activity.getString(R.string.notification_error), 1);
                            LoginFragment.resetButton();
                        }
                    });
        } catch (Exception e) {
            optimus.AddError("Common Login", e.getMessage(), e);
            LoginFragment.resetButton();
        }
    }

    /**
     * Writes the user of a successful login into the login table as the one signed-in row
     * (sign_out_date 0); an earlier row of the same user and account is refreshed. The cached user
     * is reset so the next getUser_2 reads this row.
     */
    private static void save_login(JsonNode obj, String password, String language) {
        ContentValues values = new ContentValues();
        values.put("user_id", obj.path("user_id").asLong());
        values.put("firstname", obj.path("firstname").asText());
        values.put("lastname", obj.path("lastname").asText());
        values.put("account_id", obj.path("account_id").asLong());
        values.put("account_name", obj.path("account_name").asText());
        values.put("access_level_id", obj.path("access_level_id").asInt());
        values.put("email_address", obj.path("email_address").asText());
        values.put("password", obj.hasNonNull("password") ? obj.get("password").asText() : password);
        values.put("url", obj.hasNonNull("url") ? obj.get("url").asText() : optimus.URL);
        values.put("language", !TextUtils.isEmpty(language) ? language : obj.path("language").asText(""));
        values.put("user_settings", json_text(obj.get("user_settings")));
        values.put("account_settings", json_text(obj.get("account_settings")));
        values.put("sign_out_date", 0);

        // Only one row may be signed in.
        ContentValues signOut = new ContentValues();
        signOut.put("sign_out_date", System.currentTimeMillis());
        optimus.dbHelper.getDB().update("login", signOut, "sign_out_date = ?", new String[]{"0"});

        String[] args = new String[]{Long.toString(obj.path("user_id").asLong()), Long.toString(obj.path("account_id").asLong())};
        if (optimus.dbHelper.getDB().update("login", values, "user_id = ? AND account_id = ?", args) == 0)
            optimus.dbHelper.getDB().insert("login", null, values);

        optimus.setUser(null);
        optimus.getUser_2();
    }

    /**
     * Settings may come as a JSON object or as JSON text; both are stored as text.
     */
    private static String json_text(JsonNode node) {
        if (node == null || node.isNull())
            return "{}";
        return node.isTextual() ? node.asText() : node.toString();
    }

    private static void apply_locale(Activity activity, Locale locale) {
        if (locale == null)
            return;
        optimus.currentLocale = locale;
        Locale.setDefault(locale);
        Configuration config = new Configuration(activity.getBaseContext().getResources().getConfiguration());
        config.setLocale(locale);
        activity.getBaseContext().getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Resumes the stored user: starts the background services and opens the home screen.
     */
    public static void Authenticate(Activity activity) {
        try {
            if (optimus.getUser_2() == null)
                return;
            start_session(activity);
        } catch (Exception e) {
            optimus.AddError("Common Authenticate", e.getMessage(), e);
        }
    }

    /**
     * Shared end of Login and Authenticate.
     */
    private static void start_session(Activity activity) {
        start_services(activity);

        Intent intent = new Intent(activity, HomeActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * None of the services calls startForeground, so all are started as plain services.
     */
    private static void start_services(Context context) {
        context.startService(new Intent(context, NotificationService.class));
        context.startService(new Intent(context, SyncService.class));
        context.startService(new Intent(context, LocationService.class));
        context.startService(new Intent(context, ProximityService.class));
        context.startService(new Intent(context, HubService.class));
    }

    /**
     * Signs the user out (sign_out_date = now on the signed-in row) and stops the background
     * services. With show_login the login screen is started anew.
     */
    public static void LogOut(Context context, boolean show_login) {
        try {
            context.stopService(new Intent(context, HubService.class));
            context.stopService(new Intent(context, ProximityService.class));
            context.stopService(new Intent(context, LocationService.class));
            context.stopService(new Intent(context, SyncService.class));
            context.stopService(new Intent(context, NotificationService.class));
        } catch (Exception e) {
            optimus.AddError("Common LogOut", e.getMessage(), e);
        }

        try {
            ContentValues values = new ContentValues();
            values.put("sign_out_date", System.currentTimeMillis());
            optimus.dbHelper.getDB().update("login", values, "sign_out_date = ?", new String[]{"0"});
        } catch (Exception e) {
            optimus.AddError("Common LogOut", e.getMessage(), e);
        }

        optimus.setUser(null);
        ProximityService.client = null;
        ProximityService.deliveryPlace = null;
        ProximityService.mDeliveryPlace = null;

        try {
            if (show_login) {
                Intent intent = new Intent(context, IntroActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            optimus.AddError("Common LogOut", e.getMessage(), e);
        }
    }

    /**
     * Opens the synchronization screen for a full synchronization (type 0).
     */
    public static void Sync(FragmentActivity activity, boolean isComplete) {
        try {
            Intent intent = new Intent(activity, SynchronizationActivity.class);
            intent.putExtra("OptionID", 0);
            intent.putExtra("isComplete", isComplete);
            activity.startActivity(intent);
        } catch (Exception e) {
            optimus.AddError("Common Sync", e.getMessage(), e);
        }
    }

    public static void deleteCache(Context context) {
        try {
            delete_dir(context.getCacheDir());
        } catch (Exception e) {
            optimus.AddError("Common deleteCache", e.getMessage(), e);
        }
    }

    private static boolean delete_dir(File dir) {
        if (dir == null)
            return false;
        if (dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null)
                for (String child : children)
                    delete_dir(new File(dir, child));
        }
        return dir.delete();
    }

    //endregion

    //region Device

    /**
     * Also records in optimus.MOBILE_DATA whether the connection is a mobile one.
     */
    public static boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager) optimus.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            boolean connected = info != null && info.isConnected();
            optimus.MOBILE_DATA = connected && info.getType() == ConnectivityManager.TYPE_MOBILE;
            return connected;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isServiceRunning(Context context, String className) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (service.service.getClassName().equals(className))
                    return true;
            }
        } catch (Exception e) {
            optimus.AddError("Common isServiceRunning", e.getMessage(), e);
        }
        return false;
    }

    /**
     * Language code of the app locale, sent to the server as "culture".
     */
    public static String get_current_culture() {
        Locale locale = optimus.getLocale();
        return locale != null && !TextUtils.isEmpty(locale.getLanguage()) ? locale.getLanguage() : "bs";
    }

    public static boolean check_is_weekend() {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        return day == Calendar.SATURDAY || day == Calendar.SUNDAY;
    }

    /**
     * False when the user switched notifications off, and, with "convenient time" on, at weekends
     * and outside 06:00 - 22:59.
     */
    public static boolean check_user_notification_settings() {
        try {
            User user = optimus.getUser_2();
            if (user == null)
                return false;

            if (!user.settings.path("notifications_notification_receive").asBoolean(true))
                return false;

            if (user.settings.path("notifications_notification_convenient_time").asBoolean(false)) {
                int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                if (check_is_weekend() || hour < 6 || hour > 22)
                    return false;
            }
            return true;
        } catch (Exception e) {
            optimus.AddError("Common check_user_notification_settings", e.getMessage(), e);
        }
        return false;
    }

    /**
     * The next day after date that is a business day (Monday to Friday, and Saturday when
     * saturday_included), keeping the time of day, in epoch milliseconds.
     */
    public static Long getNextBusinessDay(Date date, boolean saturday_included) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        do {
            c.add(Calendar.DATE, 1);
        } while (c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || (!saturday_included && c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY));
        return c.getTimeInMillis();
    }

    /**
     * Great-circle distance in metres between two points given in degrees.
     */
    public static Double distFrom(double lat1, double lng1, double lat2, double lng2) {
        double earthRadius = 6371000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return earthRadius * c;
    }

    /**
     * A new, timestamped JPEG file in the app's external Pictures folder, as the Uri a camera app
     * writes to (through the app's FileProvider from Android 7 on). Null for other media types.
     */
    public static Uri getOutputMediaFileUri(int mediaType) {
        try {
            if (mediaType != MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
                return null;

            Context context = optimus.getInstance();
            File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (dir == null)
                return null;
            if (!dir.exists())
                dir.mkdirs();

            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            File file = new File(dir, "IMG_" + timeStamp + ".jpg");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                return FileProvider.getUriForFile(context, context.getPackageName() + ".FileProvider", file);
            else
                return Uri.fromFile(file);
        } catch (Exception e) {
            optimus.AddError("Common getOutputMediaFileUri", e.getMessage(), e);
        }
        return null;
    }

    /**
     * The image URL with the user's Authorization header, for Glide.
     */
    public static GlideUrl get_glider_url_with_header(String url) {
        return new GlideUrl(url, new LazyHeaders.Builder()
                .addHeader("Authorization", CustomHttpClient.get_header_string())
                .build());
    }

    public static void setMapParameters(MapView mapView) {
        mapView.setTileSource(TileSourceFactory.MAPNIK);
        mapView.setMultiTouchControls(true);
    }

    //endregion
}
