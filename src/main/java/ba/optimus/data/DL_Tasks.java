/*
 * Reads and writes task records, their per-object step logs and their sync state in the local
 * SQLite database, and opens the screen that carries out a task step. Each task row holds a JSON
 * data column whose planed_start_time, completition_time, status (per-user arrays of status
 * entries), steps, delivery_places and locations keys drive the queries here. Progress comes from
 * task_log rows: GET_object_details counts the distinct step options logged for one object,
 * GET_task_percentage averages that over the objects GET_Objects returns, and check_task_status
 * appends status 7 through UpdateTaskStatus once the average reaches 100. check_log turns a
 * finished action into an enriched step node, or null when the action doesn't belong to the task,
 * and AddTaskLog stores a log row with sync = 0. SyncTask, SyncLog and Sync then upload unsynced
 * task, task_log and poll_answer_log rows and mark them synced.
 */
package ba.optimus.data;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import ba.optimus.activities.activities.ActivityActivity;
import ba.optimus.fragments.activities.ActivityEditFragment;
import ba.optimus.fragments.activities.ActivityRunningFragment;
import ba.optimus.fragments.deliveryplaces.CompetitionActivityFragment;
import ba.optimus.fragments.deliveryplaces.DeliveryPlacePlacementFragment;
import ba.optimus.fragments.deliveryplaces.DeliveryPlacePriceFragment;
import ba.optimus.fragments.deliveryplaces.OutOfStockFragment;
import ba.optimus.fragments.deliveryplaces.PlacementFragment;
import ba.optimus.fragments.deliveryplaces.PlacementStateFragment;
import ba.optimus.fragments.deliveryplaces.expiry_date.ExpirationDatesFragment;
import ba.optimus.fragments.documents.ImagesFragment;
import ba.optimus.fragments.events.EventEditFragment;
import ba.optimus.fragments.marketing.materials.MaterialsAddFragment;
import ba.optimus.fragments.orders.normal.OrdersFragment;
import ba.optimus.fragments.polls.PollsLogFragment;
import ba.optimus.fragments.products.Product_Free_Action_Add_Fragment;
import ba.optimus.fragments.products.distribution.ProductDistributionFragment;
import ba.optimus.fragments.promotions.PromotionSaleEditFragment;
import ba.optimus.fragments.records.RecordTypeFragment;
import ba.optimus.fragments.retail_product_activity.RetailProductActivityLogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.CustomHttpClient;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Activity;
import ba.optimus.models.AnswerLog;
import ba.optimus.models.Form;
import ba.optimus.models.Order;
import ba.optimus.models.Record;
import ba.optimus.models.Task;

import ba.optimus.R;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Every member is static, so callers use it without an instance, and all methods share the two
 * database handles and the error-tag fields below.
 */
public class DL_Tasks {
    /**
     * Write handle, taken once when the class loads; UpdateTaskStatus, AddTaskLog,
     * GET_object_details and the three sync methods use it, the sync methods also opening their
     * transactions on it.
     */
    private static SQLiteDatabase db = optimus.dbHelper.getDB();
    /**
     * Read-only handle used for the other queries, including the SELECTs the sync methods run
     * while their transaction on db is open.
     */
    private static SQLiteDatabase db_readonly = optimus.dbHelper.get_db_readonly();
    /**
     * Tags passed to optimus.AddError; methodName is a shared static that UpdateTaskStatus,
     * AddTaskLog and the sync methods overwrite, so GET_Task, GET_Objects and GET_Log, which log
     * it without setting it, report whichever of those ran last, or "Tasks" before any has.
     */
    private static String className = "Tasks", methodName = "Tasks";

