package ba.optimus.data;
import android.content.ContentValues;
import android.database.Cursor;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.helpers.optimus;
import ba.optimus.models.User;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.requery.android.database.sqlite.SQLiteDatabase;
import org.json.JSONObject;

/**
 * Downloads visits from the server in pages, streams each JSON reply token by token, and upserts
 * the rows into the local visit table while broadcasting progress.
 */
public class DL_Sync {
    private static String className = "DL_Sync";
    private static String methodName = "";
    private static SQLiteDatabase db = optimus.dbHelper.getDB();
    private static SQLiteDatabase db_readonly = optimus.dbHelper.get_db_readonly();

    /**
     * When userRequest is true, all visits are fetched from modification_date 0. Otherwise only
     * newer ones are fetched. Any exception ends the sync with a status_code 400 broadcast.
     */
    public static void Load_Visits(Boolean userRequest, Boolean send_broadcast){
        Integer c = 0;
        ObjectNode progress = JsonNodeFactory.instance.objectNode();
        try {
            progress.put("status_code", 200);
            progress.put("message",  optimus.getInstance().getString(2131821742));
            progress.put("total", 0);
            progress.put("current", 0);
            // A deep copy is sent so that later puts on progress do not change a message that was
            // already broadcast.
            if (send_broadcast) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
            methodName = "Load_Visits";
            Integer page_size = 10000;
            JSONObject parameters = new JSONObject();
            parameters.put("modification_date", 0);
            if (!userRequest) {
                Cursor cursor = db_readonly.rawQuery("SELECT MAX(modification_date) FROM visit", null);
                 if(cursor.moveToFirst())
                     parameters.put("modification_date", cursor.getLong(0) + 1000);
                cursor.close();
            }

            CustomHttpClient httpClient = new CustomHttpClient();
            JSONObject json = new JSONObject(httpClient.post(optimus.URL + "visits/GET_Visits_Count", parameters.toString()));
            Integer total_count = json.getInt("obj");
            // Ceiling division. 25001 rows give 3 pages, 20000 rows give 2, and 0 rows give 0
            // pages, so nothing is requested.
            Integer pages = (total_count + page_size - 1) / page_size;
            progress.put("total", total_count);
            for (Integer p = 0; p < pages; p++) {
                // The modification_date filter stays the same for every page. Only the window
                // moves: offsets 0, 10000, 20000, and so on.
                parameters.put("offset", p * page_size);
                parameters.put("limit", page_size);
                JsonParser parser = new CustomHttpClient().postParser(optimus.URL + "visits/GET_Visits", parameters.toString());
                JsonToken token = parser.nextToken();
                if (token == JsonToken.START_OBJECT) {
                    String name = "";
                    Integer status_code = 0;
                    String message = "";
                    // Reads the top-level fields in stream order. status_code is checked only when
                    // "result" is reached, so it must come before "result". If it does not, it is
                    // still 0 and the sync stops as a failure.
                    while (token != JsonToken.END_OBJECT) {
                        token = parser.nextToken();
                        if (token == JsonToken.FIELD_NAME) {
                            String currentName = parser.getCurrentName();
                            parser.nextToken();
                            // the status value is read but not used
                            if (currentName.compareToIgnoreCase("status") == 0)
                                parser.getValueAsString("");
                            if (currentName.compareToIgnoreCase("message") == 0)
                                message = parser.getValueAsString("");
                            if (currentName.compareToIgnoreCase("status_code") == 0)
                                status_code = parser.getValueAsInt(0);
                            if (currentName.compareToIgnoreCase("result") == 0) {
                                progress.put("status_code", Integer.toString(status_code));
                                if (status_code != 200) {
                                    progress.put("message", message);
                                    if (send_broadcast) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
                                    // Later pages are not requested. Rows from earlier pages are
                                    // already committed.
                                    return;
                                }
                                while (token != JsonToken.END_ARRAY) {
                                    token = parser.nextToken();
                                    if (token == JsonToken.START_OBJECT) {
                                        while (token != JsonToken.END_OBJECT) {
                                            token = parser.nextToken();
                                            if (token == JsonToken.FIELD_NAME) {
                                                currentName = parser.getCurrentName();
                                                parser.nextToken();
                                                if (currentName.compareToIgnoreCase("name") == 0)
                                                    name = parser.getValueAsString("");
                                                // A data array is stored only if a "name" equal to
                                                // "Visits" was read before it. Any other data array
                                                // is skipped without being saved.
                                                if (currentName.compareToIgnoreCase("data") == 0 && name.equals("Visits")){
                                                    // Each page's rows are committed in their own
                                                    // transaction, so a failure loses at most the
                                                    // current page.
                                                    db.beginTransactionNonExclusive();
                                                    progress.put("message", optimus.getInstance().getString(2131821742));
                                                    while (token != JsonToken.END_ARRAY){
                                                        token = parser.nextToken();
                                                        if (token == JsonToken.START_OBJECT) {
                                                            ContentValues values = new ContentValues();
                                                            User user = optimus.getUser_2();
                                                            values.put("account_id", user.account_id);
                                                            // Every stored row is stamped with the current
                                                            // user's account and sync = 1.
                                                            values.put("sync", 1);
                                                            while (token != JsonToken.END_OBJECT) {
                                                                token = parser.nextToken();
                                                                if (token == JsonToken.FIELD_NAME) {
                                                                    currentName = parser.getCurrentName();
                                                                    parser.nextToken();
                                                                    // Only fields present in the row are put into
                                                                    // values. On an update, any column the server did
                                                                    // not send keeps its local value.
                                                                    if (currentName.compareToIgnoreCase("c10") == 0)
                                                                        values.put("visit_id", parser.getValueAsLong(0L));
                                                                    if (currentName.compareToIgnoreCase("c3") == 0)
                                                                        values.put("option_id", parser.getValueAsInt(0));
                                                                    if (currentName.compareToIgnoreCase("c4") == 0)
                                                                        values.put("item_id", parser.getValueAsLong(0L));
                                                                    if (currentName.compareToIgnoreCase("c6") == 0)
                                                                        values.put("latitude", parser.getValueAsLong(0L));
                                                                    if (currentName.compareToIgnoreCase("c7") == 0)
                                                                        values.put("longitude", parser.getValueAsLong(0L));
                                                                    if (currentName.compareToIgnoreCase("c5") == 0)
                                                                        values.put("dt", parser.getValueAsLong(0L));
                                                                    if (currentName.compareToIgnoreCase("c0") == 0)
                                                                        values.put("start_dt", parser.getValueAsLong(0L));
                                                                    if (currentName.compareToIgnoreCase("c1") == 0)
                                                                        values.put("end_dt", parser.getValueAsLong(0L));
                                                                    if (currentName.compareToIgnoreCase("c8") == 0)
                                                                        values.put("note", parser.getValueAsString(""));
                                                                    if (currentName.compareToIgnoreCase("c9") == 0)
                                                                        values.put("user_id", parser.getValueAsLong(0L));
                                                                    if (currentName.compareToIgnoreCase("c11") == 0)
                                                                        values.put("data", parser.getValueAsString(""));
                                                                    if (currentName.compareToIgnoreCase("c13") == 0)
                                                                        values.put("uid", parser.getValueAsString(""));
                                                                    if (currentName.compareToIgnoreCase("c14") == 0)
                                                                        values.put("is_deleted", parser.getValueAsInt(0));
                                                                    if (currentName.compareToIgnoreCase("c15") == 0)
                                                                        values.put("active", parser.getValueAsInt(0));
                                                                    if (currentName.compareToIgnoreCase("c12") == 0)
                                                                        values.put("modification_date", parser.getValueAsLong(0L));
                                                                }
                                                            }
                                                            // Upsert keyed on visit_id: the row is updated if it
                                                            // exists and inserted only when no row matched.
                                                            if (db.update("visit", values, "visit_id = ?", new String[] {values.getAsString("visit_id")}) == 0){
                                                                db.insert("visit", null, values);
                                                            }
                                                            // Broadcasts at 0, 100, 200 and so on. c is never
                                                            // reset between pages, so current is a running total
                                                            // measured against total.
                                                            if (c % 100 == 0){
                                                                progress.put("current", c);
                                                                if (send_broadcast) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
                                                            }
                                                            c++;
                                                        }
                                                    }
                                                    // The transaction is marked successful only after
                                                    // the whole array has been read. A parse error
                                                    // part-way leaves it unmarked.
                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();
                                                    progress.put("current", c);
                                                    if (send_broadcast) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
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
        catch(Exception ex){
            // This catches network, JSON and database errors alike. All of them are reported
            // through the same progress message.
            optimus.AddError(className + " " +  methodName, ex.getMessage(), ex);
            progress.put("status_code", 400);
            progress.put("message", ex.getMessage());
            if (send_broadcast) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", progress.deepCopy(), null);
        }
        finally {
            // An exception thrown inside the data loop leaves the transaction open. Ending it here
            // without setTransactionSuccessful rolls back that page's rows.
            if (db.inTransaction()) db.endTransaction();
        }
    }

}
