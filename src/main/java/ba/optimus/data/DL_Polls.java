/*
 * Reads polls, their questions and answers, and the answer logs stored in the local SQLite
 * database, writes answer logs, and sends unsynced logs to the server. Read methods run on the
 * read-only handle and return open cursors for the caller to close. AddOrUpdate and Sync write
 * through the writable handle. Sync groups unsynced logs by drc, posts each group, marks it synced
 * and commits it before asking DL_Sync to reload polls. Every method records errors with AddError
 * under the shared className and methodName instead of throwing them to the caller.
 */
package ba.optimus.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.models.AnswerLog;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import static ba.optimus.helpers.optimus.AddError;
import static ba.optimus.helpers.optimus.URL;
import static ba.optimus.helpers.optimus.dbHelper;
import static ba.optimus.helpers.optimus.getUser_2;
import static ba.optimus.helpers.optimus.getVisit;

public class DL_Polls {
    /**
     * Both handles are taken from dbHelper when the class is first initialised, so dbHelper must
     * already be set up before any method here is called.
     */
    private static SQLiteDatabase db = dbHelper.getDB();
    private static SQLiteDatabase db_readonly = dbHelper.get_db_readonly();
    private static String className = "DL_Polls";
    /**
     * Each method overwrites this shared static so that AddError gets a label; it holds whatever
     * the most recent call set.
     */
    private static String methodName = "Polls";

    public static Cursor GET(Long pollId) {
        methodName = "GET";
        Cursor cursor = null;
        try {
            // Calling getCount makes the cursor run the query here, so a failing statement is
            // caught and logged here instead of surfacing in the caller.
            cursor = db_readonly.rawQuery("select * from poll where poll_id = " + pollId, null);
            int count = cursor.getCount();
        } catch (Exception e) {
            AddError(className + " " + methodName, e.getMessage(), e);
        }
        return cursor;
    }

    /**
     * Returns every log row of one poll and drc; a clientId or objectId of zero or less leaves
     * that column unfiltered, so (7, 0, 0, drc) matches logs of poll 7 for all clients and
     * objects.
     */
    public static Cursor GET_AnswerLOG(Long pollId, Long clientId, Long objectId, Long drc) {
        methodName = "GET_AnswerLOG";
        Cursor cursor = null;
        try {
            String sql = "SELECT poll_answer_log.* FROM poll_answer_log  "
                    + " WHERE poll_id = " + pollId
                    + ((clientId > 0) ? " AND client_id = " + clientId : "")
                    + ((objectId > 0) ? " AND object_id = " + objectId : "")
                    + " AND drc = " + drc;
            cursor = db_readonly.rawQuery(sql, null);
            int count = cursor.getCount();
        } catch (Exception e) {
            AddError(className + " " + methodName, e.getMessage(), e);
        }
        return cursor;
    }

    /**
     * Returns the current account's active polls whose name contains filter, narrowed by the
     * current visit through json_each joins on the poll's data column. A visit with a client and
     * no location keeps polls whose data.clients array holds an element with that ClientID. A
     * delivery place or location adds the same test against delivery_places or locations, and
     * these tests combine. With no visit, only the account, active and name tests apply.
     */
    public static Cursor GET(String filter, long filter_type) {
        methodName = "GET";
        ArrayList<String> available_poll_ids = new ArrayList<>();
        Cursor cursor = null;
        try {
            String sql =
                    " SELECT  _id, poll_id, name, drc " +
                            " FROM poll " +
                            ((getVisit() != null && getVisit().client != null && getVisit().location == null) ?
                                    ", json_each(json_extract(data, '$.clients')) c" : "") +
                            ((getVisit() != null && getVisit().delivery_place != null) ? ", json_each(json_extract(data, '$.delivery_places')) d" : "") +
                            ((getVisit() != null && getVisit().location != null) ? ", json_each(json_extract(data, '$.locations')) l" : "") +
                            " WHERE account_id = " + getUser_2().account_id +
                            " AND active " +
                            " AND name LIKE ? " +
                            ((getVisit() != null && getVisit().client != null && getVisit().location == null) ?
                                    " AND json_extract(c.value, '$.id') = " + getVisit().client.ClientID : "") +
                            ((getVisit() != null && getVisit().delivery_place != null) ?
                                    " AND json_extract(d.value, '$.id') = " + getVisit().delivery_place.DeliveryPlaceID : "") +
                            ((getVisit() != null && getVisit().location != null) ?
                                    " AND json_extract(l.value, '$.id') = " + getVisit().location.LocationID : "") +
                            " ORDER BY drc, name ";

            // The filter is bound as a parameter with % on both sides, so "ab" matches any name
            // that contains "ab".
            cursor = db_readonly.rawQuery(sql, new String[]{"%" + filter + "%"});
            int count = cursor.getCount();
        } catch (Exception e) {
            AddError(className + " " + methodName, e.getMessage(), e);
        }
        return cursor;
    }

