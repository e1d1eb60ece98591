/*
 * Reads and stores the current user's notification event log entries. GET_NOTIFICATION_LOG hands
 * back a live cursor ordered newest first. AddOrUpdate writes one server notification inside a
 * transaction and reports whether it was new; when it was, the sync time entry 60 is then updated.
 */
package ba.optimus.data;

import android.content.ContentValues;
import android.database.Cursor;

import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import io.requery.android.database.sqlite.SQLiteDatabase;

public class DL_Notifications {

    // Define shared objects
    private static SQLiteDatabase db = optimus.dbHelper.getDB();
    private static SQLiteDatabase db_readonly = optimus.dbHelper.get_db_readonly();
    private static String className = "Notifications";
    private static String methodName = "Notifications";

    /**
     * The caller owns the returned cursor and must close it. A null result means the query failed
     * and the error was logged.
     */
    public static Cursor GET_NOTIFICATION_LOG() {
        Cursor cursor = null;
        try {

            String uerquery = "SELECT * FROM notification_event_log WHERE account_id = ? AND user_id = ? ORDER BY dt DESC";
            cursor = db_readonly.rawQuery(uerquery, new String[]{Long.toString(optimus.getUser_2().account_id),
                    Long.toString(optimus.getUser_2().id)});

            // Forces the query to run before the cursor is returned
            cursor.getCount();

        } catch (Exception ex) {
            optimus.AddError(className + " GET_NOTIFICATION_LOG", ex.getMessage(), ex);
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return cursor;
    }

    /**
     * Returns an array holding the notification only when it was inserted. It is empty when an
     * existing row matched, when the input is null, or when an error occurred. A match needs id,
     * notification_event_id and dt together, so the same id with another dt is stored as a new
     * row.
     */
    public static ArrayNode AddOrUpdate(JsonNode notification  ) {
        methodName = "AddOrUpdate";
        ArrayNode need_to_add = JsonNodeFactory.instance.arrayNode();
        try {
            db.beginTransaction();
            if (notification != null) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("id", notification.get("id").asLong());
                contentValues.put("account_id", optimus.getUser_2().account_id);
                contentValues.put("user_id", optimus.getUser_2().id);
                contentValues.put("notification_event_id",
                        notification.get("notification_event_id").asLong());
                contentValues.put("item_id", notification.get("item_id").asLong());
                contentValues.put("notification_importance_level",
                        notification.get("notification_importance_level").asLong());
                contentValues.put("notification_type_id",
                        notification.get("notification_type_id").asLong());
                contentValues.put("dt", notification.get("dt").asLong());
                contentValues.put("data", notification.get("data").asText());
                contentValues.put("sync",1); // 1 is already added

                int rows = db.update("notification_event_log", contentValues, "id = ? AND notification_event_id = ? AND dt = ?",
                        new String[]{notification.get("id").asText(),
                                notification.get("notification_event_id").asText(),
                                notification.get("dt").asText()
                        });
                if (rows == 0) {
                    need_to_add.add(notification);
                    db.insert("notification_event_log", null, contentValues);
                }
            }

            // Marking the transaction successful before endTransaction makes the update or insert
            // commit.
            db.setTransactionSuccessful();
            db.endTransaction();
            // The sync time is written only after the commit, and only when a new row was
            // inserted.
            if(need_to_add.size() > 0) {
                //updating sync datetime if there are any new notification
                DL_Sync.set_sync_datetime(60,
                        optimus.getUser_2().id,
                        System.currentTimeMillis());
            }

        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName , ex.getMessage(), ex);
        }

        // If something threw before the first endTransaction, the transaction is still open here.
        // Ending it without the success mark rolls back the write.
        if(db.inTransaction()) {
            db.endTransaction();
        }

        return need_to_add;
    }

}
