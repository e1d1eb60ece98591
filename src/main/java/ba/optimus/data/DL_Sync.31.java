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
import io.requery.android.database.sqlite.SQLiteStatement;
import org.json.JSONObject;

public class DL_Sync {

    /**
     * methodName is static and set by each loader before its request, so error logs name the
     * loader that ran last.
     */
    private static String className = "DL_Sync";
    private static String methodName = "";
    /**
     * Both handles are fetched once, when the class is first used. Writes and transactions go
     * through db, reads through db_readonly.
     */
    private static SQLiteDatabase db = optimus.dbHelper.getDB();
    private static SQLiteDatabase db_readonly = optimus.dbHelper.get_db_readonly();

    /**
     * Downloads record causes and replaces the current account's record_cause rows with them.
     * Progress is broadcast only when onSysncUpdate is true. The expected response is an object
     * with status_code, message and a result array of objects holding count, name and data.
     */
    public static void Load_RecordCause(Boolean onSysncStart, Boolean onSysncUpdate) {
        ObjectNode progressMSG = JsonNodeFactory.instance.objectNode();
        // This stays null only when setup failed, and then no request is made.
        JSONObject reqObj = null;
        // set when the preparation or the error report itself fails
        Exception error = null;
        try {
            progressMSG.put("status_code", 200);
            progressMSG.put("message", optimus.getInstance().getString(2131821465));
            progressMSG.put("total", 0);
            progressMSG.put("current", 0);
            if (onSysncUpdate) {
                // A copy is sent because progressMSG keeps changing after this call.
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progressMSG.deepCopy(), null);
            }

            methodName = "Load_RecordCause";
            reqObj = new JSONObject();
        } catch (Exception e) {
            error = e;
        }