    /**
     * Lists the current user's answered polls, newest drc first, with the client, delivery place
     * and location names of each log. The test on poll_answer_log.user_id drops polls without a
     * log row, even though the joins are LEFT JOINs. clientId filters when it is not zero,
     * including negative values, while objectId and pollId filter only when they are above zero.
     * Location names come from rows whose parent_id equals the log's object_id.
     */
    public static Cursor GET_ByClient(Long clientId, Long objectId, Long pollId) {
        methodName = "GET_ByClient";
        Cursor cursor = null;
        try {
            String sql =
                    " SELECT DISTINCT poll._id, " +
                            " poll.poll_id, poll.name, " +
                            " poll_answer_log.drc, poll_answer_log.client_id, poll_answer_log.object_id, poll_answer_log.sync, " +
                            " client.name AS client_name, delivery_place.name AS delivery_place_name, location.name AS location_name " +
                            " FROM poll " +
                            " LEFT JOIN poll_answer_log ON poll.poll_id = poll_answer_log.poll_id " +
                            " LEFT JOIN client ON poll_answer_log.client_id = client.client_id " +
                            " LEFT JOIN delivery_place ON poll_answer_log.object_id = delivery_place.delivery_place_id " +
                            " LEFT JOIN location ON poll_answer_log.object_id = location.parent_id " +
                            " WHERE poll.active " +
                            " AND poll.account_id = " + getUser_2().account_id +
                            " AND poll_answer_log.user_id = " + getUser_2().id +
                            ((clientId != 0) ? " AND poll_answer_log.client_id = " + clientId : "") +
                            ((objectId > 0) ? " AND poll_answer_log.object_id = " + objectId : "") +
                            ((pollId > 0) ? " AND poll.poll_id = " + pollId : "") +
                            " ORDER BY poll_answer_log.drc DESC";

            cursor = db_readonly.rawQuery(sql, null);
            int count = cursor.getCount();

            Common.cur2ArrayNode(cursor);
        } catch (Exception e) {
            AddError(className + " " + methodName, e.getMessage(), e);
        }
        return cursor;
    }

    /**
     * Reads the client ids listed in the poll's data.clients array and returns the matching active
     * clients whose name or code contains filter. If no active poll row exists, getString fails,
     * the error is logged and null is returned.
     */
    public static Cursor GET_PollClients(long pollId, String filter) {
        methodName = "GET_PollClients";
        Cursor cursor = null;
        Cursor cPolls = null;
        try {
            String sqlClients = " SELECT data FROM poll " +
                    " WHERE account_id = " + getUser_2().account_id +
                    " AND poll_id = " + pollId +
                    " AND active = 1 ";

            cPolls = db_readonly.rawQuery(sqlClients, null);
            cPolls.moveToFirst();

            // The data column must hold a JSON object with a clients array of objects that each
            // have a numeric id; any other shape throws and ends in the catch block.
            JSONObject data = new JSONObject(cPolls.getString(0));
            JSONArray clients_array = new JSONArray(data.getJSONArray("clients").toString());

            ArrayList<Long> ClientIDs = new ArrayList<>();

            for (int i = 0; i < clients_array.length(); i++) {
                ClientIDs.add(clients_array.getJSONObject(i).getLong("id"));
            }

            cPolls.close();

            String sql = "SELECT _id, client_id, name, code, address FROM client   " +
                    " WHERE (name LIKE ? OR code LIKE ?)" +
                    " AND active = 1 " +
                    " AND account_id = " + getUser_2().account_id + (getUser_2().AccessLevelID_MB > 1 ? " AND user_id = " + getUser_2().id : "") +
                    " AND client_id IN (" + TextUtils.join(", ", ClientIDs) + ")" +
                    " AND name <> ''  ORDER BY name";
            String pattern = "%" + filter + "%";
            // The same pattern is bound twice, once for the name test and once for the code test.
            cursor = db_readonly.rawQuery(sql, new String[]{pattern, pattern});
            int count = cursor.getCount();
        } catch (Exception e) {
            AddError(className + " " + methodName, e.getMessage(), e);
        } finally {
            if (cPolls != null && !cPolls.isClosed())
                cPolls.close();
        }
        return cursor;
    }

