/*
 * Reads and writes the app's local SQLite tables for activities, activity log records, visits,
 * orders, projects and activity purposes. Every query is scoped to the account and user returned
 * by optimus.getUser_2(). Lookups return a model object, a number or an open Cursor that the
 * caller must close. Failures are logged through optimus.AddError and become null, 0, -1 or false
 * rather than exceptions, except in Get_ActivityPurpose. AddOrUpdate stores a log record locally.
 * Sync later sends each row whose sync is 0 to the server, reloading it with GET_Record, then
 * writes back the server id and sets sync to 1. Both writes announce themselves with
 * Common.send_broadcast.
 */
package ba.optimus.data;

import android.content.ContentValues;
import android.database.Cursor;

import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Activity;
import ba.optimus.models.Record;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.requery.android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;

import java.util.Arrays;

public class DL_Activity {
    /**
     * Writable handle, used by AddOrUpdate, Sync and GET_last_used_host. Both handles are fetched
     * once when the class loads, so optimus.dbHelper must be set up before any member of this
     * class is first touched.
     */
    private static SQLiteDatabase db = optimus.dbHelper.getDB();
    /**
     * Handle used by most of the lookups below.
     */
    private static SQLiteDatabase db_readonly = optimus.dbHelper.get_db_readonly();
    private static String className = "Activity";
    /**
     * Shared mutable label for error logging. Methods that set it overwrite it for every later
     * caller. GET by ID, GET_Record, GET_Diary, GET(filter) and GET_Projects never set it, so they
     * log under whatever name was stored last. It starts out equal to className.
     */
    private static String methodName = className;

    /**
     * Loads one activity by activity_id together with its resource's optimus_gps_host flag.
     * Returns null when no row matches or any step throws. The ID is concatenated into the SQL, so
     * a null ID produces "activity_id = null", which matches no row.
     */
    public static Activity GET(Long ID) {

        Activity item = null;

        try {
            String sql = "select activity.*, resource.optimus_gps_host from activity " +
                    "LEFT JOIN resource ON activity.resource_id = resource.resource_id " +
                    "where activity_id = " + ID;
            Cursor cur = DL_Activity.db_readonly.rawQuery(sql, null);
            if (cur != null) try {
                if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
                    // The double-brace block builds an anonymous subclass of Activity whose
                    // initializer reads the cursor right here, while it is still on the first row
                    // and before the finally closes it. Closing earlier would break every read.
                    // Integer flags become true only when the stored value is exactly 1.
                    item = new Activity() {
                        {
                            // some columns are read without being kept
                            cur.getLong(cur.getColumnIndex("_id"));
                            ActivityID = cur.getLong(cur.getColumnIndex("activity_id"));
                            cur.getLong(cur.getColumnIndex("group_id"));
                            cur.getLong(cur.getColumnIndex("parent_id"));
                            Name = cur.getString(cur.getColumnIndex("name"));
                            Description = cur.getString(cur.getColumnIndex("description"));
                            cur.getInt(cur.getColumnIndex("priority"));
                            cur.getInt(cur.getColumnIndex("public"));
                            Billable = cur.getInt(cur.getColumnIndex("billable")) == 1;
                            Prolific = cur.getInt(cur.getColumnIndex("prolific")) == 1;
                            MandatoryOptions = cur.getString(cur.getColumnIndex("mandatory_option"));
                            cur.getInt(cur.getColumnIndex("duration"));
                            AdditionalTextRequired = cur.getInt(cur.getColumnIndex("additional_text_required")) == 1;
                            Snooze = cur.getInt(cur.getColumnIndex("snooze"));
                            Reminder = cur.getInt(cur.getColumnIndex("reminder"));
                            Reference = cur.getString(cur.getColumnIndex("reference"));
                            cur.getString(cur.getColumnIndex("reciever_group"));
                            cur.getInt(cur.getColumnIndex("reciever_id"));
                            Assigment = cur.getInt(cur.getColumnIndex("assigment")) == 1;
                            Unassigment = cur.getInt(cur.getColumnIndex("unassigment")) == 1;
                            ResourceID = cur.getLong(cur.getColumnIndex("resource_id"));
                            cur.getInt(cur.getColumnIndex("single_mode"));
                            Unassigment = cur.getInt(cur.getColumnIndex("unassigment")) == 1;
                            cur.getInt(cur.getColumnIndex("sync"));
                            // Because of the LEFT JOIN, an activity with no matching resource row
                            // has no stored value here; the flag is true only for a stored 1.
                            OptimusGPS_Hosts = (cur.getInt(cur.getColumnIndex("optimus_gps_host")) == 1) ? true : false;
                        }
                    };
                }
            } finally {
                // Runs on both paths, including when the initializer throws, so the cursor is
                // released before the exception reaches the outer catch.
                cur.close();
            }

        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }

        return item;

    }

    /**
     * Loads one user_activity_log row by its local _id into a Record. Returns null when there is
     * no such row or reading fails. Sync calls this for each unsynced row and serializes the
     * result with Jackson, so the fields filled here feed the JSON it posts.
     */
    public static Record GET_Record(Long _id) {
        Record item = null;

        try {
            String sql = "select user_activity_log.* " +
                    "from user_activity_log " +
                    "where _id = " + _id;
            Cursor cur = DL_Activity.db_readonly.rawQuery(sql, null);
            if (cur != null) {
                if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
                    // As in GET, the anonymous subclass reads its fields during construction, so
                    // this must happen before the close below.
                    item = new Record() {
                        {
                            this._id = cur.getLong(cur.getColumnIndex("_id"));
                            this.ID = cur.getLong(cur.getColumnIndex("id"));
                            cur.getLong(cur.getColumnIndex("account_id"));
                            this.UserID = cur.getLong(cur.getColumnIndex("user_id"));
                            this.OptionID = cur.getInt(cur.getColumnIndex("option_id"));
                            this.ItemID = cur.getLong(cur.getColumnIndex("item_id"));
                            this.startTime = cur.getLong(cur.getColumnIndex("start_time"));
                            this.endTime = cur.getLong(cur.getColumnIndex("end_time"));
                            this.ProjectID = cur.getLong(cur.getColumnIndex("project_id"));
                            this.ActivityID = cur.getLong(cur.getColumnIndex("activity_id"));
                            this.startLatitude = cur.getLong(cur.getColumnIndex("start_latitude"));
                            this.startLongitude = cur.getLong(cur.getColumnIndex("start_longitude"));
                            this.endLatitude = cur.getLong(cur.getColumnIndex("end_latitude"));
                            this.endLongitude = cur.getLong(cur.getColumnIndex("end_longitude"));
                            this.Billable = cur.getInt(cur.getColumnIndex("billable")) == 1;
                            this.Version = cur.getInt(cur.getColumnIndex("version"));
                            this.data = cur.getString(cur.getColumnIndex("data"));
                            this.Locked = cur.getInt(cur.getColumnIndex("locked"));
                            this.Note = cur.getString(cur.getColumnIndex("note"));
                            this.Duration = cur.getInt(cur.getColumnIndex("duration"));
                            this.IP = cur.getString(cur.getColumnIndex("ip"));
                            this.Licence = cur.getString(cur.getColumnIndex("licence"));
                            this.GroupID = cur.getLong(cur.getColumnIndex("group_id"));
                            this.MediaID = cur.getInt(cur.getColumnIndex("media_id"));
                            this.TravelOrderID = cur.getLong(cur.getColumnIndex("travel_order_id"));
                            this.InventoryItemID = cur.getLong(cur.getColumnIndex("inventory_item_id"));
                            this.InventoryOptionID = cur.getLong(cur.getColumnIndex("inventory_option_id"));
                            this.Deviation = cur.getInt(cur.getColumnIndex("deviation"));
                            this.UserName = cur.getString(cur.getColumnIndex("user_name"));
                            this.GroupName = cur.getString(cur.getColumnIndex("group_name"));
                            this.ItemName = cur.getString(cur.getColumnIndex("item_name"));
                            this.Prolific = cur.getInt(cur.getColumnIndex("prolific")) == 1;
                            this.DOE = cur.getLong(cur.getColumnIndex("doe"));
                            this.Sync = cur.getInt(cur.getColumnIndex("sync")) == 1;
                            this.uid = cur.getString(cur.getColumnIndex("uid"));
                            this.active = cur.getInt(cur.getColumnIndex("active")) == 1;
                            // As with the other flags, only a stored 1 counts as true; 0 or 2 both
                            // give false.
                            this.is_deleted = (cur.getInt(cur.getColumnIndex("is_deleted")) == 1) ? true : false;
                        }
                    };


                }
                cur.close();
            }

        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }

        return item;
    }

    /**
     * Builds one diary list for the current user from three sources: visits, orders and activity
     * log rows. They are joined with UNION ALL and sorted newest first by start_dt. Each part
     * selects the same nine columns in the same order, so UNION ALL lines them up, and SectionName
     * tells the caller which table a row came from. Returns an open cursor the caller must close.
     * Returns null if building or running the query throws, for example when client_id,
     * location_id or datetime is null and unboxing fails.
     */
    public static Cursor GET_Diary(String filter, Long client_id, Long location_id, Long datetime) {
        Cursor cur = null;

        try {
            StringBuilder query = new StringBuilder();

            // ----------------------- Part 1: Visits -----------------------
            query.append("SELECT 'Visit' AS SectionName, visit._id AS _id, visit.visit_id AS ID, ")
                    .append("COALESCE(client.name, c2.name) AS Name, ")
                    .append("visit.start_dt AS start_dt, visit.end_dt AS end_dt, ")
                    .append("visit.note AS Note, client.name As ClientName, delivery_place.name As DeliveryPlaceName ")
                    .append(" FROM visit ")
                    .append(" INNER JOIN item_user_association ON visit.item_id = item_user_association.item_id ")
                    .append("AND visit.option_id = item_user_association.option_id ")
                    .append(" LEFT JOIN client ON visit.item_id = client.client_id ")
                    .append("AND visit.option_id = 38 ")
                    .append(" LEFT JOIN delivery_place ON visit.item_id = delivery_place.delivery_place_id ")
                    .append("AND visit.option_id = 18 ")
                    .append(" LEFT JOIN client c2 ON delivery_place.client_id = c2.client_id ")
                    .append(" LEFT JOIN location ON visit.item_id = location.parent_id ")
                    .append("AND visit.option_id = 31 ")
                    .append(" WHERE visit.account_id = " + optimus.getUser_2().account_id + " ")
                    .append("AND visit.user_id = " + optimus.getUser_2().id + " ")
                    .append("AND (client.name LIKE '%' || ? || '%' OR c2.name LIKE '%' || ? || '%' OR delivery_place.name LIKE '%' || ? || '%' OR (client.name IS NULL AND delivery_place.name IS NULL))");
            // The name test above passes a row when the filter occurs in the client, owning client
            // or delivery place name. It also passes any row with neither a client nor a delivery
            // place, whatever the filter. Each optional condition is skipped for a value of 0 or
            // less. In this part the client test checks only the directly joined client, so a
            // visit recorded against a delivery place drops out when client_id is set.
            query.append(client_id > 0 ? " AND client.client_id = " + client_id : "");
            query.append(location_id > 0 ? " AND delivery_place.delivery_place_id = " + location_id : "");
            // The window runs from datetime inclusive to datetime + 86400000 exclusive. With
            // datetime 1000, start_dt must fall from 1000 to 86400999.
            query.append(datetime > 0 ? " AND visit.start_dt >= " + datetime + " AND visit.start_dt < " + (datetime + 86400000) : "");

            // ----------------------- Part 2: Orders -----------------------
            query.append(" UNION ALL ");

            // Orders are limited by account and active only, with no user_id condition, unlike the
            // visit and log parts. order_date serves as both start_dt and end_dt.
            query.append("SELECT 'Order' AS SectionName, orders._id AS _id, orders.order_id AS ID, ")
                    .append("COALESCE(client.name, c2.name) AS Name, ")
                    .append("orders.order_date AS start_dt, orders.order_date AS end_dt, ")
                    .append("orders.note AS Note, client.name As ClientName, delivery_place.name As DeliveryPlaceName ")
                    .append(" FROM orders ")
                    .append(" INNER JOIN item_user_association ON orders.item_id = item_user_association.item_id ")
                    .append("AND orders.option_id = item_user_association.option_id ")
                    .append(" LEFT JOIN client ON orders.item_id = client.client_id ")
                    .append("AND orders.option_id = 38 ")
                    .append(" LEFT JOIN delivery_place ON orders.item_id = delivery_place.delivery_place_id ")
                    .append("AND orders.option_id = 18 ")
                    .append(" LEFT JOIN client c2 ON delivery_place.client_id = c2.client_id ")
                    .append(" LEFT JOIN location ON orders.item_id = location.parent_id ")
                    .append("AND orders.option_id = 31 ")
                    .append(" WHERE orders.account_id = " + optimus.getUser_2().account_id + " ")
                    .append("AND orders.active ")
                    .append("AND (client.name LIKE '%' || ? || '%' OR c2.name LIKE '%' || ? || '%' OR delivery_place.name LIKE '%' || ? || '%' OR (client.name IS NULL AND delivery_place.name IS NULL))");
            query.append(client_id > 0 ? " AND client.client_id = " + client_id : "");
            query.append(location_id > 0 ? " AND delivery_place.delivery_place_id = " + location_id : "");
            query.append(datetime > 0 ? " AND orders.order_date >= " + datetime + " AND orders.order_date < " + (datetime + 86400000) : "");

            // ----------------------- Part 3: User Activity Logs -----------------------
            query.append(" UNION ALL ");

            // Log rows take Name from their stored item_name and must match the filter there as
            // well as in the joined names. That gives this part four placeholders against three in
            // each of the others.
            query.append("SELECT 'Log' AS SectionName, user_activity_log._id AS _id, user_activity_log.id AS ID, ")
                    .append("user_activity_log.item_name AS Name, ")
                    .append("user_activity_log.start_time AS start_dt, user_activity_log.end_time AS end_dt, ")
                    .append("user_activity_log.note AS Note, client.name As ClientName, delivery_place.name As DeliveryPlaceName ")
                    .append(" FROM user_activity_log ")
                    .append(" INNER JOIN item_user_association ON user_activity_log.item_id = item_user_association.item_id ")
                    .append("AND user_activity_log.option_id = item_user_association.option_id ")
                    .append(" LEFT JOIN client ON user_activity_log.item_id = client.client_id ")
                    .append("AND user_activity_log.option_id = 38 ")
                    .append(" LEFT JOIN delivery_place ON user_activity_log.item_id = delivery_place.delivery_place_id ")
                    .append("AND user_activity_log.option_id = 18 ")
                    .append(" LEFT JOIN client c2 ON delivery_place.client_id = c2.client_id ")
                    .append(" LEFT JOIN location ON user_activity_log.item_id = location.parent_id ")
                    .append("AND user_activity_log.option_id = 31 ")
                    .append(" WHERE user_activity_log.account_id = " + optimus.getUser_2().account_id + " ")
                    .append("AND user_activity_log.user_id = " + optimus.getUser_2().id + " ")
                    .append("AND user_activity_log.active ")
                    .append(" AND user_activity_log.item_name LIKE '%' || ? || '%' ")

                    .append("AND (client.name LIKE '%' || ? || '%' OR c2.name LIKE '%' || ? || '%' OR delivery_place.name LIKE '%' || ? || '%' OR (client.name IS NULL AND delivery_place.name IS NULL))");
            // Unlike the first two parts, the client test here also accepts rows whose delivery
            // place belongs to that client.
            if (client_id > 0) {
                query.append(" AND (client.client_id = " + client_id + " OR c2.client_id = " + client_id + ")");
            }
            query.append(location_id > 0 ? " AND delivery_place.delivery_place_id = " + location_id : "");
            query.append(datetime > 0 ? " AND user_activity_log.start_time >= " + datetime + " AND user_activity_log.start_time < " + (datetime + 86400000) : "");

            // An ORDER BY after the last part applies to the whole UNION ALL result, through the
            // shared start_dt alias.
            query.append(" ORDER BY start_dt DESC ");

            // every placeholder takes the same filter text
            String[] args = new String[10];
            // The placeholders count 3 + 3 + 4 = 10, so this length must change whenever a LIKE is
            // added to or removed from any part. String.valueOf turns a null filter into the text
            // "null", and an empty filter makes each LIKE '%%', which matches any non-null name.
            Arrays.fill(args, String.valueOf(filter));

            cur = DL_Activity.db_readonly.rawQuery(query.toString(), args);
            cur.getCount(); // forces the query to run

        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }

        return cur;
    }

    /**
     * Lists the account's active activities whose name contains filter, ordered by group name,
     * priority and name, with the group name and resource GPS flag attached. An activity is
     * offered when it has neither a receiver id nor a receiver group, when the current user is its
     * receiver, or when it has any non-empty receiver group. Returns an open cursor for the caller
     * to close, or null on error.
     */
    public static Cursor GET(String filter) {
        Cursor cur = null;
        try {

            String sql = " SELECT activity.*, activity_group.name AS GroupName, resource.optimus_gps_host " +
                    " FROM activity " +
                    " LEFT JOIN activity_group ON activity.group_id = activity_group.activity_group_id " +
                    " LEFT JOIN resource ON activity.resource_id = resource.resource_id " +
                    " WHERE activity.account_id = " + optimus.getUser_2().account_id + " And ((reciever_id = 0 AND reciever_group = '') OR reciever_id = " + optimus.getUser_2().id + " OR reciever_group <> '') " +
                    " AND activity.active ";

            sql += " AND activity.name LIKE '%' || ? || '%' ";

            sql += " ORDER BY GroupName, priority, name ";

            // The single placeholder is bound to the filter. As in GET_Diary, an empty string
            // matches every name and null becomes "null".
            cur = DL_Activity.db_readonly.rawQuery(sql, new String[]{String.valueOf(filter)});
            // Running the query here means a failing statement is caught and logged inside this
            // method.
            cur.getCount();
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
        return cur;
    }


    /**
     * Returns the active projects of the current account, as project_id and name in alphabetical
     * order. The cursor is the caller's to close; the result is null on error.
     */
    public static Cursor GET_Projects() {
        Cursor cur = null;
        try {

            String sql = " SELECT project_id, name " +
                    " FROM project " +
                    " WHERE account_id = " + optimus.getUser_2().account_id +
                    " AND active = 1 " +
                    " ORDER BY name ";

            cur = DL_Activity.db_readonly.rawQuery(sql, null);
            cur.getCount();
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
        return cur;
    }

    /**
     * Maps a server-side id to the local _id of the same user_activity_log row. Returns 0 when no
     * row has that id or the lookup fails. If several rows share the id, the first one the
     * database returns wins.
     */
    public static long GET_id(Long _id) {
        long ID = 0;
        methodName = "GET_id";
        try {
            String GET_id = "SELECT _id FROM user_activity_log WHERE id = " + _id;
            Cursor cur = DL_Activity.db_readonly.rawQuery(GET_id, null);
            // moveToFirst is false on an empty result, which leaves ID at 0.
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
     * Finds the local _id of the log row whose uid matches, or returns 0. The test uses LIKE, so
     * SQLite ignores ASCII letter case and treats % and _ inside uid as wildcards.
     */
    public static long GET_record_id(String uid) {
        long ID = 0;
        methodName = "GET_id_";
        try {
            String GET_id = "SELECT _id FROM user_activity_log WHERE uid like ? ";
            Cursor cur = DL_Activity.db_readonly.rawQuery(GET_id, new String[]{String.valueOf(uid)});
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
     * Lists the current user's active activity log rows, newest start_time first, with client,
     * delivery place and location names attached. The filter matches the client, delivery place or
     * location name. Rows with neither a client nor a delivery place pass any filter. A client_id
     * or location_id above 0 narrows the result; the client test accepts either the direct client
     * or the delivery place's owner.
     */
    public static Cursor GET(String filter, Long client_id, Long location_id) {
        Cursor cur = null;
        methodName = "GET";
        try {

            String sql = "SELECT user_activity_log.*, COALESCE(client.name, c2.name) As ClientName, " +
                    "delivery_place.name As DeliveryPlaceName, location.name As LocationName " +
                    "FROM user_activity_log " +
                    "LEFT JOIN client ON user_activity_log.item_id = client.client_id AND user_activity_log.option_id = 38 " +
                    "LEFT JOIN delivery_place ON user_activity_log.item_id = delivery_place.delivery_place_id AND user_activity_log.option_id = 18 " +
                    "LEFT JOIN client c2 ON delivery_place.client_id = c2.client_id " +
                    " LEFT JOIN location ON user_activity_log.item_id = location.parent_id AND user_activity_log.option_id = 31 " +
                    "WHERE user_activity_log.account_id = " + optimus.getUser_2().account_id + " " +
                    "AND user_activity_log.user_id = " + optimus.getUser_2().id + " " +

                    "AND (client.name LIKE '%' || ? || '%' OR delivery_place.name LIKE '%' || ? || '%' OR location.name LIKE '%' || ? || '%' OR (client.name IS NULL AND delivery_place.name IS NULL))";

            if (client_id > 0) {
                sql += " AND (client.client_id = " + client_id + " OR c2.client_id = " + client_id + ")";
            }

            if (location_id > 0) {
                sql += " AND delivery_place.delivery_place_id = " + location_id;
            }
            sql += " AND user_activity_log.active ";

            sql += " ORDER BY user_activity_log.start_time DESC";

            String like = String.valueOf(filter);
            // Each of the three placeholders in the name test gets the same text. Unlike the other
            // cursor methods, this one does not call getCount before returning.
            cur = DL_Activity.db_readonly.rawQuery(sql, new String[]{like, like, like});
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
        return cur;
    }

    /**
     * Saves a log record for the current user. It updates the row whose _id equals item._id, and
     * when no row changed it inserts a new one with no _id value. The account and user come from
     * the logged-in user, not from item. Returns 1 after the save and broadcast, or -1 if anything
     * throws; the write is not undone if the broadcast step throws.
     */
    public static int AddOrUpdate(Record item, Boolean broadcast) {
        methodName = "AddOrUpdate";
        try {
            ContentValues values = new ContentValues();

            // ContentValues is filled from item field by field. Prolific and Sync are written
            // explicitly as 1 or 0, while the other fields go in as their own types.
            values.put("id", item.ID);
            values.put("account_id", Long.valueOf(optimus.getUser_2().account_id));
            values.put("user_id", Long.valueOf(optimus.getUser_2().id));
            values.put("option_id", item.OptionID);
            values.put("item_id", item.ItemID);
            values.put("start_time", item.startTime);
            values.put("end_time", item.endTime);
            values.put("project_id", item.ProjectID);
            values.put("activity_id", item.ActivityID);
            values.put("start_latitude", item.startLatitude);
            values.put("start_longitude", item.startLongitude);
            values.put("end_latitude", item.endLatitude);
            values.put("end_longitude", item.endLongitude);
            values.put("billable", item.Billable);
            values.put("version", item.Version);
            values.put("data", item.data);
            values.put("locked", item.Locked);
            values.put("note", item.Note);
            values.put("duration", item.Duration);
            values.put("ip", item.IP);
            values.put("licence", item.Licence);
            values.put("group_id", item.GroupID);
            values.put("media_id", item.MediaID);
            values.put("travel_order_id", item.TravelOrderID);
            values.put("inventory_item_id", item.InventoryItemID);
            values.put("inventory_option_id", item.InventoryOptionID);
            values.put("deviation", item.Deviation);
            values.put("user_name", item.UserName);
            values.put("group_name", item.GroupName);
            values.put("item_name", item.ItemName);
            values.put("prolific", item.Prolific ? 1 : 0);
            values.put("doe", item.DOE);
            values.put("active", item.active);
            values.put("is_deleted", item.is_deleted);
            values.put("sync", item.Sync ? 1 : 0);
            values.put("uid", item.uid);

            // item._id is concatenated into the WHERE clause. A record whose _id matches no row
            // gets an update count of 0 and falls through to the insert.
            int updateResult = DL_Activity.db.update("user_activity_log", values, "_id=" + item._id, null);
            if (updateResult == 0) {
                DL_Activity.db.insert("user_activity_log", null, values);
            }

            // broadcast only decides whether optimus.setRecord(null) runs; the ACTIVITY_COMPLETED
            // broadcast below is sent on every successful save.
            if (broadcast)
                optimus.setRecord(null);

            // The payload carries the record's server id, its doe and an option_id fixed at 2.
            ObjectNode data = JsonNodeFactory.instance.objectNode();
            data.put("id", item.ID);
            data.put("doe", item.DOE);
            data.put("option_id", 2);

            Common.send_broadcast("ACTIVITY_COMPLETED", data, null);

            return 1;
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
            return -1;
        }
    }


    /**
     * Returns the activity_id of the current user's latest log row by doe whose item_id is -2 or
     * -3. Returns 0 when there is none and -1 when the query fails. getInt narrows the stored id
     * to int.
     */
    public static int Check_Activity() {
        methodName = "Check_Activity";
        int activity_id = 0;
        try {
            String sql = " SELECT * " +
                    " FROM user_activity_log " +
                    " WHERE account_id = " + optimus.getUser_2().account_id +
                    " AND user_id = " + optimus.getUser_2().id +
                    " AND ( item_id = -2 OR item_id = -3 ) " +
                    " ORDER BY doe DESC " +
                    " LIMIT 1 ";

            Cursor cur = DL_Activity.db_readonly.rawQuery(sql, null);

            if (cur.getCount() > 0 && cur.moveToNext())
                activity_id = cur.getInt(cur.getColumnIndex("activity_id"));

            cur.close();

        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
            activity_id = -1;
        }
        return activity_id;
    }

    /**
     * Tells whether the span start_time to end_time collides with the current user's visits, when
     * id is 0, or with the user's active activity log rows otherwise. Returns false when the query
     * throws. An existing row counts if it contains the new start, contains the new end, or lies
     * inside the new span, with all bounds inclusive. For example, an existing 10 to 20 overlaps a
     * new 20 to 30, since 20 <= 20 and 20 >= 20. Apart from the test against 0, id is not used in
     * either query.
     */
    public static Boolean CHECK_Overlap(long id, long start_time, long end_time) {
        Boolean overlap = false;
        try {
            String sql = "";

            if (id == 0) //--------- Check visits
            {
                sql = " SELECT visit._id " +
                        " FROM visit " +
                        " WHERE visit.account_id = " + optimus.getUser_2().account_id +
                        " AND visit.user_id = " + optimus.getUser_2().id +
                        " AND ((start_dt <= " + start_time + " AND end_dt >= " + start_time + ") OR (start_dt <= " + end_time + " AND end_dt >= " + end_time + ") OR (start_dt >= " + start_time + " AND end_dt <= " + end_time + ") ) ";

                Cursor cur = DL_Activity.db_readonly.rawQuery(sql, null);
                if (cur.getCount() > 0) {
                    overlap = true;
                } else
                    overlap = false;

                cur.close();

            } else {
                sql = " SELECT * " +
                        " FROM user_activity_log " +
                        " WHERE account_id = " + optimus.getUser_2().account_id +
                        " AND user_id = " + optimus.getUser_2().id +
                        " AND active " +
                        " AND ((start_time <= " + start_time + " AND end_time >= " + start_time + ") OR (start_time <= " + end_time + " AND end_time >= " + end_time + ") OR (start_time >= " + start_time + " AND end_time <= " + end_time + ") ) ";

                Cursor cur = DL_Activity.db_readonly.rawQuery(sql, null);
                if (cur.getCount() > 0) {
                    overlap = true;
                } else
                    overlap = false;

                cur.close();
            }

        } catch (Exception ex) {
            optimus.AddError("CHECK_Overlap", ex.getMessage(), ex);
        }
        return overlap;
    }

    /**
     * Returns host.id from the data JSON of the user's latest active log row, by start_time, that
     * has a $.host value, or 0 when there is none. The json_extract test runs in SQLite, and
     * optimus.mapperTemp parses the JSON again to read host.id. If host has no id, get returns
     * null, the chained call throws, and the error is logged with 0 returned.
     */
    public static long GET_last_used_host() {
        methodName = "GET_last_used_host";
        long host_id = 0;
        try {
            String sql = "SELECT data FROM user_activity_log " +
                    " WHERE account_id = " + optimus.getUser_2().account_id +
                    " AND user_id = " + optimus.getUser_2().id +
                    " AND active " +
                    " AND json_extract(data, '$.host') NOT NULL " +
                    " ORDER BY start_time DESC LIMIT 1";
            Cursor cur = db.rawQuery(sql, null);
            try {
                if (cur.moveToFirst()) {
                    String data = cur.getString(0);

                    host_id = optimus.mapperTemp.readTree(data).get("host").get("id").asLong();
                }
            } finally {
                // The finally closes the cursor even when parsing throws, before the outer catch
                // logs the error.
                cur.close();
            }
        } catch (Exception ex) {
            optimus.AddError(className + " " + methodName, ex.getMessage(), ex);
        }
        return host_id;
    }

    /**
     * Pushes each unsynced log row of the current user to the server, oldest doe first, with one
     * POST per row. Each row is reloaded through GET_Record and sent as {"item": record JSON}. Any
     * response carrying a status_code marks the row synced and broadcasts ACTIVITY_SYNCED; a
     * response without one leaves the row for the next run. An exception on any row ends the loop
     * and leaves later rows unsynced. The method returns 0 in every case.
     */
    public static int Sync() {
        try {
            methodName = "Sync";
            Cursor cur = null;

            String sql = "SELECT * FROM user_activity_log " +
                    "WHERE sync = ? AND account_id = ? AND user_id = ? " +
                    "ORDER BY doe ASC";
            cur = db_readonly.rawQuery(sql, new String[]{"0", Long.toString(optimus.getUser_2().account_id), Long.toString(optimus.getUser_2().id)});
            if (cur != null) try {
                while (cur.moveToNext()) {
                    Record item = GET_Record(cur.getLong((cur.getColumnIndex("_id"))));
                    if (item != null) {

                        JSONObject itemJson = new JSONObject();

                        // optimus.mapperTemp serializes the Record, and the result is reparsed
                        // into org.json so it can be nested under "item".
                        itemJson.put("item", new JSONObject(optimus.mapperTemp.writeValueAsString(item)));

                        CustomHttpClient client = new CustomHttpClient();
                        String response = client.post(optimus.URL + "ActivityLog/POST_Activity_Log", itemJson.toString());

                        JSONObject responseObj = new JSONObject(response);
                        // Codes other than 200, 206 and 400 match no case in the switch but still
                        // reach the sync update below.
                        if (!responseObj.isNull("status_code")) {
                            ContentValues values = new ContentValues();
                            switch (responseObj.getInt("status_code")) {
                                case 200:
                                    JSONObject resultObj = responseObj.getJSONObject("obj");
                                    // The server's ID replaces the local id column, which GET_id
                                    // uses to find the local row.
                                    values.put("id", resultObj.getLong("ID"));
                                    break;
                                case 206:
                                    Exception ex206 = new Exception("Empty");
                                    optimus.AddError("Sync log", itemJson.toString(), ex206);
                                    break;
                                case 400: //Remove item from sync
                                    // The id becomes "-400" followed by the current milliseconds,
                                    // parsed as a long: at millis 123 it would be -400123. The row
                                    // is still marked synced below, so it is not sent again.
                                    values.put("id", Long.parseLong("-400" + System.currentTimeMillis()));
                                    Exception ex400 = new Exception(responseObj.getString("message"));
                                    optimus.AddError("Sync log", itemJson.toString(), ex400);
                                    break;
                            }

                            values.put("sync", 1);
                            // The update targets the _id of the row the outer cursor is on, not a
                            // value taken from item.
                            db.update("user_activity_log", values, "_id=?", new String[]{cur.getString(cur.getColumnIndex("_id"))});

                            // Sent once for each row the server answered with a status_code.
                            Common.send_broadcast("ACTIVITY_SYNCED", null, null);
                        }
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

    /**
     * Returns the account's active activity purposes ordered by name. There is no try here, so a
     * query failure reaches the caller instead of being logged. The caller owns the cursor and
     * must close it.
     */
    public static Cursor Get_ActivityPurpose() {
        String sql = "SELECT activity_purpose.*  FROM activity_purpose  WHERE activity_purpose.account_id= "
                + optimus.getUser_2().account_id + " AND active  ORDER BY activity_purpose.name ASC";


        Cursor rst = db_readonly.rawQuery(sql, null);
        // getCount runs the query now, so a failure surfaces here rather than at the caller's
        // first read.
        rst.getCount();
        return rst;
    }
}