    /**
     * Loads one task by task_id into a Task and works out its done flag from the data JSON and the
     * current user's status history; returns null when no row matches or when anything inside
     * throws.
     */
    public static Task GET_Task(Long taskId) {
        Task Task = null;
        try {

            // task_id is concatenated into the SQL text, and LIMIT 1 keeps only the first matching
            // row.
            Cursor cur = db_readonly.rawQuery("select * from task where task_id = " + taskId + " LIMIT 1", null);

            // getCount is checked before moveToFirst, so an empty result skips building the Task
            // and the method returns null.
            if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
                // Double-brace initialization: an anonymous Task subclass whose instance
                // initializer sets the fields straight from the cursor, which is why cur has to
                // stay effectively final.
                Task = new Task() {{
                    cur.getLong(cur.getColumnIndex("_id"));
                    TaskID = cur.getLong(cur.getColumnIndex("task_id"));
                    cur.getLong(cur.getColumnIndex("account_id"));
                    Name = cur.getString(cur.getColumnIndex("name"));
                    Description = cur.getString(cur.getColumnIndex("description"));
                    try {
                        // readTree builds a new tree on each call, so callers that change data
                        // (check_log, UpdateTaskStatus) work on their own copy until they write it
                        // back; a parse failure is swallowed here.
                        data = (ObjectNode) optimus.mapperTemp.readTree(cur.getString(cur.getColumnIndex("data")));
                    } catch (Exception e) {

                    }

                    // A task counts as done when it has not started yet or its completion time has
                    // passed; with now = 1000, a planed_start_time of 1500 is done, start 500 with
                    // completition_time 800 is done, and start 500 with completition_time 2000 is
                    // not done by time. The test only runs when planed_start_time exists, and then
                    // reads completition_time too.
                    if (data.has("planed_start_time") && (data.get("planed_start_time").asLong() > System.currentTimeMillis() || data.get("completition_time").asLong() < System.currentTimeMillis()) ) {
                        done = true;
                    }

                    // status 7 marks the task as completed for this user
                    if (data.get("status").has(String.valueOf(optimus.getUser_2().id))) {
                        // Scans every status entry stored under the current user's id; one entry
                        // with status_id 7 anywhere in the array is enough, whatever entries
                        // follow it.
                        for(JsonNode status_row : data.get("status").get(String.valueOf(optimus.getUser_2().id))) {
                            if(status_row.get("status_id").asLong() == 7) {
                                done = true;
                                break;
                            }
                        }
                    }
                }};

            }
            // Closed whether or not a row was found.
            if (cur != null) {
                cur.close();
            }
        } catch (Exception e) {
            // A failure leaves Task null even if the row was found, because an exception inside
            // the initializer stops the assignment from completing.
            optimus.AddError(className + " " + methodName, e.getMessage(), e);
        }
        return Task;
    }

    /**
     * Lists the account's active tasks as either open (done = 0) or done (done = 1), optionally
     * narrowed to tasks that name one delivery place (option_id 18) or one location (option_id
     * 31), sorted by priority and then name. Returns an open cursor that the caller must close, or
     * null when the query fails.
     */
    public static Cursor GET(int done, int option_id, long item_id) {
        Cursor cur = null;
        try {
            String COLUMNS = " *  ";
            // priority is read from the JSON data with the highest first, and names are compared
            // case-insensitively through lower().
            String ORDERBY = " ORDER BY json_extract(data, '$.priority') DESC, lower(name) ASC";
            // Open-task test: start time unset or reached, completion time unset or not yet
            // passed, and no status_id 7 entry under the current user's id in data.status. Option
            // 18 also requires item_id among the task's delivery_places dpID values and option 31
            // among its locations lID values; any other option_id adds no filter.
            String WHERE =
                    "(json_extract(data, '$.planed_start_time') IS NULL OR json_extract(data, '$.planed_start_time') <= " + System.currentTimeMillis() + ") " +
                            " AND (json_extract(data, '$.completition_time') IS NULL OR json_extract(data, '$.completition_time') >= " + System.currentTimeMillis() + ") " +
                            " AND NOT EXISTS (SELECT p.value FROM json_each(json_extract(json_extract(data, '$.status'),'$." + optimus.getUser_2().id + "')) p WHERE json_extract(p.value, '$.status_id') = 7)"
                            +
                            (option_id == 18 ? (" AND " + item_id + " IN (SELECT json_extract(p.value, '$.dpID') FROM json_each(json_extract(data, '$.delivery_places')) p )") : "") +
                            (option_id == 31 ? (" AND " + item_id + " IN (SELECT json_extract(p.value, '$.lID') FROM json_each(json_extract(data, '$.locations')) p )") : "");

            // Both branches select every column plus a literal done column, UNION them, and the
            // outer WHERE keeps only the requested half. The done branch matches a start still
            // ahead, a completion already past or a status 7 entry, the same rules GET_Task uses
            // for its done flag; a task starting after now therefore lands only in done = 1.
            String query = " SELECT " + COLUMNS +
                    " FROM (" +
                    " SELECT " + "0 as done, " + COLUMNS + " FROM task " +
                    " WHERE account_id = " + optimus.getUser_2().account_id + " AND active " +
                    " AND " + WHERE +
                    " UNION " +
                    " SELECT " + "1 as done, " + COLUMNS + " FROM task " +
                    " WHERE account_id = " + optimus.getUser_2().account_id + " AND active " +
                    " AND (" +
                    " json_extract(data, '$.planed_start_time') >= " + System.currentTimeMillis() + " OR json_extract(data, '$.completition_time') <= " + System.currentTimeMillis() + " " +
                    " OR EXISTS (SELECT p.value FROM json_each(json_extract(json_extract(data, '$.status'),'$." + optimus.getUser_2().id + "')) p WHERE json_extract(p.value, '$.status_id') = 7) " +
                    " ) " +
                    (option_id == 18 ? (" AND " + item_id + " IN (SELECT json_extract(p.value, '$.dpID') FROM json_each(json_extract(data, '$.delivery_places')) p )") : "") +
                    (option_id == 31 ? (" AND " + item_id + " IN (SELECT json_extract(p.value, '$.lID') FROM json_each(json_extract(data, '$.locations')) p )") : "") +
                    " ) q" +
                    " WHERE done = " + done +
                    ORDERBY;
            cur = db_readonly.rawQuery(query, null);

            // getCount makes the cursor run the query here, inside the try, so SQL errors are
            // logged now instead of surfacing at the caller.
            int counter = cur.getCount();

        } catch (Exception e) {
            optimus.AddError(className + " GET", e.getMessage(), e);
        }

        return cur;
    }

    /**
     * Resolves the objects a task targets. It reads the dpID and lID lists from the task's data,
     * then returns one row for each matching active delivery place assigned to the current user
     * and each matching active location, sorted by name. Each row has _id, option_name
     * ('DeliveryPlace' or 'Location'), item_id, name, code and address; the caller must close the
     * cursor.
     */
    public static Cursor GET_Objects(long task_id) {
        Cursor cur = null;
        try {
            ArrayList<Long> deliveryPlaceIds = new ArrayList<Long>();
            ArrayList<Long> LocationIds = new ArrayList<Long>();

            cur = db_readonly.rawQuery("SELECT data FROM task WHERE task_id = " + task_id, null);
            // Because of the break the loop runs at most once; it only skips the parsing when the
            // task row doesn't exist.
            while (cur.moveToFirst()) {
                try {
                    // Parse errors and missing keys are swallowed, leaving the id lists with
                    // whatever was collected before the failure; a task whose data lacks locations
                    // still contributes its dpIDs.
                    JsonNode task_data = new ObjectMapper().readTree(cur.getString(0));

                    for (JsonNode d : task_data.get("delivery_places")) {
                        deliveryPlaceIds.add(d.get("dpID").asLong());
                    }
                    for (JsonNode d : task_data.get("locations")) {
                        LocationIds.add(d.get("lID").asLong());
                    }
                } catch (Exception e) {
                }
                break;
            }
            // Closed here because cur is reused for the result query below.
            cur.close();

            //delivery_places
            String Query = " SELECT delivery_place._id, 'DeliveryPlace' AS option_name, delivery_place.delivery_place_id AS item_id, client.name || ' - ' || delivery_place.name AS name, delivery_place.code, delivery_place.address " +
                    " FROM delivery_place " +
                    " JOIN client ON delivery_place.client_id = client.client_id " +
                    " JOIN item_user_association ON item_user_association.item_id = delivery_place.delivery_place_id AND item_user_association.option_id = 18" +
                    " WHERE delivery_place.account_id = " + optimus.getUser_2().account_id +
                    " AND item_user_association.user_id = " + optimus.getUser_2().id +
                    " AND delivery_place.active = 1 " +

                    " AND delivery_place.delivery_place_id IN(" + TextUtils.join(",", deliveryPlaceIds) + ") " +
                    " UNION " +
                    " SELECT location._id, 'Location' AS option_id, location.location_id AS item_id, location.name, location.code, json_extract(data, '$.address') " +
                    " FROM location " +
                    " WHERE location.account_id = " + optimus.getUser_2().account_id +
                    " AND location.active = 1 " +

                    " AND location.location_id IN (" + TextUtils.join(",", LocationIds) + ") " +
                    " ORDER BY name";
            cur = db_readonly.rawQuery(Query, null);
            // As in GET, getCount runs the query inside the try.
            int counter = cur.getCount();

        } catch (Exception e) {
            optimus.AddError(className + " " + methodName, e.getMessage(), e);
        }

        return cur;
    }

    /**
     * Reports progress for one object within one task as a JsonNode with done_steps, the count of
     * distinct option_ids among this task's task_log rows whose data.object_id matches, and
     * total_steps, the length of data.steps. The LEFT JOIN still gives one row when nothing is
     * logged: a 4-step task with logs for options 2, 2 and 6 gives done_steps 2 and total_steps 4,
     * and with no logs 0 and 4. Logs are not filtered by user, and errors are swallowed without
     * logging, leaving the result null.
     */
    public static JsonNode GET_object_details(long object_id, long task_id) {
        JsonNode jn = null;
        try {
            String Query = "SELECT COUNT(DISTINCT(json_extract(task_log.data, '$.option_id'))) AS done_steps, json_array_length(task.data, '$.steps') AS total_steps " +
                    " FROM task " +
                    " LEFT JOIN task_log ON task_log.task_id = task.task_id AND json_extract(task_log.data, '$.object_id') = " + object_id +
                    " WHERE task.task_id = " + task_id;

            Cursor cur = db.rawQuery(Query, null);
            if (cur != null && cur.moveToFirst()) {
                jn = Common.cur2JsonNode(cur);
            }
            if (cur != null) {
                cur.close();
            }
        } catch (Exception e) {
        }
        return jn;
    }

    /**
     * Matches a finished action against the task's steps: json is the action's payload, and
     * object_id is compared with each step's option_id. When such a step exists and the action's
     * target is among the task's delivery places or locations, the step node comes back with
     * object_option_id, object_id, object_name and option_uid added, plus note or poll fields for
     * some options; otherwise null. After an exception the logged-and-returned value is whatever
     * jnOut held: null before the step was found, the partly filled step after.
     */
    public static JsonNode check_log(JsonNode json, int object_id, long task_id) {
        JsonNode jnOut = null;
        try {
            // GET_Task parses data afresh, so the puts below change only this copy and not the
            // stored task; a missing task makes this line throw, which leads to a null return.
            JsonNode jnTaskSteps = (ArrayNode) DL_Tasks.GET_Task(task_id).data.get("steps");
            JsonNode step = null;
            JsonNode jnLog = JsonNodeFactory.instance.objectNode();

            boolean found = false;
            // Linear search that stops at the first step with this option_id, so when several
            // steps share one, only the first is used.
            for (JsonNode n : jnTaskSteps) {
                step = n;
                if (step.get("option_id").asInt() == object_id) {
                    found = true;
                    break;
                }
            }

            // No step with this option_id means the action isn't part of the task.
            if (!found) {
                return null;
            }
            jnOut = step;

            ArrayList<Long> deliveryPlaceIds = new ArrayList<Long>();
            ArrayList<Long> LocationIds = new ArrayList<Long>();

            Cursor cur = db_readonly.rawQuery("SELECT data FROM task WHERE task_id = " + task_id, null);
            // Same extraction as GET_Objects: the loop runs at most once and parse errors are
            // swallowed, keeping any ids already collected.
            while (cur.moveToFirst()) {
                try {
                    JsonNode task_data = new ObjectMapper().readTree(cur.getString(0));

                    for (JsonNode d : task_data.get("delivery_places")) {
                        deliveryPlaceIds.add(d.get("dpID").asLong());
                    }
                    for (JsonNode d : task_data.get("locations")) {
                        LocationIds.add(d.get("lID").asLong());
                    }
                } catch (Exception e) {
                }
                break;
            }
            cur.close();
            // Each case below either fills the step or clears allowed, and any option without a
            // case falls to default and is rejected.
            boolean allowed = true;
            // Check if it exist in task object list
            switch (object_id) {
                case 2: // activities
                    // Activities look up the Record saved under the payload's uid; a record on
                    // option 18 must match a listed dpID and one on option 31 a listed lID, and
                    // object_name comes from the record's client.
                    Record Record = DL_Activity.GET_Record(DL_Activity.GET_record_id(json.get("uid").asText()));
                    if ((deliveryPlaceIds.contains(Record.ItemID) && Record.OptionID == 18) || (LocationIds.contains(Record.ItemID) && Record.OptionID == 31)) {
                        ((ObjectNode) step).put("object_option_id", Record.OptionID);
                        ((ObjectNode) step).put("object_id", Record.ItemID);
                        ((ObjectNode) step).put("object_name", Record.client.Name);
                        ((ObjectNode) step).put("option_uid", json.get("uid").asText());
                    } else {
                        allowed = false;
                    }
                    break;
                // For these options the target is the current visit, and no visit means rejection.
                // An empty dpID or lID list places no limit on that kind; when the visit has no
                // delivery place or location, 0 is tested instead, which passes only if the list
                // is empty or holds 0. object_name prefers the location, then the delivery place,
                // then the client name, else an empty string.
                case 8: // pictures
                case 40: // free action
                case 48: // placements
                case 49: // delivery place placement
                case 50: // delivery place price
                    //(object)
                    if (optimus.getVisit() != null && (deliveryPlaceIds.size() == 0 || (deliveryPlaceIds.contains(optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.DeliveryPlaceID : 0L))) && (LocationIds.size() == 0 || (LocationIds.contains(optimus.getVisit().location != null ? optimus.getVisit().location.LocationID : 0L)))) {
                        ((ObjectNode) step).put("object_option_id", optimus.getVisit().OptionID);
                        ((ObjectNode) step).put("object_id", optimus.getVisit().ItemID);
                        ((ObjectNode) step).put("object_name", optimus.getVisit().location != null ? optimus.getVisit().location.Name : (optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.Name : (optimus.getVisit().client != null ? optimus.getVisit().client.Name : "")));
                        ((ObjectNode) step).put("option_uid", json.has("uid") ? json.get("uid").asText() : "");
                    } else {
                        allowed = false;
                    }
                    break;
                case 32:
                case 37:
                case 41:
                case 64:
                case 65:
                case 66:
                case 67:
                case 80:
                case 82:
                case 84:
                case 87:
                case 88:
                case 91:
                    // Form-based options: the form saved under the payload's uid supplies the
                    // option_id, object_id and object_name used for the check and the step.
                    Form Form = DL_Forms.GET(DL_Forms.GET_id(json.get("uid").asText()));
                    int option_id = Form.data.get("option_id").asInt();
                    long item_id = Form.data.get("object_id").asLong();

                    // Java groups this as (visit set and option 18 and dpID listed) or (option 31
                    // and lID listed), so only the delivery-place branch requires an active visit.
                    if ((optimus.getVisit() != null && option_id == 18 && deliveryPlaceIds.contains(item_id)) || option_id == 31 && LocationIds.contains(item_id)) {
                        ((ObjectNode) step).put("object_option_id", option_id);
                        ((ObjectNode) step).put("object_id", item_id);
                        ((ObjectNode) step).put("object_name", Form.data.get("object_name").asText());
                        ((ObjectNode) step).put("option_uid", json.get("uid").asText());
                    } else {
                        allowed = false;
                    }
                    break;
                case 6: // orders
                    // Orders are checked against delivery places only, with the same pass rules as
                    // the visit cases: an empty dpID list accepts any order, and an order without
                    // a delivery place is tested as 0.
                    Order Order = DL_Orders.GET(DL_Orders.GET_id(json.get("uid").asText()));

                    if (deliveryPlaceIds.size() == 0 || (deliveryPlaceIds.contains(Order.delivery_place != null ? Order.delivery_place.DeliveryPlaceID : 0L))) {
                        ((ObjectNode) step).put("object_option_id", Order.OptionID);
                        ((ObjectNode) step).put("object_id", Order.ItemID);
                        ((ObjectNode) step).put("object_name", Order.client != null ? Order.client.Name : "");
                        ((ObjectNode) step).put("option_uid", json.get("uid").asText());
                    } else {
                        allowed = false;
                    }
                    break;
                case 33: // polls
                    // Accepts only when the payload id equals the step's item_id and the answer
                    // log's ObjectID is listed; a negative ObjectID is negated before the lID
                    // test. object_option_id becomes 18, 31, or 38 for a zero ObjectID with a
                    // ClientID, so ObjectID -12 gives option 31 and object_id 12. object_name
                    // comes from the current visit, and the payload's id and dt are kept as
                    // poll_id and poll_drc.
                    AnswerLog AnswerLog = DL_Polls.GET_AnswerLog(json.get("id").asLong(), json.get("dt").asLong());
                    // negative object ids belong to locations
                    if (((deliveryPlaceIds.size() > 0 && deliveryPlaceIds.contains(AnswerLog.ObjectID)) || (LocationIds.size() > 0 && LocationIds.contains(AnswerLog.ObjectID * -1))) && (json.get("id").asLong() == step.get("item_id").asLong())) {
                        ((ObjectNode) step).put("object_option_id", AnswerLog.ObjectID > 0 ? 18 : (AnswerLog.ObjectID < 0 ? 31 : (AnswerLog.ClientID > 0 ? 38 : 0)));
                        ((ObjectNode) step).put("object_id", AnswerLog.ObjectID > 0 ? AnswerLog.ObjectID : (AnswerLog.ObjectID < 0 ? AnswerLog.ObjectID * -1 : AnswerLog.ClientID));
                        ((ObjectNode) step).put("object_name", (optimus.getVisit().location != null ? optimus.getVisit().location.Name : (optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.Name : (optimus.getVisit().client != null ? optimus.getVisit().client.Name : ""))));
                        ((ObjectNode) step).put("option_uid", "");
                        ((ObjectNode) step).put("poll_id", json.get("id"));
                        ((ObjectNode) step).put("poll_drc", json.get("dt"));
                    } else {
                        allowed = false;
                    }
                    break;

                case 44: // visit note
                    // Same visit test as the pictures group, but the step receives the payload's
                    // note text instead of option_uid.
                    if (optimus.getVisit() != null && (deliveryPlaceIds.size() == 0 || (deliveryPlaceIds.contains(optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.DeliveryPlaceID : 0L))) && (LocationIds.size() == 0 || (LocationIds.contains(optimus.getVisit().location != null ? optimus.getVisit().location.LocationID : 0L)))) {
                        ((ObjectNode) step).put("object_option_id", optimus.getVisit().OptionID);
                        ((ObjectNode) step).put("object_id", optimus.getVisit().ItemID);
                        ((ObjectNode) step).put("object_name", optimus.getVisit().location != null ? optimus.getVisit().location.Name : (optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.Name : (optimus.getVisit().client != null ? optimus.getVisit().client.Name : "")));
                        ((ObjectNode) step).put("note", json.get("note").asText());
                    } else {
                        allowed = false;
                    }
                    break;

                default:
                    allowed = false;
                    break;

            }

            // A rejected action yields null even though jnOut already points at the step.
            if (!allowed) {
                return null;
            }
        } catch (Exception e) {
            optimus.AddError("TasksViewFragment check_log", e.getMessage(), e);
        }

        return jnOut;
    }

    /**
     * Returns every task_log row the current user wrote for this task and object as a JSON array,
     * newest doe first; when the query fails, the empty array created at the start is returned.
     */
    public static JsonNode GET_Log(long task_id, long object_id) {
        ArrayNode list = JsonNodeFactory.instance.arrayNode();
        try {
            Cursor cur = db_readonly.rawQuery("SELECT *" +
                    " FROM task_log " +
                    " WHERE task_log.user_id = " + optimus.currentUser.id +
                    " AND task_log.task_id = " + task_id +
                    " AND json_extract(task_log.data, '$.object_id') = " + object_id +
                    " ORDER BY doe DESC", null);
            // getCount runs the query inside the try so a failure is logged.
            int counter = cur.getCount();

            list = Common.cur2ArrayNode(cur);

            cur.close();

        } catch (Exception e) {
            optimus.AddError(className + " " + methodName, e.getMessage(), e);
        }
        return list;
    }

    /**
     * Averages completion over a task's objects: each row of GET_Objects adds done_steps /
     * total_steps * 100, and the sum is divided by the number of objects. Two objects with 2 of 4
     * and 0 of 4 steps logged give (50 + 0) / 2 = 25. An exception is swallowed and returns
     * percentage as it stood at that point.
     */
    public static Double GET_task_percentage(long task_id) {
        Double percentage = 0.0;
        try {
            Cursor cur = GET_Objects(task_id);
            while (cur.moveToNext()) {
                // Each object row's item_id is the value matched against task_log data.object_id.
                JsonNode jn = GET_object_details(cur.getLong(cur.getColumnIndex("item_id")), task_id);

                if (jn != null) {
                    percentage += jn.get("done_steps").asDouble() / jn.get("total_steps").asDouble() * 100;
                }
            }
            if (percentage > 0) { // avoid divide by 0
                percentage = percentage / cur.getCount();
            }

            cur.close();
        } catch (Exception e) {
        }
        return percentage;
    }

    /**
     * Expands every active task inside its time window into one row per step and joins any
     * task_log of that task with the same option_id for the given object. task_log_id is 0 when
     * the step has no log, so a nonzero value marks the step as done for that object. Options 18
     * and 31 narrow tasks to those listing the object as a delivery place or location, and GROUP
     * BY task_id and option_id folds multiple logs into one row. Returns an open cursor, or null
     * on error.
     */
    public static Cursor GET_all_steps(int option_id, long object) {
        Cursor cur = null;
        try {
            // CAST AS long gets NUMERIC affinity under SQLite's type-name rules, so an option_id
            // held as "6" in one JSON and as 6 in the other still compare equal.
            String query = "SELECT task._id, task.task_id, s.value, json_extract(s.value, '$.option_id') AS option_id, json_extract(s.value, '$.name') AS option_name, json_extract(s.value, '$.description') AS option_description, COALESCE(task_log._id, 0) AS task_log_id, s.value AS step " +
                    " FROM task, json_each(json_extract(task.data, '$.steps')) s " +
                    " LEFT JOIN task_log on task.task_id = task_log.task_id AND CAST(json_extract(s.value, '$.option_id') AS long) = CAST(json_extract(task_log.data, '$.option_id') AS long) AND json_extract(task_log.data, '$.object_id') = " + object +
                    " WHERE task.account_id = " + optimus.getUser_2().account_id +
                    " AND task.active " +
                    " AND (json_extract(task.data, '$.planed_start_time') IS NULL OR json_extract(task.data, '$.planed_start_time') <= " + System.currentTimeMillis() + ") " +
                    " AND (json_extract(task.data, '$.completition_time') IS NULL OR json_extract(task.data, '$.completition_time') >= " + System.currentTimeMillis() + ") " +
                    (option_id == 18 ? (" AND " + object + " IN (SELECT json_extract(p.value, '$.dpID') FROM json_each(json_extract(task.data, '$.delivery_places')) p )") : "") +
                    (option_id == 31 ? (" AND " + object + " IN (SELECT json_extract(p.value, '$.lID') FROM json_each(json_extract(task.data, '$.locations')) p )") : "") +

                    " GROUP BY task.task_id, json_extract(s.value, '$.option_id') ";

            cur = db_readonly.rawQuery(query, null);
        } catch (Exception e) {
            optimus.AddError(className + " GET_all_steps", e.getMessage(), e);
        }
        return cur;
    }

    /**
     * Marks the task completed (status 7) for the current user once GET_task_percentage reaches
     * 100, meaning every object has every step option logged. Each call made while at 100 appends
     * another status 7 entry. Returns 1 whether or not a status was written, since
     * UpdateTaskStatus's result isn't checked, and -1 only if an exception reaches this method.
     */
    public static int check_task_status(long task_id) {
        int status = -1;
        try {
            if (GET_task_percentage(task_id) >= 100) {
                UpdateTaskStatus(7, task_id);
            }
            status = 1;
        } catch (Exception e) {
            status = -1;
        }

        return status;
    }

    /**
     * Appends a {status_id, dt} entry to data.status under the current user's id, writes the whole
     * data JSON back with sync = 0 so that SyncTask uploads the task, and broadcasts TASK_UPDATED.
     * Returns 1 on success and -1 when the task is missing, data has no status object, or the
     * write throws.
     */
    public static int UpdateTaskStatus(int status_id, long task_id) {
        methodName = "UpdateTaskStatus";
        int response = -1;
        try {
            JsonNodeFactory nc = JsonNodeFactory.instance;

            ObjectNode status = nc.objectNode();
            status.put("status_id", status_id);
            status.put("dt", System.currentTimeMillis());

            Task Task = GET_Task(task_id);

            JsonNode data = Task.data;
            ArrayNode status_arr = (ArrayNode) data.get("status").get(String.valueOf(optimus.currentUser.id));
            // A user with no entry yet gets a new array, so the first call creates a one-entry
            // array and later calls append instead of replacing.
            if (status_arr == null) {
                status_arr = nc.arrayNode();
            }
            status_arr.add(status);

            ((ObjectNode) data.get("status")).put(String.valueOf(optimus.currentUser.id), status_arr);

            ContentValues values = new ContentValues();
            // data.toString() serializes the full tree, other users' status arrays included, back
            // into the column.
            values.put("data", data.toString());

            //mark sync
            values.put("sync", 0);
            // Rows are matched by task_id rather than _id.
            int chk = db.update("task", values, "task_id=?", new String[]{String.valueOf(task_id)});


            // Sent after the update, so receivers that re-read the task see the new status.
            Common.send_broadcast("TASK_UPDATED", null, null);

            response = 1;
        } catch (Exception e) {
            response = -1;

            optimus.AddError(className + " " + methodName, e.getMessage(), e);
        }

        return response;
    }

    /**
     * Inserts a task_log row for the current user with task_status_id 7 and sync = 0, so SyncLog
     * will upload it, then broadcasts TASK_LOG_ADDED. data is changed in place: a dt timestamp is
     * put into it before it is stored, so it must be an ObjectNode. Returns 1, or -1 when anything
     * throws.
     */
    public static int AddTaskLog(long task_id, JsonNode data) {
        methodName = "AddTaskLog";
        int response = -1;
        try {
            ((ObjectNode) data).put("dt", System.currentTimeMillis());
            //insert log
            ContentValues values = new ContentValues();

            values.put("task_id", task_id);
            values.put("task_status_id", 7);
            values.put("account_id", optimus.getUser_2().account_id);
            values.put("user_id", optimus.getUser_2().id);
            // asText stores a string note as plain text: abc is stored as abc, without quote
            // marks.
            values.put("note", data.has("note") ? data.get("note").asText() : "");
            // Coordinates are stored as integers scaled by 10^7 and truncated toward zero; 43.5
            // becomes 435000000 and -1.23456789 becomes -12345678.
            values.put("latitude", (long) (optimus.get_current_location().getLatitude() * 10000000));
            values.put("longitude", (long) (optimus.get_current_location().getLongitude() * 10000000));
            values.put("data", data.toString());
            // doe is the insert time, and SyncLog uploads the smallest doe first.
            values.put("doe", System.currentTimeMillis());
            values.put("active", 1);
            values.put("sync", 0);

            db.insert("task_log", null, values);

            Common.send_broadcast("TASK_LOG_ADDED", null, null);

            response = 1;
        } catch (Exception e) {
            optimus.AddError(className + " " + methodName, e.getMessage(), e);
            response = -1;

        }
        return response;
    }

    /**
     * Uploads every unsynced poll_answer_log row of the account in a single POST to
     * poll/POST_Polls, oldest drc first, inside a transaction on db. Any response carrying a
     * status_code, including codes not listed below, marks the account's sync = 0 rows as synced.
     * Always returns 0.
     */
    public static int Sync() {
        Cursor cur = null;
        try {
            methodName = "Sync";
            db.beginTransaction();
            cur = db_readonly.rawQuery("SELECT * FROM poll_answer_log WHERE sync = ? AND account_id = ? ORDER BY drc ASC", new String[]{"0", Long.toString(optimus.getUser_2().account_id)});
            if (cur != null) {
                if (cur.getCount() > 0) {
                    // Prepare post data
                    JSONObject json = new JSONObject();
                    json.put("AccountID", optimus.getUser_2().account_id);
                    json.put("AccountID_MB", optimus.getUser_2().account_id);
                    json.put("UserID", optimus.getUser_2().id);
                    json.put("UserID_MB", optimus.getUser_2().id);
                    // All rows travel as one JSON array, serialized to a string inside the items
                    // field.
                    json.put("items", Common.cur2JsonArray(cur).toString());
                    // Send to api
                    String result = new CustomHttpClient().post(optimus.URL + "poll/POST_Polls", json.toString());

                    // Save result
                    JSONObject res = new JSONObject(result);
                    // A response without status_code is treated as not synced: nothing is updated,
                    // and the transaction is ended at the bottom without being marked successful.
                    if(res.isNull("status_code")){
                        // could not sync
                    } else{
                        ContentValues value = new ContentValues();
                        int status_code = res.getInt("status_code");
                        switch (status_code) {
                            case 200:
                                value.put("answer_log_id", new AtomicInteger().getAndIncrement());
                                break;
                            case 206:
                                value.put("answer_log_id", new AtomicInteger().getAndIncrement());
                                optimus.AddError("Sync poll", json.toString(), new Exception("False"));
                                break;
                            case 208:
                                value.put("answer_log_id", new AtomicInteger().getAndIncrement());
                                optimus.AddError("Sync poll", json.toString(), new Exception("Duplicate"));
                                break;
                            case 400:
                                value.put("answer_log_id", new AtomicInteger().getAndIncrement());
                                optimus.AddError("Sync poll", json.toString(), new Exception(res.getString("message")));
                                break;
                        }

                        value.put("sync", 1);
                        // Rows are matched by sync flag and account rather than by the ids that
                        // were sent, so the whole batch is marked in one update.
                        int chk = db.update("poll_answer_log", value, "sync = ? AND account_id = ?", new String[]{"0", Long.toString(optimus.getUser_2().account_id)});

                        // setTransactionSuccessful before endTransaction commits the update, and
                        // the inTransaction check at the bottom then finds nothing open.
                        db.setTransactionSuccessful();
                        db.endTransaction();
                    }
                }
                if (!cur.isClosed()) {
                    cur.close();
                }
            }
        } catch (Exception e) {
            optimus.AddError(className + " " + methodName, e.getMessage(), e);
        }
        if (cur != null && !cur.isClosed()) {
            cur.close();
        }
        // Ends a transaction left open by an exception or by a response without status_code; since
        // it was never marked successful, it rolls back.
        if (db.inTransaction()) {
            db.endTransaction();
        }

        return 0;
    }

    /**
     * Uploads the single oldest (by doe) unsynced task row of the account to tasks/POST_Task and
     * marks it synced. Status 423 returns 1 and leaves the row unsynced; every other status_code,
     * 400 and unlisted ones included, marks the row sync = 1, and a response without status_code
     * leaves it unchanged. Returns 0 on every path but 423.
     */
    public static int SyncTask() {
        methodName = "SyncTask";
        Cursor cur = null;
        try {
            db.beginTransaction();
            // Oldest unsynced task
            cur = db_readonly.rawQuery("SELECT * FROM task WHERE sync = ? AND account_id = ? ORDER BY doe ASC LIMIT 1", new String[]{"0", Long.toString(optimus.getUser_2().account_id)});
            if (cur != null) {
                if (cur.getCount() > 0) {

                    JSONObject json_answer_log = new JSONObject();
                    // The row the cursor is on is converted by Common.cur2JsonObject and sent as a
                    // string under item.
                    json_answer_log.put("item", Common.cur2JsonObject(cur).toString());

                    // Send to api
                    String result = new CustomHttpClient().post(optimus.URL + "tasks/POST_Task", json_answer_log.toString());
                    // Save result
                    JSONObject res = new JSONObject(result);

                    if(res.isNull("status_code")){
                        // could not sync
                    } else{
                        ContentValues value = new ContentValues();
                        int status_code = res.getInt("status_code");
                        boolean is_timeout_error = false;
                        switch (status_code) {
                            case 400:
                                optimus.AddError("Sync task", json_answer_log.toString(), new Exception(res.getString("message")));
                                break;
                            case 206:
                                value.put("sync", 1);
                                optimus.AddError("Sync task", json_answer_log.toString(), new Exception("Empty"));
                                break;
                            case 423:
                                value.put("sync", 1);
                                optimus.AddError("Sync task", json_answer_log.toString(), new Exception("Timeout"));
                                is_timeout_error = true;
                                break;
                        }

                        // On timeout the transaction ends without being marked successful, so the
                        // sync value put above is never written.
                        if (is_timeout_error) {
                            if (!cur.isClosed()) {
                                cur.close();
                            }
                            db.endTransaction();
                            return 1;
                        }

                        // Update local table
                        value.put("sync", 1);
                        // The row's _id is read from the cursor, so the cursor has to stay open
                        // until this update; it is closed after the commit.
                        int chk = db.update("task", value, "_id=?", new String[]{cur.getString(cur.getColumnIndex("_id"))});

                        db.setTransactionSuccessful();
                        db.endTransaction();
                    }
                }
                if (!cur.isClosed()) {
                    cur.close();
                }
            }

        } catch (Exception e) {
            optimus.AddError(className + " " + methodName, e.getMessage(), e);
        }
        if (cur != null && !cur.isClosed()) {
            cur.close();
        }
        if (db.inTransaction()) {
            db.endTransaction();
        }
        return 0;
    }

    /**
     * Uploads the oldest unsynced task_log row of the account to tasks/POST_TaskLog. On 200 the
     * server's task_log_id replaces the local one; on 400 and 206 a negative marker id is stored,
     * and with any status but 423 the row is marked sync = 1. 423 returns 1 and leaves the row
     * unsynced; the other paths return 0.
     */
    public static int SyncLog() {
        Cursor cur = null;
        try {
            methodName = "SyncLog";
            db.beginTransaction();
            // Oldest unsynced task log
            cur = db_readonly.rawQuery("SELECT * FROM task_log WHERE sync = ? AND account_id = ? ORDER BY doe ASC LIMIT 1", new String[]{"0", Long.toString(optimus.getUser_2().account_id)});
            if (cur != null) {
                if (cur.getCount() > 0) {

                    JSONObject json_item = new JSONObject();
                    json_item.put("item", Common.cur2JsonObject(cur).toString());

                    // Send to api
                    String result = new CustomHttpClient().post(optimus.URL + "tasks/POST_TaskLog", json_item.toString());
                    // Save result
                    JSONObject res = new JSONObject(result);

                    if(res.isNull("status_code")){
                        // could not sync
                    } else{
                        ContentValues value = new ContentValues();
                        int status_code = res.getInt("status_code");
                        boolean is_timeout_error = false;
                        switch (status_code) {
                            case 200:
                                JSONObject task_log_json = res.getJSONObject("obj");
                                value.put("task_log_id", task_log_json.getLong("task_log_id"));
                                break;
                            case 400:
                                // The marker joins the code and the current millis as text before
                                // parsing, so millis 1234 gives -4001234 for 400 and -2061234 for
                                // 206, and the prefix tells which failure it was.
                                value.put("task_log_id", Long.parseLong("-400" + System.currentTimeMillis()));
                                optimus.AddError("Sync form", json_item.toString(), new Exception(res.getString("message")));
                                break;
                            case 206:
                                value.put("task_log_id", Long.parseLong("-206" + System.currentTimeMillis()));
                                optimus.AddError("Sync form", json_item.toString(), new Exception("Empty"));
                                break;
                            case 423:
                                optimus.AddError("Sync visit", json_item.toString(), new Exception("Timeout"));
                                is_timeout_error = true;
                                break;
                        }

                        if (is_timeout_error) {
                            if (!cur.isClosed()) {
                                cur.close();
                            }
                            db.endTransaction();
                            return 1;
                        }

                        // Update local table
                        value.put("sync", 1);
                        int chk = db.update("task_log", value, "_id=?", new String[]{cur.getString(cur.getColumnIndex("_id"))});

                        db.setTransactionSuccessful();
                        db.endTransaction();
                    }
                }
                if (!cur.isClosed()) {
                    cur.close();
                }
            }

        } catch (Exception e) {
            optimus.AddError(className + " " + methodName, e.getMessage(), e);
        }
        if (cur != null && !cur.isClosed()) {
            cur.close();
        }

        if (db.inTransaction()) {
            db.endTransaction();
        }
        return 0;
    }

    /**
     * Opens the screen for one task step chosen by the step's option_id, mostly by adding a
     * fragment to R.id.content_frame on the back stack so Back returns here, sometimes by showing
     * a dialog. context must be an AppCompatActivity, and fragment is handed to several of the
     * opened screens. Options without a case do nothing, and any exception is logged instead of
     * thrown.
     */
    public static void run_step(ObjectNode step, final Context context, final Fragment fragment) {
        try {
            int option_id = step.get("option_id").asInt();

            switch (option_id) {
                case 2: // activities
                    // check if activity is running
                    if (optimus.getRecord() != null) {
                        // check if is same activity we can go to this activity edit, if no alert
                        if (optimus.getRecord().ItemID.equals(step.get("item_id").asLong())) {
                            // Reopens the screen of the activity already running as the current
                            // record.
                            ActivityRunningFragment ActivityRunningFragment = ba.optimus.fragments.activities.ActivityRunningFragment.newInstance();
                            ActivityRunningFragment.fragment = fragment;
                            ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction()
                                    .add(R.id.content_frame, ActivityRunningFragment, "activityRunningFragment")
                                    .addToBackStack(null)
                                    .commit();
                        }
                        // cant run 2 activities at same time
                        else {
                            // cant start this activity
                            final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                            dialog.setContentView(R.layout.dialog_yes_no);
                            // The full-screen no-title theme is combined with a transparent
                            // background and cleared dimming, so the dialog layout draws over the
                            // current screen.
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                            ((TextView) dialog.findViewById(R.id.title)).setText(R.string.i_timeframemsgtitle);
                            ((TextView) dialog.findViewById(R.id.text)).setText(R.string.i_timeframemsgactivities);

                            ((TextView) dialog.findViewById(R.id.dialogButtonOK)).setText(R.string.yes);
                            ((TextView) dialog.findViewById(R.id.dialogButtonCancel)).setText(R.string.no);

                            dialog.findViewById(R.id.dialogButtonOK).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Yes opens ActivityActivity rather than starting this step's
                                    // activity; the running record is left as it is.
                                    context.startActivity(new Intent(context, ActivityActivity.class));

                                    dialog.dismiss();
                                }
                            });
                            dialog.findViewById(R.id.dialogButtonCancel).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        }
                    }
                    // Create a new activity and start editing
                    else {

                        // Only a positive item_id starts anything; with 0 or less the step does
                        // nothing.
                        if (step.get("item_id").asInt() > 0) {
                            //record
                            Activity Activity = DL_Activity.GET(step.get("item_id").asLong());
                            // The new Record starts out as the step's activity; the visit checks
                            // below then overwrite OptionID and ItemID in the order client (38),
                            // delivery place (18), location (31), so the last object present wins.
                            // A visit with a client and a delivery place ends with OptionID 18 and
                            // the delivery place id.
                            Record Record = new Record();
                            Record.ItemID = Activity.ActivityID;
                            Record.ItemName = Activity.Name;
                            Record.startTime = System.currentTimeMillis();
                            Record.Locked = 1;
                            Record.data = "{}";

                            if (optimus.getVisit() != null) {
                                if (optimus.getVisit().client != null) {
                                    Record.OptionID = 38;
                                    Record.ItemID = optimus.getVisit().client.ClientID;
                                    Record.client = optimus.getVisit().client;
                                }
                                if (optimus.getVisit().delivery_place != null) {
                                    Record.OptionID = 18;
                                    Record.ItemID = optimus.getVisit().delivery_place.DeliveryPlaceID;
                                    Record.delivery_place = optimus.getVisit().delivery_place;
                                }
                                if (optimus.getVisit().location != null) {
                                    Record.OptionID = 31;
                                    Record.ItemID = optimus.getVisit().location.LocationID;
                                    Record.location = optimus.getVisit().location;
                                }
                            }

                            //save record
                            optimus.setRecord(Record);

                            // The record was stored globally just above; that is what the
                            // running-activity branch of this case checks on later calls.
                            ActivityEditFragment fragment_activity_edit = ActivityEditFragment.newInstance();
                            fragment_activity_edit.mFragment = fragment;
                            // Each id falls back to 0 when there is no visit or the visit lacks
                            // that object.
                            fragment_activity_edit.ClientID = optimus.getVisit() != null && optimus.getVisit().client != null ? optimus.getVisit().client.ClientID : 0;
                            fragment_activity_edit.DeliveryPlaceID = optimus.getVisit() != null && optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.DeliveryPlaceID : 0;
                            long LocationID = optimus.getVisit() != null && optimus.getVisit().location != null ? optimus.getVisit().location.LocationID : 0;
                            fragment_activity_edit.ActivityID = Record.ItemID;

                            ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction()
                                    .add(R.id.content_frame, fragment_activity_edit, "activityEditFragment")
                                    .addToBackStack(null)
                                    .commit();
                        }
                    }

                    break;
                case 6: // orders
                    // Without a visit the bundle stays empty and the orders screen opens with no
                    // target ids.
                    Bundle extras = new Bundle();

                    if (optimus.getVisit() != null) {
                        extras.putLong("ID", optimus.getVisit() != null && optimus.getVisit().client != null ? optimus.getVisit().client.ClientID : 0);
                        extras.putLong("SecondID", optimus.getVisit() != null && optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.DeliveryPlaceID : 0);
                        extras.putLong("LocationID", optimus.getVisit() != null && optimus.getVisit().location != null ? optimus.getVisit().location.LocationID : 0);
                    }

                    // Nothing opens when the user's ORDER_MODEL is 3.
                    if (optimus.getUser_2().ORDER_MODEL != 3) {
                        OrdersFragment fragment_order = OrdersFragment.newInstance();
                        fragment_order.setArguments(extras);
                        ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction()
                                .add(R.id.content_frame, fragment_order, "ordersFragment")
                                .addToBackStack(null)
                                .commit();
                    }
                    break;
                case 64: // out of stock
                    Bundle extras2 = new Bundle();
                    OutOfStockFragment outOfStockFragment = OutOfStockFragment.newInstance();
                    ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction()
                            .add(R.id.content_frame, outOfStockFragment, "outOfStockFragment")
                            .addToBackStack(null)
                            .commit();
                    break;
                case 82:
                    RecordTypeFragment RecordTypeFragment = ba.optimus.fragments.records.RecordTypeFragment.newInstance();
                    // Shown through show() on the fragment manager as a dialog instead of being
                    // added to content_frame.
                    RecordTypeFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "recordTypeFragment");
                    break;

                case 44: // visit note
                    try {
                        final Dialog _dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        _dialog.setContentView(R.layout.dialog_yes_no);
                        _dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        Window window = _dialog.getWindow();
                        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        ((TextView) _dialog.findViewById(R.id.title)).setText(context.getString(R.string.client_note));
                        ((TextView) _dialog.findViewById(R.id.dialogButtonOK)).setText(R.string.save);
                        ((TextView) _dialog.findViewById(R.id.dialogButtonCancel)).setText(R.string.no);
                        // Reuses the dialog_yes_no layout with its editText made visible as the
                        // note input.
                        _dialog.findViewById(R.id.editText).setVisibility(View.VISIBLE);
                        _dialog.findViewById(R.id.dialogButtonOK).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // An empty note just closes the dialog. A non-empty note isn't
                                    // stored here: it goes out as a NOTE_SAVED broadcast carrying
                                    // the note and option_id 44 for a receiver to handle.
                                    if (!TextUtils.isEmpty(((EditText) _dialog.findViewById(R.id.editText)).getText().toString())) {
                                        ObjectNode data = optimus.mapperTemp.createObjectNode();
                                        data.put("note", ((EditText) _dialog.findViewById(R.id.editText)).getText().toString());
                                        data.put("option_id", 44);
                                        Common.send_broadcast("NOTE_SAVED", data, null);

                                        //close the keyboard
                                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        // Needs the edit text's window token, so it runs before
                                        // the dialog is dismissed.
                                        imm.hideSoftInputFromWindow(_dialog.findViewById(R.id.editText).getWindowToken(), 0);
                                    }
                                    _dialog.dismiss();
                                } catch (Exception ex) {
                                    optimus.AddError("ProcessViewFragment option 44 dialogButtonOK", ex.getMessage(), ex);
                                }
                            }
                        });

                        _dialog.findViewById(R.id.dialogButtonCancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                _dialog.dismiss();
                            }
                        });
                        _dialog.show();
                    } catch (Exception ex) {
                        optimus.AddError("ProcessViewFragment option 44", ex.getMessage(), ex);
                    }
                    break;
                case 40: // free action
                    Product_Free_Action_Add_Fragment product_free_action_add_fragment = Product_Free_Action_Add_Fragment.newInstance();
                    product_free_action_add_fragment.fragment = fragment;
                    ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction()
                            .add(R.id.content_frame, product_free_action_add_fragment, "product_free_action_add_fragment")
                            .addToBackStack(null)
                            .commit();
                    break;
                case 41: // product distribution
                    ProductDistributionFragment productDistributionFragment = ProductDistributionFragment.newInstance();
                    ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction()
                            .add(R.id.content_frame, productDistributionFragment, "productDistributionFragment")
                            .addToBackStack(null)
                            .commit();
                    break;
                case 33: // polls
                    // Reuses the orders bundle variable; PollID, the step's item_id, is always
                    // set, while the three object ids are set only when a visit exists.
                    extras = new Bundle();
                    if (optimus.getVisit() != null) {
                        extras.putLong("ID", optimus.getVisit() != null && optimus.getVisit().client != null ? optimus.getVisit().client.ClientID : 0);
                        extras.putLong("SecondID", optimus.getVisit() != null && optimus.getVisit().delivery_place != null ? optimus.getVisit().delivery_place.DeliveryPlaceID : 0);
                        extras.putLong("LocationID", optimus.getVisit() != null && optimus.getVisit().location != null ? optimus.getVisit().location.LocationID : 0);
                    }
                    extras.putLong("PollID", step.get("item_id").asLong());
                    PollsLogFragment fragment_poll = PollsLogFragment.newInstance();
                    fragment_poll.setArguments(extras);
                    ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction()
                            .add(R.id.content_frame, fragment_poll, "pollsLogFragment")
                            .addToBackStack(null)
                            .commit();
                    break;
                case 32: // client message
                    EventEditFragment eventEditFragment = EventEditFragment.newInstance();
                    eventEditFragment.fragment = fragment;
                    ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction()
                            .add(R.id.content_frame, eventEditFragment, "eventEditFragment")
                            .addToBackStack(null)
                            .commit();
                    break;
                case 8:
                    //images
                    ImagesFragment imagesFragment = ImagesFragment.newInstance();
                    imagesFragment.fragment = fragment;
                    ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction()
                            .add(R.id.content_frame, imagesFragment, "imagesFragment")
                            .addToBackStack(null)
                            .commit();
                    break;
                case 37:
                    //materials promo
                    if (optimus.getVisit() == null) {
                        return;
                    }
                    MaterialsAddFragment materialsAddFragment = MaterialsAddFragment.newInstance();
                    materialsAddFragment.fragment = fragment;
                    ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction()
                            .add(R.id.content_frame, materialsAddFragment, "materialsAddProductFragment")
                            .addToBackStack(null)
                            .commit();
                    break;
                case 49:
                    //delivery place placement
                    DeliveryPlacePlacementFragment deliveryPlacePlacementFragment = DeliveryPlacePlacementFragment.newInstance();
                    ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction()
                            .add(R.id.content_frame, deliveryPlacePlacementFragment, "deliveryPlacePlacementFragment")
                            .addToBackStack(null)
                            .commit();
                    break;
                case 66:
                    //delivery place competition
                    CompetitionActivityFragment CompetitionActivityFragment = ba.optimus.fragments.deliveryplaces.CompetitionActivityFragment.newInstance();
                    ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction()
                            .add(R.id.content_frame, CompetitionActivityFragment, "competitionActivityFragment")
                            .addToBackStack(null)
                            .commit();
                    break;

                case 50:
                    //delivery place price
                    DeliveryPlacePriceFragment DeliveryPlacePriceFragment = ba.optimus.fragments.deliveryplaces.DeliveryPlacePriceFragment.newInstance();
                    ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction()
                            .add(R.id.content_frame, DeliveryPlacePriceFragment, "deliveryPlacePriceFragment")
                            .addToBackStack(null)
                            .commit();
                    break;
                case 65:
                    //placement state
                    PlacementStateFragment PlacementStateFragment = ba.optimus.fragments.deliveryplaces.PlacementStateFragment.newInstance();
                    ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction()
                            .add(R.id.content_frame, PlacementStateFragment, "placementStateFragment")
                            .addToBackStack(null)
                            .commit();
                    break;
                case 91:
                    //retail product activity log
                    RetailProductActivityLogFragment product_activity = new RetailProductActivityLogFragment();
                    // This screen is created with new and gets the step's item_id through its
                    // public ID field, not through newInstance and arguments.
                    product_activity.ID = step.get("item_id").asLong();
                    ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction()
                            .add(R.id.content_frame, product_activity, "retailProductActivityLogFragment")
                            .addToBackStack(null)
                            .commit();
                    break;
                case 84:
                    ExpirationDatesFragment EventEditFragment = ba.optimus.fragments.deliveryplaces.expiry_date.ExpirationDatesFragment.newInstance();
                    ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction()
                            .add(R.id.content_frame, EventEditFragment, "expirationDatesFragment")
                            .addToBackStack(null)
                            .commit();
                    break;
                case 48:
                    //delivery place placement
                    PlacementFragment placementFragment = PlacementFragment.newInstance();
                    ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction()
                            .add(R.id.content_frame, placementFragment, "placementFragment")
                            .addToBackStack(null)
                            .commit();
                    break;
                case 80:
                    //promotion sale
                    new PromotionSaleEditFragment();
                    PromotionSaleEditFragment promotionSaleEditFragment = PromotionSaleEditFragment.newInstance();
                    ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction()
                            .add(R.id.content_frame, promotionSaleEditFragment, "promotionSaleEditFragment")
                            .addToBackStack(null)
                            .commit();
                    break;
                // Options with no screen here, such as 67, 87 and 88 that check_log accepts, fall
                // through without any effect.
                default:
                    break;
            }

        } catch (Exception e) {
            optimus.AddError("TasksViewFragment run_step", e.getMessage(), e);
        }

    }
}