    /**
     * Works like GET_PollClients but reads data.delivery_places and returns delivery places. When
     * the poll is not found, the lookup is skipped and null is returned without logging an error.
     */
    public static Cursor GET_PollDeliveryPlaces(long pollId, String filter) {
        methodName = "GET_PollDeliveryPlaces";
        Cursor cursor = null;
        Cursor cPolls = null;
        try {
            String sqlDeliveryPlaces = " SELECT data FROM poll " +
                    " WHERE account_id = " + getUser_2().account_id +
                    " AND poll_id = " + pollId +
                    " AND active = 1 " +
                    " ORDER BY name ";

            cPolls = db_readonly.rawQuery(sqlDeliveryPlaces, null);
            if (cPolls != null && cPolls.getCount() > 0) {
                cPolls.moveToFirst();

                JSONObject data = new JSONObject(cPolls.getString(0));
                JSONArray delivery_places_array = new JSONArray(data.getJSONArray("delivery_places").toString());

                ArrayList<Long> DeliveryPlaceIDs = new ArrayList<>();

                for (int i = 0; i < delivery_places_array.length(); i++) {
                    DeliveryPlaceIDs.add(delivery_places_array.getJSONObject(i).getLong("id"));
                }

                cPolls.close();

                String sql = "SELECT delivery_place._id, delivery_place.delivery_place_id, " +
                        " delivery_place.client_id, delivery_place.name, delivery_place.code, " +
                        " delivery_place.address, delivery_place.latitude, delivery_place.longitude " +
                        " FROM delivery_place " +
                        " INNER JOIN client ON delivery_place.client_id = client.client_id " +
                        " WHERE (delivery_place.name LIKE ? OR delivery_place.code LIKE ?)" +
                        " AND delivery_place.active = 1 " +
                        " AND client.account_id = " + getUser_2().account_id + (getUser_2().AccessLevelID_MB > 1 ? " AND delivery_place.user_id = " + getUser_2().id : "") +
                        " AND delivery_place_id IN (" + TextUtils.join(", ", DeliveryPlaceIDs) + ")" +
                        " AND delivery_place.name <> ''  ORDER BY delivery_place.name";
                String pattern = "%" + filter + "%";
                cursor = db_readonly.rawQuery(sql, new String[]{pattern, pattern});
                int count = cursor.getCount();
            }
        } catch (Exception e) {
            AddError(className + " " + methodName, e.getMessage(), e);
        } finally {
            if (cPolls != null && !cPolls.isClosed())
                cPolls.close();
        }
        return cursor;
    }

    public static Cursor GET_Questions(long pollId) {
        methodName = "GET_Questions";
        Cursor cursor = null;
        try {
            // Only active questions are returned, highest priority first.
            String sqlQuestions =
                    " SELECT  * FROM poll_question " +
                            " WHERE poll_id = " + pollId +
                            " AND active  ORDER BY priority desc";

            cursor = db_readonly.rawQuery(sqlQuestions, null);
            int count = cursor.getCount();
        } catch (Exception e) {
            AddError(className + " " + methodName, e.getMessage(), e);
        }
        return cursor;
    }

    public static Cursor GET_Answers(long questionId) {
        methodName = "GET_Answers";
        Cursor cursor = null;
        try {
            String sqlAnswers =
                    " SELECT * FROM poll_answer " +
                            " WHERE question_id = " + questionId +
                            " AND active  ORDER BY priority desc";

            cursor = db_readonly.rawQuery(sqlAnswers, null);
            int count = cursor.getCount();
        } catch (Exception e) {
            AddError(className + " " + methodName, e.getMessage(), e);
        }
        return cursor;
    }

