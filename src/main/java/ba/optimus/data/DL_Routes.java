/*
 * Keeps route records in the local SQLite table route, where each row has plain columns (_id,
 * route_id, account_id, name, active, sync, doe) and a JSON text column data holding type, day or
 * date, users and a log of order lists. Readers filter by the current user's account in SQL, then
 * parse data with Jackson to match the route type, weekday or date, and whether the current user
 * is listed in users. Writers set sync to 0, and Sync later posts the oldest such row of the
 * account to the server and writes back the outcome with sync 1. UpdateRoute and ORDER_DELIVERED
 * start Sync on a background thread only while the static SyncService.working flag is false,
 * setting it before the work and clearing it after.
 */
package ba.optimus.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;

import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.helpers.optimus;
import ba.optimus.services.SyncService;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class DL_Routes {

    /**
     * Write handle, fetched once when the class loads; every insert, update and delete here goes
     * through it.
     */
    private static SQLiteDatabase db = optimus.dbHelper.getDB();


    /**
     * Read handle, used by every query in this class.
     */
    private static SQLiteDatabase db_readonly = optimus.dbHelper.get_db_readonly();


    /**
     * Returns the account's active routes whose JSON type equals type and whose users array
     * contains the current user, each merged with its column values. With SHOW_DEFAULT false, rows
     * with route_id 0 or below are left out: not yet synced (0) or given a negative id by Sync. On
     * an outer error, the array built so far is returned.
     */
    public static ArrayNode GET_Routes(int type, boolean SHOW_DEFAULT){

        ArrayNode json_out = JsonNodeFactory.instance.arrayNode();

        try {

            Cursor cur = db_readonly.rawQuery("SELECT * FROM route WHERE account_id = " + optimus.getUser_2().account_id +
                    " AND active = 1 " + (!SHOW_DEFAULT ? " AND route_id > 0 ": "") +
                    " ORDER BY doe DESC" ,null);

            ObjectMapper objectMapper = new ObjectMapper();
            // Stored JSON with a repeated key then throws, and the per-row catch logs that row and
            // skips it.
            objectMapper.enable(DeserializationFeature.FAIL_ON_READING_DUP_TREE_KEY);


            while (cur.moveToNext()){

                ObjectNode doc = null;
                try {
                    doc = (ObjectNode) objectMapper.readTree(cur.getString(cur.getColumnIndex("data")));

                    // A missing type counts as a mismatch, so the row is skipped.
                    if (doc.get("type") == null || (doc.get("type").asInt() != type) ) continue;

                    // A row whose data has no users array throws here and is logged and skipped by
                    // the catch below.
                    for (int i = 0; i < doc.get("users").size(); i++) {
                        if (doc.get("users").get(i).get("user_id").asLong() != optimus.getUser_2().id) continue;

                        // Column values are written over same-named keys inside data, so callers
                        // see the table's name, description and ids, not stale JSON copies.
                        doc.put("_id", cur.getLong(cur.getColumnIndex("_id")));
                        doc.put("route_id", cur.getLong(cur.getColumnIndex("route_id")));
                        doc.put("doe", cur.getLong(cur.getColumnIndex("doe")));
                        doc.put("active", cur.getInt(cur.getColumnIndex("active")));
                        doc.put("sync", cur.getInt(cur.getColumnIndex("sync")));
                        doc.put("name", cur.getString(cur.getColumnIndex("name")));
                        doc.put("description", cur.getString(cur.getColumnIndex("description")));
                        json_out.add(doc);
                        // The break adds the route once even if the current user appears more than
                        // once in users.
                        break;

                    }

                }catch (Exception ex_s){
                    optimus.AddError("GET_Routes JsonProcessingException", ex_s.getMessage(), ex_s);
                }

            }

            cur.close();


            // Weekly routes (type 1) are re-sorted by day and dated routes (type 2) by date; any
            // other type keeps the query's newest-doe-first order.
            if (type == 1){
                json_out = Common.sort_array(json_out, "day");
            }

            if (type == 2){
                json_out = Common.sort_array(json_out, "date");
            }





        }catch (Exception ex){
            optimus.AddError("GET_Routes", ex.getMessage(), ex);

        }


        return json_out;
    }

    /**
     * Looks up one row by local _id and returns the cursor already moved to its first row; if
     * nothing matches, the cursor is empty, and if the query throws, null is returned. The caller
     * must close it.
     */
    public static Cursor GET_Route(long route_id){

        Cursor cur = null;

        try {

            cur = db_readonly.rawQuery("SELECT * FROM route WHERE _id = " + route_id,null);
            cur.moveToFirst();



        }catch (Exception ex){
            optimus.AddError("GET_Route", ex.getMessage(), ex);

        }


        return cur;

    }



    /**
     * Same as GET_Route but matches the server-side route_id, so it can match several rows or
     * none.
     */
    public static Cursor GET_Route_ByID(long route_id){

        Cursor cur = null;

        try {

            cur = db_readonly.rawQuery("SELECT * FROM route WHERE route_id = " + route_id,null);
            cur.moveToFirst();



        }catch (Exception ex){
            optimus.AddError("GET_Route_ByID", ex.getMessage(), ex);

        }


        return cur;

    }


    /**
     * Picks today's route for the current user: a type 2 route dated today is returned at once.
     * Otherwise the last type 1 route in cursor order that matches today's weekday and the current
     * week of a four-week cycle is returned. Returns null when nothing matches or on error.
     */
    public static ObjectNode GET_Route_Current() {
        ObjectNode route = null;
        Cursor cur = null;

        try {

            Calendar calendar = Calendar.getInstance();
            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so day_of_week runs from 0 for
            // Sunday to 6 for Saturday, the range the stored day values are compared against.
            int day_of_week = calendar.get(Calendar.DAY_OF_WEEK) - 1;

            // Builds the fallback start date, January 1st of this year at 00:00:00; milliseconds
            // are not cleared.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.MONTH, Calendar.JANUARY);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);

            Long week_ = 0L;
            Long route_start_date = optimus.getUser_2().account_data.get("route_start_date") != null ? optimus.getUser_2().account_data.get("route_start_date").asLong() : calendar.getTimeInMillis();

            // A start date of 0 or below leaves week_ at 0, so only routes without a week number,
            // or with week number 0, can match.
            if (route_start_date > 0) {
                Calendar myCalendar = Calendar.getInstance();
                // Whole days since the start, divided by 7, modulo 4, plus 1 gives weeks 1 to 4.
                // Example: 23 days gives 3 % 4 + 1 = 4, and 30 days gives 4 % 4 + 1 = 1. A start
                // 10 days ahead gives -1 % 4 + 1 = 0.
                week_ = (TimeUnit.MILLISECONDS.toDays(myCalendar.getTimeInMillis() - route_start_date) / 7L % 4L) + 1L;
            }

            // Formatting both instants as day strings compares only the calendar day in the
            // device's default time zone, ignoring the time.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

            // route_id >= 0 keeps unsynced routes (0) and drops rows Sync gave negative ids. With
            // no ORDER BY, row order is left to SQLite.
            cur = db_readonly.rawQuery("SELECT * FROM route WHERE account_id = " + optimus.getUser_2().account_id +
                    " AND active = 1 AND route_id >= 0 ", null);

            ObjectMapper objectMapper = new ObjectMapper();
            while (cur.moveToNext()) {
                try {
                ObjectNode doc = (ObjectNode) objectMapper.readTree(cur.getString(cur.getColumnIndex("data")));

                doc.put("name", cur.getString(cur.getColumnIndex("name")));

                if (doc.get("type") != null) {

                    if (doc.get("type").asInt() == 2) {
                        if (sdf.format(doc.get("date").asLong()).equals(sdf.format(System.currentTimeMillis()))) {
                            if (doc.get("users") != null){
                                for (int i = 0; i < doc.get("users").size(); i++) {
                                    if ( doc.get("users").get(i).get("user_id").asLong() == optimus.getUser_2().id) {
                                        // a dated route for today takes precedence over weekly routes
                                        route = doc;
                                        // Closed here because this early return skips the close
                                        // after the loop.
                                        cur.close();
                                        return route;
                                    }
                                }
                            }
                        }
                    }

                    if (doc.get("type").asInt() == 1) {
                        if (doc.get("day").asInt() == day_of_week) {
                            if (doc.get("users") != null) {
                                // An absent week_number, or 0, means the weekly route applies in
                                // every week of the cycle.
                                if (doc.get("week_number") == null || doc.get("week_number").asLong() == 0L || doc.get("week_number").asLong() == week_) {
                                    for (int i = 0; i < doc.get("users").size(); i++) {
                                        if (doc.get("users").get(i).get("user_id").asLong() == optimus.getUser_2().id) {
                                            // No break or return, so a later matching weekly row
                                            // replaces an earlier one, and a dated route later in
                                            // the cursor can still win.
                                            route = doc;

                                        }
                                    }
                                }
                            }
                        }
                    }

                }
                } catch (Exception ex_s) {
                    // A bad row is logged and the scan goes on with the next row.
                    optimus.AddError("DL_Routes GET_Route_Current row", ex_s.getMessage(), ex_s);
                }

            }

            cur.close();


        } catch (Exception ex) {
            optimus.AddError("DL_Routes GET_Route_Current", ex.getMessage(), ex);
        }


        return route;
    }

    /**
     * Saves a route and returns 1 when saved, 0 when rejected as a clash, and -1 on error.
     * route_data must hold route_id, name, code, description and a data object. Only new routes
     * (route_id 0) are checked for clashes: the current user may not already have an active weekly
     * route on the same day or a dated route on the same date.
     */
    public static int POST_Route(ObjectNode route_data) {


        int to_return = -1;

        try {

            Boolean route_validation = false;

            if (route_data.get("route_id").asInt() == 0) {

                // For a new route this excludes rows with route_id 0, so other unsynced routes are
                // not compared against.
                Cursor cur = db_readonly.rawQuery("SELECT * FROM route WHERE account_id = " + optimus.getUser_2().account_id +
                        " AND active = 1  AND route_id !=  " + route_data.get("route_id").asLong() + " ORDER BY doe DESC", null);
                ObjectMapper objectMapper = new ObjectMapper();
                objectMapper.enable(DeserializationFeature.FAIL_ON_READING_DUP_TREE_KEY);
                while (cur.moveToNext()) {

                    try {
                        ObjectNode doc = (ObjectNode) objectMapper.readTree(cur.getString(cur.getColumnIndex("data")));

                        // A stored route with no users array throws, and that row is logged and
                        // skipped.
                        for (int i = 0; i < doc.get("users").size(); i++) {
                            if (doc.get("users").get(i).get("user_id").asLong() == optimus.getUser_2().id) {

                                if (route_data.get("data").get("type").asInt() == 1 && doc.get("type").asInt() == 1) {
                                    if (route_data.get("data").get("day").asInt() == doc.get("day").asInt()) {
                                        route_validation = true;
                                    }
                                }

                                if (route_data.get("data").get("type").asInt() == 2 && doc.get("type").asInt() == 2) {
                                    // Dates are compared as exact millisecond values, so two
                                    // routes on the same calendar day with different times do not
                                    // clash.
                                    if (route_data.get("data").get("date").asLong() == doc.get("date").asLong()) {
                                        route_validation = true;
                                    }
                                }
                            }
                        }

                        // The first clash ends the scan, since one is enough to reject.
                        if (route_validation) break;

                    } catch (Exception ex_s) {
                        optimus.AddError("POST_Route JsonProcessingException", ex_s.getMessage(), ex_s);
                    }

                }
                cur.close();

            }

            if (route_validation) return 0;

            ContentValues cv = new ContentValues();
            cv.put("route_id", route_data.get("route_id").asLong());
            cv.put("account_id", optimus.getUser_2().account_id);
            cv.put("name", route_data.get("name").asText());
            cv.put("code", route_data.get("code").asText());
            cv.put("description", route_data.get("description").asText());
            // The nested data object is stored as JSON text, the form the readers above parse
            // back.
            cv.put("data", route_data.get("data").toString());
            cv.put("active", 1);
            cv.put("sync", 0);
            cv.put("doe", System.currentTimeMillis());


            // This is an upsert keyed on route_id. A row is inserted when route_id is 0 or when no
            // existing row has this route_id. The sync flag is reset so the row is sent again.
            int updated_rows = route_data.get("route_id").asLong() == 0 ? 0 : db.update("route", cv, "route_id = ?", new String[] { route_data.get("route_id").asText() });
            // Example: route_id 57 with no stored row makes update return 0, so a new row is
            // inserted with route_id 57.
            if (updated_rows == 0)
                db.insert("route", null, cv);


            to_return = 1;

        } catch (Exception ex) {
            optimus.AddError("POST_Route", ex.getMessage(), ex);
        }

        return to_return;

    }



    /**
     * Soft delete by local _id: active goes to 0 and sync to 0, so Sync posts the inactive row.
     * Returns 1 even if no row matched, and -1 only on an exception. Listeners get ROUTE_UPDATED.
     */
    public static int DELETE_Route(long route_id){


        int to_return = -1;
        try{


            ContentValues cv = new ContentValues();
            // Sets _id to the value it is matched on, so the key does not change.
            cv.put("_id",route_id);
            cv.put("active",0);
            cv.put("sync",0);
            cv.put("doe", System.currentTimeMillis());
            db.update("route", cv, "_id = ?", new String[] { Long.toString(route_id)});
            to_return = 1;

            Common.send_broadcast("ROUTE_UPDATED",null,null);

        }catch(Exception ex){
            optimus.AddError("DELETE_Route", ex.getMessage(), ex);
            to_return = -1;
        }






        return to_return;
    }

    /**
     * Removes the row by local _id outright, so, unlike DELETE_Route, no row is left for Sync to
     * post. Also broadcasts ROUTE_UPDATED.
     */
    public static int DELETE(long route_id){


        int to_return = -1;
        try{


            db.delete("route", "_id = ?", new String[] { Long.toString(route_id)});
            to_return = 1;

            Common.send_broadcast("ROUTE_UPDATED",null,null);

        }catch(Exception ex){
            optimus.AddError("DELETE", ex.getMessage(), ex);
            to_return = -1;
        }






        return to_return;
    }


    /**
     * Posts one unsynced row per call, the one with the oldest doe in the account, so callers must
     * call again to drain the queue. The return value is always 0, whatever happens.
     */
    public static int Sync(){


        Cursor cur_routes = null;
        try {


            cur_routes = db_readonly.rawQuery("SELECT * FROM route WHERE sync = ? AND account_id = ? ORDER BY doe ASC LIMIT 1",
                    new String[] {"0",Long.toString(optimus.getUser_2().account_id)});

            if (cur_routes != null) {
                if (cur_routes.moveToFirst()){

                    JSONObject postDataParams = new JSONObject();
                    postDataParams.put("AccountID",optimus.getUser_2().account_id);
                    postDataParams.put("AccountID_MB",optimus.getUser_2().account_id);
                    postDataParams.put("UserID",optimus.getUser_2().id);
                    postDataParams.put("UserID_MB",optimus.getUser_2().id);
                    postDataParams.put("DOE",0);
                    // The whole row, columns and data text, is sent as the item field via
                    // Common.cur2JsonObject.
                    postDataParams.put("item", Common.cur2JsonObject(cur_routes));


                    CustomHttpClient CHC = new CustomHttpClient();
                    String response = CHC.post(optimus.URL + "routes/POST_Route",postDataParams.toString());


                    JSONObject json_response = new JSONObject(response);

                    // A response without status_code leaves the row at sync 0, so the next call
                    // sends the same row again.
                    if (!json_response.isNull("status_code")){

                        ContentValues cv = new ContentValues();
                        Boolean profile_updated = true;
                        // A status code not listed below changes no column but is still marked
                        // synced further down.
                        switch(json_response.getInt("status_code")){
                            case 200:
                                // On success the server's RouteID replaces the local route_id,
                                // which also makes the route visible where route_id > 0 is
                                // required.
                                cv.put("route_id",json_response.getJSONObject("obj").getLong("RouteID"));
                                break;

                            case 206:
                                Exception ex_206 = new Exception("Empty");
                                optimus.AddError("Sync route", postDataParams.toString(), ex_206);
                                // The negative id joins the status code and the current
                                // milliseconds as text; for example 12345 gives -20612345.
                                // Negative ids hide the row from GET_Routes without SHOW_DEFAULT
                                // and from GET_Route_Current.
                                cv.put("route_id",Long.parseLong("-206" + System.currentTimeMillis()));
                                break;

                            case 208:
                                // Only active is changed here; the route_id stays as it was.
                                cv.put("active",0);

                                break;


                            case 210:
                                cv.put("route_id",Long.parseLong("-210" + System.currentTimeMillis()));
                                break;

                            case 400:
                                cv.put("route_id",Long.parseLong("-400" + System.currentTimeMillis()));
                                Exception ex_400 = new Exception(json_response.getString("message"));
                                optimus.AddError("Sync route", postDataParams.toString(), ex_400);
                                break;
                            case 423:
                                Exception ex_423 = new Exception("Timeout");
                                optimus.AddError("Sync route", postDataParams.toString(), ex_423);
                                // With profile_updated false, nothing is written, so the row stays
                                // at sync 0 and is retried.
                                profile_updated = false;
                                break;
                        }

                        if (profile_updated) {
                            // The server's status code is kept inside data; Reset_Route later sets
                            // it back to "0".
                            JSONObject json_data = new JSONObject(cur_routes.getString(cur_routes.getColumnIndex("data")));
                            json_data.put("status_code", json_response.getInt("status_code"));
                            cv.put("sync", 1);
                            cv.put("data",json_data.toString());

                            db.update("route", cv, "_id=?", new String[]{cur_routes.getString(cur_routes.getColumnIndex("_id"))});

                            Common.send_broadcast("DISPATCH_UPDATED",null,null);

                        }

                    }



                }
                cur_routes.close();

            }



        }catch (Exception ex){
            optimus.AddError("Routes Sync", ex.getMessage(), ex);
            // Closes the cursor here because an exception skips the close above.
            if (cur_routes != null) cur_routes.close();
        }

        return 0;
    }



    /**
     * A route_id of 0 or below and a date of 0 or below each drop their filter. A null date
     * throws, and so does any SQL error. The error is logged and whatever cursor was assigned
     * is returned.
     */
    public static Cursor GET_Dispatch(String name, long route_id, Long date){

        Cursor cur = null;
        try{

            StringBuilder sql_query = new StringBuilder();

            sql_query.append("SELECT *  FROM route  WHERE account_id = " + optimus.getUser_2().account_id);
            sql_query.append(route_id > 0 ? " AND route_id = " + route_id : "");
            // The name is matched as a substring with LIKE and passed as a bound argument, so the
            // placeholder and the argument array must both be present or both absent.
            sql_query.append(name != "" ?  " AND name like ?" : "");
            sql_query.append(date > 0 ?  " AND json_extract(data, '$.date') = " + date: "");
            // Users at access level 12 see only routes whose data is marked locked.
            sql_query.append(optimus.getUser_2().access_level_id == 12 ?  " AND json_extract(data, '$.locked') = true" : "");
            sql_query.append(" AND json_extract(data, '$.route_type') = 1 ");
            sql_query.append(" ORDER BY doe DESC ");

            cur = db_readonly.rawQuery(sql_query.toString(), name != "" ? new String[]{"%" + name + "%"} : null);

            // getCount runs the query now, so a SQL error is caught and logged here rather than
            // showing up later at the caller.
            cur.getCount();


        }catch(Exception ex){
            optimus.AddError("GET_Dispatch", ex.getMessage(), ex);
        }


        return cur;
    }


    /**
     * Returns at most one active route_type 1 row for the given date and host id, with only
     * route_id, data and doe. Of several rows, the one whose second log entry (log[1], counted
     * from zero) has the latest DOE comes first.
     */
    public static Cursor GET_ORDERS(Long host_id, Long date){

        Cursor cur = null;
        try{

            cur = db_readonly.rawQuery("SELECT route_id, data, doe  FROM route  WHERE account_id = " + optimus.getUser_2().account_id + " " +
                    "AND active = 1 " +
                    " AND json_extract(data, '$.route_type') = 1 " +
                    " AND json_extract(data, '$.date') = " + date +
                    " AND json_extract(json_extract(data, '$.host'), '$.id') = " + host_id +
                    " ORDER BY json_extract(json_extract(data,'$.log[1]'), '$.DOE') DESC LIMIT 1 "
                    ,null);



            // Runs the query inside the try, as in GET_Dispatch.
            cur.getCount();

        }catch(Exception ex){
            optimus.AddError("GET_ORDERS", ex.getMessage(), ex);
        }


        return cur;
    }


    /**
     * Appends a log entry with status 1, the current user, a timestamp and the given orders to the
     * route's data.log. It then saves with sync 0 and may start a background Sync. Returns 1, or
     * -1 on any exception without logging it. A missing route or a log that is not an array throws
     * and yields -1.
     */
    public static int UpdateRoute(Long route_id, ArrayNode orders){

        try {

            Cursor cur = db_readonly.rawQuery("SELECT * FROM route WHERE account_id = " + optimus.getUser_2().account_id +
                    " AND active = 1  AND route_id =  " + route_id + " LIMIT 1 ",null);

            String data = "";
            JsonNode data_j = null;
            // LIMIT 1 means the loop reads at most one row.
            while (cur.moveToNext()) {
                data = cur.getString(cur.getColumnIndex("data"));
                data_j = optimus.mapperTemp.readTree(data);

            }


            cur.close();
            JsonNode log = data_j.get("log");


            ObjectNode log_item  = JsonNodeFactory.instance.objectNode();
            log_item.put("DOE", System.currentTimeMillis());
            log_item.put("Status", 1);
            log_item.put("UserID", optimus.getUser_2().id);
            log_item.put("Orders", orders);
            ((ArrayNode) log).add(log_item);


            ((ObjectNode)data_j).put("log",log);

            ContentValues cv = new ContentValues();
            cv.put("data",data_j.toString());
            cv.put("sync",0);
            cv.put("doe", System.currentTimeMillis());


            // Matched on route_id rather than _id, so every row with this route_id, active or not,
            // gets the same data.
            db.update("route", cv, "route_id = ?", new String[]{route_id.toString()});


            // The flag is set in onPreExecute before the background work starts and cleared in
            // onPostExecute. That one run sends only the oldest unsynced row, which need not be
            // this route.
            if (!SyncService.working) {
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected void onPreExecute() {
                        SyncService.working = true;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        SyncService.working = false;
                    }

                    @Override
                    protected Void doInBackground(Void... params) {

                        try {
                            // Sync is skipped while the write handle is inside a transaction,
                            // leaving the row at sync 0 for a later run.
                            if (!optimus.dbHelper.getDB().inTransaction()) {
                                Sync();
                            }
                        }catch (Exception ex){
                            optimus.AddError("DL_Routes AddOrUpdate", ex.getMessage(), ex);
                        }

                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }


            return 1;



        }catch (Exception ex){
            return -1;
        }


    }


    /**
     * Marks an active route of the account for resending: sync goes to 0 and status_code in data
     * becomes the string "0". Returns -1 when no row matches or on error, otherwise 1.
     */
    public static int Reset_Route(Long route_id){

        try {

            Cursor cur_routes = db_readonly.rawQuery("SELECT * FROM route WHERE account_id = " + optimus.getUser_2().account_id +
                    " AND active = 1  AND route_id =  " + route_id + " LIMIT 1 ",null);


            if (!cur_routes.moveToNext()) {
                cur_routes.close();
                return -1;
            }
            JSONObject json_data = new JSONObject(cur_routes.getString(cur_routes.getColumnIndex("data")));
            // Written as a string, while Sync writes status_code as a number.
            json_data.put("status_code","0");

            ContentValues cv = new ContentValues();
            cv.put("sync",0);
            cv.put("data",json_data.toString());
            db.update("route", cv, "_id=?",new String[]{cur_routes.getString(cur_routes.getColumnIndex("_id"))});
            cur_routes.close();
            return 1;

        }catch(Exception ex){
            return -1;
        }


    }


    /**
     * Records a delivery for one order on the route's latest log entry, but only when that entry
     * has status 1. The order is matched on OrderID and gets a delivered object with items,
     * position, time and user. Returns 1 even when the route or order is not found, and -1 on
     * error.
     */
    public static int ORDER_DELIVERED(Long route_id, ObjectNode order){

        try {

            Cursor cur = db_readonly.rawQuery("SELECT * FROM route WHERE account_id = " + optimus.getUser_2().account_id +
                    " AND active = 1  AND route_id =  " + route_id + " LIMIT 1 ",null);



            if(cur.moveToFirst()){

                JsonNode data_j = optimus.mapperTemp.readTree(cur.getString(cur.getColumnIndex("data")));
                ArrayNode log = (ArrayNode) data_j.get("log");
                cur.close();


                // Only the last log entry is looked at; if its status is not 1, nothing is saved.
                if (log.get(log.size()-1).get("Status").asInt() == 1){
                    for (JsonNode order_item: log.get(log.size()-1).get("Orders")) {

                        if (order_item.get("OrderID").asLong() == order.get("OrderID").asLong()) {
                            // found order, update data

                            ObjectNode order_delivered  = JsonNodeFactory.instance.objectNode();

                            order_delivered.put("Items", order.get("Items"));
                            // Coordinates are scaled by 10,000,000 and cut to a long; for example,
                            // latitude 43.8563 becomes 438563000.
                            order_delivered.put("latitude", (long) (optimus.get_current_location().getLatitude()*10000000));
                            order_delivered.put("longitude", (long)(optimus.get_current_location().getLongitude()*10000000));
                            order_delivered.put("dt",System.currentTimeMillis());
                            order_delivered.put("user_id",optimus.getUser_2().id);
                            order_delivered.put("user_name",optimus.getUser_2().first_name+ " " + optimus.getUser_2().last_name);
                            ((ObjectNode)order_item).put("delivered", order_delivered);
                            // Only the first entry with this OrderID is marked.
                            break;
                        }
                    }

                    // The route is saved with sync 0 and a new doe even when no order matched.
                    ContentValues cv = new ContentValues();
                    cv.put("data",data_j.toString());
                    cv.put("sync",0);
                    cv.put("doe", System.currentTimeMillis());


                    db.update("route", cv, "route_id = ?", new String[]{route_id.toString()});


                    if (!SyncService.working) {
                        new AsyncTask<Void, Void, Void>() {

                            @Override
                            protected void onPreExecute() {
                                SyncService.working = true;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                SyncService.working = false;
                            }

                            @Override
                            protected Void doInBackground(Void... params) {

                                try {
                                    if (!optimus.dbHelper.getDB().inTransaction()) {
                                        Sync();
                                    }
                                }catch (Exception ex){
                                    optimus.AddError("DL_Routes AddOrUpdate", ex.getMessage(), ex);
                                }

                                return null;
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    }


                }

            } else {
                cur.close();
            }



            return 1;



        }catch (Exception ex){
            return -1;
        }


    }



}
