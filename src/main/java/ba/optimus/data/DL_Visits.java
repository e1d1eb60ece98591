package ba.optimus.data;

import android.content.ContentValues;
import android.database.Cursor;

import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Visit;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.requery.android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Local storage of visits (table visit) and their upload. _id is the local row id, visit_id the
 * server id (0 until uploaded, negative when the upload was refused). Reads use db_readonly,
 * writes db. Cursors returned here are closed by the caller.
 */
public class DL_Visits {
    private static SQLiteDatabase db = optimus.dbHelper.getDB();
    private static SQLiteDatabase db_readonly = optimus.dbHelper.get_db_readonly();
    private static String className = "Visits";
    private static String methodName = "Visits";

    /**
     * The visit with local _id, or null when there is none or the read fails.
     */
    public static Visit GET(long _id) {
        methodName = "GET";
        Visit item = null;
        try {
            Cursor cur = db_readonly.rawQuery("SELECT * FROM visit WHERE _id = ?", new String[]{Long.toString(_id)});
            if (cur.moveToFirst()) {
                item = new Visit() {{
                    _id = cur.getLong(cur.getColumnIndex("_id"));
                    VisitID = cur.getLong(cur.getColumnIndex("visit_id"));
                    OptionID = cur.getInt(cur.getColumnIndex("option_id"));
                    ItemID = cur.getLong(cur.getColumnIndex("item_id"));
                    UserID = cur.getLong(cur.getColumnIndex("user_id"));
                    dt = cur.getLong(cur.getColumnIndex("dt"));
                    startDT = cur.getLong(cur.getColumnIndex("start_dt"));
                    endDT = cur.getLong(cur.getColumnIndex("end_dt"));
                    Note = cur.isNull(cur.getColumnIndex("note")) ? "" : cur.getString(cur.getColumnIndex("note"));
                    Latitude = cur.getLong(cur.getColumnIndex("latitude"));
                    Longitude = cur.getLong(cur.getColumnIndex("longitude"));
                    data = cur.isNull(cur.getColumnIndex("data")) ? "{}" : cur.getString(cur.getColumnIndex("data"));
                    uid = cur.getString(cur.getColumnIndex("uid"));
                    active = cur.getInt(cur.getColumnIndex("active")) == 1;
                    is_deleted = cur.getInt(cur.getColumnIndex("is_deleted")) == 1;
                    Sync = cur.getInt(cur.getColumnIndex("sync")) == 1;
                }};
            }
            cur.close();
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
        return item;
    }

    /**
     * The current user's visits that started in [start_dt, end_dt), oldest first.
     */
    public static Cursor GET(long start_dt, long end_dt) {
        methodName = "GET";
        Cursor cur = null;
        try {
            cur = db_readonly.rawQuery("SELECT visit.* FROM visit " +
                            " WHERE visit.account_id = ? AND visit.user_id = ? AND visit.active " +
                            " AND visit.start_dt >= ? AND visit.start_dt < ? " +
                            " ORDER BY visit.start_dt ASC",
                    new String[]{Long.toString(optimus.getUser_2().account_id), Long.toString(optimus.getUser_2().id), Long.toString(start_dt), Long.toString(end_dt)});
            cur.getCount();
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
        return cur;
    }

    /**
     * The current user's visits, newest first, with the names of the client, delivery place or
     * location visited. The filter matches those names. A positive client_id keeps the visits of
     * that client and of its delivery places, a positive item_id the visits of that delivery
     * place or location, and a positive date the visits started on the day beginning at date.
     */
    public static Cursor GET(String filter, long client_id, long item_id, long date) {
        methodName = "GET";
        Cursor cur = null;
        try {
            String sql = "SELECT visit._id, visit.visit_id, visit.option_id, visit.item_id, visit.start_dt, visit.end_dt, " +
                    " visit.dt, visit.note, visit.sync, " +
                    " COALESCE(client.name, c2.name) AS ClientName, delivery_place.name AS DeliveryPlaceName, location.name AS LocationName " +
                    " FROM visit " +
                    " LEFT JOIN client ON visit.item_id = client.client_id AND visit.option_id = 38 " +
                    " LEFT JOIN delivery_place ON visit.item_id = delivery_place.delivery_place_id AND visit.option_id = 18 " +
                    " LEFT JOIN client c2 ON delivery_place.client_id = c2.client_id " +
                    " LEFT JOIN location ON visit.item_id = location.location_id AND visit.option_id = 31 " +
                    " WHERE visit.account_id = ? AND visit.user_id = ? AND visit.active " +
                    " AND (IFNULL(COALESCE(client.name, c2.name), '') LIKE '%' || ? || '%' OR IFNULL(delivery_place.name, '') LIKE '%' || ? || '%' OR IFNULL(location.name, '') LIKE '%' || ? || '%') ";

            String like = filter == null ? "" : filter;
            ArrayList<String> args = new ArrayList<>(Arrays.asList(Long.toString(optimus.getUser_2().account_id), Long.toString(optimus.getUser_2().id), like, like, like));
            if (client_id > 0) {
                sql += " AND (client.client_id = ? OR c2.client_id = ?) ";
                args.add(Long.toString(client_id));
                args.add(Long.toString(client_id));
            }
            if (item_id > 0) {
                sql += " AND visit.option_id IN (18, 31) AND visit.item_id = ?";
                args.add(Long.toString(item_id));
            }
            if (date > 0) {
                sql += " AND visit.start_dt >= ? AND visit.start_dt < ?";
                args.add(Long.toString(date));
                args.add(Long.toString(date + 86400000));
            }

            sql += " ORDER BY visit.start_dt DESC";

            cur = db_readonly.rawQuery(sql, args.toArray(new String[0]));
            cur.getCount();
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
        return cur;
    }

    /**
     * The newest non-empty note left on a visit of the given object (column note).
     */
    public static Cursor GET_Last_Note(int option_id, Long item_id) {
        methodName = "GET_Last_Note";
        Cursor cur = null;
        try {
            cur = db_readonly.rawQuery("SELECT note FROM visit " +
                            " WHERE account_id = ? AND option_id = ? AND item_id = ? AND active AND note IS NOT NULL AND note <> '' " +
                            " ORDER BY start_dt DESC LIMIT 1",
                    new String[]{Long.toString(optimus.getUser_2().account_id), Integer.toString(option_id), String.valueOf(item_id)});
            cur.getCount();
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
        return cur;
    }

    /**
     * What the user recorded between start_dt and end_dt: orders (option 6), forms (their
     * option_id) and poll answers (option 33), newest first. Columns: _id (local id of the
     * order or form, first answer of a poll), item_id (server id, poll_id for polls), option_id,
     * dt, data, total, grand_total, client_name, delivery_place, delivery_place_id.
     */
    public static Cursor GET_Visit_Activities(long user_id, long start_dt, long end_dt) {
        methodName = "GET_Visit_Activities";
        Cursor cur = null;
        try {
            String sql = "SELECT orders._id AS _id, orders.order_id AS item_id, 6 AS option_id, orders.order_date AS dt, orders.relation AS data, " +
                    " orders.total AS total, orders.grand_total AS grand_total, COALESCE(client.name, c2.name) AS client_name, " +
                    " delivery_place.name AS delivery_place, delivery_place.delivery_place_id AS delivery_place_id " +
                    " FROM orders " +
                    " LEFT JOIN client ON orders.item_id = client.client_id AND orders.option_id = 38 " +
                    " LEFT JOIN delivery_place ON orders.item_id = delivery_place.delivery_place_id AND orders.option_id = 18 " +
                    " LEFT JOIN client c2 ON delivery_place.client_id = c2.client_id " +
                    " WHERE orders.account_id = ? AND orders.user_id = ? AND orders.active AND orders.order_date >= ? AND orders.order_date <= ? " +
                    " UNION ALL " +
                    "SELECT form._id AS _id, form.form_id AS item_id, form.option_id AS option_id, form.doe AS dt, form.data AS data, " +
                    " 0 AS total, 0 AS grand_total, COALESCE(client.name, c2.name) AS client_name, " +
                    " delivery_place.name AS delivery_place, delivery_place.delivery_place_id AS delivery_place_id " +
                    " FROM form " +
                    " LEFT JOIN client ON form.for_item_id = client.client_id AND form.for_option_id = 38 " +
                    " LEFT JOIN delivery_place ON form.for_item_id = delivery_place.delivery_place_id AND form.for_option_id = 18 " +
                    " LEFT JOIN client c2 ON delivery_place.client_id = c2.client_id " +
                    " WHERE form.account_id = ? AND form.user_id = ? AND form.active AND form.doe >= ? AND form.doe <= ? " +
                    " UNION ALL " +
                    "SELECT MIN(poll_answer_log._id) AS _id, poll_answer_log.poll_id AS item_id, 33 AS option_id, poll_answer_log.drc AS dt, '{}' AS data, " +
                    " 0 AS total, 0 AS grand_total, COALESCE(client.name, c2.name) AS client_name, " +
                    " delivery_place.name AS delivery_place, poll_answer_log.object_id AS delivery_place_id " +
                    " FROM poll_answer_log " +
                    " LEFT JOIN delivery_place ON poll_answer_log.object_id = delivery_place.delivery_place_id " +
                    " LEFT JOIN client ON poll_answer_log.client_id = client.client_id " +
                    " LEFT JOIN client c2 ON delivery_place.client_id = c2.client_id " +
                    " WHERE poll_answer_log.account_id = ? AND poll_answer_log.user_id = ? AND poll_answer_log.drc >= ? AND poll_answer_log.drc <= ? " +
                    " GROUP BY poll_answer_log.poll_id, poll_answer_log.drc " +
                    " ORDER BY dt DESC";

            String account_id = Long.toString(optimus.getUser_2().account_id);
            String user = Long.toString(user_id);
            String start = Long.toString(start_dt);
            String end = Long.toString(end_dt);
            cur = db_readonly.rawQuery(sql, new String[]{account_id, user, start, end, account_id, user, start, end, account_id, user, start, end});
            cur.getCount();
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
        return cur;
    }

    /**
     * The local _id of the visit with server id visit_id, 0 when there is none.
     */
    public static long GET_id(long visit_id) {
        methodName = "GET_id";
        long ID = 0;
        try {
            Cursor cur = db_readonly.rawQuery("SELECT _id FROM visit WHERE visit_id = ?", new String[]{Long.toString(visit_id)});
            if (cur.moveToFirst()) {
                ID = cur.getLong(0);
            }
            cur.close();
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
        return ID;
    }

    /**
     * Stores the visit: the row with its _id is updated, or a new row is inserted when there is
     * none. account_id is the current user's. With completed true the visit is finished: the
     * current visit of optimus is cleared and VISIT_COMPLETED is broadcast; otherwise
     * VISIT_SAVED. Returns the local _id, or -1 on error.
     */
    public static int AddOrUpdate(Visit item, boolean completed) {
        methodName = "AddOrUpdate";
        try {
            ContentValues values = new ContentValues();
            values.put("visit_id", item.VisitID);
            values.put("account_id", optimus.getUser_2().account_id);
            values.put("user_id", item.UserID != null && item.UserID > 0 ? item.UserID : Long.valueOf(optimus.getUser_2().id));
            values.put("option_id", item.OptionID);
            values.put("item_id", item.ItemID);
            values.put("dt", item.dt);
            values.put("start_dt", item.startDT);
            values.put("end_dt", item.endDT);
            values.put("note", item.Note);
            values.put("latitude", item.Latitude);
            values.put("longitude", item.Longitude);
            values.put("data", item.data);
            values.put("uid", item.uid);
            values.put("active", item.active ? 1 : 0);
            values.put("is_deleted", item.is_deleted ? 1 : 0);
            values.put("sync", item.Sync != null && item.Sync ? 1 : 0);

            long _id = item._id;
            if (_id <= 0 || db.update("visit", values, "_id = ?", new String[]{Long.toString(_id)}) == 0) {
                _id = db.insert("visit", null, values);
            }

            if (_id > 0) {
                item._id = _id;
            }

            ObjectNode data = JsonNodeFactory.instance.objectNode();
            data.put("_id", _id);
            data.put("option_id", item.OptionID);
            data.put("item_id", item.ItemID);

            if (completed) {
                optimus.setVisit(null);
                Common.send_broadcast("VISIT_COMPLETED", data, null);
            } else {
                Common.send_broadcast("VISIT_SAVED", data, null);
            }

            return (int) _id;
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
        return -1;
    }

    /**
     * Uploads the current user's visits with sync = 0, oldest first, one per request to
     * visits/POST_Visit as {"AccountID", "UserID", "item": "<row as JSON text>"}. 200 and 208
     * store obj.id as visit_id and give it to the photos taken during the visit that are not
     * uploaded yet; 400 and 206 store a negative marker id. Every answer with a
     * status_code marks the row synced; a missing answer leaves it for the next run.
     */
    public static int Sync() {
        methodName = "Sync";
        Cursor cur = null;
        try {
            cur = db_readonly.rawQuery("SELECT _id FROM visit WHERE sync = ? AND account_id = ? ORDER BY dt ASC",
                    new String[]{"0", Long.toString(optimus.getUser_2().account_id)});
            while (cur.moveToNext()) {
                Cursor u = db_readonly.rawQuery("SELECT * FROM visit WHERE _id = ? LIMIT 1", new String[]{cur.getString(0)});
                try {
                if (u.moveToFirst()) {
                    JSONObject post_data = new JSONObject();
                    post_data.put("AccountID", optimus.getUser_2().account_id);
                    post_data.put("UserID", optimus.getUser_2().id);
                    post_data.put("item", Common.cur2JsonObject(u).toString());

                    String resp = new CustomHttpClient().post(optimus.URL + "visits/POST_Visit", post_data.toString());
                    JSONObject json = new JSONObject(resp);

                    if (!json.isNull("status_code")) {
                        ContentValues val = new ContentValues();
                        boolean retry = false;
                        switch (json.getInt("status_code")) {
                            case 200:
                            case 208:
                                val.put("visit_id", json.getJSONObject("obj").getLong("id"));
                                // The photos taken during the visit (option 9, item_id 0 while it
                                // ran) get its server id before they go up (DL_Documents.Sync
                                // holds them until then).
                                db.execSQL("UPDATE document SET item_id = ? WHERE option_id = 9 AND item_id = 0 AND sync = 0 AND user_id = ? AND dt BETWEEN ? AND ?",
                                        new Object[]{val.getAsLong("visit_id"), u.getLong(u.getColumnIndex("user_id")), u.getLong(u.getColumnIndex("start_dt")), u.getLong(u.getColumnIndex("end_dt"))});
                                break;
                            case 400:
                                val.put("visit_id", Long.parseLong("-400" + System.currentTimeMillis()));
                                optimus.AddError("Sync visit", post_data.toString(), new Exception(json.getString("message")));
                                break;
                            case 206:
                                val.put("visit_id", Long.parseLong("-206" + System.currentTimeMillis()));
                                optimus.AddError("Sync visit", post_data.toString(), new Exception("Empty"));
                                break;
                            case 423:
                                retry = true;
                                optimus.AddError("Sync visit", post_data.toString(), new Exception("Timeout"));
                                break;
                        }

                        if (!retry) {
                            val.put("sync", 1);
                            db.update("visit", val, "_id = ?", new String[]{u.getString(u.getColumnIndex("_id"))});
                            Common.send_broadcast("VISIT_SYNCED", null, null);
                        }
                    }
                }
                } catch (Exception ex) {
                    optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
                } finally {
                    u.close();
                }
            }
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        } finally {
            if (cur != null) cur.close();
        }
        return 0;
    }
}