    /**
     * Builds an AnswerLog from the first log row of the poll and drc, or returns null when there
     * is none or the read fails. The cursor is closed before returning, so every field is copied
     * out in the initializer block. The object is an anonymous subclass of AnswerLog.
     */
    public static AnswerLog GET_AnswerLog(long pollID, long drc) {
        methodName = "GET_AnswerLog";
        AnswerLog al = null;
        try {
            String sqlAnswers = " SELECT * FROM poll_answer_log" +
                    " WHERE poll_id = " + pollID +
                    " AND drc = " + drc +
                    " LIMIT 1 ";
            final Cursor cur = db_readonly.rawQuery(sqlAnswers, null);
            if (cur.moveToFirst()) {
                al = new AnswerLog() {
                    {
                        _id = cur.getLong(cur.getColumnIndex("_id"));
                        AnswerLogID = cur.getLong(cur.getColumnIndex("answer_log_id"));
                        ClientID = cur.getLong(cur.getColumnIndex("client_id"));
                        ObjectID = cur.getLong(cur.getColumnIndex("object_id"));
                        PollID = cur.getLong(cur.getColumnIndex("poll_id"));
                        QuestionID = cur.getLong(cur.getColumnIndex("question_id"));
                        AnswerID = cur.getLong(cur.getColumnIndex("answer_id"));
                        DRC = cur.getLong(cur.getColumnIndex("drc"));
                        FreeText = cur.getString(cur.getColumnIndex("free_txt"));
                        Sync = cur.getInt(cur.getColumnIndex("sync"));
                    }
                };
            }
            cur.close();
        } catch (Exception e) {
            AddError(className + " " + methodName, e.getMessage(), e);
        }
        return al;
    }

    /**
     * Returns the poll, client, object and drc of one answer log, already moved to its row. When
     * no row matches, the cursor is empty and not on a row, so the caller must check before
     * reading columns.
     */
    public static Cursor GET_ByAnswerLogID(long answerLogID) {
        Cursor cursor = null;
        try {
            String sqlAnswers = " SELECT poll_id, client_id, object_id, drc FROM poll_answer_log" +
                    " WHERE answer_log_id = " + answerLogID +
                    " LIMIT 1 ";
            cursor = db_readonly.rawQuery(sqlAnswers, null);
            cursor.moveToFirst();
        } catch (Exception e) {
            AddError(className + " " + methodName, e.getMessage(), e);
        }
        return cursor;
    }

    /**
     * Writes one answer log, stamping it with the current user's account and user id. If no row
     * with al._id is updated, it inserts a new row, so an _id that is not stored yet creates a
     * row. Returns 1 when no exception was thrown and -1 when one was logged.
     */
    public static int AddOrUpdate(AnswerLog al) {
        methodName = "AddOrUpdate";
        try {
            ContentValues cv = new ContentValues();
            cv.put("answer_log_id", al.AnswerLogID);
            cv.put("account_id", getUser_2().account_id);
            cv.put("user_id", getUser_2().id);

            cv.put("client_id", al.ClientID);
            cv.put("object_id", al.ObjectID);

            cv.put("poll_id", al.PollID);
            cv.put("question_id", al.QuestionID);
            cv.put("answer_id", al.AnswerID);
            cv.put("free_txt", al.FreeText);
            cv.put("drc", al.DRC);
            cv.put("sync", al.Sync);

            if (db.update("poll_answer_log", cv, "_id =" + al._id, null) == 0) {
                db.insert("poll_answer_log", null, cv);
            }
            return 1;

        } catch (Exception e) {
            AddError(className + " " + methodName, e.getMessage(), e);
        }
        return -1;
    }

