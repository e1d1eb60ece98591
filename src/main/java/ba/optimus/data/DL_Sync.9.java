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
import io.requery.android.database.sqlite.SQLiteStatement;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads polls for the current user and stores them in the local SQLite tables poll,
 * poll_question, poll_answer and poll_answer_log.
 */
public class DL_Sync {
    private static String className = "DL_Sync";
    private static String methodName = "";
    private static JSONArray clients = new JSONArray();
    /**
     * Both handles are fetched once, when the class is loaded. Writes go through db, and the
     * MAX(doe) lookup goes through db_readonly.
     */
    private static SQLiteDatabase db = optimus.dbHelper.getDB();
    private static SQLiteDatabase db_readonly = optimus.dbHelper.get_db_readonly();


    /**
     * Streams the poll/GET_Polls response and upserts each poll together with its questions,
     * answers and answer logs. Progress goes out as SYNCHRONIZATION_PROGRESS_UPDATE broadcasts
     * when send_broadcast is set. Both flags are unboxed, so neither may be null.
     */
    public static void Load_Polls(Boolean download_all, Boolean send_broadcast) {
        Integer current = 0;

        ObjectNode en = JsonNodeFactory.instance.objectNode();

        try {
            // Initial progress state, with total and current both 0, sent before any network work.
            // Later steps overwrite these same keys.
            en.put("status_code", HttpURLConnection.HTTP_OK);
            en.put("message", optimus.getInstance().getString(2131821370));
            en.put("total", 0);
            en.put("current", 0);

            if (send_broadcast)
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", en.deepCopy(), null);

            methodName = "Load_Polls";

            JSONObject json = new JSONObject();
            // doe stays 0 when download_all is set. Otherwise it becomes the newest stored doe
            // plus 1000.
            json.put("doe",0);

            if (!download_all) {
                // An aggregate always returns one row. With no stored polls for this user, that
                // row's column is NULL.
                Cursor cursor = db_readonly.rawQuery("SELECT MAX(doe) FROM poll WHERE user_id=?", new String[]{Long.toString(optimus.getUser_2().id)});

                if (cursor.moveToFirst()) {
                    // The request asks from just past the newest stored poll. For example, a
                    // stored MAX(doe) of 1700000000000 is sent as 1700000001000.
                    json.put("doe", cursor.getLong(0) + 1000);
                }

                cursor.close();
            }

            try {
                CustomHttpClient custom_http_client = new CustomHttpClient();
                String url = optimus.URL + "poll/GET_Polls";

                String json_data = json.toString();
                JsonParser json_parser = custom_http_client.postParser(url, json_data);
                JsonToken token;
                token = json_parser.nextToken();

                // A body that does not start with a JSON object is ignored. Any transaction still
                // open is ended before returning.
                if (token != JsonToken.START_OBJECT) {
                    if (db.inTransaction()) db.endTransaction();
                    return;
                }

                String name = "";
                Integer status_code = 0;
                String message = "";


                SQLiteStatement sqLiteQuestionInsertStatement = null;
                SQLiteStatement sqLiteAnswerInsertStatement = null;
                SQLiteStatement sql_Answer_Log_Insert_Statement = null;

                // Pull-parses the response one token at a time, so the whole poll list is never
                // held in memory.
                while (token != JsonToken.END_OBJECT) {
                    token = json_parser.nextToken();

                    if (token == JsonToken.FIELD_NAME) {
                        String json_property_name = json_parser.getCurrentName();
                        // Advances from the field name to its value, so the getValueAs calls below
                        // read the value and not the name.
                        token = json_parser.nextToken();

                        if (json_property_name.compareToIgnoreCase("status") == 0) {
                            json_parser.getValueAsString("");
                        }

                        if (json_property_name.compareToIgnoreCase("message") == 0) {
                            message = json_parser.getValueAsString("");
                        }

                        if (json_property_name.compareToIgnoreCase("status_code") == 0) {
                            status_code = json_parser.getValueAsInt(0);
                        }

                        // status_code has to come before result in the response. If result comes
                        // first, status_code is still 0 here, and the method returns as a failure.
                        if (json_property_name.compareToIgnoreCase("result") == 0) {
                            en.put("status_code", Integer.toString(status_code));
                            // A non-200 status ends the method before any transaction has begun,
                            // so nothing is written.
                            if (status_code != HttpURLConnection.HTTP_OK) {
                                en.put("message", message);

                                if (send_broadcast)
                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", en.deepCopy(), null);

                                return;
                            }

                            // Each result entry names a data set ("name") and carries its rows ("data")
                            while (token != JsonToken.END_ARRAY) {
                                token = json_parser.nextToken();

                                if (token == JsonToken.START_OBJECT) {

                                    while (token != JsonToken.END_OBJECT) {
                                        token = json_parser.nextToken();

                                        if (token == JsonToken.FIELD_NAME) {
                                            json_property_name = json_parser.getCurrentName();
                                            token = json_parser.nextToken();

                                            // count becomes the total shown in progress
                                            // broadcasts.
                                            if (json_property_name.compareToIgnoreCase("count") == 0)
                                                en.put("total", json_parser.getValueAsLong(0));

                                            if (json_property_name.compareToIgnoreCase("name") == 0)
                                                name = json_parser.getValueAsString("");

                                            // name has to come before data within an entry,
                                            // because only the data array of the entry named Polls
                                            // is imported here.
                                            if (json_property_name.compareToIgnoreCase("data") == 0 && name.equals("Polls")) {
                                                // Each statement is compiled once for the whole data
                                                // set. After every row it is executed and then
                                                // cleared with clearBindings.
                                                sqLiteQuestionInsertStatement = db.compileStatement_2("INSERT INTO poll_question (question_id, poll_id, text, priority, type, active, is_deleted, data, sync) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
                                                sqLiteAnswerInsertStatement = db.compileStatement_2("INSERT INTO poll_answer (answer_id, question_id, text, priority, free_text, active, is_deleted, sync) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
                                                sql_Answer_Log_Insert_Statement = db.compileStatement_2("INSERT INTO poll_answer_log (answer_log_id, poll_id, question_id, answer_id, free_txt, user_id, client_id, object_id, account_id, sync, drc) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

                                                JSONArray record_locations = new JSONArray();
                                                JSONArray record_delivery_places = new JSONArray();
                                                db.beginTransactionNonExclusive();
                                                en.put("message", optimus.getInstance().getString(2131821370));

                                                // Holds the c0 of the current question so its
                                                // answers can use it. c0 must come before l0 in a
                                                // question object; otherwise the answers are linked
                                                // to the previous question's id.
                                                long question_id = 0;

                                                while (token != JsonToken.END_ARRAY) {
                                                    token = json_parser.nextToken();

                                                    if (token == JsonToken.START_OBJECT) {
                                                        // One ContentValues per poll. Owner columns and
                                                        // sync=1 are set first, and the poll's own fields
                                                        // are added as they stream in.
                                                        ContentValues cv = new ContentValues();

                                                        User user = optimus.getUser_2();
                                                        cv.put("account_id", user.account_id);
                                                        cv.put("user_id", optimus.getUser_2().id);
                                                        cv.put("sync", 1);

                                                        JSONObject json_obj = new JSONObject();


                                                        while (token != JsonToken.END_OBJECT) {
                                                            token = json_parser.nextToken();

                                                            if (token == JsonToken.FIELD_NAME) {
                                                                json_property_name = json_parser.getCurrentName();
                                                                token = json_parser.nextToken();

                                                                if (json_property_name.compareToIgnoreCase("c0") == 0)
                                                                    cv.put("is_deleted", json_parser.getValueAsInt(0));

                                                                if (json_property_name.compareToIgnoreCase("c1") == 0)
                                                                    cv.put("active", json_parser.getValueAsInt(0));

                                                                if (json_property_name.compareToIgnoreCase("c4") == 0)
                                                                    cv.put("doe", json_parser.getValueAsLong(0));

                                                                if (json_property_name.compareToIgnoreCase("c5") == 0)
                                                                    cv.put("drc", json_parser.getValueAsLong(0));

                                                                if (json_property_name.compareToIgnoreCase("c6") == 0)
                                                                    cv.put("name", json_parser.getValueAsString(""));

                                                                if (json_property_name.compareToIgnoreCase("c8") == 0)
                                                                    cv.put("poll_id", json_parser.getValueAsLong(0));

                                                                if (json_property_name.compareToIgnoreCase("c9") == 0)
                                                                    json_obj = new JSONObject(json_parser.getValueAsString("{}"));

                                                                // Questions of the poll, each with its own list of answers
                                                                if (json_property_name.compareToIgnoreCase("l0") == 0) {

                                                                    // Replaces the poll's stored questions. c8 (poll_id)
                                                                    // must come before l0 in the poll object, or poll_id
                                                                    // is not yet in cv when this runs.
                                                                    db.delete("poll_question", "poll_id=?", new String[]{cv.getAsString("poll_id")});

                                                                    while (token != JsonToken.END_ARRAY) {
                                                                        token = json_parser.nextToken();

                                                                        if (token == JsonToken.START_OBJECT) {
                                                                            sqLiteQuestionInsertStatement.bindLong(2, cv.getAsLong("poll_id"));
                                                                            sqLiteQuestionInsertStatement.bindLong(9, 1);

                                                                            while (token != JsonToken.END_OBJECT) {
                                                                                token = json_parser.nextToken();

                                                                                if (token == JsonToken.FIELD_NAME) {
                                                                                    json_property_name = json_parser.getCurrentName();
                                                                                    token = json_parser.nextToken();

                                                                                    if (json_property_name.compareToIgnoreCase("c0") == 0) {
                                                                                        // question id, which is also kept for the answers
                                                                                        // that follow.
                                                                                        sqLiteQuestionInsertStatement.bindLong(1, json_parser.getValueAsLong(0));
                                                                                        question_id = json_parser.getValueAsLong(0);
                                                                                    }


                                                                                    if (json_property_name.compareToIgnoreCase("c1") == 0)
                                                                                        sqLiteQuestionInsertStatement.bindString(3, json_parser.getValueAsString(""));

                                                                                    if (json_property_name.compareToIgnoreCase("c2") == 0)
                                                                                        sqLiteQuestionInsertStatement.bindLong(4, json_parser.getValueAsLong(0));

                                                                                    if (json_property_name.compareToIgnoreCase("c3") == 0)
                                                                                        sqLiteQuestionInsertStatement.bindLong(5, json_parser.getValueAsLong(0));

                                                                                    if (json_property_name.compareToIgnoreCase("c4") == 0)
                                                                                        sqLiteQuestionInsertStatement.bindLong(6, json_parser.getValueAsLong(0));

                                                                                    if (json_property_name.compareToIgnoreCase("c5") == 0)
                                                                                        sqLiteQuestionInsertStatement.bindLong(7, json_parser.getValueAsLong(0));

                                                                                    if (json_property_name.compareToIgnoreCase("c6") == 0)
                                                                                        sqLiteQuestionInsertStatement.bindString(8, json_parser.getValueAsString(""));

                                                                                    if (json_property_name.compareToIgnoreCase("l0") == 0) {
                                                                                        // Replaces the stored answers of this question
                                                                                        // before its l0 answers are inserted.
                                                                                        db.delete("poll_answer", "question_id=?", new String[]{String.valueOf(question_id)});

                                                                                        while (token != JsonToken.END_ARRAY) {
                                                                                            token = json_parser.nextToken();

                                                                                            if (token == JsonToken.START_OBJECT) {

                                                                                                // question_id and sync are bound again for each
                                                                                                // answer because clearBindings resets them. Unsent
                                                                                                // fields are stored as NULL.
                                                                                                sqLiteAnswerInsertStatement.bindLong(2, question_id);
                                                                                                sqLiteAnswerInsertStatement.bindLong(8, 1);

                                                                                                while (token != JsonToken.END_OBJECT) {
                                                                                                    token = json_parser.nextToken();

                                                                                                    if (token == JsonToken.FIELD_NAME) {
                                                                                                        json_property_name = json_parser.getCurrentName();
                                                                                                        token = json_parser.nextToken();

                                                                                                        // c1 is answer_id, c2 text, c3 priority, c4
                                                                                                        // free_text, c5 active and c6 is_deleted. The
                                                                                                        // answer's c0 is not read.
                                                                                                        if (json_property_name.compareToIgnoreCase("c1") == 0)
                                                                                                            sqLiteAnswerInsertStatement.bindLong(1, json_parser.getValueAsLong(0));

                                                                                                        if (json_property_name.compareToIgnoreCase("c2") == 0)
                                                                                                            sqLiteAnswerInsertStatement.bindString(3, json_parser.getValueAsString(""));

                                                                                                        if (json_property_name.compareToIgnoreCase("c3") == 0)
                                                                                                            sqLiteAnswerInsertStatement.bindLong(4, json_parser.getValueAsLong(0));

                                                                                                        if (json_property_name.compareToIgnoreCase("c4") == 0)
                                                                                                            sqLiteAnswerInsertStatement.bindLong(5, json_parser.getValueAsLong(0));

                                                                                                        if (json_property_name.compareToIgnoreCase("c5") == 0)
                                                                                                            sqLiteAnswerInsertStatement.bindLong(6, json_parser.getValueAsLong(0));

                                                                                                        if (json_property_name.compareToIgnoreCase("c6") == 0)
                                                                                                            sqLiteAnswerInsertStatement.bindLong(7, json_parser.getValueAsLong(0));


                                                                                                    }
                                                                                                }
                                                                                                sqLiteAnswerInsertStatement.execute();
                                                                                                sqLiteAnswerInsertStatement.clearBindings();
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                            // The question row is inserted only after its whole
                                                                            // object, including l0, has been read, so every
                                                                            // binding is in place.
                                                                            sqLiteQuestionInsertStatement.execute();
                                                                            sqLiteQuestionInsertStatement.clearBindings();


                                                                        }
                                                                    }
                                                                }

                                                                if (json_property_name.compareToIgnoreCase("l1") == 0) {
                                                                    while (token != JsonToken.END_ARRAY) {
                                                                        token = json_parser.nextToken();

                                                                        if (token == JsonToken.START_OBJECT) {
                                                                            JSONObject json_client = new JSONObject();

                                                                            while (token != JsonToken.END_OBJECT) {
                                                                                token = json_parser.nextToken();

                                                                                if (token == JsonToken.FIELD_NAME) {
                                                                                    json_property_name = json_parser.getCurrentName();
                                                                                    token = json_parser.nextToken();

                                                                                    // Only c0 is kept for each client, as {"id": ...}.
                                                                                    if (json_property_name.compareToIgnoreCase("c0") == 0)
                                                                                        json_client.put("id", json_parser.getValueAsLong(0));
                                                                                }
                                                                            }

                                                                            clients.put(json_client);
                                                                        }
                                                                    }
                                                                }


                                                                // l4 entries become the locations list in the poll's
                                                                // data, keeping only c0 as id.
                                                                if (json_property_name.compareToIgnoreCase("l4") == 0) {

                                                                    while (token != JsonToken.END_ARRAY) {
                                                                        token = json_parser.nextToken();

                                                                        if (token == JsonToken.START_OBJECT) {
                                                                            JSONObject json_location = new JSONObject();

                                                                            while (token != JsonToken.END_OBJECT) {
                                                                                token = json_parser.nextToken();

                                                                                if (token == JsonToken.FIELD_NAME) {
                                                                                    json_property_name = json_parser.getCurrentName();
                                                                                    token = json_parser.nextToken();

                                                                                    if (json_property_name.compareToIgnoreCase("c0") == 0)
                                                                                        json_location.put("id", json_parser.getValueAsLong(0));
                                                                                }
                                                                            }

                                                                            record_locations.put(json_location);
                                                                        }
                                                                    }
                                                                }

                                                                if (json_property_name.compareToIgnoreCase("l2") == 0) {
                                                                    // Replaces every stored answer log of this poll.
                                                                    // This also needs poll_id to have been read before
                                                                    // l2.
                                                                    db.delete("poll_answer_log", "poll_id=?", new String[]{cv.getAsString("poll_id")});

                                                                    while (token != JsonToken.END_ARRAY) {
                                                                        token = json_parser.nextToken();

                                                                        if (token == JsonToken.START_OBJECT) {


                                                                            // account_id and sync are bound again per log row
                                                                            // because clearBindings clears them. The remaining
                                                                            // columns come from c0 through c8.
                                                                            sql_Answer_Log_Insert_Statement.bindLong(9, optimus.getUser_2().account_id);
                                                                            sql_Answer_Log_Insert_Statement.bindLong(10, 1);

                                                                            while (token != JsonToken.END_OBJECT) {
                                                                                token = json_parser.nextToken();

                                                                                if (token == JsonToken.FIELD_NAME) {
                                                                                    json_property_name = json_parser.getCurrentName();
                                                                                    token = json_parser.nextToken();

                                                                                    // c0 is answer_log_id, c1 user_id, c2 client_id, c3
                                                                                    // object_id, c4 poll_id, c5 question_id, c6
                                                                                    // answer_id, c7 free_txt and c8 drc.
                                                                                    if (json_property_name.compareToIgnoreCase("c0") == 0)
                                                                                        sql_Answer_Log_Insert_Statement.bindLong(1, json_parser.getValueAsLong(0));

                                                                                    if (json_property_name.compareToIgnoreCase("c1") == 0)
                                                                                        sql_Answer_Log_Insert_Statement.bindLong(6, json_parser.getValueAsLong(0));

                                                                                    if (json_property_name.compareToIgnoreCase("c2") == 0)
                                                                                        sql_Answer_Log_Insert_Statement.bindLong(7, json_parser.getValueAsLong(0));

                                                                                    if (json_property_name.compareToIgnoreCase("c3") == 0)
                                                                                        sql_Answer_Log_Insert_Statement.bindLong(8, json_parser.getValueAsLong(0));

                                                                                    if (json_property_name.compareToIgnoreCase("c4") == 0)
                                                                                        sql_Answer_Log_Insert_Statement.bindLong(2, json_parser.getValueAsLong(0));

                                                                                    if (json_property_name.compareToIgnoreCase("c5") == 0)
                                                                                        sql_Answer_Log_Insert_Statement.bindLong(3, json_parser.getValueAsLong(0));

                                                                                    if (json_property_name.compareToIgnoreCase("c6") == 0)
                                                                                        sql_Answer_Log_Insert_Statement.bindLong(4, json_parser.getValueAsLong(0));

                                                                                    if (json_property_name.compareToIgnoreCase("c7") == 0)
                                                                                        sql_Answer_Log_Insert_Statement.bindString(5, json_parser.getValueAsString(""));

                                                                                    if (json_property_name.compareToIgnoreCase("c8") == 0)
                                                                                        sql_Answer_Log_Insert_Statement.bindLong(11, json_parser.getValueAsLong(0));
                                                                                }
                                                                            }

                                                                            sql_Answer_Log_Insert_Statement.execute();
                                                                            sql_Answer_Log_Insert_Statement.clearBindings();
                                                                        }
                                                                    }
                                                                }

                                                                // l3 entries become the delivery_places list in the
                                                                // poll's data, keeping only c0 as id.
                                                                if (json_property_name.compareToIgnoreCase("l3") == 0) {
                                                                    while (token != JsonToken.END_ARRAY) {
                                                                        token = json_parser.nextToken();

                                                                        if (token == JsonToken.START_OBJECT) {
                                                                            JSONObject json_delivery_place = new JSONObject();

                                                                            while (token != JsonToken.END_OBJECT) {
                                                                                token = json_parser.nextToken();

                                                                                if (token == JsonToken.FIELD_NAME) {
                                                                                    json_property_name = json_parser.getCurrentName();
                                                                                    token = json_parser.nextToken();

                                                                                    if (json_property_name.compareToIgnoreCase("c0") == 0)
                                                                                        json_delivery_place.put("id", json_parser.getValueAsLong(0));
                                                                                }
                                                                            }

                                                                            record_delivery_places.put(json_delivery_place);
                                                                        }
                                                                    }
                                                                }

                                                            }
                                                        }

                                                        // The data column holds the c9 object plus the three
                                                        // id lists gathered for this poll.
                                                        json_obj.put("clients", clients);
                                                        json_obj.put("delivery_places", record_delivery_places);
                                                        json_obj.put("locations", record_locations);


                                                        cv.put("data", json_obj.toString());

                                                        // Upsert keyed by poll_id: update first, and insert
                                                        // only when no row was changed.
                                                        if (db.update("poll", cv, "poll_id = ?", new String[]{cv.getAsString("poll_id")}) == 0) {
                                                            db.insert("poll", null, cv);
                                                        }

                                                        if (current % 100 == 0) {
                                                            en.put("current", current);

                                                            if (send_broadcast)
                                                                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", en.deepCopy(), null);
                                                        }
                                                        current++;
                                                        // Fresh lists, so the next poll does not carry over
                                                        // this poll's clients, delivery places or locations.
                                                        clients = new JSONArray();
                                                        record_delivery_places = new JSONArray();
                                                        record_locations = new JSONArray();
                                                    }

                                                }

                                                // Commits every poll in the data set at once, and
                                                // only after the whole array has been read.
                                                db.setTransactionSuccessful();
                                                db.endTransaction();
                                                // The final count is sent after the commit, so a
                                                // completed import reports the true total.
                                                en.put("current", current);

                                                if (send_broadcast)
                                                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", en.deepCopy(), null);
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
                en.put("status_code", HttpURLConnection.HTTP_BAD_REQUEST);
                en.put("message", ex.getMessage());

                if (send_broadcast)
                    Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", en.deepCopy(), null);
            }
        } catch (Exception ex) {
            // Catches failures from before the request, such as the MAX(doe) lookup, and reports
            // them the same way.
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
            en.put("status_code", HttpURLConnection.HTTP_BAD_REQUEST);
            en.put("message", ex.getMessage());

            if (send_broadcast)
                Common.send_broadcast("SYNCHRONIZATION_PROGRESS_UPDATE", en.deepCopy(), null);

        }

        // Ends any transaction that is still open. Without setTransactionSuccessful this discards
        // the partial import.
        if (db.inTransaction()) db.endTransaction();
    }


}
