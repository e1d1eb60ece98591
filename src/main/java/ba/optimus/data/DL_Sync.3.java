package ba.optimus.data;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.requery.android.database.sqlite.SQLiteDatabase;
import io.requery.android.database.sqlite.SQLiteStatement;
import org.json.JSONObject;

/**
 * Pulls client data for the current account from the server and rewrites its rows in item_data.
 * Progress is reported through SYNCHRONIZATION_PROGRESS_UPDATE broadcasts.
 */
public class DL_Sync {
    private static String className = "DL_Sync";
    private static String methodName = "";
    private static SQLiteDatabase db = optimus.dbHelper.getDB();

    /**
     * Reads the response as a stream in one pass, so it never holds the whole body in memory.
     * Fields are handled in the order the server sends them.
     */
    public static void Load_Clients_Data(Boolean forceSync, Boolean showNotification)
    {
        // Row counter shared by both datasets. It is not reset between ClientsData and
        // DeliveryPlaceData, so batch boundaries and "current" continue across them.
        Integer i = 0;
        long total = 0;
        JsonToken jToken = null;

        ObjectNode messageNode = JsonNodeFactory.instance.objectNode();

        try{
            String resultStatus = "";
            String resultMessage = "";
            String resultName = "";
            int resultStatusCode = 0;

            messageNode.put("status_code", 200);
            messageNode.put("message", optimus.getInstance().getString(2131820714));
            messageNode.put("total", 0);
            messageNode.put("current", 0);
            if (showNotification)
            {
                // A copy is sent because messageNode keeps changing after each broadcast.
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", messageNode.deepCopy(), null);
            }
            methodName = "Load_Clients_Data";

            JSONObject postDataParams = new JSONObject();

            // Posts an empty JSON object as the body.
            JsonParser jParser = (new CustomHttpClient()).postParser(optimus.URL + "clients/GET_Clients_Data", postDataParams.toString());

            jToken = jParser.nextToken();
            // If the body does not start with an object, nothing is stored and no further
            // broadcast follows the initial one.
            if (jToken == JsonToken.START_OBJECT) {
                while (jToken != JsonToken.END_OBJECT) {
                    jToken = jParser.nextToken();
                    if (jToken == JsonToken.FIELD_NAME) {

                        String fieldName = jParser.getCurrentName();
                        // Moves onto the value but leaves jToken at FIELD_NAME. The loops below
                        // start from that state.
                        jParser.nextToken();

                        if (fieldName.compareToIgnoreCase("status") == 0) {
                            resultStatus = jParser.getValueAsString("");
                        }

                        if (fieldName.compareToIgnoreCase("message") == 0) {
                            resultMessage = jParser.getValueAsString("");
                        }
                        if (fieldName.compareToIgnoreCase("status_code") == 0) {
                            resultStatusCode = jParser.getValueAsInt(0);
                        }
                        // status_code must come before "result" in the response. Otherwise
                        // resultStatusCode is still 0 here and the else branch returns with
                        // whatever message was read.
                        if (fieldName.compareToIgnoreCase("result") == 0) {
                            // Here the code is written as a string, while the other puts in this
                            // method write a number.
                            messageNode.put("status_code", Integer.toString(resultStatusCode));
                            if(resultStatusCode == 200) {
                                while (jToken != JsonToken.END_ARRAY) {
                                    jToken = jParser.nextToken();
                                    if (jToken == JsonToken.START_OBJECT) {
                                        while (jToken != JsonToken.END_OBJECT) {
                                            jToken = jParser.nextToken();
                                            if (jToken == JsonToken.FIELD_NAME) {
                                                fieldName = jParser.getCurrentName();
                                                jParser.nextToken();
                                                if (fieldName.compareToIgnoreCase("count") == 0) {
                                                    // Each entry's count overwrites "total", so it
                                                    // reflects only the latest dataset.
                                                    total = jParser.getValueAsLong(0L);
                                                    messageNode.put("total", total);
                                                }
                                                if (fieldName.compareToIgnoreCase("name") == 0) {
                                                    resultName = jParser.getValueAsString("");
                                                }
                                                // "name" must precede "data" inside an entry. If it
                                                // comes later, or the name is unknown, the data
                                                // array is skipped by the outer loops.
                                                if (fieldName.compareToIgnoreCase("data") == 0) {
                                                    if (resultName.equals("ClientsData")) {
                                                        // The delete runs inside the transaction, so it is
                                                        // committed together with the first batch of
                                                        // inserts.
                                                        db.beginTransactionNonExclusive();

                                                        SQLiteStatement statement = db.compileStatement_2("INSERT INTO  item_data (account_id, option_id, item_id, data, doe, sync)  VALUES (?, ?, ?, ?, ?, ?)");

                                                        String[] param = new String[1];
                                                        param[0] = Long.toString(optimus.getUser_2().account_id);

                                                        // Replaces only this account's option 38 rows. Rows
                                                        // for other accounts and other options stay.
                                                        db.execSQL("DELETE FROM item_data WHERE account_id = ? AND option_id = 38", param);

                                                        messageNode.put("message", optimus.getInstance().getString(2131820714));
                                                        // Every row of this dataset gets the same doe value.
                                                        Long currentDateTime = System.currentTimeMillis();
                                                        while (jToken != JsonToken.END_ARRAY) {
                                                            jToken = jParser.nextToken();
                                                            if (jToken == JsonToken.START_OBJECT) {
                                                                // Columns 1, 5 and 6 are rebound for each row
                                                                // because clearBindings below resets all parameters.
                                                                statement.bindLong(1, optimus.getUser_2().account_id);
                                                                statement.bindLong(5, currentDateTime);
                                                                statement.bindLong(6, 1);

                                                                while (jToken != JsonToken.END_OBJECT) {
                                                                    jToken = jParser.nextToken();
                                                                    if (jToken == JsonToken.FIELD_NAME) {
                                                                        fieldName = jParser.getCurrentName();
                                                                        jParser.nextToken();
                                                                        // A row without c1, c2 or c3 is inserted with NULL
                                                                        // in that column, since bindings were cleared after
                                                                        // the previous row.
                                                                        if (fieldName.compareToIgnoreCase("c1") == 0) {
                                                                            statement.bindLong(2, jParser.getValueAsLong(0));
                                                                        }
                                                                        if (fieldName.compareToIgnoreCase("c2") == 0) {
                                                                            statement.bindLong(3, jParser.getValueAsLong(0));
                                                                        }
                                                                        if (fieldName.compareToIgnoreCase("c3") == 0) {
                                                                            // The string is parsed as JSON and written back in
                                                                            // compact form. A JSON null becomes "{}". Text that
                                                                            // is not valid JSON throws, which ends the whole
                                                                            // sync in the catch block.
                                                                            statement.bindString(4, optimus.mapperTemp.readTree(jParser.getValueAsString("{}")).toString());
                                                                        }
                                                                    }
                                                                }

                                                                statement.execute();
                                                                statement.clearBindings();

                                                                // commit in batches and report progress
                                                                if (i % 250 == 0) {
                                                                    // Since i is checked before it is incremented, the
                                                                    // first row is committed on its own. After that,
                                                                    // commits happen at rows 250, 500 and so on. For
                                                                    // example, 600 rows commit after rows 0, 250 and
                                                                    // 500, and the last 99 rows commit below.
                                                                    db.setTransactionSuccessful();
                                                                    db.endTransaction();
                                                                    db.beginTransactionNonExclusive();

                                                                    // At a batch boundary "current" is the zero-based
                                                                    // index, one less than the number of rows already
                                                                    // written.
                                                                    messageNode.put("current", i);
                                                                    if (showNotification)
                                                                    {
                                                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", messageNode.deepCopy(), null);
                                                                    }
                                                                }

                                                                i++;
                                                            }
                                                        }
                                                        // Commits the rows inserted since the last batch
                                                        // boundary.
                                                        db.setTransactionSuccessful();
                                                        db.endTransaction();
                                                        // At this point "current" is the count of rows
                                                        // inserted so far across both datasets.
                                                        messageNode.put("current", i);
                                                        if (showNotification)
                                                        {
                                                            Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", messageNode.deepCopy(), null);
                                                        }
                                                    }

                                                    // Same steps as ClientsData but for option 18. Note
                                                    // that i carries over from the previous dataset.
                                                    if (resultName.equals("DeliveryPlaceData")) {
                                                        db.beginTransactionNonExclusive();

                                                        SQLiteStatement statement = db.compileStatement_2("INSERT INTO  item_data (account_id, option_id, item_id, data, doe, sync)  VALUES (?, ?, ?, ?, ?, ?)");

                                                        String[] param = new String[1];
                                                        param[0] = Long.toString(optimus.getUser_2().account_id);

                                                        // Replaces only this account's option 18 rows.
                                                        db.execSQL("DELETE FROM item_data WHERE account_id = ? AND option_id = 18", param);

                                                        messageNode.put("message", optimus.getInstance().getString(2131820714));
                                                        Long currentDateTime = System.currentTimeMillis();
                                                        while (jToken != JsonToken.END_ARRAY) {
                                                            jToken = jParser.nextToken();
                                                            if (jToken == JsonToken.START_OBJECT) {
                                                                statement.bindLong(1, optimus.getUser_2().account_id);
                                                                statement.bindLong(5, currentDateTime);
                                                                statement.bindLong(6, 1);

                                                                while (jToken != JsonToken.END_OBJECT) {
                                                                    jToken = jParser.nextToken();
                                                                    if (jToken == JsonToken.FIELD_NAME) {
                                                                        fieldName = jParser.getCurrentName();
                                                                        jParser.nextToken();
                                                                        if (fieldName.compareToIgnoreCase("c1") == 0) {
                                                                            statement.bindLong(2, jParser.getValueAsLong(0));
                                                                        }
                                                                        if (fieldName.compareToIgnoreCase("c2") == 0) {
                                                                            statement.bindLong(3, jParser.getValueAsLong(0));
                                                                        }
                                                                        if (fieldName.compareToIgnoreCase("c3") == 0) {
                                                                            statement.bindString(4, optimus.mapperTemp.readTree(jParser.getValueAsString("{}")).toString());
                                                                        }
                                                                    }
                                                                }

                                                                statement.execute();
                                                                statement.clearBindings();

                                                                // commit in batches and report progress
                                                                if (i % 250 == 0) {
                                                                    db.setTransactionSuccessful();
                                                                    db.endTransaction();
                                                                    db.beginTransactionNonExclusive();
                                                                    messageNode.put("current", i);
                                                                    if (showNotification)
                                                                    {
                                                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", messageNode.deepCopy(), null);
                                                                    }
                                                                }

                                                                i++;
                                                            }
                                                        }
                                                        db.setTransactionSuccessful();
                                                        db.endTransaction();
                                                        messageNode.put("current", i);
                                                        if (showNotification)
                                                        {
                                                            Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", messageNode.deepCopy(), null);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // A non-200 status ends the sync here with the server's message.
                                // Rows from earlier entries are kept.
                                messageNode.put("message", resultMessage);
                                if (showNotification)
                                {
                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", messageNode.deepCopy(), null);
                                }
                                return;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // methodName is static and shared, so it names the last method that set it.
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
            messageNode.put("status_code", 400);
            // getMessage can be null, in which case a null message is broadcast.
            messageNode.put("message", ex.getMessage());
            if (showNotification)
            {
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", messageNode.deepCopy(), null);
            }
        }
        finally
        {
            // Ends any transaction left open by an exception without marking it successful. This
            // rolls back only the current uncommitted batch; earlier batches, and the delete, stay
            // committed.
            if (db.inTransaction())
            {
                db.endTransaction();
            }
        }
    }

}