    /**
     * Sends unsynced answer logs one drc group at a time and returns 0 in every case.
     */
    public static int Sync() { Cursor cdistinct = null; Cursor cur = null; try {
        methodName = "Sync";
        // Writes for each group happen in this transaction and are committed only after the server
        // reply has been recorded.
        db.beginTransaction();

        // Collects the distinct drc values that still have sync = 0, oldest first; each value
        // becomes one POST request.
        cdistinct = db_readonly.rawQuery("SELECT DISTINCT(drc) FROM poll_answer_log " +
                        " WHERE sync = ? AND account_id = ? " +
                        " ORDER BY drc ASC",
                new String[]{"0", Long.toString(getUser_2().account_id)}
        );
        if (cdistinct != null) {
            while (cdistinct.moveToNext()) {
                cur = db_readonly.rawQuery("SELECT * FROM poll_answer_log " +
                                " WHERE sync = ? AND account_id = ?" +
                                " AND drc = ? " +
                                " ORDER BY drc ASC",
                        new String[]{"0", Long.toString(getUser_2().account_id), Long.toString(cdistinct.getLong(cdistinct.getColumnIndex("drc")))}
                );
                if (cur != null) {
                    if (cur.getCount() > 0) {
                        // The payload carries the account and user ids twice under different keys,
                        // and the group's rows as a JSON array string under items.
                        JSONObject PollQL = new JSONObject();
                        PollQL.put("AccountID", getUser_2().account_id);
                        PollQL.put("AccountID_MB", getUser_2().account_id);
                        PollQL.put("UserID", getUser_2().id);
                        PollQL.put("UserID_MB", getUser_2().id);

                        JSONArray jsaPollANS = Common.cur2JsonArray(cur);
                        PollQL.put("items", jsaPollANS.toString());

                        CustomHttpClient client = new CustomHttpClient();
                        String response = client.post(URL+"poll/POST_Polls", PollQL.toString());

                        JSONObject resp = new JSONObject(response);
                        // A reply without status_code leaves the group's rows unsynced and the
                        // transaction open, so the next group's writes join that same transaction.
                        if (!resp.isNull("status_code")) {
                            ContentValues cv = new ContentValues();
                            switch (resp.getInt("status_code")) {
                                case 200:
                                    // On 200 every row of the group gets the AnswerLogID returned
                                    // by the server.
                                    cv.put("answer_log_id", resp.getJSONObject("obj").getLong("AnswerLogID"));
                                    break;
                                case 208:
                                    // duplicate
                                    cv.put("answer_log_id", new AtomicInteger().getAndIncrement());
                                    Exception e = new Exception("Duplicate");
                                    AddError("Sync poll", PollQL.toString(), e);
                                    break;
                                case 206:
                                    // A 206 reply also stores answer_log_id 0 and logs the payload
                                    // under the message False.
                                    cv.put("answer_log_id", new AtomicInteger().getAndIncrement());
                                    e = new Exception("False");
                                    AddError("Sync poll", PollQL.toString(), e);
                                    break;
                                case 400:
                                    // error reported by the server
                                    cv.put("answer_log_id", new AtomicInteger().getAndIncrement());
                                    e = new Exception(resp.getString("message"));
                                    AddError("Sync poll", PollQL.toString(), e);
                                    break;
                            }

                            // update Sync
                            cv.put("sync", 1);
                            db.update("poll_answer_log", cv, "sync = ? AND account_id = ? AND drc = ? ",
                                    new String[]{"0", Long.toString(getUser_2().account_id), Long.toString(cdistinct.getLong(cdistinct.getColumnIndex("drc"))) });
                            // Commits this group before DL_Sync.Load_Polls runs, then opens a new
                            // transaction for the remaining groups.
                            db.setTransactionSuccessful();
                            db.endTransaction();
                            DL_Sync.Load_Polls(false, false);
                            db.beginTransaction();
                        }
                    }
                    if (!cur.isClosed())
                        cur.close();
                }
            }
        }
        if(!cdistinct.isClosed())
            cdistinct.close();
    } catch (Exception e) {
        AddError(className + " " + methodName, e.getMessage(), e);
    } finally {
        if (cur != null && !cur.isClosed())
            cur.close();
        if (cdistinct != null && !cdistinct.isClosed())
            cdistinct.close();
    }
        // Ends a transaction still open after an exception, or the one begun after the last group.
        // setTransactionSuccessful was not called for it, so its writes are rolled back.
        if(db.inTransaction()){
            db.endTransaction();
        }
        return 0;
    }

}
