package ba.optimus.data;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.requery.android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import org.json.JSONObject;

/**
 * Data loader class for static data synchronization.
 *
 * <p>Pulls data from the API and stores it in the local SQLite database.</p>
 */
public class DL_Sync {
    private static String className = "DL_Sync";
    /**
     * Shared by both loaders and not reset per call; each loader sets it before its request so
     * errors are logged under that loader's name.
     */
    private static String methodName = "";
    /**
     * Opened once when the class is first used, so optimus.dbHelper must be ready by then. All
     * writes go through db; only the MAX(doe) lookups use db_readonly.
     */
    private static SQLiteDatabase db = optimus.dbHelper.getDB();
    private static SQLiteDatabase db_readonly = optimus.dbHelper.get_db_readonly();


    /**
     * Downloads routes into the route table. When full is true, everything is requested and synced
     * routes missing from the reply are deactivated; otherwise only records newer than the local
     * maximum doe are requested. Results reach callers only through
     * SYNCHRONIZATION_PROGRESS_UPDATE broadcasts, sent only when send_status is true; exceptions
     * are caught here and reported the same way.
     */
    public static void Load_Routes(Boolean full, Boolean send_status) {
        Integer _counter = 0;
        JsonToken token;
        String current_field_name = "";
        String current_object_name = "";
        JsonParser parser;
        ObjectNode data = JsonNodeFactory.instance.objectNode();
        ArrayList<Long> data_to_check = new ArrayList<>();
        try {
            data.put("status_code", 200);
            data.put("message", optimus.getInstance().getString(2131821521));
            data.put("total", 0);
            data.put("current", 0);
            if (send_status) {
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",   // Broadcast name
                        data.deepCopy(),
                        null);
            }
            methodName = "Load_Routes";

            String url = optimus.URL + "routes/GET_Routes";

            JSONObject request = new JSONObject();
            // A doe of 0 asks for every record; a full sync always sends 0.
            request.put("doe", 0);
//          if full is false than tell the API to return last updates only
            if (!full) {
                // get the timestamp of the last synchronized record from local storage
                Cursor cur_max_timestamp = db_readonly.rawQuery("SELECT MAX(doe) FROM route WHERE account_id=?", new String[]{Long.toString(optimus.getUser_2().account_id)});
                // MAX always yields exactly one row; its value is NULL when the account has no
                // routes.
                if (cur_max_timestamp.moveToFirst()) {
                    request.put("doe", cur_max_timestamp.getLong(0));
                }
                cur_max_timestamp.close();
            }
            CustomHttpClient client = new CustomHttpClient();
            // The reply is read as a token stream, so every loop below depends on fields arriving
            // in the order they are consumed.
            parser = client.postParser(url, request.toString());

            String message = "";
            int status_code = 0;
            token = parser.nextToken();
//          parse only if the response starts with '{'
            if (token == JsonToken.START_OBJECT) {
                while (token != JsonToken.END_OBJECT) {
                    token = parser.nextToken();
                    if (token == JsonToken.FIELD_NAME) {
                        current_field_name = parser.getCurrentName();
                        parser.nextToken();
                        if (current_field_name.compareToIgnoreCase("status") == 0) {
                            // The status value is read only to move past it; it plays no part in
                            // the outcome.
                            parser.getValueAsString("");
                        }
                        if (current_field_name.compareToIgnoreCase("message") == 0) {
                            message = parser.getValueAsString("");
                        }
                        if (current_field_name.compareToIgnoreCase("status_code") == 0) {
                            status_code = parser.getValueAsInt(0);
                        }
                        // The status_code and message fields must come before result in the reply.
                        // If status_code has not been seen yet it is still 0, and the method
                        // returns as if the server had failed.
                        if (current_field_name.compareToIgnoreCase("result") == 0) {
                            data.put("status_code", Integer.toString(status_code));
                            if (status_code != 200) {
                                data.put("message", message);
                                if (send_status) {
                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", data.deepCopy(), null);
                                }
                                return;
                            }
                            // Each element of result is an object with count, name and data. Only
                            // the element named Routes is stored, and its name must appear before
                            // its data, or the data is skipped.
                            while (token != JsonToken.END_ARRAY) {
                                token = parser.nextToken();
                                // new array element if object
                                if (token == JsonToken.START_OBJECT) {
                                    while (token != JsonToken.END_OBJECT) {
                                        token = parser.nextToken();
                                        // array can have field name
                                        if (token == JsonToken.FIELD_NAME) {
                                            current_field_name = parser.getCurrentName();
                                            parser.nextToken();
                                            if (current_field_name.compareToIgnoreCase("count") == 0) {
                                                // count only sets the progress total; the loop runs
                                                // until the data array ends, whatever count says.
                                                data.put("total", parser.getValueAsLong(0L));
                                            }
                                            if (current_field_name.compareToIgnoreCase("name") == 0) {
                                                current_object_name = parser.getValueAsString("");
                                            }
                                            if (current_field_name.compareToIgnoreCase("data") == 0 && current_object_name.equals("Routes")) {
//                                              start sqllite transaction
                                                db.beginTransactionNonExclusive();
                                                ContentValues c;
                                                // The message is set again before the rows, as in
                                                // Load_Locations.
                                                data.put("message", optimus.getInstance().getString(2131821521));
                                                while (token != JsonToken.END_ARRAY) {
                                                    token = parser.nextToken();
                                                    if (token == JsonToken.START_OBJECT) {
                                                        c = new ContentValues();
                                                        // account of the current user
                                                        c.put("account_id", optimus.getUser_2().account_id);
                                                        c.put("sync", 1);
                                                        while (token != JsonToken.END_OBJECT) {
                                                            token = parser.nextToken();
                                                            if (token == JsonToken.FIELD_NAME) {
                                                                current_field_name = parser.getCurrentName();
                                                                parser.nextToken();
                                                                // The short keys map onto columns and any unknown
                                                                // key is ignored. The same key means a different
                                                                // column in Load_Locations; c3 is route_id here but
                                                                // code there.
                                                                if (current_field_name.compareToIgnoreCase("c1") == 0) {
                                                                    c.put("active", parser.getValueAsLong(0L));
                                                                }
                                                                if (current_field_name.compareToIgnoreCase("c2") == 0) {
                                                                    c.put("doe", parser.getValueAsLong(0L));
                                                                }
                                                                if (current_field_name.compareToIgnoreCase("c3") == 0) {
                                                                    c.put("route_id", parser.getValueAsLong(0L));
                                                                }
                                                                if (current_field_name.compareToIgnoreCase("c4") == 0) {
                                                                    c.put("name", parser.getValueAsString(""));
                                                                }
                                                                if (current_field_name.compareToIgnoreCase("c5") == 0) {
                                                                    c.put("data", parser.getValueAsString(""));
                                                                }
                                                                if (current_field_name.compareToIgnoreCase("c6") == 0) {
                                                                    c.put("description", parser.getValueAsString(""));
                                                                }
                                                                if (current_field_name.compareToIgnoreCase("c7") == 0) {
                                                                    c.put("code", parser.getValueAsString(""));
                                                                }
                                                            }
                                                        }
                                                        // Only a full sync needs the received ids, for the
                                                        // deactivation step after the loop.
                                                        if (full) {
                                                            data_to_check.add(c.getAsLong("route_id"));
                                                        }

                                                        // Update first and insert only when no row matched.
                                                        // Rows are matched on route_id alone, and a route_id
                                                        // repeated in the reply overwrites the earlier row.
                                                        int rowsAffected = db.update("route", c, "route_id = ?", new String[]{c.getAsString("route_id")});
                                                        if (rowsAffected == 0) {
                                                            db.insert("route", null, c);
                                                        }
                                                        // Progress goes out on the 1st, 101st, 201st record
                                                        // and so on. With 250 records the broadcasts carry
                                                        // 0, 100 and 200, then 250 after commit.
                                                        if (_counter % 100 == 0) {
                                                            data.put("current", _counter);
                                                            if (send_status) {
                                                                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", data.deepCopy(), null);
                                                            }
                                                        }
                                                        _counter++;
                                                    }
                                                }
                                                // on full sync deactivate synchronized routes that were not received
                                                if (full && data_to_check.size() > 0) {
                                                    db.execSQL("UPDATE route SET active = 0 WHERE account_id = " + optimus.getUser_2().account_id + " AND sync = 1 AND route_id > 0 AND route_id NOT IN (" + TextUtils.join(",", data_to_check) + ");");
                                                }
                                                // The commit happens before the final broadcast, so
                                                // a receiver that reads after current equals the
                                                // total sees the new rows.
                                                db.setTransactionSuccessful();
                                                db.endTransaction();
                                                data.put("current", _counter);
                                                if (send_status) {
                                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", data.deepCopy(), null);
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
            // Any failure, including a parse or network error, is reported as status_code 400 with
            // the exception message.
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
            data.put("status_code", 400);
            data.put("message", ex.getMessage());
            if (send_status) {
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", data.deepCopy(), null);
            }
        }
        // On the exception path the transaction is still open and was never marked successful, so
        // ending it here rolls the batch back. On success it has already been ended, and on the
        // early non-200 return none was opened.
        if (db.inTransaction()) db.endTransaction();
    }

    /**
     * Downloads locations into the location table, following the same reply shape and broadcast
     * protocol as Load_Routes. A full sync here requests everything but does not deactivate
     * locations that are missing from the reply.
     */
    public static void Load_Locations(Boolean full, Boolean send_status) {
        Integer _counter = 0;
        JsonToken token;
        String current_field_name = "";
        String current_object_name = "";
        JsonParser parser;
        ObjectNode data = JsonNodeFactory.instance.objectNode();
        try {
            data.put("status_code", 200);
            data.put("message",
                    optimus.getInstance().getString(2131820986));
            data.put("total", 0);
            data.put("current", 0);
            if (send_status) {
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE",   // Broadcast name
                        data.deepCopy(),
                        null);
            }
            methodName = "Load_Locations";

            String url = optimus.URL + "locations/GET_Locations";

            JSONObject request = new JSONObject();
            request.put("doe", 0);
//          if full is false than tell the API to return last updates only
            if (!full) {
                // get the timestamp of the last synchronized record from local storage
                Cursor cur_max_timestamp = db_readonly.rawQuery("SELECT MAX(doe) FROM location WHERE user_id=?", new String[]{Long.toString(optimus.getUser_2().id)});
                if (cur_max_timestamp.moveToFirst()) {
                    // The request starts 1000 past the newest local doe. With a newest doe of 5000
                    // the request carries 6000, whereas routes send the maximum itself.
                    request.put("doe", cur_max_timestamp.getLong(0) + 1000);
                }
                cur_max_timestamp.close();
            }
            CustomHttpClient client = new CustomHttpClient();
            parser = client.postParser(url, request.toString());

            Long _total_records = 0L;
            String message = "";
            int status_code = 0;
            token = parser.nextToken();
//          parse only if the response starts with '{'
            if (token == JsonToken.START_OBJECT) {
                while (token != JsonToken.END_OBJECT) {
                    token = parser.nextToken();
                    if (token == JsonToken.FIELD_NAME) {
                        current_field_name = parser.getCurrentName();
                        parser.nextToken();
                        if (current_field_name.compareToIgnoreCase("status") == 0) {
                            parser.getValueAsString("");
                        }
                        if (current_field_name.compareToIgnoreCase("message") == 0) {
                            message = parser.getValueAsString("");
                        }
                        if (current_field_name.compareToIgnoreCase("status_code") == 0) {
                            status_code = parser.getValueAsInt(0);
                        }
                        if (current_field_name.compareToIgnoreCase("result") == 0) {
                            data.put("status_code", Integer.toString(status_code));
                            if (status_code != 200) {
                                data.put("message", message);
                                if (send_status) {
                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", data.deepCopy(), null);
                                }
                                return;
                            }
                            while (token != JsonToken.END_ARRAY) {
                                token = parser.nextToken();
                                // new array element if object
                                if (token == JsonToken.START_OBJECT) {
                                    while (token != JsonToken.END_OBJECT) {
                                        token = parser.nextToken();
                                        // array can have field name
                                        if (token == JsonToken.FIELD_NAME) {
                                            current_field_name = parser.getCurrentName();
                                            parser.nextToken();
                                            if (current_field_name.compareToIgnoreCase("count") == 0) {
                                                _total_records = parser.getValueAsLong(0L);
                                                data.put("total", _total_records);
                                            }
                                            if (current_field_name.compareToIgnoreCase("name") == 0) {
                                                current_object_name = parser.getValueAsString("");
                                            }
                                            if (current_field_name.compareToIgnoreCase("data") == 0 && current_object_name.equals("Locations")) {
//                                              start sqllite transaction
                                                db.beginTransactionNonExclusive();
                                                ContentValues c;
                                                // The message is set again before the rows because
                                                // an earlier non-200 branch is the only other place
                                                // that changes it, and that branch returns.
                                                data.put("message", optimus.getInstance().getString(2131820986));
                                                while (token != JsonToken.END_ARRAY) {
                                                    token = parser.nextToken();
                                                    if (token == JsonToken.START_OBJECT) {
                                                        c = new ContentValues();
                                                        // account of the current user
                                                        c.put("account_id", optimus.getUser_2().account_id);
                                                        c.put("sync", 1);
                                                        while (token != JsonToken.END_OBJECT) {
                                                            token = parser.nextToken();
                                                            if (token == JsonToken.FIELD_NAME) {
                                                                current_field_name = parser.getCurrentName();
                                                                parser.nextToken();
                                                                // The key meanings differ from routes, for example
                                                                // c10 is the id here.
                                                                if (current_field_name.compareToIgnoreCase("c10") == 0) {
                                                                    c.put("location_id", parser.getValueAsLong(0L));
                                                                }
                                                                if (current_field_name.compareToIgnoreCase("c4") == 0) {
                                                                    c.put("name", parser.getValueAsString(""));
                                                                }
                                                                if (current_field_name.compareToIgnoreCase("c3") == 0) {
                                                                    c.put("code", parser.getValueAsString(""));
                                                                }
                                                                if (current_field_name.compareToIgnoreCase("c11") == 0) {
                                                                    c.put("description", parser.getValueAsString(""));
                                                                }
                                                                if (current_field_name.compareToIgnoreCase("c12") == 0) {
                                                                    c.put("parent_id", parser.getValueAsLong(0L));
                                                                }
                                                                if (current_field_name.compareToIgnoreCase("c6") == 0) {
                                                                    c.put("data", parser.getValueAsString(""));
                                                                }
                                                                if (current_field_name.compareToIgnoreCase("c8") == 0) {
                                                                    c.put("latitude", parser.getValueAsLong(0L));
                                                                }
                                                                if (current_field_name.compareToIgnoreCase("c9") == 0) {
                                                                    c.put("longitude", parser.getValueAsLong(0L));
                                                                }
                                                                if (current_field_name.compareToIgnoreCase("c2") == 0) {
                                                                    c.put("doe", parser.getValueAsLong(0L));
                                                                }
                                                                if (current_field_name.compareToIgnoreCase("c1") == 0) {
                                                                    c.put("active", parser.getValueAsInt(0));
                                                                }
                                                                if (current_field_name.compareToIgnoreCase("c7") == 0) {
                                                                    c.put("priority", parser.getValueAsInt(0));
                                                                }

                                                                if (current_field_name.compareToIgnoreCase("c5") == 0) {
                                                                    c.put("user_id", parser.getValueAsLong(0L));
                                                                }
//                                                              skip all sub-elements of l0
                                                                if (current_field_name.compareToIgnoreCase("l0") == 0) {
                                                                    while (token != JsonToken.END_ARRAY) {
                                                                        token = parser.nextToken();
                                                                        if (token == JsonToken.START_OBJECT) {
                                                                            while (token != JsonToken.END_OBJECT) {
                                                                                token = parser.nextToken();
                                                                                if (token == JsonToken.FIELD_NAME) {
                                                                                    parser.getCurrentName();
                                                                                    parser.nextToken();
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }

                                                        // Upsert keyed on location_id, as for routes.
                                                        int rowsAffected = db.update("location", c, "location_id = ?", new String[]{c.getAsString("location_id")});
                                                        if (rowsAffected == 0) {
                                                            db.insert("location", null, c);
                                                        }
                                                        if (_counter % 100 == 0) {
                                                            data.put("current", _counter);
                                                            if (send_status) {
                                                                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", data.deepCopy(), null);
                                                            }
                                                        }
                                                        _counter++;
                                                    }
                                                }
                                                // Records without a numeric c10 were stored with
                                                // location_id 0, the default returned by
                                                // getValueAsLong. Every such row is kept inactive.
                                                db.execSQL("UPDATE location SET active = 0 WHERE location_id = 0");
                                                db.setTransactionSuccessful();
                                                db.endTransaction();
                                                data.put("current", _counter);
                                                if (send_status) {
                                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", data.deepCopy(), null);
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
            data.put("status_code", 400);
            data.put("message", ex.getMessage());
            if (send_status) {
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", data.deepCopy(), null);
            }
        }
        if (db.inTransaction()) db.endTransaction();
    }

}