        if (error == null) {
            try {
                CustomHttpClient httpClient = new CustomHttpClient();
                // The request body is an empty JSON object, "{}".
                JsonParser jp = httpClient.postParser(optimus.URL + "additional/GET_RecordCause", reqObj.toString());
                String name = "";
                int status_code = 0;
                int result_number_of_rows = 0;
                String message = "";

                // A response that is not a JSON object is ignored. No rows change and no further
                // broadcast is sent.
                if (jp.nextToken() == JsonToken.START_OBJECT) {
                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                        if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
                            String fieldname = jp.getCurrentName();
                            jp.nextToken();  // move to value, or START_OBJECT/START_ARRAY

                            if (fieldname.compareToIgnoreCase("status") == 0) {
                                jp.getValueAsString("");
                            }

                            if (fieldname.compareToIgnoreCase("message") == 0) {
                                message = jp.getValueAsString("");
                            }
                            if (fieldname.compareToIgnoreCase("status_code") == 0) {
                                status_code = jp.getValueAsInt(0);
                            }


                            // status_code is read only when "result" is reached, so the response
                            // must send status_code before result. If it comes later or not at
                            // all, the value is still 0, and the method broadcasts the message and
                            // returns without loading anything.
                            if (fieldname.compareToIgnoreCase("result") == 0) {
                                progressMSG.put("status_code", Integer.toString(status_code));
                                if (status_code != 200) {
                                    progressMSG.put("message", message);
                                    if (onSysncUpdate) {
                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progressMSG.deepCopy(), null);
                                    }
                                    // No transaction has been started yet, so returning here
                                    // leaves nothing open for the cleanup at the end.
                                    return;
                                }

                                while (jp.nextToken() != JsonToken.END_ARRAY) {
                                    if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
                                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                                            if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
                                                String field_in_result = jp.getCurrentName();
                                                jp.nextToken();  // move to value, or START_OBJECT/START_ARRAY
                                                if (field_in_result.compareToIgnoreCase("count") == 0) {
                                                    // This sets the total for every later progress
                                                    // broadcast, so it only helps if count arrives
                                                    // before data.
                                                    progressMSG.put("total", jp.getValueAsLong(0));
                                                }

                                                if (field_in_result.compareToIgnoreCase("name") == 0) {
                                                    name = jp.getValueAsString("");
                                                }

                                                // "name" must come before "data" within a result
                                                // object. Otherwise name still holds "" or the
                                                // previous object's name, and this data array is not
                                                // loaded.
                                                if (field_in_result.compareToIgnoreCase("data") == 0) {

                                                    // This is an exact, case-sensitive match, unlike the
                                                    // field names, which are compared ignoring case.
                                                    if(name.equals("RecordCause")) {

                                                        // The DELETE and all inserts share one transaction,
                                                        // which is committed only after the whole data array
                                                        // has been read.
                                                        db.beginTransactionNonExclusive();
                                                        // Only the current account's rows are replaced; rows
                                                        // of other accounts are kept.
                                                        db.execSQL("DELETE FROM record_cause WHERE account_id = ?", new String[]{Long.toString(optimus.getUser_2().account_id)});

                                                        progressMSG.put("message", optimus.getInstance().getString(2131820861));

                                                        while(jp.nextToken() != JsonToken.END_ARRAY) {
                                                            if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
                                                                // A fresh ContentValues per row means keys missing
                                                                // from a row are left out of the insert. Those
                                                                // columns take their defaults instead of the
                                                                // previous row's values.
                                                                ContentValues cv = new ContentValues();
                                                                cv.put("account_id", optimus.getUser_2().account_id);
                                                                cv.put("sync", 1);

                                                                while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                                    if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
                                                                        String field_name = jp.getCurrentName();
                                                                        jp.nextToken();  // move to value, or START_OBJECT/START_ARRAY

                                                                        // Keys c0 to c6 map to columns; c3 and any other key
                                                                        // are ignored. A null value becomes "", and a null
                                                                        // or non-numeric value becomes 0.
                                                                        if (field_name.compareToIgnoreCase("c0") == 0) {
                                                                            cv.put("name", jp.getValueAsString(""));
                                                                        }
                                                                        if (field_name.compareToIgnoreCase("c1") == 0) {
                                                                            cv.put("active", jp.getValueAsInt(0));
                                                                        }
                                                                        if (field_name.compareToIgnoreCase("c2") == 0) {
                                                                            cv.put("description", jp.getValueAsString(""));
                                                                        }
                                                                        if (field_name.compareToIgnoreCase("c4") == 0) {
                                                                            cv.put("code", jp.getValueAsString(""));
                                                                        }
                                                                        if (field_name.compareToIgnoreCase("c5") == 0) {
                                                                            cv.put("record_cause_id", jp.getValueAsLong(0));
                                                                        }
                                                                        if (field_name.compareToIgnoreCase("c6") == 0) {
                                                                            cv.put("data", jp.getValueAsString(""));
                                                                        }
                                                                    }
                                                                }

                                                                db.insert("record_cause", null, cv);

                                                                // This is checked before the increment, so
                                                                // broadcasts go out after the 1st, 101st and 201st
                                                                // inserts, reporting 0, 100 and 200.
                                                                if (result_number_of_rows % 100 == 0) {
                                                                    progressMSG.put("current", result_number_of_rows);
                                                                    if (onSysncUpdate) {
                                                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progressMSG.deepCopy(), null);
                                                                    }
                                                                }
                                                                result_number_of_rows++;
                                                            }
                                                        }

                                                        // This is reached only after the whole data array
                                                        // has been read, and it commits the DELETE together
                                                        // with the inserts.
                                                        db.setTransactionSuccessful();
                                                        db.endTransaction();

                                                        // The final count is exact: for example, 257
                                                        // inserted rows report current 257.
                                                        progressMSG.put("current", result_number_of_rows);
                                                        if (onSysncUpdate) {
                                                            Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progressMSG.deepCopy(), null);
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
                // This reports the failure with status 400. If reporting itself throws, that
                // exception is kept and reported once more below.
                try {
                    optimus.AddError(className + " " + methodName, e.getMessage(), e);

                    progressMSG.put("status_code", 400);
                    progressMSG.put("message", e.getMessage());
                    if (onSysncUpdate) {
                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progressMSG.deepCopy(), null);
                    }

                } catch (Exception e1) {
                    error = e1;
                }
            }
        }

        // This is reached when setup failed, in which case no request was sent, or when the report
        // in the catch above failed.
        if (error != null) {
            optimus.AddError(className + " " + methodName, error.getMessage(), error);

            progressMSG.put("status_code", 400);
            progressMSG.put("message", error.getMessage());
            if (onSysncUpdate) {
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progressMSG.deepCopy(), null);
            }
        }

        // An exception inside the data loop leaves the transaction open without
        // setTransactionSuccessful. Ending it here rolls back the DELETE and every insert, so the
        // account keeps its previous record_cause rows.
        if (db.inTransaction()) {
            db.endTransaction();
        }
    }

    /**
     * Same flow as Load_RecordCause, writing approvement_type rows from the "ApprovementType"
     * result and storing c5 as approvement_type_id.
     */
    public static void Load_ApprovementType(Boolean onSysncStart, Boolean onSysncUpdate) {
        ObjectNode progressMSG = JsonNodeFactory.instance.objectNode();
        JSONObject reqObj = null;
        // set when the preparation or the error report itself fails
        Exception error = null;
        try {
            progressMSG.put("status_code", 200);
            progressMSG.put("message", optimus.getInstance().getString(2131821465));
            progressMSG.put("total", 0);
            progressMSG.put("current", 0);
            if (onSysncUpdate) {
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progressMSG.deepCopy(), null);
            }

            methodName = "Load_ApprovementType";
            reqObj = new JSONObject();
        } catch (Exception e) {
            error = e;
        }

        if (error == null) {
            try {
                CustomHttpClient httpClient = new CustomHttpClient();
                JsonParser jp = httpClient.postParser(optimus.URL + "additional/GET_ApprovementType", reqObj.toString());
                String name = "";
                int status_code = 0;
                int result_number_of_rows = 0;
                String message = "";

                if (jp.nextToken() == JsonToken.START_OBJECT) {
                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                        if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
                            String fieldname = jp.getCurrentName();
                            jp.nextToken();  // move to value, or START_OBJECT/START_ARRAY

                            if (fieldname.compareToIgnoreCase("status") == 0) {
                                jp.getValueAsString("");
                            }

                            if (fieldname.compareToIgnoreCase("message") == 0) {
                                message = jp.getValueAsString("");
                            }
                            if (fieldname.compareToIgnoreCase("status_code") == 0) {
                                status_code = jp.getValueAsInt(0);
                            }


                            if (fieldname.compareToIgnoreCase("result") == 0) {
                                progressMSG.put("status_code", Integer.toString(status_code));
                                if (status_code != 200) {
                                    progressMSG.put("message", message);
                                    if (onSysncUpdate) {
                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progressMSG.deepCopy(), null);
                                    }
                                    return;
                                }

                                while (jp.nextToken() != JsonToken.END_ARRAY) {
                                    if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
                                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                                            if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
                                                String field_in_result = jp.getCurrentName();
                                                jp.nextToken();  // move to value, or START_OBJECT/START_ARRAY
                                                if (field_in_result.compareToIgnoreCase("count") == 0) {
                                                    progressMSG.put("total", jp.getValueAsLong(0));
                                                }

                                                if (field_in_result.compareToIgnoreCase("name") == 0) {
                                                    name = jp.getValueAsString("");
                                                }

                                                if (field_in_result.compareToIgnoreCase("data") == 0) {

                                                    if(name.equals("ApprovementType")) {

                                                        db.beginTransactionNonExclusive();
                                                        db.execSQL("DELETE FROM approvement_type WHERE account_id = ?", new String[]{Long.toString(optimus.getUser_2().account_id)});

                                                        progressMSG.put("message", optimus.getInstance().getString(2131820861));

                                                        while(jp.nextToken() != JsonToken.END_ARRAY) {
                                                            if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
                                                                ContentValues cv = new ContentValues();
                                                                cv.put("account_id", optimus.getUser_2().account_id);
                                                                cv.put("sync", 1);

                                                                while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                                    if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
                                                                        String field_name = jp.getCurrentName();
                                                                        jp.nextToken();  // move to value, or START_OBJECT/START_ARRAY

                                                                        if (field_name.compareToIgnoreCase("c0") == 0) {
                                                                            cv.put("name", jp.getValueAsString(""));
                                                                        }
                                                                        if (field_name.compareToIgnoreCase("c1") == 0) {
                                                                            cv.put("active", jp.getValueAsInt(0));
                                                                        }
                                                                        if (field_name.compareToIgnoreCase("c2") == 0) {
                                                                            cv.put("description", jp.getValueAsString(""));
                                                                        }
                                                                        if (field_name.compareToIgnoreCase("c4") == 0) {
                                                                            cv.put("code", jp.getValueAsString(""));
                                                                        }
                                                                        if (field_name.compareToIgnoreCase("c5") == 0) {
                                                                            cv.put("approvement_type_id", jp.getValueAsLong(0));
                                                                        }
                                                                        if (field_name.compareToIgnoreCase("c6") == 0) {
                                                                            cv.put("data", jp.getValueAsString(""));
                                                                        }
                                                                    }
                                                                }

                                                                db.insert("approvement_type", null, cv);

                                                                if (result_number_of_rows % 100 == 0) {
                                                                    progressMSG.put("current", result_number_of_rows);
                                                                    if (onSysncUpdate) {
                                                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progressMSG.deepCopy(), null);
                                                                    }
                                                                }
                                                                result_number_of_rows++;
                                                            }
                                                        }

                                                        db.setTransactionSuccessful();
                                                        db.endTransaction();

                                                        progressMSG.put("current", result_number_of_rows);
                                                        if (onSysncUpdate) {
                                                            Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progressMSG.deepCopy(), null);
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
                try {
                    optimus.AddError(className + " " + methodName, e.getMessage(), e);

                    progressMSG.put("status_code", 400);
                    progressMSG.put("message", e.getMessage());
                    if (onSysncUpdate) {
                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progressMSG.deepCopy(), null);
                    }

                } catch (Exception e1) {
                    error = e1;
                }
            }
        }

        if (error != null) {
            optimus.AddError(className + " " + methodName, error.getMessage(), error);

            progressMSG.put("status_code", 400);
            progressMSG.put("message", error.getMessage());
            if (onSysncUpdate) {
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progressMSG.deepCopy(), null);
            }
        }

        // Same rollback as in Load_RecordCause: on failure the account keeps its previous
        // approvement_type rows.
        if (db.inTransaction()) {
            db.endTransaction();
        }
    }

    /**
     * Downloads credit limits into credit_limit through one prepared statement. It commits in
     * batches of 250 rows rather than once at the end.
     */
    public static void Load_Credit_Limits(Boolean onSysncStart, Boolean onSysncUpdate) {
        ObjectNode progressMSG = JsonNodeFactory.instance.objectNode();
        JSONObject reqObj = null;
        // set when the preparation or the error report itself fails
        Exception error = null;
        try {
            progressMSG.put("status_code", 200);
            progressMSG.put("message", optimus.getInstance().getString(2131820762));
            progressMSG.put("total", 0);
            progressMSG.put("current", 0);
            if (onSysncUpdate) {
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progressMSG.deepCopy(), null);
            }

            methodName = "Load_Credit_Limits";
            reqObj = new JSONObject();
        } catch (Exception e) {
            error = e;
        }

        if (error == null) {
            try {
                CustomHttpClient httpClient = new CustomHttpClient();
                JsonParser jp = httpClient.postParser(optimus.URL + "Finance/GET_Credit_Limits", reqObj.toString());
                String name = "";
                int status_code = 0;
                int result_number_of_rows = 0;
                String message = "";

                if (jp.nextToken() == JsonToken.START_OBJECT) {
                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                        if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
                            String fieldname = jp.getCurrentName();
                            jp.nextToken();  // move to value, or START_OBJECT/START_ARRAY

                            if (fieldname.compareToIgnoreCase("status") == 0) {
                                jp.getValueAsString("");
                            }

                            if (fieldname.compareToIgnoreCase("message") == 0) {
                                message = jp.getValueAsString("");
                            }
                            if (fieldname.compareToIgnoreCase("status_code") == 0) {
                                status_code = jp.getValueAsInt(0);
                            }


                            if (fieldname.compareToIgnoreCase("result") == 0) {
                                progressMSG.put("status_code", Integer.toString(status_code));
                                if (status_code != 200) {
                                    progressMSG.put("message", message);
                                    if (onSysncUpdate) {
                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progressMSG.deepCopy(), null);
                                    }
                                    return;
                                }

                                while (jp.nextToken() != JsonToken.END_ARRAY) {
                                    if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
                                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                                            if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
                                                String field_in_result = jp.getCurrentName();
                                                jp.nextToken();  // move to value, or START_OBJECT/START_ARRAY
                                                if (field_in_result.compareToIgnoreCase("count") == 0) {
                                                    progressMSG.put("total", jp.getValueAsLong(0));
                                                }

                                                if (field_in_result.compareToIgnoreCase("name") == 0) {
                                                    name = jp.getValueAsString("");
                                                }

                                                if (field_in_result.compareToIgnoreCase("data") == 0) {

                                                    if (name.equals("CreditLimits")) {
                                                        db.beginTransactionNonExclusive();

                                                        // Compiled once and reused for every row. Parameter
                                                        // order is 1 credit_limit_id, 2 account_id, 3
                                                        // option_id, 4 item_id, 5 for_option_id, 6
                                                        // for_item_id, 7 total, 8 data, 9 doe, 10 sync, and
                                                        // the c-key bindings below must keep to it.
                                                        SQLiteStatement strixStatement = db.compileStatement_2("INSERT INTO  credit_limit (credit_limit_id, account_id, " +
                                                                "option_id, item_id, for_option_id, for_item_id, total, data, doe, sync) " +
                                                                " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

                                                        // The DELETE sits in the first batch, so it is
                                                        // committed together with the first inserted row.
                                                        // From then on a failure leaves the account with
                                                        // only the rows of batches already committed.
                                                        db.execSQL("DELETE FROM credit_limit WHERE account_id = ?", new String[]{Long.toString(optimus.getUser_2().account_id)});

                                                        progressMSG.put("message", optimus.getInstance().getString(2131820762));

                                                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                                                            if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
                                                                // These are rebound on every row because
                                                                // clearBindings also clears the account and sync
                                                                // parameters.
                                                                strixStatement.bindLong(2, optimus.getUser_2().account_id);
                                                                strixStatement.bindLong(10, 1);

                                                                while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                                    if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
                                                                        String field_name = jp.getCurrentName();
                                                                        jp.nextToken();  // move to value, or START_OBJECT/START_ARRAY

                                                                        if (field_name.compareToIgnoreCase("c0") == 0) {
                                                                            // The JSON keys do not follow the column order: c0
                                                                            // goes to parameter 1, but c1 goes to doe at
                                                                            // parameter 9.
                                                                            strixStatement.bindLong(1, jp.getValueAsLong(0));
                                                                        }
                                                                        if (field_name.compareToIgnoreCase("c1") == 0) {
                                                                            strixStatement.bindLong(9, jp.getValueAsLong(0));
                                                                        }
                                                                        if (field_name.compareToIgnoreCase("c2") == 0) {
                                                                            strixStatement.bindLong(3, jp.getValueAsLong(0));
                                                                        }
                                                                        if (field_name.compareToIgnoreCase("c3") == 0) {
                                                                            strixStatement.bindLong(4, jp.getValueAsLong(0));
                                                                        }
                                                                        if (field_name.compareToIgnoreCase("c4") == 0) {
                                                                            strixStatement.bindLong(5, jp.getValueAsLong(0));
                                                                        }
                                                                        if (field_name.compareToIgnoreCase("c5") == 0) {
                                                                            strixStatement.bindLong(6, jp.getValueAsLong(0));
                                                                        }
                                                                        if (field_name.compareToIgnoreCase("c6") == 0) {
                                                                            strixStatement.bindLong(7, jp.getValueAsLong(0));
                                                                        }
                                                                        if (field_name.compareToIgnoreCase("c7") == 0) {
                                                                            // c7 holds JSON text. It is parsed and written back
                                                                            // out, so an invalid value throws and stops the
                                                                            // load, and a null value is stored as {}.
                                                                            strixStatement.bindString(8, optimus.mapperTemp.readTree(jp.getValueAsString("{}")).toString());
                                                                        }
                                                                    }
                                                                }

                                                                strixStatement.execute();
                                                                // Clearing after each execute means a key missing
                                                                // from the next row is inserted as NULL rather than
                                                                // repeating this row's value.
                                                                strixStatement.clearBindings();
                                                                // commit in batches so the transaction does not grow too large
                                                                if (result_number_of_rows % 250 == 0) {
                                                                    // The check runs before the increment, so the first
                                                                    // commit comes right after the very first row, then
                                                                    // after rows 251, 501 and so on. At those points
                                                                    // progress reports 0, 250 and 500.
                                                                    db.setTransactionSuccessful();
                                                                    db.endTransaction();
                                                                    db.beginTransactionNonExclusive();

                                                                    progressMSG.put("current", result_number_of_rows);
                                                                    if (onSysncUpdate) {
                                                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progressMSG.deepCopy(), null);
                                                                    }
                                                                }
                                                                result_number_of_rows++;
                                                            }
                                                        }

                                                        db.setTransactionSuccessful();
                                                        db.endTransaction();

                                                        progressMSG.put("current", result_number_of_rows);
                                                        if (onSysncUpdate) {
                                                            Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progressMSG.deepCopy(), null);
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
                try {
                    optimus.AddError(className + " " + methodName, e.getMessage(), e);

                    progressMSG.put("status_code", 400);
                    progressMSG.put("message", e.getMessage());
                    if (onSysncUpdate) {
                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progressMSG.deepCopy(), null);
                    }

                } catch (Exception e1) {
                    error = e1;
                }
            }
        }

        if (error != null) {
            optimus.AddError(className + " " + methodName, error.getMessage(), error);

            progressMSG.put("status_code", 400);
            progressMSG.put("message", error.getMessage());
            if (onSysncUpdate) {
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progressMSG.deepCopy(), null);
            }
        }

        // This ends a transaction left open by an exception without marking it successful. Only
        // the batch open at the failure is rolled back; earlier batches and the DELETE stay
        // committed.
        if (db.inTransaction()) {
            db.endTransaction();
        }
    }

    /**
     * Returns the stored time for this option and user, or 0 when no row exists or the query
     * fails. Callers cannot tell those two cases apart.
     */
    public static long get_sync_datetime(int option_id, long user_id) {
        long dt = 0;
        try {

            Cursor cursor = db_readonly.rawQuery("SELECT dt FROM sync_register WHERE option_id = ? AND user_id = ? ", new String[] { Long.toString(option_id), Long.toString(user_id) });

            if ( cursor.moveToFirst() ) {
                dt = cursor.getLong(0);
            }

            cursor.close();
        }
        catch (Exception e) {
            optimus.AddError("get_sync_datetime", e.getMessage(), e);
        }
        return dt;
    }

    /**
     * Updates the matching row and inserts a new one only when none matched. Errors are logged and
     * not passed to the caller.
     */
    public static void set_sync_datetime(int option_id, long user_id, long date_time) {
        try {

            ContentValues cv = new ContentValues();
            cv.put("dt", date_time);

            int affected = db.update("sync_register",  cv,  "option_id = ? AND user_id = ? ",  new String[] { Long.toString(option_id),  Long.toString(user_id) } );
            if(affected == 0) {

                db.execSQL("INSERT INTO sync_register (dt, option_id, user_id) VALUES (?,?,?)", new String[] { Long.toString(date_time), Long.toString(option_id),  Long.toString(user_id)});
            }
        }
        catch (Exception e) {
            optimus.AddError("set_sync_datetime", e.getMessage(), e);
        }
    }

}
