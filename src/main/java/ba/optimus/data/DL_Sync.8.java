package ba.optimus.data;
import android.content.ContentValues;
import android.database.Cursor;
import ba.optimus.R;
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
 * Downloads document records for the current account and stores them in the local document table.
 */
public class DL_Sync {
    private static String className="DL_Sync";
    private static String methodName="";
    /**
     * Both handles are taken once, when the class is loaded, and are shared by every call.
     */
    private static SQLiteDatabase db=optimus.dbHelper.getDB();
    private static SQLiteDatabase db_readonly= optimus.dbHelper.get_db_readonly();

    // Requests the document list from the server and stores each record in the local
    // database, reporting progress through broadcasts when isRepeat is set.
    public static void Load_Documents(Boolean full,Boolean isRepeat) {
        // One notification object is reused for every broadcast. Each send passes a deepCopy so
        // later puts don't change a payload already sent.
        ObjectNode notification = JsonNodeFactory.instance.objectNode();
        long total_count = 0;
        int last_statuscode=0;
        Integer current_count=0;
        try {
            notification.put("status_code",200);
            notification.put("message",optimus.getInstance().getString(R.string.generic_infoMessage_downloadingDocuments));
            notification.put("total", 0);
            notification.put("current", 0);

            // Broadcasts are sent only when isRepeat is true. Errors are still logged through
            // AddError either way.
            if(isRepeat) {
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", notification.deepCopy(), null);
            }

            // methodName is a shared static. An error logged before this line is labelled with
            // whatever value it held from an earlier call.
            methodName="Load_Documents";
            JSONObject jsonObject = new JSONObject();
            // doe stays 0 when full is true.
            jsonObject.put("doe",0);

            if (!full) {
                // MAX always returns exactly one row, so moveToFirst succeeds even when the
                // account has no documents. For example, a newest dt of 5000 sends doe 6000.
                Cursor cursor = db_readonly.rawQuery("SELECT MAX(dt) FROM document WHERE account_id=?", new String[]{Long.toString(optimus.getUser_2().account_id)});
                if (cursor.moveToFirst()) {
                    jsonObject.put("doe", cursor.getLong(0)+1000);
                }
                cursor.close();
            }

            // Errors while downloading are reported here; errors while reporting them reach the outer handler
            try {
                // Create an HTTP client
                CustomHttpClient client = new CustomHttpClient();
                // Use our HTTP client to open the URL:
                JsonParser parser=client.postParser(optimus.URL+"documents/GET_Documents",jsonObject.toString());

                JsonToken token = parser.nextToken();

                String status_message="";
                // A response that is not a JSON object ends the method without any broadcast or
                // logged error.
                if (token != JsonToken.START_OBJECT) {
                    return;
                }

                String name1 = "";
                String name2 = "";
                String name3 = "";

                while (token != JsonToken.END_OBJECT) {
                    token = parser.nextToken();
                    if (token == JsonToken.FIELD_NAME) {
                        name1 = parser.getCurrentName();
                        parser.nextToken();
                        if (name1.compareToIgnoreCase("status")==0) {
                            // The value is read and discarded. Only status_code decides success.
                            parser.getValueAsString("");
                        }
                        if (name1.compareToIgnoreCase("message")==0) {
                            status_message=parser.getValueAsString("");
                        }
                        if (name1.compareToIgnoreCase("status_code")==0) {
                            last_statuscode = parser.getValueAsInt(0);
                        }
                        // Success is judged from last_statuscode when "result" is reached. If the
                        // server sends status_code after result, the code still sees 0 and takes
                        // the error branch.
                        if (name1.compareToIgnoreCase("result")==0) {
                            // Here status_code is stored as a string, such as "200". The start and
                            // the error paths store it as an int, so receivers must handle both.
                            notification.put("status_code", Integer.toString(last_statuscode));
                            if(Integer.toString(last_statuscode).equalsIgnoreCase("200"))
                            {
                                while (token != JsonToken.END_ARRAY) {
                                    token = parser.nextToken();
                                    if (token == JsonToken.START_OBJECT) {
                                        while (token != JsonToken.END_OBJECT) {
                                            token = parser.nextToken();
                                            if (token == JsonToken.FIELD_NAME) {
                                                name2 = parser.getCurrentName();
                                                parser.nextToken();
                                                // total stays 0 if a section carries no count.
                                                if (name2.compareToIgnoreCase("count")==0) {
                                                    total_count=parser.getValueAsLong(0);
                                                    notification.put("total", total_count);
                                                }
                                                // Each section's name must come before its data.
                                                // Otherwise name3 still holds the previous section's
                                                // name, or "" for the first section.
                                                if (name2.compareToIgnoreCase("name")==0) {
                                                    name3 = parser.getValueAsString("");
                                                }
                                                if (name2.compareToIgnoreCase("data")==0) {
                                                    if(name3.equals("Documents")) {
                                                        // Every row of the Documents array goes into a
                                                        // single IMMEDIATE transaction, so a partial
                                                        // download is never committed.
                                                        db.beginTransactionNonExclusive();
                                                        notification.put("message", optimus.getInstance().getString(R.string.generic_infoMessage_downloadingDocuments));
                                                        while (token != JsonToken.END_ARRAY) {
                                                            token = parser.nextToken();
                                                            if (token == JsonToken.START_OBJECT) {
                                                                ContentValues cv = new  ContentValues();
                                                                //---------------------------------------------------------------------------
                                                                // row for the table
                                                                cv.put("account_id", optimus.getUser_2().account_id);
                                                                cv.put("sync", 1);
                                                                //---------------------------------------------------------------------------
                                                                while (token != JsonToken.END_OBJECT) {
                                                                    token = parser.nextToken();
                                                                    if (token == JsonToken.FIELD_NAME) {
                                                                        String key = parser.getCurrentName();
                                                                        parser.nextToken();
                                                                        // Keys are matched case-insensitively, so "C4" also
                                                                        // sets document_id.
                                                                        if (key.compareToIgnoreCase("c4")==0) {//document_id
                                                                            cv.put("document_id", parser.getValueAsLong(0));
                                                                        }
                                                                        if (key.compareToIgnoreCase("c11")==0) {//type
                                                                            cv.put("type", parser.getValueAsInt(0));
                                                                        }
                                                                        if (key.compareToIgnoreCase("c2")==0) {//dt
                                                                            cv.put("dt", parser.getValueAsLong(0));
                                                                        }
                                                                        if (key.compareToIgnoreCase("c8")==0) {//document_type
                                                                            cv.put("document_type", parser.getValueAsInt(0));
                                                                        }
                                                                        if (key.compareToIgnoreCase("c16")==0) {//file_name
                                                                            cv.put("file_name", parser.getValueAsString(""));
                                                                        }
                                                                        if (key.compareToIgnoreCase("c17")==0) {//file_size
                                                                            cv.put("file_size", parser.getValueAsLong(0));
                                                                        }
                                                                        if (key.compareToIgnoreCase("c15")==0) {//file_content_type
                                                                            cv.put("file_content_type", parser.getValueAsString(""));
                                                                        }
                                                                        if (key.compareToIgnoreCase("c3")==0) {//data
                                                                            cv.put("data", parser.getValueAsString(""));
                                                                        }
                                                                        if (key.compareToIgnoreCase("c7")==0) {//name
                                                                            cv.put("name", parser.getValueAsString(""));
                                                                        }
                                                                        if (key.compareToIgnoreCase("c6")==0) {//description
                                                                            cv.put("description", parser.getValueAsString(""));
                                                                        }
                                                                        if (key.compareToIgnoreCase("c9")==0) {//latitude
                                                                            // Latitude and longitude are read as long values, so
                                                                            // any fractional part is dropped.
                                                                            cv.put("latitude", parser.getValueAsLong(0));
                                                                        }
                                                                        if (key.compareToIgnoreCase("c10")==0) {//longitude
                                                                            cv.put("longitude", parser.getValueAsLong(0));
                                                                        }
                                                                        if (key.compareToIgnoreCase("c12")==0) {//option_id
                                                                            cv.put("option_id", parser.getValueAsInt(0));
                                                                        }
                                                                        if (key.compareToIgnoreCase("c13")==0) {//item_id
                                                                            cv.put("item_id", parser.getValueAsLong(0));
                                                                        }
                                                                        if (key.compareToIgnoreCase("c14")==0) {//url
                                                                            cv.put("url", parser.getValueAsString(""));
                                                                        }
                                                                        if (key.compareToIgnoreCase("c0")==0) {//is_deleted
                                                                            cv.put("is_deleted", parser.getValueAsInt(0));
                                                                        }
                                                                        if (key.compareToIgnoreCase("c1")==0) {//active
                                                                            cv.put("active", parser.getValueAsInt(0));
                                                                        }
                                                                        if (key.compareToIgnoreCase("c18")==0) {//uid
                                                                            cv.put("uid", parser.getValueAsString(""));
                                                                        }
                                                                        if (key.compareToIgnoreCase("c19")==0) {//user_id
                                                                            cv.put("user_id", parser.getValueAsLong(0));
                                                                        }
                                                                    }
                                                                }

                                                                // This is an upsert keyed on document_id alone,
                                                                // without account_id. A row that already exists is
                                                                // overwritten with this account's values.
                                                                if (db.update("document", cv, "document_id = ?", new String[]{cv.getAsString("document_id")}) == 0) {
                                                                    db.insert("document", null, cv);
                                                                }

                                                                // The check runs before the increment, so broadcasts
                                                                // go out at rows 0, 100, 200 and so on. For example,
                                                                // 250 rows give 3 interim broadcasts plus the final
                                                                // one.
                                                                if (current_count % 100 == 0) {
                                                                    notification.put("current", current_count);
                                                                    if(isRepeat) {
                                                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", notification.deepCopy(), null);
                                                                    }
                                                                }
                                                                current_count++;
                                                            }
                                                        }
                                                        // The commit happens only after the whole Documents
                                                        // array is read. Any exception before this point
                                                        // leaves the rows uncommitted.
                                                        db.setTransactionSuccessful();
                                                        db.endTransaction();
                                                        // This final broadcast reports the exact number of
                                                        // rows written, which interim broadcasts only report
                                                        // at multiples of 100.
                                                        notification.put("current", current_count);
                                                        if(isRepeat) {
                                                            Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", notification.deepCopy(), null);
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
                                // The server's message goes out with the non-200 code, and nothing
                                // is written to the database.
                                notification.put("message", status_message);
                                if(isRepeat) {
                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", notification.deepCopy(), null);
                                }
                                // This return happens before any transaction is opened, so the
                                // rollback check at the end is not needed here.
                                return;
                            }
                        }
                    }
                }
            }
            catch(Exception ex)
            {
                // Download and parse errors are logged and broadcast as 400 here. Execution then
                // continues to the rollback check after the outer handler.
                optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
                notification.put("status_code",400);
                notification.put("message", ex.getMessage());
                if(isRepeat) {
                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", notification.deepCopy(), null);
                }
            }
        }
        catch(Exception e)
        {
            // Reached for failures outside the download block, such as the incremental query or a
            // failure while reporting an inner error.
            optimus.AddError(className + " " + methodName, e.getMessage(), e);
            notification.put("status_code",400);
            notification.put("message", e.getMessage());
            if(isRepeat) {
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", notification.deepCopy(), null);
            }
        }
        // Reached after either catch. A transaction still open here never had
        // setTransactionSuccessful called, so ending it rolls back every document row written in
        // this run.
        if (db.inTransaction()) {
            db.endTransaction();
        }
    }
}
