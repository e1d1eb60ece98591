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

public class DL_Sync {
    private static String className = "DL_Sync";
    private static String methodName = "";
    /**
     * The database handle is taken once, when the class loads, and shared by all calls.
     */
    private static SQLiteDatabase db = optimus.dbHelper.getDB();

    /**
     * Downloads event types and replaces this account's event_type rows with them. When
     * sendProgress is set, progress goes out as SYNCHRONIZATION_PROGRESS_UPDATE broadcasts.
     */
    public static void Load_Event_Types(Boolean forceSync, Boolean sendProgress) {
        Integer current = 0;
        ObjectNode progress = JsonNodeFactory.instance.objectNode();
        try {
            progress.put("status_code", 200);
            progress.put("message", optimus.getInstance().getString(2131820858));
            progress.put("total", 0);
            progress.put("current", 0);
            // This sends a copy because progress keeps changing after the broadcast.
            if (sendProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
            methodName = "Load_Event_Types";
            JSONObject jResult = new JSONObject();
            // The request body is always {"doe":0}.
            jResult.put("doe", 0);
            JsonParser jsonParser = new CustomHttpClient().postParser(optimus.URL + "events/GET_Event_Types" , jResult.toString());
            JsonToken token = jsonParser.nextToken();
            // If the response does not start with an object, nothing is written and no further
            // progress is sent.
            if (token == JsonToken.START_OBJECT) {
                String message = "";
                String field_name = "";
                Integer status_code = 0;
                while (token != JsonToken.END_OBJECT) {
                    token = jsonParser.nextToken();
                    if (token == JsonToken.FIELD_NAME) {
                        String current_name = jsonParser.getCurrentName();
                        // the value token is consumed but not kept in "token"
                        jsonParser.nextToken();
                        if (current_name.compareToIgnoreCase("status")==0) jsonParser.getValueAsString("");
                        if (current_name.compareToIgnoreCase("message")==0) message = jsonParser.getValueAsString("");
                        if (current_name.compareToIgnoreCase("status_code")==0) status_code = jsonParser.getValueAsInt(0);
                        // status_code must appear before "result" in the response. Otherwise it is
                        // still 0 and the method returns without writing anything.
                        if (current_name.compareToIgnoreCase("result")==0) {
                            // On this path status_code is sent as text, while the start and the
                            // error path send a number.
                            progress.put("status_code", Integer.toString(status_code));
                            if (status_code != 200) {
                                progress.put("message", message);
                                if (sendProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
                                // No transaction is open yet, so returning here skips nothing that
                                // the final check would need to end.
                                return;
                            }
                            // This is reached with token still FIELD_NAME, because the value token
                            // read above was not stored. So the loop runs, and its first read
                            // gives the first element after the opening bracket.
                            while (token != JsonToken.END_ARRAY) {
                                token = jsonParser.nextToken();
                                if (token == JsonToken.START_OBJECT) {
                                    while (token != JsonToken.END_OBJECT) {
                                        token = jsonParser.nextToken();
                                        if (token == JsonToken.FIELD_NAME) {
                                            current_name = jsonParser.getCurrentName();
                                            jsonParser.nextToken();
                                            // "total" comes from the section's own count field,
                                            // not from the number of rows read.
                                            if (current_name.compareToIgnoreCase("count") == 0) progress.put("total", jsonParser.getValueAsLong(0L));
                                            if (current_name.compareToIgnoreCase("name") == 0) field_name = jsonParser.getValueAsString("");
                                            // Within a section, "name" must come before "data", or
                                            // field_name still holds the previous section's name
                                            // (or ""). Keys match case-insensitively, but the
                                            // section name must match exactly.
                                            if (current_name.compareToIgnoreCase("data") == 0 && field_name.equals("Types")) {
                                                // The delete and the inserts share one transaction,
                                                // so a failure while reading rows rolls back the
                                                // delete and the old rows stay. If the stream ends
                                                // before the data array closes, the exception leaves
                                                // the transaction open until the final check in this
                                                // method ends it without success.
                                                db.beginTransactionNonExclusive();
                                                progress.put("message", optimus.getInstance().getString(2131820858));
                                                // Only rows of the current user's account are
                                                // replaced. Other accounts' rows stay.
                                                db.delete("event_type", "account_id = ?", new String[]{Long.toString(optimus.getUser_2().account_id)});
                                                while (token != JsonToken.END_ARRAY) {
                                                    token = jsonParser.nextToken();
                                                    if (token == JsonToken.START_OBJECT) {
                                                        ContentValues postedValues = new ContentValues();
                                                        // account_id comes from the current user, not from
                                                        // the response.
                                                        postedValues.put("account_id", optimus.getUser_2().account_id);
                                                        // Row values must be scalars. A nested object's
                                                        // END_OBJECT would end this row early.
                                                        while (token != JsonToken.END_OBJECT) {
                                                            token = jsonParser.nextToken();
                                                            if (token == JsonToken.FIELD_NAME) {
                                                                current_name = jsonParser.getCurrentName();
                                                                jsonParser.nextToken();
                                                                // Unknown keys are ignored and missing keys are
                                                                // simply not put. A value that cannot be converted
                                                                // becomes 0 or "".
                                                                if (current_name.compareToIgnoreCase("c7")==0) postedValues.put("type_id", jsonParser.getValueAsLong(0L));
                                                                if (current_name.compareToIgnoreCase("c6")==0) postedValues.put("parent_id", jsonParser.getValueAsLong(0L));
                                                                if (current_name.compareToIgnoreCase("c4")==0) postedValues.put("name", jsonParser.getValueAsString(""));
                                                                if (current_name.compareToIgnoreCase("c3")==0) postedValues.put("code", jsonParser.getValueAsString(""));
                                                                if (current_name.compareToIgnoreCase("c5")==0) postedValues.put("data", jsonParser.getValueAsString(""));
                                                                if (current_name.compareToIgnoreCase("c2")==0) postedValues.put("doe", jsonParser.getValueAsLong(0L));
                                                                if (current_name.compareToIgnoreCase("c1")==0) postedValues.put("active", jsonParser.getValueAsInt(0));
                                                            }
                                                        }
                                                        db.insert("event_type", null, postedValues);
                                                        // This reports the count before the current row, so
                                                        // with 250 rows it broadcasts 0, 100 and 200. The
                                                        // exact total follows after the loop.
                                                        if (current % 100 == 0) { progress.put("current", current); if (sendProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null); }
                                                        current = current + 1;
                                                    }
                                                }
                                                db.setTransactionSuccessful();
                                                db.endTransaction();
                                                progress.put("current", current);
                                                if (sendProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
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
            // The exception message may be null, and it is sent as is.
            optimus.AddError(className + " " + methodName, e.getMessage(), e);
            // Receivers see 400 for any exception, whatever the server sent.
            progress.put("status_code", 400);
            progress.put("message", e.getMessage());
            if (sendProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
        }
        // This ends only a transaction left open by an exception. It was never marked successful,
        // so its delete and inserts are rolled back. On the normal path the transaction is already
        // ended here.
        if (db.inTransaction()) db.endTransaction();
    }

    /**
     * This parses the same way as Load_Event_Types and has the same ordering rules. It reads the
     * "FreeActionRules" section into product_free_action_rules, replacing only the current
     * account's rows.
     */
    public static void Load_Product_Free_Action_Rules(Boolean forceSync, Boolean sendProgress) {
        Integer current = 0;
        ObjectNode progress = JsonNodeFactory.instance.objectNode();
        try {
            progress.put("status_code", 200);
            progress.put("message", optimus.getInstance().getString(2131821525));
            progress.put("total", 0);
            progress.put("current", 0);
            if (sendProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
            methodName = "Load_Product_Free_Action_Rules";
            JSONObject jResult = new JSONObject();
            jResult.put("doe", 0);
            JsonParser jsonParser = new CustomHttpClient().postParser(optimus.URL + "products/GET_Product_Free_Action_Rules" , jResult.toString());
            JsonToken token = jsonParser.nextToken();
            if (token == JsonToken.START_OBJECT) {
                String message = "";
                String field_name = "";
                Integer status_code = 0;
                while (token != JsonToken.END_OBJECT) {
                    token = jsonParser.nextToken();
                    if (token == JsonToken.FIELD_NAME) {
                        String current_name = jsonParser.getCurrentName();
                        // the value token is consumed but not kept in "token"
                        jsonParser.nextToken();
                        if (current_name.compareToIgnoreCase("status")==0) jsonParser.getValueAsString("");
                        if (current_name.compareToIgnoreCase("message")==0) message = jsonParser.getValueAsString("");
                        if (current_name.compareToIgnoreCase("status_code")==0) status_code = jsonParser.getValueAsInt(0);
                        if (current_name.compareToIgnoreCase("result")==0) {
                            progress.put("status_code", Integer.toString(status_code));
                            if (status_code != 200) {
                                progress.put("message", message);
                                if (sendProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
                                return;
                            }
                            while (token != JsonToken.END_ARRAY) {
                                token = jsonParser.nextToken();
                                if (token == JsonToken.START_OBJECT) {
                                    while (token != JsonToken.END_OBJECT) {
                                        token = jsonParser.nextToken();
                                        if (token == JsonToken.FIELD_NAME) {
                                            current_name = jsonParser.getCurrentName();
                                            jsonParser.nextToken();
                                            if (current_name.compareToIgnoreCase("count") == 0) progress.put("total", jsonParser.getValueAsLong(0L));
                                            if (current_name.compareToIgnoreCase("name") == 0) field_name = jsonParser.getValueAsString("");
                                            // The section name must match exactly, and "name" must
                                            // come before "data" in the section.
                                            if (current_name.compareToIgnoreCase("data") == 0 && field_name.equals("FreeActionRules")) {
                                                // The delete and inserts are rolled back together if
                                                // reading fails, through the final check below.
                                                db.beginTransactionNonExclusive();
                                                progress.put("message", optimus.getInstance().getString(2131821525));
                                                db.delete("product_free_action_rules", "account_id = ?", new String[]{Long.toString(optimus.getUser_2().account_id)});
                                                while (token != JsonToken.END_ARRAY) {
                                                    token = jsonParser.nextToken();
                                                    if (token == JsonToken.START_OBJECT) {
                                                        ContentValues postedValues = new ContentValues();
                                                        postedValues.put("account_id", optimus.getUser_2().account_id);
                                                        while (token != JsonToken.END_OBJECT) {
                                                            token = jsonParser.nextToken();
                                                            if (token == JsonToken.FIELD_NAME) {
                                                                current_name = jsonParser.getCurrentName();
                                                                jsonParser.nextToken();
                                                                if (current_name.compareToIgnoreCase("c4")==0) postedValues.put("name", jsonParser.getValueAsString(""));
                                                                if (current_name.compareToIgnoreCase("c3")==0) postedValues.put("code", jsonParser.getValueAsString(""));
                                                                if (current_name.compareToIgnoreCase("c5")==0) postedValues.put("description", jsonParser.getValueAsString(""));
                                                                if (current_name.compareToIgnoreCase("c6")==0) postedValues.put("data", jsonParser.getValueAsString(""));
                                                                if (current_name.compareToIgnoreCase("c2")==0) postedValues.put("doe", jsonParser.getValueAsLong(0L));
                                                                if (current_name.compareToIgnoreCase("c1")==0) postedValues.put("active", jsonParser.getValueAsInt(0));
                                                            }
                                                        }
                                                        db.insert("product_free_action_rules", null, postedValues);
                                                        // This broadcasts at row counts 0, 100, 200 and so
                                                        // on, before the increment.
                                                        if (current % 100 == 0) { progress.put("current", current); if (sendProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null); }
                                                        current = current + 1;
                                                    }
                                                }
                                                db.setTransactionSuccessful();
                                                db.endTransaction();
                                                progress.put("current", current);
                                                if (sendProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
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
            optimus.AddError(className + " " + methodName, e.getMessage(), e);
            progress.put("status_code", 400);
            progress.put("message", e.getMessage());
            if (sendProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
        }
        // This ends a transaction that an exception left open, without marking it successful.
        if (db.inTransaction()) db.endTransaction();
    }


}
