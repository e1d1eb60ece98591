package ba.optimus.data;
import android.content.ContentValues;
import android.database.Cursor;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.requery.android.database.sqlite.SQLiteDatabase;
import org.json.JSONObject;

/**
 * Pulls the user's activity log from the server into the local user_activity_log table. Pages are
 * requested one by one and each response is stream-parsed, so a whole page is never held in memory
 * as a tree.
 */
public class DL_Sync {
    private static String className = "DL_Sync";
    private static String methodName = "";
    private static SQLiteDatabase db = optimus.dbHelper.getDB();
    private static SQLiteDatabase db_readonly = optimus.dbHelper.get_db_readonly();

    /**
     * full = true asks for everything from modification_date 0. Otherwise only rows changed after
     * the newest local one are requested. When send_message is set, progress, failures and errors
     * are broadcast as SYNCHRONIZATION_PROGRESS_UPDATE; errors go out with status_code 400.
     */
    public static void Load_Activity_Log(Boolean full, Boolean send_message)
    {
        Integer i = 0;
        ObjectNode ad_message;
        ad_message = JsonNodeFactory.instance.objectNode();
        try
        {
            ad_message.put("status_code", 200);
            ad_message.put("message", optimus.getInstance().getString(2131820560));
            ad_message.put("total", 0);
            ad_message.put("current", 0);
            if (send_message)
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", ad_message.deepCopy(), null);
            methodName = "Load_Activity_Log";
            JSONObject Get = new JSONObject();
            Get.put("modification_date", 0);
            if (!full)
            {
                // There is already some data, so get only changes
                Cursor cursor = db_readonly.rawQuery("SELECT MAX(modification_date) FROM user_activity_log", null);
                if (cursor.moveToFirst())
                {
                    long modification_date = cursor.getLong(0);
                    // Add 1 second to prevent loading records again!
                    Get.put("modification_date", modification_date + 1000);
                }
                cursor.close();
            }
            try
            {
                JsonParser jp;
                JsonToken current;

                String status = "";
                String message = "";
                int status_code = 0;
                String result = "";
                Integer Total;
                Integer ii = 10000; // records per page
                Integer j = 0;
                JSONObject obj;

                // Number of records to load
                obj = new JSONObject(new CustomHttpClient().post(optimus.URL + "ActivityLog/GET_Activity_Log_Count", Get.toString()));
                Total = obj.getInt("obj");

                // Ceiling division. A Total of 25000 gives 3 pages, and a Total of 0 gives 0
                // pages, so no data request is made.
                int page = (Total + ii - 1) / ii;
                ad_message.put("total", Total);

                for (j = 0; j < page; j++)
                {
                    // Offsets step by the page size: page index 2 asks for offset 20000, limit
                    // 10000.
                    Get.put("offset", j * ii);
                    Get.put("limit", ii);
                    jp = new CustomHttpClient().postParser(optimus.URL + "ActivityLog/GET_Activity_Log", Get.toString());
                    // Reset for each page so values from the previous response do not carry over.
                    status = ""; message = ""; status_code = 0; result = "";
                    current = jp.nextToken();
                    if (current == JsonToken.START_OBJECT)
                    {
                        while (current != JsonToken.END_OBJECT)
                        {
                            current = jp.nextToken();
                            if (current == JsonToken.FIELD_NAME)
                            {
                                String currentName = jp.getCurrentName();
                                current = jp.nextToken();
                                if (currentName.compareToIgnoreCase("status") == 0)
                                    status = jp.getValueAsString("");
                                if (currentName.compareToIgnoreCase("message") == 0)
                                    message = jp.getValueAsString("");
                                if (currentName.compareToIgnoreCase("status_code") == 0)
                                    status_code = jp.getValueAsInt(0);
                                if (currentName.compareToIgnoreCase("result") == 0)
                                {
                                    // Only fields that come before "result" are seen here. If
                                    // status_code comes later or is missing, it is still 0, and
                                    // the page is reported as a failure.
                                    ad_message.put("status_code", Integer.toString(status_code));
                                    if (status_code != 200)
                                    {
                                        ad_message.put("message", message);
                                        if (send_message)
                                            Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", ad_message.deepCopy(), null);
                                        // Stops the whole sync, skipping the remaining pages.
                                        // Pages already committed stay stored.
                                        return;
                                    }
                                    // Result list
                                    while (current != JsonToken.END_ARRAY)
                                        if ((current = jp.nextToken()) == JsonToken.START_OBJECT)
                                            while (current != JsonToken.END_OBJECT)
                                            {
                                                current = jp.nextToken();
                                                if (current == JsonToken.FIELD_NAME)
                                                {
                                                    currentName = jp.getCurrentName();
                                                    current = jp.nextToken();
                                                    if (currentName.compareToIgnoreCase("count") == 0)
                                                    {
                                                        // A per-result count replaces the overall Total in
                                                        // the progress message.
                                                        ad_message.put("total", jp.getValueAsInt(0));
                                                    }
                                                    if (currentName.compareToIgnoreCase("name") == 0)
                                                        result = jp.getValueAsString("");
                                                    // Rows are stored only if a "name" of ActivityLog
                                                    // was read before "data". Any other data list is
                                                    // skipped by the surrounding token loop.
                                                    if (currentName.compareToIgnoreCase("data") == 0 && result.equals("ActivityLog"))
                                                    {
                                                        // Data list
                                                        db.beginTransactionNonExclusive();
                                                        ad_message.put("message", optimus.getInstance().getString(2131820560));
                                                        while (current != JsonToken.END_ARRAY)
                                                        {
                                                            current = jp.nextToken();
                                                            if (current != JsonToken.START_OBJECT)
                                                                continue;
                                                            ContentValues row_values = new ContentValues();
                                                            // Every stored row is stamped with the current user
                                                            // and with sync = 1, whatever the server sends.
                                                            row_values.put("account_id", optimus.getUser_2().account_id);
                                                            row_values.put("user_id", optimus.getUser_2().id);
                                                            row_values.put("sync", 1);
                                                            while (true)
                                                            {
                                                                if (current == JsonToken.END_OBJECT)
                                                                {
                                                                    // Upsert by id. An update that touches no row falls
                                                                    // back to an insert, so reloading the same page does
                                                                    // not duplicate rows.
                                                                    if (db.update("user_activity_log", row_values, "id = ?", new String [] {row_values.getAsString("id")}) == 0)
                                                                        db.insert("user_activity_log", null, row_values);
                                                                    // i counts rows across all pages and is never reset,
                                                                    // so progress is broadcast at rows 0, 100, 200 and
                                                                    // so on for the whole run.
                                                                    if (i % 100 == 0)
                                                                    {
                                                                        ad_message.put("current", i);
                                                                        if (send_message)
                                                                            Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", ad_message.deepCopy(), null);
                                                                    }
                                                                    i++;
                                                                    break;
                                                                }
                                                                // Unknown keys are read past and ignored. Keys
                                                                // missing from an object are not put into
                                                                // row_values, so an update leaves those columns as
                                                                // they were.
                                                                current = jp.nextToken();
                                                                if (current == JsonToken.FIELD_NAME)
                                                                {
                                                                    currentName = jp.getCurrentName();
                                                                    current = jp.nextToken();
                                                                    // Server fields arrive under short keys and are
                                                                    // mapped here to local column names. Key comparison
                                                                    // ignores case.
                                                                    if (currentName.compareToIgnoreCase("c0") == 0) row_values.put("is_deleted", jp.getValueAsInt(0));
                                                                    if (currentName.compareToIgnoreCase("c32") == 0) row_values.put("id", jp.getValueAsLong(0));
                                                                    if (currentName.compareToIgnoreCase("c36") == 0) row_values.put("active", jp.getValueAsInt(0));
                                                                    if (currentName.compareToIgnoreCase("c1") == 0) row_values.put("doe", jp.getValueAsLong(0));

                                                                    if (currentName.compareToIgnoreCase("c12") == 0) row_values.put("item_id", jp.getValueAsLong(0));
                                                                    if (currentName.compareToIgnoreCase("c17") == 0) row_values.put("option_id", jp.getValueAsLong(0));
                                                                    if (currentName.compareToIgnoreCase("c26") == 0) row_values.put("start_time", jp.getValueAsLong(0));
                                                                    if (currentName.compareToIgnoreCase("c27") == 0) row_values.put("end_time", jp.getValueAsLong(0));
                                                                    if (currentName.compareToIgnoreCase("c18") == 0) row_values.put("project_id", jp.getValueAsLong(0));
                                                                    if (currentName.compareToIgnoreCase("c2") == 0) row_values.put("activity_id", jp.getValueAsLong(0));
                                                                    if (currentName.compareToIgnoreCase("c24") == 0) row_values.put("start_latitude", jp.getValueAsLong(0));
                                                                    if (currentName.compareToIgnoreCase("c25") == 0) row_values.put("start_longitude", jp.getValueAsLong(0));
                                                                    if (currentName.compareToIgnoreCase("c7") == 0) row_values.put("end_latitude", jp.getValueAsLong(0));
                                                                    if (currentName.compareToIgnoreCase("c25") == 0) row_values.put("end_longitude", jp.getValueAsLong(0));
                                                                    if (currentName.compareToIgnoreCase("c33") == 0) row_values.put("billable", jp.getValueAsLong(0));
                                                                    if (currentName.compareToIgnoreCase("c31") == 0) row_values.put("version", jp.getValueAsLong(0));
                                                                    if (currentName.compareToIgnoreCase("c21") == 0) row_values.put("data", jp.getValueAsString(""));
                                                                    if (currentName.compareToIgnoreCase("c15") == 0) row_values.put("locked", jp.getValueAsLong(0));
                                                                    if (currentName.compareToIgnoreCase("c4") == 0) row_values.put("note", jp.getValueAsString(""));
                                                                    if (currentName.compareToIgnoreCase("c6") == 0) row_values.put("duration", jp.getValueAsLong(0));
                                                                    if (currentName.compareToIgnoreCase("c11") == 0) row_values.put("ip", jp.getValueAsString(""));
                                                                    if (currentName.compareToIgnoreCase("c14") == 0) row_values.put("licence", jp.getValueAsString(""));
                                                                    if (currentName.compareToIgnoreCase("c9") == 0) row_values.put("group_id", jp.getValueAsLong(0));
                                                                    if (currentName.compareToIgnoreCase("c16") == 0) row_values.put("media_id", jp.getValueAsLong(0));
                                                                    if (currentName.compareToIgnoreCase("c28") == 0) row_values.put("travel_order_id", jp.getValueAsLong(0));
                                                                    if (currentName.compareToIgnoreCase("c22") == 0) row_values.put("inventory_item_id", jp.getValueAsLong(0));
                                                                    if (currentName.compareToIgnoreCase("c23") == 0) row_values.put("inventory_option_id", jp.getValueAsLong(0));
                                                                    if (currentName.compareToIgnoreCase("c5") == 0) row_values.put("deviation", jp.getValueAsLong(0));

                                                                    if (currentName.compareToIgnoreCase("c30") == 0) row_values.put("user_name", jp.getValueAsString(""));
                                                                    if (currentName.compareToIgnoreCase("c10") == 0) row_values.put("group_name", jp.getValueAsString(""));
                                                                    if (currentName.compareToIgnoreCase("c13") == 0) row_values.put("item_name", jp.getValueAsString(""));
                                                                    if (currentName.compareToIgnoreCase("c20") == 0) row_values.put("prolific", jp.getValueAsLong(0));

                                                                    if (currentName.compareToIgnoreCase("c35") == 0) row_values.put("uid", jp.getValueAsString(""));
                                                                    if (currentName.compareToIgnoreCase("c34") == 0) row_values.put("modification_date", jp.getValueAsLong(0));
                                                                }
                                                            }
                                                        }
                                                        // Reached only when the data array was parsed
                                                        // without an exception.
                                                        db.setTransactionSuccessful();
                                                        db.endTransaction();
                                                        // Sends a final count for this list, since the
                                                        // every-100 broadcast usually misses the last row.
                                                        ad_message.put("current", i);
                                                        if (send_message)
                                                            Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", ad_message.deepCopy(), null);
                                                    }
                                                }
                                            }
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Any network, parse or database error ends the sync here. Pages committed earlier
                // stay in the table.
                optimus.AddError(className + " " + methodName, e.getMessage(), e);
                ad_message.put("status_code", 400);
                ad_message.put("message", e.getMessage());
                if (send_message)
                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", ad_message.deepCopy(), null);
            }
        } // Try Main
        catch (Exception e)
        {
            optimus.AddError(className + " " + methodName, e.getMessage(), e);
            ad_message.put("status_code", 400);
            ad_message.put("message", e.getMessage());
            if (send_message)
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", ad_message.deepCopy(), null);
        }
        // If an exception left a page's transaction open, it is ended here without
        // setTransactionSuccessful, so only that page's writes are rolled back.
        if (db.inTransaction())
            db.endTransaction();
    }
}
