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
 * Pulls reference tables from the server through a streaming JSON parser, replaces the local rows
 * inside one transaction and reports progress as SYNCHRONIZATION_PROGRESS_UPDATE broadcasts
 * carrying status_code, message, total and current.
 */
public class DL_Sync {
    private static String className = "DL_Sync";
    private static String methodName = "";
    /**
     * Fetched once when the class loads, so every method here works on the same database handle
     * and the same transaction state.
     */
    private static SQLiteDatabase db = optimus.dbHelper.getDB();

    /**
     * Expects an object holding status_code, message and a result array of table objects, each
     * with count, name and data. status_code must come before result, or statusCode is still 0 and
     * the method returns without writing anything.
     */
    public static void Load_Warehouses(Boolean forceLoad, Boolean sendProgress) {
        Integer rowsCurrent = 0;
        ObjectNode responseJson = JsonNodeFactory.instance.objectNode();

        try {
            responseJson.put("status_code", 200);
            responseJson.put("message", optimus.getInstance().getString(2131821749));
            responseJson.put("total", 0);
            responseJson.put("current", 0);

            // An initial broadcast with current 0 goes out before any network call, so listeners
            // can show progress at once.
            if (sendProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", responseJson.deepCopy(), null);
        }
        catch (Exception e) {
            optimus.AddError(className + " " + methodName, e.getMessage(), e);
            responseJson.put("status_code", 400);
            responseJson.put("message", e.getMessage());

            if (sendProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", responseJson.deepCopy(), null);
            // No transaction has been started at this point; this only ends one left open on the
            // shared handle.
            if (db.inTransaction()) db.endTransaction();
            return;
        }

        methodName = "Load_Warehouses";
        JSONObject jsParameters = new JSONObject();

        try {
            JsonParser parser = new CustomHttpClient().postParser(optimus.URL + "additional/GET_Warehouse", jsParameters.toString());

            JsonToken jsonToken = parser.nextToken();
            // A response that does not open with an object is skipped silently, with no error
            // broadcast.
            if (jsonToken == JsonToken.START_OBJECT) {
                String message = "", tableName = "";
                int statusCode = 0;
                while (jsonToken != JsonToken.END_OBJECT) {
                    jsonToken = parser.nextToken();
                    if (jsonToken == JsonToken.FIELD_NAME) {
                        String headerFieldName = parser.getCurrentName();
                        jsonToken = parser.nextToken();
                        if (headerFieldName.compareToIgnoreCase("status") == 0) parser.getValueAsString("");
                        if (headerFieldName.compareToIgnoreCase("message") == 0) message = parser.getValueAsString("");
                        if (headerFieldName.compareToIgnoreCase("status_code") == 0) statusCode = parser.getValueAsInt(0);
                        if (headerFieldName.compareToIgnoreCase("result") == 0) {
                            responseJson.put("status_code", Integer.toString(statusCode));
                            // Any code other than 200 stops before the database is touched and
                            // forwards the server's message.
                            if (statusCode != 200) {
                                responseJson.put("message", message);

                                if (sendProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", responseJson.deepCopy(), null);
                                return;
                            }
                            ContentValues cvValues = null;
                            ContentValues cvWarehouseUser = null;
                            // Inner data arrays are read to their own END_ARRAY by the loop
                            // further in, so only the END_ARRAY of result ends this loop.
                            while (jsonToken != JsonToken.END_ARRAY) {
                                jsonToken = parser.nextToken();
                                if (jsonToken == JsonToken.START_OBJECT) {
                                    while (jsonToken != JsonToken.END_OBJECT) {
                                        jsonToken = parser.nextToken();
                                        if (jsonToken == JsonToken.FIELD_NAME) {
                                            String fieldName = parser.getCurrentName();
                                            jsonToken = parser.nextToken();
                                            if (fieldName.compareToIgnoreCase("count") == 0) {
                                                responseJson.put("total", parser.getValueAsLong(0));
                                            }
                                            if (fieldName.compareToIgnoreCase("name") == 0) {
                                                tableName = parser.getValueAsString("");
                                            }
                                            // Rows are written only when name came before data in
                                            // the same table object; otherwise tableName does not
                                            // match and the rows are not stored.
                                            if (fieldName.compareToIgnoreCase("data") == 0) {
                                                if (tableName.equals("Warehouses")) {
                                                    // Delete and reinsert share one transaction, so an
                                                    // exception before the commit rolls back the delete
                                                    // and the user's old warehouse links survive.
                                                    db.beginTransactionNonExclusive();
                                                    // Only the current user's links are removed;
                                                    // warehouse rows are updated in place, so warehouses
                                                    // no longer sent stay in the table.
                                                    db.delete("warehouse_user", "user_id = ?",new String[]{Long.toString(optimus.getUser_2().id)});
                                                    responseJson.put("message", optimus.getInstance().getString(2131821749));
                                                    while (jsonToken != JsonToken.END_ARRAY) {
                                                        jsonToken = parser.nextToken();
                                                        if (jsonToken == JsonToken.START_OBJECT) {
                                                            cvWarehouseUser = new ContentValues();
                                                            cvWarehouseUser.put("user_id", optimus.getUser_2().id);
                                                            cvValues = new ContentValues();
                                                            cvValues.put("account_id", optimus.getUser_2().account_id);
                                                            // Defaults are set before the fields are read, so a
                                                            // c14 value in the row replaces this priority.
                                                            cvValues.put("priority", 0);
                                                            cvValues.put("sync", 1);
                                                            while (jsonToken != JsonToken.END_OBJECT) {
                                                                jsonToken = parser.nextToken();
                                                                if (jsonToken == JsonToken.FIELD_NAME) {
                                                                    fieldName = parser.getCurrentName();
                                                                    jsonToken = parser.nextToken();
                                                                    // The same id keys both the warehouse row and the
                                                                    // link row. The link takes its priority from c13 and
                                                                    // the warehouse from c14.
                                                                    if (fieldName.compareToIgnoreCase("c12") == 0) { cvValues.put("warehouse_id", parser.getValueAsLong(0)); cvWarehouseUser.put("warehouse_id", parser.getValueAsLong(0)); }
                                                                    if (fieldName.compareToIgnoreCase("c13") == 0) cvWarehouseUser.put("priority", parser.getValueAsLong(0));
                                                                    if (fieldName.compareToIgnoreCase("c14") == 0) cvValues.put("priority", parser.getValueAsLong(0));
                                                                    if (fieldName.compareToIgnoreCase("c5") == 0) cvValues.put("code", parser.getValueAsString(""));
                                                                    if (fieldName.compareToIgnoreCase("c9") == 0) cvValues.put("name", parser.getValueAsString(""));
                                                                    if (fieldName.compareToIgnoreCase("c2") == 0) cvValues.put("address", parser.getValueAsString(""));
                                                                    if (fieldName.compareToIgnoreCase("c4") == 0) cvValues.put("city", parser.getValueAsString(""));
                                                                    if (fieldName.compareToIgnoreCase("c10") == 0) cvValues.put("responsible_person", parser.getValueAsString(""));
                                                                    if (fieldName.compareToIgnoreCase("c11") == 0) cvValues.put("telephone", parser.getValueAsString(""));
                                                                    if (fieldName.compareToIgnoreCase("c7") == 0) cvValues.put("latitude", parser.getValueAsLong(0));
                                                                    if (fieldName.compareToIgnoreCase("c8") == 0) cvValues.put("longitude", parser.getValueAsLong(0));
                                                                    if (fieldName.compareToIgnoreCase("c1") == 0) cvValues.put("active", parser.getValueAsInt(0));
                                                                    if (fieldName.compareToIgnoreCase("c6") == 0) cvValues.put("doe", parser.getValueAsLong(0));
                                                                }
                                                            }
                                                            // Upsert: insert only when the update matched no row
                                                            // with this warehouse_id.
                                                            if (db.update("warehouse", cvValues, "warehouse_id = ?", new String[]{cvValues.getAsString("warehouse_id")}) == 0) db.insert("warehouse", null, cvValues);
                                                            // Always inserted. The delete above, earlier in the
                                                            // same transaction, keeps links from previous syncs
                                                            // from piling up.
                                                            db.insert("warehouse_user",null, cvWarehouseUser);
                                                            // Checked before the increment, so the first row
                                                            // already broadcasts. With 250 rows the broadcasts
                                                            // show current 0, 100 and 200, and the final one
                                                            // below shows 250.
                                                            if (rowsCurrent % 100 == 0) {
                                                                responseJson.put("current", rowsCurrent);

                                                                if (sendProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", responseJson.deepCopy(), null);
                                                            }
                                                            rowsCurrent++;
                                                        }
                                                    }
                                                    // Committed only after the whole data array has been
                                                    // read.
                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();
                                                    responseJson.put("current", rowsCurrent);

                                                    if (sendProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", responseJson.deepCopy(), null);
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
            // Any failure, including a parse error in the middle of the rows, reaches here with
            // the transaction still open; it is ended without success below.
            optimus.AddError(className + " " + methodName, e.getMessage(), e);
            responseJson.put("status_code", 400);
            responseJson.put("message", e.getMessage());

            if (sendProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", responseJson.deepCopy(), null);
        }
        // Ends a transaction left open by an exception without marking it successful, so its
        // changes are discarded. After a normal commit nothing is open and this does nothing.
        if (db.inTransaction()) db.endTransaction();
    }


    /**
     * Same response layout and error handling as Load_Warehouses. The difference is that every
     * document type of the account is deleted and the rows are inserted fresh, with no update
     * step.
     */
    public static void Load_DocumentType(Boolean forceLoad, Boolean sendProgress) {
        Integer rowsCurrent = 0;
        ObjectNode responseJson = JsonNodeFactory.instance.objectNode();

        try {
            responseJson.put("status_code", 200);
            responseJson.put("message", optimus.getInstance().getString(2131821749));
            responseJson.put("total", 0);
            responseJson.put("current", 0);

            if (sendProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", responseJson.deepCopy(), null);
        }
        catch (Exception e) {
            optimus.AddError(className + " " + methodName, e.getMessage(), e);
            responseJson.put("status_code", 400);
            responseJson.put("message", e.getMessage());

            if (sendProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", responseJson.deepCopy(), null);
            // No transaction has been started at this point; this only ends one left open on the
            // shared handle.
            if (db.inTransaction()) db.endTransaction();
            return;
        }

        methodName = "Load_DocumentType";
        JSONObject jsParameters = new JSONObject();

        try {
            JsonParser parser = new CustomHttpClient().postParser(optimus.URL + "additional/GET_DocumentType", jsParameters.toString());

            JsonToken jsonToken = parser.nextToken();
            if (jsonToken == JsonToken.START_OBJECT) {
                String message = "", tableName = "";
                int statusCode = 0;
                while (jsonToken != JsonToken.END_OBJECT) {
                    jsonToken = parser.nextToken();
                    if (jsonToken == JsonToken.FIELD_NAME) {
                        String headerFieldName = parser.getCurrentName();
                        jsonToken = parser.nextToken();
                        if (headerFieldName.compareToIgnoreCase("status") == 0) parser.getValueAsString("");
                        if (headerFieldName.compareToIgnoreCase("message") == 0) message = parser.getValueAsString("");
                        if (headerFieldName.compareToIgnoreCase("status_code") == 0) statusCode = parser.getValueAsInt(0);
                        if (headerFieldName.compareToIgnoreCase("result") == 0) {
                            responseJson.put("status_code", Integer.toString(statusCode));
                            // Any code other than 200 stops before the database is touched and
                            // forwards the server's message.
                            if (statusCode != 200) {
                                responseJson.put("message", message);

                                if (sendProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", responseJson.deepCopy(), null);
                                return;
                            }
                            ContentValues cvValues = null;
                            while (jsonToken != JsonToken.END_ARRAY) {
                                jsonToken = parser.nextToken();
                                if (jsonToken == JsonToken.START_OBJECT) {
                                    while (jsonToken != JsonToken.END_OBJECT) {
                                        jsonToken = parser.nextToken();
                                        if (jsonToken == JsonToken.FIELD_NAME) {
                                            String fieldName = parser.getCurrentName();
                                            jsonToken = parser.nextToken();
                                            if (fieldName.compareToIgnoreCase("count") == 0) {
                                                responseJson.put("total", parser.getValueAsLong(0));
                                            }
                                            if (fieldName.compareToIgnoreCase("name") == 0) {
                                                tableName = parser.getValueAsString("");
                                            }
                                            if (fieldName.compareToIgnoreCase("data") == 0) {
                                                // Only a table named exactly DocumentType is stored;
                                                // the comparison is case-sensitive, unlike the field
                                                // names.
                                                if (tableName.equals("DocumentType")) {
                                                    db.beginTransactionNonExclusive();
                                                    // Clears the whole account's document types inside
                                                    // the transaction, so a failure before the commit
                                                    // restores them.
                                                    db.delete("document_type", "account_id = ?",new String[]{Long.toString(optimus.getUser_2().account_id)});
                                                    responseJson.put("message", optimus.getInstance().getString(2131821749));
                                                    while (jsonToken != JsonToken.END_ARRAY) {
                                                        jsonToken = parser.nextToken();
                                                        if (jsonToken == JsonToken.START_OBJECT) {
                                                            cvValues = new ContentValues();
                                                            while (jsonToken != JsonToken.END_OBJECT) {
                                                                jsonToken = parser.nextToken();
                                                                if (jsonToken == JsonToken.FIELD_NAME) {
                                                                    fieldName = parser.getCurrentName();
                                                                    jsonToken = parser.nextToken();
                                                                    if (fieldName.compareToIgnoreCase("c1") == 0) cvValues.put("document_type_id", parser.getValueAsLong(0));
                                                                    if (fieldName.compareToIgnoreCase("c2") == 0) cvValues.put("name", parser.getValueAsString(""));
                                                                    if (fieldName.compareToIgnoreCase("c3") == 0) cvValues.put("description", parser.getValueAsString(""));
                                                                    if (fieldName.compareToIgnoreCase("c4") == 0) cvValues.put("code", parser.getValueAsString(""));
                                                                    if (fieldName.compareToIgnoreCase("c5") == 0) cvValues.put("color", parser.getValueAsString(""));
                                                                    if (fieldName.compareToIgnoreCase("c6") == 0) cvValues.put("data", parser.getValueAsString(""));
                                                                }
                                                            }
                                                            // account_id comes from the current user, not from
                                                            // the response, and is set after the row's fields
                                                            // are read.
                                                            cvValues.put("account_id", optimus.getUser_2().account_id);
                                                            db.insert("document_type", null, cvValues);
                                                            // Broadcasts at rows 0, 250, 500 and so on. With 600
                                                            // rows that gives 0, 250 and 500, then 600 from the
                                                            // final broadcast below.
                                                            if (rowsCurrent % 250 == 0) {
                                                                responseJson.put("current", rowsCurrent);

                                                                if (sendProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", responseJson.deepCopy(), null);
                                                            }
                                                            rowsCurrent++;
                                                        }
                                                    }
                                                    // Committed only after the whole data array has been
                                                    // read.
                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();
                                                    responseJson.put("current", rowsCurrent);

                                                    if (sendProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", responseJson.deepCopy(), null);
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
            // Any failure reaches here with the transaction still open; it is ended without
            // success below.
            optimus.AddError(className + " " + methodName, e.getMessage(), e);
            responseJson.put("status_code", 400);
            responseJson.put("message", e.getMessage());

            if (sendProgress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", responseJson.deepCopy(), null);
        }
        // Ends a transaction left open by an exception without marking it successful, so the
        // delete and partial inserts are discarded.
        if (db.inTransaction()) db.endTransaction();
    }


}
