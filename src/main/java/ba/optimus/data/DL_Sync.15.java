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
 * Static loaders that download projects and resources from the server as a streamed JSON response
 * and write them into the local SQLite tables, reporting progress through
 * SYNCHRONIZATION_PROGRESS_UPDATE broadcasts.
 */
public class DL_Sync {
    private static String className = DL_Sync.class.getSimpleName();
    /**
     * Each loader sets this at its start, and the error handlers use it to tag log entries with
     * the method name.
     */
    private static String methodName = "";
    //database
    private static SQLiteDatabase db = optimus.dbHelper.getDB();
    private static SQLiteDatabase db_readonly = optimus.dbHelper.get_db_readonly();

    /**
     * Pass full_reload to request every project (doe 0); otherwise only changes past the local
     * maximum doe are requested. send_progress only controls broadcasting, and the database work
     * runs either way. The response is expected as an object with message, status_code and a
     * result array of sections, each carrying name, count and data.
     */
    public static void Load_Projects(Boolean full_reload, Boolean send_progress) {
        Integer counter = 0;
        ObjectNode status_message = JsonNodeFactory.instance.objectNode();
        try {
            status_message.put("status_code", 200);
            status_message.put("message", optimus.getInstance().getString(2131821426));
            status_message.put("total", 0);
            status_message.put("current", 0);
            // A deep copy is broadcast so that later changes to status_message do not alter a
            // payload already handed off.
            if (send_progress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", status_message.deepCopy(), null);

            methodName = "Load_Projects";
            JSONObject json_data = new JSONObject();

            // The default of 0 asks the server for all rows and is kept when full_reload is true.
            json_data.put("doe",0);

            if (!full_reload) {
                // An aggregate without GROUP BY always returns exactly one row, so moveToFirst
                // succeeds even when the account has no projects; in that case MAX is NULL.
                Cursor cursor = db_readonly.rawQuery("SELECT MAX(doe) FROM project WHERE account_id=?", new String[]{ Long.toString(optimus.getUser_2().account_id)});
                // The request sends the local maximum plus 1000; for example, a stored maximum of
                // 5000 sends 6000.
                if (cursor.moveToFirst())
                    json_data.put("doe", cursor.getLong(0) + 1000);
                cursor.close();
            }

            // Errors while downloading and parsing are reported here; a failure while reporting falls through to the outer handler
            try {
                CustomHttpClient client = new CustomHttpClient();
                JsonParser jParserresult = client.postParser(optimus.URL + "project/GET_Project", json_data.toString());

                String message = "", name = "";
                int status_code = 0;
                // Anything other than a top-level object ends the method without database changes
                // and without a further broadcast.
                JsonToken current_Token = jParserresult.nextToken();
                if (current_Token == JsonToken.START_OBJECT) {
                    while (current_Token != JsonToken.END_OBJECT) {
                        current_Token = jParserresult.nextToken();
                        if (current_Token == JsonToken.FIELD_NAME) {
                            String tmp = jParserresult.getCurrentName();
                            // Moves from the field name to its value, so the getValueAs calls
                            // below read the value.
                            jParserresult.nextToken();
                            // The status value is consumed and discarded.
                            if (tmp.compareToIgnoreCase("status") == 0) jParserresult.getValueAsString("");
                            if (tmp.compareToIgnoreCase("message") == 0) message = jParserresult.getValueAsString("");
                            if (tmp.compareToIgnoreCase("status_code") == 0) status_code = jParserresult.getValueAsInt(0);

                            // status_code and message must appear before result in the response,
                            // because status_code is checked as soon as result is reached. A
                            // missing status_code stays 0 and is treated as a failure.
                            if (tmp.compareToIgnoreCase("result") == 0) {
                                status_message.put("status_code", Integer.toString(status_code));
                                if (status_code != 200) {
                                    status_message.put("message", message);
                                    if (send_progress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", status_message.deepCopy(), null);
                                    // No transaction has been started yet, so returning here
                                    // leaves the database untouched.
                                    return;
                                }

                                // Walks the sections of the result array; each section's name
                                // picks the table its data array goes to.
                                while (current_Token != JsonToken.END_ARRAY) {
                                    current_Token = jParserresult.nextToken();
                                    if (current_Token == JsonToken.START_OBJECT) {
                                        while (current_Token != JsonToken.END_OBJECT) {
                                            current_Token = jParserresult.nextToken();
                                            if (current_Token == JsonToken.FIELD_NAME) {
                                                String tmp1 = jParserresult.getCurrentName();
                                                jParserresult.nextToken();
                                                // count becomes the total shown in progress
                                                // broadcasts for the section.
                                                if (tmp1.compareToIgnoreCase("count") == 0)
                                                    status_message.put("total", jParserresult.getValueAsLong(0));
                                                if (tmp1.compareToIgnoreCase("name") == 0)
                                                    name = jParserresult.getValueAsString("");
                                                // Within a section, name must come before data;
                                                // otherwise name still holds the previous section's
                                                // name, or "" for the first one.
                                                if (tmp1.compareToIgnoreCase("data") == 0) {
                                                    if (name.equals("Projects")) {
                                                        // One transaction per section, so a section's rows
                                                        // are committed together. A non-exclusive
                                                        // transaction still allows concurrent readers.
                                                        db.beginTransactionNonExclusive();

                                                        status_message.put("message", optimus.getInstance().getString(2131821426));
                                                        while (current_Token != JsonToken.END_ARRAY) {
                                                            current_Token = jParserresult.nextToken();
                                                            if (current_Token == JsonToken.START_OBJECT) {

                                                                ContentValues row = new ContentValues();
                                                                // Every row is stamped with the current user's
                                                                // account_id and with sync = 1.
                                                                User user = optimus.getUser_2();
                                                                row.put("account_id", user.account_id);
                                                                row.put("sync", 1);
                                                                // Server field codes are mapped to columns, and
                                                                // unknown fields are ignored. A field missing from
                                                                // the object is left out of the row, so the update
                                                                // below leaves that column's stored value unchanged.
                                                                while (current_Token != JsonToken.END_OBJECT) {
                                                                    current_Token = jParserresult.nextToken();
                                                                    if (current_Token == JsonToken.FIELD_NAME) {
                                                                        tmp1 = jParserresult.getCurrentName();
                                                                        jParserresult.nextToken();
                                                                        if (tmp1.compareToIgnoreCase("c1") == 0) row.put("active", jParserresult.getValueAsLong(0));
                                                                        if (tmp1.compareToIgnoreCase("c2") == 0) row.put("doe", jParserresult.getValueAsLong(0));
                                                                        if (tmp1.compareToIgnoreCase("c3") == 0) row.put("project_id", jParserresult.getValueAsLong(0));
                                                                        if (tmp1.compareToIgnoreCase("c11") == 0) row.put("parent_id", jParserresult.getValueAsLong(0));
                                                                        if (tmp1.compareToIgnoreCase("c10") == 0) row.put("name", jParserresult.getValueAsString(""));
                                                                        if (tmp1.compareToIgnoreCase("c7") == 0) row.put("description", jParserresult.getValueAsString(""));
                                                                        if (tmp1.compareToIgnoreCase("c12") == 0) row.put("priority", jParserresult.getValueAsLong(0));
                                                                        if (tmp1.compareToIgnoreCase("c14") == 0) row.put("public", jParserresult.getValueAsString(""));
                                                                        if (tmp1.compareToIgnoreCase("c5") == 0) row.put("billable", jParserresult.getValueAsString(""));
                                                                        if (tmp1.compareToIgnoreCase("c13") == 0) row.put("prolific", jParserresult.getValueAsLong(0));
                                                                        if (tmp1.compareToIgnoreCase("c9") == 0) row.put("mandatory_option", jParserresult.getValueAsString(""));
                                                                        if (tmp1.compareToIgnoreCase("c8") == 0) row.put("duration", jParserresult.getValueAsLong(0));
                                                                        if (tmp1.compareToIgnoreCase("c15") == 0) row.put("reminder", jParserresult.getValueAsLong(0));
                                                                    }
                                                                }

                                                                // Upsert keyed on project_id: update first, and
                                                                // insert only when no existing row matched.
                                                                String where = "project_id = ?";
                                                                String[] whereArgs = new String[]{ row.getAsString("project_id") };

                                                                int updatedRows = db.update("project", row, where, whereArgs);

                                                                if (updatedRows == 0) {
                                                                    db.insert("project", null, row);
                                                                }
                                                                // Broadcasts on counter 0, 100, 200 and so on,
                                                                // before the increment. The first broadcast
                                                                // therefore reports 0 after the first row is
                                                                // written.
                                                                if ((counter % 100)==0) {
                                                                    status_message.put("current", counter);
                                                                    if (send_progress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", status_message.deepCopy(), null);
                                                                }
                                                                counter++;
                                                            }
                                                        }
                                                        // Reached only after the whole data array has been
                                                        // parsed. An exception before this point leaves the
                                                        // transaction open and unmarked, and the check at
                                                        // the end of the method ends it, rolling the section
                                                        // back.
                                                        db.setTransactionSuccessful();
                                                        db.endTransaction();
                                                        status_message.put("current", counter);
                                                        if (send_progress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", status_message.deepCopy(), null);
                                                    }

                                                    // Team rows are written with plain inserts, with no
                                                    // match on existing rows.
                                                    if (name.equals("ProjectTeams")) {
                                                        db.beginTransactionNonExclusive();
                                                        // This statement targets team rows whose project
                                                        // belongs to the current account. The account id is
                                                        // a numeric field concatenated into the SQL text.
                                                        db_readonly.rawQuery("DELETE FROM project_team WHERE project_team.project_id IN (SELECT project.project_id FROM project WHERE project.account_id = " + optimus.getUser_2().account_id + ")",null);
                                                        status_message.put("message", "Projekt timovi");
                                                        // Restarts the progress count for this section.
                                                        counter = 0;
                                                        while (current_Token != JsonToken.END_ARRAY) {
                                                            current_Token = jParserresult.nextToken();
                                                            if (current_Token == JsonToken.START_OBJECT) {
                                                                ContentValues row = new ContentValues();
                                                                row.put("sync", 1);
                                                                while (current_Token != JsonToken.END_OBJECT) {
                                                                    current_Token = jParserresult.nextToken();
                                                                    if (current_Token == JsonToken.FIELD_NAME) {
                                                                        tmp1 = jParserresult.getCurrentName();
                                                                        jParserresult.nextToken();
                                                                        if (tmp1.compareToIgnoreCase("c0") == 0) row.put("project_id", jParserresult.getValueAsLong(0));
                                                                        if (tmp1.compareToIgnoreCase("c1") == 0) row.put("user_id", jParserresult.getValueAsLong(0));
                                                                    }
                                                                }
                                                                db.insert("project_team", null, row);
                                                                if ((counter % 100)==0) {
                                                                    status_message.put("current", counter);
                                                                    if (send_progress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", status_message.deepCopy(), null);
                                                                }
                                                                counter++;
                                                            }
                                                        }
                                                        db.setTransactionSuccessful();
                                                        db.endTransaction();
                                                        status_message.put("current", counter);
                                                        if (send_progress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", status_message.deepCopy(), null);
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
                // Download and parse failures are logged and reported as status_code 400, with the
                // exception message as the broadcast text.
                optimus.AddError(className + " " + methodName, e.getMessage(), e);
                status_message.put("status_code", 400);
                status_message.put("message", e.getMessage());
                if (send_progress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", status_message.deepCopy(), null);
            }

        } catch (Exception e) {
            optimus.AddError(className + " " + methodName, e.getMessage(), e);
            status_message.put("status_code", 400);
            status_message.put("message", e.getMessage());
            if (send_progress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", status_message.deepCopy(), null);
        }
        // Ends a transaction left open by an exception. Because setTransactionSuccessful was not
        // called on that path, the section's writes are rolled back.
        if (db.inTransaction())
            db.endTransaction();
    }

    /**
     * Same request, parsing and progress flow as Load_Projects, for the resource table. Only a
     * section named "Resources" is stored, upserted on resource_id.
     */
    public static void Load_Resources(Boolean full_reload, Boolean send_progress) {
        Integer counter = 0;
        ObjectNode status_message = JsonNodeFactory.instance.objectNode();
        try {
            status_message.put("status_code", 200);
            status_message.put("message", optimus.getInstance().getString(2131821501));
            status_message.put("total", 0);
            status_message.put("current", 0);
            if (send_progress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", status_message.deepCopy(), null);

            methodName = "Load_Resources";
            JSONObject json_data = new JSONObject();

            json_data.put("doe",0);

            if (!full_reload) {
                // The incremental cutoff is this account's maximum resource doe plus 1000; for
                // example, 5000 sends 6000.
                Cursor cursor = db_readonly.rawQuery("SELECT MAX(doe) FROM resource WHERE account_id=?", new String[]{ Long.toString(optimus.getUser_2().account_id)});
                if (cursor.moveToFirst())
                    json_data.put("doe", cursor.getLong(0) + 1000);
                cursor.close();
            }

            // Errors while downloading and parsing are reported here; a failure while reporting falls through to the outer handler
            try {
                CustomHttpClient client = new CustomHttpClient();
                JsonParser jParserresult = client.postParser(optimus.URL + "resources/GET_Resources", json_data.toString());

                String message = "", name = "";
                int status_code = 0;
                JsonToken current_Token = jParserresult.nextToken();
                if (current_Token == JsonToken.START_OBJECT) {
                    while (current_Token != JsonToken.END_OBJECT) {
                        current_Token = jParserresult.nextToken();
                        if (current_Token == JsonToken.FIELD_NAME) {
                            String tmp = jParserresult.getCurrentName();
                            jParserresult.nextToken();
                            if (tmp.compareToIgnoreCase("status") == 0) jParserresult.getValueAsString("");
                            if (tmp.compareToIgnoreCase("message") == 0) message = jParserresult.getValueAsString("");
                            if (tmp.compareToIgnoreCase("status_code") == 0) status_code = jParserresult.getValueAsInt(0);

                            // As with projects, status_code and message must precede result. Any
                            // status_code other than 200 returns before a transaction starts.
                            if (tmp.compareToIgnoreCase("result") == 0) {
                                status_message.put("status_code", Integer.toString(status_code));
                                if (status_code != 200) {
                                    status_message.put("message", message);
                                    if (send_progress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", status_message.deepCopy(), null);
                                    return;
                                }

                                while (current_Token != JsonToken.END_ARRAY) {
                                    current_Token = jParserresult.nextToken();
                                    if (current_Token == JsonToken.START_OBJECT) {
                                        while (current_Token != JsonToken.END_OBJECT) {
                                            current_Token = jParserresult.nextToken();
                                            if (current_Token == JsonToken.FIELD_NAME) {
                                                String tmp1 = jParserresult.getCurrentName();
                                                jParserresult.nextToken();
                                                if (tmp1.compareToIgnoreCase("count") == 0)
                                                    status_message.put("total", jParserresult.getValueAsLong(0));
                                                if (tmp1.compareToIgnoreCase("name") == 0)
                                                    name = jParserresult.getValueAsString("");
                                                if (tmp1.compareToIgnoreCase("data") == 0) {
                                                    // Sections with any other name are not written to
                                                    // the database.
                                                    if (name.equals("Resources")) {
                                                        db.beginTransactionNonExclusive();

                                                        status_message.put("message", optimus.getInstance().getString(2131821501));
                                                        while (current_Token != JsonToken.END_ARRAY) {
                                                            current_Token = jParserresult.nextToken();
                                                            if (current_Token == JsonToken.START_OBJECT) {

                                                                // Each resource row carries the current account_id
                                                                // and sync = 1. Fields missing from the server
                                                                // object keep their stored values when the row is
                                                                // updated.
                                                                ContentValues row = new ContentValues();
                                                                User user = optimus.getUser_2();
                                                                row.put("account_id", user.account_id);
                                                                row.put("sync", 1);
                                                                while (current_Token != JsonToken.END_OBJECT) {
                                                                    current_Token = jParserresult.nextToken();
                                                                    if (current_Token == JsonToken.FIELD_NAME) {
                                                                        tmp1 = jParserresult.getCurrentName();
                                                                        jParserresult.nextToken();
                                                                        if (tmp1.compareToIgnoreCase("c1") == 0) row.put("active", jParserresult.getValueAsLong(0));
                                                                        if (tmp1.compareToIgnoreCase("c2") == 0) row.put("doe", jParserresult.getValueAsLong(0));
                                                                        if (tmp1.compareToIgnoreCase("c3") == 0) row.put("resource_id", jParserresult.getValueAsLong(0));
                                                                        if (tmp1.compareToIgnoreCase("c7") == 0) row.put("name", jParserresult.getValueAsString(""));
                                                                        if (tmp1.compareToIgnoreCase("c6") == 0) row.put("description", jParserresult.getValueAsString(""));
                                                                        if (tmp1.compareToIgnoreCase("c9") == 0) row.put("code", jParserresult.getValueAsString(""));
                                                                        if (tmp1.compareToIgnoreCase("c10") == 0) row.put("c_id", jParserresult.getValueAsLong(0));
                                                                        if (tmp1.compareToIgnoreCase("c8") == 0) row.put("optimus_gps_host", jParserresult.getValueAsLong(0));
                                                                    }
                                                                }

                                                                // Upsert keyed on resource_id: update first, and
                                                                // insert when no row matched.
                                                                String where = "resource_id = ?";
                                                                String[] whereArgs = new String[]{ row.getAsString("resource_id") };

                                                                int updatedRows = db.update("resource", row, where, whereArgs);
                                                                if (updatedRows == 0) {
                                                                    db.insert("resource", null, row);
                                                                }
                                                                // Progress is broadcast on every hundredth row,
                                                                // starting at counter 0.
                                                                if ((counter % 100)==0) {
                                                                    status_message.put("current", counter);
                                                                    if (send_progress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", status_message.deepCopy(), null);
                                                                }
                                                                counter++;
                                                            }
                                                        }
                                                        // The commit happens only after the full data array
                                                        // has been parsed; an exception before this point
                                                        // rolls the section back through the check at the
                                                        // end of the method.
                                                        db.setTransactionSuccessful();
                                                        db.endTransaction();
                                                        status_message.put("current", counter);
                                                        if (send_progress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", status_message.deepCopy(), null);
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
                status_message.put("status_code", 400);
                status_message.put("message", e.getMessage());
                if (send_progress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", status_message.deepCopy(), null);
            }

        } catch (Exception e) {
            optimus.AddError(className + " " + methodName, e.getMessage(), e);
            status_message.put("status_code", 400);
            status_message.put("message", e.getMessage());
            if (send_progress) Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", status_message.deepCopy(), null);
        }
        // Ends any transaction an exception left open. It was never marked successful, so its
        // writes are discarded.
        if (db.inTransaction())
            db.endTransaction();
    }
}
