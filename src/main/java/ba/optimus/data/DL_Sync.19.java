package ba.optimus.data;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import ba.optimus.R;
import ba.optimus.activities.BlankActivity;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.helpers.optimus;
import ba.optimus.services.NotificationService;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.requery.android.database.sqlite.SQLiteDatabase;
import org.json.JSONObject;

public class DL_Sync {
    private static String className = "DL_Sync";
    private static String methodName = "";
    /**
     * Initialized once at class load, so optimus.dbHelper must be ready before this class is first
     * touched. Writes go through db; the max query uses db_readonly.
     */
    private static SQLiteDatabase db = optimus.dbHelper.getDB();
    private static SQLiteDatabase db_readonly = optimus.dbHelper.get_db_readonly();

    /**
     * Downloads forms in pages of 2500, upserts each into the local form table and broadcasts
     * progress. A full synchronization requests from modification_date 0; otherwise only records
     * newer than the local maximum are requested. Returns the number of records processed, or 0
     * when the server reports a status_code other than 200.
     */
    public static Integer Load_Forms(Boolean full_synchronization, Boolean allow_send_broadcasts) {
        int current_record = 0;
        ObjectNode msg = JsonNodeFactory.instance.objectNode();
        try {
            msg.put("status_code", 200);
            msg.put("message", optimus.getInstance().getString(R.string.text_loading_records));
            msg.put("total", 0);
            msg.put("current", 0);
            // A copy is sent each time because msg keeps being changed after the broadcast.
            if (allow_send_broadcasts) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", msg.deepCopy(), null);

            // methodName is a static shared field and only feeds the error log in the catch block.
            methodName = "Load_Forms";

            String q = "";
            JSONObject json;
            json = new JSONObject();
            json.put("modification_date", 0);

            //get max modification_date
            if (!full_synchronization) {
                q = "SELECT MAX(modification_date) FROM form";
                Cursor c_max = db_readonly.rawQuery(q, null);
                // Adds 1000 to the newest local modification_date so the request starts past it.
                // An empty table still returns one row from MAX, holding NULL.
                if (c_max.moveToFirst()) json.put("modification_date", (c_max.getLong(0) + 1000));
                c_max.close();
            }

            Integer total_records;
            Integer limitTemp = 2500;
            boolean users_created = false;

            //get count
            String urlFunction = "GET_Forms_Count";

            // get count of forms
            JSONObject jsonObj = new JSONObject(new CustomHttpClient().post(optimus.URL + "forms/" + urlFunction, json.toString()));
            total_records = jsonObj.getInt("obj");
            Integer intLimit = limitTemp;

            // number of loops
            int limits = ((total_records + intLimit - 1) / intLimit);

            msg.put("total", total_records);

            for (int lLoops = 0; lLoops < limits; lLoops++) {

                // offset and limit go into the same object as modification_date, so every page
                // keeps the same date filter.
                json.put("offset", lLoops * intLimit);
                json.put("limit", intLimit);
                // get parser
                urlFunction = "GET_Forms";
                JsonParser json_parse = new CustomHttpClient().postParser(optimus.URL + "forms/" + urlFunction, json.toString());

                JsonToken jsonToken = JsonToken.NOT_AVAILABLE;

                jsonToken = json_parse.nextToken();
                // A page whose body does not start with an object is skipped without any error.
                if (jsonToken == JsonToken.START_OBJECT) {
                    String status = "";
                    String message = "";
                    String result_name = "";
                    Integer result_status_code = 0;

                    while (true) {
                        jsonToken = json_parse.nextToken();
                        if (jsonToken == JsonToken.END_OBJECT) break;

                        if (jsonToken == JsonToken.FIELD_NAME) {
                            String field_name = json_parse.getCurrentName();
                            jsonToken = json_parse.nextToken();
                            if (field_name.compareToIgnoreCase("status") == 0) status = json_parse.getValueAsString("");
                            if (field_name.compareToIgnoreCase("message") == 0) message = json_parse.getValueAsString("");
                            if (field_name.compareToIgnoreCase("status_code") == 0) result_status_code = json_parse.getValueAsInt(0);
                            // status_code and message must come before result in the response,
                            // because they are checked here. If they arrive later,
                            // result_status_code is still 0 and the method returns 0.
                            if (field_name.compareToIgnoreCase("result") == 0) {
                                msg.put("status_code", Integer.toString(result_status_code));
                                if (result_status_code != 200) {
                                    msg.put("message", message);
                                    if (allow_send_broadcasts) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", msg.deepCopy(), null);
                                    // Returns 0 even when earlier pages were already committed.
                                    return 0;
                                }
                                while (true) {
                                    jsonToken = json_parse.nextToken();
                                    if (jsonToken == JsonToken.END_ARRAY) break;

                                    if (jsonToken == JsonToken.START_OBJECT) {

                                        while (true) {
                                            jsonToken = json_parse.nextToken();
                                            if (jsonToken == JsonToken.END_OBJECT) break;

                                            if (jsonToken == JsonToken.FIELD_NAME) {
                                                field_name = json_parse.getCurrentName();
                                                jsonToken = json_parse.nextToken();
                                                // name must come before data in each result object.
                                                // result_name is kept across objects, so a data
                                                // block without a name uses the previous one.
                                                if (field_name.compareToIgnoreCase("name") == 0) {
                                                    result_name = json_parse.getValueAsString("");
                                                }

                                                if (field_name.compareToIgnoreCase("data") == 0) {
                                                    if (result_name.equals("Forms")) {

                                                        // One transaction per page's Forms array, committed
                                                        // at its closing bracket. Earlier pages stay
                                                        // committed if a later one fails.
                                                        db.beginTransactionNonExclusive();
                                                        msg.put("message", optimus.getInstance().getString(R.string.text_loading_records));
                                                        while (true) {
                                                            jsonToken = json_parse.nextToken();
                                                            if (jsonToken == JsonToken.END_ARRAY) {
                                                                db.setTransactionSuccessful();
                                                                db.endTransaction();
                                                                msg.put("current", current_record);
                                                                if (allow_send_broadcasts) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", msg.deepCopy(), null);
                                                                break;
                                                            }

                                                            if (jsonToken == JsonToken.START_OBJECT) {
                                                                // Every row is stamped with the current user's
                                                                // account and id and marked sync = 1 before the
                                                                // server fields are read.
                                                                ContentValues values = new ContentValues();
                                                                values.put("account_id", optimus.getUser_2().account_id);
                                                                values.put("user_id", optimus.getUser_2().id);
                                                                values.put("sync", 1);

                                                                while (true) {
                                                                    jsonToken = json_parse.nextToken();
                                                                    if (jsonToken == JsonToken.END_OBJECT) break;

                                                                    if (jsonToken == JsonToken.FIELD_NAME) {
                                                                        field_name = json_parse.getCurrentName();
                                                                        jsonToken = json_parse.nextToken();
                                                                        // Only fields present in the record are put. On
                                                                        // update, any column that is absent keeps its stored
                                                                        // value.
                                                                        if (field_name.compareToIgnoreCase("c0") == 0) values.put("doe", json_parse.getValueAsLong(0));
                                                                        if (field_name.compareToIgnoreCase("c2") == 0) values.put("active", json_parse.getValueAsInt(1));
                                                                        if (field_name.compareToIgnoreCase("c3") == 0) values.put("data", json_parse.getValueAsString(""));
                                                                        if (field_name.compareToIgnoreCase("c5") == 0) values.put("form_id", json_parse.getValueAsLong(0));
                                                                        if (field_name.compareToIgnoreCase("c6") == 0) values.put("option_id", json_parse.getValueAsLong(0));
                                                                        if (field_name.compareToIgnoreCase("c8") == 0) values.put("uid", json_parse.getValueAsString(""));
                                                                        if (field_name.compareToIgnoreCase("c9") == 0) values.put("is_deleted", json_parse.getValueAsInt(1));
                                                                        if (field_name.compareToIgnoreCase("c10") == 0) values.put("modification_date", json_parse.getValueAsLong(0));
                                                                        if (field_name.compareToIgnoreCase("c11") == 0) values.put("for_item_id", json_parse.getValueAsLong(0));
                                                                        if (field_name.compareToIgnoreCase("c12") == 0) values.put("for_option_id", json_parse.getValueAsLong(0));
                                                                        if (field_name.compareToIgnoreCase("c13") == 0) values.put("latitude", json_parse.getValueAsLong(0));
                                                                        if (field_name.compareToIgnoreCase("c14") == 0) values.put("longitude", json_parse.getValueAsLong(0));
                                                                        if (field_name.compareToIgnoreCase("c15") == 0) values.put("note", json_parse.getValueAsString(""));
                                                                    }
                                                                }

                                                                // update the existing record or insert a new one
                                                                long rslt = db.update("form", values, "form_id = ?", new String[]{values.getAsString("form_id")});
                                                                // Upsert keyed on form_id. A form_id that repeats
                                                                // within a page ends up as one row holding the last
                                                                // values.
                                                                if (rslt == 0) db.insert("form", null, values);

                                                                // Checked before the increment, so broadcasts fire
                                                                // at records 0, 100, 200…. Each reports how many
                                                                // records came before the current one, e.g. 100 at
                                                                // the 101st record.
                                                                if (current_record % 100 == 0) {
                                                                    msg.put("current", current_record);
                                                                    if (allow_send_broadcasts) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", msg.deepCopy(), null);
                                                                }
                                                                current_record++;

                                                                // Only option 92 records, and only when the user has
                                                                // view permission, can raise a notification.
                                                                // users_created latches, so at most one notification
                                                                // is raised per call.
                                                                if (values.getAsInteger("option_id") == 92 && Common.check_option_permission(92L, "view", "true")) {
                                                                    if (!users_created) {
                                                                        //check for availabilities and displays
                                                                        JsonNode jdata = optimus.mapperTemp.readTree(values.getAsString("data"));
                                                                        // users_created is set when the last availabilities
                                                                        // entry, or failing that the last displays entry,
                                                                        // was made by a user other than the current one.
                                                                        if (jdata.get("availabilities") != null && !users_created)
                                                                            users_created = (jdata.get("availabilities").get(jdata.get("availabilities").size() - 1).get("user_id").asLong() != optimus.getUser_2().id);
                                                                        if (jdata.get("displays") != null && !users_created)
                                                                            users_created = (jdata.get("displays").get(jdata.get("displays").size() - 1).get("user_id").asLong() != optimus.getUser_2().id);

                                                                        if (users_created) {
                                                                            NotificationService.setStatusNotification();
                                                                            NotificationManager systemNotificationManager = (NotificationManager) optimus.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                                                                            ObjectNode data = JsonNodeFactory.instance.objectNode();
                                                                            data.put("caller_option_id", 62);
                                                                            data.put("option_id", 92);
                                                                            Intent intent = new Intent(optimus.getInstance().getApplicationContext(), BlankActivity.class);
                                                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                            intent.putExtra("data", data.toString());
                                                                            // Request code 0 with FLAG_UPDATE_CURRENT reuses one
                                                                            // PendingIntent and replaces its extras. Notifying
                                                                            // with tag "MESSAGE" and id 61 replaces any earlier
                                                                            // notification instead of stacking.
                                                                            PendingIntent pending_intent = PendingIntent.getActivity(optimus.getInstance().getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                                                            NotificationCompat.Builder notification_builder = new NotificationCompat.Builder(optimus.getInstance().getApplicationContext())
                                                                                    .setSmallIcon(R.drawable.status_bar_defaultdrawable)
                                                                                    .setContentTitle("OPTIMUS")
                                                                                    .setContentText(optimus.getInstance().getString(R.string.notification_new_record))
                                                                                    .setContentIntent(pending_intent)
                                                                                    .setAutoCancel(true)
                                                                                    .setPriority(NotificationCompat.PRIORITY_MAX)
                                                                                    .setCategory("CATEGORY_SOCIAL")
                                                                                    .setSound(Uri.parse("android.resource://ba.optimus/" + R.raw.beep));

                                                                            // Issue the notification
                                                                            if (notification_builder != null && systemNotificationManager != null)
                                                                                systemNotificationManager.notify("MESSAGE", 61, notification_builder.build());
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is logged and broadcast as status 400 with the exception message. The
            // count of records processed so far is still returned.
            optimus.AddError(className + " " + methodName, e.getMessage(), e);
            msg.put("status_code", 400);
            msg.put("message", e.getMessage());
            if (allow_send_broadcasts) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", msg.deepCopy(), null);
        }

        // Ends a transaction left open by an exception without marking it successful, so the
        // partly written page is rolled back.
        if (db.inTransaction()) db.endTransaction();
        return current_record;
    }

}
