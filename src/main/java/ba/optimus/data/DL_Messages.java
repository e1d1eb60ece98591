/*
 * Keeps the local message table in step with the server and the user's view of it. Read helpers
 * return a single message, cursors for threads, comments and unread items, and a JSON list of the
 * latest message per conversation, all limited to the current user's account. AddOrUpdate, Delete
 * and SET_Read change rows and set the sync column to 0 (AddOrUpdate writes item.sync as given).
 * Sync later uploads every row with sync = 0 and stores the server's answer. The shared
 * SyncService.working and SyncService.workingMessages flags stop a second upload or load from
 * starting while one is running on the io scheduler. LOAD_Messages pulls new messages through
 * DL_Sync and shows a notification for the first one returned.
 */
package ba.optimus.data;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import ba.optimus.R;
import ba.optimus.activities.BlankActivity;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Message;
import ba.optimus.services.HubService;
import ba.optimus.services.NotificationService;
import ba.optimus.services.SyncService;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.reactivex.Observable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.requery.android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class DL_Messages {
    /**
     * Used for every write. Both handles are fetched once, when the class is first loaded, so
     * optimus.dbHelper must be ready before any method here is called.
     */
    private static SQLiteDatabase db = optimus.dbHelper.getDB();
    /**
     * Used for every query, including the reads inside Sync and SET_Read that pick rows to update
     * through db.
     */
    private static SQLiteDatabase db_readonly = optimus.dbHelper.get_db_readonly();

    private static String className = "Messages";
    /**
     * Error labels are built from this static field, which AddOrUpdate, Delete, SET_Read and Sync
     * overwrite. A read method's error is therefore labelled with whichever name was assigned
     * last.
     */
    private static String methodName = "Messages";


    /**
     * Returns the first row whose server message_id matches, or null when no row matches or the
     * query throws.
     */
    public static Message GET_BYID(Long message_id) {
        try {
            Cursor cur = db_readonly.rawQuery(" SELECT * FROM message WHERE message_id = " + message_id, null);

            Message item = null;

            if (cur.moveToFirst()) {
                // Fills the fields in an instance initializer of an anonymous subclass.
                // this.message_id is needed because the method parameter has the same name and
                // would otherwise hide the field.
                item = new Message() {{
                    _id = cur.getLong(cur.getColumnIndex("_id"));
                    this.message_id = cur.getLong(cur.getColumnIndex("message_id"));
                    cur.getLong(cur.getColumnIndex("account_id"));
                    option_id = cur.getInt(cur.getColumnIndex("option_id"));
                    type_id = cur.getInt(cur.getColumnIndex("type_id"));
                    sender_id = cur.getLong(cur.getColumnIndex("sender_id"));
                    receiver_id = cur.getLong(cur.getColumnIndex("receiver_id"));
                    group_id = cur.getLong(cur.getColumnIndex("group_id"));
                    // Flags are stored as integers. Only the value 1 maps to true.
                    sync = cur.getInt(cur.getColumnIndex("sync")) == 1;
                    active = cur.getInt(cur.getColumnIndex("active")) == 1;
                    dos = cur.getLong(cur.getColumnIndex("dos"));
                    doe = cur.getLong(cur.getColumnIndex("doe"));
                    uid = cur.getString(cur.getColumnIndex("uid"));

                    // A missing or unparsable data column is ignored, so the message is still
                    // returned with data left at its default.
                    try {
                        ObjectMapper mapper = new ObjectMapper();
                        data = (ObjectNode) mapper.readTree(cur.getString(cur.getColumnIndex("data")));
                    } catch (Exception ex) {
                    }

                }};
            }

            cur.close();

            return item;

        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }

        return null;
    }

    /**
     * Returns a cursor of active messages of one type, ordered oldest first, that passed between
     * the two users in either direction. Group messages are added as well when a group is given.
     * The caller owns and must close the cursor, which is null if the query failed.
     */
    public static Cursor GET_Thread(String search_st, Long user_id, Long user_to_id, Long group_id, Integer type_id) {
        Cursor cur = null;

        try {
            // The argument array is built under the same condition that adds the single ?
            // placeholder, so the two always agree. A search for "ab" binds "%ab%".
            String[] args = !TextUtils.isEmpty(search_st) ? new String[]{"%" + search_st + "%"} : null;

            // With group_id 5 the filter adds "OR group_id = 5". With group_id 0 and user_id 0 it
            // adds rows that have both group_id 0 and receiver_id 0. When search text is given,
            // the match is made against the data JSON with its spaces removed.
            cur = db_readonly.rawQuery(" " +
                    " SELECT  *  " +
                    " FROM message  " +
                    " WHERE account_id = " + optimus.getUser_2().account_id +
                    " AND active  " +
                    " AND (  " +
                    " (sender_id = " + user_id + " AND receiver_id = " + user_to_id + ")  " +
                    " OR  (sender_id = " + user_to_id + " AND receiver_id = " + user_id + ") " + (group_id > 0 ? " OR group_id = " + group_id : "") + (group_id == 0 && user_id == 0 ? " OR (group_id = 0 AND receiver_id = 0)" : "") + " " +
                    " )  AND type_id = " + type_id + (!TextUtils.isEmpty(search_st) ? " AND REPLACE(message.data, ' ', '') LIKE ? " : "") + " " +
                    " ORDER BY dos ASC ", args);

            // Forces the query to run inside this try, so SQL errors are logged here and not at
            // the caller's first read.
            cur.getCount();
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }

        return cur;
    }

    /**
     * Returns active type 3 rows attached to one receiver_id and option_id, ordered oldest first,
     * with the same optional search as GET_Thread. The caller must close the cursor.
     */
    public static Cursor GET_Comments(String search_st, Long receiver_id, Integer option_id) {
        Cursor cur = null;

        try {
            String[] args = !TextUtils.isEmpty(search_st) ? new String[]{"%" + search_st + "%"} : null;

            cur = db_readonly.rawQuery(" " +
                    " SELECT  *  " +
                    " FROM message  " +
                    " WHERE account_id = " + optimus.getUser_2().account_id +
                    " AND active  " +
                    " AND receiver_id = " + receiver_id +
                    " AND option_id = " + option_id + " AND type_id = 3 " + (!TextUtils.isEmpty(search_st) ? " AND REPLACE(message.data, ' ', '') LIKE ? " : "") + " " +
                    " ORDER BY dos ASC ", args);

            cur.getCount();
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }

        return cur;
    }

    public static Cursor GET_Unread(String search_st) {
        Cursor cur = null;

        try {

            // Ids of the groups shared with the current user. Only direct messages from users in
            // user_list, and group messages to these groups, count as unread.
            List<Long> group_list = new ArrayList<Long>();
            List<Long> user_list = new ArrayList<Long>();

            for (JsonNode g : optimus.getUser_2().data.get("shared").get("groups")) {
                group_list.add(g.get("id").asLong());
            }

            // only users that are both shared and in the user's list
            for (JsonNode u2 : optimus.getUser_2().data.get("shared").get("OPTIMUS-USERS")) {
                // Nested scan: each shared user is compared with every id in user_list. An id that
                // appears twice in user_list is therefore added twice.
                for (JsonNode u1 : optimus.getUser_2().data.get("shared").get("user_list")) {
                    if (u1.asLong() == u2.get("id").asLong()) {
                        user_list.add(u2.get("id").asLong());
                    }
                }
            }

            String[] args = !TextUtils.isEmpty(search_st) ? new String[]{"%" + search_st + "%"} : null;

            // Each LEFT JOIN fetches the record a comment is attached to, chosen by option_id, for
            // example option_id 8 joins document. A type 3 row qualifies when that record belongs
            // to a listed user, or for forms when it targets one of the user's delivery places,
            // clients or locations. A type 1 row qualifies when it is sent to this user by a
            // listed user, or sent to one of the user's groups with receiver_id 0. Rows sent by
            // the user are excluded, as are rows whose read array already holds the user's id.
            // Rows are grouped per sender/receiver/group, and COUNT(*) gives the unread total for
            // each.
            cur = db_readonly.rawQuery(" " +
                    " SELECT COUNT(*) AS count, message.*, d.option_id AS DocumentOptionID, d.file_name, d.item_id  " +
                    " FROM message  " +
                    " LEFT JOIN document d ON message.receiver_id = d.document_id AND message.option_id = 8  " +
                    " LEFT JOIN client c ON message.receiver_id = c.client_id AND message.option_id = 38  " +
                    " LEFT JOIN delivery_place dp ON message.receiver_id = dp.delivery_place_id AND message.option_id = 18  " +
                    " LEFT JOIN orders o ON message.receiver_id = o.order_id AND message.option_id = 6  " +
                    " LEFT JOIN visit v ON message.receiver_id = v.visit_id AND message.option_id = 9  " +
                    " LEFT JOIN user_activity_log al ON message.receiver_id = al.id AND message.option_id = 2  " +
                    " LEFT JOIN form f ON message.receiver_id = f.form_id AND message.option_id IN (41,48,49,50,64,65,66,82,84)  " +
                    " LEFT JOIN poll_answer_log p ON message.receiver_id = p.answer_log_id AND message.option_id = 81  " +
                    " WHERE message.account_id = " + optimus.getUser_2().account_id + " AND message.active  AND message.message_id >= 0 " + " AND sender_id != " + optimus.getUser_2().id +
                    " AND (  " +
                    " (type_id = 1 AND receiver_id = " + optimus.getUser_2().id + " AND sender_id IN (" + TextUtils.join(",", user_list) + "))  " +
                    " OR (type_id = 1 AND message.group_id IN (" + TextUtils.join(",", group_list) + ") AND receiver_id = 0)  " +
                    " OR ( type_id == 3 AND d.document_id IS NOT NULL AND d.user_id IN (" + TextUtils.join(",", user_list) + ") )  " +
                    " OR ( type_id == 3 AND c.client_id IS NOT NULL AND c.user_id IN (" + TextUtils.join(",", user_list) + ") ) " +
                    " OR ( type_id == 3 AND dp.delivery_place_id IS NOT NULL AND dp.user_id IN (" + TextUtils.join(",", user_list) + ") ) " +
                    " OR ( type_id == 3 AND o.order_id IS NOT NULL AND o.user_id IN (" + TextUtils.join(",", user_list) + ") )  " +
                    " OR ( type_id == 3 AND v.visit_id IS NOT NULL AND v.user_id IN (" + TextUtils.join(",", user_list) + ") )  " +
                    " OR ( type_id == 3 AND al.id IS NOT NULL AND al.user_id IN (" + TextUtils.join(",", user_list) + ")  " +
                    " OR ( type_id == 3 AND p.answer_log_id IS NOT NULL AND p.user_id IN (" + TextUtils.join(",", user_list) + ") ) " +
                    " OR ( type_id == 3 AND f.form_id IS NOT NULL AND f.option_id IN (41,48,49,50,64,65,66,82,84) AND ( (f.for_option_id = 18 AND f.for_item_id IN (" + TextUtils.join(",", optimus.getUser_2().delivery_place_list) + "))  OR (f.for_option_id = 38 AND f.for_item_id IN (" + TextUtils.join(",", optimus.getUser_2().client_list) + "))  OR (f.for_option_id = 31 AND f.for_item_id IN (" + TextUtils.join(",", optimus.getUser_2().location_list) + ")) ) )" +
                    " )" +
                    " ) " +
                    " AND json_extract(message.data, '$.read') NOT LIKE '%\"user_id_r\":" + optimus.getUser_2().id + ",%' "

                    + (!TextUtils.isEmpty(search_st) ? " AND REPLACE(message.data, ' ', '') LIKE ? " : "") + " "
                    + " GROUP BY sender_id, receiver_id, message.group_id " +
                    " ORDER BY message.dos DESC ", args);

            cur.getCount();
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }

        return cur;
    }

    /**
     * Returns a cursor of the rows, not a number; callers get the count from getCount. Matches
     * active type 3 comments on one record, sent by others, that the current user has not yet
     * read. The read check is made on the data with spaces removed.
     */
    public static Cursor GET_UnreadCommentsCount(Long option_id, Long option_r) {
        Cursor cur = null;

        try {
            cur = db_readonly.rawQuery(" " +
                    " SELECT message.* " +
                    " FROM message  " +
                    " WHERE message.account_id = " + optimus.getUser_2().account_id + " AND message.active  AND message.message_id >= 0 " +
                    " AND message.type_id == 3 " +
                    " AND message.option_id == " + option_id +
                    " AND message.receiver_id == " + option_r +
                    " AND sender_id != " + optimus.getUser_2().id +
                    " AND REPLACE(message.data, ' ', '') NOT LIKE '%\"user_id_r\":" + optimus.getUser_2().id + ",%' "
                    + " ORDER BY message.dos DESC ", null);

            cur.getCount();
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }

        return cur;
    }

    /**
     * Same as GET_UnreadCommentsCount, but without the sender and read filters, so it returns
     * every active comment on the record.
     */
    public static Cursor GET_CommentsCount(Long option_id, Long option_r) {
        Cursor cur = null;

        try {
            cur = db_readonly.rawQuery(" " +
                    " SELECT message.* " +
                    " FROM message  " +
                    " WHERE message.account_id = " + optimus.getUser_2().account_id + " AND message.active  AND message.message_id >= 0 " +
                    " AND message.type_id == 3 " +
                    " AND message.option_id == " + option_id +
                    " AND message.receiver_id == " + option_r +
                    " ORDER BY message.dos DESC ", null);

            cur.getCount();
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }

        return cur;
    }

    /**
     * Builds one JSON entry per conversation, holding the newest type 1 message and that
     * conversation's unread count, with the newest conversation first. On failure the entries
     * built so far are returned.
     */
    public static ArrayNode GET_Last_AS_Json() {
        ArrayNode chat_list = JsonNodeFactory.instance.arrayNode();
        try {
            // ud lists every message in both directions. maxud keeps the latest dos for each
            // participant/partner/group combination, and joining back on dos and participant picks
            // that newest message. The correlated count counts active type 1 messages in the same
            // sender/receiver/group sent by someone else that the user has not read. Only
            // conversations that involve the user, or any group, remain.
            Cursor cur = db_readonly.rawQuery(" " +
                    " SELECT m.*,  " +
                    " (SELECT COUNT(*) FROM message r  WHERE active AND r.message_id >= 0 AND REPLACE(data, ' ', '')  NOT LIKE '%\"user_id_r\":" + optimus.getUser_2().id + ",%' AND r.receiver_id = m.receiver_id AND r.sender_id = m.sender_id AND r.group_id = m.group_id AND type_id = 1 AND r.account_id = " + optimus.getUser_2().account_id + " AND sender_id != " + optimus.getUser_2().id + ") AS count " +
                    "     FROM message m " +
                    "    JOIN ( " +
                    "        SELECT auser, withuser, groupuser, MAX(dos) dos from ( " +
                    "            SELECT sender_id  AS auser, receiver_id  AS withuser, dos, group_id AS groupuser FROM message  " +
                    "            UNION " +
                    "            SELECT receiver_id AS auser, sender_id AS withuser, dos, group_id AS groupuser FROM message  " +
                    "            WHERE active = 1 AND message_id >= 0 " +
                    "     ) as ud " +
                    "    GROUP BY auser, withuser, groupuser " +
                    "   ) maxud " +
                    "  ON (m.dos = maxud.dos AND maxud.auser IN (m.sender_id, m.receiver_id)) " +
                    "  WHERE active = 1 " +
                    "  AND m.message_id >= 0 " +
                    "  AND account_id = " + optimus.getUser_2().account_id +
                    "  AND type_id = 1 " +
                    "  AND (sender_id = " + optimus.getUser_2().id + " OR receiver_id = " + optimus.getUser_2().id + " OR group_id > 0 ) " +
                    "  GROUP BY m.sender_id, m.receiver_id, m.group_id " +
                    "  ORDER BY m.dos DESC ", null);

            cur.getCount();


            try {
            // The query sorts rows newest first, so the first row seen for a group is the latest
            // one.
            while (cur.moveToNext()) {
                boolean add = true;
                    // a group chat is listed only once
                    if (cur.getLong(cur.getColumnIndex("group_id")) > 0) {
                        // Linear scan of the entries already added. If group 7 shows up for two
                        // senders, the second row finds group_id 7 in the list and is skipped.
                        for (JsonNode ch : chat_list) {
                            add = ch.get("group_id").asLong() != (cur.getLong(cur.getColumnIndex("group_id")));
                            if (!add) {
                                break;
                            }
                        }
                    }
                if (add) {
                    ObjectNode row = JsonNodeFactory.instance.objectNode();
                    // The data JSON must have a message field. If it does not, the exception ends
                    // the loop, the finally closes the cursor, and the outer catch returns the
                    // list built so far.
                    ObjectNode data = (ObjectNode) (optimus.mapperTemp.readTree(cur.getString(cur.getColumnIndex("data"))));

                    row.put("_id", cur.getLong(cur.getColumnIndex("_id")));
                    row.put("sender_id", cur.getLong(cur.getColumnIndex("sender_id")));
                    row.put("receiver_id", cur.getLong(cur.getColumnIndex("receiver_id")));
                    row.put("group_id", cur.getLong(cur.getColumnIndex("group_id")));
                    row.put("dos", cur.getLong(cur.getColumnIndex("dos")));
                    row.put("count", cur.getLong(cur.getColumnIndex("count")));

                    row.put("message", data.get("message").asText());

                    chat_list.add(row);
                }
            }
            } finally {
                cur.close();
            }

        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }

        return chat_list;
    }

    /**
     * Upserts by local _id: an update is tried first, and a row is inserted only when none
     * matched, for example an unsaved item whose _id is not yet in the table. It then starts an
     * upload unless one is already running. It returns 1 after the write and -1 if an exception
     * was caught.
     */
    public static int AddOrUpdate(final Message item) {
        methodName = "AddOrUpdate";
        try {
            ContentValues val = new ContentValues();
            val.put("message_id", item.message_id);
            val.put("account_id", optimus.getUser_2().account_id);
            val.put("sender_id", item.sender_id);
            val.put("receiver_id", item.receiver_id);
            val.put("group_id", item.group_id);
            val.put("option_id", item.option_id);
            val.put("type_id", item.type_id);
            // item.data must be non-null, because calling toString on null throws and the method
            // then returns -1.
            val.put("data", item.data.toString());
            val.put("active", item.active);
            val.put("sync", item.sync);
            val.put("dos", item.dos);
            val.put("doe", item.doe);
            val.put("dou", item.dou);
            val.put("uid", item.uid);

            int res = db.update("message", val, "_id = ?", new String[]{Long.toString(item._id)});
            if (res == 0) {
                db.insert("message", null, val);
            }

            // The flag is set before the background work is scheduled, so a second call made
            // meanwhile does not queue another Sync.
            if (!SyncService.working) {
                SyncService.working = true;
                Observable.fromCallable(new Callable<Object>() {
                    @Override
                    public Object call() {
                        try {
                            SyncService.working = true;
                                Sync();
                        } catch (Exception ex) {
                            optimus.AddError("Dl_Messages AddOrUpdate", ex.getMessage(), ex);
                        }
                        return 1;
                    }
                }).subscribeOn(Schedulers.io()).subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object ignored) {
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        SyncService.working = false;
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        SyncService.working = false;
                    }
                });
            }

            return 1;

        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }

        // Reached only after a caught exception. This clears the message-load flag, not the upload
        // flag.
        SyncService.workingMessages = false;

        return -1;
    }

    /**
     * Soft delete: the row stays, marked inactive, and sync = 0 makes the next Sync upload the
     * change. No upload is started from here.
     */
    public static int Delete(final Long _id) {
        methodName = "Delete";

        try {
            db.execSQL("UPDATE message SET active = 0, sync = 0 WHERE message._id = " + _id + ";");
            return 1;
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }


        return -1;
    }


    /**
     * Adds the current user's read receipt to every active, already synced message that matches
     * the conversation, type and option and that the user has not read. Each changed row is marked
     * unsynced, and an upload is started. Returns 1, or -1 on any failure.
     */
    public static int SET_Read(Long sender_id, Long receiver_id, Long group_id, Integer type_id, Integer option_id) {
        methodName = "SET_Read";
        try {
            Cursor cur = db_readonly.rawQuery(" " +
                    " SELECT  *  " +
                    " FROM message  " +
                    " WHERE account_id = " + optimus.getUser_2().account_id +
                    " AND message_id > 0 " +
                    " AND sync = 1 " +
                    " AND active " +
                    (sender_id > 0 ? " AND sender_id = " + sender_id : "") +
                    " AND receiver_id = " + receiver_id + " AND group_id = " + group_id + " AND type_id = " + type_id + " AND option_id = " + option_id +
                    " AND REPLACE(data, ' ', '')  NOT LIKE '%\"user_id_r\":" + optimus.getUser_2().id + ",%' " +
                    " ORDER BY dos ASC ", null);
            // This count covers the rows picked by the text match. The upload below starts
            // whenever it is above zero, even if the JSON check then skips every row.
            int items_count = cur.getCount();

            Long curr_dt = System.currentTimeMillis();

            try {
            while (cur.moveToNext()) {

                ObjectNode obj = (ObjectNode) (optimus.mapperTemp.readTree(cur.getString(cur.getColumnIndex("data"))));

                boolean is_seen = false;
                // A second, exact check on the parsed receipts, because the SQL LIKE is only a
                // text match. If the read field is missing, the exception makes the method return
                // -1.
                for (JsonNode u : obj.get("read")) {
                    is_seen = u.get("user_id_r").asLong() == optimus.getUser_2().id;
                    if (is_seen) {
                        break;
                    }
                }

                if (!is_seen) {

                    ObjectNode user_read = JsonNodeFactory.instance.objectNode();
                    user_read.put("user_id_r", optimus.getUser_2().id);
                    user_read.put("user_name", optimus.getUser_2().first_name + " " + optimus.getUser_2().last_name);
                    user_read.put("dt", curr_dt);
                    // Degrees are stored as integers in units of 1e-7, truncated by the cast:
                    // 43.8563 becomes 438563000.
                    user_read.put("latitude", (long) (optimus.get_current_location().getLatitude() * 1E07));
                    user_read.put("longitude", (long) (optimus.get_current_location().getLongitude() * 1E07));

                    ((ArrayNode) obj.get("read")).add(user_read);

                    ContentValues val = new ContentValues();
                    val.put("data", obj.toString());
                    // sync 0 queues the updated receipt list for the next Sync upload.
                    val.put("sync", 0);

                    val.put("doe", System.currentTimeMillis());
                    db.update("message", val, "_id = ?", new String[]{cur.getString(cur.getColumnIndex("_id"))});
                }
            }

            } finally {
                cur.close();
            }

            // Same guard and background pattern as AddOrUpdate, clearing SyncService.working when
            // the upload ends.
            if (items_count > 0 && !SyncService.working) {
                SyncService.working = true;
                Observable.fromCallable(new Callable<Object>() {
                    @Override
                    public Object call() {
                        try {
                            SyncService.working = true;
                                Sync();
                        } catch (Exception ex) {
                            optimus.AddError("DL_Messages SET_Delivered", ex.getMessage(), ex);
                        }
                        return 1;
                    }
                }).subscribeOn(Schedulers.io()).subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object ignored) {
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        SyncService.working = false;
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        SyncService.working = false;
                    }
                });
            }

        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
            return -1;
        }

        return 1;
    }

    /**
     * Loads new messages in the background and shows a notification for the first one returned.
     * Nothing happens while a previous load is still running.
     */
    public static void LOAD_Messages(boolean is_complete) {
        try {
            if (!SyncService.workingMessages) {
                Observable.fromCallable(new Callable<Object>() {
                    @Override
                    public Object call() {
                        try {
                            // The flag is set inside the background task and cleared by the
                            // callbacks below, including after the early return when notifications
                            // are turned off.
                            SyncService.workingMessages = true;
                                // The load is skipped while the write database has an open
                                // transaction. The task then ends without doing any work.
                                if (!optimus.dbHelper.getDB().inTransaction()) {
                                    ArrayNode arr = DL_Sync.Load_Messages(is_complete, false);

                                    NotificationService.setStatusNotification();

                                    NotificationManager notificationManager = (NotificationManager) optimus.getInstance().getApplicationContext().getSystemService(optimus.getInstance().getApplicationContext().NOTIFICATION_SERVICE);
                                    if (arr.size() > 0) {
                                        // Only the first returned item produces a notification,
                                        // however many arrived.
                                        JsonNode item_not = arr.get(0);

                                        boolean show_not = Common.check_user_notification_settings();

                                        if (!show_not) {
                                            return 1;
                                        }

                                        String context_text = "";

                                        // type_id 1 and 3 show a label with the sender's
                                        // user_name, and 4 shows a label with the message text.
                                        // Any other type gets empty content text.
                                        if (item_not.get("type_id").asInt() == 1) {
                                            context_text = optimus.getInstance().getString(R.string.message) + ": " + item_not.get("user_name").asText();
                                        }

                                        if (item_not.get("type_id").asInt() == 3) {
                                            context_text = optimus.getInstance().getString(R.string.comment) + ": " + item_not.get("user_name").asText();
                                        }

                                        if (item_not.get("type_id").asInt() == 4) {
                                            context_text = optimus.getInstance().getString(R.string.packages) + ": " + item_not.get("message").asText();
                                        }

                                        Intent notificationIntent = new Intent(optimus.getInstance().getApplicationContext(), BlankActivity.class);
                                        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                        // BlankActivity receives its parameters as one JSON string
                                        // extra, holding the message id and its dt.
                                        ObjectNode data = JsonNodeFactory.instance.objectNode();
                                        data.put("caller_option_id", 61);
                                        data.put("id", item_not.get("message_id").asLong());
                                        data.put("start_date", item_not.get("dt").asLong());
                                        notificationIntent.putExtra("data", data.toString());

                                        // The channel is created on every notification. Calling
                                        // createNotificationChannel again with an existing id does
                                        // not change lights or vibration already set for that
                                        // channel.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            int importance = NotificationManager.IMPORTANCE_HIGH;
                                            NotificationChannel notificationChannel = new NotificationChannel("optimus_channel_02", "OPTIMUS Messages Channel", importance);

                                            notificationChannel.enableLights(true);
                                            notificationChannel.setLightColor(Color.RED);
                                            notificationChannel.enableVibration(true);
                                            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                                            notificationManager.createNotificationChannel(notificationChannel);
                                        }
                                        // Using the message id as the request code gives each
                                        // message its own PendingIntent, and FLAG_UPDATE_CURRENT
                                        // replaces the extras if that code is reused.
                                        PendingIntent pend = PendingIntent.getActivity(optimus.getInstance().getApplicationContext(), (int) item_not.get("message_id").asLong(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(optimus.getInstance().getApplicationContext())
                                                .setSmallIcon(R.drawable.logo_white)
                                                .setContentTitle("OPTIMUS")
                                                .setContentText(context_text)
                                                .setContentIntent(pend).setAutoCancel(true)
                                                .setPriority(NotificationCompat.PRIORITY_MAX)
                                                .setCategory(NotificationCompat.CATEGORY_SOCIAL)
                                                .setSound(Uri.parse("android.resource://ba.optimus/" + R.raw.alert));

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            notificationBuilder.setChannelId("optimus_channel_02");
                                        }

                                        if (notificationBuilder != null && notificationManager != null) {
                                            // The "MESSAGE" tag plus the message id identify the
                                            // notification, so a second notice for the same
                                            // message replaces the first.
                                            notificationManager.notify("MESSAGE", (int) item_not.get("message_id").asLong(), notificationBuilder.build());
                                        }
                                    }
                                }
                        } catch (Exception ex) {
                            optimus.AddError("DL_Messages LOAD_Messages", ex.getMessage(), ex);
                        }
                        return 1;
                    }
                }).subscribeOn(Schedulers.io()).subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object ignored) {
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        SyncService.workingMessages = false;
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        SyncService.workingMessages = false;
                    }
                });
            }
        } catch (Exception ex) {
            optimus.AddError(className + " LOAD_Messages", ex.getMessage(), ex);
        }
    }

    /**
     * Uploads every row of the account with sync = 0, one request each. For each row it stores the
     * server's id, marks the row synced, and pushes new messages through the hub. It always
     * returns 0.
     */
    public static int Sync() {
        try {
            methodName = "Sync";
            // Only _id values are collected first. Each row is then read again in full, and the
            // update after each upload changes rows this query selected.
            Cursor cur = db_readonly.rawQuery(" SELECT _id FROM message WHERE sync = ? AND account_id = ? ORDER BY message_id ASC, dos ASC ", new String[]{"0", Long.toString(optimus.getUser_2().account_id)});
            try {
            while ((cur.moveToNext())) {
                Cursor u = db_readonly.rawQuery(" SELECT * FROM message WHERE _id = ? LIMIT 1", new String[]{cur.getString(cur.getColumnIndex("_id"))});
                try {
                if (u.moveToFirst()) {
                        JSONObject post_data = new JSONObject();
                        post_data.put("AccountID", optimus.getUser_2().account_id);
                        post_data.put("UserID", optimus.getUser_2().id);
                        // The whole row, converted to JSON, is sent as a string inside the request
                        // body.
                        post_data.put("item", Common.cur2JsonObject(u).toString());

                        CustomHttpClient client = new CustomHttpClient();
                        String resp = client.post(optimus.URL + "message/POST_Message", post_data.toString());
                        JSONObject json = new JSONObject(resp);

                        // A reply without status_code leaves sync at 0, so the row is tried again
                        // on the next run.
                        if (!json.isNull("status_code")) {
                            int status_code = json.getInt("status_code");

                            ContentValues val = new ContentValues();

                            // 200 and 208 store the server id. 400 and 206 store a negative id
                            // made of the code followed by the current milliseconds: code 400 at
                            // 1234567890123 gives -4001234567890123. Any other code changes only
                            // the sync flag.
                            switch (status_code) {
                                case 200:
                                    val.put("message_id", json.getJSONObject("obj").getLong("id"));
                                    break;
                                case 208:
                                    val.put("message_id", json.getJSONObject("obj").getLong("id"));
                                    break;
                                case 400:
                                    val.put("message_id", Long.parseLong("-400" + System.currentTimeMillis()));
                                    Exception ex = new Exception(json.getString("message"));
                                    optimus.AddError("Sync message", post_data.toString(), ex);
                                    break;
                                case 206:
                                    val.put("message_id", Long.parseLong("-206" + System.currentTimeMillis()));
                                    Exception ex2 = new Exception("Empty");
                                    optimus.AddError("Sync message", post_data.toString(), ex2);
                                    break;
                            }

                            // The row is marked synced whatever the status, including the 400 and
                            // 206 failures.
                            val.put("sync", 1);
                            db.update("message", val, "_id=?", new String[]{u.getString(u.getColumnIndex("_id"))});

                                // newly created messages are also pushed through the hub
                                try {
                                    // u still holds the row as it was read before the update, so
                                    // message_id 0 means the row had no server id before this
                                    // upload.
                                    if (u.getLong(u.getColumnIndex("message_id")) == 0) {
                                        ObjectNode socket_message = JsonNodeFactory.instance.objectNode();

                                        socket_message.put("receiver_id", u.getLong(u.getColumnIndex("receiver_id")));
                                        socket_message.put("sender_id", u.getLong(u.getColumnIndex("sender_id")));
                                        socket_message.put("group_id", u.getLong(u.getColumnIndex("group_id")));
                                        socket_message.put("account_id", u.getLong(u.getColumnIndex("account_id")));
                                        socket_message.put("type_id", u.getInt(u.getColumnIndex("type_id")));
                                        socket_message.put("option_id", u.getInt(u.getColumnIndex("option_id")));
                                        socket_message.put("command_id", "MESSAGE");
                                        socket_message.put("dt", System.currentTimeMillis());
                                        JsonNode data = optimus.mapperTemp.readTree(u.getString(u.getColumnIndex("data")));
                                        // data must hold created.user_name and message. A missing
                                        // field is logged here, and the row stays marked synced.
                                        socket_message.put("sender_name", data.get("created").get("user_name").asText());
                                        socket_message.put("message_text", data.get("message").asText());

                                        HubService.send_message(socket_message);
                                    }
                                } catch (Exception ex) {
                                    optimus.AddError("DL_Messages HUB send message", ex.getMessage(), ex);
                                }
                        }
                    }
                } finally {
                    u.close();
                }
            }
            } finally {
                cur.close();
            }
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
        return 0;
    }
}
