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
 * Downloads reference tables from the server and upserts them into the local database while the
 * JSON response is still streaming. Progress goes out as "SYNCHRONIZATION_PROGRESS_UPDATE"
 * broadcasts carrying status_code, message, total and current.
 */
public class DL_Sync {

    private static String className = "DL_Sync";
    private static String methodName = "";
    /**
     * One database handle, taken when the class is first loaded, is shared by every method here. A
     * transaction opened by a call is closed before that same call ends.
     */
    private static SQLiteDatabase db = optimus.dbHelper.getDB();

    /**
     * Fetches the promotion list and writes each row into the "promotion" table. Progress and
     * failure are reported only by broadcast, and only when sendBroadcast is true. The method
     * returns nothing and never rethrows.
     */
    public static void Load_Promotions(Boolean doe, Boolean sendBroadcast){
        ObjectNode node = JsonNodeFactory.instance.objectNode();
        try {

            node.put("status_code", 200);
            node.put("message", optimus.getInstance().getString(2131821433));
            node.put("total", 0);
            node.put("current", 0);

            if (sendBroadcast) {
                // A deep copy is sent so that later puts on node cannot change a payload already
                // handed off.
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", node.deepCopy(), null);
            }

            // This is set only after the opening broadcast. The catch block logs whatever value
            // the shared static field holds at that moment.
            methodName = "Load_Promotions";

            String c_json = "";

            // row counter, shared by every data block of this response
            Integer tdr = 0;
            String url_action = "promotions/GET_Promotions";

            JSONObject jo = new JSONObject();
            jo.put("doe", 0);
            c_json = jo.toString();

            CustomHttpClient httpClient = new CustomHttpClient();
            JsonParser jParser = httpClient.postParser(optimus.URL + url_action, c_json);
            JsonToken jObj;
            // The response is read token by token and no tree is built, so rows are written while
            // the body is still being parsed.
            jObj = jParser.nextToken();
            String name = "";
            String message = "";
            Integer status_code = 0;
            // A response that does not start with an object is ignored: nothing is written and no
            // further broadcast is sent.
            if(jObj==JsonToken.START_OBJECT)
                while(!(jObj==JsonToken.END_OBJECT)) {
                    jObj = jParser.nextToken();
                    if(jObj==JsonToken.FIELD_NAME) {
                        String field = jParser.getCurrentName();
                        jObj = jParser.nextToken();
                        // The status text is read and discarded; only status_code decides success.
                        if (field.compareToIgnoreCase("status") == 0)
                            jParser.getValueAsString("");
                        if (field.compareToIgnoreCase("message") == 0)
                            message = jParser.getValueAsString("");
                        if (field.compareToIgnoreCase("status_code") == 0)
                            status_code = jParser.getValueAsInt(0);
                        // status_code and message are checked when "result" is reached, so the
                        // server must send them before "result". If status_code comes later, it is
                        // still 0 here and the call ends as a failure.
                        if (field.compareToIgnoreCase("result") == 0) {
                            // Stored as a string here, while the opening and catch-block payloads
                            // use a number, so receivers see both forms.
                            node.put("status_code", Integer.toString(status_code));
                            if (status_code != 200) {
                                node.put("message", message);
                                if (sendBroadcast) {
                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", node.deepCopy(), null);
                                }
                                // Returning here leaves no transaction open, because one is opened
                                // only at the start of a data block.
                                return;
                            } else {
                                // "result" is an array of tables, each with count, name and data
                                while (!(jObj==JsonToken.END_ARRAY)) {
                                    jObj = jParser.nextToken();
                                    if(jObj==JsonToken.START_OBJECT) {
                                        while (!(jObj == JsonToken.END_OBJECT)) {
                                            jObj = jParser.nextToken();
                                            if(jObj==JsonToken.FIELD_NAME) {
                                                field = jParser.getCurrentName();
                                                jObj = jParser.nextToken();
                                                // Each table's count replaces total. It only matches
                                                // a block's rows if it arrives before that block's
                                                // data.
                                                if (field.compareToIgnoreCase("count") == 0)
                                                    node.put("total", jParser.getValueAsLong(0L));

                                                if (field.compareToIgnoreCase("name") == 0)
                                                    name = jParser.getValueAsString("");

                                                // The table name must come before its data inside
                                                // the same object. Otherwise the name left from the
                                                // previous table, or the initial empty string, is
                                                // compared. Data of other tables is not written.
                                                if (field.compareToIgnoreCase("data") == 0 & name.equals("Promotions")) {
                                                    // All rows of this block share one transaction. If
                                                    // any row throws, setTransactionSuccessful is never
                                                    // reached and the endTransaction after the catch
                                                    // discards the whole block.
                                                    db.beginTransactionNonExclusive();
                                                    node.put("message", optimus.getInstance().getString(2131820740));
                                                    while (!(jObj==JsonToken.END_ARRAY)) {
                                                        jObj = jParser.nextToken();
                                                        if (jObj==JsonToken.START_OBJECT) {
                                                            ContentValues op = new ContentValues();
                                                            // account_id and sync are set before the row's
                                                            // columns. No row column maps to these keys, so the
                                                            // fixed values are kept.
                                                            op.put("account_id", optimus.getUser_2().account_id);
                                                            op.put("sync", 1);
                                                            while (!(jObj==JsonToken.END_OBJECT)) {
                                                                jObj = jParser.nextToken();
                                                                if (jObj==JsonToken.FIELD_NAME) {
                                                                    String column = jParser.getCurrentName();
                                                                    jObj = jParser.nextToken();
                                                                    // Columns arrive as positional keys c0, c1 and so
                                                                    // on. Unknown keys are ignored. A missing key leaves
                                                                    // that column out of the values, so an update keeps
                                                                    // the stored value. Non-numeric values in numeric
                                                                    // columns become 0.
                                                                    if (column.compareToIgnoreCase("c0") == 0) {
                                                                        op.put("id", jParser.getValueAsLong(0L));

                                                                    }
                                                                    if (column.compareToIgnoreCase("c1") == 0) {
                                                                        op.put("name", jParser.getValueAsString(""));
                                                                    }
                                                                    if (column.compareToIgnoreCase("c2") == 0) {
                                                                        op.put("code", jParser.getValueAsString(""));
                                                                    }
                                                                    if (column.compareToIgnoreCase("c3") == 0) {
                                                                        op.put("description", jParser.getValueAsString(""));
                                                                    }
                                                                    if (column.compareToIgnoreCase("c4") == 0) {
                                                                        op.put("start_date", jParser.getValueAsLong(0L));

                                                                    }
                                                                    if (column.compareToIgnoreCase("c5") == 0) {
                                                                        op.put("end_date", jParser.getValueAsLong(0L));

                                                                    }
                                                                    if (column.compareToIgnoreCase("c6") == 0) {
                                                                        op.put("data", jParser.getValueAsString(""));

                                                                    }
                                                                    if (column.compareToIgnoreCase("c7") == 0) {
                                                                        op.put("doe", jParser.getValueAsLong(0L));

                                                                    }
                                                                    if (column.compareToIgnoreCase("c8") == 0) {
                                                                        op.put("active", jParser.getValueAsInt(0));

                                                                    }
                                                                    if (column.compareToIgnoreCase("c9") == 0) {
                                                                        op.put("uid", jParser.getValueAsString(""));
                                                                    }
                                                                }
                                                            }
                                                            // Upsert by id: update first, and insert only when
                                                            // no row matched. Rows whose c0 is not numeric all
                                                            // get id 0 and overwrite each other.
                                                            Integer rowcount = db.update("promotion", op, "id = ?", new String[]{op.getAsString("id")});
                                                            if (rowcount == 0) {
                                                                db.insert("promotion", null, op);
                                                            }
                                                            // The check runs before the counter grows, so a
                                                            // broadcast follows rows 1, 101, 201 and so on. With
                                                            // 250 rows, current reads 0, 100 and 200 here, then
                                                            // 250 after the loop.
                                                            if (tdr % 100 == 0) {
                                                                node.put("current", tdr);
                                                                if (sendBroadcast) {
                                                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", node.deepCopy(), null);
                                                                }
                                                            }
                                                            tdr++;
                                                        }
                                                    }
                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();
                                                    // Exact count once the block is committed.
                                                    node.put("current", tdr);
                                                    if (sendBroadcast) {
                                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", node.deepCopy(), null);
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
            // Any failure, including a network or parse error, is reported as status_code 400 with
            // the exception message, which may be null.
            optimus.AddError(className + " " + methodName, e.getMessage(), e);
            node.put("status_code", 400);
            node.put("message", e.getMessage());
            if (sendBroadcast) {
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", node.deepCopy(), null);
            }
        }
        // Runs after the catch block. A transaction still open here was never marked successful,
        // so its rows are rolled back. On the normal path no transaction is open.
        if(db.inTransaction())
            db.endTransaction();
    }

    /**
     * Same flow as Load_Promotions for the planogram list, written to the "planogram" table. The
     * positional mapping differs and runs to c11.
     */
    public static void Load_Planograms(Boolean doe, Boolean sendBroadcast){
        ObjectNode node = JsonNodeFactory.instance.objectNode();
        try {

            node.put("status_code", 200);
            node.put("message", optimus.getInstance().getString(2131821360));
            node.put("total", 0);
            node.put("current", 0);

            if (sendBroadcast) {
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", node.deepCopy(), null);
            }

            methodName = "Load_Planograms";

            String c_json = "";
            // row counter, shared by every data block of this response
            Integer tdr = 0;
            String url_action = "planogram/GET_Planograms";

            JSONObject jo = new JSONObject();
            jo.put("doe", 0);
            c_json = jo.toString();

            CustomHttpClient httpClient = new CustomHttpClient();
            JsonParser jParser = httpClient.postParser(optimus.URL + url_action, c_json);
            JsonToken jObj;
            jObj = jParser.nextToken();
            String name = "";
            String message = "";
            Integer status_code = 0;
            if(jObj==JsonToken.START_OBJECT)
                while(!(jObj==JsonToken.END_OBJECT)) {
                    jObj = jParser.nextToken();
                    if(jObj==JsonToken.FIELD_NAME) {
                        String field = jParser.getCurrentName();
                        jObj = jParser.nextToken();
                        if (field.compareToIgnoreCase("status") == 0)
                            jParser.getValueAsString("");
                        if (field.compareToIgnoreCase("message") == 0)
                            message = jParser.getValueAsString("");
                        if (field.compareToIgnoreCase("status_code") == 0)
                            status_code = jParser.getValueAsInt(0);
                        if (field.compareToIgnoreCase("result") == 0) {
                            node.put("status_code", Integer.toString(status_code));
                            if (status_code != 200) {
                                node.put("message", message);
                                if (sendBroadcast) {
                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", node.deepCopy(), null);
                                }
                                return;
                            } else {
                                // "result" is an array of tables, each with count, name and data
                                while (!(jObj==JsonToken.END_ARRAY)) {
                                    jObj = jParser.nextToken();
                                    if(jObj==JsonToken.START_OBJECT) {
                                        while (!(jObj == JsonToken.END_OBJECT)) {
                                            jObj = jParser.nextToken();
                                            if(jObj==JsonToken.FIELD_NAME) {
                                                field = jParser.getCurrentName();
                                                jObj = jParser.nextToken();
                                                if (field.compareToIgnoreCase("count") == 0)
                                                    node.put("total", jParser.getValueAsLong(0L));

                                                if (field.compareToIgnoreCase("name") == 0)
                                                    name = jParser.getValueAsString("");

                                                if (field.compareToIgnoreCase("data") == 0 & name.equals("Planograms")) {
                                                    db.beginTransactionNonExclusive();
                                                    // Same message resource as the opening broadcast.
                                                    node.put("message", optimus.getInstance().getString(2131821360));
                                                    while (!(jObj==JsonToken.END_ARRAY)) {
                                                        jObj = jParser.nextToken();
                                                        if (jObj==JsonToken.START_OBJECT) {
                                                            ContentValues op = new ContentValues();
                                                            op.put("account_id", optimus.getUser_2().account_id);
                                                            op.put("sync", 1);
                                                            while (!(jObj==JsonToken.END_OBJECT)) {
                                                                jObj = jParser.nextToken();
                                                                if (jObj==JsonToken.FIELD_NAME) {
                                                                    String column = jParser.getCurrentName();
                                                                    jObj = jParser.nextToken();
                                                                    if (column.compareToIgnoreCase("c0") == 0) {
                                                                        op.put("id", jParser.getValueAsLong(0L));

                                                                    }
                                                                    if (column.compareToIgnoreCase("c1") == 0) {
                                                                        op.put("name", jParser.getValueAsString(""));
                                                                    }
                                                                    if (column.compareToIgnoreCase("c2") == 0) {
                                                                        op.put("code", jParser.getValueAsString(""));
                                                                    }
                                                                    if (column.compareToIgnoreCase("c3") == 0) {
                                                                        op.put("description", jParser.getValueAsString(""));
                                                                    }
                                                                    if (column.compareToIgnoreCase("c4") == 0) {
                                                                        op.put("start_date", jParser.getValueAsLong(0L));

                                                                    }
                                                                    if (column.compareToIgnoreCase("c5") == 0) {
                                                                        op.put("end_date", jParser.getValueAsLong(0L));

                                                                    }
                                                                    if (column.compareToIgnoreCase("c6") == 0) {
                                                                        // From c6 on, the mapping differs from promotions:
                                                                        // c6 and c7 are numeric ids and c8 is the data text.
                                                                        // Unknown and missing keys follow the same rules.
                                                                        op.put("placement_category_id", jParser.getValueAsLong(0L));

                                                                    }
                                                                    if (column.compareToIgnoreCase("c7") == 0) {
                                                                        op.put("placement_type_id", jParser.getValueAsLong(0L));

                                                                    }
                                                                    if (column.compareToIgnoreCase("c8") == 0) {
                                                                        op.put("data", jParser.getValueAsString(""));

                                                                    }
                                                                    if (column.compareToIgnoreCase("c9") == 0) {
                                                                        op.put("doe", jParser.getValueAsLong(0L));

                                                                    }
                                                                    // "c10" and "c11" are compared whole, so they never
                                                                    // match the "c1" branch.
                                                                    if (column.compareToIgnoreCase("c10") == 0) {
                                                                        op.put("active", jParser.getValueAsInt(0));

                                                                    }
                                                                    if (column.compareToIgnoreCase("c11") == 0) {
                                                                        op.put("uid", jParser.getValueAsString(""));
                                                                    }
                                                                }
                                                            }
                                                            // Same upsert by id as for promotions.
                                                            Integer rowcount = db.update("planogram", op, "id = ?", new String[]{op.getAsString("id")});
                                                            if (rowcount == 0) {
                                                                db.insert("planogram", null, op);
                                                            }
                                                            if (tdr % 100 == 0) {
                                                                node.put("current", tdr);
                                                                if (sendBroadcast) {
                                                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", node.deepCopy(), null);
                                                                }
                                                            }
                                                            tdr++;
                                                        }
                                                    }
                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();
                                                    node.put("current", tdr);
                                                    if (sendBroadcast) {
                                                        Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", node.deepCopy(), null);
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
            optimus.AddError(className + " " + methodName, e.getMessage(), e);
            node.put("status_code", 400);
            node.put("message", e.getMessage());
            if (sendBroadcast) {
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", node.deepCopy(), null);
            }
        }
        // Rolls back a block cut short by an exception, as in Load_Promotions.
        if(db.inTransaction())
            db.endTransaction();
    }

}
