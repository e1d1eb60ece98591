package ba.optimus.data;
import android.content.ContentValues;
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
 * Pulls reference data from the server and writes it to the local database. Each load streams the
 * JSON response with Jackson, so rows are written as they are parsed rather than after the whole
 * document is built. Progress and failures go out as SYNCHRONIZATION_PROGRESS_UPDATE broadcasts
 * carrying status_code, message, total and current. The expected response has status, message,
 * status_code and result. Result is an array of entries with count, name and data, and data is an
 * array of rows whose fields are c0, c1 and so on.
 */
public class DL_Sync {
    private static String className = "DL_Sync";
    /**
     * Holds the name of the load last started and is used only to label logged errors. It is
     * shared by all loads in the class.
     */
    private static String methodName = "";
    /**
     * Fetched once when the class is first used; every load writes through this one database.
     */
    private static SQLiteDatabase db =  optimus.dbHelper.getDB();

    /**
     * Refreshes expense_type from additional/GET_ExpenseType. showProgress only controls the
     * broadcasts; the database work is the same either way.
     */
    public static void Load_ExpenseType(final Boolean resetAll, final Boolean showProgress){
        ObjectNode progress = JsonNodeFactory.instance.objectNode();
        try {
            progress.put("status_code", 200);
            progress.put("message", optimus.getInstance().getString(2131820861));
            progress.put("total", 0);
            progress.put("current", 0);
            if(showProgress){
                // Each broadcast gets a deep copy because progress keeps changing after the call
                // returns.
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
            }

            methodName = "Load_ExpenseType";

            // The request body is always an empty JSON object, "{}".
            JSONObject jo = new JSONObject();

            CustomHttpClient http = new CustomHttpClient();

            JsonParser jp = http.postParser(optimus.URL + "additional/GET_ExpenseType", jo.toString());
            Integer intRecordCounter = 0;
            JsonToken current = jp.nextToken();
            if (current == JsonToken.START_OBJECT) {
                String message = "";
                String result_data = "";
                int status_code = 0;
                while (current != JsonToken.END_OBJECT) {
                    current = jp.nextToken();
                    if (current == JsonToken.FIELD_NAME) {
                        String fieldName = jp.getCurrentName();
                        jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
                        if (fieldName.compareToIgnoreCase("status") == 0) {
                            jp.getValueAsString("");
                        }
                        if (fieldName.compareToIgnoreCase("message") == 0) {
                            message = jp.getValueAsString("");
                        }
                        if (fieldName.compareToIgnoreCase("status_code") == 0) {
                            status_code = jp.getValueAsInt(0);
                        }
                        // The status check runs as soon as the result field is reached, so
                        // status_code and message must come before result in the response. If they
                        // come after it, status_code is still 0 and the load ends as a failure
                        // with an empty message.
                        if (fieldName.compareToIgnoreCase("result") == 0) {
                            // From here status_code is held as text, while the initial value and
                            // the error value are numbers.
                            progress.put("status_code", Integer.toString(status_code));
                            if (status_code != 200) {
                                progress.put("message", message);
                                if(showProgress){
                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
                                }
                                // No transaction has begun in this call yet, so returning before
                                // the cleanup below leaves nothing open.
                                return;
                            }
                            // current is shared by every nesting level. When the row loop stops on
                            // the data array's END_ARRAY, the entry loop reads on to the entry's
                            // END_OBJECT. This loop then moves to the next entry, or stops at the
                            // END_ARRAY that closes result.
                            while (current != JsonToken.END_ARRAY) {
                                current = jp.nextToken();
                                if (current == JsonToken.START_OBJECT) {
                                    while (current != JsonToken.END_OBJECT) {
                                        current = jp.nextToken();
                                        if (current == JsonToken.FIELD_NAME) {
                                            String field = jp.getCurrentName();
                                            jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
                                            if (field.compareToIgnoreCase("count") == 0) {
                                                // total is the count the server sends, while current
                                                // is counted locally as rows are written, so the two
                                                // can differ.
                                                progress.put("total", jp.getValueAsLong(0));
                                            }
                                            if (field.compareToIgnoreCase("name") == 0) {
                                                result_data = jp.getValueAsString("");
                                            }
                                            // Rows load only if this entry's name came before its
                                            // data field and equals ExpenseType. result_data is
                                            // not reset between entries, so an entry without a
                                            // name reuses the previous entry's name.
                                            if (field.compareToIgnoreCase("data") == 0) {
                                                if (result_data.equals("ExpenseType")) {
                                                    // All rows of this entry commit together at
                                                    // setTransactionSuccessful below; nothing is kept if
                                                    // parsing fails midway.
                                                    db.beginTransactionNonExclusive();
                                                    progress.put("message", optimus.getInstance().getString(2131820861));
                                                    while (current != JsonToken.END_ARRAY) {
                                                        current = jp.nextToken();
                                                        if (current == JsonToken.START_OBJECT) {
                                                            // Every row carries the signed-in user's account_id
                                                            // and user_id, and sync 1, whatever the server
                                                            // sends.
                                                            ContentValues values = new ContentValues();
                                                            values.put("account_id", optimus.getUser_2().account_id);
                                                            values.put("user_id", optimus.getUser_2().id);
                                                            values.put("sync", 1);
                                                            while (current != JsonToken.END_OBJECT) {
                                                                current = jp.nextToken();
                                                                if (current == JsonToken.FIELD_NAME) {
                                                                    String fld = jp.getCurrentName();
                                                                    jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
                                                                    if (fld.compareToIgnoreCase("c0") == 0) {
                                                                        values.put("name", jp.getValueAsString(""));
                                                                    }
                                                                    if (fld.compareToIgnoreCase("c1") == 0) {
                                                                        values.put("active", jp.getValueAsInt(0));
                                                                    }
                                                                    if (fld.compareToIgnoreCase("c2") == 0) {
                                                                        values.put("description", jp.getValueAsString(""));
                                                                    }
                                                                    if (fld.compareToIgnoreCase("c3") == 0) {
                                                                        values.put("parent_id", jp.getValueAsInt(0));
                                                                    }
                                                                    if (fld.compareToIgnoreCase("c4") == 0) {
                                                                        values.put("code", jp.getValueAsString(""));
                                                                    }
                                                                    if (fld.compareToIgnoreCase("c5") == 0) {
                                                                        values.put("expense_type_id", jp.getValueAsLong(0));
                                                                    }
                                                                    if (fld.compareToIgnoreCase("c6") == 0) {
                                                                        values.put("data", jp.getValueAsString(""));
                                                                    }
                                                                }
                                                            }
                                                            // This is an upsert keyed on expense_type_id from
                                                            // c5. Matching rows are updated in place and only
                                                            // unmatched ones are inserted. Rows absent from the
                                                            // response are never removed.
                                                            int update = db.update("expense_type", values, "expense_type_id = ?", new String[]{values.getAsString("expense_type_id")});
                                                            if(update == 0){
                                                                db.insert("expense_type", null, values);
                                                            }
                                                            // This is checked before the increment, so an update
                                                            // goes out at rows 1, 101, 201 and so on, with
                                                            // current 0, 100, 200. With 250 rows, the final
                                                            // update after the loop reports 250.
                                                            if(intRecordCounter % 100 == 0){
                                                                progress.put("current", intRecordCounter);
                                                                if(showProgress){
                                                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
                                                                }
                                                            }
                                                            intRecordCounter++;
                                                        }
                                                    }
                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();
                                                    progress.put("current", intRecordCounter);
                                                    if(showProgress){
                                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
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
        } catch (Exception ex) {
            // Any network, parse or database error ends here. The status becomes 400 with the
            // exception's message, and the transaction cleanup below still runs.
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
            progress.put("status_code", 400);
            progress.put("message", ex.getMessage());
            if(showProgress){
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
            }
        }
        // A failure after beginTransactionNonExclusive leaves the transaction open without
        // setTransactionSuccessful, so ending it here rolls back every row written by this call.
        if(db.inTransaction()){
            db.endTransaction();
        }
    }

    /**
     * Replaces this user's rows in item_user_association with the list from User/GET_Associations.
     * Each row holds option_id from c0 and item_id from c1.
     */
    public static void Load_User_Associations(final Boolean resetAll, final Boolean showProgress){
        ObjectNode progress = JsonNodeFactory.instance.objectNode();
        try {
            progress.put("status_code", 200);
            progress.put("message", optimus.getInstance().getString(2131820633));
            progress.put("total", 0);
            progress.put("current", 0);
            if(showProgress){
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
            }

            methodName = "Load_User_Associations";

            JSONObject jo = new JSONObject();

            CustomHttpClient http = new CustomHttpClient();

            JsonParser jp = http.postParser(optimus.URL + "User/GET_Associations", jo.toString());
            Integer intRecordCounter = 0;
            JsonToken current = jp.nextToken();
            if (current == JsonToken.START_OBJECT) {
                String message = "";
                String result_data = "";
                int status_code = 0;
                while (current != JsonToken.END_OBJECT) {
                    current = jp.nextToken();
                    if (current == JsonToken.FIELD_NAME) {
                        String fieldName = jp.getCurrentName();
                        jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
                        if (fieldName.compareToIgnoreCase("status") == 0) {
                            jp.getValueAsString("");
                        }
                        if (fieldName.compareToIgnoreCase("message") == 0) {
                            message = jp.getValueAsString("");
                        }
                        if (fieldName.compareToIgnoreCase("status_code") == 0) {
                            status_code = jp.getValueAsInt(0);
                        }
                        if (fieldName.compareToIgnoreCase("result") == 0) {
                            progress.put("status_code", Integer.toString(status_code));
                            if (status_code != 200) {
                                progress.put("message", message);
                                if(showProgress){
                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
                                }
                                return;
                            }
                            while (current != JsonToken.END_ARRAY) {
                                current = jp.nextToken();
                                if (current == JsonToken.START_OBJECT) {
                                    while (current != JsonToken.END_OBJECT) {
                                        current = jp.nextToken();
                                        if (current == JsonToken.FIELD_NAME) {
                                            String field = jp.getCurrentName();
                                            jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
                                            if (field.compareToIgnoreCase("count") == 0) {
                                                progress.put("total", jp.getValueAsLong(0));
                                            }
                                            if (field.compareToIgnoreCase("name") == 0) {
                                                result_data = jp.getValueAsString("");
                                            }
                                            if (field.compareToIgnoreCase("data") == 0) {
                                                if (result_data.equals("Associations")) {
                                                    db.beginTransactionNonExclusive();
                                                    // The old rows are cleared inside the same
                                                    // transaction as the inserts, so the delete only
                                                    // takes effect together with the new rows.
                                                    db.delete("item_user_association", "user_id = ?", new String[]{Long.toString(optimus.getUser_2().id)});
                                                    progress.put("message", optimus.getInstance().getString(2131821264));
                                                    while (current != JsonToken.END_ARRAY) {
                                                        current = jp.nextToken();
                                                        if (current == JsonToken.START_OBJECT) {
                                                            ContentValues values = new ContentValues();
                                                            // Only user_id is preset here; unlike the other
                                                            // loads, no account_id or sync value is written.
                                                            values.put("user_id", optimus.getUser_2().id);
                                                            while (current != JsonToken.END_OBJECT) {
                                                                current = jp.nextToken();
                                                                if (current == JsonToken.FIELD_NAME) {
                                                                    String fld = jp.getCurrentName();
                                                                    jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
                                                                    if (fld.compareToIgnoreCase("c0") == 0) {
                                                                        values.put("option_id", jp.getValueAsLong(0));
                                                                    }
                                                                    if (fld.compareToIgnoreCase("c1") == 0) {
                                                                        values.put("item_id", jp.getValueAsLong(0));
                                                                    }
                                                                }
                                                            }
                                                            db.insert("item_user_association", null, values);
                                                            // The same rule as the other loads applies: updates
                                                            // go out before rows 1, 101, 201 and so on, plus one
                                                            // final update after the loop.
                                                            if(intRecordCounter % 100 == 0){
                                                                progress.put("current", intRecordCounter);
                                                                if(showProgress){
                                                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
                                                                }
                                                            }
                                                            intRecordCounter++;
                                                        }
                                                    }
                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();
                                                    progress.put("current", intRecordCounter);
                                                    if(showProgress){
                                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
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
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
            progress.put("status_code", 400);
            progress.put("message", ex.getMessage());
            if(showProgress){
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
            }
        }
        // Ending here without success undoes the delete of this user's associations together with
        // any rows inserted after it, so a failed load keeps the old associations.
        if(db.inTransaction()){
            db.endTransaction();
        }
    }

    /**
     * Replaces every record_type row of the signed-in account with the list from
     * additional/GET_RecordType.
     */
    public static void Load_RecordType(final Boolean resetAll, final Boolean showProgress){
        ObjectNode progress = JsonNodeFactory.instance.objectNode();
        try {
            progress.put("status_code", 200);
            progress.put("message", optimus.getInstance().getString(2131821465));
            progress.put("total", 0);
            progress.put("current", 0);
            if(showProgress){
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
            }

            methodName = "Load_RecordType";

            JSONObject jo = new JSONObject();

            CustomHttpClient http = new CustomHttpClient();

            JsonParser jp = http.postParser(optimus.URL + "additional/GET_RecordType", jo.toString());
            Integer intRecordCounter = 0;
            JsonToken current = jp.nextToken();
            if (current == JsonToken.START_OBJECT) {
                String message = "";
                String result_data = "";
                int status_code = 0;
                while (current != JsonToken.END_OBJECT) {
                    current = jp.nextToken();
                    if (current == JsonToken.FIELD_NAME) {
                        String fieldName = jp.getCurrentName();
                        jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
                        if (fieldName.compareToIgnoreCase("status") == 0) {
                            jp.getValueAsString("");
                        }
                        if (fieldName.compareToIgnoreCase("message") == 0) {
                            message = jp.getValueAsString("");
                        }
                        if (fieldName.compareToIgnoreCase("status_code") == 0) {
                            status_code = jp.getValueAsInt(0);
                        }
                        if (fieldName.compareToIgnoreCase("result") == 0) {
                            progress.put("status_code", Integer.toString(status_code));
                            if (status_code != 200) {
                                progress.put("message", message);
                                if(showProgress){
                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
                                }
                                return;
                            }
                            while (current != JsonToken.END_ARRAY) {
                                current = jp.nextToken();
                                if (current == JsonToken.START_OBJECT) {
                                    while (current != JsonToken.END_OBJECT) {
                                        current = jp.nextToken();
                                        if (current == JsonToken.FIELD_NAME) {
                                            String field = jp.getCurrentName();
                                            jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
                                            if (field.compareToIgnoreCase("count") == 0) {
                                                progress.put("total", jp.getValueAsLong(0));
                                            }
                                            if (field.compareToIgnoreCase("name") == 0) {
                                                result_data = jp.getValueAsString("");
                                            }
                                            if (field.compareToIgnoreCase("data") == 0) {
                                                if (result_data.equals("RecordType")) {
                                                    db.beginTransactionNonExclusive();
                                                    // The delete filters by account_id only, so record
                                                    // types are replaced for the whole account, not per
                                                    // user.
                                                    db.execSQL("DELETE FROM record_type WHERE account_id = ?", new String[]{Long.toString(optimus.getUser_2().account_id)});
                                                    progress.put("message", optimus.getInstance().getString(2131820861));
                                                    while (current != JsonToken.END_ARRAY) {
                                                        current = jp.nextToken();
                                                        if (current == JsonToken.START_OBJECT) {
                                                            ContentValues values = new ContentValues();
                                                            values.put("account_id", optimus.getUser_2().account_id);
                                                            values.put("sync", 1);
                                                            while (current != JsonToken.END_OBJECT) {
                                                                current = jp.nextToken();
                                                                if (current == JsonToken.FIELD_NAME) {
                                                                    String fld = jp.getCurrentName();
                                                                    jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
                                                                    if (fld.compareToIgnoreCase("c0") == 0) {
                                                                        values.put("name", jp.getValueAsString(""));
                                                                    }
                                                                    if (fld.compareToIgnoreCase("c1") == 0) {
                                                                        values.put("active", jp.getValueAsInt(0));
                                                                    }
                                                                    if (fld.compareToIgnoreCase("c2") == 0) {
                                                                        values.put("description", jp.getValueAsString(""));
                                                                    }
                                                                    // c3 is not read for record types; only c0, c1, c2,
                                                                    // c4, c5 and c6 are stored.
                                                                    if (fld.compareToIgnoreCase("c4") == 0) {
                                                                        values.put("code", jp.getValueAsString(""));
                                                                    }
                                                                    if (fld.compareToIgnoreCase("c5") == 0) {
                                                                        values.put("record_type_id", jp.getValueAsLong(0));
                                                                    }
                                                                    if (fld.compareToIgnoreCase("c6") == 0) {
                                                                        values.put("data", jp.getValueAsString(""));
                                                                    }
                                                                }
                                                            }
                                                            // This is a plain insert with no update step, so it
                                                            // relies on the delete above to avoid keeping
                                                            // earlier copies.
                                                            db.insert("record_type", null, values);
                                                            if(intRecordCounter % 100 == 0){
                                                                progress.put("current", intRecordCounter);
                                                                if(showProgress){
                                                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
                                                                }
                                                            }
                                                            intRecordCounter++;
                                                        }
                                                    }
                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();
                                                    progress.put("current", intRecordCounter);
                                                    if(showProgress){
                                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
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
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
            progress.put("status_code", 400);
            progress.put("message", ex.getMessage());
            if(showProgress){
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
            }
        }
        // Ending here without success undoes the account-wide delete together with the partial
        // inserts, so a failed load leaves the previous record types in place.
        if(db.inTransaction()){
            db.endTransaction();
        }
    }
}
