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
    private static SQLiteDatabase db = optimus.dbHelper.getDB();

    /**
     * Downloads the process list for the current user and replaces that user's rows in the process
     * table. Returns the number of rows inserted, or 0 if the response is not a JSON object or its
     * status_code is not 200. When showProgress is true, progress is broadcast as it goes.
     */
    public static Integer Load_Processes(Boolean reset, Boolean showProgress){
        Integer counter = 0;

        // Every broadcast sends a deep copy, so later puts on this node do not change a snapshot
        // already sent.
        ObjectNode his_progress = JsonNodeFactory.instance.objectNode();

        try {
            his_progress.put("status_code", 200);
            his_progress.put("message", optimus.getInstance().getString(2131821396));
            his_progress.put("total", 0);
            his_progress.put("current", 0);

            if (showProgress)
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", (ObjectNode) his_progress.deepCopy(), null);

            methodName = "Load_Processes";
            // Parameters
            JSONObject json_parameters = new JSONObject();

            // Timestamp (int)
            json_parameters.put("doe", 0);

            try {
                // HTTP
                CustomHttpClient client = new CustomHttpClient();
                JsonParser jParser;

                // Post web method
                jParser = client.postParser(optimus.URL + "process/GET_Process", json_parameters.toString());
                // The body must start with a JSON object; any other first token skips all parsing
                // and returns 0.
                JsonToken jToken = jParser.nextToken();

                // Current values
                Integer status_code = 0;
                String message = "";
                String param_name = "";

                if(jToken == JsonToken.START_OBJECT) {
                    while (jToken != JsonToken.END_OBJECT) {
                        jToken = jParser.nextToken();
                        if (jToken == JsonToken.FIELD_NAME) {
                            String param_key = jParser.getCurrentName();
                            jParser.nextToken();  //Moving to value

                            /* Reading status */
                            if (param_key.compareToIgnoreCase("status") == 0)
                            {
                                jParser.getValueAsString("");
                            }

                            if (param_key.compareToIgnoreCase("message") == 0)
                            {
                                message = jParser.getValueAsString("");
                            }

                            if (param_key.compareToIgnoreCase("status_code") == 0)
                            {
                                status_code = jParser.getValueAsInt(0);
                            }

                            /* Fetch the data result */
                            if (param_key.compareToIgnoreCase("result") == 0)
                            {
                                // status_code and message are only checked when the "result" key
                                // is reached. They must come before "result" in the response, or
                                // status_code is still 0 here and the method returns without
                                // loading anything.
                                his_progress.put("status_code", Integer.toString(status_code));

                                if (status_code != 200) {
                                    his_progress.put("message", message);

                                    if (showProgress)
                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", (ObjectNode) his_progress.deepCopy(), null);

                                    // This exits before any transaction is opened, so the table is
                                    // left unchanged.
                                    return counter;
                                }

                                /* Enumerating array of objects */
                                while (jToken != JsonToken.END_ARRAY) {
                                    jToken = jParser.nextToken();
                                    if(jToken == JsonToken.START_OBJECT) {

                                        /* Fetching result properties */
                                        while (jToken != JsonToken.END_OBJECT) {
                                            jToken = jParser.nextToken();
                                            if (jToken == JsonToken.FIELD_NAME) {
                                                param_key = jParser.getCurrentName();
                                                jParser.nextToken();  //Moving to value

                                                if (param_key.compareToIgnoreCase("count") == 0)
                                                {
                                                    // "total" lets the receiver show progress as current
                                                    // out of total.
                                                    his_progress.put("total", jParser.getValueAsLong(0));
                                                }

                                                if (param_key.compareToIgnoreCase("name") == 0)
                                                {
                                                    param_name = jParser.getValueAsString("");
                                                }


                                                /* Fetching data */
                                                if (param_key.compareToIgnoreCase("data") == 0 && param_name.equals("Process"))
                                                {
                                                    ContentValues row;

                                                    // The DELETE and all inserts share one transaction,
                                                    // so the old rows disappear only if the whole array
                                                    // is stored.
                                                    db.beginTransactionNonExclusive();

                                                    // Resetting process table
                                                    db.execSQL("DELETE FROM process " +
                                                            "WHERE account_id = " + optimus.getUser_2().account_id + " " +
                                                            "AND user_id = " + optimus.getUser_2().id);

                                                    his_progress.put("message", optimus.getInstance().getString(2131821396));

                                                    /* Parsing data tokens */
                                                    while (jToken != JsonToken.END_ARRAY) {
                                                        jToken = jParser.nextToken();
                                                        if (jToken == JsonToken.START_OBJECT) {

                                                            /* Fetch row */
                                                            row = new ContentValues();
                                                            row.put("account_id", Long.valueOf(optimus.getUser_2().account_id));
                                                            row.put("user_id", Long.valueOf(optimus.getUser_2().id));
                                                            // Every row loaded here is stored with sync set to
                                                            // 1.
                                                            row.put("sync", 1);

                                                            while (jToken != JsonToken.END_OBJECT) {
                                                                jToken = jParser.nextToken();
                                                                if (jToken == JsonToken.FIELD_NAME) {
                                                                    String field = jParser.getCurrentName();
                                                                    jParser.nextToken();  //Moving to value

                                                                    // Keys absent from an element are left out of the
                                                                    // row. Values that cannot be converted fall back to
                                                                    // the defaults given (active becomes 1, numbers
                                                                    // become 0, text becomes empty).
                                                                    if (field.compareToIgnoreCase("c2") == 0)
                                                                        row.put("doe", jParser.getValueAsLong(0));

                                                                    if (field.compareToIgnoreCase("c1") == 0)
                                                                        row.put("active", jParser.getValueAsInt(1));

                                                                    if (field.compareToIgnoreCase("c3") == 0)
                                                                        row.put("data", jParser.getValueAsString(""));

                                                                    if (field.compareToIgnoreCase("c4") == 0)
                                                                        row.put("process_id", jParser.getValueAsLong(0));

                                                                    if (field.compareToIgnoreCase("c7") == 0)
                                                                        row.put("name", jParser.getValueAsString(""));

                                                                    if (field.compareToIgnoreCase("c5") == 0)
                                                                        row.put("code", jParser.getValueAsString(""));

                                                                    if (field.compareToIgnoreCase("c6") == 0)
                                                                        row.put("description", jParser.getValueAsString(""));
                                                                }
                                                            }

                                                            db.insert("process", null, row);

                                                            // counter is checked before it is incremented, so
                                                            // the first row always broadcasts. For example, 250
                                                            // rows broadcast current 0, 100 and 200, then 250
                                                            // after the commit.
                                                            if (counter % 100 == 0) {
                                                                his_progress.put("current", counter);

                                                                if (showProgress)
                                                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", (ObjectNode) his_progress.deepCopy(), null);
                                                            }

                                                            counter++;
                                                        }
                                                    }

                                                    /* Let's commit all changes now */
                                                    db.setTransactionSuccessful();
                                                    // After setTransactionSuccessful, this commits, so
                                                    // inTransaction() is false at the end of the method.
                                                    db.endTransaction();

                                                    his_progress.put("current", counter);

                                                    if (showProgress)
                                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", (ObjectNode) his_progress.deepCopy(), null);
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
                // Parse, network or database errors are reported with status_code 400 and the
                // exception message.
                optimus.AddError(className + " " + methodName, e.getMessage(), e);
                his_progress.put("status_code", 400);
                his_progress.put("message", e.getMessage());

                if (showProgress)
                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", (ObjectNode) his_progress.deepCopy(), null);
            }
        } catch (Exception e) {
            optimus.AddError(className + " " + methodName, e.getMessage(), e);
            his_progress.put("status_code", 400);
            his_progress.put("message", e.getMessage());

            if (showProgress)
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", (ObjectNode) his_progress.deepCopy(), null);
        }

        // This is reached with a transaction open only if an exception interrupted the inserts.
        // Ending it without setTransactionSuccessful rolls back both the inserts and the DELETE,
        // so the previous process rows survive a failed sync.
        if (db.inTransaction())
            db.endTransaction();

        return counter;
    }

}
